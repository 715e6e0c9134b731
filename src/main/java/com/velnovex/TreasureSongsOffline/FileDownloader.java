/*
 * Runs file downloads one request at a time on the IntentService worker thread and reports each
 * stage through local broadcasts. onHandleIntent reads the source URL and target path, and
 * downloadFile resolves the output file, holds a Wi-Fi lock and hands the transfer to FileTransfer
 * with a BroadcastProgressListener. onHandleIntent then sends DOWNLOADED or CANCELLED. Cancel
 * requests are caught in onStartCommand on the main thread, which flips volatile flags that the
 * worker and the listener read. Each broadcast carries the request's extras plus the URL, so
 * receivers can match it to their request.
 */
package com.velnovex.TreasureSongsOffline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

	public static final String EXTRA_TOTAL_BYTES = "com.velnovex.TreasureSongsOffline.extra.TOTAL_BYTES";
	public static final String ACTION_CANCEL = "com.velnovex.TreasureSongsOffline.FileDownloader.action.CANCEL";
	public static final String BROADCAST_DOWNLOADING = "com.velnovex.TreasureSongsOffline.FileDownloader.broadcast.DOWNLOADING";
	public static final String EXTRA_FROM_URI = "com.velnovex.TreasureSongsOffline.extra.FROM_URI";
	public static final String EXTRA_TIMESTAMP = "com.velnovex.TreasureSongsOffline.extra.TIMESTAMP";
	public static final String BROADCAST_PROGRESS = "com.velnovex.TreasureSongsOffline.FileDownloader.broadcast.PROGRESS";
	public static final String EXTRA_PROGRESS_BYTES = "com.velnovex.TreasureSongsOffline.extra.PROGRESS_BYTES";
	public static final String BROADCAST_DOWNLOADED = "com.velnovex.TreasureSongsOffline.FileDownloader.broadcast.DOWNLOADED";
	public static final String EXTRA_TO_PATH = "com.velnovex.TreasureSongsOffline.extra.TO_PATH";
	public static final String BROADCAST_ERROR = "com.velnovex.TreasureSongsOffline.FileDownloader.broadcast.ERROR";
	public static final String BROADCAST_CANCELLED = "com.velnovex.TreasureSongsOffline.FileDownloader.broadcast.CANCELLED";
	public static final String EXTRA_ERROR_MESSAGE = "com.velnovex.TreasureSongsOffline.extra.ERROR_MESSAGE";
	private static final String EXTRA_ACCEPT_HEADER = "com.velnovex.TreasureSongsOffline.extra.ACCEPT_HEADER";
	private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.velnovex.TreasureSongsOffline.extra.UNACCEPTABLE_MIME_TYPES";
	private static final String EXTRA_OVERWRITE = "com.velnovex.TreasureSongsOffline.extra.OVERWRITE";

	/**
	 * Shared between the main thread (onStartCommand, onDestroy) and the worker, hence volatile.
	 * currentUrl and requestTimestamp describe the running request, so that a cancel can be
	 * matched against it.
	 */
	private volatile boolean cancelled;
	private volatile String currentUrl;
	private volatile long requestTimestamp;
	/**
	 * Set when onStartCommand has broadcast the cancel itself, so the worker does not send it again.
	 */
	private volatile boolean cancelledBroadcast;
	LocalBroadcastManager broadcastManager;
	/**
	 * Replaced for each download. It is kept so that onStartCommand and onDestroy can set its own
	 * cancelled flag, which the progress callback then reports.
	 */
	volatile BroadcastProgressListener progressListener;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Marks the transfer cancelled before the service goes away, so the next progress callback
		// reports it.
		cancelled = true;
		if (progressListener != null) {
			progressListener.cancelled = true;
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		// A cancel was handled in onStartCommand; it is queued only so the service stops as usual.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			return;
		}
		currentUrl = intent.getStringExtra(EXTRA_FROM_URI);
		requestTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
		final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		// Overwrite defaults to true when the extra is absent.
		final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
		// A missing URL or path fails at once with an error broadcast and no download.
		if (currentUrl == null || toPath == null) {
			broadcastError(currentUrl, getString(R.string.error_invalid_parameters), intent);
		} else {
			File outFile = downloadFile(currentUrl, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
			// Cancelled takes priority over a returned file. A null file means downloadFile has
			// already broadcast an error, so nothing more is sent.
			if (cancelled) {
				if (!cancelledBroadcast) {
					broadcastCancelled(currentUrl, intent);
				}
			} else if (outFile != null) {
				Intent downloadedIntent = new Intent();
				downloadedIntent.setAction(BROADCAST_DOWNLOADED);
				downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				if (intent != null) {
					// Request extras go in first, so the URI and the resolved path put next
					// replace any request values with the same names.
					downloadedIntent.putExtras(intent.getExtras());
				}
				downloadedIntent.putExtra(EXTRA_FROM_URI, currentUrl);
				downloadedIntent.putExtra(EXTRA_TO_PATH, outFile.getAbsolutePath());
				broadcastManager.sendBroadcast(downloadedIntent);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			final String action = intent.getAction();
			if (action != null && action.equals(ACTION_CANCEL)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
				boolean timestampOk = true;
				// A cancel stamped earlier than the running request is stale and is ignored. For
				// example, with request 200 and cancel 150 the download continues. A zero on
				// either side skips the check.
				if (timestamp != 0 && requestTimestamp != 0 && timestamp < requestTimestamp) {
					timestampOk = false;
				}
				// A cancel without a URI stops whatever is running. An empty URI never matches;
				// any other URI must equal the current URL.
				if (fromUri == null ||
						(fromUri.length() > 0 && fromUri.equals(currentUrl) && timestampOk)) {
					// Set before cancelled, so that once the worker reads cancelled as true it
					// also sees this flag and does not broadcast CANCELLED a second time.
					cancelledBroadcast = true;
					cancelled = true;
					if (progressListener != null) {
						progressListener.cancelled = true;
					}
					broadcastCancelled(currentUrl, intent);
					stopSelf();
				}
			}
		}

		// The cancel intent is still passed on, so it is queued and reaches onHandleIntent, which
		// returns early on it.
		return super.onStartCommand(intent, flags, startId);
	}

	private void broadcastError(String url, String errorMessage, Intent requestIntent) {

		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (requestIntent != null && requestIntent.getExtras() != null) {
			intent.putExtras(requestIntent.getExtras());
		}
		intent.putExtra(EXTRA_FROM_URI, url);
		intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastCancelled(String url, Intent requestIntent) {

		Intent intent = new Intent();
		intent.setAction(BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (requestIntent != null && requestIntent.getExtras() != null) {
			intent.putExtras(requestIntent.getExtras());
		}
		intent.putExtra(EXTRA_FROM_URI, url);
		broadcastManager.sendBroadcast(intent);
	}

	private File downloadFile(String url, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent requestIntent) {

		if (url == null || toPath == null) {
			return null;
		}

		File outFile = new File(toPath);
		// A directory target gets a file name guessed from the URL. The exception thrown here is
		// not an IOException, so it propagates out of downloadFile.
		if (outFile.isDirectory()) {
			String actualName = URLUtil.guessFileName(url, null, null);
			if (actualName != null) {
				outFile = new File(outFile, actualName);
			} else {
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			}
		}

		// With overwrite off, an existing file counts as done: no request is made, and
		// onHandleIntent reports it as DOWNLOADED without a DOWNLOADING broadcast first.
		if (!overwrite && outFile.exists()) {
			return outFile;
		}

		WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiManager.WifiLock wl = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
		try {
			if (wl != null) {
				// Not reference counted, so the single release in finally frees it. A device that
				// refuses the lock still downloads.
				wl.setReferenceCounted(false);
				try {
					wl.acquire();
				} catch (UnsupportedOperationException uoe) {
					uoe.printStackTrace();
				}
			}
			broadcastBeforeProgressStarts(url, outFile.getAbsolutePath(), requestIntent);
			// Given a copy of the request intent, so progress broadcasts carry the request's
			// extras.
			progressListener = new BroadcastProgressListener(url, new Intent(requestIntent));
			FileTransfer.download(url, outFile, acceptHeader, unacceptableMimeTypes, progressListener);
			return outFile;
		} catch (IOException ex) {
			ex.printStackTrace();
			// The error is reported here and null is returned, so onHandleIntent sends nothing
			// further unless the download was cancelled.
			broadcastError(url, ex.getMessage(), requestIntent);
		} finally {
			if (wl != null && wl.isHeld()) wl.release();
		}

		return null;
	}

	private void broadcastBeforeProgressStarts(String fromUri, String toPath, Intent requestIntent) {

		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADING);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (requestIntent != null) {
			intent.putExtras(requestIntent.getExtras());
		}
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(intent);
	}

	final class BroadcastProgressListener implements FileTransfer.ProgressListener {

		private long totalBytes;
		private String url;
		private Intent requestIntent;
		volatile boolean cancelled;

		BroadcastProgressListener(String url, Intent requestIntent) {
			this.url = url;
			this.requestIntent = requestIntent;
		}

		// 5% of the total size, but never less than 2 MiB
		@Override
		public final int getChunkSize() {
			// For example, a 100 MiB total gives 5242880 bytes (5 MiB). A 10 MiB total gives
			// 524288, which is raised to 2097152. Before setTotalBytes runs the total is 0, so the
			// result is 2 MiB.
			int chunkSize = (int) (totalBytes * .05);
			if (chunkSize < 1048576 * 2) chunkSize = 1048576 * 2;
			return chunkSize;
		}

		@Override
		public final boolean onProgress(long processedBytes) {
			// Once cancelled, no progress broadcast is sent. The flag is returned so that the
			// transfer caller learns of the cancel.
			if (!cancelled) {
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PROGRESS);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				if (requestIntent != null) {
					intent.putExtras(requestIntent.getExtras());
				}
				intent.putExtra(EXTRA_FROM_URI, url);
				intent.putExtra(EXTRA_PROGRESS_BYTES, processedBytes);
				intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
				broadcastManager.sendBroadcast(intent);
			}
			return cancelled;
		}

		@Override
		public final void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}
	}
}
