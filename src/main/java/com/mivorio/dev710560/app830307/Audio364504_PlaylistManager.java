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
 * An {@link IntentService} subclass for loading, expanding and saving playlist files asynchronously.
 */
public class Audio364504_PlaylistManager extends IntentService {

	protected static final String ACTION_LOAD = "com.mivorio.dev710560.app830307.Audio364504.PlaylistManager.action.LOAD";
	protected static final String ACTION_EXPAND = "com.mivorio.dev710560.app830307.Audio364504.PlaylistManager.action.EXPAND";
	protected static final String ACTION_SAVE = "com.mivorio.dev710560.app830307.Audio364504.PlaylistManager.action.SAVE";
	protected static final String ACTION_CANCEL = "com.mivorio.dev710560.app830307.Audio364504.PlaylistManager.action.CANCEL";

	protected static final String EXTRA_FILES_RES_ID = "com.mivorio.dev710560.app830307.PlaylistManager.extra.FILES_RES_ID";
	protected static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev710560.app830307.PlaylistManager.extra.TITLES_RES_ID";
	protected static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev710560.app830307.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	protected static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev710560.app830307.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	protected static final String EXTRA_FILENAME = "com.mivorio.dev710560.app830307.PlaylistManager.extra.FILENAME";
	protected static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev710560.app830307.PlaylistManager.extra.PLAYLIST_ID";
	protected static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev710560.app830307.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	protected static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev710560.app830307.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Every broadcast carries CATEGORY_DEFAULT; ERROR and NOT_LOADED also carry EXTRA_STATUS, the
	 * status name when sent.
	 */
	protected static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev710560.app830307.Audio364504.PlaylistManager.broadcast.PLAYLIST_LOADED";
	protected static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev710560.app830307.Audio364504.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	protected static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev710560.app830307.Audio364504.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	protected static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev710560.app830307.Audio364504.PlaylistManager.broadcast.PLAYLIST_SAVED";
	protected static final String BROADCAST_ERROR = "com.mivorio.dev710560.app830307.Audio364504.PlaylistManager.broadcast.ERROR";

	protected static final String EXTRA_STATUS = "com.mivorio.dev710560.app830307.PlaylistManager.extra.STATUS";

	/**
	 * Static so it outlives each service instance; it is replaced only after a successful load or
	 * expand, and each action reads it once into a local.
	 */
	private static Playlist currentPlaylist;

	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * Volatile because ACTION_CANCEL sets these from onStartCommand on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile Playlist.PlaylistLoader playlistLoader;
	/**
	 * In-memory copy of the status; updateStatus also persists it, and only the persisted value is
	 * visible to the static readers.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio364504_PlaylistManager() {
		super("Audio364504_PlaylistManager");
	}

	/**
	 * Creates an intent that asks this service to load the given playlist file.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio364504_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// a maximum age of zero disables the staleness check
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) (0 * 24 * 60 * 60 * 1000));
		return intent;
	}

	public static String getPrefsPrefix() {
		return "com.mivorio.dev710560.app830307.Audio364504.PlaylistManager.";
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper wrapper) {
		return readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper wrapper) {
		final PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper wrapper) {
		final PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Reads the status persisted by updateStatus, so callers need no service instance. Returns
	 * UNKNOWN if nothing is stored; a stored string that is not a PlaylistStatus name makes
	 * valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(final ContextWrapper wrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// Must use the same preferences name as updateStatus.
		final SharedPreferences prefs = wrapper.getSharedPreferences("com.mivorio.dev710560.app830307.Audio364504.PlaylistManager", Context.MODE_PRIVATE);
		if (null != prefs && prefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void broadcastError(final String filename, final String playlistId) {
		final Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * Returns null when cancelled, failed, stale, missing or unreadable; only a fresh result
	 * reaches AudioService. A loader cancel leaves the status unchanged; a failure sets
	 * ERROR_LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist result = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (null == playlistLoader) {
			return result;
		}
		try {
			// Taken before loading so the time spent reading does not count toward the playlist's
			// age.
			final long now = System.currentTimeMillis();
			playlistLoader.load(this, filename);
			if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
				// stop if the loader was cancelled or failed
				if (!playlistLoader.isCancelled()) updateStatus(PlaylistStatus.ERROR_LOADING);
				return result;
			}
			// With maxAgeMillis 86,400,000 (one day) and a timestamp 25 hours old, diffTime is
			// 90,000,000 and the data is STALE.
			final long diffTime = now - playlistLoader.timestamp;
			// check if existing data is old enough to refresh
			if (maxAgeMillis > 0) {
				// Check for stale data or time greater than current system time
				if (diffTime < 0 || diffTime > maxAgeMillis) {
					updateStatus(PlaylistStatus.STALE);
					return result;
				}
			}
			result = playlistLoader.getPlaylist(this);
			updateStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(result);
		} catch (FileNotFoundException e1) {
			updateStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			updateStatus(PlaylistStatus.ERROR_LOADING);
		}
		return result;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled; every broadcast in this class goes through it.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Cancels pending or running loader and expander work when the service shuts down.
	 */
	@Override
	public void onDestroy() {
		// Saving reuses playlistLoader, so it is not marked cancelled while a save is running; the
		// expander is cancelled either way.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Handle Load and Expand and Save actions.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {

				updateStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Intents from createLoadIntent always carry zero, so this default applies only
				// when the extra is absent.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000); // default maximum age of one day
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked first, so a cancelled run reports CANCELLED_LOADING
					// even if loadPlaylist returned a playlist.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);

					} else if (playlist != null) {
						// Conversely, if we have successfully loaded a playlist, broadcast that fact
						if (playlist != null) {
							final Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// change shared reference on successful load, not when manager is finished
							currentPlaylist = playlist;
							i.putExtra(EXTRA_FILENAME, filename);
							i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(i);
						}

					} else {
						// Broadcast that file was not loaded
						final Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// Status tells why: STALE, NOT_FOUND or ERROR_LOADING.
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(i);
					}

				} else {
					// Reached for a null or empty filename.
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

			} else if (ACTION_EXPAND.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);

				// copy shared references
				final Playlist basePlaylist = currentPlaylist;
				// The single read above keeps the expansion on one playlist even if
				// setCurrentPlaylist runs meanwhile.
				if (basePlaylist == null) {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String basePlaylistId = basePlaylist.id;

				// A missing resource ID defaults to 0, which makes getStringArray below throw
				// Resources.NotFoundException, so all four arrays must be supplied.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes the empty-string test, so a save may be requested without
				// one; savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

				Playlist expandedPlaylist = null;
				// Set only by ACTION_CANCEL and never cleared, so every later intent on this
				// instance is reported as cancelled.
				if (cancelled) {
					// broadcast that we are done, if cancelled
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylist.id);
					return;

				} else if (null != basePlaylist) {
					final Context context = this;
					final Resources res = context.getResources();
					if (null != res) {
						playlistExpander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
						if (null != playlistExpander) {
							final String[] fileList = res.getStringArray(filesResId);
							final String[] titleList = res.getStringArray(titlesResId);
							final String[] descList = res.getStringArray(descriptionsResId);
							final String[] trackTypeList = res.getStringArray(trackTypesResId);
							// retain info from base playlist
							playlistExpander.description = basePlaylist.description;
							playlistExpander.link = basePlaylist.link;
							playlistExpander.author = basePlaylist.author;
							playlistExpander.imageUrl = basePlaylist.imageUrl;
							expandedPlaylist = playlistExpander.expand(fileList, titleList, descList, trackTypeList).build();
						}
					}
				}

				// broadcast that we are done, if cancelled
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylistId);

				} else if (expandedPlaylist != null) {
					updateStatus(PlaylistStatus.EXPANDED);
					// inform AudioService that playlist has been expanded
					AudioService.onPlaylistExpanded(basePlaylist);

					if (expandedPlaylist != null) {
						final Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_EXPANDED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// change shared reference on successful merge, not when
						// manager is finished
						currentPlaylist = expandedPlaylist;
						i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(i);
					}

					// Runs synchronously, so the status moves from EXPANDED to SAVING and then
					// SAVED or ERROR_SAVING within this one intent.
					if (saveAfterExpanding) {
						// perform immediate save so we complete before this intent service has completed
						savePlaylist(expandedPlaylist, filename);
					}

				} else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, basePlaylistId);
				}

			} else if (ACTION_SAVE.equals(action)) {
				updateStatus(PlaylistStatus.SAVING);

				// copy shared references
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// Saves whatever currentPlaylist holds when this intent runs, not a playlist named
				// by the intent; a null one yields ERROR_SAVING.
				savePlaylist(playlist, filename);

			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	// Cancel requests are handled here, before queued intents run
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// This is called multiple times if there are multiple requests; each one
		// will execute in sequence.
		if (intent != null) {
			// Runs on the main thread, so the flags reach a load or expand already running on the
			// worker thread. stopSelf() without a start ID stops the service even with intents
			// still queued.
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			// if there's no filename or playlist or a failure to write data, then broadcast
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);

		} else {
			updateStatus(PlaylistStatus.SAVING);

			// Stored in the shared field so onDestroy can see it; the SAVING status keeps
			// onDestroy from cancelling it.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (null == playlistLoader) {
				return;
			}
			try {
				// save playlist; this may throw an IOException
				playlistLoader.save(this, filename);

				updateStatus(PlaylistStatus.SAVED);

				// Only broadcast if save has been successful
				final Intent i = new Intent();
				i.setAction(BROADCAST_PLAYLIST_SAVED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(i);

			} catch (final IOException e) {
				e.printStackTrace();
				// if there's no filename or playlist or a failure to write data, then broadcast
				updateStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Sets the field and persists the name synchronously so readStatus sees each transition in
	 * order.
	 */
	private void updateStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app830307.Audio364504.PlaylistManager", Context.MODE_PRIVATE);
		if (null != prefs) {
			final SharedPreferences.Editor ed = prefs.edit();
			if (null != ed) {
				ed.putString("STATUS", status.name());
				ed.commit(); // use commit so it won't be asynchronous
			}
		}
	}
}
