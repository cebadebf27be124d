package com.mivorio.dev710560.app830307;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves playlists on a worker thread.
 * 
 * Broadcasts events that indicate the status of requests.
 */
public class Audio364549_PlaylistManager extends IntentService {
    /** Used to broadcast messages to subscribers */
    private LocalBroadcastManager broadcaster;

    /** last loaded or last expanded playlist */
    private static Playlist lastPlaylist;
    
    /** The current loader instance, if any */
    private volatile Playlist.PlaylistLoader loader;

    /** The current builder instance, if any */
    private volatile Playlist.PlaylistExpander builder;
    
    /** Set once cancel has been requested */
    private volatile boolean cancelled;
    
    /**
     * Volatile because onDestroy and onStartCommand read it on the main thread while
     * onHandleIntent writes it on the worker thread. setStatus also stores it in a preference so
     * the static getters can read it without a service instance.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Create a new Intent to start a LOAD
     * @param context used to address the Intent to this service
     * @param filename to load
     * @return Intent to start a LOAD
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Build a basic Intent for a load
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio364549_PlaylistManager.class);

        // Locate which file it shall be loaded from
        loadIntent.putExtra(EXTRA_FILENAME, filename);

        // A max age of 0 accepts a playlist of any age
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        // onHandleIntent falls back to one day only when this extra is absent, so this explicit 0
        // turns the age check off.
        return loadIntent;
    }
    
    /**
     * Creates the service; the given name is used for the worker thread.
     */
    public Audio364549_PlaylistManager() {
        super("Audio364549_PlaylistManager");
    }

    // Constants
    
    private static final String PREFS_NAME = "com.mivorio.dev710560.app830307.Audio364549.PlaylistManager";
    
    private static final String PREFS_KEY_STATUS = "STATUS";
    
    /**
     * Prefix of the actions accepted and the events broadcast by this service.
     * @return the prefix
     */
    public static String getActionPrefix() {
        // ACTION_ and BROADCAST_ names start with this prefix; the EXTRA_ names do not.
        return "com.mivorio.dev710560.app830307.Audio364549.PlaylistManager.";
    }

    // Actions accepted
    public static final String ACTION_LOAD = "com.mivorio.dev710560.app830307.Audio364549.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mivorio.dev710560.app830307.Audio364549.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivorio.dev710560.app830307.Audio364549.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.mivorio.dev710560.app830307.Audio364549.PlaylistManager.action.CANCEL";
    
    // Filename for LOAD, EXPAND and SAVE
    public static final String EXTRA_FILENAME = 
        "com.mivorio.dev710560.app830307.PlaylistManager.extra.FILENAME";
    
    // Extra for LOAD only
    /** If greater than 0, don't load it if the on-disk file is older than this number of milliseconds */
    public static final String EXTRA_MAX_AGE_MILLISECS = 
        "com.mivorio.dev710560.app830307.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /** ID of the playlist a broadcast refers to */
    public static final String EXTRA_PLAYLIST_ID = 
        "com.mivorio.dev710560.app830307.PlaylistManager.extra.PLAYLIST_ID";
    // Extras for EXPAND only
    /** Resource ID of a string array with the files. */
    public static final String EXTRA_FILES_RES_ID =
        "com.mivorio.dev710560.app830307.PlaylistManager.extra.FILES_RES_ID";
    /** Resource ID of a string array with the titles. */
    public static final String EXTRA_TITLES_RES_ID =
        "com.mivorio.dev710560.app830307.PlaylistManager.extra.TITLES_RES_ID";
    /** Resource ID of a string array with the descriptions. */
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.mivorio.dev710560.app830307.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /** Resource ID of a string array with the track types. */
    public static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.mivorio.dev710560.app830307.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /** 
     *  If true and a filename is given, the expanded playlist is then saved to that filename.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.mivorio.dev710560.app830307.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    // Events broadcast on completion of actions
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev710560.app830307.Audio364549.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev710560.app830307.Audio364549.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev710560.app830307.Audio364549.PlaylistManager.broadcast.PLAYLIST_SAVED";
    // Sent when a load produced no playlist
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev710560.app830307.Audio364549.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    // Sent for any action which was cancelled or which failed
    public static final String BROADCAST_ERROR = "com.mivorio.dev710560.app830307.Audio364549.PlaylistManager.broadcast.ERROR";
    public static final String EXTRA_STATUS = "com.mivorio.dev710560.app830307.PlaylistManager.extra.STATUS";
    
    /** Reads the status stored in a preference */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // A missing key, such as before the first setStatus, gives UNKNOWN.
        if ((sp != null) && sp.contains(PREFS_KEY_STATUS)) {
            // The stored string is always a PlaylistStatus name written by setStatus. Renaming or
            // removing an enum constant makes valueOf throw IllegalArgumentException for a value
            // already stored.
            result = PlaylistStatus.valueOf(sp.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /** Sets the current loaded or just-expanded playlist. */
    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    /** Current loaded or just-expanded playlist. */
    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }
    
    /** Returns true iff one is currently being expanded */
    static boolean isExpanding(ContextWrapper cw) {
        // Reads the stored value, which stays as last written until setStatus runs again.
        return (getStatus(cw) == PlaylistStatus.EXPANDING);
    }
    
    /** Returns true iff one is loading or expanding  */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return ((status == PlaylistStatus.LOADING)
              || (status == PlaylistStatus.EXPANDING));
    }

    /** Returns true iff one is saving or expanding  */
    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return ((status == PlaylistStatus.SAVING)
              || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Get an instance of our broadcasting client.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the save is allowed to complete.
        if ((status != PlaylistStatus.SAVING)
          && (loader != null) && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((builder != null) && (builder.isRunning() || builder.isPending())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel request is handled right away instead of being queued
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            // This runs on the main thread, so the flag is set before any queued work sees it. It
            // is never cleared, so every later request on this instance takes the cancelled path.
            // The CANCEL intent is still passed to super and reaches onHandleIntent, which does
            // nothing with it.
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (builder != null) {
                builder.cancel();
            }
            // Stopping leads to onDestroy, which cancels the loader and builder again.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = 
                    intent.getStringExtra(EXTRA_FILENAME);

                // Get the max age the caller wants if it was given.
                long maxAgeMillis =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                
                // A null or empty filename gives ERROR_LOADING and an ERROR broadcast, never
                // PLAYLIST_NOT_LOADED.
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Load the playlist (or return null if load is impossible or not wanted).
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                
                // Check whether the load was cancelled.
                if (cancelled 
                  || ((loader != null) && loader.isCancelled())
                  || ((builder != null) && builder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist == null) {
                    // EXTRA_STATUS holds whatever loadPlaylist left: STALE, NOT_FOUND or
                    // ERROR_LOADING. It stays LOADING when the loader was cancelled without
                    // throwing.
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcast);
                } else {
                    // If we got this far, we have a playlist.
                    if (playlist != null) {
                        // Broadcast playlist loaded event, passing the
                        // filename used to load the playlist.
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Static, so later EXPAND and SAVE requests and other service instances in
                        // this process see this playlist. It is replaced only on success.
                        lastPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        // Broadcast the fact that a playlist has been loaded
                        broadcaster.sendBroadcast(broadcast);
                    }
                }
                
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // EXPAND only works on a playlist already loaded or expanded in this process. With
                // none, it reports ERROR_EXPANDING without a playlist ID.
                Playlist source = lastPlaylist;
                if (source != null) {
                    String playlistId = source.id;
                    
                    // Get the resource IDs from which to generate the files list.
                    int filesResId =
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing (null) filename passes this test. savePlaylist then rejects it and
                    // reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename)
                      && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist playlist = null;
                    if (cancelled) {
                        // New status for Audio364549: "Cancelled"
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        return;
                    } else {
                        // Playlist loaded, and not cancelled, so expand it
                        Resources r = getResources();
                        if (r != null) {
                            // Get a builder.
                            builder =
                                new Playlist.PlaylistExpander(source.id, source.name);
                            if (builder != null) {
                                // The builder is kept in a field so that
                                // it can be cancelled.
                                String[] files = r.getStringArray(filesResId);
                                String[] titles = r.getStringArray(titlesResId); 
                                String[] descriptions = r.getStringArray(descriptionsResId);
                                String[] trackTypes = r.getStringArray(trackTypesResId);
                                
                                // Copy the playlist's settings to the builder
                                builder.author = source.author;
                                builder.imageUrl = source.imageUrl;
                                builder.link = source.link;
                                builder.description = source.description;
                                
                                playlist = builder
                                    .expand(files, titles, descriptions, trackTypes)
                                    .build();
                            }
                        }
                    }
                    // If our operation was cancelled, notify caller
                    if ((builder != null) && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the source playlist, not the expanded one.
                        AudioService.onPlaylistExpanded(source);
                        
                        if (playlist != null) {
                            // Broadcast playlist expanded event.
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            lastPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            // Broadcast the fact that we've expanded a playlist
                            broadcaster.sendBroadcast(broadcast);
                        }
                        // Runs after the EXPANDED broadcast. The status then moves on to SAVING
                        // and ends as SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Nothing has been loaded that could be expanded
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // NOTE: may be either pre-expanded or fully expanded
                Playlist playlist = lastPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                this.savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand()
            }
        }
    }
    
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips the save and ends in ERROR_SAVING with
        // an ERROR broadcast.
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {   
            // Backed by a PlaylistLoader instance, this
            // service manages save as well. 
            setStatus(PlaylistStatus.SAVING);
            // Replaces any previous loader. While the status is SAVING, onDestroy leaves this
            // loader alone.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                
                broadcaster.sendBroadcast(broadcast);
                return;
            } catch (IOException io) {
                // The error is broadcast below
                io.printStackTrace();
            }
        }
        // Reached on rejected arguments and on an IOException during the save.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    /** Track the current status, also stored in a preference for getStatus().
     * @param status The new status to set */
    private void setStatus(PlaylistStatus status) {
        // The field is set before the preference, so broadcasts from this thread see the new value
        // even if storing it fails.
        this.status = status;
        SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor
                .putString(PREFS_KEY_STATUS, status.name())
                .commit();
            }
        }
    }

    /** Put out an error broadcast. Call this last when handling anything other than
     * a successful load, save or expand */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status comes from the current field, so setStatus must run before this call.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcast);        
    }

    /** Attempts to load a playlist from the specified file
     * @param filename to load the playlist from
     * @param maxAgeMillis if >0, a playlist that is older than this
     * number of milliseconds is not loaded. To load regardless
     * of age, set to 0.
     * @return loaded playlist, or null if it could not be loaded, was
     * cancelled or was too old
     **/
    private Playlist loadPlaylist(String filename, 
      long maxAgeMillis) {
        Playlist result = null;
        // Get a loader instance and load the playlist
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the time spent loading does not count
                // toward the playlist's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    // Playlist was cancelled or could not be read
                    result = null;
                    if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    // Get the age of the playlist and verify that it
                    // is 'fresh'
                    long playlistAge = 
                        now - loader.timestamp;
                    // With maxAgeMillis = 86400000 (one day), a timestamp two days old gives an
                    // age of 172800000 and is STALE. A timestamp in the future gives a negative
                    // age and is also STALE.
                    if ((maxAgeMillis > 0)
                        && ((playlistAge < 0)
                          || (playlistAge > maxAgeMillis))) {
                        // Playlist is too old
                        result = null;
                        // New status for Audio364549: "Stale"
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // OK, create an object instance from the loaded data
                        result = loader.getPlaylist(this);
                        // We successfully loaded it.
                        // New status for Audio364549: "Fresh"
                        setStatus(PlaylistStatus.FRESH);
                        // Called on the worker thread, before PLAYLIST_LOADED is broadcast.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch(FileNotFoundException e) {
                // This must come before the IOException catch because FileNotFoundException is a
                // subclass; the reverse order does not compile.
                result = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                result = null;
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }
}
