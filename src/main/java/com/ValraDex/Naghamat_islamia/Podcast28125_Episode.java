/*
 * Shows one episode of a podcast playlist and lets the user play, pause, stream, download or
 * delete its audio. The activity binds to an AudioService that does the playback and to an
 * AudioCacheService that tracks downloads and saved seek positions per URL. A shared Playlist ties
 * them together, and `trackIndex` selects the episode shown. Most UI refreshes only apply when the
 * service's playlist and index match this episode. Three local broadcast receivers relay state,
 * position, download and cache events into the same label, seek bar and menu helpers. Services and
 * receivers are attached in onStart and released in onStop, so they are only live while the
 * activity is visible.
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

public class Podcast28125_Episode extends AndromoActivity
{
   /**
    * Static and shared by every instance of this activity; only isParentReachable uses it.
    */
   private final static NavigationChecker navigationChecker = new NavigationChecker();
   /**
    * Gates the download entries of the context menu and, through onPrepareOptionsMenu, the
    * download, cancel and delete options menu items. While it is false, those options stay hidden.
    */
   private static boolean downloadsEnabled;

   /**
    * Non-null only between audioConnection.onServiceConnected and either onServiceDisconnected or
    * onStop. Every use must check for null, because most UI paths can run while unbound.
    */
   private AudioService audioService;
   /**
    * audioBindRequested stops onStart from issuing a second bind while one is still pending.
    * onStop clears both flags together so the next onStart binds again.
    */
   private boolean audioConnected, audioBindRequested;

   /**
    * Mirrors the audio service fields. It is set by cacheConnection and cleared in onStop after
    * the cache has been saved.
    */
   private AudioCacheService cacheService;
   /**
    * cacheBindRequested plays the same role for the cache service as audioBindRequested does for
    * audio.
    */
   private boolean cacheBound, cacheBindRequested;

   /**
    * Each receiver is registered in onStart only when its field is null, and is unregistered and
    * nulled in onStop. The null field is what prevents a double registration.
    */
   private AudioServiceReceiver audioReceiver;
   private FileDownloaderReceiver downloadReceiver;
   private AudioCacheServiceReceiver cacheReceiver;

   private LocalBroadcastManager localBroadcastManager;

   /**
    * May be swapped for the service's own Playlist instance on connect, so index changes made by
    * the service become visible here. Many helpers treat null as "nothing to show".
    */
   private Playlist playlist;
   private MenuItem goToCurrentTrackItem;

   /**
    * Captured in onCreateOptionsMenu and null until the menu exists, so every visibility update
    * checks them first.
    */
   private MenuItem downloadItem, cancelDownloadItem, deleteItem;

   /**
    * These view references are looked up lazily the first time they are needed. onStop clears
    * `statusTextView` and `seekBar`, so they are fetched again after a restart.
    */
   private ProgressBar downloadProgress;
   private SeekBar seekBar;
   private TextView statusTextView;
   private TextView currentTimeView, totalTimeView;
   private ImageButton playButton, pauseButton;
   private View buttonsView;
   /**
    * Flipped on every blink tick to alternate the current-time view between visible and invisible.
    */
   private boolean blinkVisible;

   /**
    * -1 means not yet resolved; onCreate fills it from DashboardEntries.
    */
   int dashboardIndex = -1;
   /**
    * Index of the displayed episode in `playlist`; -1 means none. It is saved under "Track" across
    * recreation, and the service's `currentTrackIndex` is compared against it everywhere.
    */
   private int trackIndex = -1;
   private int swatchColor;

   private boolean shareEnabled = false;

   /**
    * Read again from PodcastPreferences in every onStart. It decides whether startPlayback streams
    * an uncached downloadable item or downloads it instead.
    */
   private PlayerMode playMode = PlayerMode.STREAM;

   /**
    * Created on the activity's thread; the DELETED cache broadcast uses it to post a delayed
    * status refresh.
    */
   private final Handler handler = new Handler();

   /**
    * Default tint until applyTintColor replaces it with the swatch text colour or the toolbar
    * theme colour.
    */
   private int tintColor = 0xDFFFFFFF;

   /**
    * Single instances, so updatePlayPauseButtons can swap which one the control panel uses without
    * allocating.
    */
   private PlayClickListener playClickListener = new PlayClickListener();
   private PauseClickListener pauseClickListener = new PauseClickListener();

   /**
    * Reconciles the activity's playlist with the service's playlist once the bind completes.
    */
   private final ServiceConnection audioConnection = new ServiceConnection()
   {
      @Override
      public void onServiceConnected(ComponentName className, IBinder service)
      {
         // The binder carries a reference to the service that can yield null; in that case the
         // connection is treated as not made.
         audioService = (AudioService) ((AudioServiceBinder) service).serviceRef.get();

         if (audioService == null) return;

         audioConnected = true;
         // Runs before the playlists are reconciled. This lets the seek bar show either live
         // position or a cached position right away.
         updateSeekUI();

         if (playlist != null)
         {
            Playlist servicePlaylist = audioService.getPlaylist();

            // The service has nothing loaded, so it takes this episode list and player type 2, the
            // value the broadcast receiver later checks for.
            if ((servicePlaylist == null) ||
                (servicePlaylist.size() == 0))
            {
               audioService.setPlaylist(playlist);
               audioService.playerType = 2;
            }
            else
            {
               // Adopting the service's instance keeps one shared Playlist object, so its current
               // index reflects service-driven track changes.
               if (playlist.isSamePlaylist(servicePlaylist))
               {
                  // use the service's playlist instance
                  playlist = servicePlaylist;
               }
               else if ((servicePlaylist.playerState != AudioService.PlaybackState.Preparing) &&
                        (servicePlaylist.playerState != AudioService.PlaybackState.Playing) &&
                        (servicePlaylist.playerState != AudioService.PlaybackState.Paused))
               {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 2;
               }
            }

            supportInvalidateOptionsMenu(); // refresh the options menu items
         
            if (audioService != null)
            {
               // If the service is paused on exactly the item this screen shows, the time display
               // blinks, matching the Paused handling in syncPlaybackState.
               if ((playlist.getCurrentIndex() == Podcast28125_Episode.this.trackIndex) &&
                   (audioService.state == AudioService.PlaybackState.Paused))
               {
                  AudioItem serviceItem = audioService.getCurrentItem();
                  AudioItem episodeItem = Podcast28125_Episode.this.playlist.getCurrentItem();

                  if ((episodeItem != null) && (episodeItem.isSameItem(serviceItem)))
                  {
                     startBlinking();
                  }
               }
            }
         }
         else
         {
            // No local playlist: adopt the service's podcast playlist if it belongs to this activity.
            Playlist servicePlaylist = audioService.getPlaylist();

            // Only playlists loaded for player type 2 are adopted. The class check accepts an
            // exact name match or a class name that contains the playlist's recorded fragment.
            if ((servicePlaylist != null) && (servicePlaylist.size() > 0) &&
                (audioService.getPlayerType() == 2))
            {
               String thisClass = Podcast28125_Episode.this.getClass().getName();
               String playlistClass = servicePlaylist.activityClassName;

               if (thisClass.equals(playlistClass) || thisClass.contains(servicePlaylist.activityName))
               {
                  playlist = servicePlaylist;
                  showTrack(playlist.getCurrentIndex());
               }
            }
         }
      }

      @Override
      public void onServiceDisconnected(ComponentName className)
      {
         audioConnected = false;
         audioService = null;
      }
   };

   /**
    * Once the cache binds, selects the cache files and refreshes the label, saved seek position
    * and menu for the current episode.
    */
   private final ServiceConnection cacheConnection = new ServiceConnection()
   {
      @Override
      public void onServiceConnected(ComponentName className, IBinder service)
      {
         cacheService = (AudioCacheService) ((AudioServiceBinder) service).serviceRef.get();
         cacheBound = true;

         if (cacheService != null)
         {
            // The shared cache file is selected first and the podcast-specific file is then
            // preloaded. onStart repeats the same pair when the service is already bound.
            cacheService.switchToFile("audio_cache.dat");
            cacheService.preloadFile("Podcast28125_cache.dat");

            if (playlist != null)
            {
               // When `trackIndex` gives no item, the status and seek restore are skipped, but the
               // menu items are still recomputed.
               AudioItem item = playlist.getItem(trackIndex);

               if (item != null)
               {
                  updateCacheStatus(item.uri);

                  // When the service is already on this very track, the live position from
                  // updateSeekUI wins. The cached position is restored only for a track the
                  // service is not on.
                  boolean sameTrack = ((audioService != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) &&
                                          (audioService.currentTrackIndex == trackIndex));

                  if (!sameTrack) restoreSeekPosition(item.uri);
               }

               updateMenuItems();
            }
         }
      }

      @Override
      public void onServiceDisconnected(ComponentName className)
      {
         cacheBound = false;
         cacheService = null;
      }
   };

   /**
    * Toggles the current-time view on each tick. Runs in the Paused state only, as in the
    * sibling screens.
    */
   private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
   {
      @Override
      public void run()
      {
         if (currentTimeView != null)
         {
            currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
            blinkVisible = !blinkVisible;
         }
      }
   });

   /**
    * Reschedules itself every 1000 ms while the service is playing, and stops once it is not.
    * updateSeekUI is what starts it.
    */
   private Runnable progressUpdater = new Runnable()
   {
      @Override
      public void run()
      {
         if (seekBar == null) return;

         // Paused still gives a single refresh, so the bar shows the exact pause point, but the
         // runnable is not posted again.
         if ((audioService != null) && (audioService.isPlaying() || audioService.isPaused()))
         {
            boolean sameTrack = ((playlist != null) &&
                                    (playlist.isSamePlaylist(audioService.getPlaylist())) &&
                                    (audioService.currentTrackIndex == trackIndex));

            // When the service is on another track the bar is left alone, although the runnable
            // keeps ticking while that track plays.
            if (sameTrack)
            {
               int position = audioService.getCurrentPosition();

               // Zero or negative positions are shown as 0:00. For example, a position of 0 right
               // after a start resets the bar instead of leaving a stale value.
               if (position > 0)
               {
                  seekBar.setProgress(position);
                  setCurrentTime(TimeFormatter.formatMillis(position));
               }
               else
               {
                  seekBar.setProgress(0);
                  setCurrentTime("0:00");
               }
            }

            if (audioService.isPlaying())
            {
               seekBar.postDelayed(this, DateUtils.SECOND_IN_MILLIS);
            }
         }
      }
   };

   /**
    * Lazily looks up the seek bar. The field is reset in onStop, and updateSeekUI overwrites it
    * too.
    */
   private SeekBar getSeekBar()
   {
      if (seekBar == null)
      {
         seekBar = findViewById(R.id.seekbar);
      }

      return seekBar;
   }

   /**
    * Prefers what the cache knows about this URL. For example, a cache status of DOWNLOADED is
    * shown instead of a PLAYING fallback. When the cache is unbound or reports NONE, the fallback
    * is returned.
    */
   private CacheItem.Status resolveCacheStatus(String url, CacheItem.Status fallback)
   {
      CacheItem.Status status = CacheItem.Status.NONE;

      if (cacheService != null) status = cacheService.getItemStatus(url);

      // Prefer the cache's status; use the fallback when the cache knows nothing.
      if (status != CacheItem.Status.NONE) return status;

      return fallback;
   }

   /**
    * A colour of -1 means "use the toolbar theme's text colour". If that theme attribute does not
    * resolve (0), the previous tint is kept and reapplied. The tint is applied as an SRC_IN filter
    * on the icons and as the text colour on the labels.
    */
   private void applyTintColor(int color)
   {
      if (color != -1)
      {
         tintColor = color;
      }
      else
      {
         // Use the text color of the default toolbar theme.
         int defaultToolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);

         if (defaultToolbarTheme != 0) tintColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, defaultToolbarTheme));
      }

      ImageView playImageView = findViewById(R.id.play);
      if (playImageView != null) playImageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

      ImageView pauseImageView = findViewById(R.id.pause);
      if (pauseImageView != null) pauseImageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

      TextView currentTextView = findViewById(R.id.time_current);
      if (currentTextView != null) currentTextView.setTextColor(tintColor);

      // This local variable shadows the `statusTextView` field, so the field is not filled here.
      TextView statusTextView = findViewById(R.id.status_text);
      if (statusTextView != null) statusTextView.setTextColor(tintColor);

      TextView totalTextView = findViewById(R.id.time_total);
      if (totalTextView != null) totalTextView.setTextColor(tintColor);

      TextView trackTextView = findViewById(R.id.track_text);
      if (trackTextView != null) trackTextView.setTextColor(tintColor);

      TextView dateTextView = findViewById(R.id.date_text);
      if (dateTextView != null) dateTextView.setTextColor(tintColor);
   }

   /**
    * startService always delivers the intent's action. A bind is added only when not yet
    * connected. When already connected, onServiceConnected will not run again, so the seek UI is
    * refreshed directly.
    */
   private void startAndBindAudio(Intent intent)
   {
      startService(intent);

      if (!audioConnected)
      {
         audioBindRequested = true;
         bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
      }
      else
      {
         updateSeekUI();
      }
   }

   /**
    * Skips ids already present, so repeated calls while building one menu never produce duplicate
    * entries.
    */
   private static void addContextMenuItem(ContextMenu menu, int id, int resourceId)
   {
      if (menu.findItem(id) == null)
      {
         menu.add(0, id, 0, resourceId);
      }
   }

   /**
    * STOPPED and READY show an empty label rather than their text; every other status shows its
    * localised label.
    */
   private void updateStatusLabel(CacheItem.Status status)
   {
      if (statusTextView == null) statusTextView = findViewById(R.id.status_text);

      if (statusTextView != null)
      {
         if ((status == CacheItem.Status.STOPPED) || (status == CacheItem.Status.READY))
         {
            statusTextView.setText("");
         }
         else
         {
            statusTextView.setText(status.getDisplayText(this));
         }
      }
   }

   /**
    * A local or cached item is played directly. A downloadable item that is not stream-only needs
    * the cache service: it plays if available, otherwise it streams in STREAM mode or starts a
    * download. An item that is neither local, cached nor downloadable falls through with no
    * action.
    */
   private void startPlayback(PlayerMode playMode)
   {
      if ((playlist != null) && (playlist.isValidIndex(trackIndex)))
      {
         // The service gets this playlist and autoplay before the PLAY intent is sent, so it plays
         // the track index below from this list.
         if (audioService != null)
         {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
         }

         AudioItem item = playlist.getItem(trackIndex);

         if (item != null)
         {
            if ((item.isLocalFile()) || (item.isAsset()))
            {
               Intent intent = new Intent("com.ValraDex.Naghamat_islamia.audio.action.PLAY", null, getApplicationContext(), AudioService.class);

               intent.putExtra("com.ValraDex.Naghamat_islamia.extra.TRACK_INDEX", trackIndex);
               intent.putExtra("com.ValraDex.Naghamat_islamia.extra.PLAYER_TYPE", 2);

               // Playback starts at the bar's position, which showTrack or the cache connection
               // restored from the saved position.
               int seekTo = getSeekProgress();
               intent.putExtra("com.ValraDex.Naghamat_islamia.extra.SEEK_TO", seekTo);

               // Set cache position before initiating play
               if (cacheService != null) cacheService.setPlaybackPosition(item.uri, seekTo);

               updateStatusLabel(CacheItem.Status.PLAYING);

               startAndBindAudio(intent);
            }
            else if (!item.isLiveStream() && item.isDownloadable())
            {
               if (cacheService != null)
               {
                  if (cacheService.isAvailable(item.uri))
                  {
                     Intent intent = new Intent("com.ValraDex.Naghamat_islamia.audio.action.PLAY", null, getApplicationContext(), AudioService.class);

                     intent.putExtra("com.ValraDex.Naghamat_islamia.extra.TRACK_INDEX", trackIndex);
                     intent.putExtra("com.ValraDex.Naghamat_islamia.extra.PLAYER_TYPE", 2);

                     int seekTo = getSeekProgress();
                     intent.putExtra("com.ValraDex.Naghamat_islamia.extra.SEEK_TO", seekTo);

                     // Set cache position before initiating play
                     cacheService.setPlaybackPosition(item.uri, seekTo);

                     CacheItem.Status status = CacheItem.Status.PLAYING;

                     // If the service is already caching this same file, the label says STREAMING
                     // rather than PLAYING.
                     if ((audioService != null) && (isCurrentFile(audioService.getCurrentItem().uri)) && audioService.isStreaming())
                     {
                        status = CacheItem.Status.STREAMING;
                     }

                     updateStatusLabel(status);

                     startAndBindAudio(intent);
                  }
                  else
                  {
                     if (playMode == PlayerMode.STREAM)
                     {
                        Intent intent = new Intent("com.ValraDex.Naghamat_islamia.audio.action.PLAY", null, getApplicationContext(), AudioService.class);

                        intent.putExtra("com.ValraDex.Naghamat_islamia.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.ValraDex.Naghamat_islamia.extra.PLAYER_TYPE", 2);

                        int seekTo = getSeekProgress();
                        intent.putExtra("com.ValraDex.Naghamat_islamia.extra.SEEK_TO", seekTo);

                        // Set cache position before initiating play
                        cacheService.setPlaybackPosition(item.uri, seekTo);

                        CacheItem.Status status = CacheItem.Status.STREAMING;

                        // The opposite case: when the service already plays this file from local
                        // storage, the label says PLAYING even in streaming mode.
                        if ((audioService != null) && (isCurrentFile(audioService.getCurrentItem().uri)) && audioService.isPlayingLocal())
                        {
                           status = CacheItem.Status.PLAYING;
                        }

                        updateStatusLabel(status);

                        startAndBindAudio(intent);
                     }
                     else
                     {
                        // A download that is already queued, running, finished or playing is not
                        // started again, and no message is shown.
                        if (canStartDownload(item.uri))
                        {
                           String uri = item.uri;

                           if ((uri != null) && (uri.length() > 0))
                           {
                              // The seek position is saved before the download starts, so playback
                              // after download resumes where the bar stood.
                              if (StorageUtils.isExternalStorageAvailable())
                              {
                                 // Set cache position before initiating download
                                 cacheService.setPlaybackPosition(item.uri, getSeekProgress());

                                 // If we are here, then the resource is not cached yet.
                                 boolean started = cacheService.download(uri, true);

                                 if (!started)
                                 {
                                    Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                 }
                              }
                              else
                              {
                                 Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                              }
                           }
                        }
                     }
                  }
               }
               else
               {
                  Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
               }
            }
         }
      }
   }

   /**
    * Exactly one of play and pause is visible. Tapping the whole control panel triggers whichever
    * action is not current.
    */
   private void updatePlayPauseButtons(boolean playing)
   {
      if (playButton == null) playButton = findViewById(R.id.play);
      if (pauseButton == null) pauseButton = findViewById(R.id.pause);
      if (buttonsView == null) buttonsView = findViewById(R.id.buttons);

      if (buttonsView != null)
      {
         // Clicking the control panel pauses while playing and plays otherwise.
         buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
      }
      
      if (playButton != null) playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
      if (pauseButton != null) pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
   }

   /**
    * Returns false while the cache is unbound. Statuses such as NONE, CANCELLED or ERROR allow a
    * new download.
    */
   private boolean canStartDownload(String uri)
   {
      boolean canDownload = false;

      if (cacheService != null)
      {
         CacheItem.Status status = cacheService.getItemStatus(uri);

         canDownload = ((status != CacheItem.Status.QUEUED) && (status != CacheItem.Status.DOWNLOADING) && (status != CacheItem.Status.DOWNLOADED) && (status != CacheItem.Status.PLAYING));
      }

      return canDownload;
   }

   /**
    * Ignores indices that give no item, and only then assigns `trackIndex`. It fills title,
    * position, date and description, then refreshes status, seek, menus and play state.
    */
   private void showTrack(int trackIndex)
   {
      if ((playlist != null) && (playlist.getItem(trackIndex) != null))
      {
         AudioItem item = playlist.getItem(trackIndex);
         this.trackIndex = trackIndex;

         String title = item.title;
         String description = item.description;

         String date = "";

         // A parseable date becomes a relative span measured in minutes with abbreviated forms; an
         // unparseable one is shown as the raw string.
         if ((item.date != null) && (item.date.length() > 0))
         {
            Date parsedDate = DateParser.parse(item.date);
            Date today = new Date();
            if (parsedDate != null) date = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), today.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE |
                                                                                                                         DateUtils.FORMAT_ABBREV_MONTH).toString();
            else date = item.date;
         }

         TextView titleText = findViewById(R.id.title_text);
         if (titleText != null) titleText.setText(title);

         TextView trackText = findViewById(R.id.track_text);
         
         if ((this.trackIndex != -1) && (playlist != null))
         {
            // Shown 1-based: index 0 in a 12-item playlist reads as "1" of "12" through the x_of_y
            // format.
            String trackNumber = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
            if (trackText != null)
            {
               trackText.setText(trackNumber);
               trackText.setVisibility(View.VISIBLE);
            }
         }
         else
         {
            if (trackText != null) trackText.setVisibility(View.GONE);
         }
         
         TextView dateText = findViewById(R.id.date_text);
         if ((date != null) && (date.length() > 0))
         {
            if (dateText != null)
            {
               dateText.setText(date);
               dateText.setVisibility(View.VISIBLE);
            }
         }
         else
         {
            if (dateText != null) dateText.setVisibility(View.GONE);
         }

         TextView descriptionText = findViewById(R.id.description_text);
         if (descriptionText != null)
         {
            // A null description is replaced by the no_description string; an empty one is shown
            // as-is.
            descriptionText.setText((description == null) ? getString(R.string.no_description) : description);
         }

         // `artist` is fixed to empty here, so the artist heading, line and text are always
         // hidden.
         String artist = "";

         TextView artistHeading = findViewById(R.id.artist_heading);
         View artistLine = findViewById(R.id.artist_line);
         TextView artistText = findViewById(R.id.artist_text);

         if (artist.length() > 0)
         {
            if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
            if (artistLine != null) artistLine.setVisibility(View.VISIBLE);

            if (artistText != null)
            {
               artistText.setText(artist);
               artistText.setVisibility(View.VISIBLE);
            }
         }
         else
         {
            if (artistHeading != null) artistHeading.setVisibility(View.GONE);
            if (artistLine != null) artistLine.setVisibility(View.GONE);
            if (artistText != null) artistText.setVisibility(View.GONE);
         }

         updateCacheStatus(item.uri);

         // Any download progress bar left from another track is hidden unless this item is
         // downloading right now.
         if (getCacheStatus(item.uri) != CacheItem.Status.DOWNLOADING)
         {
            hideDownloadProgress();
         }

         restoreSeekPosition(item.uri);

         // Both total time and seek range come from the item duration. For example, a duration of
         // 90 sets the bar maximum to 90000, the same unit used for positions.
         if (item.duration > 0)
         {
            setTotalTime(TimeFormatter.formatSeconds(item.duration));

            if (getSeekBar() != null)
            {
               seekBar.setMax(item.duration * 1000);
            }
         }

         // These run after `trackIndex` changes, because each compares against it.
         updateGoToTrackItem();
         updateMenuItems();
         syncPlaybackState();

         getActivityTitleForAnalytics();
         new StringBuilder("Podcast (").append(DashboardEntries.getName(this, dashboardIndex)).append(")");
      }
   }

   /**
    * True whenever the service holds this playlist, whichever track it is on and whether or not it
    * plays.
    */
   private boolean isPlaylistActive()
   {
      return ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())));
   }

   /**
    * Counts only DOWNLOADING; isQueuedOrDownloading also counts QUEUED.
    */
   private boolean isDownloading(String uri)
   {
      boolean downloading = false;

      if (cacheService != null)
      {
         downloading = (cacheService.getItemStatus(uri) == CacheItem.Status.DOWNLOADING);
      }

      return downloading;
   }

   /**
    * Compares against the playlist's own current index, not the service's `currentTrackIndex` as
    * isTrackPlaying does.
    */
   private boolean isCurrentTrack()
   {
      return ((playlist != null) && (playlist.getCurrentIndex() == trackIndex));
   }

   private boolean isQueuedOrDownloading(String uri)
   {
      boolean queuedOrDownloading = false;

      if (cacheService != null)
      {
         CacheItem.Status status = cacheService.getItemStatus(uri);

         queuedOrDownloading = ((status == CacheItem.Status.QUEUED) || (status == CacheItem.Status.DOWNLOADING));
      }

      return queuedOrDownloading;
   }

   /**
    * True when the service holds this playlist and points at this episode. It does not check
    * whether audio is actually playing.
    */
   private boolean isTrackPlaying()
   {
      return ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.currentTrackIndex == trackIndex));
   }

   /**
    * Null or empty URLs never match, so broadcasts without a file are ignored.
    */
   private boolean isCurrentFile(String uri)
   {
      return ((uri != null) && (uri.length() > 0) && (uri.equals(getCurrentFileUrl())));
   }

   private CacheItem.Status getCacheStatus(String uri)
   {
      CacheItem.Status status = CacheItem.Status.NONE;

      if (cacheService != null)
      {
         status = cacheService.getItemStatus(uri);
      }

      return status;
   }

   /**
    * Only pauses when the service is on this episode. The cache is marked PAUSED first, then the
    * PAUSE action is delivered by startService.
    */
   private void pausePlayback()
   {
      if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.currentTrackIndex == trackIndex))
      {
         if (cacheService != null)
         {
            cacheService.setItemStatus(getCurrentFileUrl(), CacheItem.Status.PAUSED);
         }

         Intent intent = new Intent("com.ValraDex.Naghamat_islamia.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
         startService(intent);
      }
   }

   /**
    * Returns 0 when the bar is unavailable, so playback then starts from the beginning.
    */
   private int getSeekProgress()
   {
      int progress = 0;

      if (getSeekBar() != null)
      {
         progress = seekBar.getProgress();
      }

      return progress;
   }

   private void setStatusText(String statusText)
   {
      if (statusTextView == null) statusTextView = findViewById(R.id.status_text);

      if (statusTextView != null)
      {
         statusTextView.setText(statusText);
      }
   }

   /**
    * Returns an empty string when there is no playlist or the index gives no item. Callers
    * comparing URLs therefore never match in that case.
    */
   private String getCurrentFileUrl()
   {
      String url = "";

      if (playlist != null)
      {
         AudioItem item = playlist.getItem(trackIndex);

         if (item != null)
         {
            url = item.uri;
         }
      }

      return url;
   }

   /**
    * Does nothing while the cache is unbound, leaving the previous label in place.
    */
   private void updateCacheStatus(String uri)
   {
      if (cacheService != null)
      {
         updateStatusLabel(cacheService.getItemStatus(uri));
      }
   }

   private void hideDownloadProgress()
   {
      if (downloadProgress == null) downloadProgress = findViewById(R.id.download_progress);
      if (downloadProgress != null) downloadProgress.setVisibility(View.GONE);
   }

   //
   // Sets the seek position from the cached position of this file when it is
   // greater than zero; otherwise the seek position is left as-is.
   //
   private void restoreSeekPosition(String url)
   {
      if (cacheService != null)
      {
         int cachePosition = cacheService.getPlaybackPosition(url);
         // Zero or less means no saved position, and the bar keeps its current value.
         if (cachePosition > 0)
         {
            if (getSeekBar() != null)
            {
               seekBar.setProgress(cachePosition);
               setCurrentTime(TimeFormatter.formatMillis(cachePosition));
            }
         }
      }
   }

   /**
    * Shown when the service is on this playlist but the playlist's current index differs from the
    * shown episode. The menu is invalidated only when visibility actually changes.
    */
   private void updateGoToTrackItem()
   {
      if (goToCurrentTrackItem != null)
      {
         boolean wasVisible = goToCurrentTrackItem.isVisible();
         boolean isVisible = ((audioService != null) && (trackIndex != -1) && (isPlaylistActive()) && (!isCurrentTrack()));

         if (wasVisible != isVisible)
         {
            goToCurrentTrackItem.setVisible(isVisible);
            supportInvalidateOptionsMenu(); // refresh the options menu items
         }
      }
   }

   private void setTotalTime(String time)
   {
      if (totalTimeView == null) totalTimeView = findViewById(R.id.time_total);

      if (totalTimeView != null)
      {
         totalTimeView.setText(time);
      }
   }

   /**
    * Recomputes download, cancel and delete visibility from the cache. The options menu is
    * invalidated once, and only if something changed. Cancel here requires DOWNLOADING, while
    * onPrepareOptionsMenu also accepts QUEUED.
    */
   private void updateMenuItems()
   {
      boolean changed = false;

      if ((cacheService != null) && (playlist != null))
      {
         String url = getCurrentFileUrl();
         AudioItem item = playlist.getItem(trackIndex);

         // An item counts as downloadable only when it supports download and the cache does not
         // already hold it.
         boolean downloadable = ((item != null) && (item.isDownloadable()) && (!cacheService.isAvailable(url)));

         if (downloadItem != null)
         {
            boolean wasVisible = downloadItem.isVisible();
            boolean isVisible = (downloadable && canStartDownload(url));

            if (wasVisible != isVisible)
            {
               downloadItem.setVisible(isVisible);
               changed = true;
            }
         }

         if (cancelDownloadItem != null)
         {
            boolean wasVisible = cancelDownloadItem.isVisible();
            boolean isVisible = (downloadable && isDownloading(url));

            if (wasVisible != isVisible)
            {
               cancelDownloadItem.setVisible(isVisible);
               changed = true;
            }
         }

         if (deleteItem != null)
         {
            boolean wasVisible = deleteItem.isVisible();
            boolean isVisible = cacheService.isAvailable(getCurrentFileUrl());

            if (wasVisible != isVisible)
            {
               deleteItem.setVisible(isVisible);
               changed = true;
            }
         }
      }
      else
      {
         // Without the cache or a playlist, every download-related item is hidden.
         if ((downloadItem != null) && (downloadItem.isVisible()))
         {
            downloadItem.setVisible(false);
            changed = true;
         }

         if ((cancelDownloadItem != null) && (cancelDownloadItem.isVisible()))
         {
            cancelDownloadItem.setVisible(false);
            changed = true;
         }

         if ((deleteItem != null) && (deleteItem.isVisible()))
         {
            deleteItem.setVisible(false);
            changed = true;
         }
      }

      if (changed) supportInvalidateOptionsMenu();
   }

   private void setCurrentTime(String time)
   {
      if (currentTimeView == null) currentTimeView = findViewById(R.id.time_current);

      if (currentTimeView != null)
      {
         currentTimeView.setText(time);
      }
   }

   /**
    * Mirrors the service's current state on the buttons, time blinking and status label. It
    * matches the STATE_CHANGED handling in AudioServiceReceiver and is used when showing a track.
    */
   private void syncPlaybackState()
   {
      if (audioService != null)
      {
         updatePlayPauseButtons(audioService.isPlaying());

         AudioService.PlaybackState state = audioService.getState();

         if (state == AudioService.PlaybackState.Playing)
         {
            updateSeekUI();
            stopBlinking();

            // While playing, a cache status such as DOWNLOADED or STREAMING takes precedence over
            // the plain PLAYING label.
            updateStatusLabel(resolveCacheStatus(getCurrentFileUrl(), CacheItem.Status.PLAYING));
         }
         else if (state == AudioService.PlaybackState.Paused)
         {
            startBlinking();
            updateStatusLabel(CacheItem.Status.PAUSED);
         }
         else if (state == AudioService.PlaybackState.Stopped)
         {
            resetSeekBar();
            stopBlinking();

            updateStatusLabel(resolveCacheStatus(getCurrentFileUrl(), CacheItem.Status.STOPPED));
         }
         else if (state == AudioService.PlaybackState.Preparing)
         {
            stopBlinking();

            if (playlist != null)
            {
               AudioItem episodeItem = playlist.getItem(trackIndex);

               // "Buffering" is shown only for a downloadable item the cache does not yet hold. A
               // cached or local item prepares without that text.
               if ((episodeItem != null) && (episodeItem.isDownloadable()))
               {
                  if ((cacheService == null) || (!cacheService.isAvailable(episodeItem.uri)))
                  {
                     setStatusText(getString(R.string.buffering));
                  }
               }
            }
         }
      }
   }

   /**
    * Zeroes the bar and shows 0:00, e.g. after the service stops.
    */
   private void resetSeekBar()
   {
      if (seekBar == null) seekBar = findViewById(R.id.seekbar);
      if (seekBar != null) seekBar.setProgress(0);

      setCurrentTime("0:00");
   }

   //
   // Updates any displayed value for current playing position and resets the
   // updater timer for 1s interval.
   //
   private void updateSeekUI()
   {
      // Always looks the bar up again rather than trusting the cached field.
      seekBar = findViewById(R.id.seekbar);

      if ((seekBar != null) && (audioService != null))
      {
         boolean sameTrack = (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.currentTrackIndex == trackIndex);

         // Live service values are used only when the service is prepared and on this episode.
         // Otherwise the bar shows the cached resume position for this URL, or 0.
         if (audioService.isPrepared() && sameTrack)
         {
            // The range comes from the service's duration, replacing the item-derived maximum set
            // in showTrack.
            seekBar.setMax(audioService.getDuration());

            int position = audioService.getCurrentPosition();

            if (position > 0)
            {
               seekBar.setProgress(position);
               setCurrentTime(TimeFormatter.formatMillis(position));
            }
            else
            {
               seekBar.setProgress(0);
               setCurrentTime("0:00");
            }

            int duration = audioService.getDuration();
            setTotalTime((duration > 0) ? TimeFormatter.formatMillis(duration) : "0:00");

            if (audioService.isPlaying())
            {
               // Starts the 1000 ms progressUpdater loop; it stops by itself once playback is no
               // longer playing.
               seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
            }
         }
         else
         {
            AudioItem item = null;
            if (playlist != null) item = playlist.getItem(trackIndex);

            if ((cacheService != null) && (item != null))
            {
               int cachePosition = cacheService.getPlaybackPosition(item.uri);

               if (cachePosition > 0)
               {
                  seekBar.setProgress(cachePosition);
                  setCurrentTime(TimeFormatter.formatMillis(cachePosition));
               }
               else
               {
                  seekBar.setProgress(0);
                  setCurrentTime("0:00");
               }
            }
            else
            {
               seekBar.setProgress(0);
            }
         }

         // The listener is reinstalled on every call. Only user drags act on it.
         seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
         {
            @Override
            public void onProgressChanged(SeekBar seek, int progress, boolean fromUser)
            {
               if ((fromUser) && (audioService != null))
               {
                  boolean sameTrack = ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.currentTrackIndex == trackIndex));

                  // A drag seeks the service only for the active episode. For any other episode it
                  // just moves the bar and stores the new resume point in the cache for the next
                  // play.
                  if (sameTrack)
                  {
                     audioService.seekTo(progress);
                  }

                  setCurrentTime(TimeFormatter.formatMillis(progress));

                  if (cacheService != null)
                  {
                     cacheService.setPlaybackPosition(getCurrentFileUrl(), progress);
                  }
               }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seek)
            {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seek)
            {
            }
         });

         // Pause is shown only when the service plays this exact episode; playback of another
         // track shows Play.
         updatePlayPauseButtons(audioService.isPlaying() && sameTrack);
      }
   }

   private void startBlinking()
   {
      if (blinkTimer != null) blinkTimer.start();
   }

   private void stopBlinking()
   {
      // Shows the time steadily once `currentTimeView` has been looked up (setCurrentTime does it
      // lazily).
      if ((blinkTimer != null) && (currentTimeView != null))
      {
         blinkTimer.stop();
         currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   /**
    * Uses the playMode loaded in onStart, so the preference decides between streaming and
    * downloading.
    */
   final class PlayClickListener implements View.OnClickListener
   {
      @Override
      public final void onClick(final View v)
      {
         startPlayback(playMode);
         getActivityTitleForAnalytics();
      }
   }

   final class PauseClickListener implements View.OnClickListener
   {
      @Override
      public final void onClick(final View v)
      {
         pausePlayback();
      }
   }

   //region AndromoActivity

   @Override
   protected String getActivityTitleForAnalytics()
   {
      return getString(R.string.Podcast28125_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics()
   {
      return "Podcast Episode";
   }

   @Override
   protected boolean getHandleCustomWindowColor()
   {
      return false;
   }

   @Override
   public String[] getParentClassNamesArray()
   {
      // Parent activities come from the activity_000_classes string array resource.
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isDetailActivity()
   {
      return true;
   }

   @Override
   protected boolean isParentReachable()
   {
      return navigationChecker.isParentReachable(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled()
   {
      return true;
   }

   @Override
   public void onBackPressed()
   {
      // The activity finishes explicitly before the default back handling runs.
      finish();
      super.onBackPressed();
   }

   /**
    * Handles ids 11 to 19 added by onCreateContextMenu. Cases that break fall through to the
    * analytics call and return true; the others return directly. Unknown ids go to the superclass.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item)
   {
      switch (item.getItemId())
      {
         case 11:
         {
            if ((playlist != null) && (playlist.getItem(trackIndex) != null))
            {
               AudioItem audioItem = playlist.getItem(trackIndex);
               // A fresh request code keeps this PendingIntent distinct from earlier ones. Without
               // it, an earlier pending play intent could be reused with old extras.
               int requestCode = RequestCodeGenerator.next();
               PendingIntent pendingIntent = Podcast28125.buildPendingPlayIntent(this, playlist, trackIndex, audioItem.title, requestCode);

               if (cacheService != null)
               {
                  // When the cache is bound it is called directly. Otherwise an intent carrying
                  // the URL, autoplay and the pending play intent starts the service to do the
                  // same.
                  cacheService.startDownload(getCurrentFileUrl(), false, true, pendingIntent);
               }
               else
               {
                  Intent startIntent = new Intent("com.ValraDex.Naghamat_islamia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                  startIntent.putExtra("com.ValraDex.Naghamat_islamia.extra.FROM_URI", getCurrentFileUrl());
                  startIntent.putExtra("com.ValraDex.Naghamat_islamia.extra.AUTOPLAY", true);
                  startIntent.putExtra("com.ValraDex.Naghamat_islamia.extra.AUTOPLAY_INTENT", pendingIntent);

                  startService(startIntent);
               }
               // This break skips the return below it. Either way the method returns true after
               // the analytics call at the end.
               break;
            }
            return true;
         }

         case 12:
         {
            if (cacheService != null)
            {
               cacheService.download(getCurrentFileUrl(), false);
            }
            else
            {
               Intent intent = new Intent("com.ValraDex.Naghamat_islamia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

               intent.putExtra("com.ValraDex.Naghamat_islamia.extra.FROM_URI", getCurrentFileUrl());
               intent.putExtra("com.ValraDex.Naghamat_islamia.extra.AUTOPLAY", false);

               startService(intent);
            }
            return true;
         }

         case 13:
         {
            if (cacheService != null)
            {
               cacheService.cancelDownload(getCurrentFileUrl());
            }
            return true;
         }

         case 14:
         {
            // Forces streaming regardless of the saved play mode; case 15 uses the preference
            // instead.
            startPlayback(PlayerMode.STREAM);
            break;
         }

         case 15:
         {
            startPlayback(playMode);
            break;
         }

         case 16:
         {
            if (isTrackPlaying()) pausePlayback();
            return true;
         }

         case 17:
         {
            if (isPlaylistActive())
            {
               Intent intent = new Intent("com.ValraDex.Naghamat_islamia.audio.action.STOP", null, getApplicationContext(), AudioService.class);
               startService(intent);
            }
            return true;
         }

         case 18:
         {
            if (isPlaylistActive())
            {
               // Rewind applies whenever the service holds this playlist, even if it is on another
               // track. The saved position reset uses the playlist's current item, not the shown
               // episode.
               audioService.seekTo(0);

               if ((cacheService != null) && (playlist != null))
               {
                  AudioItem audioItem = playlist.getCurrentItem();
                  if (audioItem != null) cacheService.setPlaybackPosition(audioItem.uri, 0);
               }

               if (getSeekBar() != null)
               {
                  // only reset the seekbar if the current playing item is this one.
                  if (isTrackPlaying())
                  {
                     seekBar.setProgress(0);
                     setCurrentTime("0:00");
                  }
               }
            }
            return true;
         }

         case 19:
         {
            if (cacheService != null)
            {
               // Deletes directly when bound, otherwise through a DELETE intent to the cache
               // service. The result arrives as the DELETED cache broadcast.
               cacheService.deleteCachedFile(getCurrentFileUrl());
            }
            else
            {
               Intent intent = new Intent("com.ValraDex.Naghamat_islamia.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

               intent.putExtra("com.ValraDex.Naghamat_islamia.extra.FROM_URI", getCurrentFileUrl());

               startService(intent);
            }
            return true;
         }

         default: return super.onContextItemSelected(item);
      }

      getActivityTitleForAnalytics();

      return (true); // always return true here.
   }

   /**
    * Sets up controls, listeners and context menus, resolves the icon id, and restores the track
    * index. Media volume keys and the default tint are applied last.
    */
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      localBroadcastManager = LocalBroadcastManager.getInstance(this);

      setToolbarTitle(R.string.Podcast28125_activity_title);

      ViewStub controlsStub = findViewById(R.id.music_controls);

      if (controlsStub != null)
      {
         // The stub is replaced by the episode_controls layout. An inflated id of -1 lets the
         // inflated view keep its own id from that layout.
         controlsStub.setLayoutResource(R.layout.episode_controls);
         controlsStub.setInflatedId(ViewStub.NO_ID);
         View inflated = controlsStub.inflate();
         if (inflated == null) controlsStub.setVisibility(View.GONE);
      }

      if (playButton == null) playButton = findViewById(R.id.play);
      if (playButton != null)
      {
         playButton.setOnClickListener(playClickListener);
         // The play, pause and panel views all open the same context menu, built in
         // onCreateContextMenu.
         registerForContextMenu(playButton);
      }

      if (pauseButton == null) pauseButton = findViewById(R.id.pause);
      if (pauseButton != null)
      {
         pauseButton.setOnClickListener(pauseClickListener);
         registerForContextMenu(pauseButton);
      }

      if (buttonsView == null) buttonsView = findViewById(R.id.buttons);
      if (buttonsView != null) registerForContextMenu(buttonsView);

      if (dashboardIndex == -1) dashboardIndex = DashboardEntries.indexOf(this, "com.ValraDex.Naghamat_islamia.Podcast28125");

      if (savedInstanceState != null)
      {
         // Restores the index. onStart calls showTrack again for it once a playlist is loaded.
         trackIndex = savedInstanceState.getInt("Track");

         if ((playlist != null) && (trackIndex != -1))
         {
            showTrack(trackIndex);
         }
      }

      // Without a restored index, the caller's TRACK_INDEX extra picks the episode, and the
      // playlist is refreshed from the playlist manager.
      if ((playlist != null) && (trackIndex == -1))
      {
         // Do we have any caller data?
         Intent contentIntent = getIntent();
         if (contentIntent != null)
         {
            int loadTrackIndex = contentIntent.getIntExtra("TRACK_INDEX", -1);
            playlist = Podcast28125_PlaylistManager.getCurrentPlaylist();
            showTrack(loadTrackIndex);
         }
      }
      
      LinearLayout adLayout = findViewById(R.id.contentAdLayout);
      AdManager.loadBanner(this, adLayout);

      // Hardware volume keys adjust the music stream while this screen is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      // -1 applies the toolbar theme colour until onToolbarSwatchReady supplies a swatch text
      // colour.
      applyTintColor(-1);
   }

   /**
    * Entries depend on cache and playback state. An uncached downloadable item can offer download,
    * cancel, stream, pause and stop. Any other item offers play, pause and stop. Rewind and delete
    * are added in both cases when applicable. Nothing beyond the title is added while the cache is
    * unbound or no playlist exists.
    */
   @Override
   public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
   {
      super.onCreateContextMenu(menu, v, menuInfo);

      if (menu == null) return;

      menu.setHeaderTitle(R.string.audio_context_menu_title);

      if ((cacheService != null) && (playlist != null))
      {
         AudioItem audioItem = playlist.getItem(trackIndex);

         if ((audioItem != null) && (audioItem.isDownloadable()) && (!cacheService.isAvailable(getCurrentFileUrl())))
         {
            if ((downloadsEnabled) && (canStartDownload(getCurrentFileUrl())))
            {
               addContextMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
               addContextMenuItem(menu, 12, R.string.audio_context_menu_download);
            }

            if (isQueuedOrDownloading(getCurrentFileUrl()))
            {
               addContextMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
            }

            boolean canStream = false;

            if (cacheService != null)
            {
               CacheItem.Status status = cacheService.getItemStatus(getCurrentFileUrl());

               // Streaming is offered only when the item is not already streaming, downloading,
               // downloaded, playing or paused.
               canStream = ((status != CacheItem.Status.STREAMING) && (status != CacheItem.Status.DOWNLOADING) &&
                            (status != CacheItem.Status.DOWNLOADED) && (status != CacheItem.Status.PLAYING) &&
                            (status != CacheItem.Status.PAUSED));
            }

            if (canStream)
            {
               addContextMenuItem(menu, 14, R.string.audio_context_menu_stream);
            }

            if ((isTrackPlaying()) && (audioService.isPlaying()))
            {
               addContextMenuItem(menu, 16, R.string.audio_context_menu_pause);
            }

            if ((isTrackPlaying()) && ((audioService.isPlaying()) || (audioService.isPaused())))
            {
               addContextMenuItem(menu, 17, R.string.audio_context_menu_stop);
            }
         }
         else
         {
            // With no service, isTrackPlaying() is false, so the condition short-circuits before
            // `audioService.isPlaying()` and Play is always added.
            if (audioService == null)
            {
               if ((!isTrackPlaying()) || (!audioService.isPlaying()))
               {
                  addContextMenuItem(menu, 15, R.string.audio_context_menu_play);
               }
            }
            else
            {
               if ((!isTrackPlaying()) || (!audioService.isPlaying()))
               {
                  addContextMenuItem(menu, 15, R.string.audio_context_menu_play);
               }

               if ((isTrackPlaying()) && (audioService.isPlaying()))
               {
                  addContextMenuItem(menu, 16, R.string.audio_context_menu_pause);
               }

               if ((isTrackPlaying()) && ((audioService.isPlaying()) || (audioService.isPaused())))
               {
                  addContextMenuItem(menu, 17, R.string.audio_context_menu_stop);
               }
            }
         }

         // Rewind appears only when the bar has moved past 0.
         if ((seekBar != null) && (seekBar.getProgress() > 0))
         {
            addContextMenuItem(menu, 18, R.string.audio_context_menu_rewind);
         }

         if (cacheService.isAvailable(getCurrentFileUrl()))
         {
            addContextMenuItem(menu, 19, R.string.audio_context_menu_delete);
         }
      }
   }

   /**
    * Captures the menu items that later updates toggle, and keeps or removes Share depending on
    * `shareEnabled`.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      MenuInflater inflater = getMenuInflater();

      inflater.inflate(R.menu.podcast_episode_options_menu, menu);

      goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);

      downloadItem = menu.findItem(R.id.download);
      cancelDownloadItem = menu.findItem(R.id.cancel_download);
      deleteItem = menu.findItem(R.id.delete);

      if (!shareEnabled)
      {
         menu.removeItem(R.id.share);
      }
      else
      {
         MenuItem shareItem = menu.findItem(R.id.share);
         if (shareItem != null)
         {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            if (shareItem != null)
            {
               shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }

      // The superclass's three-argument variant finishes menu creation with the inflater.
      return (super.onCreateOptionsMenu(inflater, menu, true));
   }

   @Override
   public void onDelayedAdLoad()
   {
      super.onDelayedAdLoad();

      LinearLayout adLayout = findViewById(R.id.contentAdLayout);
      AdManager.loadBanner(this, adLayout);
   }

   @Override
   public void onDestroy()
   {
      super.onDestroy();
   }

   /**
    * A new playlist from the manager replaces the current one only when non-null. A missing or -1
    * TRACK_INDEX leaves the shown episode unchanged.
    */
   @Override
   public void onNewIntent(Intent intent)
   {
      if (intent != null)
      {
         setIntent(intent);

         Playlist newPlaylist = Podcast28125_PlaylistManager.getCurrentPlaylist();
         if (newPlaylist != null) playlist = newPlaylist;

         int loadTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);

         if (loadTrackIndex != -1)
         {
            showTrack(loadTrackIndex);
         }
      }
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      // Holds either the preferences intent or the share intent; whichever is set is started once,
      // after the switch.
      Intent activityIntent = null;

      switch (item.getItemId())
      {
         case R.id.cancel_download:
         {
            if (cacheService != null)
            {
               cacheService.cancelDownload(getCurrentFileUrl());
            }

            break;
         }

         case R.id.delete:
         {
            if (cacheService != null)
            {
               cacheService.deleteCachedFile(getCurrentFileUrl());
            }
            else
            {
               Intent intent = new Intent("com.ValraDex.Naghamat_islamia.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

               intent.putExtra("com.ValraDex.Naghamat_islamia.extra.FROM_URI", getCurrentFileUrl());

               startService(intent);
            }

            break;
         }

         case R.id.download:
         {
            if (cacheService != null)
            {
               cacheService.download(getCurrentFileUrl(), false);
            }
            else
            {
               Intent intent = new Intent("com.ValraDex.Naghamat_islamia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

               intent.putExtra("com.ValraDex.Naghamat_islamia.extra.FROM_URI", getCurrentFileUrl());
               intent.putExtra("com.ValraDex.Naghamat_islamia.extra.AUTOPLAY", false);

               startService(intent);
            }

            break;
         }

         case R.id.goto_current_track:
         {
            int messageId = 0;

            if (playlist != null)
            {
               int currentTrackIndex = playlist.getCurrentIndex();

               // Jumps to the playlist's current track. With no current track or no playlist, a
               // matching toast explains why nothing changed.
               if (currentTrackIndex != -1)
               {
                  showTrack(currentTrackIndex);
                  break;
               }
               else
               {
                  messageId = R.string.no_current_track;
               }
            }
            else
            {
               messageId = R.string.error_no_playlist;
            }

            Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
            break;
         }

         case R.id.preferences:
         {
            activityIntent = new Intent(this, PodcastPreferences.class);

            break;
         }

         case R.id.rewind:
         {
            if (isPlaylistActive())
            {
               audioService.seekTo(0);

               if ((cacheService != null) &&
                   (playlist != null))
               {
                  AudioItem audioItem = playlist.getCurrentItem();
                  if (audioItem != null) cacheService.setPlaybackPosition(audioItem.uri, 0);
               }

               if (getSeekBar() != null)
               {
                  // only reset the seekbar if the current playing item is this one.
                  if (isTrackPlaying())
                  {
                     seekBar.setProgress(0);
                     setCurrentTime("0:00");
                  }
               }
            }

            break;
         }

         case R.id.share:
         {
            String shareText = getTitle().toString();

            if (playlist != null)
            {
               AudioItem audioItem = playlist.getItem(trackIndex);

               String title = "";
               if (audioItem != null)
               {
                  title = audioItem.title;
                  String artist = audioItem.artist;
                  String album = audioItem.album;
                  String date = audioItem.date;

                  boolean artistExists = ((artist != null) && (artist.length() > 0));
                  boolean albumExists = ((album != null) && (album.length() > 0));
                  boolean dateExists = ((date != null) && (date.length() > 0));

                  // Builds "title (artist, series, date) url" from whichever parts exist. For
                  // example, only an author "A" gives "T (A) url", and neither parts give "T url".
                  // Unparseable dates are left out.
                  if (artistExists || albumExists || dateExists)
                  {
                     title += " (";

                     if (artistExists)
                     {
                        title += artist;
                        if (albumExists) title += (", " + album);

                        if (dateExists)
                        {
                           Date parsedDate = DateParser.parse(date);
                           if (parsedDate != null) title += (", " + DateUtils.formatDateTime(this, parsedDate.getTime(),
                                                                                             DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                        }
                     }
                     else if (albumExists)
                     {
                        title += album;

                        if (dateExists)
                        {
                           Date parsedDate = DateParser.parse(date);
                           if (parsedDate != null) title += (", " + DateUtils.formatDateTime(this, parsedDate.getTime(),
                                                                                             DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                        }
                     }
                     else if (dateExists)
                     {
                        Date parsedDate = DateParser.parse(date);
                        if (parsedDate != null) title += DateUtils.formatDateTime(this, parsedDate.getTime(),
                                                                                  DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                     }

                     title += ")";
                  }

                  title += " ";
                  title += audioItem.uri;
               }

               // Without a playlist the share text falls back to the activity title.
               shareText = title;
            }

            activityIntent = new Intent(Intent.ACTION_SEND);
            activityIntent.setType("text/plain");
            activityIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));

            break;
         }

         case R.id.stop:
         {
            if (isPlaylistActive())
            {
               Intent intent = new Intent("com.ValraDex.Naghamat_islamia.audio.action.STOP", null, getApplicationContext(), AudioService.class);
               startService(intent);
            }

            break;
         }

         default:
            return (super.onOptionsItemSelected(item));
      }

      if (activityIntent != null) startActivity(activityIntent);

      return (true); // always return true here.
   }

   @Override
   public void onPause()
   {
      super.onPause();
   }

   /**
    * Sets visibility every time the menu is shown, with downloadsEnabled as an extra gate. Cancel
    * here accepts QUEUED as well as DOWNLOADING.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      if (goToCurrentTrackItem != null)
      {
         if ((playlist != null) && (audioService != null))
         {
            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            // The index comes from this activity's playlist, which after adoption is the service's
            // own instance.
            int serviceIndex = playlist.getCurrentIndex();

            goToCurrentTrackItem.setVisible((samePlaylist) &&
                                            (serviceIndex != -1) &&
                                            (serviceIndex != trackIndex));
         }
         else
         {
            goToCurrentTrackItem.setVisible(false);
         }
      }

      if ((downloadsEnabled) && (cacheService != null) && (playlist != null))
      {
         String url = getCurrentFileUrl();
         AudioItem item = playlist.getItem(trackIndex);

         boolean downloadable = ((item != null) && (item.isDownloadable()) && (!cacheService.isAvailable(url)));

         if (downloadItem != null)
         {
            downloadItem.setVisible((downloadable) && (canStartDownload(url)));
         }

         if (cancelDownloadItem != null)
         {
            cancelDownloadItem.setVisible((downloadable) && (isQueuedOrDownloading(url)));
         }

         if (deleteItem != null)
         {
            deleteItem.setVisible(cacheService.isAvailable(getCurrentFileUrl()));
         }
      }
      else
      {
         if (downloadItem != null) downloadItem.setVisible(false);
         if (cancelDownloadItem != null) cancelDownloadItem.setVisible(false);
         if (deleteItem != null) deleteItem.setVisible(false);
      }

      return (super.onPrepareOptionsMenu(menu));
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState)
   {
      super.onRestoreInstanceState(savedInstanceState);
   }

   @Override
   public void onResume()
   {
      super.onResume();
   }

   @Override
   public void onSaveInstanceState(Bundle outState)
   {
      super.onSaveInstanceState(outState);

      // Restored in onCreate so the same episode reappears after recreation.
      outState.putInt("Track", trackIndex);
   }

   /**
    * Loads the playlist and shows an episode, then reads the play mode. It binds audio and starts
    * and binds the cache, registers the three receivers and refreshes the seek UI.
    */
   @Override
   public void onStart()
   {
      super.onStart();

      // The playlist manager supplies the playlist only when this activity has none yet.
      if (playlist == null) playlist = Podcast28125_PlaylistManager.getCurrentPlaylist();

      if (playlist != null)
      {
         if (trackIndex != -1)
         {
            showTrack(trackIndex);
         }
         else
         {
            // Do we have any caller data?
            Intent contentIntent = getIntent();
            if (contentIntent != null)
            {
               int loadTrackIndex = contentIntent.getIntExtra("TRACK_INDEX", -1);
               if (loadTrackIndex != -1) showTrack(loadTrackIndex);
            }
         }
      }

      playMode = PodcastPreferences.getPlayerMode(this);

      if (!audioConnected && !audioBindRequested)
      {
         audioBindRequested = true;
         // The audio service is bound but not started here; BIND_AUTO_CREATE creates it.
         // startAndBindAudio also starts it when playback begins.
         Intent intent = new Intent("com.ValraDex.Naghamat_islamia.audio.action.START", null, getApplicationContext(), AudioService.class);
         intent.putExtra("com.ValraDex.Naghamat_islamia.extra.PLAYER_TYPE", 2);
         bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
      }

      if (!cacheBound && !cacheBindRequested)
      {
         cacheBindRequested = true;
         Intent intent = new Intent("com.ValraDex.Naghamat_islamia.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
         // The cache service is both started and bound, so it keeps running after onStop unbinds.
         startService(intent);

         bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
      }
      else if (cacheBound && (cacheService != null))
      {
         cacheService.switchToFile("audio_cache.dat");
         cacheService.preloadFile("Podcast28125_cache.dat");
      }

      // Registered with the local broadcast manager, so only broadcasts sent inside this app reach
      // these receivers.
      if (audioReceiver == null)
      {
         IntentFilter filter = new IntentFilter("com.ValraDex.Naghamat_islamia.broadcast.STATE_CHANGED");
         filter.addAction("com.ValraDex.Naghamat_islamia.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.ValraDex.Naghamat_islamia.broadcast.POSITION_CHANGED");
         filter.addAction("com.ValraDex.Naghamat_islamia.broadcast.TRACK_CHANGED");
         filter.addAction("com.ValraDex.Naghamat_islamia.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         audioReceiver = new AudioServiceReceiver();

         if (audioReceiver != null) localBroadcastManager.registerReceiver(audioReceiver, filter);
      }

      if (downloadReceiver == null)
      {
         IntentFilter filter = new IntentFilter("com.ValraDex.Naghamat_islamia.FileDownloader.broadcast.DOWNLOADED");
         filter.addAction("com.ValraDex.Naghamat_islamia.FileDownloader.broadcast.PROGRESS");
         filter.addAction("com.ValraDex.Naghamat_islamia.FileDownloader.broadcast.CANCELLED");
         filter.addAction("com.ValraDex.Naghamat_islamia.FileDownloader.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         downloadReceiver = new FileDownloaderReceiver();

         if (downloadReceiver != null) localBroadcastManager.registerReceiver(downloadReceiver, filter);
      }

      if (cacheReceiver == null)
      {
         IntentFilter filter = new IntentFilter("com.ValraDex.Naghamat_islamia.AudioCache.broadcast.DOWNLOADED");
         filter.addAction("com.ValraDex.Naghamat_islamia.AudioCache.broadcast.STATUS_CHANGE");
         filter.addAction("com.ValraDex.Naghamat_islamia.AudioCache.broadcast.ALREADY_IN_CACHE");
         filter.addAction("com.ValraDex.Naghamat_islamia.AudioCache.broadcast.DELETED");
         filter.addAction("com.ValraDex.Naghamat_islamia.AudioCache.broadcast.CANCELLED");
         filter.addAction("com.ValraDex.Naghamat_islamia.AudioCache.broadcast.ERROR");
         filter.addAction("com.ValraDex.Naghamat_islamia.AudioCache.broadcast.LOADED");
         filter.addAction("com.ValraDex.Naghamat_islamia.AudioCache.broadcast.DOWNLOADING");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         cacheReceiver = new AudioCacheServiceReceiver();

         if (cacheReceiver != null) localBroadcastManager.registerReceiver(cacheReceiver, filter);
      }

      // Runs even before either service connects, so the bar at least resets or stays in place.
      updateSeekUI();
   }

   /**
    * Releases everything that onStart acquired, so each start and stop cycle rebinds and
    * re-registers cleanly.
    */
   @Override
   public void onStop()
   {
      super.onStop();
      stopBlinking(); // onServiceConnected starts it again while paused

      // Saved while `cacheService` is still set, before the unbind below nulls it.
      AudioCacheService.saveCache(this, cacheService);

      if (audioConnected || audioBindRequested)
      {
         unbindService(audioConnection);
         audioConnected = false;
         audioBindRequested = false;
         audioService = null;
      }

      if (cacheBound || cacheBindRequested)
      {
         unbindService(cacheConnection);
         cacheBound = false;
         cacheBindRequested = false;
         cacheService = null;
      }

      if (audioReceiver != null)
      {
         localBroadcastManager.unregisterReceiver(audioReceiver);
         audioReceiver = null;
      }

      if (downloadReceiver != null)
      {
         localBroadcastManager.unregisterReceiver(downloadReceiver);
         downloadReceiver = null;
      }

      if (cacheReceiver != null)
      {
         localBroadcastManager.unregisterReceiver(cacheReceiver);
         cacheReceiver = null;
      }

      // Dropped so the next start looks these views up again.
      statusTextView = null;
      seekBar = null;
   }

   @Override
   protected void onToolbarSwatchReady(int swatchColor, int textColor)
   {
      // -1 leaves the control and header backgrounds unchanged, but the text colour is still
      // applied.
      if (swatchColor != -1)
      {
         this.swatchColor = swatchColor;

         LinearLayout contentLayout = findViewById(R.id.music_controls);
         if (contentLayout != null) contentLayout.setBackgroundColor(this.swatchColor);
         LinearLayout headerLayout = findViewById(R.id.episode_header);
         if (headerLayout != null) headerLayout.setBackgroundColor(this.swatchColor);
      }

      applyTintColor(textColor);
   }

   @Override
   protected void setContentView()
   {
      setContentView(R.layout.audio_episode_main);
   }

   //endregion

   //region Inner Classes

   public class AudioServiceReceiver extends BroadcastReceiver
   {
      /**
       * Applies the service's state only when it concerns player type 2 and the same item as the
       * playlist's current item, and the shown episode is that current item. Any other state
       * change resets the bar to a stopped look.
       */
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if ("com.ValraDex.Naghamat_islamia.broadcast.STATE_CHANGED".equals(action))
         {
            String state = intent.getStringExtra("com.ValraDex.Naghamat_islamia.extra.STATE");
            int playerType = intent.getIntExtra("com.ValraDex.Naghamat_islamia.extra.PLAYER_TYPE", 0);
            AudioItem serviceItem = intent.getParcelableExtra("com.ValraDex.Naghamat_islamia.extra.CURRENT_ITEM");

            if ((playerType == 2) &&
                (playlist != null) &&
                (serviceItem != null) &&
                (playlist.getCurrentIndex() == trackIndex) &&
                (serviceItem.isSameItem(playlist.getCurrentItem())))
            {
               // Enum.valueOf throws on a null or unknown state name, so the service must send a
               // valid PlaybackState name.
               AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

               updatePlayPauseButtons(playbackState == AudioService.PlaybackState.Playing);

               if (playbackState == AudioService.PlaybackState.Playing)
               {
                  updateSeekUI();
                  stopBlinking();
                  updateStatusLabel(resolveCacheStatus(getCurrentFileUrl(), CacheItem.Status.PLAYING));

                  updateGoToTrackItem();
               }
               else if (playbackState == AudioService.PlaybackState.Paused)
               {
                  startBlinking();
                  updateStatusLabel(CacheItem.Status.PAUSED);
               }
               else if (playbackState == AudioService.PlaybackState.Stopped)
               {
                  resetSeekBar();
                  stopBlinking();
                  updateStatusLabel(resolveCacheStatus(getCurrentFileUrl(), CacheItem.Status.STOPPED));
               }
               else if (playbackState == AudioService.PlaybackState.Preparing)
               {
                  stopBlinking();

                  if (playlist != null)
                  {
                     AudioItem episodeItem = playlist.getItem(trackIndex);

                     if ((episodeItem != null) && (episodeItem.isDownloadable()))
                     {
                        if ((cacheService == null) || (!cacheService.isAvailable(episodeItem.uri)))
                        {
                           setStatusText(getString(R.string.buffering));
                        }
                     }
                  }
               }
            }
            else
            {
               // Playback of something else makes this episode look stopped: zero position, Play
               // shown, time shown steadily.
               resetSeekBar();
               updatePlayPauseButtons(false);
               stopBlinking();
            }
         }
         else if ("com.ValraDex.Naghamat_islamia.broadcast.POSITION_CHANGED".equals(action))
         {
            String fileUrl = intent.getStringExtra("com.ValraDex.Naghamat_islamia.extra.FILE");

            // Only position updates for this episode's URL move the bar. Each one is also stored
            // as the cached resume point.
            if (isCurrentFile(fileUrl))
            {
               int seekPosition = intent.getIntExtra("com.ValraDex.Naghamat_islamia.extra.SEEK_POSITION", 0);

               if (getSeekBar() != null)
               {
                  seekBar.setProgress(seekPosition);
                  setCurrentTime(TimeFormatter.formatMillis(seekPosition));
               }

               if (cacheService != null)
               {
                  cacheService.setPlaybackPosition(fileUrl, seekPosition);
               }
            }
         }
         else if ("com.ValraDex.Naghamat_islamia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
         {
            // nothing to update here
         }
         else if ("com.ValraDex.Naghamat_islamia.broadcast.TRACK_CHANGED".equals(action))
         {
            // A TRACK_CHANGED broadcast from the service makes this screen follow the new index,
            // unless it already shows that index.
            int trackIndex = intent.getIntExtra("com.ValraDex.Naghamat_islamia.extra.TRACK_INDEX", -1);

            if (trackIndex != Podcast28125_Episode.this.trackIndex)
            {
               showTrack(trackIndex);
            }
         }
         else if ("com.ValraDex.Naghamat_islamia.broadcast.ERROR".equals(action))
         {
            // The error label is set only while the service is bound.
            if (audioService != null)
            {
               updateStatusLabel(CacheItem.Status.ERROR);
            }
         }
      }
   }

   /**
    * Turns download progress, cancel and error broadcasts for this episode's URL into the status
    * text, progress bar and menu state.
    */
   public class FileDownloaderReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if ("com.ValraDex.Naghamat_islamia.FileDownloader.broadcast.PROGRESS".equals(action))
         {
            String fromUri = intent.getStringExtra("com.ValraDex.Naghamat_islamia.extra.FROM_URI");

            if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentFileUrl())))
            {
               long progressBytes = intent.getLongExtra("com.ValraDex.Naghamat_islamia.extra.PROGRESS_BYTES", 0);
               long totalBytes = intent.getLongExtra("com.ValraDex.Naghamat_islamia.extra.TOTAL_BYTES", 0);

               // With a known total, both byte counts are converted to progress units so the
               // int-based ProgressBar can hold them. The bar hides once progress reaches the
               // maximum. With an unknown total (0), only the byte count text is updated.
               if (totalBytes > 0)
               {
                  setStatusText(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));

                  int progressUnits = TimeFormatter.toProgressValue(progressBytes);
                  int maxUnits = TimeFormatter.toProgressValue(totalBytes);

                  if (downloadProgress == null) downloadProgress = findViewById(R.id.download_progress);
                  if (downloadProgress != null)
                  {
                     downloadProgress.setMax(maxUnits);
                     downloadProgress.setProgress(progressUnits);

                     if (progressUnits >= maxUnits)
                     {
                        downloadProgress.setVisibility(View.GONE);
                     }
                     else
                     {
                        downloadProgress.setVisibility(View.VISIBLE);
                     }
                  }
               }
               else
               {
                  setStatusText(TimeFormatter.formatProgress(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
               }

               updateMenuItems();
            }
         }
         else if ("com.ValraDex.Naghamat_islamia.FileDownloader.broadcast.CANCELLED".equals(action))
         {
            String fromUri = intent.getStringExtra("com.ValraDex.Naghamat_islamia.extra.FROM_URI");

            if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentFileUrl())))
            {
               updateStatusLabel(CacheItem.Status.CANCELLED);
               hideDownloadProgress();
               updateMenuItems();
            }
         }
         else if ("com.ValraDex.Naghamat_islamia.FileDownloader.broadcast.ERROR".equals(action))
         {
            String fromUri = intent.getStringExtra("com.ValraDex.Naghamat_islamia.extra.FROM_URI");

            if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(getCurrentFileUrl())))
            {
               String errorMessage = intent.getStringExtra("com.ValraDex.Naghamat_islamia.extra.ERROR_MESSAGE");

               // A non-empty error message from the service is shown in full; otherwise the
               // generic ERROR label is used.
               if ((errorMessage != null) && (errorMessage.length() > 0))
               {
                  setStatusText(context.getString(R.string.error_message, errorMessage));
               }
               else
               {
                  updateStatusLabel(CacheItem.Status.ERROR);
               }

               hideDownloadProgress();
               updateMenuItems();
            }
         }
      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver
   {
      /**
       * Reacts to cache events for this episode's URL. Only actions present in the filter
       * registered in onStart are delivered to it.
       */
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if ("com.ValraDex.Naghamat_islamia.AudioCache.broadcast.LOADED".equals(action))
         {
            String filename = intent.getStringExtra("com.ValraDex.Naghamat_islamia.extra.FILENAME");

            if (filename != null)
            {
               if (filename.equals("audio_cache.dat") || filename.equals("Podcast28125_cache.dat"))
               {
                  updateMenuItems();
               }
            }
         }
         else if ("com.ValraDex.Naghamat_islamia.AudioCache.broadcast.DOWNLOADING".equals(action))
         {
            String fromUri = intent.getStringExtra("com.ValraDex.Naghamat_islamia.extra.FROM_URI");

            if ((fromUri != null) && (fromUri.length() > 0))
            {
               if (fromUri.equals(getCurrentFileUrl()))
               {
                  updateMenuItems();
               }
            }
         }
         else if ("com.ValraDex.Naghamat_islamia.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                  "com.ValraDex.Naghamat_islamia.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
         {
            String fromUri = intent.getStringExtra("com.ValraDex.Naghamat_islamia.extra.FROM_URI");

            if ((fromUri != null) && (fromUri.length() > 0))
            {
               if (fromUri.equals(getCurrentFileUrl()))
               {
                  hideDownloadProgress();
                  updateMenuItems();
                  updateStatusLabel(CacheItem.Status.DOWNLOADED);

                  if (fromUri != null)
                  {
                     if ((cacheService != null) && (playlist != null))
                     {
                        // The resume point is stored along with the DOWNLOADED status when the
                        // service is on this episode. If `seekPosition` stays -1 it is not, and
                        // only the status is recorded.
                        int seekPosition = -1;

                        if (isTrackPlaying())
                        {
                           seekPosition = audioService.getCurrentPosition();
                        }

                        if (seekPosition != -1)
                        {
                           cacheService.setPlaybackPositionAndStatus(fromUri, seekPosition, CacheItem.Status.DOWNLOADED);
                        }
                        else
                        {
                           cacheService.setItemStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        }
                     }
                  }
               }
            }
         }
         else if ("com.ValraDex.Naghamat_islamia.AudioCache.broadcast.DELETED".equals(action))
         {
            String fromUri = intent.getStringExtra("com.ValraDex.Naghamat_islamia.extra.FROM_URI");

            if ((fromUri != null) && (fromUri.length() > 0))
            {
               if (fromUri.equals(getCurrentFileUrl()))
               {
                  // "Deleted" is shown for 4500 ms. After that the label is rebuilt from the
                  // service's playing or paused state, or else from the cache status, and the menu
                  // items are refreshed.
                  setStatusText(context.getString(R.string.status_deleted));

                  if (handler != null)
                  {
                     handler.postDelayed(new Runnable()
                     {
                        @Override
                        public void run()
                        {
                           if (audioService != null)
                           {
                              if (audioService.isPlaying())
                              {
                                 updateStatusLabel(CacheItem.Status.PLAYING);
                              }
                              else if (audioService.isPaused())
                              {
                                 updateStatusLabel(CacheItem.Status.PAUSED);
                              }
                              else
                              {
                                 if (cacheService != null)
                                 {
                                    updateStatusLabel(cacheService.getItemStatus(getCurrentFileUrl()));
                                 }
                              }
                           }
                           else
                           {
                              if (cacheService != null)
                              {
                                 updateStatusLabel(cacheService.getItemStatus(getCurrentFileUrl()));
                              }
                           }

                           updateMenuItems();
                        }
                     }, 4500);
                  }

                  Toast.makeText(Podcast28125_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
               }
            }
         }
         else if ("com.ValraDex.Naghamat_islamia.AudioCache.broadcast.CANCELLED".equals(action))
         {
            String fromUri = intent.getStringExtra("com.ValraDex.Naghamat_islamia.extra.FROM_URI");

            if ((fromUri != null) && (fromUri.length() > 0))
            {
               if (fromUri.equals(getCurrentFileUrl()))
               {
                  updateStatusLabel(CacheItem.Status.CANCELLED);
                  updateMenuItems();
               }
            }
         }
         else if ("com.ValraDex.Naghamat_islamia.AudioCache.broadcast.ERROR".equals(action))
         {
            String fromUri = intent.getStringExtra("com.ValraDex.Naghamat_islamia.extra.FROM_URI");

            if ((fromUri != null) && (fromUri.length() > 0))
            {
               if (fromUri.equals(getCurrentFileUrl()))
               {
                  String errorMessage = intent.getStringExtra("com.ValraDex.Naghamat_islamia.extra.ERROR_MESSAGE");

                  if ((errorMessage != null) && (errorMessage.length() > 0))
                  {
                     setStatusText(context.getString(R.string.error_message, errorMessage));
                  }
                  else
                  {
                     updateStatusLabel(CacheItem.Status.ERROR);
                  }

                  updateMenuItems();
               }
            }               
         }
         else if ("com.ValraDex.Naghamat_islamia.AudioCache.broadcast.STATUS_CHANGE".equals(action))
         {
            String fileUrl = intent.getStringExtra("com.ValraDex.Naghamat_islamia.extra.FILE");

            if ((fileUrl != null) && (fileUrl.length() > 0))
            {
               if (fileUrl.equals(getCurrentFileUrl()))
               {
                  String statusStr = intent.getStringExtra("com.ValraDex.Naghamat_islamia.extra.STATUS");

                  if (statusStr != null)
                  {
                     // Enum.valueOf throws on an unknown name, so the status string must match a
                     // CacheItem.Status constant.
                     updateStatusLabel(CacheItem.Status.valueOf(statusStr));
                     updateMenuItems();
                  }
               }
            }               
         }
      }
   }

   //endregion
}
