/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the intent action, and reports each outcome as a local broadcast. Each step records a
 * PlaylistStatus both in the volatile status field and in private SharedPreferences, so the static
 * readStatus and is-helpers can query progress from any context. A loaded or expanded playlist is
 * kept in the static currentPlaylist, which ACTION_EXPAND reads and ACTION_SAVE writes out, so
 * those actions need a prior load or setCurrentPlaylist. Cancel intents are intercepted on the
 * main thread and flag the loader and expander the worker is using.
 */
package com.ValraDex.Naghamat_islamia;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading, expanding, or saving playlists in a background thread.
 */
public class Podcast28126_PlaylistManager extends IntentService {
    /**
     * Prefix for every request and broadcast action; getActionPrefix exposes it so receivers can
     * match on it.
     */
    private static final String ACTION_BASE = "com.ValraDex.Naghamat_islamia.Podcast28126.PlaylistManager.";

    /**
     * Outgoing broadcast actions; ERROR and PLAYLIST_NOT_LOADED carry EXTRA_STATUS holding the
     * status name at the moment of sending.
     */
    private static final String ACTION_BROADCAST_BASE = ACTION_BASE + "broadcast.";
    static final String ACTION_BROADCAST_ERROR = ACTION_BROADCAST_BASE + "ERROR";
    static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_BASE + "PLAYLIST_LOADED";
    static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
    static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_BASE + "PLAYLIST_EXPANDED";
    static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_BASE + "PLAYLIST_SAVED";

    /**
     * LOAD, EXPAND and SAVE are handled in onHandleIntent; CANCEL is acted on in onStartCommand.
     */
    private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";

    public static final String EXTRA_FILENAME = "com.ValraDex.Naghamat_islamia.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_STATUS = "com.ValraDex.Naghamat_islamia.PlaylistManager.extra.STATUS";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.ValraDex.Naghamat_islamia.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.ValraDex.Naghamat_islamia.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.ValraDex.Naghamat_islamia.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ValraDex.Naghamat_islamia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ValraDex.Naghamat_islamia.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ValraDex.Naghamat_islamia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.ValraDex.Naghamat_islamia.PlaylistManager.extra.PLAYLIST_ID";

    private static final String PREFS_NAME = "com.ValraDex.Naghamat_islamia.Podcast28126.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    /**
     * Static, so the playlist outlives the service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcaster;
    /**
     * Volatile because onStartCommand and onDestroy write cancel state from the main thread while
     * onHandleIntent reads it on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Never reset once set, so later load and expand requests handled by the same instance also
     * report cancellation.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Podcast28126_PlaylistManager() {
        super("Podcast28126_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so the saved file is loaded
     * however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast28126_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads the playlist saved in the given file.
     *
     * @param savedFileName
     * @param maxAgeInMillis
     * @return the loaded playlist, or null if it is stale, missing, cancelled or could not be read
     */
    private Playlist loadPlaylist(String savedFileName, long maxAgeInMillis) {

        // Stored in the field rather than a local so a cancel arriving on the main thread can mark
        // this loader CANCELLED.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {

            try {
                // The clock is read before the header, so the age is measured from when the load
                // began.
                long startTime = System.currentTimeMillis();
                loader.readHeader(this, savedFileName);
                if (!loader.isCancelled()) {
                    if (!loader.hasFailed()) {
                        long playlistAgeInMillis = startTime - loader.timestamp;
                        // With maxAgeInMillis of DAY_IN_MILLIS (86,400,000) and a header timestamp
                        // 90,000,000 ms before startTime, the age exceeds the limit and STALE is
                        // returned; a timestamp later than startTime gives a negative age and is
                        // stale too, while any max age of 0 or less skips the check.
                        if ((maxAgeInMillis > 0) && ((playlistAgeInMillis < 0) || (playlistAgeInMillis > maxAgeInMillis))) {
                            setStatus(PlaylistStatus.STALE);
                            return null;
                        } else {
                            // readHeader must run first; load then reads the rest of the file
                            // using the same loader.
                            Playlist playlist = loader.load(this);
                            setStatus(PlaylistStatus.FRESH);
                            // AudioService is told before returning; currentPlaylist is only
                            // replaced later in onHandleIntent.
                            AudioService.onPlaylistLoaded(playlist);
                            return playlist;
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch must come
                // first to report NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // Reached when the load was stale, cancelled, failed or threw; the status is then
        // CANCELLED-free, so onHandleIntent checks the cancel flags itself.
        return null;
    }

    /**
     * Returns UNKNOWN when no status was ever stored; a stored value must be the name of a
     * PlaylistStatus constant for valueOf.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((preferences != null) && preferences.contains(STATUS_KEY)) {
            status = PlaylistStatus.valueOf(preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the persisted status, so it answers correctly even from a context other than this
     * service instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because onHandleIntent and the broadcast helpers all send through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader field holds the saving loader, so it is left alone and the save
        // can finish; a running or pending expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a worker busy with a long load
        // or expand sees the flags without waiting for this intent.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }

        // The cancel intent is still queued and later reaches onHandleIntent, where it does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Stored first so isLoadingOrExpanding reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without this extra the max age is one day.
                final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
                // loadPlaylist also returns null when cancelled, so cancellation is checked first
                // and wins over the not-loaded broadcast; an expander cancelled by an earlier
                // request also counts.
                if (cancelled || ((loader != null) && loader.isCancelled()) ||
                                 ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent success = new Intent();
                        success.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                        success.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist changes only on a successful load, so a failed load
                        // keeps the previous playlist.
                        currentPlaylist = playlist;
                        success.putExtra(EXTRA_FILENAME, filename);
                        success.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(success);
                    }
                } else {
                    Intent notLoaded = new Intent();
                    notLoaded.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status set by loadPlaylist, such as STALE, NOT_FOUND or ERROR_LOADING,
                    // lets receivers tell why nothing loaded.
                    notLoaded.putExtra(EXTRA_STATUS, status.name());
                    notLoaded.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(notLoaded);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist unpackedPlaylist = null;
                String expPlaylistId = "";
                // Copied into a local so a concurrent setCurrentPlaylist cannot change the
                // playlist midway through expansion.
                Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand != null) {
                    expPlaylistId = playlistToExpand.id;
                    // The ids default to 0 when absent; each must name a string array resource for
                    // getStringArray below.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String postExpandFileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename makes the first test true, so saving then depends on the
                    // boolean extra alone and savePlaylist reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(postExpandFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Only the instance flag is checked before building; a cancel during addTracks
                    // is caught after it.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else if (playlistToExpand != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions =
                                        resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                expander.author = playlistToExpand.author;
                                expander.imageUrl = playlistToExpand.imageUrl;
                                expander.description = playlistToExpand.description;
                                expander.detailActivityClassName = playlistToExpand.activityClassName;
                                expander.link = playlistToExpand.link;

                                // The four arrays are passed together to addTracks, and build
                                // produces the expanded playlist.
                                unpackedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Catches a cancel that arrived while tracks were being added, discarding any
                    // built playlist.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expPlaylistId);
                        return;
                    }
                    if (unpackedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The listener is passed the expanded playlist before currentPlaylist is
                        // replaced.
                        AudioService.onPlaylistExpanded(unpackedPlaylist);

                        if (unpackedPlaylist != null) {
                            Intent success = new Intent();
                            success.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                            success.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = unpackedPlaylist;
                            success.putExtra(EXTRA_PLAYLIST_ID, unpackedPlaylist.id);
                            broadcaster.sendBroadcast(success);
                        }
                        // Saving happens after the expanded broadcast, moving the status on to
                        // SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(unpackedPlaylist, postExpandFileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, expPlaylistId);
                    }
                    return;
                }
                // Reached only when there is no current playlist to expand, so no playlist id is
                // sent.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds; a null playlist or missing filename ends
                // in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Kept in the loader field, where onDestroy sees it and, because the status is SAVING,
        // does not cancel it.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field serves this instance's broadcasts; the preference serves readStatus.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        storeStatus(STATUS_KEY, status);
    }

    private void storeStatus(String key, PlaylistStatus statusValue) {
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, statusValue.name());
                // commit writes synchronously, so readStatus sees the new value as soon as
                // setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status field, so callers must call setStatus before this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent error = new Intent();
        error.setAction(ACTION_BROADCAST_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            error.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(error);
    }

    private void broadcastSaved(String filename) {
        Intent saved = new Intent();
        saved.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        saved.addCategory(Intent.CATEGORY_DEFAULT);
        saved.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(saved);
    }

    /**
     * Lets other components replace the playlist that expand and save operate on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public static String getActionPrefix() {
        return ACTION_BASE;
    }
}
