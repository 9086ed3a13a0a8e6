package com.cyrerio.exo_fanclub.androidapp.lib;

import com.cyrelix.lib.android.ml.MLActivity;

/**
 * The activity that hosts the older generation's screens (AndroidApp.getDefaultActivityClass).
 */
public class Activity_Default extends MLActivity
{
}
