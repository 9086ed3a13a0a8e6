/*
 * Wraps an Android Dialog that hosts a child MLContent inside a vertical LinearLayout root, and
 * acts as that child's container. The three-argument constructor registers with the parent
 * content, creates the child and starts its loading, builds the dialog and root view, joins the
 * static OpenedDialogs list, and posts the child's onShow to the app handler. show() only records
 * the request until the child is deployed; onChildContentDeployed then shows the dialog. submit,
 * cancel and dismiss each unregister first. The child's pause, stop and destroy steps run once,
 * either from dismiss or when the window detaches.
 */
package com.cyrelix.lib.android.ml.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.view.Window;
import android.widget.LinearLayout;

import com.cyrelix.lib.android.JMProject_AndroidApp;
import com.cyrelix.lib.android.ml.IMLContentContainer;
import com.cyrelix.lib.android.ml.MLActivity;
import com.cyrelix.lib.android.ml.MLContent;
import com.cyrelix.lib.android.ml.MLTitleBar;
import com.cyrelix.lib.core.JMLog;
import com.cyrelix.lib.core.structure.util.JMVector;

/**
 * T is the subclass's own type, as in class X extends Dialog__Progenitor<X>, so the setters and
 * listener callbacks return and pass the subclass without casts.
 */
public class Dialog__Progenitor<T extends Dialog__Progenitor<?>> implements
		IMLContentContainer, DialogInterface.OnCancelListener, DialogInterface.OnDismissListener {

	/**
	 * Shared by all instances; a dialog joins it only when its constructor finishes without error,
	 * and leaves it through removeThisDialog.
	 */
	public static JMVector<Dialog__Progenitor<?>> OpenedDialogs = new JMVector<Dialog__Progenitor<?>>();

	private LinearLayout vDialogRoot;
	private Dialog mDialog;

	private Object mTag = null;

	protected static final String TAG_Dialog = "Dialog";

	private MLContent mParentMLContent;
	private MLContent mMLContent;
	/**
	 * Gates show(): it is set by the parent-only constructor or once onChildContentDeployed runs.
	 */
	private boolean mDeployed = false;
	/**
	 * Records that show() was called, so a show requested before the child is deployed is carried
	 * out in onChildContentDeployed.
	 */
	private boolean mShown = false;
	protected OnDialogResultListener<T> mOnDismissListener = null;
	protected OnDialogResultListener<T> mOnSubmitListener = null;
	/**
	 * Set by onCancel and never reset, so it stays true after any later dismiss.
	 */
	private boolean mIsCanceled = false;
	protected OnDialogResultListener<T> mOnCancelListener = null;

	@SuppressWarnings("unchecked")
	private T getThis() {
		// The unchecked cast holds only while the subclass passes itself as T.
		return (T) this;
	}

	private void logLib(String string) {
		JMLog.lib("Dialog__Progenitor] " + getClass().getGenericSuperclass().toString() + ", " + string);
	}

	public Dialog getDialog() {
		return mDialog;
	}

	/**
	 * Builds no dialog, child or root view, so mDialog, mMLContent and getDialogRoot() stay null
	 * unless a subclass calls initDialog.
	 */
	public Dialog__Progenitor(MLContent parent) {
		mParentMLContent = parent;
		mDeployed = true;
	}

	public Dialog__Progenitor(MLContent parent, MLContent child, int style) {

		this.mParentMLContent = parent;
		// Registration with the parent comes first, so the catch block's back() can undo it
		// through cancel and removeThisDialog.
		this.mParentMLContent.addOpenedDialog(this);
		try {
			// ---------------------------------------------------------------------------
			// 자식 컨텐츠 생성.
			// ---------------------------------------------------------------------------

			logLib("con 0");
			// The child gets this object as its container, which is how onChildContentDeployed,
			// setTitleBar and back reach this class.
			mMLContent = MLContent.createContent(this, child);
			mMLContent.startLoad();

			logLib("con 1");

			// ---------------------------------------------------------------------------
			// 다이얼로그 초기 생성
			// ---------------------------------------------------------------------------

			Dialog dialog = new Dialog(getMLActivity(), style) {
				@Override
				protected void onStart() {
					super.onStart();
				}

				@Override
				public void onDetachedFromWindow() {
					super.onDetachedFromWindow();
					// Tearing down on detach covers closes that bypass dismiss(), such as the back
					// key or an outside touch cancelling the dialog.
					Dialog__Progenitor.this.destroyContent();
				}

				@Override
				public void onBackPressed() {
					// A subclass returns true from onPressed_Back to consume the key; the default
					// false lets the dialog cancel itself.
					if (!Dialog__Progenitor.this.onPressed_Back())
						super.onBackPressed();
				}

			};

			// Android requires window features to be requested before setContentView runs.
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			// initDialog stores the dialog in mDialog and wires this object as its cancel and
			// dismiss listener.
			initDialog(dialog);

			logLib("con 2");

			// ---------------------------------------------------------------------------
			// 다이얼로그 루트 생성
			// ---------------------------------------------------------------------------
			vDialogRoot = new LinearLayout(getMLActivity()) {
				@Override
				protected void onSizeChanged(int w, int h, int oldw, int oldh) {
					super.onSizeChanged(w, h, oldw, oldh);
					// Forwards every size change of the root to the overridable onSizeChanged
					// hook.
					Dialog__Progenitor.this.onSizeChanged(w, h);
				}
			};
			vDialogRoot.setOrientation(LinearLayout.VERTICAL);
			logLib("con 4");
			dialog.setContentView(vDialogRoot);

			logLib("con 5 ");

			// ---------------------------------------------------------------------------
			// 컨텐츠 루트를 다이얼로그 루트에 추가
			// ---------------------------------------------------------------------------
			getDialogRoot().addView(mMLContent.getRootContainer());

			logLib("con 6 getRoot:"+mMLContent.getRoot());

			// ---------------------------------------------------------------------------
			OpenedDialogs.add(this);

		} catch (Throwable ex) {
			// Any failure cancels the half-built dialog, undoing the parent registration and
			// closing the dialog if it was already created.
			JMLog.uex(ex);
			back();
		}
		//
		// @@ life-cycle on show
		//
		JMProject_AndroidApp.getHandler().post(new Runnable() {

			@Override
			public void run() {

				logLib("onShow " + mMLContent);

				// Skipped when the child was never created or has already been destroyed.
				if (mMLContent != null)
					mMLContent.onShow(MLContent.E_OnShowDirection.Down,
							new JMVector<String>());

			}
		});

	}

	protected void onSizeChanged(int w, int h) {
	}

	public LinearLayout getDialogRoot() {
		return vDialogRoot;
	}

	public Object getTag() {
		return mTag;
	}

	public T setTag(Object tag) {
		mTag = tag;
		return getThis();
	}

	public T show() {

		// Before deployment only the flag is set, and onChildContentDeployed shows the dialog
		// later.
		mShown = true;

		if (mDeployed == true)
			mDialog.show();

		return getThis();
	}

	private void destroyContent() {

		// OpenedDialogs에서 삭제
		logLib("destroyContent before " + OpenedDialogs.size() + ", "
				+ OpenedDialogs.indexOf(this));
		// Unregistering again when called from dismiss is harmless, because removal of an absent
		// element changes nothing.
		removeThisDialog();
		logLib("destroyContent after " + OpenedDialogs.size());

		// 다이얼로그 내부 컨텐츠 삭제
		if (mMLContent != null) {
			mMLContent.on7Pause();
			mMLContent.on8Stop();
			mMLContent.on9Destroy();
			// Clearing the reference makes later calls skip the child teardown, so it runs only
			// once.
			mMLContent = null;
		}

	}

	public void submit() {

		// OpenedDialogs에서 삭제
		logLib("submit before " + OpenedDialogs.size() + ", "
				+ OpenedDialogs.indexOf(this));
		// Submit notifies the submit listener but neither closes the dialog nor destroys the
		// child.
		removeThisDialog();
		logLib("submit after " + OpenedDialogs.size());

		if (mDialog != null)
			onSubmit(mDialog);

	}

	public void cancel() {

		// @@ life-cycle on cancel
		logLib("cancel before " + OpenedDialogs.size() + ", "
				+ OpenedDialogs.indexOf(this));
		removeThisDialog();
		logLib("cancel after " + OpenedDialogs.size());

		if (mDialog != null) {
			try {
				// Android's cancel also dismisses, so onCancel and then onDismiss reach the
				// listeners; the child is destroyed by the detach hook.
				mDialog.cancel();
			} catch (Throwable ex) {
				JMLog.uex(ex);
			}
			// Clearing mDialog makes repeated cancel or dismiss calls skip the dialog, and keeps a
			// late deployment from showing it.
			mDialog = null;
		}

	}

	public void dismiss() {

		// @@ life-cycle on dismiss
		logLib("dismiss before " + OpenedDialogs.size() + ", "
				+ OpenedDialogs.indexOf(this));
		removeThisDialog();
		logLib("dismiss after " + OpenedDialogs.size());

		// The child is destroyed before the dialog is dismissed, so the dismiss listener runs with
		// the content already gone.
		destroyContent();

		if (mDialog != null) {
			try {
				mDialog.dismiss();
			} catch (Throwable ex) {
				JMLog.uex(ex);
			}

			mDialog = null;
		}

	}

	//
	// set removing from each remove function.
	//
	private void removeThisDialog() {

		// OpenedDialogs에서 삭제
		OpenedDialogs.removeElement(this);

		if (mParentMLContent != null)
			mParentMLContent.removeOpenedDialog(this);

	}

	public Dialog__Progenitor(MLContent parent, MLContent child) {
		// Uses the platform's Theme_Dialog style.
		this(parent, child, android.R.style.Theme_Dialog);
	}

	protected void initDialog(Dialog dialog) {

		this.mDialog = dialog;

		this.mDialog.setCancelable(true);
		// Both the back key and an outside touch cancel the dialog, which reaches onCancel below.
		this.mDialog.setCanceledOnTouchOutside(true);

		this.mDialog.setOnCancelListener(this);
		this.mDialog.setOnDismissListener(this);
	}

	@Override
	public void onDismiss(DialogInterface di) {
		if (mOnDismissListener != null)
			mOnDismissListener.onDialogResult(getThis());
	}

	@Override
	public void onCancel(DialogInterface di) {
		// The flag is set before the listener runs, so the listener can read isCanceled().
		mIsCanceled = true;
		if (mOnCancelListener != null)
			mOnCancelListener.onDialogResult(getThis());
	}

	public void onSubmit(DialogInterface di) {
		// Reached from submit(), with the dialog passed only to fit the DialogInterface signature.
		if (mOnSubmitListener != null)
			mOnSubmitListener.onDialogResult(getThis());
	}

	public T setOnDismissListener(OnDialogResultListener<T> listener) {
		mOnDismissListener = listener;
		return getThis();
	}

	public T setOnSubmitListener(OnDialogResultListener<T> listener) {
		mOnSubmitListener = listener;
		return getThis();
	}

	public boolean isCanceled() {
		return mIsCanceled;
	}

	public T setOnCancelListener(OnDialogResultListener<T> listener) {
		mOnCancelListener = listener;

		return getThis();
	}

	@Override
	public void onRefreshContents(int requestcode, Object... datas) {
		if (mMLContent != null)
			mMLContent.onRefreshContents(requestcode, datas);
	}

	@Override
	public boolean isShowing(MLContent child) {

		// Reports the child as showing whether or not the dialog is on screen.
		return true;
	}

	@Override
	public void onChildContentDeployed(MLContent child) {

		logLib("onChildContentDeployed: MLContent:"
				+ getMLContent().getClass().getName() + ", Dialog:"
				+ getClass().getName());

		mDeployed = true;

		logLib("mDialog:" + mDialog + ", mShown:" + mShown
				+ " getMLActivity().isFinishing():"
				+ getMLActivity().isFinishing());

		// The dialog appears only if show() was requested, it has not been cancelled or dismissed,
		// and the activity is not finishing.
		if (mDialog != null && mShown == true && getMLActivity().isFinishing() == false) {
			try {
				logLib("Dialog Show MLContent:"
						+ getMLContent().getClass().getName() + ", Dialog:"
						+ getClass().getName());
				mDialog.show();
			} catch (Throwable exception) {
				JMLog.ex(exception, ("MLContent:"
						+ getMLContent().getClass().getName() + ", Dialog:"
						+ getClass().getName()));
			}
		}

		// 액티비티가 종료 중이면 컨텐츠를 바로 정리한다.
		if (getMLActivity().isFinishing()) {
			destroyContent();
		}
	}

	public boolean onPressed_Back() {
		return false;
	}

	@Override
	public void back() {
		// A back request from the hosted content cancels the whole dialog.
		cancel();
	}

	@Override
	public void setTitleBar(MLTitleBar titlebar) {

		// Two children means a title bar at index 0 plus the content, so the old title bar is
		// removed before a new one goes in.
		if (getDialogRoot().getChildCount() == 2)
			getDialogRoot().removeViewAt(0);

		// Passing null only removes the title bar; a new one is added at index 0, full width and
		// as tall as its content.
		if (titlebar != null)
			getDialogRoot().addView(
					titlebar.getView(),
					0,
					new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT));

	}

	@Override
	public void onShow(MLContent.E_OnShowDirection direction,
			JMVector<String> settles) {

		// The title bar is removed unless "TitleBar" is in settles.
		if (settles.indexOf(MLContent.ShowSettleKey_TitleBar) < 0)
			setTitleBar(null);
	}

	@Override
	public void startContent(MLContent from) {
		// Starting content from a dialog is not supported and always throws.
		throw new IllegalArgumentException("아직 미구현");
	}

	@Override
	public MLActivity getMLActivity() {
		// The activity comes from the parent content, so the parent must be non-null.
		return mParentMLContent.getMLActivity();
	}

	@Override
	public MLContent getParentMLContent() {
		return mParentMLContent;
	}

	public MLContent getMLContent() {
		// Once the child is destroyed, this falls back to the parent, so callers such as the log
		// lines in onChildContentDeployed still get a content object.
		if (mMLContent == null)
			return getParentMLContent();

		return mMLContent;
	}

	public LinearLayout getRoot() {

		// Returns null once the child is destroyed.
		if (mMLContent == null)
			return null;

		return mMLContent.getRoot();
	}

	public void onConfigurationChanged(Configuration newConfig) {

		if (mMLContent != null) {
			// Configuration changes reach the child only while it exists.
			mMLContent.onConfigurationChanged(newConfig);
		}

	}

}
