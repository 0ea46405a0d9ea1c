package com.ValraDex.Naghamat_islamia;

import android.os.Environment;

/** The check that shared storage, where the audio cache directory lies, can be written. */
public class StorageUtils {
    public static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
