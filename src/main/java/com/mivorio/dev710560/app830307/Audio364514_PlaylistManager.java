/*
 * Runs playlist jobs one at a time on the IntentService worker thread: loading a playlist file,
 * expanding the current playlist from resource string arrays, and saving it to a file. Each job
 * moves a status through updateStatus, which keeps it in a field and persists it to private shared
 * preferences so the static is…() helpers can read it from any component. Results go out as local
 * broadcasts carrying the filename, playlist id or status name. A loaded or expanded playlist is
 * stored in the static currentPlaylist, and expand and save act on whatever it holds. Cancel
 * intents are caught in onStartCommand on the main thread, which flags the volatile fields the
 * worker checks.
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

public class Audio364514_PlaylistManager extends IntentService {

    /**
     * Preferences file holding the single key "STATUS" with a PlaylistStatus name, so the status
     * outlives this service instance and can be read by the static helpers.
     */
    private static final String PREFS_NAME = "com.mivorio.dev710560.app830307.Audio364514.PlaylistManager";

    /**
     * Prefix shared by the four action names and the five broadcast names below.
     */
    public static final String ACTION_PREFIX = "com.mivorio.dev710560.app830307.Audio364514.PlaylistManager.";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    public static final String INTENT_EXTRA_FILENAME = "com.mivorio.dev710560.app830307.PlaylistManager.extra.FILENAME";
    public static final String INTENT_EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev710560.app830307.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String INTENT_EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev710560.app830307.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String INTENT_EXTRA_PLAYLIST_ID = "com.mivorio.dev710560.app830307.PlaylistManager.extra.PLAYLIST_ID";
    public static final String INTENT_EXTRA_FILES_RES_ID = "com.mivorio.dev710560.app830307.PlaylistManager.extra.FILES_RES_ID";
    public static final String INTENT_EXTRA_TITLES_RES_ID = "com.mivorio.dev710560.app830307.PlaylistManager.extra.TITLES_RES_ID";
    public static final String INTENT_EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev710560.app830307.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String INTENT_EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev710560.app830307.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Carries status.name() in the NOT_LOADED and ERROR broadcasts, letting receivers tell the
     * failing status apart.
     */
    public static final String INTENT_EXTRA_STATUS = "com.mivorio.dev710560.app830307.PlaylistManager.extra.STATUS";

    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    public Audio364514_PlaylistManager() {
        // The name is given to the worker thread on which onHandleIntent processes queued intents
        // one after another.
        super("Audio364514_PlaylistManager");
    }

    /**
     * Builds a load request with a max age of 0, which makes loadPlaylist skip the staleness
     * check; without the extra, onHandleIntent would apply its one-day default of 86400000 ms.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio364514_PlaylistManager.class);
        intent.putExtra(Audio364514_PlaylistManager.INTENT_EXTRA_FILENAME, filename);
        intent.putExtra(Audio364514_PlaylistManager.INTENT_EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    /**
     * Reads filename through a new PlaylistLoader kept in the loader field so cancel paths can
     * reach it, and returns the playlist or null. The status ends as FRESH, STALE, NOT_FOUND or
     * ERROR_LOADING, and is left unchanged if the loader was cancelled without failing.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // A max age of 0 or less disables the check; otherwise a future timestamp
                    // (negative age) or one older than the limit counts as stale. With the default
                    // 86400000 and an age of 90000000, the status becomes STALE and null is
                    // returned without building the playlist.
                    if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
                        updateStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = loader.getPlaylist(this);
                    updateStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else if (loader.hasFailed()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                // FileNotFoundException is caught before its superclass IOException so a missing
                // file gets NOT_FOUND instead of ERROR_LOADING.
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when the key was never written; a stored name goes back through valueOf,
     * which throws IllegalArgumentException if it matches no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String name = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            playlistStatus = PlaylistStatus.valueOf(name);
        }
        return playlistStatus;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Process-wide playlist shared between jobs: set after a successful load or expand, and read
     * by expand and save as their input.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private LocalBroadcastManager broadcaster;

    @Override
    public void onCreate() {
        super.onCreate();
        // Every result is sent through this in-process LocalBroadcastManager, so receivers must
        // register with it rather than with the Context.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * These helpers read the persisted status rather than the instance field, so they work from
     * outside the service, even when it is not running.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * These fields are written by onStartCommand and onDestroy on the main thread and read by
     * onHandleIntent on the worker thread; volatile makes those writes visible to the worker.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;

    @Override
    public void onDestroy() {
        // A loader made by savePlaylist is left alone while the status is SAVING, so a write in
        // progress is not cancelled; a pending or running load is marked CANCELLED and a live
        // expander is cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Load flow: LOADING, then the outcome from loadPlaylist, then one broadcast: LOADED
            // with filename and id, NOT_LOADED with the status name, or ERROR when the filename is
            // missing or the job was cancelled.
            if (ACTION_LOAD.equals(action)) {
                updateStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
                final long maxPlaylistAgeMilliseconds = intent.getLongExtra(INTENT_EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty filename fails at once; broadcastError sends the current status
                // field, so updateStatus must run first.
                if (filename == null || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxPlaylistAgeMilliseconds);

                    // Cancellation may come from the cancelled flag, the loader, or an expander
                    // still held from an earlier expand job in this instance.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) { // If cancelled by user

                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                    } else {

                        if (playlist != null) { // Playlist was loaded successfully

                            if (playlist != null) {
                                final Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is set before the broadcast goes out, so
                                // receivers can read it through getCurrentPlaylist.
                                setCurrentPlaylist(playlist); // Make available globally
                                broadcast.putExtra(INTENT_EXTRA_FILENAME, filename);
                                broadcast.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(broadcast);
                            }

                        } else { // not loaded: missing, stale or unreadable

                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is whatever loadPlaylist left, such as STALE,
                            // NOT_FOUND or ERROR_LOADING.
                            broadcast.putExtra(INTENT_EXTRA_STATUS, status.name());
                            broadcast.putExtra(INTENT_EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(broadcast);
                        }
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);

                // With no current playlist the job ends in ERROR_EXPANDING, and the error
                // broadcast carries neither filename nor id.
                final Playlist filePlaylist = getCurrentPlaylist();
                if (filePlaylist != null) {
                    final String playlistId = filePlaylist.id;
                    final int filesResId = intent.getIntExtra(INTENT_EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(INTENT_EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(INTENT_EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(INTENT_EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String intentFilename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
                    // Saving follows only when SAVE_AFTER_EXPANDING is true and the filename is
                    // not empty; a missing filename still passes this test ("".equals(null) is
                    // false) and savePlaylist then answers with ERROR_SAVING.
                    final boolean needToSave = (!"".equals(intentFilename)
                            && intent.getBooleanExtra(INTENT_EXTRA_SAVE_AFTER_EXPANDING, false));

                    Playlist expandedPlaylist = null;

                    // A cancel that arrived before expansion starts ends the job early, without
                    // creating an expander.
                    if (cancelled) { // If cancelled by user

                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, filePlaylist.id);
                        return;

                    } else if (filePlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The expander is stored in the field before the expand call so
                            // onStartCommand or onDestroy can cancel it while it runs.
                            expander = new Playlist.PlaylistExpander(filePlaylist.id, filePlaylist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.author = filePlaylist.author;
                                expander.description = filePlaylist.description;
                                expander.link = filePlaylist.link;
                                expander.imageUrl = filePlaylist.imageUrl;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel during expansion wins over any result; otherwise a non-null
                    // expanded playlist replaces currentPlaylist and is broadcast, and a null one
                    // ends in ERROR_EXPANDING.
                    if (expander != null && expander.isCancelled()) { // If cancelled by user

                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);

                    } else if (expandedPlaylist != null) {

                        updateStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(filePlaylist);

                        if (expandedPlaylist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(expandedPlaylist);
                            broadcast.putExtra(INTENT_EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(broadcast);
                        }

                        // Runs in this same job on the worker thread, so the status moves from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (needToSave) { // Save Playlist
                            savePlaylist(expandedPlaylist, intentFilename);
                        }

                    } else {

                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);

                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds, file or expanded; savePlaylist sets SAVING
                // again and reports its own errors.
                updateStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
                final Playlist filePlaylist = getCurrentPlaylist();
                savePlaylist(filePlaylist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Writes filePlaylist through a new PlaylistLoader that replaces the loader field, which
     * onDestroy spares while the status is SAVING; a null playlist or a null or empty filename
     * ends in ERROR_SAVING without writing.
     */
    private void savePlaylist(Playlist filePlaylist, String filename) {
        if (filePlaylist == null || filename == null || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);

        } else {
            updateStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(filePlaylist);
            if (loader != null) {
                try {

                    loader.save(this, filename);
                    // SAVED and its broadcast follow only when save returns without an
                    // IOException.
                    updateStatus(PlaylistStatus.SAVED);

                    final Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(INTENT_EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcast);

                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    updateStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Sets the field and persists the name with commit, which writes synchronously, so the static
     * helpers see the new status as soon as this returns.
     */
    private void updateStatus(final PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends BROADCAST_ERROR with the current status field, so callers set the failing status
     * first; the filename and playlist id extras are added only when non-null.
     */
    private void broadcastError(String intentExtraFilename, String intentExtraPlaylistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(INTENT_EXTRA_STATUS, status.name());
        if (intentExtraFilename != null) {
            broadcast.putExtra(INTENT_EXTRA_FILENAME, intentExtraFilename);
        }
        if (intentExtraPlaylistId != null) {
            broadcast.putExtra(INTENT_EXTRA_PLAYLIST_ID, intentExtraPlaylistId);
        }
        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * Cancel is handled here on the main thread because onHandleIntent runs queued intents in
     * order and would reach a cancel only after the current job ends. The super call still queues
     * the cancel intent, which onHandleIntent then ignores.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {

                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                // stopSelf leads to onDestroy, which again cancels a pending or running loader and
                // expander.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }


}
