package com.cyrelix.lib.android;

import android.content.Context;
import android.view.View;

import com.cyrelix.lib.android.ml.MLActivity;
import com.cyrelix.lib.android.ml.MLContent;
import com.cyrelix.lib.core.IJMProject;
import com.cyrelix.lib.core.structure.message.JMM;

/**
 * The Android application as the library's project (JMProject_AndroidApp.getApplication).
 */
public interface IJMProject_AndroidApp extends IJMProject
{
	public Context getAppContext();
	/** The view laid over a content that needs a logged-in user while there is none. */
	public View getLoginLayout(MLContent content);
	public boolean isLogined();
	public Class<? extends MLActivity> getDefaultActivityClass();
	public Class<? extends MLContent> getDefaultMLContentClass();
	/** Sends the message and fills in its reply; false when it could not be sent. */
	public boolean sendJMM(JMM jmm, String domain, String ip, int port, int timeout, int retry);
}
