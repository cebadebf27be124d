/*
 * Loads, expands and saves playlists on the IntentService worker thread, driven by the LOAD,
 * EXPAND, SAVE and CANCEL action intents, and reports each outcome as a local broadcast. Every
 * step writes a PlaylistStatus through setStatus into a private SharedPreferences file, so other
 * components can poll progress with readStatus and the isX helpers without binding to the service.
 * A successful load or expansion is kept in the static currentPlaylist, which EXPAND and SAVE take
 * as their input, so a load or setCurrentPlaylist must come first. CANCEL is acted on in
 * onStartCommand: it sets flags on the loader and expander, and onHandleIntent checks those flags
 * after the work returns.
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

public class Audio364562_PlaylistManager extends IntentService {

	/**
	 * Volatile because the worker thread assigns the loader and expander while onStartCommand and
	 * onDestroy read and cancel them from the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	/**
	 * In-memory copy of the last value passed to setStatus; broadcastError and the NOT_LOADED
	 * broadcast send its name as the STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent in onStartCommand; the LOAD and EXPAND branches check it after
	 * their work.
	 */
	private volatile boolean cancelled;

	/**
	 * Name of the preferences file that holds the persisted status; the static readStatus opens it
	 * from any ContextWrapper.
	 */
	private static final String PREFERENCES_FILE_NAME = "com.mivorio.dev710560.app830307.Audio364562.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	private static final String EXTRA_PREFIX = "com.mivorio.dev710560.app830307.PlaylistManager.extra.";
	private static final String ACTION_PREFIX = "com.mivorio.dev710560.app830307.Audio364562.PlaylistManager.action.";
	private static final String BROADCAST_PREFIX = "com.mivorio.dev710560.app830307.Audio364562.PlaylistManager.broadcast.";

	static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
	static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	static final String BROADCAST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	static final String BROADCAST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	static final String BROADCAST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	static final String BROADCAST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	static final String BROADCAST_ERROR_LOADING = BROADCAST_PREFIX + "ERROR";

	public Audio364562_PlaylistManager() {
		super("Audio364562_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the age check, because the stale branch in loadPlaylist needs
	 * maxAgeMilliSecs > 0; without this extra, onHandleIntent falls back to one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Audio364562_PlaylistManager.ACTION_LOAD, null, context, Audio364562_PlaylistManager.class);
		intent.putExtra(Audio364562_PlaylistManager.EXTRA_PREFIX + "FILENAME", filename);
		intent.putExtra(Audio364562_PlaylistManager.EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns the playlist, with status FRESH and AudioService notified, only when the loader
	 * finished without failing or being cancelled and the data is not stale; every other path
	 * returns null and leaves STALE, NOT_FOUND, ERROR_LOADING or an unchanged status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;

		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is taken before load, so the time spent loading does not add to the
				// age.
				long sysTime = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// If the loader was cancelled, status keeps its previous value; if it failed, status
				// becomes ERROR_LOADING. Either way null is returned.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long age = sysTime - playlistLoader.timestamp;
					boolean tooOld = age > maxAgeMilliSecs;
					// Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms before
					// sysTime, age is greater than maxAge, so the status is STALE and null is
					// returned; a timestamp later than sysTime gives a negative age and is also
					// STALE.
					if ((maxAgeMilliSecs > 0) && ((age < 0) || tooOld)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.getPlaylist(this);

						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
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
	 * Returns UNKNOWN when no status has been stored; Enum.valueOf throws IllegalArgumentException
	 * if the stored string is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(Audio364562_PlaylistManager.PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(Audio364562_PlaylistManager.PREF_STATUS)) {
			status = 
				PlaylistStatus.valueOf(prefs.getString(Audio364562_PlaylistManager.PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix() {
		return "com.mivorio.dev710560.app830307.Audio364562.PlaylistManager.";
	}

	/**
	 * Replaces the static playlist that EXPAND and SAVE use as their input.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audio364562_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename goes straight to ERROR_SAVING and an error
	 * broadcast; on success the SAVED broadcast carries the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// Keeping the saving loader in playlistLoader lets onDestroy see it; onDestroy leaves
			// it alone while the status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);

				setStatus(PlaylistStatus.SAVED);
				// Broadcast message
				Intent intent = new Intent();
				intent.setAction(BROADCAST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
				broadcaster.sendBroadcast(intent);

				// Returning here skips the error path below, which only an IOException or invalid
				// input reaches.
				return;
			} catch (IOException e) {
				e.printStackTrace();
				// Drop through to error
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so a readStatus call made after setStatus returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences prefs = getSharedPreferences(Audio364562_PlaylistManager.PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must exist before any broadcast, and onCreate runs before the first onHandleIntent.
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Marks the loader cancelled on teardown unless a save is in progress; a pending or
		// running expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING && playlistLoader != null &&
			(playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Static, so the playlist outlives each service instance; IntentService stops itself once its
	 * queue is empty.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns, IntentService
	 * stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist = null;
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
				// The default max age is 1000*60*60*24 = 86,400,000 ms when the extra is missing;
				// createLoadIntent always passes 0.
				long maxAgeMillis = intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 1000L * 60 * 60 * 24);

				// With no filename, the load is not attempted and the status becomes
				// ERROR_LOADING.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAgeMillis);

					// Success needs that neither the service nor the loader nor the expander was
					// cancelled; otherwise CANCELLED_LOADING overwrites whatever loadPlaylist set.
					if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) &&
						(playlistExpander == null || !playlistExpander.isCancelled())) {
							if (playlist != null) {
							// Broadcast message
							if (playlist != null) {
								Intent bmIntent = new Intent();
								bmIntent.setAction(Audio364562_PlaylistManager.BROADCAST_LOADED);
								bmIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is set before sending, so receivers can call
								// getCurrentPlaylist when the broadcast arrives.
								Audio364562_PlaylistManager.currentPlaylist = playlist;
								bmIntent.putExtra(Audio364562_PlaylistManager.EXTRA_PREFIX + "FILENAME", filename);
								bmIntent.putExtra(Audio364562_PlaylistManager.EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);
								broadcaster.sendBroadcast(bmIntent);
							}
							return;
						}
						// A null playlist with no cancellation ends up here; the STATUS extra
						// carries the reason loadPlaylist left, such as STALE or NOT_FOUND.
						Intent bmIntent = new Intent();
						bmIntent.setAction(Audio364562_PlaylistManager.BROADCAST_NOT_LOADED);
						bmIntent.addCategory(Intent.CATEGORY_DEFAULT);
						bmIntent.putExtra(Audio364562_PlaylistManager.EXTRA_PREFIX + "STATUS", status.name());
						bmIntent.putExtra(Audio364562_PlaylistManager.EXTRA_PREFIX + "FILENAME", filename);
						broadcaster.sendBroadcast(bmIntent);
						return;
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Expansion works on currentPlaylist; when it is null, ERROR_EXPANDING is
				// broadcast with neither a filename nor an id.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandPlaylist = currentPlaylist;
				if (expandPlaylist != null) {
					String playlistId = expandPlaylist.id;
					// A missing extra gives resource id 0; getStringArray throws
					// Resources.NotFoundException for an id it cannot resolve, and nothing here
					// catches it.
					int filesResId = intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
					boolean saveAfterExpanding = false;
					// A null filename also passes this test; a requested save then fails in
					// savePlaylist with ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false);
					}
					Playlist expandedPlaylist = null;
					// A cancel that arrived before expansion started skips the resource work
					// entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandPlaylist.id);
						return;
					} else if (expandPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							playlistExpander = new Playlist.PlaylistExpander(expandPlaylist.id, expandPlaylist.name);
							if (playlistExpander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								playlistExpander.description = expandPlaylist.description;
								playlistExpander.author = expandPlaylist.author;
								playlistExpander.imageUrl = expandPlaylist.imageUrl;
								playlistExpander.link = expandPlaylist.link;
								expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel during expansion takes priority over any result that was built.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(expandPlaylist);

						// Broadcast message
						if (expandedPlaylist != null) {
							Intent bmIntent = new Intent();
							bmIntent.setAction(Audio364562_PlaylistManager.BROADCAST_EXPANDED);
							bmIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces currentPlaylist, so a later SAVE
							// writes the expanded form.
							Audio364562_PlaylistManager.currentPlaylist = expandedPlaylist;
							bmIntent.putExtra(Audio364562_PlaylistManager.EXTRA_PREFIX + "PLAYLIST_ID", expandedPlaylist.id);
							broadcaster.sendBroadcast(bmIntent);
						}
						// The save runs on the same worker thread after the EXPANDED broadcast, so
						// the status moves EXPANDED, SAVING, then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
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
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_PREFIX + "FILENAME"));
			} else if (ACTION_CANCEL.equals(action)) {
				// Nothing to do here; cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * Every failure, whether in loading, expanding or saving, uses the BROADCAST_ERROR_LOADING
	 * action; receivers tell them apart by the STATUS extra. FILENAME and PLAYLIST_ID are added
	 * only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent bmIntent = new Intent();
		bmIntent.setAction(Audio364562_PlaylistManager.BROADCAST_ERROR_LOADING);
		bmIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bmIntent.putExtra(Audio364562_PlaylistManager.EXTRA_PREFIX + "STATUS", status.name());
		if (filename != null) {
			bmIntent.putExtra(Audio364562_PlaylistManager.EXTRA_PREFIX + "FILENAME", filename);
		}
		if (playlistId != null) {
			bmIntent.putExtra(Audio364562_PlaylistManager.EXTRA_PREFIX + "PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(bmIntent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}  // Other actions handled in onHandleIntent()
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
