package com.ValraDex.Naghamat_islamia;

/**
 * A stream server's status line: online status, listener counts, bitrate and the song now played.
 * none() is the one result that stands for "no status", compared by identity.
 */
public class LoadResult {

    private static final LoadResult NONE = new LoadResult();

    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    String streamTitle = "";

    public static LoadResult none() {
        return NONE;
    }

    public String getStreamTitle() {
        return streamTitle;
    }
}
