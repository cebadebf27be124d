/*
 * Shows a playlist of audio tracks and drives their playback through a bound AudioService, with
 * per-track actions for track info, ringtone, notification and alarm sounds, sharing and cached
 * downloads. The playlist is built straight from resource arrays, or, when expandable, comes from
 * Audio364506_PlaylistManager: LOAD, EXPAND and SAVE intents go out, and PlaylistManagerReceiver
 * takes the replies and passes the new list through syncServicePlaylist and refreshPlaylistView.
 * onStart binds the player service and registers three local receivers, and onStop undoes both, so
 * those fields are live only between the two calls. Service broadcasts and a one-second
 * progressUpdater loop keep the seek bar, time texts, title and play/pause buttons current.
 * Shuffle and repeat modes live in shared preferences and are copied onto both the activity's
 * playlist and the service's. Track-info text sits in fields saved in onSaveInstanceState, so the
 * legacy showDialog dialogs can be rebuilt after recreation.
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

public class Audio364506 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Passed to AppStrings.appName when a share finds no track text, giving the fallback
     * listening_to text built from the app name.
     */
    int shareTextMode = -1;

    /**
     * Launch-intent extra holding a track index to play once the playlist and the service are both
     * ready; onCreate copies it into autoPlayTrack, where -1 means no request.
     */
    private static final String extra_autoPlayTrack = "AutoPlayTrack";

    /**
     * Keys in the getPrefs file. Each holds an enum constant name, written with name() and read
     * back with valueOf, so a renamed constant stops matching a stored value.
     */
    private static final String pref_repeatMode = "REPEAT_MODE";
    private static final String pref_shuffleMode = "PLAYLIST_MODE";

    /**
     * Sent as the FILENAME extra with every load, expand and save request, so all three work on
     * the same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio364506_playlist.json";
    /**
     * Both cache names go to the cache service when it connects: this one to mergeCache first,
     * then the download queue to openCache.
     */
    private static final String CACHE_INDEX_FILENAME = "audio_cache.dat";
    private static final String DOWNLOAD_QUEUE_FILENAME = "Audio364506_cache.dat";

    /**
     * Bundle keys pairing onSaveInstanceState with the restore block in onCreate; each key carries
     * one field across recreation.
     */
    private static final String keyBadHtml = "LastBad7Html";
    private static final String keyGettingTrackInfo = "GettingTrackInfo";
    private static final String keyShowingTrackInfo = "ShowingTrackInfo";
    private static final String keyScrollY = "TrackInfoScrollY";
    private static final String keyTitle = "TrackInfoTitle";
    private static final String keyAlbum = "TrackInfoAlbum";
    private static final String keyArtist = "TrackInfoArtist";
    private static final String keyYear = "TrackInfoYear";
    private static final String keyShoutcast = "TrackInfoShoutcast";
    private static final String keyDescription = "TrackInfoDescription";
    /**
     * Holds refreshSpinning, so a refresh spinner that was running when the activity was recreated
     * is shown again once the menu exists.
     */
    private static final String keyRefreshRotating = "StartProgressWhenActionReady";
    private static final String keyRefreshAvailable = "NeedRefreshAction";
    private static final String keyPlaylistExpandable = "PlaylistIsExpandable";
    private static final String keyStatusText = "StatusText";

    /**
     * Keys in the activity-private getPreferences file, a different file from getPrefs.
     * savePositionState writes them on every pause, and refreshPlaylistView reads keyListIndex
     * back to restore the list's scroll position.
     */
    private static final String keyListIndex = "listIndex";
    private static final String keyCurrentTrack = "currentTrack";
    private static final String keyPlayerState = "playerState";

    /**
     * Request code for the system write-settings screen; onActivityResult matches it and, if
     * access was granted, resumes the stored sound request.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * These three values are used both as permission request codes and as pendingPermissionType.
     * setSoundWithPermission and onRequestPermissionsResult map them to the ringtone, notification
     * and alarm types of RingtoneManager, and the context menu uses the same numbers 1 to 3 as
     * group ids for those actions.
     */
    private static final int REQUEST_CODE_SET_RINGTONE = 1;
    private static final int REQUEST_CODE_SET_NOTIFICATION = 2;
    private static final int REQUEST_CODE_SET_ALARM = 3;

    /**
     * Ids for the legacy showDialog, onCreateDialog and onPrepareDialog cycle. Preparing
     * DIALOG_GETTING_TRACK_INFO starts the metadata fetch, and the fetch's result opens
     * DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    private static boolean flagEnabled = true;

    /**
     * Static, so one helper is shared by every instance; isParentReachable asks it with the
     * "material" key.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    /**
     * Background colour for the music controls, set by onToolbarSwatchReady when it is given a
     * primary colour other than -1.
     */
    private int toolbarColor;
    /**
     * applyToolbarColors recomputes both values. accentColor tints the active controls and texts,
     * and inactiveColor tints the shuffle and repeat indicators while their mode is off.
     */
    private int accentColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * The text most recently given to setTrackTitle. It is saved across recreation and compared
     * with the no_track string to decide whether the title may be replaced.
     */
    private String statusText;

    /**
     * audioService is set on connect and cleared in onDestroy. bindRequested is true from the
     * bindService call until onStop, so onStart does not bind twice while a connection is still
     * pending, and onStop still unbinds a binding whose connection has not arrived yet.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Each receiver is non-null exactly while it is registered: onStart creates and registers it,
     * and onStop unregisters it and sets it to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private PlaylistManagerReceiver playlistReceiver;

    private AudioCacheService cacheService;
    private boolean cacheServiceBound;

    /**
     * Cancelled and cleared in onStop, so a sync never outlives the visible activity.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Inflated by onCreateDialog for DIALOG_TRACK_INFO. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Contents of the track-info dialog. showTrackInfo fills them and the bundle restores them, so
     * a dialog rebuilt after recreation shows the same text and scroll position.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; non-null from the menu choice until showTrackInfo or a
     * cancel. It is saved as a parcelable, so a fetch that was running when the activity was
     * recreated starts again.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running fetch, cancelled by the progress dialog's cancel listener and by onDestroy.
     */
    TrackInfoTask metadataTask;

    /**
     * Uri of the last live stream whose info fetch returned nothing. isNewBadHtml is false for it,
     * so asking again about that stream shows the empty info at once instead of fetching again.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist comes through Audio364506_PlaylistManager rather than straight from
     * the arrays. It decides whether onStop saves the list and whether onRestart reloads or
     * re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 starts once both the playlist and the service are present; onCreate sets
     * it false, and each path that acts on it clears it.
     */
    private boolean playFirstOnLoad;
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * refreshMenuItem is null until the menu is built, and stays null when refresh is removed.
     * refreshSpinning records a spin asked for while the item was missing, and onCreateOptionsMenu
     * applies it; refreshAvailable decides whether the refresh item is kept at all.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshSpinning;
    private boolean refreshAvailable;

    /**
     * True while the info dialog is open. The OK and cancel listeners clear it, and the flag is
     * saved across recreation.
     */
    boolean showingTrackInfo;

    /**
     * The activity's list. It is replaced by the service's instance when the two match on connect,
     * and by the manager's list after each load or expand.
     */
    private Playlist playlist;

    private AudioLoader serviceHolder;
    /**
     * Views are looked up lazily by their setters. playTrack and onStop set trackTitleView to
     * null, and onStop also clears seekBar, so the next update finds them again; a null
     * trackTitleView also makes updateMusicControls rewrite the title.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Both values are -1 when no sound request is pending. They are set while a permission or
     * write-settings prompt is outstanding, and every outcome sets them back to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Reloaded from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused, so each new message replaces the text of the same toast.
     */
    private Toast toast = null;

    /**
     * Feature switches: ringtone, notification and alarm start off, share starts on. They decide
     * which context-menu entries appear and whether a chosen entry acts; shareMenuVisible decides
     * whether the toolbar share item is kept.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;

    /**
     * Blink phase, flipped on every blinker tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted work runs on the main thread; showTrackInfo and the
     * fetch-failure paths use it for dialog changes.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int rotation = -1;
    /**
     * Index from the launch extra. Whichever path first acts on it sets it back to -1, so it plays
     * at most once.
     */
    private int autoPlayTrack = -1;

    /**
     * Receives the player service. On connect it reconciles the service's playlist with the
     * activity's, then carries out any pending autoplay request.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder holds a reference to the service; audioService may still come back null,
            // and the checks below allow for that.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Controls are refreshed first, so they reflect the service's state before the
            // playlists are reconciled.
            updateMusicControls();
            if (audioService != null) {
                // A service already paused on this same playlist, as after a rotation, starts the
                // blinking time display again.
                if (isPlayingPlaylist()) {
                    AudioService.PlaybackState state = audioService.getState();
                    if (state == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            if (playlist != null) {
                if (audioService != null) {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    // When the service has no usable playlist it takes the activity's, with offset
                    // 0 and continuous playback off.
                    if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistOffset = 0;
                        audioService.setContinuePlayback(false);
                    } else if (playlist.isSamePlaylist(audioServicePlaylist)) {
                        Playlist restoredPlaylist = audioServicePlaylist;
                        playlist = restoredPlaylist;
                        audioService.playlistOffset = 0;
                        audioService.setContinuePlayback(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                    // A pending autoplay index wins over playFirstOnLoad, and both are cleared.
                    // This runs only with a playlist and a live service; otherwise
                    // refreshPlaylistView handles the request later.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        playFirstOnLoad = false;
                    } else if (playFirstOnLoad) {
                        playTrack(0);
                        playFirstOnLoad = false;
                    }
                }
            }
            // The indicators follow the stored preferences rather than the service's own modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared here; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // On connect the cache index is merged before the download queue is opened, in that
            // order.
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            cacheService.mergeCache(CACHE_INDEX_FILENAME);
            cacheService.openCache(DOWNLOAD_QUEUE_FILENAME);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // A lost cache connection clears serviceHolder as well as the bound flag.
            serviceHolder = null;
        }
    };

    // Toggles the current time display while playback is paused.
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips blinkVisible, so the current time alternates between visible and
            // invisible; stopBlink leaves it visible.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position every 1000 ms through seekBar.postDelayed, and reposts only while
     * the service reports playing, so the loop ends by itself on pause or stop.
     * updateMusicControls starts it again.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    String currentTimeText;
                    // A position of -1 means the service has none, and the time text shows 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        currentTimeText = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(currentPosition);
                        currentTimeText = "0:00";
                    }
                    setCurrentTimeText(currentTimeText);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Example: title "Song", album "Live" and artist "Band" give "Song (Live, Band)"; a title
     * alone gives "Song". A shareable URL is appended after a space. Without a title, the URL
     * alone is used. A non-empty result passes through the listening_to string.
     */
    private String buildListeningText(AudioItem audioItem) {
        String listeningText = "";
        if (audioItem != null) {
            String trackTitle = audioItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String trackAlbum = audioItem.album;
                String trackArtist = audioItem.artist;
                String trackYear = audioItem.year;
                boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasYear = trackYear != null && trackYear.length() > 0;
                // The bracket joins whichever of album, artist and year are present with ", ", in
                // that order. For example artist "Band" and year "1999" without an album give
                // "Song (Band, 1999)", and a year alone gives "Song (1999)".
                if (hasAlbum || hasArtist || hasYear) {
                    String musicInfo = trackTitle + " (";
                    if (hasAlbum) {
                        musicInfo = musicInfo + trackAlbum;
                        if (hasArtist) {
                            musicInfo = musicInfo + ", " + trackArtist;
                        }
                        if (hasYear) {
                            musicInfo = musicInfo + ", " + trackYear;
                        }
                    } else if (hasArtist) {
                        musicInfo = musicInfo + trackArtist;
                        if (hasYear) {
                            musicInfo = musicInfo + ", " + trackYear;
                        }
                    } else if (hasYear) {
                        musicInfo = musicInfo + trackYear;
                    }
                    listeningText = musicInfo + ")";
                } else {
                    listeningText = trackTitle;
                }
                // The uri is added only when hasShareableUri allows it; a title is present on this
                // branch, so the space always separates it from the uri.
                if (audioItem.hasShareableUri()) {
                    if (listeningText.length() > 0) {
                        listeningText = listeningText + " ";
                    }
                    listeningText = listeningText + audioItem.uri;
                }
            } else {
                // With no title the uri is used alone, and the shareable check is not made on this
                // branch.
                String trackUrl = audioItem.uri;
                if (trackUrl != null && trackUrl.length() > 0) {
                    listeningText = audioItem.uri;
                }
            }
        }
        // An empty result stays empty rather than being wrapped, so callers can detect it and use
        // the app-name fallback.
        return listeningText.length() == 0 ? "" : getString(R.string.listening_to, listeningText);
    }

    private void setSoundWithPermission(final int ringtoneType, final int trackIndex) {
        pendingPermissionType = ringtoneType;
        pendingTrackIndex = trackIndex;
        // Storing the request first lets the permission callbacks find the track and sound type
        // later.
        boolean permissionNeeded = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;
        if (permissionNeeded) {
            // When a rationale should be shown, a confirm dialog comes first; OK then requests the
            // permission with pendingPermissionType as the request code, and
            // onRequestPermissionsResult takes over from there.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancel, any other button, or dismissing the dialog clears the
                                // pending pair, so no later result acts on a stale track.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio364506.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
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
            } else {
                // Without a rationale the permission is requested at once, and the pending fields
                // stay set for onRequestPermissionsResult.
                ActivityCompat.requestPermissions(Audio364506.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
                return;
            }
        } else {
            // The permission is already held, so the request code maps straight to a
            // RingtoneManager type; an unrecognised code does nothing, and the pending pair is
            // cleared either way.
            switch (ringtoneType) {
                case REQUEST_CODE_SET_RINGTONE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_CODE_SET_NOTIFICATION:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_CODE_SET_ALARM:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    private void loadPlaylist(long maxPlaylistAgeMS) {
        // The manager replies by local broadcast: PLAYLIST_LOADED hands over the list, and
        // PLAYLIST_NOT_LOADED makes the receiver call expandPlaylist. onCreate passes one day as
        // the maximum age, or 0 when track info was showing or being fetched.
        Intent intent = new Intent("com.mivorio.dev710560.app830307.Audio364506.PlaylistManager.action.LOAD", null,
                this, Audio364506_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAgeMS);
        startService(intent);
    }

    /** Ends the pending track-info request, as showTrackInfo does first. */
    void hideTrackInfoLoading() {
        metadataTask = null;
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

    void showTrackInfo(final AudioItem audioItem, final TrackMetadata trackInfo) {
        // The pending request ends at once; the dialog work is posted to handler and so runs on
        // the main thread.
        metadataTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed before the info dialog opens.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String title, info;
                    // TrackMetadata.empty() is compared by identity; null or that value means
                    // nothing was fetched, so only the item title is shown, with no status text.
                    if (trackInfo == null || trackInfo == TrackMetadata.empty()) {
                        title = audioItem.title;
                        info = "";
                    } else {
                        String lineEnding = System.getProperty("line.separator");
                        // Example: item title "Radio" and song title "Tune" give "Radio", two line
                        // separators, then "Tune".
                        if (trackInfo.getSongTitle().length() > 0) {
                            title = audioItem.title + lineEnding + lineEnding + trackInfo.getSongTitle();
                        } else {
                            title = audioItem.title;
                        }
                        // A status of 0 shows as offline, anything else as online. The text has
                        // five lines built from string resources: status, current and unique
                        // listeners, peak, maximum and bitrate.
                        boolean connected = trackInfo.status != 0;
                        int listeners = trackInfo.currentListeners;
                        int streamListeners = trackInfo.uniqueListeners;
                        int peak = trackInfo.peakListeners;
                        int max = trackInfo.maxListeners;
                        int bitrate = trackInfo.bitrate;
                        info = getString(connected ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineEnding
                                + getString(R.string.metadata_current_listeners, listeners, streamListeners) + lineEnding
                                + getString(R.string.metadata_peak_listeners, peak) + lineEnding
                                + getString(R.string.metadata_max_listeners, max) + lineEnding
                                + getString(R.string.metadata_bitrate, bitrate);
                    }
                    trackInfoTitle = title;
                    trackInfoShoutcast = info;
                    // Artist, album and year are emptied, so onPrepareDialog hides those sections;
                    // the description comes from the item itself.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog builds the dialog once, and onPrepareDialog copies these fields
                    // into it each time it is shown.
                    showDialog(DIALOG_TRACK_INFO);
                    // An empty result for a live stream with a new uri stores that uri, so the
                    // next info request for the same stream skips the fetch and shows empty info.
                    if ((trackInfo == null || trackInfo == TrackMetadata.empty()) && audioItem.type.isLiveStream()
                            && isNewBadHtml(audioItem.uri))
                        lastBadHtml = audioItem.uri;
                }
            });
        }
    }

    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, String alert) {
        Playlist audioServicePlaylist;
        // Both the activity's playlist and the service's receive the mode; for SEQUENTIAL only the
        // mode field is set here.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                // The list is redrawn because shuffle() reorders the rows the adapter shows.
                if (recyclerView.getAdapter() != null) recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        } else {
            audioServicePlaylist = null;
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled only when hasSameOrder reports a different order
                // from the activity's list; otherwise it is left as it is, keeping the two orders
                // aligned.
                if (playlist == null || !audioServicePlaylist.hasSameOrder(playlist)) {
                    audioServicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                // Stored by name with commit, which writes at once, so getShuffleMode reads the
                // new value straight away.
                prefsEditor.putString(pref_shuffleMode, shuffleMode.name());
                prefsEditor.commit();
            }
        }
        // Only non-empty alerts are shown: the indicator taps pass text, and the options-menu
        // items pass null.
        if (alert != null && alert.length() > 0) {
            showToast(alert);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            // SHUFFLE keeps the current drawable and tints it with the accent colour; SEQUENTIAL
            // and any other value reset the drawable and tint it inactive.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setRepeatMode(final Playlist.RepeatMode repeatMode, String alert) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(pref_repeatMode, repeatMode.name());
                prefsEditor.commit();
            }
        }
        if (alert != null && alert.length() > 0) {
            showToast(alert);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            // OFF shows the plain repeat icon tinted inactive, ONE_TRACK shows the repeat-one
            // icon, and ALL_TRACKS shows the plain icon; both of those end up tinted with the
            // accent colour.
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.themeAttrColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showConfirmDialog(String promptText, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        // Both buttons share one listener, which tells them apart by its which argument; back or
        // an outside touch goes to the cancel listener instead.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(promptText)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener);
        builder.create().show();
    }

    private void updatePlayButtons(boolean pulseVisible) {
        boolean playbackInProgress;
        // Pause shows only when pulseVisible is true and the service holds this playlist;
        // otherwise play shows. For example, a service playing a different playlist leaves play
        // visible here.
        if (pulseVisible && isPlayingPlaylist()) {
            playbackInProgress = true;
        } else {
            playbackInProgress = false;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(playbackInProgress ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playbackInProgress) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean cachedFileExists(String fileName) {
        // False without a cache service or with a null or empty name; otherwise the cache service
        // supplies the path that is checked on disk.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    private boolean isNewBadHtml(String url) {
        // A null uri gives false; any other uri is new unless it equals lastBadHtml. Example: with
        // lastBadHtml "u1", "u2" gives true and "u1" gives false.
        return url != null && !url.equals(lastBadHtml);
    }

    private void requestWriteSettingsPermission(final int ringtoneType, final int trackIndex) {
        // The pair is stored before the prompt; onActivityResult uses it after the settings screen
        // closes.
        pendingPermissionType = ringtoneType;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The package uri opens the write-settings toggle for this app;
                                // the result returns under REQUEST_CODE_WRITE_SETTINGS.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev710560.app830307"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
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

    // Hands a freshly loaded playlist to the service, keeping the service's current track when possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                // Both callers set the playlist field to newPlaylist just before calling, so this
                // compares the service's list with the incoming one.
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    // A service list that is a different playlist is left untouched and the method
                    // returns, so the service keeps its own list.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept when its item is still the one playing;
                    // otherwise the playing item is looked up in the new list, first as an item
                    // and then by uri. Example: the service plays the item at 3, the reload moved
                    // it to 5, and indexOf gives 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the new list's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's state is copied onto the new list, so savePositionState stores the
                // real state.
                newPlaylist.playbackState = audioService.getState();
            }
            // Also reached when the service had no playlist, which then receives the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.playlistOffset = 0;
        }
    }

    private void showToast(String toastText) {
        // Null or empty text shows nothing.
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    private void applyToolbarColors(int recommendedColor) {
        // -1 means no colour was recommended: the toolbar theme's text colour is used when the
        // theme attribute resolves, and otherwise the current accent stays.
        if (recommendedColor == -1) {
            int themeId = ThemeUtils.themeAttrResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                accentColor = ThemeUtils.textColor(ThemeUtils.themed(this, themeId));
            }
        } else {
            accentColor = recommendedColor;
        }
        // The inactive colour starts equal to the accent and is dimmed through the toolbar theme
        // when that attribute exists.
        inactiveColor = accentColor;
        int themeId = ThemeUtils.themeAttrResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.inactiveColor(ThemeUtils.themed(this, themeId), accentColor);
        }
        // Play, pause, previous, next, the title and both times get the accent colour; shuffle and
        // repeat get the inactive colour until their update methods tint them for the current
        // mode.
        ImageView imagePlay = (ImageView) findViewById(R.id.play);
        if (imagePlay != null) {
            imagePlay.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imagePause = (ImageView) findViewById(R.id.pause);
        if (imagePause != null) {
            imagePause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(accentColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(accentColor);
        }
        ImageView imagePrevious = (ImageView) findViewById(R.id.prev);
        if (imagePrevious != null) {
            imagePrevious.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageNext = (ImageView) findViewById(R.id.next);
        if (imageNext != null) {
            imageNext.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageShuffle != null) {
            imageShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageRepeat != null) {
            imageRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(accentColor);
        }
    }

    private void setAsSound(int position, final int ringtoneType) {
        // The checks run in order: external storage mounted, playlist present, valid index, not a
        // live stream, and a phone radio for ringtones. Each failure shows its own toast, and only
        // when all pass is SetRingtoneService started.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // getSoundTypeName accepts only the three RingtoneManager types passed on
                        // these paths and throws for any other value.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The service receives the item, the playlist folder and the sound type;
                        // its outcome comes back as a local broadcast to SetRingtoneReceiver.
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.mivorio.dev710560.app830307.SetRingtoneService.AUDIO_ITEM", audioItem);
                        setRingtoneIntent.putExtra("com.mivorio.dev710560.app830307.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("com.mivorio.dev710560.app830307.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(setRingtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String totalTimeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTimeText);
        }
    }

    private void playTrack(int position) {
        // The index is set on the activity's list, but the item is read from the adapter, so the
        // position must be an adapter row.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) Audio364506.this.recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (audioItem != null) {
            // Without a service only the index changes. With one, the service receives this
            // playlist with offset 0 and continuous playback off, and then a play intent for the
            // row.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playlistOffset = 0;
                audioService.setContinuePlayback(false);
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                serviceIntent.putExtra("com.mivorio.dev710560.app830307.extra.TRACK_INDEX", position);
                startService(serviceIntent);
                // Setting the title view to null makes updateMusicControls take the service's
                // now-playing text as the title.
                trackTitleView = null;
                // When not yet bound, the same play intent is used to bind, and onServiceConnected
                // refreshes the controls; otherwise they are refreshed now.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateMusicControls();
                }
            }
        }
    }

    private void setCurrentTimeText(String currentTimeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeText);
        }
    }

    private static String getEventName() {
        // Yields "audio_event".
        String eventName = "Audio";
        eventName = eventName.toLowerCase() + "_event";
        return eventName;
    }

    private String getSoundTypeName(int ringtoneType) {
        int ringtoneNameId;
        // Maps only the three RingtoneManager types to display names; any other value throws
        // IllegalArgumentException.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneNameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneNameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneNameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(ringtoneNameId);
    }

    private void setTrackTitle(String trackTitle) {
        // statusText is recorded even when the view is missing, so the saved state and later title
        // checks still see it.
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    private void expandPlaylist() {
        // The playlist skeleton travels through the manager's static setCurrentPlaylist slot,
        // while the intent carries the resource-array ids, the file name and the save-after-expand
        // flag. The spinner runs until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
        Intent intent = new Intent("com.mivorio.dev710560.app830307.Audio364506.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio364506_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio364506.this);
        expander.path = "Audio364506/playlist_830307_710560_364506";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        // Modes come from the stored preferences, so the expanded list keeps the user's shuffle
        // and repeat choice.
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio364506_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.FILES_RES_ID", R.array.Audio364506_track_files);
        intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio364506_track_titles);
        intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio364506_track_descriptions);
        intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio364506_track_types);
        intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once and afterwards only given the new playlist.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_audio364506);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Scroll position comes from the activity-private preferences, defaulting to row 0.
            int restoredScroll = prefs.getInt(keyListIndex, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(restoredScroll);
            }
        }
        // A pending request plays only when the service is stopped, or paused on a different
        // playlist. Example: with the service paused on this same list, autoPlayTrack is dropped
        // and nothing restarts.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrack(autoPlayTrack);
                } else if (audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (playFirstOnLoad) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrack(0);
                } else if (audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            } else {
                // With no pending request the method returns early.
                return;
            }
            // playFirstOnLoad is cleared after either branch, whether or not playback started.
            playFirstOnLoad = false;
        }
    }

    private SharedPreferences getPrefs() {
        // A named preferences file shared by the mode getters and setters, distinct from the
        // activity-private file used for scroll state.
        return getSharedPreferences("com.mivorio.dev710560.app830307.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // A missing key gives OFF; a stored name must match a constant, because valueOf throws
            // IllegalArgumentException otherwise.
            String modeName = prefs.getString(pref_repeatMode, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // A missing key gives SEQUENTIAL; as with repeat, an unknown stored name makes valueOf
            // throw.
            String modeName = prefs.getString(pref_shuffleMode, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * When no row is fully visible, position 0 is stored. The player state is stored by name, so
     * playlist.playbackState must be non-null whenever a playlist exists.
     */
    private void savePositionState() {
        if (layoutManager != null) {
            int firstCompletelyVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, which
            // is stored as 0.
            if (firstCompletelyVisibleItemPosition == -1) {
                firstCompletelyVisibleItemPosition = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt(keyListIndex, firstCompletelyVisibleItemPosition);
                    if (playlist != null) {
                        AudioService.PlaybackState playerState = playlist.playbackState;
                        int currentTrack = playlist.getCurrentIndex();
                        prefsEditor.putString(keyPlayerState, playerState.name());
                        prefsEditor.putInt(keyCurrentTrack, currentTrack);
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    private boolean isPlayingPlaylist() {
        // True only when the service holds a playlist that isSamePlaylist matches with the
        // activity's; this gates the controls, the receiver updates and the previous and next
        // buttons.
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before API level 23 (M) no runtime write-settings grant exists, so access counts as
        // granted.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    private boolean hasPhoneService() {
        TelephonyManager phoneService = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing telephony service counts as a phone; only PHONE_TYPE_NONE, a device without a
        // phone radio, gives false.
        return phoneService == null
                || phoneService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void showRefreshAction() {
        boolean pendingRotation;
        // With the menu item present the spinner is expanded at once and refreshSpinning stays
        // false; without it the flag records the request for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pendingRotation = false;
        } else {
            pendingRotation = true;
        }
        refreshSpinning = pendingRotation;
    }

    private void hideRefreshAction() {
        // The spinner collapses, and any spin still waiting for the menu is dropped.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    private void updateMusicControls() {
        // The seek bar is looked up again on every call, after onStop set it to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Controls are enabled only when the service holds this playlist; otherwise everything
            // resets to the no-track state.
            if (audioService != null &&
                    isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text is used only when no title is set yet, or the
                    // title still shows the no_track placeholder.
                    if (trackTitleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String currentTimeText;
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        currentTimeText = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                        currentTimeText = "0:00";
                    }
                    setCurrentTimeText(currentTimeText);
                    String totalTimeText;
                    int songDuration = audioService.getDuration();
                    if (songDuration != -1) {
                        totalTimeText = TimeFormatter.format(songDuration);
                    } else {
                        totalTimeText = "0:00";
                    }
                    setTotalTimeText(totalTimeText);
                    // The progress loop is started only while the service is playing;
                    // progressUpdater stops itself once playback ends.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on each call. User drags seek the service only while it
                // still plays this playlist, but the time text always follows the thumb.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar sb) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar sb) {
                    }
                });
                // The service's playing flag decides between the play and pause buttons.
                updatePlayButtons(audioService.isPlaying());
            } else {
                // Reset state: seek bar disabled at 0, both times 0:00, the no_track title,
                // blinking stopped, and the rows redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void savePlaylist() {
        // Only the file name travels in the intent; the playlist goes through the manager's static
        // slot set just before startService.
        Intent intent = new Intent("com.mivorio.dev710560.app830307.Audio364506.PlaylistManager.action.SAVE", null,
                this, Audio364506_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio364506_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void stopBlink() {
        // Acts only once the time view is known, and leaves it visible.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemClick(int viewId) {
        // The id is the clicked row's position; negative values are ignored.
        if (viewId < 0) {
            return;
        }
        playTrack(viewId);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int viewId) {
        // The group id selects the action and the item id carries the row position;
        // onContextItemSelected reads both back. The info entry is added only for a non-null item.
        if (playlist != null && playlist.isValidIndex(viewId)) {
            AudioItem audioItem = playlist.getItem(viewId);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, viewId, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs both the feature switch and a phone radio.
            if (ringtoneAllowed && hasPhoneService()) {
                menu.add(1, viewId, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, viewId, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, viewId, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, viewId, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio364506_activity_title);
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only the write-settings result is handled here. If access is now granted and a request
        // is pending, the storage-permission step runs next; otherwise the pending pair is
        // dropped.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        int viewId;
        if (view != null) {
            viewId = view.getId();
            // Play gives the service this playlist with offset 0 and plays its current index, or 0
            // without a playlist, using player type 0.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playlistOffset = 0;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    serviceIntent.putExtra("com.mivorio.dev710560.app830307.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.mivorio.dev710560.app830307.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (viewId == R.id.prev) {
                // Previous and next go through the service when it plays this playlist; otherwise
                // only the local index moves and the rows are redrawn, and without a playlist an
                // error toast shows.
                if (isPlayingPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Tapping the indicator toggles between the two shuffle modes and shows a toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Each tap moves through the repeat modes OFF, ONE_TRACK, ALL_TRACKS and back to
                // OFF, with a toast for each.
                switch (repeatMode) {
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
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position from onCreateContextMenu; -1 goes straight to super.
        int selectedIndex = item.getItemId();
        if (selectedIndex != -1) {
            int itemType = item.getGroupId();
            // The info entry stores the item and opens the progress dialog; onPrepareDialog for
            // that dialog starts the actual fetch.
            if (itemType == 6) {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(selectedIndex);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingTrackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            } else switch (itemType) {
                // With write-settings access the storage-permission step follows; without it, that
                // access is requested first. A disabled entry breaks to the shared return true
                // below, so the selection still counts as handled.
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(REQUEST_CODE_SET_RINGTONE, selectedIndex);
                            return true;
                        } else {
                            requestWriteSettingsPermission(REQUEST_CODE_SET_RINGTONE, selectedIndex);
                            return true;
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(REQUEST_CODE_SET_NOTIFICATION, selectedIndex);
                            return true;
                        } else {
                            requestWriteSettingsPermission(REQUEST_CODE_SET_NOTIFICATION, selectedIndex);
                            return true;
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(REQUEST_CODE_SET_ALARM, selectedIndex);
                            return true;
                        } else {
                            requestWriteSettingsPermission(REQUEST_CODE_SET_ALARM, selectedIndex);
                            return true;
                        }
                    }
                    break;
                // Uses the same listening text as buildListeningText, falling back to the app-name
                // text when that is empty.
                case 4:
                    if (shareAllowed) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(selectedIndex);
                            if (audioItem != null) {
                                String shareText = buildListeningText(audioItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppStrings.appName(this, shareTextMode));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                            return true;
                        }
                    }
                    break;
                // Download with autoplay: a play intent for this row is wrapped in a PendingIntent
                // with a fresh IdGenerator request code, so separate requests do not share one
                // PendingIntent. It also carries the playlist id, the manager's action prefix, the
                // title and a pending LOAD intent for the same playlist file.
                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(selectedIndex);
                        if (audioItem != null
                                && audioItem.isDownloadable()
                                && !audioItem.type.isLiveStream()) {
                            int requestId = IdGenerator.next();
                            Playlist playlist = this.playlist;
                            int trackIndex = selectedIndex;
                            String title = audioItem.title;
                            Intent autoplayIntent = new Intent("com.mivorio.dev710560.app830307.audio.action.PLAY", null, this, AudioService.class);
                            autoplayIntent.putExtra("com.mivorio.dev710560.app830307.extra.TRACK_INDEX", trackIndex);
                            autoplayIntent.putExtra("com.mivorio.dev710560.app830307.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                autoplayIntent.putExtra("com.mivorio.dev710560.app830307.extra.PLAYLIST_ID", playlist.id);
                            }
                            autoplayIntent.putExtra("com.mivorio.dev710560.app830307.extra.PLAYLIST_MANAGER_PREFIX", Audio364506_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                autoplayIntent.putExtra("com.mivorio.dev710560.app830307.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio364506_PlaylistManager.buildLoadIntent(this, PLAYLIST_FILENAME);
                            autoplayIntent.putExtra("com.mivorio.dev710560.app830307.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent autoplayPendingIntent = PendingIntent.getService(this, requestId, autoplayIntent, 0);
                            if (autoplayPendingIntent != null) {
                                // A bound cache service receives the request directly; otherwise a
                                // DOWNLOAD intent with the same uri and autoplay intent starts the
                                // cache service.
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true, autoplayPendingIntent);
                                } else {
                                    Intent cacheIntent = new Intent("com.mivorio.dev710560.app830307.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    String srcString = audioItem.uri;
                                    cacheIntent.putExtra("com.mivorio.dev710560.app830307.extra.FROM_URI", srcString);
                                    cacheIntent.putExtra("com.mivorio.dev710560.app830307.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.mivorio.dev710560.app830307.extra.AUTOPLAY_INTENT", autoplayPendingIntent);
                                    startService(cacheIntent);
                                }
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                    }
                    break;
                }
                // Plain download without autoplay, allowed only for downloadable items that are
                // not live streams.
                case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(selectedIndex);
                        if (audioItem != null
                                && audioItem.isDownloadable()
                                && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri);
                                return true;
                            }
                            Intent cacheIntent = new Intent("com.mivorio.dev710560.app830307.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev710560.app830307.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev710560.app830307.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                            return true;
                        }
                    }
                    break;
                }
                // Cancelling needs a bound cache service; without one the entry falls through to
                // the shared return.
                case 13: {
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(selectedIndex);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                    break;
                }
                // Groups 14 and 15 both play the chosen row.
                case 14:
                case 15:
                    playTrack(selectedIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                // Pause and stop act only when the row is the current track of the playlist the
                // service is playing.
                case 16: {
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex)) {
                        audioService.playlistOffset = 0;
                        audioService.setContinuePlayback(false);
                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                        return true;
                    }
                    break;
                }
                case 17: {
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex)) {
                        audioService.playlistOffset = 0;
                        audioService.setContinuePlayback(false);
                        Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                        return true;
                    }
                    break;
                }
                // Reset position: for the service's current track the service seeks to 0 and the
                // cache position is set to 0; for any other row only the cache position is set.
                // The rows are redrawn after either.
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean isTrackReset = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(selectedIndex)) {
                            audioService.playlistOffset = 0;
                            audioService.setContinuePlayback(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setPosition(playlist.getUri(selectedIndex), 0);
                            }
                            isTrackReset = true;
                        } else if (cacheService != null) {
                            cacheService.setPosition(playlist.getUri(selectedIndex), 0);
                            isTrackReset = true;
                        }
                        if (isTrackReset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                }
                // The cached file is deleted through the bound service, or through a DELETE intent
                // when the service is not bound.
                case 19: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(selectedIndex);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.delete(audioItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev710560.app830307.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev710560.app830307.extra.FROM_URI", audioItem.uri);
                                startService(cacheIntent);
                            }
                            return true;
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Setup order: controls stub, click listeners, list, restored state, launch extra,
        // playlist source, volume stream, ad, rotation, colours.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio364506_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id that the inflated root has in its own layout file.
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
        ImageButton ibPrev = (ImageButton) findViewById(R.id.prev);
        if (ibPrev != null) {
            ibPrev.setOnClickListener(this);
        }
        ImageButton ibNext = (ImageButton) findViewById(R.id.next);
        if (ibNext != null) {
            ibNext.setOnClickListener(this);
        }
        ImageButton indShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indShuffle != null) {
            indShuffle.setOnClickListener(this);
        }
        ImageButton indRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indRepeat != null) {
            indRepeat.setOnClickListener(this);
        }

        boolean restoredTrackInfo = false;
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (savedInstanceState != null) {
            // restoredTrackInfo is true when a fetch was pending; it later forces the playlist
            // load to use a maximum age of 0.
            showingTrackInfo = savedInstanceState.getBoolean(keyShowingTrackInfo);
            lastBadHtml = savedInstanceState.getString(keyBadHtml);
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(keyGettingTrackInfo);
            restoredTrackInfo = pendingTrackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString(keyTitle);
            trackInfoAlbum = savedInstanceState.getString(keyAlbum);
            trackInfoArtist = savedInstanceState.getString(keyArtist);
            trackInfoYear = savedInstanceState.getString(keyYear);
            trackInfoShoutcast = savedInstanceState.getString(keyShoutcast);
            trackInfoDescription = savedInstanceState.getString(keyDescription);
            int scrollY = 0;
            trackInfoScrollY = savedInstanceState.getInt(keyScrollY, scrollY);
            statusText = savedInstanceState.getString(keyStatusText);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean(keyRefreshRotating);
            refreshAvailable = savedInstanceState.getBoolean(keyRefreshAvailable);
            playlistExpandable = savedInstanceState.getBoolean(keyPlaylistExpandable);
        }

        Intent launchIntent = getIntent();
        if (launchIntent != null) {
            // -1 when the launch intent has no autoplay extra.
            autoPlayTrack = launchIntent.getIntExtra(extra_autoPlayTrack, -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }

        // 86400 seconds × 1000 = 86,400,000 ms, one day; the product fits in an int before
        // widening to long.
        final long maxPlaylistAgeMS = 86400 * 1000;
        playFirstOnLoad = false;
        // With the manager idle, an expandable playlist is loaded from its file and arrives later
        // through the receiver, while a fixed one is built from the arrays and shown at once.
        if (!Audio364506_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(Audio364506.this, R.array.Audio364506_track_types, R.array.Audio364506_track_files);
            if (playlistExpandable) {
                refreshAvailable = true;
                long maxAge = maxPlaylistAgeMS;
                if (showingTrackInfo || restoredTrackInfo) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio364506.this);
                expander.path = "Audio364506/playlist_830307_710560_364506";
                expander = expander.fromResources(Audio364506.this, R.array.Audio364506_track_files, R.array.Audio364506_track_titles, R.array.Audio364506_track_descriptions, R.array.Audio364506_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // While the manager is still busy, the expandable flag is computed only on a fresh
            // start, since a recreated activity keeps its bundle values. The result arrives
            // through the receiver that onStart registers.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(Audio364506.this, R.array.Audio364506_track_types, R.array.Audio364506_track_files);
                refreshAvailable = playlistExpandable;
            }
            if (Audio364506_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // The hardware volume keys then adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 takes the accent colour from the toolbar theme.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            // The Activity keeps a built dialog until removeDialog, so this runs once per id; OK
            // and cancel mark the dialog closed for the saved state.
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                    });
                dialog = builder.create();
                break;
            }
            // Cancelling the progress dialog cancels a running fetch, drops the request and
            // removes the dialog, so the next showDialog builds it again.
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog pd = new ProgressDialog(Audio364506.this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = pd;
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is either kept as an always-visible action or removed.
        if (shareMenuVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Refresh is kept only when refreshAvailable is true, and a spin recorded before the menu
        // existed is applied now.
        if (refreshAvailable) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The three-argument overload of MivorioActivity finishes the menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The content ad is loaded again into the same layout once the delayed load fires.
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    @Override
    protected void onDestroy() {
        // The fetch is cancelled and the references dropped; the service binding itself was
        // already released in onStop.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        boolean handled = false;
        switch (item.getItemId()) {
            // Only a toast is shown for this item.
            case R.id.goto_current_track:
                Toast.makeText(Audio364506.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share:
                String shareText = "";
                // Share text comes from the prepared service's now-playing text plus a shareable
                // uri, or else from the current playlist item, or else the app name. Example:
                // now-playing "Song - Band" with shareable uri u gives listening_to("Song - Band")
                // followed by a space and u.
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null &&
                            currentItem.hasShareableUri()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (playlist != null &&
                        playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    shareText = buildListeningText(currentItem);
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppStrings.appName(this, shareTextMode));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            // The scroll position is saved before expanding, so the rebuilt list opens at the same
            // row.
            case R.id.refresh:
                savePositionState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // The shuffle items leave handled false, so they are also passed to
            // super.onOptionsItemSelected.
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            // Repeat items act only when a playlist exists.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
        }
        if (handled) {
            return true;
        } else if (super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Scroll position and playback state are saved on every pause.
        savePositionState();
        retainInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // The info dialog is filled only while showingTrackInfo is true and its view exists.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo &&
                    trackInfoView != null) {
                TextView mainTitleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (mainTitleText != null) {
                    String newText = trackInfoTitle;
                    // A null or empty title shows the track_has_no_title string.
                    if (newText == null || trackInfoTitle.length() == 0) {
                        newText = getString(R.string.track_has_no_title);
                    }
                    mainTitleText.setText(newText);
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView contentText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, rule line and text are shown or hidden together,
                // depending on whether its text is non-empty; the same pattern repeats for album,
                // year, status and description.
                if (trackInfoArtist != null
                        && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (contentText != null) {
                        contentText.setText(trackInfoArtist);
                        contentText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (contentText != null) {
                        contentText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                contentText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null
                        && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (contentText != null) {
                        contentText.setText(trackInfoAlbum);
                        contentText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (contentText != null) {
                        contentText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                contentText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null
                        && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (contentText != null) {
                        contentText.setText(trackInfoYear);
                        contentText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (contentText != null) {
                        contentText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                contentText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null
                        && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (contentText != null) {
                        contentText.setText(trackInfoShoutcast);
                        contentText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (contentText != null) {
                        contentText.setVisibility(View.GONE);
                    }
                }
                View descHeading = trackInfoView.findViewById(R.id.description_heading);
                View descLine = trackInfoView.findViewById(R.id.description_line);
                contentText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null
                        && trackInfoDescription.length() > 0) {
                    if (descHeading != null) {
                        descHeading.setVisibility(View.VISIBLE);
                    }
                    if (descLine != null) {
                        descLine.setVisibility(View.VISIBLE);
                    }
                    if (contentText != null) {
                        contentText.setText(trackInfoDescription);
                        contentText.setVisibility(View.VISIBLE);
                        // The saved scroll is posted so it runs after layout; it is restored only
                        // in the branch that shows a description.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descHeading != null) {
                        descHeading.setVisibility(View.GONE);
                    }
                    if (descLine != null) {
                        descLine.setVisibility(View.GONE);
                    }
                    if (contentText != null) {
                        contentText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Choice of source: a live stream with a new uri uses MetadataFetchTask, a live stream
            // already in lastBadHtml shows empty info at once, an asset uses AssetInfoTask, and
            // anything else uses RemoteMetadataTask. Each result reaches showTrackInfo through the
            // listener.
            AudioItem pendingTrackInfo = pendingTrackInfoItem;
            if (pendingTrackInfo != null) {
                if (pendingTrackInfo.type.isLiveStream()) {
                    boolean newBadHtml = isNewBadHtml(pendingTrackInfo.uri);
                    if (newBadHtml) {
                        pendingTrackInfoItem = pendingTrackInfo;
                        final AudioItem finalTrackInfo = pendingTrackInfo;
                        AudioMetadataListener listener = new AudioMetadataListener() {
                            @Override
                            public void onMetadataReady(final AudioItem audioItem,
                                                     final TrackMetadata trackInfo) {
                                showTrackInfo(finalTrackInfo, trackInfo);
                            }
                        };
                        MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
                        metadataTask = fetchTask;
                        fetchTask.execute(new String[]{pendingTrackInfo.uri});
                    } else {
                        showTrackInfo(pendingTrackInfo, TrackMetadata.empty());
                    }
                } else {
                    pendingTrackInfoItem = pendingTrackInfo;
                    final AudioItem finalTrackInfo = pendingTrackInfo;
                    final AudioMetadataListener listener = new AudioMetadataListener() {
                        @Override
                        public void onMetadataReady(final AudioItem audioItem,
                                                 final TrackMetadata trackInfo) {
                            showTrackInfo(finalTrackInfo, trackInfo);
                        }
                    };
                    boolean getAssetMetadata = pendingTrackInfo.isAsset();
                    if (getAssetMetadata) {
                        AssetInfoTask assetMetadataTask = new AssetInfoTask(listener);
                        metadataTask = assetMetadataTask;
                        try {
                            String url = pendingTrackInfo.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Example: folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null
                            // or empty folder leaves "a.mp3".
                            String lookInFilename = (folder != null && !"".equals(folder))
                                    ? folder + "/" + url : url;
                            assetMetadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(lookInFilename)});
                        } catch (IOException e) {
                            // When the asset cannot be opened, the request is dropped and the
                            // progress dialog removed, and no info dialog opens.
                            e.printStackTrace();
                            metadataTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteMetadataTask remoteMetadataTask = new RemoteMetadataTask(listener);
                        metadataTask = remoteMetadataTask;
                        remoteMetadataTask.execute(new String[]{pendingTrackInfo.uri});
                    }
                }
            } else if (handler != null) {
                // With no pending item, for instance after a cancel, the progress dialog is simply
                // removed.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The submenu radio items are checked to match the stored shuffle and repeat modes.
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            SubMenu shuffleModeMenu = shuffleModeMenuItem.getSubMenu();
            if (shuffleModeMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int itemID;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    itemID = R.id.shuffle_mode_off;
                } else {
                    itemID = R.id.shuffle_mode_on;
                }
                MenuItem shuffleModeItem = shuffleModeMenu.findItem(itemID);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }
        MenuItem refreshModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (refreshModeMenuItem != null) {
            SubMenu repeatModeMenu = refreshModeMenuItem.getSubMenu();
            if (repeatModeMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemID = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        itemID = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemID = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemID = R.id.repeat_mode_all;
                        break;
                }
                MenuItem refreshModeItem = repeatModeMenu.findItem(itemID);
                if (refreshModeItem != null) {
                    refreshModeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean permissionGranted;
        switch (requestCode) {
            // The request code is the pending sound type; a grant runs setAsSound with the stored
            // track index.
            case REQUEST_CODE_SET_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                permissionGranted = grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (permissionGranted) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_CODE_SET_NOTIFICATION:
                permissionGranted = grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (permissionGranted) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_CODE_SET_ALARM:
                permissionGranted = grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (permissionGranted) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending pair is cleared in every case, including codes passed on to super.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists act on restart: an EXPANDED status expands again, SAVED
        // reloads with a one-day maximum age, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audio364506_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxPlaylistAgeMS = 86400 * 1000;
                loadPlaylist(maxPlaylistAgeMS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained across a configuration change; onPause clears
        // the mark.
        retainInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is saved as a parcelable, so onPrepareDialog fetches it again after
        // recreation.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable(keyGettingTrackInfo, pendingTrackInfoItem);
        }
        outState.putString(keyBadHtml, lastBadHtml);
        outState.putBoolean(keyShowingTrackInfo, showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is open; otherwise
        // the key is absent and onCreate defaults it to 0.
        if (showingTrackInfo
                && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(keyScrollY, trackInfoScrollY);
            }
        }
        outState.putString(keyTitle, trackInfoTitle);
        outState.putString(keyAlbum, trackInfoAlbum);
        outState.putString(keyArtist, trackInfoArtist);
        outState.putString(keyYear, trackInfoYear);
        outState.putString(keyShoutcast, trackInfoShoutcast);
        outState.putString(keyDescription, trackInfoDescription);
        outState.putBoolean(keyRefreshRotating, refreshSpinning);
        outState.putBoolean(keyRefreshAvailable, refreshAvailable);
        outState.putBoolean(keyPlaylistExpandable, playlistExpandable);
        outState.putString(keyStatusText, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // The bind uses a START intent with player type 0; BIND_AUTO_CREATE creates the service if
        // it is not running.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev710560.app830307.audio.action.START", null,
                    this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev710560.app830307.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The null checks pair with onStop clearing each receiver, so each one is registered once
        // per start.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev710560.app830307.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev710560.app830307.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev710560.app830307.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev710560.app830307.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev710560.app830307.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev710560.app830307.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev710560.app830307.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev710560.app830307.Audio364506.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev710560.app830307.Audio364506.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev710560.app830307.Audio364506.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev710560.app830307.Audio364506.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev710560.app830307.Audio364506.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        // Controls show the best known state even before the service connection arrives.
        updateMusicControls();
    }

    @Override
    protected void onStop() {
        boolean saveAfterExpanding;
        super.onStop();
        // The playlist is saved on stop only when it is expandable and the manager is not already
        // saving or expanding.
        if (playlistExpandable) {
            saveAfterExpanding = !Audio364506_PlaylistManager.isSavingOrExpanding(this);
        } else {
            saveAfterExpanding = false;
        }
        if (saveAfterExpanding) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // unbindService also releases a binding whose connection has not arrived yet, which
        // bindRequested tracks.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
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
        // These views are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;
        // A spinner still running is collapsed, and any spin waiting for the menu is dropped.
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int textColor) {
        // A primary colour of -1 leaves the controls background unchanged; the text colour goes to
        // applyToolbarColors, where -1 again means the theme colour.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent parentCaller) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(android.content.Context context, android.content.Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service holds this playlist.
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.mivorio.dev710560.app830307.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.mivorio.dev710560.app830307.extra.STATE");
                intent.getIntExtra("com.mivorio.dev710560.app830307.extra.PLAYER_TYPE", 0);
                // The state arrives as an enum name and is parsed with valueOf.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch (state) {
                    // Playing does a full refresh, Preparing resets progress and takes the
                    // service's title, Paused shows play and starts blinking, and Stopped resets
                    // progress and empties a real title.
                    case Playing:
                        updateMusicControls();
                        updatePlayButtons(true);
                        stopBlink();
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayButtons(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                // The rows are redrawn after each state change, so the playing-row marker follows
                // the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev710560.app830307.broadcast.POSITION_CHANGED".equals(action)) {
                // Seek position updates apply only when the seek bar is known.
                if (seekBar != null) {
                    int currentPosition = intent.getIntExtra("com.mivorio.dev710560.app830307.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                }
            } else if ("com.mivorio.dev710560.app830307.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty now-playing text becomes no_track; while the service is stopped, a real
                // title is replaced with an empty string rather than the new text.
                String displayText = intent.getStringExtra("com.mivorio.dev710560.app830307.extra.NOW_PLAYING_TEXT");
                if (displayText == null || displayText.length() == 0) {
                    displayText = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        displayText = "";
                    }
                }
                setTrackTitle(displayText);
            } else if ("com.mivorio.dev710560.app830307.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev710560.app830307.broadcast.ERROR".equals(action)) {
                // A non-null error message replaces the title.
                String error = intent.getStringExtra("com.mivorio.dev710560.app830307.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Reconciles the cache entries for this playlist with the files on disk and with the playback
     * state. The activity field must be set before execute, and the Boolean result tells
     * onPostExecute whether rows need redrawing.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio364506 activity;

        @Override
        protected final Boolean doInBackground(Object[] avoid) {
            boolean changed = false;
            Playlist playlist = activity.playlist;
            if (playlist == null || activity.cacheService == null) {
                AudioCacheService cacheService;
                if (activity.playlist != null) {
                    cacheService = activity.cacheService;
                }
            } else {
                // Storage and download availability are read once for the whole pass.
                boolean canCheckFiles = NetworkState.isStorageAvailable();
                boolean canDownload = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    // The current track counts only when the service holds this playlist;
                    // otherwise AudioItem.empty() stands in for it.
                    boolean isPlayingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentTrack = isPlayingPlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistLength = activity.playlist.size();
                    for (int i = 0; i < playlistLength; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            boolean isCurrentTrack = audioItem.isSameAs(currentTrack);
                            if (activity.cacheService.contains(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(fromUri);
                                // A downloaded entry whose file is gone is marked not downloaded.
                                // An entry in state DOWNLOADED without the flag gets the flag if
                                // its file exists, or drops to NONE otherwise.
                                if (cacheItem.downloaded) {
                                    boolean hasFile = canCheckFiles && activity.cachedFileExists(cacheItem.fileName);
                                    if (!hasFile) {
                                        activity.cacheService.setDownloaded(fromUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (canCheckFiles && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(fromUri, true);
                                    } else {
                                        activity.cacheService.setState(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // A queued entry starts downloading when downloads are allowed,
                                // and a PLAYING or STREAMING entry that is not the service's
                                // current track is set to STOPPED.
                                if (canDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.download(audioItem.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!isPlayingPlaylist || !isCurrentTrack) {
                                        activity.cacheService.setState(fromUri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's entry follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while paused.
                            if (isPlayingPlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    activity.cacheService.setState(fromUri,
                                            activity.audioService.isStreaming()
                                                    ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setState(fromUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run, with no playback states.
                    int playlistLength = activity.playlist.size();
                    for (int i = 0; i < playlistLength; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            if (activity.cacheService.contains(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(fromUri);
                                if (cacheItem.downloaded) {
                                    boolean hasFile = canCheckFiles && activity.cachedFileExists(cacheItem.fileName);
                                    if (!hasFile) {
                                        activity.cacheService.setDownloaded(fromUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (canCheckFiles && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(fromUri, true);
                                    } else {
                                        activity.cacheService.setState(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean updateViews = ((Boolean)result).booleanValue();
            // Rows are redrawn only when something changed and the task was not cancelled.
            if (!isCancelled() && updateViews
                    && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev710560.app830307.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev710560.app830307.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Playlist intentPlaylist;
            String action = intent.getAction();
            if ("com.mivorio.dev710560.app830307.Audio364506.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Attachment is decided before the playlist is replaced: it needs a service that
                // holds no playlist, or one matching the old list. Example: a service playing
                // another screen's playlist leaves attachToService false.
                boolean attachToService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    attachToService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The loaded list comes from the manager's static slot, not the intent, and the
                // stored modes are put back on it.
                intentPlaylist = Audio364506_PlaylistManager.getCurrentPlaylist();
                if (intentPlaylist != null) {
                    playlist = intentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // After syncing and redrawing, the list is saved again through the manager.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (attachToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistOffset = 0;
                    }
                    updateMusicControls();
                    // A service already paused on this playlist starts the time display blinking
                    // again.
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev710560.app830307.Audio364506.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist could be loaded, so it is rebuilt by expanding.
                expandPlaylist();
            }
            else if ("com.mivorio.dev710560.app830307.Audio364506.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like a load, except that the list is not saved again here, the controls
                // are not refreshed, and the spinner is hidden afterwards.
                boolean attachToService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    attachToService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                intentPlaylist = Audio364506_PlaylistManager.getCurrentPlaylist();
                if (intentPlaylist != null) {
                    playlist = intentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (attachToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistOffset = 0;
                    }
                }
                hideRefreshAction();
            }
            else if ("com.mivorio.dev710560.app830307.Audio364506.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev710560.app830307.Audio364506.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status arrives as a PlaylistStatus name; only an expanding error hides the
                // spinner.
                String statusName = intent.getStringExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }
}
