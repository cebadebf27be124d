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
 * Implements the adapter's item-click and context-menu callbacks so PlaylistAdapter, created in
 * refreshPlaylistView with this activity passed in, reports taps and long-presses by track index;
 * that index is then used against both playlist and the adapter.
 */
public class Audio364515 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Dialog ids for showDialog. For each id, onCreateDialog builds the dialog and onPrepareDialog
     * fills it. Id 3 is the progress dialog, whose preparation starts the metadata fetch, and id 2
     * is the dialog that shows the result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;
    private static boolean enabled = true;
    // holder for the checks to see if the parents of the current activity exist
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
    /**
     * Swatch color from onToolbarSwatchReady, used as the music_controls background; it changes
     * only when a swatch other than -1 arrives.
     */
    private int toolbarColor;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when startRefreshAnimation runs before the refresh menu item exists; onCreateOptionsMenu
     * checks it and starts the animation then. It survives recreation through the instance state
     * bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for expandable
     * playlists and restored from the instance state.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is meant to be visible. onPrepareDialog fills the dialog
     * only when it is set, the dialog's OK and cancel clear it, and onCreate uses it to load with
     * a zero max age.
     */
    boolean showingTrackInfo;
    /**
     * The playlist this screen shows, null until one is built or loaded. onServiceConnected and
     * the manager broadcasts can replace it with another instance, including the one the service
     * holds, so the adapter is handed the new instance each time.
     */
    private Playlist playlist;
    private TextView trackTitleView;
    /**
     * Last text given to setTrackTitle, stored even when the title view is missing. Several paths
     * compare it with the no_track string to decide whether to overwrite the title, and it is
     * saved as StatusText.
     */
    private String statusText;
    /**
     * Set in onServiceConnected and set to null only in onDestroy, so it can still point at the
     * service after onServiceDisconnected; uses are guarded by null checks or by
     * isPlayingCurrentPlaylist.
     */
    private AudioService audioService;
    /**
     * Set when cacheConnection connects. While it is null, several context-menu actions fall back
     * to start-service intents for AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private AudioLoader cacheLoader;
    private boolean cacheBound;
    /**
     * Station id handed to AppStrings.appName for the fallback share text; -1 here.
     */
    int defaultStationId = -1;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and track index of a ringtone request
     * waiting on a permission answer. A value of -1 in both means nothing is pending. The type
     * doubles as the runtime permission request code.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * One Toast reused by showToast, so a new message replaces the shown text instead of stacking
     * another toast.
     */
    private Toast toast = null;
    /**
     * Tint for active icons and for the time and title texts, replaced by applyThemeColors.
     * inactiveColor below tints the shuffle and repeat icons while their mode is off.
     */
    private int iconColor = -536870913;
    private int inactiveColor = -536870913;
    private SeekBar seekBar;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * serviceBound follows the connection callbacks, while serviceBindRequested marks a
     * bindService call whose connection has not arrived yet. Together they keep onStart and
     * playTrack from binding twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private LocalBroadcastManager broadcastManager;
    /**
     * Flags that decide which context-menu entries onCreateContextMenu adds and whether
     * onContextItemSelected acts on groups 1 to 4. The three sound types start disabled and
     * sharing starts enabled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Whether onCreateOptionsMenu shows share as an always-visible action or removes it.
     */
    private boolean shareMenuVisible = true;
    private View trackInfoView;
    /**
     * Scroll offset of the track-info description. It is taken from the dialog's scroll view in
     * onSaveInstanceState and applied in onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in the track-info dialog. showTrackInfo fills them, the instance state carries
     * them across recreation, and onPrepareDialog hides any section whose text is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose information is being fetched. It is set before showDialog(3), cleared when a
     * result or failure arrives, and parcelled into the saved state so a recreated activity knows
     * a fetch was in progress.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running metadata task, cancelled from the progress dialog and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose metadata lookup came back empty. isNewHtml compares
     * against it, so asking again for that stream shows the dialog at once without a new fetch.
     */
    volatile String lastBadHtml;
    /**
     * Whether the resource arrays describe a playlist that needs expanding through the manager; it
     * gates saving in onStop and re-syncing in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When set, the service connection or refreshPlaylistView starts track 0 and then resets it.
     */
    private boolean needsPlaylistRefresh;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Phase of the blink, flipped on each blinker tick.
     */
    private boolean titleBlinkOn = false;
    // toggles the current time view on and off
    private BlinkController titleBlinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // Visibility follows the flag before it flips. With the flag false the time is
                // hidden and the flag turns true, so the next tick shows it again, giving one
                // on-off cycle every two ticks.
                if (titleBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });
    /**
     * Created with the activity, so Runnables posted to it from task callbacks change dialogs and
     * views on the activity's thread.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation captured once in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Track to play once both the playlist and the service are ready, taken from the AutoPlayTrack
     * intent extra. A value of -1 means none, and whichever of onServiceConnected and
     * refreshPlaylistView acts on it sets it back to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Update shuffle icon
     * @param shuffleMode   the new shuffle mode
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            // SHUFFLE keeps whatever drawable is set and only tints it active; every other mode
            // resets the plain shuffle drawable and tints it inactive.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Update repeat icon
     * @param repeatMode    the new repeat model
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            // ONE_TRACK swaps in the repeat-one drawable, so each case sets its drawable again to
            // undo an earlier ONE_TRACK. Only OFF and unknown modes get the inactive tint.
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.themeAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Change the shuffle mode on the current playlist
     * @param shuffleMode   the new (desired) shuffle mode
     * @param message       a toast message to show describing what was done
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Shuffling the activity's playlist changes its order, so the adapter is told to redraw;
        // switching back to SEQUENTIAL only stores the mode here.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                if (playlistView.getAdapter() != null) playlistView.getAdapter().notifyDataSetChanged();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        // The service's copy gets the same mode. It is shuffled on its own only when there is no
        // activity playlist or when hasSameOrder says the two orders differ, so a service list
        // that already matches the fresh shuffle is left alone.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        // Stores the enum name under PLAYLIST_MODE, which getShuffleMode reads back before
        // anything else. commit writes synchronously, so a read right after sees the new value.
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // Menu paths pass null, so only the toolbar buttons produce a toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Change repeat mode on the current playlist
     * @param repeatMode    the new (desired) repeat mode
     * @param message       a toast message to show describing what was done
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The repeat mode goes to the service through its setter and to the activity playlist
        // directly, then to the icon and to REPEAT_MODE in preferences, which getRepeatMode reads
        // first.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Reacts to the playlist manager's local broadcasts. The loaded or expanded playlist is not in
     * the intent; it is read from Audio364515_PlaylistManager.getCurrentPlaylist, which
     * expandPlaylist and savePlaylist also set.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev710560.app830307.Audio364515.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before playlist is replaced, because isSamePlaylist has to compare
                // against the old list. It is true when the service has no playlist or is holding
                // the list being replaced.
                boolean syncNeeded = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                // The modes come from preferences, so a loaded file cannot override the stored
                // shuffle and repeat choice.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio364515_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded list is saved straight back through the manager, which also makes
                    // it the manager's current playlist.
                    savePlaylist();
                    // A service that had no list, or had the replaced one, takes the new instance
                    // with playlistOffset reset to 0.
                    if (syncNeeded) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistOffset = 0;
                    }
                    refreshPlaybackUi();
                    // A service already paused on this playlist gets the blinking time restarted,
                    // as a Paused state broadcast would do.
                    if (audioService != null &&
                            isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev710560.app830307.Audio364515.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // There is no saved list to load, so the manager is asked to build one from
                // resources. Its answer comes back as PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            } else if ("com.mivorio.dev710560.app830307.Audio364515.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same update as PLAYLIST_LOADED, but without the save (expandPlaylist asks the
                // manager to save after expanding) and without the playback refresh. The refresh
                // animation stops even if no playlist came back.
                boolean syncNeeded = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio364515_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (syncNeeded) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistOffset = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev710560.app830307.Audio364515.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev710560.app830307.Audio364515.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must be a PlaylistStatus name, since valueOf throws
                // IllegalArgumentException otherwise. Only ERROR_EXPANDING has a visible effect:
                // it stops the animation that expandPlaylist started.
                String statusStr = intent.getStringExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background pass over the playlist that brings each item's cache record in line with the
     * files on disk and with what the service is playing. doInBackground returns TRUE when any
     * record changed, and onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio364515 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean result = false;
            // Without a playlist or a bound cache service nothing is checked and the result is
            // false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // File existence is checked only when NetworkState.isStorageAvailable is true.
                // Otherwise no file counts as present, so every record flagged downloaded is
                // marked not downloaded below.
                boolean wiFiConnected = NetworkState.isStorageAvailable();
                // Gates only the start of queued downloads.
                boolean isOnline = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean syncNeeded = false;
                    // Playback states are mirrored only when the service is on this playlist;
                    // otherwise the active item is the AudioItem.empty placeholder used in the
                    // isSameAs checks.
                    boolean shouldBeStreaming = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem activeItem = shouldBeStreaming ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    // walk the list and see if any of the items have fallen out of cache
                    int itemCount = activity.playlist.size();
                    // A cancel from onStop ends the walk at the next item. A cancelled AsyncTask
                    // then runs onCancelled instead of onPostExecute, so no redraw follows.
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fileUri = item.uri;
                            boolean isActiveItem = item.isSameAs(activeItem);
                            if (activity.audioCacheService.contains(fileUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fileUri);
                                // A record flagged downloaded whose file is gone gets the flag
                                // cleared and counts as a change; a present file changes nothing.
                                if (cacheItem.downloaded) {
                                    boolean inCache = false;
                                    if (wiFiConnected && activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0) {
                                        File file = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
                                        if (file.exists()) {
                                            inCache = true;
                                        }
                                    }
                                    if (!inCache) {
                                        activity.audioCacheService.setDownloaded(fileUri, false);
                                        syncNeeded = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    boolean inCache = false;
                                    if (wiFiConnected && activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0) {
                                        File file = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
                                        if (file.exists()) {
                                            inCache = true;
                                        }
                                    }
                                    if (inCache) {
                                        activity.audioCacheService.setDownloaded(fileUri, true);
                                    } else {
                                        activity.audioCacheService.setState(fileUri, CacheState.NONE);
                                    }
                                    syncNeeded = true;
                                }
                                CacheState currentState = cacheItem.state;
                                // QUEUED items start downloading only when downloads are allowed
                                // and the item is downloadable and not a live stream. A PLAYING or
                                // STREAMING record that is not the item the service is on is set
                                // to STOPPED.
                                if (isOnline && currentState == CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if (currentState == CacheState.PLAYING ||
                                        currentState == CacheState.STREAMING) {
                                    if (!shouldBeStreaming || !isActiveItem) {
                                        activity.audioCacheService.setState(fileUri, CacheState.STOPPED);
                                        syncNeeded = true;
                                    }
                                }
                            }
                            // The active item's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. A stopped service leaves it as
                            // it is. This runs even when the item had no cache record.
                            if (shouldBeStreaming && isActiveItem) {
                                CacheState cacheState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cacheState = CacheState.STREAMING;
                                    } else {
                                        cacheState = CacheState.PLAYING;
                                    }
                                    activity.audioCacheService.setState(fileUri, cacheState);
                                    syncNeeded = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(fileUri, CacheState.PAUSED);
                                    syncNeeded = true;
                                }
                            }
                        }
                    }
                    result = syncNeeded;
                } else {
                    // Without the service only the downloaded flags are reconciled. continue skips
                    // the change count for present files and for records in any other state.
                    boolean syncNeeded = false;
                    // walk the list and see if any of the items have fallen out of cache
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fileUri = item.uri;
                            if (activity.audioCacheService.contains(fileUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fileUri);
                                boolean inCache = false;
                                if (cacheItem.downloaded) {
                                    if (wiFiConnected && activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0) {
                                        File file = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
                                        if (file.exists()) {
                                            inCache = true;
                                        }
                                    }
                                    // if it's not in the cache, change the state
                                    if (inCache) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(fileUri, false);
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    if (wiFiConnected && activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0) {
                                        File file = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
                                        if (file.exists()) {
                                            inCache = true;
                                        }
                                    }
                                    if (inCache) {
                                        activity.audioCacheService.setDownloaded(fileUri, true);
                                    } else {
                                        activity.audioCacheService.setState(fileUri, CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                syncNeeded = true;
                            }
                        }
                    }
                    result = syncNeeded;
                }
            }
            // Boxed because the raw AsyncTask passes results as Object.
            return new Boolean(result);
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean syncNeeded = (Boolean)result;
            // Only a pass that changed some record redraws the list.
            if (!isCancelled() && syncNeeded) {
                if (activity.playlistView != null) {
                    RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Builds the share line for a track. With title "Song", artist "Band", no album and year
     * "1999", the inner text is "Song (Band, 1999)", followed by a space and the uri when the URL
     * is shareable. Without a title only the uri is used, and a null item gives an empty text.
     * A non-empty result is wrapped in listening_to.
     */
    private String describeTrack(AudioItem item) {
        String message = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean gotArtist = artist != null && artist.length() > 0;
                boolean gotAlbum = album != null && album.length() > 0;
                boolean gotYear = year != null && year.length() > 0;
                // Present fields are joined with ", " in artist, album, year order. For example,
                // an album "Live" with no artist or year gives "Song (Live)", and a title with
                // none of the three is used bare.
                if (gotArtist || gotAlbum || gotYear) {
                    message = title + " (";
                    if (gotArtist) {
                        message += artist;
                        if (gotAlbum) {
                            message += ", " + album;
                        }
                        if (gotYear) {
                            message += ", " + year;
                        }
                    } else if (gotAlbum) {
                        message += album;
                        if (gotYear) {
                            message += ", " + year;
                        }
                    } else if (gotYear) {
                        message += year;
                    }
                    message += ")";
                } else {
                    message = title;
                }
                if (item.hasShareableUri()) {
                    if (message.length() > 0) {
                        message += " ";
                    }
                    message += item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    message = item.uri;
                }
            }
        }
        // The text is formatted into listening_to here, so callers get either a ready share line
        // or an empty string they can test with length().
        return message.length() == 0 ? "" : getString(R.string.listening_to, message);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Mirrors the audio service's local broadcasts onto the controls, the title and the list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about another playlist, and every broadcast before the service is bound,
            // are dropped, so the controls follow playback of this screen's list only.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev710560.app830307.broadcast.STATE_CHANGED".equals(action)) {
                // The state extra must name a PlaybackState constant; valueOf throws otherwise.
                String stateStr = intent.getStringExtra("com.mivorio.dev710560.app830307.extra.STATE");
                intent.getIntExtra("com.mivorio.dev710560.app830307.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateStr)) {
                    // Preparing already shows the pause button and resets the position and time to
                    // 0:00 before the first position update arrives.
                    case Preparing:
                    {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    // Playing refreshes the whole control area. With a prepared service this sets
                    // the seek bar's maximum and starts the one-second progress updates.
                    case Playing:
                    {
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    }
                    // Paused starts blinking the current time; Preparing, Playing and Stopped stop
                    // it.
                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    }
                    case Stopped:
                    {
                        // onStop drops seekBar, so it is looked up again here.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // Clears the title unless it already reads no_track, so a stop leaves
                        // either an empty title or the no-track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                }
                // Row appearance depends on playback state, so every state change redraws the
                // list.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev710560.app830307.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra uses the same units as the seek bar maximum taken from
                // getDuration, and TimeFormatter turns it into the current-time text.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev710560.app830307.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev710560.app830307.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev710560.app830307.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A non-empty text is blanked while the service is
                // stopped, unless the title already reads no_track. For example, after a stop has
                // left the title empty, a late text update keeps it empty.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev710560.app830307.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev710560.app830307.broadcast.ERROR".equals(action)) {
                // A null message leaves the title unchanged.
                String errorMessage = intent.getStringExtra("com.mivorio.dev710560.app830307.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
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
     * The manager receives the playlist through setCurrentPlaylist, so that call must come before
     * startService; the intent carries only the SAVE action and the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev710560.app830307.Audio364515.PlaylistManager.action.SAVE", null,
                this, Audio364515_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.FILENAME", "Audio364515_playlist.json");
        Audio364515_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * One private preference file holds the shuffle and repeat modes.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.mivorio.dev710560.app830307.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the stored name, defaulting to SEQUENTIAL; valueOf throws if a stored name matches no
     * constant. The playlist, service and SEQUENTIAL fallbacks are used only when no preferences
     * object comes back.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Same lookup as getShuffleMode for the REPEAT_MODE key, with OFF as both the default and the
     * last fallback.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Save state so we can restore the list when it's rebuilt
     */
    private void savePlaybackState() {
        // Stores the first fully visible row, or 0 when no row is fully visible, under listIndex
        // in the activity's own preferences; refreshPlaylistView scrolls back to it. Nothing is
        // written before the layout manager exists.
        int scrollPos = 0;
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible != RecyclerView.NO_POSITION) {
                scrollPos = firstVisible;
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", scrollPos);
                    if (playlist != null) {
                        // The playback state name and the current index are stored with it when a
                        // playlist exists.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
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

    /**
     * Gives "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    private void savePermissionRequest(int soundType, int trackIndex) {
        pendingPermissionType = soundType;
        pendingTrackIndex = trackIndex;
    }

    private void clearPermissionRequest() {
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Remembers the request first, because both the explanation dialog and the permission result
     * read the pending fields. Without storage permission it either explains and asks from the
     * dialog's OK button, or asks at once, and the answer arrives in onRequestPermissionsResult.
     * With the permission already granted, the type is mapped to a RingtoneManager type and the
     * service starts straight away.
     */
    private void setRingtoneWithPermission(int soundType, int trackIndex) {
        savePermissionRequest(soundType, trackIndex);
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the pending sound type, 1 to 3,
                                        // which onRequestPermissionsResult maps back to a
                                        // RingtoneManager type.
                                        ActivityCompat.requestPermissions(Audio364515.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                        break;
                                    default:
                                        clearPermissionRequest();
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                clearPermissionRequest();
                            }
                        });
                return;
            } else {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, soundType);
                return;
            }
        }
        // Types other than 1, 2 and 3 start nothing. The pending request is cleared in every case
        // that reaches this point.
        switch (soundType) {
            case 1:
                startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        clearPermissionRequest();
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one click listener, which tells them apart by its which argument;
        // back or a touch outside goes to the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request codes 1 to 3 are the sound types from setRingtoneWithPermission. A denied or
        // empty result just drops the request, and any other code goes to the base class. The
        // pending request is cleared after every result, so the index read here must have been
        // stored before asking.
        switch (requestCode) {
            case 1:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        clearPermissionRequest();
    }

    /**
     * Makes an expander-built playlist the manager's current one, then asks the manager service to
     * expand it from the four resource arrays and save the result to the playlist file. The answer
     * comes back as PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING, and either one stops the
     * refresh animation started at the end.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev710560.app830307.Audio364515.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio364515_PlaylistManager.class);
        // Same path, expand mode and owner class as the non-expandable build in onCreate, so the
        // manager gets a playlist carrying this screen's current shuffle and repeat settings.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio364515/playlist_830307_710560_364515";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio364515_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.FILES_RES_ID", R.array.Audio364515_track_files);
        intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio364515_track_titles);
        intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio364515_track_descriptions);
        intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio364515_track_types);
        intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.FILENAME", "Audio364515_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Bring a newly loaded playlist in line with the playlist held by the service
     * @param loadedPlaylist    the loaded playlist
     */
    private void syncWithServicePlaylist(Playlist loadedPlaylist) {
        // Nothing happens without a service or a loaded list. When the service holds a list, its
        // playback state is copied onto the loaded one. The service then takes the loaded list
        // with offset 0, except after the early return below.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                // Runs after callers have already stored the loaded list in playlist. A service
                // list that is not equal to it, and is not even the same playlist as the loaded
                // one, is left alone, and the service keeps its own list.
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    // Finds the service's current item in the loaded list. The service list's
                    // index is reused when it points at the service's current item; otherwise the
                    // loaded list is searched by item, then by uri, and -1 means the item was not
                    // found.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loadedPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one outside the loaded list, leaves the loaded list's
                    // current index as it was.
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                loadedPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.playlistOffset = 0;
        }
    }

    /**
     * Connection for AudioService. On connect it takes the service from the binder, refreshes the
     * controls, then settles which playlist instance both sides use before running any pending
     * automatic playback.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            audioService = (AudioService)serviceBinder.serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null && isPlayingCurrentPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    // When the service already holds this playlist, the activity switches to the
                    // service's instance and hands it to the adapter, so both share one object
                    // from here on.
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                        audioService.playlistOffset = 0;
                        audioService.setContinuePlayback(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    // A service with no list, or an empty one, takes the activity's list instead.
                    // A service on a different non-empty playlist keeps it.
                    audioService.setPlaylist(playlist);
                    audioService.playlistOffset = 0;
                    audioService.setContinuePlayback(false);
                }
                // A pending AutoPlayTrack wins over needsPlaylistRefresh and clears both;
                // otherwise a pending refresh plays track 0.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    needsPlaylistRefresh = false;
                } else if (needsPlaylistRefresh) {
                    playTrack(0);
                    needsPlaylistRefresh = false;
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            audioCacheService = (AudioCacheService)serviceBinder.serviceRef.get();
            cacheBound = true;
            // audio_cache.dat is merged before this screen's own cache file is opened.
            audioCacheService.mergeCache("audio_cache.dat");
            audioCacheService.openCache("Audio364515_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Drops the loader along with the flag; audioCacheService keeps its reference.
            cacheBound = false;
            cacheLoader = null;
        }
    };

    /**
     * False whenever the service or the playlist is missing; otherwise isSamePlaylist decides, so
     * a different list in the service counts as not playing this one.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Check the settings permission
     * @return true if we have permission to write modify settings
     */
    private boolean canWriteSettings() {
        // Below API level M there is no runtime check, and the result is true.
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Ask for the write settings permission
     * @param type      the sound type
     * @param trackIndex the track index
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        // Stores the request as savePermissionRequest does, then opens the system write-settings
        // screen for this package. onActivityResult with code 50 picks the request up again.
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev710560.app830307"));
                                // this will open the dialog to turn on the preference
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is not looked at; canWriteSettings is asked again. When writing is
        // allowed and a request is pending, it continues in setRingtoneWithPermission, which may
        // still need the storage permission; when writing is refused the request is dropped. The
        // base class still sees every result.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasPhoneService() {
        // Defaults to true, so a device with no TelephonyManager counts as having phone service;
        // only PHONE_TYPE_NONE makes it false.
        boolean result = true;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Set a sound to one of the three available sound types for a track file.
     * @param trackIndex    The index (0-based) into the displayed track list
     * @param type      The sound type from RingtoneManager, could be RINGTONE, NOTIFICATION, ALARM
     */
    private void startSetRingtoneService(int trackIndex, int type) {
        // Checks, in order: external storage mounted, a playlist, a valid index with an item, not
        // a live stream, and for ringtones a phone radio. Each failure shows its own long toast.
        // The service gets the item, the playlist folder and the RingtoneManager type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev710560.app830307.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev710560.app830307.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev710560.app830307.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }

    }

    private String getSoundTypeName(int type) {
        String name = "";
        int nameResId = 0;
        // Accepts only the three RingtoneManager sound types, which are all the callers in this
        // class pass; any other value throws.
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                nameResId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                nameResId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        name = getString(nameResId);
        return name;
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The toast is created once with empty text; null or empty messages show nothing.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void playTrack(int trackIndex) {
        // The index is set on the activity playlist first, so the service, handed this playlist
        // below, starts from it.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // The item is looked up through the adapter. Without an adapter, an item or a service,
        // nothing happens beyond the index change.
        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playlistOffset = 0;
                audioService.setContinuePlayback(false);
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.mivorio.dev710560.app830307.extra.TRACK_INDEX", trackIndex);
                startService(intent);

                // Dropping the cached title view makes the next setTrackTitle look it up again.
                trackTitleView = null;
                // When not yet bound, it binds with the play intent; a bound service only needs
                // the controls refreshed.
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    private void setTrackTitle(String trackTitle) {
        // statusText is kept even when the view cannot be found, so later comparisons still see
        // the last title.
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void stopTitleBlink() {
        // Nothing is stopped while the time view has not been looked up yet. Otherwise the blinker
        // stops and the time is left visible, whichever phase it was in.
        if (titleBlinker != null) {
            if (currentTimeView != null) {
                titleBlinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Show either the play or the pause button
     * @param playing   true if the service is playing
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only while playing this screen's playlist. With playing true but the service
        // on another list, the play button stays visible.
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        // Play gives the service this playlist and sends the activity's current index, or 0 when
        // there is no playlist.
        if ((view == null || id == R.id.play)) {
            if (audioService == null) {
                return;
            }
            audioService.setPlaylist(playlist);
            audioService.playlistOffset = 0;
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.mivorio.dev710560.app830307.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
            intent.putExtra("com.mivorio.dev710560.app830307.extra.PLAYER_TYPE", 0);
            startService(intent);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        } else if (id == R.id.pause) {
            if (audioService == null) {
                return;
            }
            Intent intent = new Intent(audioService.getPauseAction(), null,
                    this, audioService.getClass());
            startService(intent);
        } else if (id == R.id.stop) {
            if (audioService == null) {
                return;
            }
            Intent intent = new Intent(audioService.getStopAction(), null,
                    this, audioService.getClass());
            startService(intent);
        } else if (id == R.id.prev) {
            // Prev and next go through the service only when it plays this playlist. Otherwise
            // they call previous or next on the activity playlist and redraw, without starting
            // playback.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE, reading the current mode from preferences.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // Repeat cycles through OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for
            // each step.
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    private void startRefreshAnimation() {
        // Before the options menu exists the request is remembered, and onCreateOptionsMenu starts
        // the animation once the refresh item is found.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Clearing the flag also cancels a start that was still waiting for the menu.
        startProgressWhenReady = false;
    }

    private void refreshPlaybackUi() {
        // The seek bar is looked up on every call because onStop drops the reference; without it
        // nothing here changes.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        int seekPosition;
        String seekStr;
        if (seekBar != null) {
            // When this playlist is not playing, the controls are disabled and reset to 0:00 and
            // no_track, and the list redraws so no row looks active.
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                // Position and length are read only once the service is prepared; before that the
                // bar sits at 0.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when none has been set yet or it
                    // still reads no_track, so an error or other text already shown is kept.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    seekPosition = audioService.getCurrentPosition();
                    // A position of -1 means unknown and shows 0:00; the duration gets the same
                    // treatment for the total time.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        String timeStr = TimeFormatter.format(seekPosition);
                        setCurrentTime(timeStr);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    seekStr = "0:00";
                    seekPosition = audioService.getDuration();
                    if (seekPosition != -1) {
                        seekStr = TimeFormatter.format(seekPosition);
                    }
                    setTotalTime(seekStr);
                    // Starts the one-second polling that progressUpdater continues while the
                    // service plays.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is set on each refresh. A user drag seeks only while the service
                // plays this playlist, but the current-time text follows the drag whenever a
                // service is present.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                });
                // Shows pause or play according to the service's playing flag.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Polls the service position once a second and reposts itself only while playing, so pausing
     * or stopping ends the loop; the loop also ends once onStop has dropped seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            String timeStr;
            int seekPosition = audioService.getCurrentPosition();
            if (seekPosition != -1) {
                seekBar.setProgress(seekPosition);
                timeStr = TimeFormatter.format(seekPosition);
                setCurrentTime(timeStr);
            } else {
                seekBar.setProgress(seekPosition);
                setCurrentTime("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    @Override
    public void onDelayedAdLoad() {
        // Loads the content ad into contentAdLayout after the base class's delayed load has run.
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    private void applyThemeColors(int swatchColor) {
        // A value of -1 means no swatch color. The icon color then comes from the toolbar theme's
        // text color, and keeps its previous value if the theme attribute is missing.
        if (swatchColor == -1) {
            // Use the themed icon color.
            int theme = ThemeUtils.themeAttrResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                Context themed = ThemeUtils.themed(this, theme);
                iconColor = ThemeUtils.textColor(themed);
            }
        } else {
            iconColor = swatchColor;
        }
        // The inactive tint starts equal to the icon color and is derived from it through
        // ThemeUtils.inactiveColor when a toolbar theme exists.
        inactiveColor = iconColor;
        int theme = ThemeUtils.themeAttrResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            Context themed = ThemeUtils.themed(this, theme);
            inactiveColor = ThemeUtils.inactiveColor(themed, iconColor);
        }
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(iconColor);
        }
        TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(iconColor);
        }
        ImageView prevView = (ImageView)findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView)findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start with the inactive tint; updateShuffleIcon and updateRepeatIcon
        // tint them active when their mode is on.
        ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView)findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(iconColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // The swatch recolors the control bar only when it is not -1, while the text color goes to
        // applyThemeColors either way; a text color of -1 falls back to the theme.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
}

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the fixed "material" argument.
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Return the parent class names
     * @return Array of class names
     */
    @Override
    public String[] getParentClassNamesArray() {
        // The class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio364515_activity_title);
    }

    // Called when the activity is first created
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Used to register and unregister the three receivers in onStart and onStop.
        broadcastManager = LocalBroadcastManager.getInstance(this);

	    setToolbarTitle(R.string.Audio364515_activity_title);

        // The controls stub must be inflated before the buttons below are looked up.
        // setInflatedId(View.NO_ID) lets the inflated layout keep the id from its own layout file.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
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
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

	    // The list and its layout manager must exist before refreshPlaylistView runs below, since
	    // it returns early without a list view.
	    playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);
        boolean showingChild = false;
        // Restores the fields written by onSaveInstanceState. A parcelled pending track-info item
        // sets showingChild, which later selects the zero max age.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                showingChild = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // AutoPlayTrack, when present, names the track to start once the service and the playlist
        // are ready.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        needsPlaylistRefresh = false;
        // When the manager is not busy, a playlist that needs no expansion is built here from the
        // resource arrays and shown. An expandable one is loaded from the saved file through the
        // manager with a max age of 86400000 ms (24 hours), or 0 when track info was showing or
        // being fetched.
        if (!Audio364515_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio364515_track_types,
                    R.array.Audio364515_track_files);
            if (!playlistExpandable) {
                String configPath = "Audio364515/playlist_830307_710560_364515";
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = configPath;
                expander = expander.fromResources(this, R.array.Audio364515_track_files,
                        R.array.Audio364515_track_titles,
                        R.array.Audio364515_track_descriptions,
                        R.array.Audio364515_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            } else {
                needRefreshAction = true;
                long maxAgeMillisecs = 86400000L;
                if (showingTrackInfo || showingChild) {
                    maxAgeMillisecs = 0;
                }
                loadPlaylistWithMaxAge(maxAgeMillisecs);
            }
        } else {
            // The manager is busy. A fresh start works out the expandable flag itself, while a
            // recreation keeps the restored one, and an expansion in progress gets its refresh
            // animation back.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio364515_track_types,
                        R.array.Audio364515_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio364515_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = ((WindowManager) getSystemService(Context.WINDOW_SERVICE));
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Theme colors first; onToolbarSwatchReady may later replace them with swatch colors.
        applyThemeColors(-1);

    }

    /**
     * The file name and the max age go to the manager's LOAD action. Its answer is handled by
     * PlaylistManagerReceiver, where PLAYLIST_NOT_LOADED leads to expandPlaylist.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMillisecs) {
        Intent intent = new Intent("com.mivorio.dev710560.app830307.Audio364515.PlaylistManager.action.LOAD", null, this,
                Audio364515_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.FILENAME", "Audio364515_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    private void refreshPlaylistView() {
        if (playlistView == null) {
            return;
        }

        // The adapter is created once and later only given the new playlist, so the RecyclerView
        // keeps the same adapter instance.
        if (playlistView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio364515);
            playlistView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scrolls back to the row that savePlaybackState stored, or to 0 if none was stored.
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int scrollPos = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollPos);
            }
        }

        // Pending automatic playback runs only when both the playlist and the service exist. A
        // track starts when the service is stopped, or paused on another playlist. For example, a
        // service paused on this same playlist stays paused, but the autoplay request is still
        // used up.
        boolean match = false;
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                match = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !match)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (needsPlaylistRefresh) {
                match = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !match)) {
                    playTrack(0);
                }
            } else {
                // Nothing was pending, so the refresh flag is left untouched.
                return;
            }
            needsPlaylistRefresh = false;
        }

    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Builds the toolbar menu from the resource. The share and refresh items are kept or
        // removed by their flags, and a refresh animation requested earlier starts now that the
        // item exists.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Finishes through the base class's three-argument overload, passing the inflater.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the shuffle and repeat submenu entries that match the modes stored in
        // preferences.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                int shuffleMode = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem menuItem = shuffleMenu.findItem(shuffleMode);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                int repeatMode = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case OFF:
                        repeatMode = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatMode = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatMode = R.id.repeat_mode_all;
                        break;
                }
                MenuItem menuItem = repeatMenu.findItem(repeatMode);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Share prefers the service's now-playing text and current item when the service is
        // prepared. Next it uses describeTrack on the activity's current item, and last it falls
        // back to listening_to with the app name.
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share:
	            String shareText = "";
                handled = true;
                // This branch uses the service even when it is on another playlist. With the title
                // "Tune" and a shareable uri, the text becomes listening_to of "Tune", then a
                // space and the uri.
                if (audioService != null && audioService.isPrepared()) {
	                String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
	                    shareText = getString(R.string.listening_to, title);
	                }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.hasShareableUri()) {
                        if (shareText.length() > 0) {
		                    shareText += " ";
	                    }
	                    shareText += item1.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
	                shareText = describeTrack(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
		             shareText = getString(R.string.listening_to,
                             AppStrings.appName(this, defaultStationId));
	            }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Refresh stores the scroll position before rebuilding, so refreshPlaylistView can
                // scroll back once the expanded list arrives.
                savePlaybackState();
                expandPlaylist();
	            getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // The shuffle entries leave handled false, so after the mode change the item is
                // also passed to the base class.
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // The repeat entries do nothing without a playlist, and the item then goes to the
                // base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
        }
        // Unhandled items return whatever the base class returns.
        if (!handled) {
            // If we didn't handle it, let our base class have a go at it.
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else
                return false;
        }
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Each dialog is built once per id until removeDialog. The info view is kept in
        // trackInfoView so onPrepareDialog can fill it each time the dialog is shown.
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing the dialog either way clears showingTrackInfo, so it is
                                // no longer saved as showing.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case DIALOG_GET_TRACK_INFO: {
                // An indeterminate spinner shown while the metadata task runs.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the running task, clears the
                        // request and removes the dialog, so the next showDialog(3) builds a fresh
                        // dialog and prepares a new fetch.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            }
        }
        return super.onCreateDialog(id);
    }

    private boolean isNewHtml(String html) {
        // False for a null uri as well as for the stream that last came back empty.
        return html != null && !html.equals(lastBadHtml);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs on every showDialog call, before the dialog appears. For the info dialog it fills
        // the texts. For the progress dialog it is what starts the fetch, so a fetch begins each
        // time showDialog(3) is called.
        super.onPrepareDialog(id, dialog);
        switch (id) {
	        case DIALOG_TRACK_INFO:
		        // The dialog is filled only while showingTrackInfo is set; a missing title shows
		        // track_has_no_title.
		        if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        String titleText = "";
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText = trackInfoTitle;
                        } else {
                            titleText = getString(R.string.track_has_no_title);
                        }
                        TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (titleView != null) {
                            titleView.setText(titleText);
                        }
                        // Each section (heading, divider line and text) is shown with its text
                        // only when that text is non-empty, and hidden as a whole otherwise.
                        // Artist, album, year, shoutcast and description all follow this pattern.
                        boolean hasArtist = trackInfoArtist != null && trackInfoArtist.length() > 0;
                        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (hasArtist) {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.VISIBLE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.VISIBLE);
                            }
                            if (artistTextView != null) {
                                artistTextView.setText(trackInfoArtist);
                                artistTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.GONE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.GONE);
                            }
                            if (artistTextView != null) {
                                artistTextView.setVisibility(View.GONE);
                            }
                        }
                        boolean hasAlbum = trackInfoAlbum != null && trackInfoAlbum.length() > 0;
                        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        View albumLine = trackInfoView.findViewById(R.id.album_line);
                        TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (hasAlbum) {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.VISIBLE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.VISIBLE);
                            }
                            if (albumTextView != null) {
                                albumTextView.setText(trackInfoAlbum);
                                albumTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.GONE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.GONE);
                            }
                            if (albumTextView != null) {
                                albumTextView.setVisibility(View.GONE);
                            }
                        }
                        boolean hasYear = trackInfoYear != null && trackInfoYear.length() > 0;
                        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        View yearLine = trackInfoView.findViewById(R.id.year_line);
                        TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (hasYear) {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.VISIBLE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.VISIBLE);
                            }
                            if (yearTextView != null) {
                                yearTextView.setText(trackInfoYear);
                                yearTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.GONE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.GONE);
                            }
                            if (yearTextView != null) {
                                yearTextView.setVisibility(View.GONE);
                            }
                        }
                        boolean hasShoutcast = trackInfoShoutcast != null && trackInfoShoutcast.length() > 0;
                        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (hasShoutcast) {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastTextView != null) {
                                shoutcastTextView.setText(trackInfoShoutcast);
                                shoutcastTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.GONE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.GONE);
                            }
                            if (shoutcastTextView != null) {
                                shoutcastTextView.setVisibility(View.GONE);
                            }
                        }
                        boolean hasDescription = trackInfoDescription != null && trackInfoDescription.length() > 0;
                        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (hasDescription) {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }
                            if (descriptionTextView != null) {
                                descriptionTextView.setText(trackInfoDescription);
                                descriptionTextView.setVisibility(View.VISIBLE);

                                // The scroll is posted so it runs after the description text has
                                // been laid out, restoring the offset saved before recreation.
                                final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    scrollView.post(new Runnable() { 
                                        public void run() { 
                                            scrollView.scrollTo(0, trackInfoScrollY); 
                                        } 
                                    });
                                }
                            }
                        } else {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.GONE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.GONE);
                            }
                            if (descriptionTextView != null) {
                                descriptionTextView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            case DIALOG_GET_TRACK_INFO:
            // Picks the fetch by item kind. Each listener ends in showTrackInfo, which clears the
            // request and replaces the progress dialog with the info dialog.
            if (pendingTrackInfoItem != null) {
                if (pendingTrackInfoItem.type.isLiveStream()) {
                    // A live stream is fetched unless its uri is the one that last came back
                    // empty; in that case the dialog opens at once with empty metadata.
                    if (isNewHtml(pendingTrackInfoItem.uri)) {
                        final AudioItem saveTrackInfoItem = pendingTrackInfoItem;
                        pendingTrackInfoItem = saveTrackInfoItem;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {

                            @Override
                            public void onTrackInfo(TrackMetadata metadata) {
                                // Display the stream info dialog.
                                showTrackInfo(saveTrackInfoItem, metadata);
                            }
                        };
                        MetadataFetchTask infoTask = new MetadataFetchTask(listener);
                        trackInfoTask = infoTask;
                        infoTask.execute(new String[]{saveTrackInfoItem.uri});
                    } else {
                        showTrackInfo(pendingTrackInfoItem, TrackMetadata.empty());
                    }
                } else {
                    final AudioItem saveTrackInfoItem = pendingTrackInfoItem;
                    pendingTrackInfoItem = saveTrackInfoItem;
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {

                        @Override
                        public void onTrackInfo(TrackMetadata metadata) {
                            // Display track info dialog.
                            showTrackInfo(saveTrackInfoItem, metadata);
                        }
                    };
                    // Bundled assets are read through an AssetFileDescriptor; any other item goes
                    // to RemoteMetadataTask with its uri.
                    if (pendingTrackInfoItem.isAsset()) {
                        AssetInfoTask infoTask = new AssetInfoTask(listener);
                        trackInfoTask = infoTask;
                        try {
                            // Get the audio file info.
                            String audioPath = pendingTrackInfoItem.uri;
                            // Asset paths are relative to the playlist folder when there is one:
                            // the folder "sounds" and the uri "a.mp3" open "sounds/a.mp3".
                            if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                audioPath = playlist.folder + "/" + audioPath;
                            }
                            // openFd throws IOException when the asset cannot be opened. The catch
                            // below clears the request, then a posted Runnable removes the
                            // progress dialog and shows the uri in an error toast.
                            AssetFileDescriptor afd = getAssets().openFd(audioPath);
                            infoTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GET_TRACK_INFO);
                                        String errorText = null;
                                        errorText = getString(R.string.error_unable_to_find_audio_file, saveTrackInfoItem.uri);
                                        Toast.makeText(Audio364515.this, errorText, Toast.LENGTH_LONG).show();
                                        String analyticsEventName = Audio364515.getAnalyticsEventName();
                                        String activityTitleForAnalytics = getActivityTitleForAnalytics();
                                    }
                                });
                            }
                        }
                    } else {
                        // Get remote file info.
                        RemoteMetadataTask infoTask = new RemoteMetadataTask(listener);
                        trackInfoTask = infoTask;
                        infoTask.execute(new String[] {pendingTrackInfoItem.uri});
                    }
                }
            } else {
                // With no pending item, only an item_not_found toast is posted.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            String errorText = null;
                            errorText = getString(R.string.error_item_not_found);
                            Toast.makeText(Audio364515.this, errorText, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
            break;
        }
    }

    /** Ends the pending track-info request, as showTrackInfo does first. */
    void hideTrackInfoLoading() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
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

    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // The request is cleared on the calling thread right away, before the posted work runs.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            // Dialog and field changes are posted to the handler, so task callbacks can call this
            // method without touching views themselves.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    // Set the dialog values.
                    String status = "";
                    String shoutcast = "";
                    // TrackMetadata.empty() is compared by reference, so only that exact object or
                    // null counts as no metadata.
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    } else {
                        String newline = System.getProperty("line.separator");
                        // With a song title, the dialog title gets two line breaks and then the
                        // song: the item "Radio" and the song "Tune" give Radio, a blank line,
                        // then Tune.
                        trackInfoTitle = (metadata.getSongTitle().length() > 0)
                                ? item.title + newline + newline + metadata.getSongTitle() : item.title;
                        // A non-zero status reads as online. The listener block has five lines:
                        // status, current and unique listeners, peak, maximum and bitrate.
                        status = getString(
                                metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcast = status +
                                newline +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
                                newline +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                                newline +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                                newline +
                                getString(R.string.metadata_bitrate, metadata.bitrate);

                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are cleared, so those sections are hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // A live stream that gave no metadata is remembered, so the next request for
                    // it skips the fetch.
                    if ((metadata == null || metadata == TrackMetadata.empty()) && item.type.isLiveStream()
                            && isNewHtml(item.uri))
                        lastBadHtml = item.uri;
                }
            });
        }
    }

    @Override
    protected void onRestart() {
        // Only expandable playlists are re-synced on restart. A manager status of EXPANDED expands
        // again, SAVED reloads with the 24-hour max age, and any other status changes nothing.
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onActivityRestart();

            PlaylistStatus status = Audio364515_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(86400000L);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Read again on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds once per start: serviceBindRequested stops a second bind while the first
        // connection is pending. BIND_AUTO_CREATE creates the service if it is not running.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev710560.app830307.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev710560.app830307.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are registered only when absent. onStop unregisters them and sets them to
        // null, so each start registers one of each.
        if (audioServiceReceiver == null) {
	        // Register a receiver for broadcasts using the local broadcast manager.
            final IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app830307.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev710560.app830307.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev710560.app830307.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev710560.app830307.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev710560.app830307.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

	        audioServiceReceiver = new AudioServiceReceiver();
	        if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
	        }
        }

        if (setRingtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app830307.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev710560.app830307.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app830307.Audio364515.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev710560.app830307.Audio364515.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev710560.app830307.Audio364515.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev710560.app830307.Audio364515.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev710560.app830307.Audio364515.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
	            broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Until the service connects, this shows the not-playing state; onServiceConnected
        // refreshes again.
        refreshPlaybackUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The scroll position is stored on every pause, so a later rebuild of the list can return
        // to it.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Expandable playlists are saved unless the manager is already saving or expanding one.
        if (playlistExpandable && !Audio364515_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The cache pass is cancelled so it stops changing the cache and the list once the screen
        // has stopped.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A binding is unbound once requested, and both flags reset so onStart binds again.
        if (serviceBound || serviceBindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioServiceReceiver != null) {
	        broadcastManager.unregisterReceiver(audioServiceReceiver);
	        audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
	    // View references are dropped so the next lookups find the views again, and
	    // progressUpdater stops once it sees seekBar as null.
	    trackTitleView = null;
	    seekBar = null;

        // Stops the refresh animation and clears any start still waiting for the menu.
        stopRefreshAnimation();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        super.onSaveInstanceState(savedInstanceState);

        // The keys match the reads in onCreate; the pending item is written only while a fetch is
        // in progress.
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is written only while the info dialog is showing; onCreate reads 0
        // otherwise.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
	protected void onDestroy() {

        // The metadata task is cancelled and the service reference dropped before the base class
        // tears the activity down.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress; the next onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    // This listener gets trigged whenever the use clicks on a menu item that is in a context menu.
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu item's id carries the track index and its group carries the action, as
        // onCreateContextMenu adds them. An id of -1 goes straight to the base class.
        boolean handled = true;
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            switch (item.getGroupId()) {
                // Groups 1 to 3 act only when the matching sound is allowed. The write-settings
                // permission comes first; without it, the system screen is opened and the request
                // resumes in onActivityResult.
                case 1: // ringtone
                {
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, trackIndex);
                        } else {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                    }
                    break;
                }
                case 2: // notification sound
                {
                    if (notificationSoundAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, trackIndex);
                        } else {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                    }
                    break;
                }
                case 3: // alarm sound
                {
                    if (alarmSoundAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, trackIndex);
                        } else {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                    }
                    break;
                }
                case 4: // share
                {
                    // Sharing builds the text with describeTrack and falls back to listening_to
                    // with the app name; a missing playlist or item shows an error toast instead.
                    String shareText = "";
                    if (shareAllowed) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
	                            shareText = describeTrack(audioItem);
	                            if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to,
                                            AppStrings.appName(this, defaultStationId));
                                }

                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }
                case 11: // download and play
                {
                    // Download and play works only for downloadable items that are not live
                    // streams. The cache download is given a PendingIntent for AudioService's PLAY
                    // action with this track, the playlist id, the manager's action prefix and a
                    // pending load intent for the playlist file.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets a fresh request code from IdGenerator.
                            // PendingIntents whose intents differ only in extras and share a
                            // request code match one another, so without distinct codes one
                            // track's play intent could stand in for another's.
                            int requestId = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent intent = new Intent("com.mivorio.dev710560.app830307.audio.action.PLAY", null,
                                    this, AudioService.class);
                            intent.putExtra("com.mivorio.dev710560.app830307.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.mivorio.dev710560.app830307.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                intent.putExtra("com.mivorio.dev710560.app830307.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            intent.putExtra("com.mivorio.dev710560.app830307.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio364515_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.mivorio.dev710560.app830307.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio364515_PlaylistManager.createLoadIntent(this, "Audio364515_playlist.json");
                            intent.putExtra("com.mivorio.dev710560.app830307.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            PendingIntent intentResult = PendingIntent.getService(this,
                                    requestId,
                                    intent,
                                    0);
                            if (intentResult != null) {
                                // With the cache service bound, the download is requested
                                // directly; otherwise a DOWNLOAD intent with AUTOPLAY set carries
                                // the same PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri,
                                            false,
                                            true,
                                            intentResult);
                                } else {
                                    Intent dlIntent = new Intent("com.mivorio.dev710560.app830307.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    dlIntent.putExtra("com.mivorio.dev710560.app830307.extra.FROM_URI", audioItem.uri);
                                    dlIntent.putExtra("com.mivorio.dev710560.app830307.extra.AUTOPLAY", true);
                                    dlIntent.putExtra("com.mivorio.dev710560.app830307.extra.AUTOPLAY_INTENT", intentResult);
                                    startService(dlIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                } break;
                case 12: // download
                {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // A plain download uses the same bound-or-intent split, with AUTOPLAY
                            // false.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri);
                            } else {
                                Intent dlIntent = new Intent("com.mivorio.dev710560.app830307.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                dlIntent.putExtra("com.mivorio.dev710560.app830307.extra.FROM_URI", audioItem.uri);
                                dlIntent.putExtra("com.mivorio.dev710560.app830307.extra.AUTOPLAY", false);
                                startService(dlIntent);
                            }
                        }
                    }
                } break;
                case 13: // cancel download
                {
	                // Cancelling a download needs the bound cache service.
	                if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
	                        audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                } break;
                case 14: // play
                case 15:
                {
                    // Groups 14 and 15 both start the track.
                    playTrack(trackIndex);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
	            case 16: // pause
                {
	                // Pause acts only on the track the service is currently on in this playlist;
	                // other rows do nothing. Stop below uses the same test.
	                boolean isActiveTrack = false;
		            if (audioService != null && playlist != null) {
                        isActiveTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                    }
		            if (isActiveTrack) {
			            audioService.playlistOffset = 0;
						audioService.setContinuePlayback(false);
			            Intent intent = new Intent(audioService.getPauseAction(), null,
					            this, audioService.getClass());
			            startService(intent);
		            }
		            break;
	            }
	            case 17: // stop
                {
	                boolean isActiveTrack = false;
		            if (audioService != null && playlist != null) {
                        isActiveTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                    }
		            if (isActiveTrack) {
                        audioService.playlistOffset = 0;
                        audioService.setContinuePlayback(false);
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
		            break;
	            }
                case 18: // restart from the beginning
                {
                    // Restart: the track the service is on seeks to 0 and its stored cache
                    // position is reset, while any other track only gets its stored position
                    // reset. The list redraws when either happened.
                    boolean cacheCleared = false;
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playlistOffset = 0;
                            audioService.setContinuePlayback(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
	                            audioCacheService.setPosition(playlist.getUri(trackIndex), 0);
                            }
                            cacheCleared = true;
                        } else if (audioCacheService != null) {
	                        audioCacheService.setPosition(playlist.getUri(trackIndex), 0);
	                        cacheCleared = true;
                        }
                    }
                    if (cacheCleared) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
	                        adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }
                case 19: // delete from cache
                {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            // Delete goes through the bound cache service, or through a DELETE
                            // intent when it is not bound.
                            if (audioCacheService != null) {
	                            audioCacheService.delete(audioItem.uri);
                            } else {
                                Intent dlIntent = new Intent("com.mivorio.dev710560.app830307.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                dlIntent.putExtra("com.mivorio.dev710560.app830307.extra.FROM_URI", audioItem.uri);
                                startService(dlIntent);
                            }
                        }
                    }
                    break;
                }
                case 6: // track info
                {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            // Both kinds of item take the same path: the item is stored as
                            // pending, and showDialog(3) lets onPrepareDialog start the fetch.
                            if (audioItem.type.isLiveStream()) {
                                pendingTrackInfoItem = audioItem;
	                            showDialog(DIALOG_GET_TRACK_INFO);
                            } else {
	                            pendingTrackInfoItem = audioItem;
	                            showDialog(DIALOG_GET_TRACK_INFO);
                            }
                        }
                    }
                    break;
                }
                // Unknown groups go to the base class.
                default: {
	                handled = super.onContextItemSelected(item);
                    break;
                }
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
	}

    @Override
    public void onCreateContextMenu(ContextMenu menu, int trackIndex) {
        // Only valid indexes get entries. Each entry's group is the action and its item id is the
        // track index, which onContextItemSelected reads back.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone radio.
            if (ringtoneAllowed && hasPhoneService()) {
	            menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundAllowed) {
	            menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundAllowed) {
	            menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored; any other position starts that track through playTrack.
        if (position < 0) {
            return;
        }
        playTrack(position);
	    getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

}
