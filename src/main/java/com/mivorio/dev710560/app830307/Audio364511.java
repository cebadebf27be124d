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

import java.io.File;
import java.io.IOException;

/**
 * Implements the click, row-click and row-context-menu callbacks itself, so the PlaylistAdapter
 * built in refreshList receives this activity for all three listener roles. Playback commands go
 * to AudioService as intents through startService, while direct calls on the bound audioService
 * instance are used for queries and for handing over the Playlist.
 */
public class Audio364511 extends MivorioActivity
    implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    /**
     * Request codes for WRITE_EXTERNAL_STORAGE, one per sound type; the same value is stored in
     * pendingRequestType and comes back as the requestCode of onRequestPermissionsResult, which
     * maps it to the RingtoneManager type.
     */
    protected static final int REQUEST_GET_SOUND_PERMISSION = 1;
    protected static final int REQUEST_GET_NOTIFICATION_PERMISSION = 2;
    protected static final int REQUEST_GET_ALARM_PERMISSION = 3;
    /**
     * Managed-dialog ids for showDialog, onCreateDialog and onPrepareDialog; DIALOG_PROGRESS is
     * shown while track info is fetched and DIALOG_TRACK_INFO shows the result. They are a
     * separate numbering from the permission request codes even where values coincide.
     */
    protected static final int DIALOG_TRACK_INFO = 2;
    protected static final int DIALOG_PROGRESS = 3;
    /**
     * Maximum playlist age given to the manager's LOAD action: 24 × 60 × 60 × 1000 = 86,400,000
     * ms, one day; the product fits in an int before it is widened to long.
     */
    private static final long FETCH_INTERVAL = 24 * 60 * 60 * 1000;

    /**
     * Keys for the saved instance bundle; onSaveInstanceState writes and onCreate reads each of
     * them, so a key renamed on only one side loses that value after a restart.
     */
    private static final String LAST_BAD7_HTML_KEY = "LastBad7Html";
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static boolean firstLaunch = true;
    /**
     * Static, so one helper serves all instances; isParentReachable passes it this activity and
     * the string "material" to answer the base class's query.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
    /**
     * Bundle keys for progressWhenReady, refreshNeeded and playlistExpandable, restored in
     * onCreate so the menu and load logic resume where they were.
     */
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * File name handed to the playlist manager for LOAD, EXPAND and SAVE, so all three act on the
     * same stored playlist; the download-then-play action's createLoadIntent uses it too.
     */
    private static final String PLAYLIST_FILENAME = "Audio364511_playlist.json";
    /**
     * Opened by the cache service once connected, after CACHE_INDEX_FILENAME has been merged into
     * it.
     */
    private static final String CACHE_FILENAME = "Audio364511_cache.dat";
    private static final String CACHE_INDEX_FILENAME = "audio_cache.dat";
    private static final String STATUS_KEY = "StatusText";
    /**
     * Last normal swatch colour from onToolbarSwatchReady, used as the music-controls background.
     */
    private int toolbarColor;
    /**
     * Text last given to setTrackTitle, recorded even if the title view was missing. It is saved
     * in the bundle and compared with the no_track string to decide whether a stop or a refresh
     * may overwrite the title.
     */
    private String statusText;
    /**
     * Title resource used in the share text when no track text is available.
     */
    int fallbackTitleId = -1;

    /**
     * Set from the binder in playbackConnection and nulled in onDestroy; it stays null until the
     * asynchronous bind completes, which is why most code checks it before use.
     */
    private AudioService audioService;
    /**
     * Set when cacheConnection connects; the download and delete actions send AudioCacheService
     * intents instead while it is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;

    /**
     * Local-broadcast receivers, created and registered in onStart and unregistered and nulled in
     * onStop; a null field means not registered, which keeps onStart from registering twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * The activity's playlist. After the service connects it may be replaced by the service's own
     * instance, and playlist-manager broadcasts replace it with the loaded or expanded one.
     */
    private Playlist playlist;
    private AudioLoader pendingAction;
    /**
     * Sound request waiting for a permission or the write-settings screen: the REQUEST_GET_* code
     * and the playlist position. -1 in either means nothing is pending; each exit of the
     * permission flow resets both.
     */
    private int pendingRequestType = -1;
    private int pendingRequestTrack = -1;

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Single Toast reused by showToast, so a new message replaces the text of the visible toast
     * instead of queuing another.
     */
    private Toast toast = null;
    /**
     * Overwritten by applyThemeColors from onCreate and onToolbarSwatchReady; themeColor tints the
     * transport controls and labels, accentColor the shuffle and repeat indicators in their
     * inactive state.
     */
    private int themeColor = -536870913;
    private int accentColor = -536870913;

    private CacheSyncTask trackInfoTask;

    /**
     * serviceBound turns true in onServiceConnected; bindRequested marks a bindService call not
     * yet undone, so onStop unbinds when either is set and onStart does not bind a second time.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Each flag gates both adding the matching entry in onCreateContextMenu and acting on it in
     * onContextItemSelected.
     */
    private boolean allowRingtone = false;
    private boolean allowNotificationSound = false;
    private boolean allowAlarmSound = false;
    /**
     * allowShare gates the per-track share entry; showShareOption decides in onCreateOptionsMenu
     * whether the toolbar share item is kept.
     */
    private boolean allowShare = true;
    private boolean showShareOption = true;

    /**
     * Visibility to apply on the next blink tick; it is flipped after each tick so the label
     * alternates between shown and hidden.
     */
    private boolean labelVisible = false;
    
    /**
     * Content view of the track-info dialog, inflated in onCreateDialog; onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * showingTrackInfo is true from when the info dialog is shown until OK or cancel. The texts
     * below are what that dialog displays, kept in fields so they survive a restart through the
     * bundle; trackInfoScrollY is the description scroll offset to restore.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * pendingItem is the track whose info is being fetched and is saved in the bundle so a restart
     * can resume the fetch; pendingTask is the running fetch, cancelled from the progress dialog
     * and in onDestroy.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    /**
     * Live-stream URL for which the last lookup produced no metadata. isUrlChanged compares
     * against it, so a repeated request for that URL skips the lookup and opens the dialog with
     * empty metadata.
     */
    volatile String lastCheckedUrl;

    /**
     * Created while the activity is constructed, so it posts to the main thread; the fetch
     * callbacks use it to touch dialogs and views.
     */
    private final Handler handler = new Handler();
    /**
     * True when the track list comes from Audio364511_PlaylistManager rather than only from
     * resource arrays; it decides loading in onCreate, reloading in onRestart and saving in
     * onStop.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean returningFromConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh menu item, kept only while refreshNeeded; expanding its action view shows that a
     * playlist expansion is running.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when showRefreshAction runs before the menu exists, so onCreateOptionsMenu shows the
     * progress once the item is available.
     */
    private boolean progressWhenReady;
    /**
     * Whether the refresh item stays in the options menu; set for expandable playlists.
     */
    private boolean refreshNeeded;

    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1. The first of
     * onServiceConnected or refreshList that has both a playlist and the service consumes it and
     * resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Views looked up lazily by their setters; onStop nulls trackTitleView and seekBar so they are
     * found again when the screen returns.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Playback binding. On connect it refreshes the controls, reconciles playlists so the activity
     * and AudioService share one Playlist object when they hold the same list, then serves any
     * pending autoplay.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder exposes the service through serviceRef; the cast assumes this connection
            // was bound to AudioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

            serviceBound = true;

            // Runs before the reconciliation below, so isPlayingCurrentPlaylist is judged against
            // the activity's playlist as it was before adoption.
            refreshPlaybackUi();

            // A paused track of this playlist resumes the blinking time label that a Paused
            // broadcast would otherwise have started.
            if ((audioService != null) && isPlayingCurrentPlaylist() &&
                (audioService.getState() == AudioService.PlaybackState.Paused))
            {
                if (blinkTimer != null)
                    blinkTimer.start();
            }

            if ((playlist != null) && (audioService != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                // The service has nothing to play: it gets this playlist with continue-playback
                // off, so a later play intent decides what runs.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
                {
                    audioService.setPlaylist(playlist);
                    audioService.playlistOffset = 0;
                    audioService.setContinuePlayback(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist))
                {
                    playlist = servicePlaylist;
                    audioService.playlistOffset = 0;
                    audioService.setContinuePlayback(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }

                // An explicit track from the launching intent wins over the generic autoplay flag;
                // both are cleared once used so a later reconnect does not start playback again.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Modes are re-read from preferences, so the icons match what setShuffleMode and
            // setRepeatMode last stored.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * Cache binding; on connect the index file is merged before the cache file is opened.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.mergeCache(CACHE_INDEX_FILENAME);
            cacheService.openCache(CACHE_FILENAME);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            pendingAction = null;
        }
    };

    // Blinks the current time label while playback is paused.
    private BlinkController blinkTimer = new BlinkController(new Runnable()
    {
        @Override
        public final void run()
        {
            if (timeCurrentView != null)
            {
                // Applies the stored state and then flips it, so successive ticks alternate hidden
                // and shown; stopBlink forces the label back to visible.
                timeCurrentView.setVisibility(labelVisible ? View.VISIBLE : View.INVISIBLE);
                labelVisible = !labelVisible;
            }
        }
    });

    /**
     * Seek-bar ticker: refreshPlaybackUi posts it, and each run reschedules itself one second
     * later only while the service reports playing, so it stops by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int pos = audioService.getCurrentPosition();
                    String posText;

                    // -1 means the service has no position; the label then shows 0:00 while -1 is
                    // still passed to the bar.
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        posText = TimeFormatter.format(pos);
                    }
                    else
                    {
                        seekBar.setProgress(pos);
                        posText = "0:00";
                    }

                    setCurrentTimeText(posText);

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Builds share text for a track. With a title: title, then "(artist, album, year)" listing
     * only non-empty parts and omitted when none exist, then a space and the URI when
     * hasShareableUri is true. Without a title the URI alone is used. Example: title Song, artist
     * A, year 1999, no album gives "Song (A, 1999)". The result is wrapped in listening_to; an
     * empty result stays "" so callers can fall back to the app name.
     */
    private String describeItem(AudioItem item)
    {
        String ret = "";

        if (item != null)
        {
            String title = item.title;
            if ((title == null) || (title.length() == 0))
            {
                if ((item.uri != null) && (item.uri.length() > 0))
                    ret = item.uri;
            }
            else
            {
                boolean hasArtist = (item.artist != null) && (item.artist.length() > 0);
                boolean hasAlbum = (item.album != null) && (item.album.length() > 0);
                boolean hasYear = (item.year != null) && (item.year.length() > 0);
                ret = title;

                if (hasArtist || hasAlbum || hasYear)
                {
                    ret += " (";

                    if (hasArtist)
                    {
                        ret += item.artist;

                        if (hasAlbum)
                            ret += ", " + item.album;

                        if (hasYear)
                            ret += ", " + item.year;
                    }
                    else if (hasAlbum)
                    {
                        ret += item.album;

                        if (hasYear)
                            ret += ", " + item.year;
                    }
                    else if (hasYear)
                        ret += item.year;

                    ret += ")";
                }

                if (item.hasShareableUri())
                {
                    if (ret.length() > 0)
                        ret += " ";

                    ret += item.uri;
                }
            }
        }

        return ret.length() == 0 ? "" : getString(R.string.listening_to, ret);
    }

    /**
     * Starts or completes a sound request for one track. Without WRITE_EXTERNAL_STORAGE it asks
     * for it, through a rationale dialog when the system says one is due, using type as the
     * request code so onRequestPermissionsResult can finish the job; with the permission it calls
     * setSound at once. The pending fields are set first so either callback can read the track.
     */
    private void setSoundAfterPermission(int type, int index)
    {
        pendingRequestType = type;
        pendingRequestTrack = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // This listener serves both buttons, so which tells them apart;
                            // anything other than OK abandons the request.
                            switch (which)
                            {
                                case DialogInterface.BUTTON_NEGATIVE:
                                {
                                    pendingRequestType = -1;
                                    pendingRequestTrack = -1;
                                    break;
                                }
                                case DialogInterface.BUTTON_POSITIVE:
                                {
                                    // The request code is the same type value, which
                                    // onRequestPermissionsResult maps back to a ringtone,
                                    // notification or alarm sound.
                                    ActivityCompat.requestPermissions(Audio364511.this, new String[]{Manifest.permission
                                        .WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                                    break;
                                }
                                default:
                                {
                                    pendingRequestType = -1;
                                    pendingRequestTrack = -1;
                                    break;
                                }
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            pendingRequestType = -1;
                            pendingRequestTrack = -1;
                        }
                    });
            }
            else
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
        }
        else
        {
            // Maps each request code to its RingtoneManager type; an unknown type does nothing but
            // still clears the pending request.
            switch (type)
            {
                case REQUEST_GET_SOUND_PERMISSION:
                {
                    setSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case REQUEST_GET_NOTIFICATION_PERMISSION:
                {
                    setSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case REQUEST_GET_ALARM_PERMISSION:
                {
                    setSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                    break;
            }

            pendingRequestType = -1;
            pendingRequestTrack = -1;
        }
    }

    /**
     * Asks the playlist manager to load PLAYLIST_FILENAME with the given maximum age in
     * milliseconds; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, the latter
     * triggering expandPlaylist. onCreate passes FETCH_INTERVAL, or 0 while track info is shown or
     * being restored; onRestart passes FETCH_INTERVAL.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent loadIntent = new Intent("com.mivorio.dev710560.app830307.Audio364511.PlaylistManager.action.LOAD", null,
            this, Audio364511_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /** Ends the pending track-info request, as showTrackInfo does first. */
    void hideTrackInfoLoading()
    {
        pendingTask = null;
        pendingItem = null;
    }

    /** Puts the track-info fields into the track-info view. */
    void updateTrackInfoViews()
    {
        setTrackInfoTexts(trackInfoView, trackInfoTitle, trackInfoArtist, trackInfoAlbum,
                trackInfoYear, trackInfoShoutcast, trackInfoDescription);
    }

    /** Resets the info dialog's scroll offset, as the show path does before showDialog(2). */
    void prepareTrackInfoDialog()
    {
        trackInfoScrollY = 0;
    }

    /**
     * Shows track info for a live stream. The pending request is cleared at once, and all dialog
     * work is posted through handler so it runs on the main thread whatever thread calls this.
     * With metadata the title gains the current song and a block of stream statistics is built;
     * without it only the item title and description are shown.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata info)
    {
        pendingTask = null;
        pendingItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_PROGRESS);

                    // TrackMetadata.empty() is compared by identity, so only that exact object
                    // counts as no metadata.
                    if ((info != null) && (info != TrackMetadata.empty()))
                    {
                        String separator = System.getProperty("line.separator");
                        // Example: item title Radio and song Tune give Radio, two line separators,
                        // then Tune; an empty song title leaves Radio alone.
                        trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + separator + separator + info.getSongTitle() : item.title;

                        // Status 0 reads as offline and any other value as online; the listener,
                        // peak, maximum and bitrate lines follow, each separated by the platform
                        // line separator.
                        trackInfoShoutcast = getString(info.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline) + separator +
                            getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) + separator +
                            getString(R.string.metadata_max_listeners, info.maxListeners) + separator +
                            getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are blanked so onPrepareDialog hides those sections
                    // for a stream.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // Runs after the dialog is requested: a live stream that produced no metadata
                    // has its URL remembered, so the next info request for the same URL skips the
                    // lookup.
                    if ((info == null || info == TrackMetadata.empty()) && item.type.isLiveStream()
                            && isUrlChanged(item.uri))
                        lastCheckedUrl = item.uri;
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and the service's, persists it and
     * optionally toasts. The activity list is shuffled and redrawn first, then the service list
     * receives the mode.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
            // recyclerView is set in onCreate; its adapter may still be missing before refreshList
            // first runs.
            if (recyclerView.getAdapter() != null) recyclerView.getAdapter().notifyDataSetChanged();
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // When servicePlaylist.hasSameOrder(playlist), the shuffle above is taken to cover it
                // and it is not shuffled again.
                if ((playlist == null) || !servicePlaylist.hasSameOrder(playlist))
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();

            if (ed != null)
            {
                // Stored by enum name under PLAYLIST_MODE and read back with valueOf, so renaming
                // a ShuffleMode constant breaks values already stored.
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so a getShuffleMode call right after sees the new
                // value.
                ed.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    /**
     * Same pattern for repeat mode: the service receives it through setRepeatMode, the activity
     * playlist directly, then the icon, the REPEAT_MODE preference and the optional toast follow.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();

            if (ed != null)
            {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    /**
     * Sequential is drawn in the inactive accent colour and shuffle in the theme colour, so the
     * active mode stands out; modes not listed fall back to the accent colour and return early.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIcon != null)
        {
            int color;

            switch (mode)
            {
                case SEQUENTIAL:
                {
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = accentColor;
                    break;
                }
                case SHUFFLE:
                {
                    color = themeColor;
                    break;
                }
                default:
                {
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            shuffleIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF is drawn in the accent colour; ONE_TRACK switches to the repeat-one drawable and
     * ALL_TRACKS to the plain repeat drawable, both tinted with the theme colour applied after the
     * switch.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIcon != null)
        {
            int color;

            switch (mode)
            {
                case OFF:
                {
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = accentColor;
                    break;
                }
                case ONE_TRACK:
                {
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = themeColor;
                    break;
                }
                case ALL_TRACKS:
                {
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.themeAttrColor(this, R.attr.colorPrimary));
                    color = themeColor;
                    break;
                }
                default:
                {
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Builds an OK/Cancel dialog where both buttons share onOkClicked, so that listener must
     * switch on which; back or an outside tap goes to onCancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onOkClicked,
        DialogInterface.OnCancelListener onCancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
            .setPositiveButton(android.R.string.ok, onOkClicked)
            .setNegativeButton(android.R.string.cancel, onOkClicked)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
    }

    /**
     * Shows exactly one of play and pause: pause only when playing is true and the service holds
     * this activity's playlist, so playback of another list shows play here.
     */
    private void updatePlayPauseVisibility(boolean playing)
    {
        boolean usePause = playing && isPlayingCurrentPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null)
            playButton.setVisibility(usePause ? View.GONE : View.VISIBLE);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setVisibility(usePause ? View.VISIBLE : View.GONE);
    }

    /**
     * True for a non-null URL that differs from lastCheckedUrl. Example: lastCheckedUrl X and url
     * X give false, so onPrepareDialog opens the info dialog without a lookup; a null url also
     * gives false.
     */
    private boolean isUrlChanged(final String url)
    {
        return (url != null) && !url.equals(lastCheckedUrl);
    }

    /**
     * Explains the need to modify system settings and, on OK, opens the system write-settings
     * screen for this package with request code 50. onActivityResult then re-checks the permission
     * and resumes through setSoundAfterPermission with the stored type and track.
     */
    private void showWriteSettingsRationale(int type, int index)
    {
        pendingRequestType = type;
        pendingRequestTrack = index;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_NEGATIVE:
                        {
                            pendingRequestType = -1;
                            pendingRequestTrack = -1;
                            break;
                        }
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev710560.app830307"));
                            startActivityForResult(intent, 50);
                            break;
                        }
                        default:
                        {
                            pendingRequestType = -1;
                            pendingRequestTrack = -1;
                            break;
                        }
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    pendingRequestType = -1;
                    pendingRequestTrack = -1;
                }
            });
    }

    /**
     * Hands newPlaylist to the service, carrying over the current track when the service holds an
     * equivalent list in another object. If the service holds a different list entirely it returns
     * early and the service keeps its list. Otherwise the current track is located in the new
     * list, by the service's index when it is reliable, else by the current item, else by its URI,
     * and the playback state is copied.
     */
    private void updateServicePlaylist(Playlist newPlaylist)
    {
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                Playlist.checkConsistency();

                // Both callers assign playlist = newPlaylist before calling, so this compares the
                // service list with the new list.
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;

                    // The service's index is used only if the item at it is the one the service
                    // reports as current.
                    int index = servicePlaylist.getCurrentIndex();

                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem curItem = audioService.getCurrentItem();

                        if (curItem != null)
                        {
                            // indexOf is tried first; if it finds nothing, indexOfUri matches by
                            // URI alone.
                            index = newPlaylist.indexOf(curItem);

                            if (index == -1)
                                index = newPlaylist.indexOfUri(curItem.uri);
                        }
                        else
                            index = -1;
                    }

                    // An index of -1 or out of range leaves the new playlist's own current index
                    // untouched.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }

                // The state is copied whenever the service had a playlist, including when the two
                // lists were equal.
                newPlaylist.playbackState = audioService.getState();
            }

            // Reached also when the service had no playlist, so the new list is installed in every
            // case except the early return.
            audioService.setPlaylist(newPlaylist);
            audioService.playlistOffset = 0;
        }
    }

    /**
     * Null or empty messages show nothing.
     */
    private void showToast(String message)
    {
        if ((message != null) && (message.length() > 0))
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Sets themeColor and accentColor and tints the controls. -1 means derive the colour from the
     * toolbar theme's text colour; if that theme attribute is missing, themeColor keeps its
     * previous value. accentColor is the theme's inactive variant of themeColor, or themeColor
     * itself when there is no toolbar theme. Transport buttons and the time and title labels get
     * themeColor; the shuffle and repeat indicators get accentColor.
     */
    private void applyThemeColors(int themeColor)
    {
        if (themeColor == -1)
        {
            int themeRef = ThemeUtils.themeAttrResId(this, R.attr.toolbar_theme);

            if (themeRef != 0)
            {
                themeColor = ThemeUtils.textColor(ThemeUtils.themed(this, themeRef));
                this.themeColor = themeColor;
            }
        }
        else
            this.themeColor = themeColor;

        accentColor = this.themeColor;

        int themeRef = ThemeUtils.themeAttrResId(this, R.attr.toolbar_theme);

        if (themeRef != 0)
            accentColor = ThemeUtils.inactiveColor(ThemeUtils.themed(this, themeRef), this.themeColor);

        ImageView playButton = (ImageView) findViewById(R.id.play);

        if (playButton != null)
            playButton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);

        TextView trackTitle = (TextView) findViewById(R.id.track_title);

        if (trackTitle != null)
            trackTitle.setTextColor(this.themeColor);

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);

        if (timeCurrent != null)
            timeCurrent.setTextColor(this.themeColor);

        ImageView prevButton = (ImageView) findViewById(R.id.prev);

        if (prevButton != null)
            prevButton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);

        ImageView nextButton = (ImageView) findViewById(R.id.next);

        if (nextButton != null)
            nextButton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);

        if (shuffle != null)
            shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeat != null)
            repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView timeTotal = (TextView) findViewById(R.id.time_total);

        if (timeTotal != null)
            timeTotal.setTextColor(this.themeColor);
    }

    /**
     * Mirrors AudioService broadcasts into the controls, but only while the service holds this
     * activity's playlist; any broadcast arriving otherwise is dropped, so playback of another
     * list leaves this screen alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        public AudioServiceReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist())
                return;

            if ("com.mivorio.dev710560.app830307.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.mivorio.dev710560.app830307.extra.STATE");
                intent.getIntExtra("com.mivorio.dev710560.app830307.extra.PLAYER_TYPE", 0);
                // The state arrives as the enum constant's name and is converted with valueOf.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                
                switch (state)
                {
                    // Preparing: shows the new title and the pause button, stops any blink and
                    // resets the position to zero before a duration is known.
                    case Preparing:
                    {
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updatePlayPauseVisibility(true);
                        stopBlink();

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Playing:
                    {
                        // Playing: a full refresh sets duration, position and title and restarts
                        // the one-second ticker.
                        refreshPlaybackUi();
                        updatePlayPauseVisibility(true);
                        stopBlink();
                        break;
                    }
                    // Paused: shows play and starts blinking the current-time label.
                    case Paused:
                    {
                        updatePlayPauseVisibility(false);

                        if (blinkTimer != null)
                            blinkTimer.start();

                        break;
                    }
                    // Stopped: the seek bar may have been dropped in onStop, so it is looked up
                    // again before being reset.
                    case Stopped:
                    {
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");

                        updatePlayPauseVisibility(false);
                        stopBlink();

                        // After a stop the title is cleared unless it already reads no_track.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }

                // The list is redrawn after every state broadcast, whatever the state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev710560.app830307.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The position extra defaults to 0 when absent.
                    int pos = intent.getIntExtra("com.mivorio.dev710560.app830307.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            }
            else if ("com.mivorio.dev710560.app830307.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String npText = intent.getStringExtra("com.mivorio.dev710560.app830307.extra.NOW_PLAYING_TEXT");

                // An empty text becomes no_track; a non-empty text is blanked while the service is
                // stopped and the title shows something other than no_track, matching the Stopped
                // handling above.
                if ((npText == null) || (npText.length() == 0))
                    npText = getString(R.string.no_track);
                else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                    (statusText != null) && !statusText.equals(getString(R.string.no_track)))
                    npText = "";

                setTrackTitle(npText);
            }
            else if ("com.mivorio.dev710560.app830307.broadcast.TRACK_CHANGED".equals(action))
            {

            }
            else if ("com.mivorio.dev710560.app830307.broadcast.ERROR".equals(action))
            {
                // An error message replaces the title and is recorded in statusText, so a later
                // refreshPlaybackUi leaves it in place while the title view is still cached.
                String msg = intent.getStringExtra("com.mivorio.dev710560.app830307.extra.ERROR_MESSAGE");

                if (msg != null)
                    setTrackTitle(msg);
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

    /**
     * Applies results from the playlist manager service. Loaded and expanded playlists both
     * replace the activity's playlist, take the stored modes, are merged into the service and
     * shown; a missing saved playlist triggers expansion, and an expansion error hides the refresh
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev710560.app830307.Audio364511.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before playlist is replaced: true when the service has no list or holds
                // the same list as the old one, meaning the service should follow the new one.
                Playlist playing = audioService != null ? audioService.getPlaylist() : null;
                boolean audioServicePlaying = (audioService != null) && ((playing == null) || playing.isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The result is read from the manager's static getCurrentPlaylist rather than from
                // the broadcast; a null result changes nothing.
                Playlist loaded = Audio364511_PlaylistManager.getCurrentPlaylist();

                if (loaded != null)
                {
                    playlist = loaded;
                    // Modes come from preferences, replacing whatever the loaded list carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // savePlaylist sets the manager's current playlist to this same object before
                    // sending SAVE.
                    savePlaylist();

                    if (audioServicePlaying)
                    {
                        // Make sure the playlist belongs to the audio service if the service
                        // playlist matched the activity playlist before the load.
                        audioService.setPlaylist(playlist);
                        audioService.playlistOffset = 0;
                    }

                    // A loaded list can change what the service plays, so the controls are rebuilt
                    // and a paused track resumes blinking.
                    refreshPlaybackUi();

                    if ((audioService != null) && isPlayingCurrentPlaylist() &&
                        (audioService.getState() == AudioService.PlaybackState.Paused))
                    {
                        if (blinkTimer != null)
                            blinkTimer.start();
                    }
                }
            }
            else if ("com.mivorio.dev710560.app830307.Audio364511.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist: one is built by expansion, which asks the manager to save
                // afterwards.
                expandPlaylist();
            }
            else if ("com.mivorio.dev710560.app830307.Audio364511.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same reconciliation as for a loaded list but without saving, since the EXPAND
                // request already carries SAVE_AFTER_EXPANDING.
                Playlist playing = audioService != null ? audioService.getPlaylist() : null;
                boolean audioServicePlaying = (audioService != null) && ((playing == null) || playing.isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio364511_PlaylistManager.getCurrentPlaylist();

                if (loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (audioServicePlaying)
                    {
                        // Make sure the playlist belongs to the audio service if the service
                        // playlist matched the activity playlist when the expansion occurred.
                        audioService.setPlaylist(playlist);
                        audioService.playlistOffset = 0;
                    }
                }

                // Hidden whether or not a playlist came back, ending the progress shown by
                // expandPlaylist.
                hideRefreshAction();
            }
            else if ("com.mivorio.dev710560.app830307.Audio364511.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev710560.app830307.Audio364511.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName = intent.getStringExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.STATUS");

                if (statusName != null)
                {
                    // Status names map to PlaylistStatus constants; only an expansion failure
                    // needs UI work, to stop the refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status)
                    {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        {
                            break;
                        }
                        case ERROR_EXPANDING:
                        {
                            hideRefreshAction();
                            break;
                        }
                        default:
                        {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Background pass that reconciles the cache service's records with files on disk and with what
     * AudioService plays, and starts queued downloads when allowed. The activity field must be set
     * before execute; onPostExecute redraws the list when any record changed.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean>
    {
        Audio364511 activity;

        @Override
        protected Boolean doInBackground(Object... params)
        {
            boolean downloadAllowed, cacheAllowed;
            boolean changed = false;

            // Without a playlist or a bound cache service nothing is checked and false is
            // returned.
            if ((activity.playlist != null) && (activity.cacheService != null))
            {
                // Read once per pass; without storage no cached file counts as present, so
                // DOWNLOADED records fall back to NONE and flagged ones are unflagged.
                cacheAllowed = NetworkState.isStorageAvailable();
                downloadAllowed = NetworkState.isDownloadAllowed();

                boolean playingCurrent;

                if (activity.audioService != null)
                {
                    // Whether the service holds this list decides which row may keep a playing or
                    // streaming state.
                    playingCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another list is playing, items are compared with AudioItem.empty()
                    // instead of the service's current item.
                    AudioItem curItem = playingCurrent? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    boolean isCurrent;

                    // Cancellation is checked before each item, so cancel ends the loop between
                    // items.
                    for (int i = 0; !isCancelled() && (i < count); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null)
                        {
                            String url = item.uri;
                            isCurrent = item.isSameAs(curItem);

                            if (activity.cacheService.contains(url))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(url);

                                // A record in DOWNLOADED state that is not flagged downloaded is
                                // checked against its file: present sets the flag, absent resets
                                // the state to NONE.
                                if (!cacheItem.downloaded)
                                {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        boolean fileExists = cacheAllowed && (activity.cacheService != null) && (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0) && (new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists();

                                        if (fileExists)
                                            activity.cacheService.setDownloaded(url, true);
                                        else
                                            activity.cacheService.setState(url, CacheItem.CacheState.NONE);

                                        changed = true;
                                    }
                                }
                                else
                                {
                                    // A record flagged downloaded whose file has gone is
                                    // unflagged.
                                    boolean fileExists = cacheAllowed && (activity.cacheService != null) && (cacheItem.fileName != null) &&
                                        (cacheItem.fileName.length() > 0) && (new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists();

                                    if (!fileExists)
                                    {
                                        activity.cacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // Queued items start downloading only when downloads are allowed,
                                // and never for live streams or items that are not downloadable.
                                if (downloadAllowed && (cacheState == CacheItem.CacheState.QUEUED))
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) // Don't download live streams
                                        activity.cacheService.download(item.uri);
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
                                {
                                    // A playing or streaming record for anything other than the
                                    // current track of this list is set to STOPPED, clearing
                                    // states left by earlier playback.
                                    if (!playingCurrent || !isCurrent)
                                    {
                                        activity.cacheService.setState(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped service leaves it as
                            // it is.
                            if (playingCurrent && isCurrent)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    // Make sure the cache item has the proper play state.
                                    if (activity.audioService.isStreaming())
                                        activity.cacheService.setState(url, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.cacheService.setState(url, CacheItem.CacheState.PLAYING);

                                    changed = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setState(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else // Service is not active
                {
                    // No service: only the file checks run and play states are left as they are.
                    int count = activity.playlist.size();

                    for (int i = 0; !isCancelled() && (i < count); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null)
                        {
                            String url = item.uri;

                            if (activity.cacheService.contains(url))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(url);

                                if (!cacheItem.downloaded)
                                {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        boolean fileExists = cacheAllowed && (activity.cacheService != null) && (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0) && (new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists();

                                        if (fileExists)
                                            activity.cacheService.setDownloaded(url, true);
                                        else
                                            activity.cacheService.setState(url, CacheItem.CacheState.NONE);

                                        changed = true;
                                    }
                                }
                                else
                                {
                                    boolean fileExists = cacheAllowed && (activity.cacheService != null) && (cacheItem.fileName != null) &&
                                        (cacheItem.fileName.length() > 0) && (new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists();

                                    if (!fileExists)
                                    {
                                        activity.cacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService cacheService = activity.cacheService;
            }

            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Boolean changed)
        {
            // Only a finished, uncancelled pass that changed something redraws the list.
            if (!isCancelled())
            {
                if (changed)
                {
                    if (activity.recyclerView != null)
                    {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled()
        {

        }
    }

    /**
     * Makes trackIndex current and asks AudioService to play it, binding first if needed. The item
     * is read from the adapter, so an index the adapter cannot resolve, or a missing service,
     * leaves only the playlist index changed.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;

        if ((item != null) && (audioService != null))
        {
            // The service receives this playlist object with continue-playback off before the play
            // intent names the track.
            audioService.setPlaylist(playlist);
            audioService.playlistOffset = 0;
            audioService.setContinuePlayback(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev710560.app830307.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            
            // Dropping the cached title view makes refreshPlaybackUi rewrite the title from the
            // service's now-playing text.
            trackTitleView = null;

            // Binding with the play intent covers the case where onStart's bind has not completed
            // or was undone; once bound, the controls are refreshed at once.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else
                refreshPlaybackUi();
        }
    }

    @Override protected boolean isToolbarEnabled() { return true; }
    /**
     * Delegates to the shared static helper with this activity and "material".
     */
    @Override protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }
    @Override protected boolean isDetailActivity() { return false; }
    @Override protected boolean getHandleCustomWindowColor() { return false; }

    @Override protected String getActivityTypeForAnalytics() { return "Audio"; }

    @Override protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio364511_activity_title);
    }

    /**
     * Parent activity class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Inflates the music controls, wires the buttons to onClick, sets up the list, restores
     * track-info and menu state from the bundle, then either builds the playlist from resources or
     * asks the manager for it. Service binding and receivers are left to onStart, so playlist
     * broadcasts that arrive later are caught there.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio364511_activity_title);

        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);

        if (controlsStub != null)
        {
            // The stub is replaced by the music_controls layout; NO_ID lets the inflated view keep
            // its own id. A failed inflate hides the stub.
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);

            if (controlsStub.inflate() == null)
                controlsStub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);

        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);

        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // recyclerView is used without null checks elsewhere, so the layout must contain
        // R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean restoringTrackInfo;

        if (savedInstanceState != null)
        {
            // An open info dialog or a pending fetch counts as restoring track info, which changes
            // the load age passed below.
            restoringTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            showingTrackInfo = restoringTrackInfo;
            lastCheckedUrl = savedInstanceState.getString(LAST_BAD7_HTML_KEY);
            // The pending item is restored so the progress dialog, re-shown by the activity's
            // managed-dialog restore, can restart the fetch in onPrepareDialog.
            pendingItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);

            if (pendingItem != null)
                restoringTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_KEY);

            // Restores the last title, including an error message or an empty title left by a
            // stop.
            if (statusText != null)
                setTrackTitle(statusText);

            progressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            refreshNeeded = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }
        else
            restoringTrackInfo = false;

        Intent intent = getIntent();

        if (intent != null)
        {
            // -1 when the launching intent requested no track.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // While the manager is busy loading or expanding, no new request is made; the outcome
        // arrives by broadcast.
        if (!Audio364511_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Expandable playlists come from the manager's saved file; others are built
            // synchronously from the four resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio364511_track_types, R.array.Audio364511_track_files);

            if (playlistExpandable)
            {
                refreshNeeded = true;
                // Example: a fresh start passes FETCH_INTERVAL, 86,400,000 ms; a restart with the
                // info dialog open or a fetch pending passes 0.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? FETCH_INTERVAL : 0L);
            }
            else
            {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio364511/playlist_830307_710560_364511";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio364511_track_files,
                    R.array.Audio364511_track_titles, R.array.Audio364511_track_descriptions,
                    R.array.Audio364511_track_types);
                // Modes come from preferences, and this activity's class name is recorded as the
                // playlist's owner.
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        }
        else
        {
            // A fresh start recomputes expandability; a restart keeps the value restored from the
            // bundle.
            if (savedInstanceState == null)
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio364511_track_types,
                    R.array.Audio364511_track_files);

            // A running expansion shows the refresh progress, deferred through progressWhenReady
            // when the menu is not built yet.
            if (Audio364511_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
            displayRotation = display.getRotation();

        // -1 asks applyThemeColors to derive colours from the toolbar theme until a swatch
        // arrives.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running track-info fetch, allowing interruption, and drops the item and service
     * references.
     */
    @Override
    protected void onDestroy()
    {
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Keeps the share item as an always-shown action with its icon when showShareOption is set,
     * otherwise removes it. The refresh item is kept only while refreshNeeded, and a progress
     * request made before the menu existed is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareOption)
        {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        if (refreshNeeded)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressWhenReady)
                showRefreshAction();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Passes the inflater on to the base class's three-argument variant.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Handles toolbar actions; anything left unhandled goes to the base class, and false is
     * returned only if the base class also declines.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            // Handle item selection
            case R.id.refresh:
            {
                // The list scroll position and current track are saved before the expansion
                // rebuilds the playlist.
                savePlaybackPosition();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.goto_current_track:
            {
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.share:
            {
                String text = "";

                // Share text prefers what a prepared service reports as now playing, adding the
                // current item's URI when shareable; a now-playing text of no_track contributes
                // only the URI. Without a prepared service the playlist's current item is
                // described instead.
                if ((audioService != null) && audioService.isPrepared())
                {
                    String title = audioService.getNowPlayingText();

                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, title);

                    AudioItem current = audioService.getCurrentItem();

                    if ((current != null) && current.hasShareableUri())
                    {
                        if (text.length() > 0)
                            text += " ";

                        text += current.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                    text = describeItem(playlist.getCurrentItem());

                // Reached with empty text when nothing described a track; falls back to
                // listening_to with the app name.
                if (text.length() == 0)
                {
                    String name = AppStrings.appName(this, fallbackTitleId);
                    text = getString(R.string.listening_to, name);
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;
            }
            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;    // In case event needs to be passed to the MivorioActivity
                break;
            }
            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;    // In case event needs to be passed to the MivorioActivity
                break;
            }
            // Repeat choices apply only when a playlist exists; otherwise they fall through to the
            // base class.
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }

                break;
            }
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }

                break;
            }
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }

                break;
            }
        }

        if (!handled)
        {
            if (!super.onOptionsItemSelected(item))
                return false;
        }

        return true;
    }

    /**
     * Rebuilds the playlist through the manager: a playlist built from a new expander with path,
     * modes and owner is published as the manager's current one, then EXPAND is sent with the
     * resource arrays, the file to save to and a save-after flag. The refresh progress shows until
     * PLAYLIST_EXPANDED or an expansion ERROR hides it.
     */
    private void expandPlaylist()
    {
        Intent expandIntent = new Intent("com.mivorio.dev710560.app830307.Audio364511.PlaylistManager.action.EXPAND", null,
            this.getApplicationContext(), Audio364511_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio364511/playlist_830307_710560_364511";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio364511_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio364511_track_files);
        expandIntent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio364511_track_titles);
        expandIntent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio364511_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio364511_track_types);
        expandIntent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        expandIntent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        showRefreshAction();
    }

    /**
     * Menu entries are added with the action as group id and the playlist position as item id, so
     * each branch reads the track from getItemId. An item id of -1 goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled = true;
        int selectedItem = item.getItemId();

        if (selectedItem != -1)
        {
            int type = item.getGroupId();

            // default is listed first, but Java matches the numbered cases regardless of order;
            // unknown groups go to the base class.
            switch (type)
            {
                default:
                {
                    handled = super.onContextItemSelected(item);
                    break;
                }
                case 1:     // Ringtone
                {
                    if (allowRingtone)
                    {
                        // Sound actions need two permissions in turn: write settings first,
                        // through the system screen when missing, then external storage inside
                        // setSoundAfterPermission.
                        if (canWriteSettings())
                            setSoundAfterPermission(REQUEST_GET_SOUND_PERMISSION, selectedItem);
                        else
                            showWriteSettingsRationale(REQUEST_GET_SOUND_PERMISSION, selectedItem);
                    }

                    break;
                }
                case 2:     // Notification sound
                {
                    if (allowNotificationSound)
                    {
                        if (canWriteSettings())
                            setSoundAfterPermission(REQUEST_GET_NOTIFICATION_PERMISSION, selectedItem);
                        else
                            showWriteSettingsRationale(REQUEST_GET_NOTIFICATION_PERMISSION, selectedItem);
                    }

                    break;
                }
                case 3:     // Alarm sound
                {
                    if (allowAlarmSound)
                    {
                        if (canWriteSettings())
                            setSoundAfterPermission(REQUEST_GET_ALARM_PERMISSION, selectedItem);
                        else
                            showWriteSettingsRationale(REQUEST_GET_ALARM_PERMISSION, selectedItem);
                    }

                    break;
                }
                case 4:     // Share
                {
                    if (allowShare)
                    {
                        Intent shareIntent = null;

                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(selectedItem);

                            if (audioItem != null)
                            {
                                // An empty description falls back to the app name, as in the
                                // toolbar share.
                                String text = describeItem(audioItem);

                                if (text.length() == 0)
                                {
                                    String name = AppStrings.appName(this, fallbackTitleId);
                                    text = getString(R.string.listening_to, name);
                                }

                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                            }
                            else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                        else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                        if (shareIntent != null)
                            startActivity(shareIntent);
                    }

                    break;
                }
                case 6:     // Track info
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(selectedItem);

                        if (audioItem != null)
                        {
                            audioItem.type.isLiveStream();
                            // The fetch itself starts in onPrepareDialog when the progress dialog
                            // is shown.
                            pendingItem = audioItem;
                            showDialog(DIALOG_PROGRESS);
                        }
                    }

                    break;
                }
                case 11:    // Queue download, then play
                {
                    Intent downloadIntent;

                    if ((playlist != null))
                    {
                        AudioItem audioItem = playlist.getItem(selectedItem);

                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            // Each PendingIntent gets its own IdGenerator request code, because
                            // PendingIntents that differ only in extras would otherwise match and
                            // replace each other.
                            int intentId = IdGenerator.next();
                            Intent playIntent;
                            Intent loadIntent;
                            PendingIntent pendingPlayIntent, pendingPlaylistIntent;
                            Playlist playlist = this.playlist;
                            String title = audioItem.title;

                            // The play intent, fired after the download, carries the track index,
                            // player type, playlist id, manager prefix, optional title and a
                            // pending LOAD intent for PLAYLIST_FILENAME.
                            playIntent = new Intent("com.mivorio.dev710560.app830307.audio.action.PLAY", null, this,
                                AudioService.class);
                            playIntent.putExtra("com.mivorio.dev710560.app830307.extra.TRACK_INDEX", selectedItem);
                            playIntent.putExtra("com.mivorio.dev710560.app830307.extra.PLAYER_TYPE", 0);

                            if (playlist != null)
                                playIntent.putExtra("com.mivorio.dev710560.app830307.extra.PLAYLIST_ID", playlist.id);

                            playIntent.putExtra("com.mivorio.dev710560.app830307.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio364511_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty())
                                playIntent.putExtra("com.mivorio.dev710560.app830307.extra.TITLE", title);

                            loadIntent = Audio364511_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            pendingPlaylistIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                            playIntent.putExtra("com.mivorio.dev710560.app830307.extra.PLAYLIST_LOAD_INTENT",
                                pendingPlaylistIntent);

                            pendingPlayIntent = PendingIntent.getService(this, intentId, playIntent, 0);

                            if (pendingPlayIntent != null)
                            {
                                // With a bound cache service the download is requested directly;
                                // otherwise a DOWNLOAD intent with AUTOPLAY true carries the same
                                // pending play intent.
                                if (cacheService != null)
                                    cacheService.download(audioItem.uri, false, true, pendingPlayIntent);
                                else
                                {
                                    downloadIntent = new Intent("com.mivorio.dev710560.app830307.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev710560.app830307.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev710560.app830307.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev710560.app830307.extra.AUTOPLAY_INTENT",
                                        pendingPlayIntent);
                                    startService(downloadIntent);
                                }

                                analyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }

                    break;
                }
                case 12:    // Download
                {
                    Intent downloadIntent;

                    if ((playlist != null))
                    {
                        AudioItem audioItem = playlist.getItem(selectedItem);

                        // Plain download, again refused for live streams and items that are not
                        // downloadable.
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            if (cacheService != null)
                                cacheService.download(audioItem.uri);
                            else
                            {
                                downloadIntent = new Intent("com.mivorio.dev710560.app830307.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev710560.app830307.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev710560.app830307.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }

                    break;
                }
                case 13:    // Cancel download
                {
                    if ((playlist != null) && (cacheService != null))
                    {
                        AudioItem audioItem = playlist.getItem(selectedItem);

                        if (audioItem != null)
                            cacheService.cancelDownload(audioItem.uri);
                    }
                    break;
                }
                case 14:    // Play
                case 15:
                {
                    playTrack(selectedItem);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 16:    // Pause
                {
                    if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()))
                    {
                        // Pause and stop act only on the row that is current in the service's copy
                        // of this playlist; other rows do nothing.
                        if (playlist.isCurrentIndex(selectedItem))
                        {
                            audioService.playlistOffset = 0;
                            audioService.setContinuePlayback(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }

                    break;
                }
                case 17:    // Stop
                {
                    if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()))
                    {
                        if (playlist.isCurrentIndex(selectedItem))
                        {
                            audioService.playlistOffset = 0;
                            audioService.setContinuePlayback(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }

                    break;
                }
                case 18:    // Replay from the start
                {
                    boolean notify = false;

                    if ((audioService != null) && (playlist != null))
                    {
                        boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                        // The current track seeks to zero; any track also has its cached position
                        // reset to 0, and the list is redrawn if either happened.
                        if (playingPlaylist && playlist.isCurrentIndex(selectedItem))
                        {
                            audioService.playlistOffset = 0;
                            audioService.setContinuePlayback(false);
                            audioService.seekTo(0);

                            if (cacheService != null)
                                cacheService.setPosition(playlist.getUri(selectedItem), 0);

                            notify = true;
                        }
                        else if (cacheService != null)
                        {
                            cacheService.setPosition(playlist.getUri(selectedItem), 0);
                            notify = true;
                        }
                    }

                    if (notify)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }

                    break;
                }
                case 19:    // Delete cached file
                {
                    Intent runIntent;

                    if ((playlist != null))
                    {
                        AudioItem audioItem = playlist.getItem(selectedItem);

                        if (audioItem != null)
                        {
                            // Deletes the cached file through the bound service, or with a DELETE
                            // intent when it is not bound.
                            if (cacheService != null)
                                cacheService.delete(audioItem.uri);
                            else
                            {
                                runIntent = new Intent("com.mivorio.dev710560.app830307.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                                runIntent.putExtra("com.mivorio.dev710560.app830307.extra.FROM_URI", audioItem.uri);
                                startService(runIntent);
                            }
                        }
                    }
                    break;
                }
            }
        }
        else
            handled = super.onContextItemSelected(item);

        return handled;
    }

    /**
     * Transport and mode buttons. Play, pause and stop go to the service; previous and next go to
     * the service only while it holds this playlist, otherwise they move this list's current index
     * and redraw.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int id = v.getId();

            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // Play hands the activity playlist to the service and starts its current
                    // index, or 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playlistOffset = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev710560.app830307.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev710560.app830307.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.next)
            {
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, toasting the new state.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat)
            {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode)
                {
                    case OFF:
                    {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK:
                    {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    /**
     * A row tap plays that row; negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position < 0)
            return;

        playTrack(position);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Hands a track to SetRingtoneService to become the given RingtoneManager sound type. It
     * refuses with a toast when external storage is not mounted, when there is no playlist or no
     * item at the index, for live streams, and for ringtones on devices without telephony.
     */
    private void setSound(int trackIndex, int soundType)
    {
        // "mounted" is the value of Environment.MEDIA_MOUNTED; read-only, removed or unmounted
        // storage fails the test.
        boolean mediaMounted = "mounted".equals(Environment.getExternalStorageState());

        if (mediaMounted)
        {
            AudioItem item = null;

            if (playlist != null)
            {
                if (playlist.isValidIndex(trackIndex))
                    item = playlist.getItem(trackIndex);

                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                            Toast.LENGTH_LONG).show();
                    }
                    else if (!isCellularPhone() && (soundType == RingtoneManager.TYPE_RINGTONE))
                    {
                        // Ringtones can only be set on cellular phones
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev710560.app830307.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev710560.app830307.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev710560.app830307.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Localised name of a RingtoneManager type for messages; any other value throws
     * IllegalArgumentException, so callers pass only the three types used here.
     */
    private String getSoundTypeName(int soundType)
    {
        String ret;

        switch (soundType)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                ret = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION:
            {
                ret = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM:
            {
                ret = getString(R.string.alarm_sound);
                break;
            }
            default:
            {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        }

        return ret;
    }

    /**
     * Builds a row's context menu with the action as group id and the row position as item id,
     * which onContextItemSelected reads back. Track info needs a non-null item and the ringtone
     * entry also needs a telephony device; invalid positions add nothing.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position)
    {
        if ((playlist != null) && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (allowRingtone && isCellularPhone())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

            if (allowNotificationSound)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

            if (allowAlarmSound)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

            if (allowShare)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Request code 50 comes back from the write-settings screen; its result code is ignored and
     * the permission is re-checked directly. Granted resumes the pending sound request when both
     * fields are set, otherwise the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Result of the write settings screen opened by showWriteSettingsRationale()
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if ((pendingRequestType != -1) && (pendingRequestTrack != -1))
                    setSoundAfterPermission(pendingRequestType, pendingRequestTrack);
            }
            else
            {
                pendingRequestType = -1;
                pendingRequestTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Fills managed dialogs each time they are shown, including after a restart. The info dialog
     * takes its texts from the trackInfo fields; the progress dialog starts the fetch for
     * pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id ,dialog);

        if (id == DIALOG_TRACK_INFO)
        {
            if (showingTrackInfo && (trackInfoView != null))
            {
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (tv != null)
                {
                    // A missing or empty title shows track_has_no_title.
                    String title = ((trackInfoTitle == null) || (trackInfoTitle.length() == 0)) ? getString(R.string.track_has_no_title) : trackInfoTitle;
                    tv.setText(title);
                }

                View viewParam = trackInfoView.findViewById(R.id.artist_heading);
                View viewLine = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);

                // Each optional section shows heading, divider and text together only when its
                // text is non-empty, otherwise all three are GONE; artist, album, year, stream
                // statistics and description follow this rule.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                {
                    if (viewParam != null)
                        viewParam.setVisibility(View.VISIBLE);

                    if (viewLine != null)
                        viewLine.setVisibility(View.VISIBLE);

                    if (tv != null)
                    {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (viewParam != null)
                        viewParam.setVisibility(View.GONE);

                    if (viewLine != null)
                        viewLine.setVisibility(View.GONE);

                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                viewParam = trackInfoView.findViewById(R.id.album_heading);
                viewLine = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);

                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                {
                    if (viewParam != null)
                        viewParam.setVisibility(View.VISIBLE);

                    if (viewLine != null)
                        viewLine.setVisibility(View.VISIBLE);

                    if (tv != null)
                    {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (viewParam != null)
                        viewParam.setVisibility(View.GONE);

                    if (viewLine != null)
                        viewLine.setVisibility(View.GONE);

                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                viewParam = trackInfoView.findViewById(R.id.year_heading);
                viewLine = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);

                if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                {
                    if (viewParam != null)
                        viewParam.setVisibility(View.VISIBLE);

                    if (viewLine != null)
                        viewLine.setVisibility(View.VISIBLE);

                    if (tv != null)
                    {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (viewParam != null)
                        viewParam.setVisibility(View.GONE);

                    if (viewLine != null)
                        viewLine.setVisibility(View.GONE);

                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                viewParam = trackInfoView.findViewById(R.id.shoutcast_heading);
                viewLine = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                {
                    if (viewParam != null)
                        viewParam.setVisibility(View.VISIBLE);

                    if (viewLine != null)
                        viewLine.setVisibility(View.VISIBLE);

                    if (tv != null)
                    {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (viewParam != null)
                        viewParam.setVisibility(View.GONE);

                    if (viewLine != null)
                        viewLine.setVisibility(View.GONE);

                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                viewParam = trackInfoView.findViewById(R.id.description_heading);
                viewLine = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);

                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {
                    if (viewParam != null)
                        viewParam.setVisibility(View.VISIBLE);

                    if (viewLine != null)
                        viewLine.setVisibility(View.VISIBLE);

                    if (tv != null)
                    {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        // Scroll scrollView after description has been completely added
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // Posted so the scroll runs after the dialog has laid out the
                                    // description text; the saved offset is applied only when a
                                    // description is shown.
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (viewParam != null)
                        viewParam.setVisibility(View.GONE);

                    if (viewLine != null)
                        viewLine.setVisibility(View.GONE);

                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }
            }
        }
        else if (id == DIALOG_PROGRESS)
        {
            // The progress dialog carries no data itself; the item was put in pendingItem by the
            // track-info menu action or restored from the bundle.
            final AudioItem item = pendingItem;

            if (item != null)
            {
                // Live streams use stream metadata, unless this URL already produced none, in
                // which case the info dialog opens directly with empty metadata.
                if (item.type.isLiveStream())
                {
                    if (isUrlChanged(item.uri))
                    {
                        pendingItem = item;
                        TrackMetadata.MetadataRequestListener listener = new TrackMetadata.MetadataRequestListener()
                        {
                            @Override
                            public void onDone(final String url, final TrackMetadata metaData)
                            {
                                // showTrackInfo posts its own work to the main thread.
                                showTrackInfo(item, metaData);
                            }

                            @Override
                            public void onError(String url, String errorMsg)
                            {
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(DIALOG_PROGRESS);
                                            Toast.makeText(Audio364511.this, R.string.error_no_track_info, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        };

                        MetadataFetchTask metaTask = new MetadataFetchTask(listener);
                        pendingTask = metaTask;
                        metaTask.execute(item.uri);
                    }
                    else
                        showTrackInfo(item, TrackMetadata.empty());
                }
                else
                {
                    // Files use tag info: assets are read through an AssetFileDescriptor, other
                    // URIs by a remote task.
                    pendingItem = item;
                    TrackInfo.MetadataRequestListener listener = new TrackInfo.MetadataRequestListener()
                    {
                        @Override
                        public void onDone(String url, final TrackInfo metaData)
                        {
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(DIALOG_PROGRESS);
                                        // Clears the pending fetch before the result is shown.
                                        hideTrackInfoLoading();

                                        trackInfoTitle = metaData.title;
                                        trackInfoArtist = metaData.artist;
                                        trackInfoAlbum = metaData.album;
                                        trackInfoYear = metaData.year;
                                        // Stream statistics do not apply to files, so that section
                                        // is hidden.
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;

                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }

                        @Override
                        public void onError(String url, String errorMsg)
                        {
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(DIALOG_PROGRESS);
                                        Toast.makeText(Audio364511.this, R.string.error_no_track_info, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    };

                    if (item.isAsset())
                    {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        pendingTask = assetTask;

                        try
                        {
                            String filename = item.uri;
                            // With a folder "audio" and an url "a.mp3", the asset opened is
                            // "audio/a.mp3". No playlist or an empty folder leaves the url as it is.
                            String folder = playlist != null ? playlist.folder : null;

                            if ((folder != null) && !"".equals(folder))
                                filename = folder + "/" + filename;

                            // openFd throws IOException when the asset cannot be opened as a
                            // descriptor, which leads to the error path below.
                            AssetFileDescriptor afd = getAssets().openFd(filename);
                            assetTask.execute(afd);
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            // On failure the pending state is cleared and the progress dialog is
                            // removed with an error toast.
                            pendingTask = null;
                            pendingItem = null;

                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(DIALOG_PROGRESS);
                                        Toast.makeText(Audio364511.this, R.string.error_no_track_info, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        RemoteMetadataTask metaTask = new RemoteMetadataTask(listener);
                        pendingTask = metaTask;
                        metaTask.execute(item.uri);
                    }
                }
            }
            else if (handler != null)
            {
                // Nothing to fetch: the progress dialog is removed straight away.
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(DIALOG_PROGRESS);
                    }
                });
            }
        }
    }

    private void setTotalTimeText(String text)
    {
        if (timeTotalView == null)
            timeTotalView = (TextView) findViewById(R.id.time_total);

        if (timeTotalView != null)
            timeTotalView.setText(text);
    }

    /**
     * Before API 23 (M) there is no runtime check for writing settings, so true.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);

        return true;
    }

    /**
     * Checks the submenu items that match the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item != null)
        {
            SubMenu submenu = item.getSubMenu();

            if (submenu != null)
            {
                Playlist.ShuffleMode mode = getShuffleMode();

                MenuItem checkedItem = submenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);

        if (item != null)
        {
            SubMenu submenu = item.getSubMenu();

            if (submenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int modeId = R.id.repeat_mode_off;

                switch (repeatMode)
                {
                    case OFF:           modeId = R.id.repeat_mode_off;      break;
                    case ONE_TRACK:     modeId = R.id.repeat_mode_single;   break;
                    case ALL_TRACKS:    modeId = R.id.repeat_mode_all;      break;
                }

                MenuItem checkedItem = submenu.findItem(modeId);

                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Creates the two managed dialogs. The info dialog's view is kept in trackInfoView for
     * onPrepareDialog and onSaveInstanceState, and closing it by OK or cancel clears
     * showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        LayoutInflater inflater;

        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    }).create();

                break;
            }
            case DIALOG_PROGRESS:
            {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);

                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog cancels the fetch and removes the dialog,
                        // so the next request creates a new one and onPrepareDialog runs again.
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;

                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });

                dialog = progress;
                break;
            }
            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * Completes a sound request after the storage permission dialog, using the track stored in
     * pendingRequestTrack. The pending fields are cleared afterwards whether granted, denied or
     * for another request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
            case REQUEST_GET_SOUND_PERMISSION:
            {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setSound(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case REQUEST_GET_NOTIFICATION_PERMISSION:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setSound(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case REQUEST_GET_ALARM_PERMISSION:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setSound(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRequestType = -1;
        pendingRequestTrack = -1;
    }

    /**
     * When the screen comes back, an expandable playlist is refreshed by the manager's status:
     * EXPANDED re-expands, SAVED reloads with the one-day age, other statuses do nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.onActivityRestart();

            PlaylistStatus status = Audio364511_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(FETCH_INTERVAL);
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Stores the list scroll index and playlist state each time the screen leaves the
        // foreground.
        savePlaybackPosition();
        returningFromConfig = false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        returningFromConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override protected void onUserLeaveHint() { }

    /**
     * Saves track-info state and the menu and load flags for onCreate. The pending item is written
     * only when present, so a restore without it reads null. The scroll offset is read from the
     * live dialog only while it shows; otherwise no offset is written and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
            outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingItem);

        outState.putString(LAST_BAD7_HTML_KEY, lastCheckedUrl);
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);

        if (showingTrackInfo && (trackInfoView != null))
        {
            View view = trackInfoView.findViewById(R.id.scrollview);

            if (view != null)
            {
                trackInfoScrollY = view.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, refreshNeeded);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_KEY, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * -1 means no normal colour and leaves the controls' background alone; darkColor then drives
     * applyThemeColors, where -1 again means use the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int normalColor, int darkColor)
    {
        if (normalColor != -1)
        {
            toolbarColor = normalColor;
            LinearLayout musicControlsTarget = (LinearLayout) findViewById(R.id.music_controls);

            if (musicControlsTarget != null)
                musicControlsTarget.setBackgroundColor(toolbarColor);
        }

        applyThemeColors(darkColor);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * sync task, unbinds playback, unregisters the three receivers and drops cached views, so
     * onStart can set all of it up again.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio364511_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        // A bind still pending is undone as well, since bindService already registered the
        // connection.
        if (serviceBound || bindRequested)
        {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cleared so the setters look the views up again; a null trackTitleView also makes the
        // next refreshPlaybackUi rewrite the title.
        trackTitleView = null;
        seekBar = null;

        // Make sure the refresh icon is removed.
        hideRefreshAction();
    }

    /**
     * Reads the player type preference, binds to AudioService with the START action unless a bind
     * is pending or done, registers receivers for playback, ringtone and playlist broadcasts, then
     * refreshes the controls from the current service state.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound)
        {
            if (!bindRequested)
            {
                bindRequested = true;
                Intent intent = new Intent("com.mivorio.dev710560.app830307.audio.action.START", null, this,
                    AudioService.class);
                intent.putExtra("com.mivorio.dev710560.app830307.extra.PLAYER_TYPE", 0);
                // BIND_AUTO_CREATE creates the service while bound; the connection callback then
                // reconciles playlists.
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
        }

        if (audioReceiver == null)
        {
            final IntentFilter audioIntentFilter = new IntentFilter("com.mivorio.dev710560.app830307.broadcast.STATE_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev710560.app830307.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev710560.app830307.broadcast.POSITION_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev710560.app830307.broadcast.TRACK_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev710560.app830307.broadcast.ERROR");
            audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, audioIntentFilter);
        }

        if (ringtoneReceiver == null)
        {
            final IntentFilter ringtoneIntentFilter = new IntentFilter(
                "com.mivorio.dev710560.app830307.SetRingtoneService.RINGTONE_SET");
            ringtoneIntentFilter.addAction("com.mivorio.dev710560.app830307.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
        }

        if (playlistReceiver == null)
        {
            final IntentFilter playlistIntentFilter = new IntentFilter(
                "com.mivorio.dev710560.app830307.Audio364511.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistIntentFilter.addAction("com.mivorio.dev710560.app830307.Audio364511.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistIntentFilter.addAction("com.mivorio.dev710560.app830307.Audio364511.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistIntentFilter.addAction("com.mivorio.dev710560.app830307.Audio364511.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistIntentFilter.addAction("com.mivorio.dev710560.app830307.Audio364511.PlaylistManager.broadcast.ERROR");
            playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, playlistIntentFilter);
        }

        refreshPlaybackUi();
    }

    /**
     * Saves through the manager: the playlist is published as the manager's current one first,
     * since the SAVE intent carries only the file name.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.mivorio.dev710560.app830307.Audio364511.PlaylistManager.action.SAVE", null,
            this, Audio364511_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio364511_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Rebuilds the playback controls from the service. When the service holds this playlist, the
     * seek bar is enabled and, if prepared, sized to the duration and set to the position, the
     * ticker starts while playing, and user drags seek the service. Otherwise everything resets to
     * 0:00 and no_track with the seek bar disabled.
     */
    private void refreshPlaybackUi()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            if ((audioService != null) && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The title is rewritten only when the view was dropped, nothing was recorded,
                    // or it shows no_track, so messages set by the receiver stay.
                    if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());

                    String posText;
                    int pos = audioService.getCurrentPosition();

                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        posText = TimeFormatter.format(pos);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        posText = "0:00";
                    }

                    setCurrentTimeText(posText);

                    int duration = audioService.getDuration();
                    // A duration of -1 shows 0:00.
                    setTotalTimeText((duration != -1) ? TimeFormatter.format(duration) : "0:00");

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                    seekBar.setProgress(0);

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags seek, and only while the service still holds this list;
                        // setProgress calls from code arrive with fromUser false.
                        if (fromUser && (audioService != null))
                        {
                            if (isPlayingCurrentPlaylist())
                                audioService.seekTo(progress);

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) { }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) { }
                });

                updatePlayPauseVisibility(audioService.isPlaying());
            }
            else
            {
                // Disable seek bar when this playlist is not playing
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseVisibility(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Records the text in statusText before touching the view, so the bundle and later comparisons
     * see it even when the view is absent.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    private void setCurrentTimeText(String text)
    {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);

        if (timeCurrentView != null)
            timeCurrentView.setText(text);
    }

    /**
     * Does nothing until the time label has been looked up; otherwise it leaves the label visible
     * so a blink cannot end hidden.
     */
    private void stopBlink()
    {
        if ((blinkTimer != null) && (timeCurrentView != null))
        {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Saves the list scroll position, plus the playlist's playback state and current index, to
     * this activity's private preferences; refreshList reads listIndex back. Example: first fully
     * visible row 7 stores 7; no fully visible row stores 0.
     */
    private void savePlaybackPosition()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            // Use 0 when no item is completely visible.
            if (listIndex == -1)
                listIndex = 0;

            // Save the current display position
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null)
            {
                SharedPreferences.Editor ed = prefs.edit();

                if (ed != null)
                {
                    ed.putInt("listIndex", listIndex);

                    if (playlist != null)
                    {
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    ed.commit();
                }
            }
        }
    }

    /**
     * Points the list at the current playlist, creating the adapter on first use, scrolls to the
     * saved list index, then serves a pending autoplay once the service is bound.
     */
    private void refreshList()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                playlist, R.layout.audio_list_row_audio364511));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        if ((playlist != null) && (audioService != null))
        {
            if (autoPlayTrack >= 0)
            {
                // An autoplay request plays only when the service is stopped, or paused on a
                // different playlist. It is consumed even when nothing plays.
                boolean playlistChanged = !playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && playlistChanged))
                    playTrack(autoPlayTrack);

                autoPlayTrack = -1;
                autoPlayPending =  false;
            }
            else if (autoPlayPending)
            {
                boolean playlistChanged = !playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && playlistChanged))
                    playTrack(0);

                autoPlayPending =  false;
            }
        }
    }

    /**
     * Shows expansion progress by expanding the refresh item's action view; before the menu exists
     * it only sets progressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshAction()
    {
        boolean usePlaceholder = refreshMenuItem != null;

        if (usePlaceholder)
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);

        progressWhenReady = !usePlaceholder;
    }

    /**
     * Collapses the progress view if present and drops any deferred request.
     */
    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

        progressWhenReady = false;
    }

    /**
     * Reads the repeat mode from the shared preferences file under REPEAT_MODE, OFF by default;
     * example: stored "ONE_TRACK" gives ONE_TRACK. The playlist or service value is used only when
     * no preferences object is available.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode ret = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null)
            ret = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

        if (ret == null)
        {
            ret = Playlist.RepeatMode.OFF;

            if (playlist != null)
                ret = playlist.repeatMode;
            else if (audioService != null)
                ret = audioService.getRepeatMode();
        }

        return ret;
    }

    /**
     * Same for shuffle under PLAYLIST_MODE, SEQUENTIAL by default.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode ret = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null)
            ret = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

        if (ret == null)
        {
            ret = Playlist.ShuffleMode.SEQUENTIAL;

            if (playlist != null)
                ret = playlist.shuffleMode;
            else if (audioService != null)
                ret = audioService.getShuffleMode();
        }

        return ret;
    }

    /**
     * Named preferences file holding the modes, separate from the getPreferences file used for the
     * list position.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.mivorio.dev710560.app830307.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Counts the device as a phone when no TelephonyManager is available; otherwise a phone type
     * of NONE, as on devices without a radio, gives false.
     */
    private boolean isCellularPhone()
    {
        boolean ret = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (tm != null)
            ret = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

        return ret;
    }

    /**
     * True only when the service is bound, a playlist exists and the service holds the same list.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Yields "audio_event".
     */
    private static String analyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }
}
