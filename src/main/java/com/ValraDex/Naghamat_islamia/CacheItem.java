package com.ValraDex.Naghamat_islamia;

import android.content.Context;

/** One audio url in the cache: its cached file's name, whether it is downloaded, its status and saved position. */
public class CacheItem {
    public enum Status {
        NONE(R.string.status_none),
        READY(R.string.status_ready),
        QUEUED(R.string.status_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.status_downloaded),
        CANCELLED(R.string.status_cancelled),
        ERROR(R.string.status_error),
        PLAYING(R.string.status_playing),
        STREAMING(R.string.status_streaming),
        PAUSED(R.string.status_paused),
        STOPPED(R.string.status_stopped);

        private final int textId;

        Status(int textId) {
            this.textId = textId;
        }

        public String getDisplayText(Context context) {
            return context.getString(textId);
        }
    }

    public String url;
    /** The file's name inside the cache directory. */
    public String fileName;
    public boolean downloaded;
    public Status status = Status.NONE;
    /** The saved playback position in milliseconds. */
    public int playbackPosition;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
