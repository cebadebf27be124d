/*
 * Downloads one HTTP resource per queued intent into a file or a directory and reports each stage
 * through local broadcasts that carry the request's extras. onHandleIntent runs on the
 * IntentService worker thread and calls download. download resolves the target file, holds a Wi-Fi
 * lock and opens the connection through HttpUtils, then streams into the file while
 * ProgressListener broadcasts progress. Cancel requests are read in onStartCommand on the main
 * thread before they are queued, so they can reach a running download. The volatile currentUri,
 * currentTimestamp and cancelled fields and the listener's own flag carry that state between the
 * two threads.
 */
package com.mivorio.dev710560.app830307;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService
{
	/**
	 * With no EXTRA_FROM_URI a cancel stops whatever is running; with a uri it stops only a
	 * matching download.
	 */
	public static final String ACTION_CANCEL = "com.mivorio.dev710560.app830307.FileDownloader.action.CANCEL";

	public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev710560.app830307.FileDownloader.broadcast.DOWNLOADING";
	public static final String BROADCAST_DOWNLOADED  = "com.mivorio.dev710560.app830307.FileDownloader.broadcast.DOWNLOADED";
	public static final String BROADCAST_PROGRESS    = "com.mivorio.dev710560.app830307.FileDownloader.broadcast.PROGRESS";
	public static final String BROADCAST_ERROR       = "com.mivorio.dev710560.app830307.FileDownloader.broadcast.ERROR";
	public static final String BROADCAST_CANCELLED   = "com.mivorio.dev710560.app830307.FileDownloader.broadcast.CANCELLED";

	/**
	 * Each broadcast first copies every extra of the request intent and then sets its own keys
	 * from this list, so receivers can read their own request keys back.
	 */
	public static final String EXTRA_FROM_URI             = "com.mivorio.dev710560.app830307.extra.FROM_URI";
	public static final String EXTRA_TO_PATH              = "com.mivorio.dev710560.app830307.extra.TO_PATH";
	public static final String EXTRA_ACCEPT_HEADER        = "com.mivorio.dev710560.app830307.extra.ACCEPT_HEADER";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev710560.app830307.extra.UNACCEPTABLE_MIME_TYPES";
	public static final String EXTRA_OVERWRITE            = "com.mivorio.dev710560.app830307.extra.OVERWRITE";
	public static final String EXTRA_TIMESTAMP            = "com.mivorio.dev710560.app830307.extra.TIMESTAMP";
	public static final String EXTRA_PROGRESS_BYTES       = "com.mivorio.dev710560.app830307.extra.PROGRESS_BYTES";
	public static final String EXTRA_TOTAL_BYTES          = "com.mivorio.dev710560.app830307.extra.TOTAL_BYTES";
	public static final String EXTRA_ERROR_MESSAGE        = "com.mivorio.dev710560.app830307.extra.ERROR_MESSAGE";

	/**
	 * Set in onCreate; every broadcast goes through it, so only receivers in this process get
	 * them.
	 */
	LocalBroadcastManager broadcastManager;
	/**
	 * Written by the worker thread and read by onStartCommand on the main thread to decide whether
	 * a cancel targets the running download.
	 */
	private volatile String currentUri;
	private volatile long currentTimestamp;
	private volatile boolean cancelled;
	/**
	 * Replaced at the start of each download; onStartCommand and onDestroy raise its flag so the
	 * transfer in progress sees the cancel.
	 */
	ProgressListener progressListener;


	public FileDownloader()
	{
		super("FileDownloader");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Raising both flags tells a download still running on the worker thread that the service
		// is going away.
		cancelled = true;
		if (progressListener != null)
			progressListener.cancelled = true;

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Cancel requests are handled in onStartCommand and are not downloads.
		if (ACTION_CANCEL.equals(intent.getAction()))
			return;

		// Stored before any check so that a cancel arriving during the download can be matched
		// against them.
		currentUri = intent.getStringExtra(EXTRA_FROM_URI);
		currentTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
		String uri = currentUri;
		String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		ArrayList<String> notAcceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		// Defaults to true, so without this extra an existing file is replaced.
		boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

		if (uri == null || toPath == null)
		{
			broadcastError(uri, getString(R.string.error_invalid_parameters), intent);
			return;
		}

		// A null result after an IOException has already been broadcast as an error, so nothing
		// more is sent unless the cancel flag is set.
		File dest = download(uri, toPath, acceptHeader, notAcceptableMimeTypes, overwrite, intent);

		// Checked before the success path, so a cancelled job is reported as CANCELLED even when
		// download returned a file.
		if (cancelled)
		{
			broadcastCancelled(uri, intent);
			return;
		}

		if (dest != null)
			broadcastDownloaded(uri, dest.getAbsolutePath(), intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
            if (action != null) // action can be null
            {
				if (action.equals(ACTION_CANCEL))
				{
					String uri = intent.getStringExtra(EXTRA_FROM_URI);
					long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);

					// A timestamp of 0 on either side skips this check; otherwise the cancel must
					// not be older than the job, e.g. cancel 100 against current 120 is ignored,
					// while 120 or 130 cancels.
					boolean sameTimestamp = true;
					if (timestamp != 0L && currentTimestamp != 0L)
						sameTimestamp = timestamp >= currentTimestamp;

					// A null uri cancels unconditionally; an empty uri never matches.
					if (uri == null || (uri.length() > 0 && uri.equals(currentUri) && sameTimestamp))
					{
						cancelled = true;
						if (progressListener != null)
							progressListener.cancelled = true;
						broadcastCancelled(currentUri, intent);

						// The cancel intent still goes to super below, so it is queued and then
						// skipped at the top of onHandleIntent.
						stopSelf();
					}
				}
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	private File download(String uri, String toPath, String acceptHeader, Collection<String> notAcceptableMimeTypes, boolean overwrite, Intent extraData)
	{
		if (uri == null || toPath == null)
			return null;

		File saveFile = new File(toPath);
		// The IllegalArgumentException thrown when no name can be guessed is raised before the try
		// block, so it leaves this method uncaught.
		if (saveFile.isDirectory())
		{
			// Automatically pick up the filename from the uri
			String guessedFilename = URLUtil.guessFileName(uri, null, null);
			if (guessedFilename == null)
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));

			saveFile = new File(saveFile, guessedFilename);
		}

		// With overwrite off, an existing file is returned untouched, so onHandleIntent reports it
		// as DOWNLOADED without any network access.
		if (!overwrite && saveFile.exists())
			return saveFile;

		WifiManager m = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiManager.WifiLock wifiLock = m.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

		try
		{
			if (wifiLock != null)
			{
				// Not reference counted, so the single release in finally frees it.
				wifiLock.setReferenceCounted(false);
				try
				{
					// If the device refuses the lock, the failure is only logged and the download
					// goes on without it.
					wifiLock.acquire();
				}
				catch (UnsupportedOperationException e)
				{
					e.printStackTrace();
				}
			}

			String savedPath = saveFile.getAbsolutePath();

			Intent intent = new Intent();
			intent.setAction(BROADCAST_DOWNLOADING);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			if (extraData != null)
				intent.putExtras(extraData.getExtras());
			intent.putExtra(EXTRA_FROM_URI, uri);
			intent.putExtra(EXTRA_TO_PATH, savedPath);
			broadcastManager.sendBroadcast(intent);

			// The listener gets its own copy of the request intent for its progress broadcasts.
			progressListener = new ProgressListener(uri, new Intent(extraData));
			ProgressListener listener = progressListener;
			if (uri == null)
				throw new IllegalArgumentException("spec cannot be null");

			HttpURLConnection connection = HttpUtils.openConnection(uri, acceptHeader, null, 30*1000, 60*1000);
			if (connection != null)
			{
				// A rejected content type closes the connection and is thrown as
				// FileNotFoundException, an IOException, so it ends in the error broadcast below.
				if (notAcceptableMimeTypes != null && HttpUtils.isContentTypeUnacceptable(connection, notAcceptableMimeTypes))
				{
					connection.disconnect();
					throw new FileNotFoundException("Unacceptable content-type.");
				}

				// downloadToFile gets the listener, which takes the total size, reports progress
				// and hands back the cancel flag.
				HttpUtils.downloadToFile(connection, saveFile, listener);
			}

			return saveFile;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			broadcastError(uri, e.getMessage(), extraData);
		}
		finally
		{
			// Runs on every exit from the try, including a thrown exception, and skips release
			// when acquire did not take the lock.
			if (wifiLock != null && wifiLock.isHeld())
				wifiLock.release();
		}

		return null;
	}

	private void broadcastDownloaded(String fromUri, String savedPath, Intent extraData)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (extraData != null)
			intent.putExtras(extraData.getExtras());
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, savedPath);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String fromUri, String errorMessage, Intent extraData)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (extraData != null)
			intent.putExtras(extraData.getExtras());
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastCancelled(String fromUri, Intent extraData)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (extraData != null)
			intent.putExtras(extraData.getExtras());
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Each call here comes from HttpUtils.downloadToFile on the worker thread, while its volatile
	 * flag can be raised from the main thread.
	 */
	private final class ProgressListener implements HttpUtils.DownloadListener
	{
		private String uri;
		private long totalBytes;
		private Intent requestIntent;
		volatile boolean cancelled;

		ProgressListener(String uri, Intent requestIntent)
		{
			this.uri = uri;
			this.requestIntent = requestIntent;
		}

		/**
		 * Five percent of the total, never below 2*1024*1024 = 2,097,152: a 104,857,600 total
		 * gives 5,242,880; 10,485,760 gives 524,288 and falls back to 2,097,152, as does an
		 * unknown total of 0.
		 */
		@Override
		public final int getProgressInterval()
		{
			// use 5%, or force at least 2mb
			return Math.max((int)(totalBytes*0.05), 2*1024*1024);
		}

		@Override
		public final void setTotalBytes(long bytes)
		{
			totalBytes = bytes;
		}

		/**
		 * Sends nothing once cancelled and returns the flag so downloadToFile learns of the
		 * cancel.
		 */
		@Override
		public final boolean onProgress(long downloadedBytes)
		{
			if (!cancelled)
			{
				// Fields are read into locals once so each broadcast is built from one snapshot.
				String uri = this.uri;
				long totalBytes = this.totalBytes;
				Intent requestIntent = this.requestIntent;

				Intent intent = new Intent();
				intent.setAction(BROADCAST_PROGRESS);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				if (requestIntent != null)
					intent.putExtras(requestIntent.getExtras());
				intent.putExtra(EXTRA_FROM_URI, uri);
				intent.putExtra(EXTRA_PROGRESS_BYTES, downloadedBytes);
				intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
				broadcastManager.sendBroadcast(intent);
			}

			return cancelled;
		}
	}
}
