/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each result through a local broadcast. Every status change goes into the status field
 * and into private SharedPreferences, so other components can poll it through readStatus and the
 * is* helpers. Loading reads a file through PlaylistLoader and keeps it only if it is young
 * enough. Expanding rebuilds the static current playlist from four string-array resources through
 * PlaylistExpander and can then save it. A CANCEL intent is handled in onStartCommand on the main
 * thread, so it can flag a loader or expander that onHandleIntent is still running.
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

public class Audio364557_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives a single service instance; replaced after a successful load or expand
	 * and by setCurrentPlaylist, and read as the input of EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * The loader and expander fields are volatile because the worker thread assigns them while
	 * onStartCommand and onDestroy read and cancel them from the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Last status passed to setStatus; broadcasts copy its name into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Set by a CANCEL intent and checked by the LOAD and EXPAND branches.
	 */
	private volatile boolean cancelled;
	
	public Audio364557_PlaylistManager() {
		super("Audio364557_PlaylistManager");
	}
	
	/**
	 * A max age of 0 makes loadPlaylist accept a file of any age, because it treats maxAgeMillis
	 * <= 0 as no limit.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(Audio364557_PlaylistManager.ACTION_LOAD, null, context, Audio364557_PlaylistManager.class);
        intent.putExtra(Audio364557_PlaylistManager.EXTRA_FILENAME, fileName);
        intent.putExtra(Audio364557_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
	}
	
	/**
	 * Returns null when the load is cancelled, fails, finds no file or finds a stale file. On
	 * cancel no status is set here, so the caller's LOADING remains. Only a fresh
	 * playlist is handed to AudioService.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader == null) return null;

        try {
            // Taken before the load, so the age is measured from when loading started.
            long now = System.currentTimeMillis();
            loader.load(this, fileName);
            if (loader.isCancelled() || loader.hasFailed()) {
                if (!loader.isCancelled()) setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }

            // Example: with a default limit of 86400000 ms, a timestamp 3600000 ms before now
            // gives age 3600000 and the playlist is FRESH; a timestamp later than now gives a
            // negative age and counts as STALE unless the limit is 0 or less.
            long age = now - loader.timestamp;
            if (maxAgeMillis<=0 || (age>=0 && age<=maxAgeMillis)) {
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            } else {
                setStatus(PlaylistStatus.STALE);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }
	
	/**
	 * Returns UNKNOWN when the key is absent; valueOf needs the exact constant name, which
	 * setStatus writes through status.name().
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
		if (prefs!=null) {
			if (prefs.contains(PREFS_STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Null or empty input reports ERROR_SAVING at once. Otherwise status goes SAVING, then SAVED
	 * with a PLAYLIST_SAVED broadcast carrying the filename, or ERROR_SAVING with an error
	 * broadcast if the write throws.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist==null || filename==null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		// The save loader replaces any load loader; while status is SAVING, onDestroy leaves it
		// alone.
		loader = new Playlist.PlaylistLoader(playlist);
        if (loader==null) return;
        
        try {
    		loader.save(this, filename);
    		setStatus(PlaylistStatus.SAVED);
    		Intent broadcastIntent = new Intent();
    		broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    		broadcastManager.sendBroadcast(broadcastIntent);
        } catch (IOException e) {
            e.printStackTrace();
        	setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(filename, null);
        }
	}
	
	/**
	 * The field is updated first, then the preference is written with commit, which writes
	 * synchronously, so a readStatus call that follows sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
		if (prefs!=null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor!=null) {
				editor.putString(PREFS_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Carries the current status name, so callers set the specific error status before calling
	 * this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename!=null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId!=null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
    	return readStatus(context)==PlaylistStatus.EXPANDING;
    }
	
	/**
	 * EXPANDING also counts as loading here.
	 */
	static boolean isLoading(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);

    	return (status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING);
    }

	static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);

    	return (status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING);
    }
	@Override
	public void onCreate() {
		super.onCreate();

		// Every broadcast in this service goes through this manager, so it must exist before any
		// intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader is not cancelled while a save is in progress; any pending or running expander
		// is cancelled.
		if (status!=PlaylistStatus.SAVING && loader!=null) {
			if (loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander!=null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (Audio364557_PlaylistManager.ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(Audio364557_PlaylistManager.EXTRA_FILENAME);
				// Without the extra, the limit is one day; createLoadIntent passes 0 instead,
				// which means no limit.
				final long maxAge = intent.getLongExtra(Audio364557_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, Audio364557_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);
				if (filename==null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAge);
				// Cancellation is checked after loadPlaylist returns and overrides whatever status
				// it set with CANCELLED_LOADING.
				if (cancelled || (loader!=null && loader.isCancelled()) || (expander!=null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// A null playlist is reported as NOT_LOADED, with the status saying why: STALE,
				// NOT_FOUND, ERROR_LOADING, or LOADING when the loader stopped by cancelling
				// without the other checks catching it.
				if (playlist==null) {
					Intent broadcastIntent = new Intent();
		    		broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
		    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		    		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		    		broadcastManager.sendBroadcast(broadcastIntent);
					return;
				}
				
				if (playlist!=null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Set before the broadcast, so receivers that call getCurrentPlaylist get the
					// new playlist.
					currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if (Audio364557_PlaylistManager.ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				String filename = null;
				Playlist playlist = null;
				// Expansion works on the current static playlist, so a LOAD must have succeeded
				// first or this reports ERROR_EXPANDING.
				Playlist playlist2 = currentPlaylist;
				if (playlist2==null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = playlist2.id;
				// All four ids must name string-array resources; 0 is used when an extra is
				// absent.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				boolean save = false;
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test because "".equals(null) is false; savePlaylist
				// then reports ERROR_SAVING.
				save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist2.id);
					return;
				} else if (playlist2!=null) {
					Resources r = getResources();
					if (r!=null) {
						expander = new Playlist.PlaylistExpander(playlist2.id, playlist2.name);
						if (expander!=null) {
							String[] files = r.getStringArray(filesResId);
							String[] titles = r.getStringArray(titlesResId);
							String[] desc = r.getStringArray(descResId);
							String[] types = r.getStringArray(typesResId);
							// Playback position and modes are copied so the expanded playlist
							// keeps the old playlist's state.
							expander.currentIndex = playlist2.currentIndex;
							expander.shuffleMode = playlist2.shuffleMode;
							expander.repeatMode = playlist2.repeatMode;
							expander.startPosition = playlist2.startPosition;
							playlist = expander.expand(files, titles, desc, types).build();
						}
					}
				}
				// The expander may have been cancelled from the main thread while expand ran, so
				// this check comes after it.
				if (expander!=null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (playlist==null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				
				// The status becomes EXPANDED before AudioService is told and before the
				// broadcast; the notification receives the playlist as it was before expansion.
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(playlist2);
				if (playlist!=null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				
				// With save set, status goes on from EXPANDED to SAVING and then to SAVED or
				// ERROR_SAVING.
				if (save) {
					savePlaylist(playlist, filename);
				}
			} else if (Audio364557_PlaylistManager.ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(Audio364557_PlaylistManager.EXTRA_FILENAME);
				// Saves the static current playlist; with none loaded this reports ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), filename);
			} else if (Audio364557_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so CANCEL takes effect at once instead
	 * of waiting behind the running job. It is still passed to super and later reaches
	 * onHandleIntent, where it does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent!=null) {
			String action = intent.getAction();
			if (Audio364557_PlaylistManager.ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader!=null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander!=null) {
					expander.cancel();
				}
				// Stopping ends the service once queued work finishes, and onDestroy then cancels
				// any expander that is still pending or running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private static final String ACTION_PREFIX = "com.mivorio.dev710560.app830307.Audio364557.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX+"action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX+"action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX+"action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX+"action.CANCEL";
    
    private static final String EXTRA_FILENAME = "com.mivorio.dev710560.app830307.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev710560.app830307.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev710560.app830307.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev710560.app830307.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev710560.app830307.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev710560.app830307.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev710560.app830307.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.mivorio.dev710560.app830307.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev710560.app830307.PlaylistManager.extra.PLAYLIST_ID";

    public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX+"broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX+"broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX+"broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_ERROR = ACTION_PREFIX+"broadcast.ERROR";
    public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX+"broadcast.PLAYLIST_SAVED";
    
    /**
     * One day: 24 * 60 * 60 * 1000 = 86400000 ms.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000;

    /**
     * Preferences file shared by setStatus and readStatus.
     */
    private static final String PLAYLIST_MANAGER_PREFS = "com.mivorio.dev710560.app830307.Audio364557.PlaylistManager";
    
    private static final String PREFS_STATUS = "STATUS";
}
