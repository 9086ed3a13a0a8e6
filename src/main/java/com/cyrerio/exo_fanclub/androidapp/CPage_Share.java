/*
 * Shows a web page inside an MLContent screen, with a header holding a logo and a close button,
 * the WebView, and a sliding footer with back, refresh and forward buttons. Link clicks go through
 * loadUrl, which keeps http(s) pages in this WebView and hands store, dial and other schemes to
 * other apps. When a page finishes at a share-completion address, finish returns a JavaScript
 * snippet to the calling activity under the "javascript" extra. Drags and vertical scrolls hide or
 * show the footer, and shared flags keep those animations from overlapping and keep multi-finger
 * gestures from moving it. on0Create builds every view the other methods touch, so it has to run
 * before any of them.
 */
package com.cyrerio.exo_fanclub.androidapp;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.provider.Browser;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ssomai.android.scalablelayout.ScalableLayout;
import com.cyrelix.lib.android.ml.MLContent;
import com.cyrelix.lib.core.JMLanguage;
import com.cyrelix.lib.core.JMLog;
import com.cyrerio.exo_fanclub.androidapp.lib.Strs;
import com.cyrerio.exo_fanclub.androidapp.lib.Tool_App;
import com.cyrerio.exo_fanclub.androidapp.ui.view.MLLinearLayout;

public class CPage_Share extends MLContent {
	/**
	 * Key of the intent extra that carries the JavaScript snippet back to the caller in finish.
	 */
	protected static final String ResultData_Javascript = "javascript";

    private static void log(String pLog) {
		JMLog.e("CPage_Share] " + pLog);
	}

	/**
	 * Start address loaded in on0Create; finish also matches it against service names to choose
	 * the snippet it returns.
	 */
	public String aUrl = null;
    private ImageView mIV_Back ;
    private ImageView mIV_Forward ;
    private RelativeLayout mRL_Footer;
	private WebView mWebView;
	
	public CPage_Share(String pUrl) {
		aUrl = pUrl;
	}

	/**
	 * Defaults to the home address that Strs.URL.Home gives for JMLanguage.ZZ.
	 */
	public CPage_Share() {
		this(Strs.URL.Home.getFromLang(JMLanguage.ZZ));
	}
	
	/**
	 * Always reports RESULT_OK; pSuccess only decides whether a snippet is attached. The start
	 * address picks it: one containing "twitter" gets the Tweet call, one containing "facebook"
	 * gets the Facebook call, and any other leaves the extra out. Twitter is checked first, so an
	 * address holding both words gets the Tweet snippet.
	 */
	private void finish(boolean pSuccess) {
		Intent data = new Intent();
		if(pSuccess) {
			if(aUrl.contains("twitter")) {
				data.putExtra(ResultData_Javascript, "javascript:$(\".wrap_inner\").exo(\"popShare\", \"Tweet\");");				
			}
			else if(aUrl.contains("facebook")) {
				data.putExtra(ResultData_Javascript, "javascript:$(\".wrap_inner\").exo(\"popShare\", \"Facebook\");");														
			}					 
		}
		getMLActivity().setResult(Activity.RESULT_OK, data);
		getMLActivity().finish();
	}

	/**
	 * Returns whether the URL was dealt with here, and shouldOverrideUrlLoading returns that to
	 * stop the WebView loading it a second time. Store links open via ACTION_VIEW, tel: links open
	 * the dialer without calling, and http(s) links are loaded into this WebView directly. Any
	 * other scheme, such as mailto:, is offered to a browsable app.
	 */
	private boolean loadUrl(String url) {
		boolean handled = true;
		JMLog.d("url load: " + url);
		if (url.startsWith("market:") || url.startsWith("https://play.google.com/store/apps")) {
			getMLActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} else if (url.startsWith("tel:")) {
			getMLActivity().startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
		} else if (url.startsWith("http://") || url.startsWith("https://")) {
			mWebView.loadUrl(url);
		} else {
			// Starts false so the result stays false when startActivity throws and the empty catch
			// swallows the exception.
			handled = false;
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(url));
			intent.addCategory(Intent.CATEGORY_BROWSABLE);
			// Tells the receiving browser which app sent the URL, so it can group links from this
			// app.
			intent.putExtra(Browser.EXTRA_APPLICATION_ID, getMLActivity().getPackageName());
			try {
				getMLActivity().startActivity(intent);
				handled = true;
			} catch (ActivityNotFoundException e) {}
		}
		return handled;
	}

	@Override
	public void on0Create() {
		super.on0Create();	
		// Fade animations used when the activity finishes.
		getMLActivity().setFinishActivityAnimation(android.R.anim.fade_in, android.R.anim.fade_out);

		// Header
		MLLinearLayout lLL_Header = new MLLinearLayout(getMLContent(), MLLinearLayout.MLLinearLayout_Style.Horizontal);
		lLL_Header.getView().setBackgroundResource(R.drawable.cpage_bg_titlebar);
		// 헤더의 레이아웃 파라미터 설정
		getRoot().addView(lLL_Header.getView(), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Tool_App.getPixelFromDP(42)));
		// 버튼
		ImageView lIV_Back = new ImageView(getMLActivity());
		lIV_Back.setImageDrawable(Tool_App.createButtonDrawable(R.drawable.cpage_btn_x, R.drawable.cpage_btn_x));
		// 더미
		LinearLayout lLL_Void = new LinearLayout(getMLActivity());
		// Empty 42-unit spacer on the left balances the 42-unit close button on the right, so the
		// expanded title area centres the logo.
		lLL_Header.addView(lLL_Void, 42, 42);

		// Title
		ScalableLayout lSL_Title = new ScalableLayout(getMLActivity(), 61, 90);
		lSL_Title.addNewImageView(R.drawable.cpage_icon_logo, 0, 18, 61, 54);
		// 타이틀을 중앙정렬시키기 위한 레이아웃 파라미터
		LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
		layout.gravity = Gravity.CENTER;
		// Title 을 감싼 레이아웃
		LinearLayout lLL_Title = new LinearLayout(getMLActivity());
		lLL_Title.setOrientation(LinearLayout.HORIZONTAL);
		lLL_Title.setGravity(Gravity.CENTER);
		lLL_Title.addView(lSL_Title, layout);
		lLL_Header.addView(lLL_Title, MLLinearLayout.MLLinearLayout_LayoutType.HorMatchExpand);
		// Close Button
		LinearLayout lLL_Close = wrapImageView(Tool_App.dp(20), Tool_App.dp(15), lIV_Back);
		lLL_Close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish(false);
			}
		});
		lLL_Header.addView(lLL_Close, 42, 42);

		FrameLayout lFL_Webview = new FrameLayout(getMLActivity());
		// Width and height -1 are MATCH_PARENT, and weight 1 makes the web area fill what the 42dp
		// header leaves.
		getRoot().addView(lFL_Webview, new LinearLayout.LayoutParams(-1, -1, 1));

		mWebView = new WebView(getMLActivity()) {
            // Y at which the current gesture began; every later move is compared against it.
            private float startDragOffsetY ;

            @Override
           public boolean onTouchEvent(MotionEvent event) {

               // ACTION_MASK strips the pointer index bits, so POINTER_DOWN and POINTER_UP match
               // for any extra finger.
               int action = event.getAction() & MotionEvent.ACTION_MASK;
               switch (action) {
                   case MotionEvent.ACTION_DOWN: {
                       startDragOffsetY = event.getY();
                       break;
                   }

                   case MotionEvent.ACTION_UP:
                   case MotionEvent.ACTION_CANCEL: {
                       // A cancelled gesture sends no pointer-up for its extra fingers.
                       mMultiTouchCount = 0;
                       break;
                   }

                   // Counts fingers beyond the first; while the count is not zero, hideToolbar and
                   // showToolbar do nothing, so pinch-zoom never moves the footer.
                   case MotionEvent.ACTION_POINTER_DOWN: {
                       log("ACTION_POINTER_DOWN");
                       mMultiTouchCount++;
                       break;
                   }
                   case MotionEvent.ACTION_POINTER_UP: {
                       log("ACTION_POINTER_UP");
                       mMultiTouchCount--;
                       break;
                   }
                   // Catches ACTION_MOVE among others. A single-finger drag more than 20dp from
                   // its start toggles the footer: with dp(20) at 40px, a start at y 500 hides it
                   // once the finger passes 490, and shows it once the finger passes 510.
                   default: {
                       if(event.getPointerCount() == 1) {
                           if(startDragOffsetY > event.getY() + Tool_App.dp(20)) { // 아래 방향으로 스크롤시
                               hideToolbar();
                           }
                           else if(startDragOffsetY < event.getY() - Tool_App.dp(20)) {
                               showToolbar();
                           }
                       }
                       break;
                   }
               }
               // Half the width minus x is negative when the finger is right of centre: on a
               // 1080px view a touch at x 800 gives 540 - 800 = -260. onPageFinished reads this
               // value.
               mLastTouchPosition = (int)(mWebView.getWidth()/2 - event.getX());
               log("mLastTouchPosition:"+mLastTouchPosition);
               return super.onTouchEvent(event);
           }

           @Override
           protected void onScrollChanged(int l, int t, int oldl, int oldt) {
               super.onScrollChanged(l, t, oldl, oldt);

               if(l == oldl && t > oldt) {
                   hideToolbar();
               }
               else if(l == oldl && t < oldt){
                   showToolbar();
               }
           }

				@Override
				protected void onDetachedFromWindow() {
					super.onDetachedFromWindow();
					// Releases the WebView as soon as it leaves the window.
					destroy();
				}
		};
		lFL_Webview.addView(mWebView, new LinearLayout.LayoutParams(-1,-1));
		
		mWebView.getSettings().setLoadsImagesAutomatically(true);
		mWebView.getSettings().setLoadWithOverviewMode(true);
		
		mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		mWebView.getSettings().setDatabaseEnabled(false);
		mWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		// Every load is fetched from the network instead of the HTTP cache.
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		
		mWebView.getSettings().setJavaScriptEnabled(true);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO){
			mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		mWebView.getSettings().setAllowFileAccess(false);
		mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
		mWebView.setInitialScale(100);
		
		// With multiple windows off, links that ask for a new window load in this WebView.
		mWebView.getSettings().setSupportMultipleWindows(false);
		mWebView.getSettings().setBuiltInZoomControls(true);
		mWebView.getSettings().setSupportZoom(true);
		mWebView.getSettings().setAppCacheEnabled(true);
		mWebView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.MEDIUM); 
		mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
		
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onLoadResource(WebView pView, String pUrl) {
				super.onLoadResource(pView, pUrl);					
				log("onLoadResource Url:" + pUrl);					
				log("onLoadResource Title:" + pView.getTitle());																		
				// History can change while resources load, so the arrow buttons are refreshed here
				// too.
				validateTitleAndButton();
			}

			@Override
			public void onFormResubmission(WebView pView, Message pDontResend,
					Message pResend) {
				super.onFormResubmission(pView, pDontResend, pResend);					
				log("onFormResubmission");	
			}

			@Override
			public void onReceivedError(WebView pView, int pErrorCode, String pDescription, String pFailingUrl) {
				super.onReceivedError(pView, pErrorCode, pDescription, pFailingUrl);		

				log("onReceiveError pErrorCode:" + pErrorCode + " pDescription:" +pDescription+ ", pFailingUrl:" + pFailingUrl);		
			}

			@Override
			public void onPageFinished(WebView pView, String pUrl) {
				super.onPageFinished(pView, pUrl);					
				log("onPageFinished pUrl:" + pUrl);					
				log("onPageFinished Title:" + pView.getTitle());	
				// Each finished page brings the footer back so its buttons are reachable.
				showToolbar();
				validateTitleAndButton();

				// compareTo returning 0 means exact equality. Reaching either Facebook address
				// ends the screen, reported as a share only when the last touch was right of
				// centre; any address under the Twitter completion prefix always counts as a
				// share.
				if(pUrl.compareTo("https://m.facebook.com/dialog/feed") == 0 || pUrl.compareTo("https://www.facebook.com/") == 0) {
					if(mLastTouchPosition < 0) {
						finish(true);
					}
					else {
						finish(false);
					}
				}
				else if(pUrl.startsWith("https://twitter.com/intent/tweet/complete")) {
					finish(true);
				}
			}		

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				log("shouldOverrideUrlLoading: " + url);
				// If loadUrl took the URL, true is returned and the WebView skips it; otherwise
				// the default handling decides.
				boolean ret1 = loadUrl(url);
				boolean ret2 = ret1 || super.shouldOverrideUrlLoading(view, url);
				return ret2;
			}
		});
				
		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				super.onProgressChanged(view, progress);
				log("onProgressChanged " + progress);
				log("onProgressChanged Title:" + view.getTitle());
				// Progress updates also refresh the arrows, catching history changes before the
				// page finishes.
				validateTitleAndButton();
			}

			@Override
			public boolean onConsoleMessage(ConsoleMessage pConsoleMessage) {
				log("onConsoleMessage " + pConsoleMessage);
				return super.onConsoleMessage(pConsoleMessage);
			}

			@Override
			public boolean onJsAlert(WebView pView, String pUrl, String pMessage, JsResult pResult) {						
				log("onJsAlert Url:"+pUrl+" Message:"+ pMessage + " Result:"+pResult);
				return super.onJsAlert(pView, pUrl, pMessage, pResult);
			}

			@Override
			public boolean onJsConfirm(WebView pView, String pUrl, String pMessage, JsResult pResult) {						
				log("onJsConfirm Url:"+pUrl+" Message:"+ pMessage + " Result:"+pResult);
				return super.onJsConfirm(pView, pUrl, pMessage, pResult);
			}

			@Override
			public boolean onJsPrompt(WebView pView, String pUrl, String pMessage, String pDefaultValue, JsPromptResult pResult) {						

				log("onJsPrompt Url:"+pUrl+" Message:"+ pMessage + " Result:"+pResult);
				return super.onJsPrompt(pView, pUrl, pMessage, pDefaultValue, pResult);
			}

			@Override
			public void onCloseWindow(WebView pWindow) {
				
				log("onCloseWindow");
				super.onCloseWindow(pWindow);
			}
		});
		
		// First load; later link clicks pass through shouldOverrideUrlLoading.
		mWebView.loadUrl(aUrl);

		mRL_Footer = new RelativeLayout(getMLActivity());
        // Alpha 0xBE is 190 of 255, about 75% opaque dark grey, so the page shows faintly through.
        mRL_Footer.setBackgroundColor(Color.argb(0xBE, 0x33, 0x33, 0x33));
		// The empty listener makes the footer consume taps, so taps between its buttons do not
		// reach the page underneath.
		mRL_Footer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Tool_App.dp(42));
        layoutParams.gravity = Gravity.BOTTOM;
		lFL_Webview.addView(mRL_Footer, layoutParams);
		mIV_Back = new ImageView(getMLActivity());
		mIV_Back.setImageDrawable(Tool_App.createButtonDrawable(R.drawable.cpage_arrow_left_btn_n, R.drawable.cpage_arrow_left_btn_p, R.drawable.cpage_arrow_left_btn_p));
		// Disabled until validateTitleAndButton finds history to go back to.
		mIV_Back.setEnabled(false);
		LinearLayout lLL_Back = wrapImageView(Tool_App.dp(12), Tool_App.dp(19), mIV_Back);
		lLL_Back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mWebView.goBack();
			}
		});
		RelativeLayout.LayoutParams lp_Left = new RelativeLayout.LayoutParams(Tool_App.dp(42),Tool_App.dp(42));
		lp_Left.addRule(RelativeLayout.CENTER_VERTICAL);
		lp_Left.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lp_Left.setMargins(Tool_App.dp(10), 0, 0, 0);
		mRL_Footer.addView(lLL_Back, lp_Left);
		ImageView lIV_Refresh = new ImageView(getMLActivity());
		lIV_Refresh.setImageDrawable(Tool_App.createButtonDrawable(R.drawable.cpage_refresh_btn_n, R.drawable.cpage_refresh_btn_p));
        LinearLayout lLL_Refresh = wrapImageView(Tool_App.dp(22), Tool_App.dp(20), lIV_Refresh);
		lLL_Refresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reloads by loading the current address again.
				mWebView.loadUrl(mWebView.getUrl());
			}
		});
		RelativeLayout.LayoutParams lp_Center = new RelativeLayout.LayoutParams(Tool_App.dp(42),Tool_App.dp(42));
		lp_Center.addRule(RelativeLayout.CENTER_IN_PARENT);
		mRL_Footer.addView(lLL_Refresh, lp_Center);
		mIV_Forward = new ImageView(getMLActivity());
		mIV_Forward.setImageDrawable(Tool_App.createButtonDrawable(R.drawable.cpage_arrow_right_btn_n, R.drawable.cpage_arrow_right_btn_p, R.drawable.cpage_arrow_right_btn_p));
		mIV_Forward.setEnabled(false);
		LinearLayout lLL_Forward = wrapImageView(Tool_App.dp(12), Tool_App.dp(19), mIV_Forward);
		lLL_Forward.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mWebView.goForward();
			}
		});
		RelativeLayout.LayoutParams lp_right = new RelativeLayout.LayoutParams(Tool_App.dp(42),Tool_App.dp(42));
		lp_right.addRule(RelativeLayout.CENTER_VERTICAL);
		lp_right.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp_right.setMargins(0, 0, Tool_App.dp(10), 0);
		mRL_Footer.addView(lLL_Forward, lp_right);
	}

	/**
	 * Width and height are pixels for the image; the wrapper centres it and gets its own size from
	 * the caller's layout params, giving a tap area larger than the icon.
	 */
	public LinearLayout wrapImageView(int width, int height, ImageView pIV) {
        LinearLayout lLL = new LinearLayout(getMLActivity());
        lLL.setGravity(Gravity.CENTER);
        lLL.addView(pIV, new LinearLayout.LayoutParams(width, height));
        return lLL;
    }

	/**
	 * Enables each arrow only when the WebView has history in that direction.
	 */
	public void validateTitleAndButton() {
		mIV_Back.setEnabled(mWebView.canGoBack());
		mIV_Forward.setEnabled(mWebView.canGoForward());				
	}

    /**
     * Starts false even though the footer is visible at creation, so hideToolbar does nothing
     * until a showToolbar call, such as the one in onPageFinished, has set it.
     */
    private boolean isShowing = false;
    /**
     * True for the 250 ms slide; hide and show requests arriving meanwhile are dropped, not
     * queued.
     */
    private boolean isAnimating = false;
    /**
     * Kept by the WebView touch handler; a cancelled gesture resets it to zero.
     */
    private int mMultiTouchCount = 0;
    /**
     * Set by each touch as half the view width minus x; onPageFinished reads only its sign.
     */
    private int mLastTouchPosition = 0;

    /**
     * Slides the footer down by its own height over 250 ms; fill-after holds it there until the
     * runnable, posted with the same delay, clears the animation and sets it GONE.
     */
    public void hideToolbar() {
        if(isShowing && !isAnimating && mMultiTouchCount == 0) {
            isShowing = false;
            log("hideToolbar");
            Animation ani = animationTranslate(250, 0, 0, 0, mRL_Footer.getHeight(), 0);
            mRL_Footer.startAnimation(ani);
            mRL_Footer.setEnabled(true);
            isAnimating = true;
            Tool_App.postDelayed(new Runnable() {
                @Override
                public void run() {
                    isAnimating = false;
                    // The slid-away footer would still take taps at its place, so it is taken out
                    // of view once the slide is done.
                    mRL_Footer.clearAnimation();
                    mRL_Footer.setVisibility(View.GONE);
                }
            }, 250);
        }
    }

    /**
     * Made VISIBLE before the animation starts so the slide up from its height to 0 is drawn; it
     * ends at its laid-out place, so no cleanup is needed.
     */
    public void showToolbar() {
        if(!isShowing && !isAnimating && mMultiTouchCount == 0) {
            isShowing = true;
            log("showToolbar");
            Animation ani = animationTranslate(250, 0, 0, mRL_Footer.getHeight(), 0, 0);
            mRL_Footer.setVisibility(View.VISIBLE);
            mRL_Footer.startAnimation(ani);
            mRL_Footer.setEnabled(true);
            isAnimating = true;
            Tool_App.postDelayed(new Runnable() {
                @Override
                public void run() {
                    isAnimating = false;
                }
            }, 250);
        }
    }

	/**
	 * Offsets are in pixels relative to the view's own position; fill-after keeps the view drawn
	 * at the end offset once the animation ends.
	 */
	public TranslateAnimation animationTranslate(long pDuration, int pStartX, int pTargetX, int pStartY, int pTargetY, long pStartOffset) {
        TranslateAnimation ret = new TranslateAnimation(pStartX, pTargetX, pStartY, pTargetY);
        ret.setStartOffset(pStartOffset);
        ret.setDuration(pDuration);
        ret.setFillAfter(true);
        return ret ;
    }

	@Override
	public boolean onPressed_Back() {
		boolean handled = true;

		if (mWebView.canGoBack()) {
			mWebView.goBack();
		} else {
			handled = super.onPressed_Back();
		}
		return handled;
	}

	@Override
	public void on9Destroy() {
		super.on9Destroy();
		mWebView.destroy();
	}
}
