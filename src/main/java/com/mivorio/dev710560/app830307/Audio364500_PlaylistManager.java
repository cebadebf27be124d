/*
 * Loads, expands and saves playlists one request at a time on a background worker and reports each
 * outcome by local broadcast. LOAD accepts a saved playlist only if it is young enough. EXPAND
 * builds a playlist from the current one plus four string-array resources, and SAVE writes the
 * current playlist. setStatus keeps progress in a field and in shared preferences, so the static
 * is* checks work from any context. CANCEL is acted on in onStartCommand.
 */
package com.mivorio.dev710560.app830307;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev710560.app830307.Playlist.PlaylistExpander;
import com.mivorio.dev710560.app830307.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio364500_PlaylistManager extends IntentService {

	/**
	 * The same prefix also names the shared preferences file that holds the stored status.
	 */
	final static String ACTION_PREFIX 	= "com.mivorio.dev710560.app830307.Audio364500.PlaylistManager";
	final static String ACTION_LOAD 	= ACTION_PREFIX + ".action.LOAD";
	final static String ACTION_EXPAND 	= ACTION_PREFIX + ".action.EXPAND";
	final static String ACTION_SAVE 	= ACTION_PREFIX + ".action.SAVE";
	final static String ACTION_CANCEL 	= ACTION_PREFIX + ".action.CANCEL";
	
	final static String BROADCAST_ERROR 			= ACTION_PREFIX + ".broadcast.ERROR";
	final static String BROADCAST_PLAYLIST_LOADED	= ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED";
	final static String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
	final static String BROADCAST_PLAYLIST_EXPANDED	= ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
	final static String BROADCAST_PLAYLIST_SAVED 	= ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED";

	final static String EXTRA_PREFIX 	= "com.mivorio.dev710560.app830307.PlaylistManager";

	public final static String EXTRA_STATUS 				= EXTRA_PREFIX + ".extra.STATUS";
	public final static String EXTRA_FILES_RES_ID 			= EXTRA_PREFIX + ".extra.FILES_RES_ID";
	public final static String EXTRA_TITLES_RES_ID 			= EXTRA_PREFIX + ".extra.TITLES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RES_ID 	= EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID 	= EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
	public final static String EXTRA_PLAYLIST_ID 			= EXTRA_PREFIX + ".extra.PLAYLIST_ID";
	public final static String EXTRA_FILENAME 				= EXTRA_PREFIX + ".extra.FILENAME";
	public final static String EXTRA_MAX_AGE_MILLISECS 		= EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
	public final static String EXTRA_SAVE_AFTER_EXPANDING 	= EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Static, so it is shared by every instance: LOAD and EXPAND replace it on success, and EXPAND
	 * and SAVE read it.
	 */
	private static Playlist currentPlaylist 	= null;
	
	/**
	 * Set only by CANCEL and never cleared, so every later LOAD or EXPAND in this instance reports
	 * as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status 		= PlaylistStatus.UNKNOWN;
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;

	private LocalBroadcastManager broadcastManager;
	
	public Audio364500_PlaylistManager() {
		super("Audio364500_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the freshness check, so a saved file is accepted however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio364500_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns a playlist only for a fresh, successful load. Otherwise it returns null after
	 * recording STALE, NOT_FOUND or ERROR_LOADING, except for a cancelled load that has not
	 * failed, which records nothing and leaves the caller to report it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		long ts;
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				ts = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					Playlist playlist = null;
					// ts becomes the file's age. Example: with maxAge 86,400,000, a file written
					// 7,200,000 ms ago is FRESH, and a negative age counts as STALE.
					ts -= loader.timestamp;
					if (maxAgeMilliseconds <= 0L || (ts >= 0L && ts <= maxAgeMilliseconds)) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
						return playlist;
					}
					setStatus(PlaylistStatus.STALE);
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}
	
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(ACTION_PREFIX, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// valueOf throws IllegalArgumentException for a string that is not a constant name,
			// and setStatus only stores name() values.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX + ".";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Replaces the loader field with a saving loader, which onDestroy leaves alone while the
	 * status is SAVING. A null playlist, a null or empty filename, or an IOException all end in
	 * ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		Intent intent;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit() writes synchronously, so the stored status is current before any broadcast that
	 * follows.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(ACTION_PREFIX, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit(); 
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Copies the field, so callers must call setStatus before this method.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper ctx) {
		PlaylistStatus status = Audio364500_PlaylistManager.readStatus(ctx);
		return status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as loading here, and isSaving also treats it as saving.
	 */
	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus status = Audio364500_PlaylistManager.readStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper ctx) {
		PlaylistStatus status = Audio364500_PlaylistManager.readStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Cancel loader
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		// Cancel expander
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename, playlistId;
		long maxAgeMilliseconds;
		int filesResId, titlesResId, descriptionsResId, trackTypesResId;
		boolean saveAfterExpanding;
		Playlist playlist = null;
		String[] files, titles, descriptions, trackTypes;
		Resources resources;
		Intent resultIntent;
		
		if (intent == null) return;

		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			filename = intent.getStringExtra(EXTRA_FILENAME);
			// Without the extra, files older than one day (86,400,000 ms) count as stale.
			maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 3600L * 1000L);
			if (filename != null && !"".equals(filename)) {
				playlist = loadPlaylist(filename, maxAgeMilliseconds);
				// Cancellation is checked before the result, and an expander left cancelled by an
				// earlier EXPAND also turns a load into CANCELLED_LOADING.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if ((loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					if (playlist != null) {
						resultIntent = new Intent();
						resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						resultIntent.putExtra(EXTRA_FILENAME, filename);
						resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(resultIntent);
					}
				} else {
					// Carries the status loadPlaylist recorded, so receivers can tell a stale file
					// from a missing or unreadable one.
					resultIntent = new Intent();
					resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
					resultIntent.putExtra(EXTRA_STATUS, status.name());
					resultIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(resultIntent);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Without a current playlist nothing can be expanded, and the error broadcast carries
			// no id.
			Playlist sourcePlaylist = currentPlaylist;
			if (sourcePlaylist != null) {
				playlistId = sourcePlaylist.id;
				filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename disables saving, while a null one still reads the flag and
				// savePlaylist then reports ERROR_SAVING.
				saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
					return;
				} else if (sourcePlaylist != null) {
					resources = getResources();
					if (resources != null) {
						expander = new PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
						if (expander != null) {
							// All four ids default to 0 and must be supplied, because
							// getStringArray throws Resources.NotFoundException for an id that
							// does not exist.
							files 			= resources.getStringArray(filesResId);
							titles 			= resources.getStringArray(titlesResId);
							descriptions 	= resources.getStringArray(descriptionsResId);
							trackTypes 		= resources.getStringArray(trackTypesResId);
							expander.link = sourcePlaylist.link;
							expander.author = sourcePlaylist.author;
							expander.description = sourcePlaylist.description;
							expander.imageUrl = sourcePlaylist.imageUrl;
							playlist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the source playlist, while currentPlaylist becomes the
					// expanded one.
					AudioService.onPlaylistExpanded(sourcePlaylist);

					if (playlist != null) {
						resultIntent = new Intent();
						resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(resultIntent);
					}
					
					// Runs after the EXPANDED broadcast, so receivers see that first and then
					// PLAYLIST_SAVED or an error.
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			filename = intent.getStringExtra(EXTRA_FILENAME);
			playlist = currentPlaylist;
			savePlaylist(playlist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so CANCEL reaches a loader or
		// expander that onHandleIntent is still running. The intent still goes to super, and
		// onHandleIntent does nothing for it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
