/*
 * An IntentService that loads, expands or saves one playlist on its worker thread and reports each
 * outcome through local broadcasts. Progress is tracked as a PlaylistStatus held in a volatile
 * field and also committed to SharedPreferences, so the static query helpers can read it from
 * other components. The static currentPlaylist links the actions: a successful load sets it,
 * expand reads it and replaces it with the expanded result, and save writes it out. A CANCEL
 * intent is acted on in onStartCommand on the main thread, which flags the running loader or
 * expander so the worker can notice it and report cancellation.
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

public class Audio364511_PlaylistManager extends IntentService {
    /**
     * Action and broadcast names are built on this prefix, and getActionPrefix exposes it to other
     * classes.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev710560.app830307.Audio364511.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * These extra keys are read from incoming intents and also attached to the outgoing
     * broadcasts.
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev710560.app830307.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * Sent only through LocalBroadcastManager, so only receivers registered in this process get
     * them.
     */
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Passed as the mode to getSharedPreferences; 0 is the value of Context.MODE_PRIVATE.
     */
    private static final int STATUS_DEFAULT = 0;
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in an int. It is widened to long as the
     * fallback when a load intent has no max-age extra.
     */
    private static final int LOAD_MAX_AGE = 24 * 60 * 60 * 1000; // Default maximum age: one day.

    /**
     * Mirrors the persisted status. It is volatile because onDestroy and onStartCommand read it on
     * the main thread while the worker writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;
    /**
     * Both are volatile so the main thread, when cancelling, sees the instance the worker is
     * currently using.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so it outlives this service instance and is shared with other classes through the
     * accessors below.
     */
    private static Playlist currentPlaylist;
    /**
     * Only ever set to true, so once a cancel arrives, later load and expand intents handled by
     * this instance are also reported as cancelled.
     */
    private volatile boolean cancelled;

    public Audio364511_PlaylistManager() {
        super("Audio364511_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio364511_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns UNKNOWN when no status has been stored. Enum.valueOf throws IllegalArgumentException
     * for a stored name that is not a PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev710560.app830307.Audio364511.PlaylistManager", STATUS_DEFAULT);
        if ((prefs != null) && (prefs.contains("STATUS"))) {
            String value = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(value);
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING is included in both combined checks because expanding can also save, after
     * building the playlist.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING));
    }
    
    public static String getActionPrefix() {
    	return ACTION_PREFIX;
    }
    
    /**
     * A max age of 0 turns off the staleness test in loadPlaylist, which only applies when maxAge
     * > 0. A playlist saved at any time is therefore accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
    	Intent result = new Intent(ACTION_LOAD, null, context, Audio364511_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		
		return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent reaches onHandleIntent, and used for every broadcast this
        // service sends.
        broadcastManager = LocalBroadcastManager
                .getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    // The loader is cancelled by writing its state field directly, while the
                    // expander is cancelled through cancel().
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

    /*
     * Stops a running load or expansion in case the service is destroyed
     * before onHandleIntent() has finished.
     */
    @Override
    public void onDestroy() {
        // savePlaylist reuses the loader field for writing, so the SAVING check keeps onDestroy
        // from cancelling a save in progress.
        if ((status != PlaylistStatus.SAVING) && (loader != null)
                && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    /*
     * Handles each Intent sent to the service on the worker thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // LOAD_MAX_AGE applies only when the extra is absent. createLoadIntent always
                // supplies 0.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, LOAD_MAX_AGE);
                // A null filename sends the error broadcast without a filename extra. An empty
                // filename is attached as "".
                if ((filename != null) && (filename.length() > 0)) {
                    // loadPlaylist leaves the status at FRESH, STALE, NOT_FOUND or ERROR_LOADING,
                    // or at LOADING if the loader was cancelled.
                    Playlist loaded = loadPlaylist(filename, maxAge);
                    // A cancelled loader or expander is reported as CANCELLED_LOADING.
                    if (cancelled ||
                            ((loader != null) &&
                                    (loader.isCancelled())) ||
                            ((expander != null) &&
                                    (expander.isCancelled()))
                            ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    // The current playlist is set before the broadcast is sent, so a receiver that
                    // calls getCurrentPlaylist gets the new one.
                    if (loaded != null) {
                        if (loaded != null) {
                            Intent loadedBroadcast = new Intent();
                            loadedBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(loaded);
                            loadedBroadcast.putExtra(EXTRA_FILENAME, filename);
                            loadedBroadcast.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
                            broadcastManager.sendBroadcast(loadedBroadcast);
                        }
                    }
                    else {
                        // The status extra lets receivers tell a stale copy from a missing or
                        // unreadable file.
                        Intent notLoadedBroadcast = new Intent();
                        notLoadedBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedBroadcast.putExtra(EXTRA_STATUS, status.name());
                        notLoadedBroadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(notLoadedBroadcast);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expands whatever currentPlaylist holds, which is normally set by an earlier
                // successful load.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist toExpand = getCurrentPlaylist();
                if (toExpand != null) {
                	String playlistId = toExpand.id;
                    Playlist expanded = null;
                    // The four ids default to 0 when absent. Each must name a string-array
                    // resource for getStringArray to succeed.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag set to true and a filename other than "". With a null
                    // filename and the flag true, this passes, but savePlaylist then reports
                    // ERROR_SAVING.
                    boolean save = (!"".equals(filename)) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, toExpand.id);
                        return;
                    } else if (toExpand != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander starts from the current playlist's id and name, takes
                            // its other metadata from the fields copied below, and build() returns
                            // a new Playlist.
                            expander = new Playlist.PlaylistExpander(toExpand.id, toExpand.name);
                            if (expander != null) {
	                            String[] files = resources.getStringArray(filesResId);
	                            String[] titles = resources.getStringArray(titlesResId);
	                            String[] descs = resources.getStringArray(descsResId);
	                            String[] trackTypes = resources.getStringArray(trackTypesResId);
	                            expander.description = toExpand.description;
	                            expander.author = toExpand.author;
	                            expander.link = toExpand.link;
	                            expander.imageUrl = toExpand.imageUrl;
                                expanded = expander
	                                    .expand(files, titles, descs, trackTypes)
	                                    .build();
                            }
                        }
                    }
                    // Cancellation is checked before the result, so a run that was cancelled is
                    // reported as CANCELLED_EXPANDING even if it produced a playlist.
                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the playlist as it was before expansion, because
                        // currentPlaylist is replaced only a few lines later.
                        AudioService.onPlaylistExpanded(toExpand);
                        if (expanded != null) {
                            Intent expandedBroadcast = new Intent();
                            expandedBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(expanded);
                            expandedBroadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcastManager.sendBroadcast(expandedBroadcast);
                        }
                        // savePlaylist moves the status on through SAVING, so after a successful
                        // save the stored status is SAVED rather than EXPANDED.
                        if (save) {
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else { // Nothing to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // When there is no current playlist, or the filename is null or empty,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist toSave = getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(toSave, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    /**
     * Reads the file through a fresh loader, then rejects stale copies. The clock is read before
     * load(), so age = now - loader.timestamp. Example: maxAge 86,400,000 and a timestamp
     * 90,000,000 ms before now give age > maxAge, so the status becomes STALE and null is
     * returned. A timestamp in the future (age < 0) is also treated as stale. A cancelled loader
     * leaves the status unchanged and returns null.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
                        setStatus(PlaylistStatus.STALE);
                        result = null;
                    } else {
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException notFound) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException error) {
                error.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Only a successful write returns early. Every other path falls through to ERROR_SAVING and
     * the error broadcast. The loader field is replaced with one wrapping toSave, which onDestroy
     * leaves alone while the status is SAVING.
     */
    private void savePlaylist(Playlist toSave, String filename) {
        if ((toSave != null) && (filename != null) &&
                (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(toSave);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent savedBroadcast = new Intent();
                savedBroadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                savedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                savedBroadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(savedBroadcast);
                return;
            } catch (IOException error) {
                error.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit() writes synchronously, so the stored status is in place before this returns. It uses
     * the same preference file and "STATUS" key that getStatus reads.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app830307.Audio364511.PlaylistManager",
                STATUS_DEFAULT);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }
    
    /**
     * The status extra comes from the field, so callers must call setStatus first. Filename and
     * playlist id are attached only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorBroadcast = new Intent();
        errorBroadcast.setAction(BROADCAST_ERROR);
        errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        errorBroadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorBroadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorBroadcast);
    }
}
