/*
 * An IntentService that writes a map registered by another service as JSON to the app's private
 * storage, then reports the result through a local broadcast. write and startForeground are static
 * so AudioCacheUpdater can use the same file format and notification. Intents are handled one at a
 * time on the worker thread.
 */
package com.ValraDex.Naghamat_islamia;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCacheMap) to that file of the
 * app's files dir and answers SAVED or ERROR with FILENAME. It is started with
 * startForegroundService, so it runs in the foreground.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The JSON is built under the map's lock before the file is opened. MODE_PRIVATE replaces the
     * file's previous contents rather than appending to them.
     */
    static void write(Context context, String filename, AudioCacheMap cacheMap) throws IOException, JSONException {
        String json = cacheMap.toJson();
        try (OutputStream out = context.openFileOutput(filename, MODE_PRIVATE)) {
            out.write(json.getBytes("UTF-8"));
        }
    }

    /** The foreground notification of the services that save cache files, on AudioCacheService's channel. */
    static void startForeground(Service service) {
        // Both services that save cache files post under the same notification id, so in one
        // process their notifications replace each other instead of stacking.
        service.startForeground(R.id.audio_cache_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setContentTitle(service.getString(R.string.status_saving_cache))
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs before the work is queued. A service started with startForegroundService must call
        // startForeground shortly after starting, or the system stops it.
        startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.ValraDex.Naghamat_islamia.extra.FILENAME");
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        // ERROR is the default. It covers both a filename with no registered map and a write that
        // threw.
        String result = "ERROR";
        if (cacheMap != null) {
            try {
                write(this, filename, cacheMap);
                result = "SAVED";
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }
        // The action is this service's prefix plus SAVED or ERROR; the default category lets
        // filters that declare it match.
        Intent broadcast = new Intent("com.ValraDex.Naghamat_islamia.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.ValraDex.Naghamat_islamia.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
