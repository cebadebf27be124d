/*
 * Runs playlist loading, saving and expansion as queued background work on the IntentService
 * worker thread, and reports each outcome through local broadcasts. Every request sets a
 * PlaylistStatus that is kept in a field and also written to private SharedPreferences, so the
 * static helpers such as readStatus and isExpanding can check progress from any ContextWrapper. A
 * loaded or expanded playlist is published through the static sharedPlaylist, which SAVE and
 * EXPAND then read as their input. A CANCEL intent is handled in onStartCommand on the main
 * thread, before queuing, by flagging the current loader and expander. The worker checks those
 * flags after each step to choose between a cancelled, a success and an error broadcast.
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

public class Audio364554_PlaylistManager extends IntentService {
    /**
     * Ends with a dot so each action and broadcast name below is formed by appending a suffix.
     */
    private static final String ACTION_PREFIX      = "com.mivorio.dev710560.app830307.Audio364554.PlaylistManager.";
    private static final String ACTION_LOAD        = ACTION_PREFIX
            + "action.LOAD";
    private static final String ACTION_SAVE        = ACTION_PREFIX
            + "action.SAVE";
    private static final String ACTION_EXPAND      = ACTION_PREFIX
            + "action.EXPAND";
    private static final String ACTION_CANCEL      = ACTION_PREFIX
            + "action.CANCEL";

    /**
     * Extras use their own prefix, which differs from ACTION_PREFIX, so extra keys must be built
     * from this constant and not from the action names.
     */
    private static final String EXTRA_PREFIX       = "com.mivorio.dev710560.app830307.PlaylistManager.";

    private static final String EXTRA_FILENAME     = EXTRA_PREFIX
            + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS  = EXTRA_PREFIX
            + "extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
            + "extra.PLAYLIST_ID";

    private static final String EXTRA_FILES_RES_ID     = EXTRA_PREFIX
            + "extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID     = EXTRA_PREFIX
            + "extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID     = EXTRA_PREFIX
            + "extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID     = EXTRA_PREFIX
            + "extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING  = EXTRA_PREFIX
            + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Extra carrying the name of the current status.
     */
    private static final String EXTRA_STATUS     = EXTRA_PREFIX
            + "extra.STATUS";


    /**
     * Every action and broadcast name in this class begins with this prefix, since
     * BROADCAST_PREFIX is built from it too.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    private static final String BROADCAST_PREFIX   = ACTION_PREFIX
            + "broadcast.";

    /**
     * Broadcast action to notify a client that a playlist has been loaded.
     */
    private static final String ACTION_PLAYLIST_LOADED = BROADCAST_PREFIX
            + "PLAYLIST_LOADED";

    /**
     * Broadcast action to notify a client that a playlist has not been loaded.
     */
    private static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX
            + "PLAYLIST_NOT_LOADED";

    /**
     * Broadcast action to notify a client that a playlist has been expanded.
     */
    private static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_PREFIX
            + "PLAYLIST_EXPANDED";


    /**
     * Broadcast action to notify a client that a playlist has been saved.
     */
    private static final String ACTION_PLAYLIST_SAVED = BROADCAST_PREFIX
            + "PLAYLIST_SAVED";

    /**
     * Broadcast action to notify an ERROR.
     */
    private static final String ACTION_ERROR = BROADCAST_PREFIX
            + "ERROR";


    /**
     * The preferences file name is the action prefix without its trailing dot, e.g.
     * "com.mivorio.dev710560.app830307.Audio364554.PlaylistManager".
     */
    private static final String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);

    /**
     * Key under which setStatus stores the status enum name and readStatus reads it back.
     */
    private static final String PREF_STATUS = "STATUS";

    /**
     * Written on the worker thread and read on the main thread in onDestroy, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The broadcast manager used to broadcast results.
     */
    private LocalBroadcastManager broadcastManager;


    /**
     * Both are set on the worker thread and cancelled from onStartCommand or onDestroy on the main
     * thread, so they must be fields rather than locals.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only in onStartCommand and never cleared, so it stays true for the rest of this service
     * instance.
     */
    private volatile boolean cancelled;

    /**
     * Shared playlist.
     */
    private static Playlist sharedPlaylist;


    /**
     * Create an Intent to load a playlist.
     * 
     * @param context A non-null app context.
     * @param filename Filename of the playlist to load.
     * @return An intent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // An explicit component intent, so only this service receives it.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio364554_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 accepts a playlist of any age and overrides the 24-hour default used
        // in onHandleIntent when this extra is absent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }


    /**
     * Load a playlist synchronously.
     * @param filename Name of the file to load.
     * @param maxAgeMillisecs Modification date cutoff time. If 0 or less, then all playlists are considered.
     * @return The newly loaded playlist, or null if no recent playlist was found.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        // Stored in the field before loading so a CANCEL arriving on the main thread can mark this
        // loader cancelled.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The time is taken before the load, so time spent reading the file does not count
                // toward its age.
                long nowTimestamp = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed load returns null. A cancel leaves the status as the caller
                // set it; a failure sets ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long fileAgeMillisecs = nowTimestamp - loader.timestamp;

                    // Example: with maxAgeMillisecs 86,400,000 and a file timestamp 90,000,000 ms
                    // before now, the age exceeds the cutoff and the result is STALE with a null
                    // playlist. A negative age, from a timestamp later than now, is also STALE
                    // unless the cutoff is 0 or less.
                    if ((maxAgeMillisecs <= 0) || ((fileAgeMillisecs >= 0) && (fileAgeMillisecs <= maxAgeMillisecs))) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // The audio service is notified here, before onHandleIntent publishes the
                        // shared playlist and sends the LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }

                }
                else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException fnfe) {
                // This catch must come before the IOException one because FileNotFoundException is
                // a subclass; a missing file reports NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // Stays UNKNOWN when no status has ever been stored.
        PlaylistStatus rc = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains(PREF_STATUS)) {
                // Maps the stored enum name back with valueOf, so the stored string must be a
                // PlaylistStatus name as written by setStatus.
                rc = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return rc;
    }




    /**
     * Static, so the playlist outlives any one service instance for as long as the process lives.
     */
    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }


    static void setSharedPlaylist(Playlist newValue) {
        sharedPlaylist = newValue;
    }


    /**
     * Save a playlist.
     * @param playlist The playlist to save.
     * @param filename The file to save to. If null or empty, saving fails with an error.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Set only after save returns normally. A null playlist, a null or empty filename or an
        // IOException all fall through to the ERROR_SAVING broadcast below.
        boolean success = false;

        if (playlist != null) {
            if ((filename != null) && !"".equals(filename)) {
                setStatus(PlaylistStatus.SAVING);

                // The loader wraps the playlist for writing and is stored in the field, which
                // onDestroy inspects.
                loader = new Playlist.PlaylistLoader(playlist);

                if (loader != null) {

                    try {
                        loader.save(this, filename);
                        success = true;

                        setStatus(PlaylistStatus.SAVED);

                        Intent intent = new Intent();
                        intent.setAction(ACTION_PLAYLIST_SAVED);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The SAVED broadcast carries the filename so a receiver can tell which
                        // save finished.
                        intent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(intent);
                    }
                    catch (IOException ioe) {
                        ioe.printStackTrace();
                    }

                }
            }
        }

        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);

            // The error broadcast reads the status, so ERROR_SAVING must be set on the line before
            // it.
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus newValue) {
        status = newValue;

        // commit writes synchronously, so a readStatus call made right after this returns already
        // sees the new value.
        SharedPreferences settings = getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor prefsEditor = settings.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PREF_STATUS, newValue.name());
                prefsEditor.commit();
            }
        }
    }


    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Carries the current status name so receivers can tell which error or cancel happened;
        // callers set the status before calling.
        intent.putExtra(EXTRA_STATUS, status.name());

        // Filename and playlist id are optional; a null value leaves its extra out of the intent.
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }


    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = readStatus(contextWrapper);
        return currentStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the persisted status rather than the field, so it works from any context without a
     * service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper newContextConnectionListener) {
        PlaylistStatus currentStatus = readStatus(newContextConnectionListener);
        return ((currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper newContextConnectionListener) {
        PlaylistStatus currentStatus = readStatus(newContextConnectionListener);
        return ((currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING));
    }

    public Audio364554_PlaylistManager() {
        super("Audio364554_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is left alone; otherwise a running or pending
        // loader is marked cancelled before the service goes away.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before validation so that isLoadingOrExpanding reports true while this
                // request runs.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Falls back to 86,400,000 ms (24 hours) when the extra is absent;
                // createLoadIntent always supplies 0.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);
                }
                else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Cancellation is checked first, so it wins even when a playlist was returned.
                    // An expander left cancelled by an earlier EXPAND request in this instance
                    // also counts.
                    if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            Intent newIntent = new Intent();
                            newIntent.setAction(ACTION_PLAYLIST_LOADED);
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Published before the broadcast so a receiver calling
                            // getSharedPlaylist sees the new playlist.
                            setSharedPlaylist(playlist);

                            newIntent.putExtra(EXTRA_FILENAME, filename);
                            newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(newIntent);
                        }
                    }
                    else {
                        // Without cancellation, a null playlist is reported with its status:
                        // NOT_FOUND, STALE or ERROR_LOADING.
                        Intent newIntent = new Intent();
                        newIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        newIntent.putExtra(EXTRA_STATUS, status.name());
                        newIntent.putExtra(EXTRA_FILENAME, filename);

                        broadcastManager.sendBroadcast(newIntent);
                    }
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again once the inputs pass its checks; this earlier
                // call covers the time before that.
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Saves whatever playlist was last published; a null shared playlist ends in
                // ERROR_SAVING.
                savePlaylist(sharedPlaylist, filename);
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion needs a playlist already published by a LOAD or an earlier EXPAND;
                // without one the request fails at the else branch below.
                Playlist parentPlaylist = sharedPlaylist;
                if (parentPlaylist != null) {

                    String playlistId = parentPlaylist.id;

                    // All four array ids must be supplied; the 0 default does not name a resource.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);

                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);

                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);

                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String fileName = intent.getStringExtra(EXTRA_FILENAME);

                    // An empty filename turns saving off. A null filename passes this check, and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpand = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist playlist = null;
                    // A cancel that came before expansion starts skips the resource reads and is
                    // reported here, with the parent's id.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, parentPlaylist.id);
                    }
                    else if (parentPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field so onStartCommand and onDestroy can cancel it
                            // while expand runs.
                            expander = new Playlist.PlaylistExpander(parentPlaylist.id, parentPlaylist.name);

                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // The expanded playlist inherits the parent's metadata; only the
                                // track lists come from the resource arrays.
                                expander.description = parentPlaylist.description;
                                expander.author = parentPlaylist.author;
                                expander.imageUrl = parentPlaylist.imageUrl;
                                expander.link = parentPlaylist.link;

                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }


                    // A cancel during expand takes priority over any playlist it returned.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlistId);
                    }
                    else if ((playlist == null) && cancelled) {
                        // The cancel was already reported before expanding.
                    }
                    else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // The audio service receives the parent playlist, not the expanded one
                        // built from it.
                        AudioService.onPlaylistExpanded(parentPlaylist);

                        if (playlist != null) {
                            Intent newIntent = new Intent();
                            newIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The expanded playlist replaces the parent as the shared playlist, so
                            // a later SAVE writes the expanded version.
                            setSharedPlaylist(playlist);

                            newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(newIntent);
                        }

                        // The save runs after the EXPANDED broadcast, so the status then moves on
                        // from EXPANDED to SAVED or ERROR_SAVING.
                        if (saveAfterExpand) {
                            savePlaylist(playlist, fileName);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // No shared playlist exists, so the error carries neither a filename nor a
                    // playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, unlike onHandleIntent, so the
        // flags reach work already running on the worker thread.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            stopSelf();
        }

        // The CANCEL intent is still passed on and queued, but onHandleIntent has no branch for
        // its action.
        return super.onStartCommand(intent, flags, startId);
    }
}
