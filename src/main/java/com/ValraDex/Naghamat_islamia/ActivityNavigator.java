package com.ValraDex.Naghamat_islamia;

import android.app.Activity;
import android.content.Intent;

/** Starts an activity of this app by its full class name. */
public class ActivityNavigator {
    public static void navigate(Activity activity, String className) {
        activity.startActivity(new Intent().setClassName(activity, className));
    }
}
