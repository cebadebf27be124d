/*
 * Shows a list of audio tracks and controls their playback through a bound AudioService, with a
 * control bar for play, pause, previous, next, shuffle and repeat, a seek bar and a long-press
 * menu for each track. The playlist either comes from Audio364563_PlaylistManager, which loads,
 * expands and saves it in a background service and reports back by local broadcast, or is built
 * directly from resource arrays. Each time the playlist changes, it is reconciled with the
 * instance the service holds. onStart binds the player service and registers the receivers, and
 * onStop undoes both, so broadcasts from the services reach the UI only between those two calls.
 * Track-info dialogs run a metadata task whose callback fills the shared trackInfo fields before
 * the info dialog reads them. Shuffle and repeat modes persist in a named preferences file, while
 * the list scroll position persists in the activity's own preferences.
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
 * The activity is its own click listener for the control bar. It is also the adapter's item-click
 * and context-menu listener, so a row tap comes back as onItemClick(index) and a long press comes
 * back as onCreateContextMenu(menu, index), with the row index in both cases.
 */
public class Audio364563 extends MivorioActivity
    implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener
{
    /**
     * These are menu group ids for the per-track context menu. onContextItemSelected switches on
     * the group id, and the item id carries the track index. The values must stay distinct from
     * one another, because the group id alone selects the action.
     */
    private final static int CONTEXT_RINGTONE = 1;
    private final static int CONTEXT_NOTIFICATION_SOUND = 2;
    private final static int CONTEXT_ALARM_SOUND = 3;
    private final static int CONTEXT_SHARE = 4;
    private final static int CONTEXT_TRACK_INFO = 6;
    private final static int CONTEXT_DOWNLOAD_AND_PLAY = 11;
    private final static int CONTEXT_DOWNLOAD = 12;
    private final static int CONTEXT_ENQUEUE = 13;
    private final static int CONTEXT_LISTEN = 14;
    private final static int CONTEXT_PLAY = 15;
    private final static int CONTEXT_PAUSE = 16;
    private final static int CONTEXT_STOP = 17;
    private final static int CONTEXT_RESET_POSITION = 18;
    private final static int CONTEXT_DELETE = 19;
    /**
     * These are dialog ids for showDialog. The waiting dialog starts the metadata request from
     * onPrepareDialog, and the request's callback replaces the waiting dialog with the track-info
     * dialog.
     */
    private final static int DIALOG_TRACK_INFO = 2;
    private final static int DIALOG_WAITING_FOR_TRACK_INFO = 3;
    /**
     * Each value is passed as the request code to requestPermissions and is also kept in
     * pendingPermissionType. That lets onRequestPermissionsResult tell from the code alone whether
     * a ringtone, notification or alarm sound was asked for.
     */
    private final static int PERMISSION_REQUEST_SAVE_RINGTONE = 1;
    private final static int PERMISSION_REQUEST_SAVE_NOTIFICATION = 2;
    private final static int PERMISSION_REQUEST_SAVE_ALARM = 3;
    /**
     * This is the request code for the system write-settings screen. onActivityResult matches it
     * in order to resume the sound request that was waiting on that grant.
     */
    private final static int SETTINGS_REQUEST_WRITE_SETTINGS = 50;
    /**
     * This is the file the playlist manager loads from and saves to. The same name goes into the
     * load, save and expand intents, and into the load PendingIntent that download-and-play hands
     * to the player service.
     */
    private final static String PLAYLIST_FILENAME = "Audio364563_playlist.json";
    /**
     * This is the maximum age of the saved playlist in milliseconds: 24 × 60 × 60 × 1000 =
     * 86,400,000, which is one day. onCreate passes 0 instead when it is restoring track info, and
     * onRestart passes this value.
     */
    private final static long PLAYLIST_EXPIRY = 86400000L;
    private static boolean firstRun = true;
    /**
     * The field is static, so a single helper serves every instance of this activity.
     * isParentReachable queries it with the key "material".
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
    private int toolbarColor;
    private AudioService audioService;
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * This is the track whose info is being fetched, and it is non-null while the waiting dialog
     * is up. It is saved as a parcelable, and a non-null restored value makes onCreate load the
     * playlist with a maximum age of 0.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * This holds the running metadata request. It is kept so that the waiting dialog's cancel
     * listener and onDestroy can cancel it.
     */
    TrackInfoTask metadataTask;
    /**
     * This is the URI of the last live stream whose lookup returned no metadata. isNewHtml
     * compares against it, so that stream is shown without being queried again. The value survives
     * recreation under the key LastBad7Html.
     */
    volatile String lastBadHtml;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * This is true while the info dialog is open. The dialog's OK button or a cancel clears it,
     * and onPrepareDialog checks it before filling the view.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * This value is passed to AppStrings.appName when a share has no track text of its own.
     */
    int shareTextMode = -1;
    /**
     * This is the info dialog's scroll offset. onSaveInstanceState records it, and onPrepareDialog
     * applies it after the description is set.
     */
    int trackInfoScrollY;
    /**
     * This records a sound request that is waiting for a permission answer: one of the
     * PERMISSION_REQUEST codes, or -1 for none. Together with pendingTrackIndex, it carries the
     * request across the rationale dialog, the runtime permission prompt and the write-settings
     * screen, none of which hand the track back.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    private Playlist playlist;
    private PlayerType playerType = PlayerType.STREAM;
    private AudioLoader serviceHolder;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private MenuItem refreshMenuItem;
    /**
     * A single Toast is reused by showToast, which changes its text and shows it again rather than
     * creating a new toast for each message.
     */
    private Toast toast = null;
    /**
     * These are the colors for active and inactive control icons. applyToolbarColor, which runs at
     * the end of onCreate, overwrites both from the theme, and later again from the toolbar
     * swatch.
     */
    private int accentColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * serviceBound is true from onServiceConnected until a disconnect or onStop. bindRequested
     * marks a bindService call whose connection may not have arrived yet. onStart binds only when
     * both are false, which avoids a second bind while the first is still pending.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags gate the sound and share actions in the context menu. Each flag is checked both
     * when the menu is built and again when an item is chosen.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    /**
     * This is the visibility that the next blink tick will apply to the current-time view.
     */
    private boolean blinkVisible = false;
    /**
     * The handler is created with the activity on the main thread, so the runnables posted to it
     * run on the UI thread. Track-info results pass through it before they touch any dialog.
     */
    private final Handler handler = new Handler();
    /**
     * refreshAvailable keeps the refresh item in the options menu. refreshSpinning records a
     * spinner request that was made while the menu item did not exist yet; onCreateOptionsMenu
     * applies that request once the item exists.
     */
    private boolean refreshAvailable;
    private boolean refreshSpinning;
    /**
     * This is the display rotation read in onCreate. It stays -1 until onCreate reads a display.
     */
    private int rotation = -1;
    /**
     * This is the track index from the AutoPlayTrack intent extra, or -1 for none. The track is
     * played once both the service and the playlist are ready, from either onServiceConnected or
     * refreshPlaylistView, and the field is then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * This is the last text passed to setTrackTitle. It is kept so it can be saved across
     * recreation and compared with the no_track string.
     */
    private String statusText;
    /**
     * This is true when the playlist comes from the manager's load and expand cycle rather than
     * being built directly from resources. It decides whether onStop saves the playlist and
     * whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    private boolean playFirstOnLoad;
    private boolean configRetained;
    private CacheSyncTask cacheSyncTask;
    /**
     * This connection handles the AudioService bind. It takes the service from the binder's
     * serviceRef, refreshes the player UI, reconciles the two playlists and runs any pending
     * autoplay. Both onStart and playTrack bind with this connection.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
        // The value comes from serviceRef.get(), and the null checks that follow cover a null
        // result.
        Audio364563.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
        Audio364563.this.serviceBound = true;
        Audio364563.this.updatePlayerUi();

        // A track from this playlist that is paused restarts the blinking of the time display,
        // which is how a pause is shown.
        if ((Audio364563.this.audioService != null) && Audio364563.this.isServiceUsingPlaylist()
                && Audio364563.this.audioService.getState() == AudioService.PlaybackState.Paused) {
            Audio364563.this.startBlinking();
        }
        // Reconciliation needs both playlists. If this playlist has not arrived yet,
        // PlaylistManagerReceiver merges it into the service when it does arrive.
        if ((Audio364563.this.playlist != null) && (Audio364563.this.audioService != null)) {
            Playlist audioServicePlaylist = Audio364563.this.audioService.getPlaylist();
            // A service with a missing or empty playlist is given ours. A service holding a
            // different, non-empty playlist keeps it, and it is not touched here.
            if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                // The service already holds this playlist: adopt its instance
                if (Audio364563.this.playlist.isSamePlaylist(audioServicePlaylist)) {
                    // Adopting the service's object means this list and the service share one
                    // Playlist, so index and state changes made by the service are visible here
                    // without copying.
                    Audio364563.this.playlist = audioServicePlaylist;
                    Audio364563.this.audioService.playlistOffset = 0;
                    Audio364563.this.audioService.setContinuePlayback(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)Audio364563.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioServicePlaylist);
                    }
                }
            } else {
                Audio364563.this.audioService.setPlaylist(Audio364563.this.playlist);
                Audio364563.this.audioService.playlistOffset = 0;
                Audio364563.this.audioService.setContinuePlayback(false);
            }
            // Autoplay takes precedence over playFirstOnLoad and clears both flags. Without that,
            // a later refreshPlaylistView would start a second track.
            if (Audio364563.this.autoPlayTrack >= 0) {
                Audio364563.this.playTrack(Audio364563.this.autoPlayTrack);
                Audio364563.this.autoPlayTrack = -1;
                Audio364563.this.playFirstOnLoad = false;
            } else if (Audio364563.this.playFirstOnLoad) {
                Audio364563.this.playTrack(0);
                Audio364563.this.playFirstOnLoad = false;
            }
        }
        Audio364563.this.updateModeIndicators();
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
        Audio364563.this.serviceBound = false;
            }
        };
    /**
     * This connection is for AudioCacheService. Once it is connected, it merges entries from
     * audio_cache.dat and then opens this screen's own cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name,
                IBinder binder) {
        Audio364563.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
        Audio364563.this.cacheServiceBound = true;

        Audio364563.this.cacheService.mergeCache("audio_cache.dat");
        Audio364563.this.cacheService.openCache("Audio364563_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
        Audio364563.this.cacheServiceBound = false;
        Audio364563.this.serviceHolder = null;
            }
        };
    /**
     * This is the Runnable handed to BlinkController, which startBlinking and stopBlinking drive.
     * Each tick flips the current-time view between visible and invisible, and it does nothing
     * until that view has been looked up.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
                @Override
                public final void run() {
                    if (Audio364563.this.currentTimeView != null) {
                        if (Audio364563.this.blinkVisible) {
                            Audio364563.this.currentTimeView.setVisibility(View.VISIBLE);
                        } else {
                            Audio364563.this.currentTimeView.setVisibility(View.INVISIBLE);
                        }
                        Audio364563.this.blinkVisible = !Audio364563.this.blinkVisible;
                    }
                }
            });
    /**
     * This refreshes the seek bar and the time label, then posts itself again one second later on
     * the seek bar while the service is playing. Once playback stops it no longer posts itself,
     * and updatePlayerUi starts it again. A position of -1 is shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
            @Override
            public void run() {
        if (Audio364563.this.audioService == null) {
            return;
        }
        SeekBar seekBar = Audio364563.this.seekBar;
        if (seekBar != null) {
            int i = Audio364563.this.audioService.getCurrentPosition();

            if (i != -1) {
                seekBar.setProgress(i);
                Audio364563.this.setCurrentTime(TimeFormatter.format(i));
            } else {
                seekBar.setProgress(i);
                Audio364563.this.setCurrentTime("0:00");
            }
            if (Audio364563.this.audioService.isPlaying()) {
                seekBar.postDelayed(Audio364563.this.progressUpdater, 1000L);
            }
        }
            }
        };

    /**
     * This task reconciles the cache service's per-track records with the files on disk and with
     * the player's state, off the UI thread. It refreshes the list if any record changed. Its
     * activity field must be set before execute, because doInBackground reads it without a null
     * check.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio364563 activity;

        @Override
        protected final Object doInBackground(Object... params) {
            boolean changed = false;

            // Without a playlist and a bound cache service nothing is checked, and the result is
            // false.
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                AudioCacheService cacheService = activity.cacheService;
                // Both checks are read once per run, so a storage or network change that happens
                // during the loop is seen only on the next run.
                boolean cacheEnabled = NetworkState.isStorageAvailable();
                boolean useWifi = NetworkState.isDownloadAllowed();
                CacheItem trackCacheState;
                if (activity.audioService != null) {
                    // This tells whether the service is playing this very playlist. When it is
                    // not, AudioItem.empty() stands in for the current item, and it is used only
                    // as a comparison target.
                    boolean isServicePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = isServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();

                    // isCancelled is checked before each track, so a cancel(true) from onStop ends
                    // the loop early.
                    for (int n = 0; (n < trackCount) && !isCancelled(); n++) {
                        AudioItem track = activity.playlist.getItem(n);
                        if (track != null) {
                            String audioUri = track.uri;
                            boolean isCurrentTrack = track.isSameAs(currentItem);

                            if (cacheService.contains(audioUri)) {
                                trackCacheState = cacheService.getItem(audioUri);
                                // A record marked downloaded is cleared when storage is
                                // unavailable or its file is missing. For example, downloaded is
                                // true but the file has been deleted, so setDownloaded(false) runs
                                // and changed becomes true.
                                if (trackCacheState.downloaded) {
                                    if (!cacheEnabled || !activity.isCachedFile(trackCacheState.fileName)) {
                                        cacheService.setDownloaded(audioUri, false);
                                        changed = true;
                                    }
                                } else if (trackCacheState.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (!cacheEnabled || !activity.isCachedFile(trackCacheState.fileName)) {
                                        cacheService.setState(audioUri, CacheItem.CacheState.NONE);
                                    } else {
                                        cacheService.setDownloaded(audioUri, true);
                                    }
                                    changed = true;
                                }

                                // This state comes from the record read before the updates above,
                                // so the checks below still see the old state.
                                CacheItem.CacheState cacheState = trackCacheState.state;

                                // Queued tracks start downloading only when isDownloadAllowed was
                                // true. Live streams and items that are not downloadable are
                                // skipped.
                                if (useWifi && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        cacheService.download(track.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
                                    if (!isServicePlaylist || !isCurrentTrack) {
                                        cacheService.setState(audioUri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track's record mirrors the service: STREAMING or PLAYING
                            // while playing, and PAUSED while paused. In any other service state
                            // the record is left alone and the loop moves on.
                            if (isServicePlaylist && isCurrentTrack) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    service = cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                                service.setState(audioUri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player service, only the downloaded flag and the DOWNLOADED state
                    // are reconciled. No download starts and no play state is touched.
                    int trackCount = activity.playlist.size();
                    for (int n = 0; (n < trackCount) && !isCancelled(); n++) {
                        AudioItem track = activity.playlist.getItem(n);
                        if (track != null) {
                            String uri = track.uri;
                            if (cacheService.contains(uri)) {
                                trackCacheState = cacheService.getItem(uri);
                                if (trackCacheState.downloaded) {
                                    if (cacheEnabled && activity.isCachedFile(trackCacheState.fileName)) {
                                        continue;
                                    } else {
                                        cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    if (trackCacheState.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.isCachedFile(trackCacheState.fileName)) {
                                        cacheService.setDownloaded(uri, true);
                                    } else {
                                        cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;

            // The refresh is skipped after a cancel or when nothing changed. The whole data set is
            // reported changed because several rows may have been affected.
            if (!isCancelled() && changed && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Builds the share line for one track. Filled fields go in brackets, comma separated, in the
     * order album, artist, year. Title "T", album "A" and year "Y" with no artist give "T (A, Y)";
     * with none of the three the result is just "T". Links get their URI appended after a space.
     * With no title the URI alone is used and no link check applies. A null item gives an empty
     * text.
     */
    private String buildListeningText(AudioItem item) {
        String name = "";
        if (item != null) {
            String trackName = item.title;
            if (trackName != null && trackName.length() > 0) {

                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    name = trackName + " (";
                    if (hasAlbum) {
                        name = name + album;
                        if (hasArtist) {
                            name = name + ", " + artist;
                        }
                        if (hasYear) {
                            name = name + ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            name = name + artist;
                            if (hasYear) {
                                name = name + ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                name = name + year;
                            }
                        }
                    }
                    name = name + ")";
                } else {
                    name = trackName;
                }
                // The link goes after the bracketed details. For example, title "T" with album "A"
                // and a shareable URI gives "T (A) " followed by the URI.
                if (item.hasShareableUri()) {
                    if (name.length() > 0) {
                        name = name + " ";
                    }
                    name = name + item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                name = item.uri;
            }
        }
        // The listening_to format string wraps any non-empty text. An empty result stays "", so
        // callers can fall back to the app name.
        return name.length() == 0 ? "" : getString(R.string.listening_to, name);
    }

    /**
     * From API 23 on, writing system sound settings needs the separate write-settings grant.
     * Earlier versions have no such check, so this returns true there.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private void fillTrackInfo(AudioItem track, TrackMetadata metadata)
    {
        String title;
        // The comparison with TrackMetadata.empty() is by reference, so only null and that shared
        // instance count as no metadata.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            // The title block is the track title, followed by a blank line and the stream's song
            // title when the stream reports one. For example, title "Radio" and song "Tune" give
            // "Radio", two line separators, then "Tune".
            String name = System.getProperty("line.separator");
            title = track.title;
            if (metadata.getSongTitle().length() > 0) {
                title = title + name + name + metadata.getSongTitle();
            }
            trackInfoTitle = title;
            title = "";
            String data;
            // The stream block has five lines, joined by the line separator with none after the
            // last. In order they are: online or offline (a non-zero status means online), current
            // and unique listeners, peak listeners, maximum listeners, and bitrate.
            if (metadata.status != 0) {
                data = getString(R.string.metadata_status_online);
            } else {
                data = getString(R.string.metadata_status_offline);
            }
            title = title + data + name;
            data = getString(R.string.metadata_current_listeners, new Object[]{
                metadata.currentListeners, metadata.uniqueListeners});
            title = title + data + name;
            data = getString(R.string.metadata_peak_listeners, new Object[]{metadata.peakListeners});
            title = title + data + name;
            data = getString(R.string.metadata_max_listeners, new Object[]{metadata.maxListeners});
            title = title + data + name;
            data = getString(R.string.metadata_bitrate, new Object[]{metadata.bitrate});
            title = title + data;
            trackInfoShoutcast = title;
        } else {
            trackInfoTitle = track.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are cleared on every fill, so the dialog hides those sections.
        // Only the title, the stream details and the description are set here.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = track.description;
    }

    /** Ends the pending track-info request, as showTrackInfo does first. */
    void hideTrackInfoLoading()
    {
        metadataTask = null;
        pendingTrackInfoItem = null;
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
     * This is called from a metadata callback. It clears the pending request at once, then posts
     * the dialog work to the handler so that it runs on the UI thread. The posted work removes the
     * waiting dialog, fills the fields and opens the info dialog scrolled to the top.
     */
    void showTrackInfo(final AudioItem track, final TrackMetadata metadata)
    {
        metadataTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(Audio364563.DIALOG_WAITING_FOR_TRACK_INFO);
                    fillTrackInfo(track, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(Audio364563.DIALOG_TRACK_INFO);
                    isNewHtml(track.uri);
                }
            });
        }
    }

    /**
     * Shuffle on uses the accent color. SEQUENTIAL, like any other value, shows the plain shuffle
     * icon in the inactive color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(com.mivorio.dev710560.app830307.R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            int lineColor;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(com.mivorio.dev710560.app830307.R.drawable.ic_shuffle_black_24dp));
                    lineColor = inactiveColor;
                    break;
                case SHUFFLE:
                    lineColor = accentColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(com.mivorio.dev710560.app830307.R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(lineColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * This applies the mode to our playlist and to the service's playlist, stores it, and shows a
     * toast when a message is given. Turning shuffle on reshuffles our list and redraws it. The
     * service's list is reshuffled only when there is no playlist here or hasSameOrder reports
     * that its order differs from ours.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
                if (this.recyclerView.getAdapter() != null) this.recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
        Playlist audioServicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (this.playlist == null || !audioServicePlaylist.hasSameOrder(this.playlist)) {
                    audioServicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes synchronously. getShuffleMode reads this key back, so the stored
                // preference, not either playlist, decides the mode reported later.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain icon in the inactive color. ALL_TRACKS shows the plain icon and
     * ONE_TRACK shows the repeat-one icon, both ending in the accent color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(com.mivorio.dev710560.app830307.R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int linecolor;
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().
                        getDrawable(com.mivorio.dev710560.app830307.R.drawable.ic_repeat_black_24dp));
                    linecolor = inactiveColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().
                        getDrawable(com.mivorio.dev710560.app830307.R.drawable.ic_repeat_black_24dp));
                    linecolor = accentColor;
                    repeatIndicator.setColorFilter(ThemeUtils.themeAttrColor(this, R.attr.colorPrimary));
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable
                            (com.mivorio.dev710560.app830307.R.drawable.ic_repeat_one_black_24dp));
                    linecolor = accentColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().
                        getDrawable(com.mivorio.dev710560.app830307.R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(linecolor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * This sets the mode on the service and on the playlist, whichever of them exist. It then
     * updates the icon and stores the mode under REPEAT_MODE, which is the key getRepeatMode
     * reads.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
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
     * Both indicators are redrawn from the stored preferences, not from either playlist.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * The same click listener serves both OK and Cancel, so it must switch on which. Back or a
     * touch outside the dialog goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

        builder.setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Pause shows only when play is requested and the service holds this playlist; otherwise play
     * shows. For example, a playing service on another playlist still shows play here. Both
     * buttons are found lazily and then cached.
     */
    private void updatePlayPauseButtons(boolean requestPlay) {
        boolean play = requestPlay && this.isServiceUsingPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(com.mivorio.dev710560.app830307.R.id.play);
        }
        if (this.playButton != null) {
            if (play) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(com.mivorio.dev710560.app830307.R.id.pause);
        }
        if (this.pauseButton != null) {
            if (play) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Request codes equal the PERMISSION_REQUEST types, so each case maps straight to its sound
     * type. A denial or an empty result does nothing. Afterwards the pending fields are reset to
     * -1 for every code, including codes this screen did not issue.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
        int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_SAVE_RINGTONE: {
                if (grantResults.length > 0  && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    int trackIndex = this.pendingTrackIndex;

                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSION_REQUEST_SAVE_NOTIFICATION: {
                if (grantResults.length > 0  && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    int trackIndex = this.pendingTrackIndex;

                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSION_REQUEST_SAVE_ALARM: {
                if (grantResults.length > 0  && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    int trackIndex = this.pendingTrackIndex;

                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        this.pendingPermissionType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * The request is stored first so that dialogs and the permission callback can finish it. If
     * storage permission is already granted, the sound is set and the pending state cleared at
     * once. Otherwise permission is requested, preceded by an explaining dialog when Android
     * reports that a rationale should be shown.
     */
    private void setSoundWithPermission(int requestType, int trackIndex) {
        this.pendingPermissionType = requestType;
        this.pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) ){
                // Explain why the permission is needed before asking for it again.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                            case Dialog.BUTTON_POSITIVE:
                                // The stored type doubles as the request code, and
                                // onRequestPermissionsResult maps it back to a sound type.
                                ActivityCompat.requestPermissions(Audio364563.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingPermissionType);
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                    },
                    new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel (DialogInterface dialog)
                {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
                }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestType);
            }
        } else {
            // An unknown type does nothing, but the pending state is still cleared.
            switch (requestType) {
                case PERMISSION_REQUEST_SAVE_RINGTONE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_SAVE_NOTIFICATION:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_SAVE_ALARM:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            this.pendingPermissionType = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * This runs on return from the write-settings screen. If the grant is now present and a
     * request is pending, the request resumes at the storage-permission step. If the grant is
     * still missing, the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent)
    {
        switch (requestCode) {
            case SETTINGS_REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 &&  pendingTrackIndex != -1) {
                        setSoundWithPermission(pendingPermissionType, pendingTrackIndex);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
        }
        super.onActivityResult(requestCode, resultCode, resultIntent);
    }

    /**
     * This returns true only when the cache service is bound, the name is non-empty, and the file
     * that getFilePath resolves for it exists.
     */
    private boolean isCachedFile(String path) {
        boolean cached = false;

        if ((this.cacheService != null) && (path != null) &&  (path.length() > 0)) {
            cached = new File(this.cacheService.getFilePath(path)).exists();
        }
        return cached;
    }

    /**
     * This returns true for a non-null URI that differs from lastBadHtml. The waiting dialog uses
     * it to skip streams already known to return no metadata.
     */
    private boolean isNewHtml(String html) {
        return (html != null) && !html.equals(this.lastBadHtml);
    }

    /**
     * This shows why the write-settings grant is needed. OK opens the system screen for this
     * package, and its result returns to onActivityResult with SETTINGS_REQUEST_WRITE_SETTINGS.
     * Cancel or back drops the pending request.
     */
    private void requestWriteSettingsPermission(int requestType, int trackIndex) {
        this.pendingPermissionType = requestType;
        this.pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(com.mivorio.dev710560.app830307.R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_NEGATIVE:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                    case Dialog.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev710560.app830307"));
                        startActivityForResult(intent, SETTINGS_REQUEST_WRITE_SETTINGS);
                        break;
                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel (DialogInterface dialog)
                {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }

    /**
     * This hands a newly loaded or expanded playlist to the service while keeping the service's
     * current track. If the service's playlist is neither equal to ours nor the same playlist as
     * toMerge, nothing changes. Otherwise, when it differs from ours, toMerge's index is moved to
     * the service's current item.
     */
    private void mergePlaylist(Playlist toMerge)
    {
        if ((audioService != null) && (toMerge != null)) {
            Playlist service = audioService.getPlaylist();

            if (service != null) {
                Playlist.checkConsistency();

                if (!service.isEqualTo((Object) playlist)) {
                    if (!service.isSamePlaylist(toMerge)) {
                        return;
                    }

                    // Carry the service's current track over to the new playlist
                    int servicePlaylistIndex = service.getCurrentIndex();

                    // The service's own index is trusted only while it still points at the
                    // service's current item; otherwise that item is looked up in toMerge. For
                    // example, if the service is at index 2 but its current item has moved,
                    // indexOf might find it at 4. If indexOf fails, indexOfUri is tried. A result
                    // of -1 leaves toMerge's index unchanged.
                    if ((servicePlaylistIndex == -1) || !AudioItem.areSame(service.getItem(servicePlaylistIndex), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();

                        if (serviceItem != null) {
                            servicePlaylistIndex = toMerge.indexOf(serviceItem);
                            if (servicePlaylistIndex == -1) {
                                servicePlaylistIndex = toMerge.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            servicePlaylistIndex = -1;
                        }
                    }
                    if (toMerge.isValidIndex(servicePlaylistIndex)) {
                        toMerge.setCurrentIndex(servicePlaylistIndex);
                    }
                }

                // The service's playback state is copied so that saveListState can store it with
                // the list position.
                toMerge.playbackState = audioService.getState();
            }
            // This is reached whenever a service exists, even one with no playlist, and such a
            // service receives toMerge directly.
            audioService.setPlaylist(toMerge);
            audioService.playlistOffset = 0;
        }
    }

    private void showToast(String text) {
        if ((text != null) &&  (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * The menu is built from the current flags. Share is either pinned to the action bar with its
     * icon or removed, and refresh is kept only when refreshAvailable is set. A spinner requested
     * before the menu existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.mivorio.dev710560.app830307.R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem menuItem = menu.findItem(com.mivorio.dev710560.app830307.R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(com.mivorio.dev710560.app830307.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.mivorio.dev710560.app830307.R.id.share);
        }
        if (refreshAvailable) {
            refreshMenuItem = menu.findItem(com.mivorio.dev710560.app830307.R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(com.mivorio.dev710560.app830307.R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * This checks the submenu entries that match the stored shuffle and repeat modes. Any shuffle
     * mode other than SEQUENTIAL checks the "on" entry, and any repeat mode other than ONE_TRACK
     * or ALL_TRACKS checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMode = menu.findItem(com.mivorio.dev710560.app830307.R.id.shuffle_mode);

        if (shuffleMode != null) {
            SubMenu shuffleSubmenu = shuffleMode.getSubMenu();
            if (shuffleSubmenu != null) {
                Playlist.ShuffleMode currentMode = getShuffleMode();
                int resId;
                if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    resId = com.mivorio.dev710560.app830307.R.id.shuffle_mode_off;
                } else {
                    resId = com.mivorio.dev710560.app830307.R.id.shuffle_mode_on;
                }
                MenuItem menuItem = shuffleSubmenu.findItem(resId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMode = menu.findItem(com.mivorio.dev710560.app830307.R.id.repeat_mode);
        if (repeatMode != null) {
            SubMenu repeatSubmenu = repeatMode.getSubMenu();
            if (repeatSubmenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int resId = com.mivorio.dev710560.app830307.R.id.repeat_mode_off;

                switch (mode) {
                    case ONE_TRACK:
                        resId = com.mivorio.dev710560.app830307.R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = com.mivorio.dev710560.app830307.R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem menuItem = repeatSubmenu.findItem(resId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A swatch color of -1 means there is no swatch, and the accent becomes the text color of the
     * toolbar theme when that theme attribute resolves. The inactive color starts equal to the
     * accent and is then derived from it through the same theme. Controls and texts get the
     * accent, while the two mode indicators get the inactive color until updateModeIndicators
     * recolors them.
     */
    private void applyToolbarColor(int swatchColor)
    {
        if (swatchColor == -1) {
            int themeAttr = ThemeUtils.themeAttrResId(this, com.mivorio.dev710560.app830307.R.attr.toolbar_theme);
            if (themeAttr != 0) {
                Context themeSwatch = ThemeUtils.themed(this, themeAttr);
                int swatchTextColor = ThemeUtils.textColor(themeSwatch);
                swatchColor = swatchTextColor;
                accentColor = swatchTextColor;
            }
        } else {
            accentColor = swatchColor;
        }
        inactiveColor = accentColor;

        int resId = ThemeUtils.themeAttrResId(this, com.mivorio.dev710560.app830307.R.attr.toolbar_theme);
        if (resId != 0) {
            inactiveColor = ThemeUtils.inactiveColor(ThemeUtils.themed(this, resId),
                    accentColor);
        }

        ImageView button = (ImageView)findViewById(com.mivorio.dev710560.app830307.R.id.play);
        if (button != null) {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView)findViewById(com.mivorio.dev710560.app830307.R.id.pause);
        if (button != null) {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView)findViewById(com.mivorio.dev710560.app830307.R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(accentColor);
        }

        TextView timeView = (TextView)findViewById(com.mivorio.dev710560.app830307.R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(accentColor);
        }

        button = (ImageView)findViewById(com.mivorio.dev710560.app830307.R.id.prev);
        if (button != null) {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView)findViewById(com.mivorio.dev710560.app830307.R.id.next);
        if (button != null) {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView)findViewById(com.mivorio.dev710560.app830307.R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView)findViewById(com.mivorio.dev710560.app830307.R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        timeView = (TextView)findViewById(com.mivorio.dev710560.app830307.R.id.time_total);
        if (timeView != null) {
            timeView.setTextColor(accentColor);
        }
    }

    /**
     * This checks, in order, that external storage is mounted, a playlist exists, the index is
     * valid, the track is not a live stream, and, for ringtones, that the device has telephony.
     * The first failed check shows a long toast. On success it starts SetRingtoneService with the
     * item, the folder and the sound type.
     */
    private void setAsSound(int index, int soundType)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item = null;

                if (this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() &&  (soundType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev710560.app830307.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev710560.app830307.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivorio.dev710560.app830307.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.
                        error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.
                unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Alarm is tested first, then ringtone and notification. Any other RingtoneManager type throws
     * IllegalArgumentException, so callers must pass one of these three.
     */
    private String getSoundTypeName(int soundType) {
        int resId;
        if (soundType != RingtoneManager.TYPE_ALARM) {
            switch (soundType) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    private void setTotalTime(String time) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(com.mivorio.dev710560.app830307.R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }
    }

    /**
     * The item id is the track index and the group id is the action. An id of -1 goes straight to
     * the superclass. A case that breaks falls through to return true, so the event counts as
     * handled even when that case's checks fail; only unknown groups defer to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        int trackIndex = menuItem.getItemId();

        if (trackIndex != -1) {
            Intent intent;
            switch (menuItem.getGroupId()) {
                case CONTEXT_TRACK_INFO:
                    // This only records the item and shows the waiting dialog. onPrepareDialog for
                    // that dialog starts the actual request.
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {
                            item.type.isLiveStream();
                            pendingTrackInfoItem = item;
                            showDialog(DIALOG_WAITING_FOR_TRACK_INFO);
                        }
                    }
                    break;
                case CONTEXT_RINGTONE:
                    // The write-settings grant is checked first, then storage permission. Each
                    // step records the request in the pending fields so that it can resume after a
                    // system screen.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(PERMISSION_REQUEST_SAVE_RINGTONE, trackIndex);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_SAVE_RINGTONE, trackIndex);
                        }
                        return true;
                    }
                    break;
                case CONTEXT_NOTIFICATION_SOUND:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(PERMISSION_REQUEST_SAVE_NOTIFICATION, trackIndex);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_SAVE_NOTIFICATION, trackIndex);
                        }
                        return true;
                    }
                    break;
                case CONTEXT_ALARM_SOUND:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(PERMISSION_REQUEST_SAVE_ALARM, trackIndex);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_SAVE_ALARM, trackIndex);
                        }
                        return true;
                    }
                    break;
                case CONTEXT_SHARE: {
                    if (shareAllowed) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(trackIndex);
                            if (selectedItem != null) {
                                // When the track yields no text, the share falls back to
                                // "listening to" the app name.
                                String selectedItemText = buildListeningText(selectedItem);
                                if (selectedItemText.length() == 0) {
                                    selectedItemText = getString(R.string.listening_to, AppStrings.appName(this, shareTextMode));
                                }
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, selectedItemText);
                            } else {
                                Toast.makeText(this, R.string.
                                    error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.
                                error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                            return true;
                        }
                    }
                    break;
                }
                case CONTEXT_DOWNLOAD_AND_PLAY: {
                    if (this.playlist != null) {
                        // This builds a PLAY intent for AudioService that names this playlist, its
                        // manager prefix and a way to reload it. It wraps the intent in a
                        // PendingIntent and gives it to the cache as the intent to fire for
                        // autoplay.
                        final AudioItem item = this.playlist.getItem(trackIndex);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            int requestCode = IdGenerator.next();

                            final Playlist finalPlaylistTemp = this.playlist;
                            final String name = item.title;

                            intent = new Intent("com.mivorio.dev710560.app830307.audio.action.PLAY", null,
                                this, AudioService.class);
                            intent.putExtra("com.mivorio.dev710560.app830307.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.mivorio.dev710560.app830307.extra.PLAYER_TYPE", 0);
                            if (finalPlaylistTemp != null) {
                                intent.putExtra("com.mivorio.dev710560.app830307.extra.PLAYLIST_ID", finalPlaylistTemp.id);
                            }
                            intent.putExtra("com.mivorio.dev710560.app830307.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio364563_PlaylistManager.getPrefix());
                            if ((name != null) && !name.isEmpty()) {
                                intent.putExtra("com.mivorio.dev710560.app830307.extra.TITLE", name);
                            }
                            // The service also gets a PendingIntent that starts a playlist load
                            // from PLAYLIST_FILENAME.
                            final Intent loadIntent = Audio364563_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);

                            intent.putExtra("com.mivorio.dev710560.app830307.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            // Both PendingIntents take request codes from IdGenerator.next(). The
                            // system does not treat PendingIntents with different request codes as
                            // the same one.
                            final PendingIntent startPlayback = PendingIntent.getService(this, requestCode, intent, 0);

                            // A bound cache service is called directly. Otherwise the same request
                            // goes to AudioCacheService as a DOWNLOAD intent carrying the AUTOPLAY
                            // extras.
                            if (startPlayback != null) {
                                if (this.cacheService != null) {
                                    this.cacheService.download(item.uri, false, true, startPlayback);
                                } else {
                                    intent = new Intent("com.mivorio.dev710560.app830307.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev710560.app830307.extra.FROM_URI", item.uri);
                                    intent.putExtra("com.mivorio.dev710560.app830307.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev710560.app830307.extra.AUTOPLAY_INTENT", startPlayback);
                                    startService(intent);
                                }
                                getAnalyticsEvent();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.
                                    error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                            return true;
                        }
                    }
                    break;
                }
                case CONTEXT_DOWNLOAD: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            // A bound cache service downloads the item directly. Without one, a
                            // DOWNLOAD intent with AUTOPLAY false is sent, so the track is only
                            // fetched and not played.
                            if (cacheService != null) {
                                cacheService.download(item.uri);
                                return true;
                            }
                            intent = new Intent("com.mivorio.dev710560.app830307.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev710560.app830307.extra.FROM_URI", item.uri);
                            intent.putExtra("com.mivorio.dev710560.app830307.extra.AUTOPLAY", false);
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                }
                case CONTEXT_ENQUEUE:
                    // This needs a bound cache service, through which it cancels the item's
                    // download.
                    if ((this.playlist != null) &&  (this.cacheService != null)) {
                        AudioItem item = this.playlist.getItem(trackIndex);
                        if (item != null) {
                            this.cacheService.cancelDownload(item.uri);
                            return true;
                        }
                    }
                    break;
                case CONTEXT_LISTEN:
                case CONTEXT_PLAY:
                    playTrack(trackIndex);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    break;
                case CONTEXT_PAUSE:
                    // Pause, stop and reset act on the player only when the chosen track is the
                    // current one in the service's playlist.
                    if ((audioService != null) && (playlist != null)) {
                        boolean pause = false;

                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackIndex)) {
                            pause = true;
                        }
                        if (pause) {
                            audioService.playlistOffset = 0;
                            audioService.setContinuePlayback(false);
                            intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                case CONTEXT_STOP:
                    if ((audioService != null) && (playlist != null)) {
                        boolean stop = false;

                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackIndex)) {
                            stop = true;
                        }
                        if (stop) {
                            audioService.playlistOffset = 0;
                            audioService.setContinuePlayback(false);
                            intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                case CONTEXT_RESET_POSITION:
                    if ((audioService != null) && (playlist != null)) {
                        boolean changed = false;

                        // On the current track this seeks to 0 and zeroes the cached position. On
                        // any other track only the cached position is reset, which needs a bound
                        // cache service.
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
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                case CONTEXT_DELETE:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {
                            // A bound cache service deletes the file directly. Otherwise a DELETE
                            // intent goes to AudioCacheService.
                            if (cacheService != null) {
                                cacheService.delete(item.uri);
                                return true;
                            }
                            intent = new Intent("com.mivorio.dev710560.app830307.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev710560.app830307.extra.FROM_URI", item.uri);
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

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(com.mivorio.dev710560.app830307.R.array.activity_000_classes);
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio364563_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * For example, "Audio" lowercased plus "_event" gives "audio_event".
     */
    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * For the info dialog, this fills the title and the optional sections, hiding the heading,
     * divider and text of each empty section. For the waiting dialog, it starts the metadata
     * request for pendingTrackInfoItem, choosing a stream, asset or remote fetcher.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog)
    {
        super.onPrepareDialog(dialogId, dialog);
        if (dialogId == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && (trackInfoView != null)) {
                String value;
                View heading;
                View line;
                TextView textView;

                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title shows the track_has_no_title text instead.
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        value = trackInfoTitle;
                    } else {
                        value = getString(R.string.track_has_no_title);
                    }
                    titleText.setText(value);
                }

                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so that it runs after this pass, once the new text
                        // is in place. It is restored only when there is a description to scroll.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (dialogId == DIALOG_WAITING_FOR_TRACK_INFO) {
            AudioItem selectedItem = this.pendingTrackInfoItem;
            if (selectedItem != null) {
                // Live streams use MetadataFetchTask, unless this URI earlier returned no
                // metadata. In that case the info is shown at once without stream details.
                if (selectedItem.type.isLiveStream()) {
                    if (isNewHtml(selectedItem.uri)) {
                        this.pendingTrackInfoItem = selectedItem;
                        final AudioItem track = selectedItem;

                        TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                                    @Override
                                    public final void onTrackInfo(TrackMetadata metadata) {
                                        // Streams without metadata are not queried again
                                        if (metadata == null || metadata == TrackMetadata.empty()) {
                                            lastBadHtml = track.uri;
                                        }
                                        showTrackInfo(track, metadata);
                                    }
                                };
                        MetadataFetchTask task = new MetadataFetchTask(callback);
                        metadataTask = task;
                        task.execute(new String[]{ track.uri });
                        return;
                    } else {
                        showTrackInfo(selectedItem, TrackMetadata.empty());
                        return;
                    }
                } else {
                    this.pendingTrackInfoItem = selectedItem;
                    final AudioItem track = selectedItem;
                    final TrackInfoTask.Listener callback =
                            new TrackInfoTask.Listener() {
                            @Override
                            public final void onTrackInfo(TrackMetadata metadata) {
                                showTrackInfo(track, metadata);
                            }
                        };

                    // Assets are opened from the app's assets, under the playlist folder when one
                    // is set. For example, folder "a" and uri "b.mp3" give "a/b.mp3".
                    if (track.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);

                        metadataTask = task;
                        try {
                            String path = track.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            if ((folder != null) &&  (!"".equals(folder))) {
                                path = folder + "/" + path;
                            }
                            task.execute(new AssetFileDescriptor[]{ getAssets().openFd(path) });
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_WAITING_FOR_TRACK_INFO);
                                        Toast.makeText(Audio364563.this,
                                                getString(R.string.unable_to_get_track_info, track.title),
                                                Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteMetadataTask task = new RemoteMetadataTask(callback);

                        metadataTask = task;
                        task.execute(new String[]{ track.uri });
                    }
                    return;
                }
            } else {
                // With no pending item, for example when the dialog is restored without a saved
                // item, the waiting dialog is just closed.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_WAITING_FOR_TRACK_INFO);
                        }
                        });
                }
            }
        }
    }

    /**
     * The info dialog inflates a fresh trackInfoView each time it is created, and onPrepareDialog
     * fills it. The waiting dialog is indeterminate. Cancelling it cancels the request and removes
     * the dialog, so the next showDialog creates and prepares the dialog anew.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                trackInfoView = layoutInflater.inflate(com.mivorio.dev710560.app830307.R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(com.mivorio.dev710560.app830307.R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            case DIALOG_WAITING_FOR_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(com.mivorio.dev710560.app830307.R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        if (Audio364563.this.metadataTask != null) {
                            Audio364563.this.metadataTask.cancel(true);
                            Audio364563.this.metadataTask = null;
                            Audio364563.this.pendingTrackInfoItem = null;
                            Audio364563.this.removeDialog(com.mivorio.dev710560.app830307.Audio364563.DIALOG_WAITING_FOR_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Each menu action that sets handled returns true without consulting the superclass. Any other
     * item, including the shuffle entries and the repeat entries when there is no playlist, is
     * passed to the superclass, whose result becomes the return value.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;

        switch (menuItem.getItemId()) {
            case com.mivorio.dev710560.app830307.R.id.goto_current_track:
                Toast.makeText(this, com.mivorio.dev710560.app830307.R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case com.mivorio.dev710560.app830307.R.id.share:
                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                String shareText = "";
                // With a prepared service, the share uses the now-playing text unless it is the
                // no_track placeholder, plus the item's URI when it is shareable. Without a
                // prepared service, it describes the playlist's current item.
                if ((audioService != null) && audioService.isPrepared()) {
                    final String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem selectedItem = audioService.getCurrentItem();
                    if ((selectedItem != null) && selectedItem.hasShareableUri()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + selectedItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    shareText = buildListeningText(playlist.getCurrentItem());
                }
                String defaultShareText = shareText;
                if (defaultShareText.length() == 0) {
                    defaultShareText = getString(R.string.listening_to, AppStrings.appName(this, shareTextMode));
                }
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, defaultShareText);
                startActivity(shareIntent);
                handled = true;
                break;
            case com.mivorio.dev710560.app830307.R.id.refresh:
                // The scroll position is saved before the playlist is replaced by a fresh
                // expansion, so refreshPlaylistView can scroll back to it.
                saveListState();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case com.mivorio.dev710560.app830307.R.id.stop:
                final AudioService audioService = this.audioService;
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(intent);
                }
                handled = true;
                break;
            // handled stays false for the shuffle entries, so the superclass also sees the item.
            case com.mivorio.dev710560.app830307.R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case com.mivorio.dev710560.app830307.R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, (String)null);
                break;
            case com.mivorio.dev710560.app830307.R.id.repeat_mode_off:
                if (playlist != null) {
                    final Playlist.RepeatMode off = Playlist.RepeatMode.OFF;
                    setRepeatMode(off, (String)null);
                    handled = true;
                    break;
                }
                break;
            case com.mivorio.dev710560.app830307.R.id.repeat_mode_single:
                if (playlist != null) {
                    final Playlist.RepeatMode oneTrack = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(oneTrack, (String)null);
                    handled = true;
                    break;
                }
                break;
            case com.mivorio.dev710560.app830307.R.id.repeat_mode_all:
                if (playlist != null) {
                    final Playlist.RepeatMode allTracks = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(allTracks, (String)null);
                    handled = true;
                    break;
                }
                break;
            default:
                break;
        }
        if (!handled) {
            if (!super.onOptionsItemSelected(menuItem)) {
                return false;
            }
        }
        return true;
    }

    /**
     * This sets up the controls and the list and restores saved dialog and title state. It then
     * gets the playlist in one of three ways: from the manager when the playlist can expand, built
     * directly from resources otherwise, or left to the manager's broadcast when a load or expand
     * is already running.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        this.setToolbarTitle(com.mivorio.dev710560.app830307.R.string.Audio364563_activity_title);
        final ViewStub stub = (ViewStub)this.findViewById(com.mivorio.dev710560.app830307.R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(com.mivorio.dev710560.app830307.R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            // The stub inflates the music controls in place, and a null result hides the stub.
            final View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(com.mivorio.dev710560.app830307.R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(com.mivorio.dev710560.app830307.R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton)this.findViewById(com.mivorio.dev710560.app830307.R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton)this.findViewById(com.mivorio.dev710560.app830307.R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton)this.findViewById(com.mivorio.dev710560.app830307.R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton)this.findViewById(com.mivorio.dev710560.app830307.R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView)this.findViewById(com.mivorio.dev710560.app830307.R.id.recycler);
        // A fixed size tells RecyclerView that adapter changes do not alter the list's own size,
        // so it can skip a full relayout.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        int index;
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingTrackInfoItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            // A pending track-info request marks a restore that needs the playlist at once, which
            // drops the maximum age to 0 below.
            if (this.pendingTrackInfoItem != null) {
                index = 1;
            } else {
                index = 0;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.refreshSpinning = bundle.getBoolean("StartProgressWhenActionReady");
            this.refreshAvailable = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            index = 0;
        }
        final Intent intent2 = this.getIntent();
        if (intent2 != null) {
            // This is the autoplay index from the launching intent. It is played once both the
            // playlist and the service are ready.
            this.autoPlayTrack = intent2.getIntExtra("AutoPlayTrack", -1);
            intent2.getBooleanExtra("fromNotification", false);
        }
        this.playFirstOnLoad = false;
        // If the manager is already loading or expanding, its broadcast will deliver the playlist,
        // so no new request starts here.
        if (!Audio364563_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, com.mivorio.dev710560.app830307.R.array.Audio364563_track_types, com.mivorio.dev710560.app830307.R.array.Audio364563_track_files);
            if (this.playlistExpandable) {
                this.refreshAvailable = true;
                long maxAge = PLAYLIST_EXPIRY;
                // Reload right away when restoring track info
                if (this.showingTrackInfo || (index != 0)) {
                    maxAge = 0L;
                }
                this.loadPlaylist(maxAge);
            } else {
                // A playlist that cannot expand is built synchronously from the four resource
                // arrays with the stored modes, then shown at once.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Audio364563/playlist_830307_710560_364563";
                playlistExpander = playlistExpander.fromResources(this, R.array.Audio364563_track_files,
                        R.array.Audio364563_track_titles, R.array.Audio364563_track_descriptions,
                        R.array.Audio364563_track_types);
                playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                playlistExpander.shuffleMode = this.getShuffleMode();
                playlistExpander.repeatMode = this.getRepeatMode();
                playlistExpander.ownerClassName = this.getClass().getName();
                this.playlist = playlistExpander.build();
                this.refreshPlaylistView();
            }
        } else {
            // Without saved state the flags are recomputed; with saved state the restored values
            // stand. A running expansion restarts the spinner either way.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio364563_track_types, R.array.Audio364563_track_files);
                this.refreshAvailable = this.playlistExpandable;
            }
            if (Audio364563_PlaylistManager.isExpanding(this)) {
                this.startRefreshSpinner();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys adjust media volume on this
        // screen.
        this.setVolumeControlStream(3);
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        final Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }
        // -1 tells applyToolbarColor to use the theme's colors until onToolbarSwatchReady delivers
        // a swatch.
        this.applyToolbarColor(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Any outstanding metadata request is cancelled, and its pending item and the service
        // reference are dropped.
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }
        this.pendingTrackInfoItem = null;
        this.audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * This saves an expandable playlist unless the manager is already saving or expanding, cancels
     * any cache sync, and undoes what onStart set up.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio364563_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unbinds when bound or a bind was requested. bindRequested is cleared too, so onStart binds again.
        if (this.serviceBound || this.bindRequested) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // The cached views are dropped so that the next use looks them up again.
        this.trackTitleView = null;
        this.seekBar = null;

        stopRefreshSpinner();
    }

    /**
     * A background of -1 leaves the control bar's background unchanged. The foreground goes to
     * applyToolbarColor, where -1 also means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout)findViewById(com.mivorio.dev710560.app830307.R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColor(foregroundColor);
    }

    /**
     * This is true when a bound service holds this playlist, as judged by isSamePlaylist. Receiver
     * handling, the play and pause buttons, seeking and prev and next all depend on it.
     */
    private boolean isServiceUsingPlaylist() {
        return (this.audioService != null) &&  (this.playlist != null) &&
            this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * The scroll offset is read from the live view only while the info dialog is showing.
     * Otherwise no TrackInfoScrollY is written, and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (this.pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && (this.trackInfoView != null)) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
        outState.putBoolean("NeedRefreshAction", this.refreshAvailable);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * This reads the player type, binds AudioService unless it is already bound or a bind is
     * pending, registers the three local receivers that are not yet registered, and refreshes the
     * player UI.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev710560.app830307.audio.action.START", null,
                this, AudioService.class);
            intent.putExtra("com.mivorio.dev710560.app830307.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app830307.broadcast.STATE_CHANGED");

            filter.addAction("com.mivorio.dev710560.app830307.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev710560.app830307.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev710560.app830307.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev710560.app830307.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app830307.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.mivorio.dev710560.app830307.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app830307.Audio364563.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.mivorio.dev710560.app830307.Audio364563.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev710560.app830307.Audio364563.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev710560.app830307.Audio364563.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev710560.app830307.Audio364563.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }
        this.updatePlayerUi();
    }

    /**
     * This applies service broadcasts to the control bar. Every broadcast is ignored unless the
     * service holds this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action;

            action = intent.getAction();
            if (!Audio364563.this.isServiceUsingPlaylist()) {
                return;
            }
            if ("com.mivorio.dev710560.app830307.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev710560.app830307.extra.STATE");
                intent.getIntExtra("com.mivorio.dev710560.app830307.extra.PLAYER_TYPE", 0);
                // valueOf expects a PlaybackState name in the STATE extra. A missing name throws
                // NullPointerException and an unknown one throws IllegalArgumentException.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A stop clears the title unless the title already shows no_track.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                    {
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }
                    default:
                        break;
                }

                // Every state change redraws the list so that the rows reflect the new player
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev710560.app830307.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int i = intent.getIntExtra("com.mivorio.dev710560.app830307.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(i);
                    setCurrentTime(TimeFormatter.format(i));
                }
            } else if ("com.mivorio.dev710560.app830307.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev710560.app830307.extra.NOW_PLAYING_TEXT");
                boolean clearText = false;

                // Empty text becomes no_track. Non-empty text is blanked instead while the service
                // is stopped and the title shows something other than no_track. For example, with
                // the service stopped, the title "Song A" and the new text "Song B", the title
                // becomes empty.
                if ((text != null) && (text.length() != 0)) {
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            clearText = true;
                        }
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                String nowPlaying = text;
                if (clearText) {
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev710560.app830307.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev710560.app830307.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev710560.app830307.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action;

            action = intent.getAction();
            if ("com.mivorio.dev710560.app830307.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev710560.app830307.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * This receives the manager's results. A loaded or expanded playlist replaces ours but keeps
     * the current modes, is merged into the service and is shown. A failed load falls back to
     * expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean serviceHandled = false;
            String action = intent.getAction();

            if ("com.mivorio.dev710560.app830307.Audio364563.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // serviceHandled is decided against the previous playlist, before it is replaced.
                // It is true when the service has no playlist or holds the old one.
                if (audioService != null) {
                    serviceHandled = (audioService.getPlaylist() == null) || audioService.getPlaylist().
                        isSamePlaylist(playlist);
                }
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio364563_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    mergePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    savePlaylist();
                    // serviceHandled can be true only when audioService was non-null above, so the
                    // service is present here.
                    if (serviceHandled) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistOffset = 0;
                    }
                    updatePlayerUi();

                    if ((audioService != null) && Audio364563.this.isServiceUsingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev710560.app830307.Audio364563.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to rebuilding the playlist from the resource arrays,
                // which also starts the spinner.
                expandPlaylist();
            } else if ("com.mivorio.dev710560.app830307.Audio364563.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null) {
                    serviceHandled = (audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist);
                }
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio364563_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    mergePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    if (serviceHandled) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistOffset = 0;
                    }
                }
                // The spinner stops whether or not a playlist arrived.
                stopRefreshSpinner();
            } else if ("com.mivorio.dev710560.app830307.Audio364563.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev710560.app830307.Audio364563.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    // Only an expand error changes the UI, by stopping the spinner. Load and save
                    // errors are ignored.
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    private void setCurrentTime(String time) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(com.mivorio.dev710560.app830307.R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }
    }

    /**
     * The text is recorded in statusText even when the view is missing, so it can still be saved
     * and compared with no_track.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(com.mivorio.dev710560.app830307.R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * The adapter calls this with the row index as contentId. Each entry's item id is that index,
     * which onContextItemSelected reads back, and an invalid index adds no entries.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int contentId)
    {
        if ((this.playlist != null) &&  (this.playlist.isValidIndex(contentId))) {
            AudioItem item = this.playlist.getItem(contentId);
            if (item != null) {
                String title = item.title;

                menu.setHeaderTitle(title);
                menu.add(CONTEXT_TRACK_INFO, contentId, 0,
                    com.mivorio.dev710560.app830307.R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(com.mivorio.dev710560.app830307.R.string.audio_context_menu_title);
            }

            // The ringtone entry needs a phone radio as well as the flag, matching the check in
            // setAsSound.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(CONTEXT_RINGTONE, contentId, 0,
                    com.mivorio.dev710560.app830307.R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(CONTEXT_NOTIFICATION_SOUND, contentId, 0,
                    com.mivorio.dev710560.app830307.R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(CONTEXT_ALARM_SOUND, contentId, 0,
                    R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(CONTEXT_SHARE, contentId, 0, com.mivorio.dev710560.app830307.R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * This moves the playlist's cursor to the index, hands the playlist to the service and starts
     * the play action. Nothing plays without a bound service or an adapter item at that index.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem playlistItem;
        if (adapter != null) {
            playlistItem = (AudioItem)adapter.getItem(index);
        }
        else {
            playlistItem = null;
        }
        if (playlistItem != null && this.audioService != null) {
            this.audioService.setPlaylist(playlist);
            this.audioService.playlistOffset = 0;
            this.audioService.setContinuePlayback(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev710560.app830307.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Clearing the view makes the next setTrackTitle look the view up again.
            this.trackTitleView = null;
            // Without a bound connection, the play intent is also used to bind, so
            // onServiceConnected refreshes the UI. Otherwise the UI is refreshed at once.
            if (!this.serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    /**
     * Negative indexes from the adapter are ignored.
     */
    @Override
    public final void onItemClick(int i)
    {
        if (i < 0) {
            return;
        }

        playTrack(i);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * This file holds the shuffle and repeat modes; the scroll state lives
     * in getPreferences.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev710560.app830307.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The playlist is handed over through Audio364563_PlaylistManager.setCurrentPlaylist, and the
     * intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev710560.app830307.Audio364563.PlaylistManager.action.SAVE", null,
            this, Audio364563_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio364563_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The manager loads PLAYLIST_FILENAME unless it is older than expiryMillis. It answers with
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, which PlaylistManagerReceiver handles.
     */
    private void loadPlaylist(long expiryMillis) {
        Intent intent = new Intent("com.mivorio.dev710560.app830307.Audio364563.PlaylistManager.action.LOAD", null,
            this, Audio364563_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.MAX_AGE_MILLISECS", expiryMillis);
        startService(intent);
    }

    /**
     * This registers an empty expander playlist with the current modes and sends the four resource
     * array ids, the file name and the save-after flag to the manager. The spinner runs until
     * PLAYLIST_EXPANDED or an expand error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev710560.app830307.Audio364563.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio364563_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio364563/playlist_830307_710560_364563";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio364563_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.FILES_RES_ID", R.array.Audio364563_track_files);
        intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio364563_track_titles);
        intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio364563_track_descriptions);
        intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio364563_track_types);
        intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        this.startRefreshSpinner();
    }

    /**
     * This creates the adapter on the first call and swaps in the playlist on later calls. It then
     * scrolls to the stored listIndex and runs any pending autoplay once a service is known.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio364563);

                this.recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int scrollPosition = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(scrollPosition);
                }
            }

            if (this.playlist != null && this.audioService != null) {
                if (this.autoPlayTrack >= 0) {
                    boolean merged = this.playlist.isSamePlaylist(this.audioService.getPlaylist());

                    // Autoplay runs only when it would not interrupt playback: when the service is
                    // stopped, or paused on another playlist. A playing service, or one paused on
                    // this list, is left alone.
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !merged)) {
                        this.playTrack(this.autoPlayTrack);
                    }
                    this.autoPlayTrack = -1;
                } else if (this.playFirstOnLoad) {
                    boolean merged = this.playlist.isSamePlaylist(this.audioService.getPlaylist());

                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !merged)) {
                        this.playTrack(0);
                    }
                } else {
                    // With neither autoplay flag set there is nothing more to do.
                    return;
                }
                this.playFirstOnLoad = false;
            }
        }
    }

    /**
     * The stored preference wins. Enum.valueOf returns a constant or throws for an unknown stored
     * name, so the playlist and service fallbacks apply only when prefs is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = this.getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            final String defaultValue = Playlist.RepeatMode.OFF.name();
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", defaultValue));
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            }
            else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * This resolves the mode the same way as getRepeatMode, with SEQUENTIAL as both the stored
     * default and the last fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        final SharedPreferences prefs = this.getPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null) {
            final String defaultValue = Playlist.ShuffleMode.SEQUENTIAL.name();
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", defaultValue));
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * -1 means no row is fully visible, and it is stored as 0. playlist.playbackState must be set,
     * since name() is called on it.
     */
    private void saveListState() {
        if (this.layoutManager != null) {
            int visiblePosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();

            if (visiblePosition == -1) {
                visiblePosition = 0;
            }
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    // listIndex is the position that refreshPlaylistView scrolls back to.
                    editor.putInt("listIndex", visiblePosition);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * A missing TelephonyManager counts as having telephony; only a phone type of NONE gives
     * false.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        boolean telephony = (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return telephony;
    }

    /**
     * This clears the request as well, so a later onCreateOptionsMenu does not restart the
     * spinner.
     */
    private void stopRefreshSpinner()
    {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.refreshSpinning = false;
    }

    // Starts the spinner now, or once the refresh menu item exists
    private void startRefreshSpinner()
    {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.refreshSpinning = false;
        } else {
            this.refreshSpinning = true;
        }
    }

    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTime("0:00");
    }

    /**
     * The seek bar is looked up anew on each call, and nothing happens without it.
     */
    private void updatePlayerUi() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar == null) {
            return;
        }

        final boolean merged = this.audioService != null && this.isServiceUsingPlaylist();
        if (merged) {
            this.seekBar.setEnabled(true);
            if (this.audioService.isPrepared()) {
                this.seekBar.setMax(this.audioService.getDuration());
                // The title is replaced only when none is shown yet or it shows no_track, so an
                // error message set by a broadcast stays visible.
                if (this.trackTitleView == null || this.statusText == null ||
                        this.statusText.equals(this.getString(R.string.no_track))) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                final int i = this.audioService.getCurrentPosition();
                if (i != -1) {
                    this.seekBar.setProgress(i);
                    this.setCurrentTime(TimeFormatter.format(i));
                } else {
                    this.seekBar.setProgress(0);
                    this.setCurrentTime("0:00");
                }
                final int i2 = this.audioService.getDuration();
                String time;
                if (i2 != -1) {
                    time = TimeFormatter.format(i2);
                }
                else {
                    time = "0:00";
                }
                this.setTotalTime(time);
                if (this.audioService.isPlaying()) {
                    // Playback starts the once-per-second progress updater.
                    this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
            }
            else {
                this.seekBar.setProgress(0);
            }
            // The listener seeks only for user drags, and only while the service still holds this
            // playlist. The time label follows the drag in either case.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                    if (fromUser && Audio364563.this.audioService != null) {
                        if (Audio364563.this.isServiceUsingPlaylist()) {
                            Audio364563.this.audioService.seekTo(progress);
                        }
                        Audio364563.this.setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(final SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(final SeekBar seekBar) {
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
            this.stopBlinking();
            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void startBlinking() {
        if (this.blinkController != null) {
            this.blinkController.start();
        }
    }

    /**
     * This stops only once the time view is known, and leaves the view visible so that a blink
     * does not leave it hidden.
     */
    private void stopBlinking() {
        if ((this.blinkController != null) && (this.currentTimeView != null)) {
            this.blinkController.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        // The list position and the playback state are saved on every pause.
        super.onPause();
        this.saveListState();
        this.configRetained = false;
    }

    @Override
    protected void onRestart()
    {
        // For an expandable playlist, the manager's last status decides what to do. EXPANDED
        // expands again, and SAVED reloads with the one-day expiry. Any other status starts
        // nothing.
        super.onRestart();

        if (this.playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus state = Audio364563_PlaylistManager.readStatus(this);

            if (state == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (state == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_EXPIRY);
            }
        }
    }

    @Override
    public Object
    onRetainCustomNonConfigurationInstance() {
        this.configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void setContentView() {
        this.setContentView(com.mivorio.dev710560.app830307.R.layout.audio_main);
    }

    /**
     * Play, pause and stop send the matching action to the service. Prev and next do the same only
     * while the service holds this playlist. The two indicators cycle the modes.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == com.mivorio.dev710560.app830307.R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playlistOffset = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null,
                        this, this.audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        // Playback starts from the playlist's current index, or from 0 when there
                        // is no playlist.
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.mivorio.dev710560.app830307.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev710560.app830307.extra.PLAYER_TYPE", 0);
                    this.startService(intent);

                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (id == com.mivorio.dev710560.app830307.R.id.pause) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getPauseAction(), null,
                        this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if (id == com.mivorio.dev710560.app830307.R.id.stop) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null,
                        this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if (id == com.mivorio.dev710560.app830307.R.id.prev) {
                // When the service does not hold this playlist, prev and next only move the local
                // cursor and redraw the list; nothing plays.
                if (this.isServiceUsingPlaylist()) {
                    Intent intent = new Intent(this.audioService.getPreviousAction(), null,
                        this, this.audioService.getClass());
                    this.startService(intent);
                } else {
                    if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.
                            error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == com.mivorio.dev710560.app830307.R.id.next) {
                if (this.isServiceUsingPlaylist()) {
                    Intent intent = new Intent(this.audioService.getNextAction(), null,
                        this, this.audioService.getClass());
                    this.startService(intent);
                } else {
                    if (this.playlist != null) {
                        final Playlist.AdvanceReason manual = Playlist.AdvanceReason.MANUAL;
                        this.playlist.next(manual);
                        final RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                        if (adapter2 != null) {
                            adapter2.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.
                            error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == com.mivorio.dev710560.app830307.R.id.indicator_shuffle) {
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

                if (currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == com.mivorio.dev710560.app830307.R.id.indicator_repeat) {
                // Each tap cycles OFF → ONE_TRACK → ALL_TRACKS → OFF and shows a toast naming the
                // new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                String msg = null;

                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        msg = getString(R.string.repeating_current_song);
                        break;

                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        msg = getString(R.string.repeating_all_songs);
                        break;

                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        msg = getString(R.string.repeat_is_off);
                        break;
                }
                if (msg != null) {
                    this.setRepeatMode(repeatMode, msg);
                }
            }
        }
    }
}
