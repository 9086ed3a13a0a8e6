/*
 * Displays a row of cached images in a cover-flow style. The centred item faces the viewer at full
 * size, and items farther out turn by up to 60 degrees, shrink to 0.8 and pack closer together.
 * setBitmaps builds one cache item per table entry. A horizontal offset, moveX, set by gestures
 * and an easing thread through setMoveX, is turned by recalculate on a background thread into each
 * item's position, size and rotation. recalculate also picks mCenterViewIDX, which sets the
 * drawing order. After the finger lifts, startGravity eases the offset until that item is centred.
 */
package com.cyrelix.lib.android.view.gallery;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.cyrelix.lib.core.JMLog;
import com.cyrelix.lib.core.structure.util.JMTable;

import java.io.File;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class JMGallery_iGallery extends View{
	ArrayBlockingQueue<Runnable> mBlockingQueue = null;
	ThreadPoolExecutor mThreadPool_BitmapLoad = null;
	
	/**
	 * Centre item size in pixels. Nothing in this class changes it, and all offsets are in units
	 * of this width.
	 */
	int mCenterImageWidth = 250;
	int mCenterImageHeight = 250;
	int mCenterViewIDX = 0;
	
	// =========================================================================
	// JMGalleryBitmap
	// =========================================================================
	JMGalleryBitmap_Cache[] mBitmapArray = new JMGalleryBitmap_Cache[0];
	/**
	 * Placeholder decoded in init from the platform info icon and recycled on detach.
	 */
	Bitmap mLoadingBitmap = null;
	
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
	 * Offset when the finger went down. onScroll adds the drag distance to it.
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
	 * target offset. The gesture handlers set mGravity_Count before the ease starts.
	 */
	int mGravity_Index = 0;
	float mGravity_StartX = 0;
	float mGravity_DestX = 0;
	/**
	 * The running ease thread, or null. A thread clears it only while it is still the current one.
	 */
	Thread mCenteringThread = null;
	
	// =========================================================================
	// Definition
	// =========================================================================
	private static final float POSITION_INNER = 0.2f;
	
	/**
	 * Beyond ±0.4 widths an item is fully turned and shrunk. Between 0.2 and 0.4 it is blended.
	 */
	private static final float POSITION_OUTER = 0.4f;
	
	/**
	 * Outer items move only 0.35 widths per width of offset, so they crowd together. The value
	 * also divides the tap step count.
	 */
	private static final float POSITION_DIFFERENCE_FOR_OUTER = 0.35f;
	
	static final int Gravity_DefaultCount = 25;
	
	// =========================================================================
	// Constructor
	// =========================================================================
	public JMGallery_iGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		init();
	}
	
	public JMGallery_iGallery(Context context) {
		super(context);
		
		init();
	}
	
	public Bitmap getLoadingBitmap(){
		return mLoadingBitmap;
	}
	
	// =========================================================================
	// init 
	// =========================================================================
	void init(){
		JMLog.lib("init: " + (getContext() instanceof Activity));
		
		// The pool has two core threads and up to five, and idle extra threads end after 20 s.
		// Under ThreadPoolExecutor rules, threads beyond the first two start only once the
		// 100-slot queue is full, and further tasks are rejected when the queue is full and five
		// threads are busy.
		mBlockingQueue = new ArrayBlockingQueue<Runnable>(100, false);
		mThreadPool_BitmapLoad = new ThreadPoolExecutor(2, 5, 20, TimeUnit.SECONDS, mBlockingQueue);
		mGestureDetector = new GestureDetector(getContext(), new GalleryGestureDetector());
		
		mLoadingBitmap = BitmapFactory.decodeResource(getResources(), android.R.drawable.ic_dialog_info);
	}
	
	private void recycleBitmaps(){
		for(int i=0; i<mBitmapArray.length; i++){
			mBitmapArray[i].recycle();
		}
		
		mBitmapArray = new JMGalleryBitmap_Cache[0];
	}
	
	protected void onDetachedFromWindow() {
		JMLog.lib("onDetachedFromWindow");
		
		// Frees the placeholder and every item, leaving an empty array so later draws and
		// calculations see no items.
		mLoadingBitmap.recycle();
		
		recycleBitmaps();
		
		super.onDetachedFromWindow();
	}
	
	public void setBitmaps(String url, JMTable<String, String> mapData) {
		JMLog.lib("setBitmap : " + url + ", " + mapData.size());
		
		// Old items are released before the new array is sized to mapData. Each entry names an
		// item's cache file (key, in the app's cache folder) and its image below url (value).
		recycleBitmaps();
		
		JMGalleryBitmap_Cache[] bitmaps = new JMGalleryBitmap_Cache[mapData.size()];
		for(int i=0; i<bitmaps.length; i++){
			bitmaps[i] = new JMGalleryBitmap_Cache(this, new File(getContext().getCacheDir(), mapData.getKey(i)).getPath(), url + mapData.getValue(i));
		}
		// Resets to the first item. The recalculate that follows is skipped if a calculation is
		// already running.
		mCenterViewIDX = 0;
		mBitmapArray = bitmaps;
		recalculate();
	}
	
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		
		// Each layout pass recomputes the geometry for the current offset.
		recalculate();
	}
	
	protected void onDraw(Canvas canvas) {
		// Left items are drawn in ascending order, then right items from the end inwards, so the
		// centre is painted last and sits on top. Every item is drawn, not only the near ones.
		for(int i=0; i<mCenterViewIDX; i++){
			mBitmapArray[i].draw(canvas);
		}
		
		for(int i=mBitmapArray.length-1; i>=Math.max(mCenterViewIDX, 0); i--){
			mBitmapArray[i].draw(canvas);
		}
		
		super.onDraw(canvas);
	}
	
	// =========================================================================
	// setMoveX / recalculate 
	// =========================================================================
	synchronized void setMoveX(float centerX){
		// A request that arrives while a calculation runs is dropped, so moveX changes only when
		// no thread is active.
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
				for(int i=0; i<mBitmapArray.length; i++){
					// Offset in centre widths, with items half a width apart. The first item
					// within ±0.2 becomes the centre. If none is, the previous index stays.
					float tempX = moveX + (float)i * 0.5f * (float)mCenterImageWidth;
					
					tempX /= mCenterImageWidth; 
					
					if(tempX > -POSITION_INNER && tempX < POSITION_INNER){
						mCenterViewIDX = i;
						
						break;
					}
				}
				
				for(int i=0; i<mBitmapArray.length; i++){
					// Only items within four of the centre are set to Draw and get new geometry.
					// The others keep their previous mode and geometry, but every item still runs
					// calculateDraw.
					if(i > mCenterViewIDX-5 && i < mCenterViewIDX+5){
						mBitmapArray[i].setDrawMode(JMGalleryBitmap_Cache.DrawMode.Draw);
						
						float tempX = moveX + (float)i * 0.5f * (float)mCenterImageWidth;
						tempX /= mCenterImageWidth; 
						
						if(tempX > -POSITION_INNER && tempX < POSITION_INNER){
							mBitmapArray[i].setPosition(tempX*mCenterImageWidth, 0);
							
							// set Rotation
							mBitmapArray[i].setDegreeByCenterY(0);
							
							// set size
							mBitmapArray[i].setSize(mCenterImageWidth, mCenterImageHeight);
						}else if(tempX < -POSITION_OUTER || tempX > POSITION_OUTER){
							// The outer position continues from the blend zone: at ±0.4 it equals
							// ±0.4 widths. Example: width 250 and offset 1.0 give
							// (0.6*0.35+0.4)*250 = 152.5 px, turned -60 degrees.
							if(tempX>0){
								mBitmapArray[i].setPosition(
										(tempX-POSITION_OUTER)*mCenterImageWidth*POSITION_DIFFERENCE_FOR_OUTER + mCenterImageWidth*POSITION_OUTER, 
										0);
								
								mBitmapArray[i].setDegreeByCenterY(-60f);
							} else {
								mBitmapArray[i].setPosition(
										(tempX+POSITION_OUTER)*mCenterImageWidth*POSITION_DIFFERENCE_FOR_OUTER -mCenterImageWidth*POSITION_OUTER,
										0);
								
								mBitmapArray[i].setDegreeByCenterY(60f);
							}
							
							mBitmapArray[i].setSize(mCenterImageWidth*(POSITION_OUTER*2), mCenterImageHeight*(POSITION_OUTER*2));
						}else{
							// transition zone between inner and outer positions
							float tempItemX = Math.abs(tempX);
							tempItemX = tempItemX - POSITION_INNER;
							// Let a = |tempX|-0.2, in 0..0.2. Then t = ((cos(3.5πa+0.3)-1)/2+1)²-1
							// runs from about -0.04 to -0.99. So size (t+5)/5 goes from 0.99 to
							// 0.80, and the turn t*60 reaches about 59 degrees, meeting the outer
							// values. Example: offset 0.3 gives t ≈ -0.66, size 0.87 and a turn of
							// -39.5 degrees.
							tempItemX = FloatMath.cos((float)(Math.PI*tempItemX/0.2f)*0.7f + 0.3f);
							tempItemX = tempItemX - 1;
							tempItemX = tempItemX/2.0f + 1;
							tempItemX = tempItemX*tempItemX-1;
							
							// set Position
							mBitmapArray[i].setPosition(mCenterImageWidth*tempX, 0);
							
							// set size
							mBitmapArray[i].setSize(mCenterImageWidth*((tempItemX+5)/5), mCenterImageHeight*((tempItemX+5)/5));
							
							// set Rotation
							if(tempX>0)
								mBitmapArray[i].setDegreeByCenterY(tempItemX*60);
							else
								mBitmapArray[i].setDegreeByCenterY(-tempItemX*60);
						}
					}
					
					mBitmapArray[i].calculateDraw();
				}
				
				for(int i=0; i<mBitmapArray.length; i++){
					mBitmapArray[i].invalidate();
				}
				
				// The field is cleared before postInvalidate so that later calls are accepted
				// again. postInvalidate is used because this runs off the UI thread.
				mCalculatingThread = null;
				
				JMGallery_iGallery.this.postInvalidate();
			}
		});
		
		mCalculatingThread.start();
	}
	
	public boolean onTouchEvent(MotionEvent event) {
		mGestureDetector.onTouchEvent(event);
		
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Only records the base offset. A running ease is not stopped here; the next ACTION_UP
			// interrupts it through startGravity.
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
	private void startGravity(){
		if(mCenteringThread != null){
			mCenteringThread.interrupt();
			mCenteringThread = null;
		}
		
		mGravity_Index = 0;
		mGravity_StartX = moveX;
		// The target centres mCenterViewIDX: index 3 with width 250 gives -375.
		mGravity_DestX = -mCenterViewIDX*0.5f*mCenterImageWidth;
		
		(mCenteringThread = new Thread(new Runnable() {
			public void run() {
				while(true){
					mGravity_Index++;
					
					// The factor falls from (count-2)/count to -1/count, and its cube scales the
					// remaining gap. The default 25 steps of 30 ms take about 0.75 s.
					float tempX = mGravity_Count - mGravity_Index - 1;
					tempX /= mGravity_Count; 
					
					// cubic ease towards the destination
					setMoveX(mGravity_DestX + tempX*tempX*tempX*(mGravity_StartX - mGravity_DestX));
					
					try {
						Thread.sleep(30);
						
						if(mGravity_Index>=mGravity_Count){
							if(mCenteringThread == Thread.currentThread()) mCenteringThread = null;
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
	// GalleryGestureDetector 
	// =========================================================================
	class GalleryGestureDetector extends GestureDetector.SimpleOnGestureListener {
		public boolean onSingleTapUp(MotionEvent e) {
			// Tap distance from the centre, in centre widths. At 0.8, 0.3/0.5/0.35 ≈ 1.71
			// truncates to 1, so the centre moves 2 items. The ease always uses 25 steps.
			float tempMovePos = (e.getX() - JMGallery_iGallery.this.getWidth()/2);
			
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
			else if(mCenterViewIDX > mBitmapArray.length-1)
				mCenterViewIDX = mBitmapArray.length-1;
			
			mGravity_Count = Gravity_DefaultCount;
			
			return true;
		}

		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// Drags the row from the offset saved on ACTION_DOWN and resets the ease to 25 steps.
			setMoveX(mTouchMoveX + e2.getX() - e1.getX());
			
			mGravity_Count = Gravity_DefaultCount;
			
			return true;
		}

		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			JMLog.lib("a " + Math.abs(velocityX/300.0f));
			
			// Each 300 px/s moves one item, opposite to the swipe. Example: -600 px/s advances by
			// 2 and sets 25+6 = 31 steps. The index is then clamped.
			mCenterViewIDX += (int) (-velocityX/300.0f);
			mGravity_Count = (int) (Gravity_DefaultCount + Math.abs(velocityX/100.0f));
			
			if(mCenterViewIDX<0)
				mCenterViewIDX=0;
			else if(mCenterViewIDX > mBitmapArray.length-1)
				mCenterViewIDX = mBitmapArray.length-1;
				
			return true;
		}
	}
}
