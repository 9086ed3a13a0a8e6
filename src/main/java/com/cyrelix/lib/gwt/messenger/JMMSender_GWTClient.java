/*
 * Sends one JMM message from a GWT client through JMProject_GWTClient.sendJMM and reports the
 * outcome to an optional listener. The constructor stores the message, setResultListener can be
 * chained before start, and start fires the asynchronous call. On success the reply's list fields
 * are copied back onto the stored message and the reply goes to the listener. On failure the
 * stored message itself goes to the listener, marked with result code -1 and the error text.
 */
package com.cyrelix.lib.gwt.messenger;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.cyrelix.lib.core.JMLog;
import com.cyrelix.lib.core.structure.message.JMM;
import com.cyrelix.lib.core.structure.message.OnJMMResultListener;
import com.cyrelix.lib.gwt.JMProject_GWTClient;

public class JMMSender_GWTClient<T extends JMM> {
	protected T mJMM = null;

	private OnJMMResultListener<T> mResultListener = null;

	/** @param inJMM {@link JMM} */
	public JMMSender_GWTClient(T inJMM) {
		init(inJMM);
	}

	/**
	 * @param inJMM {@link JMM}
	 */
	private void init(T inJMM) {
		mJMM = inJMM;
	}

	/**
	 * 실행
	 */
	public void start() {
		JMProject_GWTClient.sendJMM(mJMM, new AsyncCallback<T>() {
			@Override
			public void onSuccess(T result) {
				// Only these three list fields are copied back onto mJMM, so a later start()
				// resends the message carrying the values the server returned.
				mJMM.List_Call_LimitFrom = result.List_Call_LimitFrom;
				mJMM.List_Call_ListMaxCount = result.List_Call_ListMaxCount;
				mJMM.List_Reply_DontMore = result.List_Reply_DontMore;

				if (mResultListener != null) {
					mResultListener.onResult(result);
				}
			}

			@Override
			public void onFailure(Throwable caught) {
				JMLog.ex(caught);

				// The listener receives the original message here rather than a reply, so the -1
				// code is what marks the call as failed.
				mJMM.Reply_ZZ_ResultCode = -1;
				mJMM.Reply_ZZ_ResultMessage = caught.getMessage();
				if (mResultListener != null) {
					mResultListener.onResult(mJMM);
				}
			}
		});
	}

	/**
	 * @param inListener
	 *            {@link OnJMMResultListener}
	 * @return 자신
	 */
	public JMMSender_GWTClient<T> setResultListener(OnJMMResultListener<T> inListener) {
		mResultListener = inListener;
		return this;
	}
}
