/*
 * Drives an audio player screen: it shows a playlist in a RecyclerView, binds to AudioService to
 * play it, and keeps the seek bar, title, times, play/pause buttons and list rows in step with the
 * service's local broadcasts. The playlist is built straight from resource arrays, or, when
 * Playlist.isExpandable says so, it is loaded, expanded and saved by the
 * Audio364505_PlaylistManager service; results come back through PlaylistManagerReceiver and are
 * picked up with getSharedPlaylist. onStart binds the service and registers three receivers, and
 * onStop saves, unbinds and unregisters them, so the screen only tracks playback between those two
 * calls. The screen also shows a track-info dialog filled by background metadata tasks, and can
 * set a track as ringtone, notification or alarm sound after write-settings and storage permission
 * checks. Shuffle and repeat modes are kept in shared preferences so they survive restarts.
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
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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

public class Audio364505 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * One static helper shared by every instance of this screen; isParentReachable asks it whether
     * the parent screen can be reached under the "material" key.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheSyncTask cacheSyncTask;
    private LocalBroadcastManager broadcastManager;
    /**
     * Resource id handed to AppStrings.appName when a share message would otherwise be empty; it
     * stays -1 unless set elsewhere.
     */
    int fallbackTitleRes = -1;
    /**
     * Ringtone type code waiting on a permission step: 1 ringtone, 2 notification sound, 3 alarm
     * sound, and -1 when nothing is pending. It and the track index below must survive the trip to
     * the system write-settings page and the runtime permission prompt, and every exit path resets
     * both to -1.
     */
    private int pendingPermissionType = -1;
    /**
     * Playlist index of the track waiting to become a ringtone, paired with pendingPermissionType;
     * -1 means none.
     */
    private int pendingPermissionTrack = -1;

    /**
     * Reloaded from PodcastPreferences on every onStart, so a changed preference takes effect the
     * next time the screen becomes visible.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, with -1 meaning none. It is
     * used once, either in refreshPlaylistView or when the service connects, and both paths set it
     * back to -1 so the track is not restarted on later refreshes.
     */
    private int autoPlayTrack = -1;

    /**
     * The list this screen shows and controls. It is replaced when the playlist manager reports a
     * loaded or expanded list, and when the connected service already holds the same playlist.
     */
    private Playlist playlist;
    /**
     * Set from the binder in playerConnection.onServiceConnected and cleared in onDestroy; it is
     * null until the first bind completes, so every control checks it before sending a command.
     */
    private AudioService audioService;
    /**
     * Set by cacheConnection when the cache service binds. Context-menu download and delete
     * actions fall back to starting AudioCacheService with an intent while it is null.
     */
    private AudioCacheService audioCacheService;
    private AudioLoader cacheSession;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records that refresh progress was asked for before the refresh menu item existed;
     * onCreateOptionsMenu shows the progress once the item is there. It is saved and restored
     * across recreation.
     */
    private boolean progressActive;

    private ImageButton playButton;
    private ImageButton pauseButton;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private String statusText;
    private Toast toast = null;

    /**
     * Colors for enabled controls and idle indicators; applyToolbarColors replaces both, and the
     * repeat and shuffle indicators choose between them.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    private int toolbarColor;

    /**
     * True when the resource track list needs expanding by the playlist manager. In that case the
     * playlist comes from the manager's broadcasts, and onStop asks the manager to save it.
     */
    private boolean playlistExpandable;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Keeps the refresh item in the options menu; onCreateOptionsMenu removes it when false.
     */
    private boolean needRefreshAction;
    /**
     * These three flags gate both the context-menu entries and their handlers; all start false, so
     * the ringtone, notification and alarm entries are not offered unless they are set elsewhere.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;

    /**
     * When true, the first track is started once both the playlist and the service are ready;
     * onCreate sets it false and both consumers clear it after acting.
     */
    private boolean autoStartPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause, that is, while the
     * activity is being torn down for a configuration change.
     */
    private boolean retainingInstance;
    /**
     * serviceBound is set only once the connection arrives, while serviceBindRequested is set as
     * soon as bindService is called. onStart checks both so it does not bind twice while a
     * connection is still pending, and onStop unbinds if either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private boolean cacheBound;

    /**
     * Toggled on each blink tick so the current-time text alternates between visible and
     * invisible; the blink starts when playback of this playlist is paused.
     */
    private boolean blinkOn = false;
    /**
     * The runnable the BlinkController invokes on each blink tick. It does nothing while
     * currentTimeView has not been looked up yet.
     */
    private BlinkController blinkHelper = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * State of the track-info dialog (id 2). The text fields and the scroll offset are written to
     * the saved instance state so the dialog can be rebuilt with the same content after
     * recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * Item whose info is being fetched while the progress dialog (id 3) is showing; it is saved as
     * a parcelable so the fetch can be restarted after recreation.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The metadata task in flight. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared as soon as a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Holds the html string returned by a failed live-stream metadata fetch; isNewErrorHtml
     * compares a stream's uri against it to decide whether to fetch again. Volatile so that a
     * write made from another thread is seen on the UI thread.
     */
    volatile String lastBadHtml;

    /**
     * Created during construction on the main thread, so everything posted through it runs on the
     * UI thread even when a background task's callback posts it.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Display rotation recorded in onCreate, -1 until then or when no display is available.
     */
    private int displayRotation = -1;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio364505_activity_title);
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
        // Parent screen class names come from a resource array rather than being fixed in code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper, passing this activity and the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the one showWriteSettingsDialog uses to open the system write-settings
     * page.
     */
    @Override
    protected void onActivityResult(int reqCode, int resCode, Intent data) {
        if (reqCode == 50) {
            // If the user granted write-settings access on that page, the flow resumes at the
            // storage permission step with the saved type and track. If access is still missing,
            // the pending request is dropped. The super call runs in every case.
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    requestRingtonePermission(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(reqCode, resCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes taps on the music-control buttons by view id; a null view is ignored.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int viewId = view.getId();
        if (viewId == R.id.play) {
            // Play hands the screen's playlist to the service, resets its offset, and starts it
            // with the play action. The intent carries the playlist's current index, or 0 when
            // there is no playlist, and player type 0.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playlistOffset = 0;

                Intent playerIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                playerIntent.putExtra("com.mivorio.dev710560.app830307.extra.TRACK_INDEX", trackIndex);
                playerIntent.putExtra("com.mivorio.dev710560.app830307.extra.PLAYER_TYPE", 0);
                startService(playerIntent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }

        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }

        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }

        } else if (viewId == R.id.prev) {
            // When the service is playing this same playlist, previous and next are sent to the
            // service. Otherwise only the local cursor moves, and the list is redrawn so the
            // highlighted row follows it.
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

        } else if (viewId == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    // A manual advance is tagged MANUAL so the playlist can tell it apart from an
                    // automatic advance at the end of a track.
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

        } else if (viewId == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE. Any mode other than SEQUENTIAL counts as on,
            // so the next tap turns it off, and the toast text confirms the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

        } else if (viewId == R.id.indicator_repeat) {
            // Cycles the repeat mode: OFF goes to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and
            // ALL_TRACKS back to OFF; each step shows a toast.
            Playlist.RepeatMode repeatMode = getRepeatMode();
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

                default:
                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio364505_activity_title);

        // Inflates the music controls into the stub. NO_ID as the inflated id lets the inflated
        // root keep the id from its own layout instead of taking the stub's.
        ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View musicControls = musicControlsStub.inflate();
            if (musicControls == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields because updatePlayPauseButtons toggles
        // their visibility often. The other buttons only need their click listener.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The playlist rows get their adapter later, in refreshPlaylistView; fixed size tells
        // RecyclerView that adapter changes do not resize the list itself.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Set when the track info dialog was open or still loading before the restart
        boolean trackInfoPending = false;
        // Restores the track-info state written in onSaveInstanceState; the keys must match the
        // ones written there. A saved in-flight item also counts as pending, so the load below is
        // not delayed.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The restored status text is put back in the title view right away, before the
            // service reconnects and may replace it.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Refresh-progress and menu flags are restored so that onCreateOptionsMenu rebuilds
            // the same menu state.
            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // A launch may name a track to start playing; the extra's default of -1 means none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoStartPending = false;
        // When the playlist manager is idle, this creation decides how the playlist is obtained.
        // When it is still loading or expanding, the manager's coming broadcast will deliver the
        // playlist instead.
        if (!Audio364505_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio364505_track_types, R.array.Audio364505_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // An expandable list is loaded from the saved JSON file. The maximum age passed is
                // 0 when track info was open or pending, and DateUtils.DAY_IN_MILLIS (86,400,000
                // ms) otherwise.
                if (showingTrackInfo || trackInfoPending) {
                    loadPlaylistIfStale(0);
                } else {
                    loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
                }

            } else {
                // A non-expandable list is built synchronously from the resource arrays, using the
                // persisted shuffle and repeat modes, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio364505/playlist_830307_710560_364505";
                Playlist.PlaylistExpander trackExpander = expander.fromResources(this, R.array.Audio364505_track_files, R.array.Audio364505_track_titles, R.array.Audio364505_track_descriptions, R.array.Audio364505_track_types);
                trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.ownerClassName = getClass().getName();
                playlist = trackExpander.build();

                refreshPlaylistView();
            }

        } else {
            // On a first creation while the manager is busy, the flags are computed fresh. After
            // recreation they were already restored from the bundle above.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio364505_track_types, R.array.Audio364505_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion in progress keeps its progress indicator; if the menu does not exist
            // yet, showRefreshProgress sets progressActive so the indicator appears once it does.
            if (Audio364505_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);

        WindowManager winman = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = winman.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // 0xffffffff is the value applyToolbarColors treats as "no color given", so this applies
        // the toolbar theme's text color until onToolbarSwatchReady supplies another.
        applyToolbarColors(0xffffffff);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // Dialog 2 shows track info. The inflated view is kept in trackInfoView so
            // onPrepareDialog can fill it each time the dialog is shown.
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                return builder
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Closing the dialog by OK or by cancel clears showingTrackInfo,
                                // so a later recreation does not reopen it.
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
            }

            case 3: {
                // Dialog 3 is the indeterminate "getting track info" spinner; onPrepareDialog
                // starts the fetch that ends it.
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the spinner cancels the running fetch and forgets its item.
                        // removeDialog discards the managed dialog so the next showDialog(3)
                        // builds a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }

            default:
                break;
        }

        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is visible the share item is pinned to the action bar with its icon;
        // otherwise it is removed from the menu entirely.
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when the playlist can be refreshed. Its reference is
        // stored so showRefreshProgress can expand its action view, and a progress request made
        // before the menu existed is honored here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressActive) {
                showRefreshProgress();
            }

        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        // Loads the content ad again into the same layout once the delayed-load signal arrives.
        super.onDelayedAdLoad();

        final LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
    }

    @Override
    protected void onDestroy() {
        // A running metadata fetch is cancelled so its result does not post dialogs to a destroyed
        // activity. Unbinding is not done here, because onStop already did it.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            // Refresh stores the list position first, then asks the manager to rebuild the
            // playlist from resources, showing progress until it reports back.
            case R.id.refresh: {
                savePlaylistState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            case R.id.share: {
                String shareMessage = "";
                // When the service has a prepared track, the message is built from its now-playing
                // text and the item's shareable uri. Example: text "Song" and uri "u" give the
                // listening_to string for "Song" followed by " u". The no_track placeholder is
                // never shared.
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                        shareMessage = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (shareMessage.length() > 0) {
                            shareMessage += " ";
                        }
                        shareMessage += audioItem.uri;
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item2 = playlist.getCurrentItem();
                    shareMessage = buildTrackDescription(item2);
                }
                // An empty message falls back to the listening_to string filled with the app name,
                // so the share sheet never gets empty text.
                if (shareMessage.length() == 0) {
                    shareMessage = getString(R.string.listening_to, AppStrings.appName(this, fallbackTitleRes));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(intent);
                handled = true;
                break;
            }

            // The shuffle submenu items leave handled false, so after the mode is changed the item
            // is also passed on to the superclass; no toast is shown because the message is null.
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            // Repeat submenu items act only when a playlist exists; otherwise they fall through to
            // the superclass.
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }

            default:
                break;
        }

        if (!handled) {
            return super.onOptionsItemSelected(item) || false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 is managed and reused, so every optional section is set to visible or gone on
        // each show. Without hiding a section, an earlier track's artist, album or year would stay
        // on screen.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    // An empty or missing title shows the track_has_no_title text instead.
                    title.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistHeadingLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // The artist text is shown with its heading and divider line only when it is
                // non-empty; the album, year, stream status and description sections below follow
                // the same rule.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistHeadingLine != null) {
                        artistHeadingLine.setVisibility(View.VISIBLE);
                    }
                    if (artist != null) {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistHeadingLine != null) {
                        artistHeadingLine.setVisibility(View.GONE);
                    }
                    if (artist != null) {
                        artist.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumHeadingLine = trackInfoView.findViewById(R.id.album_line);
                TextView album = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumHeadingLine != null) {
                        albumHeadingLine.setVisibility(View.VISIBLE);
                    }
                    if (album != null) {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumHeadingLine != null) {
                        albumHeadingLine.setVisibility(View.GONE);
                    }
                    if (album != null) {
                        album.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearHeadingLine = trackInfoView.findViewById(R.id.year_line);
                TextView year = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearHeadingLine != null) {
                        yearHeadingLine.setVisibility(View.VISIBLE);
                    }
                    if (year != null) {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearHeadingLine != null) {
                        yearHeadingLine.setVisibility(View.GONE);
                    }
                    if (year != null) {
                        year.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastHeadingLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastHeadingLine != null) {
                        shoutcastHeadingLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setText(trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastHeadingLine != null) {
                        shoutcastHeadingLine.setVisibility(View.GONE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionHeadingLine = trackInfoView.findViewById(R.id.description_line);
                TextView description = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionHeadingLine != null) {
                        descriptionHeadingLine.setVisibility(View.VISIBLE);
                    }
                    if (description != null) {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);
                        // The scroll offset is restored in a posted runnable, so it runs after the
                        // new text has been laid out; before layout the content has no height and
                        // scrollTo would have no effect. It only happens when a description is
                        // shown.
                        final ScrollView trackScrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (trackScrollView != null) {
                            trackScrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    trackScrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionHeadingLine != null) {
                        descriptionHeadingLine.setVisibility(View.GONE);
                    }
                    if (description != null) {
                        description.setVisibility(View.GONE);
                    }
                }
            }

        } else if (id == 3) {
            // Dialog 3 starts fetching info for pendingTrackInfoItem. Every path ends in
            // showTrackInfo or removeDialog(3), so the spinner does not stay up.
            final AudioItem audioItem = pendingTrackInfoItem;
            if (audioItem != null) {
                // For a live stream, metadata is fetched over the network only when isNewErrorHtml
                // accepts the uri. Otherwise the dialog opens at once with empty metadata.
                if (audioItem.type.isLiveStream()) {
                    if (isNewErrorHtml(audioItem.uri)) {
                        pendingTrackInfoItem = audioItem;
                        MetadataFetchTask metadataTask = new MetadataFetchTask(new MetadataFetchListener() {
                            @Override
                            public void onFetchMetadataComplete(TrackMetadata trackInfo, String html) {
                                // A null or empty result stores the returned html in lastBadHtml;
                                // the next stream is fetched again only if its uri differs from
                                // that stored value.
                                if (trackInfo == null || trackInfo == TrackMetadata.empty()) {
                                    lastBadHtml = html;
                                }
                                showTrackInfo(audioItem, trackInfo);
                            }
                        });

                        trackInfoTask = metadataTask;
                        metadataTask.execute(audioItem.uri);

                    } else {
                        showTrackInfo(audioItem, TrackMetadata.empty());
                    }

                } else {
                    // For a track, an asset is read through its file descriptor and anything else
                    // goes through RemoteMetadataTask; both report to the same listener, and a
                    // failure just removes the spinner.
                    pendingTrackInfoItem = audioItem;
                    final OnTrackInfoReadyListener listener = new OnTrackInfoReadyListener() {
                        @Override
                        public void onTrackInfoReady(AudioItem item, TrackMetadata metadata) {
                            showTrackInfo(item, metadata);
                        }

                        @Override
                        public void onTrackInfoFailed(AudioItem item) {
                            removeDialog(3);
                        }
                    };

                    if (audioItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        assetTask.item = audioItem;

                        try {
                            String audioFile = audioItem.uri;

                            // An asset path is prefixed with the playlist's folder when it has
                            // one. Example: folder "audio" and uri "a.mp3" give "audio/a.mp3".
                            String audioFolder = playlist != null ? playlist.folder : null;
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                audioFile = audioFolder + "/" + audioFile;
                            }

                            AssetFileDescriptor afd = getAssets().openFd(audioFile);
                            assetTask.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(audioItem, null);
                                    }
                                });
                            }
                        }

                    } else {
                        RemoteMetadataTask remoteTask = new RemoteMetadataTask(listener);
                        trackInfoTask = remoteTask;
                        remoteTask.item = audioItem;
                        remoteTask.execute(audioItem.uri);
                    }
                }

            } else {
                // With no item to describe, the spinner is removed in a posted runnable, after
                // this preparation call has returned.
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the shuffle submenu item that matches the persisted mode: SEQUENTIAL checks
        // "off", and any other mode checks "on".
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleModeSubmenu = shuffleModeItem.getSubMenu();
            if (shuffleModeSubmenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int checkedItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem checkedItem = shuffleModeSubmenu.findItem(checkedItemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatModeSubmenu = repeatModeItem.getSubMenu();
            if (repeatModeSubmenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedItemId;
                // default is grouped with OFF, so a repeat mode not listed here checks the "off"
                // item.
                switch (repeatMode) {
                    default:
                    case OFF: {
                        checkedItemId = R.id.repeat_mode_off;
                        break;
                    }

                    case ONE_TRACK: {
                        checkedItemId = R.id.repeat_mode_single;
                        break;
                    }

                    case ALL_TRACKS: {
                        checkedItemId = R.id.repeat_mode_all;
                        break;
                    }
                }
                MenuItem checkedItem = repeatModeSubmenu.findItem(checkedItemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request codes 1, 2 and 3 are the ringtone type codes, because
        // requestRingtonePermission passes the type as the request code. Each maps to its
        // RingtoneManager type, and the ringtone is set only when the first permission was
        // granted.
        switch (requestCode) {
            case 1 : {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromPlaylist(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2 : {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromPlaylist(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3 : {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromPlaylist(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default : {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // The pending request is cleared whatever the outcome, including requests handed to the
        // superclass.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only an expandable playlist is revisited on restart. EXPANDED status asks for a fresh
        // expansion, and SAVED reloads the file if it is older than a day.
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus playlistStatus = Audio364505_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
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
        // Marks that the activity is being kept across a configuration change; onPause clears the
        // mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Every key written here is read back in onCreate under the same name.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // the last stored offset is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScrollView != null) {
                trackInfoScrollY = trackInfoScrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressActive);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type is read again on every start, so a preference change made elsewhere is
        // picked up.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds with auto-create so the service exists even if nothing started it.
        // serviceBindRequested blocks a second bind while the connection is still pending.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent configureIntent = new Intent("com.mivorio.dev710560.app830307.audio.action.START", null, this, AudioService.class);
            configureIntent.putExtra("com.mivorio.dev710560.app830307.extra.PLAYER_TYPE", 0);
            bindService(configureIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null. onStop unregisters
        // and nulls all three, so registrations always come in pairs with onStop.
        if (audioServiceReceiver == null) {
            IntentFilter serviceFilter = new IntentFilter("com.mivorio.dev710560.app830307.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.mivorio.dev710560.app830307.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.mivorio.dev710560.app830307.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.mivorio.dev710560.app830307.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.mivorio.dev710560.app830307.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, serviceFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev710560.app830307.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev710560.app830307.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev710560.app830307.Audio364505.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev710560.app830307.Audio364505.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev710560.app830307.Audio364505.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev710560.app830307.Audio364505.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev710560.app830307.Audio364505.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Brings the controls up to date with whatever is already known. Before the connection
        // arrives this shows the no-track state, and onServiceConnected refreshes the controls
        // again.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Asks the manager to save an expandable playlist unless it is already saving or expanding
        // one.
        if (playlistExpandable && !Audio364505_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds if a bind completed or is still pending; unbinding also cancels a pending bind,
        // so no connection arrives after onStop.
        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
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

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping the cached seek bar also ends the one-second progress loop, since
        // progressRunnable returns when seekBar is null; both views are looked up again on the
        // next refresh.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // A white swatch means no color was extracted, so the music controls keep their
        // background; the text color is applied either way.
        if (swatchColor != 0xffffffff) {
            toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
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

    @Override
    public final void onItemClick(int pos) {
        // Negative positions, such as a row that is no longer bound, are ignored.
        if (pos < 0) {
            return;
        }

        playTrack(pos);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateContextMenu(ContextMenu contextMenu, int pos) {
        // Each entry's group id names the action (6 info, 1 ringtone, 2 notification sound, 3
        // alarm sound, 4 share), and its item id is the row position; onContextItemSelected reads
        // both back.
        if (playlist == null || !playlist.isValidIndex(pos)) {
            return;
        }

        AudioItem item = playlist.getItem(pos);
        if (item != null) {
            contextMenu.setHeaderTitle(item.title);
            contextMenu.add(6, pos, 0, R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs a phone radio; a ringtone makes no sense on a device
        // without one.
        if (ringtoneEnabled && hasPhoneService()) {
            contextMenu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            contextMenu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            contextMenu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            contextMenu.add(4, pos, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        Intent intent;

        // The item id is the playlist position stored by onCreateContextMenu, and -1 is passed on
        // to the superclass. Every recognised group ends in return true, even when its action was
        // disabled or did nothing.
        int position = menuItem.getItemId();
        if (position != -1) {
            int groupId = menuItem.getGroupId();
            if (groupId != 6) {
                switch (groupId) {

                    case 1: {
                        if (!ringtoneEnabled) {
                            break;
                        }
                        // Writing system sound settings needs the write-settings grant first.
                        // Without it the user is sent to the settings page, and the flow resumes
                        // in onActivityResult.
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, position);
                        } else {
                            showWriteSettingsDialog(1, position);
                        }
                        return true;
                    }

                    case 2: {
                        if (!notificationEnabled) {
                            break;
                        }
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, position);
                        } else {
                            showWriteSettingsDialog(2, position);
                        }
                        return true;
                    }

                    case 3: {
                        if (!alarmEnabled) {
                            break;
                        }
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, position);
                        } else {
                            showWriteSettingsDialog(3, position);
                        }
                        return true;
                    }

                    case 4: {
                        if (!shareEnabled) {
                            break;
                        }
                        // Sharing a row uses buildTrackDescription, falling back to the app-name
                        // message when the item gives nothing to share.
                        intent = null;
                        if (playlist != null) {
                            AudioItem shareItem = playlist.getItem(position);
                            if (shareItem != null) {
                                String shareMessage = buildTrackDescription(shareItem);
                                if (shareMessage.length() == 0) {
                                    shareMessage = getString(R.string.listening_to, AppStrings.appName(this, fallbackTitleRes));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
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
                        break;
                    }

                    case 11: {
                        if (playlist != null) {
                            AudioItem podcastItem = playlist.getItem(position);
                            // Download-and-play applies only to downloadable items that are not
                            // live streams.
                            if (podcastItem != null && podcastItem.isDownloadable() && !podcastItem.type.isLiveStream()) {
                                // Each PendingIntent gets its own request code from IdGenerator;
                                // PendingIntents with equal intents and the same request code
                                // would be shared, and one download's play request could replace
                                // another's.
                                int requestCode = IdGenerator.next();
                                Playlist currentPlaylist = playlist;
                                String title = podcastItem.title;
                                Intent playIntent = new Intent("com.mivorio.dev710560.app830307.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.mivorio.dev710560.app830307.extra.TRACK_INDEX", position);
                                playIntent.putExtra("com.mivorio.dev710560.app830307.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra("com.mivorio.dev710560.app830307.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
                                // The play intent carries everything the service needs to rebuild
                                // the playlist on its own: index, playlist id, manager prefix,
                                // title, and a PendingIntent that loads the saved playlist file.
                                playIntent.putExtra("com.mivorio.dev710560.app830307.extra.PLAYLIST_MANAGER_PREFIX", Audio364505_PlaylistManager.getIntentPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.mivorio.dev710560.app830307.extra.TITLE", title);
                                }
                                Intent playlistManagerIntent = Audio364505_PlaylistManager.createLoadIntent(this, "Audio364505_playlist.json");
                                playIntent.putExtra("com.mivorio.dev710560.app830307.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), playlistManagerIntent, 0));
                                PendingIntent podcastLoadIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                                if (podcastLoadIntent != null) {
                                    // The download goes to the bound cache service if there is
                                    // one; otherwise AudioCacheService is started with a DOWNLOAD
                                    // intent carrying the same uri and the autoplay request.
                                    if (audioCacheService != null) {
                                        audioCacheService.download(podcastItem.uri, false, true, podcastLoadIntent);

                                    } else {
                                        Intent downloadIntent = new Intent("com.mivorio.dev710560.app830307.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.mivorio.dev710560.app830307.extra.FROM_URI", podcastItem.uri);
                                        downloadIntent.putExtra("com.mivorio.dev710560.app830307.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.mivorio.dev710560.app830307.extra.AUTOPLAY_INTENT", podcastLoadIntent);
                                        startService(downloadIntent);
                                    }
                                    getAnalyticsEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                                return true;
                            }
                        }
                        break;
                    }

                    case 12: {
                        if (playlist != null) {
                            AudioItem podcastItem = playlist.getItem(position);
                            if (podcastItem != null && podcastItem.isDownloadable() && !podcastItem.type.isLiveStream()) {
                                // Plain download with autoplay off, through the bound service or a
                                // DOWNLOAD intent.
                                if (audioCacheService != null) {
                                    audioCacheService.download(podcastItem.uri);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev710560.app830307.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev710560.app830307.extra.FROM_URI", podcastItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev710560.app830307.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                                return true;
                            }
                        }
                        break;
                    }

                    case 13: {
                        // Cancelling a download needs the bound cache service; there is no intent
                        // fallback.
                        if (playlist != null && audioCacheService != null) {
                            AudioItem podcastItem = playlist.getItem(position);
                            if (podcastItem != null) {
                                audioCacheService.cancelDownload(podcastItem.uri);
                                return true;
                            }
                        }
                        break;
                    }

                    case 14:
                    case 15: {
                        playTrack(position);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }

                    case 16: {
                        // Pause acts only on the row the service is currently playing from this
                        // same playlist, and it turns off continued playback first.
                        if (audioService != null && playlist != null) {
                            boolean isPlaying = false;
                            if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                                if (playlist.isCurrentIndex(position)) {
                                    isPlaying = true;
                                }
                            }
                            if (isPlaying) {
                                audioService.playlistOffset = 0;
                                audioService.setContinuePlayback(false);
                                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(pauseIntent);
                                return true;
                            }
                        }
                        break;
                    }

                    case 17: {
                        // Stop follows the same rule as pause: only the row the service is
                        // currently playing from this playlist.
                        if (audioService != null && playlist != null) {
                            boolean isPlaying = false;
                            if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                                if (playlist.isCurrentIndex(position)) {
                                    isPlaying = true;
                                }
                            }
                            if (isPlaying) {
                                audioService.playlistOffset = 0;
                                audioService.setContinuePlayback(false);
                                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(stopIntent);
                                return true;
                            }
                        }
                        break;
                    }

                    case 18: {
                        // Rewinding the playing row seeks the service to 0 and also resets the
                        // stored cache position. For any other row only the stored position is
                        // reset, which needs the cache service; the list is then redrawn.
                        if (audioService != null && playlist != null) {
                            boolean isPlaying = false;
                            if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                                if (playlist.isCurrentIndex(position)) {
                                    isPlaying = true;
                                }
                            }
                            if (isPlaying) {
                                audioService.playlistOffset = 0;
                                audioService.setContinuePlayback(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setPosition(playlist.getUri(position), 0);
                                }
                            } else if (audioCacheService != null) {
                                audioCacheService.setPosition(playlist.getUri(position), 0);
                            } else {
                                break;
                            }
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                        break;
                    }

                    case 19: {
                        if (playlist != null) {
                            AudioItem podcastItem = playlist.getItem(position);
                            if (podcastItem != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.delete(podcastItem.uri);
                                } else {
                                    // Without a bound cache service, deletion is requested with a
                                    // DELETE intent carrying the item's uri.
                                    Intent deleteIntent = new Intent("com.mivorio.dev710560.app830307.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    deleteIntent.putExtra("com.mivorio.dev710560.app830307.extra.FROM_URI", podcastItem.uri);
                                    startService(deleteIntent);
                                }
                                return true;
                            }
                        }
                        break;
                    }

                    default:
                        return super.onContextItemSelected(menuItem);
                }

            } else {
                // Group 6 stores the item and shows the spinner dialog; its preparation starts the
                // metadata fetch.
                if (playlist != null) {
                    AudioItem podcastItem = playlist.getItem(position);
                    if (podcastItem != null) {
                        pendingTrackInfoItem = podcastItem;
                        showDialog(3);
                    }
                }
            }
            return true;
        }

        return super.onContextItemSelected(menuItem);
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
        // The fetch state is cleared at once, so a later cancel or onDestroy does not try to
        // cancel a finished task.
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (uiHandler != null) {
            // Work that touches dialogs and fields is posted to the UI thread, because this is
            // called from task callbacks as well as from the UI thread.
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String metadataDescription;

                    // With real metadata the title gets the current song under the stream name.
                    // Example: "Radio" and song "Tune" give "Radio", two line breaks, then "Tune".
                    // The status, listener counts and bitrate make up the stream section.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String lineSeparator = System.getProperty("line.separator");

                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        metadataDescription = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator + getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator + getString(R.string.metadata_bitrate, metadata.bitrate);

                    } else {
                        trackInfoTitle = item.title;
                        metadataDescription = "";
                    }
                    // Artist, album and year are blanked so onPrepareDialog hides those sections.
                    // The scroll offset is reset so a new dialog starts at the top.
                    trackInfoShoutcast = metadataDescription;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewErrorHtml(item.uri);
                }
            });
        }
    }

    private boolean isNewErrorHtml(String url) {
        // True only for a non-null url that differs from lastBadHtml; while lastBadHtml is null,
        // every non-null url counts as new.
        return url != null && !url.equals(lastBadHtml);
    }

    private boolean cacheFileExists(String fileName) {
        // The path is resolved by the cache service; the check returns false when the service is
        // unbound or the name is null or empty.
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    private static String getAnalyticsEventName() {
        // Evaluates to "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private void playTrack(int which) {
        // The local cursor moves first, so the row highlight follows even when the service is not
        // ready.
        if (playlist != null) {
            playlist.setCurrentIndex(which);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // Playback starts only when the adapter has an item at that index and the service is
        // bound; otherwise only the cursor moved.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(which) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playlistOffset = 0;
            audioService.setContinuePlayback(false);

            Intent playerIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playerIntent.putExtra("com.mivorio.dev710560.app830307.extra.TRACK_INDEX", which);
            startService(playerIntent);

            // The title view is dropped so the next setTrackTitle looks it up again.
            trackTitleView = null;

            // If the service connection was lost, the play intent is also used to bind again;
            // onServiceConnected then refreshes the controls.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once and afterwards only given the new playlist, so the
        // RecyclerView keeps its adapter.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio364505);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restores the first visible row that savePlaylistState wrote to this activity's private
        // preferences.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            // A requested track wins over the auto-start flag. Either one plays only when the
            // service is stopped, or paused on a different playlist, since && binds tighter than
            // ||. Example: paused on this same playlist means no restart.
            if (autoPlayTrack >= 0) {
                boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playing) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;

            } else if (autoStartPending) {
                boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playing) {
                    playTrack(0);
                }
            } else {
                // With neither request there is nothing to consume, so autoStartPending is left as
                // it is.
                return;
            }
            autoStartPending = false;
        }
    }

    private SharedPreferences getPrefs() {
        // Named preferences that hold the shuffle and repeat modes, separate from the activity's
        // own preferences used for the list position.
        return getSharedPreferences("com.mivorio.dev710560.app830307.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // The stored name defaults to OFF; Enum.valueOf throws IllegalArgumentException if the
            // stored string is not a RepeatMode name.
            String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        // The fallback order is the playlist's mode, then the service's mode, then OFF.
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Same lookup as getRepeatMode, with SEQUENTIAL as the stored default and the same
            // valueOf rule.
            String shuffleModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // The local playlist takes the new mode. Turning shuffle on reorders it right away and
        // redraws the list.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                if (recyclerView.getAdapter() != null) recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        // The service's playlist takes the mode too. It is shuffled as well unless hasSameOrder
        // reports it matches the local playlist's order, or always when there is no local
        // playlist.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes synchronously, so getShuffleMode reads the new value right after
                // this call.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // Menu callers pass null and so change the mode silently; the button callers pass toast
        // text.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The service gets the mode through its setter, while the local playlist field is assigned
        // directly; both are persisted the same way as shuffle.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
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

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // A single Toast is reused, so quick repeated taps replace its text instead of
            // queueing several toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void savePlaylistState() {
        if (layoutManager == null) {
            return;
        }

        // Stores the first fully visible row, or 0 when none is fully visible; refreshPlaylistView
        // scrolls back to it.
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == RecyclerView.NO_POSITION) {
            listIndex = 0;
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                // Playback state and current index are stored only when a playlist exists.
                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    private void setTotalTime(String text) {
        // The view is looked up lazily and cached; setCurrentTime and setTrackTitle follow the
        // same pattern.
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setRingtoneFromPlaylist(int trackIndex, int ringtoneType) {
        // Setting a sound needs mounted external storage; otherwise a toast names the sound type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem ringtoneItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (ringtoneItem != null) {
                    boolean canSetRingtone = true;
                    // Live streams cannot become sounds, and a ringtone is refused on a device
                    // without a phone radio.
                    if (ringtoneItem.type.isLiveStream()) {
                        canSetRingtone = false;
                        String typeName = getRingtoneTypeName(ringtoneType);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();

                    } else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        canSetRingtone = false;
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }

                    if (canSetRingtone) {
                        // The work is done by SetRingtoneService, which gets the item, the
                        // playlist folder and the RingtoneManager type.
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.mivorio.dev710560.app830307.SetRingtoneService.AUDIO_ITEM", ringtoneItem);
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
            String typeName = getRingtoneTypeName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int ringtoneType) {
        int typeResId;
        // Only the three RingtoneManager types map to a label; any other value throws
        // IllegalArgumentException.
        switch (ringtoneType) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }

            case RingtoneManager.TYPE_RINGTONE: {
                typeResId = R.string.ringtone;
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION: {
                typeResId = R.string.notification_sound;
                break;
            }

            case RingtoneManager.TYPE_ALARM: {
                typeResId = R.string.alarm_sound;
                break;
            }
        }

        return getString(typeResId);
    }

    private void showWriteSettingsDialog(final int ringtoneType, final int trackIndex) {
        // The type and track are stored so onActivityResult can resume the flow after the settings
        // page returns.
        pendingPermissionType = ringtoneType;
        pendingPermissionTrack = trackIndex;

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                switch (id) {

                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // Opens this package's write-settings page; its result comes back as
                        // request 50.
                        intent.setData(Uri.parse("package:com.mivorio.dev710560.app830307"));
                        startActivityForResult(intent, 50);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        };

        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, onClickListener, onCancelListener);
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        // One click listener serves both buttons and tells them apart by the button id.
        AlertDialog dialog = new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create();
        dialog.show();
    }

    private void applyToolbarColors(int textColor) {
        // A given text color becomes the active color. The white value 0xffffffff instead takes
        // the text color of the toolbar theme, when the theme attribute resolves.
        if (textColor != 0xffffffff) {
            activeColor = textColor;
        } else {
            int themeResId = ThemeUtils.themeAttrResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                activeColor = ThemeUtils.textColor(ThemeUtils.themed(this, themeResId));
            }
        }
        // The inactive color defaults to the active one and is dimmed by ThemeUtils when a toolbar
        // theme exists.
        inactiveColor = activeColor;
        int themeResId = ThemeUtils.themeAttrResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            inactiveColor = ThemeUtils.inactiveColor(ThemeUtils.themed(this, themeResId), activeColor);
        }

        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }
        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(activeColor);
        }

        ImageView previousButton = (ImageView)findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat indicators start with the inactive color; updateShuffleIndicator and
        // updateRepeatIndicator later apply the active color for enabled modes.
        ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(activeColor);
        }
    }

    private void setTrackTitle(String text) {
        // statusText is stored even when the view is missing, so the text is saved in instance
        // state and shown again later.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev710560.app830307.Audio364505.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio364505_PlaylistManager.class);
        // Builds a playlist with only path, modes and owner set, and hands it to the manager
        // through setSharedPlaylist before starting the service; the resource array ids and
        // filename travel as extras.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio364505/playlist_830307_710560_364505";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio364505_PlaylistManager.setSharedPlaylist(expander.build());
        expandIntent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.FILES_RES_ID", R.array.Audio364505_track_files);
        expandIntent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio364505_track_titles);
        expandIntent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio364505_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio364505_track_types);
        expandIntent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.FILENAME", "Audio364505_playlist.json");
        // Expansion asks the manager to save afterwards, which is why the PLAYLIST_EXPANDED
        // handler does not call savePlaylist.
        expandIntent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // The progress stays until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast, or onStop,
        // hides it.
        showRefreshProgress();
    }

    private void loadPlaylistIfStale(long maxAge) {
        // Asks the manager to load the saved JSON file with the given maximum age; the answer is a
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter leads to an expansion.
        Intent loadIntent = new Intent("com.mivorio.dev710560.app830307.Audio364505.PlaylistManager.action.LOAD", null, this, Audio364505_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.FILENAME", "Audio364505_playlist.json");
        loadIntent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev710560.app830307.Audio364505.PlaylistManager.action.SAVE", null, this, Audio364505_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.FILENAME", "Audio364505_playlist.json");
        // The playlist to save is handed over through setSharedPlaylist before the SAVE intent
        // starts the service.
        Audio364505_PlaylistManager.setSharedPlaylist(playlist);
        startService(saveIntent);
    }

    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                // When the service holds the same playlist in a different state, the new list's
                // cursor is moved to the track the service is actually playing. A different
                // playlist returns early and is left with the service.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if it still names the service's current
                    // item. Otherwise the item is looked up in the new list, first as an item,
                    // then by uri. Example: the item has moved from index 3 to 5, so the cursor
                    // becomes 5.
                    if (currentTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            currentTrack = newPlaylist.indexOf(audioItem);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // The new list also takes the service's playback state, so rows show playing or
                // paused correctly.
                newPlaylist.playbackState = audioService.getState();
            }
            // The service is given the new list whenever the service and the list exist, including
            // when the service had no playlist at all.
            audioService.setPlaylist(newPlaylist);
            audioService.playlistOffset = 0;
        }
    }

    private String buildTrackDescription(AudioItem audioItem) {
        String message = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Example: title "T", artist "A", year "Y" and no album give "T (A, Y)"; title
                // alone gives "T".
                if (hasArtist || hasAlbum || hasYear) {
                    message = title + " (";
                    if (hasArtist) {
                        message += artist;
                        if (hasAlbum) {
                            message += ", " + album;
                        }
                        if (hasYear) {
                            message += ", " + year;
                        }
                    } else if (hasAlbum) {
                        message += album;
                        if (hasYear) {
                            message += ", " + year;
                        }
                    } else if (hasYear) {
                        message += year;
                    }
                    message += ")";
                } else {
                    message = title;
                }
                // A shareable uri is added after a space. An item without a title is described by
                // its uri alone.
                if (audioItem.hasShareableUri()) {
                    if (message.length() > 0) {
                        message += " ";
                    }
                    message += audioItem.uri;
                }
            } else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    message = audioItem.uri;
                }
            }
        }
        // A non-empty description is wrapped in the listening_to string, and an empty one stays
        // empty so callers can use their fallback.
        message = message.length() == 0 ? "" : getString(R.string.listening_to, message);
        return message;
    }

    private boolean isPlayingCurrentPlaylist() {
        // True only when both sides exist and the service holds this same playlist; the playback
        // controls and the service receiver depend on it.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;
        // System settings writes need the runtime grant only from API level 23; earlier versions
        // allow them.
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    private void requestRingtonePermission(int ringtoneType, int trackIndex) {
        // Stored first, so the permission-result and dialog paths can find the request.
        pendingPermissionType = ringtoneType;
        pendingPermissionTrack = trackIndex;

        String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
        int permissionResult = android.support.v4.content.ContextCompat.checkSelfPermission(this, permission);
        // A result other than 0 (PERMISSION_GRANTED) asks for the storage permission, with the
        // ringtone type code as request code. The method then returns and leaves the pending
        // values for onRequestPermissionsResult.
        if (permissionResult != 0) {
            // If the system suggests an explanation, a dialog shows it first, and the OK button
            // makes the actual request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {

                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio364505.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionType);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                            }
                        }
                    }
                };

                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                };

                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, onClickListener, onCancelListener);

            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, ringtoneType);
            }
            return;
        }

        // With the permission already granted, the type code is mapped to its RingtoneManager type
        // and the sound is set at once; an unknown code does nothing.
        switch (ringtoneType) {
            case 1: {
                setRingtoneFromPlaylist(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                setRingtoneFromPlaylist(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                setRingtoneFromPlaylist(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            default: {
                break;
            }
        }

        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause is shown only when playing this same playlist; in every other case play is shown.
        // The early return keeps the pause button visible on that path.
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    private void refreshPlaybackUi() {
        // Looked up fresh each time because onStop drops the reference.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    // The seek bar's range is the track duration, so its progress values are the
                    // same positions the service reports.
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // The title is taken from the service only when none is set or it still shows
                    // the no-track text, so an error message or blank set by the receiver stays.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String nowPlayingText = audioService.getNowPlayingText();
                        setTrackTitle(nowPlayingText);
                    }
                    int playingPosition = audioService.getCurrentPosition();
                    // A position of -1 means unknown, and it is shown as 0:00.
                    if (playingPosition != -1) {
                        seekBar.setProgress(playingPosition);
                        setCurrentTime(TimeFormatter.format(playingPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int trackDuration = audioService.getDuration();
                    setTotalTime(trackDuration != -1 ? TimeFormatter.format(trackDuration) : "0:00");
                    // Starts the progress loop, which polls once a second while the service keeps
                    // playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek. Progress set by code also fires this
                        // callback and must not seek back.
                        if (!fromUser || audioService == null) {
                            return;
                        }
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) { }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) { }
                });
                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void stopBlink() {
        // Forces the time visible after stopping, so it is not left hidden halfway through a
        // blink.
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatModeIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatModeIndicator == null) {
            return;
        }

        // OFF shows the plain repeat icon in the inactive color, ONE_TRACK the repeat-one icon in
        // the active color, and ALL_TRACKS the plain icon in the active color.
        switch (repeatMode) {
            case OFF: {
                repeatModeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatModeIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }

            case ONE_TRACK: {
                repeatModeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatModeIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            }

            case ALL_TRACKS: {
                repeatModeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatModeIndicator.setColorFilter(ThemeUtils.themeAttrColor(this, R.attr.colorPrimary));
                repeatModeIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            }

            default: {
                repeatModeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatModeIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleModeIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleModeIndicator == null) {
            return;
        }

        // SHUFFLE only changes the color and keeps whatever drawable is set; every other mode
        // resets the icon and uses the inactive color.
        switch (shuffleMode) {
            case SEQUENTIAL: {
                shuffleModeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleModeIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }

            case SHUFFLE: {
                shuffleModeIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            }

            default: {
                shuffleModeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleModeIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        boolean hasPhoneService = true;
        if (telephonyManager != null) {
            // PHONE_TYPE_NONE means there is no telephony radio. A missing TelephonyManager is
            // treated as having one.
            hasPhoneService = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasPhoneService;
    }

    private void showRefreshProgress() {
        // With the menu item present, its action view is expanded and nothing more is pending.
        // Without it, progressActive is set so onCreateOptionsMenu shows the progress once the
        // menu exists.
        boolean startActiveRefreshProgress = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startActiveRefreshProgress = false;
        }
        progressActive = startActiveRefreshProgress;
    }

    private void hideRefreshProgress() {
        // Collapses the progress view if the menu exists and always clears the pending flag.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressActive = false;
    }

    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Ends the loop when the service is gone or onStop dropped the seek bar.
            if (audioService == null || seekBar == null) {
                return;
            }

            int position = audioService.getCurrentPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }

            // Schedules itself again only while the service is playing, so pausing or stopping
            // ends the loop.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressRunnable, 1000L);
            }
        }
    };

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through its serviceRef reference.
            ServiceBinder simpleService = (ServiceBinder)service;
            audioService = (AudioService) simpleService.serviceRef.get();
            serviceBound = true;

            refreshPlaybackUi();

            // Reconnecting to a service paused on this playlist resumes the blinking time.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkHelper != null) {
                    blinkHelper.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist otherList = audioService.getPlaylist();
                // If the service already holds this same playlist, the screen adopts the service's
                // instance so both share one cursor; otherwise, including when the service has no
                // tracks, the service is given the screen's list.
                if (otherList != null && otherList.size() != 0) {
                    boolean changed = playlist.isSamePlaylist(otherList);
                    if (changed) {
                        playlist = otherList;
                        audioService.playlistOffset = 0;
                        audioService.setContinuePlayback(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(otherList);
                        }
                    }

                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playlistOffset = 0;
                    audioService.setContinuePlayback(false);
                }

                // A pending launch request is served now that the service is available: the
                // requested track first, otherwise the first track if auto-start is set.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoStartPending = false;
                } else if (autoStartPending) {
                    playTrack(0);
                    autoStartPending = false;
                }
            }

            // The indicators show the persisted modes once the service is there.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder simpleService = (ServiceBinder)service;
            // Once the cache service is bound, the file "audio_cache.dat" is merged in before this
            // screen's own cache file "Audio364505_cache.dat" is opened.
            audioCacheService = (AudioCacheService) simpleService.serviceRef.get();
            cacheBound = true;

            audioCacheService.mergeCache("audio_cache.dat");
            audioCacheService.openCache("Audio364505_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheSession = null;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) { }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service is playing this same playlist, so another
            // screen's playback does not change these controls.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev710560.app830307.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev710560.app830307.extra.STATE");
                intent.getIntExtra("com.mivorio.dev710560.app830307.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name, so the service must send one
                // of the declared AudioService.PlaybackState names.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the new title and the pause button and resets the position.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    case Playing: {
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    }
                    // Paused shows the play button and starts blinking the time.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;
                    }
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // Stopped blanks the title unless it already shows the no-track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    default:
                        break;
                }
                // Rows are redrawn after every state change so the playing marker follows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev710560.app830307.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev710560.app830307.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }

            } else if ("com.mivorio.dev710560.app830307.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev710560.app830307.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no-track text. While stopped, any other text is
                // blanked, unless the title already shows the no-track text.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);

            } else if ("com.mivorio.dev710560.app830307.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev710560.app830307.extra.ERROR_MESSAGE");
                // Service errors are shown in the title line.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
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

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev710560.app830307.Audio364505.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean shouldSetSource = true;
                // Decided before the playlist is replaced: the service is given the new list only
                // when it has no playlist or holds the same one. It is false without a service, so
                // the later use of audioService is reached only when the service is non-null.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    shouldSetSource = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist otherList = Audio364505_PlaylistManager.getSharedPlaylist();
                // Adopts the manager's list, applies the persisted modes, moves the service's
                // cursor over, redraws the rows and indicators, and saves the list back.
                if (otherList != null) {
                    playlist = otherList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();

                    if (shouldSetSource) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistOffset = 0;
                    }
                    refreshPlaybackUi();

                    // Resumes blinking if the adopted list is paused in the service.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }

            } else if ("com.mivorio.dev710560.app830307.Audio364505.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is rebuilt from resources.
                expandPlaylist();

            } else if ("com.mivorio.dev710560.app830307.Audio364505.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like PLAYLIST_LOADED, but without saving, and the refresh progress is
                // always hidden at the end.
                boolean shouldSetSource = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    shouldSetSource = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist otherList = Audio364505_PlaylistManager.getSharedPlaylist();
                if (otherList != null) {
                    playlist = otherList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (shouldSetSource) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistOffset = 0;
                    }
                }
                hideRefreshProgress();

            } else if ("com.mivorio.dev710560.app830307.Audio364505.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The STATUS extra is a PlaylistStatus name, and valueOf throws for any other
                    // string; only ERROR_EXPANDING changes the screen, by hiding the refresh
                    // progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshProgress();
                            break;
                        }
                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache service's records with the files in storage and with the service's
     * playback. doInBackground returns whether anything changed, and onPostExecute redraws the
     * rows only then, and only if not cancelled.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Object> {

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;

            // Runs only with a playlist and a bound cache service; the cancel flag is checked on
            // every item so onStop can stop the loop.
            if (playlist != null && audioCacheService != null) {
                boolean cacheEnabled = NetworkState.isStorageAvailable();
                boolean downloadEnabled = NetworkState.isDownloadAllowed();
                if (audioService != null) {
                    boolean playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentItem = playingCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentItem);
                            if (audioCacheService.contains(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                // A record marked downloaded loses the mark when storage is
                                // unavailable or its file is missing. A DOWNLOADED state without
                                // the mark becomes downloaded if the file exists, and NONE
                                // otherwise.
                                if (cacheItem.downloaded) {
                                    if (!(cacheEnabled && cacheFileExists(cacheItem.fileName))) {
                                        audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && cacheFileExists(cacheItem.fileName)) {
                                        audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items are downloaded when downloads are allowed and the
                                // item is downloadable and not live. A PLAYING or STREAMING record
                                // that is not the service's current track of this playlist is set
                                // to STOPPED.
                                if (downloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        audioCacheService.download(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!playingCurrentPlaylist || !isCurrentTrack)) {
                                    audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's record mirrors the service: STREAMING or PLAYING
                            // while it plays, PAUSED while paused.
                            if (playingCurrentPlaylist && isCurrentTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the service only the file checks run; continue skips items whose
                    // record already matches, so changed stays false for them.
                    int trackCount = playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (audioCacheService.contains(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (cacheEnabled && cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    audioCacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && cacheFileExists(cacheItem.fileName)) {
                                        audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        audioCacheService.setState(uri, CacheItem.CacheState.NONE);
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
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A cancelled task does not touch the list, and a failed check leaves the rows as
            // drawn.
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() { }
    }
}
