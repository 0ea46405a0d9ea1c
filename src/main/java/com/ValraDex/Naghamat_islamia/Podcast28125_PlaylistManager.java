/*
 * Runs playlist work on a background worker thread. It loads a playlist file, expands the shared
 * current playlist with tracks from string-array resources, and saves playlists to a file. Results
 * go out as local broadcasts. Each status change is kept in a volatile field and also committed to
 * SharedPreferences, so the static readStatus, isLoading, isExpanding and isSaving can check
 * progress from other components. The static currentPlaylist is shared state: it is set by a
 * successful load, an expand or setCurrentPlaylist, and EXPAND and SAVE act on it, so one of those
 * must come first. Cancel intents are caught in onStartCommand, which sets flags that the worker
 * checks.
 */
package com.ValraDex.Naghamat_islamia;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast28125_PlaylistManager extends IntentService {
	/**
	 * This field is static, so it is shared with callers through getCurrentPlaylist and
	 * setCurrentPlaylist and outlives any one service instance while the process lives.
	 */
	private static Playlist currentPlaylist;
	
	/* SharedPreferences / Broadcast constants */
	private static final String prefix = "com.ValraDex.Naghamat_islamia.Podcast28125.PlaylistManager.";
	private static final String PREF_NAME = "com.ValraDex.Naghamat_islamia.Podcast28125.PlaylistManager";
	private static final String ACTION_LOAD = prefix + "action.LOAD";
	private static final String ACTION_EXPAND = prefix + "action.EXPAND";
	private static final String ACTION_SAVE = prefix + "action.SAVE";
	private static final String ACTION_CANCEL = prefix + "action.CANCEL";
	private static final String ACTION_PLAYLIST_LOADED =
			prefix + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED =
			prefix + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED =
			prefix + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED =
			prefix + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR =
			prefix + "broadcast.ERROR";
	
	/* Intent extras */
	private static final String EXTRA_FILENAME = "com.ValraDex.Naghamat_islamia.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.ValraDex.Naghamat_islamia.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID =
			"com.ValraDex.Naghamat_islamia.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
			"com.ValraDex.Naghamat_islamia.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.ValraDex.Naghamat_islamia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.ValraDex.Naghamat_islamia.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.ValraDex.Naghamat_islamia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.ValraDex.Naghamat_islamia.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.ValraDex.Naghamat_islamia.PlaylistManager.extra.PLAYLIST_ID";
	
	/* SharedPreferences keys */
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * It mirrors the persisted status, and sendErrorBroadcast and the NOT_LOADED broadcast read
	 * it. It is volatile because onDestroy reads it outside the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * This flag is set by onStartCommand on the main thread and read by the worker thread. No
	 * shown code clears it.
	 */
	private volatile boolean cancelled;
	/**
	 * The loader and expander are kept in fields so that onStartCommand and onDestroy can cancel a
	 * read or expand that is already running.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * It is assigned in onCreate, and every broadcast method depends on it.
	 */
	private LocalBroadcastManager broadcaster;
	
	/**
	 * An {@link IntentService} subclass for handling loading and expanding
	 * {@link Playlist}s in a background thread.
	 */
	public Podcast28125_PlaylistManager() {
		super("Podcast28125_PlaylistManager");
	}
	
	/** @return Intent with the requested params appended */
	static Intent buildLoadIntent(final Context context, final String playlistFilename) {
		// The explicit component sends the intent to this service, and onHandleIntent dispatches
		// on the action string.
		final Intent intent = new Intent(ACTION_LOAD, null, context, Podcast28125_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		// A maximum age of 0 turns off the staleness check in loadPlaylist, so a load started
		// through this builder never ends as STALE.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Every action constant is private and begins with this prefix, so outside code has to join it
	 * with the suffix to match the broadcasts.
	 */
	public static String getPrefix() {
		return prefix;
	}
	
	/**
	 * Long-running method to load a playlist. We can't run this method in the
	 * main thread or else the Activity UI would be blocked.
	 * 
	 * @param playlistFilename
	 *            Filename
	 * @param maxPlaylistAge
	 *            If greater than 0, the maximum age in ms for the loaded
	 *            playlist to be declared "fresh"
	 * @return The {@link Playlist}, or null if unable to load
	 */
	private Playlist loadPlaylist(final String playlistFilename, final long maxPlaylistAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				final long startTime = System.currentTimeMillis();
				loader.readHeader(this, playlistFilename);
				// If the header read was cancelled, the status stays LOADING and null is returned; if
				// it failed, the status is ERROR_LOADING.
				final boolean interrupted = loader.isCancelled() || loader.hasFailed();
				if (!interrupted) {
					// For example, with startTime 100,000,000 and timestamp 99,000,000 the age is
					// 1,000,000 ms, which is fresh under a one-day limit of 86,400,000. A
					// timestamp later than startTime gives a negative age, which counts as STALE
					// whenever a limit is set.
					final long playlistAge = startTime - loader.timestamp;
					// Don't load playlist if too old
					if (maxPlaylistAge > 0 && (playlistAge < 0 || playlistAge > maxPlaylistAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// FRESH is set here even if a cancel arrives later. onHandleIntent checks
						// for cancellation afterwards and overwrites the status with
						// CANCELLED_LOADING.
						playlist = loader.load(this);
						setStatus(PlaylistStatus.FRESH);

						// AudioService gets the playlist before onHandleIntent stores it in
						// currentPlaylist and broadcasts.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException e) {
				// This catch must come before the IOException catch because FileNotFoundException
				// is a subclass of IOException, and only here is a missing file reported as
				// NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * This returns the last status committed by any service instance, or UNKNOWN if none was ever
	 * written.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences pref =
				contextWrapper.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (pref != null && pref.contains(PREF_STATUS)) {
			// The stored string always comes from name() in persistStatus, so valueOf turns it
			// back into the same constant.
			status = PlaylistStatus.valueOf(pref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Handles the load, expand and save actions on the service's worker thread
	 * and reports the outcome through local broadcasts.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is committed before the read starts, so isLoading elsewhere returns true
				// for the whole load.
				setStatus(PlaylistStatus.LOADING);
				final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// One day is used only if the intent lacks the extra.
				final long maxPlaylistAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (playlistFilename != null && !"".equals(playlistFilename)) {
					final Playlist playlist = loadPlaylist(playlistFilename, maxPlaylistAge);
					// Cancellation is checked only after loadPlaylist returns. A cancel from the
					// flag, the loader or the expander replaces whatever status the load set.
					if (cancelled || loader != null && loader.isCancelled()
							|| expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(playlistFilename, null);
					} else {
						if (playlist != null) {
							// Send intent to notify that playlist file was
							// loaded successfully
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced only on a successful, uncancelled load,
							// which gives later EXPAND and SAVE intents their input.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						} else {
							// Send intent to notify playlist file was not
							// loaded
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status loadPlaylist() left behind: STALE, NOT_FOUND,
							// ERROR_LOADING, or LOADING after a cancelled header read.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(playlistFilename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The static field is copied into a local, so a setCurrentPlaylist call during the
				// expand does not change which playlist gets expanded.
				final Playlist playlistToExpand = currentPlaylist;
				if (playlistToExpand != null) {
					final String playlistId = playlistToExpand.id;
					Playlist expandedPlaylist = null;
					// Each of the four ids has to name a string-array resource, because the
					// default of 0 names none.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String expandedPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A save needs the flag set and a filename that is not empty. A missing
					// filename still passes this test, and savePlaylist then reports ERROR_SAVING.
					final boolean saveExpandedPlaylist = !"".equals(expandedPlaylistFilename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// A cancel received before the expansion starts ends this intent at once,
					// before any resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlistToExpand.id);
						return;

					} else {
						if (playlistToExpand != null) {
							final Resources res = getResources();
							if (res != null) {
								// The new expander takes its id, name and the metadata copied
								// below from the playlist being expanded.
								expander = new Playlist.PlaylistExpander(
										playlistToExpand.id, playlistToExpand.name);
								if (expander != null) {
									final String[] files = res.getStringArray(filesResId);
									final String[] titles = res.getStringArray(titlesResId);
									final String[] descriptions =
											res.getStringArray(descriptionsResId);
									final String[] types = res.getStringArray(trackTypesResId);
									expander.author = playlistToExpand.author;
									expander.link = playlistToExpand.link;
									expander.imageUrl = playlistToExpand.imageUrl;
									expander.language = playlistToExpand.language;
									expander.detailActivityClassName = playlistToExpand.activityClassName;
									expandedPlaylist = expander.addTracks(files,
											titles, descriptions, types).build();
								}
							}
						}
					}
					// An expander cancelled during addTracks or build reports CANCELLED_EXPANDING,
					// even if a playlist was built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					} else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is notified before currentPlaylist is replaced and
							// before receivers hear of the expansion.
							AudioService.onPlaylistExpanded(expandedPlaylist);
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcaster.sendBroadcast(broadcastIntent);
							// The save happens after the EXPANDED broadcast, so receivers see
							// EXPANDED first and then SAVED or an error.
							if (saveExpandedPlaylist) {
								savePlaylist(expandedPlaylist, expandedPlaylistFilename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							sendErrorBroadcast(null, playlistId);
						}
					}
				} else {
					// With no current playlist there is nothing to identify, so the error
					// broadcast carries neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null currentPlaylist or filename makes savePlaylist report ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand()
			}
		}
	}
	
	/**
	 * The playlist is wrapped in a new loader and written to the file; success gives SAVED and a
	 * SAVED broadcast. A null playlist, an empty or null filename, or an IOException gives
	 * ERROR_SAVING and an error broadcast. The loader is stored in the field, and onDestroy leaves
	 * it alone while the status is SAVING.
	 */
	private void savePlaylist(final Playlist playlistToSave, final String playlistFilename) {
		boolean playlistSaved = false;
		if (playlistToSave != null && playlistFilename != null && !"".equals(playlistFilename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlistToSave);
			if (loader != null) {
				try {
					loader.save(this, playlistFilename);
					playlistSaved = true;
					setStatus(PlaylistStatus.SAVED);
					sendSavedBroadcast(playlistFilename);
				} catch (final IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (!playlistSaved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(playlistFilename, null);
		}
	}
	
	/**
	 * Every status change passes through here, so the field that broadcasts read and the persisted
	 * value that readStatus reads stay the same.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		persistStatus(PREF_STATUS, status);
	}
	
	private void sendSavedBroadcast(final String playlistFilename) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
		broadcaster.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Save object to SharedPreferences
	 *
	 * @param key SharedPreferences key
	 * @param value Preferred value
	 */
	private void persistStatus(final String key, final PlaylistStatus value) {
		final SharedPreferences pref = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (pref != null) {
			final SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously on the calling worker thread, so the new status is
				// stored before the broadcast that follows it.
				editor.commit();
			}
		}
	}
	
	/**
	 * The status extra is read from the field, so each caller calls setStatus first. A null
	 * filename or id is left out of the intent.
	 */
	private void sendErrorBroadcast(final String playlistFilename, final String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (playlistFilename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}
	
	/** @return The current playlist */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Other code can use this to supply the playlist that the next EXPAND or SAVE intent works on.
	 */
	static void setCurrentPlaylist(final Playlist currentPlaylist) {
		Podcast28125_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	/** @return true if playlist expand process is running */
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	/** @return true if playlist load process is running */
	static boolean isLoading(final ContextWrapper contextWrapper) {
		// EXPANDING also counts as loading here.
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/** @return true if playlist save process is running */
	static boolean isSaving(final ContextWrapper contextWrapper) {
		// EXPANDING also counts as saving here.
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader that is pending or running is cancelled by setting its state directly, but not
		// while saving, so a save in progress is not stopped.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so the flags reach
		// an expand or load that is already running. The CANCEL intent is still queued by super
		// and reaches the empty branch in onHandleIntent.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
