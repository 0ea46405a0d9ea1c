/*
 * Shows one podcast's track list and drives playback, downloads and track-info dialogs for it from
 * an activity. The playlist is either built at once from resource arrays or requested from
 * Podcast28126_PlaylistManager, which answers with local broadcasts that replace the playlist,
 * rebuild the adapter and hand the playlist to the audio service. onStart binds AudioService and
 * AudioCacheService and registers four local receivers, and onStop undoes all of it; most methods
 * null-check the two service fields because they are filled only by the connection callbacks.
 * Context-menu entries carry an action in their group id and a track index in their item id, and
 * onContextItemSelected turns them into service calls, downloads, permission flows or dialogs.
 * CacheSyncTask reconciles cache statuses with files on disk and with the audio service off the
 * main thread, and the track-info dialogs are filled by background fetch tasks whose results come
 * back through showTrackInfo.
 */
package com.ValraDex.Naghamat_islamia;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Implements the adapter's row-click and context-menu callbacks, and the activity is passed to
 * TrackListAdapter in setupAdapter as both listeners. Row taps therefore arrive in onTrackClick,
 * and long presses build their menu in onCreateTrackContextMenu.
 */
public class Podcast28126 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.TrackContextListener {

    /**
     * Static flag read only by onCreateTrackContextMenu; while it is false the download-and-play
     * and download entries are never added for a downloadable track.
     */
    private static boolean downloadAndPlayEnabled;
    /**
     * Shared by every instance and consulted in isParentReachable to decide whether up-navigation
     * has a parent to go to.
     */
    private static AndromoActivity.NavigationChecker navigationChecker = new AndromoActivity.NavigationChecker();
    /**
     * Obtained in onCreate and used by onStart and onStop to register and unregister the four
     * receivers, so it must exist before the first onStart.
     */
    private LocalBroadcastManager broadcastManager;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refreshed from PodcastPreferences on each onStart; the intents built in this class pass the
     * literal player type 2 instead of reading this field.
     */
    private PlayerMode playerType = PlayerMode.STREAM;
    /**
     * Assigned from the binder in audioServiceConnection and cleared in onDestroy; a disconnect
     * only clears audioServiceBound, so the field can still hold the old service afterwards.
     */
    private AudioService audioService;
    /**
     * Assigned in cacheServiceConnection and set back to null in onStop after unbinding; context
     * actions fall back to starting AudioCacheService with an intent while it is null.
     */
    private AudioCacheService cacheService;
    /**
     * The activity's current playlist, built statically in onCreate or replaced by
     * PlaylistManagerReceiver, and also adopted from the audio service when that service already
     * holds the same playlist. The adapter, the audio service and the playlist manager's static
     * slot may all hold this same object.
     */
    private Playlist playlist;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * audioServiceBound turns true only when the connection callback runs, while
     * audioServiceBinding turns true as soon as bindService is called and stays true until onStop.
     * Together they keep onStart from binding twice while a bind is pending and let onStop unbind
     * in either state.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    private boolean cacheServiceBound;
    private boolean cacheServiceBinding;
    private AudioCache cacheListener;
    /**
     * Latest cache-reconciliation task; it is replaced on each service connect and on each cache
     * LOADED broadcast, and onStop cancels whichever one is stored.
     */
    private CacheSyncTask cacheSyncTask;

    // track info stuff
    private View trackInfoView;
    /**
     * True from the moment showTrackInfo opens the dialog until the OK button or a cancel clears
     * it; onPrepareDialog fills the views only while it is set, and it survives recreation through
     * the saved state.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the track-info description, captured from the live view in
     * onSaveInstanceState and reapplied after the dialog is filled; every newly shown track resets
     * it to 0.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Compared with a live stream's URL by isNewBadHtml; when the two are equal the metadata fetch
     * is skipped and the dialog opens with no server data. It is carried through the instance
     * state under the key LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * Item whose info is being fetched. It must be set before showDialog(DIALOG_GETTING_INFO),
     * because onPrepareDialog reads it to pick the fetch, and it is cleared when the result
     * arrives, on cancel and in onDestroy. A non-null value restored in onCreate makes the
     * playlist load accept a cached playlist of any age.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * Handle of the running info fetch, kept so that onDestroy and a cancel of the progress dialog
     * can stop it.
     */
    InfoTaskHandle trackInfoTask;

    // playlist stuff
    private boolean playlistExpandable;

    // misc stuff
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_INFO = 3;
    /**
     * These three codes are both the request type handed to setRingtoneWithPermission and the
     * request code given to requestPermissions, so onRequestPermissionsResult can pick the
     * ringtone type from the code alone; they must stay distinct from each other.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_ALARM = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult to resume a
     * pending ringtone request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Name of the file under which the playlist manager loads, expands and saves this playlist;
     * the play intent also embeds it so the audio service can reload the playlist on its own.
     */
    private static final String alwaysFilename = "Podcast28126_playlist.json";

    /**
     * Last status or error text shown in the track title view, restored and re-shown after
     * recreation.
     */
    private String statusText;
    /**
     * Request to play track 0 once the audio service or the adapter is ready; onCreate sets it
     * false and each consumer clears it after one use.
     */
    private boolean playFirstOnLoad;
    private boolean retainingInstance;

    /**
     * Remembers a request to show refresh progress made before the refresh menu item existed;
     * onCreateOptionsMenu replays it once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for expandable
     * playlists and survives recreation.
     */
    private boolean needRefreshAction;
    /**
     * Null while the menu is not yet created or when the refresh item was removed, in which case
     * showRefreshAction only records the wish in startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;

    /**
     * Request type and track index carried across the asynchronous permission dialogs and the
     * settings screen; -1 means nothing is pending, and every outcome, granted or not, resets
     * both.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;
    /**
     * Index of this screen among the dashboard entries, resolved once in onCreate and used to name
     * the screen in the fallback share text.
     */
    int dashboardIndex = -1;
    private int toolbarColor;
    private int primaryTextColor = -536870913;
    private int secondaryTextColor = -536870913;

    /**
     * Gate the ringtone, notification, alarm and share actions of context groups 1 to 4; while a
     * flag is false its group is consumed without doing anything.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean canShare = false;
    /**
     * Keeps the share action in the options menu when true; otherwise onCreateOptionsMenu removes
     * it.
     */
    private boolean shareAvailable = false;
    /**
     * Visibility to apply on the next blinker tick; it flips after each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created when the activity is constructed, so posted runnables run on the main looper; fetch
     * callbacks use it to reach the dialogs.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the AutoPlayTrack intent extra, -1 for none; whichever comes first, the
     * service connection or setupAdapter, consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Found lazily by setStatusText and cleared in onStop and after each play request, so the next
     * lookup finds the view afresh.
     */
    private TextView trackTitleView;
    /**
     * Both progressUpdater and the POSITION_CHANGED handler skip their work while this is null;
     * onStop clears it.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * One toast is reused so repeated repeat-mode messages replace each other instead of queueing.
     */
    private Toast toast = null;

    /**
     * On connect, the activity and the service agree on one playlist. If the service already holds
     * a non-empty playlist that is the same as ours, the activity adopts the service's object so
     * both see one current index and state; if the service holds nothing, ours is handed over. A
     * non-empty unrelated service playlist is left untouched, so playback of another playlist is
     * not interrupted.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds a reference to the service whose get() can yield null, which is why
            // the block below checks audioService before using it.
            AudioServiceBinder binder = (AudioServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            audioServiceBound = true;

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        // The adapter must draw from the adopted object too, or row highlights
                        // would follow a stale copy.
                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }
                // A sync runs on every connect, so cache statuses such as PLAYING or STREAMING
                // match what the service is doing now.
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }
                // An explicit track from the launch intent wins over playFirstOnLoad, and both are
                // cleared so a later reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrackAtIndex(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnLoad = false;
                } else if (playFirstOnLoad) {
                    playTrackAtIndex(0);
                    playFirstOnLoad = false;
                }
            }

            // Rebuilds the menu so goto_current_track can become visible now that the service is
            // known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag changes; audioService keeps pointing at the old service object.
            audioServiceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cache service uses the same binder type as the audio service, with the service
            // reached through serviceRef.
            AudioServiceBinder binder = (AudioServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;

            // Selects the shared cache file and preloads this podcast's own one; a LOADED
            // broadcast for either name later triggers another sync in AudioCacheServiceReceiver.
            cacheService.switchToFile("audio_cache.dat");
            cacheService.preloadFile("Podcast28126_cache.dat");

            // The audio service is reactivated only when it is already holding this activity's
            // playlist.
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }

            // Rows read download and playback status from the cache, so the adapter gets the
            // service as soon as it is bound.
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(cacheService);
            }

            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // After a disconnect the adapter loses its cache, so rows stop asking a dead service
            // for status.
            cacheListener = null;

            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(null);
            }
        }
    };

    /**
     * Each tick applies blinkVisible and then flips it. Starting from false, the first tick hides
     * the current-time view and the second shows it again, which makes the time blink.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Runnable that updates the progress bar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            AudioService service = audioService;

            if (service == null)
                return;

            if (seekBar != null) {
                if (service != null) {
                    int position = service.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        if (currentTimeView == null) {
                            currentTimeView = findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText(TimeFormatter.formatMillis(position));
                        }
                    } else {
                        seekBar.setProgress(position);
                        if (currentTimeView == null) {
                            currentTimeView = findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText("0:00");
                        }
                    }
                    // The runnable reschedules itself one second later only while playing, so
                    // after a pause or stop it stops itself until something posts it again.
                    if (service.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                    }
                }
            }
        }

    };

    /**
     * Get the play intent, which can be attached to a notification or something like that.
     *
     * @param context      A Context.
     * @param playlist     The playlist for which to play tracks.
     * @param trackToOpen  The track index to play when the intent is launched.
     * @param description  A text description of the track to be played.
     * @param requestCode  A request code used for the PendingIntent. Used to distinguish between PendingIntents.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackToOpen, String description, int requestCode) {
        Intent intent = createPlayIntent(context, playlist, trackToOpen, description);
        // PendingIntent matching ignores extras, so two play intents for different tracks would
        // share one PendingIntent unless their request codes differ; callers pass
        // RequestCodeGenerator.next() for that reason.
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Create the play intent for this Activity.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackToOpen, String description) {
        // The intent targets AudioService directly with the PLAY action and carries the track
        // index, the player type, the playlist id when a playlist is given, and the playlist
        // manager's action prefix.
        Intent intent = new Intent("com.ValraDex.Naghamat_islamia.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.ValraDex.Naghamat_islamia.extra.TRACK_INDEX", trackToOpen);
        intent.putExtra("com.ValraDex.Naghamat_islamia.extra.PLAYER_TYPE", 2);
        if (playlist != null)
            intent.putExtra("com.ValraDex.Naghamat_islamia.extra.PLAYLIST_ID", playlist.id);
        intent.putExtra("com.ValraDex.Naghamat_islamia.extra.PLAYLIST_MANAGER_PREFIX", Podcast28126_PlaylistManager.getActionPrefix());
        // A title extra is added only for a non-empty description, so the service receives no
        // extra rather than an empty one.
        if (description != null && !description.isEmpty()) {
            intent.putExtra("com.ValraDex.Naghamat_islamia.extra.TITLE", description);
        }

        // lets the AudioService ask the PlaylistManager to load the playlist
        Intent loadIntent = Podcast28126_PlaylistManager.createLoadIntent(context, alwaysFilename);
        // The nested PendingIntent lets the audio service ask the playlist manager to load
        // alwaysFilename when it does not hold the playlist itself; a fresh request code keeps it
        // from matching earlier load intents.
        PendingIntent loadPendingIntent = PendingIntent.getService(context, RequestCodeGenerator.next(), loadIntent, 0);
        intent.putExtra("com.ValraDex.Naghamat_islamia.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

        return intent;
    }

    /**
     * Get a text description of the track that can be used in a share Intent.
     * @param trackItem     The track for which to generate text.
     * @return A text description of the track.
     */
    private String buildTrackDescription(AudioItem trackItem) {
        String trackDescription = "";

        if (trackItem != null) {
            if (trackItem.title != null && trackItem.title.length() > 0) {
                String album = trackItem.album;
                String artist = trackItem.artist;
                String date = trackItem.date;

                // Each part counts only when it is non-null and non-empty, so an empty album is
                // treated like a missing one.
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasDate = date != null && date.length() > 0;

                String extra = "";
                if (hasAlbum || hasArtist || hasDate) {
                    extra = " (";
                    if (hasAlbum) {
                        extra += album;
                        if (hasArtist)
                            extra += ", " + artist;
                        if (hasDate)
                            extra += ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    else if (hasArtist) {
                        extra += artist;
                        if (hasDate)
                            extra += ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    else if (hasDate)
                        extra += DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    extra += ")";
                }
                trackDescription = trackItem.title + extra;
                // The title is non-empty on this path, so a space always separates it from the
                // URI.
                trackDescription = (trackDescription.length() > 0 ? trackDescription + " " : trackDescription) + trackItem.uri;
            }
            else if (trackItem.uri != null && trackItem.uri.length() > 0) {
                trackDescription = trackItem.uri;
            }
        }

        return getString(R.string.listening_to, trackDescription);
    }

    /**
     * Overridden with an empty body, so the superclass version does not run when the user leaves
     * the activity.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The pending type and index are stored first because the permission result arrives later in a
     * separate callback. Without storage permission, a rationale dialog or a direct request
     * follows; with it, the ringtone is set at once. For example, type 2 maps to
     * RingtoneManager.TYPE_NOTIFICATION for the given track.
     */
    private void setRingtoneWithPermission(int type, int trackIndex) {
        pendingPermissionRequest = type;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The system reports that an explanation should be shown when the user has already
            // declined once.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String text = getString(R.string.file_save_permission_request);
                showPermissionRationale(text,
                        new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case DialogInterface.BUTTON_POSITIVE:
                                                // The request code is the stored type, so
                                                // onRequestPermissionsResult can tell which ringtone
                                                // kind was asked for.
                                                ActivityCompat.requestPermissions(Podcast28126.this,
                                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                        pendingPermissionRequest);
                                                break;
                                            case DialogInterface.BUTTON_NEGATIVE:
                                            default:
                                                // Declining in the rationale dialog drops the
                                                // pending request so a later result cannot act on
                                                // it.
                                                pendingPermissionRequest = -1;
                                                pendingTrackIndex = -1;
                                                break;
                                        }
                                    }
                                },
                        new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                    }
                                });
            }
            else {
                // A direct request also uses the type as its code; the answer comes back to
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else {
            switch (type) {
                case PERMISSION_REQUEST_RINGTONE:
                    setTrackAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PERMISSION_REQUEST_NOTIFICATION:
                    setTrackAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PERMISSION_REQUEST_ALARM:
                    setTrackAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // The request was handled synchronously, so nothing stays pending.
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Callback with the results of a permission request.
     *
     * This decides on results to be taken based on the type of request, not on the result code.
     *
     * @param requestCode    The type of request.
     * @param permissions    An array of permission requests.
     * @param grantResults   An array of result values of granted/denied/etc.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE:
                // Only the first result is checked because exactly one permission is requested.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case PERMISSION_REQUEST_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case PERMISSION_REQUEST_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Reset in every case, including the default branch, so a stale track index cannot be
        // reused by a later result.
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Hand the selected track to the SetRingtoneService.
     *
     * @param trackIndex    The index of the track.
     * @param type          A RingtoneManager type.
     */
    private void setTrackAsRingtone(int trackIndex, int type) {
        // Checks run in order: storage mounted, playlist present, index valid, item not a live
        // stream, and for TYPE_RINGTONE a phone-capable device. Each failure shows its own toast
        // and returns before the service starts.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex))
                    item = playlist.getItem(trackIndex);
                else
                    item = null;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // A device without telephony can still get notification and alarm sounds, just
                    // not a ringtone.
                    if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // SetRingtoneService receives the item, the playlist's media folder for
                    // resolving asset paths, and the RingtoneManager type; its outcome comes back
                    // as a broadcast to SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.ValraDex.Naghamat_islamia.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.ValraDex.Naghamat_islamia.SetRingtoneService.AUDIO_FOLDER", playlist.mediaFolder);
                    intent.putExtra("com.ValraDex.Naghamat_islamia.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Maps the three RingtoneManager types to display strings, and any other value throws
     * IllegalArgumentException; callers in this class pass only those three.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * A missing TelephonyManager counts as a phone, so only a device reporting PHONE_TYPE_NONE is
     * refused a ringtone.
     */
    private boolean isPhoneDevice() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        // Only the plain mounted state passes; read-only or absent storage is reported as
        // unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    public void onTrackClick(int trackIndex) {
        // A negative index, such as the -1 a RecyclerView gives for no position, is ignored.
        if (trackIndex < 0)
            return;

        // Start Podcast Episode activity when a track is selected.
        Intent intent = new Intent(this, Podcast28126_Episode.class);
        // CLEAR_TOP brings back an existing episode screen instead of stacking another one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", trackIndex);
        // The episode activity receives the playlist through the manager's static slot rather than
        // through the intent.
        Podcast28126_PlaylistManager.setCurrentPlaylist(playlist);
        // The launch goes through the ad manager, which can show an interstitial before the
        // deferred intent starts.
        AdManager.startWithInterstitial(this, new DeferredIntent(this, intent));
    }

    /**
     * Load a playlist by querying the Playlist Manager for one that is less than maxAgeMillis old.
     *
     * @param maxAgeMillis    The maximum age in milliseconds of a playlist that is to be allowed to be loaded without expanding.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMillis) {
        Intent intent = new Intent("com.ValraDex.Naghamat_islamia.Podcast28126.PlaylistManager.action.LOAD", null, this, Podcast28126_PlaylistManager.class);
        intent.putExtra("com.ValraDex.Naghamat_islamia.PlaylistManager.extra.FILENAME", alwaysFilename);
        intent.putExtra("com.ValraDex.Naghamat_islamia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fill in the track info dialog with info about the track and show it.
     *
     * @param audioItem    The AudioItem with track info.
     * @param result       The LoadResult with stream server info.
     */
    void showTrackInfo(final AudioItem audioItem, final LoadResult result) {
        // Clearing these before posting means a new info request can start while the dialog for
        // this one is still being prepared.
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (uiHandler != null)
        {
            // The dialog work is posted to uiHandler, so it runs on the main looper whichever
            // thread calls this method.
            uiHandler.post(new Runnable()
                {
                @Override
                public void run()
                {
                    // The progress dialog is removed, not just dismissed, so the next request
                    // builds it again.
                    removeDialog(DIALOG_GETTING_INFO);

                    String shoutcast;
                    // LoadResult.none() is a sentinel compared by identity and means there is no
                    // server data. With a stream title X, the dialog title becomes the item's
                    // title, two line separators, then X.
                    if (result != null && result != LoadResult.none()) {
                        String nl = System.getProperty("line.separator");
                        trackInfoTitle = result.getStreamTitle().length() > 0
                                ? audioItem.title + nl + nl + result.getStreamTitle() : audioItem.title;

                        StringBuilder sb = new StringBuilder();
                        // A non-zero status reads as online, and the lines that follow show
                        // current and unique listeners, peak, maximum and bitrate.
                        sb.append(Podcast28126.this.getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(nl)
                                .append(Podcast28126.this.getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)).append(nl)
                                .append(Podcast28126.this.getString(R.string.metadata_peak_listeners, result.peakListeners)).append(nl)
                                .append(Podcast28126.this.getString(R.string.metadata_max_listeners, result.maxListeners)).append(nl)
                                .append(Podcast28126.this.getString(R.string.metadata_bitrate, result.bitrate));
                        shoutcast = sb.toString();
                    }
                    else {
                        trackInfoTitle = audioItem.title;
                        shoutcast = "";
                    }

                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are always emptied, so onPrepareDialog hides those
                    // three sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;

                    trackInfoScrollY = 0;
                    // Must be set before showDialog, because onPrepareDialog fills the views only
                    // while showingTrackInfo is true.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /** Forgets the finished track-info lookup. */
    void resetTrackInfo() {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
    }

    /** The dialog's views are filled by onPrepareDialog; a new track starts at the top. */
    void bindTrackInfo() {
        trackInfoScrollY = 0;
    }

    /** Drops the last track's dialog, so showDialog builds it anew for this track. */
    void prepareTrackInfoDialog() {
        removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * Applies the mode to the service and the playlist and stores its enum name under REPEAT_MODE,
     * where getRepeatMode reads it each time a managed playlist loads. commit writes
     * synchronously. A null or empty message, as from the options menu, changes the mode without a
     * toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences sharedPrefs = getSharedPreferences("com.ValraDex.Naghamat_islamia.SoundBoardActivity", MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editPrefs = sharedPrefs.edit();
            if (editPrefs != null) {
                editPrefs.putString("REPEAT_MODE", repeatMode.name());
                editPrefs.commit();
            }
        }
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /** The repeat mode that setRepeatMode saved, off until one is chosen. */
    private Playlist.RepeatMode getRepeatMode() {
        // valueOf throws IllegalArgumentException if the stored string is not the name of a
        // RepeatMode constant.
        return Playlist.RepeatMode.valueOf(getSharedPreferences("com.ValraDex.Naghamat_islamia.SoundBoardActivity", MODE_PRIVATE)
                .getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; the cancel
     * listener covers the back key and taps outside the dialog.
     */
    private void showPermissionRationale(String text,
                                         DialogInterface.OnClickListener listener,
                                         DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(text);
        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private boolean isNewBadHtml(String html) {
        // Null counts as not new. A URL equal to the last bad one returns false, and any other
        // non-null URL returns true.
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Called when another activity is taking focus.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Saved on every pause so restoreScrollPosition can return the list to the same row in a
        // later setupAdapter.
        saveListState();

        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // A fetch still running would otherwise call back into a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        // The service is not unbound here; onStop already unbinds it.
        audioService = null;

        super.onDestroy();
    }

    /**
     * Stores the pending request, then explains why the write-settings permission is needed. The
     * positive button opens the system screen, and its return arrives in onActivityResult with
     * REQUEST_WRITE_SETTINGS, where the stored type and index resume the flow.
     */
    private void requestWriteSettingsPermission(int requestType, int trackIndex) {
        pendingPermissionRequest = requestType;
        pendingTrackIndex = trackIndex;

        String text = getString(R.string.write_settings_permission_request);
        showPermissionRationale(text,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent;
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI makes the system screen open at this app's own
                                // toggle.
                                intent.setData(Uri.parse("package:com.ValraDex.Naghamat_islamia"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private boolean canWriteSettings() {
        boolean canWrite;
        // Before API 23 WRITE_SETTINGS is granted at install time, so no runtime check exists and
        // true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWrite = Settings.System.canWrite(this);
        else
            canWrite = true;
        return canWrite;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The resultCode is not used; whether the user granted the permission is read again from
        // canWriteSettings.
        if (requestCode == REQUEST_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1)
                {
                    // Resuming goes through setRingtoneWithPermission, so the storage permission
                    // is still checked after the settings one.
                    setRingtoneWithPermission(pendingPermissionRequest, pendingTrackIndex);
                }
            }
            else
            {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);

                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Clearing the flag keeps a later recreation from reopening a dialog the
                        // user has closed.
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });

                dialog = builder.create();
                break;

            case DIALOG_GETTING_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // cancel the task if it's still running
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Fills in the track info dialog, or starts fetching the info for the "getting info" dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Each of the five sections (artist, album, year, server info, description) is shown
            // with its heading and divider line only when its text is non-empty, and otherwise all
            // three views are GONE.
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv = trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    // A track without a title shows the track_has_no_title string instead of a
                    // blank.
                    tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View vSectionHeading = trackInfoView.findViewById(R.id.artist_heading);
                View vSectionLine = trackInfoView.findViewById(R.id.artist_line);
                tv = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (vSectionHeading != null)
                        vSectionHeading.setVisibility(View.VISIBLE);
                    if (vSectionLine != null)
                        vSectionLine.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (vSectionHeading != null)
                        vSectionHeading.setVisibility(View.GONE);
                    if (vSectionLine != null)
                        vSectionLine.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                vSectionHeading = trackInfoView.findViewById(R.id.album_heading);
                vSectionLine = trackInfoView.findViewById(R.id.album_line);
                tv = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (vSectionHeading != null)
                        vSectionHeading.setVisibility(View.VISIBLE);
                    if (vSectionLine != null)
                        vSectionLine.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (vSectionHeading != null)
                        vSectionHeading.setVisibility(View.GONE);
                    if (vSectionLine != null)
                        vSectionLine.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                vSectionHeading = trackInfoView.findViewById(R.id.year_heading);
                vSectionLine = trackInfoView.findViewById(R.id.year_line);
                tv = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (vSectionHeading != null)
                        vSectionHeading.setVisibility(View.VISIBLE);
                    if (vSectionLine != null)
                        vSectionLine.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (vSectionHeading != null)
                        vSectionHeading.setVisibility(View.GONE);
                    if (vSectionLine != null)
                        vSectionLine.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                vSectionHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                vSectionLine = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (vSectionHeading != null)
                        vSectionHeading.setVisibility(View.VISIBLE);
                    if (vSectionLine != null)
                        vSectionLine.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (vSectionHeading != null)
                        vSectionHeading.setVisibility(View.GONE);
                    if (vSectionLine != null)
                        vSectionLine.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                vSectionHeading = trackInfoView.findViewById(R.id.description_heading);
                vSectionLine = trackInfoView.findViewById(R.id.description_line);
                tv = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (vSectionHeading != null)
                        vSectionHeading.setVisibility(View.VISIBLE);
                    if (vSectionLine != null)
                        vSectionLine.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Scrolling is posted so it runs after the dialog is laid out; before
                            // layout the scroll view has no content height and the offset would be
                            // lost.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (vSectionHeading != null)
                        vSectionHeading.setVisibility(View.GONE);
                    if (vSectionLine != null)
                        vSectionLine.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }
            }
        }
        else if (id == DIALOG_GETTING_INFO) {
            // Picks one of three fetches. A live stream gets MetadataFetchTask unless its URL
            // equals lastBadHtml, an asset gets AssetInfoTask on a descriptor opened from the
            // app's assets, and any other item gets RemoteInfoTask on its URI. Each task is stored
            // in trackInfoTask so it can be cancelled.
            AudioItem infoItem = gettingTrackInfoItem;
            if (infoItem != null)
            {
                if (infoItem.type.isLiveStream()) {
                    String streamUrl = infoItem.uri;
                    if (isNewBadHtml(streamUrl))
                    {
                        this.gettingTrackInfoItem = infoItem;
                        Podcast28126StreamInfoListener listener = new Podcast28126StreamInfoListener(this, infoItem);
                        MetadataFetchTask task = new MetadataFetchTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{ streamUrl });
                    }
                    else {
                        // The known-bad stream is not queried again; the dialog opens with the
                        // item's own text only.
                        showTrackInfo(infoItem, LoadResult.none());
                    }
                }
                else {
                    this.gettingTrackInfoItem = infoItem;
                    Podcast28126TrackInfoCallback listener = new Podcast28126TrackInfoCallback(this, infoItem);

                    if (infoItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        trackInfoTask = assetInfoTask;

                        try {
                            String assetFile = infoItem.uri;
                            // With mediaFolder Podcast28126/podcast_playlist_2 and uri a.mp3 the
                            // asset path becomes Podcast28126/podcast_playlist_2/a.mp3; an empty
                            // folder leaves the uri as it is.
                            String folder = playlist.mediaFolder;
                            if (folder != null && !"".equals(folder)) {
                                assetFile = folder + "/" + assetFile;
                            }
                            AssetFileDescriptor assetFileDescriptor = getAssets().openFd(assetFile);
                            assetInfoTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.gettingTrackInfoItem = null;
                            if (this.uiHandler != null) {
                                this.uiHandler.post(new Podcast28126ItemInfoFallback(this, infoItem));
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{infoItem.uri});
                    }
                }
            }
            else if (uiHandler != null) {
                uiHandler.post(new Podcast28126TrackInfoFailure(this));
            }
        }
    }

    /**
     * Called when activity starts.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast28126_activity_title);

        // The list and its layout manager must exist before setupAdapter, which the
        // static-playlist branch below calls.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (dashboardIndex == -1)
            dashboardIndex = DashboardEntries.resolve(this);

        boolean mustLoadPlaylistFromScratch = false;
        // When the activity is recreated, the dialog texts, status text and refresh flags come
        // from the bundle under the same keys onSaveInstanceState writes.
        if (savedInstanceState != null) {
            // if we got here as a result of losing the view then just reconnect
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pending fetch makes the playlist load below accept a cached playlist of
            // any age.
            mustLoadPlaylistFromScratch = gettingTrackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track was requested.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playFirstOnLoad = false;

        // is the playlist manager already loading or expanding?
        if (!Podcast28126_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast28126_track_types, R.array.Podcast28126_track_files);
            if (playlistExpandable) {
                // load a playlist if it's less than 24 hours old
                needRefreshAction = true;
                // A cached playlist up to 24 hours old may be reused. A max age of 0 accepts it at
                // any age when the track info dialog is showing or a pending info request was
                // restored.
                long maxAge = !showingTrackInfo && !(mustLoadPlaylistFromScratch) ? DateUtils.DAY_IN_MILLIS : 0L;
                loadPlaylistWithMaxAge(maxAge);
            }
            else {
                // not expandable, build the static playlist right here
                Playlist.Builder builder;
                builder = new Playlist.Builder(this);
                // The media folder prefixes asset paths in the info fetch and is passed to
                // SetRingtoneService.
                builder.mediaFolder = "Podcast28126/podcast_playlist_2";

                // Tracks come from the files, titles, descriptions and track-type resource arrays.
                Playlist.Builder trackBuilder = builder.addTracks(this, R.array.Podcast28126_track_files, R.array.Podcast28126_track_titles, R.array.Podcast28126_track_descriptions, R.array.Podcast28126_track_types);
                trackBuilder.sortOrder = Playlist.SortOrder.MANUAL;
                trackBuilder.playbackOrder = getPlaybackOrder();
                // A static playlist starts with repeat OFF; the saved repeat mode is applied only
                // to playlists delivered by the manager.
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.detailActivityClassName = "com.ValraDex.Naghamat_islamia.Podcast28126_Episode";
                playlist = trackBuilder.build();

                setupAdapter();
            }
        }
        else {
            // The flags are recomputed only on a fresh start, because a restored bundle already
            // carried them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast28126_track_types, R.array.Podcast28126_track_files);
                needRefreshAction = playlistExpandable;
            }

            // show the rotating refresh icon while the expansion is underway
            if (Podcast28126_PlaylistManager.isExpanding(this)) {
                // If the menu is not built yet, showRefreshAction only records the request and
                // onCreateOptionsMenu replays it.
                showRefreshAction();
            }
        }

        // use the volume button to alter the music volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, findViewById(R.id.contentAdLayout));

        // getDefaultDisplay is assumed to come from a non-null WindowManager, while the display
        // itself is null-checked.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
    }

    /**
     * Set up the adapter according to the current playlist.
     */
    private void setupAdapter() {
        if (recyclerView == null)
            return;

        // The adapter is created once; later playlists are swapped into the existing one so scroll
        // state and listeners remain.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this,
                    playlist, cacheService, R.layout.podcast_list_row_podcast28126));
        }
        else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null)
                    adapter.setCache(cacheService);
            }
        }

        restoreScrollPosition();

        // autoplay right away only if the audio service is idle or busy with another playlist
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so playback starts when the service is stopped, or
                // when it is paused on a different playlist; a service playing anything, or paused
                // on this playlist, is left alone.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAtIndex(autoPlayTrack);
                }
                // The request is dropped even when playback was not started, so it cannot fire
                // later and interrupt the user.
                autoPlayTrack = -1;
            }
            else if (playFirstOnLoad) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAtIndex(0);
                }
            }
            playFirstOnLoad = false;
        }
    }

    /**
     * Play the track at the given index through the audio service.
     */
    private void playTrackAtIndex(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem item;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackIndex);
        } else {
            item = null;
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ValraDex.Naghamat_islamia.extra.TRACK_INDEX", trackIndex);
            if (cacheService != null) {
                int seekTo = cacheService.getPlaybackPosition(item.uri);
                if (seekTo >= 0) {
                    intent.putExtra("com.ValraDex.Naghamat_islamia.extra.SEEK_TO", seekTo);
                }
            }
            startService(intent);
            // Cleared so the title view is looked up again on the next status update.
            trackTitleView = null;
            // Binding with the play intent reconnects a service that was started but is not bound
            // yet.
            if (!audioServiceBound) {
                audioServiceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * The playback order is always sequential; the fallbacks below are never reached.
     */
    private Playlist.PlaybackOrder getPlaybackOrder() {
        Playlist.PlaybackOrder playbackOrder = Playlist.PlaybackOrder.SEQUENTIAL;

        if (playbackOrder == null) {
            if (playlist != null)
                playbackOrder = playlist.playbackOrder;
            else if (audioService != null)
                playbackOrder = audioService.getPlaybackOrder();
            else
                playbackOrder = Playlist.PlaybackOrder.SEQUENTIAL;
        }

        return playbackOrder;
    }

    /**
     * Set the playlist status text.
     */
    private void setStatusText(String text) {
        // The text is stored even when the view is missing, so it can be saved and shown after
        // recreation.
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    private void restoreScrollPosition() {
        // getPreferences uses a file private to this activity class; a missing listIndex scrolls
        // to row 0.
        SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
        if (sharedPrefs != null) {
            int firstVisibleIndex = sharedPrefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleIndex);
            }
        }
    }

    /**
     * Save all appropriate activity data.
     */
    private void saveListState() {
        if (layoutManager != null) {
            // -1 means no row is completely visible, and it is stored as 0.
            int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleIndex == -1)
                firstVisibleIndex = 0;

            // store the prefs specific to this Activity displaying this Playlist
            SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
            if (sharedPrefs != null) {
                SharedPreferences.Editor editPrefs = sharedPrefs.edit();
                if (editPrefs != null) {
                    editPrefs.putInt("listIndex", firstVisibleIndex);
                    if (playlist != null) {
                        // Player state and current index are stored alongside the scroll row in
                        // this activity's preferences.
                        editPrefs.putString("playerState", playlist.playerState.name());
                        editPrefs.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editPrefs.commit();
                }
            }
        }
    }

    private boolean isCurrentPlaylistPlaying() {
        // True whenever the service holds this playlist, whether it is playing, paused or stopped.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Callback to create options menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // The share action is kept only when shareAvailable and then pinned to the toolbar with
        // its icon; otherwise it is removed.
        if (shareAvailable) {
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

        // The refresh item is captured for show and hide calls, and a progress request made before
        // the menu existed is replayed here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                showRefreshAction();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Callback to prepare options menu.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // goto_current_track is visible only when the service holds this playlist and the playlist
        // has a current index; the menu is invalidated after the service connects and after
        // playlists load, which reruns this check.
        MenuItem menuItem = menu.findItem(R.id.goto_current_track);
        if (menuItem != null) {
            boolean enableMenuItem = false;
            if (playlist != null && audioService != null) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();

                if (isCurrentPlaylist && currentTrackIndex != -1) {
                    enableMenuItem = true;
                }
            }
            menuItem.setVisible(enableMenuItem);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Callback to handle selecting options menu items.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;

        switch (item.getItemId()) {
            // Repeat changes count as handled only while a playlist exists; otherwise the item
            // falls through to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;

            case R.id.shuffle_mode_off: {
                Playlist.PlaybackOrder playbackOrder = Playlist.PlaybackOrder.SEQUENTIAL;
                break;
            }

            case R.id.shuffle_mode_on: {
                Playlist.PlaybackOrder playbackOrder = Playlist.PlaybackOrder.SHUFFLE;
                break;
            }

            // Unlike a row tap, this opens the episode screen directly without the interstitial.
            // The toast appears whenever no current track is known, and the item counts as handled
            // either way.
            case R.id.goto_current_track: {
                boolean opened = false;
                if (playlist != null && audioService != null) {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentTrackIndex = playlist.getCurrentIndex();

                    if (isCurrentPlaylist && currentTrackIndex != -1) {
                        Intent episodeIntent = new Intent(this, Podcast28126_Episode.class);
                        episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        episodeIntent.putExtra("TRACK_INDEX", currentTrackIndex);
                        Podcast28126_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(episodeIntent);
                        opened = true;
                    }
                }
                if (!opened)
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            }

            // Stop is sent to the service as an intent; with no service bound nothing happens, but
            // the item still counts as handled.
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                consumed = true;
                break;

            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                consumed = true;
                break;

            case R.id.refresh:
                // The scroll row is saved before a re-expansion replaces the playlist.
                saveListState();
                loadExpandedPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                consumed = true;
                break;

            case R.id.share:
                String broadcastText = "";
                // With an active service the text is the now-playing line plus the current URI.
                // For now-playing text X it reads listening_to(X) followed by a space and the URI.
                // The no_track placeholder is not shared, so then only the URI remains.
                if (audioService != null && audioService.isActive()) {
                    String streamDescription = audioService.getNowPlayingText();
                    if (streamDescription != null && streamDescription.length() > 0) {
                        if (!streamDescription.equals(getString(R.string.no_track))) {
                            broadcastText = getString(R.string.listening_to, streamDescription);
                        }
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        String streamUrl = audioItem.uri;
                        if (broadcastText.length() > 0)
                            broadcastText += " ";
                        broadcastText += streamUrl;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // get the title from the playlist
                    AudioItem currentItem = playlist.getCurrentItem();
                    broadcastText = buildTrackDescription(currentItem);
                }

                // With nothing else to say, the screen's dashboard name is shared.
                if (broadcastText.length() == 0)
                    broadcastText = getString(R.string.listening_to, DashboardEntries.getName(this, dashboardIndex));

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, broadcastText);
                startActivity(sendIntent);
                consumed = true;
                break;

            default:
                break;
        }

        return consumed ? true : super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play sends the playlist's current index, or 0 with no playlist, and hands our
            // playlist to the service first so the index refers to it.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.ValraDex.Naghamat_islamia.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ValraDex.Naghamat_islamia.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // When the service holds this playlist it moves tracks itself; otherwise only the
                // local index moves and the list is redrawn to show the new highlight.
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                if (getPlaybackOrder() == Playlist.PlaybackOrder.SEQUENTIAL) {
                    Playlist.PlaybackOrder playbackOrder = Playlist.PlaybackOrder.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                }
                else {
                    Playlist.PlaybackOrder playbackOrder = Playlist.PlaybackOrder.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Each tap moves to the next repeat mode in the cycle OFF, ONE_TRACK, ALL_TRACKS,
                // OFF, with a toast; with no playlist the cycle starts from OFF.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Inflate the context menu for the track at the indicated position.
     *
     * @param menu            The ContextMenu
     * @param trackIndex      The index of the indicated track
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {

        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
                menu.setHeaderTitle(item.title);
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (cacheService != null) {
                // A track counts as downloadable when it is remote, not a local file, and not yet
                // available in the cache; such tracks get the download and stream entries, and all
                // others get play controls.
                boolean currentlyDownloadable = item != null && item.isRemote() && !item.isLocalFile() && !cacheService.isAvailable(item.uri);

                if (currentlyDownloadable) {
                    if (downloadAndPlayEnabled) {
                        boolean downloadAndPlayEnabled = true;
                        if (downloadAndPlayEnabled) {
                            String audioUrl = item.uri;
                            CacheItem.Status status = cacheService != null ? cacheService.getItemStatus(audioUrl) : CacheItem.Status.NONE;

                            // Download entries are hidden while the item is queued, downloading,
                            // downloaded or playing.
                            downloadAndPlayEnabled = status != CacheItem.Status.QUEUED
                                    && status != CacheItem.Status.DOWNLOADING
                                    && status != CacheItem.Status.DOWNLOADED
                                    && status != CacheItem.Status.PLAYING;
                        }
                        if (downloadAndPlayEnabled) {
                            // Download-and-play is also hidden while the item streams; plain
                            // download stays.
                            if (cacheService.getItemStatus(item.uri) != CacheItem.Status.STREAMING)
                                menu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
                            menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
                        }
                    }

                    boolean required = false;
                    String url = item.uri;
                    if (cacheService != null) {
                        CacheItem.Status status = cacheService.getItemStatus(url);
                        // Cancel is offered only while a download is actually running.
                        required = status == CacheItem.Status.DOWNLOADING;
                    }
                    if (required)
                        menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);

                    boolean streamingEnabled = true;
                    if (streamingEnabled) {
                        String audioUrl = item.uri;
                        CacheItem.Status status = cacheService != null ? cacheService.getItemStatus(audioUrl) : CacheItem.Status.NONE;

                        // Streaming is hidden while the item streams, downloads, is downloaded or
                        // plays.
                        streamingEnabled = status != CacheItem.Status.STREAMING
                                && status != CacheItem.Status.DOWNLOADING
                                && status != CacheItem.Status.DOWNLOADED
                                && status != CacheItem.Status.PLAYING;
                    }

                    if (streamingEnabled)
                        menu.add(14, trackIndex, 0, R.string.audio_context_menu_stream);

                    boolean isCurrentPlaylist = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean currentItem = isCurrentPlaylist && playlist.isCurrentIndex(trackIndex);

                    if (currentItem && audioService.isPlaying())
                        menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);

                    // Stop needs the current item playing or paused, and rewind also needs a
                    // position above 0. A non-current item gets rewind only when the cache saved a
                    // position for it.
                    if (currentItem && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
                        int currentPosition = audioService != null ? audioService.getCurrentPosition() : 0;
                        if (currentPosition > 0)
                            menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                    }
                    else if (cacheService.getPlaybackPosition(item.uri) > 0)
                    {
                        menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else {
                    boolean isCurrentPlaylist = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean currentItem = isCurrentPlaylist && playlist.isCurrentIndex(trackIndex);
                    // This branch reads the playlist's stored player state rather than asking the
                    // service.
                    AudioService.PlaybackState state = playlist.playerState;

                    // Play is offered unless this exact track is the current one and already
                    // Playing.
                    if (!currentItem || state != AudioService.PlaybackState.Playing)
                        menu.add(15, trackIndex, 0, R.string.audio_context_menu_play);

                    if (currentItem) {
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing)
                            menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);

                        if (state != AudioService.PlaybackState.Stopped)
                            menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);

                        int currentPosition = audioService != null ? audioService.getCurrentPosition() : 0;
                        if (currentPosition > 0)
                            menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                    }
                    else if (cacheService.getPlaybackPosition(item.uri) > 0)
                    {
                        menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                    }

                    // Delete appears only for items whose file is in the cache.
                    if (item != null && cacheService.isAvailable(item.uri))
                        menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete);
                }
            }

            // Sharing is independent of the cache service and is added for any valid index.
            if (canShare)
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Callback when a context menu item is selected.
     * @param item The MenuItem that was selected
     * @return Whether or not the selection was handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track index, and the group id picks the action. These group
        // numbers must match the ones used in onCreateTrackContextMenu.
        int trackIndex = item.getItemId();

        // An item id of -1 carries no track, so it is left to the superclass.
        if (trackIndex != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // Groups 1 to 3 check the write-settings permission first; if it is granted
                    // the storage check and the ringtone follow, otherwise the user is sent to the
                    // settings screen with the request kept pending.
                    if (canSetRingtone) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(PERMISSION_REQUEST_RINGTONE, trackIndex);
                        }
                        else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, trackIndex);
                        }
                    }
                    break;

                case 2:
                    if (canSetNotification) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(PERMISSION_REQUEST_NOTIFICATION, trackIndex);
                        }
                        else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, trackIndex);
                        }
                    }
                    break;

                case 3:
                    if (canSetAlarm)
                    {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(PERMISSION_REQUEST_ALARM, trackIndex);
                        }
                        else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM, trackIndex);
                        }
                    }
                    break;

                case 4:
                    Intent shareIntent = null;
                    String text = "";

                    if (canShare) {
                        int msgId = 0;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                // buildTrackDescription wraps its result in listening_to, so the
                                // dashboard-name fallback below applies only if that text comes
                                // back empty.
                                text = buildTrackDescription(audioItem);
                                if (text.length() == 0)
                                    text = getString(R.string.listening_to, DashboardEntries.getName(this, dashboardIndex));

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else {
                                msgId = R.string.error_could_not_get_selected_item;
                            }
                        }
                        else {
                            msgId = R.string.error_no_playlist;
                        }
                        if (msgId != 0)
                            Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();

                        if (shareIntent != null)
                            startActivity(shareIntent);
                    }
                    break;

                case 6:
                    if (playlist != null) {
                        AudioItem infoItem = playlist.getItem(trackIndex);
                        if (infoItem != null)
                        {
                            // The item must be stored before showDialog, because onPrepareDialog
                            // reads it to start the fetch.
                            gettingTrackInfoItem = infoItem;
                            showDialog(DIALOG_GETTING_INFO);
                        }
                    }
                    break;

                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        // Only remote, non-live items can be downloaded.
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            int requestCode = RequestCodeGenerator.next();
                            // The play PendingIntent is handed to the cache so the track starts
                            // once its download finishes; a fresh request code keeps it distinct
                            // from earlier ones.
                            PendingIntent pendingIntent = createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);

                            if (pendingIntent != null) {
                                if (cacheService != null) {
                                    cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                                }
                                else {
                                    // Without a bound cache service, the same download with
                                    // autoplay is requested by starting the service with the
                                    // DOWNLOAD action and extras.
                                    Intent intent = new Intent("com.ValraDex.Naghamat_islamia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.ValraDex.Naghamat_islamia.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.ValraDex.Naghamat_islamia.extra.AUTOPLAY", true);
                                    intent.putExtra("com.ValraDex.Naghamat_islamia.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }
                                // Analytics
                                getAnalyticsEvent();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                // A download without autoplay, routed by intent when the cache
                                // service is not bound.
                                cacheService.download(audioItem.uri, false);
                            }
                            else {
                                Intent intent = new Intent("com.ValraDex.Naghamat_islamia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ValraDex.Naghamat_islamia.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.ValraDex.Naghamat_islamia.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 13:
                    // Cancel needs the bound service; there is no intent fallback for it.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case 14:
                case 15:
                    playTrackAtIndex(trackIndex);
                    // Analytics
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    break;

                case 16:
                    if (audioService != null && playlist != null) {
                        boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        // Pause and stop act only on the track the service is currently on, within
                        // this playlist.
                        if (isCurrentPlaylist && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null) {
                        boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isCurrentPlaylist && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;

                case 18:
                {
                    if (audioService != null && playlist != null) {
                        boolean reset = false;
                        // For the current track the service seeks to 0 and the saved position is
                        // cleared as well; for any other track only the saved position in the
                        // cache is cleared. Either way the list is redrawn so the row drops its
                        // progress.
                        boolean playlistItem = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                        if (playlistItem) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);
                            if (cacheService != null)
                                cacheService.setPlaybackPosition(playlist.getUri(trackIndex), 0);
                            reset = true;
                        }
                        else if (cacheService != null) {
                            // non-current item, reset the saved position
                            cacheService.setPlaybackPosition(playlist.getUri(trackIndex), 0);
                            reset = true;
                        }

                        if (reset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                // With no bound cache, deletion is requested through a DELETE
                                // intent; the DELETED broadcast later shows a toast if the URL is
                                // in this playlist.
                                cacheService.deleteCachedFile(audioItem.uri);
                            }
                            else {
                                Intent intent = new Intent("com.ValraDex.Naghamat_islamia.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ValraDex.Naghamat_islamia.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            // Every recognised group returns true even when its guard let nothing happen.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Yields the fixed event name podcast_event.
     */
    private static String getAnalyticsEvent() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Hand the new playlist to the audio service, carrying over the service's current track
     * when the new playlist is an update of the service's one.
     */
    private void assignPlaylistToService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // The current index is only carried over when the service holds another object
                // than ours that is the same playlist as the new one. An unrelated service
                // playlist returns early and is not replaced.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;

                    int serviceTrackIndex = servicePlaylist.getCurrentIndex();
                    // If the service's index is -1, or does not point at the item the service is
                    // actually on, the new playlist is searched first for that item and then for
                    // its URI. For example, a service item found at position 4 of the new playlist
                    // becomes its current index.
                    if (serviceTrackIndex == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(serviceTrackIndex), audioService.getCurrentItem()))
                    {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null)
                        {
                            serviceTrackIndex = newPlaylist.indexOfItem(serviceItem);
                            if (serviceTrackIndex == -1)
                                serviceTrackIndex = newPlaylist.indexOfUri(serviceItem.uri);
                        }
                        else
                        {
                            serviceTrackIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(serviceTrackIndex))
                        newPlaylist.setCurrentIndex(serviceTrackIndex);
                }
                // The new playlist inherits the service's playback state whenever the service held
                // a playlist.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service holds this activity's playlist, so another
            // screen's playback does not move this UI.
            if (!isCurrentPlaylistPlaying())
                return;

            if ("com.ValraDex.Naghamat_islamia.broadcast.STATE_CHANGED".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.ValraDex.Naghamat_islamia.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The seek position defaults to 0 when the extra is missing.
                    int seekPos = intent.getIntExtra("com.ValraDex.Naghamat_islamia.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    if (currentTimeView == null)
                        currentTimeView = findViewById(R.id.time_current);
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.formatMillis(seekPos));
                    }
                }
            }
            else if ("com.ValraDex.Naghamat_islamia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            }
            else if ("com.ValraDex.Naghamat_islamia.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.ValraDex.Naghamat_islamia.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.ValraDex.Naghamat_islamia.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // Service errors replace the text in the track title view.
                    setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Registered for the ringtone-set and ringtone-error broadcasts; both branches take no action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ValraDex.Naghamat_islamia.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.ValraDex.Naghamat_islamia.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // A status change in the cache only needs the rows redrawn.
            if ("com.ValraDex.Naghamat_islamia.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.ValraDex.Naghamat_islamia.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.ValraDex.Naghamat_islamia.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.ValraDex.Naghamat_islamia.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null)
                        playlist.indexOfUri(fromUri);
                }
            }
            else if ("com.ValraDex.Naghamat_islamia.AudioCache.broadcast.DELETED".equals(action)) {
                String url = intent.getStringExtra("com.ValraDex.Naghamat_islamia.extra.FROM_URI");
                // The toast appears only if the deleted URL belongs to this playlist.
                if (url != null && url.length() > 0) {
                    // alert the user if this url is in the playlist
                    if (playlist != null && playlist.indexOfUri(url) != -1)
                        Toast.makeText(Podcast28126.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            }
            else if ("com.ValraDex.Naghamat_islamia.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.ValraDex.Naghamat_islamia.extra.FILENAME");
                // Either of the two cache files selected in onStart counts; a load of some other
                // file is ignored.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast28126_cache.dat"))) {
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null)
                        cacheSyncTask.execute();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            else if ("com.ValraDex.Naghamat_islamia.AudioCache.broadcast.CANCELLED".equals(action)) {
            }
            else if ("com.ValraDex.Naghamat_islamia.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.ValraDex.Naghamat_islamia.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    // Cache errors with a non-empty message are shown as a long toast.
                    Toast.makeText(Podcast28126.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ValraDex.Naghamat_islamia.Podcast28126.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // if we're resuming an existing audio service session, then resume. Otherwise, start from scratch
                boolean resume = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // The saved repeat mode and the playback order override what the loaded playlist
                // carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder playbackOrder = getPlaybackOrder();

                Playlist loaded = Podcast28126_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;

                    assignPlaylistToService(playlist);
                    setupAdapter();
                    // The freshly loaded playlist is written back under alwaysFilename.
                    savePlaylist();

                    if (resume) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            }
            else if ("com.ValraDex.Naghamat_islamia.Podcast28126.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist young enough exists, so a full expansion is started.
                loadExpandedPlaylist();
            }
            else if ("com.ValraDex.Naghamat_islamia.Podcast28126.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // if we're resuming an existing audio service session, then resume. Otherwise, start from scratch
                boolean resume = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder playbackOrder = getPlaybackOrder();

                Playlist expanded = Podcast28126_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;

                    // The expand request already asked the manager to save afterwards, so no save
                    // is sent here, and the spinner is hidden when the result arrives.
                    assignPlaylistToService(playlist);
                    setupAdapter();

                    if (resume) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                hideRefreshAction();
            }
            else if ("com.ValraDex.Naghamat_islamia.Podcast28126.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.ValraDex.Naghamat_islamia.Podcast28126.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.ValraDex.Naghamat_islamia.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {

                        // Only an expansion failure stops the spinner; other errors change nothing
                        // here.
                        case ERROR_EXPANDING:
                        hideRefreshAction();
                        break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Brings the cache status of the playlist's items in line with the files on disk and the audio service.
     */
    final class CacheSyncTask extends AsyncTask<Void,Void,Boolean>
    {
        public CacheSyncTask() {
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            boolean updated = false;
            // The playlist is read once as well, so a playlist replaced by a broadcast mid-run
            // does not mix into this pass.
            Playlist playlist = Podcast28126.this.playlist;
            // The services are read once: onStop and a disconnect null the fields on the main thread.
            AudioCacheService cacheService = Podcast28126.this.cacheService;
            AudioService audioService = Podcast28126.this.audioService;
            if (playlist != null && cacheService != null)
            {
                // With the cache setting off, fileExists below is always false, so every item
                // marked downloaded is unmarked.
                boolean saveOnLaunch = CacheSettings.isCacheEnabled();
                boolean downloadOnLaunch = CacheSettings.isAutoDownloadEnabled();

                if (audioService != null)
                {
                    boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another playlist, items are compared against an empty
                    // item instead of the service's current one.
                    AudioItem currentItem = playlistPlaying ? audioService.getCurrentItem() : AudioItem.empty();

                    int count = playlist.size();
                    // isCancelled is checked on every iteration so a cancel from onStop ends the
                    // loop early.
                    for (int i = 0; i < count && !isCancelled(); ++i)
                    {
                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.uri;
                            boolean currentPlaying = item.isSameItem(currentItem);

                            if (cacheService.hasItem(url))
                            {
                                CacheItem cacheItem = cacheService.getCacheItem(url);
                                if (cacheItem.downloaded)
                                {
                                    // A downloaded item whose file name is empty or whose file is
                                    // gone is marked not downloaded. For example, a deleted file
                                    // sets the downloaded flag to false and the list is redrawn.
                                    boolean fileExists = saveOnLaunch && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 ? new File(cacheService.getFilePath(cacheItem.fileName)).exists() : false;
                                    if (!fileExists)
                                    {
                                        // file no longer exists, don't keep it
                                        cacheService.setDownloaded(url, false);
                                        updated = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.Status.DOWNLOADED)
                                {
                                    // An item whose status says DOWNLOADED but whose flag is not
                                    // set gets the flag when its file exists and drops back to
                                    // NONE when it does not; either way the list is redrawn.
                                    boolean fileExists = saveOnLaunch && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 ? new File(cacheService.getFilePath(cacheItem.fileName)).exists() : false;
                                    if (fileExists)
                                    {
                                        // file still exists, keep it
                                        cacheService.setDownloaded(url, true);
                                    }
                                    else
                                    {
                                        // file no longer exists, reset status
                                        cacheService.setItemStatus(url, CacheItem.Status.NONE);
                                    }
                                    updated = true;
                                }

                                CacheItem.Status status = cacheItem.status;

                                // Queued items resume downloading only when the auto-download
                                // setting is on, and only for remote non-live tracks.
                                if (downloadOnLaunch && status == CacheItem.Status.QUEUED)
                                {
                                    if (item.isRemote() && !item.type.isLiveStream())
                                    {
                                        cacheService.download(item.uri, false);
                                    }
                                }
                                else if (status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                                {
                                    // A PLAYING or STREAMING mark on anything but the service's
                                    // current item is stale and becomes STOPPED.
                                    if (!playlistPlaying || !currentPlaying)
                                    {
                                        cacheService.setItemStatus(url, CacheItem.Status.STOPPED);
                                        updated = true;
                                    }
                                }
                            }

                            // The current item's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and unchanged when stopped.
                            if (playlistPlaying && currentPlaying)
                            {
                                if (audioService.isPlaying())
                                {
                                    if (audioService.isStreaming())
                                    {
                                        cacheService.setItemStatus(url, CacheItem.Status.STREAMING);
                                    }
                                    else
                                    {
                                        cacheService.setItemStatus(url, CacheItem.Status.PLAYING);
                                    }
                                    updated = true;
                                }
                                else if (audioService.isPaused())
                                {
                                    cacheService.setItemStatus(url, CacheItem.Status.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without an audio service, only the downloaded flags are checked against the
                    // files on disk; play states are left alone.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i)
                    {
                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.uri;

                            if (cacheService.hasItem(url))
                            {
                                CacheItem cacheItem = cacheService.getCacheItem(url);
                                if (cacheItem.downloaded)
                                {
                                    boolean fileExists = saveOnLaunch && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 ? new File(cacheService.getFilePath(cacheItem.fileName)).exists() : false;
                                    if (!fileExists)
                                    {
                                        // file no longer exists, don't keep it
                                        cacheService.setDownloaded(url, false);
                                        updated = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.Status.DOWNLOADED)
                                {
                                    boolean fileExists = saveOnLaunch && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 ? new File(cacheService.getFilePath(cacheItem.fileName)).exists() : false;
                                    if (fileExists)
                                    {
                                        // file still exists, keep it
                                        cacheService.setDownloaded(url, true);
                                    }
                                    else
                                    {
                                        // file no longer exists, reset status
                                        cacheService.setItemStatus(url, CacheItem.Status.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (playlist != null)
            {
                cacheService = Podcast28126.this.cacheService;
            }
            return updated;
        }

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute(Boolean updated)
        {
            // onPostExecute runs on the main thread, and the list is redrawn only when something
            // changed and the task was not cancelled.
            if (!isCancelled() && updated)
            {
                if (recyclerView != null)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Seeds the manager's static slot with an empty playlist that carries the media folder, sort,
     * order, repeat mode and detail activity. It then sends the track resource ids and
     * alwaysFilename with save-after-expanding set. The answer is PLAYLIST_EXPANDED or an ERROR
     * broadcast, and both hide the spinner shown here.
     */
    private void loadExpandedPlaylist() {
        Intent intent = new Intent("com.ValraDex.Naghamat_islamia.Podcast28126.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast28126_PlaylistManager.class);

        Playlist.Builder builder;
        builder = new Playlist.Builder(this);
        builder.mediaFolder = "Podcast28126/podcast_playlist_2";
        builder.sortOrder = Playlist.SortOrder.MANUAL;
        builder.playbackOrder = getPlaybackOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClassName = "com.ValraDex.Naghamat_islamia.Podcast28126_Episode";
        Podcast28126_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.ValraDex.Naghamat_islamia.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast28126_track_files);
        intent.putExtra("com.ValraDex.Naghamat_islamia.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast28126_track_titles);
        intent.putExtra("com.ValraDex.Naghamat_islamia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast28126_track_descriptions);
        intent.putExtra("com.ValraDex.Naghamat_islamia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast28126_track_types);
        intent.putExtra("com.ValraDex.Naghamat_islamia.PlaylistManager.extra.FILENAME", alwaysFilename);
        intent.putExtra("com.ValraDex.Naghamat_islamia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    private void showRefreshAction() {
        // Expands the refresh item's action view; without the item yet, the request is kept in
        // startProgressWhenReady for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Cleared even without a menu item, so a later menu creation does not show a spinner for
        // finished work.
        startProgressWhenReady = false;
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.ValraDex.Naghamat_islamia.Podcast28126.PlaylistManager.action.SAVE", null, this, Podcast28126_PlaylistManager.class);
        intent.putExtra("com.ValraDex.Naghamat_islamia.PlaylistManager.extra.FILENAME", alwaysFilename);
        // The manager reads the playlist from its static slot, so the slot is set before the SAVE
        // intent is sent.
        Podcast28126_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast28126_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected void setContentView() {
        // Supplies the audio_main layout, which holds the recycler, the ad container and the track
        // title view looked up in this class.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // A delayed ad load places the banner in the same container that onCreate uses.
        AdManager.loadBanner(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player mode is read again on every start, so a change made in PodcastPreferences
        // applies when returning to this screen.
        playerType = PodcastPreferences.getPlayerMode(this);

        // connect to playback service if it wasn't already bound
        if (!audioServiceBound && !audioServiceBinding)
        {
            audioServiceBinding = true;

            Intent intent = new Intent("com.ValraDex.Naghamat_islamia.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ValraDex.Naghamat_islamia.extra.PLAYER_TYPE", 2);

            // BIND_AUTO_CREATE creates the audio service if it is not running; the connection
            // callback then settles the playlist and autoplay.
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // connect to cache service if it wasn't already bound
        if (!cacheServiceBound && !cacheServiceBinding)
        {
            cacheServiceBinding = true;
            Intent intent = new Intent("com.ValraDex.Naghamat_islamia.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds; BIND_IMPORTANT raises its priority while bound.
            startService(intent);
            bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheServiceBound && cacheService != null) {
            // Already bound from an earlier start, so only the cache files are selected again.
            cacheService.switchToFile("audio_cache.dat");
            cacheService.preloadFile("Podcast28126_cache.dat");
        }

        // Each receiver is registered only while its field is null, and onStop unregisters it and
        // nulls the field, so each start and stop pair registers it exactly once.
        if (cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ValraDex.Naghamat_islamia.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.ValraDex.Naghamat_islamia.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.ValraDex.Naghamat_islamia.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.ValraDex.Naghamat_islamia.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.ValraDex.Naghamat_islamia.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.ValraDex.Naghamat_islamia.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.ValraDex.Naghamat_islamia.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null)
                broadcastManager.registerReceiver(cacheReceiver, intentFilter);
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ValraDex.Naghamat_islamia.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ValraDex.Naghamat_islamia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ValraDex.Naghamat_islamia.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ValraDex.Naghamat_islamia.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ValraDex.Naghamat_islamia.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ValraDex.Naghamat_islamia.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ValraDex.Naghamat_islamia.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ValraDex.Naghamat_islamia.Podcast28126.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ValraDex.Naghamat_islamia.Podcast28126.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ValraDex.Naghamat_islamia.Podcast28126.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ValraDex.Naghamat_islamia.Podcast28126.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ValraDex.Naghamat_islamia.Podcast28126.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Podcast28126_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The running sync is cancelled so it stops touching the cache service, which is unbound
        // just below.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (audioServiceBound || audioServiceBinding)
        {
            // Unbinding does not clear audioService; the field keeps the old reference until
            // onDestroy.
            unbindService(audioServiceConnection);

            audioServiceBound = false;
            audioServiceBinding = false;
        }

        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCache(null);
        }

        // The cache is saved before the service is unbound and cacheService is nulled.
        AudioCacheService.saveCache(this, cacheService);
        if (cacheServiceBound || cacheServiceBinding)
        {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
            cacheService = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        // Any spinner is collapsed, and the pending-progress flag is cleared along with it.
        hideRefreshAction();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are reloaded. An EXPANDED status triggers a fresh expansion,
        // SAVED loads the saved copy if under a day old, and any other status leaves the current
        // playlist alone.
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Podcast28126_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                loadExpandedPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag marks a configuration change in progress, and onPause clears it again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The in-flight item is saved only when a fetch is pending; onCreate reads its presence as
        // a reason to accept a cached playlist of any age.
        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll offset is captured only while the dialog is showing; otherwise the last
        // stored value is written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected boolean isParentReachable() {
        return navigationChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // A swatch of -1 is ignored and keeps the previous toolbar color.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
        }
    }
}
