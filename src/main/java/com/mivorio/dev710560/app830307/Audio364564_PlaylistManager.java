/*
 * An IntentService that loads, expands and saves a single shared playlist on its worker thread,
 * choosing the work by intent action and reporting each outcome as a local broadcast. Every step
 * records a PlaylistStatus both in the status field and in a private preferences file, so other
 * components can poll it through readStatus and the is… helpers without binding to the service.
 * The playlist lives in a static field: a successful load sets it, an expansion replaces it with
 * the expanded copy, and a save writes it out. Cancelling works because onStartCommand runs on the
 * main thread for every start, before the intent is queued. There it sets the cancelled flag,
 * marks the active loader and expander cancelled and stops the service, while onHandleIntent
 * checks those flags after the work returns.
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

public class Audio364564_PlaylistManager
        extends IntentService {

    /**
     * Base for every extra, action and broadcast name and for the preferences file name, so
     * changing it renames all of them and leaves any previously stored status unread.
     */
    private static final String PACKAGE_ID = "com.mivorio.dev710560.app830307";

    /**
     * Extra keys lack the ".Audio364564" segment that action and broadcast names carry, so senders
     * and receivers must use these constants rather than build names from getPrefix().
     */
    private static final String EXTRA_PREFIX = PACKAGE_ID + ".PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final String ACTION_PREFIX = PACKAGE_ID + ".Audio364564.PlaylistManager.action.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

    private static final String BROADCAST_PREFIX = PACKAGE_ID + ".Audio364564.PlaylistManager.broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Static so the playlist survives this service instance, which is destroyed once its queue
     * empties; it is written on the worker thread and read through getCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;     // Current playlist, or null if not yet loaded
    /**
     * Mirrors the last setStatus call and is what the error and not-loaded broadcasts send as
     * EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while
     * onHandleIntent replaces them on the worker thread.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;

    /**
     * Assigned in onCreate; every broadcast path depends on it being set first.
     */
    private LocalBroadcastManager broadcastManager;

    // Set when cancelling has been requested
    private volatile boolean cancelled = false;

    public Audio364564_PlaylistManager() {
        super("Audio364564_PlaylistManager");
    }

    static Intent newLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio364564_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // With 0 the age check in loadPlaylist is skipped; a load intent without this extra would
        // get the one-day default read in onHandleIntent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);  // 0 disables the max age check
        return intent;
    }

    /**
     * Returns null when the loader is cancelled or fails, when the file is stale, missing or
     * unreadable. If the loader fails without an exception, the status is ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new PlaylistLoader();
        if (loader != null) {
            try {
				// Captured before load() so the playlist's age is measured against when loading
				// began, not when it finished.
				long loadStartTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: start 100000, loader.timestamp 40000 gives an age of 60000 ms, well
                    // inside the one-day default of 86400000.
                    long playlistAgeMillis = loadStartTime - loader.timestamp;
                    // A negative age, meaning a timestamp after the start time, counts as stale
                    // unless the check is disabled by a max age of 0 or less.
                    if (maxAgeMillis <= 0L || (playlistAgeMillis >= 0L && playlistAgeMillis <= maxAgeMillis)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist here, before onHandleIntent
                        // sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                   }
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
        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; a stored string that is not an enum
     * constant name would make valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Same file name and key as setStatus, so the two must change together.
        SharedPreferences prefs = context.getSharedPreferences(PACKAGE_ID + ".Audio364564.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Action and broadcast prefixes both start with this string, and the preferences file name is
     * this string without the trailing dot.
     */
    public static String getPrefix() {
        return PACKAGE_ID + ".Audio364564.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio364564_PlaylistManager.currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        String broadcastAction = null;
        // A null playlist, or a null or empty filename, skips saving and falls through to the
        // ERROR_SAVING branch below.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field lets a cancel request reach the saving loader, but
            // onDestroy leaves it alone while status is SAVING.
            loader = new PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastAction  = BROADCAST_PLAYLIST_SAVED;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (broadcastAction != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(broadcastAction);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcastIntent);
        } else {
            // Status is set before broadcastError because that method copies the current status
            // into the broadcast.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PACKAGE_ID + ".Audio364564.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", status.name());
                // commit() writes synchronously, so any readStatus call made after this returns
                // sees the new value.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Always carries the current status name; the filename and playlist id are added only when
     * non-null.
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
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    // Check if expanding
    static boolean isExpanding(ContextWrapper context) {
        // These helpers read the persisted status rather than the instance field, so they work
        // from any ContextWrapper whether or not the service is running.
        boolean expanding = readStatus(context) == PlaylistStatus.EXPANDING;
        return expanding;
    }

    // Check if loading or expanding
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        boolean loadingOrExpanding = status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
        return loadingOrExpanding;
    }

    // Check if saving or expanding
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        boolean savingOrExpanding = status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
        return savingOrExpanding;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // LocalBroadcastManager delivers only to receivers registered inside this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is not cancelled, so a save in progress can finish; an expander
        // that is running or pending is always cancelled.
        if (status != PlaylistStatus.SAVING
            && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
				// Load playlist file
				// Send broadcast when playlist loaded
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default age limit is one day: 24 × 60 × 60 × 1000 = 86400000 ms.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked first, so a playlist that finished loading just
					// before a cancel is discarded instead of becoming current.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced only after a load that succeeded and
							// was not cancelled.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why nothing was loaded, for example STALE,
						// NOT_FOUND or ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
                // Expand current playlist
				setStatus(PlaylistStatus.EXPANDING);
                Playlist currentPlaylist = Audio364564_PlaylistManager.currentPlaylist;
				// Need to make a local reference in case it changes while expanding
                if (currentPlaylist != null) {
                    Playlist playlist = null;
					String sourcePlaylistId = currentPlaylist.id;
					// All four ids must name existing string arrays; getStringArray throws
					// Resources.NotFoundException otherwise, and nothing here catches it.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename is null, which passes the empty-string test, so a save
					// can still be attempted and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// The flag is checked only once, before expanding; a cancel arriving during
					// expand() is detected later through expander.isCancelled().
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else if (currentPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander starts from the source playlist's id and name, then has
							// its description, author, image URL and link copied over before
							// expand().
							expander = new PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
							if (expander != null) {
								// Set fields from the current playlist
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.description = currentPlaylist.description;
								expander.author = currentPlaylist.author;
								expander.imageUrl = currentPlaylist.imageUrl;
								expander.link = currentPlaylist.link;
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Tested before the success branch, so a cancelled expansion reports
					// CANCELLED_EXPANDING with the source id even if build() returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the playlist as it was before expansion, because
						// the shared field is replaced only afterwards.
						AudioService.onPlaylistExpanded(currentPlaylist);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // From here on the expanded playlist is the shared one, and the
                            // broadcast carries its id rather than the source id.
                            Audio364564_PlaylistManager.currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
						if (saveAfterExpanding) {
							// Runs on the same worker thread, so the status goes from EXPANDED to
							// SAVING and then to SAVED or ERROR_SAVING before the next intent is
							// handled.
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					}
                } else {
				    setStatus(PlaylistStatus.ERROR_EXPANDING);
					// No playlist has been loaded, so the error carries neither a filename nor a
					// playlist id.
					broadcastError(null, null);
				}
            } else if (ACTION_SAVE.equals(action)) {
                // Save current playlist
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever shared playlist exists; when it is null, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancel any playlist loading, expanding or saving operations
                // Don't need to do anything here, just need any intent so onStartCommand() gets called
                // onStartCommand() handles the cancel and cancel flag gets checked at various points in doing the work
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService calls this for every start, including CANCEL, before the intent is queued
        // for onHandleIntent.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Stop any work in progress and stop the service
                cancelled = true;
                if (loader != null) {
                    loader.state = PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service makes onDestroy run, which cancels the loader and expander
                // again if they are still running or pending.
                stopSelf();
            }
        }
        // The superclass queues the intent, so a CANCEL also reaches onHandleIntent, which does
        // nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

}
