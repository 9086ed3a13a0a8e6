/*
 * Records camera video with sound to a caller-supplied file descriptor and shows the live preview
 * in a full-size child SurfaceView. When that surface is created, surfaceCreated opens a camera,
 * sets it up, unlocks it and calls createMediaRecorder, which configures and prepares a
 * MediaRecorder on the shared mCamera and the preview surface. The caller may call start() and
 * stop() only after that, and reset() swaps the output while keeping the camera. When the surface
 * is destroyed, release() stops recording and frees the recorder and then the camera. Recorder
 * info and error events are passed on to the listeners the caller sets.
 */
package com.cyrelix.lib.android.view;

import android.app.Activity;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Build;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import com.cyrelix.lib.core.JMLog;
import com.cyrelix.lib.core.structure.util.JMDate;

import java.io.FileDescriptor;
import java.io.IOException;

public class JMRecorderView extends FrameLayout implements SurfaceHolder.Callback, MediaRecorder.OnInfoListener, MediaRecorder.OnErrorListener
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
	private static final int Camera_Retry = 5;
	/**
	 * Opened in surfaceCreated and unlocked so the recorder can drive it; it is kept across
	 * reset() and freed only in release().
	 */
	Camera mCamera = null;
	MediaRecorder mMediaRecorder = null;
    SurfaceView mSurfaceView = null;
    /**
     * Set by start() and stop() from JMDate.getCurrentTime(); getRecordDuration() reads their
     * difference.
     */
    long mRecordStartTime = 0;
    long mRecordEndTime = 0;
    boolean mRecording = false;
    /**
     * Read when the camera and recorder are set up and by onMeasure, so changes made after the
     * surface exists apply only to the next recorder and the next layout pass.
     */
    int mVideoWidth = 160;
    int mVideoHeight = 120;
    int mVideoFrameRate = 30;
    int mMaxDuration = 1*60*1000;	//millisecond
    FileDescriptor mSource = null;
    Activity mActivity = null;
    boolean mUseFrontCamera = false;
    int mCameraOrientation = 0;
    
    /**
     * When this is null, each setup failure throws IllegalStateException to the caller instead of
     * reporting ERROR_FailToInit.
     */
    OnJMRecorderViewErrorListener mOnJMRecorderViewErrorListener = null;	//user should estimate this Listener
    MediaRecorder.OnInfoListener mOnInfoListener = null;
    MediaRecorder.OnErrorListener mOnErrorListener = null;

	public JMRecorderView( Activity activity, FileDescriptor out, boolean frontCamera)
    {
		super( activity);
		mActivity = activity;
        mSource = out;
		mUseFrontCamera = frontCamera;
   		// The preview is the only child and fills this view; its surface callbacks drive all setup
   		// and teardown.
   		mSurfaceView = new SurfaceView( activity);
    
		// Push buffers is the surface type that camera preview needs on older releases.
		mSurfaceView.getHolder().setType( SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		mSurfaceView.getHolder().addCallback( this);
		addView( mSurfaceView, new FrameLayout.LayoutParams( LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
    }

	public int getRecordDuration()
	{
		// Truncates to whole units of 1000: a difference of 2999 gives 2. Before the first stop()
		// the end time is 0 or from an earlier take, so the value is stale or negative.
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
    	// Stored in milliseconds for MediaRecorder.setMaxDuration: 90 seconds becomes 90000.
    	// Values above about 2147483 seconds overflow int.
    	mMaxDuration = seconds*1000;
    }

    public int getCameraOrientation()
    {
    	return mCameraOrientation;
    }

	@Override
	public void surfaceCreated( SurfaceHolder holder)
    {
		JMLog.lib( "surfaceCreated");

		try
		{
			// Before Gingerbread there is no camera enumeration, so the default camera is opened
			// and the front or back choice goes through a string parameter.
			if( Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD)
			{
				for( int i = 0; i < Camera_Retry; i++)
				{
					try
					{
						mCamera = Camera.open();
						// Forcing i to the limit ends the loop once open() succeeds.
						i = Camera_Retry;
					}
					catch( Throwable e)
					{
						//다른 Activity에서 Camera 를 사용하고 있을 때 Camera.open 실패함.
						JMLog.ex( e);
						
						// Only the last failed attempt reports ERROR_FailToInit or throws; earlier
						// failures just wait and retry.
						if( i + 1 >= Camera_Retry)
						{
							if( ( mOnJMRecorderViewErrorListener != null))
								mOnJMRecorderViewErrorListener.onJMRecorderViewError( ERROR_FailToInit);
							else
								throw new IllegalStateException( "ErrorListener Not Initialized ");
						}

						try
						{
							// Sleeps 500 ms on the calling thread between attempts, so five
							// failures take about 2.5 s.
							Thread.sleep( 500);
						}
						catch( InterruptedException e1)
						{

						}
					}
				}


				// On this path the orientation is fixed: 90 for the back camera and 0 for the
				// front.
				if( mUseFrontCamera == false)
					mCameraOrientation = 90;
				else
					mCameraOrientation = 0;

				Camera.Parameters params = mCamera.getParameters();
				int cameraID = mUseFrontCamera ? 2 : 1;

				params.set( "camera-id", cameraID);
				params.setPreviewSize( mVideoWidth, mVideoHeight);
				params.setFocusMode( Camera.Parameters.FOCUS_MODE_AUTO);

				mCamera.setParameters( params);
				// Unlocking releases the camera to other processes so MediaRecorder.setCamera can
				// use it.
				mCamera.unlock();
			}
			else
			{
			    int numberOfCameras = Camera.getNumberOfCameras();
			    Camera.CameraInfo cameraInfo = new Camera.CameraInfo();

				JMLog.lib( "Camera Test " + numberOfCameras);
			    // The first camera facing the wanted way is taken.
			    for( int i = 0; i < numberOfCameras && mCamera == null; i++)
			    {
			    	Camera.getCameraInfo( i, cameraInfo);
					JMLog.lib( "Camera Test " + i + ", " + mUseFrontCamera + ", " + cameraInfo.facing);

			    	if( mUseFrontCamera)
			    	{
			    		if( cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
				    	{
			    			mCameraOrientation = cameraInfo.orientation;
				    		mCamera = Camera.open( i);
							JMLog.lib( "Camera open front");
				    		Camera.Parameters params = mCamera.getParameters();

				    		// Takes the first supported preview size and frame rate, not
				    		// mVideoWidth/mVideoHeight.
				    		params.setPreviewSize( params.getSupportedPreviewSizes().get( 0).width, params.getSupportedPreviewSizes().get( 0).height);
				    		params.setPreviewFrameRate( params.getSupportedPreviewFrameRates().get( 0));
							params.setFocusMode( Camera.Parameters.FOCUS_MODE_AUTO);
				    		mCamera.setParameters( params);
				    		mCamera.unlock();
				    	}
			    	}
			    	else
			    	{
			    		if( cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
			    		{
			    			mCameraOrientation = cameraInfo.orientation;
			    			mCamera = Camera.open( i);
				    		Camera.Parameters params = mCamera.getParameters();

				    		JMLog.lib( "Camera open back " + params.getSupportedPictureSizes().get( 0).width + ", " + params.getSupportedPictureSizes().get( 0).height);
				    		
				    		params.setPreviewSize( params.getSupportedPreviewSizes().get( 0).width, params.getSupportedPreviewSizes().get( 0).height);
				    		params.setPreviewFrameRate( params.getSupportedPreviewFrameRates().get( 0));
				    		params.setFocusMode( Camera.Parameters.FOCUS_MODE_AUTO);
				    		mCamera.setParameters( params);
				    		mCamera.unlock();
			    		}
			    	}
		    	}	    	
			}
			
			// The info event is sent with INFO_CAMERA_SURFACE_CREATED and extra 0 once the
			// recorder is built; callers can treat it as the signal that start() is allowed.
			if( mCamera != null)
			{
				createMediaRecorder();

				if( mOnInfoListener != null)
					mOnInfoListener.onInfo( mMediaRecorder, INFO_CAMERA_SURFACE_CREATED, 0);
			}
		}
		catch( Exception e)
		{
			JMLog.ex( e);

			if( ( mOnJMRecorderViewErrorListener != null))
				mOnJMRecorderViewErrorListener.onJMRecorderViewError( ERROR_FailToInit);
			else
				throw new IllegalStateException( "ErrorListener Not Initialized ");
		}
    }
 
	/**
	 * MediaRecorder requires this order: camera, sources, then format and encoders (or a profile),
	 * then limits, outputs and prepare(). Calling them out of order throws IllegalStateException.
	 */
	private void createMediaRecorder() throws IllegalStateException, IOException
    {
		mMediaRecorder = new MediaRecorder();
		mMediaRecorder.setCamera( mCamera);
		
		mMediaRecorder.setAudioSource( MediaRecorder.AudioSource.MIC);
		mMediaRecorder.setVideoSource( MediaRecorder.VideoSource.CAMERA);

		// Before Froyo there is no CamcorderProfile, so default encoders are used with the
		// configured frame rate and size.
		if( Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO)
		{
			mMediaRecorder.setOutputFormat( MediaRecorder.OutputFormat.DEFAULT);
			mMediaRecorder.setAudioEncoder( MediaRecorder.AudioEncoder.DEFAULT);
			mMediaRecorder.setVideoEncoder( MediaRecorder.VideoEncoder.DEFAULT);
			mMediaRecorder.setVideoFrameRate( mVideoFrameRate);
			mMediaRecorder.setVideoSize( mVideoWidth, mVideoHeight);
		}
		else
		{
			// The low-quality profile supplies format, codecs and bit rates; only the frame size
			// is replaced with mVideoWidth by mVideoHeight.
			CamcorderProfile cProfile = CamcorderProfile.get( CamcorderProfile.QUALITY_LOW);
			
			// Only on the device whose model string matches exactly is the audio codec forced to
			// AAC.
			if( Build.MODEL.compareTo( "SHW-M100S") == 0)
				cProfile.audioCodec = MediaRecorder.AudioEncoder.AAC;

			cProfile.videoFrameWidth = mVideoWidth;
			cProfile.videoFrameHeight = mVideoHeight;

			mMediaRecorder.setProfile( cProfile);
		}
		
		
		mMediaRecorder.setMaxDuration( mMaxDuration);
		
		mMediaRecorder.setPreviewDisplay( mSurfaceView.getHolder().getSurface());
		mMediaRecorder.setOutputFile( mSource);
		
		// Registering this view means events from every recorder it builds, including those from
		// reset(), go to the current listeners.
		mMediaRecorder.setOnErrorListener( this);
		mMediaRecorder.setOnInfoListener( this);

		JMLog.lib( "Log Source Path " + mSource);
		
		// prepare() gets up to five tries, 500 ms apart, with the same last-try rule as the camera
		// open loop.
		for( int i = 0; i < Camera_Retry; i++)
		{
			try
			{
				mMediaRecorder.prepare();
				i = Camera_Retry;
			}
			catch( Exception e)
			{
				JMLog.ex( e);

				if( i + 1 >= Camera_Retry)
				{
					if( ( mOnJMRecorderViewErrorListener != null))
						mOnJMRecorderViewErrorListener.onJMRecorderViewError( ERROR_FailToInit);
					else
						throw new IllegalStateException( "ErrorListener Not Initialized ");
				}

				try
				{
					Thread.sleep( 500);
				}
				catch( InterruptedException e1)
				{

				}
			}
		}
    }
    
	@Override
	public void surfaceChanged( SurfaceHolder holder, int format, int w, int h)
	{
		JMLog.lib( "StarCall surfaceChanged");
	}
    
	@Override
	public void surfaceDestroyed( SurfaceHolder holder) 
	{
		JMLog.lib( "StarCall surfaceDestroyed");
		// Losing the surface stops any recording and frees recorder and camera; a new surface runs
		// surfaceCreated again and opens everything afresh.
		release();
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
			// stop() throws when nothing was recorded yet; recorder and camera are released all
			// the same.
			JMLog.ex( e);
		}
		
		if( mMediaRecorder != null)
		{
			JMLog.lib( "MediaRecorder release");
			
			// The recorder is reset before release, and it is freed before the camera so it lets
			// go of the camera first.
			mMediaRecorder.reset();

			mMediaRecorder.release();
			mMediaRecorder = null;
		}
		
		if( mCamera != null)
		{
			JMLog.lib( "Camera release");

			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}
 
	// Sizes the view to the video's aspect ratio within the given constraints
	@Override
	protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec)
	{
	    int widthMode = View.MeasureSpec.getMode( widthMeasureSpec);
        int widthSize = View.MeasureSpec.getSize( widthMeasureSpec);
        
        // Without an exact width, the video width is used, capped by AT_MOST: video 160x120 with
        // AT_MOST 480 gives 160.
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
        	// The height follows the aspect ratio from the chosen width: 120*160/160 = 120. If
        	// AT_MOST 100 caps it, the width shrinks to 160*100/120 = 133 and the height becomes
        	// 100.
        	height = ( int)(( float)mVideoHeight * ( float)widthSize / ( float)mVideoWidth);
    		
    		if( heightMode == MeasureSpec.AT_MOST && height > heightSize)
    		{
    			width = ( int)( ( float)width * ( float)heightSize / ( float)height);
    			height = heightSize;
    		}
    	}
        
		// The computed sizes are passed down so the child preview is measured to them;
		// setMeasuredDimension then fixes this view's own size.
		super.onMeasure( View.MeasureSpec.makeMeasureSpec( width, widthMode), View.MeasureSpec.makeMeasureSpec( height, heightMode));
		setMeasuredDimension( width, height);
		
    }
	public void start()
	{
		// Needs a prepared recorder from surfaceCreated or reset(); calling it earlier fails on a
		// null mMediaRecorder.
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
			// The flag is cleared before stop() so that, if MediaRecorder.stop throws, the view
			// still counts as stopped and release() goes on.
			mRecording = false;
	        mMediaRecorder.stop();
			mRecordEndTime = JMDate.getCurrentTime();
		}
	}
	
	/**
	 * Stops and releases the recorder and builds a new one writing to out; the camera stays open and is
	 * reused. Failures go to the error listener, or throw when none is set.
	 */
	public void reset( FileDescriptor out) 
	{
		try
		{
			stop();
			// The camera stays open and unlocked; createMediaRecorder attaches the same mCamera
			// and surface to the new recorder.
			mMediaRecorder.release();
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
		// Forwards both recorder events and the view's own INFO_CAMERA_SURFACE_CREATED to the
		// caller's listener.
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
