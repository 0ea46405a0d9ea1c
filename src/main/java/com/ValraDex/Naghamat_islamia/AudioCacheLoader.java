/*
 * An IntentService that handles each queued intent in turn on its worker thread: it parses a saved
 * cache file into an in-memory map and reports the outcome to listeners within the app through a
 * local broadcast. read is static so other services can reuse the same parsing without starting
 * this one.
 */
package com.ValraDex.Naghamat_islamia;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file FILENAME of the app's files dir into a new AudioCacheMap, registers it with
 * AudioCacheService.putCacheMap and answers LOADED, FILE_NOT_FOUND or ERROR, echoing FILENAME and
 * MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    static final String BROADCAST_PREFIX = "com.ValraDex.Naghamat_islamia.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Collects the whole file in 8 KB chunks before parsing, because the JSON parser needs the
     * complete text. Try-with-resources closes the stream even when a read fails, and a
     * FileNotFoundException from openFileInput reaches the caller unchanged.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(filename)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
        }
        // The new map takes its size limit from AudioCacheService.getCacheSize() and has no delete
        // callback. If the file holds more items than that limit, the oldest ones are evicted
        // while loading, and their files are deleted without any report.
        AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getCacheSize(), null);
        cacheMap.putJson(bytes.toString("UTF-8"));
        return cacheMap;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.ValraDex.Naghamat_islamia.extra.FILENAME");
        String result;
        try {
            AudioCacheService.putCacheMap(filename, read(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException e) {
            result = "ERROR";
        }
        // For example, a successful load sends the action BROADCAST_PREFIX + "LOADED". The default
        // category is added so that filters declaring it match.
        Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.ValraDex.Naghamat_islamia.extra.FILENAME", filename);
        // MERGE_AND_DELETE is not used here; it is only passed back, as false when the request
        // lacked it, so the receiver of the answer gets the request's flag.
        broadcast.putExtra("com.ValraDex.Naghamat_islamia.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.ValraDex.Naghamat_islamia.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
