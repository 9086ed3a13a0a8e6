/*
 * A list adapter with the same item handling as JMAdapter: a JMVector of items, rows built by the
 * two-argument getView, and an optional OnNotifiedListener fired from notifyDataSetChanged. It
 * also takes a JMM subclass in its constructor and keeps it in mJMMClass. It declares the
 * OnGetContentsListener callback and its two result codes. clear and addItem do not notify; only
 * setList does.
 */
package com.cyrelix.lib.android.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.cyrelix.lib.core.structure.message.JMM;
import com.cyrelix.lib.core.structure.util.JMVector;

/**
 * JMM을 같이 사용하는 Adapter.
 * 
 * @param <T>
 */
public abstract class JMAdapter_WithJMM_UnImplemented<T> extends BaseAdapter {
	
	/**
	 * The two result codes reported to OnGetContentsListener.
	 */
	public enum Type_OnGetContentsResult {
		FailToGet, NoData
	}

	public interface OnGetContentsListener {
		public void onResult(Type_OnGetContentsResult code);
	}

	public interface OnNotifiedListener {
		public void onNotified();
	}

	JMM mJMMList;
	Class<? extends JMM> mJMMClass;
	
	/**
	 * @param paramJMMClass
	 */
	public JMAdapter_WithJMM_UnImplemented(Class<? extends JMM> paramJMMClass){
		// Only the class is stored; no JMM instance is created here.
		mJMMClass=paramJMMClass;
	}
	
	JMVector<T> mItems = new JMVector<T>();

	// //////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// //////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Public Methods.
	// //////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// //////////////////////////////////////////////////////////////////////////////////////////////////////////////

	public void clear() {

		mItems.clear();
	}

	public JMVector<T> getItems() {
		return mItems;
	}

	public void setList(JMVector<T> list) {

		// The passed vector replaces the item list by reference, and observers are notified at
		// once.
		mItems = list;

		notifyDataSetChanged();

	}

	public void addItem(T item) {

		// Does not notify, so the list view changes only after notifyDataSetChanged is called.
		mItems.add(item);

	}

	public void addItem(int index, T item) {

		mItems.add(index, item);

	}

	// //////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Override Methods
	// //////////////////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public int getCount() {

		return mItems.size();
	}

	@Override
	public T getItem(int position) {

		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	/**
	 * getView(int, View)로 위임한다.
	 * 
	 * @param position
	 * @param convertView
	 * @param parent
	 * @return
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The parent view is dropped, so subclasses cannot use it when inflating rows.
		return getView(position, convertView);
	}

	/**
	 * 하위 클래스에서 구현해야 하는 항목 뷰 생성.
	 * 
	 * @param position
	 * @param convertView
	 * @return
	 */
	abstract public View getView(int position, View convertView);

	OnNotifiedListener mOnNotifiedListener = null;

	public void setOnNotified(OnNotifiedListener l) {
		mOnNotifiedListener = l;
	}

	@Override
	public void notifyDataSetChanged() {

		super.notifyDataSetChanged();

		// The listener runs after the BaseAdapter observers have been notified.
		if (mOnNotifiedListener != null) {
			mOnNotifiedListener.onNotified();
		}

	}

}
