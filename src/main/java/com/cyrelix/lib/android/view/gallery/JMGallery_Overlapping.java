/*
 * Shows a looping, swipeable carousel of bitmaps in which, at most, the two pages nearest the
 * scroll offset are drawn, scaled and faded by their distance from centre. All state hangs on
 * moveX, which is kept in [0, count × page width). Drags and flings set moveX directly and then
 * pick a page-aligned target; a GravityThread eases toward that target, and a Timer advances one
 * page every 5.5 s while no finger is down. Each change to moveX runs calculateAndDraw, whose
 * worker thread updates the two pages' geometry and then asks the parent to redraw, where onDraw
 * paints them.
 */
package com.cyrelix.lib.android.view.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

import com.cyrelix.lib.core.JMLog;
import com.cyrelix.lib.core.structure.util.JMVector;

import java.util.Timer;
import java.util.TimerTask;

public final class JMGallery_Overlapping extends View {
	// 변수를 선언합니다.
	private boolean mIsDestroyed = false;
	private float Ratio_Gallery = 0.5625f;
	
	/**
	 * One wrapper per source bitmap, created in the constructor; page i of the ring covers moveX
	 * values near i × page width.
	 */
	private JMGalleryBitmap_Simple[] mBitmaps = new JMGalleryBitmap_Simple[0];
	private Timer mPeriodicTimer = null;
	
	private int mCenterImageWidth = 480;
	private float moveX = 0;
	/**
	 * Non-null while a geometry pass is running; setMoveX and calculateAndDraw skip their work
	 * until it clears.
	 */
	private Thread mCalculatingThread = null;
	
	private float mTouchStartX = 0;
	private Thread mGravityThread = null;
	/**
	 * Start offset and signed distance of the next eased move, shared between the gesture
	 * callbacks, the touch handler, the timer and GravityThread.
	 */
	private int mGravity_StartX = -1;
	private int mGravity_VectorX = -1;
	private AdapterView.OnItemClickListener mOnItemClickListener = null;
	
	// =============================================================================================================================
	// =============================================================================================================================
	// 자식 클래스를 선언합니다.
	// =============================================================================================================================
	// =============================================================================================================================
	/**
	 * Thread
	 */
	private class GravityThread extends Thread {
		// 변수를 선언합니다.
		private static final int Gravity_DefaultCount = 25;
		private int mGravity_ThreadCount = Gravity_DefaultCount;
		private int mGravity_ThreadIndex = 0;
		
		public GravityThread(int vx) {
			mGravity_ThreadIndex = 0;
			JMLog.lib("gravity " + mGravity_StartX + " -> " + mGravity_VectorX + " -> " + (mGravity_StartX + mGravity_VectorX));
		}
		@Override
		public void run() {
			// Step i sets start + vector × sin(i/25 × π/2), an ease-out that slows as it nears the
			// target; with 30 ms sleeps, 25 steps take about 750 ms.
			do {
				mGravity_ThreadIndex ++;
				setMoveX((float)(mGravity_StartX + (mGravity_VectorX * Math.sin((mGravity_ThreadIndex / (float)Gravity_DefaultCount) * (Math.PI / 2)))));
				try {
					sleep(30);
				} catch (InterruptedException e) {
					// Only clears the shared slot if no newer thread has taken it, so a fresh
					// animation is never dropped.
					if (mGravityThread == this) mGravityThread = null;
					return;
				}
			} while (mGravity_ThreadIndex < mGravity_ThreadCount && !interrupted());
			
			// Sets the exact end value once more after a full run, but not after an early
			// interrupt.
			if (mGravity_ThreadIndex >= mGravity_ThreadCount) {
				setMoveX((mGravity_StartX + mGravity_VectorX));
			}
			if (mGravityThread == this) mGravityThread = null;
		}
	}

	/**
	 * 
	 * 제스처 인식
	 *
	 */
	private class GalleryGestureDetector extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			if (mOnItemClickListener != null)
				mOnItemClickListener.onItemClick(null, JMGallery_Overlapping.this, getViewIDX_Center(moveX), 0);
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// 스크롤이 가능한 상태인지 확인을 합니다.
			if (mBitmaps.length <= 1) return false;
			
			// 계산 값을 할당을 합니다.
			mGravity_StartX = (int)(mTouchStartX - ((e2.getX() - e1.getX()) * 1.2f));
			setMoveX(mGravity_StartX);
			// Targets the nearest page boundary: with a 480 px page and start 700, round(1.46)=1
			// gives target 480 and vector −220.
			mGravity_VectorX = (Math.round(mGravity_StartX / (float)getCenterImageWidth()) * getCenterImageWidth()) - mGravity_StartX;
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// 스크롤이 가능한 상태인지 확인을 합니다.
			if (mBitmaps.length <= 1) return false;
			
			// 계산 값을 할당을 합니다.
			mGravity_StartX = (int)(mTouchStartX - ((e2.getX() - e1.getX()) * 1.2f));
			setMoveX(mGravity_StartX);
			// Fling velocity is halved and used as extra offset before rounding. With start 500
			// and velocityX −1000, (500+500)/480 rounds to 2, so the target is 960 and the vector
			// 460. The detector calls this before onTouchEvent's ACTION_UP branch, so startGravity
			// uses this vector.
			mGravity_VectorX = (Math.round((mGravity_StartX - (velocityX / 2f)) / (float)getCenterImageWidth()) * getCenterImageWidth()) - mGravity_StartX;
			return true;
		}
	}
	
	// =============================================================================================================================
	// =============================================================================================================================
	// 부모 클래스를 재정의합니다.
	// =============================================================================================================================
	// =============================================================================================================================
	/**
	 * 생성자
	 * @param context
	 * @param imageFilePathVector
	 */
	public JMGallery_Overlapping(Context context, JMVector<Bitmap> imageFilePathVector) {
		super(context);
		
		mGestureDetector = new GestureDetector(getContext(), new GalleryGestureDetector());
		
		mBitmaps = new JMGalleryBitmap_Simple[imageFilePathVector.size()];
		for (int i = 0; i < mBitmaps.length; i ++) {
			mBitmaps[i] = new JMGalleryBitmap_Simple(this, imageFilePathVector.get(i));
		}
		
		// The auto-advance timer runs only when there is somewhere to move to.
		if (mBitmaps.length > 1) resetTimer();
	}
	
	// =============================================================================================================================
	// =============================================================================================================================
	// 함수를 정의합니다.
	// =============================================================================================================================
	// =============================================================================================================================
	/**
	 * 제거
	 */
	public void destroy() {
		stopTimer();
		// With no detector, onTouchEvent falls through to the default View handling, and
		// mIsDestroyed stops any later timer restart.
		mGestureDetector = null;
		mIsDestroyed = true;
	}
	/**
	 * 닫힘
	 */
	public void close() {
		// Unlike destroy, a later touch release restarts the timer.
		stopTimer();
	}
	/**
	 * 타이머 중지
	 */
	private void stopTimer() {
		if (mPeriodicTimer != null) mPeriodicTimer.cancel();
		mPeriodicTimer = null;
	}
	/**
	 * 타이머 초기화
	 */
	private void resetTimer() {
		// Cancels any pending timer first, so only one auto-advance is ever scheduled.
		stopTimer();
		if (mPeriodicTimer == null && mIsDestroyed == false) {
			mPeriodicTimer = new Timer();
			mPeriodicTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					if (!mIsDestroyed) {
						mGravity_StartX = (int)moveX;
						// Moves to the next page boundary: at moveX 0 the vector is a full page
						// (480); at moveX 100 it is 380.
						mGravity_VectorX = getCenterImageWidth() - Math.round(moveX % getCenterImageWidth());
						startGravity();
						// Re-arming from inside the task is what makes the advance repeat every
						// 5.5 s.
						resetTimer();
					}
				}
			}, 5500);
		}
	}
	
	/**
	 * 센터 이미지 너비
	 * @return
	 */
	private int getCenterImageWidth() {
		return mCenterImageWidth;
	}
	/**
	 * 센터 이미지 높이
	 * @return
	 */
	private int getCenterImageHeight() {
		return (int) (mCenterImageWidth * Ratio_Gallery);
	}
	/**
	 * X의 최대값
	 * @return
	 */
	private float getMaxX() {
		return mBitmaps.length * getCenterImageWidth();
	}
	/**
	 * 인덱스 반환 - 센터
	 * @param moveX
	 * @return
	 */
	private int getViewIDX_Center(float moveX) {
		if (mBitmaps.length == 0) return 0;
		// Adding getMaxX keeps the dividend positive before the modulo. With 3 pages of 480 and
		// moveX 1340, 2780/480 ≈ 5.79 rounds to 6, giving page 0.
		return Math.round((moveX + getMaxX()) / (float)getCenterImageWidth()) % mBitmaps.length;
	}
	/**
	 * 인덱스 반환 - 좌측
	 * @param moveX
	 * @return
	 */
	private int getViewIDX_Left(float moveX) {
		if (mBitmaps.length == 0) return 0;
		// Same mapping with floor: for moveX 1340 this gives 5 % 3 = 2, the page that is leaving
		// on the left.
		return (int) Math.floor((moveX + getMaxX()) / (float)getCenterImageWidth()) % mBitmaps.length;
	}
	/**
	 * 인덱스 반환 - 우측
	 * @param moveX
	 * @return
	 */
	private int getViewIDX_Right(float moveX) {
		if (mBitmaps.length == 0) return 0;
		// Same mapping with ceil: for moveX 1340 this gives 6 % 3 = 0. On an exact boundary, left
		// and right are the same page.
		return (int) Math.ceil((moveX + getMaxX()) / (float)getCenterImageWidth()) % mBitmaps.length;
	}
	/**
	 * 이동 좌표를 설정하고, 계산 중이 아니면 다시 계산합니다.
	 * @param moveX
	 */
	private synchronized void setMoveX(float moveX) {
		// With no pages the maximum is zero, and the wrap below would divide by zero.
		if (getMaxX() <= 0) return;
		// Positions that arrive while a geometry pass is running are dropped, not queued.
		if (mCalculatingThread != null) return;
		// Wraps into [0, max) for inputs down to −max: with a max of 1440, −100 becomes 1340.
		this.moveX = (moveX + getMaxX()) % getMaxX();
		calculateAndDraw();
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		// A page is always as wide as the view, and getCenterImageHeight follows from it.
		mCenterImageWidth = w;
		calculateAndDraw();
	}
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width  = MeasureSpec.getMode(widthMeasureSpec);
		int widthPixels = MeasureSpec.getSize(widthMeasureSpec);
		if (width != MeasureSpec.EXACTLY) if (width == MeasureSpec.AT_MOST) widthPixels = Math.min(widthPixels, widthPixels);
		
		int height  = MeasureSpec.getMode(heightMeasureSpec);
		int heightPixels = MeasureSpec.getSize(heightMeasureSpec);
		if (height != MeasureSpec.EXACTLY) {
			// When the height is not fixed, it follows the width at the gallery ratio: 480 wide
			// gives 270.
			int ratioHeightPixels = (int) (widthPixels * Ratio_Gallery);
			if (height == MeasureSpec.AT_MOST) heightPixels = Math.min(ratioHeightPixels, heightPixels);
			else heightPixels = ratioHeightPixels;
		}
		
		widthMeasureSpec = MeasureSpec.makeMeasureSpec(widthPixels, width);
		heightMeasureSpec = MeasureSpec.makeMeasureSpec(heightPixels, height);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		this.setMeasuredDimension(widthPixels, heightPixels);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		if (mBitmaps.length > 0) {
			// Offset within the current page; zero means a single page fills the view.
			int moveX_ModulerX = ((int)moveX + getCenterImageWidth()) % getCenterImageWidth();
			if (moveX_ModulerX == 0) {
				mBitmaps[getViewIDX_Center(moveX)].draw(canvas);
			}
			else {
				// The page nearer centre is drawn last so it sits on top. Below half a page the
				// left (floor) page is nearer, so the right page is drawn first.
				boolean isRight = (moveX_ModulerX < (getCenterImageWidth() / 2));
				if (isRight) {
					mBitmaps[getViewIDX_Right(moveX)].draw(canvas);
					mBitmaps[getViewIDX_Left(moveX)].draw(canvas);
				} else {
					mBitmaps[getViewIDX_Left(moveX)].draw(canvas);
					mBitmaps[getViewIDX_Right(moveX)].draw(canvas);
				}
			}
		}
		
		// 출력을 합니다.
		super.onDraw(canvas);
	}
	
	/**
	 * 좌표 값을 계산하고 그립니다.
	 */
	private synchronized void calculateAndDraw() {
		// Only one geometry thread runs at a time; calls made while it is busy are ignored.
		if (mCalculatingThread != null) return;
		if (mBitmaps.length > 0) {
			mCalculatingThread = new Thread(new Runnable() {
				@Override
				public void run() {
					if (((int)moveX % getCenterImageWidth()) == 0) {
						// 상태를 할당합니다.
						int ViewIDX_Center = getViewIDX_Center(moveX);
						JMLog.lib("calculate " + ViewIDX_Center + ", " + mBitmaps.length);
						
						// 계산합니다.
						mBitmaps[ViewIDX_Center].setSize(getCenterImageWidth(), getCenterImageHeight());
						mBitmaps[ViewIDX_Center].setPosition(0, 0);
						mBitmaps[ViewIDX_Center].calculateDraw();
						mBitmaps[ViewIDX_Center].invalidate();
					}
					else {
						// 상태를 할당합니다.
						int ViewIDX_Left = getViewIDX_Left(moveX);
						int ViewIDX_Right = getViewIDX_Right(moveX);
						
						// 좌측 뷰를 계산합니다.
						double valueX_Left = (int) (((-moveX + getMaxX() + getCenterImageWidth()) % getCenterImageWidth()) - getCenterImageWidth());
						double angle_X_Left = (valueX_Left * Math.PI) / getCenterImageWidth();
						
						// 우측 뷰를 계산합니다.
						double valueX_Right = (int) ((-moveX + getMaxX() + getCenterImageWidth()) % getCenterImageWidth());
						double angle_X_Right = (valueX_Right * Math.PI) / getCenterImageWidth();
						
						// 값을 계산합니다.
						float scaleLeft = (float) Math.cos(Math.abs(valueX_Left) / getCenterImageWidth());
						mBitmaps[ViewIDX_Left].setSize(getCenterImageWidth() * scaleLeft, getCenterImageHeight() * scaleLeft);
						mBitmaps[ViewIDX_Left].setOpacity(scaleLeft * scaleLeft);
						mBitmaps[ViewIDX_Left].setPosition((float)((getCenterImageWidth() * Math.sin(angle_X_Left)) / 2), 0);
						mBitmaps[ViewIDX_Left].calculateDraw();
						
						float scaleRight = (float) Math.cos(Math.abs(valueX_Right) / getCenterImageWidth());
						mBitmaps[ViewIDX_Right].setSize(getCenterImageWidth() * scaleRight, getCenterImageHeight() * scaleRight);
						mBitmaps[ViewIDX_Right].setOpacity(scaleRight * scaleRight);
						mBitmaps[ViewIDX_Right].setPosition((float)((getCenterImageWidth() * Math.sin(angle_X_Right)) / 2), 0);
						mBitmaps[ViewIDX_Right].calculateDraw();
						
						// 출력을 합니다.
						mBitmaps[ViewIDX_Left].invalidate();
						mBitmaps[ViewIDX_Right].invalidate();
					}
					
					// 스레드를 중지 및 초기화 합니다.
					mCalculatingThread = null;
					
					// 부모 레이아웃에 갱신을 요청합니다.
					if (getParent() != null) ((View)getParent()).postInvalidate();
				}
			});
			mCalculatingThread.start();
		}
	}
	
	// =============================================================================================================================
	// =============================================================================================================================
	// 이벤트 핸들러 재정의합니다.
	// =============================================================================================================================
	// =============================================================================================================================
	private GestureDetector mGestureDetector = null;
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
        
	    	// 제스처 인식 클래스가 생성되어있을 경우
	        if (mGestureDetector != null && event != null) {
	        	
	            /**
	             * onTouch에 이벤트가 발생되었음을 알려줍니다.
	             * 이 함수를 호출함으로써 시스템이 설정해 놓은 즉, 실제 동작해야하는
	             * 이벤트 콜백 함수가 호출됩니다.
	             */
	            mGestureDetector.onTouchEvent(event);
	
	            switch (event.getAction()) {
	                case MotionEvent.ACTION_DOWN: // 눌림
	        			// A new touch halts any running ease and the auto-advance, and anchors the
	        			// drag at the current offset.
	        			stopGravity();
	        			mTouchStartX = moveX;
	        			// A tap with no scroll or fling eases from here to the nearest page.
	        			mGravity_StartX = (int)moveX;
	        			mGravity_VectorX = (Math.round(mGravity_StartX / (float)getCenterImageWidth()) * getCenterImageWidth()) - mGravity_StartX;
	        			stopTimer();
	                    break;
	
	                case MotionEvent.ACTION_MOVE: // 움직임
	                    break;
	
	                case MotionEvent.ACTION_UP: // 올림
	        			// Release and cancel both ease to the last chosen target and re-arm the
	        			// auto-advance.
	        			startGravity();
	        			resetTimer();
	                    break;
	
	                case MotionEvent.ACTION_CANCEL: // 중지됨
	        			startGravity();
	        			resetTimer();
	                    break;
	            }
	            return true;
	        }
	    } catch (Exception ex) { JMLog.ex(ex);
	    }
	    return super.onTouchEvent(event);
	}
	
	private void stopGravity() {
		if (mGravityThread != null) {
			// The interrupt ends the thread at its next sleep or loop check.
			mGravityThread.interrupt();
			mGravityThread = null;
		}
	}
	
	private void startGravity() {
		stopGravity();
		// The thread reads the shared start and vector fields as it runs, so they must be set
		// before this call.
		mGravityThread = new GravityThread(mGravity_VectorX);
		mGravityThread.start();
	}

	/**
	 * 선택 리스너
	 * @param l
	 */
	public void setOnItemClickListener(AdapterView.OnItemClickListener l) {
		mOnItemClickListener = l;
	}
}
