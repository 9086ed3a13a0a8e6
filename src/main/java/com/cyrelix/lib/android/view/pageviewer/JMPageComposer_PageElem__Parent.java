package com.cyrelix.lib.android.view.pageviewer;

import android.app.Activity;
import android.view.View;

import com.cyrelix.lib.android.ml.MLContent;

@SuppressWarnings("rawtypes")
public abstract class JMPageComposer_PageElem__Parent<T extends View> {
	private MLContent mMLContent;
	
	public MLContent getMLContent() { return mMLContent; }
	public Activity getMLActivity() { return mMLContent.getMLActivity(); }

	protected boolean mIsRestored = false;
	private T mView;
	/**
	 * Starts dirty so a new element makes its page count as changed and its bitmap gets built on
	 * the first pass.
	 */
	private boolean mIsDirty = true;

	public JMPageComposer_PageElem__Parent(MLContent mlContent) {
		mMLContent = mlContent;
	}
	public void setView(T view) { mView = view; }
	public T getView() { return mView; }
	
	/**
	 * OnBitmap생성시 호출되며 PageComposer가 Visible인 페이지뷰에 따라 종속적으로 생성하게 될때 호출됨.
	 * 즉 화면에 Visible 상태가 될때마다 PageComposer내의 PageElem이 생성됨을 의미한다.
	 */
	public void restore() {
		mIsRestored = true;
	}
	
	/**
	 * OnBitmap생성시 호출되며 PageComposer가 Visible인 페이지뷰에 따라 종속적으로 생성하게 될때 호출됨
	 * 즉 화면에서 invisible 상태가 될때마다 PageComposer내의 PageElem이 해제됨을 의미한다. 
	 */
	public void destroy() {
		mIsRestored = false;
	}
	
	/**
	 * 해당 OnePage아래 View속성을 변경하거나, 변경시에 호출되야 함.
	 * 해당 호출은 PageBitmap에 구성요소를 갱신해야할때 변경을 확인하기 위한 동작임.
	 */
	public void setDirty(boolean isDirty) {
		mIsDirty = isDirty;
	}
	/**
	 * The viewer's preload thread reads this through the page to decide whether to rebuild the
	 * page bitmap.
	 */
	public boolean isDirty() {
		return mIsDirty;
	}
	
	/**
	 * isDirty() 플래그 값을 해제(false)함.
	 * 해당 메서드는 페이지가 Visible여부와 상관없이 그려지고, 해당 Invalidate을 체크할때 호출되야 함.
	 */
	public void flushDirty() {
		// The viewer calls this right after createPageBitmap, and when it drops a far page's
		// bitmap.
		mIsDirty = false;
	}
}
