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

public class Audio364510 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    // Brings the cache states of the playlist items in line with the cached files and the player.
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * The task reads the playlist, both services and the recycler through this reference and
         * never checks it for null, so it must be assigned before execute is called.
         */
        Audio364510 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Set by every branch that writes to the cache service, so an unchanged pass costs no
            // adapter refresh.
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null)
            {
                // A false value makes every downloaded item count as unavailable in the checks
                // below, since each availability test is isOnWifi and the file check combined.
                boolean isOnWifi = NetworkState.isStorageAvailable();
                // Gates only the start of queued downloads; the other state corrections below run
                // whatever this is.
                boolean canStream = NetworkState.isDownloadAllowed();
                if (activity.audioService != null)
                {
                    // True only when the service is playing this very playlist; otherwise curItem
                    // is a placeholder, and the isCurrent tests below are all paired with
                    // playingList, so no item is treated as current.
                    boolean playingList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem curItem = playingList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int len = activity.playlist.size();
                    // Checks isCancelled on every item, so a cancel from onStop ends the pass
                    // between items instead of running to the end of the list.
                    for (int i = 0; i < len && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(curItem);
                            // Items the cache service does not know skip the download checks and
                            // only take part in the playback mirroring further down.
                            if (activity.cacheService.contains(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // An item marked downloaded whose file is gone, or any downloaded
                                // item while isOnWifi is false, loses its downloaded flag.
                                if (cacheItem.downloaded)
                                {
                                    boolean available = isOnWifi && activity.isCachedFile(cacheItem.fileName);
                                    if (!available)
                                    {
                                        activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // The state says DOWNLOADED but the flag is not set: the flag
                                    // is restored when the file is really present, otherwise the
                                    // state falls back to NONE; either way the row changed.
                                    boolean available = isOnWifi && activity.isCachedFile(cacheItem.fileName);
                                    if (available)
                                    {
                                        activity.cacheService.setDownloaded(uri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // The state is read from the cacheItem fetched before the setters
                                // above ran, and that value decides the two cases below.
                                CacheItem.CacheState state = cacheItem.state;
                                // A queued item only starts downloading when downloads are allowed
                                // and the item is downloadable and not a live stream; live streams
                                // stay queued.
                                if (canStream && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        activity.cacheService.download(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingList || !isCurrent))
                                {
                                    // A row still shown as playing or streaming is stopped unless
                                    // it is the service's current track in this playlist, for
                                    // example after the service moved on to another track or
                                    // another list.
                                    activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track copies the service state: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped or preparing service
                            // writes nothing for it.
                            if (playingList && isCurrent)
                            {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else
                                {
                                    if (!activity.audioService.isPaused())
                                    {
                                        // Neither playing nor paused, so the current item keeps
                                        // whatever state it already had.
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setState(uri, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // No player service: only the downloaded flag and DOWNLOADED state are checked
                    // against the files; playback states are left as they are.
                    int len = activity.playlist.size();
                    for (int i = 0; i < len && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            if (activity.cacheService.contains(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded)
                                {
                                    boolean available = isOnWifi && activity.isCachedFile(cacheItem.fileName);
                                    if (available)
                                    {
                                        // The file is still there, so this item needs no write and
                                        // must not mark the list as changed.
                                        continue;
                                    }
                                    activity.cacheService.setDownloaded(uri, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        // Items that are neither flagged nor in the DOWNLOADED
                                        // state need no correction here.
                                        continue;
                                    }
                                    boolean available = isOnWifi && activity.isCachedFile(cacheItem.fileName);
                                    if (available)
                                    {
                                        activity.cacheService.setDownloaded(uri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Reached only after one of the setters above, so each write
                                // counts once.
                                changed = true;
                            }
                        }
                    }
                }
            }
            // Boxed because the raw AsyncTask returns Object; onPostExecute casts it back to
            // Boolean.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        public CacheSyncTask()
        {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }

        public AudioCacheServiceReceiver()
        {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingPlaylist())
            {
                return;
            }
            if ("com.mivorio.dev710560.app830307.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.mivorio.dev710560.app830307.extra.STATE");
                intent.getIntExtra("com.mivorio.dev710560.app830307.extra.PLAYER_TYPE", 0);
                // valueOf throws when the extra names no PlaybackState, and throws
                // NullPointerException when the extra is missing.
                switch (AudioService.PlaybackState.valueOf(state))
                {
                    // A new track is being prepared: show its title, show the pause button, stop
                    // any blinking and reset progress and elapsed time to zero.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // The title is blanked unless it already reads no_track, so an earlier track
                    // name or error text does not linger after a stop.
                    case Stopped:
                        resetProgressDisplay();
                        updatePlayButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    case Playing:
                        // Re-reads duration and position from the service and, while playing,
                        // schedules progressUpdater to tick the seek bar.
                        refreshPlaybackState();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        // Shows the play button and starts blinking the elapsed time as a paused
                        // cue; stopBlinking in the other states makes it steady again.
                        updatePlayButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }
                // Row icons depend on the cache and playback state, so every state change redraws
                // the list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev710560.app830307.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The same value sets both the seek bar and the elapsed-time label, so they
                    // cannot disagree.
                    int position = intent.getIntExtra("com.mivorio.dev710560.app830307.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.mivorio.dev710560.app830307.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.mivorio.dev710560.app830307.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes no_track; when the service is stopped and the
                // title shows something other than no_track, the text is blanked instead, matching
                // the Stopped case above.
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else
                if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                {
                    text = "";
                }
                setTrackTitle(text);
                return;
            }
            // The combined test passes only for ERROR, so TRACK_CHANGED and any other action end
            // here without effect.
            if (!"com.mivorio.dev710560.app830307.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev710560.app830307.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.mivorio.dev710560.app830307.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    // A missing message leaves the current title unchanged.
                    setTrackTitle(errorMessage);
                }
            }
        }

        public AudioServiceReceiver()
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.mivorio.dev710560.app830307.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.mivorio.dev710560.app830307.SetRingtoneService.ERROR".equals(action);
            }
        }

        public SetRingtoneReceiver()
        {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev710560.app830307.Audio364510.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist field is replaced, so it compares the service list
                // with the old activity list: the service adopts the loaded list only if it had
                // none or was already on this playlist.
                boolean canMergePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Shuffle and repeat come from preferences and override whatever modes the loaded
                // list carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedList = Audio364510_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null)
                {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // playlist already points at the loaded list here, so applyPlaylistToService
                    // compares the service list with the new list and carries the current track
                    // and state across.
                    applyPlaylistToService(playlist);
                    refreshPlaylistView();
                    updatePlaybackIndicators();
                    // Writes the loaded list back through the manager, which also resets the
                    // manager's static current playlist to this list.
                    savePlaylistFile();
                    if (canMergePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        // Every place that hands the service a list also resets playlistOffset to
                        // zero.
                        audioService.playlistOffset = 0;
                    }
                    refreshPlaybackState();
                    // After a reload the blinking paused cue has to be restarted, because
                    // refreshPlaybackState only handles the steady states.
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                }
                return;
            }
            if ("com.mivorio.dev710560.app830307.Audio364510.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved list could be loaded, so the list is rebuilt by expanding it from the
                // resource arrays, which also starts the refresh spinner.
                expandPlaylist();
                return;
            }
            if ("com.mivorio.dev710560.app830307.Audio364510.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same hand-over as for a loaded list, except the file is not saved here, since
                // the expand request itself asks the manager to save after expanding.
                boolean canMergePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedList = Audio364510_PlaylistManager.getCurrentPlaylist();
                if (expandedList != null)
                {
                    playlist = expandedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistToService(playlist);
                    refreshPlaylistView();
                    updatePlaybackIndicators();
                    if (canMergePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playlistOffset = 0;
                    }
                }
                // Runs even when no expanded list came back, so the spinner never stays on after
                // an expand reply.
                stopRefreshSpinning();
                return;
            }
            if (!"com.mivorio.dev710560.app830307.Audio364510.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev710560.app830307.Audio364510.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra is the name of a PlaylistStatus; valueOf throws on any other
                // name.
                String statusText = intent.getStringExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.STATUS");
                if (statusText != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            // Only a failed expand stops the spinner; save and load failures leave
                            // the screen as it is.
                            stopRefreshSpinning();
                            break;

                        default:
                            break;
                    }
                }
            }
        }

        public PlaylistManagerReceiver()
        {
        }
    }


    public Audio364510()
    {
        shareTextMode = -1;
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
        playerType = PlayerType.STREAM;
        toast = null;
        accentColor = -536870913;
        inactiveColor = -536870913;
        serviceBound = false;
        bindRequested = false;
        ringtoneAllowed = false;
        notificationAllowed = false;
        alarmAllowed = false;
        shareAllowed = true;
        shareMenuVisible = true;
        blinkVisible = false;
        // Created on the thread that constructs the activity, so runnables posted to it later run
        // on that thread's looper.
        handler = new Handler();
        rotation = -1;
        autoPlayTrack = -1;
        // On connect the service object is taken from the binder, the controls are refreshed and
        // the activity and service playlists are reconciled before any pending auto-play is
        // started.
        playerConnection = new ServiceConnection()
        {
            @Override
            public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
            {
                // serviceRef is read once here; the cast requires the binder to be a ServiceBinder
                // whose reference holds an AudioService.
                audioService = (AudioService) ((ServiceBinder)ibinder).serviceRef.get();
                serviceBound = true;
                refreshPlaybackState();
                if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    startBlinking();
                }
                if (playlist != null && audioService != null)
                {
                    Playlist otherList = audioService.getPlaylist();
                    // An empty service takes over the activity list with continued playback off; a
                    // service already on the same playlist keeps its own instance, which the
                    // activity and adapter then share; a service on another playlist is left
                    // alone.
                    if (otherList == null || otherList.size() == 0)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playlistOffset = 0;
                        audioService.setContinuePlayback(false);
                    }
                    else
                    if (playlist.isSamePlaylist(otherList))
                    {
                        playlist = otherList;
                        audioService.playlistOffset = 0;
                        audioService.setContinuePlayback(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(otherList);
                        }
                    }
                    // An AutoPlayTrack index from the start intent wins over playFirstOnLoad, and
                    // both are cleared so the track plays only once per start.
                    if (autoPlayTrack >= 0)
                    {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        playFirstOnLoad = false;
                    }
                    else
                    if (playFirstOnLoad)
                    {
                        playTrack(0);
                        playFirstOnLoad = false;
                    }
                }
                updatePlaybackIndicators();
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentname)
            {
                // Only the flag is cleared; audioService still points at the old object until
                // onDestroy.
                serviceBound = false;
            }

        }
;
        // Connecting to the cache service first merges entries from the old cache file and then
        // opens the second file; that order lets the merged entries be in place when the new cache
        // opens.
        cacheConnection = new ServiceConnection()
        {

            @Override
            public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
            {
                cacheService = (AudioCacheService) ((ServiceBinder)ibinder).serviceRef.get();
                cacheServiceBound = true;
                cacheService.mergeCache(CACHE_FILE);
                cacheService.openCache(CACHE_FILE_V2);
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentname)
            {
                cacheServiceBound = false;
                serviceHolder = null;
            }

        }
;
        // Each tick flips the elapsed-time view: with blinkVisible false it hides the view (4 is
        // View.INVISIBLE) and sets the flag, the next tick shows it (0 is View.VISIBLE) and clears
        // it, so the flag is true while the view is hidden.
        blinkController = new BlinkController(new Runnable() {

            @Override
            public final void run()
            {
                if (currentTimeView != null)
                {
                    int i;
                    if (blinkVisible)
                        i = 0;
                    else
                        i = 4;
                    currentTimeView.setVisibility(i);
                    blinkVisible = !blinkVisible;
                }
            }

        });
        // Ticks once a second while the service plays, copying the position to the seek bar and
        // label, and only reschedules itself while isPlaying is true, so a pause or stop ends the
        // chain after one more update.
        progressUpdater = new Runnable() {
            @Override
            public final void run()
            {
                if (audioService != null)
                {
                    if (seekBar != null)
                    {
                        int position = audioService.getCurrentPosition();
                        // A position of -1 is passed to the seek bar unchanged while the label
                        // shows 0:00.
                        if (position != -1)
                        {
                            seekBar.setProgress(position);
                            setCurrentTimeText(TimeFormatter.format(position));
                        }
                        else
                        {
                            seekBar.setProgress(position);
                            setCurrentTimeText("0:00");
                        }
                        if (audioService.isPlaying())
                            seekBar.postDelayed(progressUpdater, 1000L);
                        return;
                    }
                }
            }
        };
    }

    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
    /**
     * Passed to AppStrings.appName when a share text falls back to the app name.
     */
    int shareTextMode;
    /**
     * Holds 1, 2 or 3 for ringtone, notification or alarm while a permission request is open, and
     * -1 otherwise; the same number is used as the permission request code.
     */
    private int pendingPermissionType;
    /**
     * Playlist position of the track waiting for a permission result, -1 when none.
     */
    private int pendingTrackIndex;
    private PlayerType playerType;
    /**
     * Reused by showToast so a new message replaces the one on screen instead of queueing behind
     * it.
     */
    private Toast toast;
    /**
     * Tint for the play, pause, previous and next icons, the title and time texts, and for active
     * shuffle or repeat indicators; set by applyToolbarColor.
     */
    private int accentColor;
    /**
     * Tint for shuffle and repeat indicators in their off mode, derived from accentColor and the
     * toolbar theme.
     */
    private int inactiveColor;
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing; several checks
     * compare it with no_track and it is saved as StatusText.
     */
    private String statusText;
    /**
     * True only between onServiceConnected and a disconnect or onStop.
     */
    private boolean serviceBound;
    /**
     * True once bindService has been called and until onStop unbinds; with serviceBound it keeps
     * onStart from binding twice.
     */
    private boolean bindRequested;
    /**
     * These three flags gate both the ringtone, notification and alarm context menu entries and
     * their handling when selected.
     */
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;
    /**
     * Decides in onCreateOptionsMenu whether the share action is shown or removed.
     */
    private boolean shareMenuVisible;
    private boolean blinkVisible;
    private final Handler handler;
    /**
     * Display rotation read in onCreate.
     */
    private int rotation;
    /**
     * Track index from the AutoPlayTrack extra, consumed by whichever of onServiceConnected or
     * refreshPlaylistView first has both a playlist and a service.
     */
    private int autoPlayTrack;
    private AudioService audioService;
    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;
    private BlinkController blinkController;
    private Runnable progressUpdater;

    private void updatePlayButtons(boolean state)
    {
        boolean isPlaying = state && isPlayingPlaylist();
        // Looks the view up only when the field is empty and caches it; onStop does not clear the
        // buttons, so they are looked up once per activity.
        if (playButton != null || (playButton = (ImageButton)findViewById(R.id.play)) != null)
        {
            if (isPlaying)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton != null || (pauseButton = (ImageButton)findViewById(R.id.pause)) != null)
        {
            if (isPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= 23)
            return Settings.System.canWrite(this);
        return true;
    }

    private boolean hasPhoneService()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null)
        {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType == 0) // No Phone Service
            {
                return false;
            }
        }
        return true;
    }

    // Requests storage permission if needed, then sets the ringtone.
    private void setRingtoneWithPermission(int type, int itemIndex)
    {
        // Stored before anything else so the dialog, onActivityResult and
        // onRequestPermissionsResult can finish the request later.
        pendingPermissionType = type;
        pendingTrackIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When Android says a rationale should be shown, the user first sees an OK or Cancel
            // dialog and the request is only made after OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener buttonHandler = new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which)
                    {
                        // -1 and -2 are DialogInterface.BUTTON_POSITIVE and BUTTON_NEGATIVE; every
                        // other value is handled like Cancel and clears the pending request.
                        switch (which)
                        {
                            default:
                            case -2:
                            {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }

                            case -1:
                            {
                                // The request code is read from the field at click time, and
                                // onRequestPermissionsResult maps it back to a ringtone type.
                                ActivityCompat.requestPermissions(Audio364510.this, new String[] {
                                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                                }, pendingPermissionType);
                                break;
                            }
                        }
                    }

                };
                DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }

                };
                showConfirmDialog(getString(R.string.file_save_permission_request), buttonHandler, cancelHandler);
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[] {
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, type);
            }
            return;
        }
        else
        {
            // Permission already granted: the type is mapped to a RingtoneManager type and set at
            // once; a type outside 1 to 3 sets nothing but still clears the pending request.
            switch (type)
            {
                case 1:
                    setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    // Asks the user to allow writing system settings; the result arrives in onActivityResult.
    private void requestWriteSettingsPermission(int type, int itemIndex)
    {
        // Stored so onActivityResult can continue with the same type and track once the user
        // returns from the settings screen.
        pendingPermissionType = type;
        pendingTrackIndex = itemIndex;
        DialogInterface.OnClickListener buttonHandler = new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which)
            {
                switch (which)
                {
                    default:
                    case -2:
                    {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }

                    case -1:
                    {
                        // Opens the system write-settings screen for this package; request code 50
                        // is what onActivityResult waits for.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev710560.app830307"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialogInterface)
            {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), buttonHandler, cancelHandler);
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonHandler, DialogInterface.OnCancelListener cancelHandler)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, buttonHandler).setNegativeButton(android.R.string.cancel, buttonHandler).setOnCancelListener(cancelHandler).create().show();
    }

    // Callers must have checked the storage permission already.
    private void setRingtone(int itemIndex, int ringtoneType)
    {
        // Check that we can read from the sdcard
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            // The message names the kind of sound through getRingtoneTypeLabel, which only accepts
            // the three RingtoneManager types.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        // An index outside the playlist leaves item null, so it gets the same error toast as a
        // missing item.
        if (playlist.isValidIndex(itemIndex))
        {
            item = playlist.getItem(itemIndex);
        }
        if (item == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        // Live streams can't be used as ringtones
        if (item.type.isLiveStream())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        // Ringtones are only offered on devices with phone service
        if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // The sound is written by SetRingtoneService, which gets the item, the playlist folder and
        // the ringtone type; this method does not wait for a result.
        Intent intent = new Intent(Audio364510.this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev710560.app830307.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev710560.app830307.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev710560.app830307.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    private String getRingtoneTypeLabel(int ringtoneType)
    {
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    private boolean isPlayingPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void savePlaylistFile()
    {
        Intent saveIntent = new Intent("com.mivorio.dev710560.app830307.Audio364510.PlaylistManager.action.SAVE", null, this, Audio364510_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.FILENAME", "Audio364510_playlist.json");
        Audio364510_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void resetProgressDisplay()
    {
        if (seekBar != null || (seekBar = (SeekBar)findViewById(R.id.seekbar)) != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void startBlinking()
    {
        if (blinkController != null)
        {
            blinkController.start();
        }
    }

    private void stopBlinking()
    {
        if (blinkController != null && currentTimeView != null)
        {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updatePlaybackIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void updateRefreshMenuItem()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        }
        else
        {
            refreshSpinning = true;
        }
    }

    private void stopRefreshSpinning()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio364510_activity_title);
    }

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
    protected boolean isParentReachable()
    {
        return activityHelper.isReachable(this, "material");
    }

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

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView != null || (currentTimeView = (TextView)findViewById(R.id.time_current)) != null)
        {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView != null || (totalTimeView = (TextView)findViewById(R.id.time_total)) != null)
        {
            totalTimeView.setText(text);
        }
    }

    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView != null || (trackTitleView = (TextView)findViewById(R.id.track_title)) != null)
        {
            trackTitleView.setText(title);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio364510_activity_title);
        ViewStub playerStub = (ViewStub)findViewById(R.id.music_controls);
        if (playerStub != null)
        {
            playerStub.setLayoutResource(R.layout.music_controls);
            // NO_ID makes the inflated controls keep the id from their own layout instead of
            // taking the stub's id.
            playerStub.setInflatedId(ViewStub.NO_ID);
            View inflatedControls = playerStub.inflate();
            if (inflatedControls == null)
            {
                playerStub.setVisibility(View.GONE);
            }
        }
        if ((playButton != null || (playButton = (ImageButton)findViewById(R.id.play)) != null))
        {
            playButton.setOnClickListener(this);
        }
        if ((pauseButton != null || (pauseButton = (ImageButton)findViewById(R.id.pause)) != null))
        {
            pauseButton.setOnClickListener(this);
        }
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
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the recycler skip a full layout pass when adapter contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // True when the track info dialog was open or a track info fetch was running; such a
        // restart loads the saved list with a maximum age of 0 instead of one day.
        boolean resume = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Dialog contents, spinner and menu flags come back from the keys onSaveInstanceState
            // wrote; a missing bundle leaves the constructor defaults.
            resume = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null)
                resume = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startIntent = getIntent();
        if (startIntent != null)
        {
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }
        playFirstOnLoad = false;
        // When the manager is already loading or expanding, for example after a rotation, nothing
        // is started again and the result arrives later as a broadcast.
        if (!Audio364510_PlaylistManager.isLoadingOrExpanding(this))
        {
            // An expandable list is loaded from the saved JSON file, and 86400000 ms is one day;
            // otherwise the list is built synchronously from the resource arrays and shown at
            // once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio364510_track_types, R.array.Audio364510_track_files);
            if (playlistExpandable)
            {
                refreshAvailable = true;
                loadPlaylist(!showingTrackInfo && !resume ? 86400000L : 0L);
            }
            else
            {
                // Builds the list from parallel resource arrays of files, titles, descriptions and
                // types, with the current shuffle and repeat modes and this class as owner.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio364510/playlist_830307_710560_364510";
                Playlist.PlaylistExpander tracksBuilder = builder.fromResources(this, R.array.Audio364510_track_files, R.array.Audio364510_track_titles, R.array.Audio364510_track_descriptions, R.array.Audio364510_track_types);
                tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.ownerClassName = getClass().getName();
                playlist = tracksBuilder.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // Only a fresh start recomputes expandability; after a restart the saved values are
            // kept.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio364510_track_types, R.array.Audio364510_track_files);
                refreshAvailable = playlistExpandable;
            }
            // Restores the spinner while an expand is still running; updateRefreshMenuItem defers
            // it until the menu exists.
            if (Audio364510_PlaylistManager.isExpanding(this))
                updateRefreshMenuItem();
        }
        // Makes the hardware volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();

        // Paints the controls with theme-derived colors before any toolbar swatch arrives;
        // onToolbarSwatchReady repaints them later.
        applyToolbarColor(Color.WHITE);
    }

    @Override
    protected void onToolbarSwatchReady(int bodyBgColor, int titleTextColor)
    {
        if (bodyBgColor != Color.WHITE)
        {
            toolbarColor = bodyBgColor;
            LinearLayout playerControlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (playerControlsLayout != null)
            {
                playerControlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(titleTextColor);
    }

    // A color of -1 means the color is taken from the toolbar theme.
    private void applyToolbarColor(int color)
    {
        // When the theme has no toolbar theme attribute, accentColor keeps its earlier value, the
        // constructor's initial value on the first call.
        if (color == Color.WHITE)
        {
            int toolbarThemeId = ThemeUtils.themeAttrResId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0)
            {
                color = ThemeUtils.textColor(ThemeUtils.themed(this, toolbarThemeId));
                accentColor = color;
            }
        }
        else
        {
            accentColor = color;
        }
        // Starts from the accent color and is replaced by the theme's inactive shade of it when a
        // toolbar theme exists.
        inactiveColor = accentColor;
        int toolbarThemeId = ThemeUtils.themeAttrResId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0)
        {
            inactiveColor = ThemeUtils.inactiveColor(ThemeUtils.themed(this, toolbarThemeId), accentColor);
        }
        ImageView playIcon = (ImageView)findViewById(R.id.play);
        if (playIcon != null)
        {
            playIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if (pauseIcon != null)
        {
            pauseIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView)findViewById(R.id.track_title);
        if (titleText != null)
        {
            titleText.setTextColor(accentColor);
        }
        TextView currentTimeText = (TextView)findViewById(R.id.time_current);
        if (currentTimeText != null)
        {
            currentTimeText.setTextColor(accentColor);
        }
        ImageView prevIcon = (ImageView)findViewById(R.id.prev);
        if (prevIcon != null)
        {
            prevIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView)findViewById(R.id.next);
        if (nextIcon != null)
        {
            nextIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        // Both indicators are painted inactive here whatever the mode; updateShuffleIndicator and
        // updateRepeatIndicator are what paint them by mode.
        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        TextView timeTotalText = (TextView)findViewById(R.id.time_total);
        if (timeTotalText != null)
        {
            timeTotalText.setTextColor(accentColor);
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onDelayedAdLoad()
    {
        // Loads the content ad again into the same layout once the superclass reports a delayed ad
        // load.
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request 50 returns from the write-settings screen; when writing is now allowed, the
        // stored request continues into the storage permission step, otherwise it is dropped.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1)
                {
                    setRingtoneWithPermission(pendingPermissionType, pendingTrackIndex);
                }
            }
            else
            {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id)
    {
        ProgressDialog dialog;
        switch (id)
        {
            case 2: // DIALOG_TRACK_INFO
                // Inflated once per dialog creation and kept in trackInfoView, which
                // onPrepareDialog fills and onSaveInstanceState reads its scroll position from.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // OK and cancel both clear showingTrackInfo, so a later restart does
                            // not reopen the dialog.
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener(){
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).create();
            case 3: // DIALOG_GETTING_TRACK_INFO
                dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling aborts the running task and removes the dialog, so the next
                        // showDialog(3) builds a fresh one and starts a new fetch.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3); // DIALOG_GETTING_TRACK_INFO
                        }
                    }
                });
                break;
            default:
                return super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id != 2) // DIALOG_TRACK_INFO
        {
            if (id == 3) // DIALOG_GETTING_TRACK_INFO
            {
                final AudioItem item = pendingTrackInfoItem;
                if (item != null)
                {
                    // A live stream is fetched with MetadataFetchTask only when its uri is
                    // non-null and differs from lastBadHtml; otherwise the info dialog opens at
                    // once with empty metadata.
                    if (item.type.isLiveStream())
                    {
                        if (isNewBadHtml(item.uri))
                        {
                            pendingTrackInfoItem = item;
                            MetadataFetchTask.MetadataFetchResultListener listener = new MetadataFetchTask.MetadataFetchResultListener() {
                                // Null metadata is replaced by TrackMetadata.empty, so the dialog
                                // still opens with the item's own title and description; any
                                // returned html is kept in lastBadHtml.
                                public final void onPostExecute(AudioItem audioItem, TrackMetadata metadata, String html) {
                                    if (metadata != null) {
                                        showTrackInfo(audioItem, metadata);
                                    } else {
                                        metadata = TrackMetadata.empty();
                                        showTrackInfo(audioItem, metadata);
                                    }

                                    if (html != null) {
                                        lastBadHtml = html;
                                    }

                                }};
                            MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
                            metadataTask = fetchTask;
                            fetchTask.item = item;
                            fetchTask.execute(new String[] { item.uri });
                            return;
                        }
                        showTrackInfo(item, TrackMetadata.empty());
                        return;
                    }
                    pendingTrackInfoItem = item;
                    // One listener serves both the asset and the remote task; null metadata closes
                    // the progress dialog and shows metadata_error_unknown, followed by a blank
                    // line and the title in angle brackets when the item has one.
                    AudioMetadataListener listener = new AudioMetadataListener() {
                        public final void onMetadataReady(final AudioItem contextItem, TrackMetadata metadata) {
                            metadataTask = null;
                            pendingTrackInfoItem = null;
                            if (metadata != null)
                                showTrackInfo(contextItem, metadata);
                            else
                            if (handler != null)
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        String trackTitle = getString(R.string.metadata_error_unknown);
                                        if (contextItem != null && contextItem.title != null && contextItem.title.length() > 0)
                                            trackTitle += (new StringBuilder("\n\n<")).append(contextItem.title).append(">").toString();
                                        Toast.makeText(Audio364510.this, trackTitle, Toast.LENGTH_LONG).show();
                                    }
                                });
                        }
                    };
                    // Assets are opened through a file descriptor at folder plus a slash plus uri
                    // when the playlist has a non-empty folder, so folder tracks and uri a.mp3
                    // open tracks/a.mp3.
                    if (item.isAsset())
                    {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        metadataTask = assetTask;
                        assetTask.item = item;
                        try
                        {
                            String fileName = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder))
                                fileName = folder + "/" + fileName;
                            assetTask.execute(new AssetFileDescriptor[] {
                                    getAssets().openFd(fileName)
                            });
                            return;
                        }
                        catch (IOException e)
                        {
                            // A missing asset clears the task and pending item and posts a toast
                            // with metadata_error_asset_not_found and the title, closing the
                            // progress dialog.
                            e.printStackTrace();
                            metadataTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null)
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        String trackTitle = getString(R.string.metadata_error_asset_not_found);
                                        if (item.title != null && item.title.length() > 0)
                                            trackTitle += (new StringBuilder("\n\n<")).append(item.title).append(">").toString();
                                        Toast.makeText(Audio364510.this, trackTitle, Toast.LENGTH_LONG).show();
                                    }
                                });
                            return;
                        }
                    }
                    // Any item that is neither a live stream nor an asset has its info read
                    // remotely from its uri.
                    RemoteMetadataTask remoteTask = new RemoteMetadataTask(listener);
                    metadataTask = remoteTask;
                    remoteTask.item = item;
                    remoteTask.execute(new String[] { item.uri });
                    return;
                }
                // No pending item to fetch: the progress dialog is removed and a failure toast
                // shown on a later main-loop turn.
                if (handler != null)
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                            Toast.makeText(Audio364510.this, R.string.metadata_getting_item_info_failed, Toast.LENGTH_LONG).show();
                        }
                    });
            }
        }
        else
        if (showingTrackInfo && trackInfoView != null)
        {
            // Falls back to track_has_no_title when the stored title is null or empty.
            TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (tv != null)
            {
                String title = getString(R.string.track_has_no_title);
                if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    title = trackInfoTitle;
                tv.setText(title);
            }

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
            // Each of the artist, album, year, shoutcast and description sections has a heading, a
            // line and a text, and all three are shown only when the stored text is non-empty and
            // hidden with GONE otherwise.
            boolean hasArtist = trackInfoArtist != null && trackInfoArtist.length() > 0;
            if (hasArtist)
            {
                if (artistHeading != null)
                    artistHeading.setVisibility(View.VISIBLE);
                if (artistLine != null)
                    artistLine.setVisibility(View.VISIBLE);
                if (artistText != null)
                {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (artistHeading != null)
                    artistHeading.setVisibility(View.GONE);
                if (artistLine != null)
                    artistLine.setVisibility(View.GONE);
                if (artistText != null)
                    artistText.setVisibility(View.GONE);
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
            boolean hasAlbum = trackInfoAlbum != null && trackInfoAlbum.length() > 0;
            if (hasAlbum)
            {
                if (albumHeading != null)
                    albumHeading.setVisibility(View.VISIBLE);
                if (albumLine != null)
                    albumLine.setVisibility(View.VISIBLE);
                if (albumText != null)
                {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (albumHeading != null)
                    albumHeading.setVisibility(View.GONE);
                if (albumLine != null)
                    albumLine.setVisibility(View.GONE);
                if (albumText != null)
                    albumText.setVisibility(View.GONE);
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
            boolean hasYear = trackInfoYear != null && trackInfoYear.length() > 0;
            if (hasYear)
            {
                if (yearHeading != null)
                    yearHeading.setVisibility(View.VISIBLE);
                if (yearLine != null)
                    yearLine.setVisibility(View.VISIBLE);
                if (yearText != null)
                {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (yearHeading != null)
                    yearHeading.setVisibility(View.GONE);
                if (yearLine != null)
                    yearLine.setVisibility(View.GONE);
                if (yearText != null)
                    yearText.setVisibility(View.GONE);
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            boolean hasShoutcast = trackInfoShoutcast != null && trackInfoShoutcast.length() > 0;
            if (hasShoutcast)
            {
                if (shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.VISIBLE);
                if (shoutcastLine != null)
                    shoutcastLine.setVisibility(View.VISIBLE);
                if (shoutcastText != null)
                {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.GONE);
                if (shoutcastLine != null)
                    shoutcastLine.setVisibility(View.GONE);
                if (shoutcastText != null)
                    shoutcastText.setVisibility(View.GONE);
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
            boolean hasDescription = trackInfoDescription != null && trackInfoDescription.length() > 0;
            if (hasDescription)
            {
                if (descriptionHeading != null)
                    descriptionHeading.setVisibility(View.VISIBLE);
                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.VISIBLE);
                if (descriptionText != null)
                {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scroll != null)
                    {
                        // Posted rather than applied at once, so the saved offset is applied after
                        // the description text has been set; trackInfoScrollY is 0 for fresh info
                        // and the saved value after a restart.
                        scroll.post(new Runnable() {
                            @Override
                            public final void run() {
                                scroll.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else
            {
                if (descriptionHeading != null)
                    descriptionHeading.setVisibility(View.GONE);
                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.GONE);
                if (descriptionText != null)
                    descriptionText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Scroll offset and texts of the track info dialog; they are saved in onSaveInstanceState so
     * the dialog can be refilled after a restart.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched, null when no fetch is pending; saved as GettingTrackInfo,
     * and a restored non-null value makes onCreate load the list with age 0.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info task, cancelled by the progress dialog's cancel and by onDestroy.
     */
    TrackInfoTask metadataTask;
    /**
     * Volatile because it is written from a fetch callback and read on the main thread.
     */
    volatile String lastBadHtml;

    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Shuffle and repeat keys live in the named preferences from getPrefs, while the list index,
     * player state and current track keys live in this activity's own preferences.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    /**
     * True when the playlist is expanded by the manager; it enables the refresh action, saving in
     * onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first track starts as soon as both a playlist and a service exist; onCreate
     * clears it.
     */
    private boolean playFirstOnLoad;
    /**
     * Set while a configuration change retains the instance and cleared in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null whenever refresh is not available, in which case the spinner calls only touch
     * refreshSpinning.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spin request that arrived before the menu existed; saved as
     * StartProgressWhenActionReady.
     */
    private boolean refreshSpinning;
    private boolean refreshAvailable;
    boolean showingTrackInfo;
    /**
     * The list this screen shows; it may be replaced by a loaded or expanded list, or by the
     * service's own instance when both hold the same playlist.
     */
    private Playlist playlist;
    private AudioLoader serviceHolder;
    private LocalBroadcastManager localBroadcastManager;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        Intent controlIntent;
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // The service is given this playlist even when it was playing another one, so Play
                // always switches to this screen's list.
                audioService.setPlaylist(playlist);
                audioService.playlistOffset = 0;
                controlIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = 0;
                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                }
                controlIntent.putExtra("com.mivorio.dev710560.app830307.extra.TRACK_INDEX", trackIndex);
                controlIntent.putExtra("com.mivorio.dev710560.app830307.extra.PLAYER_TYPE", 0);
                startService(controlIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                controlIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(controlIntent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                controlIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(controlIntent);
            }
        }
        else if (id == R.id.prev) {
            if (isPlayingPlaylist()) {
                controlIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(controlIntent);
            }
            else if (playlist != null) {
                // Without service playback only the playlist's current index moves, and the list
                // is redrawn to show the new selection.
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                controlIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(controlIntent);
            }
            else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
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
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        if (itemId == -1)
        {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Group 6 shows track info: the item becomes pendingTrackInfoItem and showing dialog 3
        // lets onPrepareDialog start the fetch.
        if (groupId == 6)
        {
            if (playlist != null)
            {
                AudioItem selectedItem = playlist.getItem(itemId);
                if (selectedItem != null)
                {
                    selectedItem.type.isLiveStream();
                    pendingTrackInfoItem = selectedItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }
        switch (groupId)
        {
            case 1:
                // Without write-settings permission the user is first sent to the system screen;
                // otherwise the storage permission step runs, and after onActivityResult and
                // onRequestPermissionsResult the chain ends in setRingtone with the same type and
                // position.
                if (ringtoneAllowed)
                {
                    if (canWriteSettings())
                        setRingtoneWithPermission(1, itemId);
                    else
                        requestWriteSettingsPermission(1, itemId);
                    return true;
                }
                break;

            case 2:
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                        setRingtoneWithPermission(2, itemId);
                    else
                        requestWriteSettingsPermission(2, itemId);
                    return true;
                }
                break;

            case 3:
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                        setRingtoneWithPermission(3, itemId);
                    else
                        requestWriteSettingsPermission(3, itemId);
                    return true;
                }
                break;

            case 4:
                if (shareAllowed)
                {
                    Intent shareIntent = null;
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null)
                        {
                            // An item with neither title nor uri gives an empty text, which is
                            // replaced by listening_to with the app name.
                            String nowPlayingText = buildNowPlayingText(selectedItem);
                            if (nowPlayingText.length() == 0)
                            {
                                nowPlayingText = getString(R.string.listening_to, AppStrings.appName(this, shareTextMode));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;

            case 11: // download and play
                // Builds a PLAY intent for the service with the track index, playlist id, manager
                // prefix, title and a pending reload of the saved playlist, wraps it in a
                // PendingIntent and hands it to the cache service to fire after the download.
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
                    {
                        // Each PendingIntent gets its own IdGenerator request code, so pending
                        // intents built for different tracks are not merged with an earlier one.
                        int requestCode = IdGenerator.next();
                        Playlist currentList = playlist;
                        String title = selectedItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev710560.app830307.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev710560.app830307.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev710560.app830307.extra.PLAYER_TYPE", 0);
                        if (currentList != null)
                        {
                            playIntent.putExtra("com.mivorio.dev710560.app830307.extra.PLAYLIST_ID", currentList.id);
                        }
                        playIntent.putExtra("com.mivorio.dev710560.app830307.extra.PLAYLIST_MANAGER_PREFIX", Audio364510_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("com.mivorio.dev710560.app830307.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio364510_PlaylistManager.createLoadIntent(this, "Audio364510_playlist.json");
                        playIntent.putExtra("com.mivorio.dev710560.app830307.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoPlayIntent == null)
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service is called directly; otherwise the cache service is
                        // started with a DOWNLOAD action carrying the same uri and autoplay
                        // intent.
                        if (cacheService != null)
                        {
                            cacheService.download(selectedItem.uri, false, true, autoPlayIntent);
                        }
                        else
                        {
                            Intent downloadIntent = new Intent("com.mivorio.dev710560.app830307.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev710560.app830307.extra.FROM_URI", selectedItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev710560.app830307.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev710560.app830307.extra.AUTOPLAY_INTENT", autoPlayIntent);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;

            case 12: // download only
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
                    {
                        // Download only: called directly when the cache service is bound, else
                        // started through a DOWNLOAD intent with AUTOPLAY false.
                        if (cacheService != null)
                        {
                            cacheService.download(selectedItem.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.mivorio.dev710560.app830307.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev710560.app830307.extra.FROM_URI", selectedItem.uri);
                        downloadIntent.putExtra("com.mivorio.dev710560.app830307.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;

            case 13: // cancel download
                // Cancelling needs the bound cache service; without it the selection does nothing.
                if (playlist != null && cacheService != null)
                {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null)
                    {
                        cacheService.cancelDownload(selectedItem.uri);
                        return true;
                    }
                }
                break;

            case 14:
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            case 16: // pause
                // Pause and stop act only when the service plays this playlist and the row is its
                // current track; continued playback is switched off first.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.playlistOffset = 0;
                    audioService.setContinuePlayback(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;

            case 17: // stop
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.playlistOffset = 0;
                    audioService.setContinuePlayback(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;

            case 18: // restart from the beginning
                // The current track is sought to 0 and its stored position reset; any other track
                // only has its stored cache position reset to 0; the list is then redrawn.
                if (audioService != null && playlist != null)
                {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.playlistOffset = 0;
                        audioService.setContinuePlayback(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                        {
                            cacheService.setPosition(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setPosition(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            case 19: // delete download
                // Deletes the cached file through the bound cache service, or by starting the
                // service with a DELETE intent when it is not bound.
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.delete(selectedItem.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.mivorio.dev710560.app830307.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev710560.app830307.extra.FROM_URI", selectedItem.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onDestroy()
    {
        if (metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saves the scroll position and playback state every time the screen leaves the
        // foreground.
        saveListState();
        retainingInstance = false;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {

        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu shuffleOptions = shuffleItem.getSubMenu();
            if (shuffleOptions != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem shuffleItem2 = shuffleOptions.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleItem2 != null)
                {
                    shuffleItem2.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu repeatOptions = repeatItem.getSubMenu();
            if (repeatOptions != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatItem2 = repeatOptions.findItem(repeatId);
                if (repeatItem2 != null)
                {
                    repeatItem2.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean superResult = false;
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem item;
        if (shareMenuVisible) {
            item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(
                            R.drawable.ic_share_black_24dp
                    );
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshAvailable)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning)
            {
                updateRefreshMenuItem();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, superResult);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId()) {
            default:
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;

            case R.id.refresh:
                // Saves the list position first, so the rebuilt list can scroll back to it.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.share:
                String nowPlayingText = "";
                // A prepared service supplies the text: listening_to with its now-playing text,
                // then a space and the current item's uri when it is shareable, so text Song and
                // uri U give the listening_to phrase for Song followed by a space and U.
                if (audioService != null && audioService.isPrepared())
                {
                    String serviceText = audioService.getNowPlayingText();
                    if (serviceText != null && serviceText.length() > 0 && !serviceText.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = getString(R.string.listening_to, serviceText);
                    }
                    AudioItem curItem = audioService.getCurrentItem();
                    if (curItem != null && curItem.hasShareableUri())
                    {
                        if (nowPlayingText.length() > 0)
                        {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += curItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    AudioItem curItem = playlist.getCurrentItem();
                    nowPlayingText = buildNowPlayingText(curItem);
                }
                if (nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.listening_to, AppStrings.appName(Audio364510.this, shareTextMode));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);
                handled = true;
                break;
        }

        if (!handled)
        {
            if (super.onOptionsItemSelected(item))
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        else
        {
            return true;
        }
    }

    /**
     * Builds the title, then artist, album and year in parentheses, separated by commas. The uri
     * is appended when the item is shareable. For title "Song", artist "A" and album "B" the text
     * is "Song (A, B)". An item with no title uses only its uri. A non-empty result is wrapped in
     * listening_to; otherwise an empty string is returned.
     */
    private String buildNowPlayingText(AudioItem curItem) {
        String nowPlayingText = "";

        if (curItem != null && curItem.title != null && curItem.title.length() > 0) {
            nowPlayingText = curItem.title;
            String artist = curItem.artist;
            String album = curItem.album;
            String year = curItem.year;
            boolean hasArtist, hasAlbum, hasYear;
            hasArtist = artist != null && artist.length() > 0;
            hasAlbum = album != null && album.length() > 0;
            hasYear = year != null && year.length() > 0;
            if (hasArtist || hasAlbum || hasYear) {
                nowPlayingText += " (";
                if (hasArtist) {
                    nowPlayingText += artist;
                }
                if (hasAlbum) {
                    if (hasArtist) {
                        nowPlayingText += ", ";
                    }
                    nowPlayingText += album;
                }
                if (hasYear) {
                    if (hasArtist || hasAlbum) {
                        nowPlayingText += ", ";
                    }
                    nowPlayingText += year;
                }
                nowPlayingText += ")";
            }
            if (curItem.hasShareableUri()) {
                if (nowPlayingText.length() > 0) {
                    nowPlayingText += " ";
                }
                nowPlayingText += curItem.uri;
            }
        } else if (curItem != null && curItem.uri != null && curItem.uri.length() > 0) {
            nowPlayingText = curItem.uri;
        }

        return nowPlayingText.length() == 0 ? "" : getString(R.string.listening_to, nowPlayingText);
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String feedback)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
                if (recyclerView.getAdapter() != null) recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
        Playlist serviceList = null;
        if (audioService != null)
        {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null)
        {
            serviceList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                boolean needsShuffle = playlist == null || !serviceList.hasSameOrder(playlist);
                if (needsShuffle)
                {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                // commit writes synchronously, so the next getShuffleMode already reads the new
                // value.
                prefsEditor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                prefsEditor.commit();
            }
        }
        // Menu selections pass null feedback and show no toast; the indicator button passes a
        // message.
        if (feedback != null && feedback.length() > 0)
        {
            showToast(feedback);
        }
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null) {
            String modeStr = prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeStr);
        }
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else
            if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    @SuppressWarnings("deprecation")
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            // SHUFFLE keeps whatever drawable the button has and only takes the accent tint; every
            // other mode resets the icon and uses the inactive tint.
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_shuffle_black_24dp
                            ));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_shuffle_black_24dp
                            ));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String feedback)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString(PREF_REPEAT_MODE, repeatMode.name());
                prefsEditor.commit();
            }
        }
        if (feedback != null && feedback.length() > 0)
        {
            showToast(feedback);
        }
    }

    private SharedPreferences getPrefs() {
        // A named preferences file, so the modes are shared by any code that opens the same name
        // and not tied to this activity's own preferences.
        return getSharedPreferences("com.mivorio.dev710560.app830307.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null)
        {
            String modeStr = prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeStr);
        }
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else
            if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    @SuppressWarnings("deprecation")
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            // ONE_TRACK uses the repeat-one icon and ALL_TRACKS the plain repeat icon, both in the
            // accent tint; OFF and anything else use the plain icon in the inactive tint.
            switch (repeatMode)
            {

                case OFF:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(
                                R.drawable.ic_repeat_black_24dp
                            ));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(
                                R.drawable.ic_repeat_one_black_24dp
                            ));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp
                            ));
                    repeatIndicator.setColorFilter(ThemeUtils.themeAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp
                            ));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void saveListState()
    {
        if (layoutManager != null)
        {
            int scrollPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (scrollPosition == -1)
            {
                scrollPosition = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null)
                {
                    prefsEditor.putInt(PREF_LIST_INDEX, scrollPosition);
                    if (playlist != null)
                    {
                        prefsEditor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
                        prefsEditor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    private void refreshPlaylistView()
    {
        if (recyclerView == null)
        {
            return;
        }
        if (recyclerView.getAdapter() == null)
        {
            // The activity is passed as context, item click listener and context menu listener.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio364510));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int index = prefs.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds before ||, so a stopped service always starts the track and a paused
                // one only when it holds a different playlist; a playing service is never
                // interrupted, but the request is cleared anyway.
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist)
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                playFirstOnLoad = false;
            }
            else
            if (playFirstOnLoad)
            {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist)
                {
                    playTrack(0);
                }
                playFirstOnLoad = false;
            }
        }
    }

    private void refreshPlaybackState()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService == null || !isPlayingPlaylist())
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            seekBar.setEnabled(true);
            if (audioService.isPrepared())
            {
                seekBar.setMax(audioService.getDuration());
                // The service's now-playing text is used only when no title is shown yet, so an
                // error message or other shown text is kept.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    setTrackTitle(audioService.getNowPlayingText());
                int position = audioService.getCurrentPosition();
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int duration = audioService.getDuration();
                // A duration of -1 shows 0:00 instead of a formatted value.
                if (duration != -1)
                {
                    setTotalTimeText(TimeFormatter.format(duration));
                }
                else
                {
                    setTotalTimeText("0:00");
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000L);
            }
            else
            {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekbar, int position, boolean fromUser)
                {
                    // Only user drags seek, and only while the service plays this playlist; the
                    // label follows the drag either way.
                    if (fromUser && audioService != null)
                    {
                        if (isPlayingPlaylist())
                        {
                            audioService.seekTo(position);
                        }
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                }
                @Override
                public final void onStartTrackingTouch(SeekBar seekbar) { }
                @Override
                public final void onStopTrackingTouch(SeekBar seekbar) { }
            });
            updatePlayButtons(audioService.isPlaying());
        }
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0)
        {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position)
    {
        if (playlist == null || !playlist.isValidIndex(position))
        {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneAllowed && hasPhoneService())
        {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed)
        {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed)
        {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed)
        {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    private void showToast(String message)
    {
        if (message == null || message.length() <= 0)
        {
            return;
        }
        if (toast == null)
        {
            toast = Toast.makeText(Audio364510.this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null)
        {
            toast.setText(message);
            toast.show();
        }
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only expandable lists react: an EXPANDED status triggers a new expand, a SAVED status
        // reloads the file with a one-day maximum age.
        if (playlistExpandable)
        {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audio364510_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null)
            {
                trackInfoScrollY = scroll.getScrollY();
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
    protected void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if(!serviceBound && !bindRequested) {
            bindRequested = true;
            // Binding with the START action and BIND_AUTO_CREATE creates the service if needed.
            Intent startIntent = new Intent("com.mivorio.dev710560.app830307.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev710560.app830307.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
        }
        if(audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev710560.app830307.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev710560.app830307.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev710560.app830307.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev710560.app830307.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev710560.app830307.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio364510.AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev710560.app830307.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev710560.app830307.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Audio364510.SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev710560.app830307.Audio364510.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev710560.app830307.Audio364510.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev710560.app830307.Audio364510.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev710560.app830307.Audio364510.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev710560.app830307.Audio364510.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Audio364510.PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        refreshPlaybackState();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        if (playlistExpandable && !Audio364510_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylistFile();
        }
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds even when the connection never arrived, since bindService was already called.
        if (serviceBound || bindRequested)
        {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinning();
    }

    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev710560.app830307.Audio364510.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio364510_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Audio364510/playlist_830307_710560_364510";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();
        Audio364510_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.FILES_RES_ID", R.array.Audio364510_track_files);
        intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio364510_track_titles);
        intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio364510_track_descriptions);
        intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio364510_track_types);
        intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.FILENAME", "Audio364510_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshMenuItem();
    }

    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.mivorio.dev710560.app830307.Audio364510.PlaylistManager.action.LOAD", null, this, Audio364510_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.FILENAME", "Audio364510_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void applyPlaylistToService(Playlist newPlaylist)
    {
        if (audioService == null || newPlaylist == null)
        {
            return;
        }
        Playlist serviceList = audioService.getPlaylist();
        if (serviceList != null)
        {
            Playlist.checkConsistency();
            if (!serviceList.isEqualTo((Object) playlist))
            {
                if (!serviceList.isSamePlaylist(newPlaylist))
                {
                    return;
                }
                int curTrack = serviceList.getCurrentIndex();
                // The service list's current index is trusted only while it still names the item
                // the service is playing; otherwise the item is looked up in the new list by
                // identity, then by uri. A track at index 3 of the old list found at index 5 of
                // the new list becomes index 5.
                if (curTrack == -1 || !AudioItem.areSame(serviceList.getItem(curTrack), audioService.getCurrentItem()))
                {
                    AudioItem curItem = audioService.getCurrentItem();
                    if (curItem != null)
                    {
                        curTrack = newPlaylist.indexOf(curItem);
                        if (curTrack == -1)
                        {
                            curTrack = newPlaylist.indexOfUri(curItem.uri);
                        }
                    }
                    else
                    {
                        curTrack = -1;
                    }
                }
                // An index of -1 or one outside the new list leaves the new list's current index
                // as it was.
                if (newPlaylist.isValidIndex(curTrack))
                {
                    newPlaylist.setCurrentIndex(curTrack);
                }
            }
            // Runs whenever the service had a list, so the new list reports the service's playback
            // state.
            newPlaylist.playbackState = audioService.getState();
        }
        // A service without a list skips the checks above and takes the new list directly.
        audioService.setPlaylist(newPlaylist);
        audioService.playlistOffset = 0;
    }

    private void setTrackInfo(AudioItem item, TrackMetadata metadata)
    {
        String shoutcastText = "";
        if (metadata != null && metadata != TrackMetadata.empty())
        {
            String lineEnding = System.getProperty("line.separator");
            trackInfoTitle = item.title;
            if (metadata.getSongTitle().length() > 0)
            {
                trackInfoTitle += lineEnding + lineEnding + metadata.getSongTitle();
            }
            // A status of 0 selects the offline text and any other value the online text.
            shoutcastText = getString(!(metadata.status != 0) ? R.string.metadata_status_offline : R.string.metadata_status_online) + lineEnding +
                    getString(R.string.metadata_current_listeners, new Object[] {
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)
                    }) + lineEnding +
                    getString(R.string.metadata_peak_listeners, new Object[] {
                            Integer.valueOf(metadata.peakListeners)
                    }) + lineEnding +
                    getString(R.string.metadata_max_listeners, new Object[] {
                            Integer.valueOf(metadata.maxListeners)
                    }) + lineEnding +
                    getString(R.string.metadata_bitrate, new Object[] {
                            Integer.valueOf(metadata.bitrate)
                    });
        }
        else
        {
            trackInfoTitle = item.title;
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are always cleared, so their dialog sections stay hidden.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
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

    void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
    {
        metadataTask = null;
        pendingTrackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable() {
                @Override
                public final void run()
                {
                    removeDialog(3); // DIALOG_GETTING_TRACK_INFO
                    setTrackInfo(item, metadata);
                    // Fresh info starts scrolled to the top; only a restart restores a saved
                    // offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    private boolean isNewBadHtml(String rawHtml)
    {
        return rawHtml != null && !rawHtml.equals(lastBadHtml);
    }

    private boolean isCachedFile(String filePath)
    {
        return cacheService != null && filePath != null && filePath.length() > 0 && new File(cacheService.getFilePath(filePath)).exists();
    }

    private void playTrack(int actualTrack) {
        // Sets the current index first so the list can mark the row, then hands the service this
        // playlist with continued playback off and starts the track; nothing is sent when the
        // adapter or its item is missing.
        if(playlist != null) {
            playlist.setCurrentIndex(actualTrack);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if(adapter != null) {
            item = (AudioItem) adapter.getItem(actualTrack);
        }
        if(item == null) {
            return;
        }

        if(audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playlistOffset = 0;
            audioService.setContinuePlayback(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev710560.app830307.extra.TRACK_INDEX", actualTrack);
            startService(intent);
            // Cleared so the next setTrackTitle looks the title view up again.
            trackTitleView = null;
            // A play while unbound also binds with the same intent, and onServiceConnected then
            // refreshes the controls; a bound service refreshes them at once.
            if(!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackState();
            }
        }
    }

    private static String getEventName() {
        // Always returns audio_event.
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Older cache file whose entries the cache connection merges into the second file before
     * opening it.
     */
    private static final String CACHE_FILE = "audio_cache.dat";

    private static final String CACHE_FILE_V2 = "Audio364510_cache.dat";

}
