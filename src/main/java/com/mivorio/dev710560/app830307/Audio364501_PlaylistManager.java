/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and answers each through local broadcasts that carry the filename, the playlist id or a status
 * name. Each step records a PlaylistStatus both in a field and in private SharedPreferences, so
 * the static readStatus and is… helpers can report progress without binding to the service. The
 * loaded or expanded result is kept in the static currentPlaylist. Expand reads it as input and
 * save writes it out, so a load or setCurrentPlaylist must come before either. Cancel requests are
 * caught in onStartCommand on the main thread, which flags the in-flight loader or expander before
 * the worker reaches the queued intent.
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

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio364501_PlaylistManager extends IntentService {
    /**
     * Names the SharedPreferences file that holds the "STATUS" key, and is also the base of every
     * action and broadcast string through PREFIX.
     */
    private static final String PREFS_NAME = "com.mivorio.dev710560.app830307.Audio364501.PlaylistManager";

    private static final String PREFIX = PREFS_NAME + ".";

    // Intent extras use a prefix without the audio module name
    private static final String EXTRA_PREFIX = "com.mivorio.dev710560.app830307.PlaylistManager.extra.";

    /**
     * request to load a playlist from storage (in a thread where it's ok to block).
     */
    private static final String ACTION_LOAD = PREFIX + "action.LOAD";

    /**
     * request to expand the current playlist from resource arrays (in a thread where it's ok to block).
     */
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";

    private static final String ACTION_SAVE = PREFIX + "action.SAVE";

    /**
     * request to Cancel a playlist load or expand
     */
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    /**
     * Age limit for a load; a value of 0 or less turns off the staleness check in loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * Carries a PlaylistStatus name in error and not-loaded broadcasts so receivers learn the
     * reason.
     */
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";

    private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";

    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    /**
     * Set in onCreate; every broadcast goes through it, so receivers must register with the same
     * LocalBroadcastManager instance.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives each service instance, which IntentService stops once its queue is
     * empty; load, expand, save and the static accessors all share it.
     */
    private static Playlist currentPlaylist = null;

    /**
     * These are written on the main thread by onStartCommand and onDestroy and read on the worker
     * thread by onHandleIntent, so volatile makes the writes visible across threads.
     */
    private volatile boolean cancelled = false;
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * In-memory copy of the last value passed to setStatus; broadcastError and the not-loaded
     * broadcast send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    public Audio364501_PlaylistManager() {
        super("Audio364501_PlaylistManager");
    }

    /**
     * Sets an age limit of 0, so the file is accepted however old its timestamp is; without the
     * extra, onHandleIntent would apply a one-day limit.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio364501_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    //
    // Load a playlist from the data files
    //
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null)
            return null;

        try {
            // The time is taken before reading, so time spent loading does not count toward the
            // playlist's age.
            long rightNow = System.currentTimeMillis();
            loader.load(this, filename);

            // A cancelled or failed load returns null; a failure sets ERROR_LOADING, and the
            // caller decides what to report.
            if (loader.isCancelled() || loader.hasFailed()) {
                if (!loader.isCancelled()) setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;    // cancelled, or error
            }

            // Example: with a limit of 86,400,000 ms, a file stamped 90,000,000 ms earlier is too
            // old and gives STALE; a timestamp later than now gives a negative age and is also
            // STALE.
            long playlistAge = rightNow - loader.timestamp;
            if (maxAgeMillisecs > 0
                    && (playlistAge < 0 || playlistAge > maxAgeMillisecs)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }

            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // Only a fresh load reaches AudioService; stale, failed and cancelled loads return
            // earlier.
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Reads what setStatus stored and gives UNKNOWN when nothing was stored; valueOf throws
     * IllegalArgumentException for a name that is not a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    public static String getPrefix() {
        return PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException all fall through to
     * ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field with a saving loader; onDestroy leaves it alone while
            // status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;

            try { loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
                // Returning here keeps a successful save from reaching the error path below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so the stored status is in place before any broadcast that
     * follows, and readers calling readStatus see the steps in order.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs =
                getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends whatever status already holds, so callers set the error status first to give receivers
     * the reason.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the loader is left running; otherwise a pending or running load
        // is marked CANCELLED.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default when the extra is missing is 1000*60*60*24 = 86,400,000 ms, one day.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (long) (1000 * 60 * 60 * 24));
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // loadPlaylist also returns null for a cancel, so cancellation is checked first
                // and reported as CANCELLED_LOADING rather than as a not-loaded result.
                if (cancelled
                        || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {    // Tell user we could not find a usable version of a playlist
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expanded = null;
                // Expands the playlist left by the last load or by setCurrentPlaylist; if there is
                // none, nothing can be extended.
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String playlistId = playlist.id;
                // A missing array id defaults to 0, so callers must supply all four ids for
                // getStringArray to resolve them.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfterExpanding = false;
                // A null filename still reads the flag; savePlaylist then rejects the null and
                // reports ERROR_SAVING.
                if (!"".equals(filename))
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // A cancel already received skips reading the resources and expanding.
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else {
                    Resources appResources = getResources();
                    if (appResources != null) {
                        // The new expander takes the current id and name, and the attributes below
                        // are copied from the playlist, so the result keeps its identity. Storing
                        // it in the field lets a cancel reach it.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (expander != null) {
                            // Get string arrays from res files
                            String[] mediaFiles = appResources.getStringArray(filesResId);
                            String[] mediaTitles = appResources.getStringArray(titlesResId);
                            String[] mediaDescriptions = appResources.getStringArray(descriptionsResId);
                            String[] mediaTrackTypes = appResources.getStringArray(trackTypesResId);

                            // Set playlist attributes from the existing playlist
                            expander.description = playlist.description;
                            expander.author = playlist.author;
                            expander.imageUrl = playlist.imageUrl;
                            expander.link = playlist.link;
                            expanded = expander.expand(mediaFiles, mediaTitles, mediaDescriptions, mediaTrackTypes).build();
                        }
                    }
                }

                // A cancel from the main thread may arrive while expand runs, so it is checked
                // before the result is used.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);

                    if (expanded != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced before the broadcast, so receivers that call
                        // getCurrentPlaylist get the expanded playlist.
                        currentPlaylist = expanded;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }

                    // The save comes after the expanded broadcast, so receivers see
                    // PLAYLIST_EXPANDED before PLAYLIST_SAVED or an error.
                    if (saveAfterExpanding) {
                        savePlaylist(expanded, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // A null currentPlaylist or a missing filename ends in ERROR_SAVING inside
                // savePlaylist.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a cancel reaches the
     * running load or expand without waiting behind it. super still queues the cancel intent, and
     * onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // After stopSelf, onDestroy repeats the cancel for any loader or expander still
                // pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
