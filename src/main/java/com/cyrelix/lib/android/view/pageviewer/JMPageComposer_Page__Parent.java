/*
 * Groups page elements under one page view and fans each lifecycle call out to them: restore and
 * destroy go to every element and flushDirty clears every element's flag. The page counts as dirty
 * as soon as one element is dirty.
 */
package com.cyrelix.lib.android.view.pageviewer;

import android.view.View;

import com.cyrelix.lib.android.ml.MLCommonView;
import com.cyrelix.lib.android.ml.MLContent;
import com.cyrelix.lib.core.structure.util.JMVector;

@SuppressWarnings("unchecked")
public abstract class JMPageComposer_Page__Parent<T extends View, Y extends JMPageComposer_PageElem__Parent<?> > extends MLCommonView<T> {
	public JMPageComposer_Page__Parent(MLContent mlcontent) {
		super(mlcontent);
	}
	
	private JMVector<Y> mElems = new JMVector<Y>();

	public JMVector<Y> getElems() { return mElems; }
	
	public void restore() {
		for(Y el : mElems) el.restore();
	}
	
	public void destroy() {
		for(Y el : mElems) el.destroy();
	}
	
	/**
	 * Stops at the first dirty element; a page with no elements is never dirty.
	 */
	public boolean isDirty() {
		for(int i = 0; i < mElems.size(); i++)
			if(mElems.get(i).isDirty())
				return true;
		return false;
	}
	
	public void flushDirty() {
		for(Y el : mElems) el.flushDirty();
	}
}
