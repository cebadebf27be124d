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

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the control buttons and as the adapter's item-click and
 * context-menu listener, so row taps reach onItemClick and long presses reach onCreateContextMenu
 * and onContextItemSelected.
 */
public class Audio364567
extends MivorioActivity
implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Bundle key under which lastBadUrl is written in onSaveInstanceState and read back in
     * onCreate, so a live-stream URL that returned no metadata stays remembered across recreation.
     */
    private static final String LAST_BAD_URL = "LastBad7Html";

    private static boolean sReady = true;
    /**
     * Static, so every instance of this activity shares one helper; its only use here is the
     * isParentReachable check.
     */
    private static ActivityHelper sAppHelper = new ActivityHelper();

    /**
     * Fill colour handed to onToolbarSwatchReady; it is painted onto the music controls
     * background.
     */
    private int toolbarColor;
    /**
     * Obtained first thing in onCreate; onStart registers the three receivers through it and
     * onStop unregisters them, so the broadcasts they handle stay inside this process.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Last text passed to setTrackTitle. Several paths compare it with the no_track string to
     * decide whether the title may be overwritten or cleared, and it is saved as "StatusText" so
     * the title comes back after recreation.
     */
    private String statusText;

    /**
     * onStop cancels any task held here and clears the field.
     */
    private Audio364567.CacheSyncTask cacheSyncTask;

    /**
     * Inflated by onCreateDialog for the track-info dialog; onPrepareDialog fills it and
     * onSaveInstanceState reads the scroll offset from its scroll view.
     */
    private View trackInfoView;
    /**
     * These track-info values are what onPrepareDialog shows; showTrackInfo sets them and
     * onSaveInstanceState and onCreate carry them across recreation under the TrackInfo keys, so a
     * reopened dialog shows the same text and scroll position.
     */
    int     trackInfoScrollY;
    String  trackInfoTitle;
    String  trackInfoAlbum;
    String  trackInfoArtist;
    String  trackInfoYear;
    String  trackInfoShoutcast;
    String  trackInfoDescription;
    /**
     * Track whose info is being fetched: set by the context menu's info action before the progress
     * dialog is shown, read by onPrepareDialog to start the fetch, cleared when a result arrives
     * or the fetch is cancelled, and saved as "GettingTrackInfo".
     */
    AudioItem pendingItem;

    // for metadata tasks
    TrackInfoTask metadataTask;
    /**
     * Live-stream URL whose last metadata fetch produced nothing. isNewBadUrl compares against it,
     * so a second info request for the same URL shows an empty result at once instead of fetching
     * again.
     */
    volatile String lastBadUrl;

    /**
     * Result of Playlist.isExpandable over the track type and file arrays. When true the playlist
     * comes from the playlist manager through load, expand and save, and onStop and onRestart keep
     * it in step; when false onCreate builds it straight from resources.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is played as soon as both the playlist and the service are
     * present; onServiceConnected and updateListAdapter check it and clear it after use.
     */
    private boolean autoStartPending;
    private boolean retainingConfig;

    protected RecyclerView recyclerView;
    /**
     * The position of the first fully visible row is read from this manager by savePlaybackState
     * and scrolled back to by updateListAdapter.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Non-null only while the options menu keeps the refresh item; the refresh progress methods
     * expand or collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that refresh progress was requested while refreshMenuItem did not exist yet, so
     * onCreateOptionsMenu can show it once the item is there; it is also saved across recreation.
     */
    private boolean progressPending;

    /**
     * Whether the options menu keeps the refresh item; onCreate sets it from playlistExpandable
     * and it is saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * True from the moment showTrackInfo shows the info dialog until OK or cancel clears it;
     * onPrepareDialog fills the dialog only while it is set, and a restored true value can make
     * onCreate load the playlist with a zero maximum age.
     */
    boolean showingTrackInfo;

    /**
     * This screen's playlist. It can be replaced by the service's own instance when the service
     * already holds the same playlist, or by the manager's playlist when PLAYLIST_LOADED or
     * PLAYLIST_EXPANDED arrives.
     */
    private Playlist playlist;
    private AudioLoader pendingBinder;

    //------------------

    int defaultShareIconId = -1;

    /**
     * With pendingTrackIndex, remembers which sound to set (1 ringtone, 2 notification, 3 alarm,
     * the same numbers as the context menu groups) and for which track while the write-settings
     * screen or the storage permission prompt is open; -1 in both means nothing is pending, and
     * each finished or refused attempt resets them to -1.
     */
    private int pendingRequestCode        = -1;
    private int pendingTrackIndex         = -1;

    //---------------------------
    // MUSIC CONTROLS

    private ImageButton playButton;
    /**
     * Control views are looked up lazily with findViewById by the setters below whenever the field
     * is null; onStop and playTrack null some of them so the next update finds them again.
     */
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created once by showToast and reused, so a new message replaces the text of the same toast
     * instead of queuing another one behind it.
     */
    private Toast toast = null;

    // control colors get from theme
    private int accentColor         = 0xDFFFFFFF;
    /**
     * accentColor marks active controls and tintColor inactive shuffle and repeat icons;
     * applyThemeColors recomputes both from the toolbar theme or swatch.
     */
    private int tintColor           = 0xDFFFFFFF;

    // determines which of the long-click type menu options are enabled 
    private boolean ringtoneEnabled     = false;
    /**
     * With these defaults the long-press menu offers only track info and share;
     * onContextItemSelected checks the same flags again before acting on the ringtone,
     * notification, alarm and share groups.
     */
    private boolean notificationEnabled = false;
    private boolean alarmEnabled        = false;
    private boolean shareEnabled        = true;
    //---------------

    private boolean showShareMenu = true;       // defaults to 'show'

    /**
     * Flipped by the blinker's runnable on each tick so the current-time view alternates between
     * visible and invisible.
     */
    private boolean titleVisible = false;

    /**
     * serviceBound becomes true when the connection arrives; serviceStarted becomes true as soon
     * as bindService is called, so onStart does not bind a second time while a bind is pending.
     * onStop unbinds if either is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;

    /**
     * Created along with the activity on the main thread, so runnables posted to it, the info
     * dialog work and the error toasts, run on the main thread whichever thread the metadata
     * listener calls from.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;

    /**
     * Taken from the binder's serviceRef in onServiceConnected and cleared in onDestroy; uses are
     * guarded by a null check or by isPlaylistPlaying, which requires it.
     */
    private AudioService audioService;
    /**
     * Connection for the player service; onStart and playTrack bind with it.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder iBinder) {
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;

            // Refreshes seek bar, times, title and buttons from the service's current state before
            // the playlists are reconciled.
            updateUiState();

            // If the service holds this playlist and is paused, the time display starts blinking,
            // the same signal the Paused broadcast gives.
            if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (null != blinker)
                    blinker.start();
            }

            // Reconciles playlists: an empty service gets this screen's playlist; a service
            // already holding the same playlist keeps its own instance, which this screen and its
            // adapter then adopt so both share one current index and state; a service holding
            // another playlist is left untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playlistOffset = 0;
                    audioService.setContinuePlayback(false);
                }
                else {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playlistOffset = 0;
                        audioService.setContinuePlayback(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Pending auto-play runs only after the playlists are reconciled. An AutoPlayTrack
                // index from the launching intent wins over autoStartPending, and both are cleared
                // so the request fires once; for example AutoPlayTrack 2 plays the third row and
                // resets autoPlayTrack to -1.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoStartPending = false;
                }
                else if (autoStartPending) {
                    playTrack(0);
                    autoStartPending = false;
                }

            }

            // Icons are redrawn from the stored preferences once the service is connected.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Receives the player service's local broadcasts. onReceive returns at once unless the service
     * holds this screen's playlist, so events about another playlist never change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaylistPlaying())
                return;

            if ("com.mivorio.dev710560.app830307.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra carries a PlaybackState constant name; Enum.valueOf throws on a
                // name that is not a constant and on null, so a sender must include a valid name.
                String stateStr = intent.getStringExtra("com.mivorio.dev710560.app830307.extra.STATE");
                intent.getIntExtra("com.mivorio.dev710560.app830307.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateStr)) {
                    // Preparing shows the new track's now-playing text, the pause button and a
                    // zeroed time.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        startBlinking();
                        if (null != seekBar)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    // The seek bar is looked up again because onStop sets the field to null. The
                    // title is blanked unless it already reads no_track.
                    case Stopped:
                        if (null == seekBar)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (null != seekBar)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        startBlinking();
                        if (null != statusText && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    // updateUiState also starts the once-a-second progress updates.
                    case Playing:
                        updateUiState();
                        updatePlayPauseButtons(true);
                        startBlinking();
                        break;
                    // Paused starts the time flashing instead of stopping the blinker as the other
                    // states do.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                            blinker.start();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list so rows can reflect which track is playing.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();

            } else if ("com.mivorio.dev710560.app830307.broadcast.POSITION_CHANGED".equals(action)) {
                if (null != seekBar) {
                    // The SEEK_POSITION extra, 0 when missing, moves both the seek bar and the
                    // time text.
                    int newPosition = intent.getIntExtra("com.mivorio.dev710560.app830307.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPosition);
                    setCurrentTimeText(TimeFormatter.format(newPosition));
                }
            } else if ("com.mivorio.dev710560.app830307.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newText = intent.getStringExtra("com.mivorio.dev710560.app830307.extra.NOW_PLAYING_TEXT");
                // Missing or empty text becomes no_track. Otherwise, while the service is stopped
                // and the title does not already read no_track, the title is blanked instead; for
                // example a stopped service announcing "Song" under a title of "Listening to X"
                // leaves an empty title.
                if (newText == null || newText.length() == 0) {
                    newText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && null != statusText && !statusText.equals(getString(R.string.no_track)))
                        newText = "";
                }
                setTrackTitle(newText);

            } else if ("com.mivorio.dev710560.app830307.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev710560.app830307.broadcast.ERROR".equals(action)) {
                // An ERROR broadcast with a message shows it in the title line; without a message
                // nothing changes.
                String msg = intent.getStringExtra("com.mivorio.dev710560.app830307.extra.ERROR_MESSAGE");
                if (msg != null)
                    setTrackTitle(msg);
            }
        }
    }

    private AudioServiceReceiver audioServiceReceiver;


    /**
     * Connection for the cache service; on connect it keeps the reference, sets the flag and calls
     * mergeCache and then openCache with the two cache index file names.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder iBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheServiceBound = true;

            // Cache index files
            cacheService.mergeCache("audio_cache.dat");
            cacheService.openCache("Audio364567_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            pendingBinder = null;
        }
    };

    /**
     * When null, the download, delete and cache-then-play actions fall back to sending intents to
     * AudioCacheService; cancelling a download, and resetting a track that is not the service's
     * current one, need it set.
     */
    private AudioCacheService cacheService;
    private boolean cacheServiceBound = false;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }


    //-----------------
    // Set Ringtone
    //-----------------
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev710560.app830307.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev710560.app830307.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    private SetRingtoneReceiver setRingtoneReceiver;


    //-----------------
    // Playlist Manager
    //-----------------
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles the playlist manager's replies to the LOAD, EXPAND and SAVE intents this
         * activity sends.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev710560.app830307.Audio364567.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced: true when the service has no playlist or
                // holds the same playlist as the current local one, and only then is the new
                // playlist pushed to the service further down.
                boolean playlistAttached = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The modes come from preferences and overwrite the loaded playlist's own, so the
                // user's last choice wins over what the saved file held.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands the playlist over through its static slot; null means there is
                // nothing to apply and the broadcast changes nothing.
                Playlist newPlaylist = Audio364567_PlaylistManager.getLoadedPlaylist();
                if (null != newPlaylist) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Runs after playlist already points at newPlaylist, so applyLoadedPlaylist's
                    // comparison with playlist compares the service playlist with the loaded one.
                    applyLoadedPlaylist(playlist);
                    updateListAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Writes the loaded playlist back through the manager's SAVE action, now
                    // carrying the current modes.
                    savePlaylist();

                    if (playlistAttached) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistOffset = 0;
                    }

                    updateUiState();

                    // Restarts the blinking time if the service is paused on this playlist.
                    if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (null != blinker)
                            blinker.start();
                    }
                }
            }
            else if ("com.mivorio.dev710560.app830307.Audio364567.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager has no playlist to give, the list is rebuilt from the resource
                // arrays through expandPlaylist, which also shows refresh progress.
                expandPlaylist();
            }
            else if ("com.mivorio.dev710560.app830307.Audio364567.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED except for the save, which the EXPAND intent
                // already asked the manager to do; refresh progress is hidden even when no
                // playlist arrives.
                boolean playlistAttached = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio364567_PlaylistManager.getLoadedPlaylist();
                if (null != newPlaylist) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyLoadedPlaylist(playlist);
                    updateListAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (playlistAttached) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistOffset = 0;
                    }
                }

                hideRefreshProgress();
            }
            else if ("com.mivorio.dev710560.app830307.Audio364567.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev710560.app830307.Audio364567.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra names a PlaylistStatus constant; only an expanding error hides
                // the progress, since in the code here only expandPlaylist shows it.
                String statusString = intent.getStringExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.STATUS");

                if (null != statusString) {
                    switch (PlaylistStatus.valueOf(statusString)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        /**
         * Moves a freshly loaded playlist onto the service while keeping the service's place. A
         * service holding a different playlist is left alone. If the service's current index is -1
         * or no longer points at its current item, that item is looked up in the loaded playlist,
         * first by item and then by URI; for example a current item sitting at position 5 of the
         * loaded list makes 5 current. Otherwise the service's own index is reused.
         */
        private void applyLoadedPlaylist(Playlist loadedPlaylist) {
            if (null != audioService && null != loadedPlaylist) {
                // Make sure index and current URL match if still in playlist
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null) {
                    Playlist.checkConsistency();
                    if (!servicePlaylist.isEqualTo((Object) playlist)) {
                        // A different playlist on the service ends the method before the hand-off,
                        // so the service keeps playing what it has.
                        if (!servicePlaylist.isSamePlaylist(loadedPlaylist))
                            return;

                        int index = servicePlaylist.getCurrentIndex();

                        if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                            AudioItem item = audioService.getCurrentItem();
                            if (item != null) {
                                index = loadedPlaylist.indexOf(item);
                                if (index == -1)
                                    index = loadedPlaylist.indexOfUri(item.uri);
                            } else {
                                index = -1;
                            }
                        }

                        // An index that is still -1 or out of range leaves the loaded playlist's
                        // own current index as it was.
                        if (loadedPlaylist.isValidIndex(index))
                            loadedPlaylist.setCurrentIndex(index);
                    }

                    // The loaded playlist takes over the service's playback state so rows drawn
                    // from it match the player.
                    loadedPlaylist.playbackState = audioService.getState();
                }

                audioService.setPlaylist(loadedPlaylist);
                audioService.playlistOffset = 0;
            }
        }
    }

    private PlaylistManagerReceiver playlistManagerReceiver;

    //-----------------------------------------------
    // Blinking time display
    //-----------------------------------------------

    private BlinkController blinker = new BlinkController(
    new Runnable() {
        @Override
        public final void run() {
            // Each tick of the blinker runs this, showing or hiding the current-time view
            // according to titleVisible and then flipping it, which makes the time flash; nothing
            // happens before the view has been looked up.
            if (null != currentTimeView) {
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Stops the blinker and makes the time visible again; the blinker.start() calls on the paused
     * paths begin the flashing.
     */
    private void startBlinking() {
        if (null != blinker && null != currentTimeView) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    //-------------------------------------
    // Misc controller support methods
    //-------------------------------------

    private void showToast(String message) {
        // Null or empty messages are ignored; the toast is made once with empty text and then
        // reused through setText.
        if (message != null && message.length() > 0) {
            if (null == toast)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (null != toast) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so the saved state and later
     * comparisons still see the newest title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (null == trackTitleView)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (null != trackTitleView)
            trackTitleView.setText(title);
    }

    /**
     * Like the other setters, looks the view up only while the field is null and skips the update
     * if the layout has no such view.
     */
    private void setCurrentTimeText(String time) {
        if (null == currentTimeView)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (null != currentTimeView)
            currentTimeView.setText(time);
    }

    private void setTotalTimeText(String time) {
        if (null == totalTimeView)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (null != totalTimeView)
            totalTimeView.setText(time);
    }

    /**
     * Of play and pause, one is made visible and the other gone. Pause appears only when the
     * caller says playing and the service holds this playlist; for example the service playing
     * another playlist still leaves play showing here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isReallyPlaying = isPlaying && isPlaylistPlaying();

        if (null == playButton)
            playButton = (ImageButton) findViewById(R.id.play);
        if (null != playButton)
            playButton.setVisibility(isReallyPlaying ? View.GONE : View.VISIBLE);

        if (null == pauseButton)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (null != pauseButton)
            pauseButton.setVisibility(isReallyPlaying ? View.VISIBLE : View.GONE);
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with accentColor; SEQUENTIAL sets the plain
     * shuffle drawable with tintColor; any other constant resets drawable and tint and returns
     * before the shared colour filter.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        int color = tintColor;
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (null != shuffleIcon) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the local and the service playlists, redraws the icon, stores the mode
     * under "PLAYLIST_MODE" and toasts msg when it is non-empty. Switching to SEQUENTIAL only sets
     * the mode field; this method does not reorder either list in that case.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        Playlist servicePlaylist = null;

        if (null != playlist) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                // The list is redrawn at once because shuffling reorders the rows.
                if (recyclerView.getAdapter() != null) recyclerView.getAdapter().notifyDataSetChanged();
            }
        }

        if (null != audioService) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (null != servicePlaylist) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service playlist is shuffled only when there is no local playlist or
                // hasSameOrder reports an order different from the just-shuffled local one.
                if (null == playlist || !servicePlaylist.hasSameOrder(playlist))
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);


        // Persist the mode in the audio preferences
        SharedPreferences preferences = getAudioPreferences();
        if (null != preferences) {
            SharedPreferences.Editor editor = preferences.edit();
            if (null != editor) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        //--------------------------------

        if (msg != null && msg.length() > 0)
            showToast(msg);
    }

    /**
     * The stored preference decides: its default is SEQUENTIAL when the key is missing, so the
     * fallback through playlist, service and SEQUENTIAL is reached only if no preferences object
     * is returned. A stored name that is not a constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences preferences = getAudioPreferences();
        if (null != preferences)
            mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

        if (null == mode) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * ONE_TRACK and ALL_TRACKS both end up tinted with accentColor by the final setColorFilter and
     * OFF with tintColor; the drawable is what tells ONE_TRACK from ALL_TRACKS, and ALL_TRACKS's
     * theme-primary filter is replaced by that final call.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        int color = tintColor;
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (null != repeatIcon) {
            switch (mode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.themeAttrColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service is told through setRepeatMode while the local playlist's field is set directly;
     * the choice is stored under "REPEAT_MODE" so getRepeatMode, the menus and later playlists
     * read it back.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (null != audioService) {
            audioService.setRepeatMode(mode);
        }
        if (null != playlist) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        // Persist the mode in the audio preferences
        SharedPreferences preferences = getAudioPreferences();
        if (null != preferences) {
            SharedPreferences.Editor editor = preferences.edit();
            if (null != editor) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        //--------------------------------

        if (msg != null && msg.length() > 0)
            showToast(msg);
    }

    /**
     * Same order as getShuffleMode: the stored value, defaulting to OFF, normally decides, and the
     * fallbacks matter only without a preferences object.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences preferences = getAudioPreferences();
        if (null != preferences)
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

        if (null == mode) {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * Maps the three RingtoneManager types to display names for the error toasts; any other value
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }

        throw new IllegalArgumentException("Invalid type: " + type);
    }

    /**
     * Checks run in order: external storage mounted, a playlist, an item at a valid position, not
     * a live stream, and for the ringtone type a device with telephony. The first failed check
     * shows a long toast; passing all of them starts SetRingtoneService with the item, the
     * playlist folder and the type.
     */
    private void setRingtone(int position, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if (null != playlist) {
                if (playlist.isValidIndex(position))
                    item = playlist.getItem(position);
                if (null != item) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        // Notification and alarm sounds are allowed without telephony; only the
                        // ringtone type is refused there.
                        if (!isCellularDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev710560.app830307.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev710560.app830307.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev710560.app830307.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, under "listIndex", plus
     * the playlist's state name and current index, in this activity's own preferences rather than
     * the shared audio file. Nothing is written without a layout manager.
     */
    private void savePlaybackState() {
        if (null != layoutManager) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (null != preferences) {
                SharedPreferences.Editor editor = preferences.edit();
                if (null != editor) {
                    editor.putInt("listIndex", index);
                    if (null != playlist) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service is bound and holds the same playlist as this screen, whatever its
     * playback state; the receivers, controls and menus use it to decide whether the service's
     * events and actions concern this screen.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Null or empty names count as missing; otherwise the cache service's path for the name must
     * exist on disk.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Builds "title (details)" followed by the URI when it is shareable, then wraps it with
     * listening_to. Examples: title "Song", artist "A", no album, year "1999" gives "Song (A,
     * 1999)"; no artist, album "B", year "2000" gives "Song (B, 2000)"; only a year gives "Song
     * (1999)". Without a title the URI alone is used, and with neither the result is an empty
     * string, not a wrapped one.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum)
                            details = details + ", " + album;
                        if (hasYear)
                            details = details + ", " + year;
                    } else if (!hasAlbum) {
                        if (hasYear)
                            details = details + year;
                    } else {
                        details = details + album;
                        if (hasYear)
                            details = details + ", " + year;
                    }
                    title = details + ")";
                }

                // A shareable URI is appended after the title and a single space.
                text = item.hasShareableUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String source = item.uri;
                if (source != null && source.length() > 0)
                    text = item.uri;
            }
        }
        return text.length() == 0 ? "" : getString(R.string.listening_to, text);
    }

    //--------------------
    // METADATA TASKS
    //--------------------

    /** Ends the pending track-info request, as showTrackInfo does first. */
    void hideTrackInfoLoading() {
        metadataTask = null;
        pendingItem = null;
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

    /**
     * Clears the pending request at once, then posts the dialog work to the main thread through
     * the handler.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        metadataTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed, not just dismissed, so the next info request
                    // creates it again together with its cancel listener.
                    removeDialog(DIALOG_METADATA_TASK);

                    String shoutcastMetadata;

                    // TrackMetadata.empty() is compared by reference, so only that instance or
                    // null counts as no metadata.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String newline = System.getProperty("line.separator");

                        // With a stream title the dialog title becomes the track title, a blank
                        // line and the stream title, using the platform line separator for each
                        // break.
                        String streamTitle = metadata.getSongTitle();
                        if (streamTitle.length() > 0)
                            trackInfoTitle = item.title + newline + newline + streamTitle;
                        else
                            trackInfoTitle = item.title;

                        StringBuilder sb = new StringBuilder();
                        // The stream block lists online or offline, with any non-zero status
                        // counting as online, then current and unique listeners, peak, maximum and
                        // bitrate, one per line.
                        sb.append(getString((metadata.status != 0)
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline)).
                                append(newline);
                        sb.append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)).append(newline);
                        sb.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(newline);
                        sb.append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(newline);
                        sb.append(getString(R.string.metadata_bitrate, metadata.bitrate));
                        shoutcastMetadata = sb.toString();
                    }
                    else {
                        trackInfoTitle = item.title;
                        shoutcastMetadata = "";
                    }

                    trackInfoShoutcast = shoutcastMetadata;
                    // Artist, album and year are set blank on this path, so onPrepareDialog hides
                    // those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    // A live stream that gave no metadata is remembered as lastBadUrl, so the next
                    // info request for it skips the fetch and shows this same empty result
                    // straight away.
                    if ((metadata == null || metadata == TrackMetadata.empty()) && item.type.isLiveStream() && isNewBadUrl(item.uri))
                        lastBadUrl = item.uri;
                }
            });
        }
    }

    /**
     * A null URL is never new, so for a live stream without a URI onPrepareDialog shows empty info
     * without fetching.
     */
    private boolean isNewBadUrl(String url) {
        return (url != null && !url.equals(lastBadUrl));
    }

    //----------------------

    private static String getAnalyticsEventName() {
        // Yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }
    @Override
    protected boolean isParentReachable(){ return sAppHelper.isReachable(this, "material"); }
    @Override
    protected boolean isDetailActivity() { return false; }
    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }
    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Audio364567_activity_title); }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        // Inflates audio_main, the layout whose recycler, music_controls stub, control and ad ids
        // onCreate and the setters look up.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }


    //*******************
    // REFRESH tasks
    //*******************

    private void expandPlaylist() {
        // Builds an expander for the playlist path with the stored modes and this class as owner,
        // puts the built playlist into the manager's static slot, then sends EXPAND with the four
        // track resource arrays and the playlist file name; the receiver handles the answer as
        // PLAYLIST_EXPANDED or ERROR, and refresh progress shows meanwhile.
        Intent intent = new Intent("com.mivorio.dev710560.app830307.Audio364567.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio364567_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio364567/playlist_830307_710560_364567";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio364567_PlaylistManager.setLoadedPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.FILES_RES_ID", R.array.Audio364567_track_files);
        intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio364567_track_titles);
        intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio364567_track_descriptions);
        intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio364567_track_types);
        intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.FILENAME", "Audio364567_playlist.json");
        // Asks the manager to save after expanding, which is why the receiver's expanded branch
        // does not call savePlaylist.
        intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshProgress();
    }

    /**
     * Asks the manager to load the saved playlist file, passing the maximum age in milliseconds;
     * callers pass 86400000 (24 hours) or 0. The answer comes back as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long freshnessPeriodInMillis) {
        Intent intent = new Intent("com.mivorio.dev710560.app830307.Audio364567.PlaylistManager.action.LOAD", null, this, Audio364567_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.FILENAME", "Audio364567_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.MAX_AGE_MILLISECS", freshnessPeriodInMillis);
        startService(intent);
    }

    //------------------------------------
    // CONTEXT MENU
    //------------------------------------

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        // Builds the long-press menu for a row: the item id carries the track index and the group
        // id the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share), which
        // onContextItemSelected decodes. An invalid index leaves the menu empty, and the ringtone
        // entry also needs a telephony device.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);

            if (null != item) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && isCellularDevice())
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the track index set by onCreateContextMenu; -1 goes straight to the
        // superclass.
        int index = menuItem.getItemId();

        if (index != -1) {
            switch (menuItem.getGroupId()) {
                // Groups 1 to 3 go on only when their flag is set. Without write-settings access
                // the user is sent through requestWriteSettingsPermission first; the group number
                // travels on as the sound kind and as the permission request code.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings())
                            setRingtoneAfterPermission(1, index);
                        else
                            requestWriteSettingsPermission(1, index);
                        return true;
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings())
                            setRingtoneAfterPermission(2, index);
                        else
                            requestWriteSettingsPermission(2, index);
                        return true;
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings())
                            setRingtoneAfterPermission(3, index);
                        else
                            requestWriteSettingsPermission(3, index);
                        return true;
                    }
                    break;
                // Share sends buildNowPlayingText's result as plain text, or listening_to with the
                // app name when that is empty; a missing playlist or item gives a toast and falls
                // through as handled.
                case 4:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        int stringId;

                        if (playlist != null) {
                            AudioItem item = playlist.getItem(index);
                            if (null != item) {
                                String text = buildNowPlayingText(item);
                                if (text.length() == 0)
                                    text = getString(R.string.listening_to, AppStrings.appName(this, defaultShareIconId));

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                stringId = R.string.error_could_not_get_selected_item;
                                Toast.makeText(this, stringId, Toast.LENGTH_LONG).show();
                            }
                        } else
                        {
                            stringId = R.string.error_no_playlist;
                            Toast.makeText(this, stringId, Toast.LENGTH_LONG).show();
                        }

                        if (null != shareIntent) {
                            startActivity(shareIntent);
                            return true;
                        }
                    }
                    break;
                // Info only records the item and shows the progress dialog; onPrepareDialog starts
                // the actual fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (null != item) {
                            item.type.isLiveStream();
                            pendingItem = item;
                            showDialog(DIALOG_METADATA_TASK);
                        }
                    }
                    break;

                // Group 11 downloads a non-stream track and plays it when the download completes:
                // the play intent is wrapped in a PendingIntent given to the cache. Fresh request
                // codes from IdGenerator keep each PendingIntent distinct, since with flags 0 the
                // system hands back an earlier one with an equal intent and request code, still
                // carrying that one's extras.
                case 11: // PLAY
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);

                        if (null != item && item.isDownloadable() && !item.type.isLiveStream()) {
                            int saveId = IdGenerator.next();

                            Playlist autoPlaylist = playlist;
                            String title = item.title;

                            // Intent that will play the track we select
                            Intent playIntent = new Intent("com.mivorio.dev710560.app830307.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev710560.app830307.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.mivorio.dev710560.app830307.extra.PLAYER_TYPE", 0);
                            if (null != autoPlaylist)
                                playIntent.putExtra("com.mivorio.dev710560.app830307.extra.PLAYLIST_ID", autoPlaylist.id);
                            playIntent.putExtra("com.mivorio.dev710560.app830307.extra.PLAYLIST_MANAGER_PREFIX", Audio364567_PlaylistManager.getPrefix());
                            if (null != title && !title.isEmpty())
                                playIntent.putExtra("com.mivorio.dev710560.app830307.extra.TITLE", title);

                            // Tell the play intent to load its playlist if necessary
                            Intent loadIntent = Audio364567_PlaylistManager.createLoadIntent(this, "Audio364567_playlist.json");
                            PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                            playIntent.putExtra("com.mivorio.dev710560.app830307.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                            // Create one-shot pending intent and
                            // give it the cache service to broadcast when caching completes
                            PendingIntent pendingIntent = PendingIntent.getService(this, saveId, playIntent, 0);
                            if (null != pendingIntent) {
                                // With the cache service bound the download is requested directly;
                                // otherwise a DOWNLOAD intent with AUTOPLAY true and the same
                                // pending intent starts it.
                                if (null != cacheService) {
                                    cacheService.download(item.uri, false, true, pendingIntent);
                                } else {
                                    Intent cacheIntent = new Intent("com.mivorio.dev710560.app830307.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev710560.app830307.extra.FROM_URI", item.uri);
                                    cacheIntent.putExtra("com.mivorio.dev710560.app830307.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.mivorio.dev710560.app830307.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(cacheIntent);
                                }
                            } else {
                                // A null PendingIntent stops the action with a toast, still
                                // reported as handled.
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                    }
                    break;
                // Group 12 caches a downloadable non-stream track without playing it afterwards,
                // with the same direct-or-intent choice.
                case 12: // CACHE
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (null != item && item.isDownloadable() && !item.type.isLiveStream()) {
                            if (null != cacheService) {
                                cacheService.download(item.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev710560.app830307.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev710560.app830307.extra.FROM_URI", item.uri);
                                cacheIntent.putExtra("com.mivorio.dev710560.app830307.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }

                            return true;
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; there is no intent to fall back on.
                case 13:  // CANCEL_DOWNLOAD
                    if (null != playlist && null != cacheService) {
                        AudioItem item = playlist.getItem(index);
                        if (null != item) {
                            cacheService.cancelDownload(item.uri);
                            return true;
                        }
                    }
                    break;
                // Groups 14 and 15 both play the row right away through playTrack.
                case 14:
                case 15:  // START_PLAYBACK
                    playTrack(index);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return true;
                // Pause and stop act only on the row that is current in the playlist the service
                // holds; the offset and continue flag are reset before the action intent is sent.
                case 16: // PAUSE_PLAYBACK
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(index)) {
                            audioService.playlistOffset = 0;
                            audioService.setContinuePlayback(false);

                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                case 17: // STOP_PLAYBACK
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(index)) {
                            audioService.playlistOffset = 0;
                            audioService.setContinuePlayback(false);

                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                // Resetting the service's current track seeks the player to 0 and clears the
                // cached position; any other row only has its cached position cleared, which needs
                // the cache service. A successful reset redraws the list.
                case 18: // RESET_POSITION
                    if (audioService != null && playlist != null) {
                        boolean reset = false;

                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playlistOffset = 0;
                            audioService.setContinuePlayback(false);

                            audioService.seekTo(0);

                            if (null != cacheService)
                                cacheService.setPosition(playlist.getUri(index), 0);

                            reset = true;
                        } else {
                            if (null != cacheService) {
                                cacheService.setPosition(playlist.getUri(index), 0);
                                reset = true;
                            }
                        }
                        if (reset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                // Delete goes through the bound cache service or, without it, a DELETE intent.
                case 19:  // DELETE_CACHED
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (null != item) {
                            if (null != cacheService) {
                                cacheService.delete(item.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev710560.app830307.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev710560.app830307.extra.FROM_URI", item.uri);
                                startService(cacheIntent);
                            }
                            return true;
                        }
                    }
                    break;
                // Unknown groups go to the superclass, while a known group that did not act breaks
                // out of the switch and is still reported as handled below.
                default:
                    return super.onContextItemSelected(menuItem);
            }

            return true;
        }

        return super.onContextItemSelected(menuItem);
    }

    //---------------------
    // LISTENERS
    //---------------------

    @Override
    public void onClick(View view) {
        // Play hands this playlist to the service and asks it to play the playlist's current
        // index, or index 0 without a playlist. Pause and stop send the service's own action
        // strings.
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistOffset = 0;

                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.mivorio.dev710560.app830307.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.mivorio.dev710560.app830307.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                // Previous and next go through the service when it holds this playlist; otherwise
                // they only move the local selection and redraw, with a toast when there is no
                // playlist.
                case R.id.prev:
                    if (isPlaylistPlaying()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isPlaylistPlaying()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                // Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF, ONE_TRACK,
                // ALL_TRACKS, then back to OFF, each change with a toast.
                case R.id.indicator_shuffle:
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    else
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    break;
                case R.id.indicator_repeat:
                    switch (getRepeatMode()) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
            }
        }
    }

    //------------------------------
    // MORE GENERIC CONTROLS
    //------------------------------


    private SharedPreferences getAudioPreferences() {
        // A named preferences file rather than getPreferences, so any activity opening the same
        // name shares the shuffle and repeat choices; savePlaybackState uses this activity's own
        // file instead.
        return getSharedPreferences("com.mivorio.dev710560.app830307.AudioActivity", Context.MODE_PRIVATE);
    }



    @Override protected void onUserLeaveHint() {
    }

    /**
     * Managed dialog ids passed to showDialog and removeDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_METADATA_TASK = 3;


    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when none; played once by
     * onServiceConnected or updateListAdapter and then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * When swatchColor equals 0xFFFFFFFF, as in the call from onCreate, the accent comes from the
     * toolbar theme's text colour if that theme attribute resolves; any other swatch is used as
     * is. The tint is derived from the accent through the same theme, or equals the accent without
     * one. Play, pause, previous, next, title and both times take the accent; shuffle and repeat
     * take the tint until their update methods recolour them.
     */
    private void applyThemeColors(int swatchColor) {
        if (0xFFFFFFFF == swatchColor) {
            int themeId = ThemeUtils.themeAttrResId(this, R.attr.toolbar_theme);
            if (0 != themeId)
                accentColor = ThemeUtils.textColor(ThemeUtils.themed(this, themeId));
        }
        else
            accentColor = swatchColor;

        tintColor = accentColor;
        int toolbarTheme = ThemeUtils.themeAttrResId(this, R.attr.toolbar_theme);
        if (0 != toolbarTheme)
            tintColor = ThemeUtils.inactiveColor(ThemeUtils.themed(this, toolbarTheme), accentColor);

        ImageView icon = (ImageView) findViewById(R.id.play);
        if (null != icon)
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        icon = (ImageView) findViewById(R.id.pause);
        if (null != icon)
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView text = (TextView) findViewById(R.id.track_title);
        if (null != text)
            text.setTextColor(accentColor);
        text = (TextView) findViewById(R.id.time_current);
        if (null != text)
            text.setTextColor(accentColor);

        icon = (ImageView) findViewById(R.id.prev);
        if (null != icon)
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        icon = (ImageView) findViewById(R.id.next);
        if (null != icon)
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        icon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (null != icon)
            icon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (null != icon)
            icon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        text = (TextView) findViewById(R.id.time_total);
        if (null != text)
            text.setTextColor(accentColor);
    }

    /**
     * Copies the service's position to the seek bar and time on each run, then reposts itself
     * after 1000 ms while the service is playing, so the updates stop on their own once playback
     * stops. A position of -1 shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && null != seekBar) {
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressRunnable, 1000);
            }
        }
    };

    /**
     * Rebuilds the player controls from the service. With the service holding this playlist the
     * seek bar is enabled and, once the service is prepared, gets the duration as its maximum
     * along with the title, both times and the progress loop; otherwise everything is reset to
     * zero, the title to no_track, and the list is redrawn.
     */
    private void updateUiState() {
        // Looked up fresh on every call because onStop nulls the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (null != seekBar) {
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when nothing set it yet or it reads
                    // no_track; playTrack nulls trackTitleView so a newly started track also gets
                    // its text here.
                    if (null == trackTitleView || null == statusText || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());

                    String time;
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTimeText(time);

                    int duration = audioService.getDuration();
                    time = (duration != -1) ? TimeFormatter.format(duration) : "0:00";
                    setTotalTimeText(time);

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000);
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is set on every call. Dragging seeks the service only while it
                // holds this playlist, but the time text follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && null != audioService) {
                            if (isPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                    @Override public void onStartTrackingTouch(SeekBar seekBar) { }
                    @Override public void onStopTrackingTouch(SeekBar seekBar) { }
                });


                // audioService is known to be non-null on this branch through isPlaylistPlaying.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                startBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Order matters: the broadcast manager and controls are set up before state is restored, state
     * is restored before the playlist is chosen because a restored info dialog changes the load
     * age, and theme colours come last, once the controls exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio364567_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The music controls are inflated into the stub; if inflation yields nothing the stub is
        // hidden.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID, the inflated controls keep the root id from their own
            // layout. onToolbarSwatchReady looks the controls up by that id.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (null == inflated)
                stub.setVisibility(View.GONE);
        }

        if (null == playButton)
            playButton = (ImageButton) findViewById(R.id.play);
        if (null != playButton)
            playButton.setOnClickListener(this);

        if (null == pauseButton)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (null != pauseButton)
            pauseButton.setOnClickListener(this);

        ImageButton rewindButton = (ImageButton) findViewById(R.id.prev);
        if (null != rewindButton)
            rewindButton.setOnClickListener(this);
        ImageButton forwardButton = (ImageButton) findViewById(R.id.next);
        if (null != forwardButton)
            forwardButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (null != shuffleButton)
            shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (null != repeatButton)
            repeatButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean trackInfoPending = false;
        // Restores the dialog and title state written by onSaveInstanceState; trackInfoPending
        // becomes true when the info dialog was showing or a fetch was under way.
        if (null != savedInstanceState) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending        = showingTrackInfo;
            lastBadUrl              = savedInstanceState.getString(LAST_BAD_URL);
            pendingItem             = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                trackInfoPending = true;
            trackInfoTitle          = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum          = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist         = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear           = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast      = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription    = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY =        savedInstanceState.getInt   ("TrackInfoScrollY", 0);
            statusText              = savedInstanceState.getString("StatusText");
            if (null != statusText)
                setTrackTitle(statusText);

            progressPending     = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction   = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable  = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack       = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoStartPending = false;

        // If the manager is already loading or expanding, no new request is sent and the answer
        // arrives as a broadcast. On a fresh start expandability is computed here, while after
        // recreation the saved flags are kept, and progress is shown again if an expansion is
        // running.
        if (Audio364567_PlaylistManager.isLoadingOrExpanding(this)) {
            if (null == savedInstanceState) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio364567_track_types, R.array.Audio364567_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio364567_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }
        else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio364567_track_types, R.array.Audio364567_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Passes a maximum age of 86400000 ms (24 hours), or 0 when the info dialog was
                // open or a fetch was pending.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            }
            else {
                // A non-expandable playlist is built straight from the four resource arrays with
                // the stored modes and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio364567/playlist_830307_710560_364567";
                Playlist.PlaylistExpander filledExpander = expander.fromResources(this, R.array.Audio364567_track_files, R.array.Audio364567_track_titles, R.array.Audio364567_track_descriptions, R.array.Audio364567_track_types);
                filledExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                filledExpander.shuffleMode = getShuffleMode();
                filledExpander.repeatMode = getRepeatMode();
                filledExpander.ownerClassName = getClass().getName();
                playlist = filledExpander.build();

                updateListAdapter();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // Passing 0xFFFFFFFF makes applyThemeColors take the accent from the toolbar theme.
        applyThemeColors(0xFFFFFFFF);
    }

    /**
     * Creates the two managed dialogs. The info dialog's OK and cancel both clear
     * showingTrackInfo. Cancelling the progress dialog, when a metadata task is running, cancels
     * it, clears the request and removes the dialog so the next request creates it again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, 
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface d, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }
                                ).create();
            case DIALOG_METADATA_TASK:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_METADATA_TASK);
                        }
                    }
                });
                return progressDialog;
        }

        return super.onCreateDialog(id);
    }
    /**
     * Runs before each showing of a managed dialog. For the info dialog, each of the artist,
     * album, year, stream and description sections shows its heading, line and text when its value
     * is non-empty and hides all three otherwise; an empty title shows track_has_no_title.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (null != textView)
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                // The description section ends the method unless a description was shown, so the
                // scroll offset is restored only in that case.
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                    } else {
                        return;
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                    return;
                }

                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                if (null != scrollView) {
                    // Posted so the scroll happens after the view has been laid out with the new
                    // text.
                    scrollView.post(new Runnable() {
                        @Override
                        public final void run() {
                            scrollView.scrollTo(0, trackInfoScrollY);
                        }
                    });
                }
            }
        } else if (id == DIALOG_METADATA_TASK) {
            // For the progress dialog, starts the fetch for pendingItem: live streams use
            // MetadataFetchTask unless the URL equals lastBadUrl, other tracks use AssetInfoTask
            // on the asset file descriptor or RemoteMetadataTask on the URI. Each listener ends in
            // showTrackInfo.
            final AudioItem item = pendingItem;
            if (null != item) {
                if (item.type.isLiveStream()) {
                    if (isNewBadUrl(item.uri)) {
                        pendingItem = item;

                        TrackInfoTask.Listener metadataListener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackMetadata result) {
                                showTrackInfo(item, result);
                            }
                        };

                        MetadataFetchTask shoutcastTask = new MetadataFetchTask(metadataListener);
                        metadataTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                    }
                    else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    pendingItem = item;

                    TrackInfoTask.Listener assetListener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(TrackMetadata metadata) {
                            showTrackInfo(item, metadata);
                        }
                    };

                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(assetListener);
                        metadataTask = assetTask;
                        try {
                            // The playlist folder, when set, prefixes the asset name; for example
                            // folder "tracks" and uri "a.mp3" open "tracks/a.mp3".
                            String fileName = item.uri;

                            String folderName = playlist != null ? playlist.folder : null;
                            if (null != folderName && !"".equals(folderName))
                                fileName = folderName + "/" + fileName;

                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;
                            if (null != handler)
                                handler.post(
                                new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_METADATA_TASK);
                                        Toast.makeText(Audio364567.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                    }
                                });
                        }
                    } else {
                        RemoteMetadataTask remoteTask = new RemoteMetadataTask(assetListener);
                        metadataTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no pending item the same error is shown the same deferred way.
                if (null != handler)
                    handler.post(
                    new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_METADATA_TASK);
                            Toast.makeText(Audio364567.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    });
            }
        }
    }

    //---------------------------------------

    private void updateListAdapter() {
        // Creates the adapter on first use and later only swaps its playlist, then scrolls to the
        // saved listIndex. With the service bound, a pending auto-play starts only if the service
        // is stopped or paused on another playlist, so a track of this playlist that is already
        // paused is not restarted; the request is cleared either way.
        if (null == recyclerView)
            return;

        if (null == recyclerView.getAdapter())
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio364567));
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Set scroll position
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (null != preferences) {
            int index = preferences.getInt("listIndex", 0);
            if (null != layoutManager)
                layoutManager.scrollToPosition(index);
        }

        if (null != playlist && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistIsOnService = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistIsOnService))
                    playTrack(autoPlayTrack);

                autoPlayTrack = -1;
            }
            else if (autoStartPending) {
                boolean playlistIsOnService = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistIsOnService))
                    playTrack(0);
            }
            else
                return;

            autoStartPending = false;
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored; any other row is played.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0)
            return;

        playTrack(position);

        Audio364567.getAnalyticsEventName();
        Audio364567.this.getActivityTitleForAnalytics();
    }

    /**
     * Marks the index current on the local playlist even when no service is bound. The row must
     * exist in the adapter and the service must be set before the playlist and a PLAY intent go to
     * the service.
     */
    private void playTrack(int index) {
        if (null != playlist)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (null != item && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playlistOffset = 0;
            audioService.setContinuePlayback(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev710560.app830307.extra.TRACK_INDEX", index);
            startService(intent);

            // Nulling the view makes the next updateUiState replace the title with the service's
            // text.
            trackTitleView = null;

            // Binds with the play intent when no bind has happened yet; otherwise refreshes the
            // controls at once.
            if (!serviceBound) {
                serviceStarted = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updateUiState();
            }

        }
    }


    //-----------------------------------------------
    // ACTIVITY RESULTS
    //-----------------------------------------------

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the system write-settings screen: with access granted, a pending sound request
        // continues into the storage permission step; otherwise the request is dropped.
        switch (requestCode) {
            case REQ_CHANGE_SETTINGS:
                if (canWriteSettings()) {
                    if (-1 != pendingRequestCode && -1 != pendingTrackIndex)
                        setRingtoneAfterPermission(pendingRequestCode, pendingTrackIndex);
                }
                else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    //********************************************
    // LIFECYCLE
    //********************************************

    @Override
    protected void onPause() {
        // Stores the list position and playback state each time the screen leaves the foreground.
        super.onPause();

        savePlaybackState();
        retainingConfig = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Binds to the player service once with a START intent and registers the three receivers, each
     * only when not already registered, so onStart and onStop stay paired. The controls are
     * refreshed at the end, possibly before any connection has arrived.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;

            Intent intent = new Intent("com.mivorio.dev710560.app830307.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev710560.app830307.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app830307.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev710560.app830307.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev710560.app830307.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev710560.app830307.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev710560.app830307.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (null != audioServiceReceiver)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app830307.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev710560.app830307.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (null != setRingtoneReceiver)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app830307.Audio364567.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev710560.app830307.Audio364567.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev710560.app830307.Audio364567.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev710560.app830307.Audio364567.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev710560.app830307.Audio364567.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (null != playlistManagerReceiver)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        updateUiState();
    }

    //-----

    @Override
    protected void onStop() {
        // Mirrors onStart: saves an expandable playlist unless the manager is busy saving or
        // expanding, stops the cache check, unbinds, unregisters every receiver, drops the cached
        // title and seek bar views and hides refresh progress.
        super.onStop();

        if (playlistExpandable && !Audio364567_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also runs when a bind was requested but has not connected yet, as bindService
        // was already called.
        if (serviceBound || serviceStarted) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarted = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;

        seekBar = null;

        hideRefreshProgress();
    }

    /**
     * Cancels any running metadata fetch and drops the request and the service reference before
     * the activity goes away.
     */
    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    //------------------
    // MENUS

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share is kept as an always-visible action with its icon, or removed when showShareMenu
        // is false. Refresh stays only with needRefreshAction, and a progress request made before
        // the item existed is replayed now.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareMenu) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (null != menuItem) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (null != menuItem) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending)
                showRefreshProgress();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * goto_current_track only shows a toast. Refresh stores the list position and expands the
     * playlist again. The repeat items need a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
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
            // Share prefers the prepared service's now-playing text, leaving out the no_track
            // placeholder, plus the current item's URI when shareable; otherwise the local current
            // item's text is used. For example text "Song" and URI "u" give listening_to for
            // "Song", a space, then "u"; with nothing at all the app name is used.
            case R.id.share:
                String text = "";

                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, trackTitle);

                    AudioItem item2 = audioService.getCurrentItem();
                    if (null != item2 && item2.hasShareableUri()) {
                        if (text.length() > 0)
                            text += " ";
                        text += item2.uri;
                    }
                } else if (playlist != null && -1 != playlist.getCurrentIndex()) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (text.length() == 0)
                    text = getString(R.string.listening_to, AppStrings.appName(this, defaultShareIconId));

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);

                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item))
                return true;
            else
                return false;
        }
        else
            return true;
    }

    /**
     * Checks the radio entries of the shuffle and repeat submenus from the stored modes; any
     * repeat mode other than ALL_TRACKS and ONE_TRACK checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (null != menuItem) {
            SubMenu submenu = menuItem.getSubMenu();
            if (null != submenu) {
                Playlist.ShuffleMode mode = getShuffleMode();
                menuItem = submenu.findItem(mode ==
                        Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (null != menuItem)
                    menuItem.setChecked(true);
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (null != menuItem) {
            SubMenu submenu = menuItem.getSubMenu();
            if (null != submenu) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id;

                switch (mode) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                }

                menuItem = submenu.findItem(id);
                if (null != menuItem)
                    menuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The scroll offset is taken from the live dialog view only while it is showing; otherwise no
     * offset is written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        savedInstanceState.putString(LAST_BAD_URL, lastBadUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (null != scrollView) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle",          trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum",          trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist",         trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear",           trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast",      trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription",    trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady",   progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction",              needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable",           playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Puts the current playlist into the manager's static slot and sends SAVE with the playlist
     * file name; the receiver handles the answer as PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev710560.app830307.Audio364567.PlaylistManager.action.SAVE", null, this, Audio364567_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.FILENAME", "Audio364567_playlist.json");
        Audio364567_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Before API 23 writing system settings had no runtime check, so access counts as granted.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    /**
     * Request code for the system write-settings screen, matched in onActivityResult; it differs
     * from 1 to 3, which are used for the storage permission request.
     */
    private static final int REQ_CHANGE_SETTINGS = 50;

    /**
     * The same click listener serves both buttons and tells them apart by which; back presses and
     * outside taps go to cancelListener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Second step of setting a sound, which needs WRITE_EXTERNAL_STORAGE. With it granted the
     * sound is set right away and the pending values cleared; without it the user sees a rationale
     * dialog when the platform asks for one, or the request directly, with the sound kind as
     * request code so onRequestPermissionsResult knows which sound to set.
     */
    private void setRingtoneAfterPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface d, int which) {
                        switch (which) {
                            case Dialog.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case Dialog.BUTTON_POSITIVE:
                                // Uses pendingRequestCode at click time, which still holds the
                                // sound kind stored above.
                                ActivityCompat.requestPermissions(Audio364567.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
                );
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        }
        else {
            switch (requestCode) {
                case 1:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * First step of setting a sound on API 23 and later: explains the need, then opens the system
     * write-settings screen for this package; onActivityResult carries on from there with
     * REQ_CHANGE_SETTINGS.
     */
    private void requestWriteSettingsPermission(final int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case Dialog.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev710560.app830307"));
                                startActivityForResult(intent, REQ_CHANGE_SETTINGS);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Only for expandable playlists: after an EXPANDED status the playlist is expanded again,
     * after SAVED it is reloaded with a 24-hour maximum age, and any other status leaves it alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audio364567_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    /**
     * Collapses the refresh action view if the item exists and forgets any pending request.
     */
    private void hideRefreshProgress() {
        if (null != refreshMenuItem)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        progressPending = false;
    }

    /**
     * For example showRefreshProgress from onCreate runs before the options menu exists, so only
     * progressPending is set; onCreateOptionsMenu later sees it and calls this again with the item
     * present.
     */
    private void showRefreshProgress() {
        if (null != refreshMenuItem) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        }
        else
            progressPending = true;
    }

    /**
     * With no TelephonyManager the device is treated as a phone; otherwise any phone type other
     * than PHONE_TYPE_NONE counts.
     */
    private boolean isCellularDevice() {
        boolean isPhone = false;

        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (null == tm)
            isPhone = true;
        else
            isPhone = (TelephonyManager.PHONE_TYPE_NONE != tm.getPhoneType());

        return isPhone;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * A fill colour other than 0xFFFFFFFF becomes the controls' background; the swatch then
     * recolours the controls through applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int fillColor, int swatchColor) {
        if (0xFFFFFFFF != fillColor) {
            toolbarColor = fillColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (null != controls)
                controls.setBackgroundColor(toolbarColor);
        }

        applyThemeColors(swatchColor);
    }

    /**
     * Loads the content ad again into the same layout that onCreate used.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Request codes 1, 2 and 3 are the sound kinds from setRingtoneAfterPermission; on a grant the
     * pending track gets that sound. An empty result array, as on an interrupted request, sets
     * nothing. The pending values are cleared whatever the code, including codes passed on to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && PackageManager.PERMISSION_GRANTED == grantResults[0])
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && PackageManager.PERMISSION_GRANTED == grantResults[0])
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && PackageManager.PERMISSION_GRANTED == grantResults[0])
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    // Checks the cache entries of the playlist against the files on disk and the player state
    final class CacheSyncTask extends AsyncTask {
        @Override
        protected final Object doInBackground(Object[] params) {
            // For each playlist item known to the cache, makes the downloaded flag match the file
            // on disk, turns a DOWNLOADED state into a flag or into NONE, starts queued downloads
            // when isDownloadAllowed, and marks PLAYING or STREAMING entries that are not the
            // service's current item as STOPPED. The current item gets STREAMING, PLAYING or
            // PAUSED from the service and is skipped while the service is stopped. Without a
            // service only the disk checks run. The loop stops early on cancellation, and the
            // Boolean result says whether anything changed.
            boolean changed = false;
            if (playlist != null && cacheService != null) {
                boolean storageAvailable = NetworkState.isStorageAvailable();
                boolean networkAvailable = NetworkState.isDownloadAllowed();
                if (audioService != null) {
                    boolean playlistOnService = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentItem = playlistOnService ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String source = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (cacheService.contains(source)) {
                                CacheItem cacheItem = cacheService.getItem(source);
                                if (cacheItem.downloaded) {
                                    // A downloaded entry whose file is missing, or whose storage
                                    // is unavailable, loses its downloaded flag; for example a
                                    // deleted cache file turns downloaded true into false.
                                    if (!(storageAvailable && isCachedFileAvailable(cacheItem.fileName))) {
                                        cacheService.setDownloaded(source, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && isCachedFileAvailable(cacheItem.fileName)) {
                                        cacheService.setDownloaded(source, true);
                                    } else {
                                        cacheService.setState(source, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (networkAvailable && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playlistOnService || !isCurrent)) {
                                    cacheService.setState(source, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's state is set from the service even when the cache
                            // had no entry for it.
                            if (playlistOnService && isCurrent) {
                                CacheItem.CacheState newState;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                cacheService.setState(source, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String source = item.uri;
                            if (cacheService.contains(source)) {
                                CacheItem cacheItem = cacheService.getItem(source);
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    cacheService.setDownloaded(source, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && isCachedFileAvailable(cacheItem.fileName)) {
                                        cacheService.setDownloaded(source, true);
                                    } else {
                                        cacheService.setState(source, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
