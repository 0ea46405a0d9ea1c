package com.ValraDex.Naghamat_islamia;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;

/** Reads the app bar layout that an activity's theme names. */
public class AppBarHelper {

    /** The theme of the named activity as its manifest entry sets it, or null when it has no entry. */
    public static Resources.Theme getActivityTheme(Context context, String className) {
        try {
            ActivityInfo info = context.getPackageManager().getActivityInfo(new ComponentName(context, className), 0);
            Resources.Theme theme = context.getResources().newTheme();
            theme.applyStyle(info.getThemeResource(), true);
            return theme;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** The layout resource that the attribute names in the theme, or 0. */
    public static int getAppBarLayoutStyle(Resources.Theme theme, int attr) {
        if (theme == null) {
            return 0;
        }
        TypedArray values = theme.obtainStyledAttributes(new int[]{attr});
        int layout = values.getResourceId(0, 0);
        values.recycle();
        return layout;
    }
}
