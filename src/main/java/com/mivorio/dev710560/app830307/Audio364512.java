/*
 * Shows a list of audio tracks, drives a bound playback service, and mirrors that service's state
 * in a row of player controls above the list. The playlist is either built at once from resource
 * arrays or obtained from a playlist manager service, which loads, expands and saves it and
 * reports back by local broadcast to PlaylistManagerReceiver; that receiver swaps in the new
 * playlist and hands it to the playback service through syncServicePlaylist. Commands reach the
 * service as intents carrying its action strings and a track index, and state comes back through
 * AudioServiceReceiver broadcasts and a once-per-second polling runnable. Context-menu choices
 * carry the track index as the menu item id and lead through permission prompts to a ringtone
 * service, sharing, cache downloads or a track-info dialog filled by background tasks. onStart
 * binds the service and registers the receivers, and onStop undoes both.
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
 * The activity is the click listener for the control buttons and the adapter's item-click and
 * context-menu listener. Each callback therefore dispatches on a view id, a track index or a menu
 * group id instead of holding per-row listeners.
 */
public class Audio364512 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean sEnabled = true;
    /**
     * Static, so every instance of this activity shares one helper; only isParentReachable uses it
     * here.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

    private AudioLoader serviceHolder;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Set from the binder in playerConnection, and null until the first connection. Nearly every
     * method checks it before use because commands can arrive before binding completes. onDestroy
     * clears it.
     */
    private AudioService audioService;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The playlist this screen shows. When the service already holds a matching playlist, this
     * field is pointed at the service's own instance, so both sides see the same current index and
     * order.
     */
    private Playlist playlist;

    /**
     * Last text written to the track title view, kept even when the view is missing so it survives
     * recreation via onSaveInstanceState. Several branches compare it with the no_track string to
     * tell the placeholder from real text.
     */
    private String statusText;
    private TextView trackTitleView;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Set to true when the framework asks for a non-configuration instance and reset in onPause.
     */
    private boolean configChanging;

    private boolean cacheServiceBound;
    /**
     * Tint for active controls until applyToolbarColors replaces it with a theme or swatch text
     * color.
     */
    private int accentColor = 0xDFFFFFFF;
    /**
     * Tint for the shuffle and repeat indicators when their mode is off; applyToolbarColors
     * recomputes it from accentColor.
     */
    private int inactiveColor = 0xDFFFFFFF;
    private int toolbarColor;
    /**
     * True when the resource arrays describe a playlist that must be expanded by the playlist
     * manager rather than built directly; saved across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Track index requested by the launching intent, -1 for none. It is consumed exactly once,
     * either when the service connects or in refreshList, and reset to -1 afterwards.
     */
    private int autoPlayTrack = -1;
    /**
     * Asks for track 0 to start once both playlist and service are available; cleared by whichever
     * path starts it.
     */
    private boolean playFirstOnLoad;
    /**
     * Refresh action item, held only while the options menu has one, so spinner calls can reach
     * it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the refresh spinner should be running while no menu item exists yet;
     * onCreateOptionsMenu replays it. Saved across recreation.
     */
    private boolean refreshSpinning;
    /**
     * Whether the options menu keeps the refresh item; saved across recreation.
     */
    private boolean refreshAvailable;

    /**
     * Background reconciliation of cache entries; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Cache service reference from cacheConnection; callers fall back to starting
     * AudioCacheService with an intent when this is null.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * These flags gate both which context-menu entries are added and whether a chosen entry is
     * acted on.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;

    /**
     * Passed to AppStrings.appName when building the fallback share text.
     */
    int shareTextMode = -1;

    /**
     * serviceBound and serviceBinding together stop onStart and playTrack from binding twice, and
     * tell onStop whether an unbind is owed.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName comp, IBinder binder) {
            // The binder is cast to ServiceBinder and its serviceRef dereferenced; the result may
            // be null, which the checks that follow allow for.
            audioService = ((AudioService)((ServiceBinder) binder).serviceRef.get());
            Audio364512.this.serviceBound = true;
            // Refreshes seek bar, times and play/pause buttons now that a service reference
            // exists.
            updateControls();
            // A service already paused on this playlist resumes the blinking time display that
            // signals pause.
            if (audioService != null && isServicePlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            // Reconciles the two playlists before any auto-play, so playTrack later hands the
            // service the right instance.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service gets our playlist without starting playback; offset 0 and
                // continue-playback off make it start from our indices.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playlistOffset = 0;
                    audioService.setContinuePlayback(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playlistOffset = 0;
                    audioService.setContinuePlayback(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // The intent's track wins over playFirstOnLoad, and both are cleared so a later
                // reconnection does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnLoad = false;
                } else if (playFirstOnLoad) {
                    playTrack(0);
                    playFirstOnLoad = false;
                }
            }
            // Indicators are redrawn after binding because the mode getters fall back to the
            // service when preferences are unavailable.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName comp) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy or
            // the next connection.
            Audio364512.this.serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName mComponentName, IBinder mBinder) {
            // Same binder unwrapping as the player connection, but the result is used without a
            // null check.
            cacheService = ((AudioCacheService)((ServiceBinder) mBinder).serviceRef.get());
            cacheServiceBound = true;
            // mergeCache runs on the shared cache file name before openCache opens this activity's
            // own file name, in that order.
            cacheService.mergeCache("audio_cache.dat");
            cacheService.openCache("Audio364512_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName comp) {
            cacheServiceBound = false;
            // serviceHolder is only ever reset here.
            serviceHolder = null;
        }
    };

    // Toggles the current time view to make it blink while paused
    private BlinkController blinker = new BlinkController(new Runnable() {

        @Override
        public final void run() {
            // Runs on each tick of the blinker; the view may not exist yet, in which case the tick
            // is ignored and blinkVisible stays as it is.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Visibility the next blink tick will apply; it flips after each applied tick so the time text
     * alternates.
     */
    private boolean blinkVisible = false;
    /**
     * Created during construction on the main thread, so runnables posted to it run on the UI
     * thread; showTrackInfo and onPrepareDialog rely on that.
     */
    private final Handler handler = new Handler();
    /**
     * Polls the service position once a second while it plays. Each run reposts itself only if the
     * service still reports playing, so the loop ends on pause or stop and updateControls or a
     * Playing broadcast restarts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();
                // -1 is the service's signal for no position; the text falls back to 0:00 while
                // the raw value goes to the seek bar.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    // Posted on the seek bar view rather than the handler, so the delay is tied to
                    // the view's message queue.
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    @Override
    protected String getActivityTitleForAnalytics() {
        // Title used for analytics labels, taken from the same string resource as the toolbar
        // title.
        return getString(R.string.Audio364512_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Display rotation captured at creation; -1 until onCreate reads it.
     */
    private int rotation = -1;

    /**
     * Builds the control row and list, restores saved dialog and status state, then either starts
     * a playlist load, builds the playlist directly, or waits for a manager operation already
     * running. The order matters: controls and recycler must exist before refreshList or
     * setTrackTitle touch them.
     */
    @Override
    public void onCreate(Bundle mSavedInstanceState) {
        super.onCreate(mSavedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio364512_activity_title);

        // The stub is replaced by the controls layout; NO_ID lets the inflated root keep its own
        // id, which onToolbarSwatchReady later looks up.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only if not already cached and wired to this activity's onClick,
        // which switches on their ids.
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
        if (nextButton!= null) {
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

        // The list is required; later code such as playTrack and refreshList calls recyclerView
        // without further checks.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // True when the saved state held a track-info request in progress; it and showingTrackInfo
        // decide the playlist cache age below.
        boolean gettingTrackInfo = false;
        // Keys here must match those written in onSaveInstanceState; the track-info values feed
        // onPrepareDialog when the restored dialog is shown again.
        if (mSavedInstanceState != null) {
            showingTrackInfo = mSavedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = mSavedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) mSavedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = mSavedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = mSavedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = mSavedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = mSavedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = mSavedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = mSavedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = mSavedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = mSavedInstanceState.getString("StatusText");
            // Restores the title text so the control row shows what it showed before recreation.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // The refresh spinner and refresh item flags are restored so the recreated menu looks
            // the same.
            refreshSpinning = mSavedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshAvailable = mSavedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = mSavedInstanceState.getBoolean("PlaylistIsExpandable");

        }

        Intent intent = getIntent();
        if (intent != null) {
            // Track index requested by whoever launched this screen, -1 when absent.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Only onConnected and refreshList start track 0, and this reset means neither does so
        // unless something sets the flag later.
        playFirstOnLoad = false;
        // While the manager is still loading or expanding, its result broadcast will supply the
        // playlist, so no new request is made.
        if (!Audio364512_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandability is decided from the track types and files arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio364512_track_types, R.array.Audio364512_track_files);

            if (playlistExpandable) {
                refreshAvailable = true;
                // Example: with no track-info dialog involved the age is 24 * 60 * 60 * 1000 =
                // 86,400,000 ms; with one being restored or fetched it stays 0.
                long maxAge = 0;
                if (!showingTrackInfo && !gettingTrackInfo) {
                    maxAge = 24 * 60 * 60 * 1000;
                }
                // Result arrives later as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED on
                // PlaylistManagerReceiver.
                loadPlaylist(maxAge);
            } else {
                // A plain playlist is built right away from the file, title, description and type
                // arrays, with stored shuffle and repeat modes, so no manager round trip is
                // needed.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio364512/playlist_830307_710560_364512";
                Playlist.PlaylistExpander trackExpander = expander.fromResources(this, R.array.Audio364512_track_files,
                        R.array.Audio364512_track_titles, R.array.Audio364512_track_descriptions,
                        R.array.Audio364512_track_types);
                trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                // Owner class name recorded on the playlist is this activity's class.
                trackExpander.ownerClassName = getClass().getName();
                playlist = trackExpander.build();

                // Attaches or updates the adapter and handles any pending auto-play.
                refreshList();
            }
        } else {
            // On a fresh start the flags come from the arrays; after recreation they were already
            // restored from the bundle.
            if (mSavedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio364512_track_types, R.array.Audio364512_track_files);
                refreshAvailable = playlistExpandable;
            }
            // If the menu item does not exist yet, startRefreshSpinner only sets the flag and
            // onCreateOptionsMenu starts it.
            if (Audio364512_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 asks applyToolbarColors to take the text color from the toolbar theme.
        applyToolbarColors(-1);
    }

    @Override
    protected void setContentView() {
        // Layout supplying the music_controls stub, recycler, ad container and control views that
        // onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onRestoreInstanceState(Bundle mSavedInstanceState) {
        super.onRestoreInstanceState(mSavedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * On return from the background an expandable playlist may have changed on disk. EXPANDED
     * status triggers a fresh expansion, SAVED a load with a one-day age; other statuses do
     * nothing here.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audio364512_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24*60*60*1000);
            }
        }
    }

    /**
     * Writes the keys onCreate reads back; the pending track-info item is saved only when
     * non-null, and onCreate treats its presence as a request in progress.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the dialog's scroll view only while the dialog is
        // showing; otherwise the last stored value is kept in the field but not written.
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
    protected boolean isParentReachable() {
        // Delegates to the shared helper with the "material" key.
        if (activityHelper.isReachable(this, "material")) {
            return true;
        }
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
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
        // Parent activity class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettings. If the
     * permission is now granted and a request is pending, the flow continues to the storage
     * permission step; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingPermissionType, pendingTrackIndex);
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

    /**
     * Asks the playlist manager to load the saved JSON playlist if it is no older than
     * maxAgeMillis; the answer comes back by broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev710560.app830307.Audio364512.PlaylistManager.action.LOAD",
                null, this, Audio364512_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.FILENAME", "Audio364512_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; back or
     * outside-touch goes to the separate cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Uri of the last live stream whose metadata lookup returned nothing; later lookups for that
     * same uri skip the network. Volatile and saved across recreation.
     */
    volatile String lastBadHtml;
    /**
     * Example: with lastBadHtml "a", uri "b" gives true and uri "a" gives false; a null uri gives
     * false.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && ! url.equals(lastBadHtml);
    }

    /**
     * One Toast is created lazily and reused, so a new message replaces the text of one already on
     * screen instead of queueing behind it. Null or empty messages are ignored.
     */
    private void showToast(String message) {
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
     * With color -1 the accent comes from the toolbar theme's text color; any other value is used
     * directly. The inactive tint is then derived from the accent and both are applied to the
     * controls.
     */
    private void applyToolbarColors(int color) {

        if (color == -1) {
            int toolbarTheme = ThemeUtils.themeAttrResId(this, R.attr.toolbar_theme);
            // If the theme attribute resolves to 0, accentColor keeps its previous value.
            if (toolbarTheme != 0) {
                color = ThemeUtils.textColor(ThemeUtils.themed(this, toolbarTheme));
                accentColor = color;
            }
        } else {
            accentColor = color;
        }

        // Without a toolbar theme the inactive tint equals the accent, so the indicators look
        // active in every mode.
        inactiveColor = accentColor;
        int theme = ThemeUtils.themeAttrResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveColor = ThemeUtils.inactiveColor(ThemeUtils.themed(this, theme), accentColor);
        }

        final ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(accentColor);
        }
        final ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor,PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(accentColor);
        }
    }

    /**
     * SHUFFLE only retints, keeping whatever drawable is set; every other mode resets to the
     * shuffle icon in the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor,PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(accentColor,PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor,PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to our playlist and the service's, reshuffling where needed, then redraws
     * the indicator, stores the mode and shows the optional message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Only turning shuffle on reorders; switching to SEQUENTIAL just sets the mode here.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                if (recyclerView.getAdapter() != null) recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service copy is reshuffled only when its order differs from ours. When playlist
            // is the service's own instance, the shuffle above already reordered it, so the same
            // order means it is not shuffled twice.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && ( playlist != null ? ! servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored as the enum name under PLAYLIST_MODE, which getShuffleMode parses back
                // with valueOf.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so a getShuffleMode call right after sees the new
                // value.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF and unknown modes show the plain repeat icon in the inactive tint; ONE_TRACK switches to
     * the repeat-one icon, and ALL_TRACKS keeps the plain icon; both use the accent tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.themeAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service gets the mode first, then our playlist, then the indicator, preferences under
     * REPEAT_MODE, and the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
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

    /**
     * Pause shows only when playing is true and the service holds this playlist. Example: the
     * service playing another screen's playlist still leaves the play button visible here.
     */
    private void setPlayPauseVisible(boolean playing) {
        boolean showPause = playing && isServicePlayingThisPlaylist();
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
     * Track whose info is being fetched; set when the info entry is chosen and cleared when
     * results arrive or the request is cancelled. It is saved as a parcelable so a recreated
     * activity can resume the request.
     */
    AudioItem pendingTrackInfoItem;

    /**
     * Returns "audio_event".
     */
    private static String getEventName() { return "Audio".toLowerCase() + "_event"; }

    /**
     * Builds share text as title followed by the non-empty album, artist and year in parentheses,
     * then the uri if shareable. Without a title it uses the uri alone, and without either it
     * returns "". Example: title "A", artist "B", no album or year, shareable uri "u" gives "A (B)
     * u" inside the listening_to string.
     */
    private String getListeningText(AudioItem audioItem) {
        String trackTitle = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                if (haveAlbum || haveArtist || haveYear) {
                    trackTitle = title + " (";
                    if (haveAlbum) {
                        trackTitle += album;
                        if (haveArtist) {
                            trackTitle += ", " + artist;
                        }
                        if (haveYear) {
                            trackTitle += ", " + year;
                        }
                    } else {
                        if (haveArtist) {
                            trackTitle += artist;
                            if (haveYear) {
                                trackTitle += ", " + year;
                            }
                        } else if (haveYear) {
                            trackTitle += year;
                        }
                    }
                    trackTitle += ")";
                } else {
                    trackTitle = title;
                }

                if (audioItem.hasShareableUri()) {
                    String uri = audioItem.uri;
                    if (trackTitle.length() > 0) {
                        trackTitle = trackTitle + " ";
                    }
                    trackTitle = trackTitle + uri;
                }
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    trackTitle = audioItem.uri;
                }
            }
        }
        // An empty result stays empty so callers can swap in their own fallback text.
        return trackTitle.length() == 0 ? "" : getString(R.string.listening_to, trackTitle);
    }

    /**
     * Stores the pending request, then asks for confirmation. OK opens the system write-settings
     * screen for this package with request code 50, and onActivityResult continues from there; any
     * other answer or cancel clears the pending values.
     */
    private void requestWriteSettings(int permissionType, final int trackIndex) {
        pendingPermissionType = permissionType;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent permissionRequest = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                permissionRequest.setData(Uri.parse("package:com.mivorio.dev710560.app830307"));
                                startActivityForResult(permissionRequest, 50);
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
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Before API 23 there is no runtime write-settings permission, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Pending permission type (1 ringtone, 2 notification, 3 alarm) and track index, -1 when
     * nothing is pending; they carry the request across dialogs and permission callbacks.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    /**
     * The permission type doubles as the request code so onRequestPermissionsResult can tell which
     * sound to set. When storage permission is already granted the sound is set at once and the
     * pending values are cleared.
     */
    private void requestStoragePermission(final int permissionType, final int trackIndex) {
        pendingPermissionType = permissionType;
        pendingTrackIndex = trackIndex;
        // Without the permission, a rationale dialog comes first if the platform advises one;
        // otherwise the system request goes out directly.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio364512.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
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
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        permissionType);
            }
        } else {
            // Maps permission type to ringtone type: 1 to 1, 2 to 2, 3 to 4; other types do
            // nothing.
            switch (permissionType) {
                case 1:
                    setRingtone(trackIndex, 1);
                    break;
                case 2:
                    setRingtone(trackIndex, 2);
                    break;
                case 3:
                    setRingtone(trackIndex, 4);
                    break;
                default:
                    break;
            }

            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid item, a non-live item, and
     * telephony for ringtones, with a toast for each failure. On success SetRingtoneService gets
     * the item, folder and type.
     */
    private void setRingtone(int trackIndex, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem ringtone = null;
                if (playlist.isValidIndex(trackIndex)) {
                    ringtone = playlist.getItem(trackIndex);
                }
                if (ringtone != null) {
                    if (ringtone.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Type 1 is refused only on devices whose telephony reports no phone type.
                    if (!isPhoneCapable() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev710560.app830307.SetRingtoneService.AUDIO_ITEM", ringtone);
                    intent.putExtra("com.mivorio.dev710560.app830307.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev710560.app830307.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Types 1, 2 and 4 map to label strings and any other value throws; every call in this class
     * passes one of those three.
     */
    private String getTypeLabel(int type) {
        int labelId;
        switch (type) {
            case 1:
                labelId = R.string.ringtone;
                break;
            case 2:
                labelId = R.string.notification_sound;
                break;
            case 4:
                labelId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(labelId);
    }

    /**
     * A missing telephony manager counts as phone-capable.
     */
    private boolean isPhoneCapable() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The text is stored even if the view is missing, so it can still be saved and restored.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Moves the playlist's current index, then, if the adapter has an item there and a service
     * reference exists, hands our playlist to the service and starts its play action with the
     * index. Without a service reference nothing is sent.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;

        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackIndex);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playlistOffset = 0;
                audioService.setContinuePlayback(false);
                Class<? extends AudioService> serviceClass = audioService.getClass();
                Intent intent = new Intent(audioService.getPlayAction(), null, this, serviceClass);
                intent.putExtra("com.mivorio.dev710560.app830307.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // Dropping the cached view makes updateControls overwrite the title with the
                // service's now-playing text.
                trackTitleView = null;

                // If not bound yet, the same play intent is used to bind, and the connection
                // callback runs updateControls.
                if (! serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, BIND_AUTO_CREATE);
                } else {
                    updateControls();
                }
            }
        }
    }

    /**
     * Refreshes the control row from the service. It is active only when the service holds this
     * playlist; otherwise everything resets to the placeholder state.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isServicePlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no view is cached, no text is stored, or the
                    // placeholder is showing, so a custom title or error message stays.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    // A duration of -1 leaves the total time at 0:00.
                    String totalTimeText = "0:00";
                    if (duration != -1) {
                        totalTimeText = TimeFormatter.format(duration);
                    }
                    setTotalTimeText(totalTimeText);

                    // Starts the polling loop in progressUpdater when playing; the loop stops on
                    // its own once playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A user drag seeks the service only while it holds this playlist, but the time
                // text follows the thumb either way. Programmatic progress changes are ignored by
                // the fromUser check.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isServicePlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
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

                boolean playing = audioService.isPlaying();
                setPlayPauseVisible(playing);
            } else {
                // Placeholder state: disabled seek bar at 0, play button, 0:00 times, no_track
                // title, blinking stopped, and rows redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayPauseVisible(false);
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

    /**
     * True whenever both references exist and the service's playlist matches ours by
     * isSamePlaylist, whether the service is playing, paused or stopped.
     */
    private boolean isServicePlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Forces the time text visible after stopping, since the blinker may have left it hidden.
     */
    void stopBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * If the menu item exists its action view is expanded and the deferred flag cleared; otherwise
     * the flag asks onCreateOptionsMenu to start the spinner.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * Collapses the action view if present and always clears the deferred flag.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * The playlist goes to the manager through a static handoff set before startService, so it is
     * in place when the SAVE intent is handled.
     */
    private void savePlaylistToDisk() {

        Intent intent = new Intent("com.mivorio.dev710560.app830307.Audio364512.PlaylistManager.action.SAVE",
                null, this, Audio364512_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.FILENAME", "Audio364512_playlist.json");
        Audio364512_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hands the manager a new playlist shell with path, automatic expansion, the stored modes and
     * owner class, plus the resource array ids and file name. The manager fills and saves it, then
     * reports PLAYLIST_EXPANDED or ERROR. The spinner runs until one of those broadcasts stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev710560.app830307.Audio364512.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio364512_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio364512/playlist_830307_710560_364512";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio364512_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.FILES_RES_ID", R.array.Audio364512_track_files);
        intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio364512_track_titles);
        intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio364512_track_descriptions);
        intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio364512_track_types);
        intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.FILENAME", "Audio364512_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Saves the first fully visible row, 0 when none, into this activity's private preferences,
     * plus playback state and current track when a playlist exists. refreshList reads listIndex
     * back to restore the scroll.
     */
    private void savePosition() {

        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Creates the adapter on first use or points the existing one at the current playlist,
     * restores the saved scroll row, then serves any pending auto-play.
     */
    private void refreshList() {

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio364512));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // Defaults to row 0 when nothing was saved.
            int position = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }

        // Pending auto-play needs a bound service. It plays when the service is stopped, or
        // when it is paused on a different playlist. A pause on this same playlist is left alone.
        // autoPlayTrack is consumed either way, and playFirstOnLoad is cleared on both play paths.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && ! samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (playFirstOnLoad) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && ! samePlaylist)) {
                    playTrack(0);
                }
            } else {
                // With nothing pending, returning here skips the reset of playFirstOnLoad, which
                // is already false.
                return;
            }
            playFirstOnLoad = false;
        }
    }

    /**
     * A named preferences file shared by the mode getters and setters, separate from the
     * per-activity preferences used by savePosition.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev710560.app830307.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF; valueOf throws if an unknown name was
     * stored. Only when preferences are unavailable does it fall back to the playlist, then the
     * service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode;
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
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

    /**
     * Same lookup as getRepeatMode for the shuffle mode, with SEQUENTIAL as the stored default and
     * last fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode;
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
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

    // Hands the newly loaded playlist to the service, keeping the service's current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing unless both the service and the new playlist exist. An empty service simply
        // receives the new playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                // If the service holds something other than our playlist and also not a matching
                // one, it is left alone and the method returns without handing over.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if it still points at the item the
                    // service reports playing. Otherwise the item is found in the new list by
                    // item, then by uri. Example: the service plays X at index 3 and the reloaded
                    // list has one new track in front, so indexOf finds X at 4 and 4 becomes
                    // current.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(
                            servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index that was not found (-1) leaves the new playlist's current index as
                    // it was.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Playback state is copied in every case where the service had a playlist, so the
                // rows show the right state.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playlistOffset = 0;
        }
    }

    /**
     * The menu item id is the track index and the group id names the action: 6 track info, 1
     * ringtone, 2 notification sound, 3 alarm sound, 4 share. onContextItemSelected decodes both.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int itemId) {
        if (playlist != null && playlist.isValidIndex(itemId)) {
            AudioItem audioItem = playlist.getItem(itemId);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, itemId, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only when allowed and the device has telephony.
            if (ringtoneAllowed && isPhoneCapable()) {
                menu.add(1, itemId, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, itemId, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, itemId, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, itemId, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Reads the track index from the item id and switches on the group id. Handled groups return
     * true, including ones whose preconditions fail and break out; unknown groups go to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int trackIndex = menuItem.getItemId();
        if (trackIndex != -1) {
            switch (menuItem.getGroupId()) {
                case 1:
                    // Sound actions check write-settings first; requestWriteSettings detours
                    // through system settings, and the storage permission step follows either way.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, trackIndex);
                        } else {
                            requestWriteSettings(1, trackIndex);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, trackIndex);
                        } else {
                            requestWriteSettings(2, trackIndex);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, trackIndex);
                        } else {
                            requestWriteSettings(3, trackIndex);
                        }
                    }
                    break;
                case 4:
                    if (shareAllowed) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                String message = getListeningText(audioItem);
                                // Empty listening text falls back to a message built from the app
                                // name.
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to,
                                            AppStrings.appName(this, shareTextMode));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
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
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // Storing the item before showing the progress dialog matters because
                            // onPrepareDialog reads pendingTrackInfoItem to start the fetch.
                            pendingTrackInfoItem = audioItem;
                            showDialog(DIALOG_PROGRESS);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        // Group 11 downloads a downloadable, non-live track and plays it when
                        // done. The play request is wrapped in a PendingIntent handed to the cache
                        // service, along with a second PendingIntent that reloads this playlist.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from IdGenerator, so it
                            // is not matched to an earlier PendingIntent with the same intent.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev710560.app830307.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev710560.app830307.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.mivorio.dev710560.app830307.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev710560.app830307.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev710560.app830307.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio364512_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev710560.app830307.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio364512_PlaylistManager.createLoadIntent(this,
                                    "Audio364512_playlist.json");
                            playIntent.putExtra("com.mivorio.dev710560.app830307.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (autoplayIntent != null) {
                                // A bound cache service takes the call directly; otherwise a
                                // DOWNLOAD intent carries the uri, autoplay flag and PendingIntent
                                // to a started AudioCacheService.
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true, autoplayIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev710560.app830307.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev710560.app830307.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev710560.app830307.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev710560.app830307.extra.AUTOPLAY_INTENT",
                                            autoplayIntent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                return true;
                            }
                            // Reached when PendingIntent.getService returned null; the entry still
                            // counts as handled.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        // Group 12 downloads without autoplay, by direct call or by a started
                        // service with AUTOPLAY false.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri);
                                return true;
                            }
                            Intent intent = new Intent("com.mivorio.dev710560.app830307.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev710560.app830307.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev710560.app830307.extra.AUTOPLAY", false);
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                case 13:
                    // Group 13 cancels a download only when the cache service is bound; otherwise
                    // it breaks and still returns true.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                    break;
                case 14:
                // Groups 14 and 15 both start the track.
                case 15:
                    playTrack(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                case 16:
                    // Group 16 pauses, and group 17 below stops, only when the chosen row is the
                    // current track of the playlist the service holds.
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playlistOffset = 0;
                        audioService.setContinuePlayback(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playlistOffset = 0;
                        audioService.setContinuePlayback(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                    break;
                case 18:
                    // Group 18 rewinds: the live service seeks to 0 when this is its current
                    // track, and the cache's remembered position for the uri resets to 0 either
                    // way when the cache is bound. Rows are redrawn only if something changed.
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playlistOffset = 0;
                            audioService.setContinuePlayback(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setPosition(playlist.getUri(trackIndex), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setPosition(playlist.getUri(trackIndex), 0);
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
                case 19:
                    // Group 19 deletes the cached file, directly or through a started DELETE
                    // intent.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.delete(audioItem.uri);
                                return true;
                            }
                            Intent intent = new Intent("com.mivorio.dev710560.app830307.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev710560.app830307.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                            return true;
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(menuItem);
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Dialog ids for the managed-dialog calls; onCreateDialog builds and onPrepareDialog fills
     * them.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // A running metadata fetch is cancelled so its callback does not reach a destroyed
        // activity.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Cancelling the dialog stops the running fetch and removes the dialog. If no task is running,
     * the cancel does nothing beyond the platform's own dismissal.
     */
    private Dialog onCreateProgressDialog() {
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.getting_track_info));
        dialog.setIndeterminate(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                if (metadataTask != null) {
                    metadataTask.cancel(true);
                    metadataTask = null;
                    pendingTrackInfoItem = null;
                    removeDialog(DIALOG_PROGRESS);
                }
            }
        });
        return dialog;
    }

    private Toast toast = null;
    /**
     * Overwritten from preferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The track-info view is inflated here and kept in trackInfoView so onPrepareDialog and
     * onSaveInstanceState can reach its children. Both OK and cancel clear showingTrackInfo, so a
     * later save does not reopen it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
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
            case DIALOG_PROGRESS:
                dialog = onCreateProgressDialog();
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * These fields hold the track-info dialog's content. showTrackInfo fills them, onPrepareDialog
     * displays them, and the instance-state methods carry them across recreation.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    TrackInfoTask metadataTask;
    boolean showingTrackInfo;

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

    /**
     * Clears the pending request, then posts the UI work to the main-thread handler, since the
     * callback may come from a background task. The progress dialog is removed, the fields are
     * filled, and the info dialog is shown.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackMetadata metadata) {
        metadataTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS);

                    String shoutcastInfo;
                    String title;

                    // Metadata counts as real only if non-null and not the same reference that
                    // TrackMetadata.empty() returns.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String lineBreak = System.getProperty("line.separator");
                        // A non-empty song title is appended below the item title after two line
                        // separators.
                        if (metadata.getSongTitle().length() > 0) {
                            title = audioItem.title + lineBreak + lineBreak + metadata.getSongTitle();
                        } else {
                            title = audioItem.title;
                        }

                        // A nonzero status selects the online label, followed by lines for current
                        // and unique listeners, peak, max and bitrate.
                        shoutcastInfo = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineBreak +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineBreak +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineBreak +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineBreak +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        title = audioItem.title;
                        shoutcastInfo = "";
                    }
                    trackInfoTitle = title;
                    trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year are blanked, so onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // A live stream that produced no metadata is recorded, so the next info
                    // request for the same uri skips the fetch.
                    if ((metadata == null || metadata == TrackMetadata.empty()) && audioItem.type.isLiveStream()
                            && isNewBadHtml(audioItem.uri)) {
                        lastBadHtml = audioItem.uri;
                    }
                }
            });
        }
    }

    /**
     * For track info, each section (artist, album, year, stream info, description) is shown with
     * heading and divider only when its text is non-empty, and hidden otherwise. The title always
     * shows, falling back to track_has_no_title. For the progress dialog, this is where the
     * metadata fetch starts.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descHeading != null) {
                            descHeading.setVisibility(View.VISIBLE);
                        }
                        if (descLine != null) {
                            descLine.setVisibility(View.VISIBLE);
                        }
                        if (descText != null) {
                            descText.setText(trackInfoDescription);
                            descText.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the description has been laid
                            // out; otherwise the restored offset could exceed the content height.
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
                        if (descText != null) {
                            descText.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_PROGRESS:
                final AudioItem audioItem = pendingTrackInfoItem;
                if (audioItem != null) {
                    // Live streams are fetched only when not already recorded as lacking metadata;
                    // a recorded uri gets the empty result at once.
                    if (audioItem.type.isLiveStream()) {
                        if (isNewBadHtml(audioItem.uri)) {
                            pendingTrackInfoItem = audioItem;
                            TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(TrackMetadata metadata) {
                                    showTrackInfo(audioItem, metadata);
                                }
                            };
                            MetadataFetchTask task = new MetadataFetchTask(callback);
                            metadataTask = task;
                            task.execute(new String[]{audioItem.uri});
                        } else {
                            showTrackInfo(audioItem, TrackMetadata.empty());
                        }
                    } else {
                        pendingTrackInfoItem = audioItem;

                        TrackInfoTask.Listener metadataCallback = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackMetadata metadata) {
                                showTrackInfo(audioItem, metadata);
                            }
                        };

                        // Assets are opened as a file descriptor, with the playlist folder
                        // prefixed when non-empty. Example: folder "music" and uri "a.mp3" open
                        // "music/a.mp3".
                        if (audioItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(metadataCallback);
                            metadataTask = task;
                            try {
                                String asset = audioItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    asset = folder + "/" + asset;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(asset);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                metadataTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(audioItem, TrackMetadata.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            // Other tracks are read remotely from their uri.
                            RemoteMetadataTask task = new RemoteMetadataTask(metadataCallback);
                            metadataTask = task;
                            task.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    // With no pending item, as after a cancel followed by recreation, the progress
                    // dialog is removed on the next main-thread turn.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_PROGRESS);
                            }
                        });
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Dispatches control-row clicks by view id; ids it does not know are ignored.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            Intent intent;
            switch (view.getId()){
                case R.id.play:
                    if (audioService != null) {
                        Class<? extends AudioService> serviceClass = audioService.getClass();
                        // Play hands our playlist to the service, replacing whatever it held, and
                        // starts at our current index, or 0 without a playlist.
                        audioService.setPlaylist(playlist);
                        audioService.playlistOffset = 0;
                        intent = new Intent(audioService.getPlayAction(), null, this, serviceClass);
                        intent.putExtra("com.mivorio.dev710560.app830307.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.mivorio.dev710560.app830307.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.prev:
                    // With the service on this playlist, prev and next go to the service.
                    // Otherwise only our playlist's current index moves and the rows redraw;
                    // nothing plays.
                    if (isServicePlayingThisPlaylist()) {
                        intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(Audio364512.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.next:
                    if (isServicePlayingThisPlaylist()) {
                        intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.next(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(Audio364512.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }

                    break;
                case R.id.indicator_shuffle:
                    // Toggles between SEQUENTIAL and SHUFFLE from the stored mode, with a toast
                    // naming the new state.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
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
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onItemClick(int trackIndex) {
        // Negative indices, such as a row with no adapter position, are ignored.
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The request code is the permission type sent by requestStoragePermission, mapped to ringtone
     * types 1, 2 and 4 when granted. Pending values are cleared afterwards for every code,
     * including ones passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // A swatch of -1 leaves the control row background unchanged; the text color is applied
        // either way.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    /**
     * Reconciles each playlist item's cache entry with the files on storage and with the service's
     * playback state, off the main thread. It reads the outer activity's fields through activity,
     * and returns whether any entry changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio364512 activity;

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Object result) {

            // On the main thread a true result redraws the rows, unless the task was cancelled
            // meanwhile.
            boolean modified = (Boolean) result;
            if (! isCancelled()) {
                if (modified) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean modified = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // Storage availability and the download permission are read once for the whole
                // pass.
                boolean sdcardAllowed = NetworkState.isStorageAvailable();
                boolean autoDownloadAllowed = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds a different playlist, items are compared against an
                    // empty item instead of the service's current one.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (!isCancelled()) {
                            AudioItem item = activity.playlist.getItem(i);
                            if (item != null) {
                                String uri = item.uri;
                                boolean isCurrent = item.isSameAs(currentItem);
                                if (activity.cacheService.contains(uri)) {
                                    CacheItem cacheItem = activity.cacheService.getItem(uri);
                                    // Marked downloaded but the file is missing or storage is
                                    // unavailable: the downloaded flag is cleared.
                                    if (cacheItem.downloaded) {
                                        boolean fileExists = sdcardAllowed && activity.cacheService != null &&
                                                cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                                new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                        if (!fileExists) {
                                            activity.cacheService.setDownloaded(uri, false);
                                            modified = true;
                                        }
                                    } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = sdcardAllowed && activity.cacheService != null &&
                                                cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                                new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                        if (fileExists) {
                                            activity.cacheService.setDownloaded(uri, true);
                                        } else {
                                            activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                        }
                                        modified = true;
                                    }
                                    CacheItem.CacheState state = cacheItem.state;
                                    // Queued entries start downloading when auto-download is
                                    // allowed and the item is downloadable and not live.
                                    if (autoDownloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                        if (item.isDownloadable() && !item.type.isLiveStream()) {
                                            activity.cacheService.download(item.uri);
                                        }
                                    } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                            && (!samePlaylist || !isCurrent)) {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                        modified = true;
                                    }
                                }
                                // The current item's entry mirrors the service: STREAMING or
                                // PLAYING while playing, PAUSED while paused, otherwise left as it
                                // is.
                                if (samePlaylist && isCurrent) {
                                    CacheItem.CacheState newState = null;
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            newState = CacheItem.CacheState.STREAMING;
                                        } else {
                                            newState = CacheItem.CacheState.PLAYING;
                                        }
                                    } else if (activity.audioService.isPaused()) {
                                        newState = CacheItem.CacheState.PAUSED;
                                    }
                                    if (newState != null) {
                                        activity.cacheService.setState(uri, newState);
                                        modified = true;
                                    }
                                }
                            }
                        } else {
                            break;
                        }
                    }
                } else {

                    // Without a service only the file checks run; continue skips marking a change
                    // when the entry needed none.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (!isCancelled()) {
                            AudioItem item = activity.playlist.getItem(i);
                            if (item != null) {
                                String uri = item.uri;
                                if (activity.cacheService.contains(uri)) {
                                    CacheItem cacheItem = activity.cacheService.getItem(uri);
                                    if (cacheItem.downloaded) {
                                        boolean fileExists = sdcardAllowed && activity.cacheService != null &&
                                                cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                                new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                        if (!fileExists) {
                                            activity.cacheService.setDownloaded(uri, false);
                                        } else {
                                            continue;
                                        }
                                    } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = sdcardAllowed && activity.cacheService != null &&
                                                cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                                new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                        if (fileExists) {
                                            activity.cacheService.setDownloaded(uri, true);
                                        } else {
                                            activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                        }
                                    } else {
                                        continue;
                                    }

                                    modified = true;
                                }
                            }

                        } else {
                            break;
                        }
                    }
                }
            }
            // Boxed, because onPostExecute unboxes the Object result.
            return new Boolean(modified);
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions.
     */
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
     * Handles playback broadcasts only while the service holds this playlist; others are dropped
     * at once.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (! isServicePlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev710560.app830307.broadcast.STATE_CHANGED".equals(action)) {
                String stateValue = intent.getStringExtra("com.mivorio.dev710560.app830307.extra.STATE");
                intent.getIntExtra("com.mivorio.dev710560.app830307.extra.PLAYER_TYPE", 0);
                // The state string must name a PlaybackState constant; valueOf throws otherwise.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateValue);
                switch (state) {
                    // Preparing shows the new now-playing text and the pause button, and resets
                    // position to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisible(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // The seek bar is looked up again if onStop cleared it. The title is blanked
                    // unless it already shows the placeholder.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        setPlayPauseVisible(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing reruns updateControls, which sets the seek bar range and restarts
                    // the polling loop.
                    case Playing:
                        updateControls();
                        setPlayPauseVisible(true);
                        stopBlink();
                        break;

                    // Paused shows the play button and starts the blinking time display.
                    case Paused:
                        setPlayPauseVisible(false);
                        if (blinker != null) {
                            blinker.start();
                        }

                        break;

                    default:
                        break;

                }
                // Rows are redrawn after every state change so the per-row state matches.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev710560.app830307.broadcast.POSITION_CHANGED".equals(action)) {
                // Only applies once updateControls or the Stopped branch has found the seek bar.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev710560.app830307.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev710560.app830307.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev710560.app830307.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the placeholder. Real text arriving while the service is
                // stopped and the title shows something other than the placeholder blanks the
                // title instead.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev710560.app830307.broadcast.ERROR".equals(action)) {
                // Error messages replace the title text.
                String message = intent.getStringExtra("com.mivorio.dev710560.app830307.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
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
     * Applies playlist-manager results. A loaded or expanded playlist replaces ours, keeps the
     * stored modes and is synced to the service. A failed load falls back to expansion, and
     * expansion results or errors stop the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev710560.app830307.Audio364512.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before playlist is replaced: true when a service exists and holds no
                // playlist or one matching the old playlist.
                boolean samePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Modes are read before the swap so the stored choices carry over to the new
                // playlist.
                Playlist.RepeatMode previousRepeatMode = getRepeatMode();
                Playlist.ShuffleMode previousShuffleMode = getShuffleMode();
                Playlist currentPlaylist = Audio364512_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = previousRepeatMode;
                    playlist.shuffleMode = previousShuffleMode;
                    // syncServicePlaylist may already hand the playlist to the service; the
                    // samePlaylist step below also covers the case where the service had none.
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded playlist is written back through the manager.
                    savePlaylistToDisk();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistOffset = 0;
                    }
                    updateControls();

                    // A paused service on this playlist resumes the blink after the controls
                    // refresh.
                    if (audioService != null && isServicePlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev710560.app830307.Audio364512.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev710560.app830307.Audio364512.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as the loaded case, without a save here, since the expansion request
                // already set SAVE_AFTER_EXPANDING and without the control refresh.
                boolean samePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode previousRepeatMode = getRepeatMode();
                Playlist.ShuffleMode previousShuffleMode = getShuffleMode();
                Playlist currentPlaylist = Audio364512_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = previousRepeatMode;
                    playlist.shuffleMode = previousShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistOffset = 0;
                    }
                }
                // Stops the spinner even when the manager returned no playlist.
                stopRefreshSpinner();
            } else if ("com.mivorio.dev710560.app830307.Audio364512.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorType = intent.getStringExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.STATUS");
                if (errorType != null) {
                    // Unknown status names make valueOf throw; only ERROR_EXPANDING has an effect.
                    PlaylistStatus status = PlaylistStatus.valueOf(errorType);

                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;

                        default:
                            break;
                    }
                }
            }

        }
    }

    /**
     * The share item is kept as a toolbar action (2 is SHOW_AS_ACTION_ALWAYS) or removed. The
     * refresh item is kept only when refreshAvailable, and a deferred spinner request starts now
     * that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                shareItem.setShowAsAction(2);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshAvailable) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the shuffle and repeat submenu entries that match the stored modes each time the
        // menu is shown.
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null) {
            SubMenu subMenu = shuffleMode.getSubMenu();
            if (subMenu != null) {
                MenuItem shuffleModeMenuItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleModeMenuItem != null) {
                    shuffleModeMenuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            SubMenu subMenu = repeatMode.getSubMenu();
            if (subMenu != null) {
                // Starts at the off entry, so an unexpected mode checks off.
                int repeatModeItem = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ALL_TRACKS:
                        repeatModeItem = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        repeatModeItem = R.id.repeat_mode_single;
                        break;

                    case OFF:
                    default:
                        break;
                }
                MenuItem repeatModeMenuItem = subMenu.findItem(repeatModeItem);
                if (repeatModeMenuItem != null) {
                    repeatModeMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items that set handled return true; shuffle items leave handled false and are also passed to
     * the superclass. Repeat items need a playlist to count as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        switch (menuItem.getItemId()){
            case R.id.refresh:
                // The scroll position is saved before the rebuild so refreshList restores it
                // afterwards.
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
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
                String message = "";
                // With a prepared service the text is its now-playing title, when real, plus the
                // shareable uri. Otherwise it is built from our current item, with the app-name
                // message as last fallback.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }
                        message = message + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = getListeningText(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to,
                            AppStrings.appName(this, shareTextMode));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                handled = true;
                break;

            case R.id.stop:
                // Stop still counts as handled when no service is bound.
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            default:
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(menuItem)) {
                return true;
            }
            return false;
        } else {
            return true;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saved here so refreshList can scroll back to the same row later.
        savePosition();
        configChanging = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saves an expandable playlist unless the manager is already saving or expanding.
        if (playlistExpandable && !Audio364512_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToDisk();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds whether binding finished or is still pending, since both were started with this
        // connection.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // Receivers are unregistered and nulled so onStart registers fresh ones.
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
        // Cached views are dropped so the next lookups find them again after a restart.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    private AudioServiceReceiver audioServiceReceiver;

    @Override
    protected void onStart() {
        // Binds the player service if not already bound or binding, registers the playback,
        // ringtone and playlist-manager receivers once each, then refreshes the controls.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The START action intent only serves to bind; the connection callback does the real
            // setup.
            final Intent intent = new Intent("com.mivorio.dev710560.app830307.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev710560.app830307.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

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
             IntentFilter intentFilter = new IntentFilter("com.mivorio.dev710560.app830307.Audio364512.PlaylistManager.broadcast.PLAYLIST_LOADED");
             intentFilter.addAction("com.mivorio.dev710560.app830307.Audio364512.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
             intentFilter.addAction("com.mivorio.dev710560.app830307.Audio364512.PlaylistManager.broadcast.PLAYLIST_SAVED");
             intentFilter.addAction("com.mivorio.dev710560.app830307.Audio364512.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
             intentFilter.addAction("com.mivorio.dev710560.app830307.Audio364512.PlaylistManager.broadcast.ERROR");
             intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
             playlistReceiver = new PlaylistManagerReceiver();
             if (playlistReceiver != null) {
                 localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
             }
         }

        // Runs with whatever service reference is held now; the connection callback runs it again
        // once binding completes.
        updateControls();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is underway; onPause resets it.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
}
