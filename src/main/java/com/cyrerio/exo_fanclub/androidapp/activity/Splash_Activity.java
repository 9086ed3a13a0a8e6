/*
 * Launch screen that configures Firebase Remote Config with developer mode off and defaults from
 * an XML resource. It then starts Sub_Activity with a MainWebview_Fragment aimed at the home URL
 * and a splash flag. Because startActivity is overridden to finish this activity afterwards, the
 * splash screen leaves the back stack as soon as the next screen starts.
 */
package com.cyrerio.exo_fanclub.androidapp.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import butterknife.ButterKnife;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.cyrelix.lib.core.JMLanguage;
import com.cyrerio.exo_fanclub.androidapp.R;
import com.cyrerio.exo_fanclub.androidapp.fragment.MainWebview_Fragment;
import com.cyrerio.exo_fanclub.androidapp.lib.Strs;
import com.cyrerio.exo_fanclub.androidapp.lib.Tool_App;
import com.cyrerio.smmlib.android.SMM_Tool_App;

public class Splash_Activity extends Activity {
    private FirebaseRemoteConfig mRemoteconfig;
    /**
     * Set when back is pressed; onCreate starts the next screen only while this is false.
     */
    boolean isFinish = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);
        Tool_App.removeAllActivity(this);
        ButterKnife.bind(this);

        SMM_Tool_App.attach(this);

        mRemoteconfig = FirebaseRemoteConfig.getInstance();
        final FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder().setDeveloperModeEnabled(false).build();
        mRemoteconfig.setConfigSettings(configSettings);
        mRemoteconfig.setDefaults(R.xml.remote_config_defaults);
        // new Sub_Activity().getClass() evaluates to Sub_Activity.class.
        Intent intent = new Intent(this, new Sub_Activity().getClass());

        MainWebview_Fragment newFragment = new MainWebview_Fragment();
            // The fragment opens the Home URL for JMLanguage.ZZ.
            newFragment.setInitialUrl(Strs.URL.Home.getFromLang(JMLanguage.ZZ));

        Bundle bundle = new Bundle();
        bundle.putParcelable(Base_Activity.FRAGMENT_INTENT_TAG, newFragment);
        // This bundle follows the layout that Base_Activity.onCreate reads: the fragment under
        // FRAGMENT_INTENT_TAG, plus isSplash, which it passes on as the fragment's arguments.
        bundle.putBoolean("isSplash", true);
        intent.putExtra("extras", bundle);

        if (!isFinish) {
            startActivity(intent);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SMM_Tool_App.detach(this);

    }

    @Override
    public void startActivity(Intent intent) {
        // Every start made from this activity also finishes it.
        super.startActivity(intent);
        finish();
    }
    @Override
    public void onBackPressed() {
        isFinish = true;
        super.onBackPressed();
    }


}
