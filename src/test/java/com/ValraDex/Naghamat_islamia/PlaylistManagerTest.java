/*
 * Each test runs once for each of the three playlist managers, with the number of episodes that
 * podcast's feed serves. Requests are built from prefix(), which is per podcast, and run
 * synchronously through ScreenHarness. The order of the broadcasts they send is then checked,
 * along with the status left in the extras or in the shared preferences. The static playlist is
 * reached by reflection: the Podcast28127 manager names its accessors setPlaylist and getPlaylist,
 * and the others use setCurrentPlaylist and getCurrentPlaylist. Most tests run expand() first,
 * which sets a template playlist and then sends EXPAND with the podcast's resource arrays.
 */
package com.ValraDex.Naghamat_islamia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/** The three playlist managers: LOAD, EXPAND (feed from the test podcast host) and SAVE, through their intents. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra names share one prefix across podcasts, whereas action and broadcast names are per
     * podcast.
     */
    private static final String EXTRA = "com.ValraDex.Naghamat_islamia.PlaylistManager.extra.";

    /**
     * Naming each run by its podcast id shows which manager failed.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        // The episode counts are the number of items each feed expands to, checked after EXPAND.
        return Arrays.asList(new Object[][] {{"Podcast28125", Podcast28125_PlaylistManager.class, 3},
                {"Podcast28126", Podcast28126_PlaylistManager.class, 2}, {"Podcast28127", Podcast28127_PlaylistManager.class, 2}});
    }

    private final String podcast;
    private final Class<? extends IntentService> managerClass;
    private final int episodes;
    private final List<Intent> broadcasts = new ArrayList<>();
    private final Context context = RuntimeEnvironment.getApplication();

    public PlaylistManagerTest(String podcast, Class<? extends IntentService> managerClass, int episodes) {
        this.podcast = podcast;
        this.managerClass = managerClass;
        this.episodes = episodes;
    }

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver records all five result broadcasts of this podcast's manager in the order
        // they arrive.
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix() + "broadcast." + name);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @Test
    public void loadOfAMissingFileIsNotLoadedWithNotFound() throws Exception {
        // Nothing has been saved in this test, so the file is missing and the status is NOT_FOUND
        // whatever the max age is.
        run(load(0L));
        assertBroadcasts("PLAYLIST_NOT_LOADED");
        assertEquals("NOT_FOUND", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandFetchesTheFeedThenSavesThePlaylist() throws Exception {
        expand();
        // SAVE_AFTER_EXPANDING makes the manager save straight after expanding, so exactly these
        // two broadcasts arrive, in this order.
        assertBroadcasts("PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
        Playlist playlist = currentPlaylist();
        assertEquals(episodes, playlist.size());
        // It must be the same object, not merely an equal list.
        assertTrue(AudioService.managedPlaylist == playlist); // a later PLAY for it plays the expanded list
        AudioItem first = playlist.getItem(0);
        // Episode files are numbered from 1, so index 0 maps to <podcast>_1.wav.
        assertEquals(PodcastHost.URL + "audio/" + podcast + "_1.wav", first.uri);
        assertTrue(first.title.length() > 0 && first.isDownloadable());
        assertEquals(2, first.duration);
        assertTrue(DateParser.parse(first.date) != null);
        assertEquals("ar", playlist.language);
        assertEquals(PodcastHost.URL, playlist.link);
        assertEquals("com.ValraDex.Naghamat_islamia." + podcast + "_Episode", playlist.activityClassName);
        assertEquals(PodcastHost.URL + podcast + ".png", playlist.imageUrl);
        // The save writes into the app's files directory under the FILENAME extra.
        assertTrue(context.getFileStreamPath(podcast + "_playlist.json").exists());
    }

    @Test
    public void laterLoadIsFreshAndStaleOnceOlderThanTheMaxAge() throws Exception {
        expand();
        Playlist expanded = currentPlaylist();
        broadcasts.clear();
        // A maximum age of one day: the file was saved moments ago, so it loads.
        run(load(86400000L));
        assertBroadcasts("PLAYLIST_LOADED");
        // The status is kept in shared preferences named by the prefix without its trailing dot.
        assertEquals("FRESH", context.getSharedPreferences(prefix().substring(0, prefix().length() - 1), 0).getString("STATUS", ""));
        Playlist loaded = currentPlaylist();
        // A new object read back from the file, with the same identity, size and URIs.
        assertTrue(loaded != expanded && loaded.isSamePlaylist(expanded) && loaded.size() == expanded.size());
        assertEquals(expanded.getUri(1), loaded.getUri(1));

        // Waiting 20 ms makes the file older than the 10 ms maximum age used next, so the load
        // gives STALE.
        Thread.sleep(20);
        broadcasts.clear();
        run(load(10L));
        assertBroadcasts("PLAYLIST_NOT_LOADED");
        assertEquals("STALE", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandCancelledBeforeItRunsEndsCancelledWithOneError() throws Exception {
        Playlist.Builder builder = new Playlist.Builder(context);
        // The empty builder output is the template for the expansion.
        managerClass.getDeclaredMethod(managerClass == Podcast28127_PlaylistManager.class
                ? "setPlaylist" : "setCurrentPlaylist", Playlist.class).invoke(null, builder.build());
        IntentService manager = Robolectric.buildService(managerClass).create().get();
        // CANCEL arrives through onStartCommand as a start request would; EXPAND is then handled
        // on this thread through the protected onHandleIntent, so it runs after the cancel.
        manager.onStartCommand(new Intent(prefix() + "action.CANCEL"), 0, 1);
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);

        handle.invoke(manager, new Intent(prefix() + "action.EXPAND"));
        shadowOf(Looper.getMainLooper()).idle();

        // A cancelled expansion sends only ERROR and records CANCELLED_EXPANDING.
        assertBroadcasts("ERROR");
        assertEquals("CANCELLED_EXPANDING", context.getSharedPreferences(prefix().substring(0, prefix().length() - 1), 0).getString("STATUS", ""));
    }

    private String prefix() {
        // Example: for Podcast28126 this gives
        // com.ValraDex.Naghamat_islamia.Podcast28126.PlaylistManager.
        return "com.ValraDex.Naghamat_islamia." + podcast + ".PlaylistManager.";
    }

    private Intent load(long maxAge) {
        return new Intent(prefix() + "action.LOAD").putExtra(EXTRA + "FILENAME", podcast + "_playlist.json")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    /** Sets the template the way the list screen does, then sends EXPAND with the podcast's track arrays. */
    private void expand() throws Exception {
        PodcastHost.ensureStarted();
        Playlist.Builder builder = new Playlist.Builder(context);
        // These are set as the list screen sets them before it expands.
        builder.mediaFolder = podcast + "/podcast_playlist_0";
        builder.detailActivityClassName = "com.ValraDex.Naghamat_islamia." + podcast + "_Episode";
        Method setter = managerClass.getDeclaredMethod(managerClass == Podcast28127_PlaylistManager.class
                ? "setPlaylist" : "setCurrentPlaylist", Playlist.class);
        setter.invoke(null, builder.build());
        // Each array id is looked up by name, so each podcast needs all four track arrays in its
        // resources.
        run(new Intent(prefix() + "action.EXPAND").putExtra(EXTRA + "FILES_RES_ID", array("files"))
                .putExtra(EXTRA + "TITLES_RES_ID", array("titles")).putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array("descriptions"))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", array("types")).putExtra(EXTRA + "FILENAME", podcast + "_playlist.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
    }

    private int array(String kind) throws Exception {
        // Example: array("titles") for Podcast28126 reads the field Podcast28126_track_titles. A
        // missing field throws NoSuchFieldException.
        return R.array.class.getField(podcast + "_track_" + kind).getInt(null);
    }

    private Playlist currentPlaylist() throws Exception {
        return (Playlist) managerClass.getDeclaredMethod(managerClass == Podcast28127_PlaylistManager.class
                ? "getPlaylist" : "getCurrentPlaylist").invoke(null);
    }

    /** Runs the request on this thread, as the worker would, and delivers the local broadcasts. */
    private void run(Intent intent) throws Exception {
        // Runs the request on the test thread; idle() then delivers the broadcasts it posted.
        ScreenHarness.handle(managerClass, intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertBroadcasts(String... names) {
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // Strips the prefix and "broadcast.", so for example
            // ...PlaylistManager.broadcast.PLAYLIST_SAVED becomes PLAYLIST_SAVED.
            actions.add(intent.getAction().substring(prefix().length() + "broadcast.".length()));
        }
        // The list must match exactly: the same names, in the same order, with no extra
        // broadcasts.
        assertEquals(Arrays.asList(names), actions);
    }
}
