package com.cyrelix.lib.android.view;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * 본 컴포넌트의 내부에 있는 하위 뷰가 고정 된 비율로 표시됩니다. 주어진 폭, 높이 중
 * 비율을 넘지 않는 쪽을 기준으로 크기를 정합니다.
 */
public class JMFixedAspectRatioFrameLayout extends FrameLayout {

	private float mAspectRatioWidth = 1;
	private float mAspectRatioHeight = 1;

	public JMFixedAspectRatioFrameLayout(Context context) {
		super(context);

	}

	public float getAspectRatioWidth() {
		return mAspectRatioWidth;
	}

	public float getAspectRatioHeight() {
		return mAspectRatioHeight;
	}

	public void setAspectRatio(float ratioWidth, float ratioHeight) {
		this.mAspectRatioWidth = ratioWidth;
		this.mAspectRatioHeight = ratioHeight;

		// The relayout is posted to the view's message queue rather than run inline.
		post(new Runnable() {
			@Override
			public void run() {
				postInvalidate();
				requestLayout();
				forceLayout();
			}
		});
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		// Only the sizes are used, except that an UNSPECIFIED height, as a vertical scroll gives,
		// leaves the height to the width.
		int desiredWidth = MeasureSpec.getSize(widthMeasureSpec);
		int desiredHeight = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE : MeasureSpec.getSize(heightMeasureSpec);

		int calcWidth = 0;
		int calcHeight = 0;

		// 높이가 넘쳐나는 경우(주의)
		if ((int) (desiredWidth * mAspectRatioHeight / mAspectRatioWidth) > desiredHeight) {
			calcWidth = (int) (desiredHeight * mAspectRatioWidth / mAspectRatioHeight);
			calcHeight = desiredHeight;

		} else {
			calcWidth = desiredWidth;
			calcHeight = (int) (desiredWidth * mAspectRatioHeight / mAspectRatioWidth);
		}

		log("onMeasure ("+mAspectRatioWidth+", "+mAspectRatioHeight+") ("+calcWidth+", "+calcHeight+")");

		// Children are measured at the computed size with EXACTLY, whatever the parent offered.
		super.onMeasure(MeasureSpec.makeMeasureSpec(calcWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(calcHeight, MeasureSpec.EXACTLY));
	}

	////////////////////////////////////////////////////////////
	// ----------------------------------------------------------
	// for debugging
	// ----------------------------------------------------------
	////////////////////////////////////////////////////////////

	private static void log(String msg) {
	}

}
