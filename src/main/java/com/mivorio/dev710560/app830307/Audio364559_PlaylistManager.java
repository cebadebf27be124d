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

/**
 * This class is an IntentService for performing background operations associated with Playlists.
 */
public class Audio364559_PlaylistManager extends IntentService {

	/**
	 * Written on the worker thread and read from onDestroy and broadcastError; volatile keeps it
	 * visible across the main thread and the IntentService worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Kept in fields, not locals, so that onStartCommand and onDestroy on the main thread can
	 * cancel work running on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static, so it outlives a single service instance. Expand and save read it, and only
	 * successful load or expand (or setCurrentPlaylist) replaces it.
	 */
	private static Playlist currentPlaylist;

	private static final String PREFS_NAME_PREFIX = "com.mivorio.dev710560.app830307.Audio364559.PlaylistManager.";
	private static final String PREFS_NAME = "com.mivorio.dev710560.app830307.Audio364559.PlaylistManager";
	//Actions
	private static final String ACTION_LOAD = "com.mivorio.dev710560.app830307.Audio364559.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev710560.app830307.Audio364559.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev710560.app830307.Audio364559.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev710560.app830307.Audio364559.PlaylistManager.action.CANCEL";
	
	//Extras
	private static final String EXTRA_FILENAME = "com.mivorio.dev710560.app830307.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev710560.app830307.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev710560.app830307.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev710560.app830307.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev710560.app830307.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev710560.app830307.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev710560.app830307.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev710560.app830307.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev710560.app830307.PlaylistManager.extra.STATUS";
	
	//Broadcasts
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev710560.app830307.Audio364559.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev710560.app830307.Audio364559.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev710560.app830307.Audio364559.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev710560.app830307.Audio364559.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev710560.app830307.Audio364559.PlaylistManager.broadcast.ERROR";

	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms. Used only when a load Intent carries no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;	// 24 hours

	public Audio364559_PlaylistManager() {
		super("Audio364559_PlaylistManager");
	}

	/**
	 * Create an Intent for loading a Playlist from a local file
	 * @param fileName name of file to load
	 * @return Intent object
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio364559_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, fileName);
		// A max age of 0 turns off the freshness check, so any saved timestamp is accepted.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	/**
	 * Utility method to get status of a playlist operation 
	 * @param context Context (Activity or Service) which calls the method
	 * @return Status value from PlaylistStatus enum
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Status is read back from preferences, not the field, so callers in other components see
		// what the service last committed.
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
		// constant.
		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	/**
	 * @return the PREFS_NAME_PREFIX
	 */
	public static String getPrefsNamePrefix() {
		return PREFS_NAME_PREFIX;
	}
	
	/**
	 * @param playlist the currentPlaylist to set
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audio364559_PlaylistManager.currentPlaylist = playlist;
	}

	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		Playlist playlist  = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long loadTime = System.currentTimeMillis();
				loader.load(this, fileName);
				// Returns null; onHandleIntent then reports cancellation, or NOT_LOADED with
				// status ERROR_LOADING when the loader failed.
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}
				boolean freshLoad = true;
				// A negative age (saved timestamp later than now) counts as stale. Example: max
				// 86,400,000 and a file saved 90,000,000 ms ago gives STALE and a null result.
				long age = loadTime - loader.timestamp;
				if (maxAgeMillisecs <= 0) {
					//Freshness not requested
					freshLoad = true;
				} else if (age < 0 || age > maxAgeMillisecs) {
					setStatus(PlaylistStatus.STALE);
					freshLoad = false;
				}
				if (freshLoad) {
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					//This Playlist must now be supplied to AudioService
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				// This status is what the NOT_LOADED broadcast later carries.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e1) {
				e1.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/* 
	 * Expand the Playlist using resource arrays
	 * Require a valid playlist in currentPlaylist to expand.
	 * 
	 */
	private Playlist expandPlaylist(Playlist playlist, int filesResId, int titlesResId,
			int descriptionsResId, int trackTypesResId) {
		Playlist expandedPlaylist = null;
		//If we've been cancelled while starting the operation, don't expand
		if (cancelled) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			// The error broadcast carries the status field, so setStatus must run before
			// broadcastError here and everywhere else.
			broadcastError(null, playlist.id);
			return expandedPlaylist;
		}
		if (playlist == null)
			return expandedPlaylist;
		Resources resources = getResources();
		if (resources == null) return expandedPlaylist;
		
		expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
		if (expander != null) {
			String[] files = resources.getStringArray(filesResId);
			String[] titles = resources.getStringArray(titlesResId);
			String[] descriptions = resources.getStringArray(descriptionsResId);
			String[] trackTypes = resources.getStringArray(trackTypesResId);
			//Carry playlist-level properties over to the expander
			expander.author = playlist.author;
			expander.imageUrl = playlist.imageUrl;
			expander.link = playlist.link;
			expander.description = playlist.description;
			// A resource id of 0 (the Intent default) is never valid; getStringArray then throws
			// Resources.NotFoundException.
			expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
		}
		return expandedPlaylist;
	}

	/*
	 * Save the Playlist to a file
	 * Require a valid playlist in currentPlaylist to save.
	 * 
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader while status is SAVING keeps onDestroy from cancelling this
			// save.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}
	
	/**
	 * Utility method to set the status of this service
	 * @param Status value from PlaylistStatus enum
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so a getStatus call made after this returns sees
				// the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Utility method to broadcast an error
	 * @param fileName  filename associated with the error
	 * @param playlistId  playlistId associated with the error
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * @return the currentPlaylist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status== PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as loading here and as saving in isSaving.
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is cancelled only when not saving and only while running or pending.
		if (status != PlaylistStatus.SAVING && 	// Don't cancel saving
				loader != null &&
				(loader.isRunning() || loader.isPending()))
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null &&
				(expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			//Process Intents... 
			final String action = intent.getAction();
			
			//// PLAYLIST LOADING /////////////////////////////////////////////////////////////

			if (Audio364559_PlaylistManager.ACTION_LOAD.equals(action)) {
				// Set before validating the file name, so readers see LOADING while the load runs.
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Absent extra means 24 hours; createLoadIntent always sends 0.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				Playlist playlist = loadPlaylist(fileName, maxAge);
				//Result of loadPlaylist() is not relevant if we were cancelled
				if (cancelled ||
						(loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						//Send Broadcast
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before the broadcast so receivers calling getCurrentPlaylist get
						// this playlist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					return;
				} else {
					//No Playlist found
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				return;
			} //End of ACTION_LOAD
			
				
			//// PLAYLIST EXPANSION /////////////////////////////////////////////////////////
			//Require a valid playlist in currentPlaylist to expand.
			
			else if (Audio364559_PlaylistManager.ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on whatever an earlier load or setCurrentPlaylist stored.
				Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				final String playlistId = playlist.id;
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// A null file name passes this test; savePlaylist then sets ERROR_SAVING and
				// broadcasts an error.
				boolean saveIt = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				Playlist expandedPlaylist = expandPlaylist(playlist, filesResId, titlesResId, descriptionsResId, trackTypesResId);
				
				//Result of expandPlaylist() is not relevant if we were cancelled
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (expandedPlaylist != null) {
					//Update status prior to broadcast of results
					setStatus(PlaylistStatus.EXPANDED);
					//This Playlist must now be supplied to AudioService
					AudioService.onPlaylistExpanded(playlist);
					if (expandedPlaylist != null) {
						//Send Broadcast
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the broadcast, so receivers read the expanded playlist.
						currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					//Save the Playlist to storage if requested
					if (saveIt) {
						// Runs after the EXPANDED broadcast; status moves on to SAVING, then SAVED
						// or ERROR_SAVING.
						savePlaylist(expandedPlaylist, fileName);
					}
				} else if (!cancelled) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				return;
			} //End of ACTION_EXPAND
				
				
			//// PLAYLIST SAVING /////////////////////////////////////////////////////////
			//Require a valid playlist in currentPlaylist to save.
			
			else if (Audio364559_PlaylistManager.ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
				return;
			} //End of ACTION_SAVE
				
			//// PLAYLIST CANCELLATION /////////////////////////////////////////////////////////
			
			else if (Audio364559_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// All cancel handling happens in onStartCommand; by the time this Intent is
				// dequeued, earlier work has already finished.
				return;
			} //End of ACTION_CANCEL

		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		//If we've been passed a cancel Intent, notify the lengthy tasks that they need to stop.
		if (intent != null) {
			final String action = intent.getAction();
			if (Audio364559_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// Only ever set to true, so every later Intent handled by this instance sees the
				// cancellation.
				cancelled = true;
				if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null) expander.cancel();
				// Stopping the service runs onDestroy, which cancels any loader or expander still
				// running or pending.
				this.stopSelf();
			}
		}
		// The Intent is still passed on to the worker queue, cancel included.
		return super.onStartCommand(intent, flags, startId);
	}

}
