package com.ValraDex.Naghamat_islamia;

import android.app.Activity;
import android.content.Intent;

/** Starts an activity by its class name; a name that starts with a dot is in the app's package. */
public class ActivityNavigator {
    public static void navigate(Activity activity, String className) {
        if (className.startsWith(".")) {
            className = activity.getPackageName() + className;
        }
        activity.startActivity(new Intent().setClassName(activity, className));
    }
}
