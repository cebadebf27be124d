/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each step records a PlaylistStatus in a field and in SharedPreferences under "STATUS", so other
 * components can poll it through readStatus and the is* helpers. A load reads a file through
 * PlaylistLoader, rejects stale data and puts the result in the static sharedPlaylist. An expand
 * builds a fuller copy of that playlist from four string-array resources, replaces it and may save
 * it. Every outcome goes out as a local broadcast, and cancel requests are handled in
 * onStartCommand, outside the queue.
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

public class Audio364507_PlaylistManager extends IntentService {
    /**
     * Prefix for actions, broadcast actions and the SharedPreferences file name; extras use the
     * different prefix on the next line.
     */
    private static final String BASE_PACKAGE_NAME = "com.mivorio.dev710560.app830307.Audio364507.PlaylistManager";
    private static final String EXTRA_BASE_NAME = "com.mivorio.dev710560.app830307.PlaylistManager";
    private static final String ACTION_LOAD = BASE_PACKAGE_NAME + ".action.LOAD";
    private static final String ACTION_EXPAND = BASE_PACKAGE_NAME + ".action.EXPAND";
    private static final String ACTION_SAVE = BASE_PACKAGE_NAME + ".action.SAVE";
    private static final String ACTION_CANCEL = BASE_PACKAGE_NAME + ".action.CANCEL";
    public static final String EXTRA_FILES_RES_ID = EXTRA_BASE_NAME + ".extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_BASE_NAME + ".extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE_NAME + ".extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE_NAME + ".extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_FILENAME = EXTRA_BASE_NAME + ".extra.FILENAME";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE_NAME + ".extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE_NAME + ".extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = EXTRA_BASE_NAME + ".extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_BASE_NAME + ".extra.PLAYLIST_ID";
    /**
     * These four fields are volatile because onStartCommand and onDestroy run on the main thread
     * while onHandleIntent runs on the worker thread, and both sides read or write them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    /**
     * Static and set by the load and expand handlers, so it outlives one service instance; save
     * and expand work on whatever it holds at that moment.
     */
    private static Playlist sharedPlaylist;
    private LocalBroadcastManager localBroadcastManager;

    public Audio364507_PlaylistManager() {
        super("Audio364507_PlaylistManager");
    }

    /**
     * Adds a trailing dot, so a broadcast action such as the prefix plus "broadcast.ERROR" starts
     * with this string.
     */
    public static String getPackagePrefix() {
        return BASE_PACKAGE_NAME + '.';
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, which only applies when the
     * age limit is above zero; a missing extra would instead default to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio364507_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing or unreadable, or when open reports cancel or
     * failure. After a cancel no status is set here, so it stays LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        // Kept in a field so a cancel in onStartCommand or onDestroy can mark this loader while
        // load runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            PlaylistStatus newStatus;
            try {
                // The time is read before loading, so the age is measured from when the request
                // started.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (!loader.isCancelled()) setStatus(PlaylistStatus.ERROR_LOADING);
                    return result;
                }
                // Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms before now, age
                // exceeds the limit and the result is STALE; a timestamp in the future gives a
                // negative age and is also STALE.
                final long age = now - loader.timestamp;
                if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                result = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(result);
                return result;
            } catch (FileNotFoundException e) {
                newStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(newStatus);
        }
        return result;
    }

    /**
     * Reads the persisted value, so it works while the service is not running and returns UNKNOWN
     * before any status was written; Enum.valueOf would throw for a stored string that is not a
     * constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(BASE_PACKAGE_NAME, MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            result = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", result.name()));
        }
        return result;
    }

    static void setSharedPlaylist(Playlist sharedPlaylist) {
        Audio364507_PlaylistManager.sharedPlaylist = sharedPlaylist;
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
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
        if (intent == null) return;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is written before the filename check, so a bad request still moves through
            // LOADING to ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // defaults to one day
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // Any of the three cancel signals discards the result, even a playlist that loaded in
            // full.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                if (playlist != null) {
                    final Intent result = new Intent();
                    result.setAction(BASE_PACKAGE_NAME + ".broadcast.PLAYLIST_LOADED");
                    result.addCategory(Intent.CATEGORY_DEFAULT);
                    // The shared playlist is set before the broadcast, so a receiver calling
                    // getSharedPlaylist gets the new one.
                    sharedPlaylist = playlist;
                    result.putExtra(EXTRA_FILENAME, filename);
                    result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    localBroadcastManager.sendBroadcast(result);
                }
            } else {
                final Intent result = new Intent();
                result.setAction(BASE_PACKAGE_NAME + ".broadcast.PLAYLIST_NOT_LOADED");
                result.addCategory(Intent.CATEGORY_DEFAULT);
                // The status gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
                result.putExtra(EXTRA_STATUS, status.name());
                result.putExtra(EXTRA_FILENAME, filename);
                localBroadcastManager.sendBroadcast(result);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            boolean saveAfterExpanding = false;
            final Playlist playlist = sharedPlaylist;
            Playlist expandedPlaylist = null;
            if (playlist != null) {
                final String playlistId = playlist.id;
                // Each id must name a string-array resource: getStringArray throws
                // Resources.NotFoundException for any other id, including the default 0, and
                // nothing here catches it.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test; savePlaylist then reports ERROR_SAVING.
                saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (expander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // Playback state (index, shuffle, repeat, start position) is carried
                            // over from the source playlist.
                            expander.currentIndex = playlist.currentIndex;
                            expander.shuffleMode = playlist.shuffleMode;
                            expander.repeatMode = playlist.repeatMode;
                            expander.startPosition = playlist.startPosition;
                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Cancellation is checked first, so a cancelled expander wins even when build
                // returned a playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    if (expandedPlaylist != null) {
                        final Intent result = new Intent();
                        result.setAction(BASE_PACKAGE_NAME + ".broadcast.PLAYLIST_EXPANDED");
                        result.addCategory(Intent.CATEGORY_DEFAULT);
                        sharedPlaylist = expandedPlaylist;
                        result.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        localBroadcastManager.sendBroadcast(result);
                    }
                    // The save runs right away in this same request, so the status goes EXPANDED,
                    // SAVING, then SAVED or ERROR_SAVING, and PLAYLIST_SAVED follows
                    // PLAYLIST_EXPANDED.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                // An expand that arrives before any playlist is shared fails with no filename or
                // id in the broadcast.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever is shared at this moment, loaded or expanded.
            final Playlist playlist = sharedPlaylist;
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as soon as the intent arrives, so a cancel reaches a load
        // or expand that is already running instead of waiting in the queue.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf() without a start id stops the service even if more intents are queued; the
            // cancel intent is still passed on, and onHandleIntent ignores it.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null or empty filename ends here with ERROR_SAVING, and broadcastError then leaves out
        // a null filename.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // This replaces the loader field with the saving loader; onDestroy skips cancelling it
        // while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) return;
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            final Intent result = new Intent();
            result.setAction(BASE_PACKAGE_NAME + ".broadcast.PLAYLIST_SAVED");
            result.addCategory(Intent.CATEGORY_DEFAULT);
            result.putExtra(EXTRA_FILENAME, filename);
            localBroadcastManager.sendBroadcast(result);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is set before the preference write, so the broadcast helpers on this thread see
     * the new value even if the write is skipped.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPreferences = getSharedPreferences(BASE_PACKAGE_NAME, MODE_PRIVATE);
        if (sharedPreferences == null) return;
        SharedPreferences.Editor edit = sharedPreferences.edit();
        if (edit == null) return;
        edit.putString("STATUS", status.name());
        // commit() writes synchronously, so readStatus called from elsewhere sees the new status
        // once this returns.
        edit.commit();
    }

    /**
     * The broadcast carries the current status field, so each caller sets the error status first.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent result = new Intent();
        result.setAction(BASE_PACKAGE_NAME + ".broadcast.ERROR");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) result.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) result.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        localBroadcastManager.sendBroadcast(result);
    }
}
