package com.ValraDex.Naghamat_islamia;

import android.content.Context;

import java.util.Arrays;

/**
 * Finds a screen's entry on the dashboard: its index in activity_000_classes, and the title of an
 * index (the app name for an index that names no entry), which share texts fall back to.
 */
public final class DashboardEntries {

    private DashboardEntries() {
    }

    /** The entry of the calling screen, or -1. */
    public static int resolve(Context context) {
        return indexOf(context, context.getClass().getName());
    }

    /** The entry of the named screen class, or -1. */
    public static int indexOf(Context context, String className) {
        return Arrays.asList(context.getResources().getStringArray(R.array.activity_000_classes)).indexOf(className);
    }

    public static String getName(Context context, int index) {
        String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
        return index >= 0 && index < titles.length ? titles[index] : context.getString(R.string.app_name);
    }
}
