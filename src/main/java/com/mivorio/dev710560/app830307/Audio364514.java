/*
 * Runs a playlist screen whose controls drive a separately bound AudioService by sending it
 * start-service intents, while the service reports state, position, title and errors back through
 * local broadcasts. The playlist is either built at once from resource arrays or, when expandable,
 * loaded, expanded and saved as a JSON file by Audio364514_PlaylistManager, whose broadcasts hand
 * the result back to be merged into the service. onStart binds the service and registers three
 * receivers; onStop saves, unbinds and unregisters them. Context-menu actions cover track info
 * dialogs, sharing, system sounds behind permission steps, and AudioCacheService downloads.
 * Shuffle and repeat modes persist in SharedPreferences.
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

public class Audio364514 extends MivorioActivity
    implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    // Parent checker.
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    private static boolean enabled = true;

    // Things for Caching.
    private PlaylistCacheTask cacheTask = null;
    /**
     * Taken from the cacheConnection binder. While it is null, the cache actions in
     * onContextItemSelected start AudioCacheService with DOWNLOAD or DELETE intents instead of
     * calling it directly, and cancelling a download does nothing.
     */
    private AudioCacheService cacheService = null;
    private boolean cacheBound = false;
    private AudioLoader boundCache = null;

    /**
     * Player service taken from the playerConnection binder and cleared only in onDestroy, so the
     * reference can outlive the binding after onStop. Almost every control checks it for null,
     * because clicks and broadcasts may arrive before onServiceConnected.
     */
    private AudioService audioService = null;

    /**
     * Each receiver is created and registered with localBroadcastManager in onStart, then
     * unregistered and set back to null in onStop; the null checks in onStart keep a receiver from
     * being registered twice.
     */
    private SetRingtoneReceiver setRingtoneReceiver = null;
    private AudioServiceReceiver audioServiceReceiver = null;
    private PlaylistManagerReceiver playlistManagerReceiver = null;
    /**
     * Set in onCreate, before onStart uses it to register the receivers.
     */
    private LocalBroadcastManager localBroadcastManager = null;

    /**
     * Inflated anew whenever dialog 2 is created; onPrepareDialog fills it from the trackInfo
     * fields and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView = null;
    /**
     * Texts and scroll offset of the track-info dialog. They are kept in fields and in the saved
     * instance state because the managed dialog is rebuilt after recreation and refilled from them
     * in onPrepareDialog.
     */
    int trackInfoScrollY = 0;
    String trackInfoTitle = null;
    String trackInfoAlbum = null;
    String trackInfoArtist = null;
    String trackInfoYear = null;
    String trackInfoShoutcast = null;
    String trackInfoDescription = null;
    /**
     * Item whose info is being fetched while progress dialog 3 shows. It is saved as a parcelable
     * so onCreate can see that a fetch was under way; showTrackInfo, the progress dialog's cancel
     * handler and onDestroy clear it.
     */
    AudioItem pendingTrackInfoItem = null;
    /**
     * The running fetch for the track-info dialog, kept so the progress dialog's cancel handler
     * and onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask = null;
    /**
     * Stream url whose last metadata fetch reported failure, or null after a success. isNewBadHtml
     * compares against it, so the same failing stream is not fetched again: onPrepareDialog shows
     * empty metadata for it instead.
     */
    volatile String lastBadHtml = null;
    /**
     * True while dialog 2 is up; its OK and cancel handlers clear it, and onCreate reads the saved
     * value to choose the playlist load age.
     */
    boolean showingTrackInfo = false;
    /**
     * Whether the playlist goes through the playlist manager rather than being built from
     * resources at once; it decides the load in onCreate, the reload in onRestart and the save in
     * onStop.
     */
    private boolean playlistExpandable = false;
    /**
     * When set, track 0 starts once both the service and the playlist are ready;
     * onServiceConnected and updatePlaylistView consume it, and a request in autoPlayTrack takes
     * precedence.
     */
    private boolean autoPlayPending = false;

    // True while the instance is being retained across a configuration change.
    private boolean retainingInstance = false;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // The refresh action item and whether progress animation should be started or not when the activity is
    // rebuilt.
    private MenuItem refreshItem = null;
    private boolean refreshProgressPending = false;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item; set when the playlist is expandable and
     * saved across recreation.
     */
    private boolean needRefreshAction = false;

    /**
     * The activity's playlist. onServiceConnected may swap it for the service's own instance when
     * both describe the same playlist, so later index changes are seen by both.
     */
    private Playlist playlist;

    // Controls.
    private SeekBar seekBar;
    /**
     * Control views are looked up lazily by their setters, and onStop drops seekBar and
     * trackTitleView so a rebuilt layout is looked up again.
     */
    private TextView currentTimeView;

    private TextView totalTimeView;
    private TextView trackTitleView;

    // The fallback text ID.
    int fallbackTextId = -1;

    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) and track index of a sound action waiting
     * on a permission step; -1 in both means nothing is pending. They carry the request across the
     * settings screen and the permission dialog, whose results hold no track index.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestArg = -1;

    // Current player type.
    private PlayerType playerType = PlayerType.STREAM;

    // Toast for displaying status.
    private Toast toast = null;

    /**
     * Tints for the control icons, recomputed by applyToolbarTint; updateShuffleIndicator and
     * updateRepeatIndicator use them to tell an active mode from an inactive one.
     */
    private int activeTint = 0xDFFFFFFF;
    private int inactiveTint = 0xDFFFFFFF;
    private int toolbarColor = 0;

    /**
     * serviceBindRequested is set just before bindService so onStart does not bind a second time
     * while the connection is pending; onStop unbinds when either flag is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Text last given to setTrackTitle, saved across recreation; refreshPlayerUi and the service
     * receiver compare it with the no_track string to decide whether the title may be overwritten.
     */
    private String statusText = null;

    // Flags for which context menu actions are offered.
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;

    // Used to blink the time for some user feedback.
    private boolean blinkVisible = false;

    /**
     * Created with the activity, so runnables posted from task callbacks run on the main thread,
     * where dialogs can be shown.
     */
    private final Handler handler = new Handler();

    // The current display rotation.
    private int rotation = -1;

    // The index to be played at startup, or -1.
    private int autoPlayTrack = -1;

    /**
     * On connect it takes the service, refreshes the controls and reconciles playlists: an empty
     * service playlist receives ours, an equal one replaces ours, and one of another playlist is
     * left as it is. Then a pending autoplay request is served and the indicators redrawn.
     */
    private ServiceConnection playerConnection =
        new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder binder) {
                audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();

                serviceBound = true;
                // audioService is now set, so the controls can show the service's state before the
                // playlists are synced below.
                refreshPlayerUi();
                // A paused track of this playlist is shown by blinking the current time.
                if (audioService != null
                    && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                    startTimeBlink();
                }

                // Sync the playlist with the one held by the service.
                if (playlist != null && audioService != null) {
                    final Playlist activePlaylist = audioService.getPlaylist();
                    // The service has nothing to play yet, so it takes our playlist, with its
                    // offset reset to 0 and continue-playback switched off.
                    if (activePlaylist == null || activePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistOffset = 0;
                        audioService.setContinuePlayback(false);
                    } else {
                        // Same playlist: adopt the service's instance so its current index and
                        // state show in the list, and point the adapter at it.
                        if (playlist.isSamePlaylist(activePlaylist)) {
                            playlist = activePlaylist;
                            audioService.playlistOffset = 0;
                            audioService.setContinuePlayback(false);
                            PlaylistAdapter adapter =
                                (PlaylistAdapter)recyclerView.getAdapter();
                            if (adapter != null) adapter.setPlaylist(activePlaylist);
                        }
                    }
                    // If we have a pending track request, that request takes precedence over autostart.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else {
                        if (autoPlayPending) {
                            playTrack(0);
                            autoPlayPending = false;
                        }
                    }
                }
                // Redraws shuffle and repeat from the persisted modes.
                updateIndicators();
            }

            @Override
            public final void onServiceDisconnected(ComponentName className) {
                // Only the flag changes here; audioService keeps its reference until onDestroy.
                serviceBound = false;
            }
        };

    /**
     * On connect, mergeCache is called with the shared audio_cache.dat name before openCache opens
     * this activity's own cache file; on disconnect the cache references are dropped.
     */
    private ServiceConnection cacheConnection =
        new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder binder) {
                cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
                cacheBound = true;
                cacheService.mergeCache("audio_cache.dat");
                cacheService.openCache("Audio364514_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName arg0) {
                cacheBound = false;
                boundCache = null;
            }
        };

    /**
     * Each tick flips the current-time text between visible and invisible. startTimeBlink runs it
     * while the track is paused and stopTimeBlink makes the text visible again; nothing happens
     * until currentTimeView has been looked up.
     */
    private BlinkController blinkTimer =
        new BlinkController(
            new Runnable() {
                @Override
                public final void run() {
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                        blinkVisible = !blinkVisible;
                    }
                }
            });

    /**
     * Builds the share text for one track: the title, then the non-empty artist, album and genre
     * in parentheses, then the uri for streams. For example, title "Song", artist "Band", no album
     * and genre "Rock" give "Song (Band, Rock)". Without a title only the uri is used. A null
     * item, or one with neither title nor uri, gives an empty text.
     */
    private String describeTrack(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String albumText = item.title;
            if (albumText != null && albumText.length() > 0) {
                final String artistName = item.artist;
                final String albumName = item.album;
                final String genreName = item.year;
                boolean haveArtist = (artistName != null && artistName.length() > 0);
                boolean haveAlbum = (albumName != null && albumName.length() > 0);
                boolean haveGenre = (genreName != null && genreName.length() > 0);
                if (haveArtist || haveAlbum || haveGenre) {
                    albumText = albumText + " (";
                    if (haveArtist) {
                        albumText += artistName;
                        if (haveAlbum) albumText += ", " + albumName;
                        if (haveGenre) albumText += ", " + genreName;
                    } else {
                        if (haveAlbum) {
                            albumText += albumName;
                            if (haveGenre) albumText += ", " + genreName;
                        } else if (haveGenre) albumText += genreName;
                    }
                    albumText += ")";
                }
                nowPlayingText = albumText;
                // For streams, put the stream address last.
                if (item.hasShareableUri()) {
                    if (nowPlayingText.length() > 0) nowPlayingText += " ";
                    nowPlayingText += item.uri;
                }
            } else {
                albumText = item.uri;
                if (albumText != null && albumText.length() > 0) nowPlayingText = item.uri;
            }
        }
        // The description is passed as the argument of the listening_to string; an empty
        // description stays empty so callers can fall back to the app name.
        String text = nowPlayingText.length() == 0 ? "" : getString(R.string.listening_to, nowPlayingText);
        return text;
    }

    /**
     * Second permission step for the sound actions: records the request, then either asks for the
     * storage permission or, when it is already granted, runs setAsSound for code 1, 2 or 3. A
     * requested permission answers in onRequestPermissionsResult with the same request code.
     */
    private void saveMediaWithPermission(int requestCode, int arg) {
        pendingRequestCode = requestCode;
        pendingRequestArg = arg;

        // checkSelfPermission returns PERMISSION_GRANTED, which is 0, when the permission is held.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
            != 0) {
            // When the user declined before, the reason is shown first and the request is sent
            // only on OK; otherwise the system request is sent at once.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int button) {
                            // showPermissionDialog gives this listener to both buttons, so the
                            // switch tells them apart: only OK asks for the permission, and Cancel
                            // drops the pending request.
                            switch (button) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    {
                                        ActivityCompat.requestPermissions(
                                            Audio364514.this,
                                            new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"},
                                            pendingRequestCode);
                                        break;
                                    }
                                default:
                                    pendingRequestCode = -1;
                                    pendingRequestArg = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingRequestArg = -1;
                        }
                    });
            } else
                ActivityCompat.requestPermissions(this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
        } else {
            // Maps the request code to the RingtoneManager type; any other code does nothing here
            // but still clears the pending request below.
            switch (requestCode) {
                case 1:
                    {
                        setAsSound(arg, RingtoneManager.TYPE_RINGTONE);
                        break;
                    }
                case 2:
                    {
                        setAsSound(arg, RingtoneManager.TYPE_NOTIFICATION);
                        break;
                    }
                case 3:
                    {
                        setAsSound(arg, RingtoneManager.TYPE_ALARM);
                        break;
                    }
            }
            pendingRequestCode = -1;
            pendingRequestArg = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, with expireMs as its maximum age
     * extra. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the
     * latter makes PlaylistManagerReceiver expand the playlist afresh.
     */
    private void loadPlaylist(long expireMs) {
        final Intent loadIntent =
            new Intent(
                "com.mivorio.dev710560.app830307.Audio364514.PlaylistManager.action.LOAD",
                null,
                this,
                Audio364514_PlaylistManager.class);
        loadIntent.putExtra(
            "com.mivorio.dev710560.app830307.PlaylistManager.extra.FILENAME", "Audio364514_playlist.json");
        loadIntent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.MAX_AGE_MILLISECS", expireMs);
        startService(loadIntent);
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

    /**
     * Called with fetched metadata, or with null or the empty metadata when there is none. It
     * clears the pending fetch at once, then posts the dialog work to the handler so it runs on
     * the main thread even when a task callback calls it; progress dialog 3 is removed before
     * dialog 2 is shown.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata meta) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null)
            handler.post(
                new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);

                        String status = "";
                        // Real metadata adds the song title under the item title, separated by two
                        // line breaks, and a status block of online state, listeners, peak,
                        // maximum and bitrate lines. For item title "Radio" and song title "Tune"
                        // the title becomes "Radio", a blank line, then "Tune".
                        if (meta != null && meta != TrackMetadata.empty()) {
                            final String lines = System.getProperty("line.separator");
                            if (meta.getSongTitle().length() > 0)
                                trackInfoTitle = item.title + lines + lines + meta.getSongTitle();
                            else trackInfoTitle = item.title;
                            status += meta.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                            status += lines + getString(R.string.metadata_current_listeners, meta.currentListeners, meta.uniqueListeners);
                            status += lines + getString(R.string.metadata_peak_listeners, meta.peakListeners);
                            status += lines + getString(R.string.metadata_max_listeners, meta.maxListeners);
                            status += lines + getString(R.string.metadata_bitrate, meta.bitrate);
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Artist, album and year are cleared here, so onPrepareDialog hides those
                        // rows; only title, status and description reach the dialog from this
                        // path.
                        trackInfoShoutcast = status;
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = item.description;
                        // A newly shown dialog starts scrolled to the top.
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);

                        isNewBadHtml(item.uri);
                    }
                });
    }

    /**
     * Each context-menu entry carries the track position as its item id and the action as its
     * group id: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share, and 11 to 19 for
     * play-cached, cache, stop caching, play, pause, stop, clear position and delete cached.
     * Handled groups return true; unknown groups and entries without an id go to super.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int itemId = item.getItemId();
        if (itemId != -1) {
            final int groupId = item.getGroupId();
            // Track info only shows progress dialog 3; its onPrepareDialog reads
            // pendingTrackInfoItem and starts the fetch.
            if (groupId == 6) {
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            }

            Intent shareIntent = null;
            switch (groupId) {
                // Sound actions need two grants: WRITE_SETTINGS, asked through the system screen
                // in requestSettingsPermission and resumed by onActivityResult, then the storage
                // permission in saveMediaWithPermission. A disabled action is still reported as
                // handled.
                case 1:
                    {
                        // Set ringtone.
                        if (ringtoneAllowed) {
                            if (canWriteSettings()) saveMediaWithPermission(1, itemId);
                            else requestSettingsPermission(1, itemId);
                            return true;
                        }
                        return true;
                    }
                case 2:
                    {
                        // Set notification.
                        if (notificationAllowed) {
                            if (canWriteSettings()) saveMediaWithPermission(2, itemId);
                            else requestSettingsPermission(2, itemId);
                            return true;
                        }
                        return true;
                    }
                case 3:
                    {
                        // Set as alarm.
                        if (alarmAllowed) {
                            if (canWriteSettings()) saveMediaWithPermission(3, itemId);
                            else requestSettingsPermission(3, itemId);
                            return true;
                        }
                        return true;
                    }
                // Shares a text for the selected track; describeTrack returns an empty text for an
                // item without title or uri, and the app name is used then.
                case 4:
                    {
                        // Share.
                        if (shareAllowed) {
                            if (playlist != null) {
                                String nowPlayingText = null;
                                final AudioItem track = playlist.getItem(itemId);
                                if (track != null) {
                                    nowPlayingText = describeTrack(track);
                                    if (nowPlayingText.length() == 0) {
                                        nowPlayingText =
                                            getString(R.string.listening_to, AppStrings.appName(this, fallbackTextId));
                                    }
                                    shareIntent = new Intent("android.intent.action.SEND");
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra("android.intent.extra.TEXT", nowPlayingText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                        .show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (shareIntent != null) {
                                startActivity(shareIntent);
                                return true;
                            }
                        }
                        return true;
                    }
                // Downloads the track and plays it afterwards. A PendingIntent starting
                // AudioService with PLAY, the track index and the playlist id is handed to the
                // bound cache service, or to AudioCacheService through a DOWNLOAD intent with
                // autoplay when that service is not bound. Live streams and items that cannot be
                // downloaded are skipped.
                case 11:
                    {
                        // Play cached item.
                        if (playlist != null) {
                            final AudioItem track = playlist.getItem(itemId);
                            if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                                // Separate request codes from IdGenerator keep these
                                // PendingIntents apart; with flags 0, a PendingIntent matching an
                                // earlier one by intent and request code would be returned
                                // carrying the earlier extras.
                                final int intentId = IdGenerator.next();
                                final Playlist p = playlist;
                                final String title = track.title;
                                final Intent playIntent =
                                    new Intent(
                                        "com.mivorio.dev710560.app830307.audio.action.PLAY",
                                        null,
                                        this,
                                        AudioService.class);
                                playIntent.putExtra("com.mivorio.dev710560.app830307.extra.TRACK_INDEX", itemId);
                                playIntent.putExtra("com.mivorio.dev710560.app830307.extra.PLAYER_TYPE", 0);
                                if (p != null) {
                                    playIntent.putExtra("com.mivorio.dev710560.app830307.extra.PLAYLIST_ID", p.id);
                                }
                                playIntent.putExtra(
                                    "com.mivorio.dev710560.app830307.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio364514_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.mivorio.dev710560.app830307.extra.TITLE", title);
                                }
                                // The play intent also carries a pending intent, under its own
                                // IdGenerator code, that loads Audio364514_playlist.json through
                                // the playlist manager.
                                final Intent loadIntent =
                                    Audio364514_PlaylistManager.createLoadIntent(this, "Audio364514_playlist.json");
                                playIntent.putExtra(
                                    "com.mivorio.dev710560.app830307.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                final PendingIntent finalIntent = PendingIntent.getService(this, intentId, playIntent, 0);
                                if (finalIntent != null) {
                                    if (cacheService != null) {
                                        cacheService.download(track.uri, false, true, finalIntent);
                                        // Leaving the switch ends in the final return true.
                                        break;
                                    }
                                    final Intent downloadIntent =
                                        new Intent(
                                            "com.mivorio.dev710560.app830307.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev710560.app830307.extra.FROM_URI", track.uri);
                                    downloadIntent.putExtra("com.mivorio.dev710560.app830307.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev710560.app830307.extra.AUTOPLAY_INTENT", finalIntent);
                                    startService(downloadIntent);
                                    break;
                                }
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                    .show();
                                return true;
                            }
                        }
                        return true;
                    }
                // Downloads without playing; as in group 11, the cache service is called directly
                // when bound and started with an intent otherwise.
                case 12:
                    {
                        // Cache item.
                        if (playlist != null) {
                            final AudioItem track = playlist.getItem(itemId);
                            if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(track.uri);
                                    return true;
                                }
                                final Intent intent =
                                    new Intent(
                                        "com.mivorio.dev710560.app830307.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev710560.app830307.extra.FROM_URI", track.uri);
                                intent.putExtra("com.mivorio.dev710560.app830307.extra.AUTOPLAY", false);
                                startService(intent);
                                return true;
                            }
                        }
                        return true;
                    }
                // Cancelling needs the bound cache service; without it nothing happens, though the
                // entry is reported as handled.
                case 13:
                    {
                        // Stop caching item.
                        if (playlist != null && cacheService != null) {
                            final AudioItem track = playlist.getItem(itemId);
                            if (track != null) {
                                cacheService.cancelDownload(track.uri);
                                return true;
                            }
                        }
                        return true;
                    }
                // Groups 14 and 15 both start the track through playTrack.
                case 14:
                    // Start playing item.
                case 15:
                    {
                        playTrack(itemId);
                        break;
                    }
                // Pause and stop act only when the service holds this playlist and the entry is
                // its current track, so a long press on another row cannot pause or stop whatever
                // is playing.
                case 16:
                    {
                        // Pause item.
                        if (audioService != null && playlist != null) {
                            boolean allowed = false;
                            // If it's the current track, then only allowed if the playlist is active.
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) allowed = true;
                            if (allowed) {
                                audioService.playlistOffset = 0;
                                audioService.setContinuePlayback(false);
                                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(intent);
                                return true;
                            }
                        }
                        return true;
                    }
                case 17:
                    {
                        // Stop item.
                        if (audioService != null && playlist != null) {
                            boolean allowed = false;
                            // If it's the current track, then only allowed if the playlist is active.
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                                allowed = true;
                            }
                            if (allowed) {
                                audioService.playlistOffset = 0;
                                audioService.setContinuePlayback(false);
                                final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(intent);
                                return true;
                            }
                        }
                        return true;
                    }
                // Resets the saved play position to 0. For the current track of the active
                // playlist the service also seeks to the start; for any other row only the cache
                // entry's position is cleared, which needs the bound cache service. The list is
                // then redrawn to show the reset.
                case 18:
                    {
                        // Clear item.
                        if (audioService != null && playlist != null) {
                            boolean cleared = false;
                            // If it's the current track, then only allowed if the playlist is active.
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                                audioService.playlistOffset = 0;
                                audioService.setContinuePlayback(false);
                                audioService.seekTo(
                                    0);
                                if (cacheService != null)
                                    cacheService.setPosition(playlist.getUri(itemId), 0);
                                cleared = true;
                            } else if (cacheService != null) {
                                // This is not the active playlist, so just clear the audio item from the cache.
                                cacheService.setPosition(playlist.getUri(itemId), 0);
                                cleared = true;
                            }
                            if (cleared) {
                                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                        return true;
                    }
                // Deletes the cached file through the bound service, or by a DELETE intent to
                // AudioCacheService when it is not bound.
                case 19:
                    {
                        // Delete cached item
                        if (playlist != null) {
                            final AudioItem track = playlist.getItem(itemId);
                            if (track != null) {
                                if (cacheService != null) {
                                    cacheService.delete(track.uri);
                                    return true;
                                }
                                Intent intent =
                                    new Intent(
                                        "com.mivorio.dev710560.app830307.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev710560.app830307.extra.FROM_URI", track.uri);
                                startService(intent);
                                return true;
                            }
                        }
                        return true;
                    }
                default:
                    return super.onContextItemSelected(item);
            }
            final String eventName = getAnalyticsEventName();
            final String activityTitle = getActivityTitleForAnalytics();
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Builds an OK/Cancel dialog in which both buttons share okListener, which receives
     * BUTTON_POSITIVE or BUTTON_NEGATIVE, while cancelListener handles dismissal with the back
     * key.
     */
    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener okListener, final DialogInterface.OnCancelListener cancelListener) {
        Dialog d =
            new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener).create();
        d.show();
    }

    /**
     * Shows one of play and pause: pause only when the service is playing and holds this playlist,
     * so playback of another playlist leaves play visible here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isForThisPlaylist = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (isForThisPlaylist) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isForThisPlaylist) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True when url is non-null and differs from the last failed stream url; a null url never
     * counts as new, so no fetch starts without one.
     */
    private boolean isNewBadHtml(String url) {
        boolean changed = (url != null && !url.equals(lastBadHtml));
        return changed;
    }

    /**
     * True only with a bound cache service, a non-empty file name, and an existing file at the
     * path the service gives for that name.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return cacheService != null
            && fileName != null
            && fileName.length() > 0
            && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Applies the mode to our playlist, reshuffling it for SHUFFLE, and to the service's playlist.
     * The service's list is reshuffled only when we have no playlist or its order differs from
     * ours, so a list already in our order is left as it is. The mode is stored under
     * PLAYLIST_MODE, where getShuffleMode reads it.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
            if (recyclerView.getAdapter() != null) recyclerView.getAdapter().notifyDataSetChanged();
        }

        if (audioService != null) {
            final Playlist activePlaylist = audioService.getPlaylist();
            if (activePlaylist != null) {
                activePlaylist.shuffleMode = mode;
                if (mode == Playlist.ShuffleMode.SHUFFLE) {
                    if (playlist == null || !activePlaylist.hasSameOrder(playlist))
                        activePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) showToast(toastMessage);
    }

    /**
     * SEQUENTIAL and other modes show the shuffle icon with the inactive tint; SHUFFLE only
     * switches to the active tint and keeps the current drawable.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF and other modes show the repeat icon with the inactive tint; ONE_TRACK shows the
     * repeat-one icon and ALL_TRACKS the repeat icon, both ending with the active tint.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.themeAttrColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Both indicators are drawn from the persisted modes, not from the playlist objects.
     */
    private void updateIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Sets the mode on the service first, then on our playlist, redraws the indicator and stores
     * the mode under REPEAT_MODE. A null or empty toastMessage shows nothing, which the options
     * menu relies on.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String toastMessage) {
        if (audioService != null) audioService.setRepeatMode(mode);

        if (playlist != null) playlist.repeatMode = mode;

        updateRepeatIndicator(mode);
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) showToast(toastMessage);
    }

    /**
     * First permission step for the sound actions. OK opens the system WRITE_SETTINGS screen for
     * this package with request code 50; that screen returns no grant result, so onActivityResult
     * checks canWriteSettings again. Cancel or dismissal drops the pending request.
     */
    private void requestSettingsPermission(final int requestCode, final int arg) {
        pendingRequestCode = requestCode;
        pendingRequestArg = arg;
        showPermissionDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int button) {
                    switch (button) {
                        case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.mivorio.dev710560.app830307"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                        default:
                            pendingRequestCode = -1;
                            pendingRequestArg = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingRequestArg = -1;
                }
            });
    }

    /**
     * Hands a freshly loaded playlist to the service without losing its current track. If the
     * service's list differs from ours but is the same playlist as newPlaylist, the current index
     * comes from the service. A service list of another playlist is left untouched; with no
     * service list the new one is set directly.
     */
    private void mergeServicePlaylist(final Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            final Playlist activePlaylist = audioService.getPlaylist();
            if (activePlaylist != null) {
                Playlist.checkConsistency();
                if (!activePlaylist.isEqualTo((Object)playlist)) {
                    if (!activePlaylist.isSamePlaylist(newPlaylist)) return;
                    int activeTrack = activePlaylist.getCurrentIndex();
                    // The service's own index is kept if its item is the service's current item;
                    // otherwise that item is looked up in newPlaylist by identity, then by uri.
                    // For example, if index 3 no longer matches and the current item's uri sits at
                    // index 5 of newPlaylist, index 5 becomes current.
                    if (activeTrack == -1
                        || !AudioItem.areSame(
                        activePlaylist.getItem(activeTrack),
                        audioService.getCurrentItem())) {
                        final AudioItem activeItem = audioService.getCurrentItem();
                        if (activeItem != null) {
                            activeTrack = newPlaylist.indexOf(activeItem);
                            if (activeTrack == -1)
                                activeTrack = newPlaylist.indexOfUri(activeItem.uri);
                        } else {
                            activeTrack = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(activeTrack)) newPlaylist.setCurrentIndex(activeTrack);
                }
                // Copies the service's playback state onto the new playlist before handing it
                // over.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playlistOffset = 0;
        }
    }

    /**
     * Reuses one Toast, so a new message replaces the text on screen instead of queuing behind the
     * last one.
     */
    private void showToast(final String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * tintColor -1 means take the active tint from the toolbar theme's text color; without such a
     * theme the previous active tint stays, 0xDFFFFFFF at first. The inactive tint is the theme's
     * inactive color for the active tint, or the active tint itself. Play, pause, prev, next and
     * both time texts take the active tint; the mode indicators start inactive.
     */
    private void applyToolbarTint(int tintColor) {
        if (tintColor == -1) {
            final int themeResourceId = ThemeUtils.themeAttrResId(this, R.attr.toolbar_theme);
            if (themeResourceId != 0) {
                final Context a = ThemeUtils.themed(this, themeResourceId);
                tintColor = ThemeUtils.textColor(a);
                activeTint = tintColor;
            }
        } else activeTint = tintColor;
        inactiveTint = activeTint;
        final int themeResourceId = ThemeUtils.themeAttrResId(this, R.attr.toolbar_theme);
        if (themeResourceId != 0) {
            final Context a = ThemeUtils.themed(this, themeResourceId);
            inactiveTint = ThemeUtils.inactiveColor(a, activeTint);
        }
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) textView.setTextColor(activeTint);

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) textView.setTextColor(activeTint);

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) textView.setTextColor(activeTint);
    }

    /**
     * Needs mounted external storage, a valid index and a track that is not a live stream; a
     * ringtone also needs a phone radio. It then starts SetRingtoneService with the item, the
     * playlist folder and the RingtoneManager type. Each failed check shows a long toast, most of
     * them naming the sound type.
     */
    private void setAsSound(final int position, final int type) {
        final String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            if (playlist != null) {
                AudioItem track = null;
                if (playlist.isValidIndex(position)) track = playlist.getItem(position);
                if (track != null) {
                    if (track.type.isLiveStream()) {
                        Toast.makeText(
                            this,
                            getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)),
                            Toast.LENGTH_LONG)
                            .show();
                    } else if (!hasTelephony()
                        && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev710560.app830307.SetRingtoneService.AUDIO_ITEM", track);
                        intent.putExtra("com.mivorio.dev710560.app830307.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra(
                            "com.mivorio.dev710560.app830307.SetRingtoneService.RINGTONE_TYPE",
                            type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                        .show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)),
                Toast.LENGTH_LONG)
                .show();
        }
    }

    private void setTotalTimeText(String totalTimeText) {
        if (totalTimeView == null) totalTimeView = (TextView)findViewById(R.id.time_total);

        if (totalTimeView != null) totalTimeView.setText(totalTimeText);
    }

    /**
     * Marks index as current, then, if the adapter has an item there and the service exists, gives
     * the service our playlist and sends PLAY with that index. Without a service nothing plays,
     * though the index stays set. The bind branch runs only when audioService is still set but the
     * binding flag was cleared, as after a disconnect.
     */
    private void playTrack(int index) {
        // Ensure the index is actually set.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        final PlaylistAdapter adapter =
            (PlaylistAdapter)recyclerView.getAdapter();
        // If this was a refresh, the audio item may be null, so check it now.
        final AudioItem audioItem = adapter != null ? (AudioItem)adapter.getItem(index) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playlistOffset = 0;
            audioService.setContinuePlayback(false);
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev710560.app830307.extra.TRACK_INDEX", index);
            startService(intent);
            // Forgets the cached title view so the next setTrackTitle looks it up again, and
            // refreshPlayerUi's check then lets the service's title replace the old one.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    private void setCurrentTimeText(String currentTimeText) {
        if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);

        if (currentTimeView != null) currentTimeView.setText(currentTimeText);
    }

    /**
     * Yields "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its label for toasts; any other type throws
     * IllegalArgumentException, and the callers here pass only the three types.
     */
    private String getSoundTypeLabel(int type) {
        int resId = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Besides showing the text, records it in statusText so it survives recreation and guides
     * later title updates.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);

        if (trackTitleView != null) trackTitleView.setText(trackTitle);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio364514_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Rebuilds the playlist from the resource arrays through the playlist manager: a description
     * with path, modes and owner is set as the manager's current playlist, then an EXPAND intent
     * names the four arrays and the file to save after expanding. Refresh progress runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast.
     */
    private void expandPlaylist() {
        final Intent expandIntent =
            new Intent(
                "com.mivorio.dev710560.app830307.Audio364514.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio364514_PlaylistManager.class);
        final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Audio364514/playlist_830307_710560_364514";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName =
            getClass()
                .
                    getName();
        // Set before startService, which only queues the intent, so the manager finds the
        // description when it handles EXPAND.
        Audio364514_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        expandIntent.putExtra(
            "com.mivorio.dev710560.app830307.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio364514_track_files);
        expandIntent.putExtra(
            "com.mivorio.dev710560.app830307.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio364514_track_titles);
        expandIntent.putExtra(
            "com.mivorio.dev710560.app830307.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio364514_track_descriptions);
        expandIntent.putExtra(
            "com.mivorio.dev710560.app830307.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio364514_track_types);
        expandIntent.putExtra(
            "com.mivorio.dev710560.app830307.PlaylistManager.extra.FILENAME", "Audio364514_playlist.json");
        expandIntent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshProgress();
    }

    /**
     * Creates the adapter on first use, passing this activity as its click and context-menu
     * listener, and otherwise swaps in the current playlist. It restores the scroll position saved
     * by saveListState, then serves a pending autoplay: autoPlayTrack first, else track 0 when
     * autoPlayPending is set.
     */
    private void updatePlaylistView() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio364514));
        } else {
            final PlaylistAdapter adapter =
                (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        final SharedPreferences settings = this.getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            final int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
        }
        if (playlist != null && audioService != null) {
            boolean sameList = true;
            // If we have a pending track request, that request takes precedence over autostart.
            if (autoPlayTrack >= 0) {
                sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                // Autoplay starts only if the service is stopped, or paused on another playlist,
                // so a paused track of this playlist is not restarted; the request is consumed
                // either way.
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (autoPlayPending) {
                    sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                        playTrack(0);
                    }
                } else return;
            }
            // Reached only after a request was considered; with none, the early return above
            // leaves the flags as they are.
            autoPlayPending = false;
        }
    }

    /**
     * Named preferences holding the shuffle and repeat modes; the list position and playback state
     * go to this activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev710560.app830307.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the name stored by setRepeatMode, or OFF when none is stored; Enum.valueOf throws
     * IllegalArgumentException for a name that is not a RepeatMode constant.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences settings = getPrefs();
        if (settings != null)
            repeatMode = Playlist.RepeatMode.valueOf(settings
                .getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if (repeatMode == null) {
            if (playlist != null) repeatMode = playlist.repeatMode;
            else if (audioService != null) repeatMode = audioService.getRepeatMode();
            else repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode, with the PLAYLIST_MODE key and SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences settings = getPrefs();
        if (settings != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(settings
                .getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (shuffleMode == null) {
            if (playlist != null) shuffleMode = playlist.shuffleMode;
            else if (audioService != null) shuffleMode = audioService.getShuffleMode();
            else shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, or 0 when the layout manager reports -1 because none is
     * fully visible, for updatePlaylistView to scroll back to, plus the playlist's playback state
     * and current index. Nothing is saved before the layout manager exists.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) listIndex = 0;
            final SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                final SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * True when the service holds the same playlist as this activity, whether it is playing,
     * paused or stopped.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean isCurrentPlaylist = false;
        if (audioService != null && playlist != null) {
            if (playlist.isSamePlaylist(audioService.getPlaylist())) isCurrentPlaylist = true;
        }
        return isCurrentPlaylist;
    }

    /**
     * Below API 23 this returns true without a check; from API 23 Settings.System.canWrite tells
     * whether the user granted WRITE_SETTINGS.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) return Settings.System.canWrite(this);
        else return true;
    }

    /**
     * A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE, as on a device without
     * a phone radio, gives false. Used to hide and refuse the ringtone action.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * If the options menu is not built yet, the request is remembered and onCreateOptionsMenu
     * expands the refresh item later.
     */
    private void startRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshProgressPending = false;
        } else refreshProgressPending = true;
    }

    private void stopRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshProgressPending = false;
    }

    /**
     * Looks the seek bar up again if onStop dropped it, then zeroes bar and time.
     */
    private void resetSeekBar() {
        if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * Redraws the player controls from the service. They are enabled only when the service holds
     * this playlist; for a prepared track the seek bar takes the duration as its maximum, both
     * times are set, and progressUpdater is scheduled after 1000 ms while playing. Otherwise the
     * controls are disabled and reset to 0:00 with the no_track title.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's title replaces the shown one only when there is no cached
                    // title view, no title yet, or the no_track text, so an error message set from
                    // a broadcast stays.
                    if (trackTitleView == null
                        || statusText == null
                        || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    final int seek = audioService.getCurrentPosition();
                    // -1 from the service means no position, and the bar and time fall back to
                    // zero.
                    if (seek != -1) {
                        seekBar.setProgress(seek);
                        setCurrentTimeText(TimeFormatter.format(seek));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    final int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Reset the UI callback.
                seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        // A new listener is set on each refresh; only user drags seek, and only
                        // while the service holds this playlist, though the time text follows the
                        // drag in either case.
                        @Override
                        public final void onProgressChanged(
                            SeekBar seekBar, int position, boolean fromUser) {
                            if (fromUser && audioService != null) {
                                if (isPlayingCurrentPlaylist()) audioService.seekTo(position);
                                setCurrentTimeText(TimeFormatter.format(position));
                            }
                        }

                        @Override
                        public final void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public final void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();
                final RecyclerView.Adapter adapter =
                    recyclerView.getAdapter();
                // The list is redrawn to match the reset controls.
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Reposts itself every 1000 ms while the service plays, so the chain ends on pause or stop and
     * restarts from refreshPlayerUi; it also ends once onStop sets seekBar to null.
     */
    private Runnable progressUpdater =
        new Runnable() {
            @Override
            public final void run() {
                if (audioService != null && seekBar != null) {
                    int seek = audioService.getCurrentPosition();
                    if (seek != -1) {
                        seekBar.setProgress(seek);
                        setCurrentTimeText(TimeFormatter.format(seek));
                    } else {
                        seekBar.setProgress(seek);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        };

    /**
     * Hands the playlist to the manager through its static setter before sending SAVE, since
     * startService only queues the intent; the intent names Audio364514_playlist.json as the file.
     */
    private void savePlaylist() {
        final Intent saveIntent =
            new Intent(
                "com.mivorio.dev710560.app830307.Audio364514.PlaylistManager.action.SAVE",
                null,
                this,
                Audio364514_PlaylistManager.class);
        saveIntent.putExtra(
            "com.mivorio.dev710560.app830307.PlaylistManager.extra.FILENAME", "Audio364514_playlist.json");
        Audio364514_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void startTimeBlink() {
        if (blinkTimer != null) blinkTimer.start();
    }

    /**
     * Stops only when the time view is known, and makes it visible because a blink may have left
     * it hidden.
     */
    private void stopTimeBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Looked up lazily by onCreate and updatePlayPauseButtons.
     */
    private ImageButton pauseButton = null;

    private ImageButton playButton = null;

    /**
     * Builds the menu for a long-pressed row: item ids are the row position and group ids the
     * action codes read by onContextItemSelected. Only groups 6, 1, 2, 3 and 4 are added here,
     * each behind its allow flag, and the ringtone entry also needs a phone radio. An invalid
     * position gives an empty menu.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem track = playlist.getItem(position);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (ringtoneAllowed && hasTelephony())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

            if (notificationAllowed) menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

            if (alarmAllowed) menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

            if (shareAllowed) menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) return;
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the WRITE_SETTINGS screen opened by requestSettingsPermission. Its result
     * code says nothing about the grant, so canWriteSettings is asked again; when granted and a
     * request is pending, it continues with the storage step, otherwise the request is dropped.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestArg != -1) {
                    saveMediaWithPermission(pendingRequestCode, pendingRequestArg);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play sends the playlist's current index, or 0 without a playlist, to the service. Prev and
     * next go through the service when it holds this playlist; otherwise they only move the local
     * current index and redraw the list, without playing. Shuffle toggles, and repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS, then OFF again.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service is given our playlist first, so the index sent refers to it.
                    audioService.setPlaylist(playlist);
                    audioService.playlistOffset = 0;
                    final int currentIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev710560.app830307.extra.TRACK_INDEX", currentIndex);
                    intent.putExtra(
                        "com.mivorio.dev710560.app830307.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        final RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        final RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(
                        Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(
                        Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Inflates the controls, wires the buttons and list, restores saved dialog and status state,
     * reads the AutoPlayTrack extra, then obtains the playlist unless the playlist manager is
     * already busy. Playback and its UI wait for onStart, which binds the service.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio364514_activity_title);
        // The controls come from a stub. setInflatedId(View.NO_ID) keeps the inflated root's own id rather
        // than assigning one.
        final ViewStub emcView = (ViewStub)findViewById(R.id.music_controls);
        if (emcView != null) {
            emcView.setLayoutResource(R.layout.music_controls);
            emcView.setInflatedId(View.NO_ID);
            final View inflated = emcView.inflate();
            if (inflated == null) {
                emcView.setVisibility(View.GONE);
            }
        }

        // The activity itself handles every control click, in onClick.
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
        if (imageButton != null) imageButton.setOnClickListener(this);

        imageButton = (ImageButton)findViewById(R.id.next);
        if (imageButton != null) imageButton.setOnClickListener(this);

        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) imageButton.setOnClickListener(this);

        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (imageButton != null) imageButton.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Restore the saved state.
        boolean showingTrackInfo = false;
        // The local flag also becomes true when a fetch was pending, while the field keeps only
        // the saved dialog state; either one sets the load age below to 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) showingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setTrackTitle(statusText);
            refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        final Intent intent = getIntent();
        if (intent != null) {
            // -1 when absent; otherwise the track to play once the service and playlist are ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // While the manager is loading or expanding, its broadcast will deliver the playlist, so
        // no second request is started.
        if (!Audio364514_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                Playlist.isExpandable(this, R.array.Audio364514_track_types, R.array.Audio364514_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 24 × 60 × 60 × 1000 gives 86,400,000 ms when no track-info dialog was up or
                // pending, and 0 otherwise.
                final long timeoutMillis =
                    !this.showingTrackInfo && !showingTrackInfo
                        ? 24
                        * 60
                        * 60
                        * 1000L
                        : 0L;
                loadPlaylist(timeoutMillis);
            } else {
                // A playlist that is not expandable is built at once from the four resource arrays
                // and shown, with no round trip through the manager.
                final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);

                playlistExpander.path = "Audio364514/playlist_830307_710560_364514";
                final Playlist.PlaylistExpander loadedExpander =
                    playlistExpander.fromResources(
                        this,
                        R.array.Audio364514_track_files,
                        R.array.Audio364514_track_titles,
                        R.array.Audio364514_track_descriptions,
                        R.array.Audio364514_track_types);
                loadedExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loadedExpander.shuffleMode = getShuffleMode();
                loadedExpander.repeatMode = getRepeatMode();
                loadedExpander.ownerClassName =
                    getClass().getName();
                playlist = loadedExpander.build();
                this.updatePlaylistView();
            }
        } else {
            // Only a fresh start recomputes these flags; after recreation the saved values are
            // kept.
            if (savedInstanceState == null) {
                playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio364514_track_types, R.array.Audio364514_track_files);
                needRefreshAction = playlistExpandable;
            }
            // A running expansion shows refresh progress, which the PLAYLIST_EXPANDED broadcast
            // stops.
            if (Audio364514_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        final WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        // Save the rotation set for this orientation.
        final Display display = wm.getDefaultDisplay();
        // Records the rotation the activity was built for.
        if (display != null) rotation = display.getRotation();

        // -1 asks applyToolbarTint to take the tint from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyToolbarTint(-1);
    }

    /**
     * Managed dialogs: 2 is the track-info dialog and 3 the progress dialog shown while its data
     * is fetched. removeDialog(3) in showTrackInfo and on cancel discards the progress dialog, so
     * the next info request builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case 2:
                // Button click handlers.
                final DialogInterface.OnClickListener closeListener =
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // Clearing the flag keeps onSaveInstanceState from bringing the dialog
                            // back after recreation.
                            showingTrackInfo = false;
                        }
                    };
                final DialogInterface.OnCancelListener cancelListener =
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    };

                final LayoutInflater inflater = LayoutInflater.from(this);
                // Inflate the View.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                // Build the dialog.
                Dialog d =
                    new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, closeListener)
                        .setOnCancelListener(cancelListener).create();
                return d;

            case 3:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface) {
                            // Cancelling the progress dialog stops a running fetch and forgets the
                            // item, so it is not restored after recreation.
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                removeDialog(3);
                            }
                        }
                    });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The share item is pinned to the action bar with its icon when shareVisible, and removed
     * otherwise. The refresh item is kept only when needRefreshAction; a progress request made
     * before the menu existed is replayed now that refreshItem is set.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(
                        R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshProgressPending) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info fetch and drops the pending item and the service reference before the
     * activity goes away.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu; items not handled here go to super.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // Share text comes from the service's now-playing text when a track is prepared, with
            // the current item's uri appended when shareable; otherwise from describeTrack for the
            // playlist's current item; failing both, from the app name. For now-playing "Song" and
            // a shareable uri the text is the listening_to text for "Song", a space, then the uri.
            case R.id.share:
                String nowPlayingText = "";
                if (audioService != null && audioService.isPrepared()) {
                    nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText == null
                        || nowPlayingText.length() <= 0
                        || nowPlayingText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    } else {
                        nowPlayingText = getString(R.string.listening_to, nowPlayingText);
                    }
                    final AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (nowPlayingText.length() > 0) nowPlayingText += " ";
                        nowPlayingText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = describeTrack(playlist.getCurrentItem());
                }

                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppStrings.appName(this, fallbackTextId));
                }
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", nowPlayingText);
                startActivity(shareIntent);
                handled = true;
                break;
            // Repeat items act only with a playlist; without one they fall through to super.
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
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) return true;
            return false;
        } else return true;
    }

    /**
     * Saves the list position each time the activity leaves the foreground, and clears the flag
     * set by onRetainCustomNonConfigurationInstance.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * Dialog 2 is refilled from the trackInfo fields on each show; dialog 3 starts the fetch for
     * pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Each optional row, made of heading, divider and text, is shown only when its
                // value is non-empty and set to GONE otherwise, so an empty field takes no space.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                        textView.
                            setText(
                                trackInfoTitle != null && trackInfoTitle.length() > 0
                                    ? trackInfoTitle
                                    : getString(R.string.track_has_no_title));

                    // Rows for artist
                    View headingView = (View)trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = (View)trackInfoView.findViewById(R.id.artist_line);
                    TextView contentTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (contentTextView != null) {
                            contentTextView.setText(trackInfoArtist);
                            contentTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (contentTextView != null) contentTextView.setVisibility(View.GONE);
                    }

                    // Rows for album
                    headingView = (View)trackInfoView.findViewById(R.id.album_heading);
                    lineView = (View)trackInfoView.findViewById(R.id.album_line);
                    contentTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (contentTextView != null) {
                            contentTextView.setText(trackInfoAlbum);
                            contentTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (contentTextView != null) contentTextView.setVisibility(View.GONE);
                    }

                    // Rows for year
                    headingView = (View)trackInfoView.findViewById(R.id.year_heading);
                    lineView = (View)trackInfoView.findViewById(R.id.year_line);
                    contentTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (contentTextView != null) {
                            contentTextView.setText(trackInfoYear);
                            contentTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (contentTextView != null) contentTextView.setVisibility(View.GONE);
                    }

                    // Rows for shoutcast
                    headingView = (View)trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = (View)trackInfoView.findViewById(R.id.shoutcast_line);
                    contentTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (contentTextView != null) {
                            contentTextView.setText(trackInfoShoutcast);
                            contentTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (contentTextView != null) contentTextView.setVisibility(View.GONE);
                    }

                    // Rows for description
                    headingView = (View)trackInfoView.findViewById(R.id.description_heading);
                    lineView = (View)trackInfoView.findViewById(R.id.description_line);
                    contentTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (contentTextView != null) {
                            contentTextView.setText(trackInfoDescription);
                            contentTextView.setVisibility(View.VISIBLE);

                            // Scroll to the last known position.
                            final ScrollView scrollView =
                                (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            // Posted so it runs after the dialog is laid out; before layout the
                            // scroll view has no content height and the scroll would have no
                            // effect.
                            if (scrollView != null) {
                                scrollView.post(
                                    new Runnable() {
                                        @Override
                                        public final void run() {
                                            scrollView.scrollTo(
                                                0, trackInfoScrollY);
                                        }
                                    });
                            }
                        }
                    } else {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (contentTextView != null) contentTextView.setVisibility(View.GONE);
                    }
                }
                break;

            case 3:
                // Start fetching the info for the pending track.
                final AudioItem item = pendingTrackInfoItem;
                // Live streams fetch stream metadata unless this url failed last time, in which
                // case the dialog shows empty metadata at once. Other tracks read metadata from
                // the bundled asset through AssetInfoTask or from the remote uri through
                // RemoteMetadataTask. Without an item the progress dialog is removed.
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
                            pendingTrackInfoItem = item;
                            final TrackMetadataListener streamListener =
                                new TrackMetadataListener() {
                                    @Override
                                    public void onTrackMetadata(String url, boolean success, TrackMetadata meta) {
                                        // The outcome is remembered per url: a failure marks it so
                                        // the next request skips the fetch, and a success clears
                                        // the mark.
                                        if (url != null) {
                                            if (!success) {
                                                lastBadHtml = url;
                                            } else {
                                                lastBadHtml = null;
                                            }
                                        }
                                        showTrackInfo(item, meta);
                                    }
                                };
                            final MetadataFetchTask thisTask = new MetadataFetchTask(streamListener);
                            trackInfoTask = thisTask;
                            thisTask.execute(item.uri);
                        } else {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    } else {
                        pendingTrackInfoItem = item;
                        final TrackMetadataListener listener =
                            new TrackMetadataListener() {
                                @Override
                                public void onTrackMetadata(String url, boolean success, TrackMetadata metadata) {
                                    showTrackInfo(item, metadata);
                                }
                            };
                        if (item.isAsset()) {
                            final AssetInfoTask thisTask = new AssetInfoTask(listener);
                            trackInfoTask = thisTask;
                            try {
                                final String trackUri = item.uri;
                                // The asset path is folder/uri, or the uri alone without a folder:
                                // folder "tracks" and uri "a.mp3" give "tracks/a.mp3".
                                String fullFn =
                                    playlist == null || playlist.folder == null
                                        || "".equals(playlist.folder)
                                        ? trackUri
                                        : playlist.folder + "/" + trackUri;
                                thisTask.execute(getAssets().openFd(fullFn));
                            } catch (IOException e) {
                                // When the asset cannot be opened the dialog still shows, with the
                                // item's title and description and no metadata.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(
                                        new Runnable() {
                                            @Override
                                            public final void run() {
                                                showTrackInfo(item, null);
                                            }
                                        });
                                }
                            }
                        } else {
                            // Fetch the metadata of the remote file.
                            final RemoteMetadataTask thisTask = new RemoteMetadataTask(listener);
                            trackInfoTask = thisTask;
                            thisTask.execute(item.uri);
                        }
                    }
                } else {
                    // Nothing to fetch, so the progress dialog is removed; posting lets the
                    // current show finish first.
                    if (handler != null) {
                        handler.post(
                            new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                }
                            });
                    }
                }
                break;
        }
    }

    /**
     * Checks the radio entries of the shuffle and repeat submenus that match the persisted modes
     * each time the menu opens; a repeat mode outside the three known ones checks OFF.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            final SubMenu shuffleMenu = item.getSubMenu();
            if (shuffleMenu != null) {
                final Playlist.ShuffleMode mode = getShuffleMode();
                item =
                    shuffleMenu.findItem(
                        mode == Playlist.ShuffleMode.SEQUENTIAL
                            ? R.id.shuffle_mode_off
                            : R.id.shuffle_mode_on);
                if (item != null) item.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            final SubMenu repeatMenu = item.getSubMenu();
            if (repeatMenu != null) {
                final Playlist.RepeatMode mode = getRepeatMode();
                int resId;
                switch (mode) {
                    case OFF:
                        resId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    default:
                        resId = R.id.repeat_mode_off;
                        break;
                }
                item = repeatMenu.findItem(resId);
                if (item != null) item.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Answers the storage requests from saveMediaWithPermission: on a grant, codes 1, 2 and 3 run
     * setAsSound with the saved track index, since the result itself carries no track. A denial
     * does nothing visible. Every path clears the pending request, including codes passed on to
     * super.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1:
                {
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setAsSound(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                }
            case 2:
                {
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setAsSound(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                }
            case 3:
                {
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setAsSound(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                    }
                    break;
                }
            default:
                {
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                    break;
                }
        }
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    /**
     * Back from a stop, an expandable playlist is refreshed according to the manager's recorded
     * status: EXPANDED expands again, SAVED loads with the 86,400,000 ms maximum age, and other
     * states do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            final PlaylistStatus status = Audio364514_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000L);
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
        // Marks a configuration change; onPause clears the flag again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys must match those read in onCreate. The scroll offset is read from the dialog only while
     * it shows; otherwise the key is omitted and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the player service with a START intent unless a bind is already pending or done,
     * registers the three local receivers, and redraws the controls, which stay disabled until
     * onServiceConnected sets audioService.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the player service.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            final Intent intent =
                new Intent(
                    "com.mivorio.dev710560.app830307.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra(
                "com.mivorio.dev710560.app830307.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running; the result arrives in
            // playerConnection.
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Register for broadcasts from the player service.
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

        // Register for messages from the set_ringtone service.
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app830307.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev710560.app830307.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Register for playlist manager broadcasts.
        if (playlistManagerReceiver == null) {
            IntentFilter filter =
                new IntentFilter("com.mivorio.dev710560.app830307.Audio364514.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev710560.app830307.Audio364514.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev710560.app830307.Audio364514.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev710560.app830307.Audio364514.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev710560.app830307.Audio364514.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        refreshPlayerUi();
    }

    /**
     * Mirrors onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache task, unbinds and unregisters everything, and drops views so
     * they are looked up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio364514_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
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
        // A null title view also lets refreshPlayerUi replace the title with the service's text
        // after the next start.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    /**
     * A swatch color other than -1 paints the control bar; the tint is applied afterwards, where
     * -1 again means take it from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int swatchColor, final int tintColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            final LinearLayout musicControlsView =
                (LinearLayout)findViewById(R.id.music_controls);
            if (musicControlsView != null) {
                musicControlsView.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTint(tintColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Background check of the cache entry for each playlist track against the files on disk and
     * the player's state, returning whether any entry changed; onPostExecute then redraws the
     * list. It reads activity fields from the worker thread and stops early when cancelled.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Audio364514 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            final Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                final boolean cacheOk = NetworkState.isStorageAvailable();
                final boolean downloadOk = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    // With the service on another playlist, playerItem is the empty item, so no
                    // track counts as the player's.
                    final boolean isPlayerPlaylistLive =
                        activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    final AudioItem playerItem =
                        isPlayerPlaylistLive ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int trackCount = activity.playlist.size();
                    for (int currentTrack = 0; currentTrack < trackCount && !isCancelled(); currentTrack++) {
                        final AudioItem track = activity.playlist.getItem(currentTrack);
                        if (track != null) {
                            final String uri = track.uri;
                            final boolean isPlayerItem = track.isSameAs(playerItem);
                            if (activity.cacheService.contains(uri)) {
                                final CacheItem ci = activity.cacheService.getItem(uri);
                                // A downloaded entry whose file is gone, or whose storage is
                                // unavailable, loses its downloaded mark. An entry in state
                                // DOWNLOADED without the mark gains it when the file is present,
                                // or drops to NONE when it is not.
                                if (ci.downloaded) {
                                    if (!(cacheOk && activity.isCachedFileAvailable(ci.fileName))) {
                                        // The cached file is missing, so drop the cached mark.
                                        activity.cacheService.setDownloaded(
                                            uri, false);
                                        changed = true;
                                    }
                                } else {
                                    if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (cacheOk && activity.isCachedFileAvailable(ci.fileName)) {
                                            // Mark as cached.
                                            activity.cacheService.setDownloaded(
                                                uri, true);
                                        } else {
                                            activity.cacheService.setState(
                                                uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                // Resume queued downloads and stop items that are no longer being played.
                                final CacheItem.CacheState state = ci.state;
                                // Queued downloads resume when downloads are allowed and the track
                                // can be downloaded. Entries marked PLAYING or STREAMING that are
                                // not the player's current item are set to STOPPED.
                                if (downloadOk && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.cacheService.download(track.uri);
                                    }
                                } else {
                                    if (state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) {
                                        if (!isPlayerPlaylistLive || !isPlayerItem) {
                                            activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                            }
                            // The player's current item takes STREAMING, PLAYING or PAUSED from
                            // the service; in any other state it is left as it is.
                            if (isPlayerPlaylistLive && isPlayerItem) {
                                final CacheItem.CacheState state;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) state = CacheItem.CacheState.STREAMING;
                                    else state = CacheItem.CacheState.PLAYING;
                                } else {
                                    if (!activity.audioService.isPaused()) continue;
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setState(uri, state);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // No player service: only check the cached files.
                    final int trackCount = activity.playlist.size();
                    for (int currentTrack = 0; currentTrack < trackCount && !isCancelled(); currentTrack++) {
                        final AudioItem track = activity.playlist.getItem(currentTrack);
                        if (track != null) {
                            final String uri = track.uri;
                            if (activity.cacheService.contains(uri)) {
                                final CacheItem ci = activity.cacheService.getItem(uri);
                                if (ci.downloaded) {
                                    if (cacheOk && activity.isCachedFileAvailable(ci.fileName)) {
                                        continue;
                                    }
                                    // The cached file is missing, so drop the cached mark.
                                    activity.cacheService.setDownloaded(
                                        uri, false);
                                } else {
                                    if (ci.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheOk && activity.isCachedFileAvailable(ci.fileName)) {
                                        // Mark as cached.
                                        activity.cacheService.setDownloaded(
                                            uri, true);
                                    } else {
                                        activity.cacheService.setState(
                                            uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Reached only after one of the updates above; entries that need
                                // no update continue before it.
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // Boxed for the raw AsyncTask result and unboxed again in onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            final Boolean changed = (Boolean)result;

            // A cancelled task, or one that changed nothing, leaves the list as it is.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter =
                    activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Updates the controls from player service broadcasts, but only while the service holds this
     * playlist; broadcasts about another playlist are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev710560.app830307.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName =
                    intent.getStringExtra("com.mivorio.dev710560.app830307.extra.STATE");
                intent.getIntExtra("com.mivorio.dev710560.app830307.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws for a null or unknown state name.
                final AudioService.PlaybackState state =
                    AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing already shows pause and resets the time, ahead of the Playing
                    // broadcast.
                    case Preparing:
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    // Stopping blanks the title unless it already reads no_track.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;

                    // Paused keeps the position and blinks the time text instead.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;

                    default:
                        break;
                }

                // Refresh the list view.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                if ("com.mivorio.dev710560.app830307.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        final int position =
                            intent.getIntExtra(
                                "com.mivorio.dev710560.app830307.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else {
                    // An empty text becomes no_track. While the service is stopped, a new text
                    // blanks the title unless it already reads no_track, matching the Stopped case
                    // above.
                    if ("com.mivorio.dev710560.app830307.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                        String nowPlayingText =
                            intent.getStringExtra(
                                "com.mivorio.dev710560.app830307.extra.NOW_PLAYING_TEXT");
                        if (nowPlayingText == null || nowPlayingText.length() == 0) {
                            nowPlayingText = getString(R.string.no_track);
                        } else {
                            if (audioService != null
                                && audioService.getState() == AudioService.PlaybackState.Stopped
                                && statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                        setTrackTitle(nowPlayingText);
                    } else {
                        if ("com.mivorio.dev710560.app830307.broadcast.TRACK_CHANGED".equals(action)) {
                        } else {
                            if ("com.mivorio.dev710560.app830307.broadcast.ERROR".equals(action)) {
                                String errorMessage =
                                    intent.getStringExtra(
                                        "com.mivorio.dev710560.app830307.extra.ERROR_MESSAGE");
                                // Errors take the title's place; a null message leaves the title
                                // unchanged.
                                if (errorMessage != null) setTrackTitle(errorMessage);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Takes playlists from the manager. LOADED and EXPANDED adopt the manager's playlist with the
     * persisted modes, merge it into the service and redraw; NOT_LOADED starts an expansion;
     * ERROR_EXPANDING ends the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev710560.app830307.Audio364514.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares against the old playlist; a
                // service without a playlist counts as current.
                final boolean wasCurrentPlaylist =
                    audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist loadedPlaylist = Audio364514_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeServicePlaylist(playlist);
                    // Refresh the view.
                    updatePlaylistView();
                    updateIndicators();

                    savePlaylist();
                    // A service that was on this playlist, or had none, is pointed at the new
                    // instance.
                    if (wasCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistOffset = 0;
                    }
                    // Update the player UI.
                    refreshPlayerUi();

                    if (audioService != null && isPlayingCurrentPlaylist()
                        && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
            } else {
                if ("com.mivorio.dev710560.app830307.Audio364514.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    // Nothing there, start a refresh.
                    expandPlaylist();
                } else {
                    if ("com.mivorio.dev710560.app830307.Audio364514.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                        final boolean wasCurrentPlaylist =
                            audioService != null
                                && (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSamePlaylist(playlist));
                        final Playlist.RepeatMode repeatMode = getRepeatMode();
                        final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                        final Playlist loadedPlaylist = Audio364514_PlaylistManager.getCurrentPlaylist();
                        if (loadedPlaylist != null) {
                            playlist = loadedPlaylist;
                            playlist.repeatMode = repeatMode;
                            playlist.shuffleMode = shuffleMode;
                            mergeServicePlaylist(playlist);
                            // Refresh the view.
                            updatePlaylistView();
                            updateIndicators();

                            if (wasCurrentPlaylist) {
                                audioService.setPlaylist(playlist);
                                audioService.playlistOffset = 0;
                            }
                        }
                        // We had a refresh, so stop the progress here.
                        stopRefreshProgress();
                    } else {
                        if ("com.mivorio.dev710560.app830307.Audio364514.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                        } else {
                            if ("com.mivorio.dev710560.app830307.Audio364514.PlaylistManager.broadcast.ERROR".equals(action)) {
                                final String code =
                                    intent.getStringExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.STATUS");
                                if (code != null) {
                                    // PlaylistStatus.valueOf throws for an unknown code name.
                                    final PlaylistStatus status = PlaylistStatus.valueOf(code);
                                    switch (status) {
                                        case ERROR_EXPANDING:
                                            stopRefreshProgress();
                                            break;

                                        case ERROR_LOADING:
                                        case ERROR_SAVING:
                                            break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev710560.app830307.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else {
                if ("com.mivorio.dev710560.app830307.SetRingtoneService.ERROR".equals(action)) {
                }
            }
        }
    }
}
