/*
 * Each test runs once for each of the three podcast list screens, with that podcast's episode
 * count. ScreenHarness opens the screen, records the service requests it makes and runs those
 * services, and host.audio is the player they drive. Tests press buttons, options menu items and
 * long-press menu items, then check the player's state, its playlist cursor and repeat mode,
 * toasts and started activities. Rows come from a RecyclerView that is laid out by hand so that
 * its view holders exist. close() tears the screen down unless a test has already destroyed it and
 * cleared the controller.
 */
package com.ValraDex.Naghamat_islamia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The features of the three podcast list screens, each run as a user runs it from the dashboard. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PodcastListScreenTest {
    /** Context menu groups: a remote episode that is not cached is streamed, a cached one played. */
    private static final int STREAM = 14, PLAY = 15, PAUSE = 16, STOP = 17, REWIND = 18;

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // The third value is how many rows the feed gives each screen.
        return Arrays.asList(new Object[][] {{"Podcast28125", Podcast28125.class, 3},
                {"Podcast28126", Podcast28126.class, 2}, {"Podcast28127", Podcast28127.class, 2}});
    }

    private final String podcast;
    private final Class<? extends AndromoActivity> screenClass;
    private final int episodes;
    private ScreenHarness host;
    private ActivityController<? extends AndromoActivity> controller;
    private AndromoActivity screen;

    public PodcastListScreenTest(String podcast, Class<? extends AndromoActivity> screenClass, int episodes) {
        this.podcast = podcast;
        this.screenClass = screenClass;
        this.episodes = episodes;
    }

    @Before
    public void open() throws Exception {
        host = new ScreenHarness();
        controller = host.open(screenClass);
        screen = controller.get();
    }

    @After
    public void close() {
        // Null only after the crash test, which destroys the screen itself.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        host.close();
    }

    @Test
    public void firstOpenExpandsTheFeedAndTheNextOpenLoadsTheSavedList() throws Exception {
        // On failure, the message lists the requests that were recorded.
        assertTrue(host.requests.toString(), host.requests.contains(manager("EXPAND")));
        assertRows();
        // Reopening must load the saved list rather than fetch the feed again.
        controller.pause().stop().destroy();
        host.requests.clear();
        controller = host.open(screenClass);
        screen = controller.get();
        assertTrue(host.requests.contains(manager("LOAD")));
        assertFalse(host.requests.contains(manager("EXPAND")));
        assertRows();
    }

    @Test
    public void refreshExpandsTheFeedAgainAndKeepsThePlayingRow() throws Exception {
        contextItem(STREAM, 1);
        host.requests.clear();
        shadowOf(screen).clickMenuItem(R.id.refresh);
        host.runServices();
        assertTrue(host.requests.contains(manager("EXPAND")));
        assertRows();
        // The refreshed list keeps its cursor on the row that was streaming.
        assertEquals(1, host.audio.getPlaylist().getCurrentIndex());
    }

    @Test
    public void playButtonPlaysAndTheContextMenuStreamsARow() throws Exception {
        click(R.id.play);
        assertPlaying(0);
        contextItem(STREAM, 1);
        assertPlaying(1);
    }

    @Test
    public void contextMenuPausesRewindsAndStopsTheCurrentRow() throws Exception {
        contextItem(STREAM, 1);
        // Seeks to 1000 ms so that REWIND has something to undo: the position drops to 0.
        host.audio.seekTo(1000);
        contextItem(PAUSE, 1);
        assertTrue(host.audio.isPaused());
        contextItem(REWIND, 1);
        assertEquals(0, host.audio.getCurrentPosition());
        contextItem(STOP, 1);
        assertTrue(host.audio.isStopped());
    }

    @Test
    public void pauseWhilePreparingLeavesTheEpisodePausedOncePrepared() throws Exception {
        // From now on every source lasts 2000 ms and takes 500 ms to prepare, so PLAY stays in
        // Preparing until the clock moves.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 500));
        // Row 1 is episode _2, because files are numbered from 1; marking it downloaded makes the
        // menu offer PLAY for that row instead of STREAM.
        host.cacheController.get().setDownloaded(PodcastHost.URL + "audio/" + podcast + "_2.wav", true);
        contextItem(PLAY, 1);
        assertEquals(AudioService.PlaybackState.Preparing, host.audio.getState());
        contextItem(PAUSE, 1);
        // 600 ms passes the 500 ms preparation: the player is prepared but stays paused, at
        // position 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(host.audio.isPrepared());
        assertTrue(host.audio.isPaused());
        assertEquals(0, host.audio.getCurrentPosition());
    }

    @Test
    public void nextAndPreviousButtonsMoveThePlayer() throws Exception {
        click(R.id.play);
        click(R.id.next);
        assertPlaying(1);
        click(R.id.prev);
        assertPlaying(0);
        click(R.id.pause);
        assertTrue(host.audio.isPaused());
        click(R.id.stop);
        assertTrue(host.audio.isStopped());
    }

    @Test
    public void repeatOptionsAndTheRepeatButtonSetThePlayersRepeatMode() throws Exception {
        click(R.id.play);
        // The options menu sets the playlist's repeat mode directly.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getPlaylist().repeatMode);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, host.audio.getPlaylist().repeatMode);
        // Starting from OFF, the repeat button moves to ONE_TRACK and then to ALL_TRACKS, with a
        // toast for the new mode.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio.getPlaylist().repeatMode);
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getPlaylist().repeatMode);
        assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theChosenRepeatModeOutlivesARefreshAndAReopen() throws Exception {
        click(R.id.play);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        host.runServices();
        // Refreshing the list keeps the chosen mode.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getPlaylist().repeatMode);
        controller.pause().stop().destroy();
        controller = host.open(screenClass);
        screen = controller.get();
        click(R.id.indicator_repeat); // goes on from the kept mode: all tracks, then off
        assertEquals(Playlist.RepeatMode.OFF, host.audio.getPlaylist().repeatMode);
    }

    /** An earlier cache sync, still running when the screen stops, ends without a crash. */
    @Test
    public void aCacheSyncRunningWhenTheScreenStopsEndsWithoutACrash() throws Exception {
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Records uncaught exceptions from any thread, including sync threads, instead of letting
        // them end the run.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        // Reads the cache service's private map so that its monitor can be held.
        Field cache = AudioCacheService.class.getDeclaredField("cache");
        cache.setAccessible(true);
        Object map = cache.get(host.cacheController.get());
        // Gives the cache an entry for episode 1 before the syncs start.
        host.cacheController.get().setItemStatus(PodcastHost.URL + "audio/" + podcast + "_1.wav", CacheItem.Status.STOPPED);
        // The LOADED broadcast for the cache file starts a cache sync in the screen.
        Intent loaded = new Intent("com.ValraDex.Naghamat_islamia.AudioCache.broadcast.LOADED")
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.ValraDex.Naghamat_islamia.extra.FILENAME", "audio_cache.dat");
        try {
            synchronized (map) { // holds the syncs at their first look into the cache
                for (int sync = 0; sync < 2; sync++) {
                    LocalBroadcastManager.getInstance(screen).sendBroadcast(loaded);
                    host.idle();
                }
                // Both syncs are waiting on the map's monitor when the screen pauses and stops.
                Thread.sleep(100);
                controller.pause().stop();
            }
            // After the monitor is released, the syncs get 300 ms to run to their end.
            Thread.sleep(300);
        } finally {
            // The previous handler is restored even if the test fails.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        // The screen is destroyed here and the field cleared, so close() does not stop it a second
        // time.
        controller.destroy();
        controller = null;
        // No thread may have ended with an uncaught exception.
        assertEquals(List.of(), crashes);
    }

    @Test
    public void goToCurrentTrackOpensThePlayingEpisodeOrSaysThereIsNone() throws Exception {
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        // With nothing playing, the screen shows a toast instead of opening an episode.
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        contextItem(STREAM, 1);
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEpisodeOpened(1);
    }

    @Test
    public void upReturnsToTheDashboard() {
        shadowOf(screen).clickMenuItem(android.R.id.home);
        // Up starts the dashboard activity.
        assertEquals(Dashboard_000.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void preferencesOpen() {
        shadowOf(screen).clickMenuItem(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aTapOnARowOpensItsEpisode() {
        row(1).performClick();
        host.idle();
        assertEpisodeOpened(1);
    }

    private String manager(String action) {
        return "com.ValraDex.Naghamat_islamia." + podcast + ".PlaylistManager.action." + action;
    }

    private View row(int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Measuring and laying out at 480x1600 makes the RecyclerView bind rows. Without it,
        // findViewHolderForAdapterPosition returns null and the next call throws.
        list.measure(0, 0);
        list.layout(0, 0, 480, 1600);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private void assertRows() {
        RecyclerView list = screen.findViewById(R.id.recycler);
        assertEquals(episodes, list.getAdapter().getItemCount());
        String title = ((TextView) row(0).findViewById(R.id.title_text)).getText().toString();
        // The first row must show a title that is not empty, not a URL.
        assertTrue(title, title.length() > 0 && !title.contains("http"));
    }

    private void click(int button) throws Exception {
        screen.findViewById(button).performClick();
        // Runs the service requests the click queued, so that the player's state can be asserted.
        host.runServices();
    }

    /** Long-presses the row, as a user does, and picks the item of the menu that the screen built. */
    private void contextItem(int group, int position) throws Exception {
        // The menu is filled by the row's own long-press handler, so only the items the screen
        // offers for that row can be picked.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // The group is the action and the item id is the row position; for example, STREAM on
            // row 1 is group 14 with id 1.
            if (item.getGroupId() == group && item.getItemId() == position) {
                screen.onContextItemSelected(item);
                host.runServices();
                return;
            }
        }
        // Raised when the screen did not offer that action for the row, for example STREAM for a
        // row whose episode is cached.
        throw new AssertionError("no item " + group + " for row " + position);
    }

    private void assertPlaying(int index) {
        assertTrue(host.audio.isPlaying());
        assertEquals(index, host.audio.getPlaylist().getCurrentIndex());
    }

    private void assertEpisodeOpened(int index) {
        Intent started = shadowOf(screen).getNextStartedActivity();
        // The short class name is relative to the package and starts with a dot, so
        // .Podcast28126_Episode becomes Podcast28126_Episode.
        assertEquals(podcast + "_Episode", started.getComponent().getShortClassName().substring(1));
        assertEquals(index, started.getIntExtra("TRACK_INDEX", -1));
    }
}
