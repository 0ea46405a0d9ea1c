/*
 * Keeps an in-memory map of cached audio items for one named cache file at a time, starts
 * downloads of audio URIs into that map's directory, and hands maps to separate saver, loader and
 * updater services. Work leaves as intents to FileDownloader, AudioCacheSaver, AudioCacheLoader
 * and AudioCacheUpdater. Results come back as local broadcasts, which the four inner receivers
 * turn into map updates, foreground-count changes and this service's own AudioCache broadcasts. A
 * static registry keyed by cache filename holds the maps, and startSaver registers a map there
 * before it sends only the filename. Change and save timestamps decide whether a save is due, and
 * foregroundCount keeps the service in the foreground while downloads it started are still
 * unsettled.
 */
package com.ValraDex.Naghamat_islamia;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.ValraDex.Naghamat_islamia.CacheItem.Status;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Each AudioCache query is delegated to the active map in cache. When cache is null, which is the
 * case after onDestroy, the query returns a neutral default such as -1, "", false, Status.NONE or
 * CacheItem.empty().
 */
public class AudioCacheService extends Service implements AudioCache {
  /**
   * Passed through getCacheSize as the first constructor argument of every AudioCacheMap this
   * service creates.
   */
  private static final int CACHE_SIZE = 1024;
  /**
   * Registry shared by all instances and created lazily by putCacheMap as a ConcurrentHashMap. It
   * is null until the first put, which is why getCacheMap checks for null before looking anything
   * up.
   */
  private static Map<String, AudioCacheMap> cacheMaps;
  private AudioCache.StatusListener statusListener;
  /**
   * Names the cache file whose map is held in cache. An empty value means no file has been chosen
   * yet, and switchToFile then adopts the placeholder map instead of saving it.
   */
  private String currentFilename = "";
  /**
   * Names the file whose load is in flight, so that startLoader refuses a second load of the same
   * name. It is cleared when the loader reports LOADED for the current file, or CANCELLED,
   * FILE_NOT_FOUND or ERROR for this name.
   */
  private String loadingFilename;
  /**
   * Names the file whose save is in flight. The saver receiver acts only on results for this name
   * and clears it afterwards. Only one name is tracked, so starting a save of a different file
   * replaces it, and results for the earlier save then no longer match.
   */
  private String savingFilename;
  /**
   * A file to load once the running save ends. Each saver result starts it, and startLoader clears
   * it when that file's load starts by any route.
   */
  private String queuedFilename = "";
  private FileDownloaderReceiver downloaderReceiver;
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;
  private NotificationManager notificationManager;
  private NotificationCompat.Builder notificationBuilder;
  /**
   * URIs of downloads started here or reported as downloading. The set is reset to null whenever
   * it empties, so every check goes through isPendingDownload.
   */
  private Set<String> pendingFiles;
  /**
   * Counts startForeground calls not yet matched by a settled download. Each settle path lowers it
   * and clamps it at zero. On reaching zero, the service saves if anything changed and leaves the
   * foreground.
   */
  private int foregroundCount;
  /**
   * lastChangeTime is stamped by every status change and by each load or merge. hasPendingChanges
   * compares it with lastSaveTime, which the SAVED handler sets to saveStartTime.
   */
  private long lastChangeTime;
  private long lastSaveTime;
  /** When the running save started: changes after it are not in the file that save writes. */
  private long saveStartTime;
  /**
   * Set in onCreate. Every broadcast helper and every receiver registration goes through it.
   */
  LocalBroadcastManager localBroadcastManager;
  /**
   * Given to each map as its delete callback, so that a deletion started by a map becomes a
   * DELETED broadcast, or an ERROR broadcast carrying the unable_to_delete_file text.
   */
  private AudioCacheMap.DeleteCallback deleteListener =
      (key, path, success) -> {
        if (success) {
          broadcastDeleted(key, path);
        } else {
          broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
        }
      };
  /**
   * Runs at construction, before onCreate. It serves as a placeholder until a cache file is
   * selected, and onCreate keeps it unless it is null or AudioCacheMap.EMPTY.
   */
  private AudioCacheMap cache = new AudioCacheMap(getCacheSize(), deleteListener);
  /**
   * Stamps lastChangeTime so that hasPendingChanges turns true. It then broadcasts STATUS_CHANGE
   * with the status name and key, and finally forwards the event to the external statusListener
   * when one is set.
   */
  private AudioCache.StatusListener statusChangeListener =
      (key, status) -> {
        lastChangeTime = System.currentTimeMillis();
        Intent broadcast = new Intent();
        broadcast.setAction("com.ValraDex.Naghamat_islamia.AudioCache.broadcast.STATUS_CHANGE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.ValraDex.Naghamat_islamia.extra.STATUS", status.name());
        broadcast.putExtra("com.ValraDex.Naghamat_islamia.extra.FILE", key);
        localBroadcastManager.sendBroadcast(broadcast);
        if (AudioCacheService.this.statusListener != null) {
          AudioCacheService.this.statusListener.onStatusChanged(key, status);
        }
      };

  static int getCacheSize() {
    return CACHE_SIZE;
  }

  /**
   * All downloads share one notification id, so a repeat startForeground replaces the shown
   * notification rather than adding another. The count records how many settles must arrive before
   * stopForeground runs.
   */
  private void showForegroundNotification(Notification notification) {
    foregroundCount++;
    startForeground(R.id.audio_download_notification, notification);
  }

  /**
   * With a live instance, it saves directly, and only if something changed. Otherwise it starts
   * the service with SAVE_CACHE and ONLY_IF_CHANGED, and onStartCommand then applies the same
   * change check to the current file.
   */
  static void saveCache(Context context, AudioCacheService service) {
    if (service != null) service.saveIfChanged();
    else {
      Intent intent =
          new Intent(
              "com.ValraDex.Naghamat_islamia.AudioCache.action.SAVE_CACHE",
              null,
              context.getApplicationContext(),
              AudioCacheService.class);
      intent.putExtra("com.ValraDex.Naghamat_islamia.extra.ONLY_IF_CHANGED", true);
      context.startService(intent);
    }
  }

  /**
   * A null or empty filename is ignored. A null map removes the entry, so passing null unregisters
   * a file.
   */
  public static void putCacheMap(String filename, AudioCacheMap cacheMap) {
    if (filename != null && filename.length() > 0) {
      if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
      if (cacheMaps != null) {
        if (cacheMap != null) cacheMaps.put(filename, cacheMap);
        else cacheMaps.remove(filename);
      }
    }
  }

  /**
   * Writes the flag "notfound_<filename>" into the private "AudioCacheService" preferences with
   * apply(), which writes asynchronously. preloadFile reads this flag and skips any file that has
   * it.
   */
  private static void markNotFound(Context context, String filename) {
    if (filename != null && filename.length() > 0) {
      SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putBoolean("notfound_" + filename, true);
          editor.apply();
        }
      }
    }
  }

  /**
   * A save of the same name already in flight is not started again. The map is registered under
   * the filename before the intent leaves, because the intent carries only the name. saveStartTime
   * is recorded for the SAVED handler. ContextCompat uses startForegroundService on Android O and
   * later, and startService before that.
   */
  private void startSaver(String filename, AudioCacheMap cacheMap) {
    if (filename != null
        && filename.length() > 0
        && cacheMap != null
        && !filename.equals(savingFilename)) {
      Intent saveIntent = new Intent(this, AudioCacheSaver.class);
      AudioCacheService.putCacheMap(filename, cacheMap);
      saveIntent.putExtra("com.ValraDex.Naghamat_islamia.extra.FILENAME", filename);
      savingFilename = filename;
      saveStartTime = System.currentTimeMillis();
      ContextCompat.startForegroundService(this, saveIntent);
    }
  }

  /**
   * Makes filename the active cache. If no map is registered yet, the placeholder map (on the first
   * selection) or a fresh empty map is used at once and the loader's map takes it in later.
   */
  private void selectCache(String filename, boolean first) {
    AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
    if (cacheMap == null) {
      // The first selection keeps the placeholder, which may already hold items added before any
      // file was chosen. Later selections take a fresh map, so the previous file's map, still in
      // the registry under its own name, is not shared.
      if (!first || cache == null) cache = new AudioCacheMap(getCacheSize(), deleteListener);
      cache.statusListener = statusChangeListener;
      AudioCacheService.putCacheMap(filename, cache);
      // Until the load finishes, the map registered here is active. The LOADED handler then calls
      // selectCache again with first set to true.
      startLoader(filename);
    } else {
      // The callbacks are reattached because a map created by the loader, or one detached by
      // onDestroy, may carry other callbacks or none.
      cacheMap.deleteCallback = deleteListener;
      cacheMap.statusListener = statusChangeListener;
      // On a first selection, cacheMap.merge(cache) receives the map used so far before cacheMap
      // becomes the active map. Comparing identities skips merging a map into itself when the
      // placeholder was registered by the earlier branch.
      if (first && cache != null && cacheMap != cache) {
        cacheMap.merge(cache);
      }
      cache = cacheMap;
    }
    currentFilename = filename;
  }

  /**
   * Returns null for a null or empty name, before the registry exists, or when nothing is
   * registered under that name.
   */
  public static AudioCacheMap getCacheMap(String filename) {
    if (filename != null && filename.length() > 0 && cacheMaps != null)
      return cacheMaps.get(filename);
    return null;
  }

  /**
   * Always saves the active map under currentFilename. startSaver ignores the call while that name
   * is still empty.
   */
  private void saveIfChanged() {
    if (hasPendingChanges()) {
      startSaver(currentFilename, cache);
    }
  }

  private void broadcastAlreadyInCache(String from, String to) {
    Intent broadcast = new Intent();
    broadcast.setAction("com.ValraDex.Naghamat_islamia.AudioCache.broadcast.ALREADY_IN_CACHE");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.ValraDex.Naghamat_islamia.extra.FROM_URI", from);
    broadcast.putExtra("com.ValraDex.Naghamat_islamia.extra.TO_PATH", to);
    localBroadcastManager.sendBroadcast(broadcast);
  }

  /**
   * Example: a change at 1005 ms with lastSaveTime 1000 makes this true. After a save that started
   * at 1010 reports SAVED, lastSaveTime is 1010 and this is false.
   */
  private boolean hasPendingChanges() {
    // Strict comparison. When a change and a save's start share one millisecond, the cache counts
    // as saved.
    return (lastChangeTime > lastSaveTime);
  }

  /**
   * Built once and reused. Each download start and each progress update changes this same builder,
   * so values such as the progress bar carry over into later notifications. Its "audio_cache"
   * channel id matches the channel created in onCreate on Android O and later.
   */
  private NotificationCompat.Builder getNotificationBuilder() {
    if (notificationBuilder == null) {
      notificationBuilder =
          new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
              .setContentTitle(getString(R.string.status_downloading))
              .setCategory(NotificationCompat.CATEGORY_SERVICE)
              .setSmallIcon(android.R.drawable.stat_sys_download)
              .setTicker("")
              .setOnlyAlertOnce(true)
              .setOngoing(true)
              .setShowWhen(false);
    }
    return notificationBuilder;
  }

  /**
   * Always writes the active map, cache, under the given name, whichever file that map was loaded
   * for.
   */
  private void saveFile(String filename) {
    startSaver(filename, cache);
  }

  /**
   * ArraySet ignores duplicates, so each URI is held once.
   */
  private void addPending(String url) {
    if (pendingFiles == null) pendingFiles = new ArraySet<>();
    pendingFiles.add(url);
  }

  /**
   * Returns -1 when no map is active.
   */
  @Override
  public final int getPlaybackPosition(String url) {
    if (cache != null) return cache.getPlaybackPosition(url);
    return -1;
  }

  public final void setPlaybackPosition(String url, int position) {
    if (cache != null) cache.setPlaybackPosition(url, position);
  }

  public final void setPlaybackPositionAndStatus(String url, int position, Status status) {
    if (cache != null) cache.setPlaybackPositionAndStatus(url, position, status);
  }

  public final void setItemStatus(String url, Status status) {
    if (cache != null) cache.setItemStatus(url, status);
  }

  /**
   * Reports a finished download to listeners, with the source URI and the local path.
   */
  final void broadcastDownloaded(String from, String to) {
    Intent broadcast = new Intent();
    broadcast.setAction("com.ValraDex.Naghamat_islamia.AudioCache.broadcast.DOWNLOADED");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.ValraDex.Naghamat_islamia.extra.FROM_URI", from);
    broadcast.putExtra("com.ValraDex.Naghamat_islamia.extra.TO_PATH", to);
    localBroadcastManager.sendBroadcast(broadcast);
  }

  public final boolean download(String fromUri, boolean autoplay) {
    return startDownload(fromUri, false, autoplay, null);
  }

  /**
   * Returns true when the download is already pending, when a usable file is already cached, or
   * when a download intent was sent. It returns false for a null or empty URI, when no map is
   * active, or when caching is disabled.
   */
  public final boolean startDownload(
      String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
    // A repeat request sends no new intent and raises no count, which keeps one foregroundCount
    // step per pending URI.
    if (isPendingDownload(fromUri)) return true;
    if (cache != null) {
      if (fromUri != null && fromUri.length() > 0) {
        // Unless overwriting, an item the map lists as available whose file still exists is marked
        // READY and reported as ALREADY_IN_CACHE. If that file is gone, the code falls through to
        // a fresh download.
        if (!overwrite && cache.isAvailable(fromUri)) {
          String path = cache.getFilePath(fromUri);
          File file = new File(path);
          if (file.exists()) {
            cache.setItemStatus(fromUri, Status.READY);
            broadcastAlreadyInCache(fromUri, path);
            return true;
          }
        }
        if (CacheSettings.isCacheEnabled()) {
          cache.setItemStatus(fromUri, Status.QUEUED);
          String dir = cache.getCacheDirectory();
          // Creates the cache directory before a file path inside it is created and stored for the
          // key.
          new File(dir).mkdirs();
          String path = cache.createFilePath(fromUri);
          cache.setFilePath(fromUri, path);
          Intent intent = new Intent(this, FileDownloader.class);
          intent.putExtra("com.ValraDex.Naghamat_islamia.extra.FROM_URI", fromUri);
          intent.putExtra("com.ValraDex.Naghamat_islamia.extra.TO_PATH", cache.getFilePath(fromUri));
          intent.putExtra("com.ValraDex.Naghamat_islamia.extra.ACCEPT_HEADER", "audio/*");
          intent.putExtra("com.ValraDex.Naghamat_islamia.extra.AUTOPLAY", autoplay);
          // Tags the download with the cache file that started it. FileDownloaderReceiver compares
          // this tag with currentFilename to decide whether the result is active or must go to the
          // updater.
          intent.putExtra("com.ValraDex.Naghamat_islamia.extra.AUDIO_CACHE_FILENAME", currentFilename);
          intent.putExtra("com.ValraDex.Naghamat_islamia.extra.TIMESTAMP", System.currentTimeMillis());
          if (autoplayIntent != null)
            intent.putExtra("com.ValraDex.Naghamat_islamia.extra.AUTOPLAY_INTENT", autoplayIntent);
          intent.putExtra("com.ValraDex.Naghamat_islamia.extra.OVERWRITE", overwrite);
          ArrayList<String> mimeTypes = new ArrayList<>();
          mimeTypes.add("text/html");
          intent.putStringArrayListExtra(
              "com.ValraDex.Naghamat_islamia.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
          // The service goes foreground only for a download that starts, whose completion lowers
          // foregroundCount again.
          Notification notification = getNotificationBuilder().setContentText("").build();
          // The service goes foreground before the downloader starts, and the URI is marked
          // pending only after the intent is sent.
          showForegroundNotification(notification);
          startService(intent);
          addPending(fromUri);
          return true;
        }
      }
    }
    // Reached for a null or empty URI, when no map is active, or when caching is disabled.
    return false;
  }

  @Override
  public final Status getItemStatus(String key) {
    if (cache != null) return cache.getItemStatus(key);
    return Status.NONE;
  }

  public final String getCacheDirectory() {
    if (cache != null) return cache.getCacheDirectory();
    return "";
  }

  /**
   * Used both by the map's delete callback and by deleteCachedFile once the file is removed.
   */
  final void broadcastDeleted(String cacheKey, String path) {
    Intent broadcast = new Intent();
    broadcast.setAction("com.ValraDex.Naghamat_islamia.AudioCache.broadcast.DELETED");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.ValraDex.Naghamat_islamia.extra.FROM_URI", cacheKey);
    broadcast.putExtra("com.ValraDex.Naghamat_islamia.extra.TO_PATH", path);
    localBroadcastManager.sendBroadcast(broadcast);
  }

  /**
   * Delegates to the active map and does nothing when no map is active.
   */
  public final void setDownloaded(String cacheKey, boolean downloaded) {
    if (cache != null) cache.setDownloaded(cacheKey, downloaded);
  }

  /**
   * A generic error with an empty FILE extra and no message. It is used when no message is
   * available, or when a load or save fails.
   */
  final void broadcastError() {
    Intent broadcast = new Intent();
    broadcast.setAction("com.ValraDex.Naghamat_islamia.AudioCache.broadcast.ERROR");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.ValraDex.Naghamat_islamia.extra.FILE", "");
    localBroadcastManager.sendBroadcast(broadcast);
  }

  /**
   * A null or empty name, or the name already loading, is ignored. A started load also clears
   * queuedFilename when it names the same file, so that file is not loaded a second time after the
   * next save.
   */
  final void startLoader(String filename) {
    if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
      Intent loadIntent = new Intent(this, AudioCacheLoader.class);
      loadIntent.putExtra("com.ValraDex.Naghamat_islamia.extra.FILENAME", filename);
      loadingFilename = filename;
      startService(loadIntent);
      if (filename.equals(queuedFilename)) queuedFilename = "";
    }
  }

  final void broadcastErrorFor(String fromUri, String errorText) {
    Intent broadcast = new Intent();
    broadcast.setAction("com.ValraDex.Naghamat_islamia.AudioCache.broadcast.ERROR");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.ValraDex.Naghamat_islamia.extra.ERROR_MESSAGE", errorText);
    broadcast.putExtra("com.ValraDex.Naghamat_islamia.extra.FROM_URI", fromUri);
    localBroadcastManager.sendBroadcast(broadcast);
  }

  /**
   * Loads another cache file with MERGE_AND_DELETE, which the loader receiver merges with the
   * active map before deleting that file. The file is skipped if it is flagged not found or is the
   * current file. The load is not recorded in loadingFilename. The filename must not be null.
   */
  public final void preloadFile(String filename) {
    if (filename.length() > 0) {
      boolean notFound = false;
      if (filename.length() > 0) {
        SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (prefs != null) notFound = prefs.getBoolean("notfound_" + filename, false);
      }
      if (!notFound && !filename.equals(currentFilename)) {
        Intent loadIntent = new Intent(this, AudioCacheLoader.class);
        loadIntent.putExtra("com.ValraDex.Naghamat_islamia.extra.FILENAME", filename);
        loadIntent.putExtra("com.ValraDex.Naghamat_islamia.extra.MERGE_AND_DELETE", true);
        startService(loadIntent);
      }
    }
  }

  /**
   * A null map skips the save and goes straight to a plain selection. The current name or an empty
   * name does nothing.
   */
  public final void switchToFile(String filename) {
    if (filename.length() > 0) {
      if (cache != null) {
        if (filename.equals(currentFilename)) return;
        // On the first choice of a file, there is no previous file to save, so the placeholder map
        // goes straight into selectCache.
        if (currentFilename == null || currentFilename.length() <= 0) {
          selectCache(filename, true);
          return;
        }
        // The outgoing map is registered again and saved under its old name before the switch, so
        // its state reaches the saver.
        putCacheMap(currentFilename, cache);
        saveFile(currentFilename);
      }
      selectCache(filename, false);
    }
  }

  /**
   * Returns false for a null URI or an empty set.
   */
  final boolean isPendingDownload(String uri) {
    return (pendingFiles != null && uri != null && pendingFiles.contains(uri));
  }

  /**
   * Only a QUEUED or DOWNLOADING item gets a cancel intent. Pending entries and foregroundCount
   * are settled only when a CANCELLED broadcast comes back.
   */
  public final void cancelDownload(String fromUri) {
    if (cache != null) {
      if (fromUri != null && fromUri.length() > 0) {
        Status status = cache.getItemStatus(fromUri);
        if (status == Status.QUEUED || status == Status.DOWNLOADING) {
          Intent cancelIntent =
              new Intent(
                  "com.ValraDex.Naghamat_islamia.FileDownloader.action.CANCEL",
                  null,
                  getApplicationContext(),
                  FileDownloader.class);
          cancelIntent.putExtra("com.ValraDex.Naghamat_islamia.extra.FROM_URI", fromUri);
          cancelIntent.putExtra(
              "com.ValraDex.Naghamat_islamia.extra.TIMESTAMP", System.currentTimeMillis());
          cancelIntent.putExtra(
              "com.ValraDex.Naghamat_islamia.extra.AUDIO_CACHE_FILENAME", currentFilename);
          startService(cancelIntent);
        }
      }
    }
  }

  /**
   * Returns true whenever caching is enabled and the map lists the URI as available, including
   * when the path is empty or the deletion is still running. The outcome arrives later as DELETED
   * or ERROR.
   */
  public final boolean deleteCachedFile(String fromUri) {
    if (cache != null) {
      if (fromUri != null && fromUri.length() > 0) {
        if (CacheSettings.isCacheEnabled()) {
          if (cache.isAvailable(fromUri)) {
            String path = cache.getFilePath(fromUri);
            if (path != null && path.length() > 0) {
              File file = new File(path);
              if (file.exists()) {
                // Runs asynchronously. On success the item is marked not downloaded and READY, and
                // the DELETED broadcast is sent.
                FileDeleter deleter = new FileDeleter((boolean success) -> {
                  if (success) {
                    cache.setDownloaded(fromUri, false);
                    cache.setItemStatus(fromUri, Status.READY);
                    broadcastDeleted(fromUri, path);
                  } else broadcastErrorFor(fromUri, getString(R.string.unable_to_delete_file, path));
                });
                deleter.execute(path);
              } else {
                // The file is already gone, so the map is updated directly and no DELETED
                // broadcast is sent.
                cache.setDownloaded(fromUri, false);
                cache.setItemStatus(fromUri, Status.READY);
              }
            }
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * Returns CacheItem.empty() when no map is active.
   */
  public final CacheItem getCacheItem(String url) {
    if (cache != null) return cache.getCacheItem(url);
    return CacheItem.empty();
  }

  /**
   * hasItem, isAvailable, getFilePath and getCacheKey all delegate to the active map and return
   * false or "" when no map is active.
   */
  public final boolean hasItem(String url) {
    if (cache != null) return cache.hasItem(url);
    return false;
  }

  public final boolean isAvailable(String url) {
    if (cache != null) return cache.isAvailable(url);
    return false;
  }

  public final String getFilePath(String fromUri) {
    if (cache != null) return cache.getFilePath(fromUri);
    return "";
  }

  public final String getCacheKey(String url) {
    if (cache != null) return cache.getCacheKey(url);
    return "";
  }

  /**
   * Sent once a load has been adopted, both for a normal load of the current file and for a merged
   * preload.
   */
  final void broadcastLoaded(String filename) {
    Intent broadcast = new Intent();
    broadcast.setAction("com.ValraDex.Naghamat_islamia.AudioCache.broadcast.LOADED");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.ValraDex.Naghamat_islamia.extra.FILENAME", filename);
    localBroadcastManager.sendBroadcast(broadcast);
  }

  /**
   * Every bind gets a new binder wrapping this instance.
   */
  @Override
  public IBinder onBind(Intent intent) {
    return new AudioServiceBinder<AudioCacheService>(this);
  }

  /**
   * Returning true asks Android to call onRebind when a client binds again later.
   */
  @Override
  public boolean onUnbind(Intent intent) {
    return true;
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    super.onTaskRemoved(rootIntent);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Set first, because every receiver registration below uses it.
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    // Notification channels exist only on Android O and later. This channel is low importance,
    // secret on the lock screen, and has no badge, lights or vibration.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      String name = getString(R.string.audio_manager_notification_channel);
      NotificationChannel channel =
          new NotificationChannel("audio_cache", name, NotificationManager.IMPORTANCE_LOW);
      channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      channel.setShowBadge(false);
      channel.enableLights(false);
      channel.enableVibration(false);
      notificationManager.createNotificationChannel(channel);
    }
    // Keeps the map created at construction unless it is missing or is the shared EMPTY map, and
    // attaches the status listener to it.
    if (cache == null || cache == AudioCacheMap.EMPTY)
      cache = new AudioCacheMap(getCacheSize(), deleteListener);
    cache.statusListener = statusChangeListener;
    // Each receiver is registered once per instance. Its null check guards against repeated
    // registration, and onDestroy sets the field back to null after unregistering.
    if (downloaderReceiver == null) {
      IntentFilter filter =
          new IntentFilter("com.ValraDex.Naghamat_islamia.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("com.ValraDex.Naghamat_islamia.FileDownloader.broadcast.DOWNLOADING");
      filter.addAction("com.ValraDex.Naghamat_islamia.FileDownloader.broadcast.PROGRESS");
      filter.addAction("com.ValraDex.Naghamat_islamia.FileDownloader.broadcast.CANCELLED");
      filter.addAction("com.ValraDex.Naghamat_islamia.FileDownloader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();
      if (downloaderReceiver != null) {
        localBroadcastManager.registerReceiver(downloaderReceiver, filter);
      }
    }
    if (saverReceiver == null) {
      IntentFilter filter =
          new IntentFilter("com.ValraDex.Naghamat_islamia.AudioCacheSaver.broadcast.SAVED");
      filter.addAction("com.ValraDex.Naghamat_islamia.AudioCacheSaver.broadcast.CANCELLED");
      filter.addAction("com.ValraDex.Naghamat_islamia.AudioCacheSaver.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      if (saverReceiver != null) {
        localBroadcastManager.registerReceiver(saverReceiver, filter);
        // The in-flight save and load names are reset together with their receivers, so a result
        // from an earlier instance cannot match.
        savingFilename = "";
      }
    }
    if (loaderReceiver == null) {
      IntentFilter filter =
          new IntentFilter("com.ValraDex.Naghamat_islamia.AudioCacheLoader.broadcast.LOADED");
      filter.addAction("com.ValraDex.Naghamat_islamia.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      filter.addAction("com.ValraDex.Naghamat_islamia.AudioCacheLoader.broadcast.CANCELLED");
      filter.addAction("com.ValraDex.Naghamat_islamia.AudioCacheLoader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();
      if (loaderReceiver != null) {
        localBroadcastManager.registerReceiver(loaderReceiver, filter);
        loadingFilename = "";
      }
    }
    if (updaterReceiver == null) {
      IntentFilter filter =
          new IntentFilter("com.ValraDex.Naghamat_islamia.AudioCacheUpdater.broadcast.SAVED");
      filter.addAction("com.ValraDex.Naghamat_islamia.AudioCacheUpdater.broadcast.CANCELLED");
      filter.addAction("com.ValraDex.Naghamat_islamia.AudioCacheUpdater.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      updaterReceiver = new AudioCacheUpdaterReceiver();
      if (updaterReceiver != null) {
        localBroadcastManager.registerReceiver(updaterReceiver, filter);
      }
    }
  }

  @Override
  public void onDestroy() {
    // Receivers are removed first, so no result broadcast reaches the map while it is being
    // detached.
    if (downloaderReceiver != null) {
      localBroadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    if (saverReceiver != null) {
      localBroadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      savingFilename = "";
    }
    if (loaderReceiver != null) {
      localBroadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFilename = "";
    }
    if (updaterReceiver != null) {
      localBroadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }
    // The final save starts while the map and its name are still in place. Its SAVED result is not
    // received, because the saver receiver is already gone.
    saveIfChanged();
    if (cache != null) {
      cache.statusListener = null;
      cache.deleteCallback = null;
    }
    // From here on, the public delegating methods return their defaults.
    cache = null;
    super.onDestroy();
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Every intent must carry an action, because equals is called on it directly. Every branch
    // returns START_NOT_STICKY.
    String action = intent.getAction();
    if (action.equals("com.ValraDex.Naghamat_islamia.AudioCache.action.START")) {
      return START_NOT_STICKY;
    } else if (action.equals("com.ValraDex.Naghamat_islamia.AudioCache.action.SAVE_CACHE")) {
      String fileName = intent.getStringExtra("com.ValraDex.Naghamat_islamia.extra.FILENAME");
      // SAVE_CACHE and LOAD_CACHE fall back to the current file when no FILENAME extra is given.
      if ((fileName == null || fileName.length() == 0)
          && currentFilename != null
          && currentFilename.length() > 0)
        fileName = currentFilename;
      boolean onlyIfChanged =
          intent.getBooleanExtra("com.ValraDex.Naghamat_islamia.extra.ONLY_IF_CHANGED", false);
      // Without ONLY_IF_CHANGED, the save runs even when nothing is pending.
      if (!onlyIfChanged || hasPendingChanges()) saveFile(fileName);
    } else if (action.equals("com.ValraDex.Naghamat_islamia.AudioCache.action.LOAD_CACHE")) {
      String fileName = intent.getStringExtra("com.ValraDex.Naghamat_islamia.extra.FILENAME");
      if ((fileName == null || fileName.length() == 0)
          && currentFilename != null
          && currentFilename.length() > 0)
        fileName = currentFilename;
      startLoader(fileName);
    } else if (action.equals("com.ValraDex.Naghamat_islamia.AudioCache.action.SET_ITEM")) {
    } else if (action.equals("com.ValraDex.Naghamat_islamia.AudioCache.action.DOWNLOAD")) {
      String fromUri = intent.getStringExtra("com.ValraDex.Naghamat_islamia.extra.FROM_URI");
      boolean overwrite =
          intent.getBooleanExtra("com.ValraDex.Naghamat_islamia.extra.OVERWRITE", false);
      boolean autoplay =
          intent.getBooleanExtra("com.ValraDex.Naghamat_islamia.extra.AUTOPLAY", false);
      PendingIntent autoplayIntent =
          intent.getParcelableExtra("com.ValraDex.Naghamat_islamia.extra.AUTOPLAY_INTENT");
      // The result of startDownload is not reported back to the sender.
      startDownload(fromUri, overwrite, autoplay, autoplayIntent);
    } else if (action.equals("com.ValraDex.Naghamat_islamia.AudioCache.action.DELETE")) {
      String fromUri = intent.getStringExtra("com.ValraDex.Naghamat_islamia.extra.FROM_URI");
      deleteCachedFile(fromUri);
    }
    return START_NOT_STICKY;
  }

  /**
   * Shared by the loader and saver receivers to report a cancelled load or save of a file.
   */
  final void broadcastCancelled(String filename) {
    Intent broadcast = new Intent();
    broadcast.setAction("com.ValraDex.Naghamat_islamia.AudioCache.broadcast.CANCELLED");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.ValraDex.Naghamat_islamia.extra.FILENAME", filename);
    localBroadcastManager.sendBroadcast(broadcast);
  }

  /**
   * Handles results from AudioCacheUpdater, which records downloads that belong to a cache file
   * other than the current one.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.ValraDex.Naghamat_islamia.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        String key = intent.getStringExtra("com.ValraDex.Naghamat_islamia.extra.KEY");
        if (key != null && key.length() > 0) {
          String path = intent.getStringExtra("com.ValraDex.Naghamat_islamia.extra.PATH");
          boolean autoplay =
              intent.getBooleanExtra("com.ValraDex.Naghamat_islamia.extra.AUTOPLAY", false);
          // The autoplay PendingIntent is fired before the download is reported. A PendingIntent
          // that was cancelled in the meantime is skipped.
          if (autoplay) {
            PendingIntent autoplayIntent =
                intent.getParcelableExtra("com.ValraDex.Naghamat_islamia.extra.AUTOPLAY_INTENT");
            if (autoplayIntent != null) {
              try {
                autoplayIntent.send();
              } catch (PendingIntent.CanceledException e) {
              }
            }
          }
          // This branch settles a URI that FileDownloaderReceiver left pending because the active
          // map did not hold the key.
          if (isPendingDownload(key)) {
            if (pendingFiles != null) {
              pendingFiles.remove(key);
              if (pendingFiles.isEmpty()) pendingFiles = null;
            }
            broadcastDownloaded(key, path);
            // Example: two downloads started give a count of 2. The first settle brings it to 1,
            // so the notification stays. The second brings it to 0, which triggers a save if
            // anything changed, and stopForeground(true) removes the notification.
            foregroundCount--;
            if (foregroundCount <= 0) {
              foregroundCount = 0;
              saveIfChanged();
              stopForeground(true);
            }
          } else {
            // Already settled when the downloader reported it, so the download is only announced.
            broadcastDownloaded(key, path);
          }
        }
      } else if ("com.ValraDex.Naghamat_islamia.AudioCacheUpdater.broadcast.CANCELLED"
          .equals(action)) {
        String key = intent.getStringExtra("com.ValraDex.Naghamat_islamia.extra.KEY");
        if (key != null && key.length() > 0) {
          if (isPendingDownload(key)) {
            if (pendingFiles != null) {
              pendingFiles.remove(key);
              if (pendingFiles.isEmpty()) pendingFiles = null;
            }
            foregroundCount--;
            if (foregroundCount <= 0) {
              foregroundCount = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      } else if ("com.ValraDex.Naghamat_islamia.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        String key = intent.getStringExtra("com.ValraDex.Naghamat_islamia.extra.KEY");
        if (key != null && key.length() > 0) {
          if (isPendingDownload(key)) {
            if (pendingFiles != null) {
              pendingFiles.remove(key);
              if (pendingFiles.isEmpty()) pendingFiles = null;
            }
            foregroundCount--;
            if (foregroundCount <= 0) {
              foregroundCount = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      }
    }
  }

  /**
   * Handles every FileDownloader result. A result counts as active when its AUDIO_CACHE_FILENAME
   * equals currentFilename. A result for another file still updates the active map when that map
   * holds the same key.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      String sourceFile =
          intent.getStringExtra("com.ValraDex.Naghamat_islamia.extra.AUDIO_CACHE_FILENAME");
      boolean active = (sourceFile != null && sourceFile.equals(currentFilename));

      if ("com.ValraDex.Naghamat_islamia.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        String cacheKey = intent.getStringExtra("com.ValraDex.Naghamat_islamia.extra.FROM_URI");
        if (cacheKey != null && cacheKey.length() > 0) {
          if (active || cache.hasItem(cacheKey)) {
            String path = intent.getStringExtra("com.ValraDex.Naghamat_islamia.extra.TO_PATH");
            cache.setItemStatus(cacheKey, Status.DOWNLOADING);
            // Adds the URI to the pending set without raising foregroundCount. The later settle
            // then lowers a count that may already be zero, and the clamp holds it at zero.
            addPending(cacheKey);
            Intent broadcast = new Intent();
            broadcast.setAction("com.ValraDex.Naghamat_islamia.AudioCache.broadcast.DOWNLOADING");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.ValraDex.Naghamat_islamia.extra.FROM_URI", cacheKey);
            broadcast.putExtra("com.ValraDex.Naghamat_islamia.extra.TO_PATH", path);
            localBroadcastManager.sendBroadcast(broadcast);
          }
        }
      }

      if ("com.ValraDex.Naghamat_islamia.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        String cacheKey = intent.getStringExtra("com.ValraDex.Naghamat_islamia.extra.FROM_URI");
        if (cacheKey != null && cacheKey.length() > 0) {
          // A result for the current file always settles, while one for another file settles only
          // if it is pending here.
          boolean save = active;
          if (active || cache.hasItem(cacheKey)) {
            String path = intent.getStringExtra("com.ValraDex.Naghamat_islamia.extra.TO_PATH");
            cache.setDownloaded(cacheKey, true);
            cache.setItemStatus(cacheKey, Status.DOWNLOADED);
            boolean autoplay =
                intent.getBooleanExtra("com.ValraDex.Naghamat_islamia.extra.AUTOPLAY", false);
            if (autoplay) {
              PendingIntent autoplayIntent =
                  intent.getParcelableExtra("com.ValraDex.Naghamat_islamia.extra.AUTOPLAY_INTENT");
              if (autoplayIntent != null) {
                try {
                  autoplayIntent.send();
                } catch (PendingIntent.CanceledException e) {
                }
              }
            }
            // After the broadcast, when the URI was pending or active, the count drops and the
            // service may leave the foreground.
            if (active || isPendingDownload(cacheKey)) save = true;
            if (pendingFiles != null) {
              pendingFiles.remove(cacheKey);
              if (pendingFiles.isEmpty()) pendingFiles = null;
            }
            broadcastDownloaded(cacheKey, path);
            if (save) {
              foregroundCount--;
              if (foregroundCount <= 0) {
                foregroundCount = 0;
                saveIfChanged();
                stopForeground(true);
              }
            }
          }
          // This hand-off also runs when the active map held the key and was updated above, in
          // which case the download is reported twice.
          if (!active) {
            // The download belongs to another cache file; let the updater record it there
            String targetFile = intent.getStringExtra("com.ValraDex.Naghamat_islamia.extra.TO_PATH");
            if (sourceFile != null
                && !sourceFile.isEmpty()
                && cacheKey != null
                && !cacheKey.isEmpty()
                && targetFile != null
                && !targetFile.isEmpty()) {
              Intent updateIntent =
                  new Intent(
                      "com.ValraDex.Naghamat_islamia.AudioCacheUpdater.action.SET_DOWNLOADED",
                      null,
                      getApplicationContext(),
                      AudioCacheUpdater.class);
              if (intent != null) {
                // The updater receives every original extra, including AUTOPLAY and
                // AUTOPLAY_INTENT, plus KEY, PATH and the source cache file.
                updateIntent.putExtras(intent.getExtras());
              }
              updateIntent.putExtra(
                  "com.ValraDex.Naghamat_islamia.extra.AUDIO_CACHE_FILENAME", sourceFile);
              updateIntent.putExtra("com.ValraDex.Naghamat_islamia.extra.KEY", cacheKey);
              updateIntent.putExtra("com.ValraDex.Naghamat_islamia.extra.PATH", targetFile);
              ContextCompat.startForegroundService(
                  AudioCacheService.this, updateIntent);
            }
          }
        }
      }

      // Shows progress on the same notification id used for the foreground notification, so the
      // shown notification is updated in place.
      if ("com.ValraDex.Naghamat_islamia.FileDownloader.broadcast.PROGRESS".equals(action)) {
        String cacheKey = intent.getStringExtra("com.ValraDex.Naghamat_islamia.extra.FROM_URI");
        if (cacheKey != null && cacheKey.length() > 0) {
          if (active || cache.hasItem(cacheKey)) {
            long current =
                intent.getLongExtra("com.ValraDex.Naghamat_islamia.extra.PROGRESS_BYTES", 0);
            long full = intent.getLongExtra("com.ValraDex.Naghamat_islamia.extra.TOTAL_BYTES", 0);
            String targetFile = intent.getStringExtra("com.ValraDex.Naghamat_islamia.extra.TO_PATH");
            if (targetFile == null) targetFile = "";
            else {
              // Keeps only the file name for display. For example, "/data/x/a.mp3" becomes
              // "a.mp3", and backslash separators are tried when no '/' exists.
              int i = targetFile.lastIndexOf('/');
              if (i < 0) i = targetFile.lastIndexOf('\\');
              if (i >= 0) {
                i++;
                targetFile = targetFile.substring(i);
              }
            }
            // The byte counts are narrowed to int for setProgress, so totals above
            // Integer.MAX_VALUE do not survive the cast.
            Notification notification =
                getNotificationBuilder()
                    .setContentText(targetFile)
                    .setProgress((int) full, (int) current, false)
                    .build();
            notificationManager.notify(R.id.audio_download_notification, notification);
          }
        }
      }

      if ("com.ValraDex.Naghamat_islamia.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String cacheKey = intent.getStringExtra("com.ValraDex.Naghamat_islamia.extra.FROM_URI");
        if (cacheKey != null && cacheKey.length() > 0) {
          if (active || cache.hasItem(cacheKey)) {
            // Only marks the item. Settling the pending entry and foregroundCount follows below.
            cache.setItemStatus(cacheKey, Status.CANCELLED);
          }
          // A download this service started is settled even after a switch to another cache file.
          if (active || isPendingDownload(cacheKey)) {
            if (pendingFiles != null) {
              pendingFiles.remove(cacheKey);
              if (pendingFiles.isEmpty()) pendingFiles = null;
            }
            foregroundCount--;
            if (foregroundCount <= 0) {
              foregroundCount = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      }

      if ("com.ValraDex.Naghamat_islamia.FileDownloader.broadcast.ERROR".equals(action)) {
        String cacheKey = intent.getStringExtra("com.ValraDex.Naghamat_islamia.extra.FROM_URI");
        if (cacheKey != null && cacheKey.length() > 0) {
          if (active || cache.hasItem(cacheKey)) {
            // When the downloader sends no message, the error broadcast carries an empty FILE
            // extra and no text.
            cache.setItemStatus(cacheKey, Status.ERROR);
            String errorText =
                intent.getStringExtra("com.ValraDex.Naghamat_islamia.extra.ERROR_MESSAGE");
            if (errorText != null && errorText.length() > 0) {
              broadcastErrorFor(cacheKey, errorText);
            } else {
              broadcastError();
            }
          }
          // A download this service started is settled even after a switch to another cache file.
          if (active || isPendingDownload(cacheKey)) {
            if (pendingFiles != null) {
              pendingFiles.remove(cacheKey);
              if (pendingFiles.isEmpty()) pendingFiles = null;
            }
            foregroundCount--;
            if (foregroundCount <= 0) {
              foregroundCount = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      }
    }
  }

  /**
   * Handles AudioCacheLoader results for two cases. A normal load, tracked by loadingFilename, is
   * adopted only if its file is still current. A MERGE_AND_DELETE load comes from preloadFile.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.ValraDex.Naghamat_islamia.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        String filename = intent.getStringExtra("com.ValraDex.Naghamat_islamia.extra.FILENAME");
        if (filename != null && filename.length() > 0) {
          boolean mergeAndDelete =
              intent.getBooleanExtra("com.ValraDex.Naghamat_islamia.extra.MERGE_AND_DELETE", false);
          // The loaded map of the other file receives the active map through merge and then
          // becomes active under currentFilename. That file's stored copy is deleted and flagged
          // not found so preloadFile skips it from then on. Its registry entry is removed, and the
          // change time is stamped so the combined map gets saved.
          if (mergeAndDelete) {
            // Merge the loaded cache into the current one, then delete its file
            if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
              AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
              if (cacheMap != null) {
                if (cacheMap != null) {
                  cacheMap.deleteCallback = deleteListener;
                  cacheMap.statusListener = statusChangeListener;
                  if (cacheMap != cache && cache != null) cacheMap.merge(cache);
                  cache = cacheMap;
                  AudioCacheService.putCacheMap(currentFilename, cache);
                }
                // getFileStreamPath resolves the name inside the app's private files directory.
                // The result of the deletion is not used.
                File file = getFileStreamPath(filename);
                String path = file.getAbsolutePath();
                if (file.exists()) {
                  FileDeleter deleter = new FileDeleter((boolean success) -> {});
                  deleter.execute(path);
                }
                AudioCacheService.markNotFound(AudioCacheService.this, filename);
                if (filename != null && filename.length() > 0 && cacheMaps != null)
                  cacheMaps.remove(filename);
                lastChangeTime = System.currentTimeMillis();
                broadcastLoaded(filename);
              }
            }
          } else if (filename.equals(currentFilename)) {
            // With first set to true, the map used while loading is merged into the loaded map
            // before the loaded map becomes active.
            selectCache(filename, true);
            if (filename.equals(queuedFilename)) queuedFilename = "";
            // Stamped so that the merged result counts as unsaved.
            lastChangeTime = System.currentTimeMillis();
            broadcastLoaded(filename);
            loadingFilename = "";
          }
        }
      } else if ("com.ValraDex.Naghamat_islamia.AudioCacheLoader.broadcast.CANCELLED"
          .equals(action)) {
        String filename = intent.getStringExtra("com.ValraDex.Naghamat_islamia.extra.FILENAME");
        // Only a cancel of the tracked load is reported and cleared.
        if (filename != null && filename.equals(loadingFilename)) {
          broadcastCancelled(filename);
          loadingFilename = "";
        }
      } else if ("com.ValraDex.Naghamat_islamia.AudioCacheLoader.broadcast.FILE_NOT_FOUND"
          .equals(action)) {
        String filename = intent.getStringExtra("com.ValraDex.Naghamat_islamia.extra.FILENAME");
        boolean mergeAndDelete =
            intent.getBooleanExtra("com.ValraDex.Naghamat_islamia.extra.MERGE_AND_DELETE", false);
        // A missing preload file is flagged so that preloadFile skips it from then on. A missing
        // current file only produces an error, and the empty map registered by selectCache stays
        // active.
        if (mergeAndDelete) {
          AudioCacheService.markNotFound(AudioCacheService.this, filename);
        } else if (filename != null && filename.equals(loadingFilename)) {
          broadcastError();
          loadingFilename = "";
        }
      } else if ("com.ValraDex.Naghamat_islamia.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        String filename = intent.getStringExtra("com.ValraDex.Naghamat_islamia.extra.FILENAME");
        boolean mergeAndDelete =
            intent.getBooleanExtra("com.ValraDex.Naghamat_islamia.extra.MERGE_AND_DELETE", false);
        // Errors from preloads are not reported.
        if (!mergeAndDelete && filename != null && filename.equals(loadingFilename)) {
          broadcastError();
          loadingFilename = "";
        }
      }
    }
  }

  /**
   * Handles AudioCacheSaver results, but only for the save recorded in savingFilename. Each
   * outcome clears that name and starts any queued load.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.ValraDex.Naghamat_islamia.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        String filename = intent.getStringExtra("com.ValraDex.Naghamat_islamia.extra.FILENAME");
        if (filename != null && filename.equals(savingFilename)) {
          // Uses the save's start time rather than the present time, so changes made while the
          // save ran stay pending. Example: a save starts at 1000, a change comes at 1200 and
          // SAVED arrives at 1500, leaving lastSaveTime at 1000, which is below 1200, so a save is
          // still due.
          lastSaveTime = saveStartTime;
          Intent broadcast = new Intent();
          broadcast.setAction("com.ValraDex.Naghamat_islamia.AudioCache.broadcast.SAVED");
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          broadcast.putExtra("com.ValraDex.Naghamat_islamia.extra.FILENAME", filename);
          localBroadcastManager.sendBroadcast(broadcast);
          savingFilename = "";
          if (queuedFilename != null && queuedFilename.length() > 0) {
            startLoader(queuedFilename);
            queuedFilename = "";
          }
        }
      } else if ("com.ValraDex.Naghamat_islamia.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        String filename = intent.getStringExtra("com.ValraDex.Naghamat_islamia.extra.FILENAME");
        if (filename != null && filename.equals(savingFilename)) {
          broadcastCancelled(filename);
          savingFilename = "";
          if (queuedFilename != null && queuedFilename.length() > 0) {
            startLoader(queuedFilename);
            queuedFilename = "";
          }
        }
      } else if ("com.ValraDex.Naghamat_islamia.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        String filename = intent.getStringExtra("com.ValraDex.Naghamat_islamia.extra.FILENAME");
        if (filename != null && filename.equals(savingFilename)) {
          broadcastError();
          savingFilename = "";
          if (queuedFilename != null && queuedFilename.length() > 0) {
            startLoader(queuedFilename);
            queuedFilename = "";
          }
        }
      }
    }
  }
}
