/*
 * Loads, expands and saves a playlist on the service's worker thread, one queued intent at a time,
 * and reports each outcome as a local broadcast. Each step records a status both in the volatile
 * status field and in shared preferences, so other components can poll it through getStatus,
 * isLoading, isExpanding and isSaving. The playlist that a successful load or expand produces is
 * kept in a static field shared across service instances, and the expand and save actions read it
 * from there. Cancel intents are handled in onStartCommand on the main thread, which flags the
 * loader or expander that the worker thread may be running.
 */
package com.mivorio.dev710560.app830307;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

// Runs on a background thread
public class Audio364534_PlaylistManager extends IntentService {
	/**
	 * Holds the last value passed to setStatus; volatile because the worker thread writes it and
	 * onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by every load and by every save; onStartCommand and onDestroy mark it cancelled
	 * from the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a cancel intent and never cleared in this instance, so any later load or expand
	 * intent that this instance handles is reported as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Static, so it outlives the service instance; a successful load or expand writes it, and
	 * expand and save read it.
	 */
	private static Playlist currentPlaylist;

	public Audio364534_PlaylistManager() {
		super("Audio364534_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While a save is running its loader is left alone on destroy, but an expander that is
		// pending or running is cancelled either way.
		if (status != PlaylistStatus.SAVING) {
			if (this.loader != null && (loader.isPending()
					|| loader.isRunning())) {
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;

		final String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// If the extra is absent the default of one day applies; createLoadIntent passes 0,
			// which turns the age check off.
			final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS); 
			// The error broadcast carries the filename only when it is non-null, so a null name
			// sends the status alone.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

			// Checked after loadPlaylist returns, so a cancel that arrives during the load
			// discards even a successful result and currentPlaylist is left unchanged.
			if (cancelled
					|| (loader != null && loader.isCancelled())
					|| (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			if (playlist != null) {
				broadcastLoadSuccess(filename, playlist);				
			} else {
				final Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_STATUS, status.name());		
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
			}
		}
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			// Expanding works on the stored playlist, so a load or setCurrentPlaylist call has to
			// come first.
			final Playlist playlist = Audio364534_PlaylistManager.currentPlaylist;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			String playlistId = playlist.id;
			Playlist expandedPlaylist = null;
			// A missing id defaults to 0; all four are passed to getStringArray below, so callers
			// must supply each of them.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			Resources r;
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty filename forces saveAfter off; a null filename does not, and savePlaylist
			// then reports ERROR_SAVING.
			boolean saveAfter = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			
			if (cancelled) {
				// Reported as cancelled here and, unless the expander was cancelled, as failed below
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else {
				r = getResources();
				if (r != null) {
					// Stored in the field before expand runs, so a cancel handled in
					// onStartCommand can reach it while expansion is in progress.
					expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
					if (expander != null) {
						String[] files = r.getStringArray(filesResId);
						String[] titles = r.getStringArray(titlesResId);
						String[] descriptions = r.getStringArray(descriptionsResId);
						String[] trackTypes = r.getStringArray(trackTypesResId);

						// Copies the source playlist's metadata so that the built playlist keeps
						// it.
						expander.author = playlist.author;
						expander.link = playlist.link;
						expander.description = playlist.description;
						expander.imageUrl = playlist.imageUrl;

						expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}

			// A cancel during expand is detected only after expand returns, and the built result
			// is then dropped.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			
			if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);

				// Receives the playlist as it was before expansion, because currentPlaylist is
				// replaced only below.
				AudioService.onPlaylistExpanded(playlist);
				if (expandedPlaylist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					Audio364534_PlaylistManager.currentPlaylist = expandedPlaylist;
					broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(broadcast);
				}

				// Saving then moves the status to SAVING and on to SAVED or ERROR_SAVING,
				// overwriting EXPANDED.
				if (saveAfter)
					savePlaylist(expandedPlaylist, filename);
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}
		else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			
			String filename = intent.getStringExtra(EXTRA_FILENAME);

			// A null stored playlist or an empty filename ends in an ERROR_SAVING broadcast.
			savePlaylist(currentPlaylist, filename);
		}
		else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId) {
		if (intent != null) {
			// onStartCommand runs on the main thread before the intent is queued, so it can reach
			// a load or expand that the worker thread is running.
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;

				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

				if (expander != null)
					expander.cancel();

				stopSelf();
			}
		}

		// The cancel intent is still handed to the queue, where onHandleIntent takes no action for
		// it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns null when the load is cancelled or fails, or when the file is missing or stale. Only
	 * the failed, stale and missing cases set a status here.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the load, so age is measured from the request. Example: timestamp
				// 1000 and loadTime 5000 give age 4000, which is fresh under the default of
				// 86400000.
				final long loadTime = System.currentTimeMillis();

				loader.load(this, filename);

				if (loader.isCancelled())
					return null;

				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}

				final long age = loadTime - loader.timestamp;

				// A max age of zero or less skips the check; a timestamp later than loadTime gives
				// a negative age and counts as stale.
				if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				// This sets FRESH and notifies AudioService, but currentPlaylist is set only
				// later, by broadcastLoadSuccess.
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * A null playlist, an empty or null filename and an IOException all fall through to the
	 * ERROR_SAVING broadcast at the end.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null
				&& filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// Replaces the loader field; while the status is SAVING, onDestroy does not cancel it.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
	
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
									
					// Returning here skips the error status and error broadcast below.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void broadcastLoadSuccess(final String filename, final Playlist playlist) {
		if (playlist != null) {
			final Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			// currentPlaylist is replaced only when a non-null playlist is broadcast.
			currentPlaylist = playlist;
			broadcast.putExtra(EXTRA_FILENAME, filename);
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcast);
		}
	}

	/**
	 * commit writes synchronously, so the new status is in preferences before any broadcast that
	 * follows.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();  
			if (editor != null) {
				editor.putString(STATUS, status.name());
				editor.commit();
			}				
		}		
	}
	
	/**
	 * Reads the status field, so setStatus must be called before this to put the right status in
	 * the broadcast.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * A max age of 0 turns off the staleness check, so a saved copy of any age is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio364534_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return (intent);
	}

	/**
	 * Returns UNKNOWN when no status was ever written; valueOf throws if the stored name matches
	 * no enum constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS)) {
				final String status = prefs.getString(STATUS,
						PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(status);
			}
		}

		return result;
	}

	/**
	 * EXPANDING counts as loading here.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Both SAVING and EXPANDING count as saving here.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING);
	}

	public static String getPrefix() {
		return PREFS_NAME + ".";
	}

	public static final String PREFS_NAME = "com.mivorio.dev710560.app830307.Audio364534.PlaylistManager";
	public static final String EXTRA_FILENAME = "com.mivorio.dev710560.app830307.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev710560.app830307.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev710560.app830307.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev710560.app830307.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev710560.app830307.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev710560.app830307.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev710560.app830307.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev710560.app830307.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev710560.app830307.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * One day in milliseconds: 24 × 60 × 60 × 1000.
	 */
	public static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * The key under which setStatus stores the status name in the PREFS_NAME preferences file.
	 */
	public static final String STATUS = "STATUS";

	/**
	 * The broadcast and action names are built from PREFS_NAME, while the extras above use their
	 * own fixed prefix.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = PREFS_NAME + ".broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFS_NAME + ".broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = PREFS_NAME + ".broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_EXPANDED = PREFS_NAME + ".broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = PREFS_NAME + ".broadcast.PLAYLIST_SAVED";

	public static final String ACTION_LOAD = PREFS_NAME + ".action.LOAD";
	public static final String ACTION_EXPAND = PREFS_NAME + ".action.EXPAND";
	public static final String ACTION_SAVE = PREFS_NAME + ".action.SAVE";
	public static final String ACTION_CANCEL = PREFS_NAME + ".action.CANCEL";
}
