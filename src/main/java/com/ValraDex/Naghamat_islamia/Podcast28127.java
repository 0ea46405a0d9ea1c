/*
 * Shows a podcast's track list and drives playback, downloads, track-info dialogs and ringtone
 * setting by talking to bound services. The playlist comes straight from resource arrays or, when
 * expandable, from Podcast28127_PlaylistManager through load, expand and save intents whose
 * results arrive as local broadcasts. onStart binds AudioService and AudioCacheService and
 * registers four receivers, and onStop saves, unbinds and unregisters them. The service
 * connections and the playlist receiver all lead to setupAdapter and startCacheSync, which keep
 * the RecyclerView, the service's playlist and the cache status records in agreement. Pending
 * permission, auto-play and track-info state lives in fields so that callbacks arriving later can
 * resume each flow.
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
import java.util.Date;

/**
 * Implements the adapter's click and context callbacks itself, so TrackListAdapter is built with
 * this activity passed as all three listeners. In context menus the track index doubles as the
 * menu item id.
 */
public class Podcast28127 extends AndromoActivity implements View.OnClickListener,
		TrackListAdapter.TrackClickListener, TrackListAdapter.TrackContextListener {

	/**
	 * This screen's entry on the dashboard, with -1 meaning not fetched yet. onCreate asks
	 * DashboardEntries for it once, and it is handed to DashboardEntries.getName for share text.
	 */
	int dashboardIndex = -1;
	/**
	 * Static flag that gates the download and download-and-play entries of the track context menu.
	 * With its default false those entries are left out.
	 */
	private static boolean showDownloadOptions;

	/**
	 * One checker shared by all instances. isParentReachable asks it whether the parent screen is
	 * reachable with the material style.
	 */
	private static AndromoActivity.NavigationChecker navigationChecker;

	static {
		navigationChecker = new AndromoActivity.NavigationChecker();
	}

	/**
	 * Last text put into the track title view. It is saved under StatusText so that a recreated
	 * activity shows the same message again.
	 */
	private String statusText;
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver cacheServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioService audioService;
	private AudioCacheService cacheService;
	/**
	 * Running reconciliation pass over the cache records. onStop cancels and clears it so that it
	 * cannot redraw a stopped screen.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Bound turns true only in onServiceConnected, while requested turns true as soon as
	 * bindService is called. This stops onStart from binding twice while a connection is still
	 * pending. Both are reset together on unbind.
	 */
	private boolean cacheServiceBound;
	private boolean cacheBindRequested;
	private View trackInfoView;
	/**
	 * Content of the track-info dialog (id 2). These fields are filled before showDialog(2), read
	 * in onPrepareDialog and all saved in onSaveInstanceState, so a recreated dialog keeps its
	 * text and scroll offset.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info lookup is running while the progress dialog (id 3) is shown.
	 * onPrepareDialog(3) reads it, and it is parcelled so that a recreated activity can restart
	 * the lookup.
	 */
	AudioItem pendingItem;
	/**
	 * Handle on the running info lookup, kept so that the progress dialog's cancel and onDestroy
	 * can stop it.
	 */
	InfoTaskHandle infoTask;
	/**
	 * Uri of the last live stream whose status lookup returned nothing. hasNewHtml compares
	 * against it so the same stream is not queried again, and it is saved under LastBad7Html.
	 */
	volatile String lastHtml;
	/**
	 * True when the resource arrays describe a playlist the manager must expand. It turns on the
	 * load, save and re-expand steps in onCreate, onStop and onRestart, and keeps the refresh
	 * action in the menu.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, the first track starts as soon as both the list and the audio service are
	 * available. setupAdapter or the audio connection consumes it after one attempt.
	 */
	private boolean autoPlayFirst;
	/**
	 * Permission group (1 ringtone, 2 notification, 3 alarm) and track index, kept across the
	 * asynchronous permission and settings flows. A value of -1 in either means nothing is
	 * pending.
	 */
	private int pendingPermissionGroup = -1;
	private int pendingItemIndex = -1;
	private int initialRotation = -1;
	/**
	 * Set when the framework retains state for a configuration change, and cleared again in
	 * onPause.
	 */
	private boolean retainedForConfigChange;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	private int toolbarColor;
	/**
	 * Set when progress should start but the refresh menu item does not exist yet.
	 * onCreateOptionsMenu consumes it, and it survives recreation through the saved bundle.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the refresh action stays in the options menu; it is set only for an expandable
	 * playlist.
	 */
	private boolean needRefreshAction;
	/**
	 * Re-read from PodcastPreferences in every onStart.
	 */
	private PlayerMode playbackMode = PlayerMode.STREAM;
	/**
	 * True while the track-info dialog is meant to be on screen. The dialog's button and cancel
	 * listeners clear it.
	 */
	boolean showingTrackInfo;
	/**
	 * One reused Toast, so repeated repeat-mode changes replace the message instead of stacking
	 * new toasts.
	 */
	private Toast toast = null;
	private int pendingSeekPosition = -536870913;
	private int lastSeekPosition = -536870913;
	private boolean audioServiceBound = false;
	private boolean audioBindRequested = false;
	private boolean canSetRingtone = false;
	private boolean canSetNotification = false;
	private boolean canSetAlarm = false;
	private boolean shareEnabled = false;
	private boolean showShareAction = false;

	private Playlist playlist;

	/**
	 * Wraps the play intent in a service PendingIntent. Callers pass a fresh reqCode because
	 * PendingIntents whose intents compare equal and share a request code are reused by the
	 * system. Download-and-play hands it to the cache service.
	 */
	static PendingIntent buildServicePendingIntent(Context context,
			Playlist playlist, int trackIndex, String title, int reqCode) {
		return PendingIntent
				.getService(context, reqCode, buildPlayIntent(context,
						playlist, trackIndex, title), 0);
	}

	/**
	 * Builds an explicit PLAY intent for AudioService carrying the track index, player type 2, the
	 * playlist id, the manager prefix and an optional title. It also embeds a PendingIntent for
	 * the manager's load of Podcast28127_playlist.json, which gives the receiver of the intent a
	 * way to load the list on its own.
	 */
	private static Intent buildPlayIntent(Context app, Playlist playlist,
			int trackIndex, String title) {
		Intent intent = new Intent("com.ValraDex.Naghamat_islamia.audio.action.PLAY", null, app,
				AudioService.class);
		intent.putExtra("com.ValraDex.Naghamat_islamia.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("com.ValraDex.Naghamat_islamia.extra.PLAYER_TYPE", 2);
		if (playlist != null)
			intent.putExtra("com.ValraDex.Naghamat_islamia.extra.PLAYLIST_ID", playlist.id);
		intent.putExtra("com.ValraDex.Naghamat_islamia.extra.PLAYLIST_MANAGER_PREFIX",
				Podcast28127_PlaylistManager.getPrefix());
		// An empty title is left out rather than sent as an empty extra.
		if (title != null && !title.isEmpty())
			intent.putExtra("com.ValraDex.Naghamat_islamia.extra.TITLE", title);
		Intent trackLoadIntent = Podcast28127_PlaylistManager.getLoadIntent(app,
				"Podcast28127_playlist.json");
		PendingIntent pending = PendingIntent.getService(app,
				RequestCodeGenerator.next(), trackLoadIntent, 0);
		intent.putExtra("com.ValraDex.Naghamat_islamia.extra.PLAYLIST_LOAD_INTENT", pending);
		return intent;
	}

	/**
	 * Builds share text from the title, an optional bracketed artist, album and year part, and the
	 * track uri, all wrapped in listening_to. Example: title Ep1, artist A, album B and no year
	 * give "Ep1 (A, B)", a space, then the uri. With no title, only the uri is used. A null track
	 * passes an empty text into the format.
	 */
	private String buildNowPlayingText(AudioItem track) {
		String text = "";
		if (track != null) {
			String title = track.title;
			if (title != null && title.length() > 0) {
				String artist = track.artist;
				boolean hasArtist = artist != null && artist.length() > 0;
				String album = track.album;
				boolean hasAlbum = album != null && album.length() > 0;
				String year = track.date;
				boolean hasYear = year != null && year.length() > 0;
				// The bracketed part is added only when at least one of artist, album or year is
				// present. Each branch puts a comma only between parts that actually exist.
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum)
							title += ", " + album;
						if (hasYear) {
							// The year string is parsed to a date and shown as an abbreviated
							// localised date rather than as the raw text.
							Date yearDate = DateParser.parse(year);
							title += ", "
									+ DateUtils
											.formatDateTime(
													this,
													yearDate.getTime(),
													DateUtils.FORMAT_ABBREV_ALL
															| DateUtils.FORMAT_SHOW_DATE);
						}
					} else if (hasAlbum) {
						title += album;
						if (hasYear) {
							Date yearDate = DateParser.parse(year);
							title += ", "
									+ DateUtils
											.formatDateTime(
													this,
													yearDate.getTime(),
													DateUtils.FORMAT_ABBREV_ALL
															| DateUtils.FORMAT_SHOW_DATE);
						}
					} else if (hasYear) {
						Date yearDate = DateParser.parse(year);
						title += DateUtils
								.formatDateTime(
										this,
										yearDate.getTime(),
										DateUtils.FORMAT_ABBREV_ALL
												| DateUtils.FORMAT_SHOW_DATE);
					}
					title += ")";
				}
				// Separates the title block from the uri appended after it.
				if (title.length() > 0)
					title += " ";
				text = title + track.uri;
			} else {
				String uri = track.uri;
				if (uri != null && uri.length() > 0)
					text = track.uri;
			}
		}
		return getString(com.ValraDex.Naghamat_islamia.R.string.listening_to,
				new Object[] { text });
	}

	/**
	 * Runs the set-as-sound flow behind the WRITE_EXTERNAL_STORAGE runtime permission. The group
	 * and index are stored first so that the asynchronous result handlers know what to finish. The
	 * permission request uses the group itself as its request code, which
	 * onRequestPermissionsResult maps back to a sound type.
	 */
	private void setSoundWithPermission(int permissionGroup,
			int itemIndex) {
		pendingPermissionGroup = permissionGroup;
		pendingItemIndex = itemIndex;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When a rationale is due, an explanation dialog comes first and only its positive
			// button leads to the request. Every other outcome, including cancel, clears the
			// pending pair.
			if (ActivityCompat
					.shouldShowRequestPermissionRationale(
							this,
							Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(
						getString(com.ValraDex.Naghamat_islamia.R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
								case DialogInterface.BUTTON_NEGATIVE:
									pendingPermissionGroup = -1;
									pendingItemIndex = -1;
									break;
								case DialogInterface.BUTTON_POSITIVE:
									// Uses the stored field rather than the parameter, so the
									// request code is whichever group was pending when the dialog
									// was answered.
									ActivityCompat
											.requestPermissions(
													Podcast28127.this,
													new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
													pendingPermissionGroup);
									break;
								default:
									pendingPermissionGroup = -1;
									pendingItemIndex = -1;
									break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionGroup = -1;
								pendingItemIndex = -1;
							}
						});
			} else
				ActivityCompat
						.requestPermissions(
								this,
								new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
								permissionGroup);
		} else {
			// Permission already granted: groups 1, 2 and 3 map to TYPE_RINGTONE,
			// TYPE_NOTIFICATION and TYPE_ALARM. For example, group 3 becomes type 4 and setAsSound
			// runs at once. Any other group does nothing.
			switch (permissionGroup) {
			case 1:
				setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			// Cleared right away, since no asynchronous step is waiting on the pair.
			pendingPermissionGroup = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMillis as
	 * its age limit. Callers pass 0 when onCreate restores a dialog and one day (DAY_IN_MILLIS)
	 * otherwise. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast.
	 */
	private void requestPlaylistLoad(long maxAgeMillis) {
		Intent loadIntent = new Intent(
				"com.ValraDex.Naghamat_islamia.Podcast28127.PlaylistManager.action.LOAD", null, this,
				Podcast28127_PlaylistManager.class);
		loadIntent
				.putExtra(
						"com.ValraDex.Naghamat_islamia.PlaylistManager.extra.FILENAME",
						"Podcast28127_playlist.json");
		loadIntent.putExtra("com.ValraDex.Naghamat_islamia.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(loadIntent);
	}

	/**
	 * Finishes a live-stream info lookup. It clears the in-flight markers at once, then on the
	 * handler removes the progress dialog, fills the info fields and opens dialog 2. With no
	 * result only the title and description show; otherwise the current song follows after a blank
	 * line, and status, listeners and bitrate fill the stream section.
	 */
	void showTrackInfo(final AudioItem item, final LoadResult info) {
		infoTask = null;
		pendingItem = null;
		if (handler != null)
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					String shoutcastText = "";
					String statusNewline = System.getProperty("line.separator");
					// LoadResult.none() is compared by reference, so the instance it returns is
					// what marks an empty result.
					if (info == null || info == LoadResult.none()) {
						trackInfoTitle = item.title;
					} else {
						String titleText = info.getStreamTitle();
						if (titleText.length() > 0) {
							trackInfoTitle = item.title + statusNewline
									+ statusNewline + info.getStreamTitle();
						} else
							trackInfoTitle = item.title;
						shoutcastText += getString(info.status == 0 ? com.ValraDex.Naghamat_islamia.R.string.metadata_status_offline
								: com.ValraDex.Naghamat_islamia.R.string.metadata_status_online)
								+ statusNewline;
						shoutcastText += getString(
								com.ValraDex.Naghamat_islamia.R.string.metadata_current_listeners, new Object[] {
										info.currentListeners, info.uniqueListeners })
								+ statusNewline;
						shoutcastText += getString(
								com.ValraDex.Naghamat_islamia.R.string.metadata_peak_listeners,
								new Object[] { info.peakListeners }) + statusNewline;
						shoutcastText += getString(
								com.ValraDex.Naghamat_islamia.R.string.metadata_max_listeners,
								new Object[] { info.maxListeners }) + statusNewline;
						shoutcastText += getString(
								com.ValraDex.Naghamat_islamia.R.string.metadata_bitrate,
								new Object[] { info.bitrate });
					}
					trackInfoShoutcast = shoutcastText;
					// Artist, album and year are blanked so that a previous track's values do not
					// appear in this dialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					hasNewHtml(item.uri);
				}
			});
	}

	/** Forgets the finished track-info lookup. */
	void resetTrackInfo() {
		infoTask = null;
		pendingItem = null;
	}

	/** The dialog's views are filled by onPrepareDialog; a new track starts at the top. */
	void bindTrackInfo() {
		trackInfoScrollY = 0;
	}

	/** Drops the last track's dialog, so showDialog builds it anew for this track. */
	void prepareTrackInfoDialog() {
		removeDialog(2);
	}

	/**
	 * Applies a repeat mode to the bound service and this playlist, then stores the enum name
	 * under REPEAT_MODE in the SoundBoardActivity preferences with a synchronous commit. A null or
	 * empty message skips the toast: menu choices pass null, while the repeat indicator passes a
	 * message.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		SharedPreferences prefs = getSharedPreferences(
				"com.ValraDex.Naghamat_islamia.SoundBoardActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0)
			if (toastMessage != null && toastMessage.length() > 0) {
				// The toast is created lazily once and reused, so rapid taps update a single
				// toast.
				if (toast == null)
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				if (toast != null) {
					toast.setText(toastMessage);
					toast.show();
				}
			}
	}

	/**
	 * The switch on which inside okListener is what separates accept from refuse. Callers treat
	 * every value except BUTTON_POSITIVE as a refusal and clear their pending state.
	 */
	private void showPermissionDialog(String message,
			DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener)
				.setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Reports whether the cache service maps the file name to a path that exists on disk. It
	 * returns false when the service is not bound or the name is null or empty.
	 */
	private boolean isFileCached(String file) {
		boolean cached = false;
		if (cacheService != null && file != null && file.length() > 0) {
			String fullPath = cacheService.getFilePath(file);
			File f = new File(fullPath);
			if (f.exists())
				cached = true;
		}
		return cached;
	}

	/**
	 * True for a non-null uri other than the one remembered in lastHtml. Example: after a lookup
	 * for uri U returns nothing, lastHtml is U, so asking again for U skips the network task and
	 * shows basic info.
	 */
	private boolean hasNewHtml(String uri) {
		return uri != null && !uri.equals(lastHtml);
	}

	/**
	 * Used when the app cannot modify system settings. It stores the pending pair, explains the
	 * need, and on acceptance opens this package's write-settings screen with request code 50.
	 * onActivityResult then rechecks canWriteSettings and resumes setSoundWithPermission with the
	 * stored pair.
	 */
	private void showWriteSettingsRationale(int permissionGroup,
			int itemIndex) {
		pendingPermissionGroup = permissionGroup;
		pendingItemIndex = itemIndex;
		showPermissionDialog(
				getString(com.ValraDex.Naghamat_islamia.R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_NEGATIVE:
							pendingPermissionGroup = -1;
							pendingItemIndex = -1;
							break;
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(
									Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.ValraDex.Naghamat_islamia"));
							startActivityForResult(intent,
									WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
							break;
						default:
							pendingPermissionGroup = -1;
							pendingItemIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionGroup = -1;
						pendingItemIndex = -1;
					}
				});
	}

	/**
	 * Matched in onActivityResult. It must stay distinct from the permission request codes 1 to 3
	 * used by setSoundWithPermission.
	 */
	private static final int WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;

	/**
	 * Hands a freshly loaded playlist to the audio service while keeping the playback position. If
	 * the service holds another object for the same list, the current index is carried over: the
	 * service's own index if it still names the playing item, else the playing item looked up by
	 * object and then by uri. The service's state is copied in before setPlaylist.
	 */
	private void applyPlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.ensureInitialized();
				if (!serviceList.equals(this.playlist)) {
					// A list with a different identity returns here, so the service keeps playing
					// its unrelated playlist instead of having it replaced.
					if (!serviceList.isSamePlaylist(newPlaylist))
						return;
					int index = serviceList.getCurrentIndex();
					// An index of -1, or one that no longer names what is playing, is recomputed
					// from the current item. Example: service index 3 while the playing item now
					// sits at position 5 of the new list gives index 5.
					if (index == -1
							|| !AudioItem.isSameItem(serviceList.getItem(index),
									audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOfItem(current);
							if (index == -1)
								index = newPlaylist.indexOfUri(current.uri);
						} else {
							index = -1;
						}
					}
					// An index of -1 or out of range leaves the new list's current index
					// unchanged.
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Updates the track title view, looking it up lazily because playTrack and onStop reset the
	 * cached reference.
	 */
	private void setStatusText(String text) {
		statusText = text;
		if (trackTitleView == null)
			trackTitleView = findViewById(com.ValraDex.Naghamat_islamia.R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

	/**
	 * Starts playback of a row. It moves this playlist's current index, installs the list in the
	 * service and sends a PLAY intent with the index. A cached saved position of 0 or more goes
	 * along as SEEK_TO so playback resumes there. The service is started before binding, so it
	 * stays started after unbind. The bind happens only when no connection exists yet.
	 */
	private void playTrack(int index) {
		if (playlist != null)
			playlist.setCurrentIndex(index);
		TrackListAdapter adapter = (TrackListAdapter) recyclerView
				.getAdapter();
		AudioItem item = null;
		// Nothing happens when the adapter or the service is missing, so the service must already
		// be bound for a row to play.
		if (adapter != null)
			item = (AudioItem) adapter.getItem(index);
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
			Intent intent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			intent.putExtra("com.ValraDex.Naghamat_islamia.extra.TRACK_INDEX", index);
			if (cacheService != null) {
				int pos = cacheService.getPlaybackPosition(item.uri);
				if (pos >= 0)
					intent.putExtra("com.ValraDex.Naghamat_islamia.extra.SEEK_TO",
							pos);
			}
			startService(intent);
			trackTitleView = null;
			if (!audioServiceBound) {
				audioBindRequested = true;
				bindService(intent, audioConnection,
						Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Checks, in order: mounted external storage, a loaded playlist, a valid index, that the item
	 * is not a live stream, and that a ringtone is set only on a phone. Each failure shows its own
	 * toast. On success SetRingtoneService receives the item, the playlist's audio folder and the
	 * sound type.
	 */
	private void setAsSound(int index, int type) {
		if (isExternalStorageMounted())
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index))
					item = playlist.getItem(index);
				if (item != null) {
					if (item.type.isLiveStream()) {
						String description = soundTypeName(type);
						Toast.makeText(this,
										getString(com.ValraDex.Naghamat_islamia.R.string.unable_to_set_live_stream,
												description),
										Toast.LENGTH_LONG).show();
					} else if (!hasTelephony()
							&& type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(
								this,
								com.ValraDex.Naghamat_islamia.R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this,
								SetRingtoneService.class);
						intent.putExtra(
								"com.ValraDex.Naghamat_islamia.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra(
								"com.ValraDex.Naghamat_islamia.SetRingtoneService.AUDIO_FOLDER",
								playlist.mediaFolder);
						intent.putExtra(
								"com.ValraDex.Naghamat_islamia.SetRingtoneService.RINGTONE_TYPE",
								type);
						startService(intent);
					}
				} else {
					Toast.makeText(
							this,
							com.ValraDex.Naghamat_islamia.R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this,
						com.ValraDex.Naghamat_islamia.R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		else {
			String description = soundTypeName(type);
			Toast.makeText(
					this,
					getString(com.ValraDex.Naghamat_islamia.R.string.unable_to_set_no_external_storage,
							description), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps a RingtoneManager type to its label. Cases 1, 2 and 4 are TYPE_RINGTONE,
	 * TYPE_NOTIFICATION and TYPE_ALARM, and any other value throws IllegalArgumentException.
	 */
	private String soundTypeName(int type) {
		int id;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			id = com.ValraDex.Naghamat_islamia.R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			id = com.ValraDex.Naghamat_islamia.R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			id = com.ValraDex.Naghamat_islamia.R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(id);
	}

	/**
	 * Yields podcast_event, the lower-cased activity type followed by _event.
	 */
	private static String getEventName() {
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * Asks the playlist manager to rebuild the list from the resource arrays (files, titles,
	 * descriptions, types) and save it to Podcast28127_playlist.json afterwards. A template
	 * playlist with the fixed id, manual sort, repeat off and the episode detail activity is
	 * stored in the manager before the service starts. The spinner starts now and stops on
	 * PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.ValraDex.Naghamat_islamia.Podcast28127.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Podcast28127_PlaylistManager.class);
		Playlist.Builder builder = new Playlist.Builder(this);
		builder.mediaFolder = "Podcast28127/podcast_playlist_0";
		builder.sortOrder = Playlist.SortOrder.MANUAL;
		builder.playbackOrder = getPlaybackOrder();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.detailActivityClassName = "com.ValraDex.Naghamat_islamia.Podcast28127_Episode";
		Podcast28127_PlaylistManager.setPlaylist(builder.build());
		intent.putExtra("com.ValraDex.Naghamat_islamia.PlaylistManager.extra.FILES_RES_ID",
				com.ValraDex.Naghamat_islamia.R.array.Podcast28127_track_files);
		intent.putExtra("com.ValraDex.Naghamat_islamia.PlaylistManager.extra.TITLES_RES_ID",
				com.ValraDex.Naghamat_islamia.R.array.Podcast28127_track_titles);
		intent.putExtra(
				"com.ValraDex.Naghamat_islamia.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				com.ValraDex.Naghamat_islamia.R.array.Podcast28127_track_descriptions);
		intent.putExtra(
				"com.ValraDex.Naghamat_islamia.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				com.ValraDex.Naghamat_islamia.R.array.Podcast28127_track_types);
		intent.putExtra(
				"com.ValraDex.Naghamat_islamia.PlaylistManager.extra.FILENAME",
				"Podcast28127_playlist.json");
		intent.putExtra(
				"com.ValraDex.Naghamat_islamia.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);
		startRefreshProgress();
	}

	/**
	 * Creates the adapter on the first call, otherwise pushes the current playlist and cache into
	 * it, then restores the saved scroll position. It also performs pending auto-play: an explicit
	 * autoPlayIndex wins over autoPlayFirst, and each is consumed after one attempt even when
	 * nothing starts.
	 */
	private void setupAdapter() {
		if (recyclerView == null)
			return;
		if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new TrackListAdapter(this, this,
					this, playlist, cacheService,
					com.ValraDex.Naghamat_islamia.R.layout.podcast_list_row_podcast28127));
		else {
			TrackListAdapter adapter = (TrackListAdapter) recyclerView
					.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (cacheService != null)
					adapter.setCache(cacheService);
			}
		}
		restoreScrollPosition();
		if (playlist != null && audioService != null)
			if (autoPlayIndex >= 0) {
				boolean isCurrent = playlist.isSamePlaylist(audioService
						.getPlaylist());
				// Java precedence makes this isStopped() || (isPaused() && !isCurrent). A stopped
				// service always starts the track; a paused one does so only when it is paused on
				// some other list.
				if (audioService.isStopped() || audioService.isPaused()
						&& !isCurrent)
					playTrack(autoPlayIndex);
				autoPlayIndex = -1;
				autoPlayFirst = false;
			} else {
				if (!autoPlayFirst)
					return;
				boolean isCurrent = playlist.isSamePlaylist(audioService
						.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused()
						&& !isCurrent)
					playTrack(0);
				autoPlayFirst = false;
			}
	}

	/**
	 * Order stamped onto every playlist built or received here. With the code as shown it yields
	 * SEQUENTIAL.
	 */
	private Playlist.PlaybackOrder getPlaybackOrder() {
		Playlist.PlaybackOrder order = Playlist.PlaybackOrder.SEQUENTIAL;
		if (order == null)
			if (playlist != null)
				order = playlist.playbackOrder;
			else if (audioService != null)
				order = audioService.getPlaybackOrder();
			else
				order = Playlist.PlaybackOrder.SEQUENTIAL;
		return order;
	}

	/**
	 * Scrolls to the row saved by saveListState under listIndex in this activity's preferences,
	 * defaulting to the top row.
	 */
	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
	}

	private void setCurrentTimeText(String time) {
		if (currentTimeView == null)
			currentTimeView = findViewById(com.ValraDex.Naghamat_islamia.R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(time);
	}

	/**
	 * Saves the first fully visible row, plus the playlist's player state name and current index,
	 * to this activity's preferences. A -1 from the layout manager (no fully visible row) is
	 * stored as 0. It runs in onPause and before a refresh.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1)
				index = 0;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState",
								playlist.playerState.name());
						editor.putInt("currentTrack",
								playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when the service is bound and holds a list with the same identity as this one.
	 * Previous and next use it to decide between commanding the service and moving the local
	 * cursor.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist(audioService
						.getPlaylist());
	}

	/**
	 * Before Android M the settings permission is granted at install time, so true is returned
	 * without asking.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		else
			return true;
	}

	/**
	 * Starts a fresh reconciliation task on every call, cancelling the earlier one. Both service
	 * connections and the cache LOADED broadcast call it, so it can run more than once per start.
	 */
	private void startCacheSync() {
		if (cacheSyncTask != null)
			cacheSyncTask.cancel(true); // it would read the cache service field that onStop clears
		cacheSyncTask = new CacheSyncTask();
		if (cacheSyncTask != null)
			cacheSyncTask.execute(new Void[0]);
	}

	/**
	 * Treats the device as a phone unless TelephonyManager reports type 0 (PHONE_TYPE_NONE). A
	 * missing manager also counts as a phone.
	 */
	private boolean hasTelephony() {
		boolean hasPhone = true;
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
			hasPhone = false;
		return hasPhone;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState());
	}

	private void startRefreshProgress() {
		// Without a menu item yet, the progress is started once the menu is created.
		boolean progressPending = true;
		if (refreshMenuItem != null) {
			progressPending = false;
			MenuItemCompat.expandActionView(refreshMenuItem);
		}
		startProgressWhenReady = progressPending;
	}

	/**
	 * Stops the spinner if the item exists and drops any deferred start, so a later menu build
	 * does not restart it.
	 */
	private void stopRefreshProgress() {
		if (refreshMenuItem != null)
			MenuItemCompat.collapseActionView(refreshMenuItem);
		startProgressWhenReady = false;
	}

	/**
	 * Puts the current playlist in the manager's static slot and asks the service to write it to
	 * Podcast28127_playlist.json. The manager answers with a PLAYLIST_SAVED broadcast.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.ValraDex.Naghamat_islamia.Podcast28127.PlaylistManager.action.SAVE",
				null, this, Podcast28127_PlaylistManager.class);
		intent.putExtra("com.ValraDex.Naghamat_islamia.PlaylistManager.extra.FILENAME",
				"Podcast28127_playlist.json");
		Podcast28127_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Opens the episode screen for a row, reusing an existing instance through CLEAR_TOP, and
	 * ignores negative indices. The playlist is placed in the manager's static slot before
	 * AdManager performs the launch.
	 */
	@Override
	public final void onTrackClick(int index) {
		if (index < 0)
			return;
		Intent intent = new Intent(this, Podcast28127_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", index);
		Podcast28127_PlaylistManager.setPlaylist(playlist);
		AdManager.startWithInterstitial(this, new DeferredIntent(this, intent));
	}

	/**
	 * Builds the per-track menu. Every entry uses the track index as item id and its group id as
	 * the action: 11 download and play, 12 download, 13 cancel, 14 stream, 15 play, 16 pause, 17
	 * stop, 18 rewind, 19 delete, 4 share. Remote tracks not yet cached get download and stream
	 * choices driven by cache status; local or cached tracks get play controls driven by the
	 * playlist's state.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem track = playlist.getItem(index);
			if (track != null)
				menu.setHeaderTitle(track.title);
			else
				menu.setHeaderTitle(com.ValraDex.Naghamat_islamia.R.string.audio_context_menu_title);
			if (cacheService != null) {
				boolean isCurrent = true;
				if (track != null && track.isRemote() && !track.isLocalFile()
						&& !cacheService.isAvailable(track.uri)) {
					if (showDownloadOptions) {
						CacheItem.Status downloadStatus;
						// Download is offered only when the uri is not queued, downloading,
						// downloaded or playing. Download-and-play is also hidden while the uri is
						// streaming.
						boolean canDownload = cacheService != null
								&& (downloadStatus = cacheService.getItemStatus(track.uri)) != CacheItem.Status.QUEUED
								&& downloadStatus != CacheItem.Status.DOWNLOADING
								&& downloadStatus != CacheItem.Status.DOWNLOADED
								&& downloadStatus != CacheItem.Status.PLAYING;
						if (canDownload) {
							if (cacheService.getItemStatus(track.uri) != CacheItem.Status.STREAMING)
								menu.add(11, index, 0,
										com.ValraDex.Naghamat_islamia.R.string.audio_context_menu_download_and_play);
							menu.add(12, index, 0,
									com.ValraDex.Naghamat_islamia.R.string.audio_context_menu_download);
						}
					}
					if (cacheService != null
							&& cacheService.getItemStatus(track.uri) == CacheItem.Status.DOWNLOADING)
						menu.add(13, index, 0,
								com.ValraDex.Naghamat_islamia.R.string.audio_context_menu_cancel_download);
					CacheItem.Status streamStatus;
					boolean canStream = cacheService != null
							&& (streamStatus = cacheService.getItemStatus(track.uri)) != CacheItem.Status.STREAMING
							&& streamStatus != CacheItem.Status.DOWNLOADING
							&& streamStatus != CacheItem.Status.DOWNLOADED
							&& streamStatus != CacheItem.Status.PLAYING;
					if (canStream)
						menu.add(14, index, 0,
								com.ValraDex.Naghamat_islamia.R.string.audio_context_menu_stream);
					// isCurrent stays true only when the service holds this list and this row is
					// its current index.
					if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()))
							|| !playlist.isCurrentIndex(index))
						isCurrent = false;
					if (isCurrent && audioService.isPlaying())
						menu.add(16, index, 0,
								com.ValraDex.Naghamat_islamia.R.string.audio_context_menu_pause);
					if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(17, index, 0,
								com.ValraDex.Naghamat_islamia.R.string.audio_context_menu_stop);
						// Rewind appears for the current track when its playback position is above
						// 0, or for any other track that has a saved position above 0.
						if (audioService != null && audioService.getCurrentPosition() > 0)
							menu.add(18, index, 0,
									com.ValraDex.Naghamat_islamia.R.string.audio_context_menu_rewind);
					} else if (cacheService.getPlaybackPosition(track.uri) > 0)
						menu.add(18, index, 0,
								com.ValraDex.Naghamat_islamia.R.string.audio_context_menu_rewind);
				} else {
					if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()))
							|| !playlist.isCurrentIndex(index))
						isCurrent = false;
					// Here the state recorded in the playlist, not a live query to the service,
					// decides which controls appear.
					AudioService.PlaybackState state = playlist.playerState;
					if (!isCurrent || state != AudioService.PlaybackState.Playing)
						menu.add(15, index, 0,
								com.ValraDex.Naghamat_islamia.R.string.audio_context_menu_play);
					if (isCurrent) {
						if (state == AudioService.PlaybackState.Playing
								|| state == AudioService.PlaybackState.Preparing)
							menu.add(16, index, 0,
									com.ValraDex.Naghamat_islamia.R.string.audio_context_menu_pause);
						if (state != AudioService.PlaybackState.Stopped)
							menu.add(17, index, 0,
									com.ValraDex.Naghamat_islamia.R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getCurrentPosition() > 0)
							menu.add(18, index, 0,
									com.ValraDex.Naghamat_islamia.R.string.audio_context_menu_rewind);
					} else if (cacheService.getPlaybackPosition(track.uri) > 0)
						menu.add(18, index, 0,
								com.ValraDex.Naghamat_islamia.R.string.audio_context_menu_rewind);
					if (track != null && cacheService.isAvailable(track.uri))
						menu.add(19, index, 0,
								com.ValraDex.Naghamat_islamia.R.string.audio_context_menu_delete);
				}
			}
			if (shareEnabled)
				menu.add(4, index, 0,
						com.ValraDex.Naghamat_islamia.R.string.audio_context_menu_share);
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(com.ValraDex.Naghamat_islamia.R.string.Podcast28127_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(com.ValraDex.Naghamat_islamia.R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return navigationChecker.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Handles the return from the write-settings screen. If the permission is now granted and a
	 * pair is pending, the set-as-sound flow resumes and may still ask for storage permission.
	 * Otherwise the pending pair is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST_CODE) {
			if (canWriteSettings()) {
				if (pendingPermissionGroup != -1 && pendingItemIndex != -1)
					setSoundWithPermission(pendingPermissionGroup,
							pendingItemIndex);
			} else {
				pendingPermissionGroup = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the transport buttons. Play, pause and stop always go to the service as intents.
	 * Previous and next go to the service only when it is playing this list; otherwise they move
	 * this playlist's cursor and redraw the rows, or show a toast when there is no list.
	 */
	@Override
	public void onClick(View view) {
		int viewId;
		if (view == null)
			return;
		viewId = view.getId();
		if (viewId == com.ValraDex.Naghamat_islamia.R.id.play) {
			// The list is handed to the service before PLAY so that the index refers to this
			// playlist. With no playlist, index 0 is sent.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				Intent intent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
				intent.putExtra("com.ValraDex.Naghamat_islamia.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.ValraDex.Naghamat_islamia.extra.PLAYER_TYPE", 2);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
			return;
		} else if (viewId == com.ValraDex.Naghamat_islamia.R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
			return;
		} else if (viewId == com.ValraDex.Naghamat_islamia.R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
			return;
		} else if (viewId == com.ValraDex.Naghamat_islamia.R.id.prev) {
			if (isCurrentPlaylistPlaying()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null,
						this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(
						this,
						com.ValraDex.Naghamat_islamia.R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
			return;
		} else if (viewId == com.ValraDex.Naghamat_islamia.R.id.next) {
			if (isCurrentPlaylistPlaying()) {
				Intent intent = new Intent(audioService.getNextAction(), null,
						this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(
						this,
						com.ValraDex.Naghamat_islamia.R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
			return;
		} else if (viewId == com.ValraDex.Naghamat_islamia.R.id.indicator_shuffle) {
			if (getPlaybackOrder() == Playlist.PlaybackOrder.SEQUENTIAL) {
				Playlist.PlaybackOrder shuffle = Playlist.PlaybackOrder.SHUFFLE;
				String toastMessage = getString(com.ValraDex.Naghamat_islamia.R.string.audio_shuffle_is_on);
			} else {
				Playlist.PlaybackOrder sequential = Playlist.PlaybackOrder.SEQUENTIAL;
				String toastMessage = getString(com.ValraDex.Naghamat_islamia.R.string.audio_shuffle_is_off);
			}
			return;
		} else if (viewId == com.ValraDex.Naghamat_islamia.R.id.indicator_repeat) {
			Playlist.RepeatMode currentRepeat = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (currentRepeat) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						getString(com.ValraDex.Naghamat_islamia.R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
						getString(com.ValraDex.Naghamat_islamia.R.string.repeating_all_songs));
				return;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF,
						getString(com.ValraDex.Naghamat_islamia.R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Decodes context items: the item id is the track index and the group id is the action. Groups
	 * 1 to 3 set a sound after the settings and storage checks, 4 shares, 6 starts the track-info
	 * flow, and 11 to 19 come from onCreateTrackContextMenu. Unknown groups, and an item id of -1,
	 * fall back to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int trackIndex = item.getItemId();
		if (trackIndex != -1) {
			int groupId = item.getGroupId();
			if (groupId != 6)
				switch (groupId) {
				case 1:
					// The settings check must come first. Without WRITE_SETTINGS, the rationale
					// flow stores the request and resumes it from onActivityResult.
					if (canSetRingtone)
						if (canWriteSettings())
							setSoundWithPermission(1, trackIndex);
						else
							showWriteSettingsRationale(1, trackIndex);
					break;
				case 2:
					if (canSetNotification)
						if (canWriteSettings())
							setSoundWithPermission(2, trackIndex);
						else
							showWriteSettingsRationale(2, trackIndex);
					break;
				case 3:
					if (canSetAlarm)
						if (canWriteSettings())
							setSoundWithPermission(3, trackIndex);
						else
							showWriteSettingsRationale(3, trackIndex);
					break;
				case 4:
					if (shareEnabled) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem track = playlist
									.getItem(trackIndex);
							if (track != null) {
								String shareText = buildNowPlayingText(track);
								// Falls back to the app name when no track text could be built.
								if (shareText.length() == 0) {
									String appName = DashboardEntries
											.getName(this,
													dashboardIndex);
									shareText = getString(
											com.ValraDex.Naghamat_islamia.R.string.listening_to,
											new Object[] { appName });
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT,
										shareText);
							} else {
								Toast.makeText(
										this,
										com.ValraDex.Naghamat_islamia.R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(
									this,
									com.ValraDex.Naghamat_islamia.R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}
						if (intent != null)
							startActivity(intent);
					}
					break;
				default:
					switch (groupId) {
					case 11:
						if (playlist != null) {
							AudioItem track = playlist
									.getItem(trackIndex);
							if (track != null && track.isRemote())
								if (!track.type.isLiveStream()) {
									// A fresh request code keeps each track's auto-play
									// PendingIntent distinct, so two queued downloads do not share
									// one intent.
									int requestCode = RequestCodeGenerator
											.next();
									PendingIntent pending = Podcast28127
											.buildServicePendingIntent(
													this,
													playlist,
													trackIndex,
													track.title,
													requestCode);
									// With a bound cache, the download is queued directly.
									// Otherwise a DOWNLOAD intent carrying AUTOPLAY and the
									// PendingIntent starts the cache service.
									if (pending != null) {
										if (cacheService != null)
											cacheService.startDownload(
													track.uri,
													false, true,
													pending);
										else {
											Intent cacheIntent = new Intent(
													"com.ValraDex.Naghamat_islamia.AudioCache.action.DOWNLOAD",
													null,
													getApplicationContext(),
													AudioCacheService.class);
											cacheIntent
													.putExtra(
															"com.ValraDex.Naghamat_islamia.extra.FROM_URI",
															track.uri);
											cacheIntent
													.putExtra(
															"com.ValraDex.Naghamat_islamia.extra.AUTOPLAY",
															true);
											cacheIntent
													.putExtra(
															"com.ValraDex.Naghamat_islamia.extra.AUTOPLAY_INTENT",
															pending);
											startService(cacheIntent);
										}
										getEventName();
										getActivityTitleForAnalytics();
									} else
										Toast.makeText(
														this,
														com.ValraDex.Naghamat_islamia.R.string.error_unable_to_start_audio_service,
														Toast.LENGTH_LONG)
												.show();
								}
						}
						break;
					case 12:
						if (playlist != null) {
							AudioItem track = playlist
									.getItem(trackIndex);
							// Only remote tracks that are not live streams are downloaded from
							// this entry.
							if (track != null && track.isRemote())
								if (!track.type.isLiveStream())
									if (cacheService == null) {
										Intent cacheIntent = new Intent(
												"com.ValraDex.Naghamat_islamia.AudioCache.action.DOWNLOAD",
												null,
												getApplicationContext(),
												AudioCacheService.class);
										cacheIntent
												.putExtra(
														"com.ValraDex.Naghamat_islamia.extra.FROM_URI",
														track.uri);
										cacheIntent
												.putExtra(
														"com.ValraDex.Naghamat_islamia.extra.AUTOPLAY",
														false);
										startService(cacheIntent);
									} else
										cacheService.download(
												track.uri, false);
						}
						break;
					case 13:
						if (playlist != null && cacheService != null) {
							AudioItem track = playlist
									.getItem(trackIndex);
							if (track != null)
								cacheService.cancelDownload(track.uri);
						}
						break;
					case 14:
					case 15:
						playTrack(trackIndex);
						getEventName();
						getActivityTitleForAnalytics();
						break;
					case 16:
						// Pause acts only when the row is the service's current track of this
						// list. setActive and player type 2 are applied before the intent is sent.
						if (audioService != null
								&& playlist != null
								&& playlist.isSamePlaylist(audioService.getPlaylist())
								&& playlist.isCurrentIndex(trackIndex)) {
							audioService.playerType = 2;
							audioService.setActive(true);
							Intent intent = new Intent(
									audioService.getPauseAction(),
									null,
									this,
									audioService.getClass());
							startService(intent);
						}
						break;
					case 17:
						if (audioService != null
								&& playlist != null
								&& playlist.isSamePlaylist(audioService.getPlaylist())
								&& playlist.isCurrentIndex(trackIndex)) {
							audioService.playerType = 2;
							audioService.setActive(true);
							Intent intent = new Intent(
									audioService.getStopAction(),
									null,
									this,
									audioService.getClass());
							startService(intent);
						}
						break;
					// For the playing track, rewind seeks to 0 and also clears the saved position.
					// For any other track it only clears the saved position, so the next play
					// starts from the beginning. Rows are redrawn only when something changed.
					case 18:
						if (audioService != null
								&& playlist != null) {
							boolean updated = false;
							if (playlist.isSamePlaylist(audioService.getPlaylist())
									&& playlist.isCurrentIndex(trackIndex)) {
								audioService.playerType = 2;
								audioService.setActive(true);
								audioService.seekTo(0);
								if (cacheService != null)
									cacheService.setPlaybackPosition(
											playlist.getUri(trackIndex),
											0);
								updated = true;
							} else if (cacheService != null) {
								cacheService.setPlaybackPosition(
										playlist.getUri(trackIndex),
										0);
								updated = true;
							}
							if (updated) {
								RecyclerView.Adapter adapter = recyclerView
										.getAdapter();
								if (adapter != null)
									adapter.notifyDataSetChanged();
							}
						}
						break;
					case 19:
						if (playlist != null) {
							AudioItem track = playlist
									.getItem(trackIndex);
							if (track != null)
								if (cacheService == null) {
									Intent cacheIntent = new Intent(
											"com.ValraDex.Naghamat_islamia.AudioCache.action.DELETE",
											null,
											getApplicationContext(),
											AudioCacheService.class);
									cacheIntent
											.putExtra(
													"com.ValraDex.Naghamat_islamia.extra.FROM_URI",
													track.uri);
									startService(cacheIntent);
								} else
									cacheService.deleteCachedFile(track.uri);
						}
						break;
					default:
						return super.onContextItemSelected(item);
					}
					break;
				}
			else if (playlist != null) {
				AudioItem track = playlist.getItem(trackIndex);
				if (track != null) {
					pendingItem = track;
					showDialog(3);
				}
			}
			return true;
		} else
			return super.onContextItemSelected(item);
	}

	/**
	 * Sets up the list, restores dialog and menu state from a saved bundle and reads the
	 * AutoPlayTrack extra before obtaining a playlist. If the manager has none loaded, an
	 * expandable list is requested from storage; otherwise the list is built from the resource
	 * arrays and shown at once. If one is loaded, arrival is left to the playlist broadcasts and
	 * the spinner resumes if an expansion is running.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(com.ValraDex.Naghamat_islamia.R.string.Podcast28127_activity_title);
		recyclerView = findViewById(com.ValraDex.Naghamat_islamia.R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (dashboardIndex == -1)
			dashboardIndex = DashboardEntries.resolve(this);
		boolean needToFixState = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			lastHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState
					.getParcelable("GettingTrackInfo");
			// A parcelled pendingItem means a track-info lookup was interrupted, so the stored
			// playlist is then loaded with max age 0.
			if (pendingItem != null)
				needToFixState = true;
			trackInfoTitle = savedInstanceState
					.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState
					.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState
					.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState
					.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState
					.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setStatusText(statusText);
			startProgressWhenReady = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;
		if (!Podcast28127_PlaylistManager
				.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(
					this,
					com.ValraDex.Naghamat_islamia.R.array.Podcast28127_track_types,
					com.ValraDex.Naghamat_islamia.R.array.Podcast28127_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 0 when a dialog is being restored, otherwise one day.
				long maxAgeMillisecs = showingTrackInfo || needToFixState ? 0
						: DateUtils.DAY_IN_MILLIS;
				requestPlaylistLoad(maxAgeMillisecs);
			} else {
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.mediaFolder = "Podcast28127/podcast_playlist_0";
				Playlist.Builder trackBuilder = builder.addTracks(
						this,
						com.ValraDex.Naghamat_islamia.R.array.Podcast28127_track_files,
						com.ValraDex.Naghamat_islamia.R.array.Podcast28127_track_titles,
						com.ValraDex.Naghamat_islamia.R.array.Podcast28127_track_descriptions,
						com.ValraDex.Naghamat_islamia.R.array.Podcast28127_track_types);
				trackBuilder.sortOrder = Playlist.SortOrder.MANUAL;
				trackBuilder.playbackOrder = getPlaybackOrder();
				trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
				trackBuilder.detailActivityClassName = "com.ValraDex.Naghamat_islamia.Podcast28127_Episode";
				playlist = trackBuilder.build();
				setupAdapter();
			}
		} else {
			// Recomputed only on a fresh start; a recreated activity keeps the values read from
			// the bundle.
			if (savedInstanceState == null)
				needRefreshAction = playlistExpandable = Playlist.isExpandable(
						this,
						com.ValraDex.Naghamat_islamia.R.array.Podcast28127_track_types,
						com.ValraDex.Naghamat_islamia.R.array.Podcast28127_track_files);
			if (Podcast28127_PlaylistManager.isExpanding(this))
				startRefreshProgress();
		}
		// Hardware volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this,
				findViewById(com.ValraDex.Naghamat_islamia.R.id.contentAdLayout));
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		if (d != null)
			initialRotation = d.getRotation();
	}

	/**
	 * Creates the two managed dialogs. Id 2 inflates the track-info layout once and keeps it in
	 * trackInfoView for onPrepareDialog to fill. Id 3 is an indeterminate progress dialog whose
	 * cancel stops the running lookup and removes the dialog, so it is rebuilt next time.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(
					com.ValraDex.Naghamat_islamia.R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
					.setTitle(com.ValraDex.Naghamat_islamia.R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
			break;
		case 3:
			ProgressDialog d = new ProgressDialog(this);
			d.setMessage(getString(com.ValraDex.Naghamat_islamia.R.string.getting_track_info));
			d.setIndeterminate(true);
			d.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
						pendingItem = null;
						removeDialog(3);
					}
				}
			});
			dialog = d;
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * Inflates the podcast menu, pins the share item with an icon only when showShareAction is
	 * set, and keeps refresh only for expandable lists. Holding refreshMenuItem lets
	 * startRefreshProgress act directly, and a deferred start is replayed here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(com.ValraDex.Naghamat_islamia.R.menu.podcast_list_options_menu, menu);
		if (showShareAction) {
			MenuItem item = menu.findItem(com.ValraDex.Naghamat_islamia.R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(com.ValraDex.Naghamat_islamia.R.drawable.ic_share_black_24dp);
				}
			}
		} else
			menu.removeItem(com.ValraDex.Naghamat_islamia.R.id.share);
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(com.ValraDex.Naghamat_islamia.R.id.refresh);
			if (startProgressWhenReady)
				startRefreshProgress();
		} else {
			refreshMenuItem = null;
			menu.removeItem(com.ValraDex.Naghamat_islamia.R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this,
				findViewById(com.ValraDex.Naghamat_islamia.R.id.contentAdLayout));
	}

	/**
	 * Cancels any info lookup and drops references as the activity goes. The bindings and
	 * receivers are released earlier, in onStop.
	 */
	@Override
	public void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Handles toolbar actions. handled becomes false when a repeat choice has no playlist or the
	 * item is not recognised, so the superclass gets a chance.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case com.ValraDex.Naghamat_islamia.R.id.goto_current_track:
			if (playlist != null && audioService != null) {
				// Jumps to the episode screen only when the service plays this list and it has a
				// current track; otherwise a no_current_track toast appears.
				boolean sameList = playlist
						.isSamePlaylist(audioService.getPlaylist());
				int trackIndex = playlist.getCurrentIndex();
				if (sameList && trackIndex != -1) {
					Intent intent = new Intent(this,
							Podcast28127_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", trackIndex);
					Podcast28127_PlaylistManager.setPlaylist(playlist);
					startActivity(intent);
					break;
				}
			}
			Toast.makeText(this,
					com.ValraDex.Naghamat_islamia.R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			break;
		case com.ValraDex.Naghamat_islamia.R.id.preferences:
			Intent preferencesIntent = new Intent(this,
					PodcastPreferences.class);
			startActivity(preferencesIntent);
			break;
		// The scroll row is saved before expanding so the rebuilt list can return to it.
		case com.ValraDex.Naghamat_islamia.R.id.refresh:
			saveListState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			break;
		case com.ValraDex.Naghamat_islamia.R.id.share:
			String nowPlaying = "";
			// While the service is active, the text uses its now-playing string (unless it equals
			// no_track) plus the current item's uri. Otherwise it is built from this playlist's
			// current item.
			if (audioService != null && audioService.isActive()) {
				String nowPlayingText = audioService.getNowPlayingText();
				if (nowPlayingText != null
						&& nowPlayingText.length() > 0
						&& !nowPlayingText.equals(getString(com.ValraDex.Naghamat_islamia.R.string.no_track)))
					nowPlaying = getString(
							com.ValraDex.Naghamat_islamia.R.string.listening_to,
							new Object[] { nowPlayingText });
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null) {
					if (nowPlaying.length() > 0)
						nowPlaying += " ";
					nowPlaying += currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem currentItem = playlist.getCurrentItem();
				nowPlaying = buildNowPlayingText(currentItem);
			}
			if (nowPlaying.length() == 0) {
				String appName = DashboardEntries.getName(this,
						dashboardIndex);
				nowPlaying = getString(
						com.ValraDex.Naghamat_islamia.R.string.listening_to,
						new Object[] { appName });
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
			startActivity(shareIntent);
			break;
		case com.ValraDex.Naghamat_islamia.R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
			break;
		case com.ValraDex.Naghamat_islamia.R.id.repeat_mode_off:
			if (playlist != null)
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			else
				handled = false;
			break;
		case com.ValraDex.Naghamat_islamia.R.id.repeat_mode_single:
			if (playlist != null)
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			else
				handled = false;
			break;
		case com.ValraDex.Naghamat_islamia.R.id.repeat_mode_all:
			if (playlist != null)
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			else
				handled = false;
			break;
		case com.ValraDex.Naghamat_islamia.R.id.shuffle_mode_off:
			handled = false;
			break;
		case com.ValraDex.Naghamat_islamia.R.id.shuffle_mode_on:
			handled = false;
			break;
		default:
			handled = false;
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Persists the list position on every pause so the next setupAdapter returns to it.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListState();
		retainedForConfigChange = false;
	}

	/**
	 * Fills the dialogs just before they show. For id 2, each section (artist, album, year,
	 * stream, description) shows only when its text is non-empty, and the title falls back to
	 * track_has_no_title. For id 3, it starts the lookup suited to the pending track: a status
	 * lookup for live streams, tag reading from the asset for bundled tracks, and a remote read
	 * otherwise.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2)
			if (showingTrackInfo && trackInfoView != null) {
				TextView tv = trackInfoView
						.findViewById(com.ValraDex.Naghamat_islamia.R.id.title_text);
				if (tv != null)
					tv.setText(trackInfoTitle != null
							&& trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(com.ValraDex.Naghamat_islamia.R.string.track_has_no_title));
				View artistHeading = trackInfoView
						.findViewById(com.ValraDex.Naghamat_islamia.R.id.artist_heading);
				View artistLine = trackInfoView
						.findViewById(com.ValraDex.Naghamat_islamia.R.id.artist_line);
				tv = trackInfoView
						.findViewById(com.ValraDex.Naghamat_islamia.R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}
				View albumHeading = trackInfoView
						.findViewById(com.ValraDex.Naghamat_islamia.R.id.album_heading);
				View albumLine = trackInfoView
						.findViewById(com.ValraDex.Naghamat_islamia.R.id.album_line);
				tv = trackInfoView
						.findViewById(com.ValraDex.Naghamat_islamia.R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}
				View yearHeading = trackInfoView
						.findViewById(com.ValraDex.Naghamat_islamia.R.id.year_heading);
				View yearLine = trackInfoView
						.findViewById(com.ValraDex.Naghamat_islamia.R.id.year_line);
				tv = trackInfoView
						.findViewById(com.ValraDex.Naghamat_islamia.R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}
				View shoutcastHeading = trackInfoView
						.findViewById(com.ValraDex.Naghamat_islamia.R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView
						.findViewById(com.ValraDex.Naghamat_islamia.R.id.shoutcast_line);
				tv = trackInfoView
						.findViewById(com.ValraDex.Naghamat_islamia.R.id.shoutcast_text);
				if (trackInfoShoutcast != null
						&& trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}
				View descriptionHeading = trackInfoView
						.findViewById(com.ValraDex.Naghamat_islamia.R.id.description_heading);
				View descriptionLine = trackInfoView
						.findViewById(com.ValraDex.Naghamat_islamia.R.id.description_line);
				tv = trackInfoView
						.findViewById(com.ValraDex.Naghamat_islamia.R.id.description_text);
				if (trackInfoDescription != null
						&& trackInfoDescription.length() > 0) {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);
						final ScrollView scrollView = trackInfoView
								.findViewById(com.ValraDex.Naghamat_islamia.R.id.scrollview);
						// Posted so the restored offset is applied after the view's pending layout
						// pass.
						if (scrollView != null)
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0,
											Podcast28127.this.trackInfoScrollY);
								}
							});
					}
				} else {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}
			} else
				return;
		else if (id == 3) {
			final AudioItem track = pendingItem;
			if (track != null)
				if (track.type.isLiveStream()) {
					// A stream that last returned no result skips the network task and shows basic
					// info directly with LoadResult.none().
					if (hasNewHtml(track.uri)) {
						pendingItem = track;
						MetadataFetchTask.LoadListener metadataListener = new MetadataFetchTask.LoadListener() {
							@Override
							public void onLoadComplete(LoadResult result) {
								// Remember the stream whose status page gave no result
								if (result == null || result == LoadResult.none())
									lastHtml = track.uri;
								showTrackInfo(track, result);
							}
						};
						MetadataFetchTask task = new MetadataFetchTask(metadataListener);
						infoTask = task;
						task.execute(new String[] { track.uri });
					} else
						showTrackInfo(track, LoadResult.none());
				} else {
					pendingItem = track;
					TrackInfoCallback mediaInfoListener = new TrackInfoCallback() {
						@Override
						public void onTrackInfo(
								final TrackInfo info) {
							// The markers are cleared at once, while the dialog work is posted to
							// the handler created with the activity.
							infoTask = null;
							pendingItem = null;
							if (handler != null)
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
										trackInfoTitle = info != null
												&& info.title != null
												&& info.title.length() > 0 ? info.title
												: track.title;
										trackInfoArtist = info != null ? info.artist : "";
										trackInfoAlbum = info != null ? info.album : "";
										trackInfoYear = info != null ? info.year : "";
										trackInfoShoutcast = "";
										trackInfoDescription = track.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
								});
						}
					};
					if (track.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(
								mediaInfoListener);
						infoTask = assetTask;
						try {
							String assetPath = track.uri;
							String folder = playlist.mediaFolder;
							// Asset paths are relative to the playlist's audio folder when one is
							// set. For example, folder audio with uri a.mp3 opens audio/a.mp3.
							if (folder != null
									&& !"".equals(folder))
								assetPath = folder
										+ "/" + assetPath;
							AssetFileDescriptor fd = getAssets()
									.openFd(assetPath);
							assetTask.execute(new AssetFileDescriptor[] { fd });
						} catch (IOException e) {
							e.printStackTrace();
							infoTask = null;
							pendingItem = null;
							if (handler != null)
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
										trackInfoTitle = track.title;
										trackInfoArtist = "";
										trackInfoAlbum = "";
										trackInfoYear = "";
										trackInfoShoutcast = "";
										trackInfoDescription = track.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
								});
						}
					} else {
						RemoteInfoTask remoteTask = new RemoteInfoTask(
								mediaInfoListener);
						infoTask = remoteTask;
						remoteTask.execute(new String[] { track.uri });
					}
				}
			else if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(3);
					}
				});
			}
		}
	}

	/**
	 * Shows the go-to-current-track item under the same condition onOptionsItemSelected checks:
	 * the service plays this list and it has a current index.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(com.ValraDex.Naghamat_islamia.R.id.goto_current_track);
		if (item != null) {
			boolean gotoVisible = false;
			if (playlist != null && audioService != null) {
				boolean sameList = playlist
						.isSamePlaylist(audioService.getPlaylist());
				int trackIndex = playlist.getCurrentIndex();
				if (sameList && trackIndex != -1)
					gotoVisible = true;
			}
			item.setVisible(gotoVisible);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes equal the permission group passed by setSoundWithPermission. A grant (result
	 * 0, PERMISSION_GRANTED) runs setAsSound with the stored index. The pending pair is cleared
	 * whatever the result, including for codes handed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsSound(pendingItemIndex,
						RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
		}
		pendingPermissionGroup = -1;
		pendingItemIndex = -1;
	}

	/**
	 * Coming back from the background re-syncs an expandable list. An expanded list is expanded
	 * again, and a saved one is reloaded with a 24-hour age limit.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.reset();
			PlaylistStatus status = Podcast28127_PlaylistManager
					.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainedForConfigChange = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves everything needed to rebuild the dialogs and menu: the in-flight track, lastHtml, the
	 * dialog fields with the live scroll offset, and the refresh flags. The keys must match those
	 * read in onCreate.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem);
		outState.putString("LastBad7Html", lastHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView
					.findViewById(com.ValraDex.Naghamat_islamia.R.id.scrollview);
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
		outState.putBoolean("StartProgressWhenActionReady",
				startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the audio and cache services once each and registers the four local receivers. Each
	 * registration is guarded, so a repeated onStart without onStop does not register twice. If
	 * the cache is still bound, it is only pointed back at the shared and per-podcast cache files.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playbackMode = PodcastPreferences.getPlayerMode(this);
		if (!audioServiceBound && !audioBindRequested) {
			audioBindRequested = true;
			Intent intent = new Intent("com.ValraDex.Naghamat_islamia.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.ValraDex.Naghamat_islamia.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is both started and bound, with BIND_IMPORTANT, so it stays started
		// after this activity unbinds.
		if (!cacheServiceBound && !cacheBindRequested) {
			cacheBindRequested = true;
			Intent intent = new Intent("com.ValraDex.Naghamat_islamia.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(
					intent,
					cacheConnection,
					Context.BIND_AUTO_CREATE
							| Context.BIND_IMPORTANT);
		} else if (cacheServiceBound && cacheService != null) {
			cacheService
					.switchToFile("audio_cache.dat");
			cacheService.preloadFile("Podcast28127_cache.dat");
		}
		if (cacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.ValraDex.Naghamat_islamia.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.ValraDex.Naghamat_islamia.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.ValraDex.Naghamat_islamia.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.ValraDex.Naghamat_islamia.AudioCache.broadcast.DELETED");
			filter.addAction("com.ValraDex.Naghamat_islamia.AudioCache.broadcast.LOADED");
			filter.addAction("com.ValraDex.Naghamat_islamia.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.ValraDex.Naghamat_islamia.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheServiceReceiver = new AudioCacheServiceReceiver();
			if (cacheServiceReceiver != null)
				localBroadcastManager.registerReceiver(cacheServiceReceiver,
						filter);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.ValraDex.Naghamat_islamia.broadcast.STATE_CHANGED");
			filter.addAction("com.ValraDex.Naghamat_islamia.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ValraDex.Naghamat_islamia.broadcast.POSITION_CHANGED");
			filter.addAction("com.ValraDex.Naghamat_islamia.broadcast.TRACK_CHANGED");
			filter.addAction("com.ValraDex.Naghamat_islamia.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver,
						filter);
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.ValraDex.Naghamat_islamia.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ValraDex.Naghamat_islamia.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				localBroadcastManager.registerReceiver(ringtoneReceiver,
						filter);
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.ValraDex.Naghamat_islamia.Podcast28127.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ValraDex.Naghamat_islamia.Podcast28127.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ValraDex.Naghamat_islamia.Podcast28127.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ValraDex.Naghamat_islamia.Podcast28127.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ValraDex.Naghamat_islamia.Podcast28127.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				localBroadcastManager.registerReceiver(playlistReceiver,
						filter);
		}
	}

	/**
	 * Undoes onStart in a fixed order. Unsaved expandable lists are saved, the sync task is
	 * cancelled and the audio service unbound. The adapter drops the cache before cache state is
	 * saved and that service unbound, then all receivers are removed. Cached views are dropped and
	 * the spinner stopped, so onStart and the next menu build begin clean.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable && !Podcast28127_PlaylistManager.isSaving(this))
			savePlaylist();
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (audioServiceBound || audioBindRequested) {
			unbindService(audioConnection);
			audioServiceBound = false;
			audioBindRequested = false;
		}
		TrackListAdapter adapter = (TrackListAdapter) recyclerView
				.getAdapter();
		if (adapter != null)
			adapter.setCache(null);
		// Saved while cacheService still holds the reference; it is nulled only after unbinding.
		AudioCacheService.saveCache(this, cacheService);
		if (cacheServiceBound || cacheBindRequested) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheBindRequested = false;
			cacheService = null;
		}
		if (cacheServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
			cacheServiceReceiver = null;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		stopRefreshProgress();
	}

	/**
	 * Keeps the previous toolbar colour when the swatch is -1.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		if (swatchColor != -1)
			this.toolbarColor = swatchColor;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(com.ValraDex.Naghamat_islamia.R.layout.audio_main);
	}

	/**
	 * On connect, takes the service's playlist when it is non-empty and has the same identity, so
	 * both sides share one object and its current index. An empty or missing service list is
	 * replaced by this one; a different non-empty list is left alone. Then it syncs cache states,
	 * performs pending auto-play and rebuilds the menu so go-to-current can appear.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName,
				IBinder localBinder) {
			audioService = (AudioService) ((AudioServiceBinder) localBinder)
					.serviceRef.get();
			audioServiceBound = true;
			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList != null && serviceList.size() != 0) {
					if (playlist.isSamePlaylist(serviceList)) {
						playlist = serviceList;
						audioService.playerType = 2;
						audioService.setActive(true);
						TrackListAdapter adapter = (TrackListAdapter) recyclerView
								.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(serviceList);
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				}
				startCacheSync();
				if (autoPlayIndex >= 0) {
					playTrack(autoPlayIndex);
					autoPlayIndex = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}
			supportInvalidateOptionsMenu();
		}

		// Only the bound flag is cleared; audioService keeps its last reference.
		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			audioServiceBound = false;
		}
	};

	/**
	 * On connect, points the cache at the shared audio_cache.dat and preloads the per-podcast
	 * file. It marks the audio service active if that service is playing this list, gives the
	 * adapter the cache, and reconciles the statuses.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName,
				IBinder localBinder) {
			cacheService = (AudioCacheService) ((AudioServiceBinder) localBinder).serviceRef.get();
			cacheServiceBound = true;
			cacheService
					.switchToFile("audio_cache.dat");
			cacheService.preloadFile("Podcast28127_cache.dat");
			if (audioService != null && playlist != null)
				if (playlist.isSamePlaylist(audioService
						.getPlaylist()))
					audioService
							.setActive(true);
			TrackListAdapter adapter = (TrackListAdapter) recyclerView
					.getAdapter();
			if (adapter != null)
				adapter.setCache(cacheService);
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			cacheServiceBound = false;
			cacheListener = null;
			TrackListAdapter adapter = (TrackListAdapter) recyclerView
					.getAdapter();
			if (adapter != null)
				adapter.setCache(null);
		}
	};
	/**
	 * Row to start once the list and service are ready, taken from the AutoPlayTrack extra; -1
	 * means none.
	 */
	private int autoPlayIndex = -1;
	private boolean blinkVisible = false;
	/**
	 * Created together with the activity; the lookup callbacks post their dialog work through it.
	 */
	private final Handler handler = new Handler();
	private AudioCache cacheListener;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;

	/**
	 * Toggles the time label between visible and invisible each time the timer fires, which makes
	 * the time blink.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible)
					currentTimeView
							.setVisibility(View.VISIBLE);
				else
					currentTimeView
							.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Refreshes the seek bar and time text from the service position, then reposts itself every
	 * 1000 ms while playing. A position of -1 shows 0:00. It stops by itself once playback halts.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null)
				if (seekBar != null) {
					int pos = audioService.getCurrentPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						String timeString = TimeFormatter
								.formatMillis(pos);
						setCurrentTimeText(timeString);
					} else {
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}
					if (audioService
							.isPlaying())
						seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
				}
		}
	};

	/**
	 * Background pass that reconciles each playlist item's cache record with the files on disk and
	 * the audio service's state, then redraws rows if anything changed. Missing files clear the
	 * downloaded flag, and DOWNLOADED becomes downloaded or NONE. Queued tracks start when
	 * auto-download is on, stale PLAYING or STREAMING marks become STOPPED, and the current track
	 * gets STREAMING, PLAYING or PAUSED.
	 */
	final class CacheSyncTask extends AsyncTask {
		public CacheSyncTask() {
		}

		@Override
		protected final Object doInBackground(Object[] args) {
			boolean shouldUpdate = false;
			// The services are read once: onStop and a disconnect null the fields on the main thread.
			AudioCacheService cacheService = Podcast28127.this.cacheService;
			AudioService audioService = Podcast28127.this.audioService;
			if (playlist != null && cacheService != null) {
				boolean cacheAfterPlay = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (audioService != null) {
					boolean sameList = playlist
							.isSamePlaylist(audioService
									.getPlaylist());
					// When the service plays another list, sameTrack is computed against
					// AudioItem.empty().
					AudioItem currentItem = sameList ? audioService
							.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean sameTrack = item.isSameItem(currentItem);
							if (cacheService.hasItem(uri)) {
								CacheItem cacheItem = cacheService
										.getCacheItem(uri);
								if (cacheItem.downloaded) {
									// Example: with caching enabled and the file present, the flag
									// is kept. With caching disabled or the file gone, it is
									// cleared and the rows are marked for redraw.
									if (!(cacheAfterPlay
											&& isFileCached(cacheItem.fileName))) {
										cacheService.setDownloaded(
												uri, false);
										shouldUpdate = true;
									}
								} else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
									if (cacheAfterPlay
											&& isFileCached(cacheItem.fileName))
										cacheService.setDownloaded(
												uri, true);
									else
										cacheService
												.setItemStatus(uri,
														CacheItem.Status.NONE);
									shouldUpdate = true;
								}
								CacheItem.Status status = cacheItem.status;
								if (autoDownload
										&& status == CacheItem.Status.QUEUED) {
									if (item.isRemote()
											&& !item.type
													.isLiveStream())
										cacheService.download(
												item.uri,
												false);
								} else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
										&& (!sameList || !sameTrack)) {
									cacheService.setItemStatus(uri,
											CacheItem.Status.STOPPED);
									shouldUpdate = true;
								}
							}
							// A stopped current track reaches continue, so it neither changes
							// status nor forces a redraw.
							if (sameList && sameTrack) {
								if (audioService.isPlaying())
									if (audioService
											.isStreaming())
										cacheService
												.setItemStatus(uri,
														CacheItem.Status.STREAMING);
									else
										cacheService
												.setItemStatus(uri,
														CacheItem.Status.PLAYING);
								else if (audioService
										.isPaused())
									cacheService
											.setItemStatus(uri,
													CacheItem.Status.PAUSED);
								else
									continue;
								shouldUpdate = true;
							}
						}
					}
				} else {
					// Without a bound service, only the downloaded flags are reconciled and play
					// statuses are left as they are.
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (cacheService.hasItem(uri)) {
								CacheItem cacheItem = cacheService
										.getCacheItem(uri);
								if (cacheItem.downloaded) {
									if (!(cacheAfterPlay
											&& isFileCached(cacheItem.fileName))) {
										cacheService.setDownloaded(
												uri, false);
										shouldUpdate = true;
									}
								} else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
									if (cacheAfterPlay
											&& isFileCached(cacheItem.fileName))
										cacheService.setDownloaded(
												uri, true);
									else
										cacheService
												.setItemStatus(uri,
														CacheItem.Status.NONE);
									shouldUpdate = true;
								}
							}
						}
					}
				}
			} else if (playlist != null) {
				AudioCacheService service = cacheService;
			}
			return shouldUpdate;
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Runs on the main thread and redraws only if the pass was not cancelled and reported a
		 * change.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean shouldUpdate = (Boolean) result;
			if (!isCancelled() && shouldUpdate && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView
						.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Reacts to audio-service broadcasts only while the service plays this activity's list. State
	 * changes redraw the rows, position changes move the seek bar and time text, and errors
	 * replace the status text.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isCurrentPlaylistPlaying())
				return;
			if ("com.ValraDex.Naghamat_islamia.broadcast.STATE_CHANGED".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView
						.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.ValraDex.Naghamat_islamia.broadcast.POSITION_CHANGED"
					.equals(action)) {
				if (seekBar != null) {
					int pos = intent.getIntExtra(
							"com.ValraDex.Naghamat_islamia.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					String timeString = TimeFormatter.formatMillis(pos);
					setCurrentTimeText(timeString);
				}
			} else if ("com.ValraDex.Naghamat_islamia.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
			} else if ("com.ValraDex.Naghamat_islamia.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.ValraDex.Naghamat_islamia.broadcast.ERROR".equals(action)) {
				String errorMessage = intent
						.getStringExtra("com.ValraDex.Naghamat_islamia.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setStatusText(errorMessage);
			}
		}
	}

	/**
	 * Redraws on status changes and shows a toast when a file of this list is deleted or the cache
	 * reports an error. On LOADED of the shared or per-podcast cache file it reruns the sync pass.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ValraDex.Naghamat_islamia.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView
						.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.ValraDex.Naghamat_islamia.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.ValraDex.Naghamat_islamia.AudioCache.broadcast.ALREADY_IN_CACHE"
							.equals(action)) {
				String uri = intent
						.getStringExtra("com.ValraDex.Naghamat_islamia.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && playlist != null)
					playlist.indexOfUri(uri);
			} else if ("com.ValraDex.Naghamat_islamia.AudioCache.broadcast.DELETED".equals(action)) {
				String uri = intent
						.getStringExtra("com.ValraDex.Naghamat_islamia.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && playlist != null) {
					int index = playlist.indexOfUri(uri);
					if (index != -1)
						Toast.makeText(
								Podcast28127.this,
								com.ValraDex.Naghamat_islamia.R.string.downloaded_file_deleted,
								Toast.LENGTH_LONG).show();
				}
			} else if ("com.ValraDex.Naghamat_islamia.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent
						.getStringExtra("com.ValraDex.Naghamat_islamia.extra.FILENAME");
				if (filename != null)
					if (filename.equals("audio_cache.dat")
							|| filename.equals("Podcast28127_cache.dat")) {
						startCacheSync();
						RecyclerView.Adapter adapter = recyclerView
								.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
			} else if ("com.ValraDex.Naghamat_islamia.AudioCache.broadcast.CANCELLED".equals(action)) {
			} else if ("com.ValraDex.Naghamat_islamia.AudioCache.broadcast.ERROR".equals(action)) {
				String errorMessage = intent
						.getStringExtra("com.ValraDex.Naghamat_islamia.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0)
					Toast.makeText(Podcast28127.this, errorMessage,
							Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Completes requests made through the playlist manager. LOADED and EXPANDED both adopt the
	 * manager's playlist with the saved repeat mode and the current order, pass it to
	 * applyPlaylist, rebuild the adapter and refresh the menu; LOADED also saves it back.
	 * NOT_LOADED triggers an expansion, and an ERROR carrying ERROR_EXPANDING stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ValraDex.Naghamat_islamia.Podcast28127.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Computed before playlist is replaced, so it compares the service's list with the
				// old one. It is true when the service has no list or holds the same list.
				boolean play = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist()
								.isSamePlaylist(playlist));
				Playlist.RepeatMode repeat = Playlist.RepeatMode.valueOf(getSharedPreferences(
						"com.ValraDex.Naghamat_islamia.SoundBoardActivity", MODE_PRIVATE)
						.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				Playlist.PlaybackOrder order = getPlaybackOrder();
				Playlist newPlaylist = Podcast28127_PlaylistManager
						.getPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeat;
					playlist.playbackOrder = order;
					applyPlaylist(playlist);
					setupAdapter();
					savePlaylist();
					if (play) {
						audioService
								.setPlaylist(playlist);
						audioService
								.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			} else if ("com.ValraDex.Naghamat_islamia.Podcast28127.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action))
				expandPlaylist();
			else if ("com.ValraDex.Naghamat_islamia.Podcast28127.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				boolean play = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist()
								.isSamePlaylist(playlist));
				Playlist.RepeatMode repeat = Playlist.RepeatMode.valueOf(getSharedPreferences(
						"com.ValraDex.Naghamat_islamia.SoundBoardActivity", MODE_PRIVATE)
						.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				Playlist.PlaybackOrder order = getPlaybackOrder();
				Playlist newPlaylist = Podcast28127_PlaylistManager
						.getPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeat;
					playlist.playbackOrder = order;
					applyPlaylist(playlist);
					setupAdapter();
					if (play) {
						audioService
								.setPlaylist(playlist);
						audioService
								.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				stopRefreshProgress();
			} else if ("com.ValraDex.Naghamat_islamia.Podcast28127.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			} else if ("com.ValraDex.Naghamat_islamia.Podcast28127.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				String statusName = intent
						.getStringExtra("com.ValraDex.Naghamat_islamia.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus
							.valueOf(statusName);
					switch (status) {
					case ERROR_EXPANDING:
						stopRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ValraDex.Naghamat_islamia.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.ValraDex.Naghamat_islamia.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
}
