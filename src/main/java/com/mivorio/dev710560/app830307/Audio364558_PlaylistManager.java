/*
 * Loads, expands and saves one shared playlist on the IntentService worker thread, and reports
 * each outcome through local broadcasts. LOAD, EXPAND and SAVE intents are handled one at a time
 * in onHandleIntent. A CANCEL intent is caught earlier, in onStartCommand on the main thread, so
 * it can flag the running loader or expander at once. The static currentPlaylist links the steps:
 * a successful load sets it, EXPAND reads it and replaces it with the expanded copy, and SAVE
 * writes it out, so LOAD has to come before EXPAND or SAVE. Each step records its PlaylistStatus
 * in a volatile field and in shared preferences, which the static helpers read.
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

public class Audio364558_PlaylistManager extends IntentService {
	// Playlists
	private static Playlist currentPlaylist;
	
	// Intent actions
	private static final String INTENT_PREFIX = "com.mivorio.dev710560.app830307.Audio364558.PlaylistManager.";
	private static final String ACTION_LOAD = INTENT_PREFIX + "action.LOAD";
	private static final String ACTION_CANCEL = INTENT_PREFIX + "action.CANCEL";
	private static final String ACTION_EXPAND = INTENT_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = INTENT_PREFIX + "action.SAVE";
	
	// Local broadcast actions
	private static final String BROADCAST_ERROR = INTENT_PREFIX + "broadcast.ERROR";
	/**
	 * Broadcasts go through LocalBroadcastManager, so they reach only receivers registered in this
	 * app's process.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = INTENT_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = INTENT_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = INTENT_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = INTENT_PREFIX + "broadcast.PLAYLIST_SAVED";
	
	// Intent extras
	private static final String EXTRA_PREFIX = "com.mivorio.dev710560.app830307.PlaylistManager.";
	/**
	 * Extra keys use EXTRA_PREFIX, which differs from INTENT_PREFIX, so the value from
	 * getActionPrefix cannot be used to build extra names.
	 */
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
        
	// Persistence
	private static final String PREFS_NAME = "com.mivorio.dev710560.app830307.Audio364558.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Volatile because the worker thread assigns these in loadPlaylist, savePlaylist and the
	 * EXPAND branch, while onStartCommand and onDestroy read them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled; // Cancel loading & expanding
	/**
	 * Mirrors the value setStatus persists; broadcastError and the not-loaded broadcast send its
	 * name, so it has to be set before those broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	
	public Audio364558_PlaylistManager() {
		super("Audio364558_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Set here because onCreate runs before any intent reaches onHandleIntent, which uses
		// broadcastManager on every path.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Cancel the loader
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		// Cancel the expander
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
	
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Handled here rather than in the queue, because onHandleIntent processes one intent
			// at a time and would only see the cancel after the current load or expand had
			// finished.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				// Signal cancellation to loader
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				
				// Stopping the service leads to onDestroy. The cancel intent is still passed to
				// super below and reaches onHandleIntent, which does nothing with it.
				stopSelf();
			}
		}
	  
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {				
		if (intent != null) {
			String filename;
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Load the playlist
				setStatus(PlaylistStatus.LOADING);
				
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent, the limit is 86,400,000 ms, which is 24 × 60 × 60 ×
				// 1000, one day; createLoadIntent passes 0, which turns the age check off.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				// Both a missing and an empty filename end here; broadcastError omits a null
				// filename but includes an empty one.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
					
				final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				
				// Any of the three cancel signals wins over a result, so a playlist that finished
				// loading after a cancel is not published.
				if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) { // Playlist loaded
					if (playlist != null) {
						// Broadcast the load
						final Intent loadedIntent = new Intent();
						loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Assigned only on an uncancelled, non-null load; being static, it
						// outlives this service instance and is what EXPAND and SAVE act on.
						currentPlaylist = playlist;
						loadedIntent.putExtra(EXTRA_FILENAME, filename);
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(loadedIntent);
					}
				} else { // Playlist not loaded
					final Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// This holds the status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
					// It stays LOADING when the loader was cancelled without throwing.
					notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(notLoadedIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Expand the current playlist
				setStatus(PlaylistStatus.EXPANDING);
				// Read once into a local, so a setCurrentPlaylist call during expansion does not
				// change the input partway through.
				final Playlist inputPlaylist = currentPlaylist;
				if (inputPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = inputPlaylist.id;
				
				// These ids default to 0 when absent, and getStringArray throws
				// Resources.NotFoundException for an id with no array, so callers need to supply
				// all four.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test; savePlaylist then rejects it and reports
				// ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				Playlist expandedPlaylist = null;
				if (cancelled) { // Cancelled before the expander was created
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, inputPlaylist.id);
					return;
				} else if (inputPlaylist != null) {
					final Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.name);
						if (expander != null) {
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							
							// The expander is built from only the id and name, so the remaining
							// metadata is copied here to carry it into the expanded playlist.
							expander.description = inputPlaylist.description;
							expander.author = inputPlaylist.author;
							expander.imageUrl = inputPlaylist.imageUrl;
							expander.link = inputPlaylist.link;

							expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// A cancel received during expansion reaches this check through expander.cancel()
				// in onStartCommand; the cancelled flag is tested only once, before the expander
				// exists.
				if (expander != null && expander.isCancelled()) { // Check for cancel before setting the current playlist
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expandedPlaylist != null) { // Playlist expanded
					setStatus(PlaylistStatus.EXPANDED);
					// The hook receives the unexpanded input playlist and runs before
					// currentPlaylist is replaced.
					AudioService.onPlaylistExpanded(inputPlaylist);
					
					if (expandedPlaylist != null) {
						// Broadcast the expansion
						final Intent expandedIntent = new Intent();
						expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(expandedIntent);
					}
					
					// The expanded broadcast is sent before the save, so receivers can see
					// EXPANDED and then SAVED for the same playlist.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else { //  Playlist expansion not successful
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Save the current playlist
				setStatus(PlaylistStatus.SAVING);
				
				// May be null if nothing has been loaded; savePlaylist then reports ERROR_SAVING.
				final Playlist playlist = currentPlaylist;
				final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, playlistFilename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Reads the persisted value, so components without a reference to the service can query
	 * progress; returns UNKNOWN when nothing has been stored. Enum.valueOf throws for a stored
	 * string that is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;		
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;		
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;		
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A max age of 0 makes the check in loadPlaylist (maxAgeMillisecs > 0L) false, so a stored
	 * playlist is returned however old its timestamp is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio364558_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * All intent and broadcast action names start with this prefix, so receivers can build the
	 * same action strings.
	 */
	public static String getActionPrefix() {
		return INTENT_PREFIX;
	}
	
	/**
	 * commit() writes synchronously, so a readStatus call made after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		final SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
		
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Replaces the loader field, so a cancel or onDestroy targets this load. It returns null when
	 * the playlist is stale, failed, cancelled or threw, and leaves the status that explains the
	 * null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			Playlist playlist = null;
			try {
				// Taken before load(), so the time spent loading does not count toward the age.
				final long nowMillisecs = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Check how old the playlist is
					final long ageMillisecs = nowMillisecs - loader.timestamp;
					// With now = 10,000, timestamp = 4,000 and max = 5,000, the age is 6,000 >
					// 5,000, so the result is STALE. A negative age, from a timestamp later than
					// now, is also treated as stale.
					if (maxAgeMillisecs > 0L && (ageMillisecs < 0L || ageMillisecs > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				
					AudioService.onPlaylistLoaded(playlist);
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
				
			return playlist;
		}
		
		return null;
	}
	
	/**
	 * Sets status to SAVING before the work, which also keeps onDestroy from cancelling the loader
	 * created here for the write.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			
			if (loader != null) {
				try {
					loader.save(this, filename);
					// SAVED and its broadcast happen only when save() returns without an
					// IOException.
					setStatus(PlaylistStatus.SAVED);
					
					// Broadcast the save
					final Intent saveIntent = new Intent();
					saveIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
					saveIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(saveIntent);
					
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Sends the current status name so receivers can tell which step failed; filename and playlist
	 * id are added only when non-null.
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
}
