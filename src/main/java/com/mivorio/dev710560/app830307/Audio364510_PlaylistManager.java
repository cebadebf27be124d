/*
 * Runs playlist load, expand, save and cancel requests as an IntentService. Queued intents are
 * handled one at a time on a worker thread in onHandleIntent, while a cancel intent is acted on at
 * once in onStartCommand on the main thread. Each step records a PlaylistStatus both in a field
 * and in private SharedPreferences, so the static helpers can report progress without a service
 * instance. Results go out as local broadcasts carrying filename, playlist ID or status extras.
 * The static currentPlaylist passes work between steps: load and expand set it, and expand and
 * save read it.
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

public class Audio364510_PlaylistManager extends IntentService {
    /**
     * Created in onCreate, which runs before any intent is handled; it sends only to receivers in
     * this process.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Static, so it outlives the service instance and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist; expand and save start from whatever it holds.
     */
    private static Playlist currentPlaylist;
    /**
     * These volatile fields are written on the worker thread and read or changed by onStartCommand
     * and onDestroy on the main thread. The loader is the one from the latest load or save,
     * because savePlaylist replaces it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only ever set to true, in onStartCommand; this class never resets it, so it stays true for
     * later intents handled by the same instance.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the value setStatus last wrote to SharedPreferences; the error broadcasts report its
     * name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio364510_PlaylistManager() {
        super("Audio364510_PlaylistManager");
    }

    /**
     * Every action and broadcast string in this class starts with this prefix; the extra keys and
     * the preferences name do not.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev710560.app830307.Audio364510.PlaylistManager.";
    }

    /**
     * Reads the status persisted by setStatus. With no stored entry it returns UNKNOWN, and a
     * stored string that names no constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper pContextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences =
                pContextWrapper.getSharedPreferences(
                        "com.mivorio.dev710560.app830307.Audio364510.PlaylistManager", MODE_PRIVATE);
        if (null != preferences) {
            if (preferences.contains("STATUS")) {
                status = PlaylistStatus.valueOf(preferences.getString(
                        "STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Builds an explicit LOAD intent for this service. Setting MAX_AGE_MILLISECS here means the
     * one-day default in onHandleIntent does not apply.
     */
    static Intent createLoadIntent(Context pcontext, String pfilename) {
        Intent intent = new Intent("com.mivorio.dev710560.app830307.Audio364510.PlaylistManager.action.LOAD", null,
                pcontext, Audio364510_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.FILENAME", pfilename);
        // a max age of 0 turns off the staleness check
        intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * These checks read the persisted status, so they reflect the last step any instance recorded,
     * even after the service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper pContextWrapper) {
        PlaylistStatus status = readStatus(pContextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper pContextWrapper) {
        return (PlaylistStatus.EXPANDING == readStatus(pContextWrapper));
    }

    static boolean isSavingOrExpanding(ContextWrapper pContextWrapper) {
        PlaylistStatus status = readStatus(pContextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /*
     * Broadcast a message with associated status and filename or playlist ID.
     */
    private void broadcastError(final String pfileName, final String pplaylistId) {
        // The status extra comes from the status field, so callers set the status first; a null
        // filename or ID is left out of the intent.
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev710560.app830307.Audio364510.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.STATUS", status.name());
        if (null != pfileName) {
            intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.FILENAME", pfileName);
        }
        if (null != pplaylistId) {
            intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.PLAYLIST_ID", pplaylistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    /*
     * Carry out any potentially long-running IO-based calls in a service.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (null != intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev710560.app830307.Audio364510.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.FILENAME");
                // The default 1000 * 60 * 60 * 24 = 86,400,000 ms, one day, applies only when the
                // extra is missing.
                final long maxAgeMillis = intent.getLongExtra(
                        "com.mivorio.dev710560.app830307.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);
                // A null or empty filename skips loading and is reported as ERROR_LOADING.
                if (null != filename && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // A cancel can arrive while loadPlaylist runs, and it is seen here through the
                    // service flag or the loader state set by onStartCommand. A cancelled loader
                    // returns null with the status still LOADING, and this branch reports
                    // CANCELLED_LOADING instead of PLAYLIST_NOT_LOADED.
                    if (!cancelled && (null == loader || !loader.isCancelled()) && (null == expander || !expander.isCancelled())) {
                        // Broadcast message depends on if playlist was loaded successfully or not
                        if (null != playlist) {
                            if (null != playlist) {
                                Intent outIntent = new Intent();
                                outIntent.setAction("com.mivorio.dev710560.app830307.Audio364510.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // keep the loaded playlist so it can be retrieved later
                                currentPlaylist = playlist;
                                outIntent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.FILENAME", filename);
                                outIntent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcaster.sendBroadcast(outIntent);
                            }
                        } else {
                            // Status is whatever loadPlaylist left: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            Intent outIntent = new Intent();
                            outIntent.setAction("com.mivorio.dev710560.app830307.Audio364510.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            outIntent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.STATUS", status.name());
                            outIntent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.FILENAME", filename);
                            broadcaster.sendBroadcast(outIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.mivorio.dev710560.app830307.Audio364510.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The static playlist is captured once, so a concurrent setCurrentPlaylist cannot
                // change the source mid-expand. With none loaded, the request ends with
                // ERROR_EXPANDING and no ID.
                final Playlist sourcePlaylist = currentPlaylist;
                if (null != sourcePlaylist) {
                    Playlist playlist = null;
                    final String playlistId = sourcePlaylist.id;
                    // Each ID must name a string-array resource. The four arrays are passed to
                    // expand in this order: files, titles, descriptions, track types.
                    int filesResId = intent.getIntExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String savedPlaylistFilename = intent.getStringExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.FILENAME");
                    // A missing filename extra is null, and "" does not equal null, so shouldSave
                    // then follows the flag alone and savePlaylist reports ERROR_SAVING for the
                    // null name.
                    boolean shouldSave = !"".equals(savedPlaylistFilename)
                            && intent.getBooleanExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // cancelled flag is set by a cancel request
                    final boolean cancelledBeforeExpand = cancelled;
                    if (cancelledBeforeExpand) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                    } else if (null != sourcePlaylist) {
                        Resources resources = getResources();
                        if (null != resources) {
                            // Stored in the field before expanding, so a cancel from
                            // onStartCommand or onDestroy can reach it. The source's metadata is
                            // copied onto it before expand runs.
                            expander =
                                    new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                            if (null != expander) {
                                String[] filesArray = resources.getStringArray(filesResId);
                                String[] titleArray = resources.getStringArray(titlesResId);
                                String[] descriptionArray = resources.getStringArray(descriptionsResId);
                                String[] trackTypeArray = resources.getStringArray(trackTypesResId);
                                expander.description = sourcePlaylist.description;
                                expander.author = sourcePlaylist.author;
                                expander.imageUrl = sourcePlaylist.imageUrl;
                                expander.link = sourcePlaylist.link;
                                playlist = expander.expand(
                                        filesArray, titleArray, descriptionArray, trackTypeArray)
                                        .build();
                            }
                        }
                    }
                    // Check for cancellation
                    if (cancelledBeforeExpand) {
                        // cancellation was already reported above
                    } else if (null == expander || !expander.isCancelled()) {
                        // Broadcast message depends on if playlist was expanded successfully or not
                        if (null != playlist) {
                            // AudioService is handed the source playlist, before currentPlaylist
                            // is replaced by the expanded one.
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(sourcePlaylist);
                            // keep the expanded playlist so it can be retrieved later
                            if (null != playlist) {
                                Intent outIntent = new Intent();
                                outIntent.setAction("com.mivorio.dev710560.app830307.Audio364510.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                outIntent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcaster.sendBroadcast(outIntent);
                            }
                            // Saves the expanded playlist, which moves the status on from EXPANDED
                            // to SAVING and then to SAVED or ERROR_SAVING.
                            if (shouldSave) {
                                savePlaylist(playlist, savedPlaylistFilename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else {
                        // Reached when the expander was cancelled during expand even though the
                        // service flag was clear when the request started.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev710560.app830307.Audio364510.PlaylistManager.action.SAVE".equals(action)) {
                // save an existing playlist to the given filename
                setStatus(PlaylistStatus.SAVING);
                // If there is no current playlist, or the filename is null or empty, savePlaylist
                // reports ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            } else if ("com.mivorio.dev710560.app830307.Audio364510.PlaylistManager.action.CANCEL".equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /*
     * Load playlist from given filename, checking it hasn't gone stale.
     */
    private Playlist loadPlaylist(final String pfilename, final long pmaxAgeMillis) {
        // Returns a playlist only for a load that succeeded and is fresh. Otherwise it returns
        // null with status STALE, ERROR_LOADING or NOT_FOUND, or with the status left at LOADING
        // if the loader was cancelled.
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (null != loader) {
            try {
                // The time is taken before the load, so a slow load does not add to the measured
                // age.
                long now = System.currentTimeMillis();
                loader.load(this, pfilename);
                // Check for cancellation
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = (now - loader.timestamp);
                    // Example: with a max of 86,400,000 and a timestamp 90,000,000 ms before now,
                    // the age 90,000,000 exceeds the max, giving STALE and null. A timestamp after
                    // now gives a negative age and is also STALE. With a max of 0, any age passes.
                    if (pmaxAgeMillis > 0 && (age < 0 || age > pmaxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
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

    /*
     * Save (expanded) playlist to filename.
     */
    private void savePlaylist(final Playlist pplaylist, final String pfilename) {
        // An empty filename is treated the same as a missing one.
        if (null == pplaylist || null == pfilename || "".equals(pfilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(pfilename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so a cancel during the save acts on this loader;
            // onDestroy leaves it alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(pplaylist);
            if(loader == null){
                return;
            }
            try {
                if (false) {
                    throw (IOException) null;
                }
                loader.save(this, pfilename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.mivorio.dev710560.app830307.Audio364510.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.FILENAME", pfilename);
                broadcaster.sendBroadcast(intent);
            } catch (IOException exception) {
                exception.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(pfilename, null);
            }
        }
    }

    /**
     * Updates the field and the preference together. Because commit writes synchronously, a
     * readStatus call made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        SharedPreferences preferences =
                getSharedPreferences("com.mivorio.dev710560.app830307.Audio364510.PlaylistManager", MODE_PRIVATE);
        if (null != preferences) {
            SharedPreferences.Editor editor = preferences.edit();
            if (null != editor) {
                editor.putString("STATUS", playlistStatus.name());
                editor.commit();
            }
        }
    }

    /*
     * Handle request to cancel.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startid) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while
        // onHandleIntent is still busy. The CANCEL intent still goes to super and is later ignored
        // by onHandleIntent.
        if (null != intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev710560.app830307.Audio364510.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (null != loader) {
                    // The loader is stopped by setting its state directly, while the expander is
                    // stopped through cancel().
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (null != expander) {
                    expander.cancel();
                }
                // Asks the service to stop; onDestroy then cancels any pending or running
                // expander.
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startid);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // stop unfinished loading unless a save is in progress
        if(status != PlaylistStatus.SAVING){
            if (null != loader && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // The expander is cancelled whatever the status is.
        if (null != expander && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }
}
