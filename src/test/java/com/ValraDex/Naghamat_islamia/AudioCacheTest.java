/*
 * Robolectric tests of the audio cache. Each test starts AudioCacheService with a START intent,
 * switches it to audio_cache.dat, sends intents and checks the statuses, files and local
 * broadcasts that result. A receiver records every AudioCache and FileDownloader broadcast;
 * actions() and last() query that record. Every service a command starts is pulled from the shadow
 * application and run in turn, with the main looper idled between steps so broadcasts arrive in
 * order. Work on other threads is waited for by await.
 */
package com.ValraDex.Naghamat_islamia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Drives AudioCacheService with the intents the podcast screens send. Started services are run as
 * the system would: the cache service through its controller, the others' onHandleIntent in turn.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix of every extra key the cache and the downloader read or write, for example EXTRA +
     * "FROM_URI".
     */
    private static final String EXTRA = "com.ValraDex.Naghamat_islamia.extra.";
    /**
     * The served episode; a full download of it is expected to be 16044 bytes long.
     */
    private static final String EPISODE = PodcastHost.URL + "audio/Podcast28125_1.wav";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        PodcastHost.ensureStarted();
        // Passes null for audio_cache.dat before the service starts, so each test's service is not
        // handed a map that an earlier test left.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "LOADED"}) {
            filter.addAction("com.ValraDex.Naghamat_islamia.AudioCache.broadcast." + action);
        }
        filter.addAction("com.ValraDex.Naghamat_islamia.FileDownloader.broadcast.PROGRESS");
        filter.addAction("com.ValraDex.Naghamat_islamia.FileDownloader.broadcast.CANCELLED");
        // A broadcast sent with the default category matches only a filter that lists it, while
        // one without categories matches either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        startCacheService();
    }

    /** The local broadcast manager outlives each test's application: leave no receiver behind. */
    @After
    public void tearDown() {
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
    }

    /** As a screen does in onStart: START, then select the shared cache file once bound. */
    private void startCacheService() {
        Intent start = new Intent("com.ValraDex.Naghamat_islamia.AudioCache.action.START", null, app, AudioCacheService.class);
        // START uses startId 1; later commands to the same controller use 2 or higher.
        controller = Robolectric.buildService(AudioCacheService.class, start).create().startCommand(0, 1);
        cache = controller.get();
        cache.switchToFile("audio_cache.dat");
        // switchToFile can start further services; those run here, and the broadcasts are then
        // cleared so each test sees only its own.
        runStartedServices();
        broadcasts.clear();
    }

    private void send(String action, String uri) {
        Intent intent = new Intent("com.ValraDex.Naghamat_islamia.AudioCache.action." + action, null, app, AudioCacheService.class);
        app.startService(intent.putExtra(EXTRA + "FROM_URI", uri));
        runStartedServices();
    }

    /** Runs each started service's command until none is left, delivering the broadcasts between. */
    private void runStartedServices() {
        Intent intent;
        while ((intent = nextStartedService()) != null) {
            try {
                Class<?> type = Class.forName(intent.getComponent().getClassName());
                if (type == AudioCacheService.class) {
                    // Cache commands go to the same controller so the service keeps its state
                    // between them.
                    controller.withIntent(intent).startCommand(0, 2);
                } else {
                    // Any other started service, such as the downloader or the saver, is an
                    // IntentService and is passed to ScreenHarness.handle.
                    ScreenHarness.handle(type.asSubclass(IntentService.class), intent);
                }
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Sends a DOWNLOAD that the cache service alone handles; returns the downloader request it starts. */
    private Intent askCacheToDownload(String uri, int startId) {
        // Runs only the DOWNLOAD command, not the downloader request it produces, so a test can
        // act between the request and the download.
        app.startService(new Intent("com.ValraDex.Naghamat_islamia.AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", uri));
        controller.withIntent(nextStartedService()).startCommand(0, startId);
        return nextStartedService();
    }

    private Intent nextStartedService() {
        // Idling first delivers pending broadcasts and posted work, which may start more services.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }

    /** Waits for work on other threads (file deletion, a running download), delivering broadcasts. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 500 polls of 10 ms, about five seconds, before the final assert fails.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // For example, "...AudioCache.broadcast.DOWNLOADED" becomes "DOWNLOADED", because the
            // greedy .* runs to the last dot.
            actions.add(intent.getAction().replaceFirst(".*\\.", ""));
        }
        return actions;
    }

    private Intent last(String action) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            // found is overwritten on each match, so the newest broadcast of that kind wins.
            if (intent.getAction().endsWith("." + action)) found = intent;
        }
        return found;
    }

    @Test
    public void downloadWritesTheEpisodeIntoTheCacheDirectory() {
        send("DOWNLOAD", EPISODE);

        // Compared as a set because PROGRESS can arrive any number of times.
        assertEquals(Set.of("DOWNLOADING", "PROGRESS", "DOWNLOADED"), new HashSet<>(actions()));
        File file = new File(cache.getFilePath(EPISODE));
        assertEquals(new File(cache.getCacheDirectory()), file.getParentFile());
        assertEquals(16044, file.length());
        assertEquals(file.getPath(), last("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getItemStatus(EPISODE));
        assertTrue(cache.isAvailable(EPISODE));
    }

    @Test
    public void aDownloadAskedForBeforeACacheFileIsChosenIsKept() {
        // The service is rebuilt so that DOWNLOAD is its very first command, sent before any cache
        // file is chosen; the checks after switchToFile show the request was kept and run.
        controller.destroy();
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        Intent download = new Intent("com.ValraDex.Naghamat_islamia.AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class);
        controller = Robolectric.buildService(AudioCacheService.class, download.putExtra(EXTRA + "FROM_URI", EPISODE))
                .create().startCommand(0, 1);
        cache = controller.get();

        cache.switchToFile("audio_cache.dat");
        runStartedServices();

        assertEquals(CacheItem.Status.DOWNLOADED, cache.getItemStatus(EPISODE));
        assertTrue(cache.isAvailable(EPISODE));
    }

    @Test
    public void downloadOfACachedEpisodeAnswersAlreadyInCache() {
        send("DOWNLOAD", EPISODE);
        broadcasts.clear();

        send("DOWNLOAD", EPISODE);

        assertEquals(List.of("ALREADY_IN_CACHE"), actions());
        assertEquals(cache.getFilePath(EPISODE), last("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(shadowOf(cache).isForegroundStopped()); // no download is running, so no ongoing notification
    }

    @Test
    public void downloadWithOverwriteReplacesTheCachedFile() throws Exception {
        send("DOWNLOAD", EPISODE);
        File file = new File(cache.getFilePath(EPISODE));
        // Shrinks the cached file to ten bytes, so only a real second download can bring it back
        // to 16044.
        java.nio.file.Files.write(file.toPath(), new byte[10]);

        app.startService(new Intent("com.ValraDex.Naghamat_islamia.AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", EPISODE).putExtra(EXTRA + "OVERWRITE", true));
        runStartedServices();

        assertEquals(16044, file.length());
    }

    @Test
    public void aDownloadIntoADirectoryIsNamedAfterItsUrl() throws Exception {
        File dir = new File(app.getCacheDir(), "into");
        assertTrue(dir.mkdirs());

        // TO_PATH names an existing directory, so the file takes the url's last segment as its
        // name.
        ScreenHarness.handle(FileDownloader.class, new Intent(app, FileDownloader.class)
                .putExtra(EXTRA + "FROM_URI", EPISODE).putExtra(EXTRA + "TO_PATH", dir.getPath()));

        assertEquals(16044, new File(dir, "Podcast28125_1.wav").length());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        send("DOWNLOAD", EPISODE);
        File file = new File(cache.getFilePath(EPISODE));

        send("DELETE", EPISODE);

        await(() -> last("DELETED") != null);
        assertFalse(file.exists());
        assertEquals(EPISODE, last("DELETED").getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(cache.isAvailable(EPISODE));
    }

    @Test
    public void aDeleteThatFailsReportsTheEpisodesUrl() throws Exception {
        send("DOWNLOAD", EPISODE);
        File file = new File(cache.getFilePath(EPISODE));
        // Replaces the cached file with a non-empty directory of the same name, which File.delete
        // cannot remove, so deleting that path fails.
        assertTrue(file.delete() && new File(file, "held").mkdirs());

        send("DELETE", EPISODE);

        await(() -> last("ERROR") != null);
        assertEquals(EPISODE, last("ERROR").getStringExtra(EXTRA + "FROM_URI"));
        assertTrue(last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").length() > 0);
    }

    @Test
    public void downloadOfAnErrorPageEndsInError() {
        String missing = PodcastHost.URL + "audio/missing.wav";

        send("DOWNLOAD", missing);

        assertEquals(CacheItem.Status.ERROR, cache.getItemStatus(missing));
        // The message expected when the server answers the missing file with a content type the
        // downloader rejects.
        assertEquals("Unacceptable content-type.", last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertEquals(missing, last("ERROR").getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(actions().contains("DOWNLOADED"));
    }

    @Test
    public void aDownloadThatFailedAfterASwitchCanBeAskedForAgain() {
        String missing = PodcastHost.URL + "audio/missing.wav";
        // The failing download is run only after the service has switched to other_cache.dat; the
        // later DOWNLOAD for the same url must still run and end in ERROR again.
        Intent download = askCacheToDownload(missing, 2);
        cache.switchToFile("other_cache.dat");
        app.startService(download);
        runStartedServices();
        assertTrue(shadowOf(cache).isForegroundStopped());

        send("DOWNLOAD", missing);

        assertEquals(CacheItem.Status.ERROR, cache.getItemStatus(missing));
    }

    @Test
    public void cancelStopsARunningDownloadAndTheOneQueuedBehindItStillRuns() throws Exception {
        CountDownLatch firstHalf = new CountDownLatch(1);
        CountDownLatch rest = new CountDownLatch(1);
        String url;
        // Port 0 lets the system pick a free port for the hand-driven server.
        try (ServerSocket server = new ServerSocket(0)) {
            url = "http://127.0.0.1:" + server.getLocalPort() + "/slow.wav";
            new Thread(() -> serveInTwoHalves(server, firstHalf, rest)).start();
            // The downloader gets its own controller, so commands can be delivered to it while its
            // first download is still running.
            ServiceController<FileDownloader> downloader =
                    Robolectric.buildService(FileDownloader.class, askCacheToDownload(url, 2)).create().startCommand(0, 1);
            await(() -> cache.getItemStatus(url) == CacheItem.Status.DOWNLOADING);
            // Waits until half the body has been sent, so the download is mid-way when it is
            // cancelled.
            assertTrue(firstHalf.await(10, TimeUnit.SECONDS));
            // The second request arrives while the first is still running, so it is queued behind
            // it.
            downloader.withIntent(askCacheToDownload(EPISODE, 3)).startCommand(0, 2);
            assertEquals(CacheItem.Status.QUEUED, cache.getItemStatus(EPISODE));

            cache.cancelDownload(url);
            // Delivers whatever command cancelDownload started to the running downloader, with
            // startId 3.
            downloader.withIntent(nextStartedService()).startCommand(0, 3);
            // A service that stops itself here is ended by the system, and the queued download with it.
            assertFalse(shadowOf(downloader.get()).isStoppedBySelf());
            // Releases the server's second half, so the cancelled transfer's thread can finish.
            rest.countDown();

            await(() -> cache.getItemStatus(url) == CacheItem.Status.CANCELLED);
            await(() -> cache.getItemStatus(EPISODE) == CacheItem.Status.DOWNLOADED);
            downloader.destroy();
        }
        // Leaves time for any late broadcast from the cancelled transfer before checking that only
        // the episode ended as DOWNLOADED.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItem.Status.CANCELLED, cache.getItemStatus(url));
        assertEquals(1, Collections.frequency(actions(), "DOWNLOADED"));
        assertEquals(EPISODE, last("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(1, Collections.frequency(actions(), "CANCELLED"));
        // The partial file of the cancelled download must be removed.
        await(() -> !new File(cache.getFilePath(url)).exists());
    }

    /** Sends half of a 20000-byte audio body, counts down firstHalf, waits for rest, then sends the other half. */
    private static void serveInTwoHalves(ServerSocket server, CountDownLatch firstHalf, CountDownLatch rest) {
        try (Socket socket = server.accept()) {
            BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            // Skips the request headers up to the blank line; a closed connection makes readLine
            // return null and throws.
            while (!request.readLine().isEmpty()) {
            }
            OutputStream out = socket.getOutputStream();
            // Promises 20000 bytes of audio/wav, so the client keeps waiting for the second half.
            out.write("HTTP/1.0 200 OK\r\nContent-Type: audio/wav\r\nContent-Length: 20000\r\n\r\n".getBytes());
            out.write(new byte[10000]);
            out.flush();
            firstHalf.countDown();
            rest.await();
            out.write(new byte[10000]);
            out.flush();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void cacheIsSavedAndLoadedBackWithAPodcastCacheFileMergedIn() throws Exception {
        send("DOWNLOAD", EPISODE);
        // saveCache only starts the saver; running the started services writes the file.
        AudioCacheService.saveCache(app, cache);
        runStartedServices();
        assertTrue(app.getFileStreamPath("audio_cache.dat").exists());

        String older = PodcastHost.URL + "audio/Podcast28125_2.wav";
        // Built with the service's cache size and no delete listener.
        AudioCacheMap podcastMap = new AudioCacheMap(AudioCacheService.getCacheSize(), null);
        podcastMap.setPlaybackPositionAndStatus(older, 4000, CacheItem.Status.PAUSED);
        AudioCacheSaver.write(app, "Podcast28125_cache.dat", podcastMap);

        controller.destroy();
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        startCacheService();
        // The podcast file is merged into the loaded cache, and the test expects that file to be
        // deleted afterwards.
        cache.preloadFile("Podcast28125_cache.dat");
        runStartedServices();

        assertEquals(CacheItem.Status.DOWNLOADED, cache.getItemStatus(EPISODE));
        assertTrue(cache.isAvailable(EPISODE));
        assertEquals(4000, cache.getPlaybackPosition(older));
        assertEquals(CacheItem.Status.PAUSED, cache.getItemStatus(older));
        assertEquals("Podcast28125_cache.dat", last("LOADED").getStringExtra(EXTRA + "FILENAME"));
        await(() -> !app.getFileStreamPath("Podcast28125_cache.dat").exists());
    }

    @Test
    public void aChangeMadeWhileASaveIsWrittenIsSavedByTheNextSave() throws Exception {
        cache.setPlaybackPositionAndStatus(EPISODE, 1000, CacheItem.Status.PAUSED);
        AudioCacheService.saveCache(app, cache);
        // The saver runs first, and the change to older is made after it; the second save must
        // carry that change.
        ScreenHarness.handle(AudioCacheSaver.class, nextStartedService());
        Thread.sleep(5);
        String older = PodcastHost.URL + "audio/Podcast28125_2.wav";
        cache.setPlaybackPositionAndStatus(older, 4000, CacheItem.Status.PAUSED);
        runStartedServices();

        AudioCacheService.saveCache(app, cache);
        runStartedServices();

        // Reads the saved file directly, independent of the running service's map.
        assertEquals(CacheItem.Status.PAUSED, AudioCacheLoader.read(app, "audio_cache.dat").getItemStatus(older));
    }

    @Test
    public void aDownloadFinishedAfterASwitchIsRecordedInItsOwnCacheFile() throws Exception {
        Intent download = askCacheToDownload(EPISODE, 2);
        cache.switchToFile("other_cache.dat");

        app.startService(download);
        runStartedServices();

        assertEquals(EPISODE, last("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        // The finished download is kept out of other_cache's map and recorded in audio_cache.dat,
        // the file that was active when it was requested.
        assertFalse(cache.hasItem(EPISODE));
        AudioCacheMap saved = AudioCacheLoader.read(app, "audio_cache.dat");
        assertTrue(saved.isAvailable(EPISODE));
        assertEquals(CacheItem.Status.DOWNLOADED, saved.getItemStatus(EPISODE));
        assertTrue(new File(saved.getFilePath(EPISODE)).exists());
    }

    @Test
    public void aFullMapDropsItsLeastRecentlyUsedItemAndDeletesItsFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Capacity two; the listener records each deletion as "key success".
        AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + " " + success));
        new File(map.getCacheDirectory()).mkdirs();
        for (String url : new String[] {"http://host/a.wav", "http://host/b.wav"}) {
            map.setFilePath(url, map.createFilePath(url));
            assertTrue(new File(map.getFilePath(url)).createNewFile());
        }
        File b = new File(map.getFilePath("http://host/b.wav"));
        // Reading a's status marks it as used, which leaves b as the least recently used item.
        map.getItemStatus("http://host/a.wav");

        // A third item overflows the capacity of two, so b is dropped and its file is deleted on
        // another thread, hence the await.
        map.setItemStatus("http://host/c.wav", CacheItem.Status.QUEUED);

        await(() -> !deleted.isEmpty());
        assertEquals(List.of("http://host/b.wav true"), deleted);
        assertFalse(b.exists());
        assertFalse(map.hasItem("http://host/b.wav"));
        assertTrue(new File(map.getFilePath("http://host/a.wav")).exists());
    }
}
