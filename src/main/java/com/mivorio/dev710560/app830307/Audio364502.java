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
import android.content.SharedPreferences.Editor;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff.Mode;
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

import com.mivorio.dev710560.app830307.AudioService.PlaybackState;
import com.mivorio.dev710560.app830307.CacheItem.CacheState;
import com.mivorio.dev710560.app830307.Playlist.RepeatMode;
import com.mivorio.dev710560.app830307.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is itself the click, item-click and context-menu listener. It passes itself as all
 * three to PlaylistAdapter in refreshPlaylistView, and as the OnClickListener of the control
 * buttons in onCreate, so onClick, onItemClick and onCreateContextMenu below receive those events.
 */
public class Audio364502 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private String statusText;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Static, so every instance of this screen shares one helper; here it is used only by
     * isParentReachable.
     */
    private static MivorioActivity.ActivityHelper helper = new MivorioActivity.ActivityHelper();
    private MenuItem refreshItem;
    /**
     * Set when a refresh progress request comes before the options menu exists (refreshItem is
     * still null). onCreateOptionsMenu replays the request once the menu item is found, and the
     * flag is saved across recreation under StartProgressWhenActionReady.
     */
    private boolean refreshInProgress;
    private int toolbarColor;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set from
     * playlistExpandable in onCreate and restored from NeedRefreshAction.
     */
    private boolean refreshAction;
    /**
     * The fields from here to trackInfoDescription hold the contents and state of the track-info
     * dialog (id 2). onSaveInstanceState writes them and onCreate reads them back, so
     * onPrepareDialog can refill the dialog after recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched while progress dialog 3 is up, and the task doing the
     * fetch. Both are non-null only during a fetch and are cleared when the result is shown or the
     * dialog is cancelled; the item is saved as GettingTrackInfo.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Passed to AppStrings.appName to build the fallback share text when no track text is
     * available; stays -1 in this code.
     */
    int stationId = -1;
    /**
     * Uri of the last live stream whose info request produced no metadata. isNewBadHtml compares
     * against it so that a later request for the same stream skips the network fetch.
     */
    volatile String lastBadHtml;
    /**
     * Request type (1 ringtone, 2 notification, 3 alarm) and track index of a sound request
     * waiting on the write-settings screen or the storage permission dialog; -1 means none. The
     * request type is also the permission request code, so onRequestPermissionsResult can tell the
     * three apart.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    private Playlist playlist;
    private PlayerType streamType;
    private Toast toast;
    /**
     * Icon and text colours: defaultTint marks an active state and accentTint an inactive one, for
     * example shuffle off or repeat off. Both are recomputed by applyToolbarTheme whenever the
     * toolbar colours change.
     */
    private int defaultTint;
    private int accentTint;
    private AudioLoader cacheBinder;
    /**
     * Set and cleared by cacheConnection's callbacks; on disconnect cacheBinder is cleared with
     * it.
     */
    private boolean cacheBound;
    /**
     * True when the playlist is managed by the playlist manager service (load, expand, save)
     * instead of being built directly from resources in onCreate; it decides the work done in
     * onRestart and onStop.
     */
    private boolean playlistExpandable;
    /**
     * A request to start track 0 once both the playlist and the service are ready; consumed by
     * onServiceConnected or refreshPlaylistView, whichever sees both first.
     */
    private boolean autoPlayPending;
    private boolean retainingConfig;
    /**
     * Views looked up lazily by the setters below and cached; onStop clears titleView and seekBar
     * so they are looked up again after the next start.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * serviceBound turns true in onServiceConnected. serviceBindRequested turns true when
     * bindService is called and stays true until onStop, which is what keeps onStart from binding
     * twice.
     */
    private boolean serviceBound;
    private boolean serviceBindRequested;
    /**
     * Decide which sound entries onCreateContextMenu adds and which groups onContextItemSelected
     * acts on; the constructor sets the three sound flags false and share true.
     */
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;
    private boolean shareMenuShown;
    /**
     * Current phase of the blinking current-time label, flipped on each blink tick.
     */
    private boolean blinkState;
    /**
     * A Handler created without arguments uses the Looper of the thread that constructs it, which
     * for an activity is the main thread, so posts through it run UI work from task callbacks.
     */
    private final Handler mainHandler;
    /**
     * Track index from the launch intent extra AutoPlayTrack; -1 means no autoplay. It takes
     * priority over autoPlayPending and is reset to -1 once used.
     */
    private int autoPlayTrack;
    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Cancelled and cleared in onStop so a sync pass does not outlive the visible screen.
     */
    private Audio364502.CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Drives the blinking time label: started when the service pauses on this playlist, stopped
     * through stopBlink, which also leaves the label visible.
     */
    private BlinkController blinkTimer;
    /**
     * Re-posts itself through the seek bar every 1000 ms while the service is playing, moving the
     * seek bar and the current-time label.
     */
    private Runnable progressUpdater;
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Assigns the defaults and builds the two service connections and the two runnables. They are
     * created here because they capture this activity and are handed to bindService,
     * BlinkController and SeekBar.postDelayed later.
     */
    public Audio364502() {
        this.streamType = PlayerType.STREAM;
        this.toast = null;
        this.defaultTint = -536870913;
        this.accentTint = -536870913;
        this.serviceBound = false;
        this.serviceBindRequested = false;
        // The three sound permission flags all take this one local false value.
        boolean ringtonePermissionError = false;
        this.ringtoneAllowed = ringtonePermissionError;
        this.notificationAllowed = ringtonePermissionError;
        this.alarmAllowed = ringtonePermissionError;
        this.shareAllowed = true;
        this.shareMenuShown = true;
        this.blinkState = false;
        this.mainHandler = new Handler();
        this.autoPlayTrack = -1;
        // On connect it reconciles this screen's playlist with the service's: an empty service
        // adopts ours, a matching one is adopted by us, and a different non-empty one is left
        // playing. It then runs any pending autoplay and refreshes the mode indicators.
        this.playerConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName component, IBinder service) {
                // audioService may still be null after this cast; the following steps check it
                // before use.
                Audio364502.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
                Audio364502.this.serviceBound = true;
                // Runs before the playlists are reconciled, so it compares against the service's
                // playlist as it was at connect time.
                Audio364502.this.refreshPlaybackUi();
                // If the service is already paused on this playlist, the time label starts
                // blinking at once instead of waiting for the next state broadcast.
                if(Audio364502.this.audioService != null && Audio364502.this.isPlayingCurrentPlaylist() && Audio364502.this.audioService.getState() == PlaybackState.Paused && Audio364502.this.blinkTimer != null) {
                    Audio364502.this.blinkTimer.start();
                }

                if(Audio364502.this.playlist != null && Audio364502.this.audioService != null) {
                    Playlist servicePlaylist = Audio364502.this.audioService.getPlaylist();
                    // Service has nothing loaded: it takes our playlist, with offset 0 and
                    // continue-playback off.
                    if(servicePlaylist == null || servicePlaylist.size() == 0) {
                        Audio364502.this.audioService.setPlaylist(Audio364502.this.playlist);
                        Audio364502.this.audioService.playlistOffset = 0;
                        Audio364502.this.audioService.setContinuePlayback(false);
                    } else if(Audio364502.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Audio364502.this.playlist = servicePlaylist;
                        Audio364502.this.audioService.playlistOffset = 0;
                        Audio364502.this.audioService.setContinuePlayback(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio364502.this.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }

                    // An explicit autoplay index wins over autoPlayPending, and both are cleared
                    // here so refreshPlaylistView does not start playback a second time.
                    if(Audio364502.this.autoPlayTrack >= 0) {
                        Audio364502.this.playTrackAt(Audio364502.this.autoPlayTrack);
                        Audio364502.this.autoPlayTrack = -1;
                        Audio364502.this.autoPlayPending = false;
                    } else if(Audio364502.this.autoPlayPending) {
                        Audio364502.this.playTrackAt(0);
                        Audio364502.this.autoPlayPending = false;
                    }
                }

                // Indicators come from the saved preferences, not from the service, so they match
                // what onClick and the menu toggle.
                Audio364502.this.updateShuffleIndicator(Audio364502.this.getSavedShuffleMode());
                Audio364502.this.updateRepeatIndicator(Audio364502.this.getSavedRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(ComponentName component) {
                // Only the flag is cleared; audioService keeps its reference until onDestroy.
                Audio364502.this.serviceBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName component, IBinder service) {
                Audio364502.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
                Audio364502.this.cacheBound = true;
                // The shared cache file is merged before this screen's own cache file is opened,
                // in that order.
                Audio364502.this.audioCacheService.mergeCache("audio_cache.dat");
                Audio364502.this.audioCacheService.openCache("Audio364502_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName component) {
                Audio364502.this.cacheBound = false;
                Audio364502.this.cacheBinder = null;
            }
        };
        // Each tick flips the label: with blinkState false the label is hidden and the flag set to
        // true, so the next tick shows it again.
        this.blinkTimer = new BlinkController(new Runnable() {
            @Override
            public final void run() {
                if(Audio364502.this.currentTimeView != null) {
                    if(Audio364502.this.blinkState) {
                        Audio364502.this.currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        Audio364502.this.currentTimeView.setVisibility(View.INVISIBLE);
                    }

                    Audio364502.this.blinkState = !Audio364502.this.blinkState;
                }

            }
        });
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                // Runs only while both the service and the seek bar exist; after onStop clears
                // seekBar the chain ends at its next run.
                if(Audio364502.this.audioService != null && Audio364502.this.seekBar != null) {
                    int position = Audio364502.this.audioService.getCurrentPosition();
                    String posText;
                    // A position of -1 means none is available; the label then shows "0:00".
                    if(position != -1) {
                        Audio364502.this.seekBar.setProgress(position);
                        posText = TimeFormatter.format(position);
                    } else {
                        Audio364502.this.seekBar.setProgress(position);
                        posText = "0:00";
                    }

                    Audio364502.this.setCurrentTime(posText);
                    // Re-posts itself only while playing, so a pause or stop ends the chain;
                    // refreshPlaybackUi starts it again when playback resumes.
                    if(Audio364502.this.audioService.isPlaying()) {
                        Audio364502.this.seekBar.postDelayed(Audio364502.this.progressUpdater, 1000L);
                    }
                }

            }
        };
    }

    /**
     * Builds the share text, wrapped in R.string.listening_to. Example: title "Song", artist "A",
     * no album, year "1999" gives "Song (A, 1999)", followed by " " and the uri when the uri is
     * public. Without a title, only the uri is used; with neither, the text is empty.
     */
    private String describeTrack(AudioItem item) {
        String trackTitle = "";
        if(item != null) {
            String title = item.title;
            if(title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if(hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if(hasArtist) {
                        title = title + artist;
                        if(hasAlbum) {
                            title = title + ", " + album;
                        }

                        if(hasYear) {
                            title = title + ", " + year;
                        }
                    } else if(hasAlbum) {
                        title = title + album;
                        if(hasYear) {
                            title = title + ", " + year;
                        }
                    } else if(hasYear) {
                        title = title + year;
                    }

                    title = title + ")";
                }

                trackTitle = item.hasShareableUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else if(item.uri != null && item.uri.length() > 0) {
                trackTitle = item.uri;
            }
        }

        // An empty result stays empty instead of being wrapped, which lets the share handlers
        // detect it and substitute the app-name text.
        return trackTitle.length() == 0 ? "" : getString(R.string.listening_to, new Object[]{trackTitle});
    }

    /**
     * Second step of setting a sound, after write settings is allowed. With storage permission
     * already granted it starts the service at once. Otherwise it shows a rationale dialog or asks
     * for the permission directly, using requestType as the request code, and
     * onRequestPermissionsResult finishes the job.
     */
    private void requestStoragePermissionThenSet(int requestType, int trackIndex) {
        this.pendingRequestType = requestType;
        this.pendingTrackIndex = trackIndex;
        // 0 is PackageManager.PERMISSION_GRANTED.
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // True when the user has refused before; the explanation dialog is shown first and the
            // permission is requested only after OK.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // showConfirmDialog gives both buttons this one listener, so which tells
                        // them apart: -1 is BUTTON_POSITIVE and -2 is BUTTON_NEGATIVE.
                        switch(which) {
                            case -2:
                                Audio364502.this.pendingRequestType = -1;
                                Audio364502.this.pendingTrackIndex = -1;
                                break;
                            case -1:
                                // Uses the pending type stored on entry as the request code, so
                                // the result reaches the matching case in
                                // onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Audio364502.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio364502.this.pendingRequestType);
                                break;
                            default:
                                Audio364502.this.pendingRequestType = -1;
                                Audio364502.this.pendingTrackIndex = -1;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio364502.this.pendingRequestType = -1;
                        Audio364502.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
            }
        } else {
            // Maps request type to the ringtone type the service expects: 1→1, 2→2, 3→4. For
            // example, alarm request 3 must become 4 because getRingtoneTypeName throws for 3.
            switch(requestType) {
                case 1:
                    this.startSetRingtone(trackIndex, 1);
                    break;
                case 2:
                    this.startSetRingtone(trackIndex, 2);
                    break;
                case 3:
                    this.startSetRingtone(trackIndex, 4);
            }

            // Clears pending state only on this direct path; on the permission path it is cleared
            // in onRequestPermissionsResult or when the dialog is dismissed.
            this.pendingRequestType = -1;
            this.pendingTrackIndex = -1;
        }

    }

    /**
     * Asks the manager service to load the saved playlist JSON, passing how old the saved copy may
     * be. The result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver;
     * the latter falls back to requestPlaylistExpand.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev710560.app830307.Audio364502.PlaylistManager.action.LOAD", null, this, Audio364502_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra" + ".FILENAME", "Audio364502_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra" + ".MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /** Ends the pending track-info request, as showTrackInfo does first. */
    void hideTrackInfoLoading() {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
    }

    /** Puts the track-info fields into the track-info view. */
    void updateTrackInfoViews() {
        setTrackInfoTexts(this.trackInfoView, this.trackInfoTitle, this.trackInfoArtist, this.trackInfoAlbum,
                this.trackInfoYear, this.trackInfoShoutcast, this.trackInfoDescription);
    }

    /** Resets the info dialog's scroll offset, as the show path does before showDialog(2). */
    void prepareTrackInfoDialog() {
        this.trackInfoScrollY = 0;
    }

    /**
     * Clears the fetch state at once and does all dialog work inside a runnable posted to
     * mainHandler, so it can be called from a task callback. A null or empty metadata argument
     * shows only the track title and description.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if(this.mainHandler != null) {
            this.mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // Drops the "getting info" progress dialog before the info dialog is shown.
                    Audio364502.this.removeDialog(3);
                    String metaDataText;
                    // TrackMetadata.empty() is compared by identity, so only that exact instance
                    // or null counts as "no metadata". For example, title "Radio" with song title
                    // "Tune" becomes "Radio", two line breaks, then "Tune".
                    if(metadata != null && metadata != TrackMetadata.empty()) {
                        String separator = System.getProperty("line.separator");
                        Audio364502.this.trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + separator + separator + metadata.getSongTitle() : item.title;
                        // Builds five lines: online or offline (status 0 means offline), current
                        // and unique listeners, peak, maximum and bitrate.
                        metaDataText = Audio364502.this.getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator + Audio364502.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)}) + separator + Audio364502.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(metadata.peakListeners)}) + separator + Audio364502.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(metadata.maxListeners)}) + separator + Audio364502.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(metadata.bitrate)});
                    } else {
                        Audio364502.this.trackInfoTitle = item.title;
                        metaDataText = "";
                    }

                    Audio364502.this.trackInfoShoutcast = metaDataText;
                    // Blanking artist, album and year makes onPrepareDialog hide those rows for
                    // streams.
                    Audio364502.this.trackInfoArtist = "";
                    Audio364502.this.trackInfoAlbum = "";
                    Audio364502.this.trackInfoYear = "";
                    Audio364502.this.trackInfoDescription = item.description;
                    Audio364502.this.trackInfoScrollY = 0;
                    Audio364502.this.showingTrackInfo = true;
                    Audio364502.this.showDialog(2);
                    // A live stream with no metadata has its uri recorded; the next info request
                    // for it skips the fetch in onPrepareDialog and shows the basic dialog
                    // straight away.
                    if ((metadata == null || metadata == TrackMetadata.empty()) && item.type.isLiveStream()
                            && Audio364502.this.isNewBadHtml(item.uri))
                        Audio364502.this.lastBadHtml = item.uri;
                }
            });
        }

    }

    /**
     * statusText is stored even when the view is missing. It is saved in instance state and
     * compared against no_track by refreshPlaybackUi and the receivers.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if(this.titleView == null) {
            this.titleView = (TextView)this.findViewById(R.id.track_title);
        }

        if(this.titleView != null) {
            this.titleView.setText(title);
        }

    }

    /**
     * SEQUENTIAL and any other value set the shuffle icon in accentTint (inactive look); SHUFFLE
     * only switches to defaultTint and keeps the icon already shown.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null) {
            switch(shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.accentTint, Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    shuffleButton.setColorFilter(this.defaultTint, Mode.SRC_IN);
                    return;
                default:
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.accentTint, Mode.SRC_IN);
            }
        }

    }

    /**
     * Applies the mode to this screen's playlist and the service's, refreshes the indicator,
     * persists it under PLAYLIST_MODE and shows msg if it is non-empty. Turning shuffle on
     * reshuffles our list and notifies the adapter.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String msg) {
        if(this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if(shuffleMode == ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
                if (this.recyclerView.getAdapter() != null) this.recyclerView.getAdapter().notifyDataSetChanged();
            }
        }

        Playlist servicePlaylist = null;
        if(this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }

        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service copy is reshuffled only when hasSameOrder says it does not already match
            // the list just shuffled above.
            if(shuffleMode == ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }

        this.updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            Editor e = prefs.edit();
            if(e != null) {
                e.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so getSavedShuffleMode sees the new value
                // immediately, for example in the next toggle in onClick.
                e.commit();
            }
        }

        if(msg != null && msg.length() > 0) {
            this.showToast(msg);
        }

    }

    /**
     * OFF uses the plain repeat icon in accentTint, ONE_TRACK the repeat-one icon in defaultTint,
     * and ALL_TRACKS the plain icon in defaultTint.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(repeatIndicator != null) {
            switch(repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.accentTint, Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(this.defaultTint, Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.themeAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(this.defaultTint, Mode.SRC_IN);
                    return;
                default:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.accentTint, Mode.SRC_IN);
            }
        }

    }

    /**
     * Pushes the mode to the service first, then to this screen's playlist, then updates the
     * indicator, persists it under REPEAT_MODE and shows msg if it is non-empty.
     */
    private void setRepeatMode(RepeatMode repeatMode, String msg) {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if(this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        this.updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            Editor e = prefs.edit();
            if(e != null) {
                e.putString("REPEAT_MODE", repeatMode.name());
                e.commit();
            }
        }

        if(msg != null && msg.length() > 0) {
            this.showToast(msg);
        }

    }

    /**
     * Both the OK and Cancel buttons are wired to onYes, so every caller's listener switches on
     * which; back or outside touches go to onCancel.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onYes, DialogInterface.OnCancelListener onCancel) {
        (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, onYes).setNegativeButton(android.R.string.cancel, onYes).setOnCancelListener(onCancel).create().show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing and the service is
     * on this playlist; for example, if the service plays another playlist, playing is true but
     * play is still shown.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean visible = playing && this.isPlayingCurrentPlaylist();
        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            if(visible) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            if(visible) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * True for any non-null url other than the last recorded one; a null url gives false.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * The cache entry's file name is resolved to a path by the cache service; without the service
     * or with an empty name the answer is false.
     */
    private boolean cachedFileExists(String path) {
        return this.audioCacheService != null && path != null && path.length() > 0 && (new File(this.audioCacheService.getFilePath(path))).exists();
    }

    /**
     * First step of setting a sound when the app may not write system settings. OK opens the
     * system MANAGE_WRITE_SETTINGS screen for this package with request code 50, and
     * onActivityResult then continues with the storage permission step.
     */
    private void requestWriteSettingsThenSet(int requestType, int trackIndex) {
        this.pendingRequestType = requestType;
        this.pendingTrackIndex = trackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case -2:
                        Audio364502.this.pendingRequestType = -1;
                        Audio364502.this.pendingTrackIndex = -1;
                        break;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev710560.app830307"));
                        Audio364502.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Audio364502.this.pendingRequestType = -1;
                        Audio364502.this.pendingTrackIndex = -1;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio364502.this.pendingRequestType = -1;
                Audio364502.this.pendingTrackIndex = -1;
            }
        });
    }

    // Hands a freshly loaded playlist to the service, carrying over the current track and state.
    private void replaceTracksFrom(Playlist newPlaylist) {
        // Without a service or a new playlist nothing is handed over; a null service playlist
        // skips the carry-over and the new list is set as is.
        if(this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if(servicePlaylist != null) {
                Playlist.checkConsistency();
                // When the service is not on the list this screen showed, it keeps its own list
                // unless that list matches the new one, and the return below leaves it untouched.
                if(!servicePlaylist.isEqualTo(this.playlist)) {
                    if(!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Keeps the service's index if it still points at the item being played;
                    // otherwise it searches the new list by item, then by uri. For example, if
                    // index 3 no longer holds the playing item and that item is found at 5 in the
                    // new list, the new list's current index becomes 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if(currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if(index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if(newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Copies the live state so the new list shows playing or paused correctly.
                newPlaylist.playbackState = this.audioService.getState();
            }

            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playlistOffset = 0;
        }
    }

    /**
     * Reuses one Toast instance and only updates its text, instead of creating a new toast for
     * every message.
     */
    private void showToast(String msg) {
        if(msg != null && msg.length() > 0) {
            if(this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(this.toast != null) {
                this.toast.setText(msg);
                this.toast.show();
            }
        }

    }

    /**
     * A primary of -1 means the text colour is taken from the theme's toolbar_theme; if that
     * attribute is missing, defaultTint keeps its previous value. accentTint is derived from
     * defaultTint through inactiveColor, and the shuffle and repeat icons get it until their
     * update methods recolour them.
     */
    private void applyToolbarTheme(int primary) {
        int tint;
        if(primary == -1) {
            // Here tint holds a style resource id, not a colour; it is reused below for the same
            // lookup.
            tint = ThemeUtils.themeAttrResId(this, R.attr.toolbar_theme);
            if(tint != 0) {
                primary = ThemeUtils.textColor(ThemeUtils.themed(this, tint));
                this.defaultTint = primary;
            }
        } else {
            this.defaultTint = primary;
        }

        this.accentTint = this.defaultTint;
        tint = ThemeUtils.themeAttrResId(this, R.attr.toolbar_theme);
        if(tint != 0) {
            this.accentTint = ThemeUtils.inactiveColor(ThemeUtils.themed(this, tint), this.defaultTint);
        }

        ImageView v = (ImageView)this.findViewById(R.id.play);
        if(v != null) {
            v.setColorFilter(this.defaultTint, Mode.SRC_IN);
        }

        v = (ImageView)this.findViewById(R.id.pause);
        if(v != null) {
            v.setColorFilter(this.defaultTint, Mode.SRC_IN);
        }

        TextView trackTitleText = (TextView)this.findViewById(R.id.track_title);
        if(trackTitleText != null) {
            trackTitleText.setTextColor(this.defaultTint);
        }

        TextView timeText = (TextView)this.findViewById(R.id.time_current);
        if(timeText != null) {
            timeText.setTextColor(this.defaultTint);
        }

        ImageView imageView = (ImageView)this.findViewById(R.id.prev);
        if(imageView != null) {
            imageView.setColorFilter(this.defaultTint, Mode.SRC_IN);
        }

        imageView = (ImageView)this.findViewById(R.id.next);
        if(imageView != null) {
            imageView.setColorFilter(this.defaultTint, Mode.SRC_IN);
        }

        imageView = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if(imageView != null) {
            imageView.setColorFilter(this.accentTint, Mode.SRC_IN);
        }

        imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(imageView != null) {
            imageView.setColorFilter(this.accentTint, Mode.SRC_IN);
        }

        timeText = (TextView)this.findViewById(R.id.time_total);
        if(timeText != null) {
            timeText.setTextColor(this.defaultTint);
        }

    }

    /**
     * The first argument is used as the playlist index. Checks run in order (storage mounted,
     * playlist present, valid index, not a live stream, ringtone only on a phone), and each
     * failure shows its own toast. On success SetRingtoneService gets the item, the playlist
     * folder and the ringtone type.
     */
    private void startSetRingtone(int requestedType, int ringtoneType) {
        if("mounted".equals(Environment.getExternalStorageState())) {
            if(this.playlist != null) {
                AudioItem item = null;
                if(this.playlist.isValidIndex(requestedType)) {
                    item = this.playlist.getItem(requestedType);
                }

                if(item != null) {
                    if(item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Only the plain ringtone (type 1) needs telephony; notification and alarm
                    // sounds still go through.
                    if(!this.isCellularPhone() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev710560.app830307.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev710560.app830307.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.mivorio.dev710560.app830307.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String timeStr) {
        if(this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }

        if(this.totalTimeView != null) {
            this.totalTimeView.setText(timeStr);
        }

    }

    /**
     * Sets the current index before anything else, so it moves even when the service is missing.
     * The item is read from the adapter, and with no adapter or no item nothing more happens.
     * Otherwise the service gets our playlist and a PLAY intent for the index, and the screen
     * binds or refreshes.
     */
    private void playTrackAt(int trackIndex) {
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem trackItem = null;
        if(adapter != null) {
            trackItem = (AudioItem)adapter.getItem(trackIndex);
        }

        if(trackItem != null) {
            if(this.audioService == null) {
                return;
            }

            this.audioService.setPlaylist(this.playlist);
            this.audioService.playlistOffset = 0;
            this.audioService.setContinuePlayback(false);
            // The play intent targets the service's own class, so it also serves as the bind
            // intent below.
            Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            playIntent.putExtra("com.mivorio.dev710560.app830307.extra.TRACK_INDEX", trackIndex);
            this.startService(playIntent);
            // Clearing titleView makes refreshPlaybackUi replace the title with the service's
            // now-playing text, since it checks for a null titleView; setTrackTitle looks the view
            // up again.
            this.titleView = null;
            if(!this.serviceBound) {
                this.serviceBindRequested = true;
                // serviceBindRequested keeps onStart from binding a second time before
                // onServiceConnected arrives.
                this.bindService(playIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.refreshPlaybackUi();
            }
        }

    }

    private void setCurrentTime(String timeStr) {
        if(this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }

        if(this.currentTimeView != null) {
            this.currentTimeView.setText(timeStr);
        }

    }

    /**
     * Produces "audio_event" from the lower-cased literal.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Valid types are 1, 2 and 4; 3 and every other value throw, which is why request type 3 is
     * mapped to 4 before this is called.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int stringResId;
        switch(ringtoneType) {
            case 1:
                stringResId = R.string.ringtone;
                break;
            case 2:
                stringResId = R.string.notification_sound;
                break;
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            case 4:
                stringResId = R.string.alarm_sound;
        }

        return this.getString(stringResId);
    }

    /**
     * Builds an empty playlist with the saved modes and gives it to the manager, then asks the
     * manager to fill it from the four resource arrays and save it afterwards. The result is
     * PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING, both of which stop the progress started
     * here.
     */
    private void requestPlaylistExpand() {
        Intent intent = new Intent("com.mivorio.dev710560.app830307" + ".Audio364502.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio364502_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio364502/playlist" + "_830307" + "_710560" + "_364502";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = this.getSavedShuffleMode();
        expander.repeatMode = this.getSavedRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        // The playlist passes through a static setter on the manager class; the intent carries
        // only resource ids, the file name and the save flag.
        Audio364502_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev710560.app830307" + ".PlaylistManager.extra" + ".FILES_RES_ID", R.array.Audio364502_track_files);
        intent.putExtra("com.mivorio.dev710560.app830307" + ".PlaylistManager.extra" + ".TITLES_RES_ID", R.array.Audio364502_track_titles);
        intent.putExtra("com.mivorio.dev710560.app830307" + ".PlaylistManager.extra" + ".DESCRIPTIONS_RES_ID", R.array.Audio364502_track_descriptions);
        intent.putExtra("com.mivorio.dev710560.app830307" + ".PlaylistManager.extra" + ".TRACK_TYPES_RES_ID", R.array.Audio364502_track_types);
        intent.putExtra("com.mivorio.dev710560.app830307" + ".PlaylistManager.extra" + ".FILENAME", "Audio364502_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app830307" + ".PlaylistManager.extra" + ".SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshProgress();
    }

    /**
     * Creates the adapter the first time and re-points it afterwards, restores the saved scroll
     * position, then resolves any pending autoplay once the service is connected.
     */
    private void refreshPlaylistView() {
        if(this.recyclerView != null) {
            if(this.recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio364502);
                this.recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            // getPreferences is this activity's private preferences file, separate from
            // getPrefs().
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if(prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if(this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(index);
                }
            }

            if(this.playlist != null && this.audioService != null) {
                // A pending autoplay starts only if the service is stopped, or is paused on a
                // different playlist; otherwise the request is dropped. autoPlayTrack is cleared
                // either way.
                if(this.autoPlayTrack >= 0) {
                    boolean isSamePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if(this.audioService.isStopped() || this.audioService.isPaused() && !isSamePlaylist) {
                        this.playTrackAt(this.autoPlayTrack);
                    }

                    this.autoPlayTrack = -1;
                } else {
                    // With nothing pending it returns early; autoPlayPending is already false in
                    // that case.
                    if(!this.autoPlayPending) {
                        return;
                    }

                    boolean isSamePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if(this.audioService.isStopped() || this.audioService.isPaused() && !isSamePlaylist) {
                        this.playTrackAt(0);
                    }
                }

                this.autoPlayPending = false;
            }
        }
    }

    /**
     * A named preferences file shared by name, separate from the activity-private one used for
     * listIndex; it holds REPEAT_MODE and PLAYLIST_MODE.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.mivorio.dev710560.app830307.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * valueOf never returns null; it throws on an unknown stored name. So the fallbacks below run
     * only when getSharedPreferences returns null, in the order playlist, then service, then OFF.
     */
    private RepeatMode getSavedRepeatMode() {
        RepeatMode result = null;
        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            result = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }

        if(result == null) {
            if(this.playlist != null) {
                result = this.playlist.repeatMode;
            } else if(this.audioService != null) {
                result = this.audioService.getRepeatMode();
            } else {
                result = RepeatMode.OFF;
            }
        }

        return result;
    }

    /**
     * Same pattern as getSavedRepeatMode: the stored name or SEQUENTIAL, with the fallbacks used
     * only when there are no preferences.
     */
    private ShuffleMode getSavedShuffleMode() {
        ShuffleMode result = null;
        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            result = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }

        if(result == null) {
            if(this.playlist != null) {
                result = this.playlist.shuffleMode;
            } else if(this.audioService != null) {
                result = this.audioService.getShuffleMode();
            } else {
                result = ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    /**
     * Records the first fully visible row (-1, when no row is fully visible, becomes 0), plus the
     * playlist's playback state and current index, in the activity-private preferences.
     */
    private void savePlaylistState() {
        if(this.layoutManager != null) {
            int newListIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if(newListIndex == -1) {
                newListIndex = 0;
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if(prefs != null) {
                Editor e = prefs.edit();
                if(e != null) {
                    e.putInt("listIndex", newListIndex);
                    if(this.playlist != null) {
                        e.putString("playerState", this.playlist.playbackState.name());
                        e.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    e.commit();
                }
            }

        }
    }

    /**
     * The test used throughout for "this screen controls playback": the service and the playlist
     * both exist and isSamePlaylist matches them.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Settings.System.canWrite exists from API 23; earlier versions are treated as allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23?Settings.System.canWrite(this):true;
    }

    /**
     * PHONE_TYPE_NONE is 0, so any other type counts as a phone; with no TelephonyManager the
     * answer defaults to true.
     */
    private boolean isCellularPhone() {
        boolean result = true;
        TelephonyManager telMan = (TelephonyManager)this.getSystemService("phone");
        if(telMan != null) {
            result = telMan.getPhoneType() != 0;
        }

        return result;
    }

    /**
     * Expanding the refresh item's action view is how progress is shown; without the item the
     * request is remembered for onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        if(this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            this.refreshInProgress = false;
        } else {
            this.refreshInProgress = true;
        }

    }

    private void stopRefreshProgress() {
        if(this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }

        this.refreshInProgress = false;
    }

    /**
     * Looks the seek bar up again and shows either the service's live state (when it plays this
     * playlist) or an idle state with a disabled seek bar and the no_track title.
     */
    private void refreshPlaybackUi() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        boolean useService = this.audioService != null && this.isPlayingCurrentPlaylist();
        if(this.seekBar != null) {
            int pos;
            if(useService) {
                this.seekBar.setEnabled(true);
                if(this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is replaced only when the view is not cached, no text is stored or
                    // the text is no_track, so an error message set by a receiver stays visible.
                    if(this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    String posText = "0:00";
                    pos = this.audioService.getCurrentPosition();
                    if(pos != -1) {
                        this.seekBar.setProgress(pos);
                        posText = TimeFormatter.format(pos);
                    } else {
                        this.seekBar.setProgress(0);
                    }

                    this.setCurrentTime(posText);
                    String totalText = "0:00";
                    pos = this.audioService.getDuration();
                    if(pos != -1) {
                        totalText = TimeFormatter.format(pos);
                    }

                    this.setTotalTime(totalText);
                    // Restarts the once-a-second poll, which stops on its own once playback stops.
                    if(this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // Installed on every refresh; it seeks only for user drags and only while the
                // service plays this playlist, but the time label follows the thumb either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if(fromUser && Audio364502.this.audioService != null) {
                            if(Audio364502.this.isPlayingCurrentPlaylist()) {
                                Audio364502.this.audioService.seekTo(progress);
                            }

                            Audio364502.this.setCurrentTime(TimeFormatter.format(progress));
                        }

                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTime("0:00");
                this.setTotalTime("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopBlink();
                // Redraws the rows so any playing-state marks in the list are cleared.
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    /**
     * Hands the current playlist to the manager through its static setter and asks it to write the
     * JSON file; the result comes back as PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev710560.app830307.Audio364502.PlaylistManager.action.SAVE", null, this, Audio364502_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.FILENAME", "Audio364502_playlist.json");
        Audio364502_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Does nothing when the time view was never looked up; otherwise it leaves the label visible.
     */
    private void stopBlink() {
        if(this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView's -1 for none, are ignored.
        if(position >= 0) {
            this.playTrackAt(position);
            getEventName();
            this.getActivityTitleForAnalytics();
        }

    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // The group id encodes the action and the item id the track position;
        // onContextItemSelected reads both. Group 1 also needs a phone, and 6 is added only for a
        // non-null item.
        if(this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if(this.ringtoneAllowed && this.isCellularPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if(this.notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if(this.alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(this.shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }

    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio364502_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the code used when opening the write-settings screen. If writing is now allowed
        // and a request is pending, the storage permission step follows; otherwise the request is
        // dropped.
        if(requestCode == 50) {
            if(this.canWriteSettings()) {
                if(this.pendingRequestType != -1 && this.pendingTrackIndex != -1) {
                    this.requestStoragePermissionThenSet(this.pendingRequestType, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestType = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Next and previous send service actions when the service plays this playlist; otherwise they
     * only move this list's index and redraw it. Play always hands our playlist to the service
     * with its current index (0 without a playlist).
     */
    @Override
    public void onClick(View v) {
        if(v != null) {
            switch(v.getId()) {
                case R.id.next:
                    if (this.isPlayingCurrentPlaylist()) {
                        Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(nextIntent);
                    } else {
                        if(playlist != null) {
                            playlist.next(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.pause:
                    if (this.audioService == null) {
                        return;
                    }
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                    break;
                case R.id.play:
                    if(audioService == null) {
                        return;
                    }
                    audioService.setPlaylist(playlist);
                    audioService.playlistOffset = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev710560.app830307.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev710560.app830307.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case R.id.prev:
                    if (isPlayingCurrentPlaylist()) {
                        Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(prevIntent);
                    } else {
                        if(playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.indicator_shuffle:
                    // Shuffle toggles between the two modes based on the saved value rather than
                    // the playlist field.
                    if(getSavedShuffleMode() == ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, each step with its own
                    // toast.
                    RepeatMode repeatMode = getSavedRepeatMode();
                    switch(repeatMode) {
                        case OFF:
                            setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                    }

                    break;
                case R.id.stop:
                    if (this.audioService == null) {
                        return;
                    }
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
            }
        }

    }

    /**
     * Item id is the track index and group id the action. A case that breaks falls through to the
     * return true at the end, so the event counts as handled even when nothing ran; groups 5, 7 to
     * 10 and unknown groups go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if(trackIndex != -1) {
            String shareText = "";
            Intent cacheIntent;
            switch(item.getGroupId()) {
                case 1:
                    if(this.ringtoneAllowed) {
                        // Write-settings permission comes first; only with it does the storage
                        // permission step run, and both paths end in startSetRingtone.
                        if(this.canWriteSettings()) {
                            this.requestStoragePermissionThenSet(1, trackIndex);
                        } else {
                            this.requestWriteSettingsThenSet(1, trackIndex);
                        }

                        return true;
                    }
                    break;
                case 2:
                    if(this.notificationAllowed) {
                        if(this.canWriteSettings()) {
                            this.requestStoragePermissionThenSet(2, trackIndex);
                        } else {
                            this.requestWriteSettingsThenSet(2, trackIndex);
                        }

                        return true;
                    }
                    break;
                case 3:
                    if(this.alarmAllowed) {
                        if(this.canWriteSettings()) {
                            this.requestStoragePermissionThenSet(3, trackIndex);
                        } else {
                            this.requestWriteSettingsThenSet(3, trackIndex);
                        }

                        return true;
                    }
                    break;
                case 4:
                    if(this.shareAllowed) {
                        Intent shareIntent = null;
                        if(this.playlist != null) {
                            AudioItem track = this.playlist.getItem(trackIndex);
                            if(track != null) {
                                shareText = this.describeTrack(track);
                                if(shareText.length() == 0) {
                                    // An empty track description falls back to the app-name text
                                    // from stationId.
                                    shareText = this.getString(R.string.listening_to, new Object[]{AppStrings.appName(this, this.stationId)});
                                }

                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if(shareIntent != null) {
                            this.startActivity(shareIntent);
                            return true;
                        }
                    }
                    break;
                case 5:
                case 7:
                case 8:
                case 9:
                case 10:
                default:
                    return super.onContextItemSelected(item);
                case 6:
                    if(this.playlist != null) {
                        AudioItem track = this.playlist.getItem(trackIndex);
                        if(track != null) {
                            track.type.isLiveStream();
                            this.trackInfoItem = track;
                            // showDialog(3) shows the progress dialog, and onPrepareDialog(3)
                            // starts the fetch for trackInfoItem.
                            this.showDialog(3);
                        }
                    }

                    return true;
                case 11:
                    if(this.playlist != null) {
                        AudioItem item1 = this.playlist.getItem(trackIndex);
                        if(item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                            // Distinct request codes from IdGenerator keep these PendingIntents
                            // apart, since two PendingIntents that differ only in extras would
                            // otherwise be treated as the same one.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = this.playlist;
                            String title = item1.title;
                            // A PLAY intent for AudioService, with the index, playlist id, manager
                            // prefix, optional title and a PendingIntent that reloads the playlist
                            // file, is handed to the cache service as the autoplay intent for this
                            // download.
                            cacheIntent = new Intent("com.mivorio.dev710560.app830307.audio.action.PLAY", null, this, AudioService.class);
                            cacheIntent.putExtra("com.mivorio.dev710560.app830307.extra.TRACK_INDEX", trackIndex);
                            cacheIntent.putExtra("com.mivorio.dev710560.app830307.extra.PLAYER_TYPE", 0);
                            if(currentPlaylist != null) {
                                cacheIntent.putExtra("com.mivorio.dev710560.app830307.extra.PLAYLIST_ID", currentPlaylist.id);
                            }

                            cacheIntent.putExtra("com.mivorio.dev710560.app830307.extra.PLAYLIST_MANAGER_PREFIX", Audio364502_PlaylistManager.getActionPrefix());
                            if(title != null && !title.isEmpty()) {
                                cacheIntent.putExtra("com.mivorio.dev710560.app830307.extra.TITLE", title);
                            }

                            Intent playlistManagerIntent = Audio364502_PlaylistManager.buildLoadIntent(this, "Audio364502_playlist.json");
                            int loadRequestCode = IdGenerator.next();
                            PendingIntent loadIntent = PendingIntent.getService(this, loadRequestCode, playlistManagerIntent, 0);
                            cacheIntent.putExtra("com.mivorio.dev710560.app830307.extra" + ".PLAYLIST_LOAD_INTENT", loadIntent);
                            PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, cacheIntent, 0);
                            if(autoPlayIntent == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }

                            // The bound cache service is called directly; without it the same
                            // request is sent as a DOWNLOAD intent with the uri and autoplay
                            // extras.
                            if(this.audioCacheService != null) {
                                this.audioCacheService.download(item1.uri, false, true, autoPlayIntent);
                            } else {
                                Intent cacheIntent1 = new Intent("com.mivorio.dev710560.app830307" + ".AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent1.putExtra("com.mivorio.dev710560.app830307" + ".extra.FROM_URI", item1.uri);
                                cacheIntent1.putExtra("com.mivorio.dev710560.app830307" + ".extra.AUTOPLAY", true);
                                cacheIntent1.putExtra("com.mivorio.dev710560.app830307" + ".extra.AUTOPLAY_INTENT", autoPlayIntent);
                                this.startService(cacheIntent1);
                            }

                            getEventName();
                            this.getActivityTitleForAnalytics();
                            return true;
                        }
                    }
                    break;
                case 12:
                    if(this.playlist != null) {
                        AudioItem item1 = this.playlist.getItem(trackIndex);
                        // Downloads start only for downloadable, non-live items, without autoplay.
                        if(item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                            if(this.audioCacheService != null) {
                                this.audioCacheService.download(item1.uri);
                            } else {
                                cacheIntent = new Intent("com.mivorio.dev710560.app830307" + ".AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev710560.app830307" + ".extra.FROM_URI", item1.uri);
                                cacheIntent.putExtra("com.mivorio.dev710560.app830307" + ".extra.AUTOPLAY", false);
                                this.startService(cacheIntent);
                            }

                            return true;
                        }
                    }
                    break;
                case 13:
                    if(this.playlist != null && this.audioCacheService != null) {
                        AudioItem item1 = this.playlist.getItem(trackIndex);
                        if(item1 != null) {
                            this.audioCacheService.cancelDownload(item1.uri);
                            return true;
                        }
                    }
                    break;
                case 14:
                case 15:
                    this.playTrackAt(trackIndex);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    return true;
                case 16:
                    if(this.audioService != null) {
                        boolean isCurrentTrack = false;
                        if(this.playlist != null) {
                            boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                            // Pause (16) and stop (17) act only when the chosen row is the current
                            // track of the playlist the service is playing; otherwise they do
                            // nothing but still return true.
                            if(samePlaylist && this.playlist.isCurrentIndex(trackIndex)) {
                                isCurrentTrack = true;
                            }
                        }

                        if(isCurrentTrack) {
                            this.audioService.playlistOffset = 0;
                            this.audioService.setContinuePlayback(false);
                            cacheIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                            this.startService(cacheIntent);
                        }
                    }

                    return true;
                case 17:
                    if(this.audioService != null) {
                        boolean isCurrentTrack = false;
                        if(this.playlist != null) {
                            boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                            if(samePlaylist && this.playlist.isCurrentIndex(trackIndex)) {
                                isCurrentTrack = true;
                            }
                        }

                        if(isCurrentTrack) {
                            this.audioService.playlistOffset = 0;
                            this.audioService.setContinuePlayback(false);
                            cacheIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                            this.startService(cacheIntent);
                        }
                    }

                    return true;
                case 18:
                    if(this.audioService != null && this.playlist != null) {
                        boolean isCurrentTrack = false;
                        boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                        if(samePlaylist && this.playlist.isCurrentIndex(trackIndex)) {
                            isCurrentTrack = true;
                        }

                        // Restart-from-zero: the current track is seeked to 0 in the service, and
                        // its cached position is reset when the cache service exists; any other
                        // track only has its cached position reset. The list is redrawn after
                        // either.
                        boolean requeued;
                        if(isCurrentTrack) {
                            this.audioService.playlistOffset = 0;
                            this.audioService.setContinuePlayback(false);
                            this.audioService.seekTo(0);
                            if(this.audioCacheService != null) {
                                this.audioCacheService.setPosition(this.playlist.getUri(trackIndex), 0);
                            }

                            requeued = true;
                        } else if(this.audioCacheService != null) {
                            this.audioCacheService.setPosition(this.playlist.getUri(trackIndex), 0);
                            requeued = true;
                        } else {
                            requeued = false;
                        }

                        if(requeued) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                case 19:
                    if(this.playlist != null) {
                        AudioItem item1 = this.playlist.getItem(trackIndex);
                        if(item1 != null) {
                            if(this.audioCacheService != null) {
                                this.audioCacheService.delete(item1.uri);
                            } else {
                                cacheIntent = new Intent("com.mivorio.dev710560.app830307" + ".AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev710560.app830307" + ".extra.FROM_URI", item1.uri);
                                this.startService(cacheIntent);
                            }

                            return true;
                        }
                    }
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the controls and list, restores dialog and refresh state, reads autoplay from
        // the launch intent and then chooses where the playlist comes from.
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio364502_activity_title);
        ViewStub vs = (ViewStub)this.findViewById(R.id.music_controls);
        if(vs != null) {
            vs.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID, the inflated music controls keep the id from their own layout.
            vs.setInflatedId(View.NO_ID);
            View musicControls = vs.inflate();
            if(musicControls == null) {
                vs.setVisibility(View.GONE);
            }
        }

        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton)this.findViewById(R.id.prev);
        if(button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)this.findViewById(R.id.next);
        if(button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if(button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if(button != null) {
            button.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        // The list's size does not depend on its contents, so RecyclerView can skip re-measuring
        // it when items change.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        boolean showingInfo;
        if(savedInstanceState != null) {
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingInfo;
            // The keys read here must match those written in onSaveInstanceState.
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was still running at save time counts as showing info, so the load
            // below uses a maximum age of 0.
            if(this.trackInfoItem != null) {
                showingInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if(this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showingInfo = false;
        }

        Intent intent = this.getIntent();
        if(intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayPending = false;
        // When the manager is already loading, no new request is made, and playlistExpandable is
        // recomputed only on a fresh start, otherwise keeping the restored value.
        if(Audio364502_PlaylistManager.isLoading(this)) {
            if(savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio364502_track_types, R.array.Audio364502_track_files);
                this.refreshAction = this.playlistExpandable;
            }

            if(Audio364502_PlaylistManager.isExpanding(this)) {
                this.startRefreshProgress();
            }
        } else {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio364502_track_types, R.array.Audio364502_track_files);
            if(this.playlistExpandable) {
                this.refreshAction = true;
                // On a normal launch the saved file may be up to 86400000 ms (one day) old; while
                // restoring the info dialog the age is 0.
                this.requestPlaylistLoad(!this.showingTrackInfo && !showingInfo?86400000L:0L);
            } else {
                // A non-expandable playlist is built synchronously from four resource arrays and
                // shown immediately, without the manager service.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio364502/playlist" + "_830307" + "_710560" + "_364502";
                Playlist.PlaylistExpander tracksExpander = expander.fromResources(this, R.array.Audio364502_track_files, R.array.Audio364502_track_titles, R.array.Audio364502_track_descriptions, R.array.Audio364502_track_types);
                tracksExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksExpander.shuffleMode = this.getSavedShuffleMode();
                tracksExpander.repeatMode = this.getSavedRepeatMode();
                tracksExpander.ownerClassName = this.getClass().getName();
                this.playlist = tracksExpander.build();
                this.refreshPlaylistView();
            }
        }

        // 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust media volume on this screen.
        this.setVolumeControlStream(3);
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            this.displayRotation = display.getRotation();
        }

        this.applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return (new android.support.v7.app.AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // OK and cancel both clear showingTrackInfo, so a later save does not
                        // restore a closed dialog.
                        Audio364502.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio364502.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(this.getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the fetch and removes dialog 3,
                        // so the next showDialog(3) builds a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if(this.shareMenuShown) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if(menuItem != null) {
                // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, keeping share in the toolbar.
                menuItem.setShowAsAction(2);
            }

            if(menuItem != null) {
                menuItem.setShowAsAction(2);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists, and a progress request made
        // earlier is replayed now that the item exists.
        if(this.refreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if(this.refreshInProgress) {
                this.startRefreshProgress();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Ends with a three-argument onCreateOptionsMenu of the base activity, not the
        // one-argument framework method.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancels a running info fetch so its callback does not post dialog work for this
        // destroyed instance.
        if(this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each case returns true once processed is set. The two shuffle cases leave it false, so
        // after changing the mode they still pass the item to super.
        boolean processed = false;
        switch(item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                if(processed) {
                    return true;
                } else {
                    return super.onOptionsItemSelected(item) || processed;
                }
            case R.id.refresh:
                this.savePlaylistState();
                this.requestPlaylistExpand();
                getEventName();
                this.getActivityTitleForAnalytics();
                processed = true;
                if(processed) {
                    return true;
                } else {
                    return super.onOptionsItemSelected(item) || processed;
                }
            case R.id.repeat_mode_off:
                if(this.playlist != null) {
                    this.setRepeatMode(RepeatMode.OFF, (String)null);
                    processed = true;
                }

                if(processed) {
                    return true;
                } else {
                    return super.onOptionsItemSelected(item) || processed;
                }
            case R.id.repeat_mode_all:
                if(this.playlist != null) {
                    this.setRepeatMode(RepeatMode.ALL_TRACKS, (String)null);
                    processed = true;
                }

                if(processed) {
                    return true;
                } else {
                    return super.onOptionsItemSelected(item) || processed;
                }
            case R.id.repeat_mode_single:
                if(this.playlist != null) {
                    this.setRepeatMode(RepeatMode.ONE_TRACK, (String)null);
                    processed = true;
                }

                if(processed) {
                    return true;
                } else {
                    return super.onOptionsItemSelected(item) || processed;
                }
            case R.id.shuffle_mode_off:
                this.setShuffleMode(ShuffleMode.SEQUENTIAL, (String)null);
                if(processed) {
                    return true;
                } else {
                    return super.onOptionsItemSelected(item) || processed;
                }
            case R.id.shuffle_mode_on:
                this.setShuffleMode(ShuffleMode.SHUFFLE, (String)null);
                if(processed) {
                    return true;
                } else {
                    return super.onOptionsItemSelected(item) || processed;
                }
            case R.id.stop:
                if(this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }

                processed = true;
                if(processed) {
                    return true;
                } else {
                    return super.onOptionsItemSelected(item) || processed;
                }
            case R.id.share:
                String description = "";
                // With a prepared service, the text is its now-playing line plus the current
                // item's uri when shareable; otherwise the playlist's current item goes through
                // describeTrack. Empty text becomes the app-name message.
                if(this.audioService != null && this.audioService.isPrepared()) {
                    String title = this.audioService.getNowPlayingText();
                    if(title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        description = this.getString(R.string.listening_to, new Object[]{title});
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if(currentItem != null && currentItem.hasShareableUri()) {
                        if(description.length() > 0) {
                            description = description + " ";
                        }

                        description = description + currentItem.uri;
                    }
                } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    description = this.describeTrack(this.playlist.getCurrentItem());
                }

                description = description.length() == 0?this.getString(R.string.listening_to, new Object[]{AppStrings.appName(this, this.stationId)}):description;
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", description);
                this.startActivity(shareIntent);
                processed = true;
                if(processed) {
                    return true;
                } else {
                    return super.onOptionsItemSelected(item) || processed;
                }
            default:
                if(processed) {
                    return true;
                } else {
                    return super.onOptionsItemSelected(item) || processed;
                }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves scroll position and playback fields each time the screen leaves the foreground.
        this.savePlaylistState();
        this.retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // For id 2 each row (artist, album, year, stream info, description) is shown only when its
        // text is non-empty, with its heading and divider hidden together with it.
        if(id == 2) {
            if(this.showingTrackInfo && this.trackInfoView != null) {
                TextView desc = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if(desc != null) {
                    desc.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                }

                View artistLine = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistHeading1 = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if(artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if(artistHeading1 != null) {
                        artistHeading1.setVisibility(View.VISIBLE);
                    }

                    if(artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if(artistHeading1 != null) {
                        artistHeading1.setVisibility(View.GONE);
                    }

                    if(artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumLine = this.trackInfoView.findViewById(R.id.album_heading);
                View albumHeading = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if(albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if(albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if(albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearLine = this.trackInfoView.findViewById(R.id.year_heading);
                View yearHeading = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if(yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if(yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if(yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if(shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if(shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionLine = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if(descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            // Scrolling is posted so it runs after the dialog lays out its
                            // contents; scrolling earlier would have nothing to scroll.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio364502.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if(descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if(id == 3) {
            // For id 3 the fetch depends on the item: live streams use MetadataFetchTask unless
            // the uri is the last recorded bad one, assets use AssetInfoTask and other items use
            // RemoteMetadataTask.
            final AudioItem item = this.trackInfoItem;
            if(item != null) {
                if(item.type.isLiveStream()) {
                    if(this.isNewBadHtml(item.uri)) {
                        this.trackInfoItem = item;
                        TrackInfoTask.Listener metadataFetchListener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackMetadata metadata) {
                                Audio364502.this.showTrackInfo(item, metadata);
                            }
                        };
                        MetadataFetchTask metadataTask = new MetadataFetchTask(metadataFetchListener);
                        this.trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                    } else {
                        this.showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    this.trackInfoItem = item;
                    TrackInfoTask.TagListener listener = new TrackInfoTask.TagListener() {
                        @Override
                        public void onTrackInfo(final String title, final String artist, final String album, final String year) {
                            // The tag callback clears the fetch state directly and posts all
                            // dialog work to the main thread.
                            Audio364502.this.trackInfoTask = null;
                            Audio364502.this.trackInfoItem = null;
                            Audio364502.this.mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Audio364502.this.removeDialog(3);
                                    // An empty tag title falls back to the item's own title.
                                    Audio364502.this.trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                    Audio364502.this.trackInfoArtist = artist;
                                    Audio364502.this.trackInfoAlbum = album;
                                    Audio364502.this.trackInfoYear = year;
                                    Audio364502.this.trackInfoShoutcast = "";
                                    Audio364502.this.trackInfoDescription = item.description;
                                    Audio364502.this.trackInfoScrollY = 0;
                                    Audio364502.this.showingTrackInfo = true;
                                    Audio364502.this.showDialog(2);
                                }
                            });
                        }
                    };
                    if(item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        this.trackInfoTask = task;

                        try {
                            String path = item.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            // Asset paths are relative to the playlist folder; for example folder
                            // "music" and uri "a.mp3" open "music/a.mp3".
                            if(folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }

                            AssetFileDescriptor fd = this.getAssets().openFd(path);
                            task.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            this.trackInfoTask = null;
                            this.trackInfoItem = null;
                            if(this.mainHandler != null) {
                                this.mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Audio364502.this.showTrackInfo(item, null);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteMetadataTask remoteMetadataTask = new RemoteMetadataTask(listener);
                        this.trackInfoTask = remoteMetadataTask;
                        remoteMetadataTask.execute(new String[]{item.uri});
                    }

                }
            } else {
                // No item to fetch, for example after recreation once the fetch had finished, so
                // the progress dialog is removed.
                if(this.mainHandler != null) {
                    this.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Audio364502.this.removeDialog(3);
                        }
                    });
                }

            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the radio items matching the saved modes each time the menu is shown.
        MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
        if(shuffleModeMenu != null) {
            SubMenu shuffleMode = shuffleModeMenu.getSubMenu();
            if(shuffleMode != null) {
                ShuffleMode savedShuffleMode = this.getSavedShuffleMode();
                int idToFind = savedShuffleMode == ShuffleMode.SEQUENTIAL? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem menuItem = shuffleMode.findItem(idToFind);
                if(menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
        if(repeatModeMenu != null) {
            SubMenu repeatMode = repeatModeMenu.getSubMenu();
            if(repeatMode != null) {
                RepeatMode savedRepeatMode = this.getSavedRepeatMode();
                int idToFind = R.id.repeat_mode_off;
                switch(savedRepeatMode) {
                    case OFF:
                        idToFind = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        idToFind = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        idToFind = R.id.repeat_mode_all;
                }

                MenuItem menuItem = repeatMode.findItem(idToFind);
                if(menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1, 2 and 3 are the request types used in requestStoragePermissionThenSet; a grant
        // (0 in grantResults[0]) maps them to ringtone types 1, 2 and 4.
        switch(requestCode) {
            case 1:
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    this.startSetRingtone(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    this.startSetRingtone(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    this.startSetRingtone(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Pending state is cleared on every result, granted or not, including codes passed to
        // super.
        this.pendingRequestType = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only managed playlists are refreshed on restart: status EXPANDED expands again, SAVED
        // reloads with a one-day age, and any other status does nothing.
        if(this.playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audio364502_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                this.requestPlaylistExpand();
            } else if(status == PlaylistStatus.SAVED) {
                this.requestPlaylistLoad(86400000L);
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
        // Marks that the instance is being kept for a configuration change; onPause resets it.
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog view at save time, so onPrepareDialog can
        // restore it after recreation.
        if(this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", this.refreshInProgress);
        outState.putBoolean("NeedRefreshAction", this.refreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        // Binds to AudioService with a START intent, registers the three local receivers that
        // onStop removed, and redraws the playback controls.
        super.onStart();
        this.streamType = PodcastPreferences.getPlayerType(this);
        // The bind is skipped while a previous bind is still pending; onStop resets both flags.
        if(!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev710560.app830307.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev710560.app830307.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }

        if(this.audioReceiver == null) {
            IntentFilter ex = new IntentFilter("com.mivorio.dev710560.app830307.broadcast.STATE_CHANGED");
            ex.addAction("com.mivorio.dev710560.app830307.broadcast.NOW_PLAYING_TEXT_CHANGED");
            ex.addAction("com.mivorio.dev710560.app830307.broadcast.POSITION_CHANGED");
            ex.addAction("com.mivorio.dev710560.app830307.broadcast.TRACK_CHANGED");
            ex.addAction("com.mivorio.dev710560.app830307.broadcast.ERROR");
            ex.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if(this.audioReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioReceiver, ex);
            }
        }

        if(this.setRingtoneReceiver == null) {
            IntentFilter ex = new IntentFilter("com.mivorio.dev710560.app830307.SetRingtoneService" + ".RINGTONE_SET");
            ex.addAction("com.mivorio.dev710560.app830307.SetRingtoneService" + ".ERROR");
            ex.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if(this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, ex);
            }
        }

        if(this.playlistReceiver == null) {
            IntentFilter ex = new IntentFilter("com.mivorio.dev710560.app830307.Audio364502" + ".PlaylistManager.broadcast.PLAYLIST_LOADED");
            ex.addAction("com.mivorio.dev710560.app830307.Audio364502" + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            ex.addAction("com.mivorio.dev710560.app830307.Audio364502" + ".PlaylistManager.broadcast.PLAYLIST_SAVED");
            ex.addAction("com.mivorio.dev710560.app830307.Audio364502" + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            ex.addAction("com.mivorio.dev710560.app830307.Audio364502" + ".PlaylistManager.broadcast.ERROR");
            ex.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if(this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, ex);
            }
        }

        this.refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A managed playlist is saved on stop unless the manager is already saving it.
        if(this.playlistExpandable && !Audio364502_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }

        if(this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Unbinds once a bind was requested, connected or not. Both flags are reset so the next
        // onStart binds again.
        if(this.serviceBound || this.serviceBindRequested) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }

        if(this.audioReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if(this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if(this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Views are dropped so the lazy lookups find them again after the next start.
        this.titleView = null;
        this.seekBar = null;
        this.stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // A swatch of -1 leaves the background unchanged; the text colour goes to
        // applyToolbarTheme, where -1 means "take it from the theme".
        if(swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout)this.findViewById(R.id.music_controls);
            if(musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyToolbarTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"com.mivorio.dev710560.app830307.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev710560.app830307.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev710560.app830307.Audio364502.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before this.playlist is replaced, so it compares the service with the
                // list shown until now: true when the service is empty or on that same list.
                boolean servicePlaylist = Audio364502.this.audioService != null && (Audio364502.this.audioService.getPlaylist() == null || Audio364502.this.audioService.getPlaylist().isSamePlaylist(Audio364502.this.playlist));
                RepeatMode savedRepeatMode = Audio364502.this.getSavedRepeatMode();
                ShuffleMode savedShuffleMode = Audio364502.this.getSavedShuffleMode();
                Playlist newPlaylist = Audio364502_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null) {
                    // The loaded playlist takes the saved modes and is offered to the service
                    // through replaceTracksFrom before the list, indicators and file are updated.
                    Audio364502.this.playlist = newPlaylist;
                    Audio364502.this.playlist.repeatMode = savedRepeatMode;
                    Audio364502.this.playlist.shuffleMode = savedShuffleMode;
                    Audio364502.this.replaceTracksFrom(Audio364502.this.playlist);
                    Audio364502.this.refreshPlaylistView();
                    Audio364502.this.updateShuffleIndicator(Audio364502.this.getSavedShuffleMode());
                    Audio364502.this.updateRepeatIndicator(Audio364502.this.getSavedRepeatMode());
                    Audio364502.this.savePlaylist();
                    // When the service was empty or on the old list, it is switched to the new
                    // instance here, so the two share one object again.
                    if(servicePlaylist) {
                        Audio364502.this.audioService.setPlaylist(Audio364502.this.playlist);
                        Audio364502.this.audioService.playlistOffset = 0;
                    }

                    Audio364502.this.refreshPlaybackUi();
                    // After a reload the time label resumes blinking when the service is paused on
                    // this playlist.
                    if(Audio364502.this.audioService != null && Audio364502.this.isPlayingCurrentPlaylist() && Audio364502.this.audioService.getState() == PlaybackState.Paused && Audio364502.this.blinkTimer != null) {
                        Audio364502.this.blinkTimer.start();
                    }
                }
            } else if("com.mivorio.dev710560.app830307.Audio364502.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist: it is built from the resource arrays instead.
                Audio364502.this.requestPlaylistExpand();
            } else if("com.mivorio.dev710560.app830307.Audio364502.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean servicePlaylist = Audio364502.this.audioService != null && (Audio364502.this.audioService.getPlaylist() == null || Audio364502.this.audioService.getPlaylist().isSamePlaylist(Audio364502.this.playlist));
                RepeatMode savedRepeatMode = Audio364502.this.getSavedRepeatMode();
                ShuffleMode savedShuffleMode = Audio364502.this.getSavedShuffleMode();
                Playlist newPlaylist = Audio364502_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null) {
                    Audio364502.this.playlist = newPlaylist;
                    Audio364502.this.playlist.repeatMode = savedRepeatMode;
                    Audio364502.this.playlist.shuffleMode = savedShuffleMode;
                    Audio364502.this.replaceTracksFrom(Audio364502.this.playlist);
                    Audio364502.this.refreshPlaylistView();
                    Audio364502.this.updateShuffleIndicator(Audio364502.this.getSavedShuffleMode());
                    Audio364502.this.updateRepeatIndicator(Audio364502.this.getSavedRepeatMode());
                    if(servicePlaylist) {
                        Audio364502.this.audioService.setPlaylist(Audio364502.this.playlist);
                        Audio364502.this.audioService.playlistOffset = 0;
                    }
                }

                // Progress stops whether or not a playlist came back.
                Audio364502.this.stopRefreshProgress();
            } else if(!"com.mivorio.dev710560.app830307.Audio364502.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.mivorio.dev710560.app830307.Audio364502.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.STATUS");
                if(statusString != null) {
                    // valueOf throws on an unknown status name. ERROR_EXPANDING stops the refresh
                    // progress, and the other statuses end without action.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch(status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio364502.this.stopRefreshProgress();
                            return;
                        default:
                            return;
                    }
                }
            }

        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service is playing this screen's playlist.
            if(Audio364502.this.isPlayingCurrentPlaylist()) {
                if("com.mivorio.dev710560.app830307.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev710560.app830307.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev710560.app830307.extra.PLAYER_TYPE", 0);
                    // valueOf throws if the state extra is missing or unknown.
                    switch(PlaybackState.valueOf(state)) {
                        case Preparing:
                            // Preparing shows the service's now-playing text, the pause button and
                            // a zeroed position.
                            if(Audio364502.this.audioService != null) {
                                Audio364502.this.setTrackTitle(Audio364502.this.audioService.getNowPlayingText());
                            }

                            Audio364502.this.updatePlayPauseButtons(true);
                            Audio364502.this.stopBlink();
                            if(Audio364502.this.seekBar != null) {
                                Audio364502.this.seekBar.setProgress(0);
                            }

                            Audio364502.this.setCurrentTime("0:00");
                            break;
                        case Stopped:
                            if(Audio364502.this.seekBar == null) {
                                Audio364502.this.seekBar = (SeekBar)Audio364502.this.findViewById(R.id.seekbar);
                            }

                            if(Audio364502.this.seekBar != null) {
                                Audio364502.this.seekBar.setProgress(0);
                            }

                            Audio364502.this.setCurrentTime("0:00");
                            Audio364502.this.updatePlayPauseButtons(false);
                            Audio364502.this.stopBlink();
                            // On stop the title is blanked unless it already reads no_track.
                            if(Audio364502.this.statusText != null && !Audio364502.this.statusText.equals(Audio364502.this.getString(R.string.no_track))) {
                                Audio364502.this.setTrackTitle("");
                            }
                            break;
                        case Playing:
                            // Playing triggers a full refresh, which also restarts the position
                            // poll.
                            Audio364502.this.refreshPlaybackUi();
                            Audio364502.this.updatePlayPauseButtons(true);
                            Audio364502.this.stopBlink();
                            break;
                        case Paused:
                            Audio364502.this.updatePlayPauseButtons(false);
                            if(Audio364502.this.blinkTimer != null) {
                                Audio364502.this.blinkTimer.start();
                            }
                            break;
                        default:
                            break;
                    }

                    // Rows are redrawn after every state change so their playing marks follow the
                    // service.
                    RecyclerView.Adapter adapter = Audio364502.this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if("com.mivorio.dev710560.app830307.broadcast.POSITION_CHANGED".equals(action)) {
                    if(Audio364502.this.seekBar != null) {
                        int pos = intent.getIntExtra("com.mivorio.dev710560.app830307.extra.SEEK_POSITION", 0);
                        Audio364502.this.seekBar.setProgress(pos);
                        Audio364502.this.setCurrentTime(TimeFormatter.format(pos));
                    }
                } else if("com.mivorio.dev710560.app830307.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String title = intent.getStringExtra("com.mivorio.dev710560.app830307.extra.NOW_PLAYING_TEXT");
                    // An empty now-playing text becomes no_track; while stopped, a text arriving
                    // when the title shows something other than no_track is blanked instead.
                    if(title != null && title.length() != 0) {
                        if(Audio364502.this.audioService != null && Audio364502.this.audioService.getState() == PlaybackState.Stopped) {
                            if(Audio364502.this.statusText != null && !Audio364502.this.statusText.equals(Audio364502.this.getString(R.string.no_track))) {
                                title = "";
                            }
                        }
                    } else {
                        title = Audio364502.this.getString(R.string.no_track);
                    }

                    Audio364502.this.setTrackTitle(title);
                } else if(!"com.mivorio.dev710560.app830307.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev710560.app830307.broadcast.ERROR".equals(action)) {
                    // The error message replaces the title and stays there, because
                    // refreshPlaybackUi keeps any title other than no_track.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev710560.app830307.extra.ERROR_MESSAGE");
                    if(errorMessage != null) {
                        Audio364502.this.setTrackTitle(errorMessage);
                    }
                }

            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reconciles the cache service's entries for every track with the files on disk and with the
     * current playback. owner must be set before execute, and the loops check isCancelled on each
     * step so onStop can end them.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio364502 owner;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object... params) {
            Playlist playlist = this.owner.playlist;
            boolean result = false;
            if(playlist != null && this.owner.audioCacheService != null) {
                boolean cachingAllowed = NetworkState.isStorageAvailable();
                boolean onLine = NetworkState.isDownloadAllowed();
                if(this.owner.audioService != null) {
                    boolean samePlaylist = this.owner.playlist.isSamePlaylist(this.owner.audioService.getPlaylist());
                    // When the service plays another playlist, the empty item stands in, so
                    // isSameAs matches no track.
                    AudioItem currentItem = samePlaylist?this.owner.audioService.getCurrentItem():AudioItem.empty();
                    int numTracks = this.owner.playlist.size();

                    for(int i = 0; i < numTracks && !this.isCancelled(); ++i) {
                        AudioItem track = this.owner.playlist.getItem(i);
                        if(track != null) {
                            String uri = track.uri;
                            boolean isCurrent = track.isSameAs(currentItem);
                            if(this.owner.audioCacheService.contains(uri)) {
                                CacheItem entry = this.owner.audioCacheService.getItem(uri);
                                if(entry.downloaded) {
                                    // A downloaded flag is cleared when storage is unavailable or
                                    // the file is gone.
                                    if(!(cachingAllowed && this.owner.cachedFileExists(entry.fileName))) {
                                        this.owner.audioCacheService.setDownloaded(uri, false);
                                        result = true;
                                    }
                                } else if(entry.state == CacheState.DOWNLOADED) {
                                    if(cachingAllowed && this.owner.cachedFileExists(entry.fileName)) {
                                        this.owner.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        this.owner.audioCacheService.setState(uri, CacheState.NONE);
                                    }

                                    result = true;
                                }

                                CacheState state = entry.state;
                                // Queued downloads resume only when downloading is allowed, and
                                // only for downloadable, non-live tracks; PLAYING or STREAMING
                                // entries for tracks other than the current one become STOPPED.
                                if(onLine && state == CacheState.QUEUED) {
                                    if(track.isDownloadable() && !track.type.isLiveStream()) {
                                        this.owner.audioCacheService.download(track.uri);
                                    }
                                } else if((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    this.owner.audioCacheService.setState(uri, CacheState.STOPPED);
                                    result = true;
                                }
                            }

                            // The current track's entry is set to STREAMING, PLAYING or PAUSED to
                            // match the service.
                            if(samePlaylist && isCurrent) {
                                if(this.owner.audioService.isPlaying()) {
                                    if(this.owner.audioService.isStreaming()) {
                                        this.owner.audioCacheService.setState(uri, CacheState.STREAMING);
                                    } else {
                                        this.owner.audioCacheService.setState(uri, CacheState.PLAYING);
                                    }

                                    result = true;
                                } else if(this.owner.audioService.isPaused()) {
                                    this.owner.audioCacheService.setState(uri, CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded flags and file existence are
                    // reconciled, using the same rules as above.
                    int numTracks = this.owner.playlist.size();

                    for(int i = 0; i < numTracks && !this.isCancelled(); ++i) {
                        AudioItem track = this.owner.playlist.getItem(i);
                        if(track != null) {
                            String uri = track.uri;
                            if(this.owner.audioCacheService.contains(uri)) {
                                CacheItem entry = this.owner.audioCacheService.getItem(uri);
                                if(entry.downloaded) {
                                    if(cachingAllowed && this.owner.cachedFileExists(entry.fileName)) {
                                        continue;
                                    }

                                    this.owner.audioCacheService.setDownloaded(uri, false);
                                } else {
                                    if(entry.state != CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if(cachingAllowed && this.owner.cachedFileExists(entry.fileName)) {
                                        this.owner.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        this.owner.audioCacheService.setState(uri, CacheState.NONE);
                                    }
                                }

                                result = true;
                            }
                        }
                    }
                }
            }

            // True when any entry was changed, which tells onPostExecute to redraw the list.
            return new Boolean(result);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            // The list is redrawn only when something changed and the task was not cancelled.
            if(!this.isCancelled() && changed && this.owner.recyclerView != null) {
                RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }
}
