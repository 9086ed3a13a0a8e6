/*
 * Base class for activities that each host one fragment delivered through the starting intent.
 * onCreate shows the subclass's layout and binds views, then reads the fragment from the intent's
 * extras bundle. It applies the splash flag or the landscape card settings, makes the fragment the
 * back-press handler, and adds it to the root container. The start helpers pack a fragment into
 * that same bundle layout, and the fade variants wrap starting and finishing in fade animations.
 * Back presses go first to the fragment, then to the fragment back stack, then to the default
 * behaviour.
 */
package com.cyrerio.exo_fanclub.androidapp.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.Window;
import android.view.WindowManager;

import butterknife.ButterKnife;

import com.cyrerio.exo_fanclub.androidapp.R;
import com.cyrerio.exo_fanclub.androidapp.fragment.Base_Fragment;
import com.cyrerio.exo_fanclub.androidapp.lib.Tool_App;
import com.cyrerio.smmlib.android.SMM_Tool_App;
import com.cyrerio.smmlib.core.SMMLog;

import java.util.Vector;

public abstract class Base_Activity extends FragmentActivity {
    public interface BackPress {
        public boolean onBackPressed();
    }

    private BackPress mBackPress;
    /**
     * Bundle key under which the fragment is stored inside the extras bundle, shared by the start
     * helpers, Splash_Activity and onCreate.
     */
    public static String FRAGMENT_INTENT_TAG = "dssfd1b1124n45fgbzqafds1g23df1gdsfsa2bkunddsf10";

    protected void log(String pLog) {
        SMMLog.e(getClass().getSimpleName() + "] " + pLog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        log("onCreate");

        // Window features must be requested before any content is set, so this comes ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);

        setContentView(getLayoutResourceId());

        ButterKnife.bind(this);

        if (savedInstanceState != null) {
            log("onCreate savedInstanceState not null");

            // A recreated instance closes at once instead of rebuilding, so a restored activity
            // never adds its fragment a second time.
            finish();
            return;
        }

        Tool_App.attach(this);

        // 멀티액티비티를 출력하기 위한 쏘스.
        Vector<Activity> activityList = SMM_Tool_App.getAttachedActivity();
        for (int i = 0; i < activityList.size(); i++) {
            log("onCreate ActivityList:" + activityList.size() + " activity:" + activityList.get(i).getClass().getName());
        }

        if (getIntent() != null) {
            // Every intent that starts a subclass needs an extras bundle; if it is missing, bundle
            // is null and the getParcelable call throws.
            Bundle bundle = getIntent().getBundleExtra("extras");

            Base_Fragment fragment;
            fragment = bundle.getParcelable(FRAGMENT_INTENT_TAG);

            if (fragment != null) {
                log("onCreate fragment:" + fragment.getClass().getName());

                if (bundle.getBoolean("isSplash", false)) {
                    log("isSplash:" + bundle.getBoolean("isSplash", false));
                    Bundle data = new Bundle();
                    data.putBoolean("isSplash", bundle.getBoolean("isSplash", false));

                    // Replaces the fragment's arguments with a new bundle that carries only the
                    // splash flag.
                    fragment.setArguments(data);
                }

                // Portrait is the default, so only a launch from startPageCardActivity takes this
                // branch. The card data then becomes the fragment's arguments, replacing any
                // splash arguments set above.
                if (bundle.getInt("orientation", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    fragment.setArguments((Bundle) bundle.getParcelable("cardData"));
                }
                // Base_Fragment is a BackPress, so the hosted fragment gets the first chance to
                // handle back presses.
                setBackPressForFragment(fragment);
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

                // The fragment is added without a back-stack entry, so onBackPressed does not pop
                // it.
                transaction.add(R.id.a_sub_fl_root, fragment);
                transaction.commit();
            }
        }
    }

    protected abstract int getLayoutResourceId();

    public void startActivityWithFragment(Class<? extends Base_Activity> activity, Base_Fragment fragment) {
        // The intent is built on the application context and carries FLAG_ACTIVITY_NEW_TASK. The
        // fragment goes through the bundle as a Parcelable.
        Intent intent = new Intent(getApplicationContext(), activity).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Bundle extras = new Bundle();
        extras.putParcelable(FRAGMENT_INTENT_TAG, fragment);
        intent.putExtra("extras", extras);
        startActivity(intent);
    }

    public void startActivityWithFadeFragment(Class<? extends Base_Activity> activity, Base_Fragment fragment) {
        Intent intent = new Intent(getApplicationContext(), activity).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Bundle extras = new Bundle();
        extras.putParcelable(FRAGMENT_INTENT_TAG, fragment);
        intent.putExtra("extras", extras);

        startActivityWithFade(intent);
    }

    //카드 페이지처럼 주의 해야할 것이 있다면 사용할것.
    public void startPageCardActivity(Class<? extends Base_Activity> activity, Base_Fragment fragment, Bundle cardData) {
        Intent intent = new Intent(getApplicationContext(), activity).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Bundle extras = new Bundle();
        extras.putParcelable(FRAGMENT_INTENT_TAG, fragment);
        // These two extras make the target's onCreate switch to landscape and fullscreen, and use
        // cardData as the fragment's arguments.
        extras.putInt("orientation", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        extras.putBundle("cardData", cardData);

        intent.putExtra("extras", extras);

        startActivityWithFade(intent);
    }

    public void finishWithOrientation() {
        super.finish();
        // The portrait request comes after finish.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    public void startActivityWithFade(Intent pIntent) {
        // Android applies the transition set right after startActivity or finish, so the call
        // after the start is the one that takes effect for the new activity.
        overridePendingTransition(R.anim.fade_in, R.anim.stay);
        super.startActivity(pIntent);
        overridePendingTransition(R.anim.fade_in, R.anim.stay);
    }

    public void finishWithFade() {
        overridePendingTransition(R.anim.stay, R.anim.fade_out);
        super.finish();
        overridePendingTransition(R.anim.stay, R.anim.fade_out);
    }

    public void startSuperActivity(Intent intent) {
        // Calls the superclass start directly, skipping any subclass override of startActivity.
        super.startActivity(intent);
    }

    public void setBackPressForFragment(BackPress backPress) {
        mBackPress = backPress;
    }

    @Override
    public void onBackPressed() {
        // The handler returns true when it has consumed the press, and then nothing else runs.
        if (mBackPress != null && mBackPress.onBackPressed() == true)
            return;

        // Pops a fragment back-stack entry if there is one; otherwise the default behaviour
        // finishes the activity.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else
            super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Removes this activity from SMM_Tool_App after the superclass teardown.
        SMM_Tool_App.detach(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        log("onActivityResult " + requestCode + " " + resultCode + " " + intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
}
