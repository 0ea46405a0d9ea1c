package com.ValraDex.Naghamat_islamia;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/** Reads the tags of an audio file off the main thread; the callback gets null when none could be read. */
abstract class TrackInfoTask<S> extends AsyncTask<S, Void, TrackInfo> implements InfoTaskHandle {

    private final TrackInfoCallback callback;

    TrackInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    /** Points the retriever at the file. */
    abstract void setDataSource(MediaMetadataRetriever retriever, S source) throws IOException;

    @SafeVarargs
    @Override
    protected final TrackInfo doInBackground(S... sources) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            setDataSource(retriever, sources[0]);
            return TrackInfo.read(retriever);
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        callback.onTrackInfo(trackInfo);
    }
}
