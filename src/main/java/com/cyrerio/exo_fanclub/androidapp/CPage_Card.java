/*
 * Fetches a member card from a web service and shows it full-screen in landscape. open starts a
 * background BarcodeThread, which fills an HTTP client's cookie store from the WebView
 * CookieManager, posts a form request and parses the JSON reply into its jo field. The reply is
 * handed on through Tool_App.post. A failed result that carries data.url is loaded in CMain; any
 * other reply starts a new CPage_Card with the JSON text. on0Create then lays out the card and
 * fills it from that text. The static sBarcodeThread field keeps a second fetch from starting
 * while one is still running.
 */
package com.cyrerio.exo_fanclub.androidapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ssomai.android.scalablelayout.ScalableLayout;
import com.cyrelix.lib.android.ml.MLContent;
import com.cyrelix.lib.core.JMLog;
import com.cyrerio.exo_fanclub.androidapp.lib.Tool_App;
import com.squareup.picasso.Picasso;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.cookie.CookieOrigin;
import org.apache.http.cookie.MalformedCookieException;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.impl.cookie.RFC2109Spec;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Full-screen content page that renders one card reply; its only input is the JSON text in aJSON.
 */
public class CPage_Card extends MLContent {

    protected static final String ResultData_Javascript = "javascript";

    private static void log(String pLog) {
        JMLog.e("CPage_Card] " + pLog);
    }

    /**
     * Raw reply text from BarcodeThread, parsed once in on0Create; null or empty asks the activity
     * to finish.
     */
    public String aJSON = "";


    /**
     * Leaves aJSON empty, so on0Create takes its finish path.
     */
    public CPage_Card() {
    }

    public CPage_Card(String pJSON) {
        aJSON = pJSON;
    }

    @Override
    public void on0Create() {
        super.on0Create();

        if (aJSON == null || aJSON.length() < 1) {
            getMLActivity().finish();
        }

        getMLActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        // 노티바 숨기기
        getMLActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // 종료시 페이드 애니메이션
        getMLActivity().setFinishActivityAnimation(android.R.anim.fade_in, android.R.anim.fade_out);

        getRoot().setGravity(Gravity.CENTER);
        getRoot().setBackgroundColor(0xFF000000);

        log(" " + Tool_App.getDisplayWidthInDP() + ", " + Tool_App.getDisplayMetrics().xdpi + ", " + Tool_App.getDisplayMetrics().ydpi + ", " + Tool_App.getDisplayMetrics().density + ", " + Tool_App.getDisplayMetrics().densityDpi);
        log(" " + Tool_App.getDisplayMetrics().widthPixels + ", " + Tool_App.getDisplayMetrics().heightPixels + ", " + Tool_App.getDisplayMetrics().scaledDensity);

        // Fixed 1136x640 design canvas: every child position below is in these units and scales
        // with the view. The view gets 290dp of height and wraps its width. It stays invisible
        // until the JSON parses.
        mSL_Card = new ScalableLayout(getMLActivity(), 1136, 640);
        mSL_Card.setVisibility(View.INVISIBLE);
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, Tool_App.dp(290));
        getRoot().addView(mSL_Card, llp);

        {
            mSL_Card.addNewImageView(R.drawable.lcard_bg, 0, 0, 1136, 640);
            {
                // Close button: a 91x90 touch area holding a 51x50 icon inset by 20 on each side,
                // so the tap target is larger than the icon.
                ScalableLayout lSL_X = new ScalableLayout(getMLActivity(), 91, 90);
                mSL_Card.addView(lSL_X, 1031, 12, 91, 90);
                {
                    lSL_X.addNewImageView(R.drawable.x_btn, 20, 20, 51, 50);
                    lSL_X.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            getMLActivity().finish();
                        }
                    });
                }
            }
            {
                // Arguments are text, text size, left, top, width and height, all in canvas units.
                mTV_CardNo = mSL_Card.addNewTextView("", 30, 35, 30, 600, 45);
                mTV_CardNo.setTextColor(Color.rgb(184, 184, 184));
                mTV_CardNo.setGravity(Gravity.TOP | Gravity.LEFT);
            }
            {
                mTV_Center = mSL_Card.addNewTextView("", 50, 0, 350, 1136, 80);
                mTV_Center.setTextColor(Color.WHITE);
                mTV_Center.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
            }
            {
                // Error text shares the barcode band (y 480 to 580) and is added before the image
                // view, so the image is drawn on top of it.
                mTV_BarCode_OnError = mSL_Card.addNewTextView("", 30, 348, 480, 440, 100);
                mTV_BarCode_OnError.setGravity(Gravity.CENTER);
                mTV_BarCode_OnError.setTextColor(Color.rgb(20, 20, 20));
            }
            {
                // Plain white placeholder spanning x 128 to 1008 until Picasso replaces it with
                // the loaded barcode image.
                mIV_BarCode = mSL_Card.addNewImageView(new ColorDrawable(0xFFFFFFFF), 128, 480, 880, 100);
            }
            {
                mTV_BarCode = mSL_Card.addNewTextView("", 30, 0, 585, 1136, 40);
                mTV_BarCode.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
                mTV_BarCode.setTextColor(Color.rgb(20, 20, 20));

            }


        }


        // Any exception, from bad JSON or from a missing key read with getString or getBoolean,
        // ends in finish(), so a partly filled card is never left on screen.
        try {
            JSONObject jo = new JSONObject(aJSON);

            mSL_Card.setVisibility(View.VISIBLE);

            // A true result requires data.cardNo, birth, name, barcodeImg and barcode; if any one
            // is missing, getString throws and the page finishes.
            if (jo.getBoolean("result")) {

                JSONObject jd = jo.getJSONObject("data");

                mTV_CardNo.setText(jd.getString("cardNo"));
                // Birth and name are joined by two spaces; for example birth "X" and name "Y" show
                // as "X  Y".
                mTV_Center.setText(jd.getString("birth") + "  " + jd.getString("name"));


                Picasso.get().load(jo.getJSONObject("data").getString("barcodeImg")).into(mIV_BarCode);
                mTV_BarCode.setText(jd.getString("barcode"));

                mTV_BarCode.setVisibility(View.VISIBLE);
            } else {

                // A false result shows the server's message in a dialog, and OK closes the page; a
                // missing "message" key throws and finishes immediately.
                new AlertDialog.Builder(getMLActivity()).setMessage(jo.getString("message")).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getMLActivity().finish();
                    }
                }).show();
            }
        } catch (Throwable pT) {
            getMLActivity().finish();
        }


    }


    /**
     * Turns a "name=value; name=value" string into a new store. For example "a=1; b=x%40y" gives
     * cookie a="1" and cookie b="x@y".
     */
    private static BasicCookieStore parseRawCookie(String rawCookie) throws Exception {
        BasicCookieStore cookieStore = new BasicCookieStore();
        cookieStore.clear();

        log("rawCookie received");
        String[] rawCookieParams = rawCookie == null ? new String[0] : rawCookie.split(";");
        for (int i = 0; i < rawCookieParams.length; i++) {

            log("parseRawCookie " + i + "]");


            // A segment without "=" gives index -1, so substring throws and the whole store is
            // lost. A null rawCookie, when no cookie is stored, gives an empty store.
            int index = rawCookieParams[i].indexOf("=");
            String cookieName = rawCookieParams[i].substring(0, index).trim();
            // The split is at the first "=", so "k=v=w" yields value "v=w"; %40 is the only escape
            // decoded.
            String cookieValue = rawCookieParams[i].substring(index + 1, rawCookieParams[i].length()).trim().replaceAll("%40", "@");

            BasicClientCookie cookie = new BasicClientCookie(cookieName, cookieValue);
            // Every cookie gets the same domain, version 0 and path "/", whatever host it came
            // from.
            cookie.setDomain("card-service.example");
            cookie.setVersion(0);
            cookie.setPath("/");
            cookieStore.addCookie(cookie);
        }

        return cookieStore;
    }


    @SuppressWarnings("deprecation")
    public static void syncCookiesFromAppCookieManager(String pURL, DefaultHttpClient pClient) {
        BasicCookieStore lCookieStore = new BasicCookieStore();
        pClient.setCookieStore(lCookieStore);

        // Get cookies from AppManager.
        CookieManager lAppCookieManager = CookieManager.getInstance();
        if (lAppCookieManager != null) {

            RFC2109Spec lParser = new RFC2109Spec();
            try {
                URL lParsedURL = new URL(pURL);
                String lRawCookie = lAppCookieManager.getCookie(lParsedURL.getHost());
                if (lRawCookie != null) {
                    log("raw cookie length:" + lRawCookie.length());
                    // A URL without an explicit port reports -1, so the scheme default is used
                    // instead; for https that is 443. The path is "/" and secure is false.
                    CookieOrigin lCookieOrigin = new CookieOrigin(lParsedURL.getHost(), lParsedURL.getPort() == -1 ? lParsedURL.getDefaultPort() : lParsedURL.getPort(), "/", false);
                    // The cookie manager joins the pairs with ";", so each pair is parsed as a cookie of its own.
                    List<Cookie> lAppCookies = new ArrayList<Cookie>();
                    for (String lPair : lRawCookie.split(";")) {
                        lAppCookies.addAll(lParser.parse(new BasicHeader("Set-Cookie", lPair.trim()), lCookieOrigin));
                    }

                    for (int i = 0; i < lAppCookies.size(); i++) {
                        log("ck11: " + i + "] " + lAppCookies.get(i).getName());
                        log("ck12: " + i + "] " + lAppCookies.get(i).getComment() + " " + lAppCookies.get(i).getCommentURL());
                        log("ck13: " + i + "] " + lAppCookies.get(i).getDomain() + " " + lAppCookies.get(i).getPath());
                        log("ck14: " + i + "] " + lAppCookies.get(i).getVersion() + " " + lAppCookies.get(i).getExpiryDate());
                        for (int j = 0; lAppCookies.get(i).getPorts() != null && j < lAppCookies.get(i).getPorts().length; j++) {
                            log("ck15: " + i + "] " + j + " " + lAppCookies.get(i).getPorts()[j]);
                        }
                    }
                    Cookie[] lCookies = lAppCookies.toArray(new Cookie[lAppCookies.size()]);
                    for (int i = 0; i < lCookies.length; i++) {
                        log("ck2: " + i + "] " + lCookies[i].getName());
                    }
                    // Cookies are added only after every pair has parsed, so a parse exception
                    // leaves the new store empty.
                    lCookieStore.addCookies(lCookies);
                }
            } catch (MalformedURLException e) {
            } catch (MalformedCookieException e) {
            }
        }
    }


    @Override
    public void on9Destroy() {
        super.on9Destroy();
    }


    /**
     * Starts a fetch unless one is already running; the result is delivered to pCMain.
     */
    public static void open(CMain pCMain) {

        if (sBarcodeThread == null) {
            sBarcodeThread = new BarcodeThread(pCMain);
            sBarcodeThread.start();
        }
    }

    static class BarcodeThread extends Thread {
        CMain mCMain = null;

        public BarcodeThread(CMain pCMain) {
            super();
            mCMain = pCMain;
        }

        @Override
        public void run() {
            // Thread.run without a Runnable does nothing; the fetch work follows.
            super.run();

            InputStream is = null;
            InputStream isb = null;

            try {



                DefaultHttpClient httpclient = new DefaultHttpClient();
                // Cookies stored for the service origin go into a fresh store. If parseRawCookie
                // throws, the outer catch logs it and jo stays null.
                httpclient.setCookieStore(parseRawCookie(CookieManager.getInstance().getCookie("https://card-service.example")));




                HttpPost post = new HttpPost("https://card-service.example/api/GetLCard");

                log("post url:" + post.getURI().toString());

                // Add your data
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("code", "YOUR_API_CODE"));
                // The form body is a single URL-encoded field "code", encoded as UTF-8.
                post.setEntity(new UrlEncodedFormEntity(nameValuePairs, "utf8"));

                List<Cookie> ckis = httpclient.getCookieStore().getCookies();
                for (int i = 0; i < ckis.size(); i++) {
                    log("ck before: " + ckis.get(i).getName() + ", " + ckis.get(i).getDomain());
                }

                // Execute HTTP Post Request
                HttpResponse response = httpclient.execute(post);
                is = response.getEntity().getContent();

                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                StringBuilder strBuild = new StringBuilder();
                String line = null;

                ckis = httpclient.getCookieStore().getCookies();
                for (int i = 0; i < ckis.size(); i++) {
                    log("ck after: " + ckis.get(i).getName());
                }

                // Lines are joined without separators, which leaves a JSON body intact.
                while ((line = reader.readLine()) != null) {
                    strBuild.append(line);
                }

                log("DeviceRegistrationIDForPush:response " + strBuild.toString());

                // jo is assigned only when the whole request and the parse succeed.
                jo = new JSONObject(strBuild.toString());

            } catch (Throwable pT) {
                JMLog.ex(pT);
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (Throwable pA) {
                    }
                }

                if (isb != null) {
                    try {
                        isb.close();
                    } catch (Throwable pA) {
                    }
                }

                // Cleared before the result is posted, so a new open can start another fetch even
                // while this result is still pending.
                sBarcodeThread = null;

                Tool_App.post(new Runnable() {
                    @Override
                    public void run() {
                        try {

                            // If the fetch failed, jo is null; the getBoolean call below then
                            // throws, the catch only logs it, and nothing opens.
                            log("JSON:" + jo);

                            boolean lIsOpen = false;

                            JSONObject jodata = null;

                            // A failed result with data.url loads that page in the home screen.
                            if (!jo.getBoolean("result")) {
                                jodata = jo.optJSONObject("data");
                                if (jodata != null) {
                                    String url = jodata.optString("url", null);
                                    if (url != null) {
                                        lIsOpen = true;
                                        // data.url is appended straight after the service origin,
                                        // so it has to be a path that starts with "/".
                                        mCMain.loadUrl("https://card-service.example" + url);
                                    }
                                }
                            }

                            // Reached when result is true, and also when result is false without
                            // a data.url. CPage_Card then shows either the card or the server
                            // message.
                            if (!lIsOpen) {
                                mCMain.getMLActivity().startActivity(new CPage_Card(jo.toString()));
                            }


                        } catch (Throwable pT) {
                            JMLog.ex(pT);
                        }
                    }
                });
            }
        }

        /**
         * Written by the worker thread in run and read by the Runnable handed to Tool_App.post.
         */
        JSONObject jo;


    }


    /**
     * Checks whether the given HTML contains a fixed keyword and prints the HTML and the outcome
     * to standard output.
     */
    public static class MyJavaScriptInterface {

        @SuppressWarnings("unused")
        public void showHTML(String html) {

            String findKeyWord = "some keyword";
            boolean isInHTML = html.contains(findKeyWord);
            System.out.println("html content is " + html);
            if (isInHTML) {
                System.out.println("Keyword is found");
            } else {
                System.out.println("Keyword not found");
            }


        }

    }


    /**
     * Single-fetch guard: it is non-null from open until the worker's finally block clears it.
     */
    private static Thread sBarcodeThread = null;
    private ScalableLayout mSL_Card;
    private TextView mTV_CardNo;
    private TextView mTV_Center;
    private ImageView mIV_BarCode;
    private TextView mTV_BarCode;
    private TextView mTV_BarCode_OnError;
}
