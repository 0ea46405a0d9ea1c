/*
 * Runs LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread, while
 * CANCEL is acted on at once in onStartCommand() on the main thread by setting flags that the
 * worker checks. The static playlist is the hand-off between steps: a successful load or expansion
 * replaces it, a save writes it out, and an expansion needs it as its template, so setPlaylist()
 * or a load must come before EXPAND. Each outcome is stored by setStatus() before it is broadcast,
 * so a receiver that calls getStatus() sees the status that matches the broadcast.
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

/**
 * Loads, expands and saves the Podcast28127 playlist on a worker thread, one request at a time,
 * and reports each outcome through local broadcasts. The status is kept in SharedPreferences so
 * the screens can query it through the static helpers.
 */
public class Podcast28127_PlaylistManager extends IntentService {
	/** Static, so it outlives each service instance: the expand template, save source and hand-off to the screens. */
	private static Playlist playlist;

	/**
	 * Every action and broadcast name begins with this prefix, which getPrefix() exposes so
	 * receivers can build the same names.
	 */
	private static final String prefix = "com.ValraDex.Naghamat_islamia.Podcast28127.PlaylistManager.";
	private static final String PREF_NAME = "com.ValraDex.Naghamat_islamia.Podcast28127.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	private static final String ACTION_LOAD = prefix + "action.LOAD";
	private static final String ACTION_EXPAND = prefix + "action.EXPAND";
	private static final String ACTION_SAVE = prefix + "action.SAVE";
	private static final String ACTION_CANCEL = prefix + "action.CANCEL";
	private static final String ACTION_PLAYLIST_LOADED = prefix + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = prefix + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = prefix + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = prefix + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = prefix + "broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.ValraDex.Naghamat_islamia.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.ValraDex.Naghamat_islamia.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.ValraDex.Naghamat_islamia.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.ValraDex.Naghamat_islamia.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ValraDex.Naghamat_islamia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ValraDex.Naghamat_islamia.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ValraDex.Naghamat_islamia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Carries a PlaylistStatus name as a string, taken from the status field when the broadcast is
	 * built.
	 */
	private static final String EXTRA_STATUS = "com.ValraDex.Naghamat_islamia.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.ValraDex.Naghamat_islamia.PlaylistManager.extra.PLAYLIST_ID";

	/** Written on the main thread by onStartCommand() and onDestroy(), read on the worker thread. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by ACTION_CANCEL and never cleared here, so for the rest of this instance every
	 * LOAD and EXPAND reports itself cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * The most recent loader and expander, kept so that the main thread can cancel whichever one
	 * the worker is running.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Assigned in onCreate(), which runs before any intent is handled.
	 */
	private LocalBroadcastManager broadcaster;

	public Podcast28127_PlaylistManager() {
		super("Podcast28127_PlaylistManager");
	}

	/** @return a LOAD intent for the file that accepts a playlist of any age */
	static Intent getLoadIntent(final Context context, final String playlistFilename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Podcast28127_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		// A maximum age of 0 turns the age check in loadPlaylist() off, so a file of any age is
		// loaded.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public static String getPrefix() {
		return prefix;
	}

	static Playlist getPlaylist() {
		return playlist;
	}

	static void setPlaylist(final Playlist playlist) {
		Podcast28127_PlaylistManager.playlist = playlist;
	}

	static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
		final SharedPreferences pref = contextWrapper.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		// A missing preference reads as UNKNOWN.
		return PlaylistStatus.valueOf(pref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/** @return true while a load runs; an expansion counts as loading */
	static boolean isLoading(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/** @return true while a save runs; an expansion counts as saving, since it saves afterwards */
	static boolean isSaving(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/** @return the playlist if the file holds one no older than maxPlaylistAge (when above 0), else null */
	private Playlist loadPlaylist(final String playlistFilename, final long maxPlaylistAge) {
		// A new loader for each call, so a cancel arriving during this read marks this loader.
		loader = new Playlist.PlaylistLoader();
		try {
			// The age is measured from before the header is read. For example, with a one-day
			// limit (86400000 ms), a file saved two days earlier is 172800000 ms old and is marked
			// STALE, while a negative age also counts as stale whenever a limit is set.
			final long startTime = System.currentTimeMillis();
			loader.readHeader(this, playlistFilename);
			// readHeader() throws when it fails, so a cancelled read is what reaches the end with
			// the status still LOADING; onHandleIntent() then reports the cancel.
			if (!loader.isCancelled() && !loader.hasFailed()) {
				final long playlistAge = startTime - loader.timestamp;
				if (maxPlaylistAge > 0 && (playlistAge < 0 || playlistAge > maxPlaylistAge)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					final Playlist loaded = loader.load(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(loaded);
					return loaded;
				}
			} else if (loader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (final FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (final IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return null;
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		// A null intent has no action, so there is nothing to do.
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
			// One day, used only if the intent lacks the extra.
			final long maxPlaylistAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			// A missing or empty file name fails before any file is opened.
			if (playlistFilename == null || "".equals(playlistFilename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				sendErrorBroadcast(playlistFilename, null);
				return;
			}
			final Playlist loaded = loadPlaylist(playlistFilename, maxPlaylistAge);
			// The cancel checks come before the result, so a load that finished after a cancel is
			// still reported as cancelled. A cancelled expander left from an earlier request also
			// counts here.
			if (cancelled || loader.isCancelled() || expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				sendErrorBroadcast(playlistFilename, null);
			} else if (loaded != null) {
				// The field is set before the broadcast, so a receiver that calls getPlaylist()
				// gets the list it was told about.
				playlist = loaded;
				final Intent broadcastIntent = newBroadcast(ACTION_PLAYLIST_LOADED);
				broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
				broadcaster.sendBroadcast(broadcastIntent);
			} else {
				// STATUS tells why: STALE, NOT_FOUND or ERROR_LOADING.
				final Intent broadcastIntent = newBroadcast(ACTION_PLAYLIST_NOT_LOADED);
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
				broadcaster.sendBroadcast(broadcastIntent);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			// EXPANDING also makes isLoading() and isSaving() true until a later status replaces
			// it.
			setStatus(PlaylistStatus.EXPANDING);
			// One read of the shared template, so later changes to it do not affect this expansion.
			final Playlist template = playlist;
			if (template == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				sendErrorBroadcast(null, null);
				return;
			}
			final String expandedPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
			// A null file name passes this test, but savePlaylist() rejects it with ERROR_SAVING.
			final boolean saveExpandedPlaylist = !"".equals(expandedPlaylistFilename)
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			Playlist expanded = null;
			// When a cancel came first, no expander is made; the check below reads cancelled
			// first, so it does not touch the null expander.
			if (!cancelled) {
				final Resources res = getResources();
				expander = new Playlist.PlaylistExpander(template.id, template.name);
				expander.author = template.author;
				expander.link = template.link;
				expander.imageUrl = template.imageUrl;
				expander.language = template.language;
				expander.detailActivityClassName = template.activityClassName;
				// addTracks() fetches each feed over the network on this worker thread, and
				// build() returns null if any feed failed.
				expanded = expander.addTracks(res.getStringArray(intent.getIntExtra(EXTRA_FILES_RES_ID, 0)),
						res.getStringArray(intent.getIntExtra(EXTRA_TITLES_RES_ID, 0)),
						res.getStringArray(intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0)),
						res.getStringArray(intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0))).build();
			}
			// As with loading, a cancel wins over a finished expansion.
			if (cancelled || expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				sendErrorBroadcast(null, template.id);
			} else if (expanded != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(expanded);
				// The field is replaced before the broadcast, so receivers read the expanded list.
				playlist = expanded;
				final Intent broadcastIntent = newBroadcast(ACTION_PLAYLIST_EXPANDED);
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
				broadcaster.sendBroadcast(broadcastIntent);
				// The save runs after the EXPANDED broadcast, so the status then moves on to
				// SAVING and then SAVED or ERROR_SAVING.
				if (saveExpandedPlaylist) {
					savePlaylist(expanded, expandedPlaylistFilename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				sendErrorBroadcast(null, template.id);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever the static playlist holds now; a null playlist ends in ERROR_SAVING.
			savePlaylist(playlist, intent.getStringExtra(EXTRA_FILENAME));
		}
		// ACTION_CANCEL is handled in onStartCommand().
	}

	private void savePlaylist(final Playlist playlistToSave, final String playlistFilename) {
		// Each rejected argument and each failed write falls through to the ERROR_SAVING path
		// below.
		if (playlistToSave != null && playlistFilename != null && !"".equals(playlistFilename)) {
			setStatus(PlaylistStatus.SAVING);
			// The saving loader replaces the field, so onDestroy() sees SAVING and leaves it to
			// finish.
			loader = new Playlist.PlaylistLoader(playlistToSave);
			try {
				loader.save(this, playlistFilename);
				setStatus(PlaylistStatus.SAVED);
				final Intent broadcastIntent = newBroadcast(ACTION_PLAYLIST_SAVED);
				broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
				broadcaster.sendBroadcast(broadcastIntent);
				// Returns early so that a success does not fall through into the error broadcast.
				return;
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(playlistFilename, null);
	}

	/** Stores the status with commit(), so it is saved before the matching broadcast goes out. */
	private void setStatus(final PlaylistStatus status) {
		// The field is set too, because sendErrorBroadcast() and the NOT_LOADED broadcast read it
		// rather than the preferences.
		this.status = status;
		getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putString(PREF_STATUS, status.name()).commit();
	}

	private static Intent newBroadcast(final String action) {
		final Intent broadcastIntent = new Intent(action);
		// Every broadcast carries CATEGORY_DEFAULT, so a receiving filter has to list that
		// category to match.
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		return broadcastIntent;
	}

	private void sendErrorBroadcast(final String playlistFilename, final String playlistId) {
		final Intent broadcastIntent = newBroadcast(ACTION_ERROR);
		// The status last set here tells the receiver which step failed, for example
		// ERROR_EXPANDING or CANCELLED_LOADING.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (playlistFilename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Broadcasts go through LocalBroadcastManager, so they reach only receivers in this app's
		// process.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; a pending or running load or expansion is cancelled.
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
		// Cancel is handled on the main thread, since onHandleIntent() would queue it behind the running work.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// Read by onHandleIntent() on the worker thread once its current step returns.
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Stopping the service also drops any requests still queued, and onDestroy() then
			// cancels whatever is still pending or running.
			stopSelf();
		}
		// The CANCEL intent is still queued by super, and onHandleIntent() ignores it, because no
		// branch there matches ACTION_CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}
}
