/*
 * Hosts a playlist screen for audio tracks: it builds or loads a Playlist, shows it in a
 * RecyclerView, and drives playback by binding to AudioService and sending it intents. Loading and
 * expanding the playlist run in Audio364501_PlaylistManager, which reports back by local broadcast
 * to PlaylistManagerReceiver; the new list is then synced into the service playlist and the list
 * view. Playback state flows the other way, through AudioServiceReceiver and the bound service
 * reference, and feeds the seek bar, time labels, title and play/pause buttons. Context-menu
 * actions set system sounds after write-settings and storage permission checks, share, cache
 * tracks through AudioCacheService, and fetch track info for dialogs. onStart binds the service
 * and registers the receivers, and onStop undoes both.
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
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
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
 * Acts as the click listener for the transport buttons and also as the adapter's item-click and
 * context-menu listener, so refreshPlaylistView passes this activity to PlaylistAdapter in all
 * three roles.
 */
public class Audio364501 extends MivorioActivity
                      implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Static, so every instance of this activity shares one helper; here it is used only to answer
     * isParentReachable.
     */
    @NonNull private static ActivityHelper activityHelper = new ActivityHelper();

    /**
     * These values serve three purposes: the group id of a context-menu entry (the item id carries
     * the track index), the pending permission type, and the request code for the storage
     * permission prompt, which onRequestPermissionsResult switches on.
     */
    private static final int MENU_ITEM_SET_AS_RINGTONE = 1;
    private static final int MENU_ITEM_SET_AS_NOTIFICATION_SOUND = 2;
    private static final int MENU_ITEM_SET_AS_ALARM_SOUND = 3;
    private static final int MENU_ITEM_SHARE = 4;
    private static final int MENU_ITEM_TRACK_INFO = 6;

    /**
     * Cache actions handled in onContextItemSelected; the index in the item id selects the
     * playlist track whose uri is passed to the cache service.
     */
    private static final int MENU_ITEM_CACHE_TRACK = 11;
    private static final int MENU_ITEM_CACHE_TRACK_QUEUE = 12;
    private static final int MENU_ITEM_DELETE_CACHED_TRACK = 13;

    /**
     * Playback actions from the context menu; PLAY and PLAY_TOP_LEVEL share one branch, and pause,
     * stop and restart act only when the chosen row is the service's current track.
     */
    private static final int MENU_ITEM_PLAY = 14;
    private static final int MENU_ITEM_PLAY_TOP_LEVEL = 15;
    private static final int MENU_ITEM_PAUSE = 16;
    private static final int MENU_ITEM_STOP = 17;
    private static final int MENU_ITEM_RESTART = 18;

    private static final int MENU_ITEM_DELETE_CACHED_FILE = 19;

    /**
     * Ids for the legacy showDialog mechanism; onCreateDialog builds each dialog once and
     * onPrepareDialog refills it every time it is shown.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches on it to resume
     * a pending sound assignment.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Obtained in onCreate; all three receivers below are registered on it in onStart and removed
     * in onStop.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Each receiver is non-null only between onStart and onStop; the null checks in onStart keep a
     * receiver from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Cancelled and dropped in onStop so a background pass does not outlive the visible activity.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Vertical scroll offset of the track-info dialog; read from the live view in
     * onSaveInstanceState, restored in onCreate, reapplied in onPrepareDialog and reset to 0
     * whenever new info is shown.
     */
    int trackInfoScrollY;

    /**
     * Texts shown in the track-info dialog, filled by showTrackInfo and kept across recreation
     * through the saved state; a null or empty value hides that row in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Track whose info is being fetched; set before the progress dialog is shown, saved as a
     * Parcelable across recreation, and cleared once the fetch succeeds, fails or is cancelled.
     */
    AudioItem pendingTrackInfoItem;

    /**
     * The running metadata fetch, if any; cancelled from the progress dialog's cancel listener and
     * from onDestroy, and cleared when a result or failure arrives.
     */
    @Nullable TrackInfoTask metadataTask;

    /**
     * Uri of the last live stream whose fetch reported bad=true; isNewBadHtml compares against it
     * so that uri gets empty metadata instead of another network fetch. volatile so a write from a
     * listener callback on one thread is seen by others.
     */
    volatile String lastBadHtml;

    /**
     * Whether the track resources describe a playlist that the manager must load or expand;
     * decides the start-up path in onCreate and whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;

    // Indicates that when the track is done loading from the service, that we
    // should start playback with the first song.
    private boolean playFirstOnLoad;

    /**
     * The activity's current playlist; it can be replaced by the service's own instance in
     * onServiceConnected or by the manager's current playlist when a load or expand broadcast
     * arrives.
     */
    @Nullable
    private Playlist playlist;

    /**
     * Set up in onCreate with a fixed size and a linear layout; its adapter is created lazily by
     * refreshPlaylistView.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * refreshMenuItem exists only after the options menu is built with refreshAvailable true;
     * refreshSpinning remembers a spinner request made before that so onCreateOptionsMenu can
     * replay it.
     */
    @Nullable private MenuItem refreshMenuItem;
    private boolean refreshSpinning;
    private boolean refreshAvailable;

    /**
     * True while the track-info dialog is up; cleared by its OK button or cancel, and saved so a
     * recreated activity can tell it was open.
     */
    boolean showingTrackInfo;
    @Nullable View trackInfoView;

    /**
     * The sound action and track index waiting on a permission answer, -1 meaning none; they carry
     * the request across the write-settings screen and the runtime storage prompt and are reset to
     * -1 once handled or declined.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Passed to AppStrings.appName to choose the app name used in fallback share text.
     */
    int shareTextMode = -1;
    /**
     * Refreshed from PodcastPreferences each time the activity starts.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Set when the framework asks to retain a non-configuration instance and cleared again in the
     * next onPause.
     */
    private boolean retainingInstance;
    /**
     * Looked up lazily and cached; onCreate and updatePlayPauseButtons both fill them if still
     * null.
     */
    @Nullable private ImageButton playButton;
    @Nullable private ImageButton pauseButton;

    /**
     * Re-found on every refreshPlaybackUi and set to null in onStop; position broadcasts are
     * ignored while it is null.
     */
    private SeekBar seekBar;

    // Display the track time for the current track.
    @Nullable private TextView currentTimeView;

    // Display the total time for the current track.
    @Nullable private TextView totalTimeView;


    /**
     * Cached title view; playTrack and onStop set it to null so the next setTrackTitle looks it up
     * again, and refreshPlaybackUi treats null as a reason to rewrite the title.
     */
    @Nullable private TextView trackTitleView;
    /**
     * Last text passed to setTrackTitle, kept even when the view is missing so it survives in the
     * saved state; comparisons against the no_track string decide whether a title may be
     * overwritten.
     */
    private String statusText;
    /**
     * A single Toast is reused so a new message replaces the one on screen instead of queueing
     * behind it.
     */
    @Nullable private Toast toast = null;

    /**
     * Fixed starting values; applyToolbarColor, first called from onCreate, replaces them with
     * theme or toolbar-derived colors.
     */
    private int accentColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * Background color of the music controls, stored from onToolbarSwatchReady when it is not -1.
     */
    private int toolbarColor;

    /**
     * serviceBound follows the connection callbacks; bindRequested is set as soon as bindService
     * is called, so onStart does not bind twice while a connection is pending and onStop unbinds
     * even if the connection never arrived.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Gate both the context-menu entries and their handlers; with a false flag the entry is
     * neither shown nor acted on.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;

    /**
     * Chooses in onCreateOptionsMenu between forcing the share action into the toolbar and
     * removing it.
     */
    private boolean shareMenuVisible = true;

    /**
     * Flipped on each blink tick so the current-time label alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread whichever thread posts them.
     */
    private final Handler handler = new Handler();

    // The service that plays the sounds.
    @Nullable
    private AudioService audioService;

    // The last reported orientation
    private int rotation = -1;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none; consumed once by
     * refreshPlaylistView or onServiceConnected, whichever finds both a playlist and a service.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to the playback service; the same object is passed to every bindService and to
     * unbindService in onStop.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // Later steps check audioService for null before use, so nothing here assumes the
            // reference is present.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Brings seek bar, times, title and buttons in line with the service before any
            // playlist changes below.
            refreshPlaybackUi();

            // A service that is already paused on this playlist gets the blinking time display,
            // just as a Paused broadcast would start it.
            if (audioService != null && isCurrentPlaylistPlaying()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // An empty or missing service playlist is replaced by ours; if the service already
            // holds the same playlist, its instance is adopted so the current index and shuffled
            // order shown match what is playing.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playlistOffset = 0;
                    audioService.setContinuePlayback(false);
                } else if (playlist.isSamePlaylist(serviceList)) {
                    // The service list is the same one as we have,
                    // so use it from the service instead.
                    playlist = serviceList;
                    audioService.playlistOffset = 0;
                    audioService.setContinuePlayback(false);

                    RecyclerView.Adapter adapter =  recyclerView.getAdapter();
                    if (adapter != null) {
                        PlaylistAdapter audioAdapter = (PlaylistAdapter) adapter;
                        audioAdapter.setPlaylist(serviceList);
                    }
                }

                // A launch-intent track takes precedence over playFirstOnLoad; both are cleared so
                // auto-play happens at most once per load.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnLoad = false;
                } else if (playFirstOnLoad) {
                    playTrack(0);
                    playFirstOnLoad = false;
                }
            }

            // Indicators are read from preferences, which setShuffleMode and setRepeatMode keep
            // current.
            setShuffleIndicator(getShuffleMode());
            setRepeatIndicator(getRepeatMode());
        }

        // Only the flag is cleared; the audioService reference stays until onDestroy.
        @Override public void onServiceDisconnected(ComponentName arg0)
        {
            serviceBound = false;
        }
    };

    private boolean cacheServiceBound;

    @Nullable private AudioCacheService cacheService;

    @Nullable
    private AudioLoader cacheMonitor;

    /**
     * Connection to the cache service; on connect it merges the shared cache file and then opens
     * this screen's own cache file, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;

            cacheService.mergeCache("audio_cache.dat");
            cacheService.openCache("Audio364501_cache.dat");
        }

        // Disconnecting also drops cacheMonitor, which is tied to the lost service.
        @Override public void onServiceDisconnected(ComponentName arg0)
        {
            cacheServiceBound = false;
            cacheMonitor = null;
        }
    };

    /**
     * Each run toggles the current-time label; stopBlink stops the controller and forces the label
     * visible so a blink never leaves it hidden.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run()
        {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * SHUFFLE paints the button with the accent color; SEQUENTIAL and any other mode reset the
     * icon and use the inactive color.
     */
    private void setShuffleIndicator(@Nullable Playlist.ShuffleMode mode)
    {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {

            int color = inactiveColor;
            switch (mode) {
                case SHUFFLE:
                    color = accentColor;
                    break;
                case SEQUENTIAL:
                default:
                    // clear any previous image first and set to sequential
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to our playlist and the service's, then updates the indicator, stores the
     * choice and shows the optional message; a null or empty message shows no toast.
     */
    private void setShuffleMode(@Nullable Playlist.ShuffleMode mode, @Nullable String msg)
    {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                // The adapter is redrawn because shuffling reorders the rows it shows.
                if (recyclerView.getAdapter() != null) recyclerView.getAdapter().notifyDataSetChanged();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // When the service holds the very same instance, the shuffle above has already
                // reordered it, so it is shuffled only if its order differs from ours, avoiding a
                // second reshuffle.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist))
                    servicePlaylist.shuffle();
            }
        }

        setShuffleIndicator(mode);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                // Stored as the enum name and read back with valueOf in getShuffleMode, so
                // renaming a constant would make valueOf throw for stored values.
                ed.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the new mode is on disk before getShuffleMode
                // reads it.
                ed.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * OFF shows the plain icon in the inactive color, ONE_TRACK the repeat-one icon in the accent
     * color and ALL_TRACKS the plain icon in the accent color; the shared setColorFilter after the
     * switch applies the chosen color.
     */
    private void setRepeatIndicator(@Nullable Playlist.RepeatMode mode)
    {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {

            int color = inactiveColor;
            switch (mode) {
                case OFF:
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(
                            ThemeUtils.themeAttrColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                // Any other value keeps the plain icon in the inactive color and returns early,
                // skipping the shared filter below.
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to the service first, then to our playlist, then updates the indicator and
     * stores the name under REPEAT_MODE, which getRepeatMode reads back.
     */
    private void setRepeatMode(@Nullable Playlist.RepeatMode mode, @Nullable String msg)
    {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        setRepeatIndicator(mode);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Marks the track current in our playlist, then, if the adapter has an item at that index and
     * a service is known, hands the playlist to the service and starts it with the index in
     * TRACK_INDEX; without an item or service only the index changes.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (track != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playlistOffset = 0;
                audioService.setContinuePlayback(false);
                Intent playIntent =
                        new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev710560.app830307.extra.TRACK_INDEX", trackIndex);
                startService(playIntent);
                // Forces setTrackTitle to look the view up again on its next call.
                trackTitleView = null;

                // Binds with the same intent when not yet bound so the connection callback can
                // refresh the UI; when already bound the UI is refreshed straight away.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    @Override
    public void onItemClick(int position)
    {
        // A negative position means no row was resolved, so it is ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }


    /**
     * From API 23 on, changing system sounds needs the write-settings permission checked through
     * Settings.System.canWrite; earlier versions grant it at install, so the method returns true.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Records the pending action and track, then asks the user; OK opens the system write-settings
     * screen, whose result returns through onActivityResult, while Cancel or dismissing clears the
     * pending state.
     */
    private void requestWriteSettingsPermission(int permissionType, int selectedTrackIndex)
    {
        this.pendingPermissionType = permissionType;
        this.pendingTrackIndex = selectedTrackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        Intent intent1;
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                intent1 = new Intent(
                                         Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri makes the settings screen open directly on this
                                // app's permission toggle.
                                intent1.setData(Uri.parse("package:com.mivorio.dev710560.app830307"));
                                startActivityForResult(intent1, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Null or empty messages are dropped; otherwise the single cached Toast gets the new text and
     * is shown again.
     */
    private void showToast(@Nullable String message)
    {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The settings screen returns no usable result code, so permission is checked again; if
     * granted and an action is pending, it continues through setSoundWithPermission, otherwise the
     * pending action is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * -1 means no toolbar color is known yet, so the accent comes from the toolbar theme's text
     * color; any other value is used directly. The inactive color is then derived from the accent
     * and applied with it to the control buttons and time labels.
     */
    private void applyToolbarColor(int toolbarColor)
    {
        if (toolbarColor == -1) {
            int attr = ThemeUtils.themeAttrResId(this, R.attr.toolbar_theme);
            if (attr != 0) {
                // If the theme attribute is missing, accentColor keeps whatever value it already
                // had.
                accentColor = ThemeUtils.textColor(ThemeUtils.themed(this, attr));
            }
        } else {
            accentColor = toolbarColor;
        }

        // Starts equal to the accent so it is still defined when the theme attribute lookup below
        // returns 0.
        inactiveColor = accentColor;
        int attr = ThemeUtils.themeAttrResId(this, R.attr.toolbar_theme);
        if (attr != 0) {
            inactiveColor = ThemeUtils.inactiveColor(ThemeUtils.themed(this, attr), accentColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(accentColor);
        }

        TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(accentColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotalView = (TextView) findViewById(R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setTextColor(accentColor);
        }
    }

    /**
     * A toolbar color other than -1 becomes the background of the music controls; the title text
     * color drives the accent for buttons and labels.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int titleTextColor)
    {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        applyToolbarColor(titleTextColor);
    }

    /**
     * Builds the lowercase event name, which is audio_event.
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    @NonNull
    @Override
    public String[] getParentClassNamesArray()
    {
        // Names come from the string-array resource rather than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @NonNull
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio364501_activity_title);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared helper with the material key.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @NonNull
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void setContentView()
    {
        // Layout that holds the recycler, the music-controls stub and the ad container used in
        // onCreate.
        this.setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * The track index is stored as each entry's item id and the action as its group id, which
     * onContextItemSelected decodes; invalid indexes add nothing, and a missing track gets a
     * generic header and no track-info entry.
     */
    @Override
    public void onCreateContextMenu(@NonNull ContextMenu menu, int contextMenuItemIndex)
    {
        if (playlist != null && playlist.isValidIndex(contextMenuItemIndex)) {
            AudioItem track = playlist.getItem(contextMenuItemIndex);
            if (track != null) {
                menu.setHeaderTitle(track.title);

                menu.add(MENU_ITEM_TRACK_INFO, contextMenuItemIndex, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone needs both the flag and telephony hardware, matching the check in
            // setRingtoneFromPlaylist.
            if (ringtoneAllowed && isPhoneDevice()) {
                menu.add(MENU_ITEM_SET_AS_RINGTONE, contextMenuItemIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(MENU_ITEM_SET_AS_NOTIFICATION_SOUND, contextMenuItemIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(MENU_ITEM_SET_AS_ALARM_SOUND, contextMenuItemIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(MENU_ITEM_SHARE, contextMenuItemIndex, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Item id -1 carries no track index, so such items go to the superclass; every other item is
     * dispatched by group id.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Each sound action first needs write-settings access; without it the request detours
            // through the settings screen and resumes from onActivityResult.
            case MENU_ITEM_SET_AS_RINGTONE:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(MENU_ITEM_SET_AS_RINGTONE, index);
                    } else {
                        requestWriteSettingsPermission(MENU_ITEM_SET_AS_RINGTONE, index);
                    }
                }
                break;
            case MENU_ITEM_SET_AS_NOTIFICATION_SOUND:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(MENU_ITEM_SET_AS_NOTIFICATION_SOUND, index);
                    } else {
                        requestWriteSettingsPermission(MENU_ITEM_SET_AS_NOTIFICATION_SOUND, index);
                    }
                }
                break;
            case MENU_ITEM_SET_AS_ALARM_SOUND:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(MENU_ITEM_SET_AS_ALARM_SOUND, index);
                    } else {
                        requestWriteSettingsPermission(MENU_ITEM_SET_AS_ALARM_SOUND, index);
                    }
                }
                break;
            // Share text comes from nowPlayingText; when that is empty a generic listening_to
            // sentence with the app name is used instead.
            case MENU_ITEM_SHARE: {
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            String trackDesc = nowPlayingText(track);
                            if (trackDesc.length() == 0) {
                                String appName = AppStrings.appName(this, shareTextMode);
                                trackDesc = getString(R.string.listening_to, appName);
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, trackDesc);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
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
            // Only records the item and shows the progress dialog; the fetch itself starts in
            // onPrepareDialog for DIALOG_GETTING_TRACK_INFO.
            case MENU_ITEM_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        track.type.isLiveStream();
                        pendingTrackInfoItem = track;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }
            // Live streams and non-downloadable tracks are skipped; for others a play intent is
            // wrapped in a PendingIntent so the cache service can start playback once the download
            // finishes.
            case MENU_ITEM_CACHE_TRACK: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code, because with flags 0 a
                        // matching earlier PendingIntent would be reused and keep its old extras.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = track.title;
                        Intent playIntent = new Intent("com.mivorio.dev710560.app830307.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev710560.app830307.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev710560.app830307.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev710560.app830307.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev710560.app830307.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio364501_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev710560.app830307.extra.TITLE", title);
                        }
                        // The load intent is nested as another PendingIntent so the service can
                        // reload this playlist from its saved file.
                        Intent loadIntent = Audio364501_PlaylistManager.createLoadIntent(this,
                                "Audio364501_playlist.json");
                        playIntent.putExtra("com.mivorio.dev710560.app830307.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // A null PendingIntent is reported with a toast and the menu item is still
                        // treated as handled.
                        if (pendingPlay == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // With the cache service bound the download is requested directly;
                        // otherwise a DOWNLOAD intent carries the uri, the autoplay flag and the
                        // play PendingIntent to a started service.
                        if (cacheService != null) {
                            cacheService.download(track.uri, false, true, pendingPlay);
                        } else {
                            Intent service = new Intent(
                                    "com.mivorio.dev710560.app830307.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            service.putExtra("com.mivorio.dev710560.app830307.extra.FROM_URI", track.uri);
                            service.putExtra("com.mivorio.dev710560.app830307.extra.AUTOPLAY", true);
                            service.putExtra("com.mivorio.dev710560.app830307.extra.AUTOPLAY_INTENT", pendingPlay);
                            startService(service);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            }
            // Same eligibility as caching with autoplay, but only queues the download, with no
            // play intent.
            case MENU_ITEM_CACHE_TRACK_QUEUE: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(track.uri);
                        } else {
                            Intent service = new Intent(
                                    "com.mivorio.dev710560.app830307.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            service.putExtra("com.mivorio.dev710560.app830307.extra.FROM_URI", track.uri);
                            service.putExtra("com.mivorio.dev710560.app830307.extra.AUTOPLAY", false);
                            startService(service);
                        }
                    }
                }
                break;
            }
            // Needs the bound cache service; a missing track or service makes this a no-op.
            case MENU_ITEM_DELETE_CACHED_TRACK: {
                if (playlist != null && cacheService != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        cacheService.cancelDownload(track.uri);
                    }
                }
                break;
            }
            case MENU_ITEM_PLAY:
            case MENU_ITEM_PLAY_TOP_LEVEL:
                playTrack(index);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the service plays this playlist and the chosen row is
            // its current track; any other row is ignored.
            case MENU_ITEM_PAUSE: {
                if (audioService != null && playlist != null) {
                    boolean playingPlaylist =
                            playlist.isSamePlaylist(audioService.getPlaylist());
                    if (playingPlaylist && playlist.isCurrentIndex(index)) {
                        audioService.playlistOffset = 0;
                        audioService.setContinuePlayback(false);
                        Intent pauseIntent =
                                new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            }
            case MENU_ITEM_STOP: {
                if (audioService != null && playlist != null) {
                    boolean playingPlaylist =
                            playlist.isSamePlaylist(audioService.getPlaylist());
                    if (playingPlaylist && playlist.isCurrentIndex(index)) {
                        audioService.playlistOffset = 0;
                        audioService.setContinuePlayback(false);
                        Intent stopIntent =
                                new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            }
            // On the current track the service seeks to 0 and the cached position is reset; on
            // other tracks only the cached position is reset, which needs the cache service. The
            // list is redrawn only if something changed.
            case MENU_ITEM_RESTART: {
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    boolean playingPlaylist =
                            playlist.isSamePlaylist(audioService.getPlaylist());
                    if (playingPlaylist && playlist.isCurrentIndex(index)) {
                        audioService.playlistOffset = 0;
                        audioService.setContinuePlayback(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setPosition(playlist.getUri(index), 0);
                        }
                        changed = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setPosition(playlist.getUri(index), 0);
                            changed = true;
                        }
                    }
                    if (changed) {
                        // refresh this selected list item
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Uses the bound cache service when available, otherwise sends a DELETE intent with
            // the uri to a started service.
            case MENU_ITEM_DELETE_CACHED_FILE: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        if (cacheService != null) {
                            cacheService.delete(track.uri);
                        } else {
                            Intent service = new Intent(
                                    "com.mivorio.dev710560.app830307.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            service.putExtra("com.mivorio.dev710560.app830307.extra.FROM_URI", track.uri);
                            startService(service);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Maps a RingtoneManager type to its label for messages; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType)
    {
        int resID = 0;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                resID = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resID = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resID = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(resID);
    }

    /**
     * Checks in order: external storage mounted, a playlist present, the index valid, the track
     * not a live stream, and a phone device for ringtones. Each failure shows a toast and stops;
     * on success SetRingtoneService is started with the item, the playlist folder and the sound
     * type.
     */
    private void setRingtoneFromPlaylist(int selectedTrackIndex, int soundType)
    {
        // check device for external audio file support first
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(
                    this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(soundType)),
                            Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem track = null;

        if (playlist != null) {
            if (playlist.isValidIndex(selectedTrackIndex)) {
                track = playlist.getItem(selectedTrackIndex);
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        if (track != null) {
            if (track.type.isLiveStream()) {
                Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_live_stream,
                        getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                return;
            }

            if (!isPhoneDevice() && soundType == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
                return;
            }

            Intent intent = new Intent(this, SetRingtoneService.class);

            intent.putExtra("com.mivorio.dev710560.app830307.SetRingtoneService.AUDIO_ITEM", track);
            intent.putExtra("com.mivorio.dev710560.app830307.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.mivorio.dev710560.app830307.SetRingtoneService.RINGTONE_TYPE", soundType);
            startService(intent);
        } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Records the pending action, then runs it at once if storage permission is already granted;
     * otherwise it prompts (with a rationale dialog when Android asks for one) and leaves the
     * action pending for onRequestPermissionsResult.
     */
    private void setSoundWithPermission(int permissionType, int selectedTrackIndex)
    {
        pendingPermissionType = permissionType;
        pendingTrackIndex = selectedTrackIndex;

        boolean grant = false;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Let's prompt the user with an explanation.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio364501.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingPermissionType);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingPermissionType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            } else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionType);
            }
        } else {
            grant = true;
        }

        if (grant) {
            // A pending type other than the three sound actions runs nothing; either way the
            // pending state is cleared afterwards.
            switch (pendingPermissionType) {
                case MENU_ITEM_SET_AS_RINGTONE:
                    setRingtoneFromPlaylist(pendingTrackIndex,
                            RingtoneManager.TYPE_RINGTONE);
                    break;
                case MENU_ITEM_SET_AS_NOTIFICATION_SOUND:
                    setRingtoneFromPlaylist(pendingTrackIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MENU_ITEM_SET_AS_ALARM_SOUND:
                    setRingtoneFromPlaylist(pendingTrackIndex,
                            RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist, scrolls to the
     * saved position, then handles any pending auto-play.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio364501));
        } else {
            RecyclerView.Adapter adapter =  recyclerView.getAdapter();
            if (adapter != null) {
                PlaylistAdapter audioAdapter = (PlaylistAdapter) adapter;
                audioAdapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Position written by saveListPosition; 0 when nothing was saved.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Both a playlist and a service are required; otherwise the auto-play flags stay set for
        // onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {

                // If playlist is the same one as the service playlist,
                // set autoplay.  Otherwise, we'll need to wait until
                // the service initializes.
                boolean autoPlay = playlist.isSamePlaylist(
                        audioService != null ? audioService.getPlaylist() : null);
                // Plays when the service is stopped, or paused on a different playlist; if it is
                // paused on this same playlist, autoPlay is true and the paused position is kept.
                // The flags are cleared either way.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !autoPlay)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                playFirstOnLoad = false;
            } else if (playFirstOnLoad) {

                // If playlist is the same one as the service playlist,
                // set autoplay.  Otherwise, we'll need to wait until
                // the service initializes.
                boolean autoPlay = playlist.isSamePlaylist(
                        audioService != null ? audioService.getPlaylist() : null);

                if (audioService.isStopped() || (audioService.isPaused() && !autoPlay)) {
                    playTrack(0);
                }

                playFirstOnLoad = false;
            }
        }
    }

    /**
     * Builds a base playlist carrying the stored modes and owner class, publishes it as the
     * manager's current playlist, then asks the manager to expand it from the resource arrays and
     * save the result; the reply arrives as a PLAYLIST_EXPANDED broadcast.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent(
                "com.mivorio.dev710560.app830307.Audio364501.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio364501_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio364501/playlist_830307_710560_364501";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();

        Playlist playlist = expander.build();
        // Set before startService so the manager finds this playlist when the intent is handled.
        Audio364501_PlaylistManager.setCurrentPlaylist(playlist);

        intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.FILES_RES_ID", R.array.Audio364501_track_files);
        intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio364501_track_titles);
        intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio364501_track_descriptions);
        intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio364501_track_types);
        intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.FILENAME", "Audio364501_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Asks the manager to load the saved playlist file with the given maximum age; replies are
     * handled in PlaylistManagerReceiver.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMillis)
    {
        Intent intent = new Intent(
                "com.mivorio.dev710560.app830307.Audio364501.PlaylistManager.action.LOAD", null,
                this, Audio364501_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.FILENAME", "Audio364501_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Records the text first so it is saved even when the view cannot be found.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible (-1), plus the
     * playback state name and current index when a playlist exists.
     */
    private void saveListPosition()
    {
        if (layoutManager == null)
            return;
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == -1)
            index = 0;
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putInt("listIndex", index);
                if (playlist != null) {
                    ed.putString("playerState", playlist.playbackState.name());
                    ed.putInt("currentTrack", playlist.getCurrentIndex());
                }
                ed.commit();
            }
        }
    }

    /**
     * False only when telephony reports PHONE_TYPE_NONE; a missing TelephonyManager counts as a
     * phone.
     */
    private boolean isPhoneDevice()
    {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * With the menu item present, its action view is expanded and the replay flag cleared; without
     * it, refreshSpinning makes onCreateOptionsMenu start the spinner later.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * Collapses the action view if the menu exists and always clears the replay flag.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * Inflates the menu, then keeps or removes share and refresh according to the flags.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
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

        // The refresh item is kept only when refreshAvailable; a spinner requested before the menu
        // existed is started now.
        if (refreshAvailable) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Items marked processed return true; anything else, including the shuffle items, is passed to
     * the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean processed = false;

        switch (item.getItemId()) {
            case R.id.share:
                processed = true;

                String trackDesc = "";
                // With a prepared service, the text is listening_to plus the now-playing title,
                // then the item's uri if shareable; otherwise the playlist's current item is
                // formatted; empty text falls back to the app name.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder is not treated as a title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        trackDesc = getString(R.string.listening_to, title);
                    }

                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.hasShareableUri()) {
                        if (trackDesc.length() > 0) {
                            trackDesc += " ";
                        }
                        trackDesc += item1.uri;
                    }

                } else if (playlist != null) {
                    int selectedTrackIndex = playlist.getCurrentIndex();
                    if (selectedTrackIndex != -1) {
                        AudioItem item1 = playlist.getCurrentItem();
                        trackDesc = nowPlayingText(item1);
                    }
                }

                if (trackDesc.length() == 0) {
                    String appName = AppStrings.appName(this, shareTextMode);
                    trackDesc = this.getString(R.string.listening_to, appName);
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackDesc);
                startActivity(shareIntent);

                break;
            // Saves the list position before expanding so the view can scroll back when the new
            // list arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                processed = true;

                getEventName();
                getActivityTitleForAnalytics();
                break;
            // processed stays false for these, so super.onOptionsItemSelected still sees them
            // after the mode is applied.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // Repeat items are applied and consumed only when a playlist exists.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    processed = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    processed = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    processed = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            // Always shows the no_current_track message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                processed = true;
                break;
            default:
                break;
        }

        if (!processed) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }

        return true;
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes; a missing submenu
     * or entry is skipped.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu subMenu = shuffleModeItem.getSubMenu();
            if (subMenu != null) {
                MenuItem menuItemToCheck;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    menuItemToCheck = subMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    menuItemToCheck = subMenu.findItem(R.id.shuffle_mode_on);
                }
                if (menuItemToCheck != null) {
                    menuItemToCheck.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu subMenu = repeatModeItem.getSubMenu();
            if (subMenu != null) {
                MenuItem menuItemToCheck;
                int id;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                menuItemToCheck = subMenu.findItem(id);
                if (menuItemToCheck != null) {
                    menuItemToCheck.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Saves the pending fetch item, the last bad uri, the dialog texts and live scroll offset, the
     * refresh flags and the status text; the keys must match those read in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        // The key spelled LastBad7Html is also the one onCreate reads.
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the dialog view only while the dialog is showing;
        // otherwise no offset is stored.
        if (showingTrackInfo && trackInfoView != null) {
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


        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", refreshAvailable);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle outState)
    {
        super.onRestoreInstanceState(outState);
    }

    /**
     * Inflates the controls, wires listeners and the list, restores saved state, then picks a
     * playlist path depending on whether the manager is busy and whether the playlist needs
     * expanding.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio364501_activity_title);

        // NO_ID as the inflated id lets the inflated view keep the id from its own layout; a null
        // inflate hides the stub.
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

        // The recycler is used without a null check, so the layout must contain it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The local flag is also true when a fetch was pending, while the field follows only the
        // saved dialog flag; both feed the max-age choice below.
        boolean showingTrackInfo = false;

        if (savedInstanceState != null) {

            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(
                    "GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                showingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            this.statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Inspect any intents that were used to start this activity
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track was asked for.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstOnLoad = false;

        // When the manager is idle, an expandable playlist is loaded from its saved file and any
        // other playlist is built straight from the resource arrays.
        if (!Audio364501_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio364501_track_types,
                    R.array.Audio364501_track_files);

            if (playlistExpandable) {
                refreshAvailable = true;

                // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; with track info showing or pending
                // the age is 0.
                loadPlaylistWithMaxAge(!this.showingTrackInfo && !showingTrackInfo ?
                    24 * 60 * 60 * 1000L : // 1 day
                    0L);
            } else {
                // Expand the playlist from build-time information...
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);
                expander.path = "Audio364501/playlist_830307_710560_364501";
                Playlist.PlaylistExpander loaded = expander.fromResources(this,
                        R.array.Audio364501_track_files,
                        R.array.Audio364501_track_titles,
                        R.array.Audio364501_track_descriptions,
                        R.array.Audio364501_track_types);
                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = this.getClass().getName();

                playlist = loaded.build();

                // A built playlist goes straight into the adapter and may trigger auto-play.
                refreshPlaylistView();
            }
        } else {
            // The manager is busy, so its reply will arrive by broadcast once onStart registers
            // the receiver; flags are recomputed only on a fresh start, since restored ones are
            // otherwise kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio364501_track_types,
                        R.array.Audio364501_track_files);
                refreshAvailable = playlistExpandable;
            }
            if (Audio364501_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 selects the theme-derived colors until onToolbarSwatchReady supplies real ones.
        applyToolbarColor(-1);
    }


    /**
     * Binds the service if needed, registers the three local receivers and refreshes the playback
     * UI; onStop reverses each step.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested stops a second bind while an earlier one is still connecting.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent playIntent =
                    new Intent("com.mivorio.dev710560.app830307.audio.action.START", null, this, AudioService.class);

            playIntent.putExtra("com.mivorio.dev710560.app830307.extra.PLAYER_TYPE", 0);
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter filter;

        // Service broadcasts for state, now-playing text, position, track change and errors go to
        // AudioServiceReceiver.
        if (audioServiceReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev710560.app830307.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev710560.app830307.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev710560.app830307.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev710560.app830307.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev710560.app830307.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev710560.app830307.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev710560.app830307.SetRingtoneService.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Manager broadcasts for loaded, not loaded, saved, expanded and error states go to
        // PlaylistManagerReceiver.
        if (playlistReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev710560.app830307.Audio364501.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev710560.app830307.Audio364501.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev710560.app830307.Audio364501.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev710560.app830307.Audio364501.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev710560.app830307.Audio364501.PlaylistManager.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * The file name is generic rather than tied to this class, so the modes stored in it are
     * shared with any code opening the same name.
     */
    private SharedPreferences getAudioPreferences() {
        SharedPreferences prefs =
                getSharedPreferences("com.mivorio.dev710560.app830307.AudioActivity", MODE_PRIVATE);
        return prefs;
    }

    /**
     * Reads REPEAT_MODE with OFF as the default; valueOf never returns null and throws on an
     * unknown name, so the fallback chain below runs only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            String playerModeStr = prefs.getString("REPEAT_MODE",
               Playlist.RepeatMode.OFF.name());

            repeatMode = Playlist.RepeatMode.valueOf(playerModeStr);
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
     * Gets the current shuffle mode.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        // Same scheme as getRepeatMode with PLAYLIST_MODE and SEQUENTIAL as the default.
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            String playerModeStr = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(playerModeStr);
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

    @Nullable
    @Override public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that a configuration change is in progress; onPause clears it.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // Reloads the content ad into the same container used in onCreate.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Saving here means the scroll position and playback index survive whenever the activity
        // leaves the foreground.
        saveListPosition();

        retainingInstance = false;
    }


    @Override
    protected void onStop()
    {
        super.onStop();

        // Saves only expandable playlists and only while the manager is not already saving or
        // expanding.
        if (playlistExpandable && !Audio364501_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToService();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds whenever a bind was requested, even if the connection never completed.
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

        // Cached views are dropped so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Cancels any metadata fetch and drops the item and service references before the superclass
     * tears down the activity.
     */
    @Override
    protected void onDestroy()
    {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Request codes are the sound menu constants; a grant runs the pending action for
     * pendingTrackIndex, other codes go to the superclass, and the pending state is cleared in
     * every case.
     */
    @Override public void onRequestPermissionsResult(final int requestCode,
                                                     String permissions[], int[] grantResults)
    {
        switch (requestCode) {
            case MENU_ITEM_SET_AS_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromPlaylist(pendingTrackIndex,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case MENU_ITEM_SET_AS_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromPlaylist(pendingTrackIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case MENU_ITEM_SET_AS_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromPlaylist(pendingTrackIndex,
                            RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For expandable playlists, the manager's saved status decides what to redo: EXPANDED expands
     * again and SAVED reloads with the one-day maximum age.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.onActivityRestart();

            PlaylistStatus status = Audio364501_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(24 * 60 * 60 * 1000L);
            }
        }
    }

    /**
     * Refills a dialog each time it is shown: track info fills its rows from the stored fields,
     * and the progress dialog starts the metadata fetch for the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        // An empty title falls back to the track_has_no_title string.
                        titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                           trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // Each optional row (heading, divider, text) is shown only when its field is
                    // non-empty and otherwise removed from layout with GONE; the same pattern
                    // repeats for album, year, shoutcast and description.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after layout has measured the new
                                // description text.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }

                    break;
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {

                    // Live streams are fetched with MetadataFetchTask unless their uri matches
                    // lastBadHtml, in which case empty metadata is shown immediately.
                    if (item.type.isLiveStream()) {

                        if (isNewBadHtml(item.uri)) {

                            pendingTrackInfoItem = item;
                            TrackInfoTask.SuccessListener listener = new TrackInfoTask.SuccessListener() {
                                public void onSuccess(TrackInfo trackInfo, boolean bad) {
                                    if (bad) {
                                        lastBadHtml = item.uri;
                                    }
                                    TrackMetadata metadata = trackInfo.getMetadata();
                                    showTrackInfo(item, metadata);
                                }

                                public void onSuccess(TrackMetadata metadata) {
                                    lastBadHtml = null;
                                    showTrackInfo(item, metadata);
                                }

                                // Failure callbacks post the dialog removal and toast to the
                                // handler so they run on the UI thread whichever thread reports
                                // the failure.
                                public void onFailure() {
                                    pendingTrackInfoItem = null;
                                    metadataTask = null;
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run()
                                            {
                                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                                Toast.makeText(
                                                        Audio364501.this,
                                                        R.string.error_no_track_info,
                                                        Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }
                                }
                            };

                            MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
                            metadataTask = fetchTask;
                            fetchTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    } else {
                        pendingTrackInfoItem = item;

                        // actual audio file, not a shoutcast stream
                        TrackInfoTask.SuccessListener listener = new TrackInfoTask.SuccessListener() {
                            @Override public void onSuccess(TrackInfo trackInfo, boolean bad)
                            {
                                if (bad) {
                                    lastBadHtml = item.uri;
                                }
                                TrackMetadata metadata = trackInfo.getMetadata();
                                showTrackInfo(item, metadata);
                            }

                            public void onSuccess(TrackMetadata metadata)
                            {
                                lastBadHtml = null;
                                showTrackInfo(item, metadata);
                            }

                            @Override public void onFailure()
                            {
                                pendingTrackInfoItem = null;
                                metadataTask = null;

                                Handler handler = Audio364501.this.handler;
                                if (handler != null) {
                                    handler.post(new Runnable() {

                                        @Override public void run()
                                        {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            Toast.makeText(Audio364501.this,
                                                    R.string.error_no_track_info,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }

                        };
                        // Assets are read through a file descriptor, with the path prefixed by the
                        // playlist folder when one is set; for folder sounds and uri a.mp3 the
                        // path is sounds/a.mp3, and with no folder it is just a.mp3.
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            metadataTask = assetTask;
                            try {
                                String file = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                String assetPath = folder != null && !"".equals(folder) ? folder + "/" + file : file;
                                // openFd throws IOException when the asset cannot be opened as a
                                // descriptor; that case shows the info dialog with empty metadata
                                // instead of an error.
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                metadataTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run()
                                        {
                                            showTrackInfo(item, TrackMetadata.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            // Non-asset files are read remotely from their uri.
                            RemoteMetadataTask playerTask = new RemoteMetadataTask(listener);
                            metadataTask = playerTask;
                            playerTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // try again later...
                    if (handler != null) {
                        // Without a pending item there is nothing to fetch, so the progress dialog
                        // is removed on the next UI turn.
                        handler.post(new Runnable() {
                            public void run()
                            {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Builds each dialog once; the track-info view is kept in trackInfoView so onPrepareDialog can
     * fill it and onSaveInstanceState can read its scroll offset.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(
                        R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        // OK and cancel both clear showingTrackInfo so a recreation does not
                        // reopen the dialog.
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog result = new ProgressDialog(this);
                result.setMessage(getString(R.string.getting_track_info));
                result.setIndeterminate(true);
                result.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {

                        // Cancels a running fetch and removes the dialog so it is rebuilt fresh
                        // next time; with no task running the dialog is simply dismissed.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackInfoItem = null;

                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }

                });
                return result;
        }

        return super.onCreateDialog(id);
    }

    /** Ends the pending track-info request, as showTrackInfo does first. */
    void hideTrackInfoLoading()
    {
        // With both cleared, a later cancel of the progress dialog finds no task to stop.
        metadataTask = null;
        pendingTrackInfoItem = null;
    }

    /** Puts the track-info fields into the track-info view. */
    void updateTrackInfoViews()
    {
        // Passes the fields in the order title, artist, album, year, shoutcast, description.
        setTrackInfoTexts(trackInfoView, trackInfoTitle, trackInfoArtist, trackInfoAlbum,
                trackInfoYear, trackInfoShoutcast, trackInfoDescription);
    }

    /** Resets the info dialog's scroll offset, as the show path does before showDialog(2). */
    void prepareTrackInfoDialog()
    {
        // Makes the next info dialog open at the top instead of at a saved offset.
        trackInfoScrollY = 0;
    }

    /**
     * Clears the fetch state at once, then on the UI thread removes the progress dialog, builds
     * the dialog texts from the item and metadata, and shows the track-info dialog.
     */
    void showTrackInfo(@Nullable final AudioItem item, @Nullable final TrackMetadata metadata)
    {
        metadataTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String lineSeparator = System.getProperty("line.separator");
                    final String shoutcast;
                    // Compared by identity with the shared empty instance; empty or null metadata
                    // yields just the item title and no stream block.
                    if (metadata != null && metadata != TrackMetadata.empty()) {

                        // A non-empty song title is appended after a blank line; item Radio X with
                        // song Tune gives Radio X, two line breaks, then Tune.
                        trackInfoTitle =
                                metadata.getSongTitle().length() > 0 ?
                                        item.title + lineSeparator + lineSeparator + metadata.getSongTitle()
                                        : item.title;

                        StringBuilder builder = new StringBuilder();
                        // Nonzero status reads as online; the following lines list current and
                        // unique listeners, peak, maximum and bitrate, one per line.
                        builder.append(getString(
                                metadata.status != 0 ?
                                        R.string.metadata_status_online :
                                            R.string.metadata_status_offline));
                        builder.append(lineSeparator);
                        builder.append(
                                getString(
                                        R.string.metadata_current_listeners,
                                        metadata.currentListeners,
                                        metadata.uniqueListeners));
                        builder.append(lineSeparator);
                        builder.append(
                                getString(
                                        R.string.metadata_peak_listeners,
                                        metadata.peakListeners));
                        builder.append(lineSeparator);
                        builder.append(
                                getString(
                                        R.string.metadata_max_listeners,
                                        metadata.maxListeners));
                        builder.append(lineSeparator);
                        builder.append(
                                getString(
                                        R.string.metadata_bitrate,
                                        metadata.bitrate));

                        shoutcast = builder.toString();

                    } else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }

                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are always emptied here, so those rows are hidden for
                    // info shown through this path.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * True only for a non-null uri that differs from lastBadHtml; with lastBadHtml null, uri x
     * gives true, and a null uri always gives false.
     */
    private boolean isNewBadHtml(String newBadHtml)
    {
        return newBadHtml != null && !newBadHtml.equals(lastBadHtml);
    }

    /**
     * Show a confirmation dialog to the user.
     * @param message The confirmation message shown in the dialog
     * @param dialogListener The button click listener
     * @param cancelListener  The cancel listener
     */
    private void showConfirmDialog(@NonNull String message,
                           @Nullable DialogInterface.OnClickListener dialogListener,
                           @Nullable DialogInterface.OnCancelListener cancelListener)
    {
        // The same click listener serves OK and Cancel, telling them apart by the which argument.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, dialogListener)
                .setNegativeButton(android.R.string.cancel, dialogListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();

    }

    /**
     * Background pass that reconciles cache records with files on disk and with the service's
     * playback state for every track in the playlist; it returns true if anything changed so
     * onPostExecute redraws the list. All state is reached through its activity field.
     */
    final class CacheSyncTask extends AsyncTask
    {
    	Audio364501 activity;

        @Override
        protected final void onCancelled()
        {
        }

        @NonNull
        @Override
        protected final Object doInBackground(Object[] params)
        {
        	// Nothing happens without both a playlist and a cache service, and the loops stop
        	// early once the task is cancelled.
        	Playlist playlist = activity.playlist;
        	boolean result = false;
            if (playlist != null && activity.cacheService != null) {
                // When storage is unavailable, isCached stays false below, so every downloaded
                // record is marked not downloaded.
                boolean cacheMode = NetworkState.isStorageAvailable();
                boolean prefetchMode = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean playingPlaylist =
                            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // Current track on this playlist, otherwise a placeholder item used for the
                    // isSameAs comparison.
                    AudioItem track =
                            playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            boolean isCurrentTrack = item.isSameAs(track);
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A record flagged downloaded whose file is missing or unnamed
                                // loses the flag.
                                if (cacheItem.downloaded) {
                                    boolean isCached = false;

                                    if (cacheMode) {
                                        if (activity.cacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0) {
                                            File cacheFile = new File(activity.cacheService.getFilePath(
                                                    cacheItem.fileName));
                                            if (cacheFile.exists()) {
                                                isCached = true;
                                            }
                                        }
                                    }

                                    if (!isCached) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)  {

                                    // A DOWNLOADED state without the flag is resolved by the file:
                                    // it exists, so the flag is set; it is missing, so the state
                                    // resets to NONE.
                                    boolean isCached = false;

                                    if (cacheMode) {
                                        if (activity.cacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0) {
                                            File cacheFile = new File(activity.cacheService.getFilePath(
                                                    cacheItem.fileName));
                                            if (cacheFile.exists()) {
                                                isCached = true;
                                            }
                                        }
                                    }

                                    // make sure the correct "download finished" state
                                    // matches the actual existence of the file
                                    if (isCached) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }

                                    result = true;
                                }

                                CacheItem.CacheState cachedState = cacheItem.state;
                                // Queued items start downloading when downloads are allowed,
                                // except live streams and non-downloadable items.
                                if (prefetchMode && cachedState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if ((cachedState == CacheItem.CacheState.PLAYING ||
                                    cachedState == CacheItem.CacheState.STREAMING) &&
                                        (!playingPlaylist || !isCurrentTrack)) {
                                    // no matter what, it can't stay in these states
                                    // after the playlist changes...

                                    activity.cacheService.setState(
                                            uri, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                            // The current track's record mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (playingPlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(
                                                uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        // MediaPlayer
                                        activity.cacheService.setState(
                                                uri, CacheItem.CacheState.PLAYING);
                                    }
                                    result = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setState(
                                            uri, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }

                }  else {
                    // Without a service only the file checks run; playback states are left as they
                    // are.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.contains(uri)) {

                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean isCached = false;

                                    if (cacheMode) {
                                        if (activity.cacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0) {
                                            File cacheFile = new File(
                                                    activity.cacheService.getFilePath(cacheItem.fileName));
                                            if (cacheFile.exists()) {
                                                isCached = true;
                                            }
                                        }
                                    }

                                    if (!isCached) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        result = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)  {

                                        boolean isCached = false;

                                        if (cacheMode) {
                                            if (activity.cacheService != null &&
                                                    cacheItem.fileName != null &&
                                                    cacheItem.fileName.length() > 0) {
                                                File cacheFile = new File(activity.cacheService.getFilePath(
                                                        cacheItem.fileName));
                                                if (cacheFile.exists()) {
                                                    isCached = true;
                                                }
                                            }
                                        }

                                        // make sure the correct "download finished" state
                                        // matches the actual existence of the file
                                        if (isCached) {
                                            activity.cacheService.setDownloaded(uri, true);
                                        } else {
                                            activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                        }

                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Boxed so onPostExecute can unbox it from the untyped result.
            return result ? new Boolean(true) : new Boolean(false);
        }

        /**
         * When all background processing for this task has finished...
         * @param verboseResult The result of the operation computed by doInBackground(Params...).
         */
        @Override
        protected final void onPostExecute(Object verboseResult)
        {
        	// A cancelled task does not touch the view; otherwise the list is redrawn only when
        	// something changed.
        	Boolean result = (Boolean)verboseResult;
            if (!isCancelled()) {
                if (result && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Receives SetRingtoneService's RINGTONE_SET and ERROR broadcasts while the activity is
     * started.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev710560.app830307.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev710560.app830307.SetRingtoneService.ERROR".equals(action)) {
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
     * Turns service broadcasts into UI updates, but only while the service holds this activity's
     * playlist; anything else is ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.mivorio.dev710560.app830307.broadcast.STATE_CHANGED".equals(action)) {
                String stateValue = intent.getStringExtra("com.mivorio.dev710560.app830307.extra.STATE");
                intent.getIntExtra("com.mivorio.dev710560.app830307.extra.PLAYER_TYPE", 0);
                // valueOf needs the exact constant name in the STATE extra.
                switch (AudioService.PlaybackState.valueOf(stateValue)) {
                    // Stopped resets the seek bar and time, shows the play button, stops blinking
                    // and blanks the title unless it already reads no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();

                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        refreshPlaybackUi();

                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    // Paused shows play and starts the blinking time display, which the Playing
                    // and Stopped cases stop again.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }

                // The list is redrawn after every state change so rows can reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev710560.app830307.broadcast.POSITION_CHANGED".equals(action)) {

                // Position updates need the cached seek bar; onStop clears it so late broadcasts
                // are dropped.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev710560.app830307.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev710560.app830307.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String trackTitle = intent.getStringExtra("com.mivorio.dev710560.app830307.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track; while the service is stopped and a real title is
                // showing, the new text is blanked instead.
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    trackTitle = "";
                }
                setTrackTitle(trackTitle);
            } else if ("com.mivorio.dev710560.app830307.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev710560.app830307.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.mivorio.dev710560.app830307.extra.ERROR_MESSAGE");
                if (msg != null) {
                    // A null message leaves the title unchanged.
                    setTrackTitle(msg);
                }
            }
        }
    }

    /**
     * Builds the share text: the title, then album, artist and grouping in brackets, then the URI
     * for web items. E.g. title "Song", album "A", no artist, grouping "G" gives "Song (A, G)".
     * Without a title the URI alone is used. A non-empty result goes through the listening_to
     * format; an empty one is returned as is.
     */
    private String nowPlayingText(@Nullable AudioItem track)
    {
        String trackName = "";

        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {

                trackName = title;

                String album = track.album;
                String artist = track.artist;
                // The grouping part of the text is taken from the track's year.
                String grouping = track.year;

                boolean hasAlbum = album != null  && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasGrouping = grouping != null && grouping.length() > 0;

                if (hasAlbum || hasArtist || hasGrouping) {
                    trackName += " (";
                    if (hasAlbum) {
                        trackName += album;
                        if (hasArtist) {
                            trackName += ", " + artist;
                        }
                        if (hasGrouping) {
                            trackName += ", " + grouping;
                        }
                    } else if (hasArtist) {
                        trackName += artist;
                        if (hasGrouping) {
                            trackName += ", " + grouping;
                        }
                    } else if (hasGrouping) {
                        trackName += grouping;
                    }
                    trackName += ")";
                }

                if (track.hasShareableUri()) {
                    if (trackName.length() > 0) {
                        trackName += " ";
                    }
                    trackName += track.uri;
                }

            } else {
                // Without a title the uri alone is used, if present.
                String uri = track.uri;
                if (uri != null && uri.length() > 0) {
                    trackName = track.uri;
                }
            }
        }

        // An empty result stays empty so callers can detect it and substitute their own fallback
        // text.
        return trackName.length() == 0 ? "" : getString(R.string.listening_to, trackName);
    }

    /**
     * True whenever the service holds the same playlist as this activity, whether it is playing,
     * paused or stopped.
     */
    private boolean isCurrentPlaylistPlaying()
    {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Acts only once the time view is known, and forces it visible so the last blink cannot leave
     * it hidden.
     */
    private void stopBlink()
    {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Copies the service position into the seek bar and time label and reschedules itself every
     * 1000 ms while the service plays; a missing service or seek bar ends the loop. Position -1
     * shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {

                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // update again in a second
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * The pause button shows only when playing and the service holds this playlist; exactly one of
     * the two buttons is visible whenever both exist.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean showPause = playing && isCurrentPlaylistPlaying();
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
     * Publishes the playlist to the manager before sending SAVE, since the manager takes it from
     * there rather than from the intent.
     */
    private void savePlaylistToService()
    {
        Intent intent = new Intent(
                "com.mivorio.dev710560.app830307.Audio364501.PlaylistManager.action.SAVE", null,
                this, Audio364501_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.FILENAME", "Audio364501_playlist.json");
        Audio364501_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Brings a newly loaded playlist in line with the one held by the service
     * and hands it to the service.
     */
    private void syncWithServicePlaylist(@Nullable Playlist newPlaylist)
    {
        // By the time the receiver calls this, the playlist field already holds the new list, so
        // the equality check compares the service list with it; a different playlist in the
        // service returns early without handing anything over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept when its item matches what is playing;
                    // otherwise the playing item is searched in the new list, first as an item and
                    // then by uri, and -1 leaves the current index unchanged.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(
                            servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {

                        // track at same filename isn't in same position,
                        // so find first match of that track.  On the off
                        // chance that there are two identical filenames
                        // in the list, the one the user just clicked on might
                        // not be selected, but it's the best we can do
                        // right now.

                        AudioItem selectedTrack = audioService.getCurrentItem();
                        if (selectedTrack != null) {
                            trackIndex = newPlaylist.indexOf(selectedTrack);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(selectedTrack.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // Copies the service's playback state so the list rows reflect it.
                newPlaylist.playbackState = audioService.getState();
            }

            // Also reached when the service has no playlist, in which case the new list is simply
            // handed over.
            audioService.setPlaylist(newPlaylist);
            audioService.playlistOffset = 0;
        }
    }

    /**
     * Applies manager results: a loaded or expanded playlist replaces ours and is synced into the
     * service and the view, a missing save triggers expansion, and an expansion error stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev710560.app830307.Audio364501.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Decided before the swap: true when a service exists and holds no playlist or the
                // same playlist as ours, so only then is the new list pushed to it below.
                boolean handleReceivedPlaylistAsChanged = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    handleReceivedPlaylistAsChanged = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio364501_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // The stored repeat and shuffle modes are applied to the new list, overriding
                    // whatever it was saved with.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshPlaylistView();

                    setShuffleIndicator(getShuffleMode());
                    setRepeatIndicator(getRepeatMode());

                    // Newly loaded/expanded playlist...try to save for next time.
                    savePlaylistToService();

                    if (handleReceivedPlaylistAsChanged) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistOffset = 0;
                    }

                    refreshPlaybackUi();

                    if (audioService != null && isCurrentPlaylistPlaying()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev710560.app830307.Audio364501.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action)) {
                // No saved playlist could be loaded, so it is built by expansion, which replies
                // with PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.mivorio.dev710560.app830307.Audio364501.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action)) {

                // Same handling as a load, without saving, since the expand request already asked
                // the manager to save afterwards.
                boolean handleReceivedPlaylistAsChanged = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    handleReceivedPlaylistAsChanged = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio364501_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {

                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshPlaylistView();

                    setShuffleIndicator(getShuffleMode());
                    setRepeatIndicator(getRepeatMode());

                    if (handleReceivedPlaylistAsChanged) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistOffset = 0;
                    }
                }

                // Stops the spinner even when no new playlist was produced.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev710560.app830307.Audio364501.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev710560.app830307.Audio364501.PlaylistManager.broadcast.ERROR".equals(action)) {
                // STATUS holds a PlaylistStatus name; only an expansion error changes the UI.
                String status = intent.getStringExtra(
                        "com.mivorio.dev710560.app830307.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }

        }
    }

    /**
     * Transport buttons: play starts the service on our current index (0 without a playlist); prev
     * and next go through the service when it holds this playlist and otherwise only move our own
     * index and redraw the list.
     */
    @Override
    public void onClick(@Nullable View view)
    {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistOffset = 0;
                        Intent playIntent =
                                new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        // With no current track, getCurrentIndex may give -1, which is sent as is.
                        int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                        playIntent.putExtra("com.mivorio.dev710560.app830307.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev710560.app830307.extra.PLAYER_TYPE", 0);
                        startService(playIntent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent pauseIntent =
                                new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent stopIntent =
                                new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                case R.id.prev:
                    if (isCurrentPlaylistPlaying()) {
                        Intent prevIntent =
                                new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(prevIntent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isCurrentPlaylistPlaying()) {
                        Intent nextIntent =
                                new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(nextIntent);
                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                // Toggles between SEQUENTIAL and SHUFFLE with a toast naming the new state.
                case R.id.indicator_shuffle:

                    Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                    if (currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }

                    break;
                case R.id.indicator_repeat:

                    Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                    // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
                    // for each step.
                    switch (currentRepeatMode) {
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
                                    (String) getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Rebuilds the playback controls from the service: enabled with position, duration and title
     * when it holds this playlist, otherwise disabled, zeroed and showing no_track.
     */
    private void refreshPlaybackUi()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {

            if (audioService != null && isCurrentPlaylistPlaying()) {

                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no view is cached or no real title is shown
                    // yet.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    String positionText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);

                    // A duration of -1 shows 0:00 as the total time.
                    position = audioService.getDuration();
                    positionText = position != -1 ? TimeFormatter.format(position) : "0:00";
                    setTotalTimeText(positionText);

                    // Starts the once-a-second progressUpdater loop only while playing.
                    if (audioService.isPlaying()) {
                        // update again in a second
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A user drag seeks the service only when it holds this playlist, but the time
                // label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {

                    // happens when the value has actually changed
                    // (like if you click on the progress bar
                    // to make it jump)
                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress,
                                                  boolean fromUser)
                    {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isCurrentPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                // Buttons follow the service's playing state after the seek bar is set up.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();

                // The list is redrawn so rows drop any playing marks.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
