/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keeps the latest playlist in a static field and reports each outcome as a LocalBroadcastManager
 * intent. onHandleIntent dispatches by action: loads go through loadPlaylist, expansions rebuild
 * the shared playlist from four string-array resources through expandPlaylist and may go on to
 * savePlaylist, and saves write out the shared playlist. Each step records a PlaylistStatus in a
 * volatile field and in private SharedPreferences, so static helpers such as getStatus can answer
 * from any Context. A cancel intent is handled in onStartCommand on the main thread, where it
 * flags the loader and expander the worker is using.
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

public class Audio364505_PlaylistManager extends IntentService {
	
	/**
	 * Prefix for the action and broadcast names; the EXTRA_ keys below do not use it and spell out
	 * a different prefix of their own.
	 */
	public static String getIntentPrefix() {
		return "com.mivorio.dev710560.app830307.Audio364505.PlaylistManager.";
	}
	
	/**
	 * Only ACTION_CANCEL is acted on in onStartCommand; the other actions are queued and handled
	 * in onHandleIntent.
	 */
	private static final String ACTION_LOAD = getIntentPrefix() + "action.LOAD";
	private static final String ACTION_CANCEL = getIntentPrefix() + "action.CANCEL";
	private static final String ACTION_EXPAND = getIntentPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getIntentPrefix() + "action.SAVE";

	private static final String EXTRA_FILENAME = "com.mivorio.dev710560.app830307.PlaylistManager.extra.FILENAME";

	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev710560.app830307.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev710560.app830307.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev710560.app830307.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev710560.app830307.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev710560.app830307.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev710560.app830307.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev710560.app830307.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev710560.app830307.PlaylistManager.extra.STATUS";

	private static final String BROADCAST_PLAYLIST_LOADED = getIntentPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getIntentPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = getIntentPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = getIntentPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = getIntentPrefix() + "broadcast.ERROR";

	/**
	 * Preference file that holds the last status under STATUS_KEY; setStatus writes it and
	 * getStatus reads it.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev710560.app830307.Audio364505.PlaylistManager";

	private static final String STATUS_KEY = "STATUS";

	/**
	 * Static so it outlives the service once its queue empties; it is replaced after each
	 * successful load or expansion, and ACTION_SAVE writes it out.
	 */
	private static Playlist sharedPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy mark it cancelled from the main thread while
	 * the worker is loading; savePlaylist also replaces it with a loader that wraps the playlist
	 * being saved.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set by ACTION_CANCEL and never cleared, so it stays true for the rest of this instance's
	 * life.
	 */
	private volatile boolean cancelRequested;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * In-memory copy of the last status, read when the NOT_LOADED broadcast and the error
	 * broadcasts are built.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio364505_PlaylistManager() {
		super("Audio364505_PlaylistManager");
	}

	/**
	 * Puts a max age of 0 in the intent, which loadPlaylist treats as accepting a playlist of any
	 * age; the larger default in onHandleIntent applies only to intents that lack this extra.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio364505_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;
	}

	/**
	 * Returns null on cancel, loader failure, staleness or I/O error. Staleness, a missing file,
	 * loader failure and I/O errors set a status; after a cancel the status stays LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		// Stored in the field before loading starts, so a cancel that arrives during the load can
		// reach it.
		loader = new Playlist.PlaylistLoader();
		if (loader == null) return null;

		Playlist playlist = null;

		try {
			long startTimeMillis = System.currentTimeMillis();
			loader.load(this, filename);

			// A cancelled loader returns without setting a status, so onHandleIntent can report
			// CANCELLED_LOADING instead.
			if (loader.isCancelled() || loader.hasFailed()) {
				if (!loader.isCancelled()) setStatus(PlaylistStatus.ERROR_LOADING);
				return playlist;
			}

			// A positive maxAge rejects playlists older than that many milliseconds
			long ageMillis = startTimeMillis - loader.timestamp;
			// For example, a start of 10,000 and a timestamp of 4,000 give an age of 6,000, which
			// is STALE when maxAge is 5,000; a timestamp later than the start gives a negative age
			// and is STALE too.
			if (maxAge > 0 && (ageMillis < 0 || ageMillis > maxAge)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}

			// FRESH is set before AudioService is told, and the caller broadcasts only after this
			// method returns.
			playlist = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);

			AudioService.onPlaylistLoaded(playlist);

			return playlist;
		}
		catch (FileNotFoundException e) {
			// Handled apart from other IOExceptions so that listeners see NOT_FOUND rather than
			// ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	/**
	 * Reads the persisted status rather than an instance field, so it works while no service
	 * instance exists; a missing key yields UNKNOWN, and a stored name that is not a
	 * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_KEY)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	static void setSharedPlaylist(Playlist playlist) {
		Audio364505_PlaylistManager.sharedPlaylist = playlist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader in use for a save is left alone so the write is not flagged cancelled; the
		// expander is cancelled whatever the status.
		if (this.status != PlaylistStatus.SAVING) {
			if (this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Handled here on the main thread because onHandleIntent would see the cancel only
			// after the current request finishes; the intent still goes to super and is queued,
			// where onHandleIntent matches no branch and ignores it.
			if (ACTION_CANCEL.equals(action)) {
				cancelRequested = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted before the filename check, so an empty or missing name ends
				// as ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (long)86400000);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked before the result because a cancelled load also
					// returns null and would otherwise be reported as NOT_LOADED.
					if (this.cancelRequested || (this.loader != null && this.loader.isCancelled()) ||
							(this.expander != null && this.expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					else if (playlist == null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// This is the status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					}
					else if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The shared playlist is set before the broadcast so that receivers can
						// read it through getSharedPlaylist.
						sharedPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				// Expansion works only on the current shared playlist; when none is loaded it ends
				// as ERROR_EXPANDING with neither a filename nor an id in the broadcast.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = getSharedPlaylist();
				if (playlist != null) {
					String playlistId = playlist.id;
					// A missing resource extra defaults to 0, which Resources.getStringArray
					// rejects with Resources.NotFoundException.
					int filesArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns off the follow-up save; a null one does not, and
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = expandPlaylist(playlist, filesArrayResId, titlesArrayResId, descriptionsArrayResId, trackTypesArrayResId);
					if (this.expander != null && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(playlist);

						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the shared one before the broadcast,
							// so a later ACTION_SAVE writes the expanded version.
							sharedPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}

						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else if (!this.cancelRequested) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again and changes it to ERROR_SAVING when there is no
				// shared playlist or no filename.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(sharedPlaylist, filename);
			}
		}
	}

	/**
	 * Builds a new playlist that takes the id, name, link, description, author and image URL of
	 * the source playlist and its tracks from four string-array resources. When a cancel was
	 * already requested it sets CANCELLED_EXPANDING, broadcasts the error itself and returns null.
	 */
	private Playlist expandPlaylist(Playlist playlist, int filesArrayResId, int titlesArrayResId, int descriptionsArrayResId, int trackTypesArrayResId) {
		Playlist expandedPlaylist = null;
		if (this.cancelRequested) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, playlist.id);
			return null;
		}
		else if (playlist == null) {
			return null;
		}

		Resources res = getResources();
		if (res == null) return null;

		// Stored in the field before the arrays are read, so a cancel that arrives during
		// expansion reaches this expander.
		this.expander = new Playlist.PlaylistExpander(
				playlist.id,
				playlist.name);

		if (this.expander == null) return null;

		String[] filesArray = res.getStringArray(filesArrayResId);
		String[] titlesArray = res.getStringArray(titlesArrayResId);
		String[] descriptionsArray = res.getStringArray(descriptionsArrayResId);
		String[] trackTypesArray = res.getStringArray(trackTypesArrayResId);

		Playlist.PlaylistExpander expander = this.expander;
		expander.link = playlist.link;
		expander.description = playlist.description;
		expander.author = playlist.author;
		expander.imageUrl = playlist.imageUrl;
		expandedPlaylist = expander.
				expand(
						filesArray,
						titlesArray,
						descriptionsArray,
						trackTypesArray).
				build();

		return expandedPlaylist;
	}

	/**
	 * Writes through a new loader that wraps the playlist; a null playlist or a null or empty
	 * filename fails with ERROR_SAVING before anything is written.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// Replaces the loader field, so a cancel from now on flags this saving loader rather than
		// the one used for loading.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) return;

		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);

			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			localBroadcastManager.sendBroadcast(broadcastIntent);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Sets the field first, then commits to preferences synchronously on the calling thread, so
	 * getStatus sees the new value once this returns; the field is updated even when preferences
	 * are unavailable.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs == null) return;
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null) return;
		editor.putString(STATUS_KEY, status.name());
		editor.commit();
	}

	/**
	 * Every error broadcast carries the current status so listeners can tell causes apart; the
	 * filename and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

}
