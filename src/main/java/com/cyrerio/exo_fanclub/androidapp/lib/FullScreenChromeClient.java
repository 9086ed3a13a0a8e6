/*
 * Shows web content's fullscreen view over the whole activity and puts the activity back
 * afterwards. onShowCustomView wraps the supplied view in a black holder added to the window's
 * decor view. It saves the current requested orientation, forces landscape, and sets the
 * fullscreen and keep-screen-on flags. onHideCustomView removes the holder, clears those flags and
 * restores the saved orientation. mCustomView is non-null exactly while a fullscreen view is
 * showing, and getCustomView exposes it so callers can check that state.
 */
package com.cyrerio.exo_fanclub.androidapp.lib;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

public class FullScreenChromeClient extends WebChromeClient {

  private Activity mActivity;

  private View mCustomView;
  private CustomViewCallback mCustomViewCallback;
  private int mOriginalOrientation;
  private FullscreenHolder mFullscreenContainer;

  public FullScreenChromeClient(Activity activity) {
    mActivity = activity;
  }

  @Override
  public void onShowCustomView(View view, CustomViewCallback callback) {

    // Only one fullscreen view at a time: a second request while one is showing is answered by
    // telling its callback it was hidden at once.
    if (mCustomView != null) {
      callback.onCustomViewHidden();
      return;
    }

    // Saved before landscape is forced so onHideCustomView can restore it.
    mOriginalOrientation = mActivity.getRequestedOrientation();

    FrameLayout decor = (FrameLayout) mActivity.getWindow().getDecorView();
    mFullscreenContainer = new FullscreenHolder(mActivity);
    mFullscreenContainer.addView(view, FrameLayout.LayoutParams.MATCH_PARENT);
    decor.addView(mFullscreenContainer, FrameLayout.LayoutParams.MATCH_PARENT);
    mCustomView = view;
    mCustomViewCallback = callback;
    mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

    WindowManager.LayoutParams attrs = mActivity.getWindow().getAttributes();
    attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
    attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
    mActivity.getWindow().setAttributes(attrs);
  }

  @Override
  public void onHideCustomView() {

    // A hide without a matching show does nothing.
    if (mCustomView == null)
      return;

    FrameLayout decor = (FrameLayout) mActivity.getWindow().getDecorView();

    decor.removeView(mFullscreenContainer);
    mFullscreenContainer = null;
    mCustomView = null;
    mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    mActivity.setRequestedOrientation(mOriginalOrientation);

    // The stored callback is told about the hide only on versions below KitKat.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
      mCustomViewCallback.onCustomViewHidden();
    }
  }

  public View getCustomView() {
    return mCustomView;
  }

  static class FullscreenHolder extends FrameLayout {

    public FullscreenHolder(Context context) {
      super(context);
      setBackgroundColor(context.getResources().getColor(android.R.color.black));
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
      // Consumes every touch so that nothing behind the fullscreen view receives it.
      return true;
    }
  }
}
