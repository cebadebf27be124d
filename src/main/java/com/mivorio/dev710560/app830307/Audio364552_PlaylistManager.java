/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, and reports each outcome through LocalBroadcastManager broadcasts. onHandleIntent
 * dispatches on the intent's action, and the load and save paths go through loadPlaylist and
 * savePlaylist. A successful load or expand stores its result in the static loadedPlaylist, which
 * later expand and save intents read, so those need a prior load or a setLoadedPlaylist call. Each
 * step records a PlaylistStatus both in a field and in shared preferences, where the static
 * isLoading, isSaving and isExpanding helpers read it. Cancel intents take effect in
 * onStartCommand, which sets the cancelled flag and stops any running loader or expander.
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

public class Audio364552_PlaylistManager extends IntentService {
	private static final String ACTION_CANCEL = "com.mivorio.dev710560.app830307.Audio364552.PlaylistManager.action.CANCEL";
	private static final String ACTION_EXPAND = "com.mivorio.dev710560.app830307.Audio364552.PlaylistManager.action.EXPAND";
	private static final String ACTION_LOAD   = "com.mivorio.dev710560.app830307.Audio364552.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE   = "com.mivorio.dev710560.app830307.Audio364552.PlaylistManager.action.SAVE";

	private static final String BROADCAST_ERROR           = "com.mivorio.dev710560.app830307.Audio364552.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev710560.app830307.Audio364552.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev710560.app830307.Audio364552.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev710560.app830307.Audio364552.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED  = "com.mivorio.dev710560.app830307.Audio364552.PlaylistManager.broadcast.PLAYLIST_SAVED";

	private static final String EXTRA_DESCRIPTIONS_RES_ID   = "com.mivorio.dev710560.app830307.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_FILENAME              = "com.mivorio.dev710560.app830307.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID          = "com.mivorio.dev710560.app830307.PlaylistManager.extra.FILES_RES_ID";
	/**
	 * Maximum file age in milliseconds for a load. Zero or less turns the staleness check off, and
	 * an intent without this extra gets one day.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS     = "com.mivorio.dev710560.app830307.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID           = "com.mivorio.dev710560.app830307.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING  = "com.mivorio.dev710560.app830307.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Carries PlaylistStatus.name() on error and not-loaded broadcasts, so receivers can tell why
	 * the request failed.
	 */
	private static final String EXTRA_STATUS                = "com.mivorio.dev710560.app830307.PlaylistManager.extra.STATUS";
	private static final String EXTRA_TITLES_RES_ID         = "com.mivorio.dev710560.app830307.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID    = "com.mivorio.dev710560.app830307.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Preferences file that holds the last status, so components without a handle on the service
	 * can read it through readStatus.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev710560.app830307.Audio364552.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * Static, so it outlives each service instance and is shared with callers of
	 * getLoadedPlaylist. Load and expand write it; expand and save read it.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Volatile because onStartCommand writes these fields on the main thread while onHandleIntent
	 * reads them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Kept in fields so that onStartCommand and onDestroy, on the main thread, can cancel the
	 * worker's current loader or expander.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	public Audio364552_PlaylistManager() {
		super("Audio364552_PlaylistManager");
	}

	/**
	 * Returns the loaded playlist, or null when the loader was cancelled or failed, or the file is
	 * stale, missing or unreadable. Except for a plain cancel, each null case sets a status that
	 * says why. Only a success sets FRESH and notifies AudioService; the caller stores the result.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist loaded = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The start time is taken before loading, so the file's age is measured from when
				// the request began.
				final long startTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}
				// Example: maxAge 86,400,000 and a timestamp 90,000,000 ms before startTime give
				// fileAge 90,000,000, which is above the limit, so the status is STALE. A
				// timestamp later than startTime gives a negative age and is also STALE.
				final long fileAge = startTime - loader.timestamp;
				if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					return loaded;
				}
				loaded = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(loaded);
			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loaded;
	}

	/**
	 * On success, broadcasts PLAYLIST_SAVED with the filename and returns early. A null playlist,
	 * a null or empty filename, or an IOException all fall through to ERROR_SAVING and an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlistToSave, String filename) {
		if (playlistToSave != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader field while the status is SAVING means onDestroy leaves this
			// loader running.
			loader = new Playlist.PlaylistLoader(playlistToSave);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
				return;
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Reads the status field, so each caller sets the status first. Filename and playlist id are
	 * added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * A max age of 0 turns off the staleness check, so a file of any age is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio364552_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the current playlist if one has been loaded.
	 * @return the current playlist (if one has been loaded) or null (if not).
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	/**
	 * Uses commit rather than apply, so the value is written before this returns and readStatus
	 * sees it right away.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		final SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor prefsEditor = preferences.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(PREF_STATUS, newStatus.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing is stored. A stored name must match a PlaylistStatus constant,
	 * or valueOf throws IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (preferences != null && preferences.contains(PREF_STATUS)) {
			final String s = preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			currentStatus = PlaylistStatus.valueOf(s);
		}
		return currentStatus;
	}
	
	static boolean isSaving(ContextWrapper contextWrapper) {
		final PlaylistStatus currentStatus = readStatus(contextWrapper);
		// EXPANDING counts as both saving and loading, so during an expand isSaving and isLoading
		// are both true.
		return (currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoading(ContextWrapper contextWrapper) {
		final PlaylistStatus currentStatus = readStatus(contextWrapper);
		return (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * The action and broadcast strings start with this prefix; the extra keys use a different one.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev710560.app830307.Audio364552.PlaylistManager.";
	}
	
	/**
	 * Called when the Service is first created. Sets up the broadcast
	 * manager used by the service.
	 * 
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is left alone while the status is SAVING, so a save in progress is not marked
		// cancelled. A pending or running expander is always cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Performs the actual work of the intent in a separate thread. This method
	 * should return as soon as the work is completed.
	 * 
	 * @see android.app.IntentService#onHandleIntent(Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) { // Load action
				// LOADING is set before the filename is checked, so even a rejected request passes
				// through it.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default is 24*60*60*1000 = 86,400,000 ms; the int product fits and is widened to
				// long.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked before the result, so a cancelled request reports
					// CANCELLED_LOADING even if a playlist came back.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							final Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast goes out, so receivers that call
							// getLoadedPlaylist get the new playlist.
							loadedPlaylist = playlist;
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(loadedIntent);
						}
					} else {
						final Intent intentNotLoaded = new Intent();
						intentNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						intentNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or
						// still LOADING when the loader was cancelled without an exception.
						intentNotLoaded.putExtra(EXTRA_STATUS, status.name());
						intentNotLoaded.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(intentNotLoaded);
					}
				} else {
					// A null or empty filename skips loading and reports ERROR_LOADING.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) { // Expand action
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion builds on whatever loadedPlaylist holds when the intent is handled. If
				// it is null, the request ends in ERROR_EXPANDING with no ids.
				final Playlist basePlaylist = loadedPlaylist;
				if (basePlaylist != null) {
					final String basePlaylistId = basePlaylist.id;
					// Each id must name a string-array resource; getStringArray throws
					// Resources.NotFoundException for the default 0 or any other missing id.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String expandedFileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check, but savePlaylist then rejects it and
					// reports ERROR_SAVING.
					final boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) && !"".equals(expandedFileName);
					Playlist playlist = null;
					// Snapshot of the flag, so the final outcome below uses the same answer as
					// this branch even if a cancel arrives meanwhile.
					final boolean cancelledBeforeExpanding = cancelled;
					if (cancelledBeforeExpanding) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
					} else if (basePlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// The constructor takes the base id and name, and the remaining
							// metadata is copied from the base before the tracks are expanded.
							expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
							if (expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.description = basePlaylist.description;
								expander.author = basePlaylist.author;
								expander.imageUrl = basePlaylist.imageUrl;
								expander.link = basePlaylist.link;
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Outcome order: an early cancel was already reported, then an expander
					// cancel, then success, and last any other failure such as missing resources.
					if (cancelledBeforeExpanding) {
						// Already reported as CANCELLED_EXPANDING above.
					} else if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is given the base playlist; loadedPlaylist is replaced by
						// the expanded one just below.
						AudioService.onPlaylistExpanded(basePlaylist);
						if (playlist != null) {
							final Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = playlist;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}
						if (saveAfterExpanding) {
							// Runs after the EXPANDED broadcast, so the status moves on to SAVING
							// and then SAVED or ERROR_SAVING.
							savePlaylist(playlist, expandedFileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, basePlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) { // Save action
				setStatus(PlaylistStatus.SAVING);
				// A null loadedPlaylist or filename makes savePlaylist report ERROR_SAVING.
				final Playlist playlistToSave = loadedPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlistToSave, filename);
			} else if (ACTION_CANCEL.equals(action)) { // Cancel action
				// Nothing to do here: the cancelled instance variable is set in
				// the onStartCommand method.
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread as each intent arrives, while IntentService
		// handles queued intents one at a time. Cancelling here reaches a load or expand that is
		// already running instead of waiting behind it. The cancel intent is still passed to super
		// and queued, where onHandleIntent ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
