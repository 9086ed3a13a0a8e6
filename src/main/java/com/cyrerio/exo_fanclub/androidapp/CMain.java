package com.cyrerio.exo_fanclub.androidapp;

import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.cyrelix.lib.android.ml.MLContent;
import com.cyrelix.lib.core.JMLanguage;
import com.cyrerio.exo_fanclub.androidapp.lib.Strs;

/**
 * The older generation's home screen: the club's site in a WebView, opened on aUrl (the home page
 * unless a push message or a caller names another).
 */
public class CMain extends MLContent
{
	public CMain()				{	this(Strs.URL.Home.getFromLang(JMLanguage.ZZ)); }
	public CMain(String pUrl)	{	aUrl = pUrl; }

	public String aUrl;

	private WebView mWebView;

	@Override public void on0Create()
	{
		super.on0Create();
		mWebView = new WebView(getMLActivity());
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new WebViewClient());
		getRoot().addView(mWebView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		loadUrl(aUrl);
	}

	public void loadUrl(String pUrl)
	{
		mWebView.loadUrl(pUrl);
	}
}
