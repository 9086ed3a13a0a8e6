/*
 * Base for the source of pages that a page viewer shows. Subclasses report the page count, return
 * each page object, render a page into a bitmap, and react to click, long-press, press and
 * touch-up events for a page index. load stores the viewer, so getPageViewer returns null until
 * load has run; the viewer calls load from a background thread whenever its frame changes size.
 */
package com.cyrelix.lib.android.view.pageviewer;

import android.graphics.Bitmap;
import android.view.MotionEvent;

import com.cyrelix.lib.android.ml.MLContent;

public abstract class JMPageComposer__Parent<T extends JMPageComposer_Page__Parent<?, ?>> {
	private JMPageViewer__Parent<?> mPageViewer;
	private MLContent mMLContent;
	
	public MLContent getMLContent() { return mMLContent; }
	public JMPageViewer__Parent<?> getPageViewer() { return mPageViewer; }
	
	public JMPageComposer__Parent(MLContent mlcontent) {
		mMLContent = mlcontent;
	}
	public void load(JMPageViewer__Parent<?> pageViewer) {
		mPageViewer = pageViewer;
	}
	public abstract int getPage_Count();
	public abstract T getPage(int index);
	
	public abstract Bitmap createPageBitmap(int index);
	public abstract boolean onClick(int pageIndex, MotionEvent e);
	public abstract void onLongClick(int pageIndex, MotionEvent e);
	public abstract void onTouchUp(int pageIndex, MotionEvent e);
	public abstract void onPressed(int pageIndex, MotionEvent e);
	
	public abstract void destroy();
}
