/*
 * Hosts a full-screen web page with a footer of back, forward, refresh and close buttons. The
 * footer slides in when the user scrolls up and out when they scroll down. The caller sets the
 * start URL through setArg. initLayout styles the buttons, and webviewSetting configures the
 * WebView, installs the callbacks and loads that URL. Page events drive shared state: page start
 * clears the error flag, a load error sets it, and page finish shows or hides an error overlay
 * from that flag and refreshes the back and forward buttons. Some URLs are intercepted to close
 * the page, go back, or open policy pages in a new activity.
 */
package com.cyrerio.exo_fanclub.androidapp.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import butterknife.BindView;
import butterknife.OnClick;

import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ObservableWebView;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.cyrerio.exo_fanclub.androidapp.R;
import com.cyrerio.exo_fanclub.androidapp.activity.Sub_Activity;
import com.cyrerio.exo_fanclub.androidapp.lib.Strs;
import com.cyrerio.exo_fanclub.androidapp.lib.Tool_App;
import com.cyrerio.exo_fanclub.androidapp.view.ErrorView;
import com.cyrerio.smmlib.core.SMMLog;

@SuppressLint("ValidFragment")
public class Page_Fragment extends Base_Fragment {
    @BindView(R.id.a_page_fl_root) FrameLayout fl_root;
    @BindView(R.id.a_page_webview) ObservableWebView mWebView;
    @BindView(R.id.a_page_fl_webview) FrameLayout mFL_WebView;
    @BindView(R.id.a_page_rl_footer) RelativeLayout mFooter;
    @BindView(R.id.a_page_ll_back) LinearLayout btn_backward;
    @BindView(R.id.a_page_ll_right) LinearLayout btn_forward;
    @BindView(R.id.a_page_iv_back) ImageView iv_back;
    @BindView(R.id.a_page_iv_right) ImageView iv_forward;
    @BindView(R.id.a_page_ll_refresh) LinearLayout btn_refresh;
    @BindView(R.id.a_page_iv_refresh) ImageView iv_refresh;
    @BindView(R.id.a_page_ll_close) LinearLayout btn_close;
    @BindView(R.id.a_page_progresswheel) ProgressWheel progressWheel;

    /**
     * Overlay that setErrorView adds over the whole root. It is shown after a page finishes with
     * an error, and its buttons reload either the start URL or the current URL.
     */
    private ErrorView mError;

    @Override
    protected void log(String pLog) { SMMLog.e(getClass().getSimpleName() + "] " + pLog); }

    @OnClick(R.id.a_page_ll_close) void onCloseClicked() { getBase_Activity().finishWithFade(); }
    @OnClick(R.id.a_page_ll_back) void onFooterBackClicked() { mWebView.goBack(); }
    /**
     * Reloads the URL the WebView currently shows, not the start URL.
     */
    @OnClick(R.id.a_page_ll_refresh) void onFooterRefreshClicked() { mWebView.loadUrl(mWebView.getUrl()); }
    @OnClick(R.id.a_page_ll_right) void onFooterForwardClicked() { mWebView.goForward(); }

    /**
     * Start URL. It must be set before initLayout runs, because webviewSetting loads it and the
     * error view's back action reloads it.
     */
    public String aUrl = null;
    /**
     * True when this page is itself a policy page. In that case privacy and service links load in
     * place instead of opening another activity.
     */
    public boolean aIsPolicy = false;
    public void setArg(boolean pIsPolicy, String pUrl) {
        aIsPolicy = pIsPolicy;
        aUrl = pUrl;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater pInflater, @Nullable ViewGroup pContainer, @Nullable Bundle pBundle) {
        setRoot(R.layout.fragment_page, pInflater, pContainer, pBundle);
        return super.onCreateView(pInflater, pContainer, pBundle);
    }

    @Override
    protected void initLayout() {
        // Hides the status bar for the whole hosting activity window, not only for this fragment.
        getBase_Activity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Forward and back start disabled because a fresh WebView has no history.
        // validateTitleAndButton enables them as history appears.
        iv_forward.setImageDrawable(Tool_App.createButtonDrawable(R.drawable.cpage_arrow_right_btn_n,R.drawable.cpage_arrow_right_btn_p,R.drawable.cpage_arrow_right_btn_p));
        iv_forward.setEnabled(false);

        iv_back.setImageDrawable(Tool_App.createButtonDrawable(R.drawable.cpage_arrow_left_btn_n,R.drawable.cpage_arrow_left_btn_p,R.drawable.cpage_arrow_left_btn_p));
        iv_back.setEnabled(false);

        iv_refresh.setImageDrawable(Tool_App.createButtonDrawable(R.drawable.cpage_refresh_btn_n,R.drawable.cpage_refresh_btn_p));
        iv_refresh.setEnabled(true);

        progressWheel.setBarColor(Color.rgb(177, 177, 177));

        webviewSetting();
    }

    protected void webviewSetting() {
        // The overlay is created first so that showError and hideError, called from the page
        // callbacks, always have a view to act on.
        setErrorView();

        // Lets the surrounding frame take over touch events that the WebView hands off while
        // scrolling.
        mWebView.setTouchInterceptionViewGroup(mFL_WebView);
        mWebView.setScrollViewCallbacks(new ObservableScrollViewCallbacks() {
            // Scroll position at the last touch down. Each scroll event compares against it to
            // decide the direction.
            int pivotY;
            // Scrolling up from the pivot shows a hidden footer, and scrolling down hides a shown
            // one. With pivotY 500, scrollY 450 gives 50 > 0 and shows the footer; scrollY 560
            // gives -60 < 0 and hides it; an equal value changes nothing.
            @Override public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) { if (pivotY - scrollY > 0 && !isShowing) { showFooter(); } else if (pivotY - scrollY < 0 && isShowing) { hideFooter(); } }
            @Override public void onDownMotionEvent() { pivotY = mWebView.getCurrentScrollY(); }
            @Override public void onUpOrCancelMotionEvent(ScrollState scrollState) {}
        });

        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setLoadsImagesAutomatically(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        // Wide viewport with overview mode lays pages out at their declared width and starts them
        // zoomed out to fit the screen.
        mWebView.getSettings().setUseWideViewPort(true);

        mWebView.setInitialScale(1);
        mWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);


        mWebView.getSettings().setDatabaseEnabled(false);
        // LOAD_NO_CACHE sends every load to the network, so refresh always fetches the page again.
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        mWebView.getSettings().setAllowFileAccess(true);
        mWebView.setInitialScale(100);
        mWebView.getSettings().setSupportMultipleWindows(false);
        mWebView.getSettings().setBuiltInZoomControls(false);
        mWebView.getSettings().setSupportZoom(false);
        mWebView.getSettings().setAppCacheEnabled(true);
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);

        mWebView.setWebViewClient(new WebViewClient(){
            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
                log("onLoadResource Url:"+url);
                log("onLoadResource Title:"+view.getTitle());
                // Button states are rechecked on every resource load, every progress step and
                // every page finish, so they follow history changes that happen mid-load.
                validateTitleAndButton();
            }

            @Override
            public void onFormResubmission(WebView view, Message dontResend, Message resend) {
                super.onFormResubmission(view, dontResend, resend);
                log("onFormResubmission");
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // 로딩 시작 등 처리...
                if (progressWheel != null && !progressWheel.isSpinning())
                    progressWheel.spin();

                // A new load clears the previous error, so only an error raised during this load
                // decides whether the overlay shows.
                if (mIsError)
                    mIsError = false;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                log("onReceiveError pErrorCode:" + errorCode + " pDescription:" + description + ", pFailingUrl:" + failingUrl);
                // Only recorded here. The overlay is actually shown in onPageFinished.
                mIsError = true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                log("onPageFinished pUrl:" + url);
                log("onPageFinished Title:" + view.getTitle());

                // 로딩 끝 등 처리...
                if (progressWheel != null && progressWheel.isSpinning())
                    progressWheel.stopSpinning();

                if (mIsError)
                    showError();
                else
                    hideError();

                validateTitleAndButton();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                log("shouldOverrideUrlLoading: " + url);

                // A URL ending in the site domain followed by "/" closes the whole page instead of
                // loading.
                if (url.endsWith(Strs.Domain + "/")) {
                    onCloseClicked();
                    return true;
                }
                else if (url.endsWith("/goBack")) {
                    // A URL ending in "/goBack" runs the same back handling as the device back
                    // key. Returning true means nothing is loaded.
                    onBackPressed();
                    return true;
                }
                else if (url.contains("/Policy/Privacy")) {
                    // Inside a policy page the link falls through and loads in place. Otherwise a
                    // new Page_Fragment opens it in a Sub_Activity with a fade, and this WebView
                    // does not navigate.
                    if (aIsPolicy == false) {
                        Page_Fragment lPage = new Page_Fragment();
                        lPage.setArg(false, url);
                        getBase_Activity().startActivityWithFadeFragment(Sub_Activity.class, lPage);
                        return true;
                    }
                }
                else if (url.contains("/Policy/Service")) {
                    if (aIsPolicy == false) {
                        Page_Fragment lPage = new Page_Fragment();
                        lPage.setArg(false, url);
                        getBase_Activity().startActivityWithFadeFragment(Sub_Activity.class, lPage);
                        return true;
                    }
                }

                // The default WebViewClient returns false, which lets the WebView load the URL
                // itself.
                return super.shouldOverrideUrlLoading(view, url);
            }
        });

        mWebView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                log("onProgressChanged " + newProgress);
                log("onProgressChanged Title:"+view.getTitle());
                validateTitleAndButton();
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                // Delegates to the default, which opens no new window.
                return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                // Returning true tells the WebView that the app shows the alert. The dialog cannot
                // be dismissed except with OK, which always confirms the result, so the page's
                // script resumes.
                new AlertDialog.Builder(getContext()).setMessage(message).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                    }
                }).setCancelable(false).create().show();
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                // OK confirms and No cancels, so the page's confirm() returns true or false.
                // Because the dialog is not cancelable, one of the two always runs.
                new AlertDialog.Builder(getContext()).setMessage(message).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                    }
                }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.cancel();
                    }
                }).setCancelable(false).create().show();
                return true;
            }

        });

        // Loads the start URL last, after every callback is installed, so the first load's events
        // reach those callbacks.
        mWebView.loadUrl(aUrl);
    }

    @Override
    public boolean onBackPressed() {
        // Back walks the WebView history first. Only when no history is left does it fall back to
        // the base class behaviour.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        else {
            super.onBackPressed();
        }
        return super.onBackPressed();
    }

    /**
     * isShowing is the footer's target state. isAnimating blocks any new show or hide during the
     * 250 ms of a running slide.
     */
    private boolean isShowing = false;
    private boolean isAnimating = false;
    /**
     * Set by onReceivedError, cleared at each page start, and read at page finish.
     */
    private boolean mIsError = false;

    private void showFooter() {
        log("Footer show");

        // Ignored while the footer is already shown or mid-slide, so a burst of scroll events
        // starts only one slide.
        if (isShowing || isAnimating) {
            return;
        }

        isShowing = true;

        // The footer is put back into the web frame before it slides in, because hideFooter
        // removes it after sliding out.
        addFooter();

        // Slides up from its own height below its final position. For example, a 126 px footer
        // starts 126 px lower and reaches 0 over 250 ms.
        Animation lAnimation = this.animationTranslate(250, 0, 0, mFooter.getHeight(), 0, 0);
        lAnimation.setFillBefore(true);
        lAnimation.setFillAfter(true);

        mFooter.startAnimation(lAnimation);

        mFooter.setEnabled(true);
        mFooter.setVisibility(View.VISIBLE);
        isAnimating = true;
        // Clears the flag after the same 250 ms as the animation, so the next show or hide is
        // accepted once this slide ends.
        Tool_App.postDelayed(new Runnable() {
            @Override
            public void run() {
                isAnimating = false;
            }
        }, 250);
    }

    private void hideFooter() {
        log("Footer hide");

        if (isShowing == false || isAnimating) {
            return;
        }

        isShowing = false;

        // The reverse slide moves from the footer's place down by its own height.
        Animation lAnimation = this.animationTranslate(250, 0, 0, 0, mFooter.getHeight(), 0);
        lAnimation.setFillBefore(true);
        lAnimation.setFillAfter(true);

        mFooter.startAnimation(lAnimation);
        isAnimating = true;
        // Removal, disabling and GONE wait until the slide-out ends, so the footer stays visible
        // while it moves.
        Tool_App.postDelayed(new Runnable() {
            @Override
            public void run() {
                removeToolbar();
                mFooter.setEnabled(false);
                mFooter.setVisibility(View.GONE);
                isAnimating = false;
            }
        }, 250);
    }

    private void addFooter() {
        // The footer is added only when indexOfChild returns 0 or less; -1 means it is not a child
        // of the frame. It is pinned to the bottom at 42 dp tall.
        if (mFL_WebView.indexOfChild(mFooter) <= 0) {
            FrameLayout.LayoutParams lParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, Tool_App.dp(42.0F));
            lParams.gravity = Gravity.BOTTOM;
            mFL_WebView.addView(mFooter, lParams);
        }
    }

    private void removeToolbar() {
        // Removes the footer only when it is found at an index above 0.
        if (mFL_WebView.indexOfChild(mFooter) > 0) {
            mFL_WebView.removeView(mFooter);
        }
    }

    /**
     * Offsets are in pixels, relative to the view's own position. fillAfter keeps the final offset
     * after the animation ends.
     */
    public TranslateAnimation animationTranslate(long pDuration, int pFromX, int pToX, int pFromY, int pToY, long pOffset) {
        TranslateAnimation lAnimation = new TranslateAnimation(pFromX, pToX, pFromY, pToY);
        lAnimation.setStartOffset(pOffset);
        lAnimation.setDuration(pDuration);
        lAnimation.setFillAfter(true);
        return lAnimation;
    }

    public void validateTitleAndButton() {
        if(mWebView != null) {
            // Mirrors the WebView history. Back is enabled only when there is a page to return to,
            // and forward only after going back.
            iv_back.setEnabled(mWebView.canGoBack());
            iv_forward.setEnabled(mWebView.canGoForward());
        }
    }

    private void setErrorView(){
        mError = new ErrorView(getContext()) {
            @Override
            public void onBack() {
                // The overlay's back action reloads the start URL rather than stepping back in
                // history.
                mWebView.loadUrl(aUrl);
            }

            @Override
            public void onRefresh() {
                mWebView.loadUrl(mWebView.getUrl());
            }
        };
        fl_root.addView(mError);
    }

    private void showError(){
        mError.setVisible();
    }

    private void hideError(){
        mError.setInvisible();
    }
}
