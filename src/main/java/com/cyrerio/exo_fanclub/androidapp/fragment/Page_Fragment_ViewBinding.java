/*
 * Binds a fragment's views and click handlers from an inflated layout, and later releases them.
 * The constructor looks up each required view by id and stores it in a field of the target
 * fragment. It also gives the close, back, refresh and forward containers debouncing click
 * listeners that call the fragment's matching handler methods, and keeps its own reference to each
 * of those four views. unbind nulls every bound field and removes the four listeners. It may run
 * only once per binding; a second call throws.
 */
package com.cyrerio.exo_fanclub.androidapp.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.github.ksoichiro.android.observablescrollview.ObservableWebView;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.cyrerio.exo_fanclub.androidapp.R;

public class Page_Fragment_ViewBinding implements Unbinder {
  /**
   * Non-null from construction until unbind; unbind uses null here as the marker that bindings
   * were already cleared.
   */
  private Page_Fragment target;

  /**
   * The four clickable views are held here so unbind can still detach their listeners after the
   * fragment's own fields have been nulled.
   */
  private View closeViewRef;
  private View backwardViewRef;
  private View refreshViewRef;
  private View forwardViewRef;

  @UiThread
  public Page_Fragment_ViewBinding(final Page_Fragment target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if the id is absent from source or the view is not a
    // FrameLayout; the quoted text is what the error message names.
    target.fl_root = Utils.findRequiredViewAsType(source, R.id.a_page_fl_root, "field 'fl_root'", FrameLayout.class);
    View view;
    // The view is looked up once and then cast, because the same instance is needed both for the
    // typed field and for the listener.
    view = Utils.findRequiredView(source, R.id.a_page_ll_close, "field 'btn_close' and method 'onCloseClicked'");
    target.btn_close = Utils.castView(view, R.id.a_page_ll_close, "field 'btn_close'", LinearLayout.class);
    closeViewRef = view;
    // DebouncingOnClickListener drops repeated clicks that arrive before the first one is
    // processed, so onCloseClicked is not run twice by a quick double tap.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onCloseClicked();
      }
    });
    target.mFL_WebView = Utils.findRequiredViewAsType(source, R.id.a_page_fl_webview, "field 'mFL_WebView'", FrameLayout.class);
    target.mWebView = Utils.findRequiredViewAsType(source, R.id.a_page_webview, "field 'mWebView'", ObservableWebView.class);
    target.mFooter = Utils.findRequiredViewAsType(source, R.id.a_page_rl_footer, "field 'mFooter'", RelativeLayout.class);
    view = Utils.findRequiredView(source, R.id.a_page_ll_back, "field 'btn_backward' and method 'onFooterBackClicked'");
    target.btn_backward = Utils.castView(view, R.id.a_page_ll_back, "field 'btn_backward'", LinearLayout.class);
    backwardViewRef = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onFooterBackClicked();
      }
    });
    target.iv_back = Utils.findRequiredViewAsType(source, R.id.a_page_iv_back, "field 'iv_back'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.a_page_ll_refresh, "field 'btn_refresh' and method 'onFooterRefreshClicked'");
    target.btn_refresh = Utils.castView(view, R.id.a_page_ll_refresh, "field 'btn_refresh'", LinearLayout.class);
    refreshViewRef = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onFooterRefreshClicked();
      }
    });
    target.iv_refresh = Utils.findRequiredViewAsType(source, R.id.a_page_iv_refresh, "field 'iv_refresh'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.a_page_ll_right, "field 'btn_forward' and method 'onFooterForwardClicked'");
    target.btn_forward = Utils.castView(view, R.id.a_page_ll_right, "field 'btn_forward'", LinearLayout.class);
    forwardViewRef = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onFooterForwardClicked();
      }
    });
    target.iv_forward = Utils.findRequiredViewAsType(source, R.id.a_page_iv_right, "field 'iv_forward'", ImageView.class);
    target.progressWheel = Utils.findRequiredViewAsType(source, R.id.a_page_progresswheel, "field 'progressWheel'", ProgressWheel.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    Page_Fragment target = this.target;
    // A repeated unbind fails loudly instead of calling setOnClickListener on views it has already
    // released.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The binding's target is cleared before the fields, so any later unbind call hits the guard
    // above.
    this.target = null;

    target.fl_root = null;
    target.btn_close = null;
    target.mFL_WebView = null;
    target.mWebView = null;
    target.mFooter = null;
    target.btn_backward = null;
    target.iv_back = null;
    target.btn_refresh = null;
    target.iv_refresh = null;
    target.btn_forward = null;
    target.iv_forward = null;
    target.progressWheel = null;

    // The listeners are removed through the saved references, because target.btn_close and the
    // others were nulled above.
    closeViewRef.setOnClickListener(null);
    closeViewRef = null;
    backwardViewRef.setOnClickListener(null);
    backwardViewRef = null;
    refreshViewRef.setOnClickListener(null);
    refreshViewRef = null;
    forwardViewRef.setOnClickListener(null);
    forwardViewRef = null;
  }
}
