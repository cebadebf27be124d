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
 * Helper service for {@link Playlist} operations (loading, expanding and
 * saving). Work is done on the single worker thread of this IntentService and
 * results are reported through local broadcasts.
 */
public class Audio364503_PlaylistManager extends IntentService {

	/**
	 * These fields are volatile because the worker thread writes them and the main thread reads
	 * them in onStartCommand and onDestroy.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	/**
	 * This is static so a later SAVE or EXPAND, possibly handled by a new instance of the service,
	 * still sees the playlist loaded earlier.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;

	/** Action string for loading a playlist from disk. */
	private static final String ACTION_LOAD = "com.mivorio.dev710560.app830307.Audio364503.PlaylistManager.action.LOAD";
	/** Extra name for file to load playlist from/save playlist to. */
	private static final String EXTRA_FILENAME = "com.mivorio.dev710560.app830307.PlaylistManager.extra.FILENAME";
	/**
	 * Extra name for filter max age (i.e. amount of time before saved playlist
	 * will be considered too old to load) in milliseconds. Value should be a
	 * Long value. Passing zero or less means no maximum age.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev710560.app830307.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/** Max age used when the load intent carries no max age extra (one day). */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
	/**
	 * Action string for expanding the playlist that's in memory with the tracks
	 * from resource arrays, optionally saving it to disk.
	 */
	private static final String ACTION_EXPAND = "com.mivorio.dev710560.app830307.Audio364503.PlaylistManager.action.EXPAND";
	/** Extra name for the string array resource id of the track files. */
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev710560.app830307.PlaylistManager.extra.FILES_RES_ID";
	/** Extra name for the string array resource id of the track titles. */
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev710560.app830307.PlaylistManager.extra.TITLES_RES_ID";
	/** Extra name for the string array resource id of the track descriptions. */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev710560.app830307.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/** Extra name for the string array resource id of the track types. */
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev710560.app830307.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/** Flag if playlist should be saved to disk after expanding. */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev710560.app830307.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Action string for saving the playlist that's in memory to disk.
	 */
	private static final String ACTION_SAVE = "com.mivorio.dev710560.app830307.Audio364503.PlaylistManager.action.SAVE";
	/** Action string for canceling the loading of the playlist. */
	private static final String ACTION_CANCEL = "com.mivorio.dev710560.app830307.Audio364503.PlaylistManager.action.CANCEL";
	/** Broadcast action string for when a playlist has been successfully loaded. */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev710560.app830307.Audio364503.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/** Broadcast action string for when a playlist was not successfully loaded. */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev710560.app830307.Audio364503.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	/** 
	 * Broadcast action string for when a playlist has been successfully expanded. 
	 * A save may still follow, which is reported with its own broadcast.
	 **/
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev710560.app830307.Audio364503.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/** Broadcast action string for when a playlist has been successfully saved to disk. */
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev710560.app830307.Audio364503.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/** Broadcast action string for when an error has occurred. */
	public static final String BROADCAST_ERROR = "com.mivorio.dev710560.app830307.Audio364503.PlaylistManager.broadcast.ERROR";
	/** Extra name for status of PlaylistManager. */
	public static final String EXTRA_STATUS = "com.mivorio.dev710560.app830307.PlaylistManager.extra.STATUS";
	/** Extra name for playlist id. */
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev710560.app830307.PlaylistManager.extra.PLAYLIST_ID";
	/** Prefix for PlaylistManager strings. */
	private static final String PREFIX = "com.mivorio.dev710560.app830307.Audio364503.PlaylistManager.";
	/** SharedPrefs name for this class. */
	private static final String SHARED_PREFS_NAME = "com.mivorio.dev710560.app830307.Audio364503.PlaylistManager";
	/** SharedPrefs key for record of what the current status is. */
	private static final String SHARED_PREF_KEY_STATUS = "STATUS";

	/**
	 * Creates an IntentService. Invoked by your subclass's constructor.
	 */
	public Audio364503_PlaylistManager() {
		// The name given here names the worker thread.
		super("Audio364503_PlaylistManager");
	}
	
	/** 
	 * Creates intent that can be used for loading a playlist from disk.
	 * The purpose of this method is to make sure the Intent uses the exact
	 * case and format of the Intent to be used.
	 * <p>
	 * @param c The context to use in creating the intent.
	 * @param fileName The full file path and name of the file to load the playlist from.
	 */
	static Intent createLoadIntent(Context c, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, c, Audio364503_PlaylistManager.class);		
		intent.putExtra(EXTRA_FILENAME, fileName);
		// An explicit 0 means loads started through this method are never stale. Intents without
		// this extra get the one-day default.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);		
		return intent;		
	}
	
	/** 
	 * Loads (deserializes) a playlist from disk and sets the status to indicate either it
	 * was loaded successfully or not. Even if the playlist was loaded
	 * successfully, the PlaylistManager's status may not always 
	 * reflect that that's the last operation performed. Callers should
	 * check the return value for null to determine if a playlist was loaded.
	 * <p>
	 * @return The playlist that was loaded; will return null if any failure loading or if cancelled before finishing. If not null, status is set as PlaylistStatus.FRESH.
	 * @param fileName The full file path and name of the file to load the playlist from.
	 * @param maxAgeMillis How long the playlists can be before being considered too old to load (in milliseconds). But doesn't actually delete playlist if it is too old. Set to zero or less for no maximum age.
	 */
	private Playlist load(String fileName, long maxAgeMillis) {

		this.loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
					
				Playlist playlist = null;
				// Taken before reading, so the time spent loading does not add to the playlist's
				// age.
				long start = System.currentTimeMillis(); 
				loader.load(this, fileName);
				
				// If was cancelled, return
				if (loader.isCancelled()) {
					return playlist;
				}
				
				// Sets ERROR_LOADING, so the not-loaded broadcast for an empty file carries
				// ERROR_LOADING.
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}
					
				// Don't allow loading of playlists that are too old, as defined by the max filter age.
				long ageMillis = start - loader.timestamp;
				// A negative age means the saved timestamp lies after the start time, which is
				// also stale. Example: with a max age of 86400000 and a timestamp 90000000 ms
				// before start, the result is STALE. A max age of 0 accepts any age.
				if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				} else {
					// If playlist was loaded and was not too old, it's fresh.
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					
					// AudioService is told before currentPlaylist is set and before the loaded
					// broadcast is sent.
					AudioService.onPlaylistLoaded(playlist);
				}
										
				return playlist;
				
			} catch (FileNotFoundException e) {
				// FileNotFoundException is an IOException, so it must be caught first to report
				// NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}

	/** 
	 * Gets current status of the playlist manager without a specific instance. 
	 * <p> 
	 * @param parent Any ContextWrapper to use for obtaining a SharedPreference instance. 
	 */
	static PlaylistStatus getStatus(ContextWrapper parent) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Status is read from shared preferences, so it can be checked without an instance and it
		// survives process restarts.
		SharedPreferences categorySettings = parent.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if (categorySettings != null) {
			if (categorySettings.contains(SHARED_PREF_KEY_STATUS)) {
				String statusStr = categorySettings.getString(SHARED_PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusStr);
			}
		}
		return status;
	}

	/** 
	 * Gets the prefix that applications should use for any PlaylistManager strings, e.g. for use in keys for Intents or SharedPreferences. 
	 */
	public static String getPrefix() {
		return PREFIX;
	}

	/** 
	 * Indicates whether playlist is currently being saved or expanded.
	 */
	static boolean isSavingOrExpanding(ContextWrapper parent) {
		PlaylistStatus status = getStatus(parent);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/** 
	 * Indicates whether playlist is currently being loaded (deserialized) or expanded. 
	 */
	static boolean isLoadingOrExpanding(ContextWrapper parent) {
		PlaylistStatus status = getStatus(parent);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	/** 
	 * Indicates whether playlist is currently being expanded. 
	 */
	static boolean isExpanding(ContextWrapper parent) {
		PlaylistStatus status = getStatus(parent);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	/** 
	 * Gets the Playlist currently held in memory; may be null.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/** 
	 * Sets current Playlist in memory. 
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/** 
	 * Writes a playlist to a file on device storage and sets the PlaylistManager status based on whether it was saved or not.
	 * <p>
	 * @param playlist The instance of Playlist to save to disk.
	 * @param fileName The full file path and name of the file to write the playlist to.
	 */
	private void save(Playlist playlist, String fileName) {
		
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			
			setStatus(PlaylistStatus.SAVING);
			// Reuses the loader field, so onDestroy and cancel act on the saving loader. onDestroy
			// skips it while status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, fileName);					
				setStatus(PlaylistStatus.SAVED);
				
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, fileName);
				broadcastManager.sendBroadcast(intent);
				
				return;
				
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// Reached both for a null playlist or null/empty file name and for an IOException while
		// writing.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/** Sets status to passed value and saves status to shared preferences. */
	private void setStatus(PlaylistStatus s) {
		// The field is set first because broadcastError reads it to report the new status.
		status = s;		
		SharedPreferences categorySettings = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if (categorySettings != null) {
			SharedPreferences.Editor edit = categorySettings.edit();
			if (edit != null) {
				edit.putString(SHARED_PREF_KEY_STATUS, s.name());
				// commit writes synchronously on the calling thread, so getStatus from other
				// components sees the new value once this returns.
				edit.commit();
			}
		}
	}
	
	/** 
	 * Broadcasts an error.
	 * <p>
	 * @param fileName The file name that was being loaded or saved.
	 * @param playlistId The id of the playlist that was being processed; not needed if playlist is just loaded.
	 */
	private void broadcastError(String fileName, String playlistId) {	
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers must call setStatus before this, since the broadcast reports the current field.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}		
	
	@Override
	public void onCreate() {
		super.onCreate();		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		
		// If saving, don't cancel the loader; also check for expander cancelling
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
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
		
		if (intent != null) {
		
			// Load
			final String action = intent.getAction();
			// The single worker thread handles actions one at a time in arrival order.
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,	DEFAULT_MAX_AGE_MILLISECS);
				
				// If no file name passed in, means that wasn't sent correctly; set error and return
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				
				final Playlist playlist = load(fileName, maxAgeMillis);
				
				// If loading was cancelled, report it as cancelled.
				// This is checked *before* the returned playlist object is checked for null,
				// so an interrupted load is not reported as missing/corrupted data.
				if (cancelled || (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) 
				{ 					
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				} 
				
				// If playlist was not loaded, broadcast that and return
				if (playlist == null) {
					Intent myIntent = new Intent();
					myIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					myIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Status here is STALE, NOT_FOUND or ERROR_LOADING.
					myIntent.putExtra(EXTRA_STATUS, status.name());
					myIntent.putExtra(EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(myIntent);
					return;
				} 								
	
				if (playlist != null) {
					// Broadcast the loaded playlist
					Intent myIntent = new Intent();
					myIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					myIntent.addCategory(Intent.CATEGORY_DEFAULT);								
					// Replaced only on success, so a failed or stale load keeps the previous
					// playlist in memory.
					currentPlaylist = playlist;
					myIntent.putExtra(EXTRA_FILENAME, fileName);
					myIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);								
					broadcastManager.sendBroadcast(myIntent);
				}					
			} // ACTION LOAD
			
			else
			
			if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					final String id = playlist.id;
					Playlist expandedPlaylist = null;
					
					// Resource ids default to 0 when not passed in.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);								
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null file name passes this check, and save then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false); 
					 
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {								
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Update vars in expander to match passed in playlist
								expander.author = playlist.author;
								expander.imageUrl = playlist.imageUrl;
								expander.description = playlist.description;	
								expander.link = playlist.link;
								// Only id and title go through the constructor, so the remaining
								// metadata is copied here.
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();						
							} 
						}
					}
					
					// If expanding was cancelled, report it as cancelled.
					// This is checked *before* the returned playlist object is checked for null,
					// so an interrupted expansion is not reported as a failure.
	 				if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
						return;
	 				}								
					
					// If failed to expand, set error and return
					if (expandedPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
						return;
					}
					
					// Was expanded successfully
					setStatus(PlaylistStatus.EXPANDED);
					
					// Receives the playlist as it was before expanding, and is called before
					// currentPlaylist is replaced.
					AudioService.onPlaylistExpanded(playlist);
					
					if (expandedPlaylist != null) {
						// Broadcast the expanded playlist
						Intent myIntent = new Intent();
						myIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						myIntent.addCategory(Intent.CATEGORY_DEFAULT);								
						currentPlaylist = expandedPlaylist;
						myIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);								
						broadcastManager.sendBroadcast(myIntent);
					}
					
					if (saveAfterExpanding) {
						// Runs after the EXPANDED broadcast, so listeners see EXPANDED first, then
						// SAVED or an error.
						save(expandedPlaylist, fileName);
					}					
				} else {
					// Expanding needs a playlist already in memory from a LOAD or from
					// setCurrentPlaylist.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}	 
			} // ACTION EXPAND	
			
			else
			
			if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);					
				save(playlist, fileName);
			} // ACTION SAVE
			
			else
			
			if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			} // ACTION CANCEL
			
		} // intent not null
	}
	
	/**
	 * Runs on the main thread while onHandleIntent may still be busy on the worker thread, so
	 * setting the flags here lets a running load or expansion see the cancel instead of the cancel
	 * waiting in the queue behind it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {			
				cancelled = true;

				// Cancel the loader/expander here so that the checks in onHandleIntent evaluate as cancelled.
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (expander != null) {
					expander.cancel();
				} 
				
				// Stopping leads to onDestroy, which cancels the loader and expander again if they
				// are still pending or running.
				this.stopSelf();
			}
		}
				
		// The superclass queues this intent too, so ACTION_CANCEL also reaches onHandleIntent,
		// where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
