/*
 * Draws one bitmap centred in its parent view, scaled to a set size, turned about its vertical
 * axis and moved by an offset, with no caching or reflection; calculateDraw builds the matrix,
 * invalidate publishes it and draw paints it.
 */
package com.cyrelix.lib.android.view.gallery;

import android.graphics.Bitmap;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.View;

public final class JMGalleryBitmap_Simple
{
	private View mParent = null;
	private Bitmap mBitmap = null;
	private float mX = 0, mY = 0, mWidth = 0, mHeight = 0, mDegreeByCenterY = 0;
	private boolean mFirstInvalidated = false;
	
	Paint mPaint = new Paint();
	Camera mCamera = new Camera();
	Matrix mMatrix = new Matrix();
	Matrix mMatrix_Cur = new Matrix();
	
	public JMGalleryBitmap_Simple(View parent, Bitmap bitmap)
	{
		mParent = parent;
		setBitmap(bitmap);
		
		mPaint.setAntiAlias(true);
		mPaint.setFilterBitmap(true);
	}
	
	public void setBitmap(Bitmap bitmap)
	{
		mBitmap = bitmap;
	}
	
	public void setPosition(float x, float y)
	{
		mX = x;
		mY = y;
	}
	
	public void setSize(float width, float height)
	{
		mWidth = width;
		mHeight = height;
	}
	
	public void setDegreeByCenterY(float degree)
	{
		mDegreeByCenterY = degree;
	}
	
	public void setOpacity(float opacity)
	{
		// Opacity 0.5 gives alpha 127, as the cast truncates 127.5.
		mPaint.setAlpha((int)(255 * opacity));
	}
	
	public void draw(Canvas canvas)
	{
		// Nothing is drawn before the first invalidate, while mMatrix_Cur is still the identity
		// matrix.
		if(!mFirstInvalidated || mBitmap == null) return;
		
		canvas.drawBitmap(mBitmap, mMatrix_Cur, mPaint);
	}
	
	/*--------------------------------------------------------------------------------
	 * Instructions
	 *-------------------------------------------------------------------------------*/
	public void calculateDraw()
	{
		if(mBitmap == null) return;
		
		mCamera.save();
		mCamera.rotateY(mDegreeByCenterY);
		
		mCamera.getMatrix(mMatrix);
		mMatrix.preScale(mWidth / mBitmap.getWidth(), mHeight / mBitmap.getHeight());
		mMatrix.preTranslate(-mBitmap.getWidth() / 2.0f, -mBitmap.getHeight() / 2.0f);
		// getWidth returns an int, so the halving truncates: a 1001 pixel wide parent puts the
		// centre at 500 plus mX.
		mMatrix.postTranslate(mParent.getWidth() / 2 + mX, mParent.getHeight() / 2 + mY);
		
		mCamera.restore();
	}
	
	public void invalidate()
	{
		mFirstInvalidated = true;
		// Changes from calculateDraw show only after this copy.
		mMatrix_Cur.set(mMatrix);
	}
}
