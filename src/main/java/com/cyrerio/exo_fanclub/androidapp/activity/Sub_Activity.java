/*
 * Concrete Base_Activity that supplies the activity_sub layout hosting the passed fragment.
 */
package com.cyrerio.exo_fanclub.androidapp.activity;

import com.cyrerio.exo_fanclub.androidapp.R;

public class Sub_Activity extends Base_Activity {

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_sub;
    }

}
