/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. A LOAD reads a playlist file, rejects it when
 * older than a maximum age, and keeps the result in a static field. An EXPAND builds a new
 * playlist from that static playlist plus four string-array resources, and can chain into a save.
 * A SAVE writes the static playlist to a file. Each step records a PlaylistStatus in a field and
 * in private shared preferences, so other components can poll progress through the static helpers.
 * CANCEL is caught in onStartCommand before queuing: it sets a flag, cancels the current loader or
 * expander, and stops the service.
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

public class Audio364567_PlaylistManager extends IntentService {

	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
	 * setStatus also copies it to preferences for readers outside this instance.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set on the main thread by a CANCEL intent and read by the worker; nothing here sets it back
	 * to false, so it holds for the rest of this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so the playlist outlives this service instance and other classes can reach it
	 * through getLoadedPlaylist and setLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;	
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	public Audio364567_PlaylistManager() {
		super("Audio364567_PlaylistManager");
	}

	/**
	 * Returns a playlist only when the load was neither cancelled nor failed and the file is fresh
	 * enough; otherwise returns null with the reason left in status. A cancelled load sets no
	 * status here, and the caller checks for cancellation itself.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		try {
			if (loader != null) {
				long startLoadMillis = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {				
					// Check for stale playlist
					long ageMillis = startLoadMillis - loader.timestamp;
					// A maxAgeMillis of 0 or less skips the age check. Example with the one-day
					// default of 86,400,000: a file stamped two hours before the load started has
					// ageMillis 7,200,000 and is FRESH; a timestamp later than the start gives a
					// negative age and counts as STALE.
					if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent stores the result in
						// loadedPlaylist and broadcasts it.
						AudioService.onPlaylistLoaded(result);						
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}	
		} catch (FileNotFoundException e) {
			// This catch must come before the IOException catch, since FileNotFoundException is a
			// subclass and would otherwise be swallowed as ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}	
		return result;
	}
	
	/**
	 * commit writes synchronously, so a readStatus call from another component sees the new value
	 * as soon as this returns. The preferences name and key must match those in readStatus.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;
		SharedPreferences pref = getSharedPreferences("com.mivorio.dev710560.app830307.Audio364567.PlaylistManager", Context.MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor edit = pref.edit();
			if (edit != null) {
				edit.putString(PlaylistStatusField, s.name());
				edit.commit();				
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when no status has ever been stored. A stored name that matches no
	 * PlaylistStatus constant makes valueOf throw.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = contextWrapper.getSharedPreferences("com.mivorio.dev710560.app830307.Audio364567.PlaylistManager", Context.MODE_PRIVATE);
		if (pref != null) {
			if (pref.contains(PlaylistStatusField)) {
				result = PlaylistStatus.valueOf(pref.getString(PlaylistStatusField, PlaylistStatus.UNKNOWN.name()));				
			}
		}
		return result;
	}
	
	/**
	 * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast
	 * without touching the file. This replaces the loader field, so onDestroy must skip cancelling
	 * it while status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Save playlist file.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					// The Saved broadcast goes out only after save returns without an exception.
					setStatus(PlaylistStatus.SAVED);
					// Send 'Saved' broadcast.
					Intent i = new Intent();
					i.setAction(PLAYLIST_SAVED_ACTION);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(FilenameExtra, filename);
					broadcastManager.sendBroadcast(i);					
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}				
		}	
	}
	
	/**
	 * The broadcast carries the current status field, so callers must call setStatus before this
	 * method.
	 */
	private void broadcastError(String filename, String playlistId) {
		// Send an Error broadcast.
		Intent i = new Intent();
		i.setAction(ERROR_ACTION);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(StatusExtra, status.name());
		if (filename != null) {
			i.putExtra(FilenameExtra, filename);
		}
		if (playlistId != null) {
			i.putExtra(PlaylistIdExtra, playlistId);
		}
		broadcastManager.sendBroadcast(i);		
	}
	
	/**
	 * A max age of 0 turns off the staleness check; an intent that has no such extra gets the
	 * one-day default in onHandleIntent.
	 */
	static Intent createLoadIntent(Context c, String playlistFilename) {
		// Create intent.
		Intent intent = new Intent(LOAD_ACTION, null, c, Audio364567_PlaylistManager.class);
		intent.putExtra(FilenameExtra, playlistFilename);
		intent.putExtra(MaxAgeExtra, 0L);
		return intent;
	}
	
	public static String getPrefix() {
		return "com.mivorio.dev710560.app830307.Audio364567.PlaylistManager.";
	}
	
	/**
	 * getPrefix returns a literal, so it can be called safely while these static fields are being
	 * set up.
	 */
	private static final String LOAD_ACTION = getPrefix() + "action.LOAD";
	private static final String EXPAND_ACTION = getPrefix() + "action.EXPAND";
	private static final String SAVE_ACTION = getPrefix() + "action.SAVE";
	private static final String CANCEL_ACTION = getPrefix() + "action.CANCEL";
	
	private static final String ERROR_ACTION = getPrefix() + "broadcast.ERROR";
	private static final String PLAYLIST_LOADED_ACTION = getPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED_ACTION = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED_ACTION = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED_ACTION = getPrefix() + "broadcast.PLAYLIST_SAVED";
	
	private static final String FilenameExtra = "com.mivorio.dev710560.app830307.PlaylistManager.extra.FILENAME";
	private static final String MaxAgeExtra = "com.mivorio.dev710560.app830307.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String FilesResIdExtra = "com.mivorio.dev710560.app830307.PlaylistManager.extra.FILES_RES_ID";
	private static final String TitlesResIdExtra = "com.mivorio.dev710560.app830307.PlaylistManager.extra.TITLES_RES_ID";
	private static final String DescriptionsResIdExtra = "com.mivorio.dev710560.app830307.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String TrackTypesResIdExtra = "com.mivorio.dev710560.app830307.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String SaveAfterExpandingExtra = "com.mivorio.dev710560.app830307.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String PlaylistIdExtra = "com.mivorio.dev710560.app830307.PlaylistManager.extra.PLAYLIST_ID";
	private static final String StatusExtra = "com.mivorio.dev710560.app830307.PlaylistManager.extra.STATUS";
	
	/**
	 * Key of the status entry in the preferences file shared by setStatus and readStatus.
	 */
	private static final String PlaylistStatusField = "STATUS";
	
	/**
	 * 60 * 60 * 24 * 1000 is 86,400,000 ms, one day; it fits in an int before widening to long.
	 */
	private static final long DEFAULT_MAX_PLAYLIST_AGE_MILLISECS = 60 * 60 * 24 * 1000;

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	/**
	 * These checks read the persisted status, not the field, so they work from any context even
	 * when no service instance exists.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = readStatus(contextWrapper);
		return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING; 
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = readStatus(contextWrapper);
		return playlistStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = readStatus(contextWrapper);
		return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled, because every broadcast sends through it.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);	   
	}			
	
	/**
	 * Runs when the queue drains or after stopSelf. A pending or running load is marked cancelled
	 * by setting its state directly, but not while a save is in progress. A pending or running
	 * expansion is cancelled either way.
	 */
	@Override
	public void onDestroy() {
		// Cancel loader/expander
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}			
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		// super.onDestroy stops the IntentService worker looper.
		super.onDestroy();
	}

	/**
	 * Called on the worker thread, one intent at a time, in arrival order.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			// Get action.
			final String action = intent.getAction();
			if (LOAD_ACTION.equals(action)) {
				
				// Set initial status.
				setStatus(PlaylistStatus.LOADING);
				
				// Get params.
				String playlistFilename = intent.getStringExtra(FilenameExtra);
				// Falls back to one day when the intent has no max-age extra.
				long maxPlaylistAgeInMilliseconds = intent.getLongExtra(MaxAgeExtra, DEFAULT_MAX_PLAYLIST_AGE_MILLISECS);

				if (playlistFilename == null || "".equals(playlistFilename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);						
					
				} else {
					
					// Load the playlist, then check whether loading was cancelled.
					Playlist result = loadPlaylist(playlistFilename, maxPlaylistAgeInMilliseconds);

					// Cancellation is checked after loading returns, because a CANCEL can arrive
					// on the main thread during the load. An expander left over from an earlier
					// EXPAND in this instance also counts.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFilename, null);						
						
					} else if (result != null) {

						// If loaded, send a Loaded broadcast.
						if (result != null) {
							Intent i = new Intent();
							i.setAction(PLAYLIST_LOADED_ACTION);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast so receivers that call getLoadedPlaylist
							// see the new playlist.
							loadedPlaylist = result;
							i.putExtra(FilenameExtra, playlistFilename);
							i.putExtra(PlaylistIdExtra, result.id);
							broadcastManager.sendBroadcast(i);
						}						
						
					} else {
						
						// If loading failed, send appropriate broadcast.
						Intent i = new Intent();
						i.setAction(PLAYLIST_NOT_LOADED_ACTION);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// Normally STALE, NOT_FOUND or ERROR_LOADING, as set by loadPlaylist.
						i.putExtra(StatusExtra, status.name());
						i.putExtra(FilenameExtra, playlistFilename);
						broadcastManager.sendBroadcast(i);
					}
				}
				
			} else if (EXPAND_ACTION.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = null;
				String playlistId = null;
				
				// Expansion works only on a playlist loaded earlier; otherwise it ends at
				// ERROR_EXPANDING with no filename or id.
				if (loadedPlaylist != null) {

					playlistId = loadedPlaylist.id;

					// Fetch extras from the intent.
					int filesResId = intent.getIntExtra(FilesResIdExtra, 0);
					int titlesResId = intent.getIntExtra(TitlesResIdExtra, 0);
					int descriptionsResId = intent.getIntExtra(DescriptionsResIdExtra, 0);
					int trackTypesResId = intent.getIntExtra(TrackTypesResIdExtra, 0);
					String filename = intent.getStringExtra(FilenameExtra); // Filename to save an expanded playlist.
					// Saving happens only when the flag is set and the filename is not empty. For
					// example, filename "" gives false whatever the extra says. A null filename
					// passes through, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(SaveAfterExpandingExtra, false);
					
					// If cancelled, report CANCELLED_EXPANDING.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						
					} else if (loadedPlaylist != null) {

						final Resources resources = getResources();
						
						if (resources != null) {
							
							// Kept in a field so onStartCommand and onDestroy can cancel it from
							// the main thread.
							expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
							
							if (expander != null) {
								
								// Get resources.
								String[] filesArray = resources.getStringArray(filesResId);
								String[] titlesArray = resources.getStringArray(titlesResId);
								String[] descrsArray = resources.getStringArray(descriptionsResId);
								String[] trackArray = resources.getStringArray(trackTypesResId);
								
								// Metadata is copied from the loaded playlist because the expander
								// is built from only its id and name.
								expander.description = loadedPlaylist.description;
								expander.imageUrl = loadedPlaylist.imageUrl;
								expander.link = loadedPlaylist.link;
								expander.author = loadedPlaylist.author;
								
								// Expand the playlist
								playlist = expander
										 .expand(filesArray, titlesArray, descrsArray, trackArray)
										 .build();
							} 
						}				
					}
	
					// Cancellation takes priority over a built playlist.
					if (expander != null && expander.isCancelled()) {

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						
					} else if (playlist != null) {
						
						// If expanded, status = Expanded, and send a Playlist Expanded broadcast.
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the pre-expansion playlist, because loadedPlaylist is
						// replaced only after this call.
						AudioService.onPlaylistExpanded(loadedPlaylist);						
						if (playlist != null) {
							Intent i = new Intent();
							i.setAction(PLAYLIST_EXPANDED_ACTION);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = playlist;
							i.putExtra(PlaylistIdExtra, playlist.id);
							broadcastManager.sendBroadcast(i);
						}
	
						// If indicated, save an expanded copy of the playlist.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
						
					} else if (!cancelled) {

						// Reached when nothing was built without a cancel, for example when
						// getResources returned null.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);

					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if (SAVE_ACTION.equals(action)) {

				// Save loaded playlist to the filename passed in the intent extras.
				setStatus(PlaylistStatus.SAVING);
				// A null loadedPlaylist or a missing filename ends in ERROR_SAVING inside
				// savePlaylist.
				savePlaylist(loadedPlaylist, intent.getStringExtra(FilenameExtra));

			} else if (CANCEL_ACTION.equals(action)) {

				// Cancelling is handled in onStartCommand.
			
			}
		}
		
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL takes effect while the
	 * worker is still busy with an earlier intent. The CANCEL intent itself is still queued
	 * through super, and onHandleIntent then does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (CANCEL_ACTION.equals(action)) {

				// Set cancel flag, and cancel loader/expander.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				
				// Stop service.
				stopSelf();				
			
			} 
		}
		
		return super.onStartCommand(intent, flags, startId);
	}	
	
}
