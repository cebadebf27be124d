/*
 * Shows a playlist of audio tracks in a RecyclerView and drives a bound playback service through
 * intents, mirroring its state in a control bar with play and pause buttons, previous and next
 * buttons, a seek bar, elapsed and total time, and shuffle and repeat indicators. onStart binds
 * the playback service and registers local broadcast receivers for the playback service, the
 * playlist manager and the ringtone service, and onStop undoes all of this. The playlist is either
 * built directly from resource arrays or obtained from a playlist manager service that loads,
 * expands and saves it as JSON and reports back by broadcast. Shuffle and repeat choices live in
 * shared preferences, while scroll position and current track go to the activity's own preferences
 * on pause. The context and options menus cover track-info dialogs fed by background metadata
 * tasks, sharing, setting a track as ringtone, notification or alarm sound after permission
 * prompts, and cache download, delete and position reset.
 */
package com.mivorio.dev710560.app830307;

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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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

import java.io.File;
import java.io.IOException;

public class Audio364509 extends MivorioActivity implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, View.OnClickListener {
    /**
     * Set to true when the activity hands out a non-configuration instance, and cleared again in
     * onPause after the playlist state has been saved.
     */
    private boolean configRetained;
    private AudioLoader audioCache;
    /**
     * Holds the running cache reconciliation task so that onStop can cancel it and drop the
     * reference; it is null whenever no task is held.
     */
    private CacheSyncTask cacheSyncTask;

    // Reconciles the cache entries of the playlist with the local files and the service's playback state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * The task reads and writes all of its state through this reference, and doInBackground
         * dereferences it without a null check, so it must be assigned before execute is called.
         */
        Audio364509 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = this.activity.playlist;
            boolean changed = false;
            // Reconciliation needs both a playlist and a connected cache service; otherwise
            // changed stays false and onPostExecute leaves the list alone.
            if (currentPlaylist != null && this.activity.audioCacheService != null) {
                // Both flags are read once before the loop, so every track in one pass is judged
                // against the same two values even if they change during the walk.
                boolean wifiAvailable = NetworkState.isStorageAvailable();
                boolean wifiDownloadEnabled = NetworkState.isDownloadAllowed();
                String currentTrackUri;
                int trackCount;
                int index;
                // With a playback service connected, the loop also pushes the playing, streaming
                // or paused state of the current track into the cache; the else branch only
                // reconciles the downloaded flags.
                if (this.activity.audioService != null) {
                    AudioItem currentItem;
                    // When the service is busy with a different playlist, currentItem becomes
                    // AudioItem.empty() and the play-state block at the end of the loop is skipped
                    // for every track, because it also requires playingThisPlaylist.
                    boolean playingThisPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    if (playingThisPlaylist) {
                        currentItem = this.activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    trackCount = this.activity.playlist.size();
                    index = 0;
                    // isCancelled is checked before each track, so cancel(true) from onStop stops
                    // the walk between two items instead of finishing the whole list.
                    while (index < trackCount && !isCancelled()) {
                        AudioItem item = this.activity.playlist.getItem(index);
                        if (item != null) {
                            currentTrackUri = item.uri;
                            boolean currentTrack = item.isSameAs(currentItem);
                            if (this.activity.audioCacheService.contains(currentTrackUri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(currentTrackUri);
                                // A cache entry flagged as downloaded loses that flag when the
                                // storage flag is false or its file is not found on disk.
                                if (cacheItem.downloaded) {
                                    if (!wifiAvailable || !this.activity.isStoredLocally(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setDownloaded(currentTrackUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (wifiAvailable && this.activity.isStoredLocally(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setDownloaded(currentTrackUri, true);
                                    } else {
                                        this.activity.audioCacheService.setState(currentTrackUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // The state is taken from the cacheItem fetched at the top of this
                                // iteration, before any of the setState calls made above.
                                CacheItem.CacheState state = cacheItem.state;
                                // A queued entry starts downloading only when the download flag
                                // allows it and the item is downloadable and not a live stream;
                                // starting a download does not set changed.
                                if (wifiDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !currentTrack)) {
                                    this.activity.audioCacheService.setState(currentTrackUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // This block runs whether or not the cache already contains the URI,
                            // so the current track's state is written on every pass. A track that
                            // is neither playing nor paused keeps its cached state.
                            if (playingThisPlaylist && currentTrack) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setState(currentTrackUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.audioCacheService.setState(currentTrackUri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setState(currentTrackUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                        index++;
                    }
                } else {
                    // Without a playback service, only the downloaded-flag repair from the branch
                    // above runs, and play states in the cache are left untouched.
                    trackCount = this.activity.playlist.size();
                    index = 0;
                    while (index < trackCount && !isCancelled()) {
                        AudioItem item2 = this.activity.playlist.getItem(index);
                        if (item2 != null) {
                            currentTrackUri = item2.uri;
                            if (this.activity.audioCacheService.contains(currentTrackUri)) {
                                CacheItem cacheItem2 = this.activity.audioCacheService.getItem(currentTrackUri);
                                if (cacheItem2.downloaded) {
                                    if (!wifiAvailable || !this.activity.isStoredLocally(cacheItem2.fileName)) {
                                        this.activity.audioCacheService.setDownloaded(currentTrackUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem2.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (wifiAvailable && this.activity.isStoredLocally(cacheItem2.fileName)) {
                                        this.activity.audioCacheService.setDownloaded(currentTrackUri, true);
                                    } else {
                                        this.activity.audioCacheService.setState(currentTrackUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                        index++;
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService cacheService = this.activity.audioCacheService;
            }
            // The result is boxed, and onPostExecute unboxes it with a cast, so doInBackground
            // must return a Boolean on every path.
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The whole list is redrawn because the task does not record which rows changed.
            // Nothing is redrawn after a cancel, when nothing changed, or when no RecyclerView
            // exists.
            if (!isCancelled() && ((Boolean) result).booleanValue() && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            // Every action is ignored unless the service's playlist is this activity's playlist,
            // so broadcasts about another list never touch these controls.
            if (Audio364509.this.isPlayingThisPlaylist()) {
                String lastState;
                if ("com.mivorio.dev710560.app830307.broadcast.STATE_CHANGED".equals(intentAction)) {
                    lastState = intent.getStringExtra("com.mivorio.dev710560.app830307.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev710560.app830307.extra.PLAYER_TYPE", 0);
                    // The STATE extra must hold the exact name of a PlaybackState constant for
                    // valueOf to resolve it.
                    switch (AudioService.PlaybackState.valueOf(lastState)) {
                        // Preparing shows the pause button, stops any pause blink and resets the
                        // bar and the elapsed label to zero before the new track reports a
                        // position.
                        case Preparing:
                            if (Audio364509.this.audioService != null) {
                                Audio364509.this.setTrackTitle(Audio364509.this.audioService.getNowPlayingText());
                            }
                            Audio364509.this.updatePlayPauseButtons(true);
                            Audio364509.this.hideTimeBlink();
                            if (Audio364509.this.progressBar != null) {
                                Audio364509.this.progressBar.setProgress(0);
                            }
                            Audio364509.this.setCurrentTime("0:00");
                            break;
                        // Stopped blanks the title unless it already shows the no_track text, so
                        // that message stays visible after a stop.
                        case Stopped:
                            Audio364509.this.resetProgress();
                            Audio364509.this.updatePlayPauseButtons(false);
                            Audio364509.this.hideTimeBlink();
                            if (Audio364509.this.statusText != null && !Audio364509.this.statusText.equals(Audio364509.this.getString(R.string.no_track))) {
                                Audio364509.this.setTrackTitle("");
                            }
                            break;
                        // Playing goes through refreshPlayerUi, which reads duration and position
                        // again and schedules progressRunnable to tick once per second.
                        case Playing:
                            Audio364509.this.refreshPlayerUi();
                            Audio364509.this.updatePlayPauseButtons(true);
                            Audio364509.this.hideTimeBlink();
                            break;
                        case Paused:
                            Audio364509.this.updatePlayPauseButtons(false);
                            Audio364509.this.startTimeBlink();
                            break;
                        default:
                            break;
                    }
                    // After any state change the rows are redrawn so that per-row play indicators
                    // follow the service; recyclerView is dereferenced here without a null check.
                    RecyclerView.Adapter adapter = Audio364509.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev710560.app830307.broadcast.POSITION_CHANGED".equals(intentAction)) {
                    if (Audio364509.this.progressBar != null) {
                        // The position extra is in the same units as the bar's maximum, which
                        // refreshPlayerUi sets from getDuration, and the same value feeds the
                        // elapsed label.
                        int value = intent.getIntExtra("com.mivorio.dev710560.app830307.extra.SEEK_POSITION", 0);
                        Audio364509.this.progressBar.setProgress(value);
                        Audio364509.this.setCurrentTime(TimeFormatter.format(value));
                    }
                } else if ("com.mivorio.dev710560.app830307.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                    lastState = intent.getStringExtra("com.mivorio.dev710560.app830307.extra.NOW_PLAYING_TEXT");
                    // A missing or empty text shows the no_track string. If the service is stopped
                    // and the title shows something other than no_track, the title is blanked
                    // instead. Example: stopped with title Song A and incoming Song B gives an
                    // empty title.
                    if (lastState == null || lastState.length() == 0) {
                        lastState = Audio364509.this.getString(R.string.no_track);
                    } else if (!(Audio364509.this.audioService == null || Audio364509.this.audioService.getState() != AudioService.PlaybackState.Stopped || Audio364509.this.statusText == null || Audio364509.this.statusText.equals(Audio364509.this.getString(R.string.no_track)))) {
                        lastState = "";
                    }
                    Audio364509.this.setTrackTitle(lastState);
                } else if (!"com.mivorio.dev710560.app830307.broadcast.TRACK_CHANGED".equals(intentAction) && "com.mivorio.dev710560.app830307.broadcast.ERROR".equals(intentAction)) {
                    lastState = intent.getStringExtra("com.mivorio.dev710560.app830307.extra.ERROR_MESSAGE");
                    if (lastState != null) {
                        Audio364509.this.setTrackTitle(lastState);
                    }
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean serviceUsesPlaylist;
            String intentAction = intent.getAction();
            String stringStatus;
            PlaylistStatus playlistStatus;
            Playlist playlist;
            if ("com.mivorio.dev710560.app830307.Audio364509.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
                // Computed before this.playlist is replaced, so the check runs against the old
                // list. It is true only when the service is connected and has either no playlist
                // or the same playlist as the one shown now.
                serviceUsesPlaylist = !(Audio364509.this.audioService == null || (Audio364509.this.audioService.getPlaylist() != null && !Audio364509.this.audioService.getPlaylist().isSamePlaylist(Audio364509.this.playlist)));
                // The persisted modes are read first and stamped onto the loaded list, so the
                // stored preferences override whatever modes were saved with the file.
                Playlist.RepeatMode repeatMode = Audio364509.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio364509.this.getShuffleMode();
                playlist = Audio364509_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio364509.this.playlist = playlist;
                    Audio364509.this.playlist.repeatMode = repeatMode;
                    Audio364509.this.playlist.shuffleMode = shuffleMode;
                    // expandInto hands the new list to a connected service and carries over its
                    // current selection when both lists are the same playlist.
                    Audio364509.this.expandInto(Audio364509.this.playlist);
                    Audio364509.this.refreshPlaylistView();
                    Audio364509.this.updateModeIndicators();
                    // Only this branch writes the loaded list back through the manager; the
                    // expanded branch below relies on the expand request, which asks for a save
                    // after expanding.
                    Audio364509.this.savePlaylist();
                    if (serviceUsesPlaylist) {
                        Audio364509.this.audioService.setPlaylist(Audio364509.this.playlist);
                        Audio364509.this.audioService.playlistOffset = 0;
                    }
                    Audio364509.this.refreshPlayerUi();
                    // refreshPlayerUi does not start the pause blink, so it is restarted here when
                    // the service sits paused on this playlist.
                    if (Audio364509.this.audioService != null && Audio364509.this.isPlayingThisPlaylist() && Audio364509.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio364509.this.startTimeBlink();
                    }
                }
            } else if ("com.mivorio.dev710560.app830307.Audio364509.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
                // When no saved list could be loaded, the list is rebuilt from resources through
                // the manager's expand action, and the refresh progress is shown.
                Audio364509.this.expandPlaylist();
            } else if ("com.mivorio.dev710560.app830307.Audio364509.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
                serviceUsesPlaylist = !(Audio364509.this.audioService == null || (Audio364509.this.audioService.getPlaylist() != null && !Audio364509.this.audioService.getPlaylist().isSamePlaylist(Audio364509.this.playlist)));
                Playlist.RepeatMode repeatMode2 = Audio364509.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode2 = Audio364509.this.getShuffleMode();
                playlist = Audio364509_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio364509.this.playlist = playlist;
                    Audio364509.this.playlist.repeatMode = repeatMode2;
                    Audio364509.this.playlist.shuffleMode = shuffleMode2;
                    Audio364509.this.expandInto(Audio364509.this.playlist);
                    Audio364509.this.refreshPlaylistView();
                    Audio364509.this.updateModeIndicators();
                    if (serviceUsesPlaylist) {
                        Audio364509.this.audioService.setPlaylist(Audio364509.this.playlist);
                        Audio364509.this.audioService.playlistOffset = 0;
                    }
                }
                // The refresh progress is hidden even when the manager returned no playlist, so
                // the action view does not stay expanded.
                Audio364509.this.hideProgress();
            } else if (!"com.mivorio.dev710560.app830307.Audio364509.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)
                    && "com.mivorio.dev710560.app830307.Audio364509.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
                stringStatus = intent.getStringExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.STATUS");
                if (stringStatus != null) {
                    // The status extra must be the name of a PlaylistStatus constant for valueOf
                    // to resolve it.
                    playlistStatus = PlaylistStatus.valueOf(stringStatus);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio364509.this.hideProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev710560.app830307.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev710560.app830307.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    private static boolean initialized = true;
    /**
     * A single static helper shared by all instances, used only by isParentReachable.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
    /**
     * Holds the swatch colour from onToolbarSwatchReady, which is applied to the background of the
     * music controls.
     */
    private int toolbarColor;
    /**
     * The last text passed to setTrackTitle, kept even when no title view exists. It is saved and
     * restored across recreation and compared with the no_track string to decide whether a new
     * title may overwrite it.
     */
    private String statusText;
    /**
     * Set from the binder on connect and cleared in onDestroy, so every use is guarded by a null
     * check.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * When this is null, cache actions are sent as intents that start the cache service instead of
     * calling it directly.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Inflated once per creation of dialog 2 and filled in onPrepareDialog; the scroll offset
     * saved on rotation is read from its scroll view.
     */
    private View trackInfoView;
    /**
     * These fields are what dialog 2 displays; they are written to the saved state and restored in
     * onCreate, so an open info dialog shows the same data after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched while dialog 3 is open. It is saved as a parcelable,
     * and a restored value makes onCreate load the playlist with a max age of zero.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task, cancelled when the progress dialog is cancelled and in onDestroy;
     * it is cleared on every success or failure path.
     */
    TrackInfoTask pendingTask;
    /**
     * URI of the last live stream whose info came back with empty metadata. hasChanged compares
     * against it, and a match makes the next request skip the fetch and show the dialog at once.
     */
    volatile String lastBadHtml;
    private boolean playlistExpandable;
    /**
     * When true, a service connection or playlist refresh starts track 0; it is cleared once acted
     * on or when a launch-requested track is played instead.
     */
    private boolean refreshPending;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Records a request to show the refresh progress made before the menu item existed;
     * onCreateOptionsMenu replays it once the item is available.
     */
    private boolean progressPending;
    /**
     * Decides whether the refresh menu item is kept or removed when the options menu is built.
     */
    private boolean refreshAvailable;
    boolean trackInfoShowing;
    private Playlist playlist;
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Passed to AppStrings.appName when building the fallback share text; -1 is the value it
     * starts with.
     */
    int fallbackNameRes = -1;
    /**
     * These two hold one ringtone, notification or alarm request while permission prompts are
     * pending; -1 means none, and every outcome of the flow puts both back to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Both tints start at this constant and are recomputed in applyToolbarColors, which runs at
     * the end of onCreate.
     */
    private int normalTint = -536870913;
    private int activeTint = -536870913;
    /**
     * serviceBound becomes true in onServiceConnected; serviceBindRequested marks a bindService
     * call whose connection may still be pending. onStop unbinds when either is set and resets
     * both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * These flags decide which entries onCreateContextMenu adds and which groups
     * onContextItemSelected acts on.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    /**
     * Tracks whether the blink runnable last hid the elapsed label, so the next tick knows which
     * way to flip it.
     */
    private boolean timeHidden = false;
    private final Handler mainHandler = new Handler();
    private int displayRotation = -1;
    /**
     * Read from the AutoPlayTrack launch extra. The first service connection or playlist refresh
     * that sees a value of zero or more plays that track and resets the field to -1.
     */
    private int autoPlayTrackIndex = -1;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder wraps a reference to the service; the result is checked for null below
            // before the playlist is synchronised.
            Audio364509.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Audio364509.this.serviceBound = true;
            // The controls are refreshed before the playlist is synchronised, so they reflect the
            // service's state even when no local playlist exists yet.
            Audio364509.this.refreshPlayerUi();
            if (Audio364509.this.audioService != null && Audio364509.this.isPlayingThisPlaylist() && Audio364509.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Audio364509.this.startTimeBlink();
            }
            if (Audio364509.this.playlist != null && Audio364509.this.audioService != null) {
                Playlist servicePlaylist = Audio364509.this.audioService.getPlaylist();
                // Three cases follow. If the service holds a non-empty copy of the same playlist,
                // that instance is adopted, keeping its index and state, and given to the adapter.
                // If the service has no list or an empty one, ours is handed over. A different
                // non-empty list is left alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio364509.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Audio364509.this.playlist = servicePlaylist;
                        Audio364509.this.audioService.playlistOffset = 0;
                        Audio364509.this.audioService.setContinuePlayback(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio364509.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio364509.this.audioService.setPlaylist(Audio364509.this.playlist);
                    Audio364509.this.audioService.playlistOffset = 0;
                    Audio364509.this.audioService.setContinuePlayback(false);
                }
                // A track requested by the launch intent takes priority over refreshPending, and
                // both are consumed here so a later reconnect does not start playback again.
                if (Audio364509.this.autoPlayTrackIndex >= 0) {
                    Audio364509.this.playTrack(Audio364509.this.autoPlayTrackIndex);
                    Audio364509.this.autoPlayTrackIndex = -1;
                    Audio364509.this.refreshPending = false;
                } else if (Audio364509.this.refreshPending) {
                    Audio364509.this.playTrack(0);
                    Audio364509.this.refreshPending = false;
                }
            }
            Audio364509.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference, so code that checks
            // it for null still treats the service as present.
            Audio364509.this.serviceBound = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // On connect, mergeCache is called with one file name before openCache is called with
            // the activity-specific one.
            Audio364509.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Audio364509.this.cacheBound = true;
            Audio364509.this.audioCacheService.mergeCache("audio_cache.dat");
            Audio364509.this.audioCacheService.openCache("Audio364509_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio364509.this.cacheBound = false;
            Audio364509.this.audioCache = null;
        }
    };
    // Toggles the elapsed-time label on and off while playback is paused.
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // INVISIBLE keeps the label's space, so the controls row does not shift while it blinks.
            if (Audio364509.this.currentTimeView != null) {
                // Each tick flips the label between visible and invisible and records the new
                // state in timeHidden.
                if (Audio364509.this.timeHidden) {
                    Audio364509.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio364509.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio364509.this.timeHidden = !Audio364509.this.timeHidden;
            }
        }
    });
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            // Updates the bar and the elapsed label from the service. A position of -1 is written
            // to the bar unchanged while the label shows 0:00.
            if (Audio364509.this.audioService != null && Audio364509.this.progressBar != null) {
                int position = Audio364509.this.audioService.getCurrentPosition();
                if (position != -1) {
                    Audio364509.this.progressBar.setProgress(position);
                    Audio364509.this.setCurrentTime(TimeFormatter.format(position));
                } else {
                    Audio364509.this.progressBar.setProgress(position);
                    Audio364509.this.setCurrentTime("0:00");
                }
                // The runnable reschedules itself every 1000 ms only while the service reports
                // playing, so ticking ends on its own after a pause or stop.
                if (Audio364509.this.audioService.isPlaying()) {
                    Audio364509.this.progressBar.postDelayed(Audio364509.this.progressRunnable, 1000L);
                }
            }
        }
    };

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    private static String getAnalyticsEventName() {
        // Returns the fixed text audio_event.
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds text such as "Song (Artist, Album, 1999) uri". Absent parts are skipped. Example:
     * with no album, "Song (A, 1999)". With no title, the URI alone is used. A non-empty result is
     * wrapped in listening_to.
     */
    private String describeItem(AudioItem item) {
        String itemTitle = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                // A part counts as present only when it is non-null and non-empty, so an empty
                // string behaves exactly like a missing value.
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                // hasShareableUri decides whether the URI is appended after one space; it is never
                // added to an item that has no title, which uses the bare URI instead.
                if (item.hasShareableUri()) {
                    itemTitle = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    itemTitle = title;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                itemTitle = item.uri;
            }
        }
        return itemTitle.length() == 0 ? "" : getString(R.string.listening_to, new Object[]{itemTitle});
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio364509_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Scroll row, playback state and current index are saved on every pause, so
        // refreshPlaylistView can restore the scroll position the next time the list is shown.
        savePlaylistState();
        this.configRetained = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Binds once: serviceBindRequested blocks a second bindService while the first connection is
     * pending. Each receiver is registered only while its field is
     * null, and onStop unregisters it and sets it back to null.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The player type is re-read from preferences each time the activity becomes visible.
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!(this.serviceBound || this.serviceBindRequested)) {
            this.serviceBindRequested = true;
            // BIND_AUTO_CREATE creates the service when it is not running. The bind intent carries
            // the START action and a player-type extra of 0.
            Intent intent = new Intent("com.mivorio.dev710560.app830307.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev710560.app830307.extra.PLAYER_TYPE", 0);
            bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev710560.app830307.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev710560.app830307.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev710560.app830307.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev710560.app830307.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev710560.app830307.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev710560.app830307.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev710560.app830307.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev710560.app830307.Audio364509.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev710560.app830307.Audio364509.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev710560.app830307.Audio364509.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev710560.app830307.Audio364509.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev710560.app830307.Audio364509.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }
        // Runs before the connection callback can arrive, so the controls first show the idle
        // state until onServiceConnected refreshes them again.
        refreshPlayerUi();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is stored only when non-null, so onCreate reads back null and treats no
        // fetch as pending.
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.trackInfoShowing);
        // The scroll offset is taken from the live view only while the info dialog is showing;
        // otherwise no offset is stored and onCreate falls back to 0.
        if (this.trackInfoShowing && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
        outState.putBoolean("NeedRefreshAction", this.refreshAvailable);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The list is saved only when it came from the manager and the manager reports that it is
        // not busy.
        if (this.playlistExpandable && !Audio364509_PlaylistManager.isBusy(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            // cancel(true) lets the reconciliation loop end at its next isCancelled check.
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unbinding also covers a bind that is still pending, and both flags are reset so the next
        // onStart binds afresh.
        if (this.serviceBound || this.serviceBindRequested) {
            unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Dropping these views makes the setters and refreshPlayerUi look them up again on the
        // next use.
        this.titleView = null;
        this.progressBar = null;
        hideProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                // SEQUENTIAL checks the shuffle-off item; every other mode checks the shuffle-on
                // item.
                MenuItem item = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? submenu.findItem(R.id.shuffle_mode_off) : submenu.findItem(R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF, and any mode not listed, checks the repeat-off item.
                int menuId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                menuItem = submenu.findItem(menuId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When sharing is hidden, the share item is removed from the inflated menu instead of only
        // being made invisible.
        if (this.shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when refreshAvailable is true. A progress request made
        // before the menu existed is replayed here through showRefreshAction.
        if (this.refreshAvailable) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {
                showRefreshAction();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean optionEnabled = false;
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;
        switch (item.getItemId()) {
            // This item only shows a toast and does not scroll the list.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                optionEnabled = true;
                break;
            case R.id.refresh:
                // The scroll state is saved before the list is rebuilt, so refreshPlaylistView can
                // restore the same row once the expanded list arrives.
                savePlaylistState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                optionEnabled = true;
                break;
            case R.id.repeat_mode_all:
                // Without a playlist the repeat items leave optionEnabled false, so the item falls
                // through to the superclass.
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    optionEnabled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    optionEnabled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    optionEnabled = true;
                }
                break;
            case R.id.share:
                // The share text is chosen in order. First, a prepared service gives the
                // now-playing text, unless empty or no_track, plus a shareable URI. Then the
                // playlist's current item through describeItem. Last, the app name. Example:
                // playing Song with shareable URI u gives listening_to(Song) followed by a space
                // and u.
                String shareText = "";
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String trackTitle = this.audioService.getNowPlayingText();
                    if (!(trackTitle == null || trackTitle.length() <= 0 || trackTitle.equals(getString(R.string.no_track)))) {
                        shareText = getString(R.string.listening_to, new Object[]{trackTitle});
                    }
                    AudioItem currentTrack = this.audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.hasShareableUri()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentTrack.uri;
                    }
                } else if (!(this.playlist == null || this.playlist.getCurrentIndex() == -1)) {
                    shareText = describeItem(this.playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, new Object[]{AppStrings.appName(this, this.fallbackNameRes)});
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                optionEnabled = true;
                break;
            // The shuffle items leave optionEnabled false, so the superclass also receives the
            // item and its result is returned.
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.stop:
                // Stop is sent to the service as a start intent with its stop action; without a
                // service nothing is sent, yet the item still counts as handled.
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                optionEnabled = true;
                break;
            default:
                break;
        }
        if (optionEnabled || super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Both OK and cancel clear trackInfoShowing, so a later save or recreation
                        // does not reopen the dialog.
                        Audio364509.this.trackInfoShowing = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio364509.this.trackInfoShowing = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch, clears the pending state and removes the
                        // dialog, so the next showDialog(3) builds a fresh one and onPrepareDialog
                        // starts a new fetch.
                        if (Audio364509.this.pendingTask != null) {
                            Audio364509.this.pendingTask.cancel(true);
                            Audio364509.this.pendingTask = null;
                            Audio364509.this.pendingItem = null;
                            Audio364509.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * For id 2, each optional field's heading, divider and text are shown or hidden together;
     * hidden fields are GONE and take no space. For id 3, this is where the metadata fetch starts.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // The view is filled only while trackInfoShowing is set and the view exists; otherwise
            // it keeps its earlier texts.
            if (this.trackInfoShowing && this.trackInfoView != null) {
                TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // A missing or empty title shows the track_has_no_title string instead of
                    // leaving the field blank.
                    textView.setText((this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) ? getString(R.string.track_has_no_title) : this.trackInfoTitle);
                }
                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog's layout pass,
                        // restoring trackInfoScrollY; it happens only when a description is shown.
                        final ScrollView scroll = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            scroll.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scroll.scrollTo(0, Audio364509.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = this.pendingItem;
            if (item != null) {
                // For live streams a fetch starts only when the URI differs from lastBadHtml;
                // otherwise the dialog opens at once with empty metadata.
                if (item.type.isLiveStream()) {
                    if (hasChanged(item.uri)) {
                        this.pendingItem = item;
                        OnTrackInfoReadyListener listener = new OnTrackInfoReadyListener() {
                            @Override
                            public final void onTrackInfoReady(AudioItem item, TrackMetadata metadata) {
                                Audio364509.this.showTrackInfo(item, metadata);
                            }

                            @Override
                            public final void onTrackInfoFailed(AudioItem item) {
                                Audio364509.this.pendingItem = null;
                                Audio364509.this.pendingTask = null;
                                if (Audio364509.this.mainHandler != null) {
                                    Audio364509.this.mainHandler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            Audio364509.this.removeDialog(3);
                                            Toast.makeText(Audio364509.this, R.string.error_could_not_get_metadata, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        };
                        MetadataFetchTask metadataTask = new MetadataFetchTask(listener);
                        this.pendingTask = metadataTask;
                        metadataTask.item = item;
                        // The metadata task receives the stream URI as its only argument, and its
                        // item field lets the callbacks name the track.
                        metadataTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackMetadata.empty());
                    return;
                }
                this.pendingItem = item;
                OnTrackInfoReadyListener listener2 = new OnTrackInfoReadyListener() {
                    @Override
                    public final void onTrackInfoReady(AudioItem item, TrackMetadata metadata) {
                        Audio364509.this.showTrackInfo(item, metadata);
                    }

                    @Override
                    public final void onTrackInfoFailed(AudioItem item) {
                        Audio364509.this.pendingItem = null;
                        Audio364509.this.pendingTask = null;
                        if (Audio364509.this.mainHandler != null) {
                            Audio364509.this.mainHandler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio364509.this.removeDialog(3);
                                    Toast.makeText(Audio364509.this, R.string.error_could_not_get_metadata, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                };
                // Assets are opened from the playlist folder. Example: folder music and URI a.mp3
                // open music/a.mp3, while a null or empty folder opens a.mp3 directly.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener2);
                    this.pendingTask = assetTask;
                    assetTask.item = item;
                    try {
                        String path;
                        String assetPath = item.uri;
                        String assetFolder = this.playlist != null ? this.playlist.folder : null;
                        if (assetFolder == null || "".equals(assetFolder)) {
                            path = assetPath;
                        } else {
                            path = assetFolder + "/" + assetPath;
                        }
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.pendingTask = null;
                        this.pendingItem = null;
                        if (this.mainHandler != null) {
                            this.mainHandler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio364509.this.removeDialog(3);
                                    Toast.makeText(Audio364509.this, R.string.error_could_not_get_metadata, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                        return;
                    }
                }
                // Items that are neither live streams nor assets are handed to the remote task
                // with their URI.
                RemoteMetadataTask remoteTask = new RemoteMetadataTask(listener2);
                this.pendingTask = remoteTask;
                remoteTask.item = item;
                remoteTask.execute(new String[]{item.uri});
                return;
            }
            // Reached when no item is pending, for example after a restore with no saved item; the
            // progress dialog is removed and an error is shown.
            if (this.mainHandler != null) {
                this.mainHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio364509.this.removeDialog(3);
                        Toast.makeText(Audio364509.this, R.string.error_could_not_get_metadata, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Cancelling here keeps a running fetch from calling back into a destroyed activity's
        // dialogs.
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only manager-backed lists react. Status EXPANDED triggers a new expand, SAVED triggers a
        // load with the same max age onCreate uses, and any other status does nothing.
        if (this.playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus playlistStatus = Audio364509_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // Request codes 1, 2 and 3 map to types 1, 2 and 4, the same mapping as
                // requestStorageAndSave. An empty result array, as from an interrupted request,
                // sets nothing.
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsRingtone(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsRingtone(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsRingtone(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every code, including denials and codes handed to
        // the superclass.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the write-settings screen opened by requestWriteSettingsPermission. On return
        // the storage step runs only if settings are now writable and a request is pending;
        // otherwise the pending values are dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (!(this.pendingRequestCode == -1 || this.pendingTrackIndex == -1)) {
                    requestStorageAndSave(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The broadcast manager must exist before onStart, which registers all receivers through
        // it.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio364509_activity_title);
        // With setInflatedId(View.NO_ID), the inflated layout keeps its own id.
        ViewStub splitView = (ViewStub) findViewById(R.id.music_controls);
        if (splitView != null) {
            splitView.setLayoutResource(R.layout.music_controls);
            splitView.setInflatedId(View.NO_ID);
            View inflated = splitView.inflate();
            if (inflated == null) {
                splitView.setVisibility(View.GONE);
            }
        }
        // The buttons are cached here, and updatePlayPauseButtons looks them up again only when a
        // field is still null.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleMode = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleMode != null) {
            shuffleMode.setOnClickListener(this);
        }
        ImageButton repeatMode = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatMode != null) {
            repeatMode.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        boolean trackInfoActive;
        if (savedInstanceState != null) {
            trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.trackInfoShowing = trackInfoActive;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pending item counts as an active info request, which makes the playlist
            // load below use a max age of zero.
            if (this.pendingItem != null) {
                trackInfoActive = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                // The restored title is written back into the view through setTrackTitle, which
                // also stores it in statusText again.
                setTrackTitle(this.statusText);
            }
            this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoActive = false;
        }
        Intent launchIntent = getIntent();
        if (launchIntent != null) {
            this.autoPlayTrackIndex = launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }
        this.refreshPending = false;
        // When the manager is not already loading, an expandable list is loaded from its JSON
        // file, and a plain list is built synchronously from the resource arrays. While a load
        // runs, the flags come from saved state, or are recomputed on a fresh start.
        if (!Audio364509_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio364509_track_types, R.array.Audio364509_track_files);
            if (this.playlistExpandable) {
                this.refreshAvailable = true;
                // Example: with no info dialog showing or pending, the load gets the large max
                // age; with one showing or pending it gets 0.
                long maxWaitMs = (!this.trackInfoShowing && !trackInfoActive) ? 86400000L : 0L;
                loadPlaylist(maxWaitMs);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio364509/playlist_830307_710560_364509";
                Playlist.PlaylistExpander withTracks = expander.fromResources(this, R.array.Audio364509_track_files, R.array.Audio364509_track_titles, R.array.Audio364509_track_descriptions, R.array.Audio364509_track_types);
                withTracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                withTracks.shuffleMode = getShuffleMode();
                withTracks.repeatMode = getRepeatMode();
                withTracks.ownerClassName = getClass().getName();
                this.playlist = withTracks.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                this.refreshAvailable = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio364509_track_types, R.array.Audio364509_track_files);
            }
            // An expand still in progress gets its refresh progress back, or the request is held
            // in progressPending until the menu exists.
            if (Audio364509_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        setVolumeControlStream(3);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // The rotation is recorded only when a default display is available; otherwise the
            // field keeps -1.
            this.displayRotation = display.getRotation();
        }
        // -1 makes applyToolbarColors take its tints from the toolbar theme instead of a given
        // colour.
        applyToolbarColors(-1);
    }

    private void loadPlaylist(long maxAge) {
        // The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, which
        // PlaylistManagerReceiver handles; maxAge is passed through unchanged.
        Intent i = new Intent("com.mivorio.dev710560.app830307.Audio364509.PlaylistManager.action.LOAD", null, this, Audio364509_PlaylistManager.class);
        i.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.FILENAME", "Audio364509_playlist.json");
        i.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(i);
    }

    /** Ends the pending track-info request, as showTrackInfo does first. */
    void hideTrackInfoLoading() {
        this.pendingTask = null;
        this.pendingItem = null;
    }

    /** Puts the track-info fields into the track-info view. */
    void updateTrackInfoViews() {
        // The texts are passed in the order title, artist, album, year, trackInfoShoutcast value,
        // description.
        setTrackInfoTexts(this.trackInfoView, this.trackInfoTitle, this.trackInfoArtist, this.trackInfoAlbum,
                this.trackInfoYear, this.trackInfoShoutcast, this.trackInfoDescription);
    }

    /** Resets the info dialog's scroll offset, as the show path does before showDialog(2). */
    void prepareTrackInfoDialog() {
        this.trackInfoScrollY = 0;
    }

    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // Pending state is cleared at once, so a cancel arriving after the result finds no task to
        // stop.
        this.pendingTask = null;
        this.pendingItem = null;
        if (this.mainHandler != null) {
            // The posted work runs on the looper of the thread that built the activity, where
            // removing and showing dialogs happens.
            this.mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    String status;
                    Audio364509.this.removeDialog(3);
                    // Only null or the very instance returned by TrackMetadata.empty() counts as
                    // no metadata, because the comparison uses identity, not equality.
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        Audio364509.this.trackInfoTitle = item.title;
                        status = "";
                    } else {
                        String newLine = System.getProperty("line.separator");
                        // A song title is appended after two line separators. Example: item Radio
                        // X with song Tune gives Radio X, a blank line, then Tune.
                        if (metadata.getSongTitle().length() > 0) {
                            Audio364509.this.trackInfoTitle = item.title + newLine + newLine + metadata.getSongTitle();
                        } else {
                            Audio364509.this.trackInfoTitle = item.title;
                        }
                        // The status text lists online or offline, current and unique listeners,
                        // peak listeners, maximum listeners and bitrate, one per line.
                        status = Audio364509.this.getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine + Audio364509.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)}) + newLine + Audio364509.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(metadata.peakListeners)}) + newLine + Audio364509.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(metadata.maxListeners)}) + newLine + Audio364509.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(metadata.bitrate)});
                    }
                    Audio364509.this.trackInfoShoutcast = status;
                    // Artist, album and year are blanked, so onPrepareDialog hides their rows for
                    // this dialog.
                    Audio364509.this.trackInfoArtist = "";
                    Audio364509.this.trackInfoAlbum = "";
                    Audio364509.this.trackInfoYear = "";
                    Audio364509.this.trackInfoDescription = item.description;
                    Audio364509.this.trackInfoScrollY = 0;
                    Audio364509.this.trackInfoShowing = true;
                    Audio364509.this.showDialog(2);
                    // After showing the dialog, a live stream with empty metadata and a new URI is
                    // remembered in lastBadHtml. Example: a first request comes back empty and
                    // stores the URI; a second request then skips the fetch.
                    if ((metadata == null || metadata == TrackMetadata.empty()) && item.type.isLiveStream()
                            && Audio364509.this.hasChanged(item.uri))
                        Audio364509.this.lastBadHtml = item.uri;
                }
            });
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton icon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            int tint;
            // SEQUENTIAL sets the shuffle icon with activeTint; SHUFFLE keeps the current drawable
            // with normalTint; any other mode gets the icon and activeTint and returns early.
            switch (mode) {
                case SEQUENTIAL:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tint = this.activeTint;
                    break;
                case SHUFFLE:
                    tint = this.normalTint;
                    break;
                default:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    icon.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            icon.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            // Choosing SHUFFLE shuffles the local list and redraws it; SEQUENTIAL only changes the
            // mode field here and leaves the order as it is.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
                if (this.recyclerView.getAdapter() != null) this.recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
        Playlist backgroundPlaylist = null;
        if (this.audioService != null) {
            backgroundPlaylist = this.audioService.getPlaylist();
        }
        if (backgroundPlaylist != null) {
            backgroundPlaylist.shuffleMode = mode;
            // A service list whose order already matches ours is not reshuffled, so a list shared
            // with the activity is not shuffled twice.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !backgroundPlaylist.hasSameOrder(this.playlist) : true)) {
                backgroundPlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes synchronously, so getShuffleMode reads the new value right away.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null) {
            int tint;
            // OFF shows the repeat icon with activeTint, ONE_TRACK the repeat-one icon with
            // normalTint, and ALL_TRACKS the repeat icon with normalTint.
            switch (mode) {
                case OFF:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = this.activeTint;
                    break;
                case ONE_TRACK:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tint = this.normalTint;
                    break;
                case ALL_TRACKS:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(ThemeUtils.themeAttrColor(this, R.attr.colorPrimary));
                    tint = this.normalTint;
                    break;
                default:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            icon.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode newMode, String menuText) {
        // The mode is pushed to the service and the local list, then persisted; getRepeatMode
        // reads the preference first, so the stored value is what later reads see.
        if (this.audioService != null) {
            this.audioService.setRepeatMode(newMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = newMode;
        }
        updateRepeatIndicator(newMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        if (menuText != null && menuText.length() > 0) {
            showToast(menuText);
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void expandInto(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            // With a service list present, the new list inherits the service's selection and
            // playback state; with no service list, the new list is handed over as it is.
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                if (!servicePlaylist.isEqualTo((Object) this.playlist)) {
                    // When the service plays a different playlist, the method returns without
                    // replacing it.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept only if it still points at the service's current
                    // item. Otherwise that item is searched for in the new list, first by item and
                    // then by URI. Example: the current item moved from 3 to 5, so indexOf gives
                    // 5.
                    int selection = servicePlaylist.getCurrentIndex();
                    if (selection == -1 || !AudioItem.areSame(servicePlaylist.getItem(selection), this.audioService.getCurrentItem())) {
                        AudioItem selectedItem = this.audioService.getCurrentItem();
                        if (selectedItem != null) {
                            selection = newPlaylist.indexOf(selectedItem);
                            if (selection == -1) {
                                selection = newPlaylist.indexOfUri(selectedItem.uri);
                            }
                        } else {
                            selection = -1;
                        }
                    }
                    // An index that is not valid, such as -1 from a failed search, leaves the new
                    // list's selection unchanged.
                    if (newPlaylist.isValidIndex(selection)) {
                        newPlaylist.setCurrentIndex(selection);
                    }
                }
                newPlaylist.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playlistOffset = 0;
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int rid = view.getId();
            Intent intent;
            if (rid == R.id.play) {
                if (this.audioService != null) {
                    // Play hands this list to the service and starts at the list's current index,
                    // or at 0 when no list exists.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playlistOffset = 0;
                    intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int startIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev710560.app830307.extra.TRACK_INDEX", startIndex);
                    intent.putExtra("com.mivorio.dev710560.app830307.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (rid == R.id.pause) {
                if (this.audioService != null) {
                    intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
            } else if (rid == R.id.stop) {
                if (this.audioService != null) {
                    intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
            } else if (rid == R.id.prev) {
                // When the service plays this list it moves the track. Otherwise only the local
                // index moves and rows are redrawn, without starting playback.
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (rid == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                    if (adapter2 != null) {
                        adapter2.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (rid == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (rid == R.id.indicator_repeat) {
                // Each tap cycles the repeat mode OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
                // announcing the new mode in a toast.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored, so a click reported without a row starts nothing.
        if (position >= 0) {
            playTrack(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    private void playTrack(int index) {
        if (this.playlist != null) {
            // The index is set on the list first, but the item is read from the adapter, and
            // nothing is sent unless both the item and the service exist.
            this.playlist.setCurrentIndex(index);
        }
        AudioItem selectedItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {
            selectedItem = (AudioItem) adapter.getItem(index);
        }
        if (selectedItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playlistOffset = 0;
            this.audioService.setContinuePlayback(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev710560.app830307.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing titleView makes the next title update look the view up again.
            this.titleView = null;
            // A service that exists but is no longer bound is bound again with the same play
            // intent; otherwise the controls are refreshed at once.
            if (this.serviceBound) {
                refreshPlayerUi();
                return;
            }
            this.serviceBindRequested = true;
            bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem selectedItem = this.playlist.getItem(position);
            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);
                // Each entry uses the row position as its item id, which onContextItemSelected
                // reads back as the track index. Groups: 6 track info, 1 ringtone, 2 notification,
                // 3 alarm, 4 share.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs voice telephony, as decided by hasVoiceTelephony.
            if (this.ringtoneAllowed && hasVoiceTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        // An item id of -1 carries no track index and goes straight to the superclass.
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        AudioItem audioItem;
        Intent intent = null;
        switch (item.getGroupId()) {
            case 1:
                if (this.ringtoneAllowed) {
                    // Groups 1 to 3 first need the write-settings permission and then storage
                    // access. Both paths record the request so it can resume after the prompts.
                    if (canWriteSettings()) {
                        requestStorageAndSave(1, trackIndex);
                        return true;
                    }
                    requestWriteSettingsPermission(1, trackIndex);
                    return true;
                }
                break;
            case 2:
                if (this.notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStorageAndSave(2, trackIndex);
                        return true;
                    }
                    requestWriteSettingsPermission(2, trackIndex);
                    return true;
                }
                break;
            case 3:
                if (this.alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStorageAndSave(3, trackIndex);
                        return true;
                    }
                    requestWriteSettingsPermission(3, trackIndex);
                    return true;
                }
                break;
            case 4:
                if (this.shareAllowed) {
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            // An item that yields no description is shared with the app-name text
                            // instead, so the share intent always carries some text.
                            String text = describeItem(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, new Object[]{AppStrings.appName(this, this.fallbackNameRes)});
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            case 6:
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // Setting pendingItem before showDialog(3) matters, because
                        // onPrepareDialog reads it to start the metadata fetch.
                        this.pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator, so it
                        // does not match an earlier pending intent with the same action and
                        // replace its extras.
                        int autoplayIntentId = IdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev710560.app830307.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev710560.app830307.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev710560.app830307.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev710560.app830307.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev710560.app830307.extra.PLAYLIST_MANAGER_PREFIX", Audio364509_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev710560.app830307.extra.TITLE", title);
                        }
                        // The play intent carries a second pending intent that reloads the
                        // playlist file, along with the playlist id, the manager's action prefix
                        // and the title when one exists.
                        Intent prefetchIntent = Audio364509_PlaylistManager.createLoadIntent(this, "Audio364509_playlist.json");
                        playIntent.putExtra("com.mivorio.dev710560.app830307.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), prefetchIntent, 0));
                        PendingIntent pendingPlayIntent = PendingIntent.getService(this, autoplayIntentId, playIntent, 0);
                        if (pendingPlayIntent != null) {
                            // With a connected cache service the download is requested directly;
                            // otherwise the cache service is started with a DOWNLOAD intent
                            // carrying the URI, the autoplay flag and the play intent.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(audioItem.uri, false, true, pendingPlayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev710560.app830307.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev710560.app830307.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev710560.app830307.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev710560.app830307.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            case 12:
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(audioItem.uri);
                            return true;
                        }
                        intent = new Intent("com.mivorio.dev710560.app830307.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev710560.app830307.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.mivorio.dev710560.app830307.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                break;
            case 13:
                if (this.playlist != null && this.audioCacheService != null) {
                    audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        this.audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(trackIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pause and stop act only when the row is the current track of the playlist the
                // service is playing.
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                    this.audioService.playlistOffset = 0;
                    this.audioService.setContinuePlayback(false);
                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(pauseIntent);
                    return true;
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                    this.audioService.playlistOffset = 0;
                    this.audioService.setContinuePlayback(false);
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(stopIntent);
                    return true;
                }
                break;
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean positionReset = false;
                    // On the current track the service also seeks to 0 before the cached position
                    // is reset; for any other row only the cached position is reset, and only when
                    // the cache service is connected.
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                        this.audioService.playlistOffset = 0;
                        this.audioService.setContinuePlayback(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setPosition(this.playlist.getUri(trackIndex), 0);
                        }
                        positionReset = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setPosition(this.playlist.getUri(trackIndex), 0);
                        positionReset = true;
                    }
                    if (positionReset) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            case 19:
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.delete(audioItem.uri);
                            return true;
                        }
                        intent = new Intent("com.mivorio.dev710560.app830307.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev710560.app830307.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Handled groups whose conditions fail still end here and report the item as consumed.
        return true;
    }

    private void refreshPlayerUi() {
        // The seek bar is looked up on every call, since onStop clears the field.
        this.progressBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.progressBar != null) {
            String strCurrent;
            String strDuration;
            // Without a service playing this list, the controls reset to an idle state: bar
            // disabled, times 0:00, no_track title, no blink, rows redrawn.
            if (this.audioService == null || !isPlayingThisPlaylist()) {
                this.progressBar.setEnabled(false);
                this.progressBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                hideTimeBlink();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    return;
                }
                return;
            }
            this.progressBar.setEnabled(true);
            if (this.audioService.isPrepared()) {
                this.progressBar.setMax(this.audioService.getDuration());
                // The service's text replaces the title only when no title view is cached, no
                // status is stored, or the status is the no_track text.
                if (this.titleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int seekPos = this.audioService.getCurrentPosition();
                // A position or duration of -1 is shown as 0:00.
                if (seekPos != -1) {
                    this.progressBar.setProgress(seekPos);
                    strCurrent = TimeFormatter.format(seekPos);
                } else {
                    this.progressBar.setProgress(0);
                    strCurrent = "0:00";
                }
                setCurrentTime(strCurrent);
                int duration = this.audioService.getDuration();
                if (duration != -1) {
                    strDuration = TimeFormatter.format(duration);
                } else {
                    strDuration = "0:00";
                }
                setTotalTime(strDuration);
                // progressRunnable is scheduled only while playing, and it stops rescheduling
                // itself once playing ends.
                if (this.audioService.isPlaying()) {
                    this.progressBar.postDelayed(this.progressRunnable, 1000L);
                }
            } else {
                this.progressBar.setProgress(0);
            }
            this.progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags act. The service seeks only when it is still on this list,
                    // while the elapsed label follows the drag either way.
                    if (fromUser && Audio364509.this.audioService != null) {
                        if (Audio364509.this.isPlayingThisPlaylist()) {
                            Audio364509.this.audioService.seekTo(progress);
                        }
                        Audio364509.this.setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    private void resetProgress() {
        if (this.progressBar == null) {
            this.progressBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.progressBar != null) {
            this.progressBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is true
     * and the service is playing this list.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlaying = playing && isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (isPlaying) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (isPlaying) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void showRefreshAction() {
        // Without a menu item, the request stays in progressPending for onCreateOptionsMenu; with
        // one, the action view is expanded and the flag is cleared.
        this.progressPending = true;
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            this.progressPending = false;
        }
    }

    private void hideProgress() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.progressPending = false;
    }

    private void savePlaylist() {
        // The list travels through the manager's static setCurrentPlaylist rather than in the
        // intent, and it is set before startService so it is already in place when the request is
        // sent.
        Intent i = new Intent("com.mivorio.dev710560.app830307.Audio364509.PlaylistManager.action.SAVE", null, this, Audio364509_PlaylistManager.class);
        i.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.FILENAME", "Audio364509_playlist.json");
        Audio364509_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(i);
    }

    /**
     * Saved in the activity's own private preferences, separate from the file used by
     * getPrefs. The row is the first fully visible one, and -1 (none fully visible) is stored as
     * 0.
     */
    private void savePlaylistState() {
        if (this.layoutManager != null) {
            int scrollPos = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (scrollPos == -1) {
                scrollPos = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", scrollPos);
                    if (this.playlist != null) {
                        // The playback state is stored by enum name and the current index as a
                        // plain int.
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True when the service holds this same playlist, whatever its playback state, so stopped
        // or paused still count.
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    private void expandPlaylist() {
        // The expander builds an empty list with the path, modes and owner class, and it is placed
        // in the manager before the request starts. The intent names the resource arrays to fill
        // it from and asks for a save after expanding.
        Intent expandIntent = new Intent("com.mivorio.dev710560.app830307.Audio364509.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio364509_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio364509/playlist_830307_710560_364509";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio364509_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.FILES_RES_ID", R.array.Audio364509_track_files);
        expandIntent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio364509_track_titles);
        expandIntent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio364509_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio364509_track_types);
        expandIntent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.FILENAME", "Audio364509_playlist.json");
        expandIntent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshAction();
    }

    private void refreshPlaylistView() {
        if (this.recyclerView != null) {
            // The adapter is created once, with this activity as item and context-menu listener;
            // later calls only swap in the new list.
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio364509));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                // The list scrolls to the row stored by savePlaylistState, or to 0 when none was
                // stored.
                int scroll = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(scroll);
                }
            }
            if (this.playlist != null && this.audioService != null) {
                boolean playingThisList;
                if (this.autoPlayTrackIndex >= 0) {
                    playingThisList = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    // The requested track plays only when the service is stopped or paused on
                    // another list, so a track running on this list is not interrupted. The
                    // request is consumed either way.
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !playingThisList)) {
                        playTrack(this.autoPlayTrackIndex);
                    }
                    this.autoPlayTrackIndex = -1;
                    this.refreshPending = false;
                } else if (this.refreshPending) {
                    playingThisList = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !playingThisList)) {
                        playTrack(0);
                    }
                    this.refreshPending = false;
                }
            }
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // When preferences exist, the stored name decides the mode; the playlist and the
            // service are consulted only if getPrefs returns null. A stored name that matches no
            // constant makes valueOf throw.
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode != null) {
            return mode;
        }
        if (this.playlist != null) {
            return this.playlist.repeatMode;
        }
        if (this.audioService != null) {
            return this.audioService.getRepeatMode();
        }
        return Playlist.RepeatMode.OFF;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Same order as getRepeatMode: preference first, then playlist, then service, then
            // SEQUENTIAL.
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode != null) {
            return mode;
        }
        if (this.playlist != null) {
            return this.playlist.shuffleMode;
        }
        if (this.audioService != null) {
            return this.audioService.getShuffleMode();
        }
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    private SharedPreferences getPrefs() {
        // This named preferences file holds the shuffle and repeat modes and is separate from the
        // activity's own file used for scroll state.
        return getSharedPreferences("com.mivorio.dev710560.app830307.AudioActivity", Context.MODE_PRIVATE);
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener saveListener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by its which argument.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, saveListener).setNegativeButton(android.R.string.cancel, saveListener).setOnCancelListener(cancelListener).create().show();
    }

    private void requestStorageAndSave(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        // Without storage permission, either a rationale dialog or a direct request follows, and
        // the result comes back to onRequestPermissionsResult under the same request code.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case -2:
                                Audio364509.this.pendingRequestCode = -1;
                                Audio364509.this.pendingTrackIndex = -1;
                                return;
                            case -1:
                                ActivityCompat.requestPermissions(Audio364509.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio364509.this.pendingRequestCode);
                                return;
                            default:
                                Audio364509.this.pendingRequestCode = -1;
                                Audio364509.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio364509.this.pendingRequestCode = -1;
                        Audio364509.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // With permission granted, request codes 1, 2 and 3 become types 1, 2 and 4. Example:
        // alarm code 3 sets type 4. The pending values are then cleared.
        switch (requestCode) {
            case 1:
                setAsRingtone(trackIndex, 1);
                break;
            case 2:
                setAsRingtone(trackIndex, 2);
                break;
            case 3:
                setAsRingtone(trackIndex, 4);
                break;
            default:
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2:
                        Audio364509.this.pendingRequestCode = -1;
                        Audio364509.this.pendingTrackIndex = -1;
                        return;
                    case -1:
                        // The settings screen opens for this package under request code 50, and
                        // onActivityResult resumes the saved request from there.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev710560.app830307"));
                        Audio364509.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio364509.this.pendingRequestCode = -1;
                        Audio364509.this.pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio364509.this.pendingRequestCode = -1;
                Audio364509.this.pendingTrackIndex = -1;
            }
        });
    }

    private boolean canWriteSettings() {
        // Before API 23 no runtime check exists, so settings count as writable.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasVoiceTelephony() {
        boolean hasTelephony = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having voice telephony; only a phone type of 0
        // counts as none.
        if (!(telephonyManager == null || telephonyManager.getPhoneType() != 0)) {
            hasTelephony = false;
        }
        return hasTelephony;
    }

    private void setAsRingtone(int index, int type) {
        // Checks run in order: external storage mounted, playlist present, valid index, non-null
        // item, not a live stream, and for type 1 voice telephony. Each failure shows its own
        // toast.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem selectedItem = null;
                if (this.playlist.isValidIndex(index)) {
                    selectedItem = this.playlist.getItem(index);
                }
                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getRingtoneTypeName(type)}), 1).show();
                        return;
                    } else if (!hasVoiceTelephony() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        // The ringtone service receives the item, the playlist folder and the
                        // type; its reply is a broadcast that SetRingtoneReceiver listens for.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev710560.app830307.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("com.mivorio.dev710560.app830307.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivorio.dev710560.app830307.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                        return;
                    }
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getRingtoneTypeName(type)}), 1).show();
    }

    private String getRingtoneTypeName(int type) {
        int typeId;
        switch (type) {
            case 1:
                typeId = R.string.ringtone;
                break;
            case 2:
                typeId = R.string.notification_sound;
                break;
            case 4:
                typeId = R.string.alarm_sound;
                break;
            default:
                // Only types 1, 2 and 4 have names; any other value throws.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(typeId);
    }

    private void setCurrentTime(String formattedTime) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(formattedTime);
        }
    }

    private void setTotalTime(String formattedTime) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(formattedTime);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when no title view exists, so later comparisons and the saved
        // state still see the new text.
        this.statusText = title;
        if (this.titleView == null) {
            this.titleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(title);
        }
    }

    private boolean isStoredLocally(String cachedUri) {
        // Returns false for a null or empty name or without a cache service; otherwise it checks
        // the file at the path the cache service gives for that name.
        return this.audioCacheService != null && cachedUri != null && cachedUri.length() > 0 && new File(this.audioCacheService.getFilePath(cachedUri)).exists();
    }

    /**
     * One Toast object is reused, so quick repeated toggles replace the text instead of queuing
     * toasts.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int toolbarColor) {
        // -1 means no swatch, leaving the controls background unchanged; the tints are recomputed
        // from toolbarColor in both cases.
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout musicControlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsView != null) {
                musicControlsView.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColors(toolbarColor);
    }

    private void applyToolbarColors(int toolbarColor) {
        // -1 takes normalTint from the toolbar theme's text colour; any other value is used as
        // normalTint directly.
        if (toolbarColor == -1) {
            int theme = ThemeUtils.themeAttrResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                this.normalTint = ThemeUtils.textColor(ThemeUtils.themed(this, theme));
            }
        } else {
            this.normalTint = toolbarColor;
        }
        // activeTint equals normalTint unless the toolbar theme yields a derived inactive colour.
        this.activeTint = this.normalTint;
        int theme2 = ThemeUtils.themeAttrResId(this, R.attr.toolbar_theme);
        if (theme2 != 0) {
            this.activeTint = ThemeUtils.inactiveColor(ThemeUtils.themed(this, theme2), this.normalTint);
        }
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.normalTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.normalTint, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.normalTint);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.normalTint);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(this.normalTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(this.normalTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        // Only the shuffle and repeat indicators get activeTint; every other control and label
        // gets normalTint.
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(this.normalTint);
        }
    }

    private void startTimeBlink() {
        if (this.blinkController != null) {
            this.blinkController.start();
        }
    }

    private void hideTimeBlink() {
        // Does nothing until the elapsed label has been looked up; otherwise it stops blinking and
        // forces the label visible.
        if (this.blinkController != null && this.currentTimeView != null) {
            this.blinkController.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean hasChanged(String url) {
        // A null URL counts as unchanged, so no fetch starts for an item without a URI.
        return url != null && !url.equals(this.lastBadHtml);
    }
}
