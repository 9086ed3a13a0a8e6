/*
 * Base class for the app's fragments. A subclass inflates its layout with setRoot and then calls
 * this onCreateView, which binds the annotated views to that root and runs initLayout;
 * onDestroyView releases the bindings. Being abstract and Parcelable, every subclass is written to
 * a Parcel by reflection. writeToParcel stores the concrete class and then selected field values,
 * and CREATOR rebuilds that class and reads the values back in the same order.
 */
package com.cyrerio.exo_fanclub.androidapp.fragment;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.cyrerio.exo_fanclub.androidapp.activity.Base_Activity;
import com.cyrerio.smmlib.core.SMMLog;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public abstract class Base_Fragment extends Fragment implements Parcelable, Base_Activity.BackPress {
    protected View mRoot;
    private Unbinder mUnbinder;

    /**
     * Logs at error level, prefixed with the concrete class name; subclasses may override the
     * level.
     */
    protected void log(String log) {
        SMMLog.e(this.getClass().getSimpleName() + "] " + log);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        try {
            // mRoot must already hold the layout from setRoot. Binding happens before initLayout
            // so the @BindView fields it uses are filled. A throwable from either step is only
            // logged, and mRoot is still returned.
            mUnbinder = ButterKnife.bind(this, mRoot);

            initLayout();
        } catch (Throwable e) {
            SMMLog.e(e);
        }

        return mRoot;
    }

    protected abstract void initLayout();

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Stays null when binding threw in onCreateView, so the unbind is skipped.
        if (mUnbinder != null) {
            mUnbinder.unbind();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        log("onStop  ");
    }

    @Override
    public void onStart() {
        super.onStart();

        log("onStart");
    }

    /**
     * Inflates without attaching to the container, which is the form onCreateView is expected to
     * return.
     */
    protected void setRoot(int resId, LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mRoot = inflater.inflate(resId, container, false);
    }

    public Base_Activity getBase_Activity() {
        // Returns null when the host is not a Base_Activity, and callers then get nothing to call
        // on.
        FragmentActivity activity = getActivity();
        if (activity instanceof Base_Activity) {
            return (Base_Activity) activity;
        } else {
            return null;
        }
    }


    // Restores the subclass by reflection; only plain instance fields whose names start with "a" are carried.
    @SuppressWarnings("unchecked")
    public static final Parcelable.Creator<Base_Fragment> CREATOR = new Parcelable.Creator<Base_Fragment>() {
        @Override
        public Base_Fragment createFromParcel(Parcel parcel) {
            // The class value is the first thing writeToParcel writes, so it is read first.
            Class<? extends Base_Fragment> fragmentClass = (Class<? extends Base_Fragment>) parcel.readValue(null);

            try {
                // getConstructor only finds a public no-argument constructor, so each subclass
                // needs one.
                Constructor<? extends Base_Fragment> constructor = fragmentClass.getConstructor();
                constructor.setAccessible(true);
                Base_Fragment fragment = constructor.newInstance();

                // Only fields declared by the concrete class are restored, none inherited from
                // Base_Fragment. Values are read in the declared-field order that writeToParcel
                // walked.
                for (Field field : fragment.getClass().getDeclaredFields()) {
                    field.setAccessible(true);

                    // This filter must stay identical to the one in writeToParcel, or values land
                    // in the wrong fields. For MainWebview_Fragment, aUrl is the only field it
                    // selects.
                    if (!Modifier.isFinal(field.getModifiers())
                            && !Modifier.isStatic(field.getModifiers())
                            && !Modifier.isAbstract(field.getModifiers())
                            && !Modifier.isInterface(field.getModifiers())
                            && !Modifier.isStrict(field.getModifiers())
                            && !Modifier.isSynchronized(field.getModifiers())
                            && !Modifier.isTransient(field.getModifiers())
                            && !Modifier.isVolatile(field.getModifiers())
                            && field.getName().startsWith("a")) {

                        field.set(fragment, parcel.readValue(null));
                    }
                }
                return fragment;
            } catch (Exception e) {
                // Any reflection failure, such as a missing constructor, surfaces as an
                // IllegalArgumentException.
                throw new IllegalArgumentException(e);
            }
        }

        @Override
        public Base_Fragment[] newArray(int size) {
            return new Base_Fragment[size];
        }
    };


    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Written first so CREATOR knows which subclass to instantiate.
        parcel.writeValue(getClass());

        log("writeToParcel() called with: parcel = [" + parcel + "], i = [" + i + "]");

        for (Field field : getClass().getDeclaredFields()) {
            field.setAccessible(true);

            try {
                // Same selection as in CREATOR: a non-static, non-final, non-transient,
                // non-volatile field whose name starts with "a".
                if (!Modifier.isFinal(field.getModifiers())
                        && !Modifier.isStatic(field.getModifiers())
                        && !Modifier.isAbstract(field.getModifiers())
                        && !Modifier.isInterface(field.getModifiers())
                        && !Modifier.isStrict(field.getModifiers())
                        && !Modifier.isSynchronized(field.getModifiers())
                        && !Modifier.isTransient(field.getModifiers())
                        && !Modifier.isVolatile(field.getModifiers())
                        && field.getName().startsWith("a")) {

                    log("createFromParcel: name:" + field.getName());
                    parcel.writeValue(field.get(this));
                }
            } catch (Exception e) {

            }
        }
    }

    @Override
    public int describeContents() {
        // 0 means the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public boolean onBackPressed() {
        // By default the press is not handled here; subclasses return true when they consume it.
        return false;
    }
}
