package com.cyrelix.lib.android.ml.dialog;

/**
 * Receives what a dialog reports (Dialog__Progenitor).
 */
public interface OnDialogResultListener<T>
{
	public void onDialogResult(T result);
}
