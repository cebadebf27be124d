/*
 * Runs playlist work on an IntentService worker thread: each queued intent loads a playlist file,
 * expands the current playlist with tracks from string-array resources, or saves the current
 * playlist to a file. Progress is kept as a PlaylistStatus that setStatus also stores in private
 * SharedPreferences, so the static readStatus helpers can report it to other components, and each
 * outcome is announced by a local broadcast that carries the status, filename or playlist id. A
 * static currentPlaylist links the steps: a successful load or expand replaces it, and expand and
 * save read it. A cancel intent is caught on the main thread in onStartCommand, which flags the
 * worker's loader and expander through volatile fields.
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

public class Audio364502_PlaylistManager extends IntentService {
	/**
	 * Name of the preferences file that holds the persisted status under the STATUS key.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev710560.app830307.Audio364502.PlaylistManager";

	private static final String STATUS = "STATUS";

	public static String getActionPrefix() {
		return "com.mivorio.dev710560.app830307.Audio364502.PlaylistManager.";
	}
	
	private static final String EXTRA_PREFIX = "com.mivorio.dev710560.app830307.PlaylistManager.";
	private static final String ACTION_PREFIX = getActionPrefix();

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	/**
	 * Maximum playlist age in milliseconds; when this extra is absent, onHandleIntent falls back
	 * to one day (1000 * 3600 * 24 = 86,400,000).
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Shared across threads and service instances: replaced by broadcastLoaded, broadcastExpanded
	 * and setCurrentPlaylist, and read as the base for expand and save.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Volatile because onDestroy reads it on the main thread while onHandleIntent sets it on the
	 * worker; the broadcasts also send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * The loader in use: loadPlaylist and savePlaylist each replace it, and cancel or destroy may
	 * mark it CANCELLED from the main thread while the worker still uses it.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a cancel intent and never cleared in this class, so any load or expand this instance
	 * handles afterwards ends as cancelled.
	 */
	private volatile boolean cancelled;

	// Utils to read stored status
	static PlaylistStatus readStatus(ContextWrapper context) {
		// Defaults to UNKNOWN when nothing is stored; a stored name that is not a PlaylistStatus
		// constant makes valueOf throw IllegalArgumentException.
		PlaylistStatus value = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null && settings.contains(STATUS)) {
			value = PlaylistStatus.valueOf(
					settings.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return value;
	}
	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus readStatus = readStatus(context);
		// EXPANDING counts as loading here, and isSaving counts it as saving too, since an expand
		// can end with a save.
		return (readStatus == PlaylistStatus.LOADING || readStatus == PlaylistStatus.EXPANDING);
	}
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus readStatus = readStatus(context);
		return (readStatus == PlaylistStatus.SAVING || readStatus == PlaylistStatus.EXPANDING);
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static void setCurrentPlaylist(Playlist currentPlaylist_) {
		currentPlaylist = currentPlaylist_;
	}
	
	// Build an Intent that starts loading a playlist
	static Intent buildLoadIntent(Context context, String file) {
		// Explicit intent to this service; onHandleIntent rejects a null or empty filename with
		// ERROR_LOADING.
		Intent serviceIntent = new Intent(ACTION_LOAD, null, context, 
				Audio364502_PlaylistManager.class);
		serviceIntent.putExtra(EXTRA_FILENAME, file);
		serviceIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);// 0 disables the playlist age check
		return serviceIntent;
	}

	public Audio364502_PlaylistManager() {
		super("Audio364502_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the worker sees the intent, so a cancel reaches a load or
		// expand already in progress; the intent still goes on to super, where onHandleIntent
		// ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistFile != null) {
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish, so only loads are marked cancelled here; the
		// expander is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null &&	(playlistFile.isRunning() || playlistFile.isPending())) {
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
		
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// Example: with no extra the limit is one day, so a file stamped 25 hours before
				// the load exceeds it and loadPlaylist sets STALE.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 3600L * 24L);
				Playlist playlist = null;

				if (playlistFilename != null && ! "".equals(playlistFilename)) {

					playlist = loadPlaylist(playlistFilename, maxAgeMillis);
					
					// Cancellation is checked before the result, so a playlist that finished
					// loading is dropped, currentPlaylist is left unchanged and only an error
					// broadcast with CANCELLED_LOADING goes out.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFilename, null);
						return;
					}
					
					if (playlist != null) {
						// Broadcast the fact that the playlist has been successfully loaded
						broadcastLoaded(playlistFilename, playlist);
					}
					else {
						// The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND
						// or ERROR_LOADING.
						broadcastNotLoaded(playlistFilename);
					}
				}
				else {
					// A null or empty filename is an error without touching any loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
				}
			} 
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;

				Playlist basePlaylist = getCurrentPlaylist();
				String basePlaylistId = null;
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;
				String filename = null;
				boolean savePlaylist = false;
				
				if (basePlaylist != null) {
					basePlaylistId = basePlaylist.id;
					// Missing resource extras default to 0, which getStringArray below rejects
					// with Resources.NotFoundException.
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test and savePlaylist then ends with
					// ERROR_SAVING; only the empty string turns saving off.
					savePlaylist = !"".equals(filename) && 
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}
				else {
					// Expanding needs a current playlist, so one must have been loaded or set
					// first.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Checked before any resources are read, so a cancel that arrived earlier skips
				// the expansion entirely.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylist.id);
					return;
				}
				else if (basePlaylist != null) {
					Resources res = getResources();
					if (res != null) {
						expander = new Playlist.PlaylistExpander(
								basePlaylist.id, basePlaylist.name);
						if (expander != null) {
							final String[] newFiles = res.getStringArray(filesResId);
							final String[] newTitles = res.getStringArray(titlesResId);
							final String[] newDescriptions = res.getStringArray(descriptionsResId);
							final String[] newTypes = res.getStringArray(trackTypesResId);
							
							// The expander starts from the base playlist's id and name and copies
							// its other metadata, so the expanded playlist keeps them.
							expander.author = basePlaylist.author;
							expander.imageUrl = basePlaylist.imageUrl;								
							expander.description = basePlaylist.description;
							expander.link = basePlaylist.link;								
							
							playlist = expander.expand(newFiles, newTitles, newDescriptions,
									newTypes).build();
						}
					}
				}
				// An expander cancelled during expand() wins over any playlist it returned.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylistId);
					return;
				}
				if (playlist != null) {
					// The status is set before broadcastExpanded makes the new playlist current;
					// the optional save then runs on the same worker thread, moving the status on
					// to SAVING and then SAVED or ERROR_SAVING.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(basePlaylist);
					// Broadcast the fact that the playlist has been successfully expanded
					broadcastExpanded(playlist);	
					
					if (savePlaylist) {
						savePlaylist(playlist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, basePlaylistId);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final Playlist basePlaylist = getCurrentPlaylist();
				
				// Saves whatever playlist is current; a null playlist or a null or empty filename
				// ends with ERROR_SAVING.
				savePlaylist(basePlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}			
		}
	}
	
	/**
	 * Obtained in onCreate; every broadcast goes through it, so receivers must register with the
	 * local manager in this process.
	 */
	private LocalBroadcastManager localBroadcastManager;
	
	private void broadcastLoaded(String filename, Playlist playlist) {
		Intent i = new Intent();
		i.setAction(Audio364502_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// The current playlist is replaced before sending, so receivers can read it with
		// getCurrentPlaylist.
		setCurrentPlaylist(playlist);
		i.putExtra(Audio364502_PlaylistManager.EXTRA_FILENAME, filename);
		i.putExtra(Audio364502_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
		localBroadcastManager.sendBroadcast(i);
	}
	
	private void broadcastNotLoaded(String filename) {
		// Broadcast the fact that the playlist could not be loaded
		Intent i = new Intent();
		i.setAction(Audio364502_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
		i.addCategory(Intent.CATEGORY_DEFAULT);

		// Carries the status that loadPlaylist left, which must be set before this call since the
		// field is read at send time.
		i.putExtra(Audio364502_PlaylistManager.EXTRA_STATUS, status.name());
		i.putExtra(Audio364502_PlaylistManager.EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(i);
	}
	
	private void broadcastExpanded(Playlist playlist) {
		Intent i = new Intent();
		i.setAction(Audio364502_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		setCurrentPlaylist(playlist);
		i.putExtra(Audio364502_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
		
		localBroadcastManager.sendBroadcast(i);
	}
	
	private void broadcastSaved(String filename) {
		Intent i = new Intent();
		i.setAction(Audio364502_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		
		i.putExtra(Audio364502_PlaylistManager.EXTRA_FILENAME, filename);		
		localBroadcastManager.sendBroadcast(i);
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(Audio364502_PlaylistManager.BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		
		// The status field is read at send time, so callers set the status before calling this.
		i.putExtra(Audio364502_PlaylistManager.EXTRA_STATUS, status.name());
		
		if (filename != null) {
			i.putExtra(Audio364502_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(Audio364502_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(i);
	}
	
	private void setStatus(PlaylistStatus status) {
		// commit writes synchronously on the calling thread, so the stored value is in place
		// before any broadcast that follows.
		this.status = status;
		// Store the status so that clients can look it up later
		final SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	if (settings != null) {
    		SharedPreferences.Editor editor = settings.edit();
    		if (editor != null) {
    			editor.putString(STATUS, status.name());
        		editor.commit();
    		}
    	}
	}

	private Playlist loadPlaylist(String filename, 
			long maxPlaylistAgeMillis) {
		Playlist playlist = null;
		// Replaces any earlier loader, so from here a cancel targets this one.
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
				final long start = System.currentTimeMillis();
				
				playlistFile.load(this, filename);	
				
				// A cancelled or failed loader returns null here, before the age check.
				if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
					// A cancelled load keeps its current status; onHandleIntent then sets
					// CANCELLED_LOADING.
					if (!playlistFile.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				
				// Age runs from the file's timestamp to the start of this load. Example: limit
				// 86,400,000 and a timestamp 90,000,000 before start give elapsed 90,000,000,
				// which is over the limit, so STALE; a timestamp after start makes elapsed
				// negative, also STALE.
				final long elapsed = start - playlistFile.timestamp;
				
				if (maxPlaylistAgeMillis > 0 && (elapsed < 0 || elapsed > maxPlaylistAgeMillis)
						) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				
				playlist = playlistFile.getPlaylist(this);
				
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
				
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to report NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		// SAVING keeps onDestroy from cancelling the loader mid-save.
		setStatus(PlaylistStatus.SAVING);
		
		// A new loader wraps the playlist to write it out, replacing any loader left from a load.
		playlistFile = new Playlist.PlaylistLoader(playlist);			
		
		if (playlistFile != null) {
			try {							
				playlistFile.save(this, filename);
				
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
}
