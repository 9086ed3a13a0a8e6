/*
 * Draws one gallery image with a faded reflection, caching it in a file downloaded from a URI and
 * decoding it into memory only while needed. mCurBitmapState drives the work: setState shows the
 * parent's loading bitmap and queues this object on the parent's bitmap pool. run then downloads
 * the file, checks its date, or decodes it, depending on the state when it runs. The owner sets
 * position, size, rotation and draw mode, then calls calculateDraw, invalidate and draw.
 */
package com.cyrelix.lib.android.view.gallery;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.cyrelix.lib.core.JMLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public final class JMGalleryBitmap_Cache implements Runnable
{
	/**
	 * Draw and NonDraw both keep the decoded bitmap in memory; Cache lets checkDrawMode drop it
	 * back to the file.
	 */
	public enum DrawMode { Draw, NonDraw, Cache };
	
	JMGallery_iGallery mParent = null;
	Bitmap mBitmap = null;	
	float mX = 0f, mY = 0f, mWidth = 0f, mHeight = 0f, mDegreeByCenterY = 0f;
	DrawMode mDrawMode = DrawMode.Cache;
	File mCacheFile = null;
	String mBitmapUri = null;
	BitmapState mCurBitmapState = BitmapState.Nothing;
	/**
	 * Set once a date check ends without an IOException, so later entries to Downloaded stop
	 * queuing another check.
	 */
	boolean mIsCheckedCacheFileDate = false;
	
	Paint mPaint = new Paint();
	Paint mPaintReflect = new Paint();
	Camera mCamera = new Camera();
	Matrix mMatrix = new Matrix();
	Matrix mMatrixReflect = new Matrix();
	Matrix mMatrix_Cur = new Matrix();
	Matrix mMatrixReflect_Cur = new Matrix();
	
	public JMGalleryBitmap_Cache(JMGallery_iGallery parent, String cacheFilePath, String bitmapUri)
	{
		mParent = parent;
		mCacheFile = new File(cacheFilePath);
		mBitmapUri = bitmapUri;
		
		mPaint.setAntiAlias(true);
		mPaint.setFilterBitmap(true);
		mPaintReflect.setAntiAlias(true);
		mPaintReflect.setFilterBitmap(true);
		mPaintReflect.setAlpha(50);
		
		// An existing file starts in Downloaded, which still queues one check of its date against
		// the remote copy.
		if(!mCacheFile.exists())
			setState(BitmapState.Downloading);
		else
			setState(BitmapState.Downloaded);
	}
	
	synchronized void setBitmap(Bitmap bitmap)
	{
		mBitmap = bitmap;
		calculateDraw();
		mParent.postInvalidate();
	}
	
	synchronized void initBitmapToLoading()
	{
		// Compared by identity: the loading bitmap belongs to the parent and is shared, so only
		// this object's own bitmap is recycled.
		if(mBitmap != mParent.getLoadingBitmap())
		{
			if(mBitmap != null)
				mBitmap.recycle();
			
			setBitmap(mParent.getLoadingBitmap());
		}
	}
	
	void setState(BitmapState state)
	{
		mCurBitmapState = state;
		
		switch(mCurBitmapState)
		{
		case Nothing:
			break;
		case Downloading:
			initBitmapToLoading();
			mParent.mThreadPool_BitmapLoad.execute(this);
			break;
		case Downloaded:
			initBitmapToLoading();
			
			if(!mCacheFile.exists())
			{
				setState(BitmapState.Downloading);
				break;
			}
			
			if(!mIsCheckedCacheFileDate)
				mParent.mThreadPool_BitmapLoad.execute(this);
			
			break;
		case LoadingOnMemory:
			if(!mCacheFile.exists())
			{
				setState(BitmapState.Downloading);
				break;
			}
			
			mParent.mThreadPool_BitmapLoad.execute(this);
			break;
		case LoadedOnMemory:
			break;
		default:
			throw new IllegalArgumentException("Invalid state -> " + mCurBitmapState);
		}
	}

	@Override
	public void run()
	{
		if(mCurBitmapState == BitmapState.Downloading)
		{
			if(mCacheFile.exists())
				mCacheFile.delete();
			
			// Downloads into a part file first, so a broken download never looks cached.
			File part = new File(mCacheFile.getPath() + ".part");
			try
			{
				InputStream in = new URL(mBitmapUri).openStream();
				OutputStream out = new FileOutputStream(part);
				byte[] buffer = new byte[8192];
				for(int read; (read = in.read(buffer)) > 0; )
					out.write(buffer, 0, read);
				out.close();
				in.close();
				
				// Only a successful rename moves the state on to Downloaded.
				if(part.renameTo(mCacheFile))
					setState(BitmapState.Downloaded);
			}
			catch(IOException e)
			{
				JMLog.ex(e);
				part.delete();
			}
		}
		else if(mCurBitmapState == BitmapState.Downloaded)
		{
			try
			{
				URL url = new URL(mBitmapUri);
				URLConnection conn = url.openConnection();
				conn.connect();
				
				// The cached file is stale when the remote copy is newer
				if(mCacheFile.lastModified() < conn.getLastModified())
				{
					mCacheFile.delete();
					setState(BitmapState.Downloading);
				}
				
				// Also set after a stale file is deleted; an IOException leaves it false, so the
				// next entry to Downloaded checks again.
				mIsCheckedCacheFileDate = true;
			}
			catch(IOException e)
			{
				JMLog.ex(e);
			}
		}
		else if(mCurBitmapState == BitmapState.LoadingOnMemory)
		{
			// Decoding runs on the pool thread; setBitmap is synchronized with draw and asks the
			// parent to redraw.
			setBitmap(BitmapFactory.decodeFile(mCacheFile.getAbsolutePath()));
			setState(BitmapState.LoadedOnMemory);
		}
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
	
	public void setDrawMode(DrawMode mode)
	{
		mDrawMode = mode;
	}
	
	public synchronized void draw(Canvas canvas)
	{
		checkDrawMode();
		
		// A cache file that does not decode leaves no bitmap.
		if(mDrawMode != DrawMode.Draw || mBitmap == null) return;
		
		canvas.drawBitmap(mBitmap, mMatrix_Cur, mPaint);
		canvas.drawBitmap(mBitmap, mMatrixReflect_Cur, mPaintReflect);
	}
	
	/*--------------------------------------------------------------------------------
	 * Instructions
	 *-------------------------------------------------------------------------------*/
	public synchronized void recycle()
	{
		// The shared loading bitmap is kept; returning to Nothing makes calculateDraw and
		// invalidate skip this item until setState runs again.
		if(mBitmap != null && mBitmap != mParent.getLoadingBitmap())
		{
			mBitmap.recycle();
			mBitmap = null;
			mCurBitmapState = BitmapState.Nothing;
		}
	}
	
	void checkDrawMode()
	{
		// In Cache mode a decoded image falls back to Downloaded, which swaps in the loading
		// bitmap and recycles the decoded one.
		switch(mDrawMode)
		{
		case Draw:
			if(mCurBitmapState == BitmapState.Downloaded)
				setState(BitmapState.LoadingOnMemory);
			break;
		case NonDraw:
			if(mCurBitmapState == BitmapState.Downloaded)
				setState(BitmapState.LoadingOnMemory);
			break;
		default:
			if(mCurBitmapState == BitmapState.LoadedOnMemory)
				setState(BitmapState.Downloaded);
			break;
		}
	}
	
	public void calculateDraw()
	{
		if(mCurBitmapState == BitmapState.Nothing || mBitmap == null) return;
		
		mCamera.save();
		mCamera.rotateY(mDegreeByCenterY);
		mCamera.getMatrix(mMatrix);
		// Example: a 400 by 300 bitmap with mWidth 200 and mHeight 150 scales by 0.5; preTranslate
		// first puts its centre at the origin, the camera turns it about that centre, and
		// postTranslate moves the centre to the parent's middle plus mX, mY.
		mMatrix.preScale(mWidth / mBitmap.getWidth(), mHeight / mBitmap.getHeight());
		mMatrix.preTranslate(-mBitmap.getWidth() / 2.0f, -mBitmap.getHeight() / 2.0f);
		mMatrix.postTranslate(mParent.getWidth() / 2 + mX, mParent.getHeight() / 2 + mY);
		
		mCamera.getMatrix(mMatrixReflect);
		mMatrixReflect.preScale(mWidth / mBitmap.getWidth(), mHeight / mBitmap.getHeight());
		mMatrixReflect.preTranslate(-mBitmap.getWidth() / 2.0f, -mBitmap.getHeight() / 2.0f);
		mMatrixReflect.postTranslate(mParent.getWidth() / 2 + mX, mParent.getHeight() / 2 + mY);
		// Applied before all the rest, this turns the bitmap 180 degrees about the midpoint of its
		// bottom edge, so the copy lies upside down below the image.
		mMatrixReflect.preRotate(180, mBitmap.getWidth() / 2, mBitmap.getHeight());
		
		mCamera.restore();
	}
	
	public void invalidate()
	{
		if(mCurBitmapState == BitmapState.Nothing) return;
		
		// draw reads only these copies, so a new calculateDraw result appears after the next
		// invalidate.
		mMatrix_Cur.set(mMatrix);
		mMatrixReflect_Cur.set(mMatrixReflect);
		
		checkDrawMode();
	}
	
	/*--------------------------------------------------------------------------------
	 * Enums
	 *-------------------------------------------------------------------------------*/
	enum BitmapState
	{
		Nothing, Downloading, Downloaded, LoadingOnMemory, LoadedOnMemory
	}
}
