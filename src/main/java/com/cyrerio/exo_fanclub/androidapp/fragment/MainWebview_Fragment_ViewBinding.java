/*
 * Binds the views of a MainWebview_Fragment layout into that fragment's fields, and later clears
 * them. The constructor looks up five views by id in the given root and assigns them. unbind nulls
 * the same fields so the fragment stops holding the destroyed views. Binding must happen before
 * the fragment touches those fields, and unbind may run only once.
 */
package com.cyrerio.exo_fanclub.androidapp.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.pnikosis.materialishprogress.ProgressWheel;
import com.cyrerio.exo_fanclub.androidapp.R;

// Butterknife Codes Here!
public class MainWebview_Fragment_ViewBinding implements Unbinder {
    /**
     * Fragment whose fields are filled. unbind sets this to null, which is what marks the binding
     * as cleared.
     */
    private MainWebview_Fragment target;

    @UiThread
    public MainWebview_Fragment_ViewBinding(MainWebview_Fragment target, View source) {
        this.target = target;

        // Each lookup throws an exception naming the field if source lacks the id or the view has
        // another type. A layout missing any of these ids therefore fails at bind time rather than
        // later with a null.
        target.splashLayout = Utils.findRequiredViewAsType(source, R.id.a_splash_framelayout, "field 'splashLayout'", FrameLayout.class);
        target.splashProgressBar = Utils.findRequiredViewAsType(source, R.id.a_splash_progressbar, "field 'splashProgressBar'", ProgressBar.class);
        target.webview_root = Utils.findRequiredViewAsType(source, R.id.a_webview_root, "field 'webview_root'", FrameLayout.class);
        target.mWebView = Utils.findRequiredViewAsType(source, R.id.webview, "field 'mWebView'", WebView.class);
        target.mProgress = Utils.findRequiredViewAsType(source, R.id.webview_progress_wheel, "field 'mProgress'", ProgressWheel.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        MainWebview_Fragment target = this.target;
        // A second unbind finds target already null and throws instead of doing nothing.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.splashLayout = null;
        target.splashProgressBar = null;
        target.webview_root = null;
        target.mWebView = null;
        target.mProgress = null;
    }
}
