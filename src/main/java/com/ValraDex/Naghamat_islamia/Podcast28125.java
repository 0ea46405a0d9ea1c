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
import java.util.Date;

/**
 * Acts as its own button click listener and as the adapter's row-click and context-menu listener,
 * so the adapter reaches playback and menu logic only through these three interfaces.
 */
public class Podcast28125 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.TrackContextListener {
    
	/**
	 * Gates the "download" and "download and play" context entries that onCreateTrackContextMenu
	 * adds for remote tracks; it is static, so every instance reads the same value.
	 */
	private static boolean downloadMenuEnabled;

	/**
	 * The list shown in the RecyclerView; it is replaced when the manager broadcasts a loaded or
	 * expanded playlist, or by the audio service's own object when both hold the same tracks.
	 */
	private Playlist playlist;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerMode playerMode = PlayerMode.STREAM;

	/**
	 * Asks the manager service to read Podcast28125_playlist.json, accepting it only if younger
	 * than max_age_millisecs; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
	 * PlaylistManagerReceiver, and the latter falls back to expandPlaylist.
	 */
	private void loadPlaylist(long max_age_millisecs) {
		Intent intent = new Intent("com.ValraDex.Naghamat_islamia.Podcast28125.PlaylistManager.action.LOAD", null, this, Podcast28125_PlaylistManager.class);
		intent.putExtra("com.ValraDex.Naghamat_islamia.PlaylistManager.extra.FILENAME", "Podcast28125_playlist.json");
		intent.putExtra("com.ValraDex.Naghamat_islamia.PlaylistManager.extra.MAX_AGE_MILLISECS", max_age_millisecs);
		startService(intent);
	}
	
	/**
	 * Builds an empty template playlist carrying the folder, orders and detail activity, publishes
	 * it through the manager's static slot, then sends only resource ids so the manager fills in
	 * the tracks and saves the result; the spinner started here stops on PLAYLIST_EXPANDED or an
	 * ERROR_EXPANDING status.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.ValraDex.Naghamat_islamia.Podcast28125.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast28125_PlaylistManager.class);
		
		Playlist.Builder builder = new Playlist.Builder(this);
		builder.mediaFolder = "Podcast28125/podcast_playlist_1";
		builder.sortOrder = Playlist.SortOrder.MANUAL;
		builder.playbackOrder = resolveShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.detailActivityClassName = "com.ValraDex.Naghamat_islamia.Podcast28125_Episode";
		// The template must be in the static slot before startService, because the intent itself
		// carries no playlist.
		Podcast28125_PlaylistManager.setCurrentPlaylist(builder.build());
		
		intent.putExtra("com.ValraDex.Naghamat_islamia.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast28125_track_files);
		intent.putExtra("com.ValraDex.Naghamat_islamia.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast28125_track_titles);
		intent.putExtra("com.ValraDex.Naghamat_islamia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast28125_track_descriptions);
		intent.putExtra("com.ValraDex.Naghamat_islamia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast28125_track_types);
		intent.putExtra("com.ValraDex.Naghamat_islamia.PlaylistManager.extra.FILENAME", "Podcast28125_playlist.json");
		intent.putExtra("com.ValraDex.Naghamat_islamia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}
	
	/**
	 * Publishes the current playlist through the same static slot and then asks the manager to
	 * write it to the shared file name; the manager answers with PLAYLIST_SAVED.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.ValraDex.Naghamat_islamia.Podcast28125.PlaylistManager.action.SAVE", null, this, Podcast28125_PlaylistManager.class);
		intent.putExtra("com.ValraDex.Naghamat_islamia.PlaylistManager.extra.FILENAME", "Podcast28125_playlist.json");
		Podcast28125_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Read only by onCreateOptionsMenu; while false the share item is removed from the options
	 * menu.
	 */
	private boolean shareVisible = false;
	/**
	 * Whether the options menu keeps its refresh item; set when the playlist is expandable and
	 * saved across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * Records a request to spin the refresh item made before that item existed, so
	 * onCreateOptionsMenu can start the spin later.
	 */
	private boolean refreshSpinning;

	/**
	 * Scrolls to the row index saveScrollPosition stored, or to row 0 when nothing was stored; it
	 * does nothing until a layout manager exists.
	 */
	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Stores the first fully visible row plus the player state and current track index in the
	 * activity's private preferences, so restoreScrollPosition can return there after a reload or
	 * recreation.
	 */
	private void saveScrollPosition() {
		if (layoutManager == null) {
			return;
		}
		int index = layoutManager.findFirstCompletelyVisibleItemPosition();
		// NO_POSITION comes back when no row is fully visible, for example an empty list or a row
		// taller than the screen, and is stored as 0.
		if (index == RecyclerView.NO_POSITION) {
			index = 0;
		}
		
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", index);
				if (playlist != null) {
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				// commit writes synchronously, so the values are on disk before the caller
				// continues.
				editor.commit();
			}
		}
	}
	
	 @Override
	 protected boolean getHandleCustomWindowColor() {
		 return false;
	 }

	/**
	 * Creates the adapter once and on later calls only swaps in the current playlist and cache,
	 * restores the scroll position, then runs any pending autoplay. Example: autoPlayTrack 3 with
	 * the service stopped plays track 3, while with the service paused on this same playlist
	 * nothing plays, yet autoPlayTrack is still reset to -1.
	 */
	private void setupAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			TrackListAdapter adapter = new TrackListAdapter(
				this,
				this,
				this,
				playlist,
				audioCacheService,
				R.layout.podcast_list_row_podcast28125
			);
			recyclerView.setAdapter(adapter);
		} else {
			TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				// A null cache keeps the adapter's existing one; cacheServiceConnection supplies
				// the cache once it connects.
				if (audioCacheService != null) {
					adapter.setCache(audioCacheService);
				}
			}
		}
		
		restoreScrollPosition();
		
		// Autoplay needs both the playlist and the bound service; when either is missing the
		// request stays for onServiceConnected.
		if (playlist == null || audioService == null) {
			return;
		}
		
		if (autoPlayTrack >= 0) {
			boolean sameTracklist = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !sameTracklist)) {
				playTrack(autoPlayTrack);
			}
			// Cleared whether or not playback started, so the intent's request runs at most once.
			autoPlayTrack = -1;
		} else if (autoPlayPending) {
			boolean sameTracklist = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !sameTracklist)) {
				playTrack(0);
			}
		} else {
			return;
		}
		autoPlayPending = false;
	}
	
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra; -1 means no autoplay request.
	 */
	private int autoPlayTrack = -1;
	private boolean autoPlayPending;

	/**
	 * Supplies the playback order given to each playlist this screen builds or installs, and the
	 * order the shuffle button reads.
	 */
	private Playlist.PlaybackOrder resolveShuffleMode() {
		// Falls back to the playlist's mode, then the audio service's mode.
		Playlist.PlaybackOrder shuffle_mode = Playlist.PlaybackOrder.SEQUENTIAL;
		if (shuffle_mode == null) {
			if (playlist != null) {
				shuffle_mode = playlist.playbackOrder;
			} else if (audioService != null) {
				shuffle_mode = audioService.getPlaybackOrder();
			} else {
				shuffle_mode = Playlist.PlaybackOrder.SEQUENTIAL;
			}
		}
		return shuffle_mode;
	}
	
	/**
	 * Uri of the stream whose metadata was last shown; restored across recreation and compared by
	 * isNewTrackUri to decide whether to fetch again.
	 */
	volatile String lastTrackUri;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private AudioCache cacheListener;

	/**
	 * View inflated for dialog 2; onPrepareDialog fills it and onSaveInstanceState reads its
	 * scroll offset.
	 */
	private View trackInfoView;
	/**
	 * True while the track-info dialog is open; saved and restored so the dialog can be refilled
	 * after recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * Text shown in the track-info dialog, written by fillTrackInfo and saved in
	 * onSaveInstanceState so a recreated dialog shows the same content.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll offset of the info dialog's ScrollView, restored by a posted scrollTo in
	 * onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * Item whose info the progress dialog is fetching; non-null means a fetch is pending, and it
	 * is parcelled into the saved state so it survives recreation.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Running info fetch, kept so cancelling dialog 3 or destroying the activity can cancel it.
	 */
	InfoTaskHandle trackInfoTask;
	/**
	 * Last error or status text placed in the title view, saved so a recreated activity shows it
	 * again.
	 */
	private String statusText;
	
	/**
	 * A null uri never counts as new, so items without a uri are not fetched as streams.
	 */
	private boolean isNewTrackUri(String uri) {
		return (uri != null && !uri.equals(this.lastTrackUri));
	}

	/**
	 * True when the track resource arrays need expanding, per Playlist.isExpandable; it decides
	 * whether the playlist comes from the manager service, and whether onStop and onRestart save
	 * and reload it.
	 */
	private boolean playlistExpandable;

	private MenuItem refreshMenuItem;
	/**
	 * Set while the framework retains this instance across a configuration change and cleared
	 * again in onPause.
	 */
	private boolean configRetained;

	/**
	 * Sets up the list, restores dialog and status state, reads the autoplay request, then either
	 * waits for a manager job already in flight, asks the manager to load, or builds the playlist
	 * directly from resources.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast28125_activity_title);

		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (dashboardIndex == -1) {
			// Resolved once per instance; the share actions use it to name the source when no
			// track text is available.
			dashboardIndex = DashboardEntries.resolve(this);
		}
		
		// True when the info dialog was open or its fetch was in progress before recreation; it is
		// combined with showingTrackInfo to pick the load age below.
		boolean trackInfoPending;
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastTrackUri = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				showStatusText(statusText);
			}
			// Restores a spin request so onCreateOptionsMenu restarts the spinner once the refresh
			// item exists.
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}
		
		// Process the calling intent.
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		
		// A manager job is still running, for example across a rotation, so no new job starts and
		// its broadcast will deliver the playlist; expandability is recomputed only on a fresh
		// start because the saved state already holds it.
		if (Podcast28125_PlaylistManager.isLoading(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast28125_track_types, R.array.Podcast28125_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Resume the spinner only when the running job is an expansion.
			if (Podcast28125_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast28125_track_types, R.array.Podcast28125_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A saved playlist older than a day is treated as stale. While track info is shown or pending, 0 accepts the
				// saved copy at any age.
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				// Build the playlist directly from the bundled resources.
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.mediaFolder = "Podcast28125/podcast_playlist_1";
				// addTracks returns the builder that the following settings must go on, hence the
				// reassignment.
				builder = builder.addTracks(this, R.array.Podcast28125_track_files, R.array.Podcast28125_track_titles, R.array.Podcast28125_track_descriptions, R.array.Podcast28125_track_types);
				builder.sortOrder = Playlist.SortOrder.MANUAL;
				builder.playbackOrder = resolveShuffleMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.detailActivityClassName = "com.ValraDex.Naghamat_islamia.Podcast28125_Episode";
				playlist = builder.build();
				// The audio service is normally not bound yet, so autoplay waits for
				// onServiceConnected.
				setupAdapter();
			}
		}
		
		// Hardware volume keys adjust the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, findViewById(R.id.contentAdLayout));
		
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}
	
	private int displayRotation = -1;
	private boolean timeBlinkVisible = false;
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, findViewById(R.id.contentAdLayout));
	}
	
	/**
	 * Keeps the text in statusText so onSaveInstanceState can carry it across recreation; the
	 * title view is looked up lazily because onStop and playTrack set the cached reference to
	 * null.
	 */
	private void showStatusText(String status_text) {
		this.statusText = status_text;
		if (titleView == null) {
			titleView = findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(status_text);
		}
	}

	/**
	 * Looks the time view up on first use and caches it; a missing view makes the call a no-op.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private static String formatTime(int millisecs) {
		return TimeFormatter.formatMillis(millisecs);
	}

	/**
	 * Fixed feature switches; of these, only the value of isCacheSyncEnabled is passed anywhere,
	 * as the argument to setActive in onServiceConnected.
	 */
	private static boolean isDebugEnabled() {
		return false;
	}

	private static boolean isNowPlayingTextShown() {
		return false;
	}

	private static boolean isAutoPlayOnLoad() {
		return false;
	}

	private static boolean isCacheSyncEnabled() {
		return true;
	}

	/** The repeat mode that setRepeatMode saved, off until one is chosen. */
	private Playlist.RepeatMode getRepeatMode() {
		// Reads the same preferences file and key that setRepeatMode writes; valueOf throws
		// IllegalArgumentException if the stored string is not a RepeatMode name.
		return Playlist.RepeatMode.valueOf(getSharedPreferences("com.ValraDex.Naghamat_islamia.SoundBoardActivity", MODE_PRIVATE)
				.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
	}

	/**
	 * False when the cache service is not bound or the name is null or empty; otherwise asks the
	 * cache service for the full path and checks the file on disk.
	 */
	private boolean cachedFileExists(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
			&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Each call cancels the earlier sync and starts a new one. The field keeps only the latest task,
	 * which is the one onStop cancels.
	 */
	private void startCacheSync() {
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true); // it would read the cache service field that onStop clears
		}
		// A fresh task is created each time because an AsyncTask instance can be executed only
		// once.
		cacheSyncTask = new CacheSyncTask();
		if (cacheSyncTask != null) {
			cacheSyncTask.execute();
		}
	}

	// Brings the given playlist in line with the one loaded in the audio service.
	private void syncWithService(Playlist newPlaylist) {
		// When the service holds a different object with the same tracks, the service's current
		// track index is carried over to the new playlist, found again by item and then by uri if
		// the service's own index no longer points at its current item. Example: service index -1
		// and its current item sits at row 6 of newPlaylist, so newPlaylist's index becomes 6. The
		// player state is then copied and the service receives the new playlist.
		if (audioService != null && newPlaylist != null) {
			Playlist activePlaylist = audioService.getPlaylist();
			if (activePlaylist != null) {
				Playlist.ensureInitialized();
				// When the service already holds this screen's playlist there is no index to carry
				// over.
				if (!activePlaylist.equals(playlist)) {
					if (!activePlaylist.isSamePlaylist(newPlaylist)) {
						// A different tracklist is playing: the service keeps its own playlist and
						// is not handed this one.
						return;
					}
					int currentIndex = activePlaylist.getCurrentIndex();
					if (currentIndex == -1 || !AudioItem.isSameItem(activePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = newPlaylist.indexOfItem(currentItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					// Guards against -1 and out-of-range values, leaving newPlaylist's own index
					// unchanged.
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			// Also reached when the service has no playlist at all, so it receives this one.
			audioService.setPlaylist(newPlaylist);
			// The same player type 2 is set with each playlist handed to the service here and sent
			// in each play intent.
			audioService.playerType = 2;
		}
	}
	
	private int noFlagsMask = ~0x20000000;
	private int noFlagsMaskAlt = ~0x20000000;
	
	/**
	 * serviceBound is true only while connected; serviceBindRequested stops onStart from binding a
	 * second time while a connection is still pending.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * On connect, either hands the service this playlist when it has none or adopts the service's
	 * playlist when the tracks match, then syncs the cache, runs any deferred autoplay and
	 * rebuilds the options menu.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
    	public final void onServiceConnected(ComponentName name, IBinder binder) {
    		// The binder exposes the service through a reference that is dereferenced here.
    		audioService = (AudioService)((AudioServiceBinder)binder).serviceRef.get();
    		serviceBound = true;
    		isDebugEnabled();
    		
    		if (playlist != null && audioService != null) {
	    		Playlist activePlaylist = audioService.getPlaylist();
	        	if (activePlaylist == null || activePlaylist.size() == 0) {
	                // The audio player has no playlist yet so load this one.
	        		audioService.setPlaylist(playlist);
	        		audioService.playerType = 2;
    				audioService.setActive(isCacheSyncEnabled());
	        	} else {
	        		// Adopt the audio player's playlist if it has the same tracks.
	        		if (playlist.isSamePlaylist(activePlaylist)) {
	        			// After adoption the screen and the service share one Playlist object, so
	        			// index changes made by the service show in the list.
	        			playlist = activePlaylist;
	        			audioService.playerType = 2;
	        			audioService.setActive(isCacheSyncEnabled());
	        			isCacheSyncEnabled();
	        			TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
	        			if (adapter != null) {
    	        			adapter.setPlaylist(activePlaylist);
	        			}
	        		}
	        	}
	        	isCacheSyncEnabled();
        		
        		// Player state is now known, so playing and streaming statuses in the cache can be
        		// reconciled.
        		startCacheSync();
        		
				// Unlike setupAdapter, this deferred autoplay starts the track without checking
				// whether the service is stopped or paused.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
    		}
    		// Makes onPrepareOptionsMenu recompute whether "go to current track" is visible.
    		supportInvalidateOptionsMenu();
    	}

		@Override
    	public final void onServiceDisconnected(ComponentName name) {
    		// Only the flag changes; the audioService field keeps its last value until onDestroy.
    		serviceBound = false;
    	}
    };
    
    private AudioService audioService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * audioCacheStarted means start and bind were requested; audioCacheBound means the connection
	 * has arrived.
	 */
	private boolean audioCacheBound;
	private boolean audioCacheStarted;
	/**
	 * On connect, selects the shared cache file before preloading this screen's own cache file,
	 * activates the player if it holds this playlist, gives the adapter the cache and starts a
	 * sync.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
    	public final void onServiceConnected(ComponentName name, IBinder binder) {
    		audioCacheService = (AudioCacheService)((AudioServiceBinder)binder).serviceRef.get();
    		audioCacheBound = true;          
    		
    		audioCacheService.switchToFile("audio_cache.dat");
    		audioCacheService.preloadFile("Podcast28125_cache.dat");
    		isCacheSyncEnabled();

    		if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
				audioService.setActive(true);
			}

			TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCache(audioCacheService);
			}
    		
    		startCacheSync();
    	}

		@Override
    	public final void onServiceDisconnected(ComponentName name) {
    		audioCacheBound = false;
    		cacheListener = null;
    		isCacheSyncEnabled();
    		TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
    		if (adapter != null) {
    			adapter.setCache(null);
    		}
    	}
    };
    
    private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private CacheSyncTask cacheSyncTask;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Last non-default toolbar swatch colour, set by onToolbarSwatchReady.
	 */
	private int toolbarColor;
	/**
	 * One Toast reused by setRepeatMode, so quick repeat changes replace its text instead of
	 * queueing several toasts.
	 */
	private Toast toast = null;
	
	/**
	 * -1 until onCreate resolves this screen's dashboard entry.
	 */
	int dashboardIndex = -1;
    
	/**
	 * Each tick flips the current-time view between visible and invisible; timeBlinkVisible holds
	 * the state the next tick applies, so starting from false the first tick hides the view.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
	        // Toggle the visibility of the current time text view.
			if (currentTimeView != null) {
				if (timeBlinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
    });
    
    /**
     * Walks the playlist in the background and brings each track's cache record in line with the
     * files on disk, the cache settings and the player, starting queued downloads when
     * auto-download is on. It returns whether any record changed, so the list is redrawn at most
     * once per run.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			boolean needNotify = false;
			// The services are read once: onStop and a disconnect null the fields on the main thread.
			AudioCacheService audioCacheService = Podcast28125.this.audioCacheService;
			AudioService audioService = Podcast28125.this.audioService;

			// Without a playlist or a bound cache service there is nothing to reconcile and the
			// result is false.
			if (playlist != null && audioCacheService != null) {
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean useQueue = CacheSettings.isAutoDownloadEnabled();
				if (audioService != null) {
					boolean sameTracklist = playlist.isSamePlaylist(audioService.getPlaylist());
					// AudioItem.empty() is used when another tracklist is playing, so no row here
					// matches the active item.
					AudioItem activeItem = sameTracklist ? audioService.getCurrentItem() : AudioItem.empty();
					int itemCount = playlist.size();
	    			
					// Cancellation is checked before each item, so cancel(true) from onStop or
					// startCacheSync stops the walk between items.
					for (int i = 0; i < itemCount && !this.isCancelled(); i++) {
						AudioItem trackItem = playlist.getItem(i);
						if (trackItem == null) {
							continue;
						}
						
						String uri = trackItem.uri;
						boolean activeItemChecked = trackItem.isSameItem(activeItem);
						if (audioCacheService.hasItem(uri)) {
							CacheItem cacheItem = audioCacheService.getCacheItem(uri);
							// A downloaded flag stays only while caching is enabled and the file
							// still exists; for example, turning caching off clears the flag on
							// every downloaded item.
							if (cacheItem.downloaded) {
								if (!(cacheEnabled && cachedFileExists(cacheItem.fileName))) {
									audioCacheService.setDownloaded(uri, false);
									needNotify = true;
								}
							} else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
								// A DOWNLOADED status without the flag is resolved by the file:
								// present sets the flag, missing resets the status to NONE, and
								// both count as a change.
								if (cacheEnabled && cachedFileExists(cacheItem.fileName)) {
									audioCacheService.setDownloaded(uri, true);
								} else {
									audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
								}
								needNotify = true;
							}

							CacheItem.Status status = cacheItem.status;
							// Queued items start downloading only when auto-download is enabled
							// and only for remote tracks that are not live streams.
							if (useQueue && status == CacheItem.Status.QUEUED) {
		        				// Start the queued download.
		        				if (trackItem.isRemote() && !trackItem.type.isLiveStream()) {
			    					audioCacheService.download(trackItem.uri, false);
		        				}
	        				} else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) 
		        				&& (!sameTracklist || !activeItemChecked)) {
		        				// Not playing according to the audio service.
		        				audioCacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
		        				needNotify = true;
		        			}
        				}

						// Copy the audio service's state of the active item into the cache service.
        				if (sameTracklist && activeItemChecked) {
        					// Only playing and paused states are copied into the cache; a stopped
        					// player leaves the status as the checks above left it.
        					if (audioService.isPlaying()) {
	        					if (audioService.isStreaming()) {
	        						audioCacheService.setItemStatus(uri, CacheItem.Status.STREAMING);
	        					} else {
	        						audioCacheService.setItemStatus(uri, CacheItem.Status.PLAYING);
	        					}
	        					needNotify = true;
        					} else if (audioService.isPaused()) {
	        					audioCacheService.setItemStatus(uri, CacheItem.Status.PAUSED);
	        					needNotify = true;
	        				}
	        			}
					}
				} else {
					// With no audio service bound only the file and flag checks run; queued
					// downloads and play statuses are left as they are.
					int itemCount = playlist.size();
					for (int i = 0; i < itemCount && !this.isCancelled(); i++) {
						
						AudioItem trackItem = playlist.getItem(i);
						if (trackItem == null) {
							continue;
						}

						String uri = trackItem.uri;
						if (audioCacheService.hasItem(uri)) {
							CacheItem cacheItem = audioCacheService.getCacheItem(uri);
							if (cacheItem.downloaded) {
								if (!(cacheEnabled && cachedFileExists(cacheItem.fileName))) {
									audioCacheService.setDownloaded(uri, false);
									needNotify = true;
								}
							} else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
								if (cacheEnabled && cachedFileExists(cacheItem.fileName)) {
									audioCacheService.setDownloaded(uri, true);
								} else {
									audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
								}
								needNotify = true;
							}
						}
					}
				}
			} else if (playlist != null) {
				AudioCacheService cacheService = audioCacheService;
			}
			
			return needNotify;
		}
		
		@Override
		protected void onPostExecute(Boolean needNotify) {
			// A cancelled run or a run with no changes leaves the list untouched.
			if (!isCancelled() && needNotify && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
    }
    
    /**
     * Copies the player position into the seek bar and time text; a position of -1 shows "0:00",
     * and the runnable reposts itself each second only while the service reports playing, so it
     * stops by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService == null) {
				return;
			}
			
			if (seekBar == null) {
				isDebugEnabled();
				return;
			}
			
			int positionMillisecs = audioService.getCurrentPosition();
			if (positionMillisecs != -1) {
				seekBar.setProgress(positionMillisecs);
				setCurrentTimeText(formatTime(positionMillisecs));
			} else {
				seekBar.setProgress(positionMillisecs);
				setCurrentTimeText("0:00");
			}
			
			if (audioService.isPlaying()) {
				// Repeat the runnable after one second.
				seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
			}
		}
    };
    
    private SeekBar seekBar;
    private TextView titleView;
    private TextView currentTimeView;
    
    /**
     * Reads the player mode, binds the audio service, starts and binds the cache service, and
     * registers the four local receivers; each step is guarded so a repeated onStart does not bind
     * or register twice, and onStop undoes all of them.
     */
    @Override
    public void onStart() {
    	super.onStart();

		playerMode = PodcastPreferences.getPlayerMode(this);

    	if (!serviceBound && !serviceBindRequested) {
    		serviceBindRequested = true;
    		
	    	Intent audioIntent = new Intent("com.ValraDex.Naghamat_islamia.audio.action.START", null, this, AudioService.class);
			audioIntent.putExtra("com.ValraDex.Naghamat_islamia.extra.PLAYER_TYPE", 2);
	    	// BIND_AUTO_CREATE creates the service if it is not running; the START action and
	    	// player-type extra go to it with the bind.
	    	bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    	}
    	
		if (!audioCacheBound && !audioCacheStarted) {
			audioCacheStarted = true;
			
			Intent cacheIntent = new Intent("com.ValraDex.Naghamat_islamia.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			// The cache service is started as well as bound, so it keeps running after onStop
			// unbinds it.
			startService(cacheIntent);
			bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_ADJUST_WITH_ACTIVITY);
		} else if (audioCacheBound && audioCacheService != null) {
			audioCacheService.switchToFile("audio_cache.dat");
			audioCacheService.preloadFile("Podcast28125_cache.dat");
		}
    	
    	// A null field means not registered; onStop sets each field to null so every start
    	// registers a fresh receiver.
    	if (audioCacheReceiver == null) {
	    	IntentFilter intentFilter = new IntentFilter("com.ValraDex.Naghamat_islamia.AudioCache.broadcast.DOWNLOADED");
	    	intentFilter.addAction("com.ValraDex.Naghamat_islamia.AudioCache.broadcast.STATUS_CHANGE");
	    	intentFilter.addAction("com.ValraDex.Naghamat_islamia.AudioCache.broadcast.ALREADY_IN_CACHE");
	    	intentFilter.addAction("com.ValraDex.Naghamat_islamia.AudioCache.broadcast.DELETED");
	    	intentFilter.addAction("com.ValraDex.Naghamat_islamia.AudioCache.broadcast.LOADED");
	    	intentFilter.addAction("com.ValraDex.Naghamat_islamia.AudioCache.broadcast.CANCELLED");
	    	intentFilter.addAction("com.ValraDex.Naghamat_islamia.AudioCache.broadcast.ERROR");
	    	intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
	    	if (audioCacheReceiver != null) {
	    		localBroadcastManager.registerReceiver(audioCacheReceiver, intentFilter);
	    	}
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
	    		localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
	    	}
		}
		
		if (setRingtoneReceiver == null) {
	    	IntentFilter intentFilter = new IntentFilter("com.ValraDex.Naghamat_islamia.SetRingtoneService.RINGTONE_SET");
	    	intentFilter.addAction("com.ValraDex.Naghamat_islamia.SetRingtoneService.ERROR");
	    	intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
	    	if (setRingtoneReceiver != null) {
	    		localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
	    	}
		}
		
		if (playlistManagerReceiver == null) {
	    	IntentFilter intentFilter = new IntentFilter("com.ValraDex.Naghamat_islamia.Podcast28125.PlaylistManager.broadcast.PLAYLIST_LOADED");
	    	intentFilter.addAction("com.ValraDex.Naghamat_islamia.Podcast28125.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	    	intentFilter.addAction("com.ValraDex.Naghamat_islamia.Podcast28125.PlaylistManager.broadcast.PLAYLIST_SAVED");
	    	intentFilter.addAction("com.ValraDex.Naghamat_islamia.Podcast28125.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	    	intentFilter.addAction("com.ValraDex.Naghamat_islamia.Podcast28125.PlaylistManager.broadcast.ERROR");
	    	intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
	    	if (playlistManagerReceiver != null) {
	    		localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
	    	}
		}
	}
    
    @Override
    public void onResume() {
    	super.onResume();
    }

    @Override
    public void onPause() {
    	// Scroll position and player state are saved whenever the screen leaves the foreground;
    	// configRetained resets because this pause is not a retained change.
    	super.onPause();
    	saveScrollPosition();
		configRetained = false;
    }

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the framework is retaining this instance across a configuration change.
		configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * On return from a stop, an expandable playlist is refreshed according to the manager's last
	 * status: EXPANDED starts a new expansion, SAVED reloads the file with the one-day limit, and
	 * other statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.reset();
			PlaylistStatus status = Podcast28125_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}
    
    /**
     * Tear-down order matters: the playlist is saved while still present, the sync task is
     * cancelled before the cache field is cleared, the cache is persisted before the cache service
     * is unbound, and receivers are unregistered so broadcasts arriving while stopped are not
     * handled.
     */
    @Override
    public void onStop() {
		super.onStop();
		
		if (playlistExpandable) {
			// Skips starting a second save while one is already running.
			if (!Podcast28125_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}
		
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		// Unbinds even when only a bind was requested, because bindService was already called for
		// that connection.
		if (serviceBound || serviceBindRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		
		TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCache(null);
		}
        
        // Runs before the unbind below sets audioCacheService to null.
        AudioCacheService.saveCache(this, audioCacheService);

		if (audioCacheBound || audioCacheStarted) {
			unbindService(cacheServiceConnection);
			audioCacheBound = false;
			audioCacheStarted = false;
			audioCacheService = null;
		}
		
		if (audioCacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cleared so lookups after a restart find the current views.
		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
    }
	
	/**
	 * True only when the service is bound and holds a playlist with the same tracks as this one.
	 */
	private boolean isPlaylistActive() {
		if (audioService != null) {
			if (playlist != null) {
				return playlist.isSamePlaylist(audioService.getPlaylist());
			}
			return false;
		}
		return false;
	}

    @Override
    protected void onUserLeaveHint() {
    }

	/**
	 * Managed dialogs: id 2 is the track-info dialog around the inflated trackInfoView, whose OK
	 * and cancel both clear showingTrackInfo so it is not reopened after recreation; id 3 is an
	 * indeterminate progress dialog whose cancel aborts the info fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int which) {
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						showingTrackInfo = false;
					}
				})
				.create();
			break;

		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialogInterface) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackItem = null;
						// Removing the dialog drops the framework's cached instance, so the next
						// showDialog(3) builds and prepares a fresh one.
						removeDialog(3);
					}
				}
			});
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

    /**
     * For id 2, fills the info dialog from the saved fields; for id 3, starts fetching info for
     * pendingTrackItem, with the result arriving in showTrackInfo.
     */
    @Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case 2:
			// Nothing is filled while the dialog is closed or before its view is inflated.
			if (!showingTrackInfo || trackInfoView == null) {
				return;
			}
			
			TextView titleView = trackInfoView.findViewById(R.id.title_text);
			if (titleView != null) {
				if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
					titleView.setText(trackInfoTitle);
				} else {
					// An empty or missing title shows a fixed "no title" text instead.
					titleView.setText(getString(R.string.track_has_no_title));
				}
			}
			
			View headingView = trackInfoView.findViewById(R.id.artist_heading);
			View lineView = trackInfoView.findViewById(R.id.artist_line);
			TextView textView = trackInfoView.findViewById(R.id.artist_text);
			// Heading, divider line and text are shown or hidden together, so an empty field
			// leaves no empty heading; the same pattern repeats for album, year, stream and
			// description.
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoArtist);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (headingView != null) {
					headingView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
			
			headingView = trackInfoView.findViewById(R.id.album_heading);
			lineView = trackInfoView.findViewById(R.id.album_line);
			textView = trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoAlbum);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (headingView != null) {
					headingView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
			
			headingView = trackInfoView.findViewById(R.id.year_heading);
			lineView = trackInfoView.findViewById(R.id.year_line);
			textView = trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoYear);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (headingView != null) {
					headingView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
			
			headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
			lineView = trackInfoView.findViewById(R.id.shoutcast_line);
			textView = trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoShoutcast);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (headingView != null) {
					headingView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
			
			headingView = trackInfoView.findViewById(R.id.description_heading);
			lineView = trackInfoView.findViewById(R.id.description_line);
			textView = trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoDescription);
					textView.setVisibility(View.VISIBLE);
					final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// Posted so the scroll runs after the text has been laid out, restoring
						// the offset saved in onSaveInstanceState.
						scrollView.post(new Runnable() {
							@Override
							public final void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (headingView != null) {
					headingView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
			break;
			
		case 3:
			// Captured in a final local because the handlers below run after the field may have
			// changed.
			final AudioItem item = pendingTrackItem;
			if (item == null) {
				if (mainHandler != null) {
					// Nothing to fetch, so the progress dialog is removed on a later turn of the
					// main loop, after the framework has finished preparing it.
					mainHandler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(3);
						}
					});
				}
				return;
			}
			
			if (item.type.isLiveStream()) {
				// A stream whose uri matches lastTrackUri is shown with an empty result, so only
				// title and description appear.
				if (isNewTrackUri(item.uri)) {
					// Fetch the stream's metadata.
					pendingTrackItem = item;

					final InfoTaskLoadHandler handler = new InfoTaskLoadHandler() {
						@Override
						public void onInfoPostExecute(AudioItem audioItem, LoadResult result) {
							showTrackInfo(item, result);
						}
					};
					MetadataFetchTask fetchTask = new MetadataFetchTask(handler);
					trackInfoTask = fetchTask;
					fetchTask.execute(new String[] { item.uri });
				} else {
					showTrackInfo(item, LoadResult.none());
				}
			} else {
				String trackFile;
				pendingTrackItem = item;
				final InfoTaskLoadHandler handler = new InfoTaskLoadHandler() {
					@Override
					public void onInfoPostExecute(AudioItem audioItem, LoadResult result) {
						showTrackInfo(item, result);
					}
				};
				// Assets are opened as a file descriptor under the playlist's media folder; for
				// example folder "Podcast28125/podcast_playlist_1" and uri "ep1.mp3" give
				// "Podcast28125/podcast_playlist_1/ep1.mp3".
				if (item.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(handler);
					trackInfoTask = assetTask;
					try {
						trackFile = item.uri;
						String mediaFolder = this.playlist.mediaFolder;
						if (mediaFolder != null && !"".equals(mediaFolder)) {
							trackFile = mediaFolder + "/" + trackFile;
						}
						
						// openFd throws IOException when the asset is missing or stored
						// compressed.
						AssetFileDescriptor afd = getAssets().openFd(trackFile);
						assetTask.execute(new AssetFileDescriptor[] { afd });
					} catch (IOException exception) {
						// On failure the fetch state is cleared and the dialog still opens with
						// only the item's own title and description.
						exception.printStackTrace();
						trackInfoTask = null;
						pendingTrackItem = null;
						if (mainHandler != null) {
							mainHandler.post(new Runnable() {
								@Override
								public final void run() {
									showTrackInfo(item, LoadResult.none());
								}
							});
						}
					}
				} else {
					// Any other track is treated as remote and its uri is handed to
					// RemoteInfoTask.
					RemoteInfoTask remoteTask = new RemoteInfoTask(handler);
					trackInfoTask = remoteTask;
					trackFile = item.uri;
					remoteTask.execute(new String[] { trackFile });
				}
			}
	        break;
		}
	}

	/**
	 * Clears the fetch state at once, then does all dialog work through the main handler because
	 * the caller may be a task callback: it removes the progress dialog, fills the fields, resets
	 * the scroll to the top and shows dialog 2, which onPrepareDialog fills.
	 */
	private void showTrackInfo(final AudioItem item, final LoadResult result) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					fillTrackInfo(item, result);
					trackInfoScrollY = 0;
					
					showingTrackInfo = true;
					showDialog(2);
					
					isNewTrackUri(item.uri);
				}
			});
		}
	}

	private void fillTrackInfo(AudioItem item, LoadResult result) {
		String shoutcast;
		// LoadResult.none() marks an empty result, which keeps only the item's title and clears
		// the stream section.
		if (result != null && result != LoadResult.none()) {
			String lineSeparator = System.getProperty("line.separator");
			// A non-empty stream title is appended after a blank line; for example title "Ep 1"
			// and stream title "Live" give "Ep 1", an empty line, then "Live".
			if (result.getStreamTitle().length() > 0) {
				trackInfoTitle = item.title
					+ lineSeparator
					+ lineSeparator
					+ result.getStreamTitle();
			} else {
				trackInfoTitle = item.title;
			}
			
			// Five lines: online or offline from a non-zero status, current and unique listeners,
			// peak, maximum and bitrate.
			shoutcast = 
				getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
				+ lineSeparator
				+ getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
				+ lineSeparator
				+ getString(R.string.metadata_peak_listeners, result.peakListeners)
				+ lineSeparator
				+ getString(R.string.metadata_max_listeners, result.maxListeners)
				+ lineSeparator
				+ getString(R.string.metadata_bitrate, result.bitrate);
		} else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		
		trackInfoShoutcast = shoutcast;
		// Artist, album and year are always emptied here, so those dialog sections are hidden.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Wraps the play intent for later delivery to AudioService; callers pass a fresh request code
	 * because PendingIntents with equal intents and equal codes would otherwise share one
	 * instance.
	 */
	static PendingIntent buildPendingPlayIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
		Intent intent = buildPlayIntent(context, playlist, trackIndex, title);
		return PendingIntent.getService(context, requestCode, intent, 0);
	}

	/**
	 * Tells AudioService which track to play, the player type, the playlist id and manager prefix,
	 * an optional title, and a nested PendingIntent that starts a load of
	 * Podcast28125_playlist.json through the manager.
	 */
	private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
		Intent intent = new Intent("com.ValraDex.Naghamat_islamia.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra("com.ValraDex.Naghamat_islamia.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("com.ValraDex.Naghamat_islamia.extra.PLAYER_TYPE", 2);
		if (playlist != null) {
			intent.putExtra("com.ValraDex.Naghamat_islamia.extra.PLAYLIST_ID", playlist.id);
		}
		intent.putExtra("com.ValraDex.Naghamat_islamia.extra.PLAYLIST_MANAGER_PREFIX", Podcast28125_PlaylistManager.getPrefix());
		if (title != null && !title.isEmpty()) {
			intent.putExtra("com.ValraDex.Naghamat_islamia.extra.TITLE", title);
		}
		Intent loadIntent = Podcast28125_PlaylistManager.buildLoadIntent(context, "Podcast28125_playlist.json");
		// A new request code per call keeps each nested load PendingIntent distinct.
		intent.putExtra("com.ValraDex.Naghamat_islamia.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodeGenerator.next(), loadIntent, 0));
		return intent;
	}

	/**
	 * Builds "title (album, artist, date) uri", including only the parts that are present, and
	 * wraps it in the "listening to" string. Example: title "Ep 1", artist "Sam", no album or
	 * date, uri "ep1.mp3" gives "Ep 1 (Sam) ep1.mp3". Without a title only the uri is used, and
	 * with neither an empty description is wrapped.
	 */
	private String describeItem(AudioItem item) {
		String trackDescription = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.date;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasAlbum || hasArtist || hasYear) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist) {
							title += ", " + artist;
						}
						if (hasYear) {
							// The stored date text is parsed by DateParser and shown as an
							// abbreviated date.
							Date date = DateParser.parse(year);
							title += ", " + DateUtils.formatDateTime(this, date.getTime(), 
								DateUtils.FORMAT_ABBREV_ALL |
								DateUtils.FORMAT_SHOW_DATE);
						}
					} else if (hasArtist) {
						title += artist;
						if (hasYear) {
							Date date = DateParser.parse(year);
							title += ", " + DateUtils.formatDateTime(this, date.getTime(), 
								DateUtils.FORMAT_ABBREV_ALL |
								DateUtils.FORMAT_SHOW_DATE);
						}
					} else {
						Date date = DateParser.parse(year);
						title += DateUtils.formatDateTime(this, date.getTime(), 
							DateUtils.FORMAT_ABBREV_ALL |
							DateUtils.FORMAT_SHOW_DATE);
					}
					title += ")";
				}

				if (title.length() > 0) {
					title = title + " ";
				}
				title += item.uri;
				trackDescription = title;
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					trackDescription = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, trackDescription);
	}
	
    
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
    	super.onSaveInstanceState(savedInstanceState);
    	
    	if (this.pendingTrackItem != null) {
    		savedInstanceState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
    	}
    	savedInstanceState.putString("LastBad7Html", lastTrackUri);
    	savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    	// The scroll offset is read from the live view only while the dialog is open; otherwise no
    	// offset is saved and onCreate restores 0.
    	if (showingTrackInfo && trackInfoView != null) {
    		View scrollView = trackInfoView.findViewById(R.id.scrollview);
    		if (scrollView != null) {
    			trackInfoScrollY = scrollView.getScrollY();
    			savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
    		}
    	}
    	
    	savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
    	savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
    	savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
    	savedInstanceState.putString("TrackInfoYear", trackInfoYear);
    	savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    	savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
    	savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
    	savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    	savedInstanceState.putString("StatusText", statusText);
    }
    
	/**
	 * Created with the activity on the main thread, so every post here runs on the UI thread.
	 */
	private final Handler mainHandler = new Handler();
	
	/**
	 * Checks in order for mounted external storage, a playlist, a valid position, a non-stream
	 * track and, for ringtones, a telephony radio, showing a toast at the first failure; otherwise
	 * SetRingtoneService copies the file in the background and reports back with a broadcast.
	 */
	private void setTrackAsSound(int itemId, int ringtoneType) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, 
				getString(R.string.unable_to_set_no_external_storage, 
				soundTypeName(ringtoneType)), 
				Toast.LENGTH_LONG
			).show();
		} else {
			if (playlist == null) {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else {
				AudioItem item;
				if (playlist.isValidIndex(itemId)) {
					item = playlist.getItem(itemId);
				} else {
					item = null;
				}
				
				if (item != null) {
					if (item.type.isLiveStream()) {
						// A live stream has no file that could be used as a system sound.
						Toast.makeText(this, 
							getString(R.string.unable_to_set_live_stream, soundTypeName(ringtoneType)), 
							Toast.LENGTH_LONG
						).show();
					} else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						// The file is copied by a background service.
				        Intent intent = new Intent(this, SetRingtoneService.class);
				        intent.putExtra("com.ValraDex.Naghamat_islamia.SetRingtoneService.AUDIO_ITEM", item);
				        intent.putExtra("com.ValraDex.Naghamat_islamia.SetRingtoneService.AUDIO_FOLDER", playlist.mediaFolder);
				        intent.putExtra("com.ValraDex.Naghamat_islamia.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
		}
	}	
    
	/**
	 * Sound code 1, 2 or 3 and the track position, kept across permission dialogs and the settings
	 * screen; -1 in either means nothing is pending.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingItemId = -1;
	
    /**
     * The sound code doubles as the permission request code, so onRequestPermissionsResult can
     * tell which sound to set. With permission already granted the sound is set at once; otherwise
     * a rationale dialog or the system request follows, and the pending fields carry the request
     * to the result callback.
     */
    private void ensureStoragePermissionThenSet(int ringtoneType, int itemId) {
    	this.pendingPermissionRequest = ringtoneType;
    	this.pendingItemId = itemId;
    	
    	if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
    		if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				showPermissionDialog(
					message,
	    			new DialogInterface.OnClickListener() {
						@Override
    					public final void onClick(DialogInterface dialog, int clickedButton) {
    						// The same listener serves both buttons, so the button argument
    						// decides between requesting and abandoning.
    						switch (clickedButton) {
    						case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionRequest = -1;
	    						pendingItemId = -1;
	    						break;

    						case DialogInterface.BUTTON_POSITIVE:
	    						ActivityCompat.requestPermissions(
	    							Podcast28125.this,
	    							new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 
	    							pendingPermissionRequest
	    						);
	    						break;

	    					default:
								pendingPermissionRequest = -1;
	    						pendingItemId = -1;
								break;
	    					}
    					}
	    			},
	    			new DialogInterface.OnCancelListener() {
						@Override
    					public final void onCancel(DialogInterface dialog) {
							pendingPermissionRequest = -1;
    						pendingItemId = -1;
    					}
	    			}
	    		);
				return;
    		}
			ActivityCompat.requestPermissions(
				this,
				new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 
				ringtoneType
			);
    	} else {
    		// Codes map to RingtoneManager types: 1 ringtone, 2 notification, 3 alarm; other codes
    		// do nothing, and the pending request is cleared either way.
    		switch (ringtoneType) {
    		case 1:
        		setTrackAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
        		break;
        		
    		case 2:
        		setTrackAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
        		break;
        		
    		case 3:
        		setTrackAsSound(itemId, RingtoneManager.TYPE_ALARM);
        		break;
    		}
    		
    		this.pendingPermissionRequest = -1;
    		this.pendingItemId = -1;
    	}
    }
    
    /**
     * Explains why modifying system settings is needed; OK opens this app's write-settings screen
     * with request code 50, and onActivityResult then continues to the storage-permission step.
     */
    private void requestWriteSettingsThenSet(int ringtoneType, int itemId) {
    	this.pendingPermissionRequest = ringtoneType;
    	this.pendingItemId = itemId;
    	
		String message = getString(R.string.write_settings_permission_request);
		showPermissionDialog(
			message,
			new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int clickedButton) {
					switch (clickedButton) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.ValraDex.Naghamat_islamia"));
						Podcast28125.this.startActivityForResult(intent, 50);
						break;
						
					case DialogInterface.BUTTON_NEGATIVE:
						pendingPermissionRequest = -1;
						pendingItemId = -1;
						break;

					default:
						pendingPermissionRequest = -1;
						pendingItemId = -1;
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					pendingPermissionRequest = -1;
					pendingItemId = -1;
				}
			}
		);
    }
    
    /**
     * Expects a RingtoneManager type, not the 1 to 3 sound code used elsewhere; any other value
     * throws IllegalArgumentException.
     */
    private String soundTypeName(int ringtoneType) {
		String trackTypeName;
    	switch (ringtoneType) {
		case RingtoneManager.TYPE_ALARM:
			trackTypeName = getString(R.string.alarm_sound);
			break;
			
		case RingtoneManager.TYPE_NOTIFICATION:
			trackTypeName = getString(R.string.notification_sound);
			break;
			
		case RingtoneManager.TYPE_RINGTONE:
			trackTypeName = getString(R.string.ringtone);
			break;
			
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
    	return trackTypeName;
    }
    
	/**
	 * Codes 1 to 3 are the sound requests made here; any other code goes to the superclass, and
	 * the pending request is cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
		case 2:
		case 3:
		    // If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				switch (requestCode) {
		    	case 1:
		    		setTrackAsSound(this.pendingItemId, RingtoneManager.TYPE_RINGTONE);
		    		break;
		    		
		    	case 2:
		    		setTrackAsSound(this.pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
		    		break;
		    		
		    	case 3:
		    		setTrackAsSound(this.pendingItemId, RingtoneManager.TYPE_ALARM);
		    		break;
		    	}
			}
			
			this.pendingPermissionRequest = -1;
    		this.pendingItemId = -1;
			break;
		
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			this.pendingPermissionRequest = -1;
			this.pendingItemId = -1;
			break;
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 50:
			// Returning from the write-settings screen.
            if (this.canWriteSettings()) {
            	// Continues only when a sound request is still pending, moving on to the
            	// storage-permission step.
            	if (this.pendingPermissionRequest != -1 && this.pendingItemId != -1) {
            		this.ensureStoragePermissionThenSet(this.pendingPermissionRequest, this.pendingItemId);
            	}
            } else {
    			this.pendingPermissionRequest = -1;
        		this.pendingItemId = -1;
            }
            break;
            
        default:
            break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
    /**
     * Before Android M no runtime grant exists for writing system settings, so it counts as
     * allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }
    
	/**
	 * Gate the context actions with group ids 1, 2 and 3, and, for shareAllowed, group 4.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	
	private boolean shareAllowed = false;
	
	/**
	 * A missing TelephonyManager counts as having a phone; PHONE_TYPE_NONE marks a device without
	 * a radio.
	 */
	private boolean hasPhoneService() {
	    TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
	    return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}
	
    private static boolean isExternalStorageMounted() {
    	String state = Environment.getExternalStorageState();
    	return (Environment.MEDIA_MOUNTED.equals(state));
    }
    
	/**
	 * Builds a track's context menu with the action as group id and the position as item id, which
	 * onContextItemSelected decodes. Without a bound cache only the header and share are offered;
	 * remote tracks without a local or cached copy get download, cancel, stream and transport
	 * entries by cache status; all other tracks get play, pause, stop, rewind and delete by player
	 * state.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist == null) {
			return;
		}
	
		if (!playlist.isValidIndex(position)) {
			return;
		}
	
		AudioItem trackItem = playlist.getItem(position);
		if (trackItem != null) {
			menu.setHeaderTitle(trackItem.title);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		
		if (audioCacheService == null) {
			// No cache options until the cache service is connected.
		} else if (trackItem != null && trackItem.isRemote() && !trackItem.isLocalFile() && !audioCacheService.isAvailable(trackItem.uri)) {
			// Remote tracks with no local or cached copy; download entries appear only when
			// enabled and the track is not already queued, downloading, downloaded or playing, and
			// "download and play" is also hidden while streaming.
			if (downloadMenuEnabled) {
				String key = trackItem.uri;
				
				CacheItem.Status status;
				boolean statusTest = true;
				if (audioCacheService != null) {
					status = audioCacheService.getItemStatus(key);
					if ((status == CacheItem.Status.QUEUED) ||
							(status == CacheItem.Status.DOWNLOADING) ||
							(status == CacheItem.Status.DOWNLOADED) ||
							(status == CacheItem.Status.PLAYING)) {
						statusTest = false;
					}
				}

				if (statusTest) {
					status = audioCacheService.getItemStatus(trackItem.uri);
					if (status != CacheItem.Status.STREAMING) {
						menu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
					}
					menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
				}
			}
			
			String key = trackItem.uri;
			// Cancel is offered only while the track is downloading.
			boolean statusTest = audioCacheService != null && audioCacheService.getItemStatus(key) == CacheItem.Status.DOWNLOADING;
			if (statusTest) {
				menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
			}
			
			key = trackItem.uri;
			// Streaming is offered unless the track is already streaming, downloading, downloaded
			// or playing.
			statusTest = true;
			if (audioCacheService != null) {
				CacheItem.Status status = audioCacheService.getItemStatus(key);
				if ((status == CacheItem.Status.STREAMING) ||
						(status == CacheItem.Status.DOWNLOADING) ||
						(status == CacheItem.Status.DOWNLOADED) ||
						(status == CacheItem.Status.PLAYING)) {
					statusTest = false;
				}
			}

			if (statusTest) {
				menu.add(14, position, Menu.NONE, R.string.audio_context_menu_stream);
			}
			
			boolean isSameTracklist = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
			// True only for the current track of a playlist the service is playing.
			boolean sameTracklistAndTrackIndex = isSameTracklist && playlist.isCurrentIndex(position);
			if (sameTracklistAndTrackIndex && 
					audioService.isPlaying()) {
				menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
			}

			boolean trackPlayingOrPaused = sameTracklistAndTrackIndex && 
				(audioService.isPlaying() ||
				 audioService.isPaused());
			if (trackPlayingOrPaused) {
				menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);

				// Rewind needs a position past zero: the player's position for the current track,
				// otherwise the position saved in the cache.
				if (audioService != null && audioService.getCurrentPosition() > 0) {
					menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
				}
			} else if (audioCacheService.getPlaybackPosition(trackItem.uri) > 0) {
				menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
			}
		} else {
			// Local or cached tracks; this branch reads the player state stored in the playlist
			// rather than asking the service.
			boolean isSameTracklist = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
			boolean sameTracklistAndTrackIndex = isSameTracklist && playlist.isCurrentIndex(position);
			AudioService.PlaybackState playerState = playlist.playerState;
			
			// Play is offered unless this exact track is playing.
			if (!sameTracklistAndTrackIndex || playerState != AudioService.PlaybackState.Playing) {
				menu.add(15, position, Menu.NONE, R.string.audio_context_menu_play);
			}
			if (sameTracklistAndTrackIndex) {
				// Pause is offered while playing or preparing, and stop in any state but Stopped.
				if (playerState == AudioService.PlaybackState.Playing || playerState == AudioService.PlaybackState.Preparing) {
					menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
				}
				if (playerState != AudioService.PlaybackState.Stopped) {
					menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
				}
				if (audioService != null && audioService.getCurrentPosition() > 0) {
					menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
				}
			} else if (audioCacheService.getPlaybackPosition(trackItem.uri) > 0) {
				menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
			}
			// Delete appears only when a cached copy exists.
			if (trackItem != null && audioCacheService.isAvailable(trackItem.uri)) {
				menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete);
			}
		}
		
		if (shareAllowed) {
			menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
		}
	}

	@Override
    public final void onTrackClick(int position) {
		if (position < 0) {
			return;
		}
		
		Intent intent = new Intent(this, Podcast28125_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", position);
		
		Podcast28125_PlaylistManager.setCurrentPlaylist(playlist);
	    AdManager.startWithInterstitial(this, new DeferredIntent(this, intent));
	}

	/**
	 * Transport buttons: play hands the service this playlist and starts at the current index;
	 * previous and next go through the service when it holds this playlist, otherwise they only
	 * move the local cursor and redraw; repeat cycles through its three modes.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		int id = v.getId();
		if (id == R.id.play) {
			if (audioService == null) {
				return;
			}
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			
	    	Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			// Index 0 is sent when there is no playlist.
			int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
	    	intent.putExtra("com.ValraDex.Naghamat_islamia.extra.TRACK_INDEX", trackIndex);
	    	intent.putExtra("com.ValraDex.Naghamat_islamia.extra.PLAYER_TYPE", 2);
	    	startService(intent);
	    	
			buildEventName();
			getActivityTitleForAnalytics();
	    	
		} else if (id == R.id.pause) {
	    	if (audioService != null) {
		    	startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
	    	}
		} else if (id == R.id.stop) {
	    	if (audioService != null) {
		    	startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
	    	}
	    } else if (id == R.id.prev) {
			if (isPlaylistActive()) {
		    	startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			
	    } else if (id == R.id.next) {
			if (isPlaylistActive()) {
		    	startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			
	    } else if (id == R.id.indicator_shuffle) {
			if (resolveShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL) {
				Playlist.PlaybackOrder shuffleMode = Playlist.PlaybackOrder.SHUFFLE;
				getString(R.string.audio_shuffle_is_on);
			} else {
				Playlist.PlaybackOrder shuffleMode = Playlist.PlaybackOrder.SEQUENTIAL;
				getString(R.string.audio_shuffle_is_off);
			}
			
	    } else if (id == R.id.indicator_repeat) {
	    	// Cycles OFF to ONE_TRACK to ALL_TRACKS to OFF, using OFF when no playlist exists.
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

	/**
	 * Applies the mode to the service and the playlist, stores it under REPEAT_MODE for
	 * getRepeatMode to restore on the next load or expansion, and shows the message when one is
	 * given.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getSharedPreferences("com.ValraDex.Naghamat_islamia.SoundBoardActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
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
	
	/**
	 * Expands the refresh item's action view when the item exists; otherwise only records the
	 * request for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            this.refreshSpinning = false;
        } else {
            // Start the progress as soon as the refresh item exists.
            this.refreshSpinning = true;
        }
	}

    /**
     * Clears the flag even when no item exists, so a later menu creation does not restart the
     * spin.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        this.refreshSpinning = false;
    }
    
	/**
	 * Returns true for handled items and otherwise defers to the superclass; the repeat items need
	 * a playlist, and an unmet "go to current track" still counts as handled after its toast.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;
		int id = item.getItemId();
		if (id == R.id.repeat_mode_off) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				consumed = true;
			}
		} else if (id == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				consumed = true;
			}
		} else if (id == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				consumed = true;
			}
		} else if (id==R.id.shuffle_mode_off) {
			Playlist.PlaybackOrder shuffleMode = Playlist.PlaybackOrder.SEQUENTIAL;
	    } else if (id==R.id.shuffle_mode_on) {
			Playlist.PlaybackOrder shuffleMode = Playlist.PlaybackOrder.SHUFFLE;
		} else if (id == R.id.stop) {
	    	if (audioService != null) {
		    	startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
	    	}
			consumed = true;
	    } else if (id==R.id.goto_current_track) {
	    	if (playlist != null && audioService != null) {
	    		boolean isSameTracklist = playlist.isSamePlaylist(audioService.getPlaylist());
	    		int currentTrackIndex = playlist.getCurrentIndex();
		    	// The detail screen opens only for the current track of a playlist the service is
		    	// playing.
		    	if (isSameTracklist && currentTrackIndex != -1) {
			    	Intent intent = new Intent(this, Podcast28125_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			    	intent.putExtra("TRACK_INDEX", currentTrackIndex);
					Podcast28125_PlaylistManager.setCurrentPlaylist(playlist);
			    	startActivity(intent);
			    	consumed = true;
		    	}
	    	}
	    	if (!consumed) {
	    		Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
	    		consumed = true;
	    	}
	    } else if (id == R.id.share) {
	    	Intent intent;
			String message = "";
			// Example: now-playing text "Ep 1" and uri "ep1.mp3" give the "listening to" text for
			// "Ep 1" followed by " ep1.mp3"; the placeholder no-track text is never quoted.
			if (audioService != null && audioService.isActive()) {
				String trackName = audioService.getNowPlayingText();
				if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
					message = getString(R.string.listening_to, trackName);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null) {
					if (message.length() > 0) {
						message += " ";
					}
					message += currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				message = describeItem(playlist.getCurrentItem());
			}
			
			// With no track text at all, the dashboard entry's name is shared instead.
			if (message.length() == 0) {
				String sourceName = DashboardEntries.getName(this, dashboardIndex);
				message = getString(R.string.listening_to, sourceName);
			}
			
	    	intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, message);
			startActivity(intent);
	    	
			consumed = true;
	    } else if (id == R.id.preferences) {
	    	Intent intent = new Intent(this, PodcastPreferences.class);
	    	startActivity(intent);
			consumed = true;
	    } else if (id == R.id.refresh) {
			// Saving first lets setupAdapter return to the same row once the expanded playlist
			// arrives.
			saveScrollPosition();
	    	expandPlaylist();
	    	
			buildEventName();
			getActivityTitleForAnalytics();
			
			consumed = true;
	    }
		return consumed || super.onOptionsItemSelected(item);
	}

    /**
     * OK and cancel share one click listener, which tells them apart by the button argument.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }
    
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    	// -1 means no swatch, so the previous colour is kept.
    	if (swatchColor != -1) {
    		this.toolbarColor = swatchColor;
		}
	}

	/**
	 * Decodes the position from the item id and the action from the group id; -1 goes to the
	 * superclass. Groups 1 to 3 set a sound, 11 and 12 download, 13 cancels, 14 and 15 play, 16 to
	 * 18 pause, stop or rewind, 19 deletes, 4 shares and 6 opens track info.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		
		switch (item.getGroupId()) {
		case 1:
			if (ringtoneAllowed) {
				if (canWriteSettings()) {
					this.ensureStoragePermissionThenSet(1, position);
				} else {
					this.requestWriteSettingsThenSet(1, position);
				}
			}
			break;
			
		case 2:
			if (notificationAllowed) {
				if (canWriteSettings()) {
					this.ensureStoragePermissionThenSet(2, position);
				} else {
					this.requestWriteSettingsThenSet(2, position);
				}
			}
			break;
			
		case 3:
			if (alarmAllowed) {
				if (canWriteSettings()) {
					this.ensureStoragePermissionThenSet(3, position);
				} else {
					this.requestWriteSettingsThenSet(3, position);
				}
			}
			break;
			
		case 11:
			if (playlist != null) {
				AudioItem trackItem = playlist.getItem(position);
				if (trackItem != null && trackItem.isRemote()) {
					if (!trackItem.type.isLiveStream()) {
			    	    // A fresh request code keeps this autoplay PendingIntent distinct from
			    	    // earlier ones.
			    	    int requestCode = RequestCodeGenerator.next();
						PendingIntent pendingIntent = buildPendingPlayIntent(this, playlist, position, trackItem.title, requestCode);
						if (pendingIntent != null) {
					    	// Without a bound cache service the download is requested through a
					    	// service intent, which also starts that service.
					    	if (audioCacheService == null) {
						    	Intent intent = new Intent("com.ValraDex.Naghamat_islamia.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
						    	intent.putExtra("com.ValraDex.Naghamat_islamia.extra.FROM_URI", trackItem.uri);
						    	intent.putExtra("com.ValraDex.Naghamat_islamia.extra.AUTOPLAY", true);
								intent.putExtra("com.ValraDex.Naghamat_islamia.extra.AUTOPLAY_INTENT", pendingIntent);
						    	startService(intent);
					    	} else {
								audioCacheService.startDownload(trackItem.uri, false, true, pendingIntent);
					    	}

							buildEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
			break;
			
		case 12:
			if (playlist != null) {
				AudioItem trackItem = playlist.getItem(position);
				if (trackItem != null && trackItem.isRemote()) {
					if (!trackItem.type.isLiveStream()) {
				    	if (audioCacheService == null) {
					    	Intent intent = new Intent("com.ValraDex.Naghamat_islamia.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
					    	intent.putExtra("com.ValraDex.Naghamat_islamia.extra.FROM_URI", trackItem.uri);
					    	intent.putExtra("com.ValraDex.Naghamat_islamia.extra.AUTOPLAY", false);
					    	startService(intent);
				    	} else {
							audioCacheService.download(trackItem.uri, false);
				    	}
					}
				}
			}
			break;
			
		case 13:
			if (playlist != null && audioCacheService != null) {
				AudioItem trackItem = playlist.getItem(position);
				if (trackItem != null) {
					audioCacheService.cancelDownload(trackItem.uri);
				}
			}
			break;
			
		case 14:
		case 15:
			playTrack(position);
			buildEventName();
			getActivityTitleForAnalytics();
			break;
			
		case 16:
			if (audioService != null && playlist != null) {
				// Pause and stop act only if the position is still the current track of the
				// playing playlist.
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = 2;
					audioService.setActive(true);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			break;
			
		case 17:
			if (audioService != null && playlist != null) {
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = 2;
					audioService.setActive(true);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			break;
			
		case 18:
			if (audioService != null && playlist != null) {
				boolean changed = false;
				// For the current track the player seeks to 0 and the saved position is reset; for
				// other tracks only the saved position is reset, which is what the rewind entry
				// checked.
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = 2;
					audioService.setActive(true);
					audioService.seekTo(0);
					if (audioCacheService != null) {
				    	audioCacheService.setPlaybackPosition(playlist.getUri(position), 0);
					}
					changed = true;
				} else if (audioCacheService != null) {
			    	audioCacheService.setPlaybackPosition(playlist.getUri(position), 0);
					changed = true;
				}
			
				if (changed) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
			
		case 19:
			if (playlist != null) {
				AudioItem trackItem = playlist.getItem(position);
				if (trackItem != null) {
					if (audioCacheService == null) {
						Intent intent = new Intent("com.ValraDex.Naghamat_islamia.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.ValraDex.Naghamat_islamia.extra.FROM_URI", trackItem.uri);
				    	startService(intent);
					} else {
						audioCacheService.deleteCachedFile(trackItem.uri);
					}
				}
			}
			break;
			
		case 4:
			if (shareAllowed) {
				Intent intent = null;
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(position);
					if (trackItem != null) {
						String message = describeItem(trackItem);
						if (message.length() == 0) {
							String sourceName = DashboardEntries.getName(this, dashboardIndex);
							message = getString(R.string.listening_to, sourceName);
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, message);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					startActivity(intent);
				}
			}
			break;
			
		case 6:
			if (playlist != null) {
				AudioItem trackItem = playlist.getItem(position);
				if (trackItem != null) {
					// Set before showDialog so onPrepareDialog finds the item to fetch.
					this.pendingTrackItem = trackItem;
			    	showDialog(3);
				}
			}
			break;
			
		default:
			return super.onContextItemSelected(item);
		}
		
		return true;
	}

	/**
	 * Sets the playlist's current index, takes the item from the adapter, hands the playlist to
	 * the service and starts playback at the position the cache saved for that uri. Example: a
	 * saved 90000 ms sends SEEK_TO 90000 and playback resumes at 1:30; 0 is sent too. If the
	 * service is not bound the same intent is used to bind it again.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		
		AudioItem item;
		TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			item = (AudioItem)adapter.getItem(position);
		} else {
			item = null;
		}
		
    	if (item != null && audioService != null) {
    		audioService.setPlaylist(playlist);
    		audioService.playerType = 2;
    		audioService.setActive(true);

    		Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
	    	intent.putExtra("com.ValraDex.Naghamat_islamia.extra.TRACK_INDEX", position);

			if (audioCacheService != null) {
				int seekTo = audioCacheService.getPlaybackPosition(item.uri);
				if (seekTo >= 0) {
					intent.putExtra("com.ValraDex.Naghamat_islamia.extra.SEEK_TO", seekTo);
				}
			}
			startService(intent);
			
	    	titleView = null;
	    	
	    	if (!serviceBound) {
				serviceBindRequested = true;
		    	bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
	    	}
    	}
	}
    
    private static String buildEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Podcast28125_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	/**
	 * Static, so one checker serves every instance of this screen.
	 */
	private static NavigationChecker navigationChecker = new AndromoActivity.NavigationChecker();

	@Override
	protected boolean isParentReachable() {
		return Podcast28125.navigationChecker.isParentReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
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
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Receives SetRingtoneService's RINGTONE_SET and ERROR broadcasts while registered between
	 * onStart and onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.ValraDex.Naghamat_islamia.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.ValraDex.Naghamat_islamia.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
	
	/**
	 * Ignores every broadcast unless the service holds this playlist; state changes redraw the
	 * rows, position changes move the seek bar and time text, and errors replace the title text.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlaylistActive()) {
				// The audio service is not playing this playlist.
				return;
			}
			
			if ("com.ValraDex.Naghamat_islamia.broadcast.STATE_CHANGED".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.ValraDex.Naghamat_islamia.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar == null) {
					isDebugEnabled();
					return;
				}
				
				// A missing position extra counts as 0.
				int seekPosition = intent.getIntExtra("com.ValraDex.Naghamat_islamia.extra.SEEK_POSITION", 0);
				
				seekBar.setProgress(seekPosition);
				setCurrentTimeText(formatTime(seekPosition));
			} else if ("com.ValraDex.Naghamat_islamia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				isNowPlayingTextShown();
			} else if ("com.ValraDex.Naghamat_islamia.broadcast.TRACK_CHANGED".equals(action)) {
				
			} else if ("com.ValraDex.Naghamat_islamia.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.ValraDex.Naghamat_islamia.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					showStatusText(errorMessage);
				}
			}
		}
	}
	
	/**
	 * Status changes redraw the rows, a deletion toasts only when the uri belongs to this
	 * playlist, a finished load of either cache file restarts the sync, and errors toast their
	 * message.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			isCacheSyncEnabled();
			String action = intent.getAction();
			if ("com.ValraDex.Naghamat_islamia.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.ValraDex.Naghamat_islamia.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.ValraDex.Naghamat_islamia.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String mediaUrl = intent.getStringExtra("com.ValraDex.Naghamat_islamia.extra.FROM_URI");
				if (mediaUrl != null && mediaUrl.length() > 0) {
		        	if (playlist != null) {
		        		playlist.indexOfUri(mediaUrl);
					}
				}
				
			} else if ("com.ValraDex.Naghamat_islamia.AudioCache.broadcast.DELETED".equals(action)) {
				String mediaUrl = intent.getStringExtra("com.ValraDex.Naghamat_islamia.extra.FROM_URI");
				if (mediaUrl != null && mediaUrl.length() > 0) {
		        	if (playlist != null) {
		        		int index = playlist.indexOfUri(mediaUrl);
		        		if (index != -1) {
							Toast.makeText(Podcast28125.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
		        		}
					}
				}
				
			} else if ("com.ValraDex.Naghamat_islamia.AudioCache.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.ValraDex.Naghamat_islamia.extra.FILENAME");
				// Only the two cache files this screen selects trigger a resync.
				if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast28125_cache.dat"))) {
					// The cache has finished loading so sync it with the playlist.
					startCacheSync();
					
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			     
			} else if ("com.ValraDex.Naghamat_islamia.AudioCache.broadcast.CANCELLED".equals(action)) {
				
			} else if ("com.ValraDex.Naghamat_islamia.AudioCache.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.ValraDex.Naghamat_islamia.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0) {
					Toast.makeText(Podcast28125.this, errorMessage, Toast.LENGTH_LONG).show();
				}
			}
		}
	}
	
	/**
	 * LOADED and EXPANDED install the manager's playlist with the stored repeat mode and the
	 * resolved order, sync it with the service and rebuild the adapter; LOADED also saves it back,
	 * NOT_LOADED falls back to expanding, and EXPANDED or an expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ValraDex.Naghamat_islamia.Podcast28125.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the field is replaced, so it compares the service with the old
				// playlist; a service without a playlist counts as the same, and then the service
				// receives the new object below.
				boolean isSameTracklist = audioService != null &&
					(audioService.getPlaylist() == null ||
					audioService.getPlaylist().isSamePlaylist(playlist));
		    	
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaybackOrder shuffleMode = resolveShuffleMode();
				Playlist loadedPlaylist = Podcast28125_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = shuffleMode;
					syncWithService(playlist);
					
		   			setupAdapter();
		   			savePlaylist();
		   			
		   			if (isSameTracklist) {
		   				audioService.setPlaylist(playlist);
		   				audioService.playerType = 2;
		   			}
		    		
					isAutoPlayOnLoad();
					isDebugEnabled();
					isCacheSyncEnabled();
		    		supportInvalidateOptionsMenu();
				}
			} else if ("com.ValraDex.Naghamat_islamia.Podcast28125.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				
				// The playlist is not loaded so go into expand mode.
				expandPlaylist();
				
			} else if ("com.ValraDex.Naghamat_islamia.Podcast28125.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isSameTracklist = audioService != null &&
					(audioService.getPlaylist() == null ||
					audioService.getPlaylist().isSamePlaylist(playlist));
		    	
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaybackOrder shuffleMode = resolveShuffleMode();
				Playlist expandedPlaylist = Podcast28125_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = shuffleMode;
					syncWithService(playlist);
					
		   			setupAdapter();
		   			
		   			if (isSameTracklist) {
		   				audioService.setPlaylist(playlist);
		   				audioService.playerType = 2;
		   			}
		   			
					isCacheSyncEnabled();
		    		supportInvalidateOptionsMenu();
				}
	    		// Runs even when no playlist was delivered, so the spinner never keeps turning.
	    		stopRefreshAnimation();
	    		
			} else if ("com.ValraDex.Naghamat_islamia.Podcast28125.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				
			} else if ("com.ValraDex.Naghamat_islamia.Podcast28125.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusText = intent.getStringExtra("com.ValraDex.Naghamat_islamia.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					// valueOf throws IllegalArgumentException for a status name that is not a
					// PlaylistStatus.
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status) {
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
						
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Cancels any in-flight info fetch and drops the pending item before the activity goes away;
	 * audioService is cleared here, not in onStop.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
    	
		this.pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * "Go to current track" is visible only when the service plays the same tracks and there is a
	 * current index; supportInvalidateOptionsMenu calls rerun this check.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
	    MenuItem gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
	    if (gotoCurrentTrackItem != null) {
	    	boolean enabled;
			if (playlist != null && audioService != null) {
	    		boolean isSameTracklist = playlist.isSamePlaylist(audioService.getPlaylist());
	    		int currentTrackIndex = playlist.getCurrentIndex();
		    	if (isSameTracklist && currentTrackIndex != -1) {
		    		enabled = true;
		    	} else {
		    		enabled = false;
		    	}
	    	} else {
	    		enabled = false;
	    	}
	    	gotoCurrentTrackItem.setVisible(enabled);
	    }
	    return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Share is removed unless shareVisible, and refresh is kept only when needRefreshAction; a
	 * spin requested earlier starts now that the item exists, and without refresh the item
	 * reference is null so later spin calls only set the flag.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        
        if (shareVisible) {
        	MenuItem shareItem = menu.findItem(R.id.share);
    		if (shareItem != null) {
    			shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    			shareItem.setIcon(R.drawable.ic_share_black_24dp);
    		}
        } else {
            menu.removeItem(R.id.share);
        }
        
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshAnimation();
            }
            
        } else {
        	refreshMenuItem = null;
            
            menu.removeItem(R.id.refresh);
        }

    	return super.onCreateOptionsMenu(inflater, menu, true);
	}

}
