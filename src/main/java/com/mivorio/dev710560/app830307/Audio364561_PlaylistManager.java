/*
 * Runs playlist work on the IntentService worker thread. A load reads a playlist file and keeps
 * the result in the static current playlist. An expand rebuilds that current playlist from four
 * string-array resources and may then save it, and a save writes the current playlist to a file.
 * Each step records its status both in a volatile field and in private shared preferences, so
 * other components can read progress through the static status helpers without binding. Results
 * and failures go out as local broadcasts carrying the filename, playlist id or status name, while
 * a cancel intent is acted on in onStartCommand so it need not wait behind the current job.
 */
package com.mivorio.dev710560.app830307;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * 
 * The logic is as follows:
 * - load playlist asynchronously in a separate service
 * - expand playlist asynchronously in a separate service, from string array resources
 * - optionally saves the expanded playlist to a file
 * - fires off Intents back to the UI to notify it of the results
 * 
 * 
 */

public class Audio364561_PlaylistManager extends IntentService {

	/**
	 * loader and expander are cancelled from onStartCommand and onDestroy on the main thread while
	 * onHandleIntent runs on the worker thread, hence volatile; loader is reused for both loading
	 * and saving.
	 */
	private volatile Playlist.PlaylistLoader	loader;
	private volatile Playlist.PlaylistExpander	expander;
	/**
	 * Set by a cancel intent; the load and expand branches check it before reporting any result.
	 */
	private volatile boolean					cancelled;
	/**
	 * Last value passed to setStatus; broadcastError and the not-loaded broadcast send its name.
	 */
	private volatile PlaylistStatus				status	= PlaylistStatus.UNKNOWN;
	/**
	 * Static so a loaded playlist outlives the service instance, which stops once its queue
	 * empties; expand and save both read it.
	 */
	private static Playlist						currentPlaylist;
	/**
	 * Assigned in onCreate, which runs before any intent is handled, so every send below finds it
	 * set.
	 */
	private android.support.v4.content.LocalBroadcastManager 	broadcaster;

	public Audio364561_PlaylistManager() {
		super("Audio364561_PlaylistManager");
	}
		
	public static final String ACTION_LOAD = "com.mivorio.dev710560.app830307.Audio364561.PlaylistManager.action.LOAD";

	
	public static final String EXTRA_FILENAME = "com.mivorio.dev710560.app830307.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev710560.app830307.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Sets max age 0, which turns off the staleness check in loadPlaylist, unlike an intent
	 * lacking the extra, which gets the one-day default.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio364561_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	// runs asynchronously from the UI, in an IntentService
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// Returns the built playlist only when the file loads, is not cancelled and is young
		// enough; otherwise it returns null with status ERROR_LOADING, STALE or NOT_FOUND, or
		// leaves a cancellation for onHandleIntent to report.
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null)
			return null;
		try {
			// load the playlist
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			// Returns null without building. On cancel the caller sees loader.isCancelled() and
			// reports CANCELLED_LOADING; a failure is reported as ERROR_LOADING.
			if (loader.hasFailed() && !loader.isCancelled())
				setStatus(PlaylistStatus.ERROR_LOADING);
			if (loader.isCancelled() || loader.hasFailed())
				return playlist;
			// This is the age of the loaded data, now minus the loader's timestamp: with
			// maxAgeMillis 86400000 and a timestamp 90000000 ms before now the age is over the
			// limit, giving STALE, and a timestamp in the future gives a negative age, also STALE.
			long lastModified = now - loader.timestamp;
			if (maxAgeMillis > 0 && (lastModified < 0 || lastModified > maxAgeMillis)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			playlist = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService learns of the playlist here, before onHandleIntent sends
			// PLAYLIST_LOADED.
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException fnf) {
			// A missing file reports NOT_FOUND rather than ERROR_LOADING because this catch comes
			// before the one for its parent IOException.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	public static final String ACTION_EXPAND = "com.mivorio.dev710560.app830307.Audio364561.PlaylistManager.action.EXPAND";
		
	
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev710560.app830307.PlaylistManager.extra.PLAYLIST_ID";
	
	
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev710560.app830307.PlaylistManager.extra.FILES_RES_ID";
	
	
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev710560.app830307.PlaylistManager.extra.TITLES_RES_ID";
	
	// the string array resource that contains the descriptions
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev710560.app830307.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	// the string array resource that contains the track types
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev710560.app830307.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev710560.app830307.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// runs asynchronously from the UI, in an IntentService
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, a null or empty filename, or an IOException all fall through to
		// ERROR_SAVING and an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The save goes through the shared loader field; onDestroy leaves the loader alone
			// while status is SAVING, so this write is not marked cancelled.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				// fire off an Intent to the UI about the playlist being saved
				Intent notify = new Intent();
				notify.setAction("com.mivorio.dev710560.app830307.Audio364561.PlaylistManager.broadcast.PLAYLIST_SAVED");
				notify.addCategory(Intent.CATEGORY_DEFAULT);
				notify.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(notify);
				return;
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}

		// if we got here, playlist save has failed
		setStatus(PlaylistStatus.ERROR_SAVING);
		// broadcastError sends the status set just above, so the receiver sees ERROR_SAVING.
		broadcastError(filename, null);
	}

	public static final String ACTION_SAVE = "com.mivorio.dev710560.app830307.Audio364561.PlaylistManager.action.SAVE";
	
	private void broadcastError(String filename, String playlistId) {
			Intent notify = new Intent();
		notify.setAction("com.mivorio.dev710560.app830307.Audio364561.PlaylistManager.broadcast.ERROR");
		notify.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the status field, so callers set the status first for the broadcast to carry the
		// reason.
		notify.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			notify.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			notify.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(notify);		
	}


	public static final String ACTION_CANCEL = "com.mivorio.dev710560.app830307.Audio364561.PlaylistManager.action.CANCEL";
	

	public static final String EXTRA_STATUS = "com.mivorio.dev710560.app830307.PlaylistManager.extra.STATUS";
	
	/**
	 * Reads what setStatus last stored, from any component's context and whether or not the
	 * service is running; an absent key yields UNKNOWN.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS, MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS")) {
			status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getPrefix() {
		return PREFS + ".";
	}

	private static final String	PREFS	= "com.mivorio.dev710560.app830307.Audio364561.PlaylistManager";
	
	/**
	 * commit returns only after the value is stored, so the new status is in place before the next
	 * step runs.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		SharedPreferences settings = getSharedPreferences(PREFS, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor edit = settings.edit();
			if (edit != null) {
				edit.putString("STATUS", newStatus.name());
				edit.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING counts as loading too, so a caller waiting on isLoading also waits through an
		// expand.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return  readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public void onCreate() {
		super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {

		// A save in progress is left to finish; a pending or running load is marked cancelled so
		// the checks after load returns treat it as cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set before any work so isLoading reports true while the file is read.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {					
					Playlist playlist = loadPlaylist(filename, maxAge);
					
					// Checked before the result, so a cancelled load reports CANCELLED_LOADING
					// even when a playlist came back.
					if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					
					// broadcast an Intent indicating whether loading was successful or not
					if (playlist != null) {
						if (playlist != null) {
							Intent notify = new Intent();
							notify.setAction("com.mivorio.dev710560.app830307.Audio364561.PlaylistManager.broadcast.PLAYLIST_LOADED");
							notify.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							notify.putExtra(EXTRA_FILENAME, filename);
							notify.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(notify);
						}
					} else {
						// Receivers tell STALE, NOT_FOUND and ERROR_LOADING apart by the status
						// name sent here.
						Intent notify = new Intent();
						notify.setAction("com.mivorio.dev710560.app830307.Audio364561.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						notify.addCategory(Intent.CATEGORY_DEFAULT);
						notify.putExtra(EXTRA_STATUS, status.name());
						notify.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(notify);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				// Expands whatever playlist the last load or expand stored; with none it fails at
				// once with ERROR_EXPANDING.
				Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					Playlist original = playlist;
					String playlistId = playlist.id;
					// An absent extra gives 0, which names no resource, so each id must be
					// supplied for getStringArray to succeed.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// A null filename also passes this test and reads the flag; savePlaylist then
					// rejects the null and reports ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					
					// expand the playlist from the string array resources
					if (cancelled) {	
						playlist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);						
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander takes the current playlist's id and name, and the next
							// lines copy its author, description, image and link, so only the
							// tracks come from the resources.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {	
									String[] fileNames = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									expander.author = playlist.author;
									expander.description = playlist.description;
									expander.imageUrl = playlist.imageUrl;
									expander.link = playlist.link;
									playlist = expander.expand(fileNames, titles, descriptions, trackTypes).build();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					} 
					
					// broadcast an Intent indicating whether expanding was successful or not
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);						
						return;
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the playlist as it was before expansion; the expanded
						// one replaces currentPlaylist just below.
						AudioService.onPlaylistExpanded(original);
						Intent notify = new Intent();
						if (playlist != null) {
							notify.setAction("com.mivorio.dev710560.app830307.Audio364561.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							notify.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							notify.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(notify);
						}
						// The save runs after the expanded broadcast, so receivers learn of the
						// expansion even if the save then fails.
						if (saveAfterExpanding)
							savePlaylist(playlist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever currentPlaylist holds; when it is null savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				
				// do nothing here - cancelling is handled in onStartCommand
				
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a cancel reaches the
	 * loader or expander while the worker is busy; the cancel intent is still passed to super and
	 * queued, where onHandleIntent ignores it.
	 */
	public int onStartCommand(Intent intent, int flags, int startId) {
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
