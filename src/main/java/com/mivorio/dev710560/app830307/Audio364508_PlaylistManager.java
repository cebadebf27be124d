/*
 * Runs as a background service that loads a playlist from a file, expands the current playlist's
 * tracks from string-array resources, and saves a playlist back to a file, handling one queued
 * intent at a time on the worker thread. Each step records a status in a field and in shared
 * preferences, so the static helpers such as readStatus and isExpanding can check progress from
 * other components. Results go out as local broadcasts whose actions start with ACTION_PREFIX. The
 * last loaded or expanded playlist is kept in a static field that EXPAND and SAVE work on, so a
 * LOAD or setCurrentPlaylist must come first. CANCEL is caught in onStartCommand on the main
 * thread, where it flags the running loader or expander.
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

public class Audio364508_PlaylistManager extends IntentService {
    /**
     * onHandleIntent dispatches on these action strings. CANCEL is also checked in onStartCommand,
     * which sees it before the intent reaches the queue.
     */
    static final String ACTION_LOAD = "com.mivorio.dev710560.app830307.Audio364508.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.mivorio.dev710560.app830307.Audio364508.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.mivorio.dev710560.app830307.Audio364508.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.mivorio.dev710560.app830307.Audio364508.PlaylistManager.action.CANCEL";
    static final String EXTRA_FILENAME = "com.mivorio.dev710560.app830307.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev710560.app830307.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev710560.app830307.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev710560.app830307.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev710560.app830307.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev710560.app830307.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev710560.app830307.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS = "com.mivorio.dev710560.app830307.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev710560.app830307.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Name of the preferences file that setStatus writes to and readStatus reads from, under the
     * single key PREF_STATUS.
     */
    static final String PREFS_GROUP = "com.mivorio.dev710560.app830307.Audio364508.PlaylistManager";
    static final String PREF_STATUS = "STATUS";
    /**
     * Each broadcast action is this prefix plus a suffix, for example ACTION_PREFIX +
     * "broadcast.ERROR", so receivers filter on the full string.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev710560.app830307.Audio364508.PlaylistManager.";

    /**
     * Get the prefix used for actions of this service.
     *
     * @return a String such as "com.mivorio.<app_package>.Audio364508.PlaylistManager."
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * The max age is set to 0, which makes loadPlaylist skip the age check. An intent without this
     * extra would fall back to the one-day default read in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent retval = new Intent(ACTION_LOAD, null, context, Audio364508_PlaylistManager.class);
        retval.putExtra(EXTRA_FILENAME, filename);
        retval.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return retval;
    }

    // The playlist most recently loaded or expanded by this service
    private static Playlist currentPlaylist = null;

    // Holds code for reading/writing playlists
    private volatile Playlist.PlaylistLoader playlistFile = null;
    // Holds code for expanding playlists
    private volatile Playlist.PlaylistExpander playlistExpander = null;

    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread. It is volatile so the worker sees the write.
     */
    private volatile boolean cancelled = false;

    /**
     * Mirrors the value last passed to setStatus. broadcastError sends its name, so receivers
     * learn which step failed.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    public Audio364508_PlaylistManager() {
        super("Audio364508_PlaylistManager");
    }

    /**
     * Load the playlist from [filename] if it is newer than [maxAgeMillisecs].
     *
     * @param filename        Name of the file containing the playlist
     * @param maxAgeMillisecs Maximum age (in milliseconds) of the playlist before it is considered
     *                        to be too old. If this is less than or equal to zero, age will not
     *                        be checked.
     * @return Playlist object if load was successful, otherwise null
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Returns null when the playlist is stale, missing or failed to load, or when the load was
        // cancelled. A stale, missing or failed load also sets a matching status, but a cancelled
        // load leaves the status at LOADING for the caller to handle.
        Playlist loadedPlaylist = null;

        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            // Fill the object using data from the filename
            try {
                // The time is taken before the read starts, so the age is measured from when
                // loading began. For example, with a max of 86,400,000 ms, a start of
                // 1,000,000,000 and a timestamp of 999,000,000, the age is 1,000,000 and the
                // playlist loads.
                long saveStart = System.currentTimeMillis();

                playlistFile.load(this, filename);

                if (!(playlistFile.isCancelled() || playlistFile.hasFailed())) {
                    // Load successful
                    // If maxAgeMilliseconds <= 0, ignore age of file.
                    boolean loadPlaylist = true;
                    if (maxAgeMillisecs > 0) {
                        //noinspection ConstantConditions
                        final long age = saveStart - playlistFile.timestamp;
                        // A negative age means the saved timestamp is later than the load start.
                        // It is treated as stale, just like an age above the limit.
                        if (age < 0 || age > maxAgeMillisecs) {
                            // Saved too long ago
                            loadPlaylist = false;
                        }
                    }

                    if (loadPlaylist) {
                        // It hasn't been expired
                        loadedPlaylist = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told about the playlist here, before onHandleIntent
                        // sends the PLAYLIST_LOADED broadcast and sets currentPlaylist.
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return loadedPlaylist;
    }

    /**
     * Read the playlist status saved using setStatus
     *
     * @param context Context used for getSharedPreferences(...)
     * @return Current status
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // When the key has never been written, the result stays UNKNOWN.
        SharedPreferences prefs = context.getSharedPreferences(PREFS_GROUP, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio364508_PlaylistManager.currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is not cancelled, so a save in progress can finish while the
        // service is destroyed.
        if ((status != PlaylistStatus.SAVING) && (playlistFile != null)
                && (playlistFile.isPending() || playlistFile.isRunning())) {
            // Cancel any download
            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                // Cancel any expansion
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Only the success path sets saved. A null playlist, a null or empty filename, or an
     * IOException all end in ERROR_SAVING and an error broadcast that carries the filename.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean saved = false;

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    // Send local broadcast that it was saved
                    Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                    saved = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit() writes to the preferences before returning, so a readStatus call right after this
     * one sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        final SharedPreferences prefs = getSharedPreferences(PREFS_GROUP, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        // Send local broadcast that the operation failed
        Intent broadcast = new Intent();
        // The STATUS extra carries the status set just before each call, for example
        // ERROR_EXPANDING or CANCELLED_LOADING.
        broadcast.setAction(ACTION_PREFIX + "broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    @SuppressWarnings("unused")
    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one intent at a time. The static and volatile fields are how
        // it talks to onStartCommand and to the static helpers.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is missing. createLoadIntent
                // always sets it to 0, which turns the age check off.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24); // 1 day
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked before the result. A cancel that arrives after the
                    // file was read still reports CANCELLED_LOADING and leaves currentPlaylist
                    // unchanged.
                    if (cancelled || ((playlistFile != null) && playlistFile.isCancelled())
                            || ((playlistExpander != null) && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                    } else if (loadedPlaylist != null) {
                        // Send local broadcast that loading succeeded
                        if (loadedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // currentPlaylist is replaced only after a successful load, so later
                            // EXPAND and SAVE requests work on this playlist.
                            currentPlaylist = loadedPlaylist;

                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }

                    } else {
                        // Send local broadcast that loading failed
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // After a cancelled read the status here can still be LOADING rather than
                        // a final state.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Take a reference to the playlist to expand
                final Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist expandedPlaylist = null;
                // The id is captured here so the error broadcasts below can report it.
                final String playlistId = playlist.id;

                // A missing extra reads as 0, and getStringArray(0) does not resolve to a
                // resource, so callers must supply all four ids.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The save is skipped only for an empty filename or a false flag. A missing (null)
                // filename with the flag set still reaches savePlaylist, which then reports
                // ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;

                } else {
                    final Resources resources = getResources();
                    if (resources != null) {
                        playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (playlistExpander != null) {

                            // Expand the tracks in the playlist from the string-array resources
                            final String[] playlistFiles = resources.getStringArray(filesResId);
                            final String[] playlistTitles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            playlistExpander.description = playlist.description;
                            playlistExpander.link = playlist.link;
                            playlistExpander.author = playlist.author;
                            playlistExpander.imageUrl = playlist.imageUrl;
                            expandedPlaylist = playlistExpander.expand(playlistFiles, playlistTitles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A cancelled expander takes priority over any result it produced, and the status
                // becomes CANCELLED_EXPANDING.
                if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);

                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);

                    // Send a local broadcast that expansion succeeded
                    if (expandedPlaylist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        // The expanded playlist replaces the one that was loaded, so a later SAVE
                        // writes the expanded version.
                        currentPlaylist = expandedPlaylist;

                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }

                    // The save runs after the EXPANDED broadcast, so the status then moves on to
                    // SAVING and ends at SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }

                } else {
                    // Send local broadcast that expanding failed
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // A null currentPlaylist or a missing filename makes savePlaylist end in
                // ERROR_SAVING and send an error broadcast.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {
                // Dummy action that exists only to trigger onStartCommand(...)
            }
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before super queues the intent, so the flags reach work
        // already running on the worker thread at once.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Cancel the current work without sending an error
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // super.onStartCommand still queues the CANCEL intent afterwards, and
                // onHandleIntent ignores it.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
