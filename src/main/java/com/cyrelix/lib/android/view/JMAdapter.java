/*
 * A list adapter that keeps its items in a JMVector and leaves row views to subclasses through the
 * two-argument getView. Only setList notifies observers; clear and the add methods do not, so
 * callers must call notifyDataSetChanged, which also fires the optional OnNotifiedListener.
 */
package com.cyrelix.lib.android.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.cyrelix.lib.core.structure.util.JMVector;

public abstract class JMAdapter<T> extends BaseAdapter {

	public interface OnNotifiedListener {
		public void onNotified();
	}

	private JMVector<T> mItems = new JMVector<T>();
	OnNotifiedListener mOnNotifiedListener = null;

	public JMAdapter() {
	}

	public void clear() {
		mItems.clear();
	}

	public JMVector<T> getItems() {
		return mItems;
	}

	public void setList(JMVector<T> list) {
		// The caller's vector is kept by reference, so later adds and clears change that same
		// vector.
		mItems = list;
		notifyDataSetChanged();
	}

	public void addItems(JMVector<? extends T> list) {
		mItems.add(list);
	}

	public void addItem(T item) {
		mItems.add(item);
	}

	public void addItem(int index, T item) {
		mItems.add(index, item);
	}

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

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getView(position, convertView);
	}

	public abstract View getView(int position, View convertView);

	public void setOnNotified(OnNotifiedListener l) {
		mOnNotifiedListener = l;
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();

		// The listener runs after the BaseAdapter observers have been notified.
		if (mOnNotifiedListener != null)
			mOnNotifiedListener.onNotified();

	}

}
