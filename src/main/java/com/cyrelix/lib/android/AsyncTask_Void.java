/*
 * Wraps an Android AsyncTask with no parameters or result so that callers override plain hooks
 * instead. executeAsyncTask runs task1_InPreExecute on the main thread, then task2_InBackground on
 * a worker thread, and passes each publishProgress value to task3_InProgressUpdate. It ends with
 * task9_InPostExecute. Anything task2_InBackground throws is caught and handed to
 * task9_InPostExecute rather than escaping the worker thread.
 */
package com.cyrelix.lib.android;

import android.os.AsyncTask;

public abstract class AsyncTask_Void {

	private AsyncTask_Void_Inner mAsyncTask;
	
	public AsyncTask_Void() {
		super();
		
		// The constructor creates exactly one inner task, and an AsyncTask can be executed only
		// once, so executeAsyncTask works once per object.
		mAsyncTask = new AsyncTask_Void_Inner();
	}

	public void executeAsyncTask() {
		mAsyncTask.execute();
	}

	public void publishProgress(int progress) {
		mAsyncTask.publishOneProgress(progress);
	}

	public void cancelAsyncTask() {
		// Passing true allows a running background step to be interrupted; the finish hook then
		// receives isCancelled as true.
		mAsyncTask.cancel(true);
	}
	
	public boolean isAsyncTaskCancelled() {
		return mAsyncTask.isCancelled();
	}
	
	public void task1_InPreExecute() {
		
	}

	public abstract void task2_InBackground() throws Throwable;

	public void task3_InProgressUpdate(int progress) {
		
	}

	public void task9_InPostExecute(Throwable throwable,
			boolean isCancelled) {

	}

	private class AsyncTask_Void_Inner extends AsyncTask<Void, Integer, Void> {
		private Throwable mThrowable = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			task1_InPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				task2_InBackground();
			} catch (Throwable e) {
				mThrowable = e;
			}

			return null;
		}

		@SuppressWarnings("deprecation")
		@Override
		protected void onCancelled(Void result) {
			// The framework calls this one; its super calls onCancelled(), which is left to
			// AsyncTask, so the finish hook runs once.
			super.onCancelled(result);

			task9_InPostExecute(mThrowable, true);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);

			// Only the first value is forwarded; publishOneProgress always sends exactly one.
			task3_InProgressUpdate(values[0]);
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			task9_InPostExecute(mThrowable, false);
		}

		private void publishOneProgress(int progress) {
			publishProgress(progress);
		}
	}

}
