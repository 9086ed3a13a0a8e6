/*
 * Shows a web address full-screen: a 42 dp header with a centred logo and a close box, a WebView
 * filling the rest, and a footer with back, refresh and forward buttons laid over the bottom of
 * the WebView's frame. on0Create builds all the views and assigns every field, so it must run
 * before any other method here. Touch drags and vertical scrolling call hideToolbar or
 * showToolbar, which share the isShowing, isAnimating and mMultiTouchCount fields so that only one
 * 250 ms slide runs at a time and none starts while extra fingers are down. The WebView and
 * WebChrome client callbacks call validateTitleAndButton to keep the arrows in step with history,
 * and shouldOverrideUrlLoading turns certain URLs into closing the screen, going back, or opening
 * another CPage.
 */
package com.cyrerio.exo_fanclub.androidapp;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
import static com.cyrerio.exo_fanclub.androidapp.lib.Tool_App.createButtonDrawable;
import static com.cyrerio.exo_fanclub.androidapp.lib.Tool_App.dp;
import static com.cyrerio.exo_fanclub.androidapp.lib.Tool_App.getPixelFromDP;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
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

import com.ssomai.android.scalablelayout.ScalableLayout;
import com.cyrelix.lib.android.ml.MLContent;
import com.cyrelix.lib.core.JMLog;
import com.cyrerio.exo_fanclub.androidapp.lib.Tool_App;
import com.cyrerio.exo_fanclub.androidapp.ui.view.MLLinearLayout;

public class CPage extends MLContent
{
	/**
	 * Every message gets the "CPage] " prefix and goes out through JMLog.e, so these trace lines
	 * are logged at error level.
	 */
	private static void log(String pLog) { JMLog.e("CPage] " + pLog); }


	public CPage()								{	this(""); }
	public CPage(String pUrl)					{	this(pUrl, false); }
	/**
	 * Both shorter constructors end here: the no-argument form sets aUrl to an empty string, and
	 * both set aIsPolicy to false.
	 */
	public CPage(String pUrl, boolean pIsPolicy){	aUrl = pUrl; aIsPolicy = pIsPolicy;	}
	//-----------------------------------------------------------------------------
	public String aUrl			= null;
	/**
	 * When true, a back press finishes the screen instead of walking history, and policy links
	 * load in this WebView instead of opening another CPage.
	 */
	public boolean aIsPolicy	= false;
	//-----------------------------------------------------------------------------
	private RelativeLayout mRL_Footer;
	private ImageView mIV_Back;
	private ImageView mIV_Forward;
	//-----------------------------------------------------------------------------
	private FrameLayout mFL_Webview;
	private WebView mWebView;
	/**
	 * Counts extra fingers on the WebView: pointer-down adds one, pointer-up removes one, and up
	 * or cancel resets it. While it is non-zero, hideToolbar and showToolbar both return at once,
	 * so a pinch cannot toggle the footer.
	 */
	private int mMultiTouchCount = 0;
	//-----------------------------------------------------------------------------
	@Override public void on0Create()
	{
		super.on0Create();
		//-----------------------------------------------------------------------------
		getMLActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getMLActivity().setFinishActivityAnimation(android.R.anim.fade_in, android.R.anim.fade_out);
		//-----------------------------------------------------------------------------
		MLLinearLayout lLL_Header = new MLLinearLayout(getMLContent(), MLLinearLayout.MLLinearLayout_Style.Horizontal);
		lLL_Header.getView().setBackgroundResource(R.drawable.cpage_bg_titlebar);
		getRoot().addView(lLL_Header.getView(), new LinearLayout.LayoutParams(MATCH_PARENT, getPixelFromDP(42.0f)));
		//----------------------------------------------------------------------------- Close
		ImageView lIV_Back = new ImageView(getMLActivity());
		lIV_Back.setImageDrawable(createButtonDrawable(R.drawable.cpage_btn_x, R.drawable.cpage_btn_x));
		//----------------------------------------------------------------------------- Spacer
		LinearLayout lLL_Void = new LinearLayout(getMLActivity());
			// The spacer gets the same 42 x 42 arguments as the close box added at the end of the
			// row, so the expanding title area between them keeps the logo centred.
			lLL_Header.addView(lLL_Void, 42.0f, 42.0f);
		//----------------------------------------------------------------------------- Header Icon
		ScalableLayout lSL_Title = new ScalableLayout(getMLActivity(), 61.0f, 90.0f);
			// Coordinates are in the ScalableLayout's own 61 x 90 units. The logo spans the full
			// width of 61 and 54 units of height starting at 18, which leaves 18 units below it
			// too, so it sits vertically centred.
			lSL_Title.addNewImageView(R.drawable.cpage_icon_logo,								0.0f, 18.0f, 61.0f, 54.0f);
		LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(WRAP_CONTENT, MATCH_PARENT);
		layout.gravity = Gravity.CENTER;
		//-----------------------------------------------------------------------------
		LinearLayout lLL_Title = new LinearLayout(getMLActivity());
		lLL_Title.setOrientation(LinearLayout.HORIZONTAL);
		lLL_Title.setGravity(Gravity.CENTER);
		lLL_Title.addView(lSL_Title, layout);
		lLL_Header.addView(lLL_Title, MLLinearLayout.MLLinearLayout_LayoutType.HorMatchExpand);
		//-----------------------------------------------------------------------------
		LinearLayout lLL_Close = wrapImageView(dp(20.0f), dp(15.0f), lIV_Back);
			lLL_Close.setOnClickListener(new View.OnClickListener()	{ @Override public void onClick(View v)	{	getMLActivity().finish();	} });
		lLL_Header.addView(lLL_Close, 42.0f, 42.0f);

		//-----------------------------------------------------------------------------
		mFL_Webview = new FrameLayout(getMLActivity());
		// Weight 1 lets the frame take whatever height the header leaves. The frame holds the
		// WebView and, while it is shown, the footer layered above it.
		getRoot().addView(mFL_Webview, new LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT, 1.0f));
		//-----------------------------------------------------------------------------
		mWebView = new WebView(getMLActivity()) {
			// Holds the Y where the current gesture began. It stays fixed for the whole gesture,
			// so the test below measures total drag distance, not movement per event.
			private float startDragOffsetY;

			@Override
			public boolean onTouchEvent(MotionEvent event) {

				// Masking strips the pointer-index bits, so events from a second finger match
				// ACTION_POINTER_DOWN and ACTION_POINTER_UP.
				switch (event.getAction() & MotionEvent.ACTION_MASK)
				{
					case MotionEvent.ACTION_POINTER_DOWN:
					{
						log("ACTION_POINTER_DOWN");
						mMultiTouchCount++;
						break;
					}

					case MotionEvent.ACTION_POINTER_UP:
					{
						log("ACTION_POINTER_UP");
						mMultiTouchCount--;
						break;
					}

					case MotionEvent.ACTION_DOWN:
					{
						startDragOffsetY = event.getY();
						break;
					}

					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
					{
						// A cancelled gesture sends no pointer-up for its extra fingers.
						mMultiTouchCount = 0;
						break;
					}

					default:
					{
						// Single-finger drag: upward hides the toolbar, downward shows it
						if (event.getPointerCount() == 1)
						{
							// Example: if dp(20) gives 40 px and the finger went down at y 500,
							// the footer hides once y drops below 460 and shows once y passes 540;
							// smaller moves change nothing. Because the start never moves, every
							// later move past the line calls again, and the isShowing guard turns
							// the repeats into no-ops.
							if ( startDragOffsetY > event.getY() + dp(20.0f))
							{
								hideToolbar();
							}
							else if (startDragOffsetY < event.getY() - dp(20.0f))
							{
								showToolbar();
							}
						}
						break;
					}
				}

				// Every event is still passed on, so the WebView's own scrolling and link taps
				// keep working; this override only watches.
				return super.onTouchEvent(event);
			}

			@Override
			protected void onScrollChanged(int l, int t, int oldl, int oldt)
			{
				super.onScrollChanged(l, t, oldl, oldt);

				// Only purely vertical changes count. Scrolling down the page (t grows) hides the
				// footer and scrolling up shows it; any change with horizontal movement is
				// ignored.
				if ( l == oldl && t > oldt)	{
					hideToolbar();
				}else if ( l == oldl && t < oldt) {
					showToolbar();
				}
			}

			@Override
			protected void onDetachedFromWindow() {
				super.onDetachedFromWindow();
				// Releases the WebView once it leaves the window, so this view cannot be
				// reattached and reused afterwards.
				destroy();
			}
		};
		mFL_Webview.addView(mWebView, new LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
		//-----------------------------------------------------------------------------
		mWebView.getSettings().setLoadsImagesAutomatically(true);
		mWebView.getSettings().setLoadWithOverviewMode(true);
		mWebView.getSettings().setUseWideViewPort(true);
		mWebView.setInitialScale(1);
		mWebView.setScrollBarStyle(0);
		mWebView.getSettings().setDatabaseEnabled(false);
		// With no cache, the refresh button and every load fetch the page from the network.
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		mWebView.getSettings().setJavaScriptEnabled(true);


		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
		{
			mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		mWebView.getSettings().setAllowFileAccess(true);
		// This later call replaces the scale of 1 set above, so the page starts at 100 percent.
		mWebView.setInitialScale(100);
		mWebView.getSettings().setSupportMultipleWindows(false);
		mWebView.getSettings().setBuiltInZoomControls(false);
		mWebView.getSettings().setSupportZoom(false);
		mWebView.getSettings().setAppCacheEnabled(true);
		mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
		//-----------------------------------------------------------------------------
		mWebView.loadUrl(aUrl);
		mWebView.setWebViewClient(new WebViewClient()
		{
			//-----------------------------------------------------------------------------
			@Override public void onLoadResource(WebView view, String url)
			{
				super.onLoadResource(view, url);
				log("onLoadResource Url:" + url);
				log("onLoadResource Title:" + view.getTitle());
				// Refreshes the arrows after each resource load, since history can change before a
				// page finishes.
				validateTitleAndButton();
			}
			//-----------------------------------------------------------------------------
			@Override public void onFormResubmission(WebView view, Message dontResend, Message resend)
			{
				super.onFormResubmission(view, dontResend, resend);
				log("onFormResubmission");
			}
			//-----------------------------------------------------------------------------
			@Override public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
			{
				super.onReceivedError(view, errorCode, description, failingUrl);
				log("onReceiveError pErrorCode:" + errorCode + " pDescription:" + description + ", pFailingUrl:" + failingUrl);
			}
			//-----------------------------------------------------------------------------
			@Override public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				log("onPageFinished pUrl:" + url);
				log("onPageFinished Title:" + view.getTitle());
				// A finished load brings the footer back even if scrolling had hidden it.
				showToolbar();
				validateTitleAndButton();
			}
			//-----------------------------------------------------------------------------
			@Override public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				log("shouldOverrideUrlLoading: " + url);
				// The shared true at the end tells WebView the app handled the URL, so it is not
				// loaded here; branches that call super keep the default behaviour. A URL ending
				// with the site's root address closes the screen, and one ending in "/goBack" acts
				// like the back key.
				if (url.endsWith("https://fanclub.example/"))											getMLActivity().finish();
				else if (url.endsWith("/goBack")) 														onPressed_Back();
				else if (url.contains("/Policy/Privacy") == true)
				{
						// On a page with aIsPolicy false, a policy link opens in a new CPage and
						// this page stays where it is. When aIsPolicy is true, super lets the link
						// load in this WebView.
						if (aIsPolicy == false) getMLContent().startActivity(new CPage(url));
						else 					return super.shouldOverrideUrlLoading(view, url);
				}
				else if (url.contains("/Policy/Service") == true)
				{
					if (aIsPolicy == false)getMLContent().startActivity(new CPage(url));
					else 					return super.shouldOverrideUrlLoading(view, url);
				}
				else return super.shouldOverrideUrlLoading(view, url);
				return true;
			}
			//-----------------------------------------------------------------------------
		});
		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				log("onProgressChanged " + newProgress);
				log("onProgressChanged Title:" + view.getTitle());
				// Progress updates also refresh the arrows, so their state follows navigation
				// while a page is still loading.
				validateTitleAndButton();
			}
			@Override public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
				return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
			}

			@Override
			public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
			{
				// Shows the alert as a native dialog. It cannot be cancelled, so only OK closes
				// it, and OK always confirms the JsResult the page's script is waiting on.
				// Returning true stops WebView from showing its own dialog.
				new AlertDialog.Builder(getMLActivity())
						.setMessage(message)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int which)
									{
										result.confirm();
									}
								})
						.setCancelable(false)
						.create()
						.show();

				return true;
			}

			@Override
			public boolean onJsConfirm(WebView view, String url, String message, final JsResult result)
			{
				// Works like the alert dialog, but OK confirms the result (true in the page) and
				// No cancels it (false). Because the dialog cannot be dismissed otherwise, the
				// result is always resolved.
				new AlertDialog.Builder(getMLActivity())
						.setMessage(message)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int which)
									{
										result.confirm();
									}
								})
						.setNegativeButton(android.R.string.no,
								new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int which)
									{
										result.cancel();
									}
								})
						.setCancelable(false)
						.create()
						.show();

				return true;
			}

		});

		//-----------------------------------------------------------------------------
		mRL_Footer = new RelativeLayout(getMLActivity());
		// An alpha of 190 out of 255 leaves the dark grey about three quarters opaque, so the page
		// shows faintly through the bar.
		mRL_Footer.setBackgroundColor(Color.argb(190, 51, 51, 51));
		// Consumes clicks so they don't reach the WebView beneath
		mRL_Footer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		//-----------------------------------------------------------------------------
		mIV_Back = new ImageView(getMLActivity());
		mIV_Back.setImageDrawable(createButtonDrawable(R.drawable.cpage_arrow_left_btn_n, R.drawable.cpage_arrow_left_btn_p, R.drawable.cpage_arrow_left_btn_p));
		// Starts disabled; validateTitleAndButton sets its state from canGoBack once loading
		// begins. The click listener is on the wrapper, so the image's enabled state does not
		// block clicks.
		mIV_Back.setEnabled(false);
		//-----------------------------------------------------------------------------
		LinearLayout lLL_Back = wrapImageView(dp(12.0f), dp(19.0f), mIV_Back);
		lLL_Back.setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View v)
			{
				mWebView.goBack();
			}
		});
		RelativeLayout.LayoutParams lp_Left = new RelativeLayout.LayoutParams(dp(42.0f), dp(42.0f));
		lp_Left.addRule(RelativeLayout.CENTER_VERTICAL);
		lp_Left.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lp_Left.setMargins(dp(10.0f), 0, 0, 0);
		//-----------------------------------------------------------------------------
		mRL_Footer.addView(lLL_Back, lp_Left);
		//-----------------------------------------------------------------------------
		ImageView lIV_Refresh = new ImageView(getMLActivity());
		lIV_Refresh.setImageDrawable(createButtonDrawable(R.drawable.cpage_refresh_btn_n, R.drawable.cpage_refresh_btn_p));

		LinearLayout lLL_Refresh = wrapImageView(dp(22.0f), dp(20.0f), lIV_Refresh);
		lLL_Refresh.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Reloads the current address rather than aUrl, so the user stays on the page they
				// navigated to; with LOAD_NO_CACHE it is fetched fresh.
				mWebView.loadUrl(mWebView.getUrl());
			}
		});
		RelativeLayout.LayoutParams lp_Center = new RelativeLayout.LayoutParams(dp(42.0f), dp(42.0f));
		// Refresh sits in the centre, while the arrows are aligned to the left and right edges
		// with 10 dp margins.
		lp_Center.addRule(RelativeLayout.CENTER_IN_PARENT);
		mRL_Footer.addView(lLL_Refresh, lp_Center);
		//-----------------------------------------------------------------------------
		mIV_Forward = new ImageView(getMLActivity());
		mIV_Forward.setImageDrawable(createButtonDrawable(R.drawable.cpage_arrow_right_btn_n, R.drawable.cpage_arrow_right_btn_p, R.drawable.cpage_arrow_right_btn_p));
		mIV_Forward.setEnabled(false);
		//-----------------------------------------------------------------------------
		LinearLayout lLL_Forward = wrapImageView(dp(12.0f), dp(19.0f), mIV_Forward);
		lLL_Forward.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				mWebView.goForward();
			}
		});
		RelativeLayout.LayoutParams lp_right = new RelativeLayout.LayoutParams(dp(42.0f), dp(42.0f));
		lp_right.addRule(RelativeLayout.CENTER_VERTICAL);
		lp_right.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lp_right.setMargins(0, 0,dp(10.0f), 0);
		mRL_Footer.addView(lLL_Forward, lp_right);
		//-----------------------------------------------------------------------------
	}

	/**
	 * Centres an image of the given pixel size inside a new LinearLayout. Callers put the click
	 * listener and larger layout params on the wrapper, so the tap area is the wrapper's, not the
	 * icon's.
	 */
	public LinearLayout wrapImageView(int width, int height, ImageView pIV)
	{
		LinearLayout lLL = new LinearLayout(getMLActivity());
		lLL.setGravity(Gravity.CENTER);
		lLL.addView(pIV, new LinearLayout.LayoutParams(width, height));
		return lLL;
	}

	//-----------------------------------------------------------------------------
	public void validateTitleAndButton()
	{
		// Only the two arrows' enabled states are set here, taken from WebView history.
		mIV_Back.setEnabled(mWebView.canGoBack());
		mIV_Forward.setEnabled(mWebView.canGoForward());
	}
	//-----------------------------------------------------------------------------
	@Override public void on9Destroy()
	{
		// The WebView is destroyed by its own onDetachedFromWindow, not here.
		super.on9Destroy();
	}
	//-----------------------------------------------------------------------------
	private void addToolbar()
	{
		// The WebView is child 0 of the frame, so the footer, when present, is at index 1, and
		// indexOfChild returns -1 when it is absent. A value above 0 therefore means it is already
		// added, which avoids a second addView that would throw because the view already has a
		// parent.
		if (mFL_Webview.indexOfChild(mRL_Footer) > 0) return;
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(MATCH_PARENT, dp(42.0f));
		layoutParams.gravity = Gravity.BOTTOM;
		mFL_Webview.addView(mRL_Footer, layoutParams);
	}

	private void removeToolbar()
	{
		// The same index test, inverted: there is nothing to remove when the footer is absent.
		if (mFL_Webview.indexOfChild(mRL_Footer) <= 0) return;
		mFL_Webview.removeView(mRL_Footer);
	}

	/**
	 * isShowing starts false and the footer starts outside the frame, so the first showToolbar (at
	 * the latest from onPageFinished) is what adds it. isAnimating blocks both methods for the 250
	 * ms of a running slide.
	 */
	private boolean isShowing = false;
	private boolean isAnimating = false;
	public void hideToolbar()
	{
		if (isShowing == false || isAnimating == true || mMultiTouchCount != 0) return;
		isShowing = false;
		log("hideToolbar");

		// Slides the footer down by its own height, off the bottom edge; fill-after keeps it there
		// until the delayed task removes it.
		Animation ani = animationTranslate(250, 0, 0, 0, mRL_Footer.getHeight(), 0);
		ani.setFillBefore(true);
		ani.setFillAfter(true);
		mRL_Footer.startAnimation(ani);

		isAnimating = true;
		// The delay equals the animation's duration, so removal waits for the slide to end. The
		// task then disables and hides the bar and clears isAnimating so the next toggle can run.
		Tool_App.postDelayed(new Runnable()
		{
			@Override public void run() {
				removeToolbar();
				mRL_Footer.setEnabled(false);
				mRL_Footer.setVisibility(View.GONE);
				isAnimating = false;
			}
		}, 250);

	}
	public void showToolbar()
	{
		if (isShowing == true || isAnimating == true || mMultiTouchCount != 0) return;
		isShowing = true;
		log("showToolbar");


		// The footer must be back in the frame before the slide-in can run on it.
		addToolbar();

		// Starts one footer height below its place and moves up to 0. The height comes from the
		// last layout; before the footer has ever been laid out it reads 0, so that first slide
		// covers no distance and the bar simply appears.
		Animation ani = animationTranslate(250, 0, 0, mRL_Footer.getHeight(), 0, 0);
		ani.setFillBefore(true);
		ani.setFillAfter(true);
		mRL_Footer.startAnimation(ani);



		//-----------------------------------------------------------------------------
		mRL_Footer.setEnabled(true);
		// Undoes the GONE and disabled state left by hideToolbar.
		mRL_Footer.setVisibility(View.VISIBLE);

		isAnimating = true;
		// 250 ms matches the slide, so the flag clears as the animation ends.
		Tool_App.postDelayed(new Runnable()
		{
			@Override public void run() {
				isAnimating = false;
			}
		}, 250);


	}

	/**
	 * Offsets are in pixels, relative to the view's laid-out position. The start offset delays the
	 * start, and fill-after keeps the end position once the animation finishes.
	 */
	public TranslateAnimation animationTranslate(long pDuration, int pStartX, int pTargetX, int pStartY, int pTargetY, long pStartOffset)
	{
		TranslateAnimation ret = null;
		ret = new TranslateAnimation(pStartX, pTargetX, pStartY, pTargetY);
		ret.setStartOffset(pStartOffset);
		ret.setDuration(pDuration);
		ret.setFillAfter(true);
		return ret;
	}

	//-----------------------------------------------------------------------------
	@Override
	public boolean onPressed_Back() {
		// Returning true marks the back press as handled. A policy page closes outright, other
		// pages step back through WebView history, and only when there is no history does the base
		// class decide.
		if (aIsPolicy)
		{
			getMLActivity().finish();
		}
		else if (mWebView.canGoBack() == true)
		{
			mWebView.goBack();
		}
		else
		{
			return super.onPressed_Back();
		}
		return true;
	}

	//-----------------------------------------------------------------------------
}
