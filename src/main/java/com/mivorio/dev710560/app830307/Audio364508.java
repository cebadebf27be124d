/*
 * Shows an audio playlist in a RecyclerView with play, pause, seek, previous, next, shuffle and
 * repeat controls, and drives a bound AudioService by sending it action intents. The playlist
 * comes from a separate playlist manager service. The activity starts load, expand or save
 * requests and passes playlists through that manager's static current-playlist holder. Results
 * come back as local broadcasts that replace the activity's playlist and hand it to the player
 * service. Player broadcasts keep the seek bar, times, title and buttons in step. Shuffle and
 * repeat modes persist in shared preferences, and binding and receivers are set up in onStart and
 * released in onStop.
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

public class Audio364508 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * ringtone assignment that was waiting on that permission.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Returned as the analytics type and lowercased by getAnalyticsEvent, which gives
     * "audio_event".
     */
    private static final String TYPE_VALUE = "Audio";

    /**
     * Static helper shared by all instances; isParentReachable asks it with the "material" key.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
    private static boolean logEnabled = true;

    /**
     * Name of the shared-preferences file that holds the shuffle and repeat mode names, separate
     * from the activity-private preferences used for the list position.
     */
    private static final String PREFS_KEY = "com.mivorio.dev710560.app830307.AudioActivity";

    /**
     * Keys in the activity's getPreferences store, written by savePosition; refreshList reads
     * LIST_POSITION_KEY back to scroll the list after it is rebuilt.
     */
    private static final String LIST_POSITION_KEY = "listIndex";
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";

    /**
     * Preference keys whose values are ShuffleMode and RepeatMode enum names; getShuffleMode and
     * getRepeatMode turn them back into enums with valueOf, so any stored value must be a valid
     * constant name.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * Launch-intent extras; AUTO_PLAY_TRACK_EXTRA carries a row index that is played once both the
     * player service and the playlist are available.
     */
    private static final String FROM_NOTIFICATION_EXTRA = "fromNotification";
    private static final String AUTO_PLAY_TRACK_EXTRA = "AutoPlayTrack";

    /**
     * Bundle keys for the track-info dialog texts, the pending info request and the refresh-menu
     * flags; onSaveInstanceState writes them and onCreate reads them back.
     */
    private static final String DIALOG_SHOWING_KEY = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String KEY_LAST_BAD_HTML_PAGE = "LastBad7Html";
    private static final String KEY_STATUS_TEXT = "StatusText";
    private static final String KEY_TRACK_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Resource id handed to AppStrings.appName when share text falls back to the app name; it
     * stays -1 in this class.
     */
    int defaultArtResId = -1;

    /**
     * Joined into the expander path: "Audio364508/" plus the base gives
     * "Audio364508/playlist_830307_710560_364508".
     */
    private final static String PLAYLIST_FOLDER = "Audio364508/";
    private final static String PLAYLIST_FILE_BASE = "playlist_830307_710560_364508";
    /**
     * File name the playlist manager loads from and saves to for this activity.
     */
    private final static String PLAYLIST_FILENAME = "Audio364508_playlist.json";

    /**
     * When cacheConnection connects, the cache service merges CACHE_FILENAME first and then opens
     * CACHE_FOLDER.
     */
    private final static String CACHE_FILENAME = "audio_cache.dat";
    private final static String CACHE_FOLDER = "Audio364508_cache.dat";

    /**
     * Set in onCreate; savePosition reads its first fully visible row and refreshList scrolls back
     * to it.
     */
    protected LinearLayoutManager layoutManager;

    protected RecyclerView recyclerView;

    /**
     * Last text passed to setTrackTitle. It is compared with the no_track string to decide whether
     * the title may be replaced, and it is saved across recreation.
     */
    private String statusText;

    /**
     * These views are looked up lazily with findViewById whenever the field is null. seekBar is
     * fetched again on every updateControls, and trackTitleView is nulled in playTrack and onStop
     * so the next use finds it again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Ringtone type (1 ringtone, 2 notification, 3 alarm) and row index waiting for a permission
     * result. -1 in both means nothing is pending, and every deny, cancel or completion path
     * resets both.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The activity's current playlist. It may be swapped for the service's instance in
     * onServiceConnected or for the manager's in PlaylistManagerReceiver. The adapter and service
     * are re-pointed each time, so all three keep sharing one object.
     */
    private Playlist playlist;
    /**
     * True when Playlist.isExpandable finds track types in the resources. It decides whether the
     * playlist goes through the manager in onCreate, is reloaded in onRestart and is saved in
     * onStop.
     */
    private boolean playlistExpandable;

    /**
     * One Toast reused by showToast, so a new message replaces the text of one still on screen
     * instead of queueing behind it.
     */
    private Toast toast = null;

    /**
     * Background color of the music controls, set from the dialog color in onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Tints for active controls and for inactive indicators; these starting values hold only until
     * applyToolbarColors derives them from the toolbar theme or the palette swatch.
     */
    private int accentColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * Refresh action in the options menu, kept so setRefreshPending and clearRefreshPending can
     * expand or collapse its action view. It is null while no menu exists or when the menu has no
     * refresh item.
     */
    private MenuItem refreshMenuItem;

    /**
     * serviceBound is set by onServiceConnected, and bindRequested as soon as bindService is
     * called. onStart skips binding while either is true, and onStop unbinds and clears both if
     * either is true, so the connection is bound at most once per start.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Set false in onCreate. While true, whichever of onServiceConnected or refreshList first sees
     * both the service and a playlist plays row 0 and clears it.
     */
    private boolean pendingAutoPlay;

    /**
     * Feature switches for the context menu. Each one gates both adding its entry in
     * onCreateContextMenu and acting on it in onContextItemSelected.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;

    /**
     * When false, onCreateOptionsMenu removes the share action.
     */
    private boolean shareMenuVisible = true;


    /**
     * Direct reference to the player service, taken from its binder; it is null until the first
     * connection and again after onDestroy.
     */
    private AudioService audioService;
    /**
     * Connection for the player service. Besides recording the binding, its connect callback
     * reconciles the service's playlist with the activity's and runs any pending auto-play,
     * because both steps need the service instance.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service object, so the activity calls its
            // methods directly; get() can yield null, which the later checks allow for.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Runs before the playlists are reconciled, so it reflects whatever the service held
            // at connection time; an auto-play below may refresh the controls again through
            // playTrack.
            updateControls();
            // A service that is paused on this playlist resumes the blinking time display that
            // marks the paused state.
            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            // Reconciles the two playlists. An empty service takes ours. A service already holding
            // the same playlist keeps its own instance, and the activity and adapter adopt it so
            // current index and state stay shared. A service holding a different playlist is not
            // changed by this step.
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                if (p == null || p.size() == 0) {
                    // The service has no playlist (or an empty one) so set it to our current one.
                    audioService.setPlaylist(playlist);
                    audioService.playlistOffset = 0;
                    audioService.setContinuePlayback(false);
                } else if (playlist.isSamePlaylist(p)) {
                    // The service already holds this playlist, so use the service's instance.
                    playlist = p;
                    audioService.playlistOffset = 0;
                    audioService.setContinuePlayback(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(p);
                    }
                }
                // An explicit auto-play row from the launch intent wins over the generic pending
                // flag, and both are cleared so playback starts only once. Without a playlist yet
                // neither runs here, and refreshList handles them after loading.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            // The indicators are redrawn from the stored modes, which getShuffleMode and
            // getRepeatMode read from preferences.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService still refers to the old instance until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Cache service reached through cacheConnection. The context-menu download, delete and
     * position actions call it directly when it is set, and otherwise fall back to start-service
     * intents.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Background cache reconciliation task, cancelled in onStop.
     */
    private SyncTask cacheSyncTask;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Same binder pattern as the player connection: the service object is taken from the
            // binder's reference.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.mergeCache(CACHE_FILENAME);
            cacheService.openCache(CACHE_FOLDER);
        }
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // serviceHolder is cleared together with the cache flag.
            serviceHolder = null;
        }
    };

    /**
     * Track-info dialog state. trackInfoView is inflated in onCreateDialog for dialog 2, and the
     * string fields below feed onPrepareDialog and survive recreation through the saved bundle.
     * trackInfoScrollY restores the description's scroll offset.
     */
    private View trackInfoView;
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 is up. It is stored as a Parcelable
     * in the bundle, so onCreate treats the dialog as still showing after recreation.
     */
    AudioItem pendingTrackItem;
    /**
     * Fetch task in flight, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream or asset whose info failed to load. isNewBadHtml compares
     * against it so onPrepareDialog does not query the same stream again, and it is kept in the
     * saved bundle.
     */
    volatile String lastBadHtml;

    /**
     * Each tick toggles the current-time label, which marks a paused track. It starts on Paused,
     * and hideTimeText stops it and leaves the label visible.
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
     * Visibility applied on the next blink tick; flipped after each tick.
     */
    private boolean blinkVisible = false;

    /**
     * Created on the UI thread, so runnables posted to it from fetch callbacks run there and may
     * touch views and dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * refreshAvailable keeps the refresh item in the menu. refreshSpinning records a requested
     * spinner when the menu item did not exist yet, so onCreateOptionsMenu can start it later.
     * Both are saved across recreation.
     */
    private boolean refreshAvailable;
    private boolean refreshSpinning;

    /**
     * Display rotation captured in onCreate.
     */
    private int displayRotation = -1;

    private AudioLoader serviceHolder;

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retained;

    /**
     * Row index from AUTO_PLAY_TRACK_EXTRA, where -1 means no auto-play; it is cleared once
     * onServiceConnected or refreshList acts on it.
     */
    private int autoPlayTrack = -1;

    /**
     * Receivers registered with the local broadcast manager in onStart and unregistered in onStop.
     * A null field means not registered, which keeps onStart from registering twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Seek-bar ticker that reads the service position once per second. It reposts itself only
     * while the service is playing, so pausing or stopping ends the loop, and updateControls
     * starts it again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            final AudioService d = audioService;
            if (d != null) {
                final SeekBar sb = seekBar;
                if (sb != null) {
                    int ct = audioService.getCurrentPosition();
                    // A position of -1 means none is known; it is shown as 0:00, and SeekBar
                    // clamps the negative progress to its minimum.
                    if (ct == -1) {
                        sb.setProgress(ct);
                        setCurrentTime("0:00");
                    } else {
                        sb.setProgress(ct);
                        String time = TimeFormatter.format(ct);
                        setCurrentTime(time);
                    }
                    if (audioService.isPlaying()) {
                        sb.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Runs a ringtone assignment of the given type (1 ringtone, 2 notification, 3 alarm) for a row
     * once WRITE_EXTERNAL_STORAGE is held. Type and row are stored first so the permission result
     * can finish the job. If the permission is already granted, it calls setAsRingtone at once and
     * clears the pending pair. The type doubles as the permission request code, which
     * onRequestPermissionsResult maps back to a RingtoneManager type.
     */
    private void applyWithStoragePermission(final int type, final int trackIndex) {
        final Audio364508 activity = this;
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;
        String feature = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(activity, feature) != PackageManager.PERMISSION_GRANTED) {
            // When the user has denied before, a rationale dialog comes first. Only its OK button
            // goes on to request the permission; Cancel or dismissing clears the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, feature)) {
                DialogInterface.OnClickListener pl = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String feature = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored pendingPermissionType is the request code, equal to
                                // the type passed in.
                                ActivityCompat.requestPermissions(activity,
                                        new String[] { feature },
                                        pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                };
                DialogInterface.OnCancelListener cl = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                String msg = getString(R.string.file_save_permission_request);
                showMessageDialog(msg, pl, cl);
            } else {
                // No rationale is needed, so the permission is requested straight away with the
                // type as request code.
                ActivityCompat.requestPermissions(activity,
                        new String[] { feature },
                        type);
            }
        } else {
            // Maps the type to a RingtoneManager constant. Any other value does nothing, but the
            // pending pair is still cleared.
            switch (type) {
                case 1:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load PLAYLIST_FILENAME, with maxAgeMillis limiting how
     * old the saved file may be. onCreate passes 0 while a track-info dialog is showing and one
     * day otherwise. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
     * and the latter triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev710560.app830307.Audio364508.PlaylistManager.action.LOAD", null,
                this, Audio364508_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /** Ends the pending track-info request, as showTrackInfo does first. */
    void hideTrackInfoLoading() {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    /** Puts the track-info fields into the track-info view. */
    void updateTrackInfoViews() {
        setTrackInfoTexts(trackInfoView, trackTitle, trackArtist, trackAlbum,
                trackYear, trackShoutcast, trackDescription);
    }

    /** Resets the info dialog's scroll offset, as the show path does before showDialog(2). */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Fills the info-dialog fields for a live-stream item and shows dialog 2. The pending-request
     * fields are cleared at once, but the view work is posted to the main-thread handler because
     * fetch callbacks that call this may not be on it. With metadata, the title becomes the item
     * title, a blank line and the song title: "Radio" and "Tune" give Radio, an empty line, then
     * Tune.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata meta) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Closes the progress dialog for good so the next showDialog(3) builds a fresh
                    // one.
                    removeDialog(3);
                    String shoutcast = "";
                    // TrackMetadata.empty() is compared by identity. That sentinel, like null,
                    // leaves the shoutcast text blank and the title as the item title.
                    if (meta != null && meta != TrackMetadata.empty()) {
                        String line = System.getProperty("line.separator");
                        trackTitle = meta.getSongTitle();
                        // An empty song title leaves just the item title.
                        if (trackTitle.length() > 0) {
                            final StringBuilder trackTitleBuilder = new StringBuilder();
                            trackTitleBuilder.append(item.title);
                            trackTitleBuilder.append(line);
                            trackTitleBuilder.append(line);
                            trackTitleBuilder.append(meta.getSongTitle());
                            trackTitle = trackTitleBuilder.toString();
                        } else {
                            trackTitle = item.title;
                        }

                        int stringId;

                        // A nonzero status reads as online.
                        if (meta.status != 0) {
                            stringId = R.string.metadata_status_online;
                        } else {
                            stringId = R.string.metadata_status_offline;
                        }
                        String statusOnline = getString(stringId);

                        // The lines are joined with the platform line separator: status, current
                        // and unique listeners, peak, maximum, then bitrate with no trailing
                        // separator.
                        StringBuilder stringBuilder = new StringBuilder();
                        stringBuilder.append(statusOnline);
                        stringBuilder.append(line);

                        String currentListeners = getString(R.string.metadata_current_listeners,
                                meta.currentListeners, meta.uniqueListeners);
                        stringBuilder.append(currentListeners);
                        stringBuilder.append(line);

                        String peakListeners = getString(R.string.metadata_peak_listeners,
                                meta.peakListeners);
                        stringBuilder.append(peakListeners);
                        stringBuilder.append(line);

                        String maxListeners = getString(R.string.metadata_max_listeners,
                                meta.maxListeners);
                        stringBuilder.append(maxListeners);
                        stringBuilder.append(line);

                        String bitrate = getString(R.string.metadata_bitrate, meta.bitrate);
                        stringBuilder.append(bitrate);
                        shoutcast = stringBuilder.toString();
                    } else {
                        trackTitle = item.title;
                    }
                    trackShoutcast = shoutcast;
                    // Artist, album and year are blanked, so onPrepareDialog hides those rows for
                    // streams.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    // A new dialog starts at the top of the description.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Tints the shuffle toggle. SEQUENTIAL shows the plain icon in the inactive color, and SHUFFLE
     * keeps the current icon in the accent color. The default branch applies the inactive look and
     * returns before the shared tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    return;
            }
            btn.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's, then repaints the
     * indicator, stores the mode and shows msg if it is non-empty. Turning SHUFFLE on reorders the
     * activity playlist in place and redraws the rows. Switching back to SEQUENTIAL only changes
     * the flag, so neither list is reordered here.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        Playlist p = playlist;
        if (p != null) {
            p.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                p.shuffle();
                if (recyclerView.getAdapter() != null) recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
        Playlist sP;
        if (audioService != null) {
            sP = audioService.getPlaylist();
        } else {
            sP = null;
        }
        // The service playlist is reshuffled only when there is no activity playlist or its order
        // differs from the activity's.
        if (sP != null) {
            sP.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (p == null || !sP.hasSameOrder(p))) {
                // The service playlist has not been shuffled together with the activity playlist.
                sP.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored as the enum name and parsed back by getShuffleMode, so the toggle in
                // onClick flips relative to this stored value; commit() writes synchronously.
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Sets the repeat indicator. OFF shows the repeat icon in the inactive color; ONE_TRACK shows
     * the repeat-one icon and ALL_TRACKS the repeat icon, both in the accent color. The
     * colorPrimary filter set for ALL_TRACKS is replaced by the accent filter after the switch.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        int color;
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.themeAttrColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes a repeat mode to the service when present and to the activity playlist's field, then
     * redraws, persists it under REPEAT_MODE and toasts msg if it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        AudioService d = audioService;
        if (d != null) {
            d.setRepeatMode(mode);
        }
        Playlist p = playlist;
        if (p != null) {
            p.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument. The
     * cancel listener covers back-press and outside taps, so every path other than OK reaches a
     * reset of the pending state.
     */
    private void showMessageDialog(String msg, DialogInterface.OnClickListener pl,
                                   DialogInterface.OnCancelListener cl) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(msg).setPositiveButton(android.R.string.ok, pl).setNegativeButton(android.R.string.cancel, pl).setOnCancelListener(cl).create().show();
    }

    /**
     * Shows exactly one of play and pause. Pause appears only when asked for and when the service
     * is playing this activity's playlist, so playback of another playlist leaves the play button
     * showing.
     */
    private void updatePlayPauseButtons(boolean showPause) {
        showPause = showPause && isPlayingThisPlaylist();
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

    /**
     * True when html is non-null and differs from the last URI that failed; null gives false.
     * onPrepareDialog fetches stream info only when this is true, so a stream that just failed is
     * shown with empty metadata instead of being queried again.
     */
    private boolean isNewBadHtml(String html) {
        boolean result = false;
        if (html != null) {
            result = !html.equals(lastBadHtml);
        }
        return result;
    }

    /**
     * First permission step for ringtone assignment when canWriteSettings is false. OK opens the
     * system screen for this package's write-settings access. When that screen returns,
     * onActivityResult continues into applyWithStoragePermission if access was granted, and
     * otherwise drops the stored type and row.
     */
    private void requestWriteSettingsPermission(final int type, final int trackIndex) {
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener pl = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev710560.app830307"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                }
            }
        };
        DialogInterface.OnCancelListener cl = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        };
        String msg = getString(R.string.write_settings_permission_request);
        showMessageDialog(msg, pl, cl);
    }

    /**
     * Ignores null or empty text. It creates the shared Toast on first use and afterwards only
     * swaps its text.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Looks the label up on first use and caches it.
     */
    private void setTotalTime(String s) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(s);
        }
    }

    /**
     * Derives the control colors and tints the player controls. A swatchRgb of -1 means no palette
     * color: the accent then comes from the toolbar theme's text color, or stays as it was if no
     * theme is set. Otherwise the swatch is the accent. The inactive color is computed from the
     * accent by ThemeUtils.inactiveColor, or equals the accent without a theme, and here tints the
     * shuffle and repeat indicators.
     */
    private void applyToolbarColors(int swatchRgb) {
        final Audio364508 activity = this;
        if (swatchRgb == -1) {
            int themeId = ThemeUtils.themeAttrResId(activity, R.attr.toolbar_theme);
            if (themeId != 0) {
                accentColor = swatchRgb = ThemeUtils.textColor(ThemeUtils.themed(activity, themeId));
            }
        } else {
            accentColor = swatchRgb;
        }
        inactiveColor = accentColor;
        int themeId = ThemeUtils.themeAttrResId(activity, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.inactiveColor(ThemeUtils.themed(activity, themeId), accentColor);
        }

        ImageView img = (ImageView) findViewById(R.id.play);
        if (img != null) {
            img.setColorFilter(accentColor,
                    PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.pause);
        if (img != null) {
            img.setColorFilter(accentColor,
                    PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }
        img = (ImageView) findViewById(R.id.prev);
        if (img != null) {
            img.setColorFilter(accentColor,
                    PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.next);
        if (img != null) {
            img.setColorFilter(accentColor,
                    PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.indicator_shuffle);
        if (img != null) {
            img.setColorFilter(inactiveColor,
                    PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.indicator_repeat);
        if (img != null) {
            img.setColorFilter(inactiveColor,
                    PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }
    }

    /**
     * Hands a row to SetRingtoneService as the given sound type after these checks, in order:
     * external storage is mounted, a playlist is present, the row is valid, the item is not a live
     * stream, and, for ringtones, the device has phone hardware. Each failed check shows a long
     * toast, naming the sound type through getTypeName where it applies.
     */
    private void setAsRingtone(int index, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(
                    R.string.unable_to_set_no_external_storage,
                    getTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        } else {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(
                                R.string.unable_to_set_live_stream,
                                getTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!isPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // The service receives the item, the playlist's folder and the type; its
                        // result actions are the ones SetRingtoneReceiver listens for.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev710560.app830307.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev710560.app830307.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.mivorio.dev710560.app830307.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Plays a row. It marks the row current in the playlist. Only if the adapter has an item there
     * and the service object exists, it gives the service this playlist from its start with
     * continue-playback off and starts its play action with the row index. The start request comes
     * before binding, so the service keeps running as a started service after onStop unbinds.
     */
    private void playTrack(int position) {
        final Audio364508 activity = Audio364508.this;
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playlistOffset = 0;
            audioService.setContinuePlayback(false);
            Intent playIntent = new Intent(audioService.getPlayAction(),
                    null, activity, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev710560.app830307.extra.TRACK_INDEX", position);
            startService(playIntent);
            // Nulls the cached title view so the next setTrackTitle looks it up again.
            trackTitleView = null;
            // If the connection is not up yet, binding now lets onServiceConnected refresh the
            // controls; otherwise they are refreshed here.
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    private void setCurrentTime(String s) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    private static String getAnalyticsEvent() {
        return TYPE_VALUE.toLowerCase() + "_event";
    }

    /**
     * Turns a RingtoneManager type into its display name. Only the three constants used by the
     * context menu are valid, and anything else throws.
     */
    private String getTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * statusText is recorded even when the view is missing, so onSaveInstanceState keeps it and
     * onCreate can show it again.
     */
    private void setTrackTitle(String s) {
        statusText = s;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(s);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays of files, titles,
     * descriptions and types. A playlist carrying the path, stored modes and owner class is
     * published through the manager's static holder before the EXPAND request starts.
     * SAVE_AFTER_EXPANDING has the result written to PLAYLIST_FILENAME. The result arrives as
     * PLAYLIST_EXPANDED, which stops the refresh spinner started at the end here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev710560.app830307.Audio364508.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio364508_PlaylistManager.class);
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.path = PLAYLIST_FOLDER + PLAYLIST_FILE_BASE;
        pe.expandMode = Playlist.ExpandMode.AUTOMATIC;
        pe.shuffleMode = getShuffleMode();
        pe.repeatMode = getRepeatMode();
        pe.ownerClassName = getClass().getName();
        Audio364508_PlaylistManager.setCurrentPlaylist(pe.build());
        intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio364508_track_files);
        intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio364508_track_titles);
        intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio364508_track_descriptions);
        intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio364508_track_types);
        intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        setRefreshPending();
    }

    /**
     * Binds the playlist to the list, then settles any pending auto-play. The adapter is created
     * on first use and otherwise given the new playlist, and the list scrolls back to the position
     * savePosition stored. Auto-play starts only when the service is stopped, or paused on a
     * different playlist, so it never interrupts a track playing or paused on this playlist. The
     * request is dropped in those cases. Without a playlist or service, the flags stay set for
     * onServiceConnected.
     */
    private void refreshList() {
        final Audio364508 activity = Audio364508.this;
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, activity,
                    activity, playlist, R.layout.audio_list_row_audio364508));
        } else {
            PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
            if (a != null) {
                a.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int selection = prefs.getInt(LIST_POSITION_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(selection);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist p = audioService.getPlaylist();
                boolean match = playlist.isSamePlaylist(p);
                if (audioService.isStopped() || (audioService.isPaused() && !match)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (!pendingAutoPlay) {
                // With no auto-play pending, nothing more is done and pendingAutoPlay keeps its
                // false value.
                return;
            } else {
                Playlist p = audioService.getPlaylist();
                boolean match = playlist.isSamePlaylist(p);
                if (audioService.isStopped() || (audioService.isPaused() && !match)) {
                    playTrack(0);
                }
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * Every instance uses this one named preferences file for the playback modes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF when none is stored. The playlist, service
     * and OFF fallbacks apply only if no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String s = prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(s);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same scheme as getRepeatMode for the shuffle mode, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String s = prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(s);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible (for example an empty
     * list), plus the playlist's playback state name and current index.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int selection = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (selection == RecyclerView.NO_POSITION) {
                selection = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_POSITION_KEY, selection);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_KEY, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The fields are copied to locals so both null checks and the comparison see the same objects.
     * The result is true only when the service holds a playlist that isSamePlaylist matches with
     * the activity's.
     */
    private boolean isPlayingThisPlaylist() {
        Playlist p = playlist;
        AudioService d = audioService;
        return d != null && p != null &&
                p.isSamePlaylist(d.getPlaylist());
    }

    /**
     * From API 23 on, changing system settings needs a user grant that Settings.System.canWrite
     * reports. Earlier versions grant it through the manifest, so the method returns true.
     */
    private boolean canWriteSettings() {
        boolean result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }
        return result;
    }

    /**
     * A missing TelephonyManager counts as a phone, and only PHONE_TYPE_NONE counts as no phone.
     * setAsRingtone and the context menu use this to refuse ringtones.
     */
    private boolean isPhone() {
        TelephonyManager phoneMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (phoneMgr == null || phoneMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Starts the refresh spinner by expanding the refresh item's action view. If the menu is not
     * built yet, refreshSpinning remembers the request and onCreateOptionsMenu calls this again;
     * after a successful expand the flag is false.
     */
    private void setRefreshPending() {
        MenuItem mi = refreshMenuItem;
        boolean pending = true;
        if (mi != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(mi);
            pending = false;
        }
        refreshSpinning = pending;
    }

    /**
     * Collapses the spinner if the item exists and always clears the remembered request.
     */
    private void clearRefreshPending() {
        final MenuItem mi = refreshMenuItem;
        if (mi != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(mi);
        }
        refreshSpinning = false;
    }

    /**
     * Brings the seek bar, times, title and buttons in line with the service. With no service, or
     * one playing another playlist, everything is reset to the idle look and the rows are redrawn.
     * Otherwise the bar is enabled; for a prepared player its max becomes the duration, position
     * and total are shown, and the one-second ticker starts while playing. The seek listener is
     * installed again on each call.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                hideTimeText();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title takes the service's now-playing text only when none is shown yet
                    // or it still reads no_track, so a title set by a broadcast is not
                    // overwritten.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int ctms = audioService.getCurrentPosition();
                    if (ctms == -1) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    } else {
                        seekBar.setProgress(ctms);
                        String time = TimeFormatter.format(ctms);
                        setCurrentTime(time);
                    }
                    int total = audioService.getDuration();
                    String t = "0:00";
                    // A duration of -1 means unknown and leaves the total at 0:00.
                    if (total != -1) {
                        t = TimeFormatter.format(total);
                    }
                    setTotalTime(t);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek. The ticker and broadcasts set progress with
                        // fromUser false, so they never loop back into seekTo. The label follows
                        // the thumb even when the service no longer plays this playlist.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            String curr = TimeFormatter.format(progress);
                            setCurrentTime(curr);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Hands the current playlist to the manager's static holder, then starts the SAVE request for
     * PLAYLIST_FILENAME; completion arrives as PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        final Audio364508 activity = Audio364508.this;
        Intent intent = new Intent("com.mivorio.dev710560.app830307.Audio364508.PlaylistManager.action.SAVE", null,
                activity, Audio364508_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio364508_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Ends the paused-state blinking and leaves the time visible; it does nothing until the label
     * has been looked up.
     */
    private void hideTimeText() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    // Makes the service use the given playlist, keeping the current track position in step
    // when the service holds another instance of the same playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // isEqualTo compares the service's playlist with the activity field, which callers pass in
        // as newPlaylist; when they match, no index is copied. A service holding an unrelated
        // playlist is returned from untouched. Otherwise the index is carried over: kept if the
        // service's index still points at the item it is playing, else found in the new list by
        // item and then by URI. For example, index -1 with current item X at row 5 of the new list
        // sets row 5.
        if (audioService != null && newPlaylist != null) {
            Playlist p = audioService.getPlaylist();
            if (p != null) {
                Playlist.checkConsistency();
                if (!p.isEqualTo((Object) playlist)) {
                    if (!p.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int pp = p.getCurrentIndex();
                    if (pp == -1 || !AudioItem.areSame(p.getItem(pp), audioService.getCurrentItem())) {
                        // Look up the track the service is playing in the new playlist.
                        AudioItem vi = audioService.getCurrentItem();
                        if (vi != null) {
                            pp = newPlaylist.indexOf(vi);
                            if (pp == -1) {
                                pp = newPlaylist.indexOfUri(vi.uri);
                            }
                        } else {
                            pp = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(pp)) {
                        newPlaylist.setCurrentIndex(pp);
                    }
                }
                // The service's playback state is copied whenever it already holds a playlist,
                // just before the service adopts the new one.
                newPlaylist.playbackState = audioService.getState();
            }
            // This is also reached when the service had no playlist, which then simply takes the
            // new one from its start.
            audioService.setPlaylist(newPlaylist);
            audioService.playlistOffset = 0;
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu. Each entry's group id names the action (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share) and its item id carries the row position;
     * onContextItemSelected decodes both. Invalid rows get no entries at all, and the ringtone
     * entry also needs phone hardware.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                final String title = item.title;
                menu.setHeaderTitle(title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && isPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio364508_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return TYPE_VALUE;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the possible parent activities, read from a string-array resource.
        String[] result = getResources().getStringArray(R.array.activity_000_classes);
        return result;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        final boolean reachable = parentChecker.isReachable(this, "material");
        return reachable;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * On return from the write-settings screen, if access is now granted and a row is pending, the
     * storage-permission step follows; otherwise the pending pair is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    applyWithStoragePermission(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player controls. Play gives the service this playlist and plays its current
     * index (0 without a playlist), but only once the service is connected. Previous and next go
     * to the service when it plays this playlist; otherwise they only move the playlist's current
     * index and redraw the rows. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and
     * back to OFF, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            final int id = view.getId();
            Playlist.RepeatMode repeatMode;
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playlistOffset = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    int idx = 0;
                    if (playlist != null) {
                        idx = playlist.getCurrentIndex();
                    }
                    playIntent.putExtra("com.mivorio.dev710560.app830307.extra.TRACK_INDEX", idx);
                    // Player type 0 is also what onStart binds with.
                    playIntent.putExtra("com.mivorio.dev710560.app830307.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent playIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(playIntent);
                }
            } else if (id == R.id.stop) {
                AudioService d = audioService;
                if (d != null) {
                    Intent playIntent = new Intent(d.getStopAction(),
                            null, this, audioService.getClass());
                    startService(playIntent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent playIntent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(playIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent playIntent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(playIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        String msg = getString(R.string.repeating_current_song);
                        setRepeatMode(repeatMode, msg);
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        msg = getString(R.string.repeating_all_songs);
                        setRepeatMode(repeatMode, msg);
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        msg = getString(R.string.repeat_is_off);
                        setRepeatMode(repeatMode, msg);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Dispatches context actions by group id, with the row in the item id. Groups 1 to 3 pass the
     * write-settings step when needed, then storage permission. Group 4 shares and 6 opens track
     * info. Groups 14 and 15 play, while 16 and 17 pause or stop only the row currently playing in
     * this playlist. Group 18 rewinds and 19 deletes the cached file. Group 11 downloads and then
     * plays, 12 only downloads, and 13 cancels. A matched group whose conditions fail still
     * returns true; unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        // Item id -1 means no row was recorded, so the superclass handles it.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        Intent downloadIntent;
        Intent pauseIntent;
        Intent playIntent;
        switch (groupId) {
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        applyWithStoragePermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                    return true;
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        applyWithStoragePermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                    return true;
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        applyWithStoragePermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                    return true;
                }
                break;
            case 4:
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist == null) {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    } else {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // Empty text, meaning neither title nor URI, falls back to the
                            // listening_to text with the app name.
                            String track = buildNowPlayingText(audioItem);
                            if (track.length() == 0) {
                                String appName = AppStrings.appName(this, defaultArtResId);
                                track = getString(R.string.listening_to, appName);
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, track);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // Remembered for onPrepareDialog, which starts the fetch when dialog 3 is
                        // shown.
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(index);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                if (audioService != null && playlist != null) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Acts only on the row that is current in the playlist the service is playing;
                    // other rows fall through to the final return.
                    if (samePlaylist && playlist.isCurrentIndex(index)) {
                        audioService.playlistOffset = 0;
                        audioService.setContinuePlayback(false);
                        pauseIntent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(pauseIntent);
                        return true;
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (samePlaylist && playlist.isCurrentIndex(index)) {
                        audioService.playlistOffset = 0;
                        audioService.setContinuePlayback(false);
                        playIntent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(playIntent);
                        return true;
                    }
                }
                break;
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (samePlaylist && playlist.isCurrentIndex(index)) {
                        audioService.playlistOffset = 0;
                        audioService.setContinuePlayback(false);
                        // Rewinding the playing row also seeks the service to the start. In both
                        // branches the cached resume position for the row's URI is reset to 0.
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setPosition(playlist.getUri(index), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setPosition(playlist.getUri(index), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            // Deletes directly when the cache service is bound, and otherwise
                            // sends the same request as an intent.
                            cacheService.delete(audioItem.uri);
                        } else {
                            downloadIntent = new Intent("com.mivorio.dev710560.app830307.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev710560.app830307.extra.FROM_URI", audioItem.uri);
                            startService(downloadIntent);
                        }
                        return true;
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code, because PendingIntents
                        // that differ only in extras are otherwise treated as one and would keep
                        // the first one's extras.
                        int requestCode = IdGenerator.next();
                        Playlist p = playlist;
                        String title = audioItem.title;
                        Intent autoPlayIntent = new Intent("com.mivorio.dev710560.app830307.audio.action.PLAY",
                                null, this, AudioService.class);
                        autoPlayIntent.putExtra("com.mivorio.dev710560.app830307.extra.TRACK_INDEX", index);
                        autoPlayIntent.putExtra("com.mivorio.dev710560.app830307.extra.PLAYER_TYPE", 0);
                        if (p != null) {
                            autoPlayIntent.putExtra("com.mivorio.dev710560.app830307.extra.PLAYLIST_ID", p.id);
                        }
                        autoPlayIntent.putExtra("com.mivorio.dev710560.app830307.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio364508_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            autoPlayIntent.putExtra("com.mivorio.dev710560.app830307.extra.TITLE", title);
                        }
                        // A nested PendingIntent that loads PLAYLIST_FILENAME travels inside the
                        // play intent.
                        Intent load = Audio364508_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        int flags = 0;
                        PendingIntent playLoadPi = PendingIntent.getService(this,
                                IdGenerator.next(), load, flags);
                        autoPlayIntent.putExtra("com.mivorio.dev710560.app830307.extra.PLAYLIST_LOAD_INTENT",
                                playLoadPi);
                        PendingIntent pi = PendingIntent.getService(this, requestCode, autoPlayIntent, flags);
                        if (pi != null) {
                            if (cacheService != null) {
                                // The play PendingIntent goes with the download request. Without a
                                // bound cache service, the same request goes out as a DOWNLOAD
                                // intent with AUTOPLAY set.
                                cacheService.download(audioItem.uri, false, true, pi);
                            } else {
                                downloadIntent = new Intent("com.mivorio.dev710560.app830307.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev710560.app830307.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev710560.app830307.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev710560.app830307.extra.AUTOPLAY_INTENT",
                                        pi);
                                startService(downloadIntent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    // Only downloadable items that are not live streams are queued, with the same
                    // bound-or-intent choice as above and AUTOPLAY false.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri);
                        } else {
                            downloadIntent = new Intent("com.mivorio.dev710560.app830307.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev710560.app830307.extra.FROM_URI",
                                    audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev710560.app830307.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                        return true;
                    }
                }
                break;
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Sets up views and restores state, then picks the playlist source. If the manager is already
     * loading or expanding, the activity waits for its broadcast, recomputing expandability only
     * on a fresh start and showing the spinner while it expands. Otherwise an expandable playlist
     * is loaded through the manager, and a plain one is built from the resources and shown at
     * once. Auto-play from the launch intent is read before any of these can finish.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Audio364508 activity = Audio364508.this;
        broadcastManager = LocalBroadcastManager.getInstance(activity);
        int titleId = R.string.Audio364508_activity_title;
        setToolbarTitle(titleId);
        ViewStub v = (ViewStub) findViewById(R.id.music_controls);
        if (v != null) {
            v.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated root keeps the id from its own layout instead of taking one
            // from the stub.
            v.setInflatedId(View.NO_ID);
            View inflated = v.inflate();
            if (inflated == null) {
                v.setVisibility(View.GONE);
            }
        }
        boolean showTrack;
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
        ImageButton iv = (ImageButton) findViewById(R.id.prev);
        if (iv != null) {
            iv.setOnClickListener(this);
        }
        iv = (ImageButton) findViewById(R.id.next);
        if (iv != null) {
            iv.setOnClickListener(this);
        }
        iv = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setOnClickListener(this);
        }
        iv = (ImageButton) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row content changes do not resize the list itself, so layout can skip measuring it
        // again.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (savedInstanceState != null) {
            showTrack = savedInstanceState.getBoolean(DIALOG_SHOWING_KEY);
            showingTrackInfo = showTrack;
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML_PAGE);
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            // A pending info request counts as a showing dialog, which makes the reload below use
            // a zero age.
            if (pendingTrackItem != null) {
                showTrack = true;
            }
            trackTitle = savedInstanceState.getString(KEY_TRACK_TITLE);
            trackAlbum = savedInstanceState.getString(KEY_TRACK_ALBUM);
            trackArtist = savedInstanceState.getString(KEY_TRACK_ARTIST);
            trackYear = savedInstanceState.getString(KEY_TRACK_YEAR);
            trackShoutcast = savedInstanceState.getString(KEY_TRACK_SHOUTCAST);
            trackDescription = savedInstanceState.getString(KEY_TRACK_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            // Restores the last title before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            refreshAvailable = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        } else {
            showTrack = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK_EXTRA, -1);
            intent.getBooleanExtra(FROM_NOTIFICATION_EXTRA, false);
        }
        pendingAutoPlay = false;
        // A running load or expand will broadcast its result, so no new request is started.
        if (Audio364508_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                boolean hasTypes = Playlist.isExpandable(activity,
                        R.array.Audio364508_track_types, R.array.Audio364508_track_files);
                refreshAvailable = hasTypes;
                playlistExpandable = hasTypes;
            }
            if (Audio364508_PlaylistManager.isExpanding(activity)) {
                setRefreshPending();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(activity,
                    R.array.Audio364508_track_types, R.array.Audio364508_track_files);
            if (playlistExpandable) {
                refreshAvailable = true;
                long maxAgeMillis;
                if (showingTrackInfo || showTrack) {
                    // Always reload if a track info dialog is being shown
                    maxAgeMillis = 0;
                } else {
                    // Otherwise reload only if the saved playlist is older than a day
                    maxAgeMillis = 24 * 60 * 60 * 1000;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // Without track types the playlist is built directly from the resources.
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.path = PLAYLIST_FOLDER + PLAYLIST_FILE_BASE;
                // Reads files, titles, descriptions and types from the string arrays; the stored
                // modes are applied before build.
                pe = pe.fromResources(this,
                        R.array.Audio364508_track_files, R.array.Audio364508_track_titles,
                        R.array.Audio364508_track_descriptions, R.array.Audio364508_track_types);
                pe.expandMode = Playlist.ExpandMode.AUTOMATIC;
                pe.shuffleMode = getShuffleMode();
                pe.repeatMode = getRepeatMode();
                pe.ownerClassName = getClass().getName();
                playlist = pe.build();
                refreshList();
            }
        }
        // The hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 selects the theme colors until onToolbarSwatchReady supplies a palette color.
        applyToolbarColors(-1);
    }

    /**
     * Builds managed dialog 2, the track-info view, and dialog 3, an indeterminate progress
     * dialog. showDialog creates each once and calls onPrepareDialog on every show, which is where
     * dialog 3 starts its fetch. removeDialog discards a dialog so the next show builds it anew.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                final Audio364508 activity = this;
                LayoutInflater layoutInflater = LayoutInflater.from(activity);
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(activity);
                DialogInterface.OnClickListener pl = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // OK and cancel both clear the flag, so the dialog is not restored after
                        // recreation.
                        showingTrackInfo = false;
                    }
                };
                DialogInterface.OnCancelListener cl = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };
                Dialog dialog = builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, pl)
                        .setOnCancelListener(cl)
                        .create();
                return dialog;
            case 3:
                final Audio364508 activity3 = this;
                ProgressDialog progressDialog = new ProgressDialog(activity3);
                String msg = getString(R.string.getting_track_info);
                progressDialog.setMessage(msg);
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog interrupts the fetch and drops the
                        // pending item, so onSaveInstanceState no longer saves it; with no task
                        // running nothing is cleared.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
        }
        return super.onCreateDialog(id);
    }

    /**
     * Share is pinned as an always-visible action with its icon, or removed. The refresh item is
     * kept only when refreshAvailable, and a spinner requested before the menu existed starts now
     * that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        int resid = R.menu.audio_list_options_menu;
        inflater.inflate(resid, menu);
        MenuItem item;
        if (shareMenuVisible) {
            item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshAvailable) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                setRefreshPending();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running fetch and drops the service reference; the binding itself was already
     * released in onStop.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Items that set refresh are consumed here. Shuffle items do not set it, so after being
     * applied they still reach the superclass handler along with unknown items.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final Audio364508 activity = this;
        boolean refresh = false;
        Playlist p;
        final int id = item.getItemId();
        String msg;
        // The go-to-current-track item only shows a toast.
        if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
            refresh = true;
        } else if (id == R.id.refresh) {
            // Save the scroll position.
            savePosition();
            // Expand the playlist again.
            expandPlaylist();
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
            refresh = true;
        } else if (id == R.id.shuffle_mode_on) {
            msg = null;
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(shuffleMode, msg);
        } else if (id == R.id.shuffle_mode_off) {
            msg = null;
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(shuffleMode, msg);
        } else if (id == R.id.repeat_mode_off) {
            msg = null;
            p = playlist;
            // The repeat items need a playlist; without one they fall through to the superclass.
            if (p != null) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(repeatMode, msg);
                refresh = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            msg = null;
            p = playlist;
            if (p != null) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, msg);
                refresh = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            msg = null;
            p = playlist;
            if (p != null) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, msg);
                refresh = true;
            }
        } else if (id == R.id.share) {
            // Share text comes from the first source that yields any. A prepared service gives
            // listening_to with its now-playing text, plus the current item's shareable URI after
            // a space. Otherwise the playlist's current item goes through buildNowPlayingText, and
            // as a last resort listening_to is filled with the app name.
            String message = "";
            if (audioService != null && audioService.isPrepared()) {
                String playingTitle = audioService.getNowPlayingText();
                if (playingTitle != null && playingTitle.length() > 0 &&
                        !playingTitle.equals(getString(R.string.no_track))) {
                    message = getString(R.string.listening_to, playingTitle);
                }
                AudioItem ai = audioService.getCurrentItem();
                if (ai != null && ai.hasShareableUri()) {
                    if (message.length() > 0) {
                        message = message + " ";
                    }
                    message = message + ai.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem audioItem = playlist.getCurrentItem();
                message = buildNowPlayingText(audioItem);
            }
            if (message.length() == 0) {
                final String appName = AppStrings.appName(this, defaultArtResId);
                message = getString(R.string.listening_to, appName);
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(shareIntent);
            refresh = true;
        } else if (id == R.id.stop) {
            AudioService d = audioService;
            if (d != null) {
                Intent playIntent = new Intent(d.getStopAction(),
                        null, activity, audioService.getClass());
                startService(playIntent);
            }
            refresh = true;
        }
        if (refresh) {
            return true;
        }
        boolean result = super.onOptionsItemSelected(item);
        if (result) {
            return true;
        }
        return false;
    }

    /**
     * Builds "title (artist, album, year)" from whichever parts are present, e.g. title "Song",
     * artist "Band" and album "Live" give "Song (Band, Live)". A remote item then gets a space and
     * its URL. With no title, the URL alone is used. A non-empty result is formatted into
     * R.string.listening_to; otherwise an empty string is returned.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String track = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title == null || title.length() == 0) {
                if (audioItem.uri != null && audioItem.uri.length() > 0) {
                    track = audioItem.uri;
                }
            } else {
                track = title;
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveArtist || haveAlbum || haveYear) {
                    track += " (";
                    if (haveArtist) {
                        track += artist;
                        if (haveAlbum) {
                            track += ", " + album;
                        }
                        if (haveYear) {
                            track += ", " + year;
                        }
                    } else if (haveAlbum) {
                        track += album;
                        if (haveYear) {
                            track += ", " + year;
                        }
                    } else if (haveYear) {
                        track += year;
                    }
                    track += ")";
                }
                if (audioItem.hasShareableUri()) {
                    if (track.length() > 0) {
                        track += " ";
                    }
                    track += audioItem.uri;
                }
            }
        }
        if (track.length() == 0) {
            return track;
        }
        return getString(R.string.listening_to, track);
    }

    /**
     * Saves the scroll position and playback state whenever the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        retained = false;
    }

    /**
     * Fills a dialog before each show. For dialog 2, the title falls back to track_has_no_title,
     * and each optional section shows its heading, line and text only when its value is non-empty.
     * For dialog 3, it starts fetching info for pendingTrackItem: MetadataFetchTask for live
     * streams, AssetInfoTask on the asset's file descriptor for packaged assets, and
     * RemoteMetadataTask on the URI otherwise. Failures show unable_to_load and close the progress
     * dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        final Audio364508 activity = Audio364508.this;
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    String theText = "";
                    if (trackTitle != null && trackTitle.length() > 0) {
                        theText = trackTitle;
                    } else {
                        theText = getString(R.string.track_has_no_title);
                    }
                    tv.setText(theText);
                }
                View softDivider = trackInfoView.findViewById(R.id.artist_heading);
                View hardDivider = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (softDivider != null) {
                        softDivider.setVisibility(View.VISIBLE);
                    }
                    if (hardDivider != null) {
                        hardDivider.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (softDivider != null) {
                        softDivider.setVisibility(View.GONE);
                    }
                    if (hardDivider != null) {
                        hardDivider.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                softDivider = trackInfoView.findViewById(R.id.album_heading);
                hardDivider = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (softDivider != null) {
                        softDivider.setVisibility(View.VISIBLE);
                    }
                    if (hardDivider != null) {
                        hardDivider.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (softDivider != null) {
                        softDivider.setVisibility(View.GONE);
                    }
                    if (hardDivider != null) {
                        hardDivider.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                softDivider = trackInfoView.findViewById(R.id.year_heading);
                hardDivider = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (softDivider != null) {
                        softDivider.setVisibility(View.VISIBLE);
                    }
                    if (hardDivider != null) {
                        hardDivider.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (softDivider != null) {
                        softDivider.setVisibility(View.GONE);
                    }
                    if (hardDivider != null) {
                        hardDivider.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                softDivider = trackInfoView.findViewById(R.id.shoutcast_heading);
                hardDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (softDivider != null) {
                        softDivider.setVisibility(View.VISIBLE);
                    }
                    if (hardDivider != null) {
                        hardDivider.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (softDivider != null) {
                        softDivider.setVisibility(View.GONE);
                    }
                    if (hardDivider != null) {
                        hardDivider.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                softDivider = trackInfoView.findViewById(R.id.description_heading);
                hardDivider = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (softDivider != null) {
                        softDivider.setVisibility(View.VISIBLE);
                    }
                    if (hardDivider != null) {
                        hardDivider.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackDescription);
                        tv.setVisibility(View.VISIBLE);
                        final ScrollView scrollview = (ScrollView)
                                trackInfoView.findViewById(R.id.scrollview);
                        if (scrollview != null) {
                            // Posted so the scroll runs after the text is laid out; scrolling
                            // earlier would be clamped to the not yet measured content height.
                            scrollview.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollview.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (softDivider != null) {
                        softDivider.setVisibility(View.GONE);
                    }
                    if (hardDivider != null) {
                        hardDivider.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream that failed last time skips the fetch and is shown with empty
                    // metadata.
                    boolean good = isNewBadHtml(item.uri);
                    if (good) {
                        pendingTrackItem = item;
                        TrackInfoTask.Listener snpl = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(final TrackMetadata meta) {
                                // Null metadata means failure. showTrackInfo posts its own UI
                                // work, while the failure path posts the toast and remembers the
                                // URI.
                                if (meta != null) {
                                    showTrackInfo(item, meta);
                                } else {
                                    trackInfoTask = null;
                                    pendingTrackItem = null;
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                String msg = getString(R.string.unable_to_load);
                                                Toast.makeText(activity, msg,
                                                        Toast.LENGTH_LONG).show();
                                                removeDialog(3);
                                                lastBadHtml = item.uri;
                                            }
                                        });
                                    }
                                }
                            }
                        };
                        MetadataFetchTask mgt = new MetadataFetchTask(snpl);
                        trackInfoTask = mgt;
                        mgt.execute(item.uri);
                    } else {
                        TrackMetadata meta = TrackMetadata.empty();
                        showTrackInfo(item, meta);
                    }
                } else {
                    pendingTrackItem = item;
                    TrackInfoListener snpl = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(final TrackInfo meta) {
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            // Empty tag info counts as a failure.
                            if (meta != null && !meta.isEmpty()) {
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            trackAlbum = meta.album;
                                            trackArtist = meta.artist;
                                            // Only title, artist and album come from the result;
                                            // the other sections are blanked and so hidden.
                                            trackTitle = meta.title;
                                            trackDescription = "";
                                            trackShoutcast = "";
                                            trackYear = "";
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            } else {
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            String msg = getString(R.string.unable_to_load);
                                            Toast.makeText(activity, msg,
                                                    Toast.LENGTH_LONG).show();
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask ait = new AssetInfoTask(snpl);
                        trackInfoTask = ait;
                        try {
                            // Asset path: folder "tracks" and URI "a.mp3" give "tracks/a.mp3", and
                            // a null or empty folder leaves the URI as is.
                            String mp3Path = item.uri;
                            String audioFolder = playlist != null ? playlist.folder : null;
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                mp3Path = audioFolder + "/" + mp3Path;
                            }
                            // openFd throws IOException for a missing asset or one stored
                            // compressed.
                            ait.execute(getAssets().openFd(mp3Path));
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        String msg = getString(R.string.unable_to_load);
                                        Toast.makeText(activity, msg,
                                                Toast.LENGTH_LONG).show();
                                        removeDialog(3);
                                        // The failing asset's URI is recorded the same way as a
                                        // failed stream's.
                                        lastBadHtml = item.uri;
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteMetadataTask hgt = new RemoteMetadataTask(snpl);
                        trackInfoTask = hgt;
                        hgt.execute(item.uri);
                    }
                }
            } else {
                // With no pending item, the progress dialog is still closed with an error toast.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            String msg = getString(R.string.unable_to_load);
                            Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is prepared.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                MenuItem mi = null;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    mi = submenu.findItem(R.id.shuffle_mode_off);
                } else {
                    mi = submenu.findItem(R.id.shuffle_mode_on);
                }
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem mi = submenu.findItem(itemId);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the ringtone types set in applyWithStoragePermission. An empty
     * result array, which an interrupted request yields, counts as denied. The pending pair is
     * cleared for every code, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only manager-backed playlists are refreshed on restart: an EXPANDED status expands
        // again, SAVED reloads with a one-day age limit, and other statuses change nothing.
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audio364508_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillis = 24 * 60 * 60 * 1000;
                loadPlaylist(maxAgeMillis);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept through a configuration change; onPause clears it.
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the info-dialog state and menu flags that onCreate reads back. The scroll offset is
     * read from the live view only while the dialog shows; otherwise it is not written, and
     * onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        AudioItem item = pendingTrackItem;
        if (item != null) {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, item);
        }
        outState.putString(KEY_LAST_BAD_HTML_PAGE, lastBadHtml);
        outState.putBoolean(DIALOG_SHOWING_KEY, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACK_TITLE, trackTitle);
        outState.putString(KEY_TRACK_ALBUM, trackAlbum);
        outState.putString(KEY_TRACK_ARTIST, trackArtist);
        outState.putString(KEY_TRACK_YEAR, trackYear);
        outState.putString(KEY_TRACK_SHOUTCAST, trackShoutcast);
        outState.putString(KEY_TRACK_DESCRIPTION, trackDescription);
        outState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, refreshSpinning);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, refreshAvailable);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    /**
     * Binds to the player service once per start, registers any of the three local receivers that
     * are absent, then refreshes the controls.
     */
    @Override
    protected void onStart() {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);

        // Either flag means a binding already exists or is under way, so no second bind is made.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev710560.app830307.audio.action.START", null,
                    this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev710560.app830307.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if needed; the START action and player type
            // reach it only through onBind, since bindService does not call onStartCommand.
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app830307.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev710560.app830307.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev710560.app830307.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev710560.app830307.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev710560.app830307.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app830307.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev710560.app830307.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev710560.app830307.Audio364508.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev710560.app830307.Audio364508.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev710560.app830307.Audio364508.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev710560.app830307.Audio364508.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev710560.app830307.Audio364508.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Shows the service state as far as it is known now; onServiceConnected refreshes again
        // once connected.
        updateControls();
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev710560.app830307.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev710560.app830307.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving or expanding it.
        boolean cancelTasks = playlistExpandable;
        if (cancelTasks) {
            boolean del = Audio364508_PlaylistManager.isSavingOrExpanding(this);
            if (!del) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds even if the connection never arrived, since bindService already holds the
        // binding; both flags reset so the next onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so they are found afresh, and the spinner is collapsed and
        // forgotten.
        trackTitleView = null;
        seekBar = null;
        clearRefreshPending();
    }

    @Override
    protected void onToolbarSwatchReady(int dialogColor, int swatchRgb) {
        // A dialogColor of -1 means none and leaves the controls' background unchanged; the swatch
        // then sets the accent colors.
        if (dialogColor != -1) {
            toolbarColor = dialogColor;
            // Found by the id the inflated music_controls layout keeps for its root.
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(swatchRgb);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Updates the player UI from service broadcasts and ignores all of them while the service
     * plays another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playingThisPlaylist = isPlayingThisPlaylist();
            if (!playingThisPlaylist) {
                return;
            }
            // Preparing shows pause, the now-playing title and a reset position. Stopped resets
            // the position and blanks any title other than no_track. Playing refreshes all
            // controls, and Paused shows play with a blinking time. The rows are redrawn after
            // each state.
            if ("com.mivorio.dev710560.app830307.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev710560.app830307.extra.STATE");
                intent.getIntExtra("com.mivorio.dev710560.app830307.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlaybackState name; valueOf throws otherwise,
                // including for null.
                AudioService.PlaybackState as = AudioService.PlaybackState.valueOf(state);
                switch (as) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        hideTimeText();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        hideTimeText();
                        String notPlaying = getString(R.string.no_track);
                        String st = statusText;
                        if (st != null && !st.equals(notPlaying)) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        hideTimeText();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev710560.app830307.broadcast.POSITION_CHANGED".equals(action)) {
                final SeekBar sb = seekBar;
                if (sb != null) {
                    int progress = intent.getIntExtra("com.mivorio.dev710560.app830307.extra.SEEK_POSITION", 0);
                    sb.setProgress(progress);
                    String curr = TimeFormatter.format(progress);
                    setCurrentTime(curr);
                }
            } else if ("com.mivorio.dev710560.app830307.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev710560.app830307.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. When the service is stopped and the label does not
                // read no_track, the new text is replaced by a blank.
                if (url == null || url.length() == 0) {
                    url = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped) {
                    String notPlaying = getString(R.string.no_track);
                    String st = statusText;
                    if (st != null && !st.equals(notPlaying)) {
                        url = "";
                    }
                }
                setTrackTitle(url);
            } else if ("com.mivorio.dev710560.app830307.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev710560.app830307.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev710560.app830307.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Applies manager results. LOADED and EXPANDED both adopt the manager's playlist with the
     * stored modes, sync it into the service and redraw; LOADED also saves it and refreshes the
     * controls. EXPANDED and expansion errors stop the refresh spinner, and NOT_LOADED falls back
     * to expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev710560.app830307.Audio364508.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Decided before the playlist is replaced. It is true with no service or when the
                // service holds a different playlist, and false when the service has no playlist
                // or one matching ours, in which case the service is switched to the new instance.
                boolean dontReset = audioService == null ||
                        (audioService.getPlaylist() != null &&
                                !audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist s = Audio364508_PlaylistManager.getCurrentPlaylist();
                if (s != null) {
                    playlist = s;
                    // The stored modes override whatever the loaded playlist carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Make sure the service is still using our playlist
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (!dontReset) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistOffset = 0;
                    }
                    updateControls();
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev710560.app830307.Audio364508.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev710560.app830307.Audio364508.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean dontReset = audioService == null ||
                        (audioService.getPlaylist() != null &&
                                !audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist s = Audio364508_PlaylistManager.getCurrentPlaylist();
                if (s != null) {
                    playlist = s;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Make sure the service is still using our playlist
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (!dontReset) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistOffset = 0;
                    }
                }
                clearRefreshPending();
            } else if ("com.mivorio.dev710560.app830307.Audio364508.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.mivorio.dev710560.app830307.Audio364508.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The STATUS extra must be a PlaylistStatus name.
                    PlaylistStatus st = PlaylistStatus.valueOf(status);
                    switch (st) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            clearRefreshPending();
                            break;
                        default:
                            break;
                    }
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
     * Reconciles the cache record of every row with the files on disk and the player state. It
     * returns whether any record changed, so onPostExecute can redraw the rows. It reads host
     * fields from a background thread, and host must be set before execute because it is
     * dereferenced at once.
     */
    final class SyncTask extends AsyncTask {
        Audio364508 host;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean result = false;
            Playlist p = host.playlist;
            if (p != null) {
                AudioCacheService cacheService = host.cacheService;
                if (cacheService != null) {
                    // When storage is unavailable, every cached file counts as missing.
                    boolean allowed = NetworkState.isStorageAvailable();
                    boolean download = NetworkState.isDownloadAllowed();
                    AudioService d = host.audioService;
                    if (d != null) {
                        Playlist pp = d.getPlaylist();
                        boolean isPlaylist = host.playlist.isSamePlaylist(pp);
                        AudioItem audioItem = null;
                        if (isPlaylist) {
                            audioItem = d.getCurrentItem();
                        } else {
                            // With another playlist playing, rows are compared against
                            // AudioItem.empty() instead of the service's item, and the
                            // playing-state block below is skipped because isPlaylist is false.
                            audioItem = AudioItem.empty();
                        }
                        int count = host.playlist.size();
                        for (int i = 0; i < count; ++i) {
                            if (isCancelled()) {
                                break;
                            }
                            AudioItem item = host.playlist.getItem(i);
                            if (item != null) {
                                String url = item.uri;
                                boolean playing = item.isSameAs(audioItem);
                                if (cacheService.contains(url)) {
                                    CacheItem c = cacheService.getItem(url);
                                    // A downloaded flag whose file is gone, or unreachable, is
                                    // cleared.
                                    if (c.downloaded) {
                                        boolean validOnline = false;
                                        if (allowed) {
                                            if (cacheService != null &&
                                                    c.fileName != null &&
                                                    c.fileName.length() > 0 &&
                                                    new File(
                                                            cacheService.getFilePath(c.fileName)).exists()) {
                                                validOnline = true;
                                            }
                                        }
                                        if (!validOnline) {
                                            cacheService.setDownloaded(url, false);
                                            result = true;
                                        }
                                    } else if (c.state == CacheItem.CacheState.DOWNLOADED) {
                                        // State DOWNLOADED without the flag: the flag is set if
                                        // the file exists, otherwise the state resets to NONE.
                                        boolean delete = false;
                                        if (allowed) {
                                            if (cacheService != null &&
                                                    c.fileName != null &&
                                                    c.fileName.length() > 0 &&
                                                    new File(
                                                            cacheService.getFilePath(c.fileName)).exists()) {
                                                delete = true;
                                            }
                                        }
                                        if (delete) {
                                            cacheService.setDownloaded(url, true);
                                        } else {
                                            cacheService.setState(url, CacheItem.CacheState.NONE);
                                        }
                                        result = true;
                                    }
                                    CacheItem.CacheState state = c.state;
                                    // Queued rows start downloading when downloads are allowed and
                                    // the item is downloadable and not live.
                                    if (download && state == CacheItem.CacheState.QUEUED) {
                                        if (item.isDownloadable() && !item.type.isLiveStream()) {
                                            cacheService.download(item.uri);
                                        }
                                    } else if (state == CacheItem.CacheState.PLAYING
                                            || state == CacheItem.CacheState.STREAMING) {
                                        if (!isPlaylist || !playing) {
                                            // Marked as playing, but not the current track.
                                            cacheService.setState(url, CacheItem.CacheState.STOPPED);
                                            result = true;
                                        }
                                    }
                                }
                                // The current row of the playing playlist gets STREAMING, PLAYING
                                // or PAUSED from the service; a stopped service leaves it
                                // unchanged.
                                if (isPlaylist && playing) {
                                    if (d.isPlaying()) {
                                        if (d.isStreaming()) {
                                            final CacheItem.CacheState state = CacheItem.CacheState.STREAMING;
                                            cacheService.setState(url, state);
                                        } else {
                                            final CacheItem.CacheState state = CacheItem.CacheState.PLAYING;
                                            cacheService.setState(url, state);
                                        }
                                        result = true;
                                    } else if (d.isPaused()) {
                                        final CacheItem.CacheState state = CacheItem.CacheState.PAUSED;
                                        cacheService.setState(url, state);
                                        result = true;
                                    }
                                }
                            }
                        }
                    } else {
                        // Without a service, only the downloaded flag and the DOWNLOADED state are
                        // reconciled; rows needing no change skip through continue and do not set
                        // result.
                        int count = host.playlist.size();
                        for (int i = 0; i < count; ++i) {
                            if (isCancelled()) {
                                break;
                            }
                            AudioItem item = host.playlist.getItem(i);
                            if (item != null) {
                                String url = item.uri;
                                if (cacheService.contains(url)) {
                                    CacheItem c = cacheService.getItem(url);
                                    if (c.downloaded) {
                                        boolean delete = false;
                                        if (allowed) {
                                            if (cacheService != null &&
                                                    c.fileName != null &&
                                                    c.fileName.length() > 0 &&
                                                    new File(
                                                            cacheService.getFilePath(c.fileName)).exists()) {
                                                delete = true;
                                            }
                                        }
                                        if (!delete) {
                                            cacheService.setDownloaded(url, false);
                                        } else {
                                            // State does not change.
                                            continue;
                                        }
                                    } else if (c.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean delete = false;
                                        if (allowed) {
                                            if (cacheService != null &&
                                                    c.fileName != null &&
                                                    c.fileName.length() > 0 &&
                                                    new File(
                                                            cacheService.getFilePath(c.fileName)).exists()) {
                                                delete = true;
                                            }
                                        }
                                        if (delete) {
                                            cacheService.setDownloaded(url, true);
                                        } else {
                                            cacheService.setState(url, CacheItem.CacheState.NONE);
                                        }
                                    } else {
                                        continue;
                                    }

                                    result = true;
                                }
                            }
                        }
                    }
                }
            }
            // Boxed so the raw AsyncTask can return it as Object.
            Boolean q = new Boolean(result);
            return q;
        }

        @Override
        protected void onPostExecute(Object result) {
            final Boolean q = (Boolean) result;
            // A cancelled task, as after onStop, leaves the list alone.
            if (!isCancelled()) {
                if (q) {
                    RecyclerView rv = host.recyclerView;
                    if (rv != null) {
                        RecyclerView.Adapter adapter = rv.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
