package com.cyrelix.lib.android.ml;

import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Keeps its own pressed state instead of the View's, and calls onChangeState on every change so
 * subclasses can redraw.
 */
public abstract class MLTabButton extends MLCommonView<LinearLayout> implements View.OnTouchListener {

	private boolean mIsChecked;

	private View.OnClickListener mOnClickListener = null;

	private boolean mIsPressed = false;

	/**
	 * constructor.
	 * 
	 * @param content
	 */
	public MLTabButton(MLContent content) {
		super(content);
		setView(new LinearLayout(getMLActivity()));
		getView().setOrientation(LinearLayout.VERTICAL);
		getView().setGravity(Gravity.CENTER);

		// Runs before a subclass constructor body, so an onChangeState override must not rely on
		// subclass fields.
		setChecked(false);

		getView().setOnTouchListener(this);
	}

	/**
	 * set checked flag.
	 * 
	 * @param isChecked
	 */
	public void setChecked(boolean isChecked) {
		mIsChecked = isChecked;

		onChangeState();
	}

	/**
	 * get pressed flag
	 * 
	 * @return the pressed flag
	 */
	public boolean isPressed() {
		return this.mIsPressed;
	}

	/**
	 * get checked flag.
	 * 
	 * @return isChecked
	 */
	public boolean isChecked() {
		return mIsChecked;
	}

	/**
	 * set on click listener.
	 * 
	 * @param l
	 */
	public void setOnClickListener(View.OnClickListener l) {

		mOnClickListener = l;
	}

	/**
	 * on change state.
	 */
	protected abstract void onChangeState();

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// A checked button consumes every touch and changes nothing, so tapping the selected tab
		// does nothing.
		if (mIsChecked == true) {
			return true;
		}

		switch (event.getAction()) {

		case MotionEvent.ACTION_DOWN:
			mIsPressed = true;

			onChangeState();

			break;

		case MotionEvent.ACTION_MOVE:

			// Coordinates are relative to this view. Moving outside clears pressed, so releasing
			// there fires no click.
			if (0 <= event.getX() && event.getX() < getView().getWidth() && 0 <= event.getY()
					&& event.getY() < getView().getHeight()) {

				if (mIsPressed == false) {
					mIsPressed = true;

					onChangeState();
				}

			} else {

				if (mIsPressed == true) {
					mIsPressed = false;

					onChangeState();
				}
			}
			break;

		case MotionEvent.ACTION_UP:
			// A click fires only if the finger is still inside at release.
			if (mIsPressed == true) {
				if (mOnClickListener != null) {
					mOnClickListener.onClick(getView());
				}
			}
			mIsPressed = false;

			onChangeState();
			break;

		case MotionEvent.ACTION_CANCEL:
			mIsPressed = false;

			onChangeState();
			break;
		}

		// Always consumes the event, so MOVE and UP keep arriving after DOWN.
		return true;
	}

}
