/*
 * Handles GCM push for the app: onRegistered and the setReceivePush helpers start an
 * UpdateGCMRegistrationID thread, and onMessage starts a NotifyPush thread.
 * UpdateGCMRegistrationID registers with GCM when no registration id is stored yet; otherwise it
 * posts the id, locale and push-consent preference to the server. GCM then calls onRegistered,
 * which reruns the update with the new id. NotifyPush parses the "Argument" extra into an SNPush
 * and shows a system notification that opens CMain at the push URL. It also shows a
 * ToastPushNotification when the app is in the foreground. Manager_Pref.CUsingPush is the shared
 * switch: 0 drops incoming messages, and 1 reports consent to the server.
 */
package com.cyrerio.exo_fanclub.androidapp;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.cyrelix.lib.android.ml.MLActivity;
import com.cyrelix.lib.core.JMLog;
import com.cyrelix.lib.core.structure.util.JMDate;
import com.cyrerio.exo_fanclub.androidapp.lib.Tool_App;
import com.cyrerio.exo_fanclub.androidapp.manager.Manager_Pref;
import com.cyrerio.exo_fanclub.androidapp.lib.structure.SNPush;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class GCMIntentService extends GCMBaseIntentService
{
	private static void log(String pLog) { JMLog.d("GCMIntentService] " + pLog); }

	public GCMIntentService()
	{
		this("YOUR_GCM_SENDER_ID");
	}

	public GCMIntentService(String pProjectId)
	{
		super(pProjectId);
	}

	@Override
	protected void onMessage(Context pContext, Intent pIntent)
	{
		// A stored 0 means the user turned push off, so the message is dropped before any
		// notification work starts.
		if(Manager_Pref.CUsingPush.get() == 0) return;
		new NotifyPush(pContext, pIntent).start();
	}

	@Override
	protected void onError(Context context, String errorId)
	{
		log("on_error. errorId : " + errorId);
	}

	@Override
	protected void onRegistered(Context pContext, String regId)
	{
		log("onRegistered. regId : " + regId);
		new UpdateGCMRegistrationID(pContext, true).start();
	}

	@Override
	protected void onUnregistered(Context context, String regId)
	{
		log("onUnregistered. regId : " + regId);
	}

	/**
	 * Re-sends the current registration without changing the stored push preference.
	 */
	public static void setReceivePush(Context pContext) { new UpdateGCMRegistrationID(pContext, false).start(); }

	/**
	 * Stores the new preference first, so the upload that follows reports the updated
	 * isAgreedForPushNotification value.
	 */
	public static void setReceivePush(Context pContext, int pReceive)
	{
		Manager_Pref.CUsingPush.set(pReceive);
		new UpdateGCMRegistrationID(pContext, true).start();
	}


	/**
	 * Builds notifications off the GCM callback thread; one instance handles exactly one received
	 * intent.
	 */
	@SuppressWarnings("deprecation")
	static class NotifyPush extends Thread
	{
		final Context mContext;
		private final Intent mIntent;

		NotifyPush(Context pContext, Intent pIntent)
		{
			mContext = pContext;
			mIntent = pIntent;
		}

		/**
		 * Kept as a field so the toast runnable posted below can read the parsed message after
		 * run's loop has moved on.
		 */
		SNPush mPush;

		@Override
		public void run()
		{
			Bundle lBundle = mIntent.getExtras();
			for(String lKey : lBundle.keySet())
			{
				// Every extra is logged as text, but only the "Argument" key is treated as a push
				// payload.
				String lValue = lBundle.get(lKey).toString();
				log("onMessage " + lKey + " : " + lValue);

				if(lKey.compareTo("Argument") == 0)
				{
					try
					{
						mPush = new SNPush();
						// The payload is JSON; a parse failure lands in the catch below and no
						// notification is shown.
						mPush.fromJSON(lValue);

						Intent lNewIntent = MLActivity.createIntent_Activity(mContext, new CMain(mPush.mUrl));
						lNewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
						// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so its
						// extras are replaced by the newest push's target URL.
						PendingIntent lPendingIntent = PendingIntent.getActivity(mContext, 0, lNewIntent, PendingIntent.FLAG_UPDATE_CURRENT);

						// Below Jelly Bean the support builder is used; newer devices get the
						// platform builder with high priority and BigTextStyle, so long messages
						// can expand.
						if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
						{
							NotificationCompat.Builder lBuilder = new NotificationCompat.Builder(mContext.getApplicationContext())
																		.setContentTitle("NOW")
																		.setContentText(mPush.mMessage)
																		.setSmallIcon(R.drawable.ic_launcher_small)
																		.setTicker(mPush.mMessage)
																		.setAutoCancel(true)
																		.setContentIntent(lPendingIntent);

							NotificationManager lNM = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
							// The fixed id 7777 means each new push replaces the previous
							// notification instead of stacking.
							lNM.notify(7777, lBuilder.build());
						} else
						{
							Notification.Builder lBuilder = new Notification.Builder(mContext)
																.setContentTitle("NOW")
																.setContentText(mPush.mMessage)
																.setSmallIcon(R.drawable.ic_launcher_small)
																.setTicker(mPush.mMessage)
																.setAutoCancel(true)
																.setPriority(Notification.PRIORITY_HIGH)
																.setContentIntent(lPendingIntent);

							Notification lNoti = new Notification.BigTextStyle(lBuilder).setBigContentTitle("NOW").bigText(mPush.mMessage).setSummaryText("").build();

							NotificationManager lNM = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
							lNM.notify(7777, lNoti);
						}

						// This worker thread has no Looper, which a Toast needs, so the in-app
						// toast is handed to Tool_App.post and shown only when the app is in the
						// foreground.
						Tool_App.post(new Runnable()
						{
							@Override
							public void run()
							{
								if(Tool_App.isForeground()) new ToastPushNotification(mContext, Gravity.BOTTOM, "NOW", mPush.mMessage).show();
							}
						});
					} catch(Throwable e)
					{
						JMLog.ex(e);
					}
				}
			}
		}
	}

	/**
	 * A custom toast: a full-width translucent bar holding an icon column, a title and content
	 * column, and an empty spacer column, split by layout weights.
	 */
	public static class ToastPushNotification extends Toast
	{
		public ToastPushNotification(Context pContext, int pGravity, String pTitle, String pContent)
		{
			super(pContext);

			// FILL_HORIZONTAL stretches the bar across the screen at the requested vertical
			// gravity.
			setGravity(pGravity | Gravity.FILL_HORIZONTAL, 0, 0);

			LinearLayout mLL_Noti = new LinearLayout(pContext);
			{
				mLL_Noti.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				mLL_Noti.setOrientation(LinearLayout.HORIZONTAL);
				// Alpha 180 of 255 gives a mostly opaque black background, so the white text stays
				// readable.
				mLL_Noti.setBackgroundColor(Color.argb(180, 0, 0, 0));
				mLL_Noti.setPadding(0, Tool_App.dp(5), 0, Tool_App.dp(5));
			}

			LinearLayout mLL_Icon = new LinearLayout(pContext);
			{
				mLL_Icon.setGravity(Gravity.CENTER);

				ImageView lIV_Icon = new ImageView(pContext);
				lIV_Icon.setImageResource(R.drawable.ic_launcher);
				LinearLayout.LayoutParams lLP_Icon_Image = new LinearLayout.LayoutParams(Tool_App.dp(20), Tool_App.dp(20));
				lLP_Icon_Image.gravity = Gravity.CENTER;
				mLL_Icon.addView(lIV_Icon, lLP_Icon_Image);

				LinearLayout.LayoutParams lLP_Icon = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 10);
				mLL_Noti.addView(mLL_Icon, lLP_Icon);
			}

			LinearLayout mLL_Title = new LinearLayout(pContext);
			{
				mLL_Title.setOrientation(LinearLayout.VERTICAL);

				TextView lTV_Title = new TextView(pContext);
				lTV_Title.setText(pTitle);
				lTV_Title.setTextSize(14);
				lTV_Title.setTextColor(Color.WHITE);
				lTV_Title.setTypeface(null, Typeface.BOLD);
				mLL_Title.addView(lTV_Title, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

				TextView lTV_Content = new TextView(pContext);
				lTV_Content.setText(pContent);
				lTV_Content.setTextSize(13);
				lTV_Content.setTextColor(Color.WHITE);
				mLL_Title.addView(lTV_Content, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				LinearLayout.LayoutParams lLP_Texts = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 2);
				mLL_Noti.addView(mLL_Title, lLP_Texts);
			}

			// An empty view that takes the same weight as the icon column, balancing the text
			// column between them.
			TextView rightMargin = new TextView(pContext);
			{
				LinearLayout.LayoutParams lLP_Margin = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 10);
				mLL_Noti.addView(rightMargin, lLP_Margin);
			}

			setDuration(Toast.LENGTH_LONG);
			setView(mLL_Noti);
		}
	}

	private static class UpdateGCMRegistrationID extends Thread
	{
		private final Context mContext;
		private final boolean mForce;

		UpdateGCMRegistrationID(Context pContext, boolean pForce)
		{
			mContext = pContext;
			mForce = pForce;
		}

		@Override
		public void run()
		{
			super.run();
			try
			{
				// Both checks throw when the device or manifest can't use GCM; the outer catch
				// logs the failure, and nothing is registered or uploaded.
				GCMRegistrar.checkDevice(mContext);
				GCMRegistrar.checkManifest(mContext);

				String lToken = GCMRegistrar.getRegistrationId(mContext);
				log("DeviceRegistrationIDForPush: " + lToken);

				// With no stored id, this run only requests registration; the upload happens
				// later, when onRegistered starts a fresh update.
				if(lToken == null || lToken.compareTo("") == 0)
				{
					GCMRegistrar.register(mContext, "YOUR_GCM_SENDER_ID");
				} else
				{
					log("DeviceRegistrationIDForPush:push " + lToken);

					InputStream lIS = null;
					try
					{
						DefaultHttpClient lHttpClient = new DefaultHttpClient();
						HttpPost lPost = new HttpPost("https://fanclub.example/ExoAPI/UpdateDeviceForPush");
						{
							ArrayList<NameValuePair> lPostParams = new ArrayList<NameValuePair>();
							lPostParams.add(new BasicNameValuePair("deviceRegistrationID", lToken));
							{
								lPostParams.add(new BasicNameValuePair("countryISO", Tool_App.getCountryISO()));
								lPostParams.add(new BasicNameValuePair("languageISO", Tool_App.getLanguageISO()));
								lPostParams.add(new BasicNameValuePair("client_PlatformType", "Android"));
								// Only a stored 1 counts as consent; 0 or any other value is sent
								// as "false".
								lPostParams.add(new BasicNameValuePair("isAgreedForPushNotification", (Manager_Pref.CUsingPush.get() == 1 ? "true" : "false")));
								lPostParams.add(new BasicNameValuePair("isQATestDevice", (JMLog.isDebugging() ? "true" : "false")));
								lPostParams.add(new BasicNameValuePair("deviceDescription", ""));
							}
							lPost.setEntity(new UrlEncodedFormEntity(lPostParams, "utf8"));
							// UrlEncodedFormEntity is repeatable, so reading it for the log leaves
							// it intact for the request.
							log("post: " + EntityUtils.toString(lPost.getEntity()));
						}
						HttpResponse lResponse = lHttpClient.execute(lPost);
						// The commit time is saved only for HTTP 200, but the body is still read
						// and logged for any status.
						if(lResponse.getStatusLine().getStatusCode() == 200) Manager_Pref.CZZ_DeviceRegstrationIDForPush_LastCommitted.set(JMDate.getCurrentTime());

						lIS = lResponse.getEntity().getContent();
						{
							BufferedReader lReader = new BufferedReader(new InputStreamReader(lIS));
							StringBuilder lStrBuild = new StringBuilder();
							String lBuffer = null;
							while((lBuffer = lReader.readLine()) != null) lStrBuild.append(lBuffer);
							log("DeviceRegistrationIDForPush:response " + lStrBuild.toString());
						}
						lIS.close();
					} catch(Throwable e)
					{
						JMLog.ex(e);
					} finally
					{
						if(lIS != null) lIS.close();
					}
				}
			} catch(Throwable e)
			{
				JMLog.ex(e);
			}
		}
	}
}
