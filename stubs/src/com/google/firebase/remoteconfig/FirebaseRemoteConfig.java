/*
 * Stand-in for Firebase Remote Config, which no package registry serves. Only the members that the
 * app calls. It keeps the defaults from an XML resource (setDefaults), and its fetch reads the
 * values from a JSON file (an object of key to string value) that the system property
 * "firebase.remoteconfig.file" names; with no such file the fetch fails as it would offline,
 * and the defaults stay.
 */
package com.google.firebase.remoteconfig;

import android.app.ActivityThread;
import android.content.Context;
import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FirebaseRemoteConfig {
    public static final String FILE_PROPERTY = "firebase.remoteconfig.file";

    private static FirebaseRemoteConfig sInstance;
    private static Context sContext;

    private final Map<String, String> mDefaults = new HashMap<>();
    private final Map<String, String> mActive = new HashMap<>();
    private Map<String, String> mFetched;
    private final FirebaseRemoteConfigInfo mInfo = new FirebaseRemoteConfigInfo();

    /** One instance for each installed app: a new Application starts with no values. */
    public static synchronized FirebaseRemoteConfig getInstance() {
        if (sInstance == null || sContext != ActivityThread.currentApplication()) {
            sInstance = new FirebaseRemoteConfig();
            sContext = ActivityThread.currentApplication();
        }
        return sInstance;
    }

    public void setConfigSettings(FirebaseRemoteConfigSettings settings) {
        mInfo.mSettings = settings;
    }

    public FirebaseRemoteConfigInfo getInfo() {
        return mInfo;
    }

    /** Reads the defaultsMap resource: entry elements, each with a key and a value. */
    public void setDefaults(int resourceId) {
        XmlResourceParser parser = sContext.getResources().getXml(resourceId);
        try {
            String tag = null, key = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                } else if (event == XmlPullParser.TEXT && "key".equals(tag)) {
                    key = parser.getText();
                } else if (event == XmlPullParser.TEXT && "value".equals(tag)) {
                    mDefaults.put(key, parser.getText());
                } else if (event == XmlPullParser.END_TAG) {
                    tag = null;
                }
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("Bad remote config defaults " + resourceId, e);
        } finally {
            parser.close();
        }
    }

    public Task<Void> fetch(long cacheExpirationSeconds) {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        String path = System.getProperty(FILE_PROPERTY);
        try {
            if (path == null) {
                throw new IOException("No remote config source: " + FILE_PROPERTY + " is not set");
            }
            JSONObject values = new JSONObject(new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
            Map<String, String> fetched = new HashMap<>();
            for (Iterator<String> keys = values.keys(); keys.hasNext(); ) {
                String key = keys.next();
                fetched.put(key, values.getString(key));
            }
            mFetched = fetched;
            source.setResult(null);
        } catch (Exception e) {
            source.setException(e);
        }
        return source.getTask();
    }

    /** Makes the last fetched values the active ones; false when nothing was fetched. */
    public boolean activateFetched() {
        if (mFetched == null) {
            return false;
        }
        mActive.clear();
        mActive.putAll(mFetched);
        mFetched = null;
        return true;
    }

    public String getString(String key) {
        if (mActive.containsKey(key)) {
            return mActive.get(key);
        }
        return mDefaults.containsKey(key) ? mDefaults.get(key) : "";
    }
}
