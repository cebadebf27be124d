/*
 * Shows a playlist of bundled audio tracks in a RecyclerView and controls playback by binding to
 * AudioService and sending it intent actions. The playlist is either built inline from resource
 * arrays or loaded and expanded by Audio364559_PlaylistManager, which hands it over through a
 * static slot plus a local broadcast. Receivers registered in onStart and removed in onStop feed
 * service state, position and text back into the controls bar, and isPlayingCurrentPlaylist
 * decides which updates apply. Shuffle and repeat modes live in shared preferences and are copied
 * into both the shown playlist and the service's. Context-menu actions cover device sounds,
 * sharing, cache downloads and a track-info dialog filled by background metadata tasks.
 */
package com.mivorio.dev710560.app830307;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev710560.app830307.CacheItem.CacheState;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click, item-click and context-menu listener, so the buttons in the
 * controls bar and the rows built by PlaylistAdapter all call back into this one instance and
 * share its fields.
 */
public class Audio364559 extends MivorioActivity implements View.OnClickListener,
        com.mivorio.dev710560.app830307.PlaylistAdapter.ItemClickListener,
        com.mivorio.dev710560.app830307.PlaylistAdapter.ContextMenuListener {
    /**
     * Intent extra read in onCreate: the index of a track to start once both the playlist and the
     * service are ready, with -1 meaning no autoplay was asked for.
     */
    private static final String EXTRA_AUTO_PLAY = "AutoPlayTrack";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    /**
     * Codes 1 to 3 serve three roles at once: context-menu group ids, runtime permission request
     * codes, and the parked pendingPermissionType. The same number picked in onContextItemSelected
     * therefore comes back unchanged in onRequestPermissionsResult and chooses the RingtoneManager
     * type there.
     */
    private static final int RINGTONE_REQUEST_CODE = 1;
    private static final int NOTIFICATION_REQUEST_CODE = 2;
    private static final int ALARM_REQUEST_CODE = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it and resumes
     * the parked sound request when access was granted.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * Context-menu group ids. The chosen track index travels separately as the menu item id, so
     * the group id alone selects which action onContextItemSelected runs.
     */
    private static final int SHARE_MENU = 4;
    private static final int TRACK_INFO_MENU = 6;
    private static final int DOWNLOAD_AND_PLAY_MENU = 11;
    private static final int DOWNLOAD_MENU = 12;
    private static final int CANCEL_DOWNLOAD_MENU = 13;
    private static final int PLAY_TRACK_MENU = 14;
    private static final int PLAY_MENU = 15;
    private static final int PAUSE_MENU = 16;
    private static final int STOP_MENU = 17;
    private static final int REPLAY_MENU = 18;
    private static final int DELETE_DOWNLOAD_MENU = 19;

    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog. They live apart from the menu
     * group ids, so PROGRESS_DIALOG sharing the value 3 with ALARM_REQUEST_CODE causes no clash.
     */
    private static final int PROGRESS_DIALOG = 3;
    private static final int TRACK_INFO_DIALOG = 2;

    private static boolean firstRun = true;
    /**
     * Static, so one helper is shared by every instance; isParentReachable asks it about this
     * activity with the "material" key.
     */
    private static com.mivorio.dev710560.app830307.MivorioActivity.ActivityHelper parentChecker = new com
            .mivorio.dev710560.app830307.MivorioActivity.ActivityHelper();

    /**
     * Assigned when playerConnection connects and cleared in onDestroy. Binding is asynchronous,
     * so nearly every playback path checks it for null before calling the service.
     */
    private com.mivorio.dev710560.app830307.AudioService audioService;
    /**
     * Assigned by cacheConnection. The download and delete menu actions fall back to starting
     * AudioCacheService with intents while it is null, and CacheSyncTask skips its reconciliation
     * without it.
     */
    private com.mivorio.dev710560.app830307.AudioCacheService cacheService;
    /**
     * Passed to AppStrings.appName when a share message needs a generic fallback text; it holds -1
     * here.
     */
    int shareTextMode = -1;
    /**
     * Sound type code (1 to 3) and track index parked while a permission dialog or the settings
     * screen is open. Both at -1 means nothing is pending, and each exit path of the permission
     * flow resets both together.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Copy of the text last written through setStatusText, kept so checks against the no-track
     * string do not have to read the view back.
     */
    private String statusText;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Toolbar swatch color, applied as the controls bar background in onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Accent tint for play, pause, prev, next and the time and title texts; applyThemeColors
     * overwrites it from the theme or the swatch, and inactiveColor is then derived from it.
     */
    private int accentColor = -536870913;
    private int inactiveColor = -536870913;

    // Reused so a new message replaces the one currently shown
    private Toast toast = null;

    /**
     * Each receiver is created and registered with localBroadcastManager in onStart and
     * unregistered and nulled in onStop, so a null field means that receiver is not registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private AudioLoader cacheListener;

    /**
     * Cancelled and cleared in onStop so a pass started for a visible screen does not outlive it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * serviceBound turns true only in onServiceConnected, while bindRequested is set as soon as
     * bindService is called. Together they keep onStart from binding twice while a connection is
     * pending and let onStop unbind even before the callback has arrived.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean cacheServiceBound;
    /**
     * Decide which sound and share entries the context menu offers. Each flag is checked twice:
     * when the menu is built and again when the entry is chosen.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Read in onCreateOptionsMenu: true pins the share action with its own icon, false removes it
     * from the menu.
     */
    private boolean shareMenuVisible = true;

    /**
     * Flipped by the blinker runnable on every tick so the current-time view alternates between
     * visible and invisible while paused.
     */
    private boolean blinkVisible = false;
    /**
     * Created during construction on the main thread, so runnables posted to it from metadata
     * callbacks run their dialog and toast work there.
     */
    private final Handler handler = new Handler();

    /**
     * True when the track resources must be expanded by the playlist manager. It chooses between
     * the manager round trip and the inline build in onCreate, and decides whether onStop and
     * onRestart save or refresh the list.
     */
    private boolean playlistExpandable;

    /**
     * Two ways to request playback once playlist and service are both present.
     * refreshPlaylistAdapter and onServiceConnected each consume them, whichever finds both ready
     * first, and then reset them so the request fires once.
     */
    private int autoPlayTrack = -1;
    private boolean playFirstOnLoad;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again on each pause.
     */
    private boolean retainingInstance;
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int rotation = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Records a spinner request made before the refresh menu item exists; onCreateOptionsMenu
     * starts the spinner once the item is found. Saved in the instance bundle so the request
     * survives recreation.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private boolean refreshSpinning;
    /**
     * Whether the refresh action stays in the options menu; set when the playlist turns out to be
     * expandable.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private boolean refreshAvailable;
    /**
     * Null while the menu is not built or after refresh was removed from it; the spinner methods
     * test it before touching the action view.
     */
    private MenuItem refreshMenuItem;

    /**
     * The playlist shown in the list. It can be the very object the service plays, which
     * onServiceConnected adopts, or a separate instance; isSamePlaylist comparisons therefore
     * guard calls that should only affect the list the service is on.
     */
    private com.mivorio.dev710560.app830307.Playlist playlist;
    /**
     * These views are looked up lazily with findViewById and cached. onStop nulls seekBar and
     * trackTitleView so they are found again after the screen returns.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private ImageButton pauseButton;
    @SuppressWarnings("FieldCanBeLocal")
    private ImageButton playButton;
    private TextView trackTitleView;
    @SuppressWarnings("FieldCanBeLocal")
    private SeekBar seekBar;
    @SuppressWarnings("FieldCanBeLocal")
    private TextView currentTimeView;
    @SuppressWarnings("FieldCanBeLocal")
    private TextView totalTimeView;

    // Dialog
    private View trackInfoView;

    // Track info state
    String trackInfoTitle;
    /**
     * Texts for the sections of the track-info dialog, whose view trackInfoView holds once
     * onCreateDialog inflates it. showTrackInfo fills them, onSaveInstanceState and onCreate carry
     * them across recreation, and a null or empty value hides that section together with its
     * heading and line.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    String trackInfoGenre;
    /**
     * Vertical scroll of the dialog's scroll view, read from the live view when the state is saved
     * and applied again after the description text is set.
     */
    int trackInfoScrollY;
    /**
     * True while the info dialog is up; its OK and cancel handlers clear it. onPrepareDialog fills
     * the view only when it is set.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info the progress dialog is fetching. It is saved in the bundle, so a recreated
     * activity treats a request as still in flight and reopens with a fresh load.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running metadata task, kept so cancelling the progress dialog or destroying the activity
     * can cancel it.
     */
    TrackInfoTask metadataTask;
    /**
     * Uri of the last live stream whose metadata fetch returned null; a stream with that uri is
     * shown without querying it again. Volatile so a write made by a task callback is seen by
     * other threads.
     */
    volatile String lastBadHtml;

    /**
     * Handles the playlist manager's broadcasts: a loaded or expanded playlist replaces the shown
     * one, a missing saved playlist starts an expansion from resources, and an expansion error
     * stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev710560.app830307.Audio364559.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the swap. If the service has no playlist, or plays one that
                // isSamePlaylist with the old shown list, the new list is handed to the service
                // further down.
                boolean isPlayingCurrentPlaylist = false;
                if (audioService != null) {
                    com.mivorio.dev710560.app830307.Playlist p = audioService.getPlaylist();
                    isPlayingCurrentPlaylist = p == null || p.isSamePlaylist(playlist);
                }

                // Modes are read from preferences before the swap so the user's choice overrides
                // whatever modes the loaded list carried.
                com.mivorio.dev710560.app830307.Playlist.RepeatMode repeatMode = getRepeatMode();
                com.mivorio.dev710560.app830307.Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager passes the playlist through its static current-playlist slot rather
                // than the intent; null means nothing usable arrived and the broadcast has no
                // effect.
                com.mivorio.dev710560.app830307.Playlist loaded = Audio364559_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Synced first so the loaded list takes over the service's current track and
                    // playback state before the adapter redraws the rows.
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Written straight back to the JSON file so the saved copy carries the modes
                    // just applied.
                    savePlaylistToFile();
                    // Only reachable with a bound service, because the flag stays false when
                    // audioService is null.
                    if (isPlayingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistOffset = 0;
                    }

                    // Brings seek bar, times and buttons in line with the service; a paused
                    // service on this list then restarts the blinking time.
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev710560.app830307.Audio364559.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Start loading
                startPlaylistExpand();
            } else if ("com.mivorio.dev710560.app830307.Audio364559.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as the loaded case, minus the save to file and the playback refresh;
                // saving already happens in the manager because the expansion was started with
                // SAVE_AFTER_EXPANDING.
                boolean isPlayingCurrentPlaylist = false;
                if (audioService != null) {
                    com.mivorio.dev710560.app830307.Playlist p = audioService.getPlaylist();
                    isPlayingCurrentPlaylist = p == null || p.isSamePlaylist(playlist);
                }

                com.mivorio.dev710560.app830307.Playlist.RepeatMode repeatMode = getRepeatMode();
                com.mivorio.dev710560.app830307.Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loaded = Audio364559_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isPlayingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistOffset = 0;
                    }
                }

                // Stopped whether or not a playlist arrived, so the spinner does not keep running
                // after an expansion that returned nothing.
                stopRefreshSpinner();
            } else if ("com.mivorio.dev710560.app830307.Audio364559.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // No additional actions needed
            } else if ("com.mivorio.dev710560.app830307.Audio364559.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant or valueOf throws
                // IllegalArgumentException; of the listed errors only ERROR_EXPANDING changes
                // anything on screen.
                final String statusText = intent.getStringExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands the loaded playlist to the audio service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist loaded) {
        // Nothing is done without a bound service or a playlist to install.
        if (audioService != null && loaded != null) {
            // When the service already holds a list, its current track and playback state are
            // carried over to the loaded one; when it holds none, the loaded list is simply
            // installed.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                // Callers assign loaded to the playlist field before calling, so this asks whether
                // the service holds a list that differs from the new one.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A different playlist altogether: the service keeps what it plays and the
                    // method returns without installing loaded.
                    if (!servicePlaylist.isSamePlaylist(loaded)) {
                        return;
                    }
                    // The service list's own index is preferred; when it is -1 or points at an
                    // item other than what the service reports as current, that item is looked up
                    // in loaded, first as an item and then by uri. Example: service index 3 but
                    // the current item sits at 5 in loaded, so pos becomes 5.
                    int pos = servicePlaylist.getCurrentIndex();
                    if (pos == -1 || !AudioItem.areSame(servicePlaylist.getItem(pos), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            pos = loaded.indexOf(item);
                            if (pos == -1) {
                                pos = loaded.indexOfUri(item.uri);
                            }
                        } else {
                            pos = -1;
                        }
                    }
                    // -1 or an out-of-range index leaves loaded's own current index untouched.
                    if (loaded.isValidIndex(pos)) {
                        loaded.setCurrentIndex(pos);
                    }
                }
                // Copied so the adapter draws the playing or paused state on the new list.
                loaded.playbackState = audioService.getState();
            }
            // playlistOffset is reset to 0 every time a list is installed in the service, as
            // elsewhere in this class.
            audioService.setPlaylist(loaded);
            audioService.playlistOffset = 0;
        }
    }

    /**
     * True when the uri is non-null and differs from the last uri whose metadata fetch failed;
     * onPrepareDialog uses it to skip streams that failed before. A null uri never counts as new.
     */
    private boolean isNewBadHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * True only with a bound cache service, a non-empty file name, and an existing file at the
     * path the service maps that name to.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Background pass that reconciles AudioCacheService entries with files on disk and with what
     * the service is playing. It returns whether any entry changed so onPostExecute can redraw the
     * list, and reaches the activity through its activity field, which must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio364559 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Activity fields are read from the worker thread; each loop checks isCancelled per
            // item so the cancel in onStop ends the pass early.
            Playlist currentPlaylist = activity.playlist;
            boolean cacheChanged = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                // Checked once per run: without storage every downloaded entry is treated as
                // missing, and without download permission queued entries stay queued.
                final boolean cachingAllowed = NetworkState.isStorageAvailable();
                final boolean downloadAllowed = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    // isPlayingItem is acted on only together with isPlayingCurrentPlaylist below,
                    // so the empty item used for other playlists never sets a playing state.
                    final boolean isPlayingCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    final AudioItem currentPlayingItem = isPlayingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        final String uri = item.uri;
                        final boolean isPlayingItem = item.isSameAs(currentPlayingItem);

                        // If the item is in the cache, ensure it is properly configured
                        if (activity.cacheService.contains(uri)) {
                            // An entry can count as downloaded in two ways, the downloaded flag
                            // and the DOWNLOADED state. A flagged entry loses the flag when its
                            // file is gone; an unflagged entry in DOWNLOADED state gains the flag
                            // when the file exists and drops to NONE when it does not.
                            final CacheItem cacheItem = activity.cacheService.getItem(uri);
                            if (cacheItem.downloaded) {
                                if (!(cachingAllowed && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    cacheChanged = true;
                                }
                            } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                if (cachingAllowed && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.cacheService.setDownloaded(uri, true);
                                } else {
                                    activity.cacheService.setState(uri, CacheState.NONE);
                                }
                                cacheChanged = true;
                            }

                            // If the item is queued, make sure rules are still valid
                            CacheState state = cacheItem.state;
                            // A queued entry is resubmitted only when downloading is allowed and
                            // the item is downloadable and not a live stream; otherwise it is left
                            // queued.
                            if (downloadAllowed && state == CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.cacheService.download(item.uri);
                                }
                            } else if ((state == CacheState.PLAYING || state == CacheState.STREAMING)
                                    && (!isPlayingCurrentPlaylist || !isPlayingItem)) {
                                // Something else is playing
                                activity.cacheService.setState(uri, CacheState.STOPPED);
                                // A PLAYING or STREAMING entry for a track the service is not on
                                // is set to STOPPED, and the change flag makes onPostExecute
                                // redraw that row.
                                cacheChanged = true;
                            }
                        }

                        // Make sure any item actually playing has right playing state
                        if (isPlayingCurrentPlaylist && isPlayingItem) {
                            // For the item the service is actually on, this overrides anything set
                            // above: STREAMING or PLAYING by the service's mode, PAUSED when
                            // paused, and no change at all when it is neither playing nor paused.
                            CacheState newState;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    newState = CacheState.STREAMING;
                                } else {
                                    newState = CacheState.PLAYING;
                                }
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                newState = CacheState.PAUSED;
                            }
                            activity.cacheService.setState(uri, newState);
                            cacheChanged = true;
                        }
                    }
                } else { // No audio service
                    // Nothing can be streaming or playing, so just check that cached files exist
                    final int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        final String uri = item.uri;
                        if (activity.cacheService.contains(uri)) {
                            final CacheItem cacheItem = activity.cacheService.getItem(uri);
                            // Same file checks as the bound-service branch, but the continue
                            // statements skip the change flag for entries that needed no update.
                            if (cacheItem.downloaded) {
                                if (cachingAllowed && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.cacheService.setDownloaded(uri, false);
                            } else {
                                if (cacheItem.state != CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (cachingAllowed && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.cacheService.setDownloaded(uri, true);
                                } else {
                                    activity.cacheService.setState(uri, CacheState.NONE);
                                }
                            }
                            cacheChanged = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }
            // Boxed because the task is a raw AsyncTask whose result is an Object; onPostExecute
            // casts it back.
            return Boolean.valueOf(cacheChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Skipped when cancelled or when nothing changed; otherwise every row is rebound since
            // the changed positions are not tracked.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Turns AudioService broadcasts into UI updates: state changes set buttons, seek bar, time and
     * status; position updates move the bar; text changes update the title; errors replace the
     * status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Changes aren't of any concern if we're not the playlist that the service is playing
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            // Receive state change information so we can update ourselves
            if ("com.mivorio.dev710560.app830307.broadcast.STATE_CHANGED".equals(action)) {
                // The state extra must name an AudioService.PlaybackState constant; valueOf throws
                // on an unknown name and on null.
                final String stateText = intent.getStringExtra("com.mivorio.dev710560.app830307.extra.STATE");
                intent.getIntExtra("com.mivorio.dev710560.app830307.extra.PLAYER_TYPE", 0);

                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch (state) {
                    // Preparing shows the pause button early and zeroes progress and time, so the
                    // previous track's position does not linger on screen.
                    case Preparing:
                        if (audioService != null) {
                            setStatusText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Paused shows the play button and starts the time blinking; the other states
                    // call stopTimeBlink to end it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    case Stopped:
                        // seekBar may have been nulled in onStop, so it is looked up again before
                        // being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // The status is cleared unless it already shows the no-track string, which
                        // is left in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setStatusText("");
                        }
                        break;
                    default:
                        break;
                }

                // All rows are redrawn so the playing indicator follows the new state.
                // recyclerView is set in onCreate, before onStart registers this receiver.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev710560.app830307.broadcast.POSITION_CHANGED".equals(action)) {
                // The position uses the same units as the bar's maximum, which comes from
                // getDuration, and TimeFormatter renders the same value as text.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev710560.app830307.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(com.mivorio.dev710560.app830307.TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev710560.app830307.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text shows the no-track string. Non-empty text is blanked while the
                // service is stopped and the status already holds something other than no-track,
                // matching the Stopped handling above.
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev710560.app830307.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setStatusText(nowPlayingText);
            } else if ("com.mivorio.dev710560.app830307.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev710560.app830307.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev710560.app830307.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for the ringtone service's success and error actions; both are
     * received without a visible effect here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev710560.app830307.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev710560.app830307.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * True when the device reports a phone type other than none. If no TelephonyManager is
     * returned it assumes telephony. The ringtone entry is hidden and refused when this is false.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return true;
    }

    /**
     * Before API 23 the permission is granted at install time, so the answer is true; from API 23
     * Settings.System.canWrite decides at runtime.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /** Ends the pending track-info request, as showTrackInfo does first. */
    void hideTrackInfoLoading() {
        pendingTrackInfoItem = null;
        metadataTask = null;
    }

    /** Puts the track-info fields into the track-info view. */
    void updateTrackInfoViews() {
        setTrackInfoTexts(trackInfoView, trackInfoTitle, trackInfoArtist, trackInfoAlbum,
                trackInfoYear, trackInfoShoutcast, trackInfoDescription);
    }

    /** Resets the info dialog's scroll offset, as the show path does before showDialog(2). */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    // Shows the track info dialog for the item with the fetched metadata
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // Clearing both first marks the request finished, so the progress dialog's cancel listener
        // no longer has a task to cancel.
        pendingTrackInfoItem = null;

        // Also ensure metadata task is set to null
        metadataTask = null;

        if (handler != null) {
            // The handler belongs to the main thread, so the dialog work below runs there whatever
            // thread delivered the metadata.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog discards the progress dialog entirely, so the next request
                    // builds it again through onCreateDialog.
                    removeDialog(PROGRESS_DIALOG);

                    String shoutcastInfo = "";
                    // With no metadata, or the shared empty metadata object compared by reference,
                    // only the item title is shown and the stream section stays empty, which hides
                    // it.
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        trackInfoTitle = item.title;
                    } else {
                        String newLine = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            // A non-empty song title goes after a blank line. Example: item title
                            // "Radio X" and song "Tune" give "Radio X", two line separators, then
                            // "Tune".
                            trackInfoTitle = (item.title + newLine + newLine) + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Five lines built from string resources: online or offline (a non-zero
                        // status means online), current and unique listeners, peak listeners,
                        // maximum listeners, and bitrate.
                        shoutcastInfo = (
                                getString(metadata.status != 0 ? R.string.metadata_status_online : R
                                        .string.metadata_status_offline)) + newLine +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners,
                                        metadata.uniqueListeners) +
                                newLine +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                                newLine + getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    }

                    // Artist, album and year are set empty on this path, so those sections are
                    // hidden; the description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoDescription = item.description;

                    // New content starts scrolled to the top.
                    trackInfoScrollY = 0;

                    // Force redisplay
                    showingTrackInfo = true;
                    // showingTrackInfo is already true, so onPrepareDialog fills the view from the
                    // fields just set.
                    showDialog(TRACK_INFO_DIALOG);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Checks in order mounted external storage, a playlist, a valid item, not a live stream, and
     * telephony for ringtones, showing a toast at the first failure. On success it hands the item,
     * the playlist folder and the RingtoneManager type to SetRingtoneService.
     */
    private void setTrackAsSound(int trackIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Can't do this for streams
                        String msg = getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType));
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        // Can't do this for ringtones if we don't have telephony
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent serviceIntent = new Intent(this, com.mivorio.dev710560.app830307.SetRingtoneService.class);
                    serviceIntent.putExtra("com.mivorio.dev710560.app830307.SetRingtoneService.AUDIO_ITEM", item);
                    serviceIntent.putExtra("com.mivorio.dev710560.app830307.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    serviceIntent.putExtra("com.mivorio.dev710560.app830307.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(serviceIntent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String msg = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the notification, ringtone and alarm types to display names; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Publishes a playlist built from the expander's settings through the manager's static slot,
     * then asks Audio364559_PlaylistManager to fill it from the four resource arrays and save it
     * to the JSON file. The outcome comes back as PLAYLIST_EXPANDED or ERROR.
     */
    private void startPlaylistExpand() {
        Intent expandIntent = new Intent("com.mivorio.dev710560.app830307.Audio364559.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio364559_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // Same path, expand mode and owner class as the inline build in onCreate, so both routes
        // configure the playlist the same way.
        expander.path = "Audio364559/playlist_830307_710560_364559";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        // Modes come from preferences, so the expanded list keeps the user's shuffle and repeat
        // choice.
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        // The playlist travels through the manager's static field, not through the intent; only
        // the resource ids and file name go as extras.
        Audio364559_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio364559_track_files);
        expandIntent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio364559_track_titles);
        expandIntent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio364559_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio364559_track_types);
        expandIntent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.FILENAME", "Audio364559_playlist.json");
        // Saving after expanding lets a later start load the JSON file instead of expanding the
        // resources again.
        expandIntent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        // Spins the refresh action now, or records the request when the menu has not been built
        // yet.
        startRefreshSpinner();
    }

    /**
     * Negative row positions are ignored; any other position plays that track exactly as the Play
     * context entry does.
     */
    @Override
    public final void onItemClick(int trackNumber) {
        if (trackNumber < 0) {
            return;
        }
        playTrack(trackNumber);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses its action code as group id and the track index as item id, which
     * onContextItemSelected decodes. An invalid index leaves the menu empty; a null item gets a
     * generic header and no info entry, while the sound and share entries still appear.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int trackNumber) {
        if (playlist != null && playlist.isValidIndex(trackNumber)) {
            AudioItem item = playlist.getItem(trackNumber);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(TRACK_INFO_MENU, trackNumber, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ensure appropriate items are available
            if (ringtoneAllowed) {
                // The ringtone entry needs both the allow flag and telephony; notification and
                // alarm need only their flags.
                if (hasTelephony()) {
                    menu.add(RINGTONE_REQUEST_CODE, trackNumber, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationAllowed) {
                menu.add(NOTIFICATION_REQUEST_CODE, trackNumber, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(ALARM_REQUEST_CODE, trackNumber, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(SHARE_MENU, trackNumber, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id carries the track index; -1 marks an entry not built here and goes straight to
     * the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        // The group id picks the action; group ids not handled here fall through to the
        // superclass.
        switch (item.getGroupId()) {
            case RINGTONE_REQUEST_CODE:
                if (ringtoneAllowed) {
                    // Setting a device sound needs write-settings access first (API 23 and up) and
                    // storage permission second. Each step parks the request so it resumes after
                    // the settings screen or permission dialog returns.
                    if (canWriteSettings()) {
                        setTrackAsSoundWithPermission(RINGTONE_REQUEST_CODE, trackIndex);
                    } else {
                        requestWriteSettingsPermission(RINGTONE_REQUEST_CODE, trackIndex);
                    }
                }
                return true;
            case NOTIFICATION_REQUEST_CODE:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setTrackAsSoundWithPermission(NOTIFICATION_REQUEST_CODE, trackIndex);
                    } else {
                        requestWriteSettingsPermission(NOTIFICATION_REQUEST_CODE, trackIndex);
                    }
                }
                return true;
            case ALARM_REQUEST_CODE:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setTrackAsSoundWithPermission(ALARM_REQUEST_CODE, trackIndex);
                    } else {
                        requestWriteSettingsPermission(ALARM_REQUEST_CODE, trackIndex);
                    }
                }
                return true;
            case SHARE_MENU:
                if (shareAllowed) {
                    // The share text comes from buildNowPlayingText, with a generic app-name
                    // message when that is empty. No chooser is started if the playlist or the
                    // item is missing.
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        if (trackItem != null) {
                            String text = buildNowPlayingText(trackItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppStrings.appName(this,
                                        shareTextMode));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast
                                    .LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                return true;
            case TRACK_INFO_MENU:
                if (playlist != null) {
                    AudioItem itemToQuery = playlist.getItem(trackIndex);
                    if (itemToQuery != null) {
                        itemToQuery.type.isLiveStream();

                        // Must be set before showDialog, because onPrepareDialog reads it to
                        // choose and start the metadata task.
                        pendingTrackInfoItem = itemToQuery;
                        showDialog(PROGRESS_DIALOG);
                    }
                }
                return true;
            case REPLAY_MENU:
                // Replay on the track the service is on seeks it to 0 and resets its cached
                // position; for any other track only the cached position is reset. Both cases
                // redraw the list.
                if (audioService != null && playlist != null) {
                    boolean cacheChanged = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackIndex)) {
                        audioService.playlistOffset = 0;
                        audioService.setContinuePlayback(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setPosition(playlist.getUri(trackIndex), 0);
                        }
                        cacheChanged = true;
                    } else if (cacheService != null) {
                        cacheService.setPosition(playlist.getUri(trackIndex), 0);
                        cacheChanged = true;
                    }

                    if (cacheChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            case PAUSE_MENU:
                // Pause and stop act only when the selected row is the current track of the list
                // the service is playing; otherwise the entry does nothing.
                if (audioService != null &&
                        playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(trackIndex)) {
                    audioService.playlistOffset = 0;
                    audioService.setContinuePlayback(false);

                    // The pause is sent as a start command to the service class with the service's
                    // own action string, not as a direct method call.
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                return true;
            case STOP_MENU:
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(trackIndex)) {
                    audioService.playlistOffset = 0;
                    audioService.setContinuePlayback(false);

                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return true;
            case PLAY_MENU:
            // Both play entries behave like tapping the row.
            case PLAY_TRACK_MENU:
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case DOWNLOAD_AND_PLAY_MENU:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    // Only downloadable tracks that are not live streams can be downloaded; other
                    // rows ignore the entry.
                    if (track != null &&
                            track.isDownloadable() &&
                            !track.type.isLiveStream()) {
                        // Distinct request codes keep PendingIntent.getService from returning a
                        // PendingIntent made earlier for another track, since intents that differ
                        // only in extras would otherwise match.
                        final int requestCode = IdGenerator.next();

                        // Autoplay it once the download completes
                        Playlist selectedList = playlist;
                        String selectedTitle = track.title;
                        // The play intent names the track by index, playlist id, the manager's
                        // preferences prefix and title, and carries a pending load intent for the
                        // JSON file, so the service can restore the playlist when the download
                        // finishes.
                        Intent intent = new Intent("com.mivorio.dev710560.app830307.audio.action.PLAY", null, this, com
                                .mivorio.dev710560.app830307.AudioService.class);
                        intent.putExtra("com.mivorio.dev710560.app830307.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev710560.app830307.extra.PLAYER_TYPE", 0);
                        if (selectedList != null) {
                            intent.putExtra("com.mivorio.dev710560.app830307.extra.PLAYLIST_ID", selectedList.id);
                        }
                        intent.putExtra("com.mivorio.dev710560.app830307.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio364559_PlaylistManager.getPrefsNamePrefix());
                        if (selectedTitle != null && !selectedTitle.isEmpty()) {
                            intent.putExtra("com.mivorio.dev710560.app830307.extra.TITLE", selectedTitle);
                        }
                        // Ensure it can load the playlist
                        Intent loadIntent = Audio364559_PlaylistManager.createLoadIntent(this, "Audio364559_playlist.json");
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                        intent.putExtra("com.mivorio.dev710560.app830307.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                        // The download is started with this pending intent so playback begins once
                        // the file is complete; without a bound cache service the same request
                        // goes as an intent with AUTOPLAY true.
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (pendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(track.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev710560.app830307.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), com.mivorio.dev710560
                                        .app830307.AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev710560.app830307.extra.FROM_URI",
                                        track.uri);
                                downloadIntent.putExtra("com.mivorio.dev710560.app830307.extra.AUTOPLAY",
                                        true);
                                downloadIntent.putExtra("com.mivorio.dev710560.app830307.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
                return true;
            case DOWNLOAD_MENU:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null &&
                            track.isDownloadable() &&
                            !track.type.isLiveStream()) {
                        // Plain download: the bound service is called directly, otherwise the same
                        // request goes as an intent with AUTOPLAY false.
                        if (cacheService != null) {
                            cacheService.download(track.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev710560.app830307.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), com
                                    .mivorio.dev710560.app830307.AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev710560.app830307.extra.FROM_URI"
                                    , track.uri);
                            downloadIntent.putExtra("com.mivorio.dev710560.app830307.extra.AUTOPLAY"
                                    , false);
                            startService(downloadIntent);
                        }
                    }
                }
                return true;
            case CANCEL_DOWNLOAD_MENU:
                // Cancelling needs the bound cache service; there is no intent route for it here.
                if (playlist != null && cacheService != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        cacheService.cancelDownload(track.uri);
                    }
                }
                return true;
            case DELETE_DOWNLOAD_MENU:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        if (cacheService != null) {
                            cacheService.delete(track.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev710560.app830307.AudioCache.action.DELETE", null,
                                    getApplicationContext(), com
                                    .mivorio.dev710560.app830307.AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev710560.app830307.extra.FROM_URI", track.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                return true;
            default:
                break;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Runs the sound setting at once when storage write permission is held; otherwise requests it,
     * showing a rationale dialog first when the system says one is due. The sound code doubles as
     * the permission request code that onRequestPermissionsResult receives back.
     */
    private void setTrackAsSoundWithPermission(int ringtoneType, int trackIndex) {
        // Parked before any dialog so the dialog callbacks and the later permission result can
        // find them.
        pendingPermissionType = ringtoneType;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain to the user why we need to write the permission.
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dlg, int which) {
                                // OK requests the permission with the parked code; Cancel or any
                                // other button drops the pending request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio364559.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,},
                                                pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dlg) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,},
                        ringtoneType);
            }
        } else {
            // We already have permission so can proceed
            switch (ringtoneType) {
                // Request codes 1 to 3 map to the ringtone, notification and alarm types;
                // afterwards the pending request is cleared because it has been carried out.
                case RINGTONE_REQUEST_CODE:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_REQUEST_CODE:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_REQUEST_CODE:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Parks the request, then on OK opens the system write-settings screen for this package;
     * onActivityResult resumes with WRITE_SETTINGS_REQUEST_CODE. Cancel or dismissal drops the
     * request.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
        pendingPermissionType = ringtoneType;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                // A package: uri makes the settings screen open on this app's own
                                // entry.
                                intent.setData(Uri.parse("package:com.mivorio.dev710560.app830307"));
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dlg) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Inflates the options menu, then pins or removes share and keeps or removes refresh. A
     * spinner request recorded before the menu existed starts here, now that refreshMenuItem is
     * known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible) {
            // Need a special icon for this one
            MenuItem id = menu.findItem(R.id.share);
            if (id != null) {
                id.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (id != null) {
                    id.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    id.setIcon(R.drawable.ic_share_black_24dp);
                }
            }

        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshAvailable) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Creates the PlaylistAdapter on first use or hands the existing one the current playlist,
     * restores the saved scroll row, and then serves a pending autoplay request when the service
     * is bound.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new com.mivorio.dev710560.app830307.PlaylistAdapter(
                    this,
                    this, this, playlist, R.layout.audio_list_row_audio364559
            );
            recyclerView.setAdapter(adapter);
        } else {
            com.mivorio.dev710560.app830307.PlaylistAdapter playlistAdapter = (com.mivorio.dev710560.app830307.PlaylistAdapter) adapter;
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        // Finally restore the saved list position (if any)
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // listIndex is written by saveListState on each pause; 0 scrolls to the top when
            // nothing was saved.
            int pos = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }

        if (playlist != null && audioService != null) {
            // Autoplay starts only when the service is stopped, or paused on another playlist, so
            // playback the user started is not interrupted. Example: service paused on this same
            // list with autoPlayTrack 2: both tests fail, nothing plays, and the request is still
            // cleared.
            if (autoPlayTrack >= 0) {
                boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist)) {
                    // Go ahead and play it
                    playTrack(autoPlayTrack);
                }
                // Cleared whether or not a track started, so the request fires at most once.
                autoPlayTrack = -1;
                playFirstOnLoad = false;
            } else if (playFirstOnLoad) {
                boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist)) {
                    playTrack(0);
                }
                playFirstOnLoad = false;
            }
        }
    }

    /**
     * Lower-cases "Audio" and appends a suffix, giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * One named preferences file holds the REPEAT_MODE and PLAYLIST_MODE keys read and written by
     * the mode getters and setters.
     */
    private SharedPreferences getAppPrefs() {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app830307.AudioActivity",
                MODE_PRIVATE);
        return prefs;
    }

    /**
     * Reads REPEAT_MODE with OFF as the default; a stored name that is not a RepeatMode constant
     * makes valueOf throw. The chain through the playlist, the service and OFF runs only when no
     * preferences object comes back.
     */
    private com.mivorio.dev710560.app830307.Playlist.RepeatMode getRepeatMode() {
        com.mivorio.dev710560.app830307.Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            String stateName = prefs.getString("REPEAT_MODE", com
                    .mivorio.dev710560.app830307.Playlist.RepeatMode.OFF.name());
            mode = com.mivorio.dev710560.app830307.Playlist.RepeatMode.valueOf(stateName);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = com.mivorio.dev710560.app830307.Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Applies the mode to the service and the shown playlist, updates the indicator, persists it
     * with commit, which writes synchronously, and shows msg when non-empty. Menu callers pass
     * null to skip the toast.
     */
    private void setRepeatMode(com.mivorio.dev710560.app830307.Playlist.RepeatMode mode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * One Toast is reused, so rapid mode changes replace the message instead of queueing several.
     * Null or empty text is ignored.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * OFF and unrecognised modes use the plain repeat icon in the inactive tint; ALL_TRACKS uses
     * the same icon in the accent tint, and ONE_TRACK the repeat-one icon in the accent tint.
     */
    private void updateRepeatIndicator(com.mivorio.dev710560.app830307.Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.themeAttrColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Reads PLAYLIST_MODE with SEQUENTIAL as the default; the chain through playlist, service and
     * SEQUENTIAL runs only when no preferences object comes back.
     */
    private com.mivorio.dev710560.app830307.Playlist.ShuffleMode getShuffleMode() {
        com.mivorio.dev710560.app830307.Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", com
                    .mivorio.dev710560.app830307.Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = com.mivorio.dev710560.app830307.Playlist.ShuffleMode.valueOf(modeName);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = com.mivorio.dev710560.app830307.Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Switching to SHUFFLE reshuffles the shown list and redraws it. The service's list is
     * reshuffled only when its order differs from the shown list, or there is no shown list, so a
     * list shared by both is not shuffled twice. Turning shuffle off only records the mode.
     */
    private void setShuffleMode(com.mivorio.dev710560.app830307.Playlist.ShuffleMode mode, String feedback) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == com.mivorio.dev710560.app830307.Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                if (recyclerView.getAdapter() != null) recyclerView.getAdapter().notifyDataSetChanged();
            }
        }

        com.mivorio.dev710560.app830307.Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            // When the service holds the very object just shuffled, hasSameOrder compares it with
            // itself and the second shuffle is skipped.
            if (mode == com.mivorio.dev710560.app830307.Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? !serviceList.hasSameOrder(playlist) : true)) {
                // Only shuffle again if the playlists are different
                serviceList.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (feedback != null && feedback.length() > 0) {
            showToast(feedback);
        }
    }

    /**
     * SEQUENTIAL and unrecognised modes set the shuffle icon with the inactive tint; SHUFFLE
     * changes only the tint, to the accent color.
     */
    private void updateShuffleIndicator(com.mivorio.dev710560.app830307.Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    //noinspection deprecation
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    //noinspection deprecation
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Marks the track current, then, when the adapter yields an item there and the service is
     * bound, installs this playlist in the service and sends a play action with the index. Without
     * a bound service only the current index moves.
     */
    private void playTrack(int trackNumber) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackNumber);
        }

        // recyclerView is set in onCreate, so it exists whenever a row or menu can call this.
        com.mivorio.dev710560.app830307.PlaylistAdapter adapter = (com.mivorio.dev710560.app830307.PlaylistAdapter) recyclerView.getAdapter();
        AudioItem trackItem = adapter != null ? (AudioItem) adapter.getItem(trackNumber) : null;
        if (trackItem != null && audioService != null) {
            // Ensure audio service has a current playlist
            audioService.setPlaylist(playlist);
            audioService.playlistOffset = 0;
            audioService.setContinuePlayback(false);

            // Initiate playing
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev710560.app830307.extra.TRACK_INDEX", trackNumber);
            startService(playIntent);

            // Re-evaluate the track title view
            trackTitleView = null;

            // Bind to the player if not bound yet
            if (!serviceBound) {
                // Binding with the play intent makes onServiceConnected refresh the UI once
                // connected. When already bound the refresh runs now, and the title view nulled
                // above makes refreshPlaybackUi rewrite the now-playing text.
                bindRequested = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Expands the refresh action view when the menu item exists; otherwise sets refreshSpinning so
     * onCreateOptionsMenu starts it later.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * Collapses the action view if present and always clears the recorded request.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * True only with a bound service whose playlist isSamePlaylist with the shown one. Receivers
     * and controls use it to decide whether the service's state concerns this screen.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean isPlayingCurrentPlaylist = audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
        return isPlayingCurrentPlaylist;
    }

    /**
     * On connect it takes the service from the binder's reference, refreshes the controls,
     * reconciles the two playlists and runs any pending autoplay, finishing with the shuffle and
     * repeat indicators.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Update playbutton states
            refreshPlaybackUi();

            if (audioService != null &&
                    isPlayingCurrentPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Make sure audio service is playing whatever list is loaded
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                // A non-empty service list that is the same playlist replaces the local one, so
                // both share one object and the adapter shows the service's current track. A
                // missing or empty service list receives the local list instead, and a different
                // non-empty list is left alone.
                if (p != null &&
                        p.size() != 0) {
                    // A playlist is available; use it if it is the same list
                    if (playlist.isSamePlaylist(p)) {
                        playlist = p;
                        audioService.playlistOffset = 0;
                        audioService.setContinuePlayback(false);
                        com.mivorio.dev710560.app830307.PlaylistAdapter adapter = (com.mivorio.dev710560.app830307.PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                } else {
                    // The service playlist doesn't seem to be initialized; do it
                    // from the loaded playlist
                    audioService.setPlaylist(playlist);
                    audioService.playlistOffset = 0;
                    audioService.setContinuePlayback(false);
                }

                // Check first-run playback/autoplay
                if (autoPlayTrack >= 0) {
                    // Unlike refreshPlaylistAdapter, this path plays the requested track without
                    // first checking whether the service is busy.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnLoad = false;
                } else if (playFirstOnLoad) {
                    playTrack(0);
                    playFirstOnLoad = false;
                }
            }

            // Get shuffle and repeat state
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connect it keeps the service reference, then calls mergeCache with the shared file and
     * openCache with this screen's own file, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            cacheService.mergeCache("audio_cache.dat");
            cacheService.openCache("Audio364559_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheListener = null;
        }
    };

    /**
     * Shows exactly one of the two buttons: pause only when playing was requested and the service
     * plays this screen's list, play otherwise.
     */
    private void updatePlayPauseButtons(boolean requestedPlaying) {
        boolean isPlaying = requestedPlaying &&
                isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (!isPlaying) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Re-finds the seek bar and brings it, the time labels, the status and the buttons in line
     * with the service. With no bound service or another list playing, everything resets to zero
     * and no-track and the rows are redrawn.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                // Duration and position are read only once the player is prepared; before that the
                // bar stays at 0.
                if (audioService.isPrepared()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);

                    // Set status text if necessary
                    if (trackTitleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        // Reached when the title view must be found again, the status is unset, or
                        // it shows no-track; other status text, such as an error, is kept.
                        String nowPlayingText = audioService.getNowPlayingText();
                        setStatusText(nowPlayingText);
                    }

                    String currentPositionText = "0:00";
                    int curPosition = audioService.getCurrentPosition();
                    // -1 from the service means no position, so both bar and label show 0:00.
                    if (curPosition != -1) {
                        seekBar.setProgress(curPosition);
                        currentPositionText = com.mivorio.dev710560.app830307.TimeFormatter.format(curPosition);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(currentPositionText);

                    String durationText = "0:00";
                    if (duration != -1) {
                        durationText = com.mivorio.dev710560.app830307.TimeFormatter.format(duration);
                    }
                    setTotalTime(durationText);

                    // Only update current position if we're playing
                    if (audioService.isPlaying()) {
                        // The once-per-second updater starts only while playing and reposts itself
                        // while playback continues.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is attached on each refresh. Only user drags seek, and only while
                // the service plays this list; the label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean
                            fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                String timeText = com.mivorio.dev710560.app830307.TimeFormatter.format(progress);
                                setCurrentTime(timeText);
                            }
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Disabled so the user cannot drag a bar that belongs to no playing track.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setStatusText(getString(R.string.no_track));
                stopTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Stops the blinking and leaves the time visible; nothing happens until the time view has been
     * found by setCurrentTime.
     */
    private void stopTimeBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each tick flips the current-time view between visible and invisible; blinkVisible records
     * which comes next.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service every 1000 ms, updating bar and label, and stops rescheduling once the
     * service is no longer playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    String displayText;
                    int curPosition = audioService.getCurrentPosition();
                    if (curPosition != -1) {
                        seekBar.setProgress(curPosition);
                        displayText = com.mivorio.dev710560.app830307.TimeFormatter.format(curPosition);
                    } else {
                        seekBar.setProgress(curPosition);
                        displayText = "0:00";
                    }
                    setCurrentTime(displayText);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Looks the view up on first use and caches it; a missing view makes the call do nothing.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, plus the playback
     * state and current track when there is a playlist. refreshPlaylistAdapter reads listIndex
     * back.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == -1) {
                // Use first one
                pos = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Publishes the current playlist through the manager's static slot, then starts its SAVE
     * action for the JSON file; completion arrives as PLAYLIST_SAVED.
     */
    private void savePlaylistToFile() {
        // Save the current playlist to file so it loads faster next time
        Intent expandIntent = new Intent("com.mivorio.dev710560.app830307.Audio364559.PlaylistManager.action.SAVE", null, this,
                Audio364559_PlaylistManager.class);
        expandIntent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.FILENAME", "Audio364559_playlist.json");
        Audio364559_PlaylistManager.setCurrentPlaylist(playlist);
        startService(expandIntent);
    }

    /**
     * Back from the write-settings screen: with access now granted and a request parked, it moves
     * on to the storage permission step; without access the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case WRITE_SETTINGS_REQUEST_CODE:
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                        setTrackAsSoundWithPermission(pendingPermissionType, pendingTrackIndex);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // An expandable list is refreshed on return: re-expanded if it was last expanded, or
        // reloaded if last saved.
        if (playlistExpandable) {
            AdManager.onActivityRestart();

            final PlaylistStatus status = Audio364559_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                // 86400000 ms is 24 hours, the maximum file age passed to the manager.
                requestPlaylistLoad(86400000L);
            }
        }
    }

    /**
     * Asks the manager to load the JSON file, passing maxAgeMillis as the allowed age. The answer
     * arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which starts an expansion.
     */
    private void requestPlaylistLoad(final long maxAgeMillis) {
        // Kick off the playlist loading action
        Intent intent = new Intent("com.mivorio.dev710560.app830307.Audio364559.PlaylistManager.action.LOAD",
                null,
                this,
                Audio364559_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.FILENAME", "Audio364559_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * Stores the text in statusText and shows it in the title view, finding that view on first
     * use.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void setTintColor(ImageView imageView, int color) {
        imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Wires the controls and the list, restores dialog and status state from the bundle, then
     * obtains a playlist: through the manager when expandable, built inline when not, or left to a
     * load already running.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio364559_activity_title);

        // Inflate playback controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The controls layout is inflated into the stub; if inflation yields nothing the stub is
        // hidden.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID, the inflated layout keeps its own root id.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each control is wired to this activity's onClick, skipping any view the layout lacks.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // Later code uses recyclerView without null checks, so the layout must contain this view.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean gettingTrackInfo;
        // A pending info item in the bundle means a fetch was interrupted by recreation, which
        // affects the load age chosen below.
        if (bundle != null) {
            gettingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = bundle.getString("LastBad7Html");

            pendingTrackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);

            // Restored before any playlist work so the title shows the last status straight away.
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            // Spinner, refresh and expandable flags come back so the menu and reload logic pick up
            // where they stopped.
            refreshSpinning = bundle.getBoolean("StartProgressWhenActionReady");
            refreshAvailable = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the launching intent asks for no autoplay.
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY, -1);
            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }
        playFirstOnLoad = false;

        // When the manager is idle, expandability is decided from the track types and files; an
        // expandable list is requested from the manager.
        if (!Audio364559_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio364559_track_types,
                    R.array.Audio364559_track_files);
            if (playlistExpandable) {
                refreshAvailable = true;

                // A showing or pending info dialog passes 0 as the max age instead of 86400000.
                requestPlaylistLoad(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            } else {
                // A non-expandable list is built synchronously from the four resource arrays and
                // shown at once, with no manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio364559/playlist_830307_710560_364559";
                expander = expander.fromResources(this,
                        R.array.Audio364559_track_files,
                        R.array.Audio364559_track_titles,
                        R.array.Audio364559_track_descriptions,
                        R.array.Audio364559_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();

                playlist = expander.build();
                refreshPlaylistAdapter();
            }
        } else {
            // A load is already running. On a fresh start expandability is computed here; after
            // recreation the bundle has restored it. The spinner runs while the manager is
            // expanding.
            if (bundle == null) {
                refreshAvailable = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio364559_track_types,
                        R.array.Audio364559_track_files);
            }

            if (Audio364559_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Ensure the volume controls adjust the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);

        // Remember the current display rotation
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        // Read only when the window manager returns a display.
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Ensure the initial colors are correct for this theme
        applyThemeColors(-1);
    }

    /**
     * Inflates the main layout that onCreate then searches for its views.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent classes come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
        return classNames;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static helper with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio364559_activity_title);
    }

    /**
     * Loads the content ad again into the same layout used in onCreate.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Saves the info texts and flags, the pending info item, the spinner and refresh flags and the
     * status text under the keys onCreate reads.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken from the live view only while the dialog shows; otherwise the
        // key is left out and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            // Save the dialog's scroll position
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Spinner, refresh and expandable flags are saved so the menu is rebuilt the same way
        // after recreation.
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", refreshAvailable);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Codes 1 to 3 come from setTrackAsSoundWithPermission; a grant runs the parked track through
     * setTrackAsSound with the matching type, and other codes go to the superclass. The parked
     * request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        switch (requestCode) {
            case RINGTONE_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared after granted, denied and unknown results alike.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * OK and Cancel share one click listener, told apart by its which argument; the cancel
     * listener covers dismissal by back or outside taps.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog
                .Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * Builds dialogs by id. The info dialog keeps its inflated view in trackInfoView for
     * onPrepareDialog, and both its OK and cancel clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case TRACK_INFO_DIALOG: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog
                        .Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                return dialog;
            }
            // The progress dialog is indeterminate; its cancel stops a running metadata task.
            case PROGRESS_DIALOG: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Stop the task in a timely manner
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;

                            // Clearing the pending item too means a later saved state does not
                            // record the request as running.
                            pendingTrackInfoItem = null;

                            removeDialog(PROGRESS_DIALOG);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Runs before each showDialog. For the info dialog it fills every section and hides the empty
     * ones; for the progress dialog it starts the metadata task suited to the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG:
                // Nothing is filled unless the dialog was opened through showTrackInfo and the
                // view exists.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty title shows a placeholder string rather than a blank line.
                        if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
                            String missingTitle = getString(R.string.track_has_no_title);
                            textView.setText(missingTitle);
                        } else {
                            textView.setText(trackInfoTitle);
                        }
                    }

                    // Each optional section has a heading, a line and a text view, shown or hidden
                    // together based on whether its text is empty.
                    View separator = trackInfoView.findViewById(R.id.artist_heading);
                    View lineSeparator = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }
                        if (lineSeparator != null) {
                            lineSeparator.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }
                        if (lineSeparator != null) {
                            lineSeparator.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    separator = trackInfoView.findViewById(R.id.album_heading);
                    lineSeparator = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }
                        if (lineSeparator != null) {
                            lineSeparator.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }
                        if (lineSeparator != null) {
                            lineSeparator.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    separator = trackInfoView.findViewById(R.id.year_heading);
                    lineSeparator = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() == 0) {
                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }
                        if (lineSeparator != null) {
                            lineSeparator.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }
                        if (lineSeparator != null) {
                            lineSeparator.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    separator = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineSeparator = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }
                        if (lineSeparator != null) {
                            lineSeparator.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }
                        if (lineSeparator != null) {
                            lineSeparator.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    separator = trackInfoView.findViewById(R.id.description_heading);
                    lineSeparator = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }
                        if (lineSeparator != null) {
                            lineSeparator.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }
                        if (lineSeparator != null) {
                            lineSeparator.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The saved scroll offset is applied only when a description is shown,
                            // since the other sections carry short texts.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the new text has been laid out.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
                break;
            case PROGRESS_DIALOG:
                // Three routes: live streams query stream metadata unless their uri failed last
                // time, assets are read from the package under the playlist folder, and any other
                // uri goes to RemoteMetadataTask. Every route ends in showTrackInfo or an error
                // toast.
                AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Query the stream for its metadata unless it failed before
                        boolean fetchMetadata = (isNewBadHtml(item.uri));

                        // A new uri starts a stream query; the task is kept in metadataTask so it
                        // can be cancelled.
                        if (fetchMetadata) {
                            pendingTrackInfoItem = item;

                            final AudioItem finalTrackItem = item;
                            TrackInfoTask.Listener callback =
                                    new TrackInfoTask.Listener() {
                                        @Override
                                        public void onTrackInfo(final TrackMetadata metadata) {
                                            // A null result records the uri, so the next request
                                            // for this stream skips the query and shows the plain
                                            // info.
                                            if (metadata == null) {
                                                lastBadHtml = finalTrackItem.uri;
                                            }
                                            showTrackInfo(finalTrackItem, metadata);
                                        }
                                    };
                            MetadataFetchTask fetchTask = new MetadataFetchTask(callback);
                            metadataTask = fetchTask;
                            fetchTask.execute(new String[]{item.uri});
                        } else {
                            // A stream that failed before is shown at once with empty metadata.
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    } else {
                        // Record pending item before task starts running
                        pendingTrackInfoItem = item;

                        final AudioItem finalTrackItem1 = item;
                        TrackInfoTask.Listener callback = new
                                TrackInfoTask.Listener() {
                                    @Override
                                    public void onTrackInfo(final TrackMetadata metadata) {
                                        showTrackInfo(finalTrackItem1, metadata);
                                    }
                                };

                        // Start the task
                        if (item.isAsset()) {
                            // Local asset
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            // Kept before opening the asset so a cancel during the open still
                            // finds the task.
                            metadataTask = assetTask;
                            try {
                                String assetName = item.uri;
                                String playlistFolder = playlist != null ? playlist.folder : null;
                                // Example: folder "music" and asset "a.mp3" give "music/a.mp3"; a
                                // null or empty folder uses the asset name alone.
                                String pathName = (playlistFolder == null || "".equals
                                        (playlistFolder)) ?
                                        assetName :
                                        playlistFolder + "/" +
                                                assetName;
                                // openFd throws IOException when the asset cannot be opened; the
                                // catch clears the request and closes the progress dialog with an
                                // error toast.
                                AssetFileDescriptor fd = getAssets().openFd(pathName);
                                assetTask.execute(new AssetFileDescriptor[]{fd});
                            } catch (IOException e) {
                                e.printStackTrace();

                                // Reset pending also
                                metadataTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(Audio364559.this, R.string
                                                            .error_could_not_get_selected_item,
                                                    Toast
                                                            .LENGTH_LONG)
                                                    .show();
                                            removeDialog(PROGRESS_DIALOG);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Remote file
                            RemoteMetadataTask remoteTask = new RemoteMetadataTask(callback);
                            // Remote files are queried by uri through their own task type.
                            metadataTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // Show error
                    if (handler != null) {
                        // With no pending item the dialog closes with an error toast, posted
                        // through the handler.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(Audio364559.this, R.string.error_could_not_get_selected_item, Toast
                                        .LENGTH_LONG).show();
                                removeDialog(PROGRESS_DIALOG);
                            }
                        });
                    }
                }

                break;
            default:
                break;
        }
    }

    /**
     * Cancels an in-flight metadata task so its callback no longer posts dialog work, and drops
     * the service reference; unbinding already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;
        super.onDestroy();
    }

    /**
     * Saves the list position each time the screen leaves the foreground, then clears
     * retainingInstance.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * Checks the submenu entries for the stored shuffle and repeat modes each time the menu is
     * about to show.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                com.mivorio.dev710560.app830307.Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // SEQUENTIAL checks the off entry; any other shuffle mode checks on.
                int resId = shuffleMode == com.mivorio.dev710560.app830307.Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                menuItem = subMenu.findItem(resId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                com.mivorio.dev710560.app830307.Playlist.RepeatMode repeatMode = getRepeatMode();
                // Off is checked unless the stored mode is ALL_TRACKS or ONE_TRACK.
                int resId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                menuItem = subMenu.findItem(resId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Set here and cleared in onPause; the superclass supplies the retained object.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds to AudioService unless already bound or pending, registers the three local receivers
     * (each only when not registered), then syncs the UI. onStop undoes each of these steps.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Reread on every start so a changed preference takes effect.
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            // Ensure service is started
            bindRequested = true;

            // BIND_AUTO_CREATE creates the service if needed; the START action only travels with
            // the bind.
            Intent playIntent = new Intent("com.mivorio.dev710560.app830307.audio.action.START", null, this,
                    AudioService.class);
            playIntent.putExtra("com.mivorio.dev710560.app830307.extra.PLAYER_TYPE", 0);
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app830307.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev710560.app830307.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev710560.app830307.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev710560.app830307.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev710560.app830307.broadcast.ERROR");
            // CATEGORY_DEFAULT is added to each filter alongside its actions.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app830307.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev710560.app830307.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app830307.Audio364559.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev710560.app830307.Audio364559.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev710560.app830307.Audio364559.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev710560.app830307.Audio364559.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev710560.app830307.Audio364559.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Sync the UI
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless a save is running, cancels the cache sync task, unbinds
     * while the service keeps running, and unregisters the receivers, so no broadcast reaches a
     * stopped screen.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Skipped while the manager is already saving.
        if (playlistExpandable &&
                !Audio364559_PlaylistManager.isSaving(this)) {
            // Save the playlist to a file so it can be loaded in a timely manner
            savePlaylistToFile();
        }

        // If there was a cache sync in progress, ensure
        // the task is stopped
        if (cacheSyncTask != null) {
            // cancel(true) may interrupt the worker; onPostExecute does not run for a cancelled
            // task.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Disconnect from service but let it keep running
        if (serviceBound || bindRequested) {
            // Unbinding when only bindRequested is set covers a connection whose callback had not
            // yet arrived.
            Audio364559.this.unbindService(playerConnection);

            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Reset these UI elements so they refresh properly when the activity becomes visible again
        trackTitleView = null;
        seekBar = null;

        // The action view collapses so the spinner does not show on return.
        stopRefreshSpinner();
    }

    /**
     * -1 means no toolbar color and leaves the background alone; the accent is still passed on,
     * and applyThemeColors treats -1 as "take it from the theme".
     */
    @Override
    protected void onToolbarSwatchReady(int color, int accent) {
        if (color != -1) {
            toolbarColor = color;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        // Update primary action color
        applyThemeColors(accent);
    }

    /**
     * With -1 the accent becomes the text color of the toolbar theme, unchanged when no theme is
     * set; otherwise it is the given color. Play, pause, prev, next and the title and time texts
     * get the accent; the shuffle and repeat indicators get the inactive tint.
     */
    private void applyThemeColors(int accentColor) {
        if (accentColor == -1) {
            int toolbarThemeResId = ThemeUtils.themeAttrResId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                this.accentColor = ThemeUtils.textColor(ThemeUtils.themed(this, toolbarThemeResId));
            }
        } else {
            this.accentColor = accentColor;
        }

        // The inactive tint starts equal to the accent and is derived from the toolbar theme when
        // one is set.
        inactiveColor = this.accentColor;

        // Derive the inactive color from the toolbar theme
        int toolbarThemeResId = ThemeUtils.themeAttrResId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            inactiveColor = ThemeUtils.inactiveColor(ThemeUtils.themed(this, toolbarThemeResId), this.accentColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            setTintColor(imageView, this.accentColor);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            setTintColor(imageView, this.accentColor);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            setTintColor(imageView, this.accentColor);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            setTintColor(imageView, this.accentColor);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            setTintColor(imageView, inactiveColor);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            setTintColor(imageView, inactiveColor);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Anything left unhandled goes to the superclass. The shuffle entries apply the mode yet still
     * report unhandled so the superclass also sees them; the repeat entries need a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            // This entry only shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // Do everything needed to save where our list is currently sitting
                saveListState();
                startPlaylistExpand();

                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                // Without a playlist the repeat entries count as unhandled and go to the
                // superclass.
                if (playlist != null) {
                    setRepeatMode(com.mivorio.dev710560.app830307.Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(com.mivorio.dev710560.app830307.Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(com.mivorio.dev710560.app830307.Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.share:
                // With a prepared player the text is "listening to" the now-playing text plus the
                // current item's shareable uri, joined by one space; otherwise it is built from
                // the playlist's current item.
                String shareText1 = "";
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0) {
                        if (!nowPlayingText.equals(getString(R.string.no_track))) {
                            shareText1 = getString(R.string.listening_to, nowPlayingText);
                        }
                    }

                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.hasShareableUri()) {
                        if (shareText1.length() > 0) {
                            shareText1 += " ";
                        }
                        shareText1 += item1.uri;
                    }
                } else {
                    // -1 means the playlist has no current track, so the text stays empty.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem nowPlayingItem = playlist.getCurrentItem();
                        shareText1 = buildNowPlayingText(nowPlayingItem);
                    }
                }
                // An empty result falls back to a generic message naming the app.
                if (shareText1.length() == 0) {
                    shareText1 = getString(R.string.listening_to, AppStrings.appName(this, shareTextMode));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText1);
                startActivity(sendIntent);
                break;
            case R.id.shuffle_mode_off:
                // Reported unhandled after applying the mode, so the superclass also sees the
                // selection.
                setShuffleMode(com.mivorio.dev710560.app830307.Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(com.mivorio.dev710560.app830307.Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            // Stop from the menu acts on whatever the service plays, with no playlist check.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(item) ? true : false;
        }

        return true;
    }

    /**
     * Dispatches the control buttons. Prev and next go to the service when it plays this list and
     * otherwise only move the local current index.
     */
    @Override
    public void onClick(View dummy) {
        if (dummy != null) {
            switch (dummy.getId()) {
                case R.id.play: {
                    // Play installs the shown playlist in the service before each start and plays
                    // its current index.
                    if (audioService != null) {
                        // Must ensure the audio service is sync'd with our playlist
                        Playlist p = playlist;
                        audioService.setPlaylist(p);
                        audioService.playlistOffset = 0;

                        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService
                                .getClass());
                        // A null playlist plays index 0.
                        playIntent.putExtra("com.mivorio.dev710560.app830307.extra.TRACK_INDEX", p != null ? p.getCurrentIndex() : 0);
                        playIntent.putExtra("com.mivorio.dev710560.app830307.extra.PLAYER_TYPE", 0);
                        startService(playIntent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                }
                case R.id.pause: {
                    if (audioService != null) {
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                }
                case R.id.stop: {
                    if (audioService != null) {
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                }
                case R.id.prev: {
                    if (isPlayingCurrentPlaylist()) {
                        Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(prevIntent);
                    } else {
                        if (playlist != null) {
                            // Move the playlist's current track back so the UI draws it that way
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }
                case R.id.next: {
                    if (isPlayingCurrentPlaylist()) {
                        Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(nextIntent);
                    } else {
                        if (playlist != null) {
                            // Move the playlist's current track forward so the UI draws it that way
                            playlist.next(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }
                // Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF, ONE_TRACK,
                // ALL_TRACKS and back to OFF, each change with a toast.
                case R.id.indicator_shuffle:
                    com.mivorio.dev710560.app830307.Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    if (shuffleMode == com.mivorio.dev710560.app830307.Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(com.mivorio.dev710560.app830307.Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(com.mivorio.dev710560.app830307.Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat: {
                    // An unrecognised repeat mode leaves the mode unchanged.
                    com.mivorio.dev710560.app830307.Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(com.mivorio.dev710560.app830307.Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(com.mivorio.dev710560.app830307.Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(com.mivorio.dev710560.app830307.Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Builds "Title (artist, album, year)" from the non-empty fields, adds the URL when it is
     * shareable, and wraps a non-empty result in the "listening to" string. Example: title
     * "Song", artist "A", album "B" gives "Song (A, B)". Without a title, only the URL is used.
     */
    private String buildNowPlayingText(AudioItem item) {
        // Stays empty when the item is null or has neither title nor uri.
        String output = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // More examples: no artist, album "B", year "1999" gives "Song (B, 1999)"; the
                // year alone gives "Song (1999)"; no extra fields leaves "Song" without brackets.
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += (", " + album);
                        }
                        if (hasYear) {
                            title += (", " + year);
                        }
                    } else {
                        if (hasAlbum) {
                            title += album;
                            if (hasYear) {
                                title += (", " + year);
                            }
                        } else {
                            if (hasYear) {
                                title += year;
                            }
                        }
                    }
                    title += ")";
                }

                // The uri is appended after one space; the title is non-empty here, so the space
                // is always added.
                if (item.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }

                output = title;
            } else {
                if (item.uri != null && item.uri
                        .length() > 0) {
                    output = item.uri;
                }
            }
        }

        // Empty output stays empty, so callers can substitute their own fallback text.
        String text = output.length() == 0 ? "" : getString(R.string.listening_to, output);
        return text;
    }
}
