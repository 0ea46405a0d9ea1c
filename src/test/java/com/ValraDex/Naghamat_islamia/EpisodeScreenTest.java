/*
 * Robolectric tests of the three podcast episode screens, each run in a loop over PODCASTS. open()
 * builds the playlist, registers a 2 s duration for each URI and installs the playlist in that
 * podcast's manager. It then creates the cache and audio services, wires their binders into
 * bindService, and launches the "<podcast>_Episode" activity. Helpers act through clicks, menus or
 * a new intent and then call runServices, which feeds each queued start intent to the matching
 * controller or to ScreenHarness. close() must run between podcasts because open() replaces the
 * shared controller fields.
 */
package com.ValraDex.Naghamat_islamia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Opens each podcast's episode screen as its list screen does (the manager's playlist, TRACK_INDEX
 * of the tapped row) over the test podcast host's feed, with the audio and cache services bound; each
 * test checks one feature on all three screens. Robolectric's MediaPlayer is told that each episode lasts 2 s.
 */
@RunWith(RobolectricTestRunner.class)
public class EpisodeScreenTest {
    /**
     * Builds episode class names, the audio action and expected component names.
     */
    private static final String PREFIX = "com.ValraDex.Naghamat_islamia.";
    /**
     * Each name resolves to a list screen class and, with "_Episode", to its episode screen.
     */
    private static final String[] PODCASTS = {"Podcast28125", "Podcast28126", "Podcast28127"};

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<AudioService> audio;
    private ServiceController<AudioCacheService> cache;
    private ActivityController<? extends Activity> screen;
    private Activity activity;
    private Playlist playlist;

    /** What a list screen's row tap does, then the services the screen binds. */
    private void open(String podcast, int row) throws Exception {
        // The feed URL below points at PodcastHost.URL, so the host must be running before the
        // playlist is built.
        PodcastHost.ensureStarted();
        // Storage is reported mounted so that code checking external storage state before it
        // writes cache files goes ahead.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The playlist starts from one track of type PODCAST_FEED, and the empty strings fill the
        // other per-track arrays. The tests later read rows 0 and 1, so the built playlist must
        // hold at least two episodes.
        playlist = new Playlist.PlaylistExpander(podcast + "/podcast_playlist_1", podcast)
                .addTracks(new String[] {PodcastHost.URL + podcast + ".xml"}, new String[] {""},
                        new String[] {""}, new String[] {"PODCAST_FEED"}).build();
        // MediaInfo(2000, 0) gives each episode a 2000 ms duration with no prepare delay. That
        // duration is why time_total reads "0:02".
        for (int i = 0; i < playlist.size(); i++) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(playlist.getUri(i)), new ShadowMediaPlayer.MediaInfo(2000, 0));
        }
        if (podcast.equals("Podcast28125")) Podcast28125_PlaylistManager.setCurrentPlaylist(playlist);
        if (podcast.equals("Podcast28126")) Podcast28126_PlaylistManager.setCurrentPlaylist(playlist);
        // Podcast28127's manager takes the playlist through setPlaylist, not setCurrentPlaylist.
        if (podcast.equals("Podcast28127")) Podcast28127_PlaylistManager.setPlaylist(playlist);

        // This runs before the cache service's create(), so the new service starts from this
        // stored map.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        cache = Robolectric.buildService(AudioCacheService.class).create();
        // Robolectric returns this binder to any bindService call for AudioCacheService. Otherwise
        // the screen's binding would never connect.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), cache.get().onBind(null));
        audio = Robolectric.buildService(AudioService.class).create();
        // The audio binding is matched on this exact intent, including the audio.action.START
        // action.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(PREFIX + "audio.action.START", null, app, AudioService.class),
                new ComponentName(app, AudioService.class), audio.get().onBind(null));
        // asSubclass throws ClassCastException if the resolved class is not an Activity.
        Class<? extends Activity> type = Class.forName(PREFIX + podcast + "_Episode").asSubclass(Activity.class);
        // TRACK_INDEX carries the tapped row, and CLEAR_TOP copies the list screen's launch.
        Intent intent = new Intent(app, type).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("TRACK_INDEX", row);
        // setup() runs create, start, postCreate, resume and makes the window visible.
        screen = Robolectric.buildActivity(type, intent).setup();
        activity = screen.get();
        // Runs whatever service commands the screen issued while it started.
        runServices();
    }

    @After
    public void close() {
        // The screen goes down before the services it is bound to.
        if (screen != null) screen.pause().stop().destroy();
        if (audio != null) audio.destroy();
        if (cache != null) cache.destroy();
        screen = null;
        audio = null;
        cache = null;
    }

    /** Runs the started services' commands as the system would, the downloader's in turn. */
    private void runServices() throws Exception {
        Intent intent;
        // The loop polls again after every command, so services started by a command are run too.
        // It stops when nothing is left.
        while ((intent = nextStartedService()) != null) {
            String type = intent.getComponent().getClassName();
            if (type.equals(AudioService.class.getName())) {
                // Flags 0 and start id 1. The tests do not depend on the id here.
                audio.withIntent(intent).startCommand(0, 1);
            } else if (type.equals(AudioCacheService.class.getName())) {
                cache.withIntent(intent).startCommand(0, 1);
            } else {
                // Any other started component, such as a downloader request, is handed to
                // ScreenHarness as an IntentService. Class.forName fails on an unknown name.
                ScreenHarness.handle(Class.forName(type).asSubclass(IntentService.class), intent);
            }
        }
    }

    /** The next started service's intent; Robolectric also lists the audio service's bind of the cache. */
    private Intent nextStartedService() {
        // Runs work posted to the main looper first, so services it starts are already queued.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(app).getNextStartedService();
        // Intents for AudioCacheService with no action are the recorded binds, and they are
        // skipped recursively. For example, with a queue [cache bind, audio START], this returns
        // the START intent.
        return intent == null || intent.getAction() != null || !intent.getComponent().getClassName().equals(AudioCacheService.class.getName())
                ? intent : nextStartedService();
    }

    private static void play(long millis) {
        // Advances Robolectric's main-looper clock, running delayed posts such as progress updates
        // due within millis.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 300 times at 10 ms, about 3 s of real time. It idles the main looper each
        // round so results posted from other threads arrive. The final assert makes a timeout
        // fail.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        runServices();
    }

    private void option(int id) throws Exception {
        assertTrue(shadowOf(activity).clickMenuItem(id));
        runServices();
    }

    private ContextMenu contextMenu() {
        // The context menu is built as if long-pressed on R.id.buttons, the view the screen's menu
        // is tested on.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        activity.onCreateContextMenu(menu, activity.findViewById(R.id.buttons), null);
        return menu;
    }

    private void contextItem(int id) throws Exception {
        assertTrue(activity.onContextItemSelected(contextMenu().findItem(id)));
        runServices();
    }

    private boolean optionShown(int id) {
        RoboMenu menu = new RoboMenu(activity);
        // Both callbacks run, as before a real menu is shown, so visibility set in either one is
        // seen.
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu.findItem(id).isVisible();
    }

    /** What a list screen's row tap does while this screen is open. */
    private void show(int row) throws Exception {
        // Pausing and stopping first makes the new intent arrive like a CLEAR_TOP relaunch of a
        // stopped screen, followed by restart, start and resume.
        screen.pause().stop();
        // setIntent as well, so getIntent() in the lifecycle callbacks already returns the new
        // row.
        activity.setIntent(new Intent(activity.getIntent()).putExtra("TRACK_INDEX", row));
        screen.newIntent(new Intent(activity.getIntent()).putExtra("TRACK_INDEX", row)).restart().start().resume();
        runServices();
    }

    private String status(CacheItem.Status status) {
        // The expected text comes from the status's own localized display text.
        return status.getDisplayText(activity);
    }

    @Test
    public void showsTheTappedEpisode() throws Exception {
        for (String podcast : PODCASTS) {
            open(podcast, 1);
            AudioItem item = playlist.getItem(1);
            assertEquals(item.title, text(R.id.title_text));
            // The position is one-based: row 1 shows "2 of N".
            assertEquals("2 of " + playlist.size(), text(R.id.track_text));
            assertFalse(text(R.id.date_text).isEmpty());
            assertEquals(item.description, text(R.id.description_text));
            // The 2000 ms registered duration shows as "0:02".
            assertEquals("0:02", text(R.id.time_total));
            assertTrue(shown(R.id.play));
            assertFalse(shown(R.id.pause));
            close();
        }
    }

    @Test
    public void playStreamsTheEpisodePauseBlinksTheTimeAndPlayResumesWhereItPaused() throws Exception {
        for (String podcast : PODCASTS) {
            open(podcast, 1);
            click(R.id.play);
            AudioService service = audio.get();
            assertEquals(AudioService.PlaybackState.Playing, service.getState());
            assertEquals(playlist.getUri(1), service.getCurrentItem().uri);
            assertTrue(shown(R.id.pause));
            // 700 ms of playback before the pause gives a nonzero position to resume from.
            play(700);
            click(R.id.pause);
            int paused = service.getCurrentPosition();
            click(R.id.play); // at once, before the screen looks at the player again
            // Resuming must keep the paused position within 100 ms.
            assertTrue(podcast, Math.abs(service.getCurrentPosition() - paused) < 100);

            click(R.id.pause);
            assertEquals(AudioService.PlaybackState.Paused, service.getState());
            assertTrue(shown(R.id.play));
            assertEquals(status(CacheItem.Status.PAUSED), text(R.id.status_text));
            List<Integer> seen = new ArrayList<>();
            // Four samples 500 ms apart cover 2 s while paused. Both visibilities must appear for
            // the time to count as blinking.
            for (int i = 0; i < 4; i++) {
                play(500);
                seen.add(activity.findViewById(R.id.time_current).getVisibility());
            }
            assertTrue(podcast, seen.contains(View.INVISIBLE) && seen.contains(View.VISIBLE));

            click(R.id.play);
            assertEquals(AudioService.PlaybackState.Playing, service.getState());
            play(1000);
            assertTrue(podcast, shown(R.id.time_current));
            close();
        }
    }

    @Test
    public void stopRewindAndSeekDriveThePlayer() throws Exception {
        for (String podcast : PODCASTS) {
            open(podcast, 0);
            click(R.id.play);
            AudioService service = audio.get();
            // 1200 ms into the 2000 ms episode, so the seek bar has moved.
            play(1200);
            SeekBar seekBar = activity.findViewById(R.id.seekbar);
            assertTrue(seekBar.getProgress() > 0);

            assertTrue(shadowOf(activity).clickMenuItem(R.id.rewind));
            // The seek bar resets at once. The player position is checked only after runServices
            // has delivered the rewind.
            assertEquals(podcast, 0, seekBar.getProgress());
            runServices();
            assertTrue(service.getCurrentPosition() < 100);

            // fromUser=true stands for a user drag to 1500 ms. 1500 ms is shown truncated to whole
            // seconds, giving "0:01".
            shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
            assertEquals("0:01", text(R.id.time_current));
            runServices();
            assertTrue(service.getCurrentPosition() >= 1500);

            option(R.id.stop);
            assertEquals(AudioService.PlaybackState.Stopped, service.getState());
            assertTrue(shown(R.id.play));
            close();
        }
    }

    @Test
    public void playInDownloadModeDownloadsWithProgressThenDeleteRemovesTheFile() throws Exception {
        // Set once before the loop, so every podcast runs in download mode.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(PodcastPreferences.KEY_PLAYER_MODE, "DOWNLOAD").commit();
        for (String podcast : PODCASTS) {
            open(podcast, 1);
            String uri = playlist.getUri(1);
            List<String> texts = new ArrayList<>();
            ((TextView) activity.findViewById(R.id.status_text)).addTextChangedListener(new android.text.TextWatcher() {
                public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
                public void onTextChanged(CharSequence s, int a, int b, int c) { texts.add(s.toString()); }
                public void afterTextChanged(android.text.Editable s) { }
            });
            click(R.id.play);

            // The failure message includes all recorded texts.
            assertTrue(podcast + texts, texts.stream().anyMatch(t -> t.startsWith("Downloading ") && t.contains(" of ")));
            assertTrue(cache.get().isAvailable(uri));
            assertTrue(new File(cache.get().getFilePath(uri)).exists());
            assertFalse(shown(R.id.download_progress));
            assertEquals(status(CacheItem.Status.DOWNLOADED), text(R.id.status_text));
            // In download mode, Play only downloads; the player stays Stopped.
            assertEquals(AudioService.PlaybackState.Stopped, audio.get().getState());

            // The next tap plays the episode from its file.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cache.get().getFilePath(uri)), new ShadowMediaPlayer.MediaInfo(2000, 0));
            click(R.id.play);
            assertEquals(AudioService.PlaybackState.Playing, audio.get().getState());
            assertTrue(audio.get().isPlayingLocal());

            option(R.id.stop);
            // The deletion is checked with await, which sleeps and idles, rather than right away.
            contextItem(19);
            await(() -> !cache.get().isAvailable(uri));
            assertEquals(activity.getString(R.string.status_deleted), text(R.id.status_text));
            assertEquals(activity.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
            // Once the file is deleted, the screen no longer offers context item 19.
            assertNull(contextMenu().findItem(19));
            close();
        }
    }

    /**
     * Download mode: Play on episode A, then on B, which waits in the queue; Cancel download on B.
     * One FileDownloader takes the requests in turn on its worker thread, as on a device.
     */
    @Test
    public void cancelOfAQueuedDownloadShowsCancelledAndTheOtherDownloadFinishes() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(PodcastPreferences.KEY_PLAYER_MODE, "DOWNLOAD").commit();
        for (String podcast : PODCASTS) {
            open(podcast, 0);
            String a = playlist.getUri(0), b = playlist.getUri(1);
            // Item 13 is absent before any download is queued.
            assertNull(contextMenu().findItem(13));
            List<Intent> requests = new ArrayList<>();
            // performClick without runServices leaves each request unprocessed, so B queues behind
            // A.
            activity.findViewById(R.id.play).performClick();
            requests.add(nextStartedService());
            show(1);
            activity.findViewById(R.id.play).performClick();
            requests.add(nextStartedService());
            assertEquals(CacheItem.Status.QUEUED, cache.get().getItemStatus(b));
            assertTrue(activity.onContextItemSelected(contextMenu().findItem(13)));
            requests.add(nextStartedService());
            // The third request is the cancel for B.
            assertEquals(PREFIX + "FileDownloader.action.CANCEL", requests.get(2).getAction());

            ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class).create();
            // Reflection on IntentService's private mServiceLooper reaches the worker looper so it
            // can be paused.
            Field looper = IntentService.class.getDeclaredField("mServiceLooper");
            looper.setAccessible(true);
            ShadowLooper worker = shadowOf((Looper) looper.get(downloader.get()));
            worker.pause(); // all three requests are queued before the worker takes the first
            for (int i = 0; i < requests.size(); i++) {
                // Distinct start ids 1 to 3 mean that IntentService's stopSelf after each request
                // stops it only after the last one.
                downloader.withIntent(requests.get(i)).startCommand(0, i + 1);
            }
            // Runs the three queued requests on the worker in the order they were sent.
            worker.idle();
            // Delivers to the screen and the cache what the downloader started or posted.
            runServices();

            assertEquals(status(CacheItem.Status.CANCELLED), text(R.id.status_text));
            assertEquals(CacheItem.Status.CANCELLED, cache.get().getItemStatus(b));
            assertFalse(new File(cache.get().getFilePath(b)).exists());
            assertEquals(CacheItem.Status.DOWNLOADED, cache.get().getItemStatus(a));
            assertTrue(cache.get().isAvailable(a));
            // Unpaused before destroy() so the worker looper can quit.
            worker.unPause();
            downloader.destroy();
            close();
        }
    }

    @Test
    public void goToCurrentTrackShowsThePlayingEpisode() throws Exception {
        for (String podcast : PODCASTS) {
            open(podcast, 0);
            click(R.id.play);
            // Hidden while the shown episode is the one playing.
            assertFalse(optionShown(R.id.goto_current_track));
            show(1);
            assertEquals(playlist.getItem(1).title, text(R.id.title_text));
            // Shown once another row is displayed while row 0 plays.
            assertTrue(podcast, optionShown(R.id.goto_current_track));

            option(R.id.goto_current_track);
            assertEquals(playlist.getItem(0).title, text(R.id.title_text));
            // Row 0 is still playing, so the pause button shows.
            assertTrue(shown(R.id.pause));
            close();
        }
    }

    @Test
    public void preferencesOpensThePlayerSettings() throws Exception {
        for (String podcast : PODCASTS) {
            open(podcast, 0);
            option(R.id.preferences);
            // getNextStartedActivity also removes the intent from Robolectric's queue.
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals(PodcastPreferences.class.getName(), next.getComponent().getClassName());
            close();
        }
    }

    @Test
    public void upReturnsToTheListScreen() throws Exception {
        for (String podcast : PODCASTS) {
            open(podcast, 0);
            option(android.R.id.home);
            // Up must start the list screen whose class is named after the podcast.
            assertEquals("com.ValraDex.Naghamat_islamia." + podcast, shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
            close();
        }
    }
}
