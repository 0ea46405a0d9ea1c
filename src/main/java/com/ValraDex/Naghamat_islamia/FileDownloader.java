package com.ValraDex.Naghamat_islamia;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.WifiLock;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A subclass of {@link IntentService} to perform file downloads
 * and send corresponding broadcasts at start, progress, error and finished download.
 * <p/>
 * onHandleIntent(Intent intent) is executed on a worker thread, separated from the UI thread. It
 * performs file download using the {@link HttpDownloadHelper} class. During the download process,
 * progress intents of type
 * {@code FileDownloader.broadcast.PROGRESS} are broadcast using LocalBroadcastManager (the
 * recommended way for local listeners).
 * <p/>
 * When download finishes successfully or fails due to an error, a
 * {@code FileDownloader.broadcast.DOWNLOADED} or {@code FileDownloader.broadcast.ERROR} broadcast
 * is sent respectively.
 * <p/>
 * It holds a Wi-Fi lock ({@link WifiLock}) while downloading.
 */
public class FileDownloader extends IntentService {

	/**
	 * These fields are volatile because they are written by onStartCommand on the main thread and
	 * read by the worker thread in onHandleIntent.
	 */
	private volatile boolean cancelled;
	private volatile long timestamp;
	private volatile String url;
	/** The stamps of the cancels that came for downloads still in the queue, by their URI. */
	private final Map<String, Long> queuedCancels = new ConcurrentHashMap<>();

	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * Downloads {@code url} to {@code outputPath} and returns the resulting file,
	 * or null if the parameters are missing or the download failed.
	 */
	private File downloadFile(String url, String outputPath,
		String acceptHeader, Collection<String> unacceptableMimeTypes,
		boolean overwriteExisting, Intent originalIntent) {
		File outputFile = null;

		if (url == null || outputPath == null)
			return null;

		File f = new File(outputPath);

		if (f.isDirectory()) {
			// When the output path is a directory, a file name is guessed from the URL and the
			// download is written inside that directory.
			String newFilename = URLUtil.guessFileName(url, null, null);

			if (newFilename == null)
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));

			f = new File(f, newFilename);
		}

		outputFile = f;

		if (overwriteExisting || !outputFile.exists()) {

			WifiManager wm = (WifiManager) getApplicationContext().getSystemService(
				Context.WIFI_SERVICE);

			// WifiLock is required to keep the Wi-Fi radio on so that the operations, regarding the
			// data transfers over Wi-Fi, keep working when the backlight of the device is turned off.
			WifiLock wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

	        try
			{
			    if (wifiLock != null)
			    {
			        // With reference counting off, a single release() frees the lock however many
			        // times it was acquired.
			        wifiLock.setReferenceCounted(false);

			        try
			        {
			        	// Some devices throw UnsupportedOperationException here. The download
			        	// still goes ahead without a lock.
			        	wifiLock.acquire();
			        } catch (UnsupportedOperationException uoe)
				{
			        	uoe.printStackTrace();
		        	}
			    }

				String absolutePath = outputFile.getAbsolutePath();

				Intent startedIntent = new Intent();
				startedIntent.setAction(BROADCAST_PREFIX + "DOWNLOADING");
				startedIntent.addCategory(Intent.CATEGORY_DEFAULT);

				if (originalIntent != null)
					startedIntent.putExtras(originalIntent.getExtras());

				startedIntent.putExtra("com.ValraDex.Naghamat_islamia.extra.FROM_URI", url);
				startedIntent.putExtra("com.ValraDex.Naghamat_islamia.extra.TO_PATH", absolutePath);

				broadcastManager.sendBroadcast(startedIntent);

				// The listener is stored in a field so that onStartCommand and onDestroy can mark
				// it cancelled while the download runs.
				progressListener = new DownloadProgressListener(url, new Intent(originalIntent));

				if (url == null)
					throw new IllegalArgumentException("spec cannot be null");

				// The timeouts are in milliseconds: 30 s to connect and 60 s to read.
				HttpURLConnection httpUrlConnection = HttpDownloadHelper.openConnection(url, acceptHeader,
					null, 30000,
					60000);

				if (httpUrlConnection != null)
				{
					if (unacceptableMimeTypes != null && HttpDownloadHelper.isContentTypeUnacceptable(
						httpUrlConnection, unacceptableMimeTypes))
					{
						// A FileNotFoundException is an IOException, so a rejected content type is
						// reported through broadcastError, just like a network failure.
						httpUrlConnection.disconnect();
						throw new FileNotFoundException("Unacceptable content-type.");
					}

					HttpDownloadHelper.download(httpUrlConnection, outputFile,
						progressListener);
				}
			} catch (IOException e) {
				e.printStackTrace();
				broadcastError(url, e.getMessage(), originalIntent);
				// Setting outputFile to null stops onHandleIntent from also broadcasting
				// DOWNLOADED after an ERROR.
				outputFile = null;
			} finally {
				if (wifiLock != null && wifiLock.isHeld())
					wifiLock.release();
			}
		}

		// If the file already exists and overwriting is off, the existing file is returned without
		// any download.
		return outputFile;
	}

	private void broadcastCancelled(String fromUri, Intent originalIntent) {
		Intent cancelledIntent = new Intent();
		cancelledIntent.setAction(BROADCAST_PREFIX + "CANCELLED");
		cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);

		if (originalIntent != null)
			cancelledIntent.putExtras(originalIntent.getExtras());

		cancelledIntent.putExtra("com.ValraDex.Naghamat_islamia.extra.FROM_URI", fromUri);

		broadcastManager.sendBroadcast(cancelledIntent);
	}

	private void broadcastError(String fromUri, String message, Intent originalIntent) {
		Intent eIntent = new Intent();
		eIntent.setAction(BROADCAST_PREFIX + "ERROR");
		eIntent.addCategory(Intent.CATEGORY_DEFAULT);

		if (originalIntent != null)
			eIntent.putExtras(originalIntent.getExtras());

		eIntent.putExtra("com.ValraDex.Naghamat_islamia.extra.FROM_URI", fromUri);
		eIntent.putExtra("com.ValraDex.Naghamat_islamia.extra.ERROR_MESSAGE", message);

		broadcastManager.sendBroadcast(eIntent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		cancelled = true;

		if (this.progressListener != null)
			progressListener.cancelled = true;

		super.onDestroy();
	}

	/**
	 * onHandleIntent(Intent intent) contains the core logic of this class.
	 * It is executed on a worker thread, separated from the UI thread.
	 * It performs file download using the {@link HttpDownloadHelper} class.
	 * During the download process, broadcasts of type
	 * {@code FileDownloader.broadcast.PROGRESS} are sent using LocalBroadcastManager.
	 * <p/>
	 * When download finishes successfully or fails due to an error, a
	 * {@code FileDownloader.broadcast.DOWNLOADED} or {@code FileDownloader.broadcast.ERROR} broadcast
	 * is sent respectively.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// A cancel was dealt with in onStartCommand; it comes here only to keep its place in the queue.
		if ("com.ValraDex.Naghamat_islamia.FileDownloader.action.CANCEL".equals(intent.getAction()))
			return;

		cancelled = false;
		url = intent.getStringExtra("com.ValraDex.Naghamat_islamia.extra.FROM_URI");
		timestamp = intent.getLongExtra("com.ValraDex.Naghamat_islamia.extra.TIMESTAMP", 0);
		Long cancelledAt = url == null ? null : queuedCancels.remove(url);

		// A download cancelled while it was queued is passed over, by the same age check as a
		// running one. Its CANCELLED went out when the cancel came.
		if (cancelledAt != null && reaches(cancelledAt, timestamp))
			return;

		String outputPath = intent.getStringExtra("com.ValraDex.Naghamat_islamia.extra.TO_PATH");
		String acceptHeader = intent.getStringExtra("com.ValraDex.Naghamat_islamia.extra.ACCEPT_HEADER");
		final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.ValraDex.Naghamat_islamia.extra.UNACCEPTABLE_MIME_TYPES");
		// Overwriting defaults to true when the extra is absent.
		boolean overwriteExisting = intent.getBooleanExtra("com.ValraDex.Naghamat_islamia.extra.OVERWRITE", true);

		if (url != null && outputPath != null) {
			File outputFile = downloadFile(url, outputPath, acceptHeader,
				unacceptableMimeTypes, overwriteExisting, intent);

			// Cancellation is checked before success, so a cancelled download never reports
			// DOWNLOADED even when a file was returned. Its CANCELLED went out when the cancel came.
			if (!cancelled && outputFile != null)
				broadcastFinished(url, outputFile.getAbsolutePath(), intent);
		} else
			broadcastError(url, getString(R.string.error_invalid_parameters), intent);
	}

	/**
	 * A zero timestamp on either side skips the age check. Otherwise, a cancel stamped older than
	 * the download does not reach it.
	 */
	private static boolean reaches(long cancelTimestamp, long downloadTimestamp) {
		return !(cancelTimestamp != 0 && downloadTimestamp != 0 && cancelTimestamp < downloadTimestamp);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();

			if (action != null && action.equals("com.ValraDex.Naghamat_islamia.FileDownloader.action.CANCEL")) {
				boolean match = true;

				String from = intent.getStringExtra("com.ValraDex.Naghamat_islamia.extra.FROM_URI");
				long cancelTimestamp = intent.getLongExtra("com.ValraDex.Naghamat_islamia.extra.TIMESTAMP", 0);
				boolean newerTimestamp = reaches(cancelTimestamp, timestamp);

				// A missing URI cancels any download; an empty one matches nothing
				if (from != null)
					match = from.length() > 0 && from.equals(url) && newerTimestamp;

				if (match) {
					// onStartCommand runs on the main thread, so a cancel can reach a download
					// that is still running on the worker thread.
					cancelled = true;

					if (progressListener != null)
						progressListener.cancelled = true;

					broadcastCancelled(url, intent);
				} else if (from != null && from.length() > 0 && !from.equals(url)) {
					queuedCancels.put(from, cancelTimestamp);
					broadcastCancelled(from, intent);
				}
			}
		}

		// Cancel intents are also handed to the superclass, which queues them for onHandleIntent,
		// so that the service stops only after the downloads queued before them.
		return super.onStartCommand(intent, flags, startId);
	}

	private void broadcastFinished(String fromUri, String outputFilepath, Intent originalIntent) {
		Intent finishedIntent = new Intent();
		finishedIntent.setAction(BROADCAST_PREFIX + "DOWNLOADED");
		finishedIntent.addCategory(Intent.CATEGORY_DEFAULT);

		if (originalIntent != null)
			finishedIntent.putExtras(originalIntent.getExtras());

		finishedIntent.putExtra("com.ValraDex.Naghamat_islamia.extra.FROM_URI", fromUri);
		finishedIntent.putExtra("com.ValraDex.Naghamat_islamia.extra.TO_PATH", outputFilepath);

		broadcastManager.sendBroadcast(finishedIntent);
	}

	private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent originalIntent) {
		Intent progressIntent = new Intent();
		progressIntent.setAction(BROADCAST_PREFIX + "PROGRESS");
		progressIntent.addCategory(Intent.CATEGORY_DEFAULT);

		if (originalIntent != null)
			progressIntent.putExtras(originalIntent.getExtras());

		progressIntent.putExtra("com.ValraDex.Naghamat_islamia.extra.FROM_URI", fromUri);
		progressIntent.putExtra("com.ValraDex.Naghamat_islamia.extra.PROGRESS_BYTES", progressBytes);
		progressIntent.putExtra("com.ValraDex.Naghamat_islamia.extra.TOTAL_BYTES", totalBytes);

		broadcastManager.sendBroadcast(progressIntent);
	}

	/** The broadcast prefix for the filter names of all intents broadcast by this class. */
	static final String BROADCAST_PREFIX = "com.ValraDex.Naghamat_islamia.FileDownloader.broadcast.";
	LocalBroadcastManager broadcastManager;
	DownloadProgressListener progressListener;
	/**
	 * Implementation of {@link HttpDownloadHelper.ProgressCallback} used to notify the
	 * {@link com.ValraDex.Naghamat_islamia.FileDownloader} instance about the progress
	 * of the download process by sending broadcasts.
	 */
	final class DownloadProgressListener implements HttpDownloadHelper.ProgressCallback {
		/** Set on the main thread by a cancel, read on the worker thread. */
		volatile boolean cancelled;

		/** The URL of the file being downloaded. */
		private String fromUri;

		/** The original intent of the FileDownloader */
		private Intent originalIntent;

		/** The size of the file being downloaded (in bytes). */
		private long totalBytes;

		/**
		 * Instantiates a new DownloadProgressListener.
		 */
		DownloadProgressListener(String fromUri, Intent originalIntent) {
			this.fromUri = fromUri;
			this.originalIntent = originalIntent;
		}

		@Override
		public final int getChunkSize() {
			// Progress is reported every 5% of the total, but never more often than every 2 MiB.
			// For example, a 100 MiB file gets a step of 5 MiB, and a 10 MiB file gets 2 MiB. If
			// totalBytes is unknown or 0, the step is 2 MiB.
			return Math.max((int) (0.05 * totalBytes), 2097152);
		}

		@Override
		public final boolean onProgress(long progressBytes) {
			if (!cancelled)
				broadcastProgress(fromUri, progressBytes, totalBytes, originalIntent);

			// Returning true tells the helper to stop the transfer. Once cancelled, no further
			// progress broadcasts are sent.
			return cancelled;
		}

		@Override
		public final void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}
	}
}
