/*
 * Hosts the site's pages in a WebView. When the view is created, it clears cached data and session
 * cookies and fetches remote config. The config's minimum build then either shows a forced-update
 * dialog or configures the WebView and loads aUrl. Every in-page navigation passes through
 * loadUrl, which handles special URLs itself. For a card link it sends a Retrofit request whose
 * result comes back through EventBus to getCard, which opens the card page. A splash overlay
 * tracks load progress and fades out when the first page finishes.
 */
package com.cyrerio.exo_fanclub.androidapp.fragment;

import android.animation.Animator;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import butterknife.BindView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.cyrelix.lib.core.JMLanguage;
import com.cyrelix.lib.core.JMLog;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.cyrerio.exo_fanclub.androidapp.BuildConfig;
import com.cyrerio.exo_fanclub.androidapp.R;
import com.cyrerio.exo_fanclub.androidapp.activity.Sub_Activity;
import com.cyrerio.exo_fanclub.androidapp.event.EventCardData;
import com.cyrerio.exo_fanclub.androidapp.lib.FullScreenChromeClient;
import com.cyrerio.exo_fanclub.androidapp.lib.Strs;
import com.cyrerio.exo_fanclub.androidapp.lib.Tool_App;
import com.cyrerio.exo_fanclub.androidapp.manager.Manager_Pref;
import com.cyrerio.exo_fanclub.androidapp.model.ModelContainer;
import com.cyrerio.exo_fanclub.androidapp.network.CardAPI;
import com.cyrerio.exo_fanclub.androidapp.network.CardAPIClient;
import com.cyrerio.exo_fanclub.androidapp.view.ErrorView;
import com.cyrerio.smmlib.core.SMMLog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MainWebview_Fragment extends Base_Fragment {
    /**
     * loadUrl reads the two characters right after this prefix as the language code.
     */
    private static final String URL_LanguagePrefix = "http://m.fanclub.example/Setting/ChangeLanguage?language=";

    @BindView(R.id.webview)
    WebView mWebView;
    @BindView(R.id.webview_progress_wheel)
    ProgressWheel mProgress;
    /**
     * Read from the "isSplash" argument; removeSplashWithAnimation clears it once the overlay has
     * faded out.
     */
    boolean splashFlag;
    @BindView(R.id.a_splash_framelayout)
    FrameLayout splashLayout;
    @BindView(R.id.a_splash_progressbar)
    ProgressBar splashProgressBar;
    @BindView(R.id.a_webview_root)
    FrameLayout webview_root;
    /**
     * Set by onReceivedError, reset in onPageStarted, and read in onPageFinished to show or hide
     * the error view.
     */
    boolean mIsError = false;
    /**
     * First page to load. Its "a" prefix makes Base_Fragment carry it across parceling. It must be
     * set before the version check finishes, because webviewloading loads it.
     */
    String aUrl = null;
    private ErrorView mError;

    private FirebaseRemoteConfig mRemoteconfig;

    @Override
    public void log(String log) {
        SMMLog.d(getClass().getSimpleName() + "]" + log);
    }

    public MainWebview_Fragment() {
        // Required empty public constructor
    }

    public void setInitialUrl(String url) {
        aUrl = url;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Needed so getCard receives EventCardData posts; the matching unregister is in onDestroy.
        EventBus.getDefault().register(this);
    }

    /**
     * The process-wide cookie store; its cookie for Strs.Domain is sent with the card request.
     */
    CookieManager cookieManager = CookieManager.getInstance();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout must be inflated before super.onCreateView binds views to it.
        setRoot(R.layout.webview_fragment, inflater, container, savedInstanceState);

        Bundle aBundle = getArguments();
        // A missing "isSplash" key reads as false. The fragment needs an arguments bundle, since
        // getArguments() returning null would throw here.
        splashFlag = aBundle.getBoolean("isSplash");
        mRemoteconfig = FirebaseRemoteConfig.getInstance();
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    protected void initLayout() {

        // The version check is asynchronous, so the WebView is configured only later, in its
        // callback.
        Tool_App.clearApplicationCache();

        versionCheck();

        Tool_App.clearSessionCookies();
    }


    /**
     * Returns true when the URL was handled here, which makes shouldOverrideUrlLoading cancel the
     * WebView's own navigation. It returns false only when no app can open an external link.
     * Branches are tried in order and the first match wins.
     */
    public boolean loadUrl(String aUrl) {
        // A Home URL wipes back history first, so a back press from Home finds nothing to go back
        // to and finishes the activity.
        if (aUrl.contains(Strs.Domain + "/Home")) {
            log("clearHistory " + mWebView);
            if (mWebView != null) {
                log("clearHistory");
                mWebView.clearHistory();
            }
        }

        if (aUrl.endsWith("/goBack")) {
            onBackPressed();
            return true;
        } else if (aUrl.contains("usingPushChanged")) {
            // The last character is taken as the setting, so a URL ending in "=1" stores 1. A
            // non-digit there throws NumberFormatException.
            int aUsingPush = Integer.parseInt(aUrl.substring(aUrl.length() - 1));

            Manager_Pref.CUsingPush.set(aUsingPush);

            // Reloads the current page so it reflects the new setting.
            mWebView.loadUrl(mWebView.getUrl());
            return true;
        } else if (isDomainUrl(aUrl, "/Policy")) {
            Page_Fragment aPolicy_fragment = new Page_Fragment();
            aPolicy_fragment.setArg(true, aUrl);

            getBase_Activity().startActivityWithFadeFragment(Sub_Activity.class, aPolicy_fragment);
            return true;
        } else if (isDomainUrl(aUrl, "/Card")) {
            // The request runs asynchronously with the site's cookie. On a "success" code the data
            // is posted as EventCardData, and getCard opens the page on the main thread.
            CardAPIClient aCardClient = new CardAPIClient();
            aCardClient.retrofit.create(CardAPI.class).getCard(cookieManager.getCookie(Strs.Domain),"YOUR_CARD_API_KEY").enqueue(new Callback<ModelContainer.ResponseData>() {
                @Override
                public void onResponse(Call<ModelContainer.ResponseData> call, Response<ModelContainer.ResponseData> response) {
                    if(response.isSuccessful()) {
                        ModelContainer.ResponseData aResData = response.body();
                        if(aResData.getCode().equals("success")) {
                            EventBus.getDefault().post(new EventCardData(aResData.getData()));
                        } else {
                            Log.d("ErrorTag",aResData.getMessage());
                        }

                    } else {
                        log("Can not get CardData : " + response.code());
                    }
                }
                @Override
                public void onFailure(Call<ModelContainer.ResponseData> call, Throwable t) {
                    Tool_App.toast("Check your Network");
                }
            });
            return true;
        } else if (aUrl.startsWith(URL_LanguagePrefix)) {
            // A URL shorter than the prefix plus two characters throws here.
            String aLang = aUrl.substring(URL_LanguagePrefix.length(), URL_LanguagePrefix.length() + 2);

            // Passes the device language, then English, as fallbacks when the code from the URL is
            // not recognised.
            Manager_Pref.CLanguage.set(JMLanguage.getValue(aLang, JMLanguage.getValue(Tool_App.getLanguageISO(), JMLanguage.English)));

            mWebView.loadUrl(Strs.getAttachedParameters(aUrl));

            return true;

        } else if (aUrl.substring(aUrl.length() - 1, aUrl.length()).equals("#")) {
            mWebView.loadUrl(Strs.getAttachedParameters(aUrl.substring(0, aUrl.length() - 1)));

            return true;
        } else if (aUrl.contains("membership.fanclub.example/Account/Find")) {
            Page_Fragment aPolicy_fragment = new Page_Fragment();
            aPolicy_fragment.setArg(false, aUrl);

            getBase_Activity().startActivityWithFadeFragment(Sub_Activity.class, aPolicy_fragment);

            return true;
        } else if (aUrl.contains("membership.fanclub.example/my")) {
            Page_Fragment aPolicy_fragment = new Page_Fragment();
            aPolicy_fragment.setArg(false, aUrl);

            getBase_Activity().startActivityWithFadeFragment(Sub_Activity.class, aPolicy_fragment);

            return true;
        } else if (isDomainUrl(aUrl, "")) {
            mWebView.loadUrl(Strs.getAttachedParameters(aUrl));

            return true;
        } else if (aUrl.startsWith("market:") || aUrl.startsWith("https://play.google.com/store/apps")) {
            startSMApp(aUrl);
            return true;
        } else {
            // Anything else goes to an external app as a browsable VIEW intent tagged with this
            // app's package name. If no app matches, false lets the WebView load it.
            Intent tmpIntent = new Intent(Intent.ACTION_VIEW);

            tmpIntent.setData(Uri.parse(aUrl));
            tmpIntent.addCategory(Intent.CATEGORY_BROWSABLE);

            tmpIntent.putExtra("com.android.browser.application_id", getBase_Activity().getPackageName());

            boolean tmpFlag = true;
            try {
                startActivity(tmpIntent);
            } catch (ActivityNotFoundException e) {
                tmpFlag = false;
            }
            return tmpFlag;

        }
    }

    /**
     * Matches only when the URL's host equals the base host or is a subdomain of it, and the URL
     * also contains the base followed by aPath. With base host "fan.example", "m.fan.example"
     * passes the host test while "xfan.example" does not. URLs containing a backslash are rejected
     * outright.
     */
    private static boolean isDomainUrl(String aUrl, String aPath) {
        String aBase = Strs.getDomainBase();
        if (aUrl == null || aBase == null || aUrl.indexOf('\\') >= 0) {
            return false;
        }
        String aBaseHost = Uri.parse(aBase.contains("://") ? aBase : "http://" + aBase).getHost();
        String aHost = Uri.parse(aUrl).getHost();
        if (aBaseHost == null || aHost == null) {
            return false;
        }
        aBaseHost = aBaseHost.toLowerCase(Locale.ROOT);
        aHost = aHost.toLowerCase(Locale.ROOT);
        if (!aHost.equals(aBaseHost) && !aHost.endsWith("." + aBaseHost)) {
            return false;
        }
        return aUrl.contains(aBase + aPath);
    }

    /**
     * Runs only from the version-check callback when no update is forced. It adds a new error
     * view, configures settings and clients, then loads aUrl.
     */
    protected void webviewloading() {
        setErrorView();
        WebSettings aWebSettings = mWebView.getSettings();

        aWebSettings.setJavaScriptEnabled(true);

        aWebSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        aWebSettings.setBuiltInZoomControls(true);
        aWebSettings.setSupportZoom(true);
        aWebSettings.setDisplayZoomControls(false);

        aWebSettings.setLoadWithOverviewMode(true);
        aWebSettings.setUseWideViewPort(true);

        aWebSettings.setAppCacheEnabled(false);

        // Together with the cache clearing in initLayout, this makes pages always come from the
        // network.
        aWebSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        aWebSettings.setPluginState(WebSettings.PluginState.ON);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Blocks HTTP content inside HTTPS pages and lets third-party cookies reach this
            // WebView.
            mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            cookieManager.setAcceptThirdPartyCookies(mWebView, true);
        }

        cookieManager.setAcceptCookie(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        mProgress.setBarColor(Color.rgb(177, 177, 177));

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every link the page follows is routed through loadUrl first.
                if (loadUrl(url)) {
                    return true;
                } else {
                    return super.shouldOverrideUrlLoading(view, url);
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                if (mProgress != null && !mProgress.isSpinning()) {
                    mProgress.spin();
                }

                // Clears the error state from the previous load so it cannot carry over to this
                // page.
                if (mIsError) {
                    mIsError = false;
                }

                if (splashFlag) {
                    if (splashProgressBar != null) {
                        splashProgressBar.setMax(100);
                    }
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                if (mProgress != null && mProgress.isSpinning()) {
                    mProgress.stopSpinning();
                }

                if (mIsError) {
                    // mIsError was set by onReceivedError during this load, before the page
                    // finished.
                    showError();
                } else {
                    hideError();
                }

                if (splashFlag) {
                    if (splashProgressBar != null) {
                        // The first finished page fades the splash out; later pages find
                        // splashFlag already false.
                        removeSplashWithAnimation();
                    }
                }
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);

                log("onLoadResource url:" + url);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);

                log("onReceivedError error: " + error.toString());
                mIsError = true;
            }
        });

        mWebView.setWebChromeClient(new FullScreenChromeClient(getBase_Activity()) {

            @Override
            public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {

                // Open the requested link in the same WebView instead of a new window
                String newUrl = view.getHitTestResult().getExtra();
                // Loads the URL under the touched link in this same view. Returning false tells
                // the WebView no new window was created.
                view.loadUrl(newUrl);
                return false;
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);

                // While the splash is up, progress drives its bar instead of the spinner, which is
                // stopped.
                if (splashFlag) {
                    if (splashProgressBar != null) {
                        splashProgressBar.setProgress(newProgress);
                        if (newProgress >= 100 || newProgress < 0) {
                            splashProgressBar.setProgress(newProgress);
                        }
                    }
                    if (mProgress != null && mProgress.isSpinning()) {
                        mProgress.stopSpinning();
                    }
                }
            }
        });

        // Both branches load the same URL; without a splash the overlay is removed first.
        if (splashFlag) {
            mWebView.loadUrl(Strs.getAttachedParameters(aUrl));
        } else {
            removeSplashWithAnimation();
            mWebView.loadUrl(Strs.getAttachedParameters(aUrl));
        }
    }


    @Override
    public boolean onBackPressed() {
        // Returns false when no page is loaded, leaving the press to the caller.
        if (mWebView == null || mWebView.getUrl() == null) {
            return false;
        }

        // The root is compared in the same parameter-attached form it is loaded with. At the root,
        // or with no history, the back press finishes the activity.
        if (mWebView.getUrl().equals(Strs.getAttachedParameters(Strs.Domain + "/"))
                || !mWebView.canGoBack()) {
            getBase_Activity().finish();
        } else {
            mWebView.goBack();
        }
        return true;
    }


    @Override
    public void onResume() {
        // Resumes the WebView and persists cookies: CookieSyncManager before Lollipop,
        // CookieManager.flush from Lollipop on.
        mWebView.onResume();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.getInstance().sync();
        } else {
            cookieManager.flush();
        }
        super.onResume();

    }


    @Override
    public void onPause() {
        super.onPause();
        mWebView.onPause();

        // Pushes pending cookies to storage before pausing; before Lollipop it also stops the sync
        // thread.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.getInstance().sync();
            CookieSyncManager.getInstance().stopSync();
        } else {
            cookieManager.flush();
        }
    }

    @Override
    public void onDestroy() {
        log("onDestroy");

        if (mWebView != null) {
            // Nulled after destroy so null checks such as onBackPressed's see it as gone.
            mWebView.destroy();
            mWebView = null;
        }
        super.onDestroy();

        EventBus.getDefault().unregister(this);
    }


    private void removeSplashWithAnimation() {
        // Does nothing if the overlay is missing or already hidden, so repeated calls are
        // harmless.
        if (splashLayout == null || splashLayout.getVisibility() == View.GONE) {
            return;
        }

        splashLayout.animate()
                .alpha(0f)
                .setDuration(500)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {

                        // The overlay is hidden only if the view is still attached. Clearing
                        // splashFlag then stops page events from updating the splash.
                        if (mRoot.isAttachedToWindow()) {
                            splashLayout.setVisibility(View.GONE);
                            mProgress.setVisibility(View.VISIBLE);
                            splashFlag = false;
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getCard(EventCardData aData) {
        ModelContainer.LCard_Item aCard = aData.item;
        if(aCard != null) {
            Bundle bundle = new Bundle();
            bundle.putSerializable("cardData",aCard);
            // The card travels under the key "cardData" in the bundle handed to the card page.
            getBase_Activity().startPageCardActivity(Sub_Activity.class,new PageCard_Fragment(),bundle);
        } else {
            Log.d("ErrorTag","Card Item is null");
        }
    }

    private void setErrorView() {
        // Back loads the home URL for language ZZ; refresh reloads the current URL.
        mError = new ErrorView(getContext()) {
            @Override
            public void onBack() {
                mWebView.loadUrl(Strs.URL.Home.getFromLang(JMLanguage.ZZ));
            }

            @Override
            public void onRefresh() {
                mWebView.loadUrl(mWebView.getUrl());
            }
        };

        webview_root.addView(mError);
    }

    private void showError() {
        mError.setVisible();
    }

    private void hideError() {
        mError.setInvisible();
    }


    /**
     * Reads the package from the "id" query parameter. It launches that app if installed and
     * otherwise opens its store details page. With no id, or on any throwable, the URL is opened
     * as a plain VIEW intent.
     */
    public void startSMApp(String url) {
        try {

            log("startSMApp url:" + url);

            String aPackage = Uri.parse(url).getQueryParameter("id");

            log("startSMApp package:" + aPackage);

            if (aPackage == null || aPackage.length() == 0) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } else {
                log("startSMApp tmpIntent.getPackage:" + aPackage);

                Intent intent = getBase_Activity().getPackageManager().getLaunchIntentForPackage(aPackage);

                log("startSMApp intent:" + intent);
                if (intent == null) {
                    log("startSMApp tmpIntent.getPackage():" + aPackage);
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + aPackage)));
                } else {
                    log("startSMApp getPackage:" + aPackage);
                    startActivity(intent);
                }
            }
        } catch (Throwable e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            JMLog.e(e);
        }
    }

    private void versionCheck() {
        // Cached config is reused for 3600 seconds, or fetched every time in developer mode.
        long cacheExpiration = mRemoteconfig.getInfo().getConfigSettings().isDeveloperModeEnabled() ? 0 : 3600;
        mRemoteconfig.fetch(cacheExpiration).addOnCompleteListener(getBase_Activity(), new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                // Fetched values are activated only on success; otherwise the last activated
                // values are read below.
                if (task.isSuccessful()) {
                    mRemoteconfig.activateFetched();
                } else {
                    Tool_App.toast("Not Connected Internet");
                }
                log("Remote config | validate_version:" + mRemoteconfig.getString("validate_version"));
                try {
                    JSONObject obj = new JSONObject(mRemoteconfig.getString("validate_version"));
                    // "validate_version" must be JSON with a "build_version" string and a
                    // "required" boolean. Malformed JSON only prints the stack trace, so the page
                    // is never loaded.
                    int validVersionCode = Integer.valueOf(obj.getString("build_version"));

                    // With VERSION_CODE 10 and build_version "12", required true shows the update
                    // dialog and false loads the page. At 12 or above, the page loads.
                    if (BuildConfig.VERSION_CODE < validVersionCode) {
                        if (obj.getBoolean("required")) {
                            updateDialog();
                        } else {
                            webviewloading();
                        }
                    } else {
                        webviewloading();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

        });
    }

    public void updateDialog() {
        // The dialog cannot be dismissed by touching outside it. Cancel finishes the activity, and
        // Update opens this app's store page and then finishes.
        AlertDialog dialog = new AlertDialog.Builder(getContext()).create();

        dialog.setMessage(getString(R.string.dialog_msg_force_update));
        dialog.setCanceledOnTouchOutside(false);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.dialog_btn_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getBase_Activity().finish();
            }
        });
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.dialog_btn_update), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent appStoreIntent = new Intent(Intent.ACTION_VIEW);
                appStoreIntent.setData(Uri.parse("market://details?id=" + getBase_Activity().getApplicationContext().getPackageName()));
                startActivity(appStoreIntent);
                getBase_Activity().finish();
            }
        });
        dialog.show();
    }
}
