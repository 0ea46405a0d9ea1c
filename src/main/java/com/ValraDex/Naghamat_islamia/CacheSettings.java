package com.ValraDex.Naghamat_islamia;

/** The audio cache's settings: downloads are cached, and queued downloads resume when a list opens. */
public class CacheSettings {
    public static boolean isCacheEnabled() {
        return true;
    }

    public static boolean isAutoDownloadEnabled() {
        return true;
    }
}
