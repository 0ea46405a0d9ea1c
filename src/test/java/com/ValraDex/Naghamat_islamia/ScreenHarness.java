package com.ValraDex.Naghamat_islamia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * The host side of a podcast screen under Robolectric: binds the screen to a real AudioService and
 * AudioCacheService, runs the services it starts (the playlist manager's requests on this thread),
 * and describes every audio source to MediaPlayer as a 2-second clip.
 */
final class ScreenHarness {
    final Application app = RuntimeEnvironment.getApplication();
    final ServiceController<AudioCacheService> cacheController;
    final ServiceController<AudioService> audioController;
    final AudioService audio;
    /** The actions of the services' requests run so far. */
    final List<String> requests = new ArrayList<>();
    private int startId;

    ScreenHarness() throws Exception {
        PodcastHost.ensureStarted();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        cacheController = Robolectric.buildService(AudioCacheService.class).create();
        bind(AudioCacheService.class, cacheController.get().onBind(null), null, "com.ValraDex.Naghamat_islamia.AudioCache.action.START");
        audioController = Robolectric.buildService(AudioService.class).create();
        audio = audioController.get();
        bind(AudioService.class, audio.onBind(null), "com.ValraDex.Naghamat_islamia.audio.action.START", audio.getPlayAction());
        idle();
    }

    private void bind(Class<?> service, android.os.IBinder binder, String... actions) {
        for (String action : actions) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action).setClass(app, service),
                    new ComponentName(app, service), binder);
        }
    }

    /** Starts the screen as a tap on the dashboard does and lets it load or expand its playlist. */
    <T extends Activity> ActivityController<T> open(Class<T> screen) throws Exception {
        ActivityController<T> controller = Robolectric.buildActivity(screen, new Intent(app, screen)).setup();
        runServices();
        return controller;
    }

    /** Runs the started services until none is left, delivering their broadcasts after each. */
    void runServices() throws Exception {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getAction() == null) {
                continue; // Robolectric lists a bindService intent among the started ones: a bind starts no command.
            }
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            requests.add(intent.getAction());
            if (type == AudioService.class) {
                audioController.withIntent(intent).startCommand(0, ++startId);
            } else if (type == AudioCacheService.class) {
                cacheController.withIntent(intent).startCommand(0, ++startId);
            } else if (IntentService.class.isAssignableFrom(type)) {
                handle(type.asSubclass(IntentService.class), intent);
            }
            idle();
        }
        idle();
    }

    /** Runs an IntentService's request on this thread, as its worker would. */
    static void handle(Class<? extends IntentService> type, Intent intent) throws ReflectiveOperationException {
        IntentService service = Robolectric.buildService(type, intent).create().get();
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service, intent);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    void close() {
        audioController.destroy();
        cacheController.destroy();
    }
}
