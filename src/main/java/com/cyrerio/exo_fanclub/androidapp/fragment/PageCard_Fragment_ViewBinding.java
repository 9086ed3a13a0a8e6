/*
 * Binds the views of a PageCard_Fragment layout into its fields and wires the X button to the
 * fragment's close handler; unbind undoes both. The constructor resolves six views as typed
 * lookups. It resolves the button view separately, because that view serves both as a field and as
 * a click source, and keeps it so the listener can be detached later. unbind clears every field
 * and the listener, and may run only once.
 */
package com.cyrerio.exo_fanclub.androidapp.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.cyrerio.exo_fanclub.androidapp.R;
import com.ssomai.android.scalablelayout.ScalableLayout;

// Butterknife Codes Here!
public class PageCard_Fragment_ViewBinding implements Unbinder {
    private PageCard_Fragment target;

    /**
     * The close button view, kept so unbind can detach its click listener.
     */
    private View view2131230739;

    @UiThread
    public PageCard_Fragment_ViewBinding(final PageCard_Fragment target, View source) {
        this.target = target;

        target.mSL_Card = Utils.findRequiredViewAsType(source, R.id.a_pagecard_sl_card, "field 'mSL_Card'", ScalableLayout.class);
        target.mTV_CardNo = Utils.findRequiredViewAsType(source, R.id.a_pagecard_tv_cardno, "field 'mTV_CardNo'", TextView.class);
        target.mTV_Center = Utils.findRequiredViewAsType(source, R.id.a_pagecard_tv_center, "field 'mTV_Center'", TextView.class);
        target.mTV_Barcode = Utils.findRequiredViewAsType(source, R.id.a_pagecard_tv_barcode, "field 'mTV_Barcode'", TextView.class);
        target.mIV_Barcode = Utils.findRequiredViewAsType(source, R.id.a_pagecard_iv_barcode, "field 'mIV_Barcode'", ImageView.class);
        target.mTV_BarCode_OnError = Utils.findRequiredViewAsType(source, R.id.a_pagecard_tv_barcode_error, "field 'mTV_BarCode_OnError'", TextView.class);
        // One lookup serves both the mSL_X field and the click listener. The description names
        // both, so an error for a missing id reports each use.
        View view = Utils.findRequiredView(source, R.id.a_pagecard_sl_btn_x, "field 'mSL_X' and method 'onCloseClick'");
        // castView throws if the found view is not a ScalableLayout.
        target.mSL_X = Utils.castView(view, R.id.a_pagecard_sl_btn_x, "field 'mSL_X'", ScalableLayout.class);
        view2131230739 = view;
        // DebouncingOnClickListener suppresses repeat clicks that arrive before the previous click
        // has been reset on the main thread, so one tap closes the page once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View pClickSource) {
                target.onCloseClick();
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        PageCard_Fragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mSL_Card = null;
        target.mTV_CardNo = null;
        target.mTV_Center = null;
        target.mTV_Barcode = null;
        target.mIV_Barcode = null;
        target.mTV_BarCode_OnError = null;
        target.mSL_X = null;

        // Detaching the listener drops the anonymous class's reference to the fragment, so the
        // view no longer keeps the fragment reachable.
        view2131230739.setOnClickListener(null);
        view2131230739 = null;
    }
}
