/*
 * Shows a composer's pages as cached bitmaps painted onto one drawing view inside a FrameLayout,
 * with a loading spinner that stays until onComputeEnd removes it. Each page view is laid out
 * through onComputePage_Start and onComputePage_End, and each end adds one bitmap slot; the first
 * end turns on drawing and the worker threads. While the drawing view's window is visible, one
 * thread keeps calling calculateCurrentX and posting an invalidate. A low-priority thread
 * restores, frees and re-renders page bitmaps around the current page, doing the rendering on the
 * main handler. Subclasses supply the gesture response, size handling and doDraw, which can paint
 * cached pages through doDraw_Bitmap.
 */
package com.cyrelix.lib.android.view.pageviewer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.cyrelix.lib.android.JMProject_AndroidApp;
import com.cyrelix.lib.android.ml.MLCommonView;
import com.cyrelix.lib.android.ml.MLContent;
import com.cyrelix.lib.core.JMLog;
import com.cyrelix.lib.core.structure.util.JMVector;

@SuppressWarnings({ "rawtypes", "unchecked" })
public abstract class JMPageViewer__Parent<T extends JMPageComposer__Parent<?>> extends MLCommonView<FrameLayout> {
	// Cache slot for one page; mOnDrawForBitmap is true while doDraw_Bitmap paints this slot, and
	// the preload thread skips rendering or freeing a slot while it is set.
	private class PageBitmap {
		private Bitmap mBitmap = null;
		private boolean mOnDrawForBitmap = false;
	}
	protected enum Direction {
		Stop, Left, Right, LeftEnd, RightEnd,
	}
	private T mPageComposer;
	private View mFlipView;
	private int mPage_Current = 0;
	// Non-null while loading; the touch listener swallows every event until onComputeEnd removes
	// the spinner and clears this field.
	private ProgressBar mPB_Loading = null;
	// Set by the first onComputePage_End, and never cleared in this class; drawing and both worker
	// threads wait on it.
	private boolean mInitialized = false;
	private GestureDetector mGestureDetector;
	// One slot per page whose layout finished, appended in onComputePage_End order, so slot i is
	// used for composer page i.
	private JMVector<PageBitmap> mPageBitmaps = new JMVector<PageBitmap>();
	private Paint mWhitePaint = new Paint();
	private Paint mPaint = new Paint();

	public T getPageComposer() { return mPageComposer; }
	public JMPageViewer__Parent(MLContent mlContent, T pageComposer) {
		super(mlContent);
		
		// A single tap returns the composer's result and falls back to the default only when the
		// composer returns false; scroll and fling are always consumed and hand just distances or
		// velocities to the subclass.
		mGestureDetector = new GestureDetector(
			getMLActivity(),
			new GestureDetector.SimpleOnGestureListener() {
				@Override
				public void onLongPress(MotionEvent e) {
					mPageComposer.onLongClick(mPage_Current, e);
				}
				@Override
				public boolean onSingleTapUp(MotionEvent ev) {
					if(mPageComposer.onClick(mPage_Current, ev)) return true;
					return super.onSingleTapUp(ev);
				}
				@Override
				public boolean onScroll(MotionEvent ev1, MotionEvent ev2, float dx, float dy) {
					JMPageViewer__Parent.this.onScroll(dx, dy);
					return true;
				}
				@Override
				public boolean onFling(MotionEvent ev1, MotionEvent ev2, float velocityX, float velocityY) {
					JMPageViewer__Parent.this.onFling(velocityX, velocityY);
					return true;
				}
			}
		);
		
		// 실제 뷰를 구성
		// setup surface
		setView(new FrameLayout(getMLActivity()) {
			@Override
			protected void onSizeChanged(int w, int h, int oldw, int oldh) {
				super.onSizeChanged(w, h, oldw, oldh);
				JMPageViewer__Parent.this.onSizeChanged(w, h, oldw, oldh);
				// A fresh thread calls load on every size change, so load can run more than once
				// and off the UI thread.
				new Thread() {
					@Override
					public void run() {
						mPageComposer.load(JMPageViewer__Parent.this);
					}
				}.start();
			}
		});
		mWhitePaint.setColor(Color.WHITE);
		mPaint.setAntiAlias(true);
		mPaint.setFilterBitmap(true);
		
		// surface component (mFlipView)
		mPageComposer = pageComposer;
		mFlipView = new View(getMLActivity()) {
			@Override
			protected void onDraw(Canvas canvas) {
				super.onDraw(canvas);
				if(mInitialized) JMPageViewer__Parent.this.doDraw(canvas);
				else canvas.drawColor(Color.TRANSPARENT);
			}
			
	        @Override
	        protected void onWindowVisibilityChanged(int v) {
				super.onWindowVisibilityChanged(v);
				
				JMLog.e("FlipView onWindowVisibilityChanged " + v + ", " + this.getWidth() + ", " + this.getHeight());
				
				// Worker threads start when the window becomes visible and are interrupted on any
				// other visibility, so no rendering happens while hidden.
				if(v == View.VISIBLE) JMPageViewer__Parent.this.surfaceCreated();
				else JMPageViewer__Parent.this.surfaceDestroyed();
	        }
		};
		mFlipView.setWillNotCacheDrawing(false);
		mFlipView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent e) {
				// 로딩 중에는 터치를 처리하지 않는다.
				if(mPB_Loading != null) return true;
				// Cancel events bypass the gesture detector; only down and up actions reach the
				// composer below.
				if(e.getAction() != MotionEvent.ACTION_CANCEL) {
					mGestureDetector.onTouchEvent(e);
				}
				
				switch(e.getAction()) {
				case MotionEvent.ACTION_DOWN: // start touch
					mPageComposer.onPressed(mPage_Current, e);
					break;
				case MotionEvent.ACTION_UP: // end touch
					mPageComposer.onTouchUp(mPage_Current, e);
					JMPageViewer__Parent.this.onTouchUp();
					break;
				}
				
				return true;
			}
		});
		getView().addView(mFlipView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		mPB_Loading = new ProgressBar(getMLActivity(), null, android.R.attr.progressBarStyleInverse);
		mPB_Loading.setIndeterminate(true);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.RIGHT | Gravity.BOTTOM;
		getView().addView(mPB_Loading, params);
	}
	
	protected View getFlipView() { return mFlipView; }
	
	protected abstract void onTouchUp();
	protected abstract void onFling(float vx, float vy);
	protected abstract void onScroll(float dx, float dy);
	
	public void onComputePage_Start(MLCommonView<?> view) {
		// The page view goes in at index 0, behind the drawing view and spinner, sized to the
		// viewer's current width and height.
		getView().addView(view.getView(), 0, new FrameLayout.LayoutParams(this.getWidth(), this.getHeight()));
		
		// 뷰의 높이를 페이지뷰어의 높이에 맞춘다.
		JMProject_AndroidApp.getHandler().postDelayed(new Runnable() { public void run() {
			// Skips the resize when the frame, its layout params, the composer or the composer's
			// viewer is not yet available, e.g. before load has run.
			if(getView() == null || getView().getLayoutParams() == null
					|| mPageComposer == null || mPageComposer.getPageViewer() == null) return;
			
			getView().getLayoutParams().height = mPageComposer.getPageViewer().getHeight();
			getView().requestLayout();
		}}, 2);
	}
	public void onComputePage_End(MLCommonView<?> view) {
		JMLog.d("onComputePage_End " + getWidth() + ", " + getHeight());
		// The frame holds the drawing view, the spinner while loading, and each added page view;
		// with the spinner present, the second page raises the count to 4 and is hidden, while the
		// first stays visible.
		if(getView().getChildCount() >= 4) view.getView().setVisibility(View.INVISIBLE);
		
		PageBitmap pB = new PageBitmap();
		mPageBitmaps.add(pB);
		
		// Set after the first page, so drawing and the threads start while later pages are still
		// being computed.
		mInitialized = true;
	}

	public void onComputeEnd() {
		if(mPB_Loading != null) {
			getView().removeView(mPB_Loading);
			mPB_Loading = null;
		}
	}
	
	protected void movePage_Forward() { --mPage_Current; }
	protected void movePage_Backward() { ++mPage_Current; }
	protected int getPage_Current() { return mPage_Current; }
	protected int getPage_Count() { return mPageComposer.getPage_Count(); }
	
	protected abstract void onSizeChanged(int w, int h, int oldw, int oldh);
	protected abstract void doDraw(Canvas canvas);
	protected abstract void calculateCurrentX();

	// Synchronized with the preload thread, which recycles bitmaps of pages far from the current one.
	protected synchronized void doDraw_Bitmap(Canvas c, int page, Rect src, Rect dest) {
		// A page index without a slot is still drawn, as a white rectangle.
		if(page < mPageBitmaps.size()) mPageBitmaps.get(page).mOnDrawForBitmap = true;

		Bitmap b = null;
		if(page < mPageBitmaps.size()) b = mPageBitmaps.get(page).mBitmap;
		if(b == null || b.isRecycled()) c.drawRect(dest, mWhitePaint);
		else c.drawBitmap(b, src, dest, mPaint);

		if(page < mPageBitmaps.size()) mPageBitmaps.get(page).mOnDrawForBitmap = false;
	}

	private Thread mThread_Calculate = null;
	private Thread mThread_PageBitmap = null;
	public void surfaceCreated() {
		// calculate current
		mThread_Calculate = new Thread() {
			private Runnable mPoster = null;
			public void run() {
				try {
					while(!Thread.currentThread().isInterrupted()) {
						try {
							if(!mInitialized) Thread.sleep(200);
							else {
								if(mPoster == null) {
									JMPageViewer__Parent.this.calculateCurrentX();
									mPoster = new Runnable() { public void run() {
										mFlipView.invalidate();
										mPoster = null;
									}};
									JMProject_AndroidApp.getHandler().post(mPoster);
								}
							}
						} catch(InterruptedException t) { throw t;
						} catch(Throwable t) { JMLog.ex(t); }
						finally { Thread.sleep(15); }
					}
				} catch(InterruptedException t) {
					// 중단처리
				} catch(Throwable t) { JMLog.ex(t); }
				finally {
					// A thread started after this one was stopped keeps its field.
					if(mThread_Calculate == this) mThread_Calculate = null;
				}
			}
		};
		mThread_Calculate.start();
		
		// page preload
		mThread_PageBitmap = new Thread() {
			private JMVector<Bitmap> mToRecycle = new JMVector<Bitmap>();
			// Renders only when the index has a slot and the slot is empty or the page is dirty,
			// and not while that slot is being drawn. Returns true only when a new bitmap was
			// stored, and queues the replaced bitmap for recycling on the preload thread.
			private boolean refreshBitmap(int index) {
				if(index >= 0 && index < mPageBitmaps.size() &&
					(mPageBitmaps.get(index).mBitmap == null || getPageComposer().getPage(index).isDirty())) {
					
					Bitmap b = null;
					if(!mPageBitmaps.get(index).mOnDrawForBitmap) {
						try {
							b = mPageComposer.createPageBitmap(index);
							getPageComposer().getPage(index).flushDirty();
						} catch(OutOfMemoryError e) {
						} catch(Throwable t) {
							JMLog.ex(t);
							if(b != null && !b.isRecycled()) b.recycle();
							b = null;
						}
					}
					
					if(b != null) {
						Bitmap oldB = mPageBitmaps.get(index).mBitmap;
						mPageBitmaps.get(index).mBitmap = b;
						if(oldB != null && !oldB.isRecycled()) mToRecycle.add(oldB);
						
						return true;
					}
				}
				
				return false;
			}
			
			private Runnable mPoster = null;
			public void run() {
				try {
					while(!Thread.currentThread().isInterrupted()) {
						try {
							if(!mInitialized) Thread.sleep(100);
							else {
								if(mPoster == null) {
									// With current page c, pages c-2..c+2 are restored, bitmaps
									// outside c-1..c+1 are freed, and pages outside c-2..c+2 are
									// destroyed; e.g. with c = 5, page 7 stays restored but loses
									// its bitmap, while page 8 is destroyed.
									for(int i = 0; i < mPageBitmaps.size(); i++) {
										// Clear, Create
										// 1. 현재 페이지 근처(±2)의 페이지를 복원
										if(getPage_Current() - 2 <= i && i <= getPage_Current() + 2) {
											getPageComposer().getPage(i).restore();
										}
										// 2. 현재 페이지에서 멀어진 페이지의 비트맵을 해제
										synchronized(JMPageViewer__Parent.this) {
										// Holding the viewer lock keeps doDraw_Bitmap from drawing
										// a bitmap while it is recycled; the dirty flag is cleared
										// because an empty slot is re-rendered anyway.
										if((getPage_Current() - 1 > i || i > getPage_Current() + 1)
											&& mPageBitmaps.get(i).mBitmap != null && !mPageBitmaps.get(i).mOnDrawForBitmap) {
											getPageComposer().getPage(i).flushDirty();
											
											Bitmap b = mPageBitmaps.get(i).mBitmap;
											mPageBitmaps.get(i).mBitmap = null;
											if(!b.isRecycled()) b.recycle();
										}
										}
										
										// 3. 멀리 있는 페이지를 해제
										if(getPage_Current() - 2 > i || i > getPage_Current() + 2) {
											getPageComposer().getPage(i).destroy();
										}
									}
									
									// Bitmaps swapped out by refreshBitmap on the main handler are
									// recycled here, on the next pass.
									while(mToRecycle.size() > 0) {
										Bitmap b = mToRecycle.get(0);
										if(b != null && !b.isRecycled()) b.recycle();
										mToRecycle.remove(0);
									}
									
									// Renders at most one bitmap per pass, trying the current
									// page, then +1, -1, +2, -2, and stopping at the first
									// refresh; do/while(false) only gives break an exit, and the
									// bounds checks keep neighbours between 0 and count-1.
									mPoster = new Runnable() { public void run() {
										try {
											do {
												int currentPage = getPage_Current();
												if(refreshBitmap(currentPage)) break;
												
												// 순차적으로 검색
												if(getPage_Current() < getPage_Count() - 1 &&
													refreshBitmap(1 + currentPage)) break;
												if(getPage_Current() > 0 &&
													refreshBitmap(-1 + currentPage)) break;
												
												if(getPage_Current() < getPage_Count() - 2 &&
													refreshBitmap(2 + currentPage)) break;
												if(getPage_Current() > 1 &&
													refreshBitmap(-2 + currentPage)) break;
											} while(false);
										} catch(OutOfMemoryError e) {
										} catch(Throwable e) { JMLog.ex(e); }
										finally {
											// Clearing the poster lets the preload thread post the
											// next render.
											mPoster = null;
										}
									}};
									JMProject_AndroidApp.getHandler().post(mPoster);
								} else {
									// While the last render is still pending, this pass only asks
									// for garbage collection.
									System.gc();
								}
							}
						} catch(InterruptedException t) { throw t;
						} catch(OutOfMemoryError e) {
							// 메모리 부족 시 GC를 수행함.
							System.gc();
						} catch(Throwable t) { System.gc(); JMLog.ex(t); }
						finally {
							// 200 ms between passes, and about one pass in five also asks for a
							// collection.
							Thread.sleep(200);
							if(Math.random() < 0.2) System.gc();
						}
					}
				} catch(InterruptedException t) {
					// 중단처리
				} catch(Throwable t) { JMLog.ex(t); }
				finally {
					if(mThread_PageBitmap == this) mThread_PageBitmap = null;
				}
			}
		};
		// Minimum priority keeps bitmap housekeeping behind the UI thread.
		mThread_PageBitmap.setPriority(Thread.MIN_PRIORITY);
		mThread_PageBitmap.start();
	}

	public void surfaceDestroyed() {
		// Each thread stops at its next sleep or loop check, so it may finish its current step
		// after this returns.
		if(mThread_Calculate != null) {
			mThread_Calculate.interrupt();
			mThread_Calculate = null;
		}
		if(mThread_PageBitmap != null) {
			mThread_PageBitmap.interrupt();
			mThread_PageBitmap = null;
		}
	}

	public int getWidth() { return getView().getWidth(); }
	public int getHeight() { return getView().getHeight(); }
	// Stops both threads before the composer is destroyed and released.
	public void destroy() {
		surfaceDestroyed();
		
		if(mPageComposer != null) {
			mPageComposer.destroy();
			mPageComposer = null;
		}
	}
}
