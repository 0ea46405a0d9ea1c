/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, stream, download
 * and delete it. The activity binds to an audio service, which plays playlist items, and to a
 * cache service, which downloads, stores and reports files and remembers playback positions. Both
 * service references are null until their connection callbacks run and are null again after
 * onStop, so every use is guarded. onStart loads the playlist, shows the episode at trackIndex,
 * binds both services and registers three local broadcast receivers. From then on the callbacks
 * and receivers keep the seek bar, status text, buttons and menus in step with both services,
 * until onStop saves the cache, unbinds and unregisters.
 */
package com.ValraDex.Naghamat_islamia;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * Displays details of a podcast episode and lets the user play, stream,
 * download or delete it through the player controls and their context menu.
 */
public class Podcast28127_Episode extends AndromoActivity {
    /**
     * Static, so it is shared by every instance of this activity; when false the download-and-play
     * and download context items are never added, and onPrepareOptionsMenu hides the download,
     * cancel and delete options.
     */
    private static boolean downloadEnabled;

    /**
     * Position of this podcast among the dashboard entries, looked up once in onCreate while it is
     * still -1 and read again in showEpisode.
     */
    int dashboardIndex = -1;
    /**
     * Used for registering and unregistering the three receivers below, so they only get
     * broadcasts sent inside this process.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver is created and registered in onStart only while its field is null, then
     * unregistered and nulled in onStop, so a started activity holds one registration of each.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    /**
     * Set by audioServiceConnection and cleared on disconnect or in onStop; events can arrive
     * before the bind completes, so callers check it for null first.
     */
    private AudioService audioService;
    /**
     * The bound flag is set only when onServiceConnected receives a service. The requested flag is
     * set as soon as bindService is called. onStart binds only when both are false. onStop unbinds
     * and clears both for a connection that is bound or requested.
     */
    private boolean audioServiceBound;
    private boolean audioBindRequested;
    /**
     * The cache pair follows the same rules as the audio pair, except that cacheServiceBound is
     * set even when the binder yields no service.
     */
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    private boolean cacheBindRequested;

    /**
     * Static, so one checker serves every instance; isParentReachable asks it about the parent
     * screen.
     */
    private static NavigationChecker navigationChecker = new NavigationChecker();

    /**
     * These views are found lazily with findViewById on first use; onStop nulls statusView and
     * seekBar so they are looked up again after a restart.
     */
    private ProgressBar downloadProgress;
    private SeekBar seekBar;
    private TextView statusView;
    private TextView totalTimeView;
    private TextView currentTimeView;
    /**
     * Read by the blink runnable before it flips it, so the current time view alternates between
     * visible and invisible on each tick.
     */
    private boolean blinkVisible;
    /**
     * Captured in onCreateOptionsMenu; until the menu exists they stay null and updateGotoItem and
     * updateCacheMenu skip them.
     */
    private MenuItem downloadItem;
    private MenuItem gotoCurrentItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * Kept only when onToolbarSwatchReady gets a real color; -1 leaves it unchanged.
     */
    private int toolbarColor;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;

    /**
     * The playlist shown here, taken from Podcast28127_PlaylistManager or swapped for the audio
     * service's own instance of the same playlist; trackIndex is the shown episode, -1 while none
     * is shown.
     */
    private Playlist playlist;
    private int trackIndex = -1;

    /**
     * When false, onCreateOptionsMenu removes the share item.
     */
    private boolean shareEnabled = false;

    /**
     * Reloaded from the podcast preferences on each onStart; for a downloadable episode not yet
     * cached, STREAM plays it at once and the other mode downloads it first with autoplay.
     */
    private PlayerMode playerMode = PlayerMode.STREAM;

    /**
     * Created with the activity, so runnables posted to it run on the thread that created the
     * activity; used for the delayed status reset after a delete.
     */
    private final Handler handler = new Handler();

    /**
     * ARGB default with alpha 0xdf, replaced by applyTextColor from the swatch or the toolbar
     * theme.
     */
    private int textColor = 0xdfffffff;

    /**
     * Single listener instances, so updateControls can swap the buttons area between play and
     * pause without allocating new objects.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Starts the audio service
     * @param intent the Intent that starts the service (e.g. PLAY or RESUME)
     */
    private void startAudioService(Intent intent) {
        // The service is started before binding so it keeps running after this screen unbinds in
        // onStop; binding alone would end with the last client.
        startService(intent);
        if (!audioServiceBound) {
            audioBindRequested = true;
            // The requested flag is set first so onStop unbinds even if the connection has not yet
            // reported back.
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            // When already bound, onServiceConnected will not run again, so the seek bar is
            // refreshed here instead.
            updateSeekBar();
        }
    }

    /**
     * Tapping play uses the mode from the preferences, unlike the Stream context item, which
     * always streams.
     */
    final class PlayClickListener implements View.OnClickListener {
        public final void onClick(View v) {
            playEpisode(playerMode);
            getActivityTitleForAnalytics();
        }
    }

    final class PauseClickListener implements View.OnClickListener {
        public final void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Obtains a reference to the audio service and initializes
     * the seekbar.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // The binder holds a reference to the service; if that reference yields null the callback
        // returns at once and the bound flag stays false, so a later onStart may bind again.
        public final void onServiceConnected(ComponentName componentName, IBinder serviceBinder) {
            AudioServiceBinder binder = (AudioServiceBinder) serviceBinder;
            audioService = (AudioService) binder.serviceRef.get();
            if (audioService == null) return;

            audioServiceBound = true;
            updateSeekBar();

            // Reconciles playlists when this screen has its own: with the same playlist it adopts
            // the service's instance, with a different one it hands its playlist over only while
            // the service is not preparing, playing or paused, and with an empty or missing
            // service playlist it always hands it over.
            if (playlist != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(currentPlaylist)) {
                        // Use the service's instance of the same playlist
                        playlist = currentPlaylist;
                    } else  if (currentPlaylist.playerState != AudioService.PlaybackState.Preparing &&
                            currentPlaylist.playerState != AudioService.PlaybackState.Playing &&
                            currentPlaylist.playerState != AudioService.PlaybackState.Paused) {
                        // The service playlist is idle, so replace it with this one
                        audioService.setPlaylist(playlist);
                        // Player type 2 marks the playlist as belonging to this kind of screen;
                        // the receiver drops state broadcasts with another type, and the adopt
                        // branch below requires this type.
                        audioService.playerType = 2;
                    }
                } else {
                    // Give the service this playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // Rebuilds the options menu so the go-to-current-track item reflects the now-known
                // service state.
                supportInvalidateOptionsMenu();

                // Blinking stops in onStop, so coming back to an item the service is still paused
                // on starts it again; the item check keeps a different episode at the same index
                // from blinking.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex &&
                        audioService.state == AudioService.PlaybackState.Paused) {
                    AudioItem currentAudioItem = playlist.getCurrentItem();
                    if (currentAudioItem != null) {
                        if (currentAudioItem.isSameItem(audioService.getCurrentItem())) {
                            startBlinking();
                        }
                    }
                }
            } else {
                // Without its own playlist the screen adopts the service playlist only if it is
                // non-empty, of player type 2, and its activityClassName equals this class name or
                // this class name contains its activityName; it then shows the service's current
                // index.
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null && currentPlaylist.size() > 0 &&
                        audioService.getPlayerType() == 2) {
                    String thisActivity = Podcast28127_Episode.this.getClass().getName();
                    // Adopt the service playlist if it belongs to this activity
                    if (thisActivity.equals(currentPlaylist.activityClassName) || thisActivity.contains(currentPlaylist.activityName)) {
                        playlist = currentPlaylist;
                        showEpisode(playlist.getCurrentIndex());
                    }
                }
            }
        }

        // Called when the service connection is lost; dropping the reference makes all guarded
        // calls no-ops until a new connection.
        public final void onServiceDisconnected(ComponentName name) {
            audioServiceBound = false;
            audioService = null;
        }
    };

    /**
     * Obtains a reference to the cache service and initializes
     * the cache file.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // The bound flag is set before the null check, so onStart will not bind again even if the
        // service reference came back null.
        public final void onServiceConnected(ComponentName name,
                                             IBinder binder) {
            AudioServiceBinder serviceBinder = (AudioServiceBinder) binder;
            cacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheServiceBound = true;

            if (cacheService != null) {
                // Switches to the shared cache file, then preloads this podcast's file; a LOADED
                // broadcast for either name makes the receiver refresh the cache menu. onStart
                // repeats the pair when the service is already bound.
                cacheService.switchToFile("audio_cache.dat");
                cacheService.preloadFile("Podcast28127_cache.dat");

                AudioItem audioItem = null;
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // Display the cache status of this item
                        refreshStatus(audioItem.uri);
                        // Restoring is skipped when the service is on this very track, because
                        // updateSeekBar shows the live position and the saved one may be older.
                        boolean restoreProgress = true;
                        if (audioService != null) {
                            Playlist currentPlaylist = audioService.getPlaylist();
                            if (playlist.isSamePlaylist(currentPlaylist) &&
                                    audioService.currentTrackIndex == trackIndex)
                                restoreProgress = false;
                        }
                        // Only restore progress if it's not the currently playing item
                        if (restoreProgress) {
                            restoreSeekProgress(audioItem.uri);
                        }
                    }
                    // Runs whenever the playlist is known, even if the track has no item, so the
                    // cache menu items are reset against the bound service.
                    updateCacheMenu();
                }
            }
        }

        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheService = null;
        }
    };

    /**
     * Each tick flips the current time view's visibility; it does nothing until that view has been
     * looked up, and stopBlinking leaves the view visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Adds a context menu item if it doesn't already exist in the menu
     * @param menu the menu
     * @param id the id for the item to find and add
     * @param textId the item caption string resource id
     */
    private static void addMenuItem(ContextMenu menu, int id, int textId) {
        // Looks the id up first, so an id already in the menu, for instance one added by the
        // superclass, is not added a second time.
        MenuItem item = menu.findItem(id);
        if (item == null) {
            item = menu.add(Menu.NONE, id, Menu.NONE, textId);
        }
    }

    /**
     * Shows the text for the given cache status; stopped and ready clear the text.
     * @param status the status to show
     */
    private void showStatus(CacheItem.Status status) {
        // STOPPED and READY clear the text; every other status shows its own display text, for
        // instance DOWNLOADED or PAUSED.
        if (statusView == null) {
            statusView = findViewById(R.id.status_text);
        }
        if (statusView != null) {
            if (status != CacheItem.Status.STOPPED &&
                    status != CacheItem.Status.READY) {
                statusView.setText(status.getDisplayText(this));
            } else {
                statusView.setText("");
            }
        }
    }

    /**
     * Obtains the download progress bar and updates its progress value.
     */
    private void updateDownloadProgress(int currentProgress, int maxProgress) {
        // The bar is shown while the current value is below the maximum and hidden once it reaches
        // it; for example 40 of 100 shows a partly filled bar, 100 of 100 hides it, and 0 of 0
        // also hides it.
        if (downloadProgress == null) {
            downloadProgress = findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setMax(maxProgress);
            downloadProgress.setProgress(currentProgress);
            if (currentProgress < maxProgress) {
                downloadProgress.setVisibility(View.VISIBLE);
            } else {
                downloadProgress.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Obtains the song seek bar.
     * @return the seek bar
     */
    private SeekBar getSeekBar() {
        // Callers check the returned value for null and then use the seekBar field directly,
        // relying on this method to have filled it.
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Updates the album track and playing status and controls as the audio
     * player state changes.
     */
    private void onPlaybackStateChanged(final AudioService.PlaybackState state) {
        // Called from the state broadcast only when it concerns the shown track; Playing and
        // Stopped prefer the cache status, Paused always shows PAUSED, Preparing only may show
        // Buffering, and any other state changes nothing after updating the buttons.
        updateControls(state == AudioService.PlaybackState.Playing);
        CacheItem.Status status;

        if (state == AudioService.PlaybackState.Playing) {
            // Refreshing the seek bar also schedules progressUpdater once a second while playing.
            updateSeekBar();
            stopBlinking();
            status = resolveStatus(getCurrentFile(), CacheItem.Status.PLAYING);
        } else if (state == AudioService.PlaybackState.Paused) {
            startBlinking();
            status = CacheItem.Status.PAUSED;
        } else if (state == AudioService.PlaybackState.Stopped) {
            resetSeekBar();
            stopBlinking();
            status = resolveStatus(getCurrentFile(), CacheItem.Status.STOPPED);
        } else if (state == AudioService.PlaybackState.Preparing) {
            stopBlinking();
            Playlist playlist = this.playlist;
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    if (audioItem.isDownloadable()) {
                        // Only show 'Buffering' if it's actually going to stream
                        // - not if it's playing cached local files
                        boolean isCached = false;
                        if (cacheService != null) {
                            isCached = cacheService.isAvailable(audioItem.uri);
                        }

                        if (!isCached)
                            showStatusMessage(getString(R.string.buffering));
                    }
                }
            }
            // Preparing returns before showStatus, so the Buffering text, or the previous text for
            // cached and local items, stays until the next state.
            return;
        } else {
            return;
        }

        showStatus(status);
    }

    /**
     * Prefers what the cache service knows about the file and uses the fallback when it reports
     * NONE or is unbound; for example a downloaded episode that starts playing shows DOWNLOADED,
     * while an unknown stream shows PLAYING.
     */
    private CacheItem.Status resolveStatus(String uri, CacheItem.Status fallback) {
        CacheItem.Status status = CacheItem.Status.NONE;
        if (cacheService != null) {
            status = cacheService.getItemStatus(uri);
        }
        if (status == CacheItem.Status.NONE)
            return fallback;

        return status;
    }

    /**
     * Saves the cache status of the given item together with the current
     * playback position when one is known.
     * @param uri the media content location
     * @param status the current media content status
     */
    private void updateCacheStatus(String uri, CacheItem.Status status) {
        // Does nothing without a uri, a bound cache service or a playlist.
        if (uri == null || cacheService == null)
            return;
        if (playlist == null)
            return;
        // -1 marks "the service is not on this episode". The value saved is the service's current
        // playback position.
        int position = -1;

        // A position is read only when the service plays this playlist at the shown track index;
        // in every other case the value stays -1 and only the status is stored.
        if (isActiveTrack()) {
            position = audioService.getCurrentPosition();
        }
        if (position != -1) {
            // Save the position along with the new cache status
            cacheService.setPlaybackPositionAndStatus(uri, position, status);
        } else {
            // Otherwise just update the cache status
            cacheService.setItemStatus(uri, status);
        }
    }

    /**
     * Plays or downloads the current episode.
     */
    private void playEpisode(PlayerMode mode) {
        // Works on a local copy of the playlist. Local files and assets play at once; downloadable
        // non-live items play from the cache when stored, else stream or download with autoplay
        // depending on the mode. Live streams and other non-downloadable items do nothing here.
        // Each PLAY intent carries the track index, player type 2 and the seek bar position.
        Playlist playlist = this.playlist;
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem audioItem = null;

            // Handing the playlist over first makes the TRACK_INDEX extra refer to this playlist;
            // while unbound, onServiceConnected reconciles the playlists once the bind from
            // startAudioService completes.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }

            audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                if (audioItem.isLocalFile() || audioItem.isAsset()) {
                    Intent startIntent = new Intent(
                            "com.ValraDex.Naghamat_islamia.audio.action.PLAY",
                            null,
                            getApplicationContext(),
                            AudioService.class);

                    startIntent.putExtra(
                            "com.ValraDex.Naghamat_islamia.extra.TRACK_INDEX",
                            trackIndex);
                    startIntent.putExtra(
                            "com.ValraDex.Naghamat_islamia.extra.PLAYER_TYPE",
                            2);

                    // The seek bar holds milliseconds, since showEpisode sets its maximum to the
                    // duration in seconds times 1000; a bar at 90000 asks the service to start at
                    // 1:30, and the same value is saved in the cache.
                    int seekPos = getSeekProgress();
                    startIntent.putExtra("com.ValraDex.Naghamat_islamia.extra.SEEK_TO", seekPos);
                    if (cacheService != null) {
                        cacheService.setPlaybackPosition(audioItem.uri, seekPos);
                    }

                    showStatus(CacheItem.Status.PLAYING);
                    startAudioService(startIntent);
                } else {
                    // Handle downloadable audio
                    if (!audioItem.isLiveStream() && audioItem.isDownloadable()) {
                        if (cacheService != null) {
                            boolean isCached = cacheService.isAvailable(audioItem.uri);
                            // Handle cached file
                            if (isCached) {
                                Intent startIntent = new Intent(
                                        "com.ValraDex.Naghamat_islamia.audio.action.PLAY",
                                        null,
                                        getApplicationContext(),
                                        AudioService.class);

                                startIntent.putExtra(
                                        "com.ValraDex.Naghamat_islamia.extra.TRACK_INDEX",
                                        trackIndex);
                                startIntent.putExtra(
                                        "com.ValraDex.Naghamat_islamia.extra.PLAYER_TYPE",
                                        2);

                                int seekPos = getSeekProgress();
                                startIntent.putExtra("com.ValraDex.Naghamat_islamia.extra.SEEK_TO", seekPos);
                                cacheService.setPlaybackPosition(audioItem.uri, seekPos);

                                // Shows STREAMING when the service is already streaming this file
                                // and PLAYING otherwise, since the file is cached.
                                showStatus(audioService != null
                                        && isCurrentFile(audioService.getCurrentItem().uri)
                                        && audioService.isStreaming()
                                        ? CacheItem.Status.STREAMING : CacheItem.Status.PLAYING);
                                startAudioService(startIntent);
                            } else {
                                if (mode == PlayerMode.STREAM) {
                                    // Stream file
                                    Intent startIntent = new Intent(
                                            "com.ValraDex.Naghamat_islamia.audio.action.PLAY",
                                            null,
                                            getApplicationContext(),
                                            AudioService.class);

                                    startIntent.putExtra("com.ValraDex.Naghamat_islamia.extra.TRACK_INDEX", trackIndex);
                                    startIntent.putExtra("com.ValraDex.Naghamat_islamia.extra.PLAYER_TYPE", 2);

                                    int seekPos = getSeekProgress();
                                    startIntent.putExtra("com.ValraDex.Naghamat_islamia.extra.SEEK_TO", seekPos);
                                    cacheService.setPlaybackPosition(audioItem.uri, seekPos);

                                    // The reverse choice: PLAYING when the service already plays a
                                    // local copy of this file, otherwise STREAMING.
                                    showStatus(audioService != null
                                            && isCurrentFile(audioService.getCurrentItem().uri)
                                            && audioService.isPlayingLocal()
                                            ? CacheItem.Status.PLAYING : CacheItem.Status.STREAMING);
                                    startAudioService(startIntent);
                                } else {
                                    // Download only when the item is not already queued,
                                    // downloading, downloaded or playing; otherwise nothing
                                    // happens.
                                    if (canDownload(audioItem.uri)) {
                                        // Download then play cached file
                                        String uriString = audioItem.uri;
                                        if (uriString != null && uriString.length() > 0) {
                                            if (StorageUtils.isExternalStorageAvailable()) {
                                                // Download and cache file
                                                int seekPos = getSeekProgress();
                                                cacheService.setPlaybackPosition(audioItem.uri, seekPos);
                                                // Set autoplay flag to true
                                                if (!cacheService.download(uriString, true)) {
                                                    Toast.makeText(
                                                            Podcast28127_Episode.this, R.string.error_unable_to_start_download,
                                                            Toast.LENGTH_LONG).show();
                                                }
                                            } else {
                                                Toast.makeText(
                                                        Podcast28127_Episode.this, R.string.error_external_storage_not_available,
                                                        Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            // Without a bound cache service no cached or downloadable episode can
                            // be played, so the user only sees an error.
                            Toast.makeText(
                                    Podcast28127_Episode.this,
                                    R.string.error_unable_to_access_cache,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
    }

    /**
     * Updates the play and pause button visibility to show only the
     * currently active state.
     * @param isPlaying set to true to show pause button otherwise show play button
     */
    private void updateControls(boolean isPlaying) {
        // The three views are looked up lazily; any missing one is skipped.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        // The area around the buttons toggles too: while playing a tap pauses, otherwise it plays.
        if (buttonsView != null) {
            // Tapping the button area plays or pauses
            buttonsView.setOnClickListener(
                isPlaying ? pauseClickListener : playClickListener);
        }

        if (playButton != null) {
            // Exactly one of play and pause is visible; GONE also frees the space of the hidden
            // one.
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Indicates if the specified media content or file can be downloaded.
     * @param uri the file to query
     * @return true if it can be downloaded and false if not
     */
    private boolean canDownload(String uri) {
        // Returns false while unbound; statuses such as NONE, STOPPED, CANCELLED or ERROR allow a
        // download.
        if (cacheService == null) return false;
        CacheItem.Status status = cacheService.getItemStatus(uri);
        return status != CacheItem.Status.QUEUED &&
            status != CacheItem.Status.DOWNLOADING &&
            status != CacheItem.Status.DOWNLOADED &&
            status != CacheItem.Status.PLAYING;
    }

    /**
     * Updates the episode display.
     * @param index the episode index (0, 1, 2, ...)
     */
    private void showEpisode(int index) {
        // Returns without changing anything when there is no playlist or no item at the index, so
        // trackIndex keeps its old value.
        if (playlist == null) return;
        AudioItem audioItem = playlist.getItem(index);
        if (audioItem == null) return;

        // trackIndex is set before the rest because refreshStatus, getCurrentFile, updateCacheMenu
        // and syncPlaybackState all read it.
        trackIndex = index;

        String title = audioItem.title;
        String description = audioItem.description;
        String pubDate = "";

        // A parsed date becomes a relative span measured against the present with a minimum
        // resolution of one minute; a date DateParser cannot parse is shown as given, and a
        // missing or empty date hides the date view.
        if (audioItem.date != null && audioItem.date.length() > 0) {
            // Attempt to convert the date to a 'time ago' string using current time
            Date date = DateParser.parse(audioItem.date);
            Date currentTime = new Date();
            if (date != null) {
                CharSequence timeAgo =
                    DateUtils.getRelativeTimeSpanString(
                        date.getTime(),
                        currentTime.getTime(),
                        DateUtils.MINUTE_IN_MILLIS,
                        DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
                pubDate = timeAgo.toString();
            } else {
                pubDate = audioItem.date;
            }
        }

        TextView textView = findViewById(R.id.title_text);
        if (textView != null) {
            textView.setText(title);
        }

        TextView trackText = findViewById(R.id.track_text);
        // The track text is one-based; the first of five episodes shows x_of_y with 1 and 5.
        if (trackIndex != -1 && playlist != null) {
            String trackTextString = getString(
                R.string.x_of_y, trackIndex + 1, playlist.size());

            if (trackText != null) {
                trackText.setText(trackTextString);
                trackText.setVisibility(View.VISIBLE);
            }
        } else {
            if (trackText != null) {
                trackText.setVisibility(View.GONE);
            }
        }

        TextView dateTextView = findViewById(R.id.date_text);
        if (pubDate != null && pubDate.length() > 0) {
            if (dateTextView != null) {
                dateTextView.setText(pubDate);
                dateTextView.setVisibility(View.VISIBLE);
            }
        } else {
            if (dateTextView != null) {
                dateTextView.setVisibility(View.GONE);
            }
        }

        TextView descriptionTextView = findViewById(R.id.description_text);
        if (descriptionTextView != null) {
            String descriptionString = description;
            // Only a null description falls back to the no-description string; an empty one is
            // shown as empty.
            if (descriptionString == null) {
                descriptionString = getString(R.string.no_description);
            }
            descriptionTextView.setText(descriptionString);
        }

        View artistHeading = findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);

        TextView artistTextView = findViewById(R.id.artist_text);
        if ("".length() > 0) {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.VISIBLE);
            }
            if (artistTextView != null) {
                artistTextView.setText("");
                artistTextView.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.GONE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.GONE);
            }
            if (artistTextView != null) {
                artistTextView.setVisibility(View.GONE);
            }
        }

        // Display the cache status of this item
        refreshStatus(audioItem.uri);

        // Any progress bar left from another track is hidden unless this track is downloading; the
        // next progress broadcast shows it again.
        if (getCacheStatus(audioItem.uri) != CacheItem.Status.DOWNLOADING) {
            // Hide any download progress if this track is not downloading
            hideDownloadProgress();
        }
        // The saved position is applied to the seek bar before the maximum is set from the item's
        // duration below.
        restoreSeekProgress(audioItem.uri);

        if (audioItem.duration > 0) {
            setTotalTime(TimeFormatter.formatSeconds(audioItem.duration));
            if (getSeekBar() != null) {
                // The duration is in seconds and the bar works in milliseconds, so a 1800 second
                // episode gives a maximum of 1800000.
                seekBar.setMax(audioItem.duration * 1000);
            }
        }
        // The menus and controls are refreshed against the newly shown track; syncPlaybackState
        // does nothing while the audio service is unbound.
        updateGotoItem();
        updateCacheMenu();
        syncPlaybackState();
        getActivityTitleForAnalytics();
        new StringBuilder("Podcast (").append(DashboardEntries.getName(this, dashboardIndex)).append(")");
    }

    /**
     * Indicates if this media content is same as what the service is currently playing.
     * @param filename The filename to check.
     */
    private boolean isCurrentFile(String filename) {
        // Null or empty names never match; since getCurrentFile returns an empty string when no
        // item is shown, nothing matches then either.
        if (filename == null || filename.length() <= 0)
            return false;
        return filename.equals(getCurrentFile());
    }

    /**
     * Indicates if this playlist is same as what the audio service is currently playing.
     */
    private boolean isPlaylistActive() {
        // True when the service plays this playlist, whatever track is shown.
        return audioService != null && playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Indicates if this particular player track is currently playing.
     */
    private boolean isActiveTrack() {
        // Also requires the service's track index to equal the shown one; isActiveTrack is false
        // whenever the service is unbound.
        return audioService != null && playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist()) &&
            audioService.currentTrackIndex == trackIndex;
    }

    /**
     * Indicates if the specified file is currently downloading.
     * @param uri The download URL.
     */
    private boolean isDownloading(String uri) {
        // Only DOWNLOADING counts; a queued item returns false here.
        if (cacheService == null) return false;
        return cacheService.getItemStatus(uri) == CacheItem.Status.DOWNLOADING;
    }

    /**
     * Indicates if the specified file is queued or currently downloading.
     * @param uri The download URL.
     */
    private boolean isQueuedOrDownloading(String uri) {
        if (cacheService == null) return false;
        CacheItem.Status status = cacheService.getItemStatus(uri);
        return status == CacheItem.Status.QUEUED ||
            status == CacheItem.Status.DOWNLOADING;
    }

    /**
     * Indicates if this is the current playlist item.
     */
    private boolean isCurrentTrack() {
        // Compares the playlist's own current index with the shown one and does not ask the
        // service.
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * Gets the current media content or filename.
     * @return the content URL or file location
     */
    private String getCurrentFile() {
        // Returns an empty string rather than null when nothing is shown, so callers may call
        // equals on the result.
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                return audioItem.uri;
            }
        }
        return "";
    }

    /**
     * Gets the current download status for the specified uri or filename.
     * @param uri the download URL or local content URI
     * @return the current status
     */
    private CacheItem.Status getCacheStatus(String uri) {
        // NONE when the cache service is unbound.
        CacheItem.Status status = CacheItem.Status.NONE;
        if (cacheService != null) {
            status = cacheService.getItemStatus(uri);
        }
        return status;
    }

    /**
     * Shows the cache status of the specified file.
     */
    private void refreshStatus(String file) {
        // While unbound the status text is left as it is.
        if (cacheService != null) {
            showStatus(cacheService.getItemStatus(file));
        }
    }

    /**
     * Hides the progress bar used for displaying download progress.
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Restores the seek progress from the specified media location
     * by obtaining the saved position from the cache service and then
     * updating the progress bar and current time display.
     * @param fileName the media location
     */
    private void restoreSeekProgress(String fileName) {
        // A saved position of zero or less leaves the bar and time text untouched.
        if (cacheService == null) return;
        int position = cacheService.getPlaybackPosition(fileName);
        if (position > 0) {
            // Initialize seekbar using saved position
            if (getSeekBar() != null) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.formatMillis(position));
            }
        }
    }

    /**
     * Updates the visibility of the 'Go to current track' menu option.
     */
    private void updateGotoItem() {
        // The item is shown only when the service is bound, a track is shown, this playlist is
        // active and its current index differs from the shown one; the menu is rebuilt only when
        // the visibility really changes.
        if (gotoCurrentItem != null) {
            boolean wasVisible = gotoCurrentItem.isVisible();
            boolean doShow = true;
            if (audioService != null &&
                    trackIndex != -1 &&
                    isPlaylistActive()) {
                doShow = !isCurrentTrack();
            } else {
                doShow = false;
            }
            if (wasVisible != doShow) {
                gotoCurrentItem.setVisible(doShow);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Sets the total song play time text.
     * @param text the text (usually in an h:mm:ss or m:ss format)
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Updates the download options in the options menu depending on file status.
     */
    private void updateCacheMenu() {
        // Collects changes and rebuilds the menu once at the end. While unbound or without a
        // playlist all three items are hidden. Download needs a downloadable, uncached item that
        // canDownload allows; cancel needs a downloadable, uncached item that is DOWNLOADING;
        // delete needs a downloadable item in the cache.
        boolean menuChanged = false;

        if (cacheService == null || playlist == null) {
            if (downloadItem != null) {
                if (downloadItem.isVisible()) {
                    downloadItem.setVisible(false);
                    menuChanged = true;
                }
            }
            if (cancelDownloadItem != null) {
                if (cancelDownloadItem.isVisible()) {
                    cancelDownloadItem.setVisible(false);
                    menuChanged = true;
                }
            }
            if (deleteItem != null) {
                if (deleteItem.isVisible()) {
                    deleteItem.setVisible(false);
                    menuChanged = true;
                }
            }
        } else {
            String uri = getCurrentFile();
            AudioItem audioItem = playlist.getItem(trackIndex);
            boolean isFileType = audioItem != null && audioItem.isDownloadable();
            boolean isAvailableForDownload = isFileType && !cacheService.isAvailable(uri);

            if (downloadItem != null) {
                boolean wasVisible = downloadItem.isVisible();
                boolean doShow = isAvailableForDownload && canDownload(uri);
                if (wasVisible != doShow) {
                    downloadItem.setVisible(doShow);
                    menuChanged = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean wasVisible = cancelDownloadItem.isVisible();
                boolean doShow = isAvailableForDownload && isDownloading(uri);
                if (wasVisible != doShow) {
                    cancelDownloadItem.setVisible(doShow);
                    menuChanged = true;
                }
            }
            if (deleteItem != null) {
                boolean wasVisible = deleteItem.isVisible();
                // Delete is based on cache availability alone, so it appears as soon as a download
                // finishes.
                boolean doShow = isFileType &&
                    cacheService.isAvailable(getCurrentFile());
                if (wasVisible != doShow) {
                    deleteItem.setVisible(doShow);
                    menuChanged = true;
                }
            }
        }

        if (menuChanged) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Sets the current song play time text.
     * @param text the text (usually in a h:mm:ss or m:ss format)
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Sets the player playback state and updates the control buttons and progress.
     */
    private void syncPlaybackState() {
        // Same mapping as onPlaybackStateChanged, but the state is read from the service, so a
        // newly shown episode picks up what the service is doing; nothing happens while unbound.
        if (audioService == null) return;

        // The buttons follow the service as a whole, not only the shown track.
        updateControls(audioService.isPlaying());
        final AudioService.PlaybackState state = audioService.getState();

        CacheItem.Status status;
        if (state == AudioService.PlaybackState.Playing) {
            updateSeekBar();
            stopBlinking();
            status = resolveStatus(getCurrentFile(), CacheItem.Status.PLAYING);
        } else if (state == AudioService.PlaybackState.Paused) {
            startBlinking();
            status = CacheItem.Status.PAUSED;
        } else if (state == AudioService.PlaybackState.Stopped) {
            resetSeekBar();
            stopBlinking();
            status = resolveStatus(getCurrentFile(), CacheItem.Status.STOPPED);
        } else if (state == AudioService.PlaybackState.Preparing) {
            stopBlinking();
            Playlist playlist = this.playlist;
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    if (audioItem.isDownloadable()) {
                        // Only show 'Buffering' if it's actually going to stream
                        // - not if it's playing cached local files
                        boolean isCached = false;
                        if (cacheService != null) {
                            isCached = cacheService.isAvailable(audioItem.uri);
                        }

                        if (!isCached)
                            showStatusMessage(getString(R.string.buffering));
                    }
                }
            }
            return;
        } else {
            return;
        }

        showStatus(status);
    }

    /**
     * Resets the song status to the start position.
     */
    private void resetSeekBar() {
        // Used when playback stops or the state broadcast is about something else; the time text
        // goes back to 0:00 as well.
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Shows the current playback progress position on the seekbar.
     * For the active track the range is the playback duration; otherwise
     * the position saved in the cache is shown.
     */
    private void updateSeekBar() {
        // Look the seek bar up again rather than using the cached view
        seekBar = findViewById(R.id.seekbar);

        // Nothing happens while the audio service is unbound. For the shown track, once prepared,
        // the bar takes the live duration and position in milliseconds; for any other track it
        // shows the position saved in the cache.
        if (seekBar != null && audioService != null) {
            boolean isPlaylistActive = playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
            boolean isTrackActive =
                isPlaylistActive &&
                audioService.currentTrackIndex == trackIndex;

            if (audioService.isPrepared() && isTrackActive) {
                seekBar.setMax(audioService.getDuration());
                int currentPosition = audioService.getCurrentPosition();
                // A position of zero or less shows as 0:00.
                if (currentPosition > 0) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.formatMillis(currentPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                // Update total song time
                int duration = audioService.getDuration();
                // A duration of zero or less shows 0:00 as the total time.
                setTotalTime(duration > 0 ? TimeFormatter.formatMillis(duration) : "0:00");

                // progressUpdater is scheduled only while playing and reschedules itself each
                // second after that.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                }
            } else {
                // If this track is not active use the position saved in the cache
                AudioItem audioItem = null;
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                }
                // Without a saved position the bar starts at zero; without a cache service or item
                // only the bar is reset and the time text is left as is.
                if (cacheService != null && audioItem != null) {
                    int position = cacheService.getPlaybackPosition(audioItem.uri);
                    if (position > 0) {
                        // Use saved position for last playing location
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatMillis(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }

            // The listener is replaced on each call; only user drags act, and they seek the
            // service only for the active track.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        boolean isPlaylistActive = playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isTrackActive =
                            isPlaylistActive &&
                            audioService.currentTrackIndex == trackIndex;
                        if (isTrackActive) {
                            audioService.seekTo(progress);
                        }
                        // Save the new position in the cache
                        setCurrentTime(TimeFormatter.formatMillis(progress));
                        // The dragged position is saved in the cache even when the track is not
                        // active, so the next playEpisode starts from it through SEEK_TO.
                        if (cacheService != null) {
                            cacheService.setPlaybackPosition(getCurrentFile(), progress);
                        }
                    }
                }

                public void onStartTrackingTouch(SeekBar seekBar) {}

                public void onStopTrackingTouch(SeekBar seekBar) {}
            });

            // The pause button shows only while the service plays this exact track.
            updateControls(audioService.isPlaying() && isTrackActive);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The title comes from the podcast's string resource.
        return getString(R.string.Podcast28127_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    /**
     * Returns the class names of this activity's parent activities.
     * @return the parent activity class names
     */
    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string array resource.
        return getResources().getStringArray(
            R.array.activity_000_classes);
    }

    /**
     * Indicates if the parent activity can be reached from this view.
     */
    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared navigation checker with the style name given.
        return navigationChecker.isParentReachable(this, "material");
    }

    /**
     * Indicates if the toolbar should be visible for this view.
     * @return true if the toolbar should be visible; otherwise false
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onBackPressed() {
        // The activity is finished before the superclass handles the back press.
        finish();
        super.onBackPressed();
    }

    /**
     * Handles the broadcast messages from the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * The action decides the work: state changes update the player only when they concern the
         * shown track, position changes update the bar for the shown file, track changes show the
         * new episode, and errors show an error status while bound.
         */
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ValraDex.Naghamat_islamia.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.ValraDex.Naghamat_islamia.extra.STATE");
                int playerType = intent.getIntExtra("com.ValraDex.Naghamat_islamia.extra.PLAYER_TYPE", 0);
                AudioItem currentMediaItem = intent.getParcelableExtra("com.ValraDex.Naghamat_islamia.extra.CURRENT_ITEM");
                // The state applies only for player type 2 and when the broadcast item is the
                // playlist's current item at the shown index; the STATE extra must name a
                // PlaybackState constant, because valueOf throws for any other name.
                if (playerType == 2 && playlist != null &&
                        currentMediaItem != null &&
                        playlist.getCurrentIndex() == trackIndex &&
                        currentMediaItem.isSameItem(playlist.getCurrentItem())) {
                    onPlaybackStateChanged(AudioService.PlaybackState.valueOf(state));
                    if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                        // Playing may mean the service moved to another track than the shown one,
                        // so the go-to-current item is rechecked.
                        updateGotoItem();
                    }
                } else {
                    // A state for some other track or player means this episode is not playing, so
                    // its controls are reset to a stopped look.
                    resetSeekBar();
                    updateControls(false);
                    stopBlinking();
                }
            } else if ("com.ValraDex.Naghamat_islamia.broadcast.POSITION_CHANGED".equals(action)) {
                String file = intent.getStringExtra("com.ValraDex.Naghamat_islamia.extra.FILE");
                // Positions for other files are ignored; for the shown file the bar and time
                // follow the service and the position is saved.
                if (isCurrentFile(file)) {
                    int currentPosition = intent.getIntExtra("com.ValraDex.Naghamat_islamia.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.formatMillis(currentPosition));
                    }

                    if (cacheService != null) {
                        cacheService.setPlaybackPosition(file, currentPosition);
                    }
                }
            } else if ("com.ValraDex.Naghamat_islamia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // The now playing text is not shown on this screen
            } else if ("com.ValraDex.Naghamat_islamia.broadcast.TRACK_CHANGED".equals(action)) {
                // When the service moves to another track this screen follows it; the same track
                // is not shown again.
                int currentIndex = intent.getIntExtra("com.ValraDex.Naghamat_islamia.extra.TRACK_INDEX", -1);
                if (currentIndex != trackIndex) {
                    showEpisode(currentIndex);
                }
            } else if ("com.ValraDex.Naghamat_islamia.broadcast.ERROR".equals(action)) {
                if (audioService != null) {
                    showStatus(CacheItem.Status.ERROR);
                }
            }
        }
    }

    /**
     * Handles the broadcast messages from the file downloader service.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Only downloader broadcasts whose FROM_URI equals the shown file change the screen;
         * progress updates the text and bar, while cancel and error reset the bar and menu.
         */
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ValraDex.Naghamat_islamia.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.ValraDex.Naghamat_islamia.extra.FROM_URI");
                if (uri == null || uri.length() <= 0) return;

                if (!uri.equals(getCurrentFile()))
                    return;

                long progressBytes = intent.getLongExtra("com.ValraDex.Naghamat_islamia.extra.PROGRESS_BYTES", 0);
                long totalBytes = intent.getLongExtra("com.ValraDex.Naghamat_islamia.extra.TOTAL_BYTES", 0);

                // With a known total the text shows bytes done of total and the bar advances; with
                // an unknown total of zero only the bytes done are shown and the bar is left
                // alone.
                if (totalBytes > 0) {
                    showStatusMessage(
                        TimeFormatter.formatProgress(
                            context, progressBytes, totalBytes,
                            context.getString(R.string.downloading_x_of_y_bytesize)));
                    // Both values pass through the same TimeFormatter conversion, so progress and
                    // maximum use one scale.
                    updateDownloadProgress(
                        TimeFormatter.toProgressValue(progressBytes),
                        TimeFormatter.toProgressValue(totalBytes));
                } else {
                    showStatusMessage(
                        TimeFormatter.formatProgress(
                            context, progressBytes,
                            context.getString(R.string.downloading_x_bytesize)));
                }
                updateCacheMenu();
            } else if ("com.ValraDex.Naghamat_islamia.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.ValraDex.Naghamat_islamia.extra.FROM_URI");
                if (uri == null || uri.length() <= 0) return;
                if (uri.equals(getCurrentFile())) {
                    showStatus(CacheItem.Status.CANCELLED);
                    hideDownloadProgress();
                    updateCacheMenu();
                }
            } else if ("com.ValraDex.Naghamat_islamia.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.ValraDex.Naghamat_islamia.extra.FROM_URI");
                if (uri == null || uri.length() <= 0) return;
                if (uri.equals(getCurrentFile())) {
                    String message = intent.getStringExtra("com.ValraDex.Naghamat_islamia.extra.ERROR_MESSAGE");
                    // An empty or missing error message falls back to the generic error status.
                    if (message != null && message.length() > 0) {
                        showStatusMessage(context.getString(R.string.error_message, message));
                    } else {
                        showStatus(CacheItem.Status.ERROR);
                    }
                    hideDownloadProgress();
                    updateCacheMenu();
                }
            }
        }
    }

    /**
     * Handles the broadcast messages from the audio cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Only broadcasts about the shown file, or LOADED for one of the two cache files named in
         * the connection, change the screen. Each branch ends with updateCacheMenu so the
         * download, cancel and delete options follow the new cache state.
         */
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ValraDex.Naghamat_islamia.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.ValraDex.Naghamat_islamia.extra.FILENAME");
                if (filename != null &&
                        (filename.equals("audio_cache.dat") ||
                         filename.equals("Podcast28127_cache.dat")
                        )) {
                    // The menu depends on cache contents, which are known only once the shared or
                    // podcast cache file has loaded.
                    updateCacheMenu();
                }
            } else if ("com.ValraDex.Naghamat_islamia.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.ValraDex.Naghamat_islamia.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    String file = getCurrentFile();
                    if (file != null && file.equals(fromUri)) {
                        updateCacheMenu();
                    }
                }
            } else if ("com.ValraDex.Naghamat_islamia.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.ValraDex.Naghamat_islamia.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.ValraDex.Naghamat_islamia.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    String file = getCurrentFile();
                    if (file != null && file.equals(fromUri)) {
                        hideDownloadProgress();
                        updateCacheMenu();
                        showStatus(CacheItem.Status.DOWNLOADED);
                        // The DOWNLOADED status is also written back, together with the playback
                        // position when the service is on this track.
                        updateCacheStatus(fromUri, CacheItem.Status.DOWNLOADED);
                    }
                }
            } else if ("com.ValraDex.Naghamat_islamia.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ValraDex.Naghamat_islamia.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    String file = getCurrentFile();
                    if (file != null && file.equals(fromUri)) {
                        showStatusMessage(context.getString(R.string.status_deleted));
                        // The deleted message stays for 4500 ms; the posted runnable then shows
                        // PLAYING or PAUSED from the service, or the cache status, and refreshes
                        // the menu.
                        if (handler != null) {
                            handler.postDelayed(new Runnable() {
                                public final void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            showStatus(CacheItem.Status.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            showStatus(CacheItem.Status.PAUSED);
                                        } else {
                                            if (cacheService != null) {
                                                showStatus(cacheService.getItemStatus(getCurrentFile()));
                                            }
                                        }
                                    } else {
                                        if (cacheService != null) {
                                            showStatus(cacheService.getItemStatus(getCurrentFile()));
                                        }
                                    }
                                    updateCacheMenu();
                                }
                           }, 4500L);
                        }
                        Toast.makeText(Podcast28127_Episode.this, context.getString(R.string.downloaded_file_deleted),
                            Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.ValraDex.Naghamat_islamia.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ValraDex.Naghamat_islamia.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    String file = getCurrentFile();
                    if (file != null && file.equals(fromUri)) {
                        showStatus(CacheItem.Status.CANCELLED);
                        updateCacheMenu();
                    }
                }
            } else if ("com.ValraDex.Naghamat_islamia.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.ValraDex.Naghamat_islamia.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    String file = getCurrentFile();
                    if (file != null && file.equals(fromUri)) {
                        String message = intent.getStringExtra("com.ValraDex.Naghamat_islamia.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            showStatusMessage(context.getString(R.string.error_message, message));
                        } else {
                            showStatus(CacheItem.Status.ERROR);
                        }
                        updateCacheMenu();
                    }
                }
            } else if ("com.ValraDex.Naghamat_islamia.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String file = intent.getStringExtra("com.ValraDex.Naghamat_islamia.extra.FILE");
                if (file == null || file.length() <= 0) return;
                if (file.equals(getCurrentFile())) {
                    // The STATUS extra must name a CacheItem.Status constant, because valueOf
                    // throws for any other name; a missing extra changes nothing.
                    String statusName = intent.getStringExtra("com.ValraDex.Naghamat_islamia.extra.STATUS");
                    if (statusName != null) {
                        CacheItem.Status status = CacheItem.Status.valueOf(statusName);
                        showStatus(status);
                        updateCacheMenu();
                    }
                }
            }
        }
    }

    /**
     * Runs once per second while the service plays; it stops when the seek bar was dropped in
     * onStop, the service is unbound, or playback is neither playing nor paused. While paused it
     * updates once and does not reschedule.
     */
    private Runnable progressUpdater = new Runnable() {
        public final void run() {
            if (seekBar != null && audioService != null &&
                    (audioService.isPlaying() || audioService.isPaused())) {
                boolean isPlaylistActive = playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist());
                boolean isTrackActive =
                    isPlaylistActive &&
                    audioService.currentTrackIndex == trackIndex;
                // Only the shown track moves the bar, but the loop keeps running while another
                // track plays.
                if (isTrackActive) {
                    int currentTime = audioService.getCurrentPosition();
                    if (currentTime > 0) {
                        seekBar.setProgress(currentTime);
                        setCurrentTime(TimeFormatter.formatMillis(currentTime));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                }
            }
        }
    };

    /**
     * Called on Paused so the current time blinks while playback waits.
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopBlinking() {
        // The timer is stopped only once the current time view has been looked up, and the view is
        // then left visible.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColorValue, int textColorValue) {
        // A color of -1 leaves the backgrounds unchanged; the text color is still applied, with -1
        // falling back to the toolbar theme.
        if (toolbarColorValue != -1) {
            toolbarColor = toolbarColorValue;
            LinearLayout playControllerLayout =
                findViewById(R.id.music_controls);
            if (playControllerLayout != null) {
                playControllerLayout.setBackgroundColor(toolbarColor);
            }
            LinearLayout episodeHeaderLayout =
                findViewById(R.id.episode_header);
            if (episodeHeaderLayout != null) {
                episodeHeaderLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyTextColor(textColorValue);
    }

    /**
     * Applies the text color to the player controls; -1 uses the toolbar theme's color.
     */
    private void applyTextColor(int textColorValue) {
        // For -1 the color comes from the toolbar theme; when no theme id is found the previous
        // color is kept, which at first is the default.
        if (textColorValue == -1) {
            int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeId));
            }
        } else {
            textColor = textColorValue;
        }

        ImageView playImage = findViewById(R.id.play);
        if (playImage != null) {
            // SRC_IN tints the icon's pixels with the text color while keeping its shape.
            playImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView currentTimeText = findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(textColor);
        }
        TextView statusText = findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setTextColor(textColor);
        }
        TextView totalTimeText = findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(textColor);
        }
        TextView trackText = findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(textColor);
        }
        TextView dateText = findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(textColor);
        }
    }

    @Override
    protected void setContentView() {
        // Gives the base activity the episode layout to show.
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Initializes the player controls, the displayed episode and the ad view.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up views once per creation; services and receivers are handled in onStart and
        // onStop.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast28127_activity_title);

        // The controls layout is inflated into the stub once. With View.NO_ID the inflated root
        // keeps the id from its own layout instead of taking one from the stub.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(View.NO_ID);
            View controlLayout = stub.inflate();
            // A null root from inflate hides the stub.
            if (controlLayout == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // Long-pressing play, pause or the area around them opens the context menu built in
            // onCreateContextMenu.
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        if (dashboardIndex == -1) {
            // The dashboard index is looked up only while unset.
            dashboardIndex = DashboardEntries.indexOf(this, "com.ValraDex.Naghamat_islamia.Podcast28127");
        }

        if (savedInstanceState != null) {
            // getInt returns 0 when no "Track" entry was saved; onStart shows this index later
            // once the playlist is loaded.
            trackIndex = savedInstanceState.getInt("Track");

            if (playlist != null) {
                if (trackIndex != -1) {
                    showEpisode(trackIndex);
                }
            }
        }

        // An episode is shown from the TRACK_INDEX extra only when a playlist exists and no track
        // has been chosen yet.
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast28127_PlaylistManager.getPlaylist();
                showEpisode(index);
            }
        }

        AdManager.loadBanner(this, findViewById(R.id.contentAdLayout));
        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The theme text color is applied at once and replaced when the toolbar swatch is ready.
        applyTextColor(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The banner is loaded again after the base class's delayed load.
        AdManager.loadBanner(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Persists the current track index.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The index is read back under the same key in onCreate.
        outState.putInt("Track", trackIndex);
    }

    /**
     * Shows the episode given by a new intent.
     * @param intent the intent to process
     */
    @Override
    public void onNewIntent(Intent intent) {
        // setIntent makes a later getIntent return this intent; the playlist is replaced only when
        // the manager has one, and a missing TRACK_INDEX of -1 keeps the current episode.
        if (intent == null) return;
        setIntent(intent);

        Playlist currentPlaylist = Podcast28127_PlaylistManager.getPlaylist();
        if (currentPlaylist != null) {
            playlist = currentPlaylist;
        }

        int currentIndex = intent.getIntExtra("TRACK_INDEX", -1);
        if (currentIndex != -1) {
            showEpisode(currentIndex);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Shows free text, such as Buffering or download progress, where showStatus shows a cache
     * status.
     */
    private void showStatusMessage(String message) {
        if (statusView == null) {
            statusView = findViewById(R.id.status_text);
        }
        if (statusView != null) {
            statusView.setText(message);
        }
    }

    /**
     * Pausing is sent only when the service plays this exact track; the cached item is marked
     * PAUSED before the PAUSE intent. For any other track nothing happens.
     */
    private void pausePlayback() {
        boolean isPlaylistActive = audioService != null &&
            playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist());
        boolean isTrackActive =
            isPlaylistActive &&
            audioService.currentTrackIndex == trackIndex;

        if (isTrackActive) {
            // Mark the cached item as paused
            if (cacheService != null) {
                cacheService.setItemStatus(getCurrentFile(), CacheItem.Status.PAUSED);
            }
            Intent pauseIntent = new Intent(
                    "com.ValraDex.Naghamat_islamia.audio.action.PAUSE",
                    null,
                    getApplicationContext(),
                    AudioService.class);
            startService(pauseIntent);
        }
    }

    /**
     * Zero when the seek bar cannot be found, so playback then starts at the beginning.
     */
    private int getSeekProgress() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }
        return 0;
    }

    /**
     * Adds the playback and download options to the context menu.
     * @param menu the context menu
     * @param view the view the menu is shown for
     * @param menuInfo extra information about the menu
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        // The header is set first, so without a cache service or playlist the menu shows the title
        // only. Item ids: 11 download and play, 12 download, 13 cancel, 14 stream, 15 play, 16
        // pause, 17 stop, 18 rewind, 19 delete.
        super.onCreateContextMenu(menu, view, menuInfo);
        if (menu == null) return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (cacheService == null || playlist == null) return;
        AudioItem audioItem = playlist.getItem(trackIndex);

        // The first branch covers downloadable items not yet in the cache; the other two cover
        // items that play at once.
        if (audioItem != null && audioItem.isDownloadable() &&
                !cacheService.isAvailable(getCurrentFile())) {
            // Both download items need downloadEnabled and a status that canDownload allows.
            if (downloadEnabled && canDownload(getCurrentFile())) {
                // Download and play MenuItem
                addMenuItem(menu,
                        11,
                        R.string.audio_context_menu_download_and_play);
                // Download MenuItem
                addMenuItem(menu,
                        12,
                        R.string.audio_context_menu_download);
            }
            if (isQueuedOrDownloading(getCurrentFile())) {
                // Cancel Download MenuItem
                addMenuItem(menu,
                        13,
                        R.string.audio_context_menu_cancel_download);
            }
            String file = getCurrentFile();
            CacheItem.Status status = null;
            boolean addItem = true;

            if (cacheService != null) {
                status = cacheService.getItemStatus(file);
                // Stream is left out while the item is already streaming, downloading, downloaded,
                // playing or paused.
                if (status == CacheItem.Status.STREAMING ||
                        status == CacheItem.Status.DOWNLOADING ||
                        status == CacheItem.Status.DOWNLOADED ||
                        status == CacheItem.Status.PLAYING || 
                        status == CacheItem.Status.PAUSED) {
                    addItem = false;
                }
            }

            if (addItem) {
                // Stream MenuItem
                addMenuItem(menu,
                        14,
                        R.string.audio_context_menu_stream);
            }
            if (isActiveTrack() && audioService.isPlaying()) {
                // Pause MenuItem
                addMenuItem(menu,
                        16,
                        R.string.audio_context_menu_pause);
            }
            if (isActiveTrack() &&
                    (audioService.isPlaying() ||
                    audioService.isPaused())) {
                // Stop MenuItem
                addMenuItem(menu,
                        17,
                        R.string.audio_context_menu_stop);
            }
        }
        else if (audioService == null) {
            // isActiveTrack is false without a service, so the condition short-circuits and Play
            // is always added here.
            if (!isActiveTrack() || !audioService.isPlaying()) {
                // Play MenuItem
                addMenuItem(menu,
                        15,
                        R.string.audio_context_menu_play);
            }
        }
        else {
            // Play is offered unless this track is playing; Pause only while it plays; Stop while
            // it plays or is paused.
            if (!isActiveTrack() || !audioService.isPlaying()) {
                // Play MenuItem
                addMenuItem(menu,
                        15,
                        R.string.audio_context_menu_play);
            }
            if (isActiveTrack() && audioService.isPlaying()) {
                // Pause MenuItem
                addMenuItem(menu,
                        16,
                        R.string.audio_context_menu_pause);
            }
            if (isActiveTrack() &&
                    (audioService.isPlaying() ||
                    audioService.isPaused())) {
                // Stop MenuItem
                addMenuItem(menu,
                        17,
                        R.string.audio_context_menu_stop);
            }
        }

        // Rewind is offered once the bar is past zero.
        if (seekBar != null && seekBar.getProgress() > 0) {
            // Rewind MenuItem
            addMenuItem(menu,
                    18,
                    R.string.audio_context_menu_rewind);
        }

        // The cache service is known to be bound here because of the early return above; Delete
        // appears for any cached file.
        if (cacheService.isAvailable(getCurrentFile())) {
            // Delete MenuItem
            addMenuItem(menu,
                    19,
                    R.string.audio_context_menu_delete);
        }
    }

    /**
     * Handles context menu item selections: download, cancel, stream, play,
     * pause, stop, rewind and delete.
     * @param item the requested menu item
     * @return true if the item was handled; otherwise false
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Ids match those added in onCreateContextMenu; every handled id returns true, others go
        // to the superclass.
        switch (item.getItemId()) {
            // Download and Play MenuItem
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // A fresh request code keeps this pending intent distinct from earlier
                        // ones, so their extras do not replace each other.
                        int requestCode = RequestCodeGenerator.next();
                        PendingIntent onDownloadIntent =
                            Podcast28127.buildServicePendingIntent(
                                Podcast28127_Episode.this,
                                playlist, trackIndex, audioItem.title, requestCode);
                        if (cacheService != null) {
                            cacheService.startDownload(
                                getCurrentFile(), false, true, onDownloadIntent);
                        } else {
                            // While unbound the same request is sent as a DOWNLOAD intent with
                            // autoplay and the pending intent to run when done.
                            Intent intent = new Intent(
                                "com.ValraDex.Naghamat_islamia.AudioCache.action.DOWNLOAD",
                                null,
                                Podcast28127_Episode.this.getApplicationContext(),
                                AudioCacheService.class);
                            // Set download URL
                            intent.putExtra(
                                "com.ValraDex.Naghamat_islamia.extra.FROM_URI",
                                getCurrentFile());
                            intent.putExtra(
                                "com.ValraDex.Naghamat_islamia.extra.AUTOPLAY",
                                true);
                            intent.putExtra(
                                "com.ValraDex.Naghamat_islamia.extra.AUTOPLAY_INTENT",
                                onDownloadIntent);

                            startService(intent);
                        }
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            // Download MenuItem
            case 12:
                if (cacheService != null) {
                    // Plain download without autoplay; the fallback intent carries the same false
                    // autoplay flag.
                    cacheService.download(getCurrentFile(), false);
                } else {
                    Intent intent = new Intent(
                        "com.ValraDex.Naghamat_islamia.AudioCache.action.DOWNLOAD",
                        null,
                        Podcast28127_Episode.this.getApplicationContext(),
                        AudioCacheService.class);
                    // Set download URL
                    intent.putExtra(
                        "com.ValraDex.Naghamat_islamia.extra.FROM_URI",
                        getCurrentFile());
                    intent.putExtra(
                        "com.ValraDex.Naghamat_islamia.extra.AUTOPLAY",
                        false);
                    startService(intent);
                }
                return true;
            // Cancel Download MenuItem
            case 13:
                if (cacheService != null) {
                    // Cancelling needs the bound service; otherwise the item does nothing.
                    cacheService.cancelDownload(getCurrentFile());
                }
                return true;
            case 14:
                // Stream always streams, while Play uses the mode from the preferences.
                playEpisode(PlayerMode.STREAM);
                getActivityTitleForAnalytics();
                return true;
            case 15:
                playEpisode(playerMode);
                getActivityTitleForAnalytics();
                return true;
            // Rewind MenuItem
            case 18:
                // Rewinding needs this playlist active; the saved position is reset for the
                // playlist's current item, and the bar only when the shown track is the active
                // one.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);

                    if (cacheService != null &&
                            playlist != null) {
                        AudioItem currentAudioItem = playlist.getCurrentItem();
                        if (currentAudioItem != null) {
                            cacheService.setPlaybackPosition(currentAudioItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isActiveTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            // Stop MenuItem
            case 17:
                // Stop is sent through startService and only when this playlist is active.
                if (isPlaylistActive()) {
                    Intent stopIntent = new Intent(
                            "com.ValraDex.Naghamat_islamia.audio.action.STOP", null,
                            getApplicationContext(),
                            AudioService.class);
                    startService(stopIntent);
                }
                return true;
            // Pause MenuItem
            case 16:
                if (isActiveTrack()) {
                    pausePlayback();
                }
                return true;
            // Delete MenuItem
            case 19:
                if (cacheService != null) {
                    // The DELETED broadcast from the cache then updates the status and menu.
                    cacheService.deleteCachedFile(getCurrentFile());
                } else {
                    Intent intent = new Intent(
                        "com.ValraDex.Naghamat_islamia.AudioCache.action.DELETE",
                        null,
                        Podcast28127_Episode.this.getApplicationContext(),
                        AudioCacheService.class);
                    // Delete file URL
                    intent.putExtra(
                        "com.ValraDex.Naghamat_islamia.extra.FROM_URI",
                        getCurrentFile());
                    startService(intent);
                }
                return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Inflates the options menu.
     * @param menu the menu to prepare
     * @return true if the inflation succeeded
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu items are kept so updateGotoItem and updateCacheMenu can change their
        // visibility later.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoCurrentItem = menu.findItem(
                    R.id.goto_current_track);
        downloadItem = menu.findItem(
                    R.id.download);
        cancelDownloadItem = menu.findItem(
                    R.id.cancel_download);
        deleteItem = menu.findItem(
                    R.id.delete);
        // With sharing on, the share item always sits on the toolbar with its icon; otherwise it
        // is removed.
        if (shareEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * Handles item selection by dispatching to the activity indicated
     * by the selected menu item or by sharing the current item link.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            // Shows the playlist's current index; -1 means nothing is current and gives a toast
            // instead.
            case R.id.goto_current_track:
                if (playlist != null) {
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        showEpisode(currentIndex);
                        return true;
                    } else {
                        Toast.makeText(Podcast28127_Episode.this,
                            R.string.no_current_track,
                            Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(Podcast28127_Episode.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.download:
                if (cacheService != null) {
                    // Same download path as context item 12.
                    cacheService.download(getCurrentFile(), false);
                } else {
                    Intent downloadIntent = new Intent(
                        "com.ValraDex.Naghamat_islamia.AudioCache.action.DOWNLOAD",
                        null,
                        Podcast28127_Episode.this.getApplicationContext(),
                        AudioCacheService.class);
                    // Set download URL
                    downloadIntent.putExtra(
                        "com.ValraDex.Naghamat_islamia.extra.FROM_URI",
                        getCurrentFile());
                    downloadIntent.putExtra(
                        "com.ValraDex.Naghamat_islamia.extra.AUTOPLAY",
                        false);

                    startService(downloadIntent);
                }
                return true;
            case R.id.cancel_download:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFile());
                }
                return true;
            case R.id.delete:
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentFile());
                } else {
                    Intent deleteIntent = new Intent(
                        "com.ValraDex.Naghamat_islamia.AudioCache.action.DELETE",
                        null,
                        Podcast28127_Episode.this.getApplicationContext(),
                        AudioCacheService.class);
                    deleteIntent.putExtra(
                        "com.ValraDex.Naghamat_islamia.extra.FROM_URI",
                        getCurrentFile());
                    startService(deleteIntent);
                }
                return true;
            case R.id.stop:
                if (isPlaylistActive()) {
                    Intent stopIntent = new Intent(
                            "com.ValraDex.Naghamat_islamia.audio.action.STOP", null,
                            getApplicationContext(),
                            AudioService.class);
                    startService(stopIntent);
                }
                return true;
            case R.id.rewind:
                // Same rewind path as context item 18.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);

                    if (cacheService != null &&
                            playlist != null) {
                        AudioItem currentAudioItem = playlist.getCurrentItem();
                        if (currentAudioItem != null) {
                            cacheService.setPlaybackPosition(currentAudioItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isActiveTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case R.id.share:
                // The shared text is the episode title, then artist, album and date in brackets
                // when present, then the episode uri. For example a title T with artist A and a
                // parseable date gives T (A, date) followed by the uri. Without a playlist the
                // activity title is used.
                String message = "";
                String title = getTitle().toString();

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        title = audioItem.title;
                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String pubDate = audioItem.date;
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = pubDate != null && pubDate.length() > 0;

                        if (hasArtist || hasAlbum || hasDate) {
                            title += " (";
                            if (hasArtist) {
                                title += artist;
                                if (hasAlbum) {
                                    title += ", " + album;
                                }
                                if (hasDate) {
                                    Date date = DateParser.parse(pubDate);
                                    if (date != null) {
                                        // The date is formatted as an abbreviated date only; a
                                        // date DateParser cannot parse is left out.
                                        title += ", " + DateUtils.formatDateTime(
                                            this, date.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE |
                                            DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                title += album;
                                if (hasDate) {
                                    Date date = DateParser.parse(pubDate);
                                    if (date != null) {
                                        title += ", " + DateUtils.formatDateTime(
                                            this, date.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE |
                                            DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                Date date = DateParser.parse(pubDate);
                                if (date != null) {
                                    title += DateUtils.formatDateTime(
                                        this, date.getTime(),
                                        DateUtils.FORMAT_SHOW_DATE |
                                        DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            // Close the info brackets
                            title += ")";
                        }
                        message = title + " " + audioItem.uri;
                    }
                    title = message;
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The final text is the listening_to string filled with the built title, sent as
                // plain text to any app that accepts it.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
                startActivity(intent);
                return true;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Prepares the options menu if needed.
     * @param menu The menu to prepare.
     * @return true to display the menu.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu is rebuilt. Go-to-current shows when this playlist is active and
        // its current index is set and differs from the shown one. Download options need
        // downloadEnabled, a bound cache and a playlist; cancel here also counts queued items.
        if (gotoCurrentItem != null) {
            if (playlist != null && audioService != null) {
                boolean isPlaylistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                gotoCurrentItem.setVisible(
                    isPlaylistActive && currentIndex != -1 && currentIndex != trackIndex);
            } else {
                gotoCurrentItem.setVisible(false);
            }
        }
        if (!downloadEnabled || cacheService == null || playlist == null) {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        } else {
            String uri = getCurrentFile();
            AudioItem audioItem = playlist.getItem(trackIndex);
            boolean isFileType = audioItem != null && audioItem.isDownloadable();
            boolean isAvailableForDownload = isFileType &&
                !cacheService.isAvailable(uri);

            if (downloadItem != null) {
                downloadItem.setVisible(isAvailableForDownload &&
                    canDownload(uri));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(isAvailableForDownload &&
                    isQueuedOrDownloading(uri));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(isFileType &&
                    cacheService.isAvailable(getCurrentFile()));
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Shows the episode, binds the audio and cache services and registers
     * the broadcast receivers.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The playlist is loaded from the manager only when none is set yet.
        if (playlist == null) {
            playlist = Podcast28127_PlaylistManager.getPlaylist();
        }

        if (playlist != null) {
            // Show episode at trackIndex
            if (trackIndex != -1) {
                showEpisode(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) {
                        showEpisode(index);
                    }
                }
            }
        }
        playerMode = PodcastPreferences.getPlayerMode(this);

        // The audio service is only bound here, not started, so BIND_AUTO_CREATE keeps it alive
        // only while bound; playEpisode starts it for real.
        if (!audioServiceBound && !audioBindRequested) {
            audioBindRequested = true;
            Intent audioIntent = new Intent(
                    "com.ValraDex.Naghamat_islamia.audio.action.START",
                    null,
                    getApplicationContext(),
                    AudioService.class);

            audioIntent.putExtra("com.ValraDex.Naghamat_islamia.extra.PLAYER_TYPE", 2);

            bindService(audioIntent,
                audioServiceConnection,
                Context.BIND_AUTO_CREATE);
        }
        // The cache service is started and bound, with BIND_IMPORTANT raising its priority while
        // this screen is bound; when already bound its cache files are reselected instead.
        if (!cacheServiceBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent cacheIntent = new Intent(
                    "com.ValraDex.Naghamat_islamia.AudioCache.action.START",
                    null,
                    getApplicationContext(),
                    AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, cacheServiceConnection,
                Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else {
            if (cacheServiceBound && cacheService != null) {
                cacheService.switchToFile("audio_cache.dat");
                cacheService.preloadFile("Podcast28127_cache.dat");
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter(
                    "com.ValraDex.Naghamat_islamia.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.ValraDex.Naghamat_islamia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.ValraDex.Naghamat_islamia.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.ValraDex.Naghamat_islamia.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.ValraDex.Naghamat_islamia.broadcast.ERROR");
            // The default category is added to each filter; the receivers handle the actions
            // listed.
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(
                    audioServiceReceiver, audioFilter);
            }
        }

        if (fileDownloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter(
                    "com.ValraDex.Naghamat_islamia.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.ValraDex.Naghamat_islamia.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.ValraDex.Naghamat_islamia.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.ValraDex.Naghamat_islamia.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(
                    fileDownloaderReceiver, downloaderFilter);
            }
        }

        if (cacheServiceReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter(
                    "com.ValraDex.Naghamat_islamia.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.ValraDex.Naghamat_islamia.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.ValraDex.Naghamat_islamia.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.ValraDex.Naghamat_islamia.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.ValraDex.Naghamat_islamia.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.ValraDex.Naghamat_islamia.AudioCache.broadcast.ERROR");
            cacheFilter.addAction("com.ValraDex.Naghamat_islamia.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.ValraDex.Naghamat_islamia.AudioCache.broadcast.DOWNLOADING");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            if (cacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(
                    cacheServiceReceiver, cacheFilter);
            }
        }

        // On a first start audioService is still null, so this does nothing and onServiceConnected
        // refreshes the bar later.
        updateSeekBar();
    }

    /**
     * Saves the cache, unbinds the services and unregisters the receivers.
     */
    @Override
    public void onStop() {
        super.onStop();
        stopBlinking(); // onServiceConnected starts it again while paused

        // The cache is saved before unbinding, while the service reference is still set.
        AudioCacheService.saveCache(this, cacheService);

        // Unbinding also covers a bind that was requested but has not yet connected.
        if (audioServiceBound || audioBindRequested) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioBindRequested = false;
            audioService = null;
        }

        if (cacheServiceBound || cacheBindRequested) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (cacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }

        // These views are looked up again after the next start, and progressUpdater stops once
        // seekBar is null.
        statusView = null;
        seekBar = null;
    }
}
