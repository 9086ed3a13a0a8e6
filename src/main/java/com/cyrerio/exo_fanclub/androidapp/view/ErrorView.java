/*
 * Abstract frame that inflates the error layout into itself, binds its child views with
 * ButterKnife and forwards clicks on the back and refresh buttons to the subclass hooks onBack and
 * onRefresh. Showing and hiding switch the inflated root frame rather than this view itself, so
 * the ErrorView stays in its parent while its content appears or disappears.
 */
package com.cyrerio.exo_fanclub.androidapp.view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.cyrerio.exo_fanclub.androidapp.R;

public abstract class ErrorView extends FrameLayout
{
    @BindView(R.id.v_error_fl_root)
    FrameLayout flrootview;

    @OnClick(R.id.v_error_iv_btnback)
    public void onClickBack()
    {
        onBack();
    }

    @OnClick(R.id.v_error_iv_btnrefresh)
    public void onClickRefresh()
    {
        onRefresh();
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
    }

    public ErrorView(@NonNull Context context)
    {
        this(context, null);
    }

    public ErrorView(@NonNull Context context, @Nullable AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public ErrorView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        // Inflation must come before bind, because binding looks up the root frame and both
        // buttons by id and fails if they are absent.
        LayoutInflater.from(context).inflate(R.layout.view_error, this);
        // The returned Unbinder is discarded, so the bindings last as long as the view.
        ButterKnife.bind(this);
    }

    public abstract void onBack();

    public abstract void onRefresh();

    public void setVisible()
    {
        this.flrootview.setVisibility(VISIBLE);
    }

    public void setInvisible()
    {
        // GONE also frees the frame's layout space, unlike INVISIBLE.
        this.flrootview.setVisibility(GONE);
    }
}
