/*
 * Shows one podcast episode from a shared playlist and drives its playback and offline caching
 * through two bound services: an audio player service and an audio cache service. onStart finds
 * the playlist and track, binds both services and registers three local broadcast receivers.
 * onStop saves the cache, unbinds both services and unregisters the receivers, so the service
 * fields are null between onStop and the next connection callback. Taps, the context menu and the
 * options menu act through playTrack, pausePlayback and direct cache calls. Service broadcasts
 * then update the play/pause buttons, seek bar, status line and menu visibility. The seek position
 * in milliseconds is shared between the seek bar, the SEEK_TO extra of PLAY intents and the
 * per-URL position stored in the cache service.
 */
package com.ValraDex.Naghamat_islamia;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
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

public class Podcast28126_Episode extends AndromoActivity {
    /**
     * Static, so one checker serves every instance of this screen; only isParentReachable consults
     * it.
     */
    private static NavigationChecker navigationChecker = new NavigationChecker();

    /**
     * Static flag that gates the download entries. onCreateContextMenu adds the two download items
     * only when it is true, and onPrepareOptionsMenu hides download, cancel and delete while it is
     * false. A Java boolean field starts false.
     */
    private static boolean downloadEnabled;

    /**
     * -1 means the dashboard position has not been looked up yet. onCreate resolves it once
     * through DashboardEntries.indexOf, and loadTrack passes it to DashboardEntries.getName.
     */
    int dashboardIndex = -1;

    /**
     * Position of the shown episode in playlist, or -1 before any track is loaded. Only loadTrack
     * assigns it, and only after playlist.getItem returned an item, so an index without an item
     * keeps the previous value. It is saved under "Track" and compared with the service's
     * currentTrackIndex throughout.
     */
    private int trackIndex = -1;

    private boolean shareEnabled = false;

    /**
     * Mode used by the play button and context item 15. It stays STREAM until onStart replaces it
     * with the stored preference from PodcastPreferences.getPlayerMode.
     */
    private PlayerMode playMode = PlayerMode.STREAM;

    /**
     * Set from the binder in playerConnection and cleared on disconnect and in onStop, so it is
     * null whenever the player service is not connected; callers check it before use.
     */
    private AudioService audioService;
    /**
     * playerBinding is raised before bindService is called, and playerConnected once the
     * connection delivers a service. onStart binds only when both are false, and onStop unbinds
     * when either is true, so a bind still in progress is released as well.
     */
    private boolean playerConnected;
    private boolean playerBinding;
    private AudioCacheService audioCacheService;
    /**
     * Same pair for the cache service connection. cacheBound is set even when the binder's
     * reference is empty, and in that case audioCacheService stays null.
     */
    private boolean cacheBound;
    private boolean cacheBinding;

    /**
     * Obtained in onCreate; all three receivers register on it in onStart and unregister in
     * onStop.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Created during the activity's field initialisation, so its runnables run on the thread that
     * built the activity. It is used only for the delayed status restore after a cached file is
     * deleted.
     */
    private final Handler handler = new Handler();
    /**
     * Comes from Podcast28126_PlaylistManager or, after the player connects, is the service's own
     * instance when both describe the same list. It is null until one of these is found.
     */
    private Playlist playlist;

    private View buttonsView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Tint for the play and pause icons and for the time, status, track and date texts;
     * applyToolbarColor overwrites it.
     */
    private int tintColor = 0xDFFFFFFF;
    private SeekBar seekBar;
    private MenuItem goToCurrentTrackItem;

    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private ProgressBar downloadProgress;
    private TextView statusText;
    private TextView currentTimeText;
    private TextView totalTimeText;
    /**
     * Current phase of the blinking elapsed-time label; the blinker shows the label while this is
     * true and then flips it.
     */
    private boolean blinkVisible;
    private int toolbarColor;

    private final PlayClickListener playClickListener = new PlayClickListener();
    private final PauseClickListener pauseClickListener = new PauseClickListener();
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Player connection. On connect it reconciles this screen's playlist with the one held by the
     * service, then refreshes the seek bar, the menu and the blink state.
     */
    private final ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service) {
            // serviceRef is dereferenced with get(), so a binder whose service is gone yields
            // null, and the callback returns without marking the player connected.
            final AudioServiceBinder binder = (AudioServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            if (audioService == null) {
                return;
            }

            playerConnected = true;

            // Runs before the playlist reconciliation below, so the seek bar first reflects the
            // playlist and track index this screen held before the service's instance may replace
            // playlist.
            setupSeekBar();

            // With a playlist of its own, this screen hands it to the service unless the service
            // is busy. A different list is swapped in only when the service's list is not
            // Preparing, Playing or Paused, so active playback of another list is left alone. For
            // the same list, this screen adopts the service's instance, so the current index and
            // state come from the service.
            if (playlist != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) { // no playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else if (!playlist.isSamePlaylist(servicePlaylist)) { // some other playlist
                    if (servicePlaylist.playerState != AudioService.PlaybackState.Preparing && servicePlaylist.playerState != AudioService.PlaybackState.Playing && servicePlaylist.playerState != AudioService.PlaybackState.Paused) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                } else
                    playlist = servicePlaylist;

                // Menu visibility depends on whether the service holds this playlist, which may
                // have just changed.
                supportInvalidateOptionsMenu();

                // Reconnecting while this very track is paused in the service restarts the
                // blinking time label that onStop turned off.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused) {
                    final AudioItem curItem = playlist.getCurrentItem();
                    if (curItem != null && curItem.isSameItem(audioService.getCurrentItem()))
                        startBlinking();
                }
            } else {
                // Without a playlist of its own, this screen adopts the service's list only when
                // it is non-empty, was set with player type 2 and names this activity. The name
                // matches either exactly by class name or by this class name containing
                // activityName; the service's current track is then shown.
                final Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                    final String ownClassName = getClass().getName();

                    if (ownClassName.equals(servicePlaylist.activityClassName) || ownClassName.contains(servicePlaylist.activityName)) {
                        playlist = servicePlaylist;
                        loadTrack(playlist.getCurrentIndex());
                    }
                }
            }

        }

        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            // Called when the service connection is lost; the reference is dropped so the null
            // checks elsewhere take effect.
            playerConnected = false;
            audioService = null;
        }
    };

    /**
     * Cache connection. Once bound, it selects the cache files, shows the loaded track's cache
     * status and, unless the player service is on this track, restores the stored seek position.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service) {
            final AudioServiceBinder binder = (AudioServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            if (audioCacheService != null) {
                // onStart applies the same two file names again when the cache is already bound.
                // AudioCacheServiceReceiver reacts to LOADED for exactly these names by refreshing
                // the menu.
                audioCacheService.switchToFile("audio_cache.dat");
                audioCacheService.preloadFile("Podcast28126_cache.dat");
                if (playlist != null) {
                    final AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        refreshCacheStatus(track.uri);
                        // When the service is already on this track, setupSeekBar shows the live
                        // position. The stored position is therefore restored only when the
                        // service is absent, holds another playlist or is on another track.
                        if (audioService == null || !playlist.isSamePlaylist(audioService.getPlaylist()) || audioService.currentTrackIndex != trackIndex)
                            restoreCachedProgress(track.uri);
                    }

                    // Runs whenever a playlist exists, even if the track lookup failed, because
                    // menu visibility depends on the cache service that has just become available.
                    updateMenuItems();
                }
            }
        }

        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            cacheBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Adds an entry only if its id is not yet in the menu, so one id never appears twice even when
     * several conditions in onCreateContextMenu would add it.
     */
    private static void addMenuItem(final ContextMenu menu, final int itemId, final int label) {
        if (menu.findItem(itemId) == null)
            menu.add(Menu.NONE, itemId, Menu.NONE, label);
    }

    /**
     * Click handler shared by the pause button and, while playing, by the whole buttons area.
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Looks the seek bar up lazily and returns null when the layout has none. onStop clears the
     * field, so the view is looked up again after a restart.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null)
            seekBar = findViewById(R.id.seekbar);

        return seekBar;
    }

    /**
     * Returns the cache service's status for fileName, falling back to defaultStatus when the
     * service is unbound or reports NONE. Example: playing a file the cache lists as DOWNLOADED
     * shows DOWNLOADED, while an uncached file with default PLAYING shows PLAYING.
     */
    private CacheItem.Status resolveCacheStatus(final String fileName, final CacheItem.Status defaultStatus) {
        CacheItem.Status cacheStatus = audioCacheService != null ? audioCacheService.getItemStatus(fileName) : CacheItem.Status.NONE;
        if (cacheStatus == CacheItem.Status.NONE)
            cacheStatus = defaultStatus;

        return cacheStatus;
    }

    /**
     * White means "use the theme": the toolbar theme's text color is read if the toolbar_theme
     * attribute resolves, and otherwise the previous tintColor stays. Any other color becomes the
     * tint directly. The tint is then applied with SRC_IN to the two icons and as the text color
     * of five text views. Views missing from the layout are skipped.
     */
    private void applyToolbarColor(final int textColor) {
        if (textColor == Color.WHITE) {
            // Get styled tint color
            final int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                tintColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
            }
        } else
            tintColor = textColor;

        ImageView imageView = findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        imageView = findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        TextView timeView = findViewById(R.id.time_current);
        if (timeView != null)
            timeView.setTextColor(tintColor);

        timeView = findViewById(R.id.status_text);
        if (timeView != null)
            timeView.setTextColor(tintColor);

        timeView = findViewById(R.id.time_total);
        if (timeView != null)
            timeView.setTextColor(tintColor);

        timeView = findViewById(R.id.track_text);
        if (timeView != null)
            timeView.setTextColor(tintColor);

        timeView = findViewById(R.id.date_text);
        if (timeView != null)
            timeView.setTextColor(tintColor);
    }

    /**
     * startService comes first so the service receives the PLAY intent whether or not it is bound.
     * Binding happens only when not yet connected. When already connected, no new
     * onServiceConnected arrives, so the seek bar is refreshed here instead.
     */
    private void startPlayerService(final Intent playServiceIntent) {
        startService(playServiceIntent);
        if (!playerConnected)
        {
            playerBinding = true;
            bindService(playServiceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        else
            setupSeekBar();
    }

    /**
     * Click handler for the play button and, while not playing, for the whole buttons area; it
     * plays in the preferred playMode.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            playTrack(playMode);

            getActivityTitleForAnalytics();
        }
    }

    /**
     * STOPPED and READY clear the status line, and every other status shows its display text. The
     * view is looked up lazily because onStop clears the field.
     */
    private void setStatusState(final CacheItem.Status status) {
        if (statusText == null)
            statusText = findViewById(R.id.status_text);
        if (statusText != null) {
            if (status == CacheItem.Status.STOPPED || status == CacheItem.Status.READY)
                statusText.setText("");
            else
                statusText.setText(status.getDisplayText(this));
        }
    }

    /**
     * Chooses how to play the shown track. Local files and assets play directly. A remote item
     * goes through the cache: a cached copy is played, STREAM mode streams it, and any other mode
     * starts a download when canDownload allows it. Live streams and items that are neither local
     * nor remote are ignored. Each path first stores the current seek position for the URL.
     */
    private void playTrack(final PlayerMode mode) {
        if (playlist == null || !playlist.isValidIndex(trackIndex))
            return;

        // The service is handed this playlist and activated before any intent is sent, so the
        // TRACK_INDEX in the PLAY intent refers to this list.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
        }

        final AudioItem item = playlist.getItem(trackIndex);
        if (item == null)
            return;

        // Non-local, non-asset items that are live streams or not remote return here without any
        // message.
        if (!item.isLocalFile() && !item.isAsset()) {
            if (item.isLiveStream() || !item.isRemote())
                return;

            // Both remote branches below need the cache service for availability checks and stored
            // positions, so playback is refused while it is unbound.
            if (audioCacheService == null) {
                Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                return;
            }

            // Every PLAY intent carries the seek bar position in ms as SEEK_TO. The same position
            // is stored per URL with setPlaybackPosition, so a restart or re-entry resumes there.
            if (audioCacheService.isAvailable(item.uri)) {
                final Intent playServiceIntent = new Intent("com.ValraDex.Naghamat_islamia.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                playServiceIntent.putExtra("com.ValraDex.Naghamat_islamia.extra.TRACK_INDEX", trackIndex);
                playServiceIntent.putExtra("com.ValraDex.Naghamat_islamia.extra.PLAYER_TYPE", 2);
                final int seekPosition = getSeekPosition();
                playServiceIntent.putExtra("com.ValraDex.Naghamat_islamia.extra.SEEK_TO", seekPosition);
                audioCacheService.setPlaybackPosition(item.uri, seekPosition);
                // Shows STREAMING only when the service is already streaming this same file,
                // otherwise PLAYING, because the cached copy is available locally.
                setStatusState(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheItem.Status.STREAMING : CacheItem.Status.PLAYING);
                startPlayerService(playServiceIntent);
                return;
            }

            // Uncached remote item in stream mode: it is played from the network with the same
            // PLAY extras as in the cached case.
            if (mode == PlayerMode.STREAM) {
                final Intent playServiceIntent = new Intent("com.ValraDex.Naghamat_islamia.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                playServiceIntent.putExtra("com.ValraDex.Naghamat_islamia.extra.TRACK_INDEX", trackIndex);
                playServiceIntent.putExtra("com.ValraDex.Naghamat_islamia.extra.PLAYER_TYPE", 2);
                final int seekPosition = getSeekPosition();
                playServiceIntent.putExtra("com.ValraDex.Naghamat_islamia.extra.SEEK_TO", seekPosition);
                audioCacheService.setPlaybackPosition(item.uri, seekPosition);
                // Mirror of the cached case: PLAYING if the service is already playing this file
                // locally, otherwise STREAMING.
                setStatusState(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocal() ? CacheItem.Status.PLAYING : CacheItem.Status.STREAMING);
                startPlayerService(playServiceIntent);
                return;
            }

            // Neither cached nor in stream mode: the item is downloaded instead, but only when it
            // is not already queued, downloading, downloaded or playing; otherwise nothing
            // happens. The position is stored first so it is kept for the URL.
            if (canDownload(item.uri)) {
                final String url = item.uri;
                if (url != null && url.length() > 0) {
                    if (StorageUtils.isExternalStorageAvailable()) {
                        audioCacheService.setPlaybackPosition(item.uri, getSeekPosition());
                        if (!audioCacheService.download(url, true))
                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Reached only when external storage is unavailable; a null or empty URL shows
                    // no message.
                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                }
            }
        } else {
            // Local files and assets need no cache, so the position is stored only when the cache
            // service happens to be bound.
            final Intent playServiceIntent = new Intent("com.ValraDex.Naghamat_islamia.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            playServiceIntent.putExtra("com.ValraDex.Naghamat_islamia.extra.TRACK_INDEX", trackIndex);
            playServiceIntent.putExtra("com.ValraDex.Naghamat_islamia.extra.PLAYER_TYPE", 2);
            final int seekPosition = getSeekPosition();
            playServiceIntent.putExtra("com.ValraDex.Naghamat_islamia.extra.SEEK_TO", seekPosition);
            if (audioCacheService != null)
                audioCacheService.setPlaybackPosition(item.uri, seekPosition);
            setStatusState(CacheItem.Status.PLAYING);
            startPlayerService(playServiceIntent);
        }
    }

    /**
     * play means "currently playing": the pause button is shown, the play button hidden, and a
     * click on the buttons area pauses. With false the reverse holds. Views are looked up lazily
     * and missing ones are skipped.
     */
    private void updatePlayPauseButtons(final boolean play) {
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);

        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null) {
            buttonsView.setOnClickListener(play ? pauseClickListener : playClickListener);
        }

        if (playButton != null)
            playButton.setVisibility(play ? View.GONE : View.VISIBLE);
        if (pauseButton != null)
            pauseButton.setVisibility(play ? View.VISIBLE : View.GONE);
    }

    /**
     * True unless the status is QUEUED, DOWNLOADING, DOWNLOADED or PLAYING, so NONE and every
     * other status allow a download. Without the cache service it is false.
     */
    private boolean canDownload(final String filename) {
        if (audioCacheService == null)
            return false;

        final CacheItem.Status status = audioCacheService.getItemStatus(filename);

        return status != CacheItem.Status.QUEUED && status != CacheItem.Status.DOWNLOADING && status != CacheItem.Status.DOWNLOADED && status != CacheItem.Status.PLAYING;
    }

    /**
     * Makes the track at index the shown one and fills the header, date, description, seek bar and
     * menus from it. An index without an item leaves everything unchanged, including trackIndex.
     * It ends with syncWithService, so afterwards the buttons and status reflect the player
     * service.
     */
    private void loadTrack(final int index) {
        if (playlist == null)
            return;

        final AudioItem item = playlist.getItem(index);
        if (item == null)
            return;

        trackIndex = index;

        final String title = item.title;
        final String description = item.description;

        // A parsable date becomes a relative span at minute resolution with abbreviated units and
        // month. A date DateParser cannot read is shown as its raw text, and a missing date hides
        // the date view.
        String relativeDate = "";
        if (item.date != null && item.date.length() > 0) {
            final Date date = DateParser.parse(item.date);
            final Date now = new Date();
            if (date != null)
                relativeDate = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            else
                relativeDate = item.date;
        }

        TextView textView;

        textView = findViewById(R.id.title_text);
        if (textView != null)
            textView.setText(title);

        textView = findViewById(R.id.track_text);
        if (trackIndex != -1 && playlist != null) {
            // The counter is 1-based: trackIndex 0 in a playlist of 12 fills the x_of_y string
            // with 1 and 12.
            final String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
            if (textView != null) {
                textView.setText(trackText);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (textView != null)
                textView.setVisibility(View.GONE);
        }

        textView = findViewById(R.id.date_text);
        if (relativeDate != null && relativeDate.length() > 0) {
            if (textView != null) {
                textView.setText(relativeDate);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (textView != null)
                textView.setVisibility(View.GONE);
        }

        textView = findViewById(R.id.description_text);
        if (textView != null)
            textView.setText(description != null ? description : getString(R.string.no_description));

        final TextView artistHeadingView = findViewById(R.id.artist_heading);
        final View artistLineView = findViewById(R.id.artist_line);
        final TextView artistTextView = findViewById(R.id.artist_text);
        // artist is a fixed empty string here, so the else branch runs and the artist heading,
        // line and text are hidden.
        final String artist = "";
        if (artist != null && artist.length() > 0) {
            if (artistHeadingView != null)
                artistHeadingView.setVisibility(View.VISIBLE);
            if (artistLineView != null)
                artistLineView.setVisibility(View.VISIBLE);
            if (artistTextView != null) {
                artistTextView.setText(artist);
                artistTextView.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistHeadingView != null)
                artistHeadingView.setVisibility(View.GONE);
            if (artistLineView != null)
                artistLineView.setVisibility(View.GONE);
            if (artistTextView != null)
                artistTextView.setVisibility(View.GONE);
        }

        // The download bar stays visible only for a track still DOWNLOADING, so switching tracks
        // does not leave another file's progress on screen. A stored position then overwrites the
        // seek bar before syncWithService reads the live state.
        refreshCacheStatus(item.uri);
        if (getCacheItemState(item.uri) != CacheItem.Status.DOWNLOADING)
            hideDownloadProgress();
        restoreCachedProgress(item.uri);

        // duration is in seconds while the seek bar works in milliseconds: 95 seconds gives a
        // total of 1:35 and a max of 95000. A zero or negative duration leaves the old max and
        // total text in place.
        if (item.duration > 0) {
            setTotalTime(TimeFormatter.formatSeconds(item.duration));
            if (getSeekBar() != null)
                seekBar.setMax(item.duration * 1000);
        }

        updateGotoTrackItem();
        updateMenuItems();

        // Resync
        syncWithService();

        getActivityTitleForAnalytics();
        new StringBuilder("Podcast (").append(DashboardEntries.getName(this, dashboardIndex)).append(")");
    }

    /**
     * True when the service holds this playlist, whatever track it is on.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Only DOWNLOADING counts here. updateMenuItems uses this for the cancel item, while the
     * context menu and onPrepareOptionsMenu use isQueuedOrDownloading, which also counts QUEUED.
     */
    private boolean isDownloading(final String filename) {
        if (audioCacheService == null)
            return false;

        final CacheItem.Status status = audioCacheService.getItemStatus(filename);

        return status == CacheItem.Status.DOWNLOADING;
    }

    /**
     * Compares the playlist's own current index with the shown track, not the service's
     * currentTrackIndex.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    private boolean isQueuedOrDownloading(final String filename) {
        if (audioCacheService == null)
            return false;

        final CacheItem.Status status = audioCacheService.getItemStatus(filename);

        return status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING;
    }

    /**
     * Decides whether the context menu offers streaming. It returns false for STREAMING,
     * DOWNLOADING, DOWNLOADED, PLAYING and PAUSED, and true for NONE, QUEUED and the rest. Without
     * the cache service it is false.
     */
    private boolean canStartPlayback(final String filename) {
        if (audioCacheService == null)
            return false;

        final CacheItem.Status status = audioCacheService.getItemStatus(filename);

        return status != CacheItem.Status.STREAMING && status != CacheItem.Status.DOWNLOADING && status != CacheItem.Status.DOWNLOADED && status != CacheItem.Status.PLAYING && status != CacheItem.Status.PAUSED;
    }

    /**
     * Stricter than isPlaylistActive, because the service must also be on the shown track. It does
     * not check whether playback is running.
     */
    private boolean isCurrentTrackPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
    }

    /**
     * A null or empty name never matches, so broadcasts without a file name are ignored.
     */
    private boolean isCurrentFile(final String filename) {
        return filename != null && filename.length() > 0 && filename.equals(getCurrentFile());
    }

    private CacheItem.Status getCacheItemState(final String filename) {
        return audioCacheService != null ? audioCacheService.getItemStatus(filename) : CacheItem.Status.NONE;
    }

    /**
     * Does nothing unless the service is on this playlist and this track. The cache entry is set
     * to PAUSED before the PAUSE intent is sent.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex) {
            if (audioCacheService != null)
                audioCacheService.setItemStatus(getCurrentFile(), CacheItem.Status.PAUSED);

            final Intent pauseServiceIntent = new Intent("com.ValraDex.Naghamat_islamia.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(pauseServiceIntent);
        }
    }

    /**
     * Seek bar progress in milliseconds, or 0 when the layout has no seek bar.
     */
    private int getSeekPosition() {
        int seekPosition = 0;
        if (getSeekBar() != null)
            seekPosition = seekBar.getProgress();
        return seekPosition;
    }

    private void setStatusMessage(final String message) {
        if (statusText == null)
            statusText = findViewById(R.id.status_text);
        if (statusText != null)
            statusText.setText(message);
    }

    /**
     * URL of the shown track, used as the key for every cache lookup and broadcast match; an empty
     * string when there is no playlist or item.
     */
    private String getCurrentFile() {
        String fileName = "";

        if (playlist != null) {
            final AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
                fileName = item.uri;
        }

        return fileName;
    }

    /**
     * Without the cache service the status line keeps its current text.
     */
    private void refreshCacheStatus(final String filename) {
        if (audioCacheService != null)
            setStatusState(audioCacheService.getItemStatus(filename));
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null)
            downloadProgress = findViewById(R.id.download_progress);
        if (downloadProgress != null)
            downloadProgress.setVisibility(View.GONE);
    }

    /**
     * getPlaybackPosition is read as a position in ms. Only positive values are applied; 0 leaves the
     * bar as it is.
     */
    private void restoreCachedProgress(final String filename) {
        if (audioCacheService != null) {
            final int restoredPosition = audioCacheService.getPlaybackPosition(filename);
            // The time label is updated together with the bar, so both show the same restored
            // value.
            if (restoredPosition > 0 && getSeekBar() != null) {
                seekBar.setProgress(restoredPosition);
                setCurrentTime(TimeFormatter.formatMillis(restoredPosition));
            }
        }
    }

    /**
     * The jump-to-current item is visible only while the service holds this playlist, a track is
     * shown and the playlist's current index differs from that track. The options menu is
     * invalidated only when the visibility actually changes.
     */
    private void updateGotoTrackItem() {
        if (goToCurrentTrackItem != null) {
            final boolean oldVisible = goToCurrentTrackItem.isVisible();
            final boolean newVisible = audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrack();
            if (oldVisible != newVisible) {
                goToCurrentTrackItem.setVisible(newVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void setTotalTime(final String time) {
        if (totalTimeText == null)
            totalTimeText = findViewById(R.id.time_total);
        if (totalTimeText != null)
            totalTimeText.setText(time);
    }

    /**
     * Download and cancel items apply only to remote items not yet in the cache, delete to cached
     * ones. Without the cache service or a playlist, all three are hidden. The menu is redrawn only
     * if some visibility changed.
     */
    private void updateMenuItems() {
        boolean refreshOptionsMenu = false;
        String filename;

        if (audioCacheService != null && playlist != null) {
            filename = getCurrentFile();
            final AudioItem item = playlist.getItem(trackIndex);
            // Download and cancel both depend on this, while delete is judged from cache
            // availability alone.
            final boolean downloadable = item != null && item.isRemote() && !audioCacheService.isAvailable(filename);

            if (downloadItem != null) {
                final boolean oldVisible = downloadItem.isVisible();
                final boolean newVisible = downloadable && canDownload(filename);
                if (oldVisible != newVisible) {
                    downloadItem.setVisible(newVisible);
                    refreshOptionsMenu = true;
                }
            }
            if (cancelDownloadItem != null) {
                final boolean oldVisible = cancelDownloadItem.isVisible();
                final boolean newVisible = downloadable && isDownloading(filename);
                if (oldVisible != newVisible) {
                    cancelDownloadItem.setVisible(newVisible);
                    refreshOptionsMenu = true;
                }
            }
            if (deleteItem != null) {
                final boolean oldVisible = deleteItem.isVisible();
                final boolean newVisible = audioCacheService.isAvailable(getCurrentFile());
                if (oldVisible != newVisible) {
                    deleteItem.setVisible(newVisible);
                    refreshOptionsMenu = true;
                }
            }
        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                refreshOptionsMenu = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                refreshOptionsMenu = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                refreshOptionsMenu = true;
            }
        }

        if (refreshOptionsMenu)
            supportInvalidateOptionsMenu();
    }

    private void setCurrentTime(final String time) {
        if (currentTimeText == null)
            currentTimeText = findViewById(R.id.time_current);
        if (currentTimeText != null)
            currentTimeText.setText(time);
    }

    /**
     * Brings the buttons, seek bar, blink state and status line in line with the bound service's
     * state, the same way AudioServiceReceiver handles STATE_CHANGED. Without a service nothing
     * changes.
     */
    private void syncWithService() {
        CacheItem.Status status;

        if (audioService != null) {
            final AudioService.PlaybackState state = audioService.getState();

            final boolean playing = state == AudioService.PlaybackState.Playing;

            // The buttons follow isPlaying() rather than the Playing state read above.
            updatePlayPauseButtons(audioService.isPlaying());

            if (playing) {
                setupSeekBar();
                stopBlinking();

                // Playing refreshes the seek bar, which also schedules progressUpdater, and shows
                // the cache status when one is known, otherwise PLAYING.
                status = resolveCacheStatus(getCurrentFile(), CacheItem.Status.PLAYING);
            } else if (state == AudioService.PlaybackState.Paused) {
                startBlinking();

                status = CacheItem.Status.PAUSED;
            } else if (state == AudioService.PlaybackState.Stopped) {
                // Stopped rewinds the bar and label to 0:00 and shows the cache status, otherwise
                // STOPPED.
                resetProgress();
                stopBlinking();

                status = resolveCacheStatus(getCurrentFile(), CacheItem.Status.STOPPED);
            } else if (state == AudioService.PlaybackState.Preparing) {
                // Preparing shows "buffering" only for a remote item not yet in the cache, then
                // returns so the status line is not overwritten. Any other state also leaves the
                // status as it is.
                stopBlinking();

                if (playlist != null) {
                    final AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isRemote() && (audioCacheService == null || !audioCacheService.isAvailable(item.uri)))
                        setStatusMessage(getString(R.string.buffering));

                    return;
                } else
                    return;
            } else
                return;

            setStatusState(status);
        }
    }

    /**
     * Unlike getSeekBar, it stores the looked-up view in the field directly, and it resets the
     * label to 0:00 as well.
     */
    private void resetProgress() {
        if (seekBar == null)
            seekBar = findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);

        setCurrentTime("0:00");
    }

    /**
     * Always looks the seek bar up again and needs the player service. If the service is prepared
     * and on this track, max and progress come from the service in milliseconds, and while playing
     * progressUpdater is scheduled one second later. Otherwise the stored position for the track
     * is shown, or 0. It then installs the drag listener and sets the buttons.
     */
    private void setupSeekBar() {
        int duration;

        seekBar = findViewById(R.id.seekbar);
        if (seekBar == null || audioService == null)
            return;

        final boolean serviceStarted = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());

        final boolean trackStarted = serviceStarted && audioService.currentTrackIndex == trackIndex;

        if (audioService.isPrepared() && trackStarted) {
            seekBar.setMax(audioService.getDuration());

            int position = audioService.getCurrentPosition();
            // Non-positive positions show 0:00 and reset the bar, for example a freshly prepared
            // track at 0 ms.
            final String currentTime = position > 0 ? TimeFormatter.formatMillis(position) : "0:00";
            if (position > 0)
                seekBar.setProgress(position);
            else
                seekBar.setProgress(0);
            setCurrentTime(currentTime);

            duration = audioService.getDuration();
            final String totalTime = duration > 0 ? TimeFormatter.formatMillis(duration) : "0:00";
            setTotalTime(totalTime);

            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
        } else {
            AudioItem item;
            if (playlist != null)
                item = playlist.getItem(trackIndex);
            else
                item = null;

            if (audioCacheService != null && item != null) {
                int position = audioCacheService.getPlaybackPosition(item.uri);
                final String currentTime = position > 0 ? TimeFormatter.formatMillis(position) : "0:00";
                if (position > 0)
                    seekBar.setProgress(position);
                else
                    seekBar.setProgress(0);
                setCurrentTime(currentTime);
            } else
                seekBar.setProgress(0);
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public final void onStartTrackingTouch(SeekBar seekBar) {
            }

            // Only user drags act. The service seeks only when it is on this track, while the
            // label and the stored position for the shown file are updated in every case, so
            // getSeekPosition hands the dragged point to the next PLAY intent.
            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && audioService != null) {
                    if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex)
                        audioService.seekTo(progress);

                    setCurrentTime(TimeFormatter.formatMillis(progress));
                    if (audioCacheService != null)
                        audioCacheService.setPlaybackPosition(getCurrentFile(), progress);
                }
            }
        });

        // The buttons show "playing" only for this track, so playback of another track leaves the
        // play button visible.
        final boolean playing = audioService.isPlaying() && trackStarted;
        updatePlayPauseButtons(playing);
    }

    /**
     * Timer callback that toggles the elapsed-time label between visible and invisible. It does
     * nothing until setCurrentTime has found the label.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private void startBlinking() {
        if (blinker != null)
            blinker.start();
    }

    /**
     * Stops the timer only when the label is known, then forces the label visible so it is never
     * left hidden in an off phase.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeText != null) {
            blinker.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Polls the service once per second while it plays. On this track it copies the position into
     * the bar and label, then re-posts itself only while isPlaying() holds, so pausing, stopping
     * or unbinding ends the loop until setupSeekBar schedules it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (seekBar == null || audioService == null)
                return;
            if (audioService.isPlaying() || audioService.isPaused()) {
                int currentPosition = 0;
                final boolean serviceStarted = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());

                final boolean trackStarted = serviceStarted && audioService.currentTrackIndex == trackIndex;

                if (trackStarted) {
                    currentPosition = audioService.getCurrentPosition();
                    final String currentTime;
                    // Same rule as in setupSeekBar: a position of 0 or less shows 0:00.
                    if (currentPosition > 0) {
                        currentTime = TimeFormatter.formatMillis(currentPosition);
                        seekBar.setProgress(currentPosition);
                    } else {
                        currentTime = "0:00";
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(currentTime);
                }

                if (audioService.isPlaying())
                    seekBar.postDelayed(this, DateUtils.SECOND_IN_MILLIS);
            }
        }
    };

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast28126_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent screens are listed in a string-array resource read at call time.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    /**
     * Delegates to the shared static checker with the "material" argument.
     */
    @Override
    protected boolean isParentReachable() {
        return navigationChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        finish();

        super.onBackPressed();
    }

    /**
     * Handles the ids 11 to 19 that onCreateContextMenu adds. Cache actions use the bound cache
     * service when available; otherwise they send the matching intent to AudioCacheService so the
     * action still runs while unbound. Most cases return true at once. Cases 14 and 15, and case
     * 11 when an item exists, break out to the analytics title call below.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        Intent serviceIntent;

        switch (item.getItemId()) {
            case 11:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // The PendingIntent built by Podcast28126.createPlayPendingIntent for this
                        // playlist, track and title gets a request code from
                        // RequestCodeGenerator.next(). It is passed with the download, and in the
                        // fallback intent it travels as AUTOPLAY_INTENT with AUTOPLAY true.
                        final int requestCode = RequestCodeGenerator.next();
                        final PendingIntent playIntent = Podcast28126.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);

                        if (audioCacheService != null)
                            audioCacheService.startDownload(getCurrentFile(), false, true, playIntent);
                        else {
                            serviceIntent = new Intent("com.ValraDex.Naghamat_islamia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.ValraDex.Naghamat_islamia.extra.FROM_URI", getCurrentFile());
                            serviceIntent.putExtra("com.ValraDex.Naghamat_islamia.extra.AUTOPLAY", true);
                            serviceIntent.putExtra("com.ValraDex.Naghamat_islamia.extra.AUTOPLAY_INTENT", playIntent);
                            startService(serviceIntent);
                        }
                        break;
                    }
                }
                return true;
            // Plain download: the same fallback intent, but with AUTOPLAY false and no play
            // intent.
            case 12:
                if (audioCacheService != null)
                    audioCacheService.download(getCurrentFile(), false);
                else {
                    serviceIntent = new Intent("com.ValraDex.Naghamat_islamia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("com.ValraDex.Naghamat_islamia.extra.FROM_URI", getCurrentFile());
                    serviceIntent.putExtra("com.ValraDex.Naghamat_islamia.extra.AUTOPLAY", false);
                    startService(serviceIntent);

                }
                return true;
            // Cancel has no fallback intent, so it only acts while the cache service is bound.
            case 13:
                if (audioCacheService != null)
                    audioCacheService.cancelDownload(getCurrentFile());
                return true;
            case 14:
                playTrack(PlayerMode.STREAM);
                break;
            case 15:
                playTrack(playMode);
                break;
            case 16:
                if (isCurrentTrackPlaying())
                    pausePlayback();
                return true;
            case 17:
                if (isPlaylistActive()) {
                    serviceIntent = new Intent("com.ValraDex.Naghamat_islamia.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(serviceIntent);
                }
                return true;
            // Rewind: the service seeks to 0 and the stored position is cleared for the playlist's
            // current item, which may differ from the shown track. The bar and label reset only
            // when the service is on the shown track.
            case 18:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        final AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null)
                            audioCacheService.setPlaybackPosition(currentItem.uri, 0);
                    }
                    if (getSeekBar() != null) {
                        if (isCurrentTrackPlaying()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                return true;
            case 19:
                if (audioCacheService != null)
                    audioCacheService.deleteCachedFile(getCurrentFile());
                else {
                    serviceIntent = new Intent("com.ValraDex.Naghamat_islamia.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("com.ValraDex.Naghamat_islamia.extra.FROM_URI", getCurrentFile());
                    startService(serviceIntent);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }

        getActivityTitleForAnalytics();

        return true;
    }

    /**
     * Inflates the player controls into the music_controls stub, wires the play, pause and buttons
     * views for clicks and long-press context menus, restores the saved track index and loads the
     * banner ad. The playlist is normally found later, in onStart.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast28126_activity_title);

        final ViewStub controlsStub = findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.episode_controls);
            // NO_ID keeps the inflated layout's own root id instead of replacing it.
            controlsStub.setInflatedId(ViewStub.NO_ID);
            final View controlsView = controlsStub.inflate();

            if (controlsView == null)
                controlsStub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null)
            registerForContextMenu(buttonsView);

        if (dashboardIndex == -1)
            dashboardIndex = DashboardEntries.indexOf(this, "com.ValraDex.Naghamat_islamia.Podcast28126");

        if (savedInstanceState != null) {
            // The saved index is restored even when no playlist exists yet; onStart then loads
            // that track once the playlist is found.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1)
                loadTrack(trackIndex);
        }

        if (playlist != null && trackIndex == -1) {
            final Intent intent = getIntent();
            if (intent != null) {
                // This local shadows the field, and loadTrack assigns the field only if the index
                // has an item.
                final int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

                playlist = Podcast28126_PlaylistManager.getCurrentPlaylist();
                loadTrack(trackIndex);
            }
        }

        final LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
        // Hardware volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Starts with the theme's toolbar text color; onToolbarSwatchReady may replace it later.
        applyToolbarColor(Color.WHITE);
    }

    /**
     * The menu always gets a header, but items only once the cache service and playlist are
     * present. An uncached remote track offers download, cancel, stream, pause and stop as its
     * status allows, and other tracks offer play, pause and stop. Rewind needs a seek position
     * above 0, and delete needs a cached copy.
     */
    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null)
            return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService == null || playlist == null)
            return;

        final AudioItem item = playlist.getItem(trackIndex);
        if (item != null && item.isRemote() && !audioCacheService.isAvailable(getCurrentFile())) {
            if (downloadEnabled && canDownload(getCurrentFile())) {
                addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                addMenuItem(menu, 12, R.string.audio_context_menu_download);
            }
            if (isQueuedOrDownloading(getCurrentFile()))
                addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
            if (canStartPlayback(getCurrentFile()))
                addMenuItem(menu, 14, R.string.audio_context_menu_stream);
            if (isCurrentTrackPlaying() && audioService.isPlaying())
                addMenuItem(menu, 16, R.string.audio_context_menu_pause);
            if (isCurrentTrackPlaying()  && (audioService.isPlaying() || audioService.isPaused()))
                addMenuItem(menu, 17, R.string.audio_context_menu_stop);
        } else {
            // When the service is unbound, isCurrentTrackPlaying() is false, so the negated check
            // short-circuits before audioService is dereferenced and play is added.
            if (audioService == null) {
                if (!isCurrentTrackPlaying() || !audioService.isPlaying())
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
            } else {
                if (!isCurrentTrackPlaying() || !audioService.isPlaying())
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                if (isCurrentTrackPlaying() && audioService.isPlaying())
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                if (isCurrentTrackPlaying()  && (audioService.isPlaying() || audioService.isPaused()))
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
            }
        }

        if (seekBar != null && seekBar.getProgress() > 0)
            addMenuItem(menu, 18, R.string.audio_context_menu_rewind);

        if (audioCacheService.isAvailable(getCurrentFile()))
            addMenuItem(menu, 19, R.string.audio_context_menu_delete);
    }

    /**
     * Keeps references to the four items whose visibility later changes through updateMenuItems,
     * updateGotoTrackItem and onPrepareOptionsMenu. Share is pinned to the action bar when
     * shareEnabled is set and is otherwise removed; shareEnabled starts false.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (shareEnabled) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);

        // Delegates to the base class overload that also takes the inflater and a flag.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Loads the banner again after the base class's delayed-ad handling.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        final LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * A new launch intent replaces the playlist only when the manager has one, and loads a track
     * only for a TRACK_INDEX other than -1.
     */
    @Override
    public void onNewIntent(final Intent intent) {
        if (intent != null) {
            setIntent(intent);

            final Playlist playlist = Podcast28126_PlaylistManager.getCurrentPlaylist();
            if (playlist != null)
                this.playlist = playlist;

            final int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1)
                loadTrack(trackIndex);
        }
    }

    /**
     * Share and preferences fall through to startActivity at the end, while every other handled
     * item returns true directly.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int messageResId = 0;
        Intent intent;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Jumps to the playlist's current index; -1 or a missing playlist is reported with
                // a toast instead.
                if (playlist != null) {
                    final int currentTrackIndex = playlist.getCurrentIndex();
                    if (currentTrackIndex != -1)
                        loadTrack(currentTrackIndex);
                    else
                        messageResId = R.string.no_current_track;
                } else
                    messageResId = R.string.error_no_playlist;

                if (messageResId != 0)
                    Toast.makeText(this, messageResId, Toast.LENGTH_LONG).show();
                return true;
            case R.id.download:
                if (audioCacheService != null)
                    audioCacheService.download(getCurrentFile(), false);
                else {
                    intent = new Intent("com.ValraDex.Naghamat_islamia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.ValraDex.Naghamat_islamia.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.ValraDex.Naghamat_islamia.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case R.id.cancel_download:
                if (audioCacheService != null)
                    audioCacheService.cancelDownload(getCurrentFile());
                return true;
            case R.id.rewind:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        final AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null)
                            audioCacheService.setPlaybackPosition(currentItem.uri, 0);
                    }
                    if (getSeekBar() != null) {
                        if (isCurrentTrackPlaying()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                return true;
            case R.id.stop:
                if (isPlaylistActive()) {
                    final Intent stopServiceIntent = new Intent("com.ValraDex.Naghamat_islamia.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopServiceIntent);
                }
                return true;
            case R.id.delete:
                if (audioCacheService != null)
                    audioCacheService.deleteCachedFile(getCurrentFile());
                else {
                    intent = new Intent("com.ValraDex.Naghamat_islamia.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.ValraDex.Naghamat_islamia.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
            case R.id.share:
                // Builds "title (details) uri", where details are the artist, album and formatted
                // date joined by commas. Each part appears only when present, and the date only
                // when parsable. Example: title T, artist A, album B and no date give "T (A, B)
                // uri". An item with none of the three gives "T uri".
                String shareText = "";

                String subject = getTitle().toString();
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String title = audioItem.title;
                        final String artist = audioItem.artist;
                        final String album = audioItem.album;
                        final String date = audioItem.date;

                        final boolean hasArtist = artist != null && artist.length() > 0;
                        final boolean hasAlbum = album != null && album.length() > 0;
                        final boolean hasDate = date != null && date.length() > 0;

                        if (hasArtist || hasAlbum || hasDate) {
                            final StringBuilder text = new StringBuilder();
                            text.append(title).append(" (");
                            if (hasArtist) {
                                text.append(artist);
                                if (hasAlbum)
                                    text.append(", ").append(album);
                                if (hasDate) {
                                    final Date dateObj = DateParser.parse(date);
                                    if (dateObj != null)
                                        text.append(", ").append(DateUtils.formatDateTime(this, dateObj.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                                }
                            } else if (hasAlbum) {
                                text.append(album);
                                if (hasDate) {
                                    final Date dateObj = DateParser.parse(date);
                                    if (dateObj != null)
                                        text.append(", ").append(DateUtils.formatDateTime(this, dateObj.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                                }
                            } else if (hasDate) {
                                final Date dateObj = DateParser.parse(date);
                                if (dateObj != null)
                                    text.append(DateUtils.formatDateTime(this, dateObj.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                            }
                            text.append(")");
                            title = text.toString();
                        }

                        shareText = title + " " + audioItem.uri;
                    }
                    // With a playlist, the share text replaces the screen title as the subject,
                    // and the subject fills the listening_to string.
                    subject = shareText;
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, subject));
                break;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        startActivity(intent);

        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Recomputes visibility from scratch before every menu display. Unlike updateMenuItems, the
     * download, cancel and delete items also require downloadEnabled, and cancel counts QUEUED as
     * well as DOWNLOADING.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        if (goToCurrentTrackItem != null) {
            if (playlist != null && audioService != null) {
                final boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                final int currentTrackIndex = playlist.getCurrentIndex();
                // Same test as updateGotoTrackItem, except that it compares the playlist's current
                // index with the shown track directly.
                goToCurrentTrackItem.setVisible(isCurrentPlaylist && currentTrackIndex != -1 && currentTrackIndex != trackIndex);
            } else
                goToCurrentTrackItem.setVisible(false);
        }

        String filename;
        if (downloadEnabled && audioCacheService != null && playlist != null) {
            filename = getCurrentFile();
            final AudioItem item = playlist.getItem(trackIndex);
            final boolean downloadable = item != null && item.isRemote() && !audioCacheService.isAvailable(filename);

            if (downloadItem != null)
                downloadItem.setVisible(downloadable && canDownload(filename));
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(filename));
            if (deleteItem != null)
                deleteItem.setVisible(audioCacheService.isAvailable(getCurrentFile()));
        } else {
            if (downloadItem != null)
                downloadItem.setVisible(false);
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(false);
            if (deleteItem != null)
                deleteItem.setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // onCreate reads it back under the same key.
        outState.putInt("Track", trackIndex);
    }

    /**
     * The playlist and track are loaded before the services are bound so the connection callbacks
     * find them. The player service is only bound here, not started, while the cache service is
     * both started and bound. Receivers are created and registered only when onStop has cleared
     * them, so each start registers each receiver at most once.
     */
    @Override
    public void onStart() {
        super.onStart();

        // An existing playlist is kept across restarts; only a null one is fetched from the
        // manager.
        if (playlist == null)
            playlist = Podcast28126_PlaylistManager.getCurrentPlaylist();
        if (playlist != null) {
            if (trackIndex != -1)
                loadTrack(trackIndex);
            else {
                final Intent intent = getIntent();
                if (intent != null) {
                    final int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1)
                        loadTrack(trackIndex);
                }
            }
        }

        // Re-read on every start, so a change made in the preferences screen applies after
        // returning.
        playMode = PodcastPreferences.getPlayerMode(this);

        // The START intent with player type 2 serves only as the binding target; BIND_AUTO_CREATE
        // creates the service if needed.
        if (!playerConnected && !playerBinding) {
            playerBinding = true;

            final Intent intent = new Intent("com.ValraDex.Naghamat_islamia.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.ValraDex.Naghamat_islamia.extra.PLAYER_TYPE", 2);

            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;

            final Intent cacheIntent = new Intent("com.ValraDex.Naghamat_islamia.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);

            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && audioCacheService != null) {
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast28126_cache.dat");
        }

        IntentFilter filter;

        if (audioServiceReceiver == null) {
            filter = new IntentFilter("com.ValraDex.Naghamat_islamia.broadcast.STATE_CHANGED");
            filter.addAction("com.ValraDex.Naghamat_islamia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ValraDex.Naghamat_islamia.broadcast.POSITION_CHANGED");
            filter.addAction("com.ValraDex.Naghamat_islamia.broadcast.TRACK_CHANGED");
            filter.addAction("com.ValraDex.Naghamat_islamia.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (fileDownloaderReceiver == null) {
            filter = new IntentFilter("com.ValraDex.Naghamat_islamia.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.ValraDex.Naghamat_islamia.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.ValraDex.Naghamat_islamia.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.ValraDex.Naghamat_islamia.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null)
                broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
        }

        if (audioCacheReceiver == null) {
            filter = new IntentFilter("com.ValraDex.Naghamat_islamia.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.ValraDex.Naghamat_islamia.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.ValraDex.Naghamat_islamia.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.ValraDex.Naghamat_islamia.AudioCache.broadcast.DELETED");
            filter.addAction("com.ValraDex.Naghamat_islamia.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.ValraDex.Naghamat_islamia.AudioCache.broadcast.ERROR");
            filter.addAction("com.ValraDex.Naghamat_islamia.AudioCache.broadcast.LOADED");
            filter.addAction("com.ValraDex.Naghamat_islamia.AudioCache.broadcast.DOWNLOADING");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null)
                broadcastManager.registerReceiver(audioCacheReceiver, filter);
        }

        // Returns early while the player service is still connecting; the connection callback
        // calls it again.
        setupSeekBar();
    }

    /**
     * Tears down what onStart set up. The cache is saved before the service reference is dropped,
     * and unbinding also covers a bind still pending. statusText and seekBar are cleared so they
     * are looked up afresh after a restart.
     */
    @Override
    public void onStop() {
        super.onStop();
        stopBlinking(); // onServiceConnected starts it again while paused

        AudioCacheService.saveCache(this, audioCacheService);

        if (playerConnected || playerBinding) {
            unbindService(playerConnection);
            playerConnected = false;
            playerBinding = false;
            audioService = null;
        }
        if (cacheBound || cacheBinding) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            audioCacheService = null;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (audioCacheReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        statusText = null;
        seekBar = null;
    }

    /**
     * Reports download progress, cancellation and errors for the shown track only. Broadcasts
     * whose FROM_URI is empty or names another file are ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.ValraDex.Naghamat_islamia.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String filePath = intent.getStringExtra("com.ValraDex.Naghamat_islamia.extra.FROM_URI");
                if (filePath != null && filePath.length() > 0 && filePath.equals(getCurrentFile())) {
                    final long progressBytes = intent.getLongExtra("com.ValraDex.Naghamat_islamia.extra.PROGRESS_BYTES", 0);
                    final long totalBytes = intent.getLongExtra("com.ValraDex.Naghamat_islamia.extra.TOTAL_BYTES", 0);
                    // With a known total, the status text shows both sizes and the progress bar
                    // runs up to the scaled total, hiding itself once progress reaches max.
                    // Without a total, only the byte count is shown and the bar is left as it was.
                    if (totalBytes > 0) {
                        setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                        final int progress = TimeFormatter.toProgressValue(progressBytes);
                        final int max = TimeFormatter.toProgressValue(totalBytes);
                        if (downloadProgress == null)
                            downloadProgress = findViewById(R.id.download_progress);
                        if (downloadProgress != null) {
                            downloadProgress.setMax(max);
                            downloadProgress.setProgress(progress);
                            downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
                        }
                    } else
                        setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));

                    updateMenuItems();
                }
            } else if ("com.ValraDex.Naghamat_islamia.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String filePath = intent.getStringExtra("com.ValraDex.Naghamat_islamia.extra.FROM_URI");
                if (filePath != null && filePath.length() > 0 && filePath.equals(getCurrentFile())) {
                    setStatusState(CacheItem.Status.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("com.ValraDex.Naghamat_islamia.FileDownloader.broadcast.ERROR".equals(action)) {
                final String filePath = intent.getStringExtra("com.ValraDex.Naghamat_islamia.extra.FROM_URI");
                if (filePath != null && filePath.length() > 0 && filePath.equals(getCurrentFile())) {
                    // A non-empty error text is shown inside the error_message string; otherwise
                    // the generic ERROR status text appears.
                    final String errorMessage = intent.getStringExtra("com.ValraDex.Naghamat_islamia.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0)
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    else
                        setStatusState(CacheItem.Status.ERROR);
                    hideDownloadProgress();

                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Applies cache service broadcasts to the shown track. Most actions match FROM_URI against the
     * current file; STATUS_CHANGE uses the FILE extra instead, and LOADED compares the cache file
     * name with the two files selected in cacheConnection.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ValraDex.Naghamat_islamia.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                final String filePath = intent.getStringExtra("com.ValraDex.Naghamat_islamia.extra.FILE");
                if (filePath != null && filePath.length() > 0 && filePath.equals(getCurrentFile())) {
                    final String statusText = intent.getStringExtra("com.ValraDex.Naghamat_islamia.extra.STATUS");
                    if (statusText != null) {
                        // valueOf expects the exact enum constant name and throws
                        // IllegalArgumentException for any other text.
                        final CacheItem.Status status = CacheItem.Status.valueOf(statusText);
                        setStatusState(status);
                        updateMenuItems();
                    }
                }
            } else if ("com.ValraDex.Naghamat_islamia.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.ValraDex.Naghamat_islamia.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                final String filePath = intent.getStringExtra("com.ValraDex.Naghamat_islamia.extra.FROM_URI");
                if (filePath != null && filePath.length() > 0 && filePath.equals(getCurrentFile())) {
                    hideDownloadProgress();
                    updateMenuItems();
                    setStatusState(CacheItem.Status.DOWNLOADED);
                    // The new DOWNLOADED entry keeps the service's current position when the service
                    // is on this episode; -1 means it is not, and only the status is set.
                    if (audioCacheService != null && playlist != null) {
                        final CacheItem.Status cacheStatus = CacheItem.Status.DOWNLOADED;

                        int seekPosition = -1;
                        if (isCurrentTrackPlaying())
                            seekPosition = audioService.getCurrentPosition();

                        if (seekPosition != -1)
                            audioCacheService.setPlaybackPositionAndStatus(filePath, seekPosition, cacheStatus);
                        else
                            audioCacheService.setItemStatus(filePath, cacheStatus);
                    }
                }
            } else if ("com.ValraDex.Naghamat_islamia.AudioCache.broadcast.DELETED".equals(action)) {
                final String filePath = intent.getStringExtra("com.ValraDex.Naghamat_islamia.extra.FROM_URI");
                if (filePath != null && filePath.length() > 0 && filePath.equals(getCurrentFile())) {
                    // The deleted notice stays for 4500 ms. The status line then returns to
                    // PLAYING or PAUSED from the player service, or else to the cache status, and
                    // the menu is refreshed.
                    setStatusMessage(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public final void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying())
                                        setStatusState(CacheItem.Status.PLAYING);
                                    else if (audioService.isPaused())
                                        setStatusState(CacheItem.Status.PAUSED);
                                    else if (audioCacheService != null)
                                        setStatusState(audioCacheService.getItemStatus(getCurrentFile()));
                                } else if (audioCacheService != null)
                                    setStatusState(audioCacheService.getItemStatus(getCurrentFile()));

                                updateMenuItems();
                            }
                        }, 4500);
                    }

                    Toast.makeText(Podcast28126_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.ValraDex.Naghamat_islamia.AudioCache.broadcast.CANCELLED".equals(action)) {
                final String filePath = intent.getStringExtra("com.ValraDex.Naghamat_islamia.extra.FROM_URI");
                if (filePath != null && filePath.length() > 0 && filePath.equals(getCurrentFile())) {
                    setStatusState(CacheItem.Status.CANCELLED);
                    updateMenuItems();
                }
            } else if ("com.ValraDex.Naghamat_islamia.AudioCache.broadcast.ERROR".equals(action)) {
                final String filePath = intent.getStringExtra("com.ValraDex.Naghamat_islamia.extra.FROM_URI");
                if (filePath != null && filePath.length() > 0 && filePath.equals(getCurrentFile())) {
                    final String errorMessage = intent.getStringExtra("com.ValraDex.Naghamat_islamia.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0)
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    else
                        setStatusState(CacheItem.Status.ERROR);

                    updateMenuItems();
                }
            } else if ("com.ValraDex.Naghamat_islamia.AudioCache.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.ValraDex.Naghamat_islamia.extra.FILENAME");
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast28126_cache.dat")))
                    updateMenuItems();
            } else if ("com.ValraDex.Naghamat_islamia.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                final String filePath = intent.getStringExtra("com.ValraDex.Naghamat_islamia.extra.FROM_URI");
                if (filePath != null && filePath.length() > 0 && filePath.equals(getCurrentFile()))
                    updateMenuItems();
            }
        }
    }

    /**
     * Mirrors player service broadcasts on screen. STATE_CHANGED is handled like syncWithService
     * but from the broadcast's extras, and POSITION_CHANGED moves the bar and stores the position.
     * TRACK_CHANGED shows the new track, and ERROR shows the error status while bound.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ValraDex.Naghamat_islamia.broadcast.STATE_CHANGED".equals(action)) {
                final String stateStr = intent.getStringExtra("com.ValraDex.Naghamat_islamia.extra.STATE");
                final int playerType = intent.getIntExtra("com.ValraDex.Naghamat_islamia.extra.PLAYER_TYPE", 0);
                final AudioItem playingItem = intent.getParcelableExtra("com.ValraDex.Naghamat_islamia.extra.CURRENT_ITEM");

                // A state change for another player type, another current index or another item
                // resets this screen to stopped, with the play button shown and blinking off,
                // before returning.
                if (playerType != 2 || playlist == null || playingItem == null || playlist.getCurrentIndex() != trackIndex || !playingItem.isSameItem(playlist.getCurrentItem())) {
                    resetProgress();

                    updatePlayPauseButtons(false);
                    stopBlinking();

                    return;
                }

                // stateStr must be an exact PlaybackState name; valueOf throws
                // IllegalArgumentException otherwise.
                final AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateStr);
                final boolean playing = playbackState == AudioService.PlaybackState.Playing;

                updatePlayPauseButtons(playing);

                CacheItem.Status status;
                if (playbackState == AudioService.PlaybackState.Playing) {
                    setupSeekBar();
                    stopBlinking();

                    status = resolveCacheStatus(getCurrentFile(), CacheItem.Status.PLAYING);
                } else if (playbackState == AudioService.PlaybackState.Paused) {
                    startBlinking();

                    status = CacheItem.Status.PAUSED;
                } else if (playbackState == AudioService.PlaybackState.Stopped) {
                    resetProgress();
                    stopBlinking();

                    status = resolveCacheStatus(getCurrentFile(), CacheItem.Status.STOPPED);
                } else if (playbackState == AudioService.PlaybackState.Preparing) {
                    stopBlinking();

                    if (playlist != null) {
                        final AudioItem item = playlist.getItem(trackIndex);
                        if (item != null && item.isRemote() && (audioCacheService == null || !audioCacheService.isAvailable(item.uri)))
                            setStatusMessage(getString(R.string.buffering));

                        return;
                    } else
                        return;
                } else
                    return;

                setStatusState(status);

                // Only a Playing state changes the jump-to-current item here.
                final AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateStr);
                if (newState == AudioService.PlaybackState.Playing)
                    updateGotoTrackItem();
            } else if ("com.ValraDex.Naghamat_islamia.broadcast.POSITION_CHANGED".equals(action)) {
                final String filename = intent.getStringExtra("com.ValraDex.Naghamat_islamia.extra.FILE");
                if (isCurrentFile(filename)) {
                    // The position is in milliseconds and defaults to 0 when the extra is missing.
                    // It is also stored for the file.
                    final int position = intent.getIntExtra("com.ValraDex.Naghamat_islamia.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatMillis(position));
                    }
                    if (audioCacheService != null)
                        audioCacheService.setPlaybackPosition(filename, position);
                }
            } else if ("com.ValraDex.Naghamat_islamia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // nothing to update on this screen
            } else if ("com.ValraDex.Naghamat_islamia.broadcast.TRACK_CHANGED".equals(action)) {
                // This local shadows the field. A different index from the service triggers
                // loadTrack for it.
                final int trackIndex = intent.getIntExtra("com.ValraDex.Naghamat_islamia.extra.TRACK_INDEX", -1);
                if (trackIndex != Podcast28126_Episode.this.trackIndex)
                    loadTrack(trackIndex);
            } else if ("com.ValraDex.Naghamat_islamia.broadcast.ERROR".equals(action)) {
                // Shown only while bound; an error broadcast after unbinding leaves the status
                // line as it is.
                if (audioService != null)
                    setStatusState(CacheItem.Status.ERROR);
            }
        }
    }

    /**
     * A white background swatch is ignored for the controls and header backgrounds, but the text
     * color is always applied, and white text falls back to the theme color in applyToolbarColor.
     */
    @Override
    protected void onToolbarSwatchReady(final int bgColor, final int textColor) {
        if (bgColor != Color.WHITE) {
            toolbarColor = bgColor;

            final LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(toolbarColor);

            final LinearLayout episodeHeader = findViewById(R.id.episode_header);
            if (episodeHeader != null)
                episodeHeader.setBackgroundColor(toolbarColor);
        }
        applyToolbarColor(textColor);
    }

    /**
     * Sets audio_episode_main as the content layout; the views looked up in onCreate come from it.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }
}
