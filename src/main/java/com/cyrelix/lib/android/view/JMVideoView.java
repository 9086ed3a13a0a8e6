/*
 * Plays a video from a path or a file descriptor inside a frame that stacks a SurfaceView under a
 * centred loading overlay. The first surface creation builds the MediaPlayer, registers its
 * callbacks, starts a polling thread and calls play(), which sets the source and prepares
 * asynchronously; onPrepared then seeks and starts playback. The polling thread and the player
 * callbacks share the position and buffering fields. Between them they decide when the overlay
 * shows, when position changes are reported, and when a stall is reported as an error. Measuring
 * keeps the video's aspect ratio inside the size the parent allows.
 */
package com.cyrelix.lib.android.view;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrelix.lib.core.JMLog;

import java.io.FileDescriptor;
import java.io.IOException;

@SuppressWarnings("ResultOfMethodCallIgnored")
public class JMVideoView
	extends FrameLayout
	implements Runnable, SurfaceHolder.Callback
{
	/**
	 * 버퍼링 Percent를 계산 중에 일정 percent에 계속 묶여 있는 경우에 대한 Error
	 */
	final public static int MEDIA_ERROR_FAILTOBUFFERING = 0x1000;

	/**
	 * 최대 3번까지 -38 에러가 발생시 이 코드 리턴
	 */
	final public static int MEDIA_ERROR_CANTPLAY = 0x2000;

	///////////////////////////////////////////////////////////////////////////////////////////
	//                      Variables ( Unsorted / package && default )
	// -----------------------------------------------------------------------------------------
	LinearLayout mLL_Progress = null;
	/**
	 * Optional animated indicator, null when the constructor got 0 as the resource id; its
	 * background must be an AnimationDrawable because showProgress and hideProgress cast it to
	 * one.
	 */
	ImageView mProgressView = null;
	int mProgressViewAnimResID = -1;
	TextView mTextView_Progress = null;

	SurfaceView mSurfaceView = null;
	MediaPlayer mMediaPlayer = null;

	/**
	 * Start at 100 by 100 so onMeasure uses a square ratio until onVideoSizeChanged reports real,
	 * non-zero dimensions.
	 */
	int mVideoWidth = 100;
	int mVideoHeight = 100;

	/**
	 * Last whole second the monitor has seen, -1 until then. onPrepared seeks back to it when it
	 * is above 0, so preparing again after setDataSource resumes near that second.
	 */
	int mCurPositionBySecond = -1;
	/**
	 * Buffering percent the monitor has accepted; while it is still -1, showProgress displays
	 * String_Initializing instead of the buffering text.
	 */
	int mCurBufferingPercent = -1;
	/**
	 * Consecutive 333 ms polls with an unchanged buffering percent; reset by each new second or
	 * new percent and compared against mMaxWaitForBuffering.
	 */
	int mRepeatedCountForBuffering = 0;

	/**
	 * Written by onBufferingUpdate on the player's callback thread and read by the monitor, which
	 * copies it into mCurBufferingPercent.
	 */
	int mNewBufferingPercent = -1;

	/**
	 * Used as a format string with the accepted percent as its only argument, so it needs one
	 * integer conversion such as %d.
	 */
	public String String_Buffering = "";
	public String String_Initializing = "";

	/**
	 * Set by play() and cleared on completion or on a buffering error the listener accepts; while
	 * it is false the monitor only sleeps.
	 */
	boolean mDoMonitoring = false;
	String mSource = null;
	FileDescriptor mSourceFD = null;
	long mSourceFDOffset = -1;
	long mSourceFDLength = -1;
	Activity mActivity = null;
	/**
	 * Counted in polls at three per second, so the default of 90 is about 30 seconds without
	 * buffering progress.
	 */
	private int mMaxWaitForBuffering = 30 * 3;
	/**
	 * Counts -38 errors from the player; only the third one is passed on to the listener.
	 */
	int m38ErrorCount = 0;
	boolean mReleased = false;
	/**
	 * Set by pause() and cleared by resume(); while it is set the monitor neither reports position
	 * nor counts a stall.
	 */
	boolean mIsPaused = false;
	// Counts show and hide requests, so a delayed show gives way to a hide that came after it.
	volatile int mProgressRequest = 0;

	///////////////////////////////////////////////////////////////////////////////////////////
	//                                    Interfaces
	// -----------------------------------------------------------------------------------------
	public interface OnJMVideoListener
	{
		/**
		 * Called from the monitor thread, not the UI thread, each time playback reaches a later
		 * whole second.
		 */
		void onPlayPositionChanged( MediaPlayer mp, int posBySecond );
		void onPlayCompleted( MediaPlayer mp );
		/**
		 * A true result for MEDIA_ERROR_FAILTOBUFFERING stops the player; for the third -38 error
		 * the result is handed back to the MediaPlayer as its own error result.
		 */
		boolean onError( MediaPlayer mp, int error );
	}

	OnJMVideoListener mOnJMVideoListener = null;

	///////////////////////////////////////////////////////////////////////////////////////////
	//                               Instance variables
	// -----------------------------------------------------------------------------------------
	Thread mThread_Monitor = null;

	///////////////////////////////////////////////////////////////////////////////////////////
	//                                      Constructors
	// -----------------------------------------------------------------------------------------
	public JMVideoView(Activity activity, int nProgressViewAnimResID)
	{
		super(activity);

		mActivity = activity;

		// No source is set here, so play() returns at once until setDataSource supplies a
		// descriptor.
		init( nProgressViewAnimResID );
	}

	////////////////////////////////////

	public JMVideoView(Activity activity, FileDescriptor fd)
	{
		this( activity, 0, fd );
	}

	////////////////////////////////////

	public JMVideoView(Activity activity, FileDescriptor fd, long nOffset, long nLength)
	{
		this( activity, 0, fd, nOffset, nLength );
	}

	////////////////////////////////////

	public JMVideoView(Activity activity, int nProgressViewAnimResID, FileDescriptor fd)
	{
		// Offset and length of -1 make play() read the whole descriptor.
		this( activity, nProgressViewAnimResID, fd, -1, -1 );
	}

	////////////////////////////////////

	public JMVideoView(Activity activity, int nProgressViewAnimResID, FileDescriptor fd, long nOffset, long nLength)
	{
		super(activity);

		mActivity = activity;

		mSourceFD = fd;
		mSourceFDOffset = nOffset;
		mSourceFDLength = nLength;

		init( nProgressViewAnimResID );
	}

	////////////////////////////////////

	public JMVideoView(Activity activity, String strMediaPath)
	{
		this( activity, 0, strMediaPath );
	}

	////////////////////////////////////

	public JMVideoView(Activity activity, int nProgressViewAnimResID, String strMediaPath)
	{
		super(activity);

		mActivity = activity;

		mSource = strMediaPath;

		init( nProgressViewAnimResID );
	}

	////////////////////////////////////

	public MediaPlayer getMediaPlayer()
	{
		// Null until the surface is first created, and null again after release().
		return mMediaPlayer;
	}

	////////////////////////////////////

	private void init( int nProgressViewAnimResID )
	{
		{
			// The overlay starts GONE; showProgress checks for GONE before it starts the animation
			// and shows the overlay.
			mLL_Progress = new LinearLayout( mActivity );
			mLL_Progress.setOrientation( LinearLayout.VERTICAL );
			mLL_Progress.setVisibility( View.GONE );
			mLL_Progress.setGravity(Gravity.CENTER);
		}

		// View Progress
		if ( nProgressViewAnimResID != 0 )
		{
			mProgressViewAnimResID = nProgressViewAnimResID;

			mProgressView = new ImageView( mActivity );
			mProgressView.setBackgroundDrawable( mActivity.getResources().getDrawable( nProgressViewAnimResID ) );
			mLL_Progress.addView( mProgressView, new FrameLayout.LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT ) );
		}

		// Text Progress
		{
			mTextView_Progress = new TextView( mActivity );
			mTextView_Progress.setGravity( Gravity.CENTER );
			mTextView_Progress.setTextColor( Color.WHITE );
			mLL_Progress.addView( mTextView_Progress );
		}

		{
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT );
			params.gravity = Gravity.CENTER;
			addView( mLL_Progress, params );

			// Requests the indicator at once; it appears 500 ms later unless hideProgress runs
			// first.
			showProgress();
		}

		mSurfaceView = new SurfaceView( mActivity );

		mSurfaceView.getHolder().setKeepScreenOn( true );
		mSurfaceView.getHolder().setType( SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS );
		// The player is built in surfaceCreated on this object, so nothing plays until the surface
		// exists.
		mSurfaceView.getHolder().addCallback( this );

		// Index 0 puts the surface under the overlay added above, so the indicator draws on top of
		// the video.
		addView( mSurfaceView, 0 );
	}

	////////////////////////////////////
	public void setMaxWaitForBuffering( int nCount )
	{
		// Converts seconds to monitor polls: 10 gives 30 polls of 333 ms, about 10 seconds.
		mMaxWaitForBuffering = nCount * 3;
	}

	///////////////////////////////////////////////////////////////////////////////////////////
	//                                     Implementations
	// -----------------------------------------------------------------------------------------
	// Runnable
	@Override
	public void run()
	{
		try
		{
			// The loop ends once release() nulls the player; the inner null checks cover that
			// happening partway through a pass.
			while ( mMediaPlayer != null )
			{
				if ( mDoMonitoring && !mIsPaused )
				{
					try
					{
						if ( mMediaPlayer == null )
							return;

						// Whole seconds, so 12750 ms gives 12. Only a larger value than before is
						// reported, so after a backward seek nothing is reported until playback
						// passes the old second.
						int nPos = mMediaPlayer.getCurrentPosition() / 1000;
						if ( mCurPositionBySecond < nPos )
						{
							mCurPositionBySecond = nPos;
							mRepeatedCountForBuffering = 0;
							if ( mOnJMVideoListener != null )
								mOnJMVideoListener.onPlayPositionChanged( mMediaPlayer, mCurPositionBySecond );
						}
					}
					catch ( IllegalStateException e )
					{
					}

					if ( mMediaPlayer == null )
						return;

					// An unchanged percent counts as a stalled poll even while the position moves,
					// although each new second above resets the count.
					if ( mCurBufferingPercent == mNewBufferingPercent )
					{
						mRepeatedCountForBuffering++;

						if ( mRepeatedCountForBuffering > mMaxWaitForBuffering )
						{
							if ( mOnJMVideoListener != null )
							{
								// Only a true answer stops the player; on false the count keeps
								// rising and the listener is asked again on every later poll.
								if ( mOnJMVideoListener.onError( mMediaPlayer, MEDIA_ERROR_FAILTOBUFFERING ) )
								{
									mDoMonitoring = false;
									mRepeatedCountForBuffering = 0;
									mMediaPlayer.stop();
								}
							}
						}
					}
					else
					{
						// Percent values above 100 are neither stored nor allowed to reset the
						// stall count.
						if ( ( mCurBufferingPercent > 100 ) || ( mNewBufferingPercent > 100 ) )
						{

						}
						else
						{
							mCurBufferingPercent = mNewBufferingPercent;
							mRepeatedCountForBuffering = 0;

							// Below 5 percent the overlay is shown with the current percent; at 5
							// or more it is hidden.
							if ( mNewBufferingPercent >= 5 )
								hideProgress();
							else
								showProgress();
						}
					}
				}

				try
				{
					// 333 ms gives the three polls per second that setMaxWaitForBuffering assumes.
					Thread.sleep( 333 );
				}
				catch ( InterruptedException e )
				{
				}
			}
		}
		catch ( Throwable ex )
		{
			// Any other failure ends the monitor thread after it is logged.
			JMLog.ex( ex );
		}
	}

	////////////////////////////////////

	// SurfaceHolder.Callback
	@Override
	public void surfaceCreated( SurfaceHolder holder )
	{
		JMLog.lib( "StarCall surfaceCreated" );

		// A surface created again after the first one reuses the existing player and only rebinds
		// the display.
		if ( mMediaPlayer != null )
		{
			mMediaPlayer.setDisplay( holder );
			return;
		}

		mMediaPlayer = new MediaPlayer();

		// One monitor thread per view; release() clears this reference.
		if ( mThread_Monitor == null )
		{
			mThread_Monitor = new Thread( this );
			mThread_Monitor.start();
		}

		mMediaPlayer.setDisplay( holder );
		mMediaPlayer.setScreenOnWhilePlaying( true );

		mMediaPlayer.setOnBufferingUpdateListener( new MediaPlayer.OnBufferingUpdateListener()
		{
			@Override
			public void onBufferingUpdate( MediaPlayer mp, int percent )
			{
				JMLog.lib( "onBufferingUpdate percent:" + percent );
				mNewBufferingPercent = percent;
			}
		} );

		mMediaPlayer.setOnCompletionListener( new MediaPlayer.OnCompletionListener()
		{
			@Override
			public void onCompletion( MediaPlayer mp )
			{
				// Completion is only believed near the end. For a 60500 ms clip the limit is 60 -
				// 2 = 58, so a completion at second 57 is ignored, and clips of 1000 ms or less
				// never report.
				if ( mp.getDuration() <= 1000 || mCurPositionBySecond < ( mp.getDuration() / 1000 ) - 2 ) // WORKAROUND: -2sec
					return;

				if ( mOnJMVideoListener != null )
				{
					mDoMonitoring = false;
					mOnJMVideoListener.onPlayCompleted( mMediaPlayer );
				}
			}
		} );

		mMediaPlayer.setOnErrorListener( new MediaPlayer.OnErrorListener()
		{
			@Override
			public boolean onError( MediaPlayer mp, int what, int extra )
			{
				if ( what == -38 )
				{

					m38ErrorCount++;
					// The equality means the listener hears only the third -38. Every other error
					// returns false, which lets the player go on to call its completion listener.
					if ( m38ErrorCount == 3 && mOnJMVideoListener != null )
						return mOnJMVideoListener.onError( mp, MEDIA_ERROR_CANTPLAY );
				}

				return false;
			}
		} );

		mMediaPlayer.setOnVideoSizeChangedListener( new MediaPlayer.OnVideoSizeChangedListener()
		{
			@Override
			public void onVideoSizeChanged( MediaPlayer mp, int width, int height )
			{
				JMLog.lib( "onVideoSizeChanged called ( " + width + ", " + height + " )" );

				// A zero width or height is logged and ignored, so the previous ratio is kept.
				if ( width != 0 && height != 0 )
				{
					mVideoWidth = width;
					mVideoHeight = height;

					// The new size only takes effect when onMeasure runs again, hence the layout
					// requests all the way to the root.
					forceLayout();
					getRootView().requestLayout();
					getRootView().forceLayout();
					getRootView().invalidate();

					getParent().requestLayout();
					invalidate();

				}
				else
					JMLog.e( "invalid video width(" + width + ") or height(" + height + ")" );
			}
		} );

		mMediaPlayer.setOnPreparedListener( new MediaPlayer.OnPreparedListener()
		{
			@Override
			public void onPrepared( MediaPlayer mediaplayer )
			{
				JMLog.lib( "onPrepared, Cur Position: " + mCurPositionBySecond );

				// The position is kept in seconds, so a stored 42 seeks to 42000 ms.
				if ( mCurPositionBySecond > 0 )
					mMediaPlayer.seekTo( mCurPositionBySecond * 1000 );

				hideProgress();
				mMediaPlayer.start();
			}
		} );

		mMediaPlayer.setOnInfoListener( new MediaPlayer.OnInfoListener()
		{
			@Override
			public boolean onInfo( MediaPlayer mp, int what, int extra )
			{
				JMLog.lib( "onInfo " + what + ", " + extra );
				return false;
			}
		} );

		mMediaPlayer.setAudioStreamType( AudioManager.STREAM_MUSIC );
		// Now that the player exists, starts the source given to a constructor or to an earlier
		// setDataSource.
		play();
	}

	////////////////////////////////////

	@Override
	public void surfaceChanged( SurfaceHolder holder, int format, int width, int height )
	{
		JMLog.lib( "StarCall surfaceChanged" );
	}

	////////////////////////////////////

	@Override
	public void surfaceDestroyed( SurfaceHolder holder )
	{
		// Only logs; the player stays alive and surfaceCreated rebinds it to the next surface.
		JMLog.lib( "StarCall surfaceDestroyed" );
	}

	///////////////////////////////////////////////////////////////////////////////////////////
	//                                        Public Methods
	// -----------------------------------------------------------------------------------------

	void showProgress()
	{
		// For example, this show takes 5, then a hide raises the counter to 6 within 500 ms, so
		// the delayed UI task sees 6 and does nothing.
		final int lRequest = ++mProgressRequest;
		new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					Thread.sleep( 500 ); // 로딩 인디케이터는 0.5초 딜레이 후에 붙음
				}
				catch ( InterruptedException e )
				{

				}

				mActivity.runOnUiThread( new Runnable()
				{
					@Override
					public void run()
					{
						if ( lRequest != mProgressRequest )
							return;
						// The animation is started and the overlay shown only on the first show;
						// later shows just refresh the text.
						if ( mLL_Progress.getVisibility() == View.GONE && mProgressView != null )
						{
							AnimationDrawable anim_drawable = (AnimationDrawable) mProgressView.getBackground();
							anim_drawable.setCallback( mProgressView );
							anim_drawable.setVisible( true, true );
							anim_drawable.start();

							mLL_Progress.setVisibility( View.VISIBLE );
						}

						if ( mCurBufferingPercent < 0 )
							mTextView_Progress.setText( String_Initializing );
						else
							mTextView_Progress.setText( String.format( String_Buffering, mCurBufferingPercent ) );
					}
				} );
			}
		}.start();
	}

	////////////////////////////////////

	void hideProgress()
	{
		// Cancels any show that is still waiting out its 500 ms delay.
		mProgressRequest++;
		mActivity.runOnUiThread( new Runnable()
		{
			@Override
			public void run()
			{
				// Without an animation view, showProgress never makes the overlay visible, so
				// there is nothing to hide.
				if ( mLL_Progress.getVisibility() == View.VISIBLE && mProgressView != null )
				{
					AnimationDrawable anim_drawable = (AnimationDrawable) mProgressView.getBackground();
					anim_drawable.stop();

					mLL_Progress.setVisibility( View.GONE );
				}
			}
		} );
	}

	////////////////////////////////////

	public void release()
	{
		if ( mReleased )
			return;

		JMLog.lib( "released" );

		// The interrupt wakes the monitor from its sleep, and it exits because the player is
		// nulled below.
		if ( mThread_Monitor != null )
		{
			mThread_Monitor.interrupt();
			mThread_Monitor = null;
		}

		if ( mMediaPlayer != null )
		{
			// stop() is called only while playing; reset() and release() follow in both cases.
			if ( mMediaPlayer.isPlaying() == true )
				mMediaPlayer.stop();

			mMediaPlayer.reset();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}

	////////////////////////////////////

	@Override
	protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec )
	{
		int nWidthMode = MeasureSpec.getMode( widthMeasureSpec );
		int nWidth = MeasureSpec.getSize( widthMeasureSpec );

		// When the parent does not fix the width, the video width is used, capped by any AT_MOST
		// limit.
		if ( nWidthMode != MeasureSpec.EXACTLY )
		{
			nWidth = mVideoWidth;
			if ( nWidthMode == MeasureSpec.AT_MOST )
				nWidth = Math.min( nWidth, MeasureSpec.getSize( widthMeasureSpec ) );
		}

		int nHeightMode = MeasureSpec.getMode( heightMeasureSpec );
		int nHeight = MeasureSpec.getSize( heightMeasureSpec );

		if ( nHeightMode != MeasureSpec.EXACTLY )
		{
			// Height follows the video ratio: a 1920x1080 video at width 1080 gives 1080*1080/1920
			// = 607.
			nHeight = (int) ( ( (float) mVideoHeight * (float)nWidth ) / ( (float)mVideoWidth ) );
			if ( nHeightMode == MeasureSpec.AT_MOST )
			{
				// If that passes an AT_MOST limit of 500, the width shrinks to 1080*500/607 = 889
				// and the height becomes 500.
				if ( nHeight > MeasureSpec.getSize( heightMeasureSpec ) )
				{
					nWidth = (int) ( ( (float) nWidth * (float) MeasureSpec.getSize( heightMeasureSpec ) ) / ( (float) nHeight ) );
					nHeight = MeasureSpec.getSize( heightMeasureSpec );
				}
			}
		}

		// Children are measured with the computed size, then setMeasuredDimension replaces
		// whatever size FrameLayout recorded.
		super.onMeasure( MeasureSpec.makeMeasureSpec( nWidth, nWidthMode ),
			MeasureSpec.makeMeasureSpec( nHeight, nHeightMode ) );

		setMeasuredDimension( nWidth, nHeight );
	}

	////////////////////////////////////

	@SuppressWarnings("unused")
	public void setDataSource( FileDescriptor fd )
	{
		mSourceFD = fd;

		// Without a player yet, the new source is picked up by the play() call in surfaceCreated.
		// A player that has had a source goes back to idle before it takes the new one.
		if ( mSurfaceView != null && mMediaPlayer != null )
		{
			mMediaPlayer.reset();
			play();
		}
	}

	////////////////////////////////////

	@SuppressWarnings("unused")
	public void play()
	{
		if ( mSourceFD == null && mSource == null )
			return;

		try
		{
			if ( mSourceFD != null )
			{
				// Offset and length are used only when both are positive; the -1 defaults, or an
				// offset of 0, read the whole descriptor.
				if ( mSourceFDOffset > 0 && mSourceFDLength > 0 )
					mMediaPlayer.setDataSource( mSourceFD, mSourceFDOffset, mSourceFDLength );
				else
					mMediaPlayer.setDataSource( mSourceFD );
			}
			else // Source: path or Uri
				mMediaPlayer.setDataSource( mSource );

			// Set before prepareAsync so the monitor watches buffering during preparation;
			// playback itself starts in onPrepared.
			mDoMonitoring = true;
			mReleased = false;

			mMediaPlayer.prepareAsync();
		}
		catch ( IllegalArgumentException e1 )
		{
			// Bad arguments and a wrong player state are only logged, and the listener is not
			// told.
			JMLog.ex( e1 );
		}
		catch ( IllegalStateException e1 )
		{
			JMLog.ex( e1 );
		}
		catch ( IOException e1 )
		{
			JMLog.ex( e1 );
			// A missing or unreadable source never plays, so the listener hears it at once.
			if ( mOnJMVideoListener != null )
				mOnJMVideoListener.onError( mMediaPlayer, MEDIA_ERROR_CANTPLAY );
		}
	}

	////////////////////////////////////

	public void pause()
	{
		JMLog.lib( "pause " + ( mSurfaceView != null ) + ", " + ( mMediaPlayer != null ) + ", " + !mIsPaused );

		if ( mSurfaceView != null && mMediaPlayer != null && !mIsPaused )
		{
			JMLog.lib( "pause" );
			// The flag blocks a second pause and makes the monitor skip its checks while paused.
			mMediaPlayer.pause();
			mIsPaused = true;
		}
	}

	////////////////////////////////////

	public void resume()
	{
		JMLog.lib( "resume " + ( mSurfaceView != null ) + ", " + ( mMediaPlayer != null ) + ", " + !mIsPaused );

		if ( mSurfaceView != null && mMediaPlayer != null && mIsPaused )
		{
			// Resumes only after a pause made through pause().
			mMediaPlayer.start();
			mIsPaused = false;
		}
	}

	////////////////////////////////////

	public void setOnJMVideoListener( OnJMVideoListener onJMVideoListener )
	{
		mOnJMVideoListener = onJMVideoListener;
		// Moving from -1 to 0 means the first position report comes at second 1 rather than 0, and
		// onPrepared does not seek.
		mCurPositionBySecond = 0;
	}
}
