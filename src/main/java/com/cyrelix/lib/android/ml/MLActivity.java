/*
 * Hosts a stack of MLContent screens inside one FrameLayout root and shows only the top one.
 * onCreate builds the root, takes the first content from the intent extra or from a default class,
 * and pushes it. startContent pushes more contents, and back or onBackPressed pop them through
 * isFinishState_WithBack until one is left, at which point the activity itself finishes. Start,
 * resume, pause, key and menu events go to the top content only, while stop, destroy, refresh and
 * configuration changes go to every content on the stack. Starting another activity shows a
 * translucent dim dialog that onResume removes, and optional transitions are applied around
 * starting and finishing.
 */
package com.cyrelix.lib.android.ml;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.cyrelix.lib.android.JMProject_AndroidApp;
import com.cyrelix.lib.core.JMLog;
import com.cyrelix.lib.core.structure.util.JMVector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MLActivity extends FragmentActivity implements IMLContentContainer {

    /**
     * Key under which createIntent_Activity stores the content and onCreate reads it back with
     * getParcelableExtra.
     */
    public static final String INTENT_MLContent_MLContent = "INTENT_MLContent_MLContent";
    /**
     * The last element is the content on screen and the only one that gets the top-only callbacks.
     */
    protected JMVector<MLContent> mContentStack = new JMVector<MLContent>();
    private FrameLayout vRoot = null;

    /**
     * Set on the first destroyContents call, so contents are destroyed once although both finish
     * and onDestroy call it.
     */
    private boolean mIsDestroyed = false;

    public String toString() {
        return getClass().getSimpleName() + " ";
    }

    private static void log(String aLog) {
        JMLog.e("MLActivity] " + aLog);
    }

    public JMVector<MLContent> getContentStack() {
        return mContentStack;
    }

    /**
     * Null on an empty stack rather than the exception lastElement would throw.
     */
    public MLContent getMLContent() {
        if (mContentStack.size() <= 0)
            return null;
        return mContentStack.lastElement();
    }

    public FrameLayout getRoot() {
        return vRoot;
    }

    /**
     * Hides every child of the root, title bar included, then shows the top content's container at
     * full size and calls its onShow with direction Down and an empty attached list.
     */
    protected void refreshContent() {
        if (mContentStack.size() <= 0)
            return;

        for (int i = 0; i < vRoot.getChildCount(); i++) {
            View child = vRoot.getChildAt(i);
            child.setVisibility(View.GONE);
        }
        MLContent content = mContentStack.lastElement();

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);

        // A container that is already a child is raised and re-sized instead of added again, since
        // adding a view that already has a parent throws.
        if (vRoot.indexOfChild(content.getRootContainer()) >= 0) {
            content.getRootContainer().setLayoutParams(lp);
            vRoot.bringChildToFront(content.getRootContainer());
        } else {
            vRoot.addView(content.getRootContainer(), lp);
        }
        content.getRootContainer().setVisibility(View.VISIBLE);

        vRoot.invalidate();

        mContentStack.lastElement().onShow(MLContent.E_OnShowDirection.Down, new JMVector<String>());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content view is set, so these run before
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFormat(PixelFormat.RGBA_8888);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);
        super.onCreate(savedInstanceState);

        // Paired with detach in destroyContents.
        JMProject_AndroidApp.attach(this);

        vRoot = new FrameLayout(getMLActivity());
        setContentView(vRoot, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        try {
            Intent intent = getIntent();
            // With no extra, the first content is built by reflection: plain MLContent in pure
            // activity mode, otherwise the app's default class, which then needs an accessible
            // no-argument constructor.
            MLContent firstContent = intent.getParcelableExtra(INTENT_MLContent_MLContent);
            if (firstContent == null) {
                Class<?> defaultClass = ((isPureActivityMode()) ?
                        MLContent.class :
                        JMProject_AndroidApp.getApplication().getDefaultMLContentClass());
                firstContent = (MLContent) defaultClass.newInstance();
            }
            log("MLActivity onCreate: " + firstContent.getClass().getSimpleName());
            mContentStack.add(firstContent);
            MLContent.createContent(this, firstContent).startLoad();

            // Only makes the content visible; its on2Start and on3Resume come later from this
            // activity's onStart and onResume.
            refreshContent();

        } catch (Throwable e) {
            JMLog.ex(e);
            getMLActivity().finish();
            JMProject_AndroidApp.toast("비정상적인 오류가 발생하였습니다.");
        }
    }


    private void onKeyboardChanged(boolean aShow) {
        for (int i = 0; i < mContentStack.size(); i++) {
            mContentStack.get(i).onKeyboardChanged(aShow);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (mContentStack.size() > 0 && mContentStack.lastElement() != null)
            mContentStack.lastElement().on2Start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Removes the dim left by a startActivity call when the user comes back to this activity.
        showDim(false);
        if (mContentStack.size() > 0 && mContentStack.lastElement() != null)
            mContentStack.lastElement().on3Resume();
    }

    @Override
    protected void onPause() {
        log("onPause " + mContentStack.size());
        // The top content pauses before super.onPause, the reverse of onStart and onResume, where
        // super runs first.
        if (mContentStack.size() > 0 && mContentStack.lastElement() != null)
            mContentStack.lastElement().on7Pause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        log("onStop " + mContentStack.size());
        // Every content is stopped, not just the top one, because all of them stay in the stack.
        for (int i = 0; i < mContentStack.size(); i++) {
            mContentStack.get(i).on8Stop();
        }
        super.onStop();
    }

    /**
     * Destroys every content, drops all result listeners and detaches from the app; runs at most
     * once.
     */
    private void destroyContents() {
        if (mIsDestroyed)
            return;
        mIsDestroyed = true;
        for (int i = 0; i < mContentStack.size(); i++) {
            mContentStack.get(i).on9Destroy();
        }

        synchronized (mOnActivityResultListeners) {
            mOnActivityResultListeners.clear();
        }

        JMProject_AndroidApp.detach(this);
    }

    @Override
    protected void onDestroy() {
        log("onDestory " + mContentStack.size());
        // showDim(false) leaves the dim dialog up once finishing, so it is dismissed here.
        if (mViewDim != null) mViewDim.dismiss();
        destroyContents();
        super.onDestroy();
    }

    @Override
    public void overridePendingTransition(int enterAnim, int exitAnim) {
        super.overridePendingTransition(enterAnim, exitAnim);
        log("overridePendingTransition Intent " + enterAnim + ", " + exitAnim);

    }

    /**
     * Start transition state; the resource ids keep -1 until setStartActivityAnimation is called.
     */
    private boolean mSet_StartActivityAnimation = false;
    private int mStartActivityAnimation_Enter_ResId = -1;
    private int mStartActivityAnimation_Exit_ResId = -1;

    public void clearStartActivityAnimation() {
        log("clearStartActivityAnimation ");
        mSet_StartActivityAnimation = false;
    }

    /**
     * Besides storing the pair for later starts, applies it at once to the transition now pending.
     */
    public void setStartActivityAnimation(int enter_ResId, int exit_ResId) {
        log("setStartActivityAnimation " + enter_ResId + ", " + exit_ResId);
        mSet_StartActivityAnimation = true;
        mStartActivityAnimation_Enter_ResId = enter_ResId;
        mStartActivityAnimation_Exit_ResId = exit_ResId;

        overridePendingTransition(
                mStartActivityAnimation_Enter_ResId,
                mStartActivityAnimation_Exit_ResId);
    }

    /**
     * Finish transition state, applied by finish only while the flag is set.
     */
    private boolean mSet_FinishActivityAnimation = false;
    private int mFinishActivityAnimation_Enter_ResId = -1;
    private int mFinishActivityAnimation_Exit_ResId = -1;

    public void clearFinishActivityAnimation() {
        mSet_FinishActivityAnimation = false;
    }

    public void setFinishActivityAnimation(int enter_ResId, int exit_ResId) {
        mSet_FinishActivityAnimation = true;
        mFinishActivityAnimation_Enter_ResId = enter_ResId;
        mFinishActivityAnimation_Exit_ResId = exit_ResId;
    }

    private Dialog mViewDim = null;

    /**
     * With true, shows a full-screen borderless dialog over the activity; with false, dismisses it
     * and drops the reference so the next true builds a new one. Nothing happens while finishing,
     * and any error is logged, not thrown.
     */
    private void showDim(boolean aShowDim) {
        try {
            log("showDim 3");
            if (isFinishing())
                return;
            log("showDim 4");
            if (aShowDim) {
                // Repeated true calls do not stack dialogs: startActivity(MLContent) calls
                // showDim(true) and then startActivity(Intent) calls it again, and the second call
                // finds mViewDim set and does nothing.
                if (mViewDim == null) {
                    mViewDim = new Dialog(getMLActivity(), android.R.style.Theme_NoTitleBar);
                    mViewDim.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    mViewDim.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                    mViewDim.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
                    mViewDim.getWindow().setGravity(Gravity.FILL);

                    WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                    lp.copyFrom(mViewDim.getWindow().getAttributes());
                    lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                    lp.height = WindowManager.LayoutParams.MATCH_PARENT;
                    lp.gravity = Gravity.FILL;
                    mViewDim.getWindow().setAttributes(lp);

                    View view = new View(getMLActivity());
                    // Black with alpha 120 of 255, so about 47% of the screen behind shows
                    // through.
                    view.setBackgroundColor(Color.argb(120, 0, 0, 0));
                    mViewDim.setContentView(view, new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT));

                    if (!isFinishing()) {
                        mViewDim.show();
                    }
                }
            } else {
                if (mViewDim != null) {
                    if (!isFinishing()) {
                        mViewDim.dismiss();
                    }
                    mViewDim = null;
                }
            }
        } catch (Throwable t) {
            JMLog.e(t);
        }
    }

    @Override
    public void startActivity(Intent aIntent) {
        showDim(true);
        log("startActivity Intent " + aIntent + " "
                + mSet_StartActivityAnimation + ", "
                + mStartActivityAnimation_Enter_ResId
                + ", " + mStartActivityAnimation_Exit_ResId);
        // The stored transition is set both before and after the launch, so it is in effect
        // whichever way the platform picks it up.
        if (mSet_StartActivityAnimation) {
            overridePendingTransition(
                    mStartActivityAnimation_Enter_ResId,
                    mStartActivityAnimation_Exit_ResId);
            super.startActivity(aIntent);

            overridePendingTransition(
                    mStartActivityAnimation_Enter_ResId,
                    mStartActivityAnimation_Exit_ResId);
        } else {
            super.startActivity(aIntent);
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        showDim(true);
        // Unlike startActivity, the transition here is applied only after the launch.
        super.startActivityForResult(intent, requestCode);

        if (mSet_StartActivityAnimation) {
            overridePendingTransition(
                    mStartActivityAnimation_Enter_ResId,
                    mStartActivityAnimation_Exit_ResId);
        }
    }

    @Override
    public void startActivities(Intent[] intents) {
        showDim(true);
        super.startActivities(intents);

        if (mSet_StartActivityAnimation) {
            overridePendingTransition(
                    mStartActivityAnimation_Enter_ResId,
                    mStartActivityAnimation_Exit_ResId);
        }
    }

    /**
     * Targets the app's default activity class and carries the content as an extra, so the new
     * activity's onCreate makes it its first content.
     */
    public static Intent createIntent_Activity(Context aContext, MLContent aMLContent) {
        Intent intent = new Intent(aContext, JMProject_AndroidApp.getApplication().getDefaultActivityClass());
        intent.putExtra(INTENT_MLContent_MLContent, aMLContent);
        return intent;
    }

    public void startActivity(MLContent aMLContent) {
        showDim(true);
        startActivity(createIntent_Activity(getMLActivity(), aMLContent));
    }

    public void startActivityForResult(MLContent aMLContent, int aRequestCode) {
        showDim(true);
        startActivityForResult(createIntent_Activity(getMLActivity(), aMLContent), aRequestCode);
    }

    @Override
    public void finish() {
        // The finish transition is set right after super.finish, where the platform applies it.
        // destroyContents then runs the content destroy callbacks, and onDestroy later finds the flag
        // set.
        super.finish();
        if (mSet_FinishActivityAnimation)
            overridePendingTransition(
                    mFinishActivityAnimation_Enter_ResId,
                    mFinishActivityAnimation_Exit_ResId);

        destroyContents();
    }

    /**
     * The content is loaded, pushed, then started and resumed by hand, because this activity's own
     * onStart and onResume have already run and will not forward them.
     */
    @Override
    public void startContent(MLContent aMLContent) {
        try {
            MLContent content = MLContent.createContent(this, aMLContent);
            content.startLoad();
            mContentStack.add(content);
            content.on2Start();
            content.on3Resume();

            refreshContent();
        } catch (Throwable e) {
            JMLog.ex(e);
            getMLActivity().finish();
            JMProject_AndroidApp.toast("비정상적인 오류가 발생하였습니다.");
        }
    }

    /**
     * Runs the pause, stop and destroy callbacks in that order before popping; does nothing on an
     * empty stack.
     */
    private void removeLastContent() {
        if (mContentStack.size() <= 0)
            return;
        MLContent lastContent = mContentStack.get(mContentStack.size() - 1);
        lastContent.on7Pause();
        lastContent.on8Stop();
        lastContent.on9Destroy();
        mContentStack.remove(mContentStack.size() - 1);
    }

    /**
     * Returns true when the activity should close. Empty stack: true. Top content consumes back:
     * false. Stack of 3: the top is removed from the root unless it is a root content view,
     * popped, the new top is shown, and the result is false. Stack of 1: true, and nothing is
     * popped.
     */
    private boolean isFinishState_WithBack() {
        boolean bConsume = false;
        log("isFinishState_WithBack 1 " + mContentStack.size());
        if (mContentStack.size() <= 0)
            return true;

        log("isFinishState_WithBack 2 ");
        if (mContentStack.lastElement().onPressed_Back())
            return false;

        log("isFinishState_WithBack 3 :" + mContentStack.size());
        if (mContentStack.size() > 1) {
            if (mContentStack.size() > 0) {
                MLContent lastContent = mContentStack.lastElement();
                if (!lastContent.isRootContentView()) {
                    vRoot.removeView(lastContent.getRootContainer());
                }
            }
            removeLastContent();

            // After popping from a stack of two or more at least one content remains, so this
            // branch is the one taken.
            if (mContentStack.size() > 0) {
                refreshContent();
            } else {
                bConsume = true;
            }
        } else {
            log("isFinishState_WithBack 4 ");
            bConsume = true;
        }
        return bConsume;
    }

    @Override
    public void onBackPressed() {
        // A registered listener sees back first and, by returning true, stops both the content
        // stack and the platform from handling it.
        if (mOnMLPressedBackListener != null &&
                mOnMLPressedBackListener.onPressed_Back()) {
            return;
        }

        if (isFinishState_WithBack())
            super.onBackPressed();
    }

    private OnMLPressedBackListener mOnMLPressedBackListener = null;

    public void removeOnMLPressedBackListener() {
        mOnMLPressedBackListener = null;
    }

    public void setOnMLPressedBackListener(OnMLPressedBackListener aOnMLPressedBackListener) {
        mOnMLPressedBackListener = aOnMLPressedBackListener;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (mContentStack.size() > 0) {
            MLContent lastContent = mContentStack.lastElement();
            if (lastContent != null) {
                // The top content gets the key first; only keys it does not consume reach the
                // default handling.
                if (lastContent.onKeyDown(keyCode, event))
                    return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (mContentStack.size() <= 0) {
            return super.onPrepareOptionsMenu(menu);
        }

        // When the top content handles the menu key, super is skipped and true is returned.
        if (mContentStack.lastElement().onPressed_Menu()) {
            return true;
        } else {
            return super.onPrepareOptionsMenu(menu);
        }
    }

    @Override
    public void onRefreshContents(int aRefreshType, Object... aObjects) {
        for (MLContent child : mContentStack) {
            child.onRefreshContents(aRefreshType, aObjects);
        }
    }

    @Override
    public void back() {
        // Programmatic back: pops like the back key but calls finish directly when the stack
        // cannot pop further.
        if (isFinishState_WithBack()) {
            finish();
        }
    }


    @Override
    public MLActivity getMLActivity() {
        return this;
    }

    @Override
    public MLContent getParentMLContent() {
        // The activity is the outermost container, so there is no parent content.
        return null;
    }

    /**
     * Return true from onPressed_Back to consume the back key.
     */
    public interface OnMLPressedBackListener {
        public boolean onPressed_Back();
    }

    private View vTitleBar = null;

    @Override
    public void setTitleBar(MLTitleBar aTitleBar) {
        // Index 0 holds the title bar; the bar shown before is removed first.
        if (vTitleBar != null) {
            vRoot.removeView(vTitleBar);
        }
        // Passing null only removes the current bar.
        vTitleBar = (aTitleBar != null) ? aTitleBar.getView() : null;

        if (vTitleBar != null) {
            vTitleBar.setVisibility(View.VISIBLE);
            vRoot.addView(vTitleBar, 0, aTitleBar.getLayoutParams());
        }
    }

    @Override
    public boolean isShowing(MLContent aMLContent) {
        // Compares the top content by equals, so only the content on screen counts as showing.
        if (mContentStack.size() > 0)
            return mContentStack.lastElement().equals(aMLContent);
        return false;
    }

    @Override
    public void onShow(MLContent.E_OnShowDirection aIn_or_Out, JMVector<String> aAttachedObj) {
        // The title bar stays only when the caller lists the TitleBar key in the attached objects;
        // otherwise it is removed.
        if (aAttachedObj.indexOf(MLContent.ShowSettleKey_TitleBar) < 0) {
            setTitleBar(null);
        }
    }

    private GestureDetector mGestureDetector = null;

    public void setGestureDetector(GestureDetector aGestureDetector) {
        mGestureDetector = aGestureDetector;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Once a detector is set its result replaces the default touch handling entirely.
        if (mGestureDetector != null)
            return mGestureDetector.onTouchEvent(event);
        else
            return super.onTouchEvent(event);
    }

    /**
     * Subclasses return true to start with plain MLContent instead of the app's default content
     * class.
     */
    protected boolean isPureActivityMode() {
        return false;
    }

    @Override
    public void onChildContentDeployed(MLContent aMLContent) {
    }

    /**
     * A synchronized list, but each compound step below also locks it so the index lookup and
     * change happen together.
     */
    private List<PreferenceManager.OnActivityResultListener> mOnActivityResultListeners = Collections.synchronizedList(new JMVector<PreferenceManager.OnActivityResultListener>());

    public void addOnActivityResultListener(PreferenceManager.OnActivityResultListener aListener) {
        log("addOnActivityResultListener " + aListener);
        synchronized (mOnActivityResultListeners) {
            // Duplicates are skipped, checked by equals through indexOf.
            if (!(mOnActivityResultListeners.indexOf(aListener) >= 0))
                mOnActivityResultListeners.add(aListener);
        }
    }

    public void removeOnActivityResultListener(PreferenceManager.OnActivityResultListener aListener) {
        synchronized (mOnActivityResultListeners) {
            int index = mOnActivityResultListeners.indexOf(aListener);
            log("removeOnActivityResultListener " + aListener + ", ind:" + index);
            if (index >= 0)
                mOnActivityResultListeners.remove(index);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every listener is called for every result whatever its request code, and the boolean
        // each returns is ignored.
        synchronized (mOnActivityResultListeners) {
            // A copy is walked, so a listener may remove itself while it is called.
            for (PreferenceManager.OnActivityResultListener pListener : new ArrayList<PreferenceManager.OnActivityResultListener>(mOnActivityResultListeners)) {
                log("pListener " + pListener);
                pListener.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (mContentStack.size() > 0) {
            // Each content in the stack gets the new configuration, not only the top one.
            for (int i = 0; i < mContentStack.size(); i++) {
                mContentStack.get(i).onConfigurationChanged(newConfig);
            }
        }
    }
}
