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
 * The PlaylistManager is responsible for loading, expanding and saving playlists.
 * <p/>
 * To use it, call startService() with an intent with the action
 * {@link #ACTION_LOAD_TRACKS} and any other necessary information in the
 * intent's extras, such as a playlist filename.
 * <p/>
 * The PlaylistManager service will then perform the load in a background thread. Upon completion,
 * it will raise an intent with the {@link #ACTION_PLAYLIST_LOADED} action to broadcast a successful
 * load result, and one with the {@link #ACTION_PLAYLIST_NOT_LOADED} if unsuccessful.
 * <p/>
 * The sender can use LocalBroadcastManager to register for receiving loader events.
 */
public class Audio364509_PlaylistManager extends IntentService {

    /**
     * Every ACTION_ constant is built from this prefix, so changing it changes every action string
     * that senders and receivers filter on.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev710560.app830307.Audio364509." + "PlaylistManager" + ".";
    }

    /**
     * This must stay declared above the ACTION_ fields. Static fields initialize in textual order,
     * and moving it below them would build those actions from null.
     */
    private static final String ACTION_PREFIX = getActionPrefix();

    /**
     * Used for storing the static current playlist globally at time of loading, which is
     * necessary because an intent cannot hold the entire playlist in its extras.
     */
    private static Playlist currentPlaylist = null;

    /**
     * The action used to raise a local broadcast signifying that a playlist
     * whose load was requested successfully opened and parsed.
     * <p/>
     * Intent extras:
     *  Audio364509_PlaylistManager.EXTRA_FILENAME - Contains a STRING with the filename that was loaded
     *  Audio364509_PlaylistManager.EXTRA_PLAYLIST_ID - Contains the id of the loaded playlist
     * <p/>
     * Note: The Playlist object that was loaded is stored statically, see setCurrentPlaylist() and getCurrentPlaylist().
     *       It is not possible to store the entire playlist in the intent.
     */
    public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    /**
     * This action is used to raise a local broadcast signifying that a playlist whose load request
     * was denied or failed to open and parse.
     * <p/>
     * Intent extras:
     *  Audio364509_PlaylistManager.EXTRA_STATUS  - Contains the status message as a STRING
     *  Audio364509_PlaylistManager.EXTRA_FILENAME - Contains an STRING with the filename that was unable to load
     */
    public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * This action is used to raise a local broadcast signifying that a playlist was expanded.
     * <p/>
     * Intent extras:
     *  Audio364509_PlaylistManager.EXTRA_PLAYLIST_ID - Contains the id of the expanded playlist
     */
    public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    /**
     * This action is used to raise a local broadcast signifying a successful export
     * <p/>
     * Intent extras:
     *  Audio364509_PlaylistManager.EXTRA_FILENAME - Contains an STRING with the filename of the saved file
     */
    public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * General-purpose playlist manager error broadcast
     */
    public static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * This action raised by the sender to cancel any ongoing playlist action (loading, expanding, saving)
     */
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * This action loads the playlist stored in the file named by {@link #EXTRA_FILENAME}
     */
    public static final String ACTION_LOAD_TRACKS = ACTION_PREFIX + "action.LOAD";

    /**
     * This action saves the current playlist to the file named by {@link #EXTRA_FILENAME}
     */
    public static final String ACTION_SAVE_TRACKS = ACTION_PREFIX + "action.SAVE";

    /**
     * This action expands the current playlist with tracks built from string array resources:
     * files, titles, descriptions and track types.
     */
    public static final String ACTION_EXPAND_TRACKS = ACTION_PREFIX + "action.EXPAND";

    /**
     * The local filename to load or save, or that was loaded or saved
     */
    public static final String EXTRA_FILENAME = "com.mivorio.dev710560.app830307.PlaylistManager.extra.FILENAME";

    /**
     * The maximum age in milliseconds of the loaded playlist
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev710560.app830307.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * The current status of the playlist manager
     */
    public static final String EXTRA_STATUS = "com.mivorio.dev710560.app830307.PlaylistManager.extra.STATUS";

    /**
     * The resource ID of the string array of track files used when expanding
     */
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev710560.app830307.PlaylistManager.extra.FILES_RES_ID";

    /**
     * The resource ID of the string array of track titles used when expanding
     */
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev710560.app830307.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * The resource ID of the string array of track descriptions used when expanding
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev710560.app830307.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * The resource ID of the string array of track types used when expanding
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev710560.app830307.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * The id of the playlist a broadcast refers to
     */
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev710560.app830307.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Whether to automatically save the current playlist after expanding
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev710560.app830307.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * This is set on the main thread in onStartCommand and read on the worker thread, hence
     * volatile. It is only ever set to true, so it stays set for the life of this instance.
     */
    private volatile boolean cancelled;

    /**
     * The current status of the playlist manager.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * A new loader replaces this at the start of every load and every save, so cancel and
     * onDestroy only reach the most recent one.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * This is assigned before tracks are added, so a cancel arriving mid-expansion can reach it.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * For sending broadcasts to the application's internal threads/services, as opposed to other apps
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public Audio364509_PlaylistManager() {
        // The name passed to IntentService names its worker thread.
        super("Audio364509_PlaylistManager");
    }

    /**
     * Builds an intent that loads the given playlist file regardless of its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD_TRACKS, null, context, Audio364509_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A value of 0 disables the age check in loadPlaylist, so even an old file loads. Without
        // this extra, onHandleIntent would apply its one-day default.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads a playlist from the given file.
     *
     * @param filename The filename to load
     * @param maxAge   The maximum number of milliseconds old the loaded content should be.
     *                 If the loaded content is older than it, it will not be loaded and
     *                 null will be returned. Not checked if 0 or less.
     * @see #ACTION_PLAYLIST_NOT_LOADED for notification of such an event
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        // Only ever create a new loader at the beginning of a load action
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // This is taken before loading, so the age compares lastUpdated with the moment
                // the load started.
                long before = System.currentTimeMillis();
                loader.load(this, filename);
                // This returns null, setting ERROR_LOADING on failure. A cancel is reported by the
                // caller's own check afterwards.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }
                // Example: with maxAge 86400000 (one day) and lastUpdated 90000000 ms before the
                // start, age is 90000000 and the playlist is STALE. A negative age, from a
                // lastUpdated later than the start, is also stale. A maxAge of 0 or less skips the
                // check.
                long age = before - loader.timestamp;
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                // finish() runs only after the age check passes. Status becomes FRESH before
                // AudioService is told of the playlist.
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
                return playlist;
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }
        }
        return playlist;
    }

    /**
     * Convenience method to get the status of the playlist
     *
     * @param c The context to load preferences from
     * @return The saved playlist manager status, or UNKNOWN if none is saved
     */
    static PlaylistStatus getStatus(ContextWrapper c) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The preference file name and key must match the ones setStatus writes.
        SharedPreferences prefs = c.getSharedPreferences("com.mivorio.dev710560.app830307.Audio364509.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // The stored name must be a PlaylistStatus constant. Enum.valueOf throws
            // IllegalArgumentException for any other name, for example after a constant is
            // renamed.
            return PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * @param playlist The playlist to set as current
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // This is static because a playlist cannot travel in intent extras. Receivers of the
        // LOADED and EXPANDED broadcasts read it from here.
        currentPlaylist = playlist;
    }

    /**
     * Convenience method to determine whether the playlist expansion process is currently underway
     *
     * @param c The context to load preferences from
     * @return true if the saved status is EXPANDING
     */
    static boolean isExpanding(ContextWrapper c) {
        return getStatus(c) == PlaylistStatus.EXPANDING;
    }

    /**
     * Convenience method to determine whether the playlist expansion or loading process is currently underway
     *
     * @param c The context to load preferences from
     * @return true if the saved status is LOADING or EXPANDING
     */
    static boolean isLoading(ContextWrapper c) {
        PlaylistStatus status = getStatus(c);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Convenience method to determine whether the playlist expansion or saving process is currently underway
     *
     * @param c The context to load preferences from
     * @return true if the saved status is SAVING or EXPANDING
     */
    static boolean isBusy(ContextWrapper c) {
        PlaylistStatus status = getStatus(c);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Gets the current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // This must be set before any intent is handled, because every result path in
        // onHandleIntent uses it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Signal any in-progress loader to stop, if one exists.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles startService() calls with any of the ACTION_LOAD_TRACKS, ACTION_SAVE_TRACKS,
     * or ACTION_EXPAND_TRACKS actions.
     * <p/>
     * Load and save parameters:
     * <dl>
     * <dt>{@link #EXTRA_FILENAME}<dd>The local filename to load or save, must not be null
     * </dl>
     * Load parameters:
     * <dl>
     * <dt>{@link #EXTRA_MAX_AGE_MILLISECS}<dd>The maximum allowable age of a loaded playlist, one day if not given
     * </dl>
     * Expand parameters:
     * <dl>
     * <dt>{@link #EXTRA_FILES_RES_ID}<dd>The resource ID of an array of strings from a resource file representing files
     * <dt>{@link #EXTRA_TITLES_RES_ID}<dd>The resource ID of an array of strings from a resource file representing titles
     * <dt>{@link #EXTRA_DESCRIPTIONS_RES_ID}<dd>The resource ID of an array of strings from a resource file representing descriptions
     * <dt>{@link #EXTRA_TRACK_TYPES_RES_ID}<dd>The resource ID of an array of strings from a resource file representing track types
     * <dt>{@link #EXTRA_FILENAME}<dd>The filename to save to, if {@link #EXTRA_SAVE_AFTER_EXPANDING} is also true
     * <dt>{@link #EXTRA_SAVE_AFTER_EXPANDING}<dd>Whether to save to the filename after expanding is complete
     * </dl>
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_TRACKS.equals(action)) {
                // This is set before validation so isLoading() reports true from the moment the
                // request is taken. Any later status overrides it.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 86400000 ms is one day (24 × 60 × 60 × 1000). Callers that want no age limit
                // pass 0, as createLoadIntent does.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // An absent or empty filename fails at once as ERROR_LOADING, with ACTION_ERROR
                // rather than ACTION_PLAYLIST_NOT_LOADED.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAge);
                // Cancellation overrides any status loadPlaylist set. Even a successfully loaded
                // playlist is then dropped and never becomes current.
                if (cancelled || loader != null && loader.isCancelled() ||  expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Null if no file was present, the content was stale,
                // the load was cancelled or some error occurred (ACTION_PLAYLIST_NOT_LOADED)
                if (playlist != null) {
                    // Successful load
                    if (playlist != null) {
                        // The current playlist is set before the broadcast is handed on, so a
                        // receiver calling getCurrentPlaylist() sees this playlist.
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Store the loaded playlist as the current playlist
                        setCurrentPlaylist(playlist);
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                    return;
                }
                // Unsuccessful load
                Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // This carries the status reached during loadPlaylist, such as STALE, NOT_FOUND or
                // ERROR_LOADING.
                notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(notLoadedIntent);
            } else if (ACTION_EXPAND_TRACKS.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion builds on the static current playlist, so a load must have succeeded
                // first. Otherwise the result is ERROR_EXPANDING.
                Playlist basePlaylist = getCurrentPlaylist();
                if (basePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // This is captured up front so error broadcasts name the playlist the request
                // started from.
                String previousPlaylistId = basePlaylist.id;
                // Otherwise continue to extract resource string array objects
                // from the resources object
                int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                // An absent id defaults to 0, which names no resource, and getStringArray then
                // throws Resources.NotFoundException. All four ids are therefore required.
                int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String saveAfter = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs both a non-empty filename and the flag set to true. A null filename
                // passes this test, but savePlaylist then reports ERROR_SAVING instead of writing.
                boolean saveAfterExpanding = !"".equals(saveAfter) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expandedPlaylist = null;
                // A cancel already received skips building the expander entirely.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylist.id);
                    return;
                } else if (basePlaylist != null) {
                    // Create the new playlist from the base playlist's details and the resource arrays
                    Resources resources = getResources();
                    if (resources != null) {
                        // The new expander keeps the base playlist's id and title. It is stored in
                        // the field before the arrays are read, so a cancel can reach it while it
                        // runs.
                        expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesId);
                            String[] titles = resources.getStringArray(titlesId);
                            String[] descriptions = resources.getStringArray(descriptionsId);
                            String[] trackTypes = resources.getStringArray(trackTypesId);
                            // The base URL, cover, author and genre carry over from the base
                            // playlist.
                            expander.link = basePlaylist.link;
                            expander.imageUrl = basePlaylist.imageUrl;
                            expander.author = basePlaylist.author;
                            expander.description = basePlaylist.description;
                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // This is checked after build(), so a cancel during expansion discards the result
                // before it becomes current.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, previousPlaylistId);
                    return;
                }
                if (expandedPlaylist != null) {
                    // Successful expansion
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(basePlaylist);
                    if (expandedPlaylist != null) {
                        // The expanded playlist becomes current before the broadcast, so receivers
                        // of ACTION_PLAYLIST_EXPANDED read it rather than the base playlist.
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Store the expanded playlist as the current playlist
                        setCurrentPlaylist(expandedPlaylist);
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                        broadcastManager.sendBroadcast(expandedIntent);
                    }
                    // Optionally save after expanding.
                    if (saveAfterExpanding) {
                        // Saving comes after the expanded broadcast, and savePlaylist replaces the
                        // loader field with a save loader.
                        savePlaylist(expandedPlaylist, saveAfter);
                    }
                    return;
                }
                // Unsuccessful expansion, also broadcast the status
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, previousPlaylistId);
            } else if (ACTION_SAVE_TRACKS.equals(action)) {
                // Save parameters
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing current playlist or filename ends in ERROR_SAVING and an ACTION_ERROR
                // broadcast.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), filename);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Cancel is handled here on the main thread, not in onHandleIntent. Intents there
                // run one at a time on the worker thread, so a cancel would wait until the work it
                // should stop had finished.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still passed on to super. onHandleIntent matches no branch for it
        // and does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, a null filename or an empty filename all fall through to ERROR_SAVING.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // A new loader wrapping the playlist replaces the field, so the onDestroy and cancel
            // checks apply to this save rather than an earlier load.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent savedIntent = new Intent();
                savedIntent.setAction(ACTION_PLAYLIST_SAVED);
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra(EXTRA_FILENAME, filename);

                broadcastManager.sendBroadcast(savedIntent);
                return;
            } catch (IOException e) {
                // A failed write is logged here and reported as ERROR_SAVING below.
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Write the status to local persistent storage so it can be referenced later.
     *
     * @param status The new playlist manager status
     */
    private void setStatus(PlaylistStatus status) {
        // The status is kept in memory for this instance's broadcasts and in preferences so the
        // static getStatus helpers can read it from other components.
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app830307.Audio364509.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit() writes synchronously, so getStatus sees the new value as soon as this
                // returns.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // This reads the status field, so every caller sets the status before calling here.
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) errorIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(errorIntent);
    }
}
