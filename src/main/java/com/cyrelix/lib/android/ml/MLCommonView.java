/*
 * Wraps a View of type T for an MLContent, and setView tags the view with the wrapper so
 * getContainer can recover it from the view alone. The setters change the view only when the value
 * differs.
 */
package com.cyrelix.lib.android.ml;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;

import com.cyrelix.lib.android.R;

abstract public class MLCommonView<T extends View > {
    private MLContent mMLContent = null;
    public MLContent getMLContent() {
        return mMLContent;
    }

    public MLActivity getMLActivity() {
        return mMLContent.getMLActivity();
    }

    public MLCommonView(MLContent aMLContent) {
        mMLContent = aMLContent;
    }

    /**
     * Unchecked cast of the tag: null when untagged, and a mismatched type throws where the caller
     * assigns it.
     */
    public static <T extends MLCommonView<?>> T getContainer(View aRootView) {
        return (T)(aRootView.getTag(R.id.JMCommonView_TagKey));
    }

    private T mRoot;
    /**
     * Must run before the setters below, since they all act through getView.
     */
    protected void setView(T aView) {
        mRoot = aView;
        mRoot.setTag(R.id.JMCommonView_TagKey, this);
    }

    public T getView() {
        return mRoot;
    }

    @SuppressWarnings("deprecation")
    public void setBackgroundDrawable(Drawable d) {
        // setBackground exists only from API 16, so older versions fall back to
        // setBackgroundDrawable.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            getView().setBackgroundDrawable(d);
        } else {
            getView().setBackground(d);
        }
    }

    public void setEnabled(boolean aEnable) {
        if(getView().isEnabled() != aEnable)
            getView().setEnabled(aEnable);
    }

    public void setVisibility(int aVisible) {
        if(getView().getVisibility() != aVisible)
            getView().setVisibility(aVisible);
    }
}
