/*
 * Runs on the IntentService worker thread. onHandleIntent reads the track, its playlist folder and
 * the ringtone type from the extras, and maps the type to a directory under the app's external
 * files. It then streams the track there through open and copy, inserts a MediaStore row flagged
 * for that type only, and sets that row as the system default. An IOException or RuntimeException
 * anywhere on that path leaves ERROR as the broadcast action.
 */
package com.ValraDex.Naghamat_islamia;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track into the shared sounds folder for its type and makes it the default ringtone,
 * notification sound or alarm. Broadcasts RINGTONE_SET, or ERROR, locally when done.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Every extra key and broadcast action is this prefix plus a suffix, so senders and receivers
     * must build exactly the same strings.
     */
    private static final String PREFIX = "com.ValraDex.Naghamat_islamia.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type extra falls back to the ringtone type.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Starts as ERROR and is switched only once the default has been set, so every earlier
        // failure reports ERROR.
        String action = PREFIX + "ERROR";
        try {
            // Alarm and notification each get their own directory; any other value, ringtone
            // included, uses the ringtones directory.
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            // The copy is named after the last path segment of the track's uri; for example, a uri
            // ending in /audio/a.mp3 is written as a.mp3 in that directory.
            File target = new File(getExternalFilesDir(directory), Uri.parse(item.uri).getLastPathSegment());
            copy(open(item, folder), target);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // Only the flag that matches the type is true; a type that is none of the three leaves
            // all three false, while the file still went to the ringtones directory.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            // insert can return null; then no default is changed and the action stays ERROR.
            Uri sound = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values);
            if (sound != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
                action = PREFIX + "RINGTONE_SET";
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        // Sent after the try in every case, so a listener always hears exactly one of the two
        // actions.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }

    /** A bundled track lies under the playlist's folder in the assets, a local one on disk, others at their URL. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // With folder "set1" and uri "a.mp3" this opens asset "set1/a.mp3"; a null or empty
            // folder opens the uri as it stands.
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        if (item.isLocalFile()) {
            return new FileInputStream(Uri.parse(item.uri).getPath());
        }
        return new URL(item.uri).openStream();
    }

    /**
     * Creates any missing parent directories, then copies in 8192-byte chunks until read returns
     * -1. FileOutputStream truncates an existing file first. The finally closes the input even
     * when a write throws, and try-with-resources closes the output.
     */
    private static void copy(InputStream in, File target) throws IOException {
        target.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
    }
}
