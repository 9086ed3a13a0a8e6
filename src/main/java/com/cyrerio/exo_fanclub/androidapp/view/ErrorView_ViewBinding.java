/*
 * Binds an ErrorView to its layout: it finds the root frame and the two buttons in a source view,
 * stores the frame into the target's field and attaches click listeners that call the target's
 * onClickBack and onClickRefresh. ButterKnife.bind on an ErrorView reaches this class by its name.
 * unbind undoes all of it exactly once, clearing the field, detaching the listeners and dropping
 * the target; a second call throws instead of silently doing nothing.
 */
package com.cyrerio.exo_fanclub.androidapp.view;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.FrameLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.cyrerio.exo_fanclub.androidapp.R;

public class ErrorView_ViewBinding implements Unbinder
{
    private ErrorView target;

    private View viewBtnback;
    private View viewBtnrefresh;

    @UiThread
    public ErrorView_ViewBinding(ErrorView target)
    {
        // Uses the target as its own source view, matching ErrorView binding itself after
        // inflating into itself.
        this(target, target);
    }

    @UiThread
    public ErrorView_ViewBinding(final ErrorView target, View source)
    {
        this.target = target;

        // Fails with the quoted description if the id is missing or the view is not a FrameLayout.
        target.flrootview = Utils.findRequiredViewAsType(source, R.id.v_error_fl_root, "field 'flrootview'", FrameLayout.class);

        viewBtnback = Utils.findRequiredView(source, R.id.v_error_iv_btnback, "method 'onClickBack'");
        // The debouncing listener ignores further clicks until the main thread re-enables it, so a
        // quick double tap calls onClickBack only once.
        viewBtnback.setOnClickListener(
                new DebouncingOnClickListener()
                {
                    @Override
                    public void doClick(View view)
                    {
                        target.onClickBack();
                    }
                }
        );

        viewBtnrefresh = Utils.findRequiredView(source, R.id.v_error_iv_btnrefresh, "method 'onClickRefresh'");
        viewBtnrefresh.setOnClickListener(
                new DebouncingOnClickListener()
                {
                    @Override
                    public void doClick(View view)
                    {
                        target.onClickRefresh();
                    }
                }
        );
    }

    @Override
    @CallSuper
    public void unbind()
    {
        ErrorView target = this.target;
        // A null target marks bindings already cleared, so repeated unbind is reported rather than
        // ignored.
        if (target == null)
        {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        target.flrootview = null;

        // Removing the listener drops the anonymous listener that captures the target, so the
        // button no longer keeps the ErrorView reachable.
        viewBtnback.setOnClickListener(null);
        viewBtnback = null;

        viewBtnrefresh.setOnClickListener(null);
        viewBtnrefresh = null;
    }
}
