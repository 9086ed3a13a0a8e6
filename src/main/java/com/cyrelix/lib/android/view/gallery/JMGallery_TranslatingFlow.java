/*
 * Shows a row of bitmaps that slide sideways, with the centred one at full size and its neighbours
 * smaller and fainter. One pixel offset, moveX, drives everything. Touch gestures and an easing
 * thread write it through setMoveX, and recalculate turns it, on a background thread, into each
 * item's position, size and opacity before asking for a redraw. recalculate also picks
 * mCenterViewIDX, the item nearest the middle, which onDraw uses to choose and order what it
 * paints. When the finger lifts, startGravity eases moveX over timed steps until mCenterViewIDX is
 * centred, then reports that index to the selection listener.
 */
package com.cyrelix.lib.android.view.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

import com.cyrelix.lib.core.structure.util.JMVector;

import java.util.concurrent.Semaphore;

final class JMGallery_TranslatingFlow extends View {
	/**
	 * Size of the centred item in pixels. onSizeChanged replaces both values from the view height,
	 * and all spacing and positions are measured in units of this width.
	 */
	int mCenterImageWidth = 225;
	
	int mCenterImageHeight = 150;
	
	/**
	 * Index of the item treated as centred. recalculate sets it, and the tap and fling handlers
	 * shift it and clamp it to 0..mChildren.length-1.
	 */
	int mCenterViewIDX = 0;
	
	// =========================================================================
	// JMGalleryBitmap
	// =========================================================================
	JMGalleryBitmap_Simple[] mChildren = null;
	
	
	// =========================================================================
	// ItemSelectedListener
	// =========================================================================
	AdapterView.OnItemSelectedListener mItemSelectedListener; 
	
	
	// =========================================================================
	// Calculating Thread 
	// =========================================================================
	Thread mCalculatingThread = null;
	Semaphore mCalculatingSemaphore = new Semaphore(1);
	
	
	// =========================================================================
	// Touch Handling
	// =========================================================================
	float moveX;
	/**
	 * Value of moveX when the finger went down. onScroll adds the drag distance to it, so
	 * scrolling is relative to where the gesture began.
	 */
	float mTouchMoveX = 0;
	float mTouchStartX = 0;
	
	private GestureDetector mGestureDetector;
	
	
	// =========================================================================
	// Gravity Handling
	// =========================================================================
	int mGravity_Count = 25;
	/**
	 * Ease state shared with the centering thread: the step counter, the offset at release and the
	 * target offset. The gesture handlers set mGravity_Count, the number of 30 ms steps, before
	 * startGravity reads it.
	 */
	int mGravity_Index = 0;
	float mGravity_StartX = 0;
	float mGravity_DestX = 0;
	/**
	 * The running ease thread, or null. Each thread clears it on exit only if it is still the
	 * current one, so a newer thread's reference survives.
	 */
	Thread mCenteringThread = null;
	
	// =========================================================================
	// Definition
	// =========================================================================
	private static final float IMAGE_WIDTH_HEIGHT_RATIO = 1.5f;
	
	/**
	 * Half-width, in centre widths, of the zone where an item counts as centred. Items sit 0.5
	 * apart, so offsets that fall between zones leave mCenterViewIDX unchanged.
	 */
	private static final float POSITION_INNER = 0.2f;
	
	/**
	 * Divisor in the tap handler's step count. A larger value makes a tap far from the centre move
	 * fewer items.
	 */
	private static final float POSITION_DIFFERENCE_FOR_OUTER = 1.2f;
	
	static final int Gravity_DefaultCount = 25;
	
	// =========================================================================
	// Constructor
	// =========================================================================
	JMGallery_TranslatingFlow(Context context, JMVector<Bitmap> bitmaps) {
		super(context);
		
		mGestureDetector = new GestureDetector(getContext(), new GalleryGestureDetector());
		
		mChildren = new JMGalleryBitmap_Simple[bitmaps.size()];
		
		for(int i=0; i<mChildren.length; i++){
			mChildren[i] = new JMGalleryBitmap_Simple(this, bitmaps.get(i));
		}
		
		// initial layout after a short delay
		new Thread() {
			public void run() {
				try {
					// The first layout, with offset 0 so that item 0 is centred, runs half a
					// second after construction on its own thread. An interrupt skips it.
					sleep(500);
					
					JMGallery_TranslatingFlow.this.setMoveX(0);
					
				}catch (InterruptedException e) {
					/* do nothing */
				}
			}
		}.start();
	}
	
	int getCenterViewIDX(){
		return mCenterViewIDX;
	}
	
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		// Example: a height of 160 gives 150 by 225, keeping the 1.5 width-to-height ratio.
		mCenterImageHeight = h - 10;
		mCenterImageWidth = (int) ((float)mCenterImageHeight * IMAGE_WIDTH_HEIGHT_RATIO);
	}
	
	protected void onDraw(Canvas canvas) {
		// Left items are drawn in ascending order and right items from farthest inwards, so the
		// centred item is painted last and overlaps its neighbours.
		if(mChildren.length>0 && mCenterViewIDX >= 0){
			for(int i=Math.max(mCenterViewIDX-4, 0); i<mCenterViewIDX; i++){
				mChildren[i].draw(canvas);
			}
			
			for(int i=Math.min(mChildren.length-1, mCenterViewIDX+4); i>=mCenterViewIDX; i--){
				mChildren[i].draw(canvas);
			}
		}
		
		super.onDraw(canvas);
	}
	
	// =========================================================================
	// setMoveX / recalculate 
	// =========================================================================
	synchronized void setMoveX(float centerX){
		// A request that arrives while a calculation runs is dropped, not queued. moveX keeps its
		// old value, and only a call made after that thread ends takes effect.
		if(mCalculatingThread != null)
			return;
		
		moveX = centerX;
		
		recalculate();
	}
	
	synchronized void recalculate(){
		if(mCalculatingThread != null)
			return;
		
		mCalculatingThread = new Thread(new Runnable() {
			public void run() {
				for(int i=0; i<mChildren.length; i++){
					// tempX is the item's offset from the middle in centre widths, with items half
					// a width apart. Example: width 225 and moveX -225 give item 2 an offset of 0
					// and item 3 an offset of 0.5. The first item within ±0.2 becomes the centre.
					float tempX = moveX + (float)i * 0.5f * (float)mCenterImageWidth;
					
					tempX /= mCenterImageWidth; 
					
					if(tempX > -POSITION_INNER && tempX < POSITION_INNER){
						mCenterViewIDX = i;
						
						break;
					}
				}
				
				for(int i=0; i<mChildren.length; i++){
					// Only items within 4 of the centre, the ones onDraw draws, get new geometry.
					// Every item is still recalculated below.
					if(i > mCenterViewIDX-5 && i < mCenterViewIDX+5){
						float tempX = moveX + (float)i * 0.5f * (float)mCenterImageWidth;
						tempX /= mCenterImageWidth; 
						
						// Scale falls by a fifth per centre width of distance. Item 3 above gets
						// 0.9, is placed at x 168.75 and y -7.5 for height 150, with opacity 0.9³
						// ≈ 0.73.
						float tempScale = (float)(1-Math.abs(tempX)/5.0);
						
						// set Position
						mChildren[i].setPosition(
								(float)(tempX*mCenterImageWidth*1.5), 
								-mCenterImageHeight*(1-tempScale)/2);
						
						// set size
						mChildren[i].setSize(
								mCenterImageWidth * tempScale,
								mCenterImageHeight * tempScale);
						
						// set alpha(transparent)
						mChildren[i].setOpacity((float) (Math.pow(tempScale, 3)));
					}
					
					mChildren[i].calculateDraw();
				}
				
				for(int i=0; i<mChildren.length; i++){
					mChildren[i].invalidate();
				}
				
				// The field is cleared before postInvalidate so that the next setMoveX or
				// recalculate is accepted. postInvalidate is used because this runs off the UI
				// thread.
				mCalculatingThread = null;
				
				JMGallery_TranslatingFlow.this.postInvalidate();
			}
		});
		
		mCalculatingThread.start();
	}
	
	public boolean onTouchEvent(MotionEvent event) {
		// The detector sees each event before the switch below. So on ACTION_UP the tap and fling
		// handlers have already set mCenterViewIDX and mGravity_Count when startGravity reads
		// them.
		mGestureDetector.onTouchEvent(event);
		
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			stopGravity();
			// Stops any running ease and keeps the current offset as the base for the coming
			// scroll.
			mTouchMoveX = moveX;
			
			break;
		case MotionEvent.ACTION_UP:
			startGravity();
			
			break;
		}
		
		return true;
	}
	
	// =========================================================================
	// Gravity Handling 
	// =========================================================================
	void stopGravity(){
		if(mCenteringThread != null){
			mCenteringThread.interrupt();
			mCenteringThread = null;
		}
	}
	
	private void startGravity(){
		stopGravity();
		
		mGravity_Index = 0;
		mGravity_StartX = moveX;
		// The target offset puts mCenterViewIDX at the middle: index 2 with width 225 gives -225.
		mGravity_DestX = -mCenterViewIDX*0.5f*mCenterImageWidth;
		
		(mCenteringThread = new Thread(new Runnable() {
			public void run() {
				while(true){
					mGravity_Index++;
					
					// The factor runs from (count-2)/count down to -1/count. Cubing it and scaling
					// the start-to-target gap gives a fast-then-slow approach. With 25 steps, step
					// 1 leaves 0.92³ ≈ 0.78 of the gap and step 24 lands on the target. Steps go
					// through setMoveX, so a step is skipped if a calculation is still running.
					float tempX = mGravity_Count - mGravity_Index - 1;
					tempX /= mGravity_Count; 
					
					// cubic ease towards the destination
					setMoveX(mGravity_DestX + tempX*tempX*tempX*(mGravity_StartX - mGravity_DestX));
					
					try {
						Thread.sleep(30);
						
						// The listener fires only when the ease completes, not when it is
						// interrupted, and it runs on the UI thread.
						if(mGravity_Index>=mGravity_Count){
							if(mCenteringThread == Thread.currentThread()) mCenteringThread = null;
							
							if(mItemSelectedListener != null){
								post(new Runnable() {
									public void run() {
										mItemSelectedListener.onItemSelected(null, 
												JMGallery_TranslatingFlow.this, 
												mCenterViewIDX, 
												0);
									}
								});
							}
							
							return;
						}
						
						// Catches an interrupt that arrives after the sleep has already returned.
						if(Thread.interrupted()){
							if(mCenteringThread == Thread.currentThread()) mCenteringThread = null;
							return;
						}
					} catch (InterruptedException e) {
						if(mCenteringThread == Thread.currentThread()) mCenteringThread = null;
						return;
					}
				}
			}
		})).start();
	}
	
	// =========================================================================
	// Helper Method 
	// =========================================================================
	void setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener){
		mItemSelectedListener = listener;
	}
	
	private class GalleryGestureDetector extends GestureDetector.SimpleOnGestureListener {
		public boolean onSingleTapUp(MotionEvent e) {
			// Tap distance from the view centre, in centre widths. Within ±0.5 the centre stays.
			// At 0.8, (0.3/0.5/1.2) truncates to 0, so the step is 1 item. At 1.5 it is 2 items.
			float tempMovePos = (e.getX() - JMGallery_TranslatingFlow.this.getWidth()/2);
			tempMovePos /= mCenterImageWidth;
			
			if(Math.abs(tempMovePos) > 0.5){
				int tempMoveCount = (int) ((Math.abs(tempMovePos)-0.5f)/0.5f/POSITION_DIFFERENCE_FOR_OUTER) + 1;
				
				if(tempMovePos>0)
					mCenterViewIDX += tempMoveCount;
				else
					mCenterViewIDX -= tempMoveCount;
			}
			
			if(mCenterViewIDX<0)
				mCenterViewIDX=0;
			else if(mCenterViewIDX > mChildren.length-1)
				mCenterViewIDX = mChildren.length-1;
			
			// The ease lengthens with tap distance: 0.8 widths gives (0.1+0.4)*25 = 12 steps.
			mGravity_Count = (int) ((0.1+Math.abs(tempMovePos)/2.0f)*Gravity_DefaultCount);
			
			return true;
		}
		
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// Moves the row with the finger from the offset saved on ACTION_DOWN. The step count
			// follows the finger's current distance from the centre: 1.0 widths gives 33.
			setMoveX(mTouchMoveX + e2.getX() - e1.getX());
			
			float tempMovePos = (e2.getX() - JMGallery_TranslatingFlow.this.getWidth()/2);
			tempMovePos /= mCenterImageWidth;
			
			mGravity_Count = (int) ((0.34+Math.abs(tempMovePos))*Gravity_DefaultCount);
			
			return true;
		}

		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// Each 300 px/s of velocity moves one item, opposite to the swipe. Example: -900 px/s
			// advances the centre by 3 and sets 15+9 = 24 steps. The index is then clamped to the
			// item range.
			mCenterViewIDX += (int) (-velocityX/300.0f);
			mGravity_Count = (int) (15.0f + Math.abs(velocityX/100.0f));
			
			if(mCenterViewIDX<0)
				mCenterViewIDX=0;
			else if(mCenterViewIDX > mChildren.length-1)
				mCenterViewIDX = mChildren.length-1;
				
			return true;
		}
	}
}
