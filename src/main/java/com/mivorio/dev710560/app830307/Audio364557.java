/*
 * Runs one audio playlist screen: it builds or loads a Playlist, shows it in a RecyclerView, and
 * sends play, pause, seek, shuffle and repeat commands to a bound AudioService while the transport
 * controls mirror that service's state. Loading, saving and expanding the playlist go through
 * Audio364557_PlaylistManager as startService intents, and the results return as local broadcasts
 * that replace the shared field p and resync the service queue. Playback state returns the same
 * way through AudioServiceReceiver, which drops broadcasts unless the service is playing this
 * screen's playlist. onStart binds the service and registers the receivers, and onStop undoes
 * both, so broadcast-driven updates arrive only between those two calls. Long-press menus add
 * per-track actions: track-info dialogs fed by background metadata tasks, ringtone setting behind
 * two permission steps, sharing, and cache downloads.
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

public class Audio364557 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter.ItemClickListener {

    /**
     * File name sent to the playlist manager with every load, save and expand intent and with the
     * reload intent built for cache autoplay, so all of these operations work on the same stored
     * playlist.
     */
    private static final String PlaylistFilename = "Audio364557_playlist.json";

    /**
     * Path given to each PlaylistExpander built here, both for the list built straight from
     * resources in onCreate and for the expansion request in loadExpandedPlaylist.
     */
    private static final String PlaylistCacheKey = "Audio364557/playlist_830307_710560_364557";

    /**
     * Group ids for the per-track context menu. onContextItemSelected switches on the group id and
     * reads the track index from the item id, so these values must stay distinct from one another.
     */
    protected static final int CONTEXT_MENU_SELECT_TRACK = 14;
    protected static final int CONTEXT_MENU_SELECT_TRACK_ROW = 15;
    protected static final int CONTEXT_MENU_TOGGLE_PAUSE_PLAY = 16;
    protected static final int CONTEXT_MENU_STOP = 17;
    protected static final int CONTEXT_MENU_SEEK_TO_BEGINNING = 18;
    protected static final int CONTEXT_MENU_SET_AS_RINGTONE = 1;
    protected static final int CONTEXT_MENU_SET_AS_NOTIFICATION_SOUND = 2;
    protected static final int CONTEXT_MENU_SET_AS_ALARM = 3;
    protected static final int CONTEXT_MENU_SHARE = 4;
    protected static final int CONTEXT_MENU_GET_TRACK_INFO = 6;
    protected static final int CONTEXT_MENU_CACHE = 11;
    protected static final int CONTEXT_MENU_QUEUE_CACHE = 12;
    protected static final int CONTEXT_MENU_CANCEL_CACHE = 13;
    protected static final int CONTEXT_MENU_DELETE_CACHED = 19;

    /**
     * Managed dialog ids: onCreateDialog builds them, onPrepareDialog fills them each time they
     * are shown, and showTrackInfo removes the progress dialog (3) before it shows the result
     * dialog (2).
     */
    protected static final int DIALOG_TRACK_INFO = 2;
    protected static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Preferences file that holds the shuffle and repeat choices under the two keys below. Values
     * are stored as enum constant names and parsed back with valueOf by getShuffleModePref and
     * getRepeatModePref.
     */
    public static final String PREFS_NAME = "com.mivorio.dev710560.app830307.AudioActivity";
    public static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    public static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Intent extra that names a playlist index to start once both the playlist and the service are
     * ready; onCreate reads it with -1 meaning no request.
     */
    public static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
    public static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate. A key that is renamed
     * on one side only makes the restored value fall back to its default without any error.
     */
    private static final String ShowingTrackInfoKey = "ShowingTrackInfo";
    private static final String GettingTrackInfoKey = "GettingTrackInfo";
    private static final String LastBad7HtmlKey = "LastBad7Html";
    
    private static final String StartProgressWhenActionReadyKey = "StartProgressWhenActionReady";
    private static final String NeedRefreshActionKey = "NeedRefreshAction";
    private static final String PlaylistIsExpandableKey = "PlaylistIsExpandable";

    private static final String TrackInfoTitleKey = "TrackInfoTitle";
    private static final String TrackInfoArtistKey = "TrackInfoArtist";
    private static final String TrackInfoAlbumKey = "TrackInfoAlbum";
    private static final String TrackInfoYearKey = "TrackInfoYear";
    private static final String TrackInfoShoutcastKey = "TrackInfoShoutcast";
    private static final String TrackInfoDescriptionKey = "TrackInfoDescription";
    private static final String TrackInfoScrollYKey = "TrackInfoScrollY";
    
    private static final String StatusTextKey = "StatusText";
    
    /**
     * Codes 1 to 3 serve both as runtime-permission request codes and as the pendingRequest marker
     * that selects the ringtone type once permission arrives; 50 identifies the system
     * write-settings screen in onActivityResult.
     */
    private static final int RequestSetRingtone = 1;
    private static final int RequestSetNotificationSound = 2;
    private static final int RequestSetAlarmSound = 3;
    private static final int RequestWriteSettings = 50;

    /**
     * Passed to AppStrings.appName when the share text has no track details and falls back to a
     * generic line with the app name.
     */
    int shareTextMode = -1;

    private int toolbarColor;

    /**
     * Both tints start from the same preset value and are replaced by applyToolbarTheme from the
     * theme or from the toolbar swatch.
     */
    private int accentColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * Last text given to setTrackTitle. It is saved across recreation and compared with the
     * no_track string to decide whether newer now-playing text may overwrite the title line.
     */
    private String statusText;

    /**
     * Views looked up lazily and cached; onStop clears trackTitleView and seekBar so the next
     * refresh looks them up again.
     */
    private SeekBar seekBar;

    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean configChanging;
    
    /**
     * True when the resource arrays describe a playlist the manager must expand; it decides
     * whether onStop saves the list, whether onRestart reloads it and whether the refresh action
     * appears.
     */
    private boolean playlistExpandable;
    
    /**
     * refreshSpinning also serves as a deferred request: startRefreshSpinner sets it when the menu
     * item does not exist yet, and onCreateOptionsMenu starts the spinner once the item has been
     * created.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshSpinning;
    private boolean refreshAvailable;
    
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Track-info dialog state. onPrepareDialog copies these strings into the dialog views, and
     * onSaveInstanceState stores them so an open dialog is rebuilt with the same content after
     * rotation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    String trackInfoGenre;
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * Item whose metadata is being fetched. It is non-null only while a request is pending and is
     * cleared by showTrackInfo, by the progress dialog's cancel listener, or when an asset fails
     * to open.
     */
    AudioItem gettingTrackInfo;

    /**
     * Playlist shown by this screen. It is replaced whole when the manager broadcasts a loaded or
     * expanded list, and after binding it may become the very object the service holds.
     */
    private Playlist p;
    /**
     * When true, the first track starts as soon as the playlist and the service are both
     * available; onCreate sets it to false.
     */
    private boolean playFirstOnLoad;
    /**
     * -1 means no ringtone request is waiting for permission. Otherwise these hold one of the
     * Request codes and the playlist index it applies to, until the permission callback or a
     * dialog dismissal clears them.
     */
    private int pendingRequest = -1;
    private int pendingTrackIndex = -1;
    /**
     * One reusable toast, so quick mode changes replace its text instead of queueing a new toast
     * each time.
     */
    private Toast toast = null;

    /**
     * bindRequested prevents a second bind while one is still pending; serviceBound only flips
     * when the connection callback runs.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private AudioService ps;

    /**
     * Set only by cacheConnection. When cacheService is null, the context menu falls back to
     * startService intents or does nothing, and CacheSyncTask skips its reconciliation.
     */
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    /**
     * Cancelled and cleared in onStop so a background sync does not keep running for a stopped
     * screen.
     */
    private CacheSyncTask syncTask;

    private AudioLoader serviceHolder;

    /**
     * Each receiver is created in onStart, then unregistered and set to null in onStop, so a
     * non-null field means it is currently registered.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Gate the matching context menu entries when the menu is built, and are checked again when an
     * entry is chosen.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;

    /**
     * Background task fetching track metadata, kept so that the progress dialog's cancel listener
     * and onDestroy can cancel it.
     */
    TrackInfoTask metadataTask;
    /**
     * Last live-stream URI whose metadata fetch produced no result. onPrepareDialog skips the
     * network fetch for that same URI and shows an empty result at once. Volatile makes a write
     * visible to other threads.
     */
    volatile String lastBadHtml;

    /**
     * Created on the thread that constructs the activity, so runnables posted to it run on the
     * main thread and may touch views.
     */
    private final Handler handler = new Handler();
    
    private boolean blinkVisible = false;
    /**
     * Each run flips the current-time label between visible and invisible, which makes the
     * position blink while a track is paused; stopBlinking restores visibility.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Index from EXTRA_AUTOPLAY_TRACK. Whichever of refreshPlaylistAdapter or onServiceConnected
     * first sees both a playlist and a service consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;
        
    private static boolean firstLaunch = true;
    /**
     * Static, so every instance of this screen shares one helper for isParentReachable.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    /**
     * Display rotation captured in onCreate; it stays -1 when no default display is returned.
     */
    private int rotation = -1;
    
    /**
     * Read again from PodcastPreferences at every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Returns "audio_event": the literal is lowercased before the suffix is appended.
     */
    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }
    
    /**
     * An accentColorOverride of -1 means the accent comes from the toolbar theme's text color; any
     * other value, such as the swatch text color from onToolbarSwatchReady, is used as given. If
     * the theme attribute resolves to 0 and no override is given, the previous accent stays.
     */
    private void applyToolbarTheme(int accentColorOverride) {
        if (accentColorOverride == -1) {
            int toolbarThemeId = ThemeUtils.themeAttrResId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                accentColor = ThemeUtils.textColor(ThemeUtils.themed(this, toolbarThemeId));
            }
        } else {
            accentColor = accentColorOverride;
        }

        // inactive tint derived from the toolbar theme
        inactiveColor = accentColor;
        // When the toolbar theme attribute is missing, the inactive tint stays equal to the
        // accent, so the indicators still get a visible color.
        int toolbarThemeId = ThemeUtils.themeAttrResId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            inactiveColor = ThemeUtils.inactiveColor(ThemeUtils.themed(this, toolbarThemeId), accentColor);
        }

        // Transport buttons and time labels take the accent; the shuffle and repeat indicators
        // take the inactive tint here and are recolored by their update methods once the stored
        // modes are known. Every lookup is null-checked because the controls come from a stub that
        // may not inflate.
        ImageView playButtonView = (ImageView) findViewById(R.id.play);
        if (playButtonView != null) {
            playButtonView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButtonView = (ImageView) findViewById(R.id.pause);
        if (pauseButtonView != null) {
            pauseButtonView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(accentColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(accentColor);
        }
        
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        
        ImageView shuffleIndicatorView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicatorView != null) {
            shuffleIndicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicatorView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicatorView != null) {
            repeatIndicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(accentColor);
        }

    }
    
    /**
     * Both buttons share one listener that switches on the button constant; cancelListener covers
     * a back press or an outside touch, which reaches neither button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }
    
    /**
     * First step of the two-step permission flow: remembers which sound action and track are
     * waiting, then offers the system write-settings screen. Only the positive button keeps the
     * pending values, and onActivityResult continues from them when that screen returns.
     */
    private void requestWriteSettingsPermission(final int requestCode, int trackIndex) {
        pendingRequest = requestCode;
        pendingTrackIndex = trackIndex;
        
        showConfirmDialog(getString(R.string.write_settings_permission_request), 
            new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                   switch (which) {
                       case DialogInterface.BUTTON_NEGATIVE:
                           pendingRequest = -1;
                           pendingTrackIndex = -1;
                           break;
                           
                       case DialogInterface.BUTTON_POSITIVE:
                           // The result returns to onActivityResult under RequestWriteSettings;
                           // the package URI opens the settings page for this app directly.
                           Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                           intent.setData(Uri.parse("package:com.mivorio.dev710560.app830307"));
                           startActivityForResult(intent, RequestWriteSettings);
                           break;
                           
                       default:
                           pendingRequest = -1;
                           pendingTrackIndex = -1;
                           break;
                   }
               }
           },
           new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                   pendingRequest = -1;
                   pendingTrackIndex = -1;
               }
           });
    }
    
    /**
     * Second step: with storage write permission already granted the sound is set immediately;
     * otherwise it is requested, first with an explanation dialog when the platform asks for one.
     * The pending values last until onRequestPermissionsResult reads the track index and clears
     * them.
     */
    private void requestFileSavePermission(int requestCode, int trackIndex) {
        pendingRequest = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            
            // should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                           @Override
                           public void onClick(DialogInterface dialog, int which) {
                               switch (which) {
                                   case DialogInterface.BUTTON_NEGATIVE:
                                       pendingRequest = -1;
                                       pendingTrackIndex = -1;
                                       break;
                                       
                                   case DialogInterface.BUTTON_POSITIVE:
                                       // pendingRequest was set from requestCode at the start of
                                       // the method, so the system callback receives the same
                                       // code.
                                       ActivityCompat.requestPermissions(Audio364557.this,
                                               new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                               pendingRequest);
                                       break;
                                       
                                   default:
                                       pendingRequest = -1;
                                       pendingTrackIndex = -1;
                                       break;
                               }
                           }
                       },
                       new DialogInterface.OnCancelListener() {
                           @Override
                           public void onCancel(DialogInterface dialog) {
                               pendingRequest = -1;
                               pendingTrackIndex = -1;
                           }
                       });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 
                        requestCode);
            }
        } else {
            // Permission already held: act now and clear the pending request, since no permission
            // callback will arrive. An unrecognized requestCode does nothing.
            switch (requestCode) {
                case RequestSetRingtone:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case RequestSetNotificationSound:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case RequestSetAlarmSound:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            
            pendingRequest = -1;
            pendingTrackIndex = -1;
        }
    }
    
    /**
     * True when the device reports a phone radio type other than none; a null TelephonyManager
     * counts as having telephony, so ringtone options stay available on that path.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * If the refresh menu item exists, its action view is expanded now and nothing is left
     * pending; if the menu has not been built yet, refreshSpinning records the request so
     * onCreateOptionsMenu can start it.
     */
    private void startRefreshSpinner() {
        boolean started = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            started = false;
        }
        refreshSpinning = started;
    }

    /**
     * Always clears the pending flag, even when there is no menu item to collapse.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxAgeMillis
     * along; the outcome comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED through
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.mivorio.dev710560.app830307.Audio364557.PlaylistManager.action.LOAD", null, this, Audio364557_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.FILENAME", PlaylistFilename);
        loadIntent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * The intent carries only the file name, so the playlist itself is handed to the manager
     * through its static setter before the service starts.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev710560.app830307.Audio364557.PlaylistManager.action.SAVE", null, this, Audio364557_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.FILENAME", PlaylistFilename);
        Audio364557_PlaylistManager.setCurrentPlaylist(p);
        startService(saveIntent);
    }

    /**
     * Builds a playlist from a PlaylistExpander that carries the stored shuffle and repeat modes,
     * places it in the manager, and sends the four resource array ids so the manager can expand
     * the tracks. SAVE_AFTER_EXPANDING is set to true, and the PLAYLIST_EXPANDED handler, unlike
     * PLAYLIST_LOADED, does not save again. The spinner runs until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status arrives.
     */
    private void loadExpandedPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev710560.app830307.Audio364557.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio364557_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = PlaylistCacheKey;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleModePref();
        expander.repeatMode = getRepeatModePref();
        expander.ownerClassName = getClass().getName();
        Audio364557_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.FILES_RES_ID", R.array.Audio364557_track_files);
        expandIntent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio364557_track_titles);
        expandIntent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio364557_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio364557_track_types);

        expandIntent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.FILENAME", PlaylistFilename);

        expandIntent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);
        startRefreshSpinner();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls back
     * to the row savePreferences stored under listIndex, or row 0 when nothing was stored.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, p, R.layout.audio_list_row_audio364557));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(p);
        }

        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        if (pref != null) {
            int listIndex = pref.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (p != null && ps != null) {
            // An auto-play request from the intent is consumed here even when playback does not
            // start, so it fires at most once. Playback starts only when the service is
            // stopped, or is paused on a different queue. A pause on this same queue is left alone.
            if (autoPlayTrack >= 0) {
                Playlist sp = ps.getPlaylist();
                boolean samePlaylist = p.isSamePlaylist(sp);
                if (ps.isStopped() || (ps.isPaused() && !samePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without an auto-play request the method returns here unless playFirstOnLoad
                // asked for the first track; the flag is already false on that path.
                if (!playFirstOnLoad) {
                    return;
                }
                Playlist sp = ps.getPlaylist();
                boolean samePlaylist = p.isSamePlaylist(sp);
                if (ps.isStopped() || (ps.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
            }
            // Reached after either branch, so a pending first-track request is dropped even when
            // playback did not start because the service was busy on this list.
            playFirstOnLoad = false;
        }
    }

    // Takes over the service's queue position when the new playlist replaces the service's playlist.
    private void syncServicePlaylist(Playlist playlist) {
        // Does nothing until the service is bound. When the service holds a list that is not equal
        // to p and is not the same playlist as the new one, the method returns before setPlaylist
        // and the service queue is left untouched. When the service has no playlist, it simply
        // receives the new one with the offset reset to 0.
        if (ps != null && playlist != null) {
            Playlist sp = ps.getPlaylist();
            if (sp != null) {
                Playlist.checkConsistency();
                if (!sp.isEqualTo((Object) p)) {
                    if (!sp.isSamePlaylist(playlist)) {
                        return;
                    }
                    // Prefers the service's own current index, but only when the item at that
                    // index really is what the service is playing; otherwise the playing item is
                    // searched for in the new list, first with indexOf and then by URI. Example:
                    // the service list says 4 while its current item sits at 2 in the new list, so
                    // the new list's current index becomes 2.
                    int index = sp.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(sp.getItem(index), ps.getCurrentItem())) {
                        AudioItem currentItem = ps.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one outside the new list leaves the new list's current
                    // index as it was loaded.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // Runs whenever the service has a playlist, including when it equals the new one,
                // so the list shown carries the service's live playback state.
                playlist.playbackState = ps.getState();
            }
            ps.setPlaylist(playlist);
            ps.playlistOffset = 0;
        }
    }

    /**
     * Wires the controls, restores saved dialog, title and spinner state, and then obtains a
     * playlist in one of three ways: wait for a load already running in the manager, ask the
     * manager to load the saved expandable list, or build the list at once from resource arrays.
     * The service is bound in onStart, not here; whichever of playlist arrival or service
     * connection comes last starts a requested track.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio364557_activity_title);

        // With NO_ID the inflated view keeps the id from its own layout instead of taking the
        // stub's id; a failed inflate hides the stub.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            if (musicControlsStub.inflate() == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Buttons found here are cached; updatePlayPauseButtons repeats the lookup while they are
        // still null.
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

        // recyclerView is used without a null check here and in several handlers, so the layout
        // must provide R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        // dataUpToDate marks a recreation in the middle of a track-info request; together with an
        // open info dialog it makes the load below pass a max age of 0 instead of one day.
        boolean dataUpToDate = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(ShowingTrackInfoKey);
            lastBadHtml = savedInstanceState.getString(LastBad7HtmlKey);
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable(GettingTrackInfoKey);
            if (gettingTrackInfo != null) {
                dataUpToDate = true;
            }
            trackInfoTitle = savedInstanceState.getString(TrackInfoTitleKey);
            trackInfoAlbum = savedInstanceState.getString(TrackInfoAlbumKey);
            trackInfoArtist = savedInstanceState.getString(TrackInfoArtistKey);
            trackInfoYear = savedInstanceState.getString(TrackInfoYearKey);
            trackInfoShoutcast = savedInstanceState.getString(TrackInfoShoutcastKey);
            trackInfoDescription = savedInstanceState.getString(TrackInfoDescriptionKey);
            trackInfoScrollY = savedInstanceState.getInt(TrackInfoScrollYKey, 0);
            statusText = savedInstanceState.getString(StatusTextKey);
            // Restoring the title keeps a status or error message visible across rotation instead
            // of the default placeholder.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            
            // Restored here because the branch below skips recomputing them when the manager is
            // already loading.
            refreshSpinning = savedInstanceState.getBoolean(StartProgressWhenActionReadyKey);
            refreshAvailable = savedInstanceState.getBoolean(NeedRefreshActionKey);
            playlistExpandable = savedInstanceState.getBoolean(PlaylistIsExpandableKey);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Stored now and consumed once both the playlist and the service are available.
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }

        playFirstOnLoad = false;
        // If the manager is already loading, no second load is started; the list then arrives
        // through PlaylistManagerReceiver.
        if (!Audio364557_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio364557_track_types, R.array.Audio364557_track_files);
            if (playlistExpandable) {
                refreshAvailable = true;
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. 0 is sent instead when the screen
                // was recreated with the info dialog open or a metadata request pending.
                long maxAge = (showingTrackInfo || dataUpToDate) ? 0 : 24 * 60 * 60 * 1000L;
                loadPlaylist(maxAge);
            } else {
                // A list that needs no expansion skips the manager: the expander reads the four
                // resource arrays, and the playlist is built and shown right away.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = PlaylistCacheKey;
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Audio364557_track_files,
                        R.array.Audio364557_track_titles,
                        R.array.Audio364557_track_descriptions,
                        R.array.Audio364557_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleModePref();
                resourceExpander.repeatMode = getRepeatModePref();
                resourceExpander.ownerClassName = getClass().getName();

                this.p = resourceExpander.build();
                refreshPlaylistAdapter();
            }
        } else {
            // Only a fresh launch recomputes these flags; after recreation the values restored
            // from the bundle are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio364557_track_types, R.array.Audio364557_track_files);
                refreshAvailable = playlistExpandable;
            }
            // Shows the spinner again for an expansion that outlived the previous instance of this
            // screen.
            if (Audio364557_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        
        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        
        // -1 selects the theme-derived accent; swatch colors may arrive later through
        // onToolbarSwatchReady.
        applyToolbarTheme(-1);
    }

    /**
     * Binds the player service once per start and registers the three local receivers; onStop
     * reverses each step, so broadcasts sent while the screen is stopped are not seen here.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // BIND_AUTO_CREATE creates the service if needed; the START action and the player type
            // travel with the bind intent.
            Intent i = new Intent("com.mivorio.dev710560.app830307.audio.action.START", null, this, AudioService.class);
            i.putExtra("com.mivorio.dev710560.app830307.extra.PLAYER_TYPE", 0);
            bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null, which onStop restores, so
        // repeated starts do not register a receiver twice.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app830307.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev710560.app830307.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev710560.app830307.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev710560.app830307.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev710560.app830307.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
        
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app830307.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev710560.app830307.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
        
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app830307.Audio364557.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev710560.app830307.Audio364557.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev710560.app830307.Audio364557.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev710560.app830307.Audio364557.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev710560.app830307.Audio364557.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
        
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        
        // While ps is still null this shows the idle state; onServiceConnected calls it again once
        // the service is available.
        updatePlaybackUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Persists the scroll position and the playback snapshot on every pause, not only on exit, and
     * clears the configuration-change flag.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePreferences();
        configChanging = false;
    }

    /**
     * Called during a configuration change after onPause has reset the flag, so configChanging is
     * true from here until the next onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves an expandable playlist unless the manager is busy saving or expanding, then cancels
     * the background sync, unbinds and unregisters in the reverse order of onStart. The cached
     * title view and seek bar are dropped so the next updatePlaybackUi looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio364557_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // bindRequested is checked too, because a bind may still be pending before
        // onServiceConnected has set serviceBound.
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

        trackTitleView = null;
        seekBar = null;
        
        stopRefreshSpinner();
    }

    /**
     * Cancels any metadata fetch so it does not keep running for this instance, and drops the item
     * and service references before the base class tears down.
     */
    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        
        gettingTrackInfo = null;
        ps = null;
        
        super.onDestroy();
    }

    /**
     * The dialog scroll offset is read from the live view only while the info dialog is showing;
     * otherwise no offset is written and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (gettingTrackInfo != null) {
            outState.putParcelable(GettingTrackInfoKey, gettingTrackInfo);
        }
        outState.putString(LastBad7HtmlKey, lastBadHtml);
        outState.putBoolean(ShowingTrackInfoKey, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TrackInfoScrollYKey, trackInfoScrollY);
            }
        }
        outState.putString(TrackInfoTitleKey, trackInfoTitle);
        outState.putString(TrackInfoAlbumKey, trackInfoAlbum);
        outState.putString(TrackInfoArtistKey, trackInfoArtist);
        outState.putString(TrackInfoYearKey, trackInfoYear);
        outState.putString(TrackInfoShoutcastKey, trackInfoShoutcast);
        outState.putString(TrackInfoDescriptionKey, trackInfoDescription);
        outState.putBoolean(StartProgressWhenActionReadyKey, refreshSpinning);
        outState.putBoolean(NeedRefreshActionKey, refreshAvailable);
        outState.putBoolean(PlaylistIsExpandableKey, playlistExpandable);
        outState.putString(StatusTextKey, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Only expandable lists are refreshed on return: an EXPANDED status repeats the expansion,
     * SAVED reloads the file with a one-day max age, and any other status keeps the current list.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audio364557_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                loadExpandedPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 24 * 60 * 60 * 1000L;
                loadPlaylist(maxAge);
            }
        }
    }

    /**
     * Runs after the system permission dialog. Only the first grant result is checked, matching
     * the single permission requested, and a denial does nothing. The pending request is cleared
     * for every code, including codes passed on to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], 
                                           int[] grantResults) {
        
        switch (requestCode) {
            case RequestSetRingtone: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            
            case RequestSetNotificationSound: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            
            case RequestSetAlarmSound: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;

        }
        
        pendingRequest = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        // Back from the write-settings screen: if the permission is now granted the flow continues
        // with the storage permission step for the remembered track; otherwise the pending request
        // is dropped.
        if (requestCode == RequestWriteSettings) {
            if (canWriteSettings()) {
                if (pendingRequest != -1 && pendingTrackIndex != -1) {
                    requestFileSavePermission(pendingRequest, pendingTrackIndex);
                }
            } else {
                pendingRequest = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Fills the managed dialogs each time they are shown. For the info dialog it copies the stored
     * fields into the view, hiding the heading, divider and text of each section whose value is
     * null or empty. For the progress dialog it starts the fetch that suits the item: live stream,
     * bundled asset or remote URI.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty or null title shows a placeholder string instead of hiding the
                    // section, unlike the other fields.
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistDivider = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
					if (artistDivider != null) {
						artistDivider.setVisibility(View.VISIBLE);
					}
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
					if (artistDivider != null) {
						artistDivider.setVisibility(View.GONE);
					}
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumDivider = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
					if (albumDivider != null) {
						albumDivider.setVisibility(View.VISIBLE);
					}
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
					if (albumDivider != null) {
						albumDivider.setVisibility(View.GONE);
					}
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearDivider = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
					if (yearDivider != null) {
						yearDivider.setVisibility(View.VISIBLE);
					}
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
					if (yearDivider != null) {
						yearDivider.setVisibility(View.GONE);
					}
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
					if (shoutcastDivider != null) {
						shoutcastDivider.setVisibility(View.VISIBLE);
					}
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
					if (shoutcastDivider != null) {
						shoutcastDivider.setVisibility(View.GONE);
					}
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }
                
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
					if (descriptionDivider != null) {
						descriptionDivider.setVisibility(View.VISIBLE);
					}
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        // The scroll offset is applied by a post so it runs after the view has
                        // been laid out; only this branch restores it, so without a description
                        // the saved offset is not applied.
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
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionDivider != null) {
						descriptionDivider.setVisibility(View.GONE);
					}
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Copied into a final local so the listeners report the item this request began with,
            // even if the field changes while the fetch runs.
            final AudioItem workingTrackInfoItem = gettingTrackInfo;
            if (workingTrackInfoItem != null) {

                // Live streams are fetched only when their URI differs from lastBadHtml; the URI
                // that last returned nothing gets an empty result at once. Example: the first
                // request for stream X fetches, returns nothing and showTrackInfo records X; a
                // second request for X skips the fetch.
                if (workingTrackInfoItem.type.isLiveStream()) {
                    String html = workingTrackInfoItem.uri;
                    if (isNewBadHtml(html)) {
                        gettingTrackInfo = workingTrackInfoItem;
                        MetadataFetchTask task = new MetadataFetchTask(new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackMetadata result) {
                                showTrackInfo(workingTrackInfoItem, result);
                            }
                        });
                        metadataTask = task;
                        task.execute(new String[] { workingTrackInfoItem.uri });
                        return;
                    }
                    showTrackInfo(workingTrackInfoItem, TrackMetadata.empty());
                    return;
                }
                gettingTrackInfo = workingTrackInfoItem;
                TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(TrackMetadata result) {
                        showTrackInfo(workingTrackInfoItem, result);
                    }
                };
                // Assets open relative to the playlist folder when one is set, so folder "audio"
                // and uri "a.mp3" open "audio/a.mp3". A failed open clears the request and posts
                // an empty result so the progress dialog still gives way to the info dialog.
                if (workingTrackInfoItem.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    metadataTask = task;
                    try {
                        String assetPath = workingTrackInfoItem.uri;
                        String folder = p != null ? p.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + assetPath : assetPath;
                        task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        return;
                    } catch (IOException e1) {
                        e1.printStackTrace();
                        metadataTask = null;
                        gettingTrackInfo = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(workingTrackInfoItem, TrackMetadata.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteMetadataTask task = new RemoteMetadataTask(listener);
                metadataTask = task;
                task.execute(new String[] { workingTrackInfoItem.uri });
                return;
            }
            // Reached when the progress dialog is prepared with no item stored; a toast is posted
            // instead of starting a fetch.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(Audio364557.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
        
    }

    /** Ends the pending track-info request, as showTrackInfo does first. */
    void hideTrackInfoLoading() {
        metadataTask = null;
        gettingTrackInfo = null;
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
     * Completion point for all three metadata tasks and for the asset failure path. Pending state
     * is cleared immediately, and the dialog work is posted to the handler so it runs on the main
     * thread whatever thread delivered the result. Artist, album and year are always blanked; only
     * the title, description and stream statistics are filled.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata result) {
        metadataTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcast;
                    // TrackMetadata.empty() is compared by identity, so only that shared instance
                    // counts as "no result".
                    if (result != null && result != TrackMetadata.empty()) {
                        // A non-empty song title goes under the item title after two line
                        // separators, so "Morning Show" with song "Song A" shows the show name, a
                        // blank line, then "Song A".
                        String newline = System.getProperty("line.separator");
                        trackInfoTitle = result.getSongTitle().length() > 0
                                ? item.title + newline + newline + result.getSongTitle() : item.title;

                        // The status line reads online when result.status is non-zero, followed by
                        // current and unique listeners, peak, maximum and bitrate, one per line.
                        shoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
                        + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newline
                        + getString(R.string.metadata_peak_listeners, result.peakListeners) + newline
                        + getString(R.string.metadata_max_listeners, result.maxListeners) + newline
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
                    // The scroll offset restarts at 0 for each new result, so a fresh dialog opens
                    // at the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // After the dialog is shown, a live stream that produced no result has its URI
                    // recorded so the next request for it is answered without a fetch;
                    // isNewBadHtml avoids writing the same value again.
                    showDialog(DIALOG_TRACK_INFO);
                    if ((result == null || result == TrackMetadata.empty()) && item.type.isLiveStream()
                            && isNewBadHtml(item.uri))
                        lastBadHtml = item.uri;
                }
            });
        }
    }

    /**
     * True for a non-null URI that differs from the recorded one; null never counts as new, so a
     * live stream without a URI is not fetched.
     */
    private boolean isNewBadHtml(String html) {
        return html != null  && !html.equals(lastBadHtml);
    }

    /**
     * False while the cache service is unbound or the name is empty; otherwise checks whether a
     * file exists at the path the service maps the name to.
     */
    private boolean isCachedFileAvailable(String cacheFile) {
        return cacheService != null && cacheFile != null && cacheFile.length() > 0
                && new File(cacheService.getFilePath(cacheFile)).exists();
    }

    /**
     * Returns the listening_to string around the track text, or "" when there is nothing to say.
     * Details follow the title in parentheses in the order artist, album, year, comma-separated
     * and skipping empty ones: title "Song", artist "A", year "1999" and no album give "Song (A,
     * 1999)", while album "B" alone gives "Song (B)". Without a title the URI alone is used.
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
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        // No artist and no album: only the year can be present here, giving for
                        // example "Song (1999)".
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // title is non-empty at this point, so a shareable URI is always preceded by one
                // space.
                text = item.hasShareableUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return text.length() == 0 ? "" : getString(R.string.listening_to, text);
    }
    
    /**
     * On connect it stores the service, redraws the controls and reconciles playlists: if the
     * service already holds the same playlist, this screen adopts the service's object; if the
     * service holds none or an empty one, it receives this screen's list. A different non-empty
     * service playlist is left alone until the user plays something here.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                IBinder service) {
            ps = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            if (ps != null && isPlayingCurrentPlaylist() && ps.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (p != null && ps != null) {
                Playlist sp = ps.getPlaylist();
                if (sp != null && sp.size() != 0) {
                    if (p.isSamePlaylist(sp)) {
                        // From here p and the service share one object, so index changes made by
                        // either side are seen by both.
                        p = sp;
                        ps.playlistOffset = 0;
                        ps.setContinuePlayback(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(sp);
                        }
                    }
                } else {
                    ps.setPlaylist(p);
                    ps.playlistOffset = 0;
                    ps.setContinuePlayback(false);
                }
                // A requested track takes priority over playFirstOnLoad, and both flags are
                // cleared once acted on so refreshPlaylistAdapter does not start playback a second
                // time.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnLoad = false;
                } else if (playFirstOnLoad) {
                    playTrackAt(0);
                    playFirstOnLoad = false;
                }
            }
            updateShuffleIndicator(getShuffleModePref());
            updateRepeatIndicator(getRepeatModePref());
        }

        // serviceBound goes false but bindRequested stays set, so onStop still calls
        // unbindService.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * On connect, mergeCache is called with the shared cache file name before this screen's own
     * cache file is opened; on disconnect the holder reference is dropped.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            cacheService.mergeCache("audio_cache.dat");
            cacheService.openCache("Audio364557_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            serviceHolder = null;
        }
    };

    /**
     * The runtime check exists only from API 23; earlier versions report true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * ALL_TRACKS and ONE_TRACK use the accent tint and OFF the inactive tint; ONE_TRACK also
     * switches to the repeat-one icon. The setColorFilter call at the end replaces the
     * primary-color filter applied in the ALL_TRACKS case.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicatorView = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorView != null) {
            int indicatorColor = inactiveColor;
            switch (repeatMode) {
                case ALL_TRACKS:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(ThemeUtils.themeAttrColor(this, R.attr.colorPrimary));
                    indicatorColor = accentColor;
                    break;
                case ONE_TRACK:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorColor = accentColor;
                    break;
                case OFF:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorColor = inactiveColor;
                    break;
                // The default branch applies its own tint and returns, skipping the shared call at
                // the end.
                default:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicatorView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
    }
    
    /**
     * SHUFFLE keeps whatever icon is shown and only switches to the accent tint; SEQUENTIAL resets
     * the icon and uses the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicatorView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorView != null) {
            int indicatorColor = inactiveColor;
            switch (shuffleMode) {
                case SHUFFLE:
                    indicatorColor = accentColor;
                    break;
                case SEQUENTIAL:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorColor = inactiveColor;
                    break;
                default:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicatorView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
    }
    
    /**
     * The pause button appears only when the caller reports playback and the service is on this
     * screen's playlist; otherwise play is shown, so another list playing in the background leaves
     * this screen showing play.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPauseButton = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Also records the text in statusText, which is saved across recreation and checked before the
     * title is overwritten.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Resets the seek bar and the current-time label to zero, looking the seek bar up again if
     * onStop cleared it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Shared test for the UI and the receivers: the service must be bound, this screen must have a
     * list, and both must be the same playlist by isSamePlaylist.
     */
    private boolean isPlayingCurrentPlaylist() {
        return ps != null && p != null && p.isSamePlaylist(ps.getPlaylist());
    }

    private void startBlinking() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    /**
     * Acts only when the time view is known, and then forces it visible so stopping mid-blink does
     * not leave it hidden.
     */
    private void stopBlinking() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Moves the local cursor first, then fetches the item through the adapter; a missing item
     * returns early with the cursor moved and nothing sent. Otherwise the service gets this list
     * with offset 0 and a play intent carrying the index. If the service is not bound yet, the
     * same intent is used to bind, and onServiceConnected redraws the UI.
     */
    private void playTrackAt(int index) {
        if (p != null) {
            p.setCurrentIndex(index);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem)adapter.getItem(index);
        }

        if (item == null) {
            return;
        }
        if (ps != null) {
            ps.setPlaylist(p);
            ps.playlistOffset = 0;
            ps.setContinuePlayback(false);
            Intent i = new Intent(ps.getPlayAction(), null, this, ps.getClass());
            i.putExtra("com.mivorio.dev710560.app830307.extra.TRACK_INDEX", index);
            startService(i);
            // Clearing the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its label; any other type throws IllegalArgumentException.
     */
    private String getRingtoneLabel(int ring_type) {
        int resId = 0;
        switch (ring_type) {
            case RingtoneManager.TYPE_RINGTONE: resId = R.string.ringtone; break;
            case RingtoneManager.TYPE_NOTIFICATION: resId = R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM: resId = R.string.alarm_sound; break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ring_type);
        }
        return getString(resId);
    }

    /**
     * Validates before handing off: external storage must be mounted, the index must be valid,
     * live streams are refused, and a plain ringtone needs telephony. Each refusal shows a toast
     * naming the sound type. The work itself goes to SetRingtoneService along with the item, the
     * playlist folder and the type; SetRingtoneReceiver listens for its RINGTONE_SET and ERROR
     * broadcasts.
     */
    private void setRingtone(int trackIndex, int ring_type) {
        String externalStorageState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneLabel(ring_type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (p != null) {
            AudioItem item = null;
            if (p.isValidIndex(trackIndex)) {
                item = p.getItem(trackIndex);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneLabel(ring_type)), Toast.LENGTH_LONG).show();
                    return;
                }
                if (!hasTelephony() && ring_type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent getIntent = new Intent(this, SetRingtoneService.class);
                getIntent.putExtra("com.mivorio.dev710560.app830307.SetRingtoneService.AUDIO_ITEM", item);
                getIntent.putExtra("com.mivorio.dev710560.app830307.SetRingtoneService.AUDIO_FOLDER", p.folder);
                getIntent.putExtra("com.mivorio.dev710560.app830307.SetRingtoneService.RINGTONE_TYPE", ring_type);
                startService(getIntent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reads the stored enum name, defaulting to OFF when none is stored; valueOf throws
     * IllegalArgumentException for a name that matches no constant. The fallbacks to the playlist
     * or the service apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatModePref() {
        Playlist.RepeatMode savedMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            savedMode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        if (savedMode == null) {
            if (p != null) {
                savedMode = p.repeatMode;
            } else if (ps != null) {
                savedMode = ps.getRepeatMode();
            } else {
                savedMode = Playlist.RepeatMode.OFF;
            }
        }
        return savedMode;
    }

    /**
     * Same pattern as getRepeatModePref, with SEQUENTIAL as the default when no name is stored.
     */
    private Playlist.ShuffleMode getShuffleModePref() {
        Playlist.ShuffleMode savedMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            savedMode = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (savedMode == null) {
            if (p != null) {
                savedMode = p.shuffleMode;
            } else if (ps != null) {
                savedMode = ps.getShuffleMode();
            } else {
                savedMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return savedMode;
    }

    /**
     * Stores the first fully visible row for refreshPlaylistAdapter, using 0 when none is fully
     * visible, for example when one row is taller than the list. The local playlist's state name
     * and current index are stored too, and commit writes them synchronously.
     */
    private void savePreferences() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == -1) {
                firstVisibleItem = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (p != null) {
                        editor.putString("playerState", p.playbackState.name());
                        editor.putInt("currentTrack", p.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Applies the mode to both copies of the playlist, updates the indicator, saves the name and
     * optionally shows a toast. Every switch to SHUFFLE shuffles again, so choosing it from the
     * menu a second time reorders the list; SEQUENTIAL only changes the flag.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // set on local playlist, if any
        if (p != null) {
            // The local list is shuffled and its rows redrawn before the service copy is handled.
            p.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                p.shuffle();
                if (recyclerView.getAdapter() != null) recyclerView.getAdapter().notifyDataSetChanged();
            }
        }

        // set on service playlist
        Playlist sp = null;
        // The service playlist may be a different object from p, so it gets the same mode on its
        // own.
        if (ps != null) {
            sp = ps.getPlaylist();
        }
        if (sp != null) {
            sp.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service copy is shuffled only if its order differs from the freshly shuffled
                // local list, so when the two already share one order the play queue is not
                // shuffled a second time.
                boolean shuffle = true;
                if (p != null) {
                    shuffle = !sp.hasSameOrder(p);
                }
                if (shuffle) {
                    sp.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Pushes the mode into the service first, then the local list, then updates the indicator and
     * saves the preference.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (ps != null) {
            ps.setRepeatMode(mode);
        }
        if (p != null) {
            p.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * Null or empty text is ignored; otherwise the single shared toast is updated and shown.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Audio364557.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }
    
    /**
     * Looks the seek bar up again and redraws all transport state from the service. When the
     * service is missing or on another playlist everything resets to the idle look and the rows
     * are redrawn. Otherwise position and duration come from the service, with -1 meaning unknown
     * and shown as 0:00, and progressUpdater is scheduled while playing.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (ps == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (ps.isPrepared()) {
                    int duration = ps.getDuration();
                    seekBar.setMax(duration);
                    // The now-playing text comes from the service only when no title is showing
                    // yet or it still reads no_track, so a status or error message is not
                    // overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(ps.getNowPlayingText());
                    }
                    int position = ps.getCurrentPosition();
                    String current;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        current = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        current = "0:00";
                    }
                    setCurrentTimeText(current);

                    duration = ps.getDuration();
                    String total = duration != -1 ? TimeFormatter.format(duration) : "0:00";
                    setTotalTimeText(total);

                    if (ps.isPlaying()) {
                        // Starts the one-second loop in progressUpdater, which posts itself again
                        // and ends once playback stops.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on every refresh. Only user drags seek, and only while the
                // service is on this playlist; the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && ps != null) {
                            if (isPlayingCurrentPlaylist()) {
                                ps.seekTo(progress);
                            }
                            String text = TimeFormatter.format(progress);
                            setCurrentTimeText(text);
                        }
                    }
                });

                updatePlayPauseButtons(ps.isPlaying());
            }
        }
    }

    /**
     * Mirrors service broadcasts in the controls but drops every broadcast while the service is
     * not on this screen's playlist. State names are parsed with valueOf, so an unknown state text
     * throws.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            
            if ("com.mivorio.dev710560.app830307.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.mivorio.dev710560.app830307.extra.STATE");
                intent.getIntExtra("com.mivorio.dev710560.app830307.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch (state) {
                    // Preparing already shows the pause button and a zeroed position before the
                    // player reports Playing.
                    case Preparing:
                        if (ps != null) {
                            setTrackTitle(ps.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Playing redraws the whole transport, which also schedules the progress loop.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused keeps the position on screen but blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    // The title is blanked on stop unless it already reads no_track, so the idle
                    // placeholder stays.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;

                    default:
                        break;
                }
                // Rows are redrawn after every state change so they reflect the new playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev710560.app830307.broadcast.POSITION_CHANGED".equals(action)) {
                // POSITION_CHANGED is applied only when the seek bar has been looked up, since
                // onStop clears it.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev710560.app830307.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev710560.app830307.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes the no_track placeholder; while the service is stopped, other
                // text is replaced with "" unless the title already shows the placeholder.
                String text = intent.getStringExtra("com.mivorio.dev710560.app830307.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (ps != null) {
                    if (ps.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev710560.app830307.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev710560.app830307.broadcast.ERROR".equals(action)) {
                // A service error message takes over the title line; a null message is ignored.
                String text = intent.getStringExtra("com.mivorio.dev710560.app830307.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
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
     * Applies manager results. Loaded and expanded lists both replace p, apply the stored repeat
     * and shuffle modes, sync the service queue and rebuild the adapter. samePlaylist is computed
     * against the old p before it is replaced, and when true the service is handed the new object
     * afterwards.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if ("com.mivorio.dev710560.app830307.Audio364557.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean samePlaylist = true;
                // && binds tighter than ||, so samePlaylist is false when no service is bound,
                // while a bound service with no playlist counts as the same playlist.
                if (ps == null || ps.getPlaylist() != null && !ps.getPlaylist().isSamePlaylist(p)) {
                    samePlaylist = false;
                }
                Playlist.RepeatMode m = getRepeatModePref();
                Playlist.ShuffleMode s = getShuffleModePref();
                Playlist loadedPlaylist = Audio364557_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    p = loadedPlaylist;
                    p.repeatMode = m;
                    p.shuffleMode = s;
                    // Runs before the adapter refresh so p already carries the service's current
                    // index and playback state when the rows are drawn.
                    syncServicePlaylist(p);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleModePref());
                    updateRepeatIndicator(getRepeatModePref());
                    // Only the loaded branch saves back; the expand request already carries the
                    // save-after-expanding flag.
                    savePlaylist();
                    if (samePlaylist) {
                        ps.setPlaylist(p);
                        ps.playlistOffset = 0;
                    }
                    // A loaded list also refreshes the transport controls and starts the blink
                    // again when the service sits paused on this list.
                    updatePlaybackUi();
                    if (ps != null && isPlayingCurrentPlaylist() 
                                   && ps.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev710560.app830307.Audio364557.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored list: expand from the resource arrays instead, which keeps the spinner
                // running until PLAYLIST_EXPANDED.
                loadExpandedPlaylist();
            } else if ("com.mivorio.dev710560.app830307.Audio364557.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean samePlaylist = true;
                if (ps == null || ps.getPlaylist() != null && !ps.getPlaylist().isSamePlaylist(p)) {
                    samePlaylist = false;
                }
                Playlist.RepeatMode m = getRepeatModePref();
                Playlist.ShuffleMode s = getShuffleModePref();
                Playlist loadedPlaylist = Audio364557_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    p = loadedPlaylist;
                    p.repeatMode = m;
                    p.shuffleMode = s;
                    syncServicePlaylist(p);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleModePref());
                    updateRepeatIndicator(getRepeatModePref());
                    if (samePlaylist) {
                        ps.setPlaylist(p);
                        ps.playlistOffset = 0;
                    }
                }
                // The spinner stops even when the manager returned no list.
                stopRefreshSpinner();
            } else if ("com.mivorio.dev710560.app830307.Audio364557.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev710560.app830307.Audio364557.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // Only ERROR_EXPANDING has a visible effect, stopping the spinner; valueOf
                    // throws for an unknown status name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                            
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;

                        case ERROR_SAVING:
                            break;
                            
                        default:
                            break;
                    }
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
     * Row tap: a negative index is ignored, any other index goes straight to playTrackAt.
     */
    @Override
    public void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrackAt(index);
        String customEventName = analyticsEventName();
        String label = getActivityTitleForAnalytics();
    }

    /**
     * Entries are added with the track index as item id and the action as group id, which
     * onContextItemSelected decodes. The track-info entry needs a non-null item, while the
     * ringtone, notification, alarm and share entries depend only on their flags.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int index) {
        if (p != null) {
            if (p.isValidIndex(index)) {
                AudioItem item = p.getItem(index);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
    
                    menu.add(CONTEXT_MENU_GET_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneAllowed && hasTelephony()) {
                    menu.add(CONTEXT_MENU_SET_AS_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationAllowed) {
                    menu.add(CONTEXT_MENU_SET_AS_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed) {
                    menu.add(CONTEXT_MENU_SET_AS_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    menu.add(CONTEXT_MENU_SHARE, index, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }
    
    /**
     * The item id carries the track index and the group id the action; an id of -1 or an unknown
     * group falls through to super. The three sound actions check write-settings access first and
     * storage permission second before setRingtone runs.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case CONTEXT_MENU_SET_AS_RINGTONE:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestFileSavePermission(RequestSetRingtone, index);
                        } else {
                            requestWriteSettingsPermission(RequestSetRingtone, index);
                        }
                    }
                    return true;

                case CONTEXT_MENU_SET_AS_NOTIFICATION_SOUND:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestFileSavePermission(RequestSetNotificationSound, index);
                        } else {
                            requestWriteSettingsPermission(RequestSetNotificationSound, index);
                        }
                    }
                    return true;

                case CONTEXT_MENU_SET_AS_ALARM:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestFileSavePermission(RequestSetAlarmSound, index);
                        } else {
                            requestWriteSettingsPermission(RequestSetAlarmSound, index);
                        }
                    }
                    return true;

                case CONTEXT_MENU_SHARE:
                    if (shareAllowed) {
                        Intent si = null;
                        if (this.p != null) {
                            AudioItem item2 = this.p.getItem(index);
                            if (item2 != null) {
                                String text = buildNowPlayingText(item2);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppStrings.appName(this, shareTextMode));
                                }
                                si = new Intent(Intent.ACTION_SEND);
                                si.setType("text/plain");
                                si.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (si != null) {
                            startActivity(si);
                        }
                    }
                    return true;

                case CONTEXT_MENU_GET_TRACK_INFO: {
                    if (this.p != null) {
                        AudioItem item2 = this.p.getItem(index);
                        if (item2 != null) {
                            item2.type.isLiveStream();
                            // The item is stored before showDialog because onPrepareDialog reads
                            // gettingTrackInfo to choose and start the metadata fetch.
                            gettingTrackInfo = item2;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                }
                return true;

                case CONTEXT_MENU_SELECT_TRACK_ROW:
                case CONTEXT_MENU_SELECT_TRACK: {
                    playTrackAt(index);
                    String customEventName = analyticsEventName();
                    String label = getActivityTitleForAnalytics();
                    return true;
                }

                case CONTEXT_MENU_TOGGLE_PAUSE_PLAY: {
                    // Pause and stop act only on the row that is current in the playlist the
                    // service is playing; other rows are ignored, yet the menu still reports the
                    // selection as handled.
                    if (ps != null && p != null && p.isSamePlaylist(ps.getPlaylist()) && p.isCurrentIndex(index)) {
                        ps.playlistOffset = 0;
                        ps.setContinuePlayback(false);
                        Intent i = new Intent(ps.getPauseAction(), null, this, ps.getClass());
                        startService(i);
                        return true;
                    }
                    return true;
                }
                
                case CONTEXT_MENU_STOP: {
                    if (ps != null && p != null && p.isSamePlaylist(ps.getPlaylist()) && p.isCurrentIndex(index)) {
                        ps.playlistOffset = 0;
                        ps.setContinuePlayback(false);
                        Intent i = new Intent(ps.getStopAction(), null, this, ps.getClass());
                        startService(i);
                        return true;
                    }
                    return true;
                }
                
                // Downloads the track and then plays it: a PendingIntent for the player's PLAY
                // action carries the index, player type, playlist id, manager prefix, title and a
                // nested PendingIntent that reloads the playlist file. Without a bound cache
                // service the download is requested through a DOWNLOAD intent with autoplay set.
                case CONTEXT_MENU_CACHE: {
                    if (p != null) {
                        AudioItem item2 = p.getItem(index);
                        if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                            // Each PendingIntent gets its own IdGenerator request code; with flags
                            // 0, a PendingIntent whose intent matches ignoring extras and whose
                            // request code is the same would be reused with its original extras.
                            int requestId = IdGenerator.next();
                            Playlist playlistCopy = p;
                            String title = item2.title;
                            Intent playIntent = new Intent("com.mivorio.dev710560.app830307.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev710560.app830307.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.mivorio.dev710560.app830307.extra.PLAYER_TYPE", 0);
                            if (playlistCopy != null) {
                                playIntent.putExtra("com.mivorio.dev710560.app830307.extra.PLAYLIST_ID", playlistCopy.id);
                            }
                            playIntent.putExtra("com.mivorio.dev710560.app830307.extra.PLAYLIST_MANAGER_PREFIX", Audio364557_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev710560.app830307.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio364557_PlaylistManager.createLoadIntent(this, PlaylistFilename);
                            playIntent.putExtra("com.mivorio.dev710560.app830307.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent playIntentToReturn = PendingIntent.getService(this, requestId, playIntent, 0);
                            if (playIntentToReturn != null) {
                                if (cacheService != null) {
                                    cacheService.download(item2.uri, false, true, playIntentToReturn);
                                } else {
                                    Intent cacheIntent = new Intent("com.mivorio.dev710560.app830307.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev710560.app830307.extra.FROM_URI", item2.uri);
                                    cacheIntent.putExtra("com.mivorio.dev710560.app830307.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.mivorio.dev710560.app830307.extra.AUTOPLAY_INTENT", playIntentToReturn);
                                    startService(cacheIntent);
                                }
                             } else {
                                 Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                 return true;
                             }
                        } else {
                            return true;
                        }
                    } else {
                        return true;
                    }
                    String customEventName = analyticsEventName();
                    String label = getActivityTitleForAnalytics();
                }
                return true;
                
                // Queues a plain download with no autoplay, using the same eligibility check:
                // downloadable and not a live stream.
                case CONTEXT_MENU_QUEUE_CACHE: {
                    if (p != null) {
                        AudioItem item2 = p.getItem(index);
                        if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(item2.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev710560.app830307.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev710560.app830307.extra.FROM_URI", item2.uri);
                                cacheIntent.putExtra("com.mivorio.dev710560.app830307.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        } else {
                            return true;
                        }
                    } else {
                        return true;
                    }
                }
                return true;
                
                // Cancelling needs the bound cache service; there is no intent path here.
                case CONTEXT_MENU_CANCEL_CACHE: {
                    if (p != null && cacheService != null) {
                        AudioItem item2 = p.getItem(index);
                        if (item2 != null) {
                            cacheService.cancelDownload(item2.uri);
                        } else {
                            return true;
                        }
                    } else {
                        return true;
                    }
                }
                return true;
                
                // For the row the service is playing, the player also seeks to 0; for any other
                // row only the stored cache position is reset, and only when the cache service is
                // bound.
                case CONTEXT_MENU_SEEK_TO_BEGINNING: {
                    boolean isSelectable = (ps != null && p != null && p.isSamePlaylist(ps.getPlaylist()) && p.isCurrentIndex(index));
                    if (ps != null && p != null) {
                        boolean requestAdapterUpdate = false;
                        if (isSelectable) {
                            ps.playlistOffset = 0;
                            ps.setContinuePlayback(false);
                            ps.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setPosition(p.getUri(index), 0);
                            }
                            requestAdapterUpdate = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setPosition(p.getUri(index), 0);
                                requestAdapterUpdate = true;
                            }
                        }
                        if (requestAdapterUpdate) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                }
                return true;
                
                // Deletes the cached file directly, or through a DELETE intent when the cache
                // service is unbound.
                case CONTEXT_MENU_DELETE_CACHED: {
                    if (p != null) {
                        AudioItem item2 = p.getItem(index);
                        if (item2 != null) {
                            if (cacheService != null) {
                                cacheService.delete(item2.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev710560.app830307.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev710560.app830307.extra.FROM_URI", item2.uri);
                                startService(cacheIntent);
                            }
                        } else {
                            return true;
                        }
                    } else {
                        return true;
                    }
                }
                return true;

                default:
                    break;
            }
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Each run copies the service position into the seek bar and label, then posts itself again
     * one second later while playing. A position of -1 is passed to the seek bar, which clamps it
     * to its minimum, and the label shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (ps != null) {
                if (seekBar != null) {
                    int pos = ps.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (ps.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Checks the radio items to match the stored preferences each time the menu opens; any shuffle
     * mode other than SEQUENTIAL checks shuffle on, and the repeat id defaults to off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode m = getShuffleModePref();
                item = subMenu.findItem(m == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int id = R.id.repeat_mode_off;
                // This local p shadows the playlist field for the rest of the block.
                Playlist.RepeatMode p = getRepeatModePref();
                switch (p) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    case OFF:
                    default:
                        break;
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * The share action is shown as an always-visible icon or removed, and the refresh item is kept
     * only for expandable playlists; a spin requested before the menu existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        
        if (shareMenuVisible) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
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
        
        // Hands the already inflated menu to the base class's three-argument variant.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    
    /**
     * showGoToPlayback true means the item was handled here and returns true without calling
     * super; false defers to super and returns false only when super does not handle it. Repeat
     * choices are ignored while no playlist is loaded.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean showGoToPlayback = true;
        int id = item.getItemId();
        switch (id) {
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                showGoToPlayback = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                showGoToPlayback = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (p != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    showGoToPlayback = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (p != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    showGoToPlayback = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (p != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    showGoToPlayback = false;
                }
                break;
            }
            // This screen always answers that there is no current track to go to.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            // Refresh saves the scroll position first, then expands again from resources
            // regardless of the stored file's age.
            case R.id.refresh: {
                savePreferences();
                loadExpandedPlaylist();
                String customEventName = analyticsEventName();
                String label = getActivityTitleForAnalytics();
                break;
            }
            // Share text prefers the service's now-playing text plus a shareable URI; when the
            // service is not prepared it falls back to the local current item, and last to a
            // generic line with the app name.
            case R.id.share: {
				String text = "";
				if (ps != null && ps.isPrepared()) {
					String trackTitle = ps.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, trackTitle);
					}
					AudioItem currentItem = ps.getCurrentItem();
					if (currentItem != null && currentItem.hasShareableUri()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += currentItem.uri;
					}
				} else if (p != null && p.getCurrentIndex() != -1) {
					text = buildNowPlayingText(p.getCurrentItem());
				}
                
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppStrings.appName(this, shareTextMode));
                }

                Intent si = new Intent(Intent.ACTION_SEND);
                si.setType("text/plain");
                si.putExtra(Intent.EXTRA_TEXT, text);

                startActivity(si);
				return true;
            }
            case R.id.stop: {
                if (ps != null) {
                    Intent i = new Intent(ps.getStopAction(), null, this, ps.getClass());
                    startService(i);
                }
                break;
            }
            default:
                showGoToPlayback = false;
                break;
        }
        if (!showGoToPlayback) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }
        return true;
    }

    /**
     * A defaultColor of -1 keeps the controls background; contentTextColor goes through
     * applyToolbarTheme, where -1 means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int defaultColor, int contentTextColor) {
        if (defaultColor != -1) {
            toolbarColor = defaultColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(contentTextColor);
    }

    /**
     * Repeats the content ad load from onCreate into the same layout.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
    }
    
    /**
     * DIALOG_TRACK_INFO inflates its content view once and stores it in trackInfoView, which
     * onPrepareDialog and onSaveInstanceState read; both ways of closing clear showingTrackInfo.
     * Cancelling the progress dialog cancels the running fetch and removes the dialog so it is
     * created fresh next time.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        switch (dialogId) {
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                       .setTitle(R.string.track_info_dialog_title)
                       .setView(trackInfoView)
                       .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                           @Override
                           public void onClick(DialogInterface dialog, int id) {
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

            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            gettingTrackInfo = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return dialog;
            }

            default:
                break;
        }
        return super.onCreateDialog(dialogId);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio364557_activity_title);
    }
    
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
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
    protected void onUserLeaveHint() {
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play sends the local current index, or 0 without a playlist. Prev and next go to the service
     * while it plays this list; otherwise they only move the local cursor and redraw rows,
     * starting nothing. Shuffle toggles, and repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and
     * back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (ps != null) {
                    // The service receives this screen's list before the play intent, so play
                    // targets this list even when another list was loaded in the service.
                    ps.setPlaylist(p);
                    ps.playlistOffset = 0;
                    Intent i = new Intent(ps.getPlayAction(), null, this, ps.getClass());
                    i.putExtra("com.mivorio.dev710560.app830307.extra.TRACK_INDEX", p != null ? p.getCurrentIndex() : 0);
                    i.putExtra("com.mivorio.dev710560.app830307.extra.PLAYER_TYPE", 0);
                    startService(i);
                    String customEventName = analyticsEventName();
                    String label = getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (ps != null) {
                    Intent i = new Intent(ps.getPauseAction(), null, this, ps.getClass());
                    startService(i);
                }
            } else if (id == R.id.stop) {
                if (ps != null) {
                    Intent i = new Intent(ps.getStopAction(), null, this, ps.getClass());
                    startService(i);
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent i = new Intent(ps.getPreviousAction(), null, this, ps.getClass());
                    startService(i);
                } else if (p != null) {
                    p.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent i = new Intent(ps.getNextAction(), null, this, ps.getClass());
                    startService(i);
                } else if (p != null) {
                    p.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode m = getShuffleModePref();
                if (m == Playlist.ShuffleMode.SEQUENTIAL) {
                    String message = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, message);
                } else {
                    String message = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, message);
                }
            } else if (id == R.id.indicator_repeat) {
                // This local p shadows the playlist field inside the repeat branch.
                Playlist.RepeatMode p = getRepeatModePref();
                switch (p) {
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    // Reconciles the cache service's per-track state with the playlist and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute; every field the task reads is reached through this
         * reference.
         */
        Audio364557 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.p;
            boolean changed = false;
            if (playlist != null && activity.cacheService != null) {
                boolean storageReady = NetworkState.isStorageAvailable();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (activity.ps != null) {
                    boolean samePlaylist = activity.p.isSamePlaylist(activity.ps.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is used as the
                    // current item instead of the service's item.
                    AudioItem currentItem = samePlaylist ? activity.ps.getCurrentItem() : AudioItem.empty();
                    int size = activity.p.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.p.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // Two-way repair: a downloaded flag without a readable file is
                                // cleared, and a DOWNLOADED state without the flag becomes
                                // downloaded if the file exists or is reset to NONE if not.
                                if (cacheItem.downloaded) {
                                    if (!(storageReady && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReady && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // status comes from the snapshot read before the repairs above,
                                // not from the updated service state.
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued items resume downloading when downloads are allowed;
                                // non-current rows left in PLAYING or STREAMING are set to
                                // STOPPED.
                                if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrent)) {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row follows the player: STREAMING or PLAYING while
                            // playing, PAUSED when paused; any other player state leaves the row
                            // unchanged through continue.
                            if (samePlaylist && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newStatus;
                                if (activity.ps.isPlaying()) {
                                    if (activity.ps.isStreaming()) {
                                        service = activity.cacheService;
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.cacheService;
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.ps.isPaused()) {
                                        continue;
                                    }
                                    service = activity.cacheService;
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                service.setState(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // No player bound: only the file checks run, with the same rules as the loop
                    // above.
                    int size = activity.p.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.p.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (storageReady && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.p != null) {
                AudioCacheService service = activity.cacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the rows only when something changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
