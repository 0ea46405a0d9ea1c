/*
 * Each test starts AudioService's commands directly through onStartCommand and then checks what it
 * reports: the local broadcasts it sends, its own state, the cache status of the episode and the
 * foreground notification. setUp builds one three-episode playlist, gives every episode a fixed
 * duration in ShadowMediaPlayer and binds the real cache service. It then hands the playlist to
 * the service, so every test starts from the same loaded, idle player. Main-looper work is drained
 * after each command, and playback time passes only when a test calls play(ms).
 */
package com.ValraDex.Naghamat_islamia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.preference.ListPreference;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Drives AudioService with the intents the podcast screens send, over the test podcast host's
 * feed expanded into a playlist. Robolectric's MediaPlayer is told here that each episode lasts 2 s.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Every action, broadcast and extra name below is built from this prefix, so it must match the
     * names AudioService uses.
     */
    private static final String PREFIX = "com.ValraDex.Naghamat_islamia.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts are kept in delivery order; last() searches from the end, so the newest match
     * wins.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private ServiceController<AudioService> controller;
    private AudioService service;
    private ServiceController<AudioCacheService> cacheController;
    private AudioCacheService cache;
    private Playlist playlist;

    @Before
    public void setUp() throws Exception {
        PodcastHost.ensureStarted();
        // The single feed entry of type PODCAST_FEED expands into the episodes the host serves;
        // the assertion below pins the count at three, and every index 0..2 in the tests rests on
        // it.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Podcast28125/podcast_playlist_1", "Podcast28125");
        expander.detailActivityClassName = Podcast28125_Episode.class.getName();
        // The feed is fetched over HTTP, which is why the host must be answering first.
        playlist = expander.addTracks(new String[] {PodcastHost.URL + "Podcast28125.xml"}, new String[] {""},
                new String[] {""}, new String[] {"PODCAST_FEED"}).build();
        assertEquals(3, playlist.size());
        for (int i = 0; i < playlist.size(); i++) {
            // MediaInfo(2000, 0) gives each episode a duration of 2000 ms and no preparation
            // delay, so a PLAY reaches Playing on the next idle and play(2100) runs past the end
            // of a track.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(playlist.getUri(i)), new MediaInfo(2000, 0));
        }
        IntentFilter filter = new IntentFilter();
        // Only these three actions are recorded; any other broadcast from the service is ignored
        // by the recorder.
        for (String action : new String[] {"STATE_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);

        // The service binds the audio cache, as the screens do.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        cacheController = Robolectric.buildService(AudioCacheService.class).create();
        cache = cacheController.get();
        // When the service binds AudioCacheService, Robolectric hands it this cache instance's
        // binder, so statuses the service writes can be read back through the cache field.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
                cache.onBind(null));
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
        // Runs the work that creating the service posted to the main looper, such as delivering
        // the cache binding, before the playlist is handed over.
        idle();
        // What a screen does before it sends PLAY: hand over its playlist.
        service.setPlaylist(playlist);
        // Player type 2 matches the PLAYER_TYPE extra that send() adds and the value that the
        // first test reads back from STATE_CHANGED.
        service.playerType = 2;
        service.setActive(true);
    }

    /** The local broadcast manager outlives each test's application: leave no receiver behind. */
    @After
    public void tearDown() {
        controller.destroy();
        cacheController.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
    }

    /**
     * A negative track index sends the bare action with no extras, as PAUSE, STOP, NEXT and
     * PREVIOUS are sent here. PLAY is sent with an index.
     */
    private void send(String action, int trackIndex) {
        Intent intent = new Intent(PREFIX + "audio.action." + action, null, app, AudioService.class);
        if (trackIndex >= 0) {
            intent.putExtra(PREFIX + "extra.TRACK_INDEX", trackIndex).putExtra(PREFIX + "extra.PLAYER_TYPE", 2);
        }
        // The command is delivered straight to onStartCommand rather than through startService;
        // idle() then runs the handler work and delivers the broadcasts it posted.
        service.onStartCommand(intent, 0, 1);
        idle();
    }

    private static void idle() {
        // Runs only tasks that are already due; the clock does not move, so a playing track's
        // position stays where it is.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void play(long millis) {
        // Moves the paused main-looper clock forward and runs every task that falls due. For
        // example, play(2100) after a 2000 ms episode starts runs its completion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private Intent last(String action) {
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (broadcasts.get(i).getAction().equals(PREFIX + "broadcast." + action)) {
                return broadcasts.get(i);
            }
        }
        // Null when nothing with that action was recorded, which the autoplay test relies on.
        // lastState() then throws a NullPointerException instead.
        return null;
    }

    private String lastState() {
        return last("STATE_CHANGED").getStringExtra(PREFIX + "extra.STATE");
    }

    /**
     * The broadcast state, the service's index, the playlist cursor and the URI of the broadcast
     * item must all agree on the same episode.
     */
    private void assertPlaying(int index) {
        assertEquals("Playing", lastState());
        assertEquals(index, service.currentTrackIndex);
        assertEquals(index, service.getPlaylist().getCurrentIndex());
        AudioItem item = last("STATE_CHANGED").getParcelableExtra(PREFIX + "extra.CURRENT_ITEM");
        assertEquals(playlist.getUri(index), item.uri);
    }

    @Test
    public void playWithTrackIndexStartsThatEpisode() {
        send("PLAY", 1);

        assertPlaying(1);
        assertEquals(2, last("STATE_CHANGED").getIntExtra(PREFIX + "extra.PLAYER_TYPE", 0));
        assertEquals(1, last("TRACK_CHANGED").getIntExtra(PREFIX + "extra.TRACK_INDEX", -1));
        assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);
        // No cache entry was set for episode 1, so it plays from its network URI.
        assertTrue(service.isStreaming());
        assertEquals("Evening Madih", service.getNowPlayingText());
        // The notification's content intent opens the detail screen set on the expander, with the
        // index of the playing episode.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Podcast28125_Episode.class.getName(), opens.getComponent().getClassName());
        assertEquals(1, opens.getIntExtra("TRACK_INDEX", -1));
    }

    /**
     * A download's autoplay intent, as the list screen builds it, sent when the service holds no
     * loaded playlist: the playlist manager loads the saved list first.
     */
    @Test
    public void autoplayIntentReloadsItsPlaylist() throws Exception {
        // Saves the playlist to a file so that the manager has a list to load later.
        Podcast28125_PlaylistManager.setCurrentPlaylist(playlist);
        runManager(new Intent(PREFIX + "Podcast28125.PlaylistManager.action.SAVE")
                .putExtra(PREFIX + "PlaylistManager.extra.FILENAME", "Podcast28125_playlist.json"));
        // Both the service's own list and the list the manager last handed over are cleared, so
        // the service has nothing to play from.
        service.setPlaylist(null);
        AudioService.managedPlaylist = null; // the list the manager last handed over is gone
        // The service receives the very intent that the list screen wraps in its PendingIntent.
        Intent autoplay = shadowOf(Podcast28125.buildPendingPlayIntent(app, playlist, 2, "Podcast", 1)).getSavedIntent();
        service.onStartCommand(autoplay, 0, 1);
        idle();
        // Nothing plays yet: the service must first have the playlist manager load the list.
        assertNull(last("STATE_CHANGED"));
        List<Intent> started = shadowOf(app).getAllStartedServices();
        // The last service the app started is taken as the manager request that the service sent;
        // once it runs, episode 2 starts.
        runManager(started.get(started.size() - 1));

        assertPlaying(2);
        // A different object with the same playlist identity shows that the list was read back
        // from the file.
        assertTrue(service.getPlaylist() != playlist && service.getPlaylist().isSamePlaylist(playlist));
    }

    /** Runs a playlist manager request on this thread, as its worker would, and delivers its broadcasts. */
    private void runManager(Intent request) throws Exception {
        // Runs the request synchronously; idle() then delivers the manager's broadcasts, including
        // the one the service reacts to.
        ScreenHarness.handle(Podcast28125_PlaylistManager.class, request);
        idle();
    }

    @Test
    public void episodeInTheCachePlaysItsFile() {
        // The network URI is made to fail and only the cached file's path has media info, so
        // reaching Playing proves that the file was played.
        cache.setDownloaded(playlist.getUri(0), true);
        ShadowMediaPlayer.addException(DataSource.toDataSource(playlist.getUri(0)), new IOException("no network"));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cache.getFilePath(playlist.getUri(0))), new MediaInfo(2000, 0));

        send("PLAY", 0);

        assertPlaying(0);
        assertTrue(service.isPlayingLocal());
    }

    @Test
    public void pauseThenPlayResumesAtTheSamePositionAndTheCacheShowsTheState() {
        send("PLAY", 0);
        play(700);
        send("PAUSE", -1);
        assertEquals("Paused", lastState());
        assertEquals(CacheItem.Status.PAUSED, cache.getItemStatus(playlist.getUri(0)));
        int position = service.getCurrentPosition();
        // After 700 ms of simulated playback the position is at least 700.
        assertTrue(position >= 700);
        // While paused, 500 ms of clock time must not move the position.
        play(500);
        assertEquals(position, service.getCurrentPosition());

        send("PLAY", 0);

        assertPlaying(0);
        assertEquals(CacheItem.Status.STREAMING, cache.getItemStatus(playlist.getUri(0)));
        // Resuming continues from the paused position: paused at 700, then 300 ms more gives 1000.
        assertEquals(position, service.getCurrentPosition());
        play(300);
        assertEquals(position + 300, service.getCurrentPosition());
    }

    @Test
    public void stopEndsPlaybackAndItsNotification() {
        send("PLAY", 0);
        send("STOP", -1);

        assertEquals("Stopped", lastState());
        assertEquals(CacheItem.Status.STOPPED, cache.getItemStatus(playlist.getUri(0)));
        assertTrue(service.isStopped());
        // A stopped player reports position -1.
        assertEquals(-1, service.getCurrentPosition());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void nextAndPreviousMoveOneTrack() {
        send("PLAY", 0);
        send("NEXT", -1);
        assertPlaying(1);
        // Moving on marks the track that was left as STOPPED in the cache.
        assertEquals(CacheItem.Status.STOPPED, cache.getItemStatus(playlist.getUri(0)));
        assertEquals(1, last("TRACK_CHANGED").getIntExtra(PREFIX + "extra.TRACK_INDEX", -1));

        send("PREVIOUS", -1);
        assertPlaying(0);
        assertEquals(0, last("TRACK_CHANGED").getIntExtra(PREFIX + "extra.TRACK_INDEX", -1));
    }

    @Test
    public void endOfTrackMovesOnAsRepeatSays() {
        send("PLAY", 1);
        // Episode 1 completes after 2000 ms and playback moves to episode 2.
        play(2100);
        assertPlaying(2);
        // Episode 2 is the last one; with no repeat mode set, its completion stops playback and
        // clears the cursor to -1.
        play(2100);
        assertEquals("Stopped", lastState());
        assertEquals(-1, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send("PLAY", 0);
        // With ONE_TRACK, completing episode 0 starts it again, so the position is back under its
        // 2000 ms length.
        play(2100);
        assertPlaying(0);
        assertTrue(service.getCurrentPosition() < 2000);
    }

    @Test
    public void failingDataSourceBroadcastsError() {
        // Preparing the source throws at once, so the player stops and the error message names the
        // episode's title.
        ShadowMediaPlayer.addException(DataSource.toDataSource(playlist.getUri(2)), new IOException("unreachable"));
        send("PLAY", 2);
        assertEquals("Stopped", lastState());
        assertTrue(last("ERROR").getStringExtra(PREFIX + "extra.ERROR_MESSAGE").contains("Dawn Ibtihal"));

        // A source that fails while it plays.
        broadcasts.clear();
        MediaInfo failing = new MediaInfo(2000, 0);
        // The shadow raises an error 500 ms into playback, with these codes.
        failing.scheduleErrorAtOffset(500, 1, -1004);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(playlist.getUri(1)), failing);
        send("PLAY", 1);
        // Nothing has failed while the clock has not moved.
        assertNull(last("ERROR"));
        // 600 ms passes the 500 ms error offset.
        play(600);
        assertNotNull(last("ERROR"));
        assertEquals("Stopped", lastState());
        assertFalse(service.isPlaying());
    }

    @Test
    public void preferencesScreenSetsThePlayerMode() {
        // STREAM is the mode when nothing has been saved yet.
        assertEquals(PlayerMode.STREAM, PodcastPreferences.getPlayerMode(app));
        PodcastPreferences screen = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        ListPreference mode = (ListPreference) screen.findPreference("player_mode");
        // ListPreference.setValue persists the value into the shared preferences that
        // getPlayerMode reads.
        mode.setValue("DOWNLOAD");

        assertEquals(PlayerMode.DOWNLOAD, PodcastPreferences.getPlayerMode(app));
    }
}
