/*
 * A horizontal gallery View that shows a row of bitmaps around a center index, with neighbors
 * folded by a rotation angle and shrunk. Dragging sets a scroll offset, moveX, and setMoveX starts
 * a background thread in recalculate that picks the center index, gives the nearby children
 * position, size and angle, then posts a redraw. When the finger lifts, a centering thread eases
 * moveX to the offset of mCenterViewIDX, which taps and flings adjust first. setBitmapSize must
 * run before setBitmap, which indexes mChildren.
 */
package com.cyrelix.lib.android.view.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.cyrelix.lib.core.JMLog;

import java.util.concurrent.Semaphore;

public final class JMGallery_FoldingFlow extends View {

    int mCenterImageWidth = 250;
    int mCenterImageHeight = 250;

    /**
     * Index of the centered child, written by the layout thread and by the gesture callbacks.
     */
    int mCenterViewIDX = 0;

    JMGalleryBitmap_Simple[] mChildren = new JMGalleryBitmap_Simple[0];

    private GestureDetector mGestureDetector;

    public JMGallery_FoldingFlow(Context context) {
        super(context);

        mGestureDetector = new GestureDetector(context, new GalleryGestureDetector());
    }

    public int getCenterViewIDX() {
        return mCenterViewIDX;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // The center image is square with side h - 10, so a 260 px tall view gives 250.
        mCenterImageWidth = mCenterImageHeight = (h - 10);
    }

    public void setBitmapSize(int _count, Bitmap _bitmap) {
        mChildren = new JMGalleryBitmap_Simple[_count];

        for (int i = 0; i < mChildren.length; i++) {
            mChildren[i] = new JMGalleryBitmap_Simple(this, _bitmap);
        }

        // After a 500 ms pause on a new thread, setMoveX(0) lays out the new children at offset
        // zero, which centers index 0.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try { Thread.sleep(500); } catch (InterruptedException e) {}
                setMoveX(0);
            }
        }).start();
    }

    public void setBitmap(int _idx, Bitmap _bitmap) {
        mChildren[_idx].setBitmap(_bitmap);
        // The redraw is posted through the view's Handler so invalidate runs on the UI thread
        // rather than the caller's.
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                invalidate();
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Up to five children on each side are drawn, left ones from the outside in, then right
        // ones from the outside in, so the center child is drawn last and sits on top.
        if (mChildren.length > 0 && mCenterViewIDX >= 0) {
            for (int i = Math.max(mCenterViewIDX - 5, 0);
                 i < mCenterViewIDX; i++) {
                mChildren[i].draw(canvas);
            }
            for (int i = Math.min(mChildren.length - 1, mCenterViewIDX + 5);
                 i >= mCenterViewIDX; i--) {
                mChildren[i].draw(canvas);
            }
        }
        super.onDraw(canvas);
    }

    float moveX;
    /**
     * Non-null while a layout thread runs; setMoveX and recalculate check it under the object's
     * lock and return at once, so offsets sent during a run are dropped, not queued.
     */
    Thread mCalculatingThread = null;
    Semaphore mCalculatingSemaphore = new Semaphore(1);
    synchronized void setMoveX(float _x) {
        if (mCalculatingThread != null)
            return;

        moveX = _x;
        recalculate();
    }

    /**
     * Positions are measured in center-image widths: below 0.2 from center a child is flat, beyond
     * 0.4 it is fully folded, and between the two it blends.
     */
    private static final float POSITION_OUTER = .4f;
    private static final float POSITION_INNER = .2f;
    private static final float POSITION_DIFFERENCE_FOR_OUTER = .35f;

    synchronized void recalculate() {
        if (mCalculatingThread != null)
            return;

        mCalculatingThread = new Thread(new Runnable() {

            @Override
            public void run() {
                // set center index
                for (int i = 0; i < mChildren.length; i++) {
                    // Children are half a width apart, so calc is moveX/width + 0.5*i; with width
                    // 250 and moveX -250, i = 2 gives 0. The ±0.2 band is narrower than that
                    // spacing, so at most one child matches; if none does, the old index stays.
                    float calc = (moveX + .5f * i * mCenterImageWidth)/(float) mCenterImageWidth;
                    if (calc > -POSITION_INNER && calc < POSITION_INNER) {
                        mCenterViewIDX = i;
                        break;
                    }
                }

                // make positions (only for children near the center)
                for (int i = 0; i < mChildren.length; i++) {
                    // Only children within four of the center get new geometry, but every child
                    // still gets calculateDraw.
                    if (i > mCenterViewIDX - 5 && i < mCenterViewIDX + 5) {
                        float _x = (moveX + .5f * i * mCenterImageWidth)/(float) mCenterImageWidth;
                        if (_x > -POSITION_INNER && _x < POSITION_INNER) { // center
                            mChildren[i].setPosition(_x * mCenterImageWidth, 0f);
                            mChildren[i].setDegreeByCenterY(0);
                            mChildren[i].setSize(mCenterImageWidth, mCenterImageHeight);
                        }
                        else if (_x < -POSITION_OUTER || _x > POSITION_OUTER) { // out of center
                            if (_x > 0) {
                                // Folded children stop at 0.4 widths and then advance only 0.35
                                // per width; with width 250 and _x = 0.9 this is 100 + 43.75 =
                                // 143.75 px, at -60 degrees and 80% size.
                                mChildren[i].setPosition(POSITION_OUTER * mCenterImageWidth +
                                        (_x - POSITION_OUTER) * mCenterImageWidth * POSITION_DIFFERENCE_FOR_OUTER, 0f);
                                mChildren[i].setDegreeByCenterY(-60);
                            }
                            else {
                                mChildren[i].setPosition(-POSITION_OUTER * mCenterImageWidth +
                                        (_x + POSITION_OUTER) * mCenterImageWidth * POSITION_DIFFERENCE_FOR_OUTER, 0f);
                                mChildren[i].setDegreeByCenterY(60);
                            }
                            mChildren[i].setSize(mCenterImageWidth * .8f, mCenterImageHeight * .8f);
                        }
                        else { // translating
                            // |_x| from 0.2 to 0.4 maps onto 0 to π, and the curve gives x of
                            // about -0.04 at 0.2 and -0.99 at 0.4. Size (5 + x)/5 thus runs from
                            // about 99% to 80%, the angle to about ±59, and the position reaches
                            // 0.4 widths, meeting the folded case.
                            float x = (float) ((Math.abs(_x) - POSITION_INNER) * Math.PI / (POSITION_OUTER - POSITION_INNER));
                            x = 1f + .5f * ((float) Math.cos(.7f * x + .3f) - 1f);
                            x = x * x - 1;

                            mChildren[i].setPosition(mCenterImageWidth * _x, 0f);
                            mChildren[i].setSize(mCenterImageWidth * ((5 + x) / 5), mCenterImageHeight * ((5 + x) / 5));

                            if (_x > 0) {
                                mChildren[i].setDegreeByCenterY(60 * x);
                            }
                            else {
                                mChildren[i].setDegreeByCenterY(-60 * x);
                            }
                        }
                    }
                    mChildren[i].calculateDraw();
                }

                for (int i = 0; i < mChildren.length; i++)
                    mChildren[i].invalidate();

                // The busy flag is cleared before the redraw is posted, so the next setMoveX is
                // accepted from here on.
                mCalculatingThread = null;
                postInvalidate();
            }
        });

        mCalculatingThread.start();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector runs first, so a tap or fling changes mCenterViewIDX before ACTION_UP
        // starts centering on it.
        mGestureDetector.onTouchEvent(event);
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            stopGravity();
            // The offset at finger down is kept so onScroll can add the total drag since then.
            mTouchMoveX = moveX;
            break;
        case MotionEvent.ACTION_UP:
            startGravity();
        }
        return true;
    }

    float mTouchMoveX = 0, mTouchStartX = 0;
    int mGravity_Count = 25, mGravity_Index = 0;
    float mGravity_StartX = 0, mGravity_DestX = 0;
    Thread mCenteringThread = null;

    void stopGravity() {
        if (mCenteringThread != null) {
            mCenteringThread.interrupt();
            mCenteringThread = null;
        }
    }

    private void startGravity() {
        stopGravity();

        mGravity_Index = 0;
        mGravity_StartX = moveX;
        // This inverts the center formula: the offset -0.5*i*width centers child i, e.g. -375 for
        // index 3 at width 250.
        mGravity_DestX = - mCenterViewIDX * .5f * mCenterImageWidth;
        mCenteringThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    mGravity_Index++;

                    // Cubic ease over mGravity_Count steps of 30 ms: with 25 steps, step 1 keeps
                    // ((25-1-1)/25)^3 ≈ 0.78 of the distance and step 24 keeps 0.
                    float calc = (float) (mGravity_Count - mGravity_Index - 1f) / (float) mGravity_Count;
                    calc = calc * calc * calc;
                    setMoveX(mGravity_DestX + calc * (mGravity_StartX - mGravity_DestX));

                    try {
                        Thread.sleep(30);
                        if (mGravity_Index >= mGravity_Count) {
                            // The field is cleared only if it still points at this thread, so a
                            // newer centering thread started by startGravity keeps its reference.
                            if(mCenteringThread == Thread.currentThread()) mCenteringThread = null;
                            break;
                        }
                        if (Thread.interrupted()) {
                            if(mCenteringThread == Thread.currentThread()) mCenteringThread = null;
                            break;
                        }
                    } catch (InterruptedException e) {
                        if(mCenteringThread == Thread.currentThread()) mCenteringThread = null;
                        break;
                    }
                }
            }
        });

        mCenteringThread.start();
    }

    class GalleryGestureDetector extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // Tap offset from the view center in center widths. Within half a width it counts as a
            // tap on the center image; otherwise, with width 250, a tap 200 px right gives calc
            // 0.8 and 1 + (int)(0.3/0.5/0.35) = 2 steps right.
            float calc = (e.getX() - getWidth() / 2) / (float) mCenterImageWidth;
            if (Math.abs(calc) > .5) {
                int num = 1 + (int) ((Math.abs(calc) - .5f) / (.5f) / POSITION_DIFFERENCE_FOR_OUTER);
                if (calc > 0) {
                    mCenterViewIDX += num;
                } else {
                    mCenterViewIDX -= num;
                }
            } else {
                if (mCenterViewOnClickListener != null)
                    mCenterViewOnClickListener.onClick(JMGallery_FoldingFlow.this);
            }

            // Clamp to a valid index; with no children this leaves -1, which onDraw skips.
            if (mCenterViewIDX < 0)
                mCenterViewIDX = 0;
            else if (mCenterViewIDX > mChildren.length - 1)
                mCenterViewIDX = mChildren.length - 1;
            mGravity_Count = 25;

            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                float distanceY) {
            setMoveX(mTouchMoveX + e2.getX() - e1.getX());
            mGravity_Count = 25;
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                float velocityY) {
            JMLog.lib("a " + Math.abs(velocityX/300f));
            // The index moves against the fling, one step per 300 px/s, truncated: -1000 px/s
            // gives +3. Faster flings also get longer easing, 35 steps at that speed.
            mCenterViewIDX += (int) (- velocityX / 300f);

            mGravity_Count = (int) (25 + Math.abs(velocityX/100));

            if (mCenterViewIDX < 0)
                mCenterViewIDX = 0;
            else if (mCenterViewIDX > mChildren.length - 1)
                mCenterViewIDX = mChildren.length - 1;
            return true;
        }
    }

    static final int Gravity_DefaultCount = 25;

    /**
     * Called on taps within half a center width of the view's horizontal center.
     */
    OnClickListener mCenterViewOnClickListener = null;
    public void setCenterViewOnClickListener(OnClickListener l) {
        mCenterViewOnClickListener = l;
    }
}
