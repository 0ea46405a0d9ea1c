/*
 * Drives one MediaPlayer through the Stopped, Preparing, Playing and Paused states. Start commands
 * choose a track, startTrack resets the player and prepares it asynchronously, and onPrepared
 * either starts playback or holds it paused. Every state change goes through setState, which
 * copies the state onto the playlist and the cached item, starts or stops the once-a-second
 * position broadcasts, and refreshes the notification. The service binds AudioCacheService to find
 * downloaded files, and it replays a PLAY whose playlist it lacks once that list's manager reports
 * it loaded.
 */
package com.ValraDex.Naghamat_islamia;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the playlist it holds with a MediaPlayer. The podcast screens hand it their playlist
 * (setPlaylist), start it with the PLAY/PAUSE/STOP/NEXT/PREVIOUS actions and follow its local
 * broadcasts. A remote item streams from its url unless its file is in the audio cache. The
 * playlist managers hand it loaded lists through the static hooks.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from prepareAsync until onPrepared or an error; only Playing keeps the
     * position updater running.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.ValraDex.Naghamat_islamia.";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    /**
     * Broadcasts are sent only through LocalBroadcastManager, each with CATEGORY_DEFAULT added by
     * newBroadcast.
     */
    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    private static final String EXTRA = PREFIX + "extra.";
    private static final String CHANNEL_ID = "audio_playback";
    /**
     * Interval between POSITION_CHANGED broadcasts while a track plays.
     */
    private static final int POSITION_INTERVAL_MS = 1000;

    /** The list a playlist manager last loaded, kept for the service to pick up; an expansion drops it. */
    static volatile Playlist managedPlaylist;

    /** Which kind of screen owns the playlist; the podcast screens use 2. */
    public int playerType;
    /**
     * Stays -1 until a first track starts. play and startTrack keep it equal to the playlist's
     * cursor, and moveTo compares against it so it does not restart the same index.
     */
    public int currentTrackIndex = -1;
    public PlaybackState state = PlaybackState.Stopped;

    private Playlist playlist;
    private boolean active;
    private MediaPlayer player;
    private AudioItem playingItem;
    /**
     * True only between onPrepared and the next reset. It guards every direct use of the player's
     * position, duration and seek.
     */
    private boolean prepared;
    /**
     * Set by PAUSE while preparing, so that onPrepared holds the track paused instead of starting
     * it.
     */
    private boolean pauseWhenPrepared;
    /**
     * Set in startTrack: false for a cached file, otherwise true for remote items. It decides
     * between the STREAMING and PLAYING cache status.
     */
    private boolean streaming;
    /**
     * A seek in ms waiting for onPrepared. Values of 0 or less are not applied there.
     */
    private int pendingSeek = -1;
    private String title;
    /**
     * The latest PLAY waiting for its playlist. A second request overwrites it, so only the newest
     * one is replayed.
     */
    private Intent pendingPlay;
    private BroadcastReceiver playlistLoadedReceiver;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private LocalBroadcastManager broadcastManager;
    /**
     * Bound to the main looper, so the position updater runs on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            broadcastPosition();
            // Reposts itself. setState removes it on every state change and posts it again only
            // for Playing, so a single chain runs while a track plays.
            handler.postDelayed(this, POSITION_INTERVAL_MS);
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // cacheService stays null until this runs, so tracks started before the binding
            // completes play from their url.
            if (binder instanceof AudioServiceBinder) {
                cacheService = (AudioCacheService) ((AudioServiceBinder) binder).serviceRef.get();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    /**
     * Static hooks let a playlist manager hand over a list without binding; because the field is
     * volatile, the main thread sees the write.
     */
    static void onPlaylistLoaded(Playlist playlist) {
        managedPlaylist = playlist;
    }

    /** Gets the expanded list, which a later PLAY for it then plays. */
    static void onPlaylistExpanded(Playlist playlist) {
        managedPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // The result of bindService is kept so that onDestroy unbinds only a binding that was
        // actually made.
        cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        // Notification channels exist only from Android O on; on older versions NotificationCompat
        // ignores the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder that wraps this service; clients reach the public methods
        // through it.
        return new AudioServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or one without an action, does nothing. The service returns
        // START_NOT_STICKY in every case, so the system does not recreate it with a null intent
        // after killing it.
        String action = intent != null ? intent.getAction() : null;
        if (action == null) {
            return START_NOT_STICKY;
        }
        // Any command may carry PLAYER_TYPE; without it, the previous value is kept.
        playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
        if (ACTION_PLAY.equals(action)) {
            if (intent.hasExtra(EXTRA + "TITLE")) {
                title = intent.getStringExtra(EXTRA + "TITLE");
            }
            String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            // The list is switched only when the id differs from the current list's id. A PLAY
            // without an id, or with the same id, keeps the current list and its cursor.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                Playlist managed = managedPlaylist;
                // The handed-over list is used only if its id matches. Otherwise a load is
                // requested and this PLAY ends here, to be replayed later by the receiver.
                if (managed == null || !playlistId.equals(managed.id)) {
                    requestPlaylist(intent);
                    return START_NOT_STICKY;
                }
                setPlaylist(managed);
            }
            // Missing extras give -1: play then falls back to the current or first track and skips
            // the seek.
            play(intent.getIntExtra(EXTRA + "TRACK_INDEX", -1), intent.getIntExtra(EXTRA + "SEEK_TO", -1));
        } else if (ACTION_PAUSE.equals(action)) {
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
                broadcastPosition(); // the screens' seek bars stand where the pause happened
            } else if (state == PlaybackState.Preparing) {
                // prepareAsync is still running, so the pause is only recorded here and applied in
                // onPrepared.
                pauseWhenPrepared = true;
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
            // STOP also ends the service; onDestroy then releases the player and the cache
            // binding.
            stopSelf();
        } else if (ACTION_NEXT.equals(action) && playlist != null) {
            // The playlist moves its own cursor, and moveTo starts the track the cursor points at
            // unless that is already the current index.
            playlist.next(Playlist.AdvanceReason.MANUAL);
            moveTo(playlist.getCurrentIndex());
        } else if (ACTION_PREVIOUS.equals(action) && playlist != null) {
            playlist.previous();
            moveTo(playlist.getCurrentIndex());
        }
        return START_NOT_STICKY;
    }

    /**
     * The service has no list with the autoplay intent's PLAYLIST_ID: it asks the list's manager to
     * load it, and plays once the manager broadcasts PLAYLIST_LOADED (its onPlaylistLoaded hook has
     * then handed the list over).
     */
    private void requestPlaylist(Intent playIntent) {
        // Both extras are required. Without either of them the PLAY is dropped and no error is
        // broadcast.
        PendingIntent loadIntent = playIntent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
        String managerPrefix = playIntent.getStringExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX");
        if (loadIntent == null || managerPrefix == null) {
            return;
        }
        pendingPlay = playIntent;
        // Only one receiver is registered at a time. Repeated requests reuse it and just replace
        // pendingPlay.
        if (playlistLoadedReceiver == null) {
            playlistLoadedReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Unregisters itself on the first PLAYLIST_LOADED, whichever list was loaded.
                    broadcastManager.unregisterReceiver(this);
                    playlistLoadedReceiver = null;
                    Intent play = pendingPlay;
                    pendingPlay = null;
                    Playlist managed = managedPlaylist;
                    // The stored intent is replayed only if the handed-over list has the requested
                    // id. onStartCommand then finds a matching list, calls setPlaylist and plays.
                    // If the ids differ, the PLAY is dropped.
                    if (play != null && managed != null && managed.id != null
                            && managed.id.equals(play.getStringExtra(EXTRA + "PLAYLIST_ID"))) {
                        onStartCommand(play, 0, 0);
                    }
                }
            };
            // For a manager prefix P., the action is P.broadcast.PLAYLIST_LOADED.
            IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastManager.registerReceiver(playlistLoadedReceiver, filter);
        }
        try {
            // The load runs through the PendingIntent. If it is cancelled, an error broadcast is
            // sent, while pendingPlay and the receiver stay in place.
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            broadcastError(e.toString());
        }
    }

    /** Resumes the paused or playing track at index, or starts the track there (-1: the current one). */
    private void play(int index, int seekTo) {
        if (playlist == null) {
            return;
        }
        // Index fallback: with index -1 and a valid cursor of 3, track 3 plays; with no valid
        // cursor, track 0 plays.
        if (!playlist.isValidIndex(index)) {
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        // The same item, already prepared and not stopped, is resumed or repositioned instead of
        // reloaded. A Playing track only seeks, and a Paused one continues from its position.
        // While the track is still preparing, prepared is false, so it is started over.
        if (prepared && state != PlaybackState.Stopped && item.isSameItem(playingItem)) {
            playlist.setCurrentIndex(index);
            currentTrackIndex = index;
            if (seekTo >= 0) {
                seekTo(seekTo);
            }
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        startTrack(index, seekTo);
    }

    /** After NEXT or PREVIOUS: plays the track the cursor moved to. */
    private void moveTo(int index) {
        // A negative index, meaning the cursor did not land on a track, or the current index
        // leaves playback as it is.
        if (index >= 0 && index != currentTrackIndex) {
            startTrack(index, 0);
        }
    }

    private void startTrack(int index, int seekTo) {
        AudioItem item = playlist.getItem(index);
        // changed is false when the same index with the same uri starts again, as after a
        // completion that repeats it. In that case the cache status is kept and no TRACK_CHANGED
        // is sent.
        boolean changed = index != currentTrackIndex || !item.isSameItem(playingItem);
        if (changed) {
            // Marks the outgoing item STOPPED. This must happen before playingItem is replaced,
            // because setCacheStatus reads playingItem.
            setCacheStatus(CacheItem.Status.STOPPED);
        }
        playlist.setCurrentIndex(index);
        currentTrackIndex = index;
        playingItem = item;
        pendingSeek = seekTo;
        // Cleared for the new track so that no pause or prepared flag from the previous track
        // carries over.
        prepared = false;
        pauseWhenPrepared = false;
        // One MediaPlayer is created on first use and then reused. reset returns it to the idle
        // state that setDataSource needs.
        if (player == null) {
            player = new MediaPlayer();
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
        }
        player.reset();
        if (changed) {
            Intent broadcast = newBroadcast(BROADCAST_TRACK_CHANGED);
            broadcast.putExtra(EXTRA + "TRACK_INDEX", index);
            broadcastManager.sendBroadcast(broadcast);
            broadcastManager.sendBroadcast(newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED));
        }
        try {
            // A downloaded file is preferred over the url and counts as not streaming. isRemote is
            // false for local files and assets, so those are not streaming either.
            if (cacheService != null && cacheService.isAvailable(item.uri)) {
                streaming = false;
                player.setDataSource(cacheService.getFilePath(item.uri));
            } else {
                streaming = item.isRemote();
                player.setDataSource(item.uri);
            }
            // Preparing is set before prepareAsync, and onPrepared or onError follows. setState
            // leaves the cache status alone for Preparing.
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail(e.getMessage());
        }
    }

    private void stop() {
        // reset keeps the MediaPlayer object for reuse; only onDestroy releases it.
        handler.removeCallbacks(positionUpdater);
        if (player != null) {
            player.reset();
        }
        prepared = false;
        setState(PlaybackState.Stopped);
    }

    private void fail(String reason) {
        AudioItem item = playingItem;
        stop();
        // The error names the track by its title, otherwise by its uri, or is empty when nothing
        // was playing.
        String name = item == null ? "" : item.title != null ? item.title : item.uri;
        broadcastError(getString(R.string.error_unable_to_play, name) + (reason != null ? " (" + reason + ")" : ""));
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // A pending seek of 0 or -1 is skipped; the value is cleared either way, so it cannot
        // apply to a later track.
        if (pendingSeek > 0) {
            mp.seekTo(pendingSeek);
        }
        pendingSeek = -1;
        if (pauseWhenPrepared) {
            setState(PlaybackState.Paused);
            return;
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    /** A finished track hands over to the next one as the playlist's repeat mode says. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // The playlist picks the next index according to its repeat mode, and a negative index
        // stops playback. startTrack runs even when the index is unchanged, so a repeated single
        // track plays again from 0.
        playlist.next(Playlist.AdvanceReason.TRACK_COMPLETED);
        int next = playlist.getCurrentIndex();
        if (next >= 0) {
            startTrack(next, 0);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail("MediaPlayer error " + what + "/" + extra);
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion
        // after it.
        return true;
    }

    /** The audio cache shows the player's state as the status of the item it plays. */
    private void setCacheStatus(CacheItem.Status status) {
        // Does nothing before the cache service is bound or before any track has been played.
        if (cacheService != null && playingItem != null) {
            cacheService.setItemStatus(playingItem.uri, status);
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The playlist also carries the player state, so anything holding the list can read
            // it.
            playlist.playerState = newState;
        }
        if (newState != PlaybackState.Preparing) {
            // Mapping: Playing becomes STREAMING or PLAYING depending on the streaming flag,
            // Paused becomes PAUSED, and Stopped becomes STOPPED; Preparing leaves the status
            // unchanged.
            setCacheStatus(newState == PlaybackState.Playing
                    ? (streaming ? CacheItem.Status.STREAMING : CacheItem.Status.PLAYING)
                    : newState == PlaybackState.Paused ? CacheItem.Status.PAUSED : CacheItem.Status.STOPPED);
        }
        handler.removeCallbacks(positionUpdater);
        if (newState == PlaybackState.Playing) {
            handler.post(positionUpdater);
        }
        Intent broadcast = newBroadcast(BROADCAST_STATE_CHANGED);
        broadcast.putExtra(EXTRA + "STATE", newState.name());
        broadcast.putExtra(EXTRA + "PLAYER_TYPE", playerType);
        // CURRENT_ITEM is null when the state changes before any track has played.
        broadcast.putExtra(EXTRA + "CURRENT_ITEM", playingItem);
        broadcastManager.sendBroadcast(broadcast);
        updateNotification();
    }

    /** Ongoing while a track plays or prepares; a paused track keeps its notification, a stop removes it. */
    private void updateNotification() {
        if (state == PlaybackState.Stopped) {
            stopForeground(true);
            return;
        }
        Intent open;
        if (playlist != null && playlist.activityClassName != null) {
            // A tap opens the playlist's screen at the playing index. Without an activity class it
            // opens the app's launch screen, and if there is neither, no tap action is set.
            open = new Intent().setClassName(this, playlist.activityClassName).putExtra("TRACK_INDEX", currentTrackIndex);
        } else {
            open = getPackageManager().getLaunchIntentForPackage(getPackageName());
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(state == PlaybackState.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setContentTitle(title != null ? title : getString(R.string.app_name))
                .setContentText(getNowPlayingText())
                .setOngoing(state != PlaybackState.Paused)
                .setOnlyAlertOnce(true);
        if (open != null) {
            open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // FLAG_UPDATE_CURRENT replaces the extras of the earlier PendingIntent with request
            // code 0, so a tap carries the current TRACK_INDEX.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        // Calling startForeground again with the same id updates the notification in place.
        startForeground(R.id.audio_playback_notification, builder.build());
        if (state == PlaybackState.Paused) {
            // The paused notification stays visible, but the service leaves the foreground.
            stopForeground(false);
        }
    }

    private Intent newBroadcast(String action) {
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        return broadcast;
    }

    private void broadcastPosition() {
        // Nothing is sent before a first track. SEEK_POSITION is -1 while the track is not
        // prepared.
        if (playingItem == null) {
            return;
        }
        Intent broadcast = newBroadcast(BROADCAST_POSITION_CHANGED);
        broadcast.putExtra(EXTRA + "SEEK_POSITION", getCurrentPosition());
        broadcast.putExtra(EXTRA + "FILE", playingItem.uri);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastError(String message) {
        Intent broadcast = newBroadcast(BROADCAST_ERROR);
        broadcast.putExtra(EXTRA + "ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(positionUpdater);
        // A receiver still waiting for a playlist is unregistered so that it does not outlive the
        // service.
        if (playlistLoadedReceiver != null) {
            broadcastManager.unregisterReceiver(playlistLoadedReceiver);
        }
        if (player != null) {
            player.release();
            player = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
        }
        super.onDestroy();
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** The list the next PLAY, NEXT or PREVIOUS refers to; the service moves its cursor as it plays. */
    public void setPlaylist(Playlist playlist) {
        // Replacing the list does not stop the playing track; it affects only later commands. The
        // new list takes on the current state at once.
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playerState = state;
        }
    }

    /** A screen marks the playlist it gave the service as the one in use. */
    public void setActive(boolean active) {
        this.active = active;
    }

    /** @return true while a screen has the service's playlist in use and it has a current track */
    public boolean isActive() {
        return active && playingItem != null;
    }

    /** The item playing or last played, or the empty item before anything has played. */
    public AudioItem getCurrentItem() {
        return playingItem != null ? playingItem : AudioItem.empty();
    }

    public PlaybackState getState() {
        return state;
    }

    public int getPlayerType() {
        return playerType;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPrepared() {
        return prepared;
    }

    /** @return true while the current track is fetched from its url rather than played from a file */
    public boolean isStreaming() {
        // Both checks turn false once playback stops, even though the streaming field keeps its
        // last value.
        return streaming && !isStopped();
    }

    public boolean isPlayingLocal() {
        return !streaming && !isStopped();
    }

    /** @return the position in ms, or -1 when no track is loaded */
    public int getCurrentPosition() {
        return prepared && !isStopped() ? player.getCurrentPosition() : -1;
    }

    /** @return the track's length in ms, or 0 before it is prepared */
    public int getDuration() {
        return prepared && !isStopped() ? player.getDuration() : 0;
    }

    /**
     * Before preparation the seek is stored and applied in onPrepared; afterwards it is applied at
     * once and announced with a position broadcast.
     */
    public void seekTo(int ms) {
        if (prepared && !isStopped()) {
            player.seekTo(ms);
            broadcastPosition();
        } else {
            pendingSeek = ms;
        }
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Without a playlist the mode is dropped.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.PlaybackOrder getPlaybackOrder() {
        return playlist != null ? playlist.playbackOrder : Playlist.PlaybackOrder.SEQUENTIAL;
    }

    public String getNowPlayingText() {
        if (playingItem == null) {
            return getString(R.string.no_track);
        }
        // Uses the title if there is one, otherwise the uri, the same fallback fail uses.
        return playingItem.title != null ? playingItem.title : playingItem.uri;
    }

    /**
     * These getters let bound clients build start intents with the same action strings that
     * onStartCommand compares.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }
}
