/*
 * Records video with sound to a file path without opening a camera itself: MediaRecorder takes its
 * video from the camera source directly. prepare() builds and configures a recorder using the
 * high-quality profile, then adds a new Preview child. The recorder is prepared only when that
 * child's surface is created, so start() is valid only after that. When the surface is destroyed,
 * the recorder is released and mMediaRecorder becomes null. reset() repeats the release and build
 * for a new path, and recorder events go to the caller's listeners.
 */
package com.cyrelix.lib.android.view;

import android.app.Activity;
import android.content.Context;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import com.cyrelix.lib.core.JMLog;
import com.cyrelix.lib.core.structure.util.JMDate;

public class JMRecorderViewN extends FrameLayout implements MediaRecorder.OnInfoListener, MediaRecorder.OnErrorListener
{
	public static final int ERROR_FailToInit	= 0x1000;		//Fail to init camera or recorder
	public static final int INFO_CAMERA_SURFACE_CREATED	= 0x0100;
/*
	    MEDIA_ERROR_UNKNOWN
	    MEDIA_ERROR_SERVER_DIED
	    MEDIA_INFO_UNKNOWN
	    MEDIA_INFO_VIDEO_TRACK_LAGGING
	    MEDIA_INFO_MAX_DURATION_REACHED
	    MEDIA_INFO_MAX_FILESIZE_REACHED
	    MEDIA_INFO_NO_MORE_FRAMES android.media.MediaRecorder.OnInfoListener
*/
	MediaRecorder mMediaRecorder = null;
    /**
     * Replaced each time createMediaRecorder runs; its surface callbacks prepare and release the
     * recorder held in mMediaRecorder.
     */
    Preview mSurfaceView = null;
    long mRecordStartTime = 0;
    long mRecordEndTime = 0;
    boolean mRecording = false;
    int mVideoWidth = 160;
    int mVideoHeight = 120;
    int mVideoFrameRate = 30;
    int mMaxDuration = 1*60*1000;	//millisecond
    String mSource = null;
    Activity mActivity = null;
    boolean mUseFrontCamera = false;
    int mCameraOrientation = 0;
    
    OnJMRecorderViewErrorListener mOnJMRecorderViewErrorListener = null;	//user should estimate this Listener
    MediaRecorder.OnInfoListener mOnInfoListener = null;
    MediaRecorder.OnErrorListener mOnErrorListener = null;

	public JMRecorderViewN( Activity activity, String out, boolean frontCamera)
    {
		super( activity);
		mActivity = activity;
        mSource = out;
		mUseFrontCamera = frontCamera;
    }

	public int getRecordDuration()
	{
		// Truncates to whole units of 1000, so a difference of 2999 gives 2. It is stale or
		// negative before the first stop().
		return (int) ((mRecordEndTime - mRecordStartTime) / 1000);
	}
	
	public boolean isRecording()
	{
		return mRecording;
	}

    public void setVideoSize( int width, int height)
    {
    	mVideoWidth = width;
    	mVideoHeight = height;
    }
    
    public void setVideoFrameRate( int fps)
    {
    	mVideoFrameRate = fps;
    }

    public void setMaxDuration( int seconds)
    {
    	// Stored in milliseconds: 90 becomes 90000. It applies only to recorders built after the
    	// call.
    	mMaxDuration = seconds*1000;
    }

	/**
	 * Must come before start(). The recorder is ready only after the new preview's surface is
	 * created, which needs this view to be attached and visible.
	 */
	public void prepare()
	{
		createMediaRecorder();
	}
	
	void createMediaRecorder()
    {
		// The preview of an earlier prepare() goes, so its surface no longer drives the recorder.
		if( mSurfaceView != null)
			removeView( mSurfaceView);
		// Sources must be set before setProfile, and setOutputFile before prepare(), or
		// MediaRecorder throws IllegalStateException.
		mMediaRecorder = new MediaRecorder();
		mMediaRecorder.setAudioSource( MediaRecorder.AudioSource.MIC);
		mMediaRecorder.setVideoSource( MediaRecorder.VideoSource.CAMERA);
		// The high-quality profile supplies format, codecs, bit rates and frame rate; only its
		// frame size is replaced with mVideoWidth by mVideoHeight.
		CamcorderProfile cProfile = CamcorderProfile.get( CamcorderProfile.QUALITY_HIGH);
		cProfile.videoFrameWidth = mVideoWidth;
		cProfile.videoFrameHeight = mVideoHeight;
		mMediaRecorder.setProfile( cProfile);
		mMediaRecorder.setMaxDuration( mMaxDuration);
		mMediaRecorder.setOutputFile( mSource);
		mMediaRecorder.setOnInfoListener( this);
		mMediaRecorder.setOnErrorListener( this);

	    // Preview does not keep the recorder argument; its callbacks read mMediaRecorder when the
	    // surface appears, which is the one just built.
	    mSurfaceView = new Preview( this.getContext(), mMediaRecorder);
		// Adding the child is what starts its surface lifecycle and thus the prepare() in
		// surfaceCreated.
		addView( mSurfaceView, new FrameLayout.LayoutParams( LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
    }

    public int getCameraOrientation()
    {
    	return mCameraOrientation;
    }

    // Preview surface; the recorder is prepared once the surface exists
    class Preview extends SurfaceView implements SurfaceHolder.Callback
    {
        SurfaceHolder mHolder;
        
        public Preview( Context context, MediaRecorder recorder)
        {
            super( context);
             
            mHolder = getHolder();
            mHolder.addCallback( this);
            // Push buffers is the surface type camera preview needs on older releases.
            mHolder.setType( SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }

		public Surface getSurface()
		{
			return mHolder.getSurface();
		}

        public void surfaceChanged( SurfaceHolder holder, int format, int width, int height){ }
         
        public void surfaceCreated( SurfaceHolder holder)
        {
    		JMLog.lib( "surfaceCreated " + mSource);
    		// A surface that comes back after surfaceDestroyed finds the recorder released; prepare()
    		// builds a new one.
    		if( mMediaRecorder == null)
    			return;

            // The preview display must be set before prepare(); this is why preparation waits for
            // the surface.
            mMediaRecorder.setPreviewDisplay( mHolder.getSurface());
             
            try
            {
                mMediaRecorder.prepare();
            }
            catch( Exception e)
            {
            	// A failed prepare releases the recorder, leaving mMediaRecorder null, and tells the
            	// error listener.
            	release();
            	// With no listener the failure is not raised; the only trace is mMediaRecorder
            	// being null, so a later start() fails.
            	if( mOnJMRecorderViewErrorListener != null)
            		mOnJMRecorderViewErrorListener.onJMRecorderViewError( ERROR_FailToInit);
            }
        }

        public void surfaceDestroyed( SurfaceHolder holder)
        {
            // Frees the recorder when the preview goes away; any recording is stopped first.
            release();
        }
    }
    
	public void release() 
	{
		JMLog.lib( "released");

		try
		{
			stop();
		}
		catch( RuntimeException e)
		{
			// stop() throws when nothing was recorded yet; the recorder is released all the same.
			JMLog.ex( e);
		}
		
		if( mMediaRecorder != null)
		{
			JMLog.lib( "MediaRecorder release");
			
			// Reset before release returns the recorder to its idle state.
			mMediaRecorder.reset();

			mMediaRecorder.release();
			mMediaRecorder = null;
		}
		
	}
 
	// Sizes the view to the video's aspect ratio within the given constraints
	@Override
	protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec)
	{
	    int widthMode = View.MeasureSpec.getMode( widthMeasureSpec);
        int widthSize = View.MeasureSpec.getSize( widthMeasureSpec);
        
        // Without an exact width, the video width is used, capped by AT_MOST.
        if( widthMode != MeasureSpec.EXACTLY)
        {
    		if( widthMode == MeasureSpec.AT_MOST)
    			widthSize = Math.min( mVideoWidth, widthSize);
    		else
    			widthSize = mVideoWidth;
        }
        
        
        int heightMode = View.MeasureSpec.getMode( heightMeasureSpec);
        int heightSize = View.MeasureSpec.getSize( heightMeasureSpec);
 
        int width = widthSize;
        int height  = heightSize;
        
        
        if( heightMode != MeasureSpec.EXACTLY)
        {
        	// The height follows the aspect ratio: with exact width 320 and video 160x120, the
        	// height is 120*320/160 = 240. If AT_MOST is smaller, the width shrinks in proportion
        	// and the height takes the cap.
        	height = ( int)(( float)mVideoHeight * ( float)widthSize / ( float)mVideoWidth);
    		
    		if( heightMode == MeasureSpec.AT_MOST && height > heightSize)
    		{
    			width = ( int)( ( float)width * ( float)heightSize / ( float)height);
    			height = heightSize;
    		}
    	}
        
		super.onMeasure( View.MeasureSpec.makeMeasureSpec( width, widthMode), View.MeasureSpec.makeMeasureSpec( height, heightMode));
		setMeasuredDimension( width, height);
		
    }
	public void start()
	{
		// Needs a recorder prepared by the preview's surfaceCreated; before that,
		// MediaRecorder.start throws IllegalStateException.
		if( mRecording == false)
		{
			mMediaRecorder.start();
			mRecording = true;
			mRecordStartTime = JMDate.getCurrentTime();
		}
	}
	
	public void stop()
	{
		if( mRecording)
		{
			// The flag is cleared first so that a throwing MediaRecorder.stop still leaves the
			// view stopped, which release() relies on.
			mRecording = false;
	        mMediaRecorder.stop();
			mRecordEndTime = JMDate.getCurrentTime();
		}
	}
	
	/**
	 * Stops and releases the current recorder, if any, then builds a new one for the new path with a new
	 * preview view. The new recorder is prepared once that surface is created.
	 */
	public void reset( String out) 
	{
		try
		{
			// release() tolerates a null recorder, so reset() works after a surface loss or failed
			// prepare.
			release();
			mSource = out;

			createMediaRecorder();
		}
		catch( Exception e)
		{
			e.printStackTrace();
			if( ( mOnJMRecorderViewErrorListener != null))
				mOnJMRecorderViewErrorListener.onJMRecorderViewError( ERROR_FailToInit);
			else
				throw new IllegalStateException( "ErrorListener Not Initialized ");
		}
	}
	
	/*
		MEDIA_ERROR_UNKNOWN
		MEDIA_ERROR_SERVER_DIED
		MEDIA_INFO_UNKNOWN
		MEDIA_INFO_VIDEO_TRACK_LAGGING
		MEDIA_INFO_MAX_DURATION_REACHED
		MEDIA_INFO_MAX_FILESIZE_REACHED
		MEDIA_INFO_NO_MORE_FRAMES android.media.MediaRecorder.OnInfoListener
	*/

	public interface OnJMRecorderViewErrorListener
	{
		public void onJMRecorderViewError( int errorCode);
	}
	
	public void setOnJMRecorderViewErrorListener( OnJMRecorderViewErrorListener listener)
	{
		mOnJMRecorderViewErrorListener = listener;
	}
	
	public void setOnInfoListener( MediaRecorder.OnInfoListener listener)
	{
		mOnInfoListener = listener;
	}
	
	@Override
	public void onInfo( MediaRecorder mr, int what, int extra)
	{
		// The view registers itself on each recorder it builds, so recorders built after reset()
		// still forward to these listeners.
		if( mOnInfoListener != null)
			mOnInfoListener.onInfo( mr, what, extra);
	}

	public void setOnErrorListener( MediaRecorder.OnErrorListener listener)
	{
		mOnErrorListener = listener;
	}
	
	@Override
	public void onError( MediaRecorder mr, int what, int extra) 
	{
		if( mOnErrorListener != null)
			mOnErrorListener.onError( mr, what, extra);
	}
}
