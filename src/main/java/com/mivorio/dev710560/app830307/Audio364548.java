/*
 * Runs a playlist screen that builds or loads a playlist from resource arrays, binds to a playback
 * service and a cache service, and mirrors playback in a seek bar, time labels, play/pause buttons
 * and shuffle/repeat indicators. A non-expandable playlist is built directly in onCreate; an
 * expandable one is loaded or expanded by a playlist manager service, whose results come back as
 * local broadcasts to PlaylistManagerReceiver. Taps and context-menu choices become intents
 * started on the playback or cache service, and ringtone choices pass through write-settings and
 * storage permission steps before a ringtone service starts. onStart binds the playback service
 * and registers receivers, and onStop undoes both; most methods null-check audioService and
 * audioCacheService because the connections may not have arrived yet. Shuffle and repeat modes
 * persist in shared preferences, and track-info dialogs fetch metadata in a task whose result is
 * posted back through the handler.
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
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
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

public class Audio364548 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static MivorioActivity.ActivityHelper navigationHelper = new MivorioActivity.ActivityHelper();
    /**
     * Set only from onToolbarSwatchReady when the toolbar background is not white, and used as the
     * background of the music controls bar.
     */
    private int toolbarColor;
    /**
     * Passed to AppStrings.appName when the share text has to fall back to the app name.
     */
    int fallbackStringRes = -1;
    /**
     * Last text sent through setTrackTitleText, kept even when the title view is missing. Several
     * places compare it with the no_track string to decide whether to overwrite the title, and it
     * is saved in instance state.
     */
    private String statusText;
    /**
     * Ringtone request waiting on a permission step: 1 is ringtone, 2 notification sound, 3 alarm
     * sound, and -1 means nothing is pending. It is carried through the rationale dialog, the
     * write-settings screen and the permission result, and every outcome resets it.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist position of the row the pending ringtone request is for; -1 when no request is
     * pending. It is reset together with pendingRequestCode.
     */
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Playback service instance, set when playbackConnection connects and cleared in onDestroy.
     * Almost every method checks it for null, since the binding completes asynchronously after
     * onStart.
     */
    private AudioService audioService;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the previous one
     * instead of queuing another toast.
     */
    private Toast toast = null;
    /**
     * Tint for play, pause, previous, next and the time and title labels. applyToolbarTint
     * overwrites this starting value.
     */
    private int defaultTint = 0xdfffffff;
    /**
     * Tint for the shuffle and repeat indicators. applyToolbarTint derives it from the toolbar
     * theme, or copies defaultTint when there is no such theme.
     */
    private int activeTint = 0xdfffffff;
    /**
     * True once playbackConnection has connected; cleared on disconnect and in onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before the connection arrives. onStart uses it to
     * avoid binding twice, and onStop uses it to unbind even when the connection never arrived.
     */
    private boolean serviceBinding = false;
    /**
     * Gates for the ringtone, notification and alarm entries, both when the context menu is built
     * and when an entry is chosen; all three start false.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * Gates the per-track share entry in the context menu; the options-menu share item uses
     * shareMenuVisible instead.
     */
    private boolean shareAllowed =  true;
    private boolean shareMenuVisible =  true;
    /**
     * Blink phase: each blink tick applies it to the current time label and then flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Bound to the looper of the thread that constructs the activity, the main thread, so
     * runnables posted from metadata callbacks touch views on that thread.
     */
    private final Handler handler = new Handler();
    private AudioCacheService audioCacheService;
    /**
     * Set true and false by cacheConnection.
     */
    private boolean cacheBound;
    /**
     * The receiver fields are non-null only while registered, from onStart until onStop, which
     * lets onStart skip registering a receiver twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Display rotation read in onCreate; stays -1 when the default display is unavailable.
     */
    private int displayRotation = -1;
    /**
     * True when the track resource arrays must be expanded by the playlist manager. It selects the
     * load-via-service path in onCreate, re-expansion in onRestart and the save in onStop, and it
     * survives recreation through instance state.
     */
    private boolean playlistExpandable;
    /**
     * Asks refreshPlaylistView or the service connection to play track 0; onCreate resets it to
     * false.
     */
    private boolean autoPlayPending;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1. It is consumed once, by
     * whichever of refreshPlaylistView or the service connection runs first with both a playlist
     * and a service available.
     */
    private int autoPlayTrack = -1;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainedInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item from the options menu, or null when the menu has not been created or the
     * item was removed because no refresh is needed.
     */
    private MenuItem refreshItem;
    /**
     * Records a request to show the refresh progress that arrived before refreshItem existed;
     * onCreateOptionsMenu replays it.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps its refresh item; true whenever the playlist is expandable.
     */
    private boolean needRefresh;
    /**
     * This screen's playlist. It is replaced by the manager's loaded playlist on load or
     * expansion, and by the service's instance when the service already holds the same playlist.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioLoader pendingCallback;
    /**
     * The seek bar and text views are looked up lazily and cached; onStop clears trackTitleView
     * and seekBar so they are looked up again after restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * File name given to the playlist manager for loading, saving and expanding this screen's
     * playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio364548_playlist.json";
    /**
     * Preference keys storing the enum name of the shuffle mode and the repeat mode.
     */
    private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Ids for the managed dialogs: 2 shows the track info, 3 shows progress while the info is
     * fetched and starts the fetch in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Context-menu group ids select the action in onContextItemSelected, while each menu item's id
     * carries the playlist position of the row it belongs to.
     */
    private static final int RINGTONE_OPTION_GROUP_ID = 1;
    private static final int NOTIFICATION_OPTION_GROUP_ID = 2;
    private static final int ALARM_OPTION_GROUP_ID = 3;
    private static final int SHARE_OPTION_GROUP_ID = 4;
    private static final int TRACK_OPTION_GROUP_ID = 6;
    private static final int CACHE_AND_PLAY_OPTION_GROUP_ID = 11;
    private static final int CACHE_OPTION_GROUP_ID = 12;
    private static final int CANCEL_CACHE_OPTION_GROUP_ID = 13;
    private static final int PLAY_OPTION_GROUP_ID = 14;
    private static final int LISTEN_OPTION_GROUP_ID = 15;
    private static final int PAUSE_OPTION_GROUP_ID = 16;
    private static final int STOP_OPTION_GROUP_ID = 17;
    private static final int RESET_POSITION_OPTION_GROUP_ID = 18;
    private static final int DELETE_FILE_OPTION_GROUP_ID = 19;

    /**
     * Track-info dialog state; every field here is written to instance state and restored in
     * onCreate, so the dialog can be rebuilt after recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * View inflated for dialog 2, kept so onPrepareDialog can fill it and onSaveInstanceState can
     * read its scroll offset.
     */
    View trackInfoView;
    int trackInfoScrollY;

    /**
     * Uri of the last live stream whose metadata fetch returned nothing; hasNewHtml compares
     * against it so the same stream is not fetched again. It is volatile so a write on one thread
     * is visible to reads on another.
     */
    volatile String lastBadHtml;
    /**
     * Item whose track info is being fetched; non-null means dialog 3 is in progress. It is saved
     * as a parcelable and, when restored, makes onCreate treat track info as pending.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata task; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask metadataTask;

    /**
     * On connect, takes the service instance, refreshes the controls, then reconciles playlists:
     * an empty service receives this screen's playlist, a service holding the same playlist lends
     * its instance to this screen, and a service on another playlist is left alone. Pending
     * autoplay then runs, and the mode icons are refreshed from preferences.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to ServiceBinder and its serviceRef supplies the service; the
            // null checks below cover a missing instance.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

            serviceBound = true;

            // Controls are refreshed before the playlist handover, so they first reflect whatever
            // the service is already doing.
            updateServiceControls();

            // Make sure the time display is blinking while paused.

            if (audioService != null && isPlayingPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A null or empty service playlist gets this screen's playlist, with the offset
                // reset and continued playback turned off.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // No current playlist. Give it the one we loaded.
                    audioService.setPlaylist(playlist);
                    audioService.playlistOffset = 0;
                    audioService.setContinuePlayback(false);
                } else {
                    // When both describe the same playlist, this screen adopts the service's
                    // instance, so current index and playback state are shared; the adapter is
                    // pointed at that instance too.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playlistOffset = 0;
                        audioService.setContinuePlayback(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An explicit autoplay track wins over the generic pending flag; both are cleared
                // after use so a later reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connect, stores the cache service and merges one fixed cache file before opening another;
     * on disconnect, clears the flag and drops pendingCallback.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();

            cacheBound = true;

            // mergeCache runs before openCache, in that fixed order, each with a fixed file name.
            audioCacheService.mergeCache("audio_cache.dat");
            audioCacheService.openCache("Audio364548_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            pendingCallback = null;
        }
    };

    // Toggles the current time display on and off while playback is paused.
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Each tick applies the current phase and then flips it, so the label alternates
            // visible and invisible; stopBlinking leaves it visible afterward.
            if (currentTimeView != null) {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reads the service position into the seek bar and current-time label, then reposts itself
     * after 1000 ms only while the service is playing, so the loop ends by itself once playback
     * pauses or stops. updateServiceControls starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int current = audioService.getCurrentPosition();

                    // A position of -1 shows 0:00; any other value is formatted by TimeFormatter.
                    if (current != -1) {
                        seekBar.setProgress(current);
                        setCurrentTimeText(TimeFormatter.format(current));
                    } else {
                        seekBar.setProgress(current);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds "title (artist, album, year)", leaving out empty parts. With title T, artist A and
     * year Y the result is "T (A, Y)". With only album B it is "T (B)". A shareable item gets its
     * uri appended after a space. With no title the uri alone is used. A non-empty result is
     * wrapped in the listening_to string.
     */
    private String buildShareText(AudioItem item) {
        // Starts empty, so a null item, or one with neither title nor uri, returns the empty
        // string.
        String text = "";

        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                text = item.title;

                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean needArtist = artist != null && artist.length() > 0;
                boolean needAlbum = album != null && album.length() > 0;
                boolean needYear = year != null && year.length() > 0;

                // Parts are joined with ", " in artist, album, year order. With artist A and album
                // B but no year the result is "T (A, B)"; with only year Y it is "T (Y)".
                if (needArtist || needAlbum || needYear) {
                    text += " (";

                    if (needArtist) {
                        text += artist;

                        if (needAlbum) {
                            text += ", " + album;
                        }

                        if (needYear) {
                            text += ", " + year;
                        }
                    } else {
                        if (needAlbum) {
                            text += album;

                            if (needYear) {
                                text += ", " + year;
                            }
                        } else if (needYear) {
                            text += year;
                        }
                    }

                    text += ")";
                }

                // hasShareableUri decides whether the uri is appended; with title T and no parts
                // the result is "T" followed by a space and the uri.
                if (item.hasShareableUri())
                    text = (text.length() > 0 ? text + " " : text) + item.uri;
            } else {
                // The uri alone is used when the title is missing; a shareable-uri check is not
                // applied on this path.
                if (item.uri != null && item.uri.length() > 0)
                    text = item.uri;
            }
        }

        // An empty result stays empty instead of being wrapped, so callers can substitute the
        // app-name fallback.
        return text.length() == 0 ? "" : getString(R.string.listening_to, text);
    }

    /**
     * Stores the request first, because the answer may arrive later through the rationale dialog
     * or onRequestPermissionsResult. With permission already granted, the ringtone is set at once;
     * otherwise the system dialog is requested, after a rationale dialog when the platform asks
     * for one.
     */
    private void requestStoragePermission(int response, int trackIndex) {
        pendingRequestCode = response;
        pendingTrackIndex = trackIndex;

        int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE");

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // Show dialog explaining why we need permission.

                String message = getString(R.string.file_save_permission_request);
                // Both buttons share one listener that switches on the button id; a back press or
                // outside touch goes to the cancel listener, and both non-positive outcomes clear
                // the pending request.
                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the stored pendingRequestCode (1, 2 or 3),
                                // so onRequestPermissionsResult can tell which sound type was
                                // asked for.
                                ActivityCompat.requestPermissions(Audio364548.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Reset request info.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Reset request info.
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });

            } else {
                // The request code equals the response code, so the permission result switch maps
                // it straight back to the sound type.
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        response);
            }

        } else {
            // We have permission. Go ahead and do what we needed to do.

            switch (response) {
                // Codes 1, 2 and 3 map to ringtone, notification and alarm; any other code sets
                // nothing but still resets the pending request.
                case 1:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Reset request info.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file, passing the file name and an age
     * limit in milliseconds. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast handled by PlaylistManagerReceiver; onCreate passes 0 while track info is showing
     * or pending, otherwise one day.
     */
    private void startPlaylistLoad(long timeOutMilliSeconds) {
        Intent intent = new Intent("com.mivorio.dev710560.app830307.Audio364548.PlaylistManager.action.LOAD", null,
                this, Audio364548_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.MAX_AGE_MILLISECS",
                timeOutMilliSeconds);
        startService(intent);
    }

    /**
     * Fills the track-info fields from the item and optional stream metadata. Artist, album and
     * year are always cleared here, so onPrepareDialog hides their rows, while the description
     * always comes from the item.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata result) {
        String shoutcast;

        // Metadata is compared by identity with the TrackMetadata.empty() instance, so only a real
        // result fills the listener lines.
        if (result != null && result != TrackMetadata.empty()) {
            // We got stream metadata for this item.
            String lineSep = System.getProperty("line.separator");

            // A non-empty song title is appended after a blank line: item "Station" with song
            // "Tune" gives "Station", an empty line, then "Tune".
            trackInfoTitle = result.getSongTitle().length() > 0 ?
                    item.title + lineSep + lineSep + result.getSongTitle() : item.title;

            // Builds the listener block as lines joined by the platform line separator: online or
            // offline status from a non-zero status, current and unique listeners, peak, maximum,
            // then bitrate.
            shoutcast = getString(result.status != 0 ?
                    R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep
                    + getString(R.string.metadata_current_listeners,
                    result.currentListeners, result.uniqueListeners) + lineSep
                    + getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSep
                    + getString(R.string.metadata_max_listeners, result.maxListeners) + lineSep
                    + getString(R.string.metadata_bitrate, result.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /** Ends the pending track-info request, as showTrackInfo does first. */
    void hideTrackInfoLoading() {
        metadataTask = null;
        pendingTrackItem = null;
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
     * Called from the metadata listeners. The task state is cleared at once, and the dialog work
     * is posted to the handler so it runs on the main thread after the current callback returns.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata result) {
        metadataTask = null;
        pendingTrackItem = null;

        if (handler != null)
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed before the info dialog is shown, and the
                    // scroll offset reset so a new track starts at the top.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    fillTrackInfo(item, result);

                    // Scroll to top.

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    // A live stream that produced no metadata is remembered, so the next info
                    // request for the same uri skips the fetch and shows an empty result directly.
                    if (item.type.isLiveStream() && hasNewHtml(item.uri)
                            && (result == null || result == TrackMetadata.empty()))
                        lastBadHtml = item.uri;
                }
            });
    }

    /**
     * SEQUENTIAL and any other mode set the shuffle drawable with activeTint; SHUFFLE keeps the
     * current drawable and applies defaultTint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    button.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to this screen's playlist, reshuffling it for SHUFFLE and refreshing the
     * list, then to the service's playlist, updates the icon, stores the mode name in preferences
     * and shows the toast text if any.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
            // recyclerView is assigned in onCreate, before any click handler or menu action can
            // reach this point.
            if (recyclerView.getAdapter() != null) recyclerView.getAdapter().notifyDataSetChanged();
        }

        Playlist servicePlaylist = null;

        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service copy is reshuffled only when its order differs from the freshly
                // shuffled local playlist, or when there is no local playlist; a shared instance
                // therefore keeps the order just made.
                boolean generateShuffleOrder = playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true;

                if (generateShuffleOrder)
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            // commit writes the preference synchronously, so a later getShuffleMode call on this
            // thread reads the new value.
            if (e != null)
                e.putString(KEY_PLAYLIST_MODE, mode.name()).commit();
        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * ONE_TRACK gets the repeat-one drawable with defaultTint; OFF and any other mode get the
     * plain repeat drawable with activeTint; ALL_TRACKS gets the plain drawable.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);

        if (imageView != null) {
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.themeAttrColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service and the local playlist, updates the indicator, persists the
     * mode name and shows the optional toast. With no playlist and no service only the icon and
     * preference change.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null)
                e.putString(KEY_REPEAT_MODE, mode.name()).commit();
        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * Builds a dialog whose OK and Cancel buttons both call clickListener, which tells them apart
     * by button id; cancelListener handles dismissal by back press or outside touch.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);

        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * The argument counts only when this screen's playlist is the one in the service; then exactly
     * one of play and pause is visible. A service playing some other playlist therefore leaves the
     * play button showing.
     */
    private void updatePlayPauseVisibility(boolean shouldPlay) {
        if (shouldPlay && isPlayingPlaylist())
            shouldPlay = true;
        else
            shouldPlay = false;

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null) {
            if (shouldPlay)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null) {
            if (shouldPlay) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The cache file name is resolved to a path by the cache service; false when that service is
     * unbound or the name is null or empty.
     */
    private boolean hasCachedFile(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * A null url yields false; any other url counts as new unless it equals lastBadHtml.
     */
    private boolean hasNewHtml(String url) {
        // True if the url differs from the one that last produced bad metadata.

        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Stores the request, then offers the system write-settings screen for this app's package.
     * Request code 50 brings the result to onActivityResult, which continues with the storage
     * permission when writing is now allowed.
     */
    private void requestWriteSettingsPermission(int response, int trackIndex) {
        pendingRequestCode = response;
        pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int button) {
                switch (button) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Go to app settings to try to get permission.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev710560.app830307"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Reset request info.
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Reset request info.
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    // Hands the given playlist to the audio service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a service or a new playlist nothing happens. When the service already holds a
        // playlist, the new one inherits the service's current track and playback state before it
        // is handed over with the offset reset.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                // Runs the playlist consistency check before the comparison below.
                Playlist.checkConsistency();

                // Compares against the playlist field; both shown callers set that field to
                // newPlaylist just before calling, so this asks whether the service still holds a
                // different instance.
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    // A service holding some unrelated playlist keeps it, and the new playlist is
                    // not handed over.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;

                    int index = servicePlaylist.getCurrentIndex();

                    // The service's own index is kept when it points at the service's current
                    // item; otherwise the current item is searched in the new playlist, first as
                    // an item and then by uri, and -1 when there is no current item.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();

                        if (current != null) {
                            index = newPlaylist.indexOf(current);

                            if (index == -1)
                                index = newPlaylist.indexOfUri(current.uri);
                        } else {
                            index = -1;
                        }
                    }

                    // An invalid index, such as -1 from a failed search, leaves the new playlist's
                    // current index as it was.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }

                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playlistOffset = 0;
        }
    }

    /**
     * Null or empty text shows nothing; otherwise the single cached Toast is re-texted and shown
     * again.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Body color WHITE means no usable body color: the toolbar theme's text color is used if the
     * theme attribute resolves, otherwise defaultTint keeps its value. activeTint is the theme's
     * inactive variant of defaultTint, or equal to it. Playback buttons and time and title labels
     * get defaultTint; shuffle and repeat indicators get activeTint.
     */
    private void applyToolbarTint(int body) {
        // Based on the toolbar's body text color or on the app theme's color if not available.

        if (body == Color.WHITE) {
            int darkThemeId = ThemeUtils.themeAttrResId(this, R.attr.toolbar_theme);
            if (darkThemeId != 0) {
                body = ThemeUtils.textColor(ThemeUtils.themed(this, darkThemeId));
                defaultTint = body;
            }
        } else {
            defaultTint = body;
        }

        activeTint = defaultTint;
        // The toolbar theme is resolved again here so activeTint is derived even when body was not
        // WHITE.
        int darkThemeId = ThemeUtils.themeAttrResId(this, R.attr.toolbar_theme);
        if (darkThemeId != 0) {
            activeTint = ThemeUtils.inactiveColor(ThemeUtils.themed(this, darkThemeId), defaultTint);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);

        if (imageView != null)
            imageView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.pause);

        if (imageView != null)
            imageView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView)findViewById(R.id.track_title);

        if (textView != null)
            textView.setTextColor(defaultTint);

        textView = (TextView)findViewById(R.id.time_current);

        if (textView != null)
            textView.setTextColor(defaultTint);

        imageView = (ImageView)findViewById(R.id.prev);

        if (imageView != null)
            imageView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.next);

        if (imageView != null)
            imageView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);

        if (imageView != null)
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.indicator_repeat);

        if (imageView != null)
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

        textView = (TextView)findViewById(R.id.time_total);

        if (textView != null)
            textView.setTextColor(defaultTint);
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid row, not a live stream, and a
     * phone radio for the ringtone type. Each failure shows a long toast and stops; success starts
     * SetRingtoneService with the item, the playlist folder and the sound type.
     */
    private void setRingtoneFromItem(int position, int itemType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position))
                    item = playlist.getItem(position);

                if (item != null)   {
                    if (item.type.isLiveStream()) {
                        // ringtoneTypeName throws for types other than ringtone, notification and
                        // alarm; every caller passes one of those three.
                        String message = getString(R.string.unable_to_set_live_stream,
                                ringtoneTypeName(itemType));
                        Toast.makeText(Audio364548.this, message, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Make sure this is a device with a radio to use ringtones.

                    if (!hasTelephony() && itemType == RingtoneManager.TYPE_RINGTONE) {
                        String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(Audio364548.this, message, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev710560.app830307.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev710560.app830307.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.mivorio.dev710560.app830307.SetRingtoneService.RINGTONE_TYPE", itemType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage,
                    ringtoneTypeName(itemType));
            Toast.makeText(Audio364548.this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the total-time label up on first use, and does nothing when the layout lacks it.
     */
    private void setTotalTimeText(String txt) {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(txt);
    }

    /**
     * The local current index is set even when playback cannot start. With both an item and a
     * service, the service gets this playlist with offset reset and continued playback off, then a
     * play intent carries the track index.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // Reads the item through the adapter, so the row index must match the playlist index.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;

        if (item != null && audioService != null) {
            // Make sure our idea of the current playlist is the same as the audio service's.

            audioService.setPlaylist(playlist);
            audioService.playlistOffset = 0;
            audioService.setContinuePlayback(false);

            // Send a Play command to the service to start the track.

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev710560.app830307.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Clearing the title view reference also makes updateServiceControls treat the title
            // as unset and show the service's now-playing text.
            trackTitleView = null;
            // Binding through the play intent covers a service that is not yet bound; an already
            // bound one just has the controls refreshed.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateServiceControls();
            }
        }
    }

    /**
     * Looks the current-time label up on first use, and does nothing when the layout lacks it.
     */
    private void setCurrentTimeText(String txt) {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(txt);
    }

    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String audioEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display string resource; any other value throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int ringtoneType) {
        int resource;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resource = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resource = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resource = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resource);
    }

    /**
     * statusText is updated even when no title view is found, so comparisons and saved state still
     * see the latest text.
     */
    private void setTrackTitleText(String txt) {
        statusText = txt;

        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(txt);
    }

    /**
     * Builds an expander without resource data, carrying the path, the AUTOMATIC expand mode, the
     * stored shuffle and repeat modes and the owner class, and stores it as the manager's loaded
     * playlist before starting EXPAND. The intent names the four track resource arrays, the file
     * name and asks for a save afterwards; the result arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev710560.app830307.Audio364548.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio364548_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio364548/" + "playlist_830307_710560_364548";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        // The static loaded playlist is set before the intent starts, so the manager already has
        // it when the EXPAND request is handled.
        Audio364548_PlaylistManager.setLoadedPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio364548_track_files);

        intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio364548_track_titles);

        intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio364548_track_descriptions);

        intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio364548_track_types);

        intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Shows refresh progress, or records it in progressPending until the menu item exists.
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use, with this activity as context and as both listeners, or
     * points the existing adapter at the current playlist. It scrolls to the saved list position
     * and then runs any pending autoplay.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            // Start a new adapter.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio364548));
        } else {
            // An adapter already exists. Just refresh.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // listIndex comes from savePlaybackState in this activity's own preferences, defaulting to
        // row 0.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            int savedIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(savedIndex);
        }

        if (playlist != null && audioService != null) {
            // Autoplay waits for both a playlist and a service. It starts only when the service is
            // stopped, or paused on a different playlist; a service paused on this same playlist
            // is left paused, and the request is still cleared.
            if (autoPlayTrack >= 0) {
                // Start playback if the service is stopped, or paused on another playlist.

                boolean playerIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playerIsCurrent))
                    playTrack(autoPlayTrack);

                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending)
                    return;

                boolean playerIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playerIsCurrent))
                    playTrack(0);
            }

            autoPlayPending = false;
        }
    }

    /**
     * Private preferences file with a fixed name, holding the shuffle and repeat mode names.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev710560.app830307.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored repeat mode name, defaulting to OFF; an unknown stored name makes valueOf
     * throw IllegalArgumentException. Because valueOf never returns null, the playlist, service
     * and OFF fallback runs only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();

        Playlist.RepeatMode mode = null;
        if (prefs != null)
            mode = Playlist.RepeatMode.valueOf(
                    prefs.getString(KEY_REPEAT_MODE,
                            Playlist.RepeatMode.OFF.name()));

        if (mode == null) {
            if (playlist != null)
                mode = playlist.repeatMode;
            else
            if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * Same scheme as getRepeatMode for the shuffle mode, defaulting to SEQUENTIAL, with the
     * playlist, service and SEQUENTIAL fallback used only when getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();

        Playlist.ShuffleMode mode = null;
        if (prefs != null)
            mode = Playlist.ShuffleMode.valueOf(
                    prefs.getString(KEY_PLAYLIST_MODE,
                            Playlist.ShuffleMode.SEQUENTIAL.name()));

        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else
            if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;

        }

        return mode;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * playback state name and current index when a playlist exists. The data goes into this
     * activity's own preferences, where refreshPlaylistView reads listIndex.
     */
    private void savePlaybackState() {
        if (layoutManager == null)
            return;

        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

        if (listIndex == -1)
            listIndex = 0;

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putInt("listIndex", listIndex);

                if (playlist != null) {
                    e.putString("playerState", playlist.playbackState.name()).
                            putInt("currentTrack", playlist.getCurrentIndex());
                }

                e.commit();
            }
        }
    }

    /**
     * True only when the service holds this screen's playlist; most handlers use it to decide
     * whether the service's state belongs to this screen.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Android 6.0 and later require Settings.System.canWrite before system settings are changed;
     * earlier versions always allow it, so this returns true there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);

        return true;
    }

    /**
     * Reports a radio unless the phone type is NONE; a missing TelephonyManager counts as having
     * one.
     */
    private boolean hasTelephony() {
        // Used to disable ringtone setting on devices without a phone radio.

        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (tm != null) {
            int phoneType = tm.getPhoneType();

            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                return false;
            }
        }

        return true;
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise sets progressPending
     * so onCreateOptionsMenu replays the request.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Looks the seek bar up on first use, zeroes it and sets the current time to 0:00.
     */
    private void resetSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null)
            seekBar.setProgress(0);

        setCurrentTimeText("0:00");
    }

    /**
     * Collapses the refresh action if present and clears any pending request in either case.
     */
    private void hideRefreshAction() {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);

        progressPending = false;
    }

    /**
     * The seek bar is looked up on every call because onStop clears it. When the service holds
     * this playlist, the bar is enabled, filled from the service if prepared and given a user-drag
     * listener; otherwise it is disabled and zeroed, the title shows no_track, blinking stops and
     * the list is refreshed.
     */
    private void updateServiceControls() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    // The maximum is set before the progress, since SeekBar clamps progress to its
                    // current maximum.
                    seekBar.setMax(audioService.getDuration());

                    // If we don't have a title yet or it's the default ("No Track") title, try "Now Playing" text.

                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track)))
                        setTrackTitleText(audioService.getNowPlayingText());

                    int position = audioService.getCurrentPosition();
                    String timeText;

                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }

                    setCurrentTimeText(timeText);

                    position = audioService.getDuration();

                    if (position != -1)
                        timeText = TimeFormatter.format(position);
                    else
                        timeText = "0:00";

                    setTotalTimeText(timeText);

                    // Starts the once-a-second progress loop, which keeps running only while the
                    // service keeps playing.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service still holds this
                        // playlist; the time label follows the drag either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist())
                                audioService.seekTo(progress);

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });

                updatePlayPauseVisibility(audioService.isPlaying());
            } else {
                // No service. Set values to N/A.

                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseVisibility(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Hands the current playlist to the manager through its static setter, then starts SAVE with
     * the playlist file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev710560.app830307.Audio364548.PlaylistManager.action.SAVE", null,
                this, Audio364548_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio364548_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Starts the blink toggling of the current-time label.
     */
    private void startBlinking() {
        if (blinkController != null)
            blinkController.start();
    }

    /**
     * Stops blinking only once the label has been looked up, and forces it visible so it never
     * stays hidden after a pause ends.
     */
    private void stopBlinking() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Icons follow the stored preferences rather than the playlist objects.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * A negative position is ignored; otherwise the row plays through playTrack, followed by the
     * analytics name calls.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0)
            return;

        playTrack(position);

        audioEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the per-track menu: group ids choose the action and each item id is the row position,
     * which onContextItemSelected reads back. An invalid position adds nothing; a missing item
     * gets the generic header and no track-info entry; the ringtone entry also needs a phone
     * radio.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // Fill the context menu for a given item based on what this app allows.

        if (playlist == null || !playlist.isValidIndex(position))
            return;

        AudioItem item = playlist.getItem(position);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(TRACK_OPTION_GROUP_ID, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneAllowed && hasTelephony())
            menu.add(RINGTONE_OPTION_GROUP_ID, position, 0, R.string.audio_context_menu_ringtone);

        if (notificationAllowed)
            menu.add(NOTIFICATION_OPTION_GROUP_ID, position, 0, R.string.audio_context_menu_notification_sound);

        if (alarmAllowed)
            menu.add(ALARM_OPTION_GROUP_ID, position, 0, R.string.audio_context_menu_alarm_sound);

        if (shareAllowed)
            menu.add(SHARE_OPTION_GROUP_ID, position, 0, R.string.audio_context_menu_share);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio364548_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Reachability is decided by the shared navigationHelper for this activity with the "material"
     * argument.
     */
    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen. If writing is now allowed and a request is
     * pending, the storage permission step follows; for row 4 as a ringtone that is
     * requestStoragePermission(1, 4). Otherwise the pending request is cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    requestStoragePermission(pendingRequestCode, pendingTrackIndex);
            } else {
                // Reset request info.
                pendingRequestCode = -1;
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
     * Playback buttons become intents to the service. Previous and next move the service when it
     * holds this playlist, else only the local index and list; shuffle toggles between SEQUENTIAL
     * and SHUFFLE; repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF, each with a toast.
     */
    @Override
    public void onClick(View v) {
        if (v == null)
            return;

        int id = v.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                // Make sure the audio service has the latest version of our playlist.

                audioService.setPlaylist(playlist);
                audioService.playlistOffset = 0;

                Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                startIntent.putExtra("com.mivorio.dev710560.app830307.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                startIntent.putExtra("com.mivorio.dev710560.app830307.extra.PLAYER_TYPE", 0);
                startService(startIntent);

                audioEventName();
                getActivityTitleForAnalytics();
            }

        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent startIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(startIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(startIntent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingPlaylist()) {
                Intent startIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(startIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                // Without a playlist neither the service nor the list can move, so only the
                // no-playlist toast is shown.
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent startIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(startIntent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Each branch reads the stored repeat mode again; one click advances the cycle by
            // exactly one step.
            if (getRepeatMode() == Playlist.RepeatMode.OFF) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            } else if (getRepeatMode() == Playlist.RepeatMode.ONE_TRACK) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            } else if (getRepeatMode() == Playlist.RepeatMode.ALL_TRACKS) {
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            }
        }
    }

    /**
     * An item id of -1 carries no position and goes to the superclass. Every known group returns
     * true, even when its preconditions fail and nothing happens; unknown groups go to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == -1)
            return super.onContextItemSelected(item);

        Intent intent = null;

        switch (item.getGroupId()) {
            // Only records the item and shows the progress dialog; onPrepareDialog for that dialog
            // starts the actual metadata fetch.
            case TRACK_OPTION_GROUP_ID:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(id);

                    if (item2 != null) {
                        item2.type.isLiveStream();
                        pendingTrackItem = item2;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            // Ringtone, notification and alarm requests pass through the write-settings check,
            // then the storage permission, then setRingtoneFromItem, using request codes 1, 2 and
            // 3.
            case RINGTONE_OPTION_GROUP_ID:
                if (ringtoneAllowed) {
                    if (canWriteSettings())
                        requestStoragePermission(1, id);
                    else
                        requestWriteSettingsPermission(1, id);
                }
                break;

            case NOTIFICATION_OPTION_GROUP_ID:
                if (notificationAllowed) {
                    if (canWriteSettings())
                        requestStoragePermission(2, id);
                    else
                        requestWriteSettingsPermission(2, id);
                }
                break;

            case ALARM_OPTION_GROUP_ID:
                if (alarmAllowed) {
                    if (canWriteSettings())
                        requestStoragePermission(3, id);
                    else
                        requestWriteSettingsPermission(3, id);
                }
                break;

            case SHARE_OPTION_GROUP_ID:
                if (shareAllowed) {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(id);

                        if (selectedItem != null) {
                            // Empty share text falls back to the listening_to string built around
                            // the app name.
                            String selectedText = buildShareText(selectedItem);

                            if (selectedText.length() == 0) {
                                selectedText = getString(R.string.listening_to,
                                        AppStrings.appName(this, fallbackStringRes));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, selectedText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                        startActivity(intent);
                }
                break;

            // Caches a track and plays it when the download finishes, for downloadable items that
            // are not live streams only. A PLAY intent carries the track index, playlist id,
            // manager prefix, title and a nested pending load intent, so the service can reload
            // this playlist first.
            case CACHE_AND_PLAY_OPTION_GROUP_ID:
                if (this.playlist != null) {
                    AudioItem item2 = this.playlist.getItem(id);

                    if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                        // Pass a pending play intent so the track plays when caching is complete.

                        int requestCode = IdGenerator.next();
                        Playlist playlist = this.playlist;
                        String title = item2.title;
                        Intent playIntent = new Intent("com.mivorio.dev710560.app830307.audio.action.PLAY",
                                null, this, AudioService.class);

                        playIntent.putExtra("com.mivorio.dev710560.app830307.extra.TRACK_INDEX", id);
                        playIntent.putExtra("com.mivorio.dev710560.app830307.extra.PLAYER_TYPE", 0);

                        if (playlist != null)
                            playIntent.putExtra("com.mivorio.dev710560.app830307.extra.PLAYLIST_ID", playlist.id);

                        playIntent.putExtra("com.mivorio.dev710560.app830307.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio364548_PlaylistManager.getPrefix());

                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.mivorio.dev710560.app830307.extra.TITLE", title);

                        Intent loadIntent = Audio364548_PlaylistManager.createLoadIntent(this,
                                PLAYLIST_FILENAME);

                        playIntent.putExtra("com.mivorio.dev710560.app830307.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent playPendingIntent = PendingIntent.getService(this,
                                requestCode, playIntent, 0);

                        if (playPendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // A bound cache service is called directly; otherwise a DOWNLOAD intent
                        // with AUTOPLAY true and the pending play intent starts the cache service.
                        if (audioCacheService != null) {
                            audioCacheService.download(item2.uri,
                                    false, true, playPendingIntent);
                        } else {
                            intent = new Intent("com.mivorio.dev710560.app830307.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev710560.app830307.extra.FROM_URI", item2.uri);
                            intent.putExtra("com.mivorio.dev710560.app830307.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev710560.app830307.extra.AUTOPLAY_INTENT",
                                    playPendingIntent);
                            startService(intent);
                        }

                        audioEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            // Downloads without playing, for downloadable items that are not live streams,
            // directly or via a DOWNLOAD intent with AUTOPLAY false.
            case CACHE_OPTION_GROUP_ID:
                if (this.playlist != null) {
                    AudioItem item2 = this.playlist.getItem(id);

                    if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(item2.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev710560.app830307.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev710560.app830307.extra.FROM_URI", item2.uri);
                            intent.putExtra("com.mivorio.dev710560.app830307.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            // Cancelling needs a bound cache service; without one the choice does nothing.
            case CANCEL_CACHE_OPTION_GROUP_ID:
                if (this.playlist != null && audioCacheService != null) {
                    AudioItem item2 = this.playlist.getItem(id);

                    if (item2 != null)
                        audioCacheService.cancelDownload(item2.uri);
                }
                break;

            case PLAY_OPTION_GROUP_ID:
            case LISTEN_OPTION_GROUP_ID:
                playTrack(id);
                audioEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only when the service holds this playlist and the row is its
            // current track, so a menu on another row cannot pause the playing one.
            case PAUSE_OPTION_GROUP_ID:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.playlistOffset = 0;
                        audioService.setContinuePlayback(false);

                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;

            case STOP_OPTION_GROUP_ID:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.playlistOffset = 0;
                        audioService.setContinuePlayback(false);

                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;

            // For the current row of the playing playlist the service seeks to 0 and the cached
            // position is zeroed; for any other row only the cached position is zeroed, if the
            // cache service is bound. The list is refreshed only when something changed.
            case RESET_POSITION_OPTION_GROUP_ID:
                if (audioService != null && playlist != null) {
                    boolean changed = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.playlistOffset = 0;
                        audioService.setContinuePlayback(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null)
                            audioCacheService.setPosition(playlist.getUri(id), 0);

                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setPosition(playlist.getUri(id), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the cached file directly through a bound cache service, otherwise through a
            // DELETE intent naming the item's uri.
            case DELETE_FILE_OPTION_GROUP_ID:
                if (this.playlist != null) {
                    AudioItem item2 = this.playlist.getItem(id);

                    if (item2 != null) {
                        if (audioCacheService != null) {
                            audioCacheService.delete(item2.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev710560.app830307.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev710560.app830307.extra.FROM_URI", item2.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Sets up controls and the list, restores saved state, reads the autoplay track, then obtains
     * a playlist. When the manager is idle, an expandable playlist is loaded through it and a
     * plain one is built from the resource arrays and shown at once; while the manager is busy the
     * result arrives later by broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio364548_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);

            // With NO_ID the inflated root keeps the id its layout gives it, which
            // onToolbarSwatchReady looks up as the controls bar.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();

            if (inflated == null) {
                // No music controls.

                stub.setVisibility(View.GONE);
            }
        }

        // Control buttons route clicks to onClick, which dispatches on the view id; missing
        // buttons are skipped.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton button = (ImageButton)findViewById(R.id.prev);

        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.next);

        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.indicator_repeat);

        if (button != null)
            button.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // A fixed-size RecyclerView skips relayout of the view itself when only its content
        // changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Restore state.

        boolean trackInfoPending;

        if (savedInstanceState != null) {
            // A fetch that was still running when the state was saved also counts as pending track
            // info, which makes the playlist load below use an age limit of 0.
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
                trackInfoPending = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            // The restored title is reapplied through setTrackTitleText so the view shows it
            // before the service reconnects.
            if (statusText != null)
                setTrackTitleText(statusText);

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();

        if (intent != null) {
            // AutoPlayTrack defaults to -1, meaning no track to start.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // Check if we're already expanding or loading the playlist.

        if (!Audio364548_PlaylistManager.isLoadingOrExpanding(this)) {
            // Decides from the track type and file arrays whether the playlist must go through the
            // manager.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio364548_track_types,
                    R.array.Audio364548_track_files);

            if (playlistExpandable) {
                needRefresh = true;

                // An age limit of 0 is used while track info is showing or pending, otherwise one
                // day (24 × 60 × 60 × 1000 = 86,400,000 ms).
                startPlaylistLoad(!showingTrackInfo && !trackInfoPending ?
                        24 * 60 * 60 * 1000L : 0L);  // 1 day
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio364548/" + "playlist_830307_710560_364548";
                expander = expander.fromResources(this, R.array.Audio364548_track_files,
                        R.array.Audio364548_track_titles,
                        R.array.Audio364548_track_descriptions,
                        R.array.Audio364548_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                // A playlist built here needs no manager broadcast, so the list is filled
                // immediately.
                playlist = expander.build();

                refreshPlaylistView();
            }
        } else {
            // On a fresh start the expandable flags are recomputed; after recreation the restored
            // values are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio364548_track_types,
                        R.array.Audio364548_track_files);
                needRefresh = playlistExpandable;
            }

            if (Audio364548_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Keep track of display rotation.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // WHITE is passed as no body color, so tints come from the toolbar theme until
        // onToolbarSwatchReady supplies the real color.
        applyToolbarTint(Color.WHITE);
    }

    /**
     * Dialog 2 inflates the info view and keeps it in trackInfoView; both OK and cancel clear
     * showingTrackInfo so it is not restored later. Dialog 3 is an indeterminate progress dialog
     * whose cancel stops the running task and removes the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            // Show track info for a track.

            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog =  new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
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
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // Show "Getting track info" progress dialog.

                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);

                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Stop the metadata fetch task and forget the pending track item.

                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                break;

            default:
                return super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * The share item is shown as an action with its icon when shareMenuVisible, else removed. The
     * refresh item is kept only when needRefresh, and a progress request made before the menu
     * existed is replayed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);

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

        if (needRefresh) {
            // refreshItem is stored here and cleared in the other branch, so showRefreshAction and
            // hideRefreshAction only touch an item that exists.
            refreshItem = menu.findItem(R.id.refresh);

            if (progressPending)
                showRefreshAction();
        } else {
            refreshItem = null;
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
     * Cancels any metadata task and drops the service reference; the binding itself was released
     * in onStop.
     */
    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Items not marked handled, including the shuffle entries, also go to the superclass, and a
     * false result from it makes this method return false.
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
                // The list position is saved before expansion replaces the playlist, so
                // refreshPlaylistView can scroll back to it.
                savePlaybackState();
                expandPlaylist();
                audioEventName();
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

            case R.id.share:
                String text = "";
                // With a prepared service the service's now-playing text is used unless it equals
                // the no_track text, plus the current item's uri when shareable; otherwise the
                // local current item goes through buildShareText.
                if (audioService != null && audioService.isPrepared()) {
                    // Use "Now Playing" text as base to create "Listening to" text.

                    String nowPlaying = audioService.getNowPlayingText();

                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, nowPlaying);

                    AudioItem item1 = audioService.getCurrentItem();

                    if (item1 != null && item1.hasShareableUri()) {
                        if (text.length() > 0)
                            text += " ";

                        text += item1.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                        text = buildShareText(playlist.getCurrentItem());
                }

                // Any empty result falls back to the listening_to string with the app name.
                if (text.length() == 0)
                    text = getString(R.string.listening_to,
                            AppStrings.appName(this, fallbackStringRes));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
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
                    String action = audioService.getStopAction();

                    Intent startIntent = new Intent(action, null, this, audioService.getClass());
                    startService(startIntent);
                }

                handled = true;
                break;
        }

        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Saves list position and playback state every time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Save the playback state.

        savePlaybackState();

        retainedInstance = false;
    }

    /**
     * Dialog 2 fills the title, falling back to track_has_no_title, then shows each of artist,
     * album, year, listener info and description with its heading and divider only when non-empty.
     * Dialog 3 starts the fetch that suits the item's type.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    // Set values in dialog.

                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title));

                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);

                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);

                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);

                        if (lineView != null)
                            lineView.setVisibility(View.GONE);

                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);

                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);

                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);

                        if (lineView != null)
                            lineView.setVisibility(View.GONE);

                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);

                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);

                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);

                        if (lineView != null)
                            lineView.setVisibility(View.GONE);

                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);

                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);

                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);

                        if (lineView != null)
                            lineView.setVisibility(View.GONE);

                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);

                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);

                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the dialog has laid out the
                            // text; scrolling earlier would have no content height to move
                            // through.
                            final  ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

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
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);

                        if (lineView != null)
                            lineView.setVisibility(View.GONE);

                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                if (pendingTrackItem != null) {
                    final AudioItem item = pendingTrackItem;

                    // Live streams use MetadataFetchTask unless this uri already returned nothing,
                    // in which case the empty result is shown at once.
                    if (item.type.isLiveStream()) {
                        if (hasNewHtml(item.uri)) {
                            pendingTrackItem = item;

                            MetadataFetchTask fetchTask = new MetadataFetchTask(new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(TrackMetadata result) {
                                    showTrackInfo(item, result);
                                }
                            });
                            metadataTask = fetchTask;
                            fetchTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                        break;
                    }

                    pendingTrackItem = item;

                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(TrackMetadata result) {
                            showTrackInfo(item, result);
                        }
                    };

                    // Asset items are read through a file descriptor with AssetInfoTask; other
                    // items go to RemoteMetadataTask with the uri.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        metadataTask = assetTask;

                        // Asset files are read through a descriptor relative to the playlist folder.

                        try {
                            String name = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // A folder of "music" and uri "a.mp3" gives "music/a.mp3"; a null or
                            // empty folder uses "a.mp3" alone.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + name : name;

                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            pendingTrackItem = null;

                            // The dialog removal and error toast are posted, so they run after
                            // this prepare callback has finished.
                            if (handler != null)
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        Toast.makeText(Audio364548.this,
                                                getString(R.string.error_unable_to_get_track_metadata, item.title),
                                                Toast.LENGTH_LONG).show();
                                    }
                                });
                        }
                        break;
                    }

                    RemoteMetadataTask remoteTask = new RemoteMetadataTask(listener);
                    metadataTask = remoteTask;
                    remoteTask.execute(new String[]{item.uri});
                } else {
                    // Without a pending item there is nothing to fetch, so the progress dialog is
                    // removed and a generic error toast shown.
                    if (handler != null)
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                Toast.makeText(Audio364548.this, R.string.error_unable_to_get_track_metadata,
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                }
                break;
        }
    }

    /**
     * Checks the submenu entry matching the stored modes; repeat defaults to the off entry for OFF
     * or any unknown mode.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();

            if (submenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();

                item = submenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (item !=null)
                    item.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);

        if (item != null) {
            SubMenu submenu = item.getSubMenu();

            if (submenu != null) {
                int itemId = R.id.repeat_mode_off;

                Playlist.RepeatMode mode = getRepeatMode();

                switch (mode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }

                item = submenu.findItem(itemId);

                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1, 2 and 3 set the ringtone, notification or alarm sound for the stored row when the
     * first result is granted. An empty result array means the request was cancelled. The pending
     * request is cleared for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Reset request info.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For expandable playlists the manager's stored status decides: EXPANDED expands again, SAVED
     * reloads with a one-day age limit, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.onActivityRestart();

            PlaylistStatus state = Audio364548_PlaylistManager.readStatus(this);

            if (state == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (state == PlaylistStatus.SAVED)
                startPlaylistLoad(24 * 60 * 60 * 1000L); // 1 day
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

    /**
     * Marks that the instance is being retained across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. The scroll offset is written only while the info dialog
     * shows, so after recreation without it onCreate reads the default 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);

        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Save the scroll position if showing track info.

        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);

            if (view != null) {
                // The current scroll offset is also kept in the field, so onPrepareDialog can
                // restore it without recreation.
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Save dynamic values, whether track info is showing or not.

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Refreshes the player type, binds the playback service unless a binding exists or is under
     * way, and registers the three receivers with the local broadcast manager, which delivers only
     * within this app's process. The final control refresh shows the no-track state until the
     * connection arrives.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Setting serviceBinding before bindService keeps a repeated onStart from binding a second
        // time before the connection arrives.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent intent = new Intent("com.mivorio.dev710560.app830307.audio.action.START",  null,
                    this, AudioService.class);

            intent.putExtra("com.mivorio.dev710560.app830307.extra.PLAYER_TYPE", 0);

            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter =
                    new IntentFilter("com.mivorio.dev710560.app830307.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev710560.app830307.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev710560.app830307.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev710560.app830307.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev710560.app830307.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter =
                    new IntentFilter("com.mivorio.dev710560.app830307.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev710560.app830307.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                    "com.mivorio.dev710560.app830307.Audio364548.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction(
                    "com.mivorio.dev710560.app830307.Audio364548.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction(
                    "com.mivorio.dev710560.app830307.Audio364548.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction(
                    "com.mivorio.dev710560.app830307.Audio364548.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction(
                    "com.mivorio.dev710560.app830307.Audio364548.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
        }

        updateServiceControls();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds and unregisters what onStart set up, drops cached views and hides
     * refresh progress.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio364548_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A binding still under way is unbound too, since bindService was already called for it.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver =  null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * A white background leaves the controls bar color unchanged; the body color is applied as
     * tint in either case.
     */
    @Override
    protected void onToolbarSwatchReady(int background, int body) {
        if (background != Color.WHITE) {
            // Set background color of controls the same as the toolbar.

            toolbarColor = background;

            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);

            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }

        applyToolbarTint(body);
    }

    /**
     * The empty body runs no superclass code when the user leaves, since super is not called.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String lastAction = intent.getAction();

            if (!"com.mivorio.dev710560.app830307.SetRingtoneService.RINGTONE_SET".equals(lastAction)) {
                "com.mivorio.dev710560.app830307.SetRingtoneService.ERROR".equals(lastAction);
            }
        }
    }

    /**
     * Handles playlist manager broadcasts. LOADED and EXPANDED adopt the manager's playlist with
     * the stored modes and sync it to the service; LOADED also saves it and refreshes the
     * controls, EXPANDED hides refresh progress. NOT_LOADED starts a fresh expansion, and an ERROR
     * with ERROR_EXPANDING hides refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String lastAction = intent.getAction();

            if ("com.mivorio.dev710560.app830307.Audio364548.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(lastAction)) {
                // See if we're currently playing the current playlist.
                boolean playing = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio364548_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    savePlaylist();

                    // When the service was on this playlist, it receives the new instance even if
                    // syncServicePlaylist returned early.
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistOffset = 0;
                    }

                    updateServiceControls();

                    // Blinking resumes when the reloaded playlist is the service's and playback is
                    // paused.
                    if (audioService != null && isPlayingPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused)
                        startBlinking();
                }
            } else if ("com.mivorio.dev710560.app830307.Audio364548.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(lastAction)) {
                // Do a fresh expansion.

                expandPlaylist();

            } else if ("com.mivorio.dev710560.app830307.Audio364548.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(lastAction)) {
                // See if we're currently playing the current playlist.
                boolean playing = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Update our local and service playlists with the one we retrieved from PlaylistManager.

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio364548_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateModeIcons();

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistOffset = 0;
                    }
                }

                hideRefreshAction();

            } else if ("com.mivorio.dev710560.app830307.Audio364548.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(lastAction)) {

            } else if ("com.mivorio.dev710560.app830307.Audio364548.PlaylistManager.broadcast.ERROR"
                    .equals(lastAction)) {
                // The STATUS extra is parsed by PlaylistStatus.valueOf; ERROR_LOADING and
                // ERROR_SAVING need no action here.
                String description = intent.getStringExtra(
                        "com.mivorio.dev710560.app830307.PlaylistManager.extra.STATUS");

                if (description != null) {
                    // valueOf throws IllegalArgumentException for a STATUS text that is not a
                    // PlaylistStatus name.
                    PlaylistStatus state = PlaylistStatus.valueOf(description);

                    switch (state) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        case ERROR_LOADING:
                        case ERROR_SAVING:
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
     * Ignores every broadcast unless the service holds this screen's playlist. State changes
     * update title, buttons, blinking and seek bar, then refresh the list; position changes move
     * the seek bar; now-playing text and errors replace the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String lastAction = intent.getAction();

            if (!isPlayingPlaylist())
                return;

            if ("com.mivorio.dev710560.app830307.broadcast.STATE_CHANGED".equals(lastAction)) {
                String stateText = intent.getStringExtra("com.mivorio.dev710560.app830307.extra.STATE");
                intent.getIntExtra("com.mivorio.dev710560.app830307.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name: NullPointerException for
                // null, IllegalArgumentException otherwise.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);

                switch (state) {
                    // Preparing shows the pause button, stops blinking and restarts the position
                    // at 0:00 for the new track.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }

                        updatePlayPauseVisibility(true);

                        stopBlinking();

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        // Reset the track position and clear the title.

                        resetSeekBar();

                        updatePlayPauseVisibility(false);

                        stopBlinking();

                        // The title is blanked on stop unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitleText("");

                        break;

                    // Playing does a full control refresh, which also restarts the once-a-second
                    // progress loop.
                    case Playing:
                        updateServiceControls();
                        updatePlayPauseVisibility(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseVisibility(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev710560.app830307.broadcast.POSITION_CHANGED".equals(lastAction)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev710560.app830307.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev710560.app830307.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(lastAction)) {
                String text = intent.getStringExtra("com.mivorio.dev710560.app830307.extra.NOW_PLAYING_TEXT");

                // Empty text shows no_track; while the service is stopped, other text is replaced
                // by an empty title unless the title already shows no_track.
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else
                if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        text = "";
                }

                setTrackTitleText(text);

            } else if ("com.mivorio.dev710560.app830307.broadcast.TRACK_CHANGED".equals(lastAction)) {

            } else if ("com.mivorio.dev710560.app830307.broadcast.ERROR".equals(lastAction)) {
                String message = intent.getStringExtra("com.mivorio.dev710560.app830307.extra.ERROR_MESSAGE");

                if (message != null)
                    setTrackTitleText(message);
            }
        }
    }

    // Async task to synchronize cached copies of items.

    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        /**
         * Owning activity whose playlist and services are read in the background; it must be
         * assigned before execute is called.
         */
        Audio364548 owner;

        /**
         * Reconciles each cache entry with the files on storage and with playback. Flags and
         * states are corrected, queued items are downloaded when allowed, and the playing item is
         * marked playing, streaming or paused. The loop checks isCancelled on every item and
         * returns whether anything changed.
         */
        @Override
        protected Boolean doInBackground(Object[] params) {
            Playlist playlist = owner.playlist;
            boolean cacheChanged = false;

            if (playlist != null && owner.audioCacheService != null) {
                // Storage and download availability are read once for the whole pass.
                boolean checkFiles = NetworkState.isStorageAvailable();
                boolean downloadOk = NetworkState.isDownloadAllowed();

                if (owner.audioService != null) {
                    boolean queuePlaying = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // When the service is on another playlist, AudioItem.empty() stands in for the
                    // playing item, so no row matches it.
                    AudioItem playingItem = queuePlaying ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item1 = owner.playlist.getItem(i);

                        if (item1 == null)
                            continue;

                        String uri = item1.uri;
                        boolean isPlaying = item1.isSameAs(playingItem);

                        if (owner.audioCacheService.contains(uri)) {
                            CacheItem cacheItem = owner.audioCacheService.getItem(uri);

                            // A set downloaded flag is cleared when storage is unavailable or the
                            // file is gone; a DOWNLOADED state without the flag is confirmed if
                            // the file exists, else reset to NONE.
                            if (cacheItem.downloaded) {
                                // Clear the downloaded flag if the file is gone.

                                if (!(checkFiles && owner.hasCachedFile(cacheItem.fileName))) {
                                    owner.audioCacheService.setDownloaded(uri, false);
                                    cacheChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (checkFiles && owner.hasCachedFile(cacheItem.fileName))
                                    owner.audioCacheService.setDownloaded(uri, true);
                                else
                                    owner.audioCacheService.setState(uri, CacheItem.CacheState.NONE);

                                cacheChanged = true;
                            }

                            // The state comes from the entry fetched before the updates above, so
                            // a state just reset to NONE is not seen in this pass.
                            CacheItem.CacheState newDownloadState = cacheItem.state;

                            // Queued items are downloaded only when downloads are allowed and the
                            // item is downloadable and not live; a PLAYING or STREAMING entry that
                            // is not the current track is set to STOPPED.
                            if (downloadOk && newDownloadState == CacheItem.CacheState.QUEUED) {
                                if (item1.isDownloadable() && !item1.type.isLiveStream())
                                    owner.audioCacheService.download(item1.uri);
                            } else if ((newDownloadState == CacheItem.CacheState.PLAYING ||
                                    newDownloadState == CacheItem.CacheState.STREAMING) &&
                                    (!queuePlaying || !isPlaying)) {
                                owner.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                cacheChanged = true;
                            }
                        }

                        // The current track of the playing playlist is set to STREAMING or PLAYING
                        // while playing and to PAUSED while paused, whether or not the cache held
                        // it before.
                        if (queuePlaying && isPlaying) {
                            if (owner.audioService.isPlaying()) {
                                owner.audioCacheService.setState(uri, owner.audioService.isStreaming() ?
                                        CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                cacheChanged = true;
                            } else if (owner.audioService.isPaused()) {
                                owner.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                cacheChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded flag and DOWNLOADED state are
                    // reconciled, as above; entries already consistent are skipped so they do not
                    // count as changes.
                    int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item1 = owner.playlist.getItem(i);

                        if (item1 == null)
                            continue;

                        String uri = item1.uri;

                        if (owner.audioCacheService.contains(uri)) {
                            CacheItem cacheItem = owner.audioCacheService.getItem(uri);

                            if (cacheItem.downloaded) {
                                if (checkFiles && owner.hasCachedFile(cacheItem.fileName))
                                    continue;

                                owner.audioCacheService.setDownloaded(uri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;

                                if (checkFiles && owner.hasCachedFile(cacheItem.fileName))
                                    owner.audioCacheService.setDownloaded(uri, true);
                                else
                                    owner.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                            }
                            cacheChanged = true;
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.audioCacheService;
            }
            return cacheChanged;
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Runs on the main thread; the list is refreshed only when the pass changed something and
         * was not cancelled.
         */
        @Override
        protected void onPostExecute(Boolean cacheChanged) {
            if (!isCancelled() && cacheChanged && owner.recyclerView != null) {
                // Refresh the list.

                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
