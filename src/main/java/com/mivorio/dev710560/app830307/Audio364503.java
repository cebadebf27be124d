/*
 * Shows one audio playlist as a list with a control bar, and drives a separate AudioService that
 * does the playing. Commands go to the service as startService intents, and its state is read
 * through a bound reference. The playlist comes either straight from resource arrays or, when it
 * is expandable, from a JSON file that Audio364503_PlaylistManager loads, expands or saves in the
 * background and reports on by local broadcast. onStart binds the service and registers three
 * local receivers, and onStop saves, unbinds and unregisters, so this wiring only lives between
 * those two calls. Whenever a playlist arrives or the service connects, the local and service
 * playlists are reconciled.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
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

public class Audio364503 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Passed to AppStrings.appName when the share text falls back to the app name; this class
     * itself leaves it at -1.
     */
    int appIndex = -1;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
    /**
     * Pending ringtone request: permissionType is 1, 2 or 3 for ringtone, notification or alarm,
     * and permissionTrack is the playlist index. Both go back to -1 once the request finishes, is
     * refused or is cancelled, and onActivityResult only resumes a request when both are set.
     */
    private int permissionType = -1;
    private int permissionTrack = -1;
    private LocalBroadcastManager broadcastManager;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created on first use by showToast and then reused, so a new message replaces the text of the
     * toast on screen instead of queueing another one.
     */
    private Toast toast = null;
    /**
     * Control-bar tints; onCreate calls applyToolbarColors, which replaces both from the toolbar
     * theme, and onToolbarSwatchReady may replace them again.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound becomes true in onServiceConnected; serviceBindRequested marks a bindService
     * call not yet undone, so onStart never binds twice and onStop unbinds even before the
     * connection has arrived.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuShown = true;
    /**
     * Visibility the blinker applies next to the current-time text; flipped on each blink.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so Runnables posted to it run on the thread that built the
     * activity; used to run dialog work after the current call returns.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Deferred autoplay: autoPlayTrack is the index from the AutoPlayTrack intent extra and
     * autoPlayPending asks for track 0. Both need a playlist and a connected service, so whichever
     * of onServiceConnected and updateAdapter first sees both consumes and resets them.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending = false;
    private AudioService audioService;
    /**
     * On connect the controls are refreshed, then playlists are reconciled. If the service holds a
     * non-empty playlist that isSamePlaylist with ours, the activity adopts the service's instance
     * so index and state stay the service's. If it holds none or an empty one, ours is handed
     * over. A different non-empty playlist is left playing untouched.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is cast to ServiceBinder, so this connection only works with a service
            // whose binder is of that type.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            // A paused track of this playlist makes the current-time text blink, the same cue the
            // Paused broadcast gives.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist newPlaylist = audioService.getPlaylist();
                if (newPlaylist != null && newPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(newPlaylist)) {
                        // After this assignment playlist and the service refer to the same object,
                        // so later reads of playlist see the service's current index directly.
                        playlist = newPlaylist;
                        // playlistOffset and continue-playback are reset on this hand-over, as
                        // playTrack and the stop, pause and rewind menu actions also do.
                        audioService.playlistOffset = 0;
                        audioService.setContinuePlayback(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(newPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playlistOffset = 0;
                    audioService.setContinuePlayback(false);
                }
                // An explicit AutoPlayTrack index wins over the plain pending flag, which starts
                // from track 0. Unlike updateAdapter, this path plays without checking whether the
                // service is already playing.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The indicators are refreshed once the service is known, because the mode getters can
            // fall back to the playlist or the service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private Audio364503.PlaylistManagerReceiver playlistReceiver;
    /**
     * Receives the cache service; mergeCache runs before openCache, and a disconnect drops
     * pendingRequest along with the bound flag.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.mergeCache("audio_cache.dat");
            audioCacheService.openCache("Audio364503_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            pendingRequest = null;
        }
    };
    /**
     * Each run toggles the current-time text between visible and invisible, while BlinkController
     * decides when it runs. stopBlinking stops it and forces the text back to visible, so stopping
     * never leaves the text hidden.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private Runnable progressRunnable;
    private String statusText;
    private Audio364503.CacheRefreshTask cacheTask;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem pendingItem;
    TrackInfoTask infoTask;
    volatile String lastBadHtml;
    private boolean playlistExpandable;
    private boolean activityPaused;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    private boolean progressStarted;
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioLoader pendingRequest;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private int toolbarColor;

    public Audio364503() {
        // Seek-bar refresher: sets the progress and time text from the service position, then
        // posts itself again 1000 ms later while the service reports playing. It ends by itself
        // once playback stops, or when seekBar is null, as onStop leaves it.
        progressRunnable = new Runnable() {
            @Override
            public final void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int position = audioService.getCurrentPosition();
                        if (position != -1) {
                            seekBar.setProgress(position);
                            setCurrentTime(TimeFormatter.format(position));
                        } else {
                            seekBar.setProgress(position);
                            // A position of -1 shows "0:00"; the -1 handed to setProgress is
                            // clamped by the SeekBar to its minimum.
                            setCurrentTime("0:00");
                        }
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressRunnable, 1000L);
                        }
                    }
                }
            }
        };
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indexes are dropped before anything reaches the playlist or the service.
        if (index < 0) {
            return;
        }
        playTrack(index);
        Audio364503.getEventKey();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        // Each added item carries the track index as item id and the action as group id (1
        // ringtone, 2 notification, 3 alarm, 4 share, 6 track info), and onContextItemSelected
        // reads both back. Nothing is added for an index the playlist rejects.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                // Without an item at that row only the fallback header is set and the info entry
                // is left out, but the sound and share entries are still offered.
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone is offered only on a device with a phone radio; setRingtone repeats this
            // check for TYPE_RINGTONE.
            if (ringtoneAllowed && hasCellularRadio()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    // Brings the service's playlist in line with the newly loaded one, keeping the current track.
    private void mergeServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without both a service and a new playlist; a service holding no playlist
        // simply receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                // When the service already holds the very playlist in playlist, only the playback
                // state is copied. When it holds an unrelated playlist, the method returns early
                // and the service keeps what it has.
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Finds the current track for the new list. The service playlist's index is
                    // kept while its item still matches the service's current item; otherwise the
                    // current item is searched in the new list, first as an item, then by URI.
                    // Example: the service list has index -1 but the service still plays b.mp3,
                    // found at 3 in the new list, so 3 is used.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            index = newPlaylist.indexOf(currentTrack);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index outside the new list, including -1 from a failed search, leaves the
                    // new list's own current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the service state lets savePlaylistState store the right playerState for
                // the new list.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            // The offset is reset with every hand-over to the service.
            audioService.playlistOffset = 0;
        }
    }

    private boolean isCachedFileAvailable(String path) {
        // The path is a cache item's fileName, which getFilePath maps to a file on disk. Returns
        // false when the cache service is not bound or the path is null or empty.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    private boolean isPlayingThisPlaylist() {
        // True only when a bound service holds a playlist that isSamePlaylist with the shown one;
        // controls, seek events and service broadcasts are acted on only then.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes from requestWriteSettingsPermission. canWriteSettings is checked
        // again instead of resultCode; with the grant the stored request moves on to the
        // storage-permission step, without it the request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionType != -1 && permissionTrack != -1) {
                    requestStoragePermission(permissionType, permissionTrack);
                }
            } else {
                permissionType = -1;
                permissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Views whose id matches none of these are ignored.
        if (v != null) {
            int viewId = v.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Play hands the shown playlist to the service and asks it to play the
                    // playlist's current index, or index 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playlistOffset = 0;
                    Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    startIntent.putExtra("com.mivorio.dev710560.app830307.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    startIntent.putExtra("com.mivorio.dev710560.app830307.extra.PLAYER_TYPE", 0);
                    startService(startIntent);
                    Audio364503.getEventKey();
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
                // Previous and next steer the service only when it plays this playlist; otherwise
                // they move the local cursor and redraw the list, so the next play starts from the
                // moved index.
                if (audioService == null || !isPlayingThisPlaylist()) {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.next) {
                if (audioService == null || !isPlayingThisPlaylist()) {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new
                // state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, one step per tap;
                // any other value is left alone.
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        return;

                    default:
                        return;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        return;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // handled is set only by the actions that start playback (groups 11, 14 and 15), and only
        // then are the analytics helpers called. Every group listed in the switch returns true,
        // whether or not it did anything.
        boolean handled = false;
        int trackIndex = item.getItemId();
        // An item id of -1 names no track, so the item belongs to another menu and goes to the
        // superclass.
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        Intent intent;
        switch (item.getGroupId()) {
            // Groups 1 to 3 go through two permission steps: write-settings first, asked for on
            // the system settings screen, then storage. requestStoragePermission sets the sound
            // once both are in place.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;
            case 4:
                // Share uses buildTrackLabel, falling back to the listening_to text with the app
                // name when the item yields nothing.
                if (shareAllowed) {
                    intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String text = buildTrackLabel(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppStrings.appName(this, appIndex));
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Track info: the item is kept in pendingItem and dialog 3, the progress dialog, is
            // shown; its onPrepareDialog starts the fetch and showTrackInfo later swaps it for
            // dialog 2.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // Group 11 downloads a track and then plays it; live streams and items that are not
            // downloadable are skipped.
            case 11:
                if (playlist != null) {
                    AudioItem clickedItem = playlist.getItem(trackIndex);
                    if (clickedItem != null && clickedItem.isDownloadable() && !clickedItem.type.isLiveStream()) {
                        // The PLAY intent for AudioService is wrapped in a PendingIntent the cache
                        // service can fire after the download. jobId gives it its own request
                        // code, so PendingIntents for different tracks stay distinct, since extras
                        // alone do not tell them apart.
                        int jobId = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = clickedItem.title;
                        Intent cacheIntent = new Intent("com.mivorio.dev710560.app830307.audio.action.PLAY", null, this, AudioService.class);
                        cacheIntent.putExtra("com.mivorio.dev710560.app830307.extra.TRACK_INDEX", trackIndex);
                        cacheIntent.putExtra("com.mivorio.dev710560.app830307.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            cacheIntent.putExtra("com.mivorio.dev710560.app830307.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        cacheIntent.putExtra("com.mivorio.dev710560.app830307.extra.PLAYLIST_MANAGER_PREFIX", Audio364503_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            cacheIntent.putExtra("com.mivorio.dev710560.app830307.extra.TITLE", title);
                        }
                        // A second PendingIntent, also with a fresh request code, carries a load
                        // intent for the same JSON playlist file.
                        Intent loadIntent = Audio364503_PlaylistManager.createLoadIntent(this, "Audio364503_playlist.json");
                        cacheIntent.putExtra("com.mivorio.dev710560.app830307.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent callbackIntent = PendingIntent.getService(this, jobId, cacheIntent, 0);
                        if (callbackIntent != null) {
                            // With the cache service bound the download is requested directly;
                            // otherwise AudioCacheService is started with a DOWNLOAD intent
                            // carrying the URI, the autoplay flag and the callback.
                            if (audioCacheService != null) {
                                audioCacheService.download(clickedItem.uri, false, true, callbackIntent);
                                handled = true;
                                break;
                            }
                            Intent serviceIntent = new Intent("com.mivorio.dev710560.app830307.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev710560.app830307.extra.FROM_URI", clickedItem.uri);
                            serviceIntent.putExtra("com.mivorio.dev710560.app830307.extra.AUTOPLAY", true);
                            serviceIntent.putExtra("com.mivorio.dev710560.app830307.extra.AUTOPLAY_INTENT", callbackIntent);
                            startService(serviceIntent);
                            handled = true;
                            break;
                        }
                        // Reached only when PendingIntent.getService returned null.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            // Group 12 downloads without autoplay, either directly or through a DOWNLOAD intent
            // with AUTOPLAY false.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                            break;
                        }
                        intent = new Intent("com.mivorio.dev710560.app830307.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev710560.app830307.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.mivorio.dev710560.app830307.extra.AUTOPLAY", false);
                        startService(intent);
                        break;
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; without it this action does nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        break;
                    }
                }
                break;
            case 17:
                // Stop (17) and pause (16) act only when the chosen row is the current track of
                // the playlist the service is playing; for any other row they do nothing.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playlistOffset = 0;
                    audioService.setContinuePlayback(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    break;
                }
                break;
            case 16:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playlistOffset = 0;
                    audioService.setContinuePlayback(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    break;
                }
                break;
            case 18:
                // Rewind (18): for the current track of the playing playlist the service seeks to
                // 0, and for any track the cached position is reset to 0 when the cache service is
                // bound. The list is redrawn only if one of these happened.
                if (audioService != null && playlist != null) {
                    boolean cacheChanged = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playlistOffset = 0;
                        audioService.setContinuePlayback(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setPosition(playlist.getUri(trackIndex), 0);
                        }
                        cacheChanged = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setPosition(playlist.getUri(trackIndex), 0);
                        cacheChanged = true;
                    }
                    if (cacheChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            break;
                        }
                    }
                }
                break;
            case 19:
                // Delete (19) removes the cached copy, directly or through a DELETE intent to
                // AudioCacheService.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.delete(audioItem.uri);
                            break;
                        }
                        intent = new Intent("com.mivorio.dev710560.app830307.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev710560.app830307.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                        break;
                    }
                }
                break;
            case 14:
            // Groups 14 and 15 both play the chosen track.
            case 15:
                playTrack(trackIndex);
                handled = true;
                break;
            default:
                return super.onContextItemSelected(item);
        }
        if (handled) {
            Audio364503.getEventKey();
            getActivityTitleForAnalytics();
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent;
        super.onCreate(savedInstanceState);
        // All service and playlist-manager notifications arrive as local broadcasts; onStart
        // registers the receivers with this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio364503_activity_title);
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            // setInflatedId(View.NO_ID) keeps the id the inflated layout already has instead of
            // replacing it; if inflation yields nothing the stub is hidden.
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        // Play and pause are kept in fields because updatePlayPauseButtons toggles them often; the
        // other buttons only need their click listener.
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
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize(true) tells the RecyclerView that changes to its content do not change
        // its own size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean showTrackInfo;
        // A saved info-dialog flag or a pending info request sets showTrackInfo, which below makes
        // loadPlaylist use a max age of 0 instead of one day.
        if (savedInstanceState != null) {
            showTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A saved status goes back on the title line at once, before any service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressStarted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showTrackInfo = false;
        }
        intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack, -1 when absent, is kept for onServiceConnected or updateAdapter to
            // play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // If the manager is already loading or expanding, no new request is sent; the running one
        // reports to the playlist receiver registered in onStart. Expandability is recomputed only
        // on a fresh start, otherwise the saved value stands.
        if (Audio364503_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio364503_track_types, R.array.Audio364503_track_files);
                needRefreshAction = playlistExpandable;
            }
            // During an expansion the refresh spinner is shown, or remembered in progressStarted
            // until the menu exists.
            if (Audio364503_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio364503_track_types, R.array.Audio364503_track_files);
            // An expandable playlist is loaded from its JSON file; 86400000 ms is 24 hours. While
            // a track-info dialog is being restored the age passed is 0.
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !showTrackInfo ? 86400000L : 0L);
            } else {
                // A non-expandable playlist is built right here from the four resource arrays,
                // with the stored shuffle and repeat modes, and shown at once.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Audio364503/playlist_830307_710560_364503";
                Playlist.PlaylistExpander expanderWithFiles = playlistExpander.fromResources(this, R.array.Audio364503_track_files,
                        R.array.Audio364503_track_titles, R.array.Audio364503_track_descriptions,
                        R.array.Audio364503_track_types);
                expanderWithFiles.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expanderWithFiles.shuffleMode = getShuffleMode();
                expanderWithFiles.repeatMode = getRepeatMode();
                expanderWithFiles.ownerClassName = getClass().getName();
                playlist = expanderWithFiles.build();
                updateAdapter();
            }
        }
        // The volume keys then change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // The display rotation is read once, at creation.
            rotation = display.getRotation();
        }
        // -1 means no swatch yet, so the colours come from the toolbar theme.
        applyToolbarColors(-1);
    }

    private String getRingtoneTypeName(int i) {
        // Maps a RingtoneManager type to its display name; any other value throws
        // IllegalArgumentException. Callers pass only the three TYPE_ constants.
        switch (i) {
        case RingtoneManager.TYPE_RINGTONE:
            return getString(R.string.ringtone);

        case RingtoneManager.TYPE_NOTIFICATION:
            return getString(R.string.notification_sound);

        case RingtoneManager.TYPE_ALARM:
            return getString(R.string.alarm_sound);

        default:
            throw new IllegalArgumentException("Invalid type: " + i);
        }
    }

    private void setRingtone(int trackIndex, int type) {
        // "mounted" is the value of Environment.MEDIA_MOUNTED, so nothing is set unless external
        // storage is mounted with write access.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    // Live streams cannot become a sound, and a ringtone also needs a phone radio;
                    // notification and alarm sounds do not.
                    if (audioItem.type.isLiveStream()) {
                        String typeName = getRingtoneTypeName(type);
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        typeName), Toast.LENGTH_LONG).show();
                    } else if (!hasCellularRadio() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // SetRingtoneService does the work with the item, the playlist folder and
                        // the type; its results arrive as local broadcasts that
                        // SetRingtoneReceiver matches.
                        Intent service = new Intent(this,
                                SetRingtoneService.class);
                        service.putExtra(
                                "com.mivorio.dev710560.app830307.SetRingtoneService.AUDIO_ITEM",
                                audioItem);
                        service.putExtra(
                                "com.mivorio.dev710560.app830307.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        service.putExtra(
                                "com.mivorio.dev710560.app830307.SetRingtoneService.RINGTONE_TYPE",
                                type);
                        startService(service);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getRingtoneTypeName(type);
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            typeName), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 is the track-info dialog and 3 the progress dialog shown while info is fetched;
        // other ids go to the superclass. The text is filled in by onPrepareDialog, which runs
        // before each show.
        Dialog dlg = null;
        DialogInterface.OnClickListener click;
        android.support.v7.app.AlertDialog.Builder builder;
        switch (id) {
        case 2:
            // A fresh trackInfoView is inflated whenever dialog 2 is created; onPrepareDialog and
            // onSaveInstanceState read this field.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            // Both OK and cancel clear showingTrackInfo, so a later onSaveInstanceState stops
            // asking for the dialog again.
            click = new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    showingTrackInfo = false;
                }
            };
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                }
            };
            builder = new android.support.v7.app.AlertDialog.Builder(this);
            builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, click).setOnCancelListener(cancelListener);
            dlg = builder.create();
            break;
        case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the progress dialog cancels the running fetch and removes the dialog, so
            // the next showDialog(3) builds it anew; with no task running nothing is undone.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    if (infoTask != null) {
                        infoTask.cancel(true);
                        infoTask = null;
                        pendingItem = null;
                        removeDialog(3);
                    }
                }
            });
            dlg = progressDialog;
            break;
        default:
            dlg = super.onCreateDialog(id);
            break;
        }
        return dlg;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio364503_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    private static String getEventKey() {
        // Yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // parentChecker decides, given "material", whether the parent screen can be reached.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    private void showRefreshSpinner() {
        // If the options menu is not built yet, the request is stored in progressStarted and
        // onCreateOptionsMenu replays it.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressStarted = false;
        } else {
            progressStarted = true;
        }
    }

    private void hideRefreshSpinner() {
        // progressStarted is always cleared, so a stored request is dropped even when the menu is
        // not built.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressStarted = false;
    }

    private void expandPlaylist() {
        // Starts a background expansion by the playlist manager. Its current playlist is seeded
        // with one built from the path and the current modes, the intent carries the four resource
        // array ids and the file name, and SAVE_AFTER_EXPANDING asks for the result to be written.
        // The outcome arrives as PLAYLIST_EXPANDED or ERROR, whose handlers hide the spinner.
        Intent intent = new Intent("com.mivorio.dev710560.app830307.Audio364503.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio364503_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Audio364503/playlist_830307_710560_364503";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();
        Audio364503_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.FILES_RES_ID", R.array.Audio364503_track_files);
        intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio364503_track_titles);
        intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio364503_track_descriptions);
        intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio364503_track_types);
        intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.FILENAME", "Audio364503_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshSpinner();
    }

    private void updateAdapter() {
        // Does nothing before onCreate has found the RecyclerView.
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once, with this activity as context, click listener and
        // context-menu listener; later calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio364503));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scrolls to the first row saved by savePlaylistState, or to 0; both use the activity's
        // own preferences, not getAppPreferences.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Deferred autoplay runs only once both a playlist and a service exist; otherwise the
        // flags wait for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // By precedence this reads stopped, or paused on another playlist. A service that
                // is playing, or paused on this playlist, is not interrupted, but the request is
                // still consumed.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private void updatePlaybackUi() {
        // seekBar is looked up again on each call because onStop clears it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Only when the service plays this playlist do the controls reflect it; otherwise
            // everything is reset to "no track" and the list is redrawn.
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                // Before the player is prepared only the progress is reset; duration, time texts
                // and title stay as they were.
                if (audioService.isPrepared()) {
                    int max = audioService.getDuration();
                    seekBar.setMax(max);
                    // The service's now-playing text replaces the title only when there is no
                    // title view yet, no status, or the "no track" text; playTrack clears
                    // titleView to force this.
                    if (titleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        String trackTitle = audioService.getNowPlayingText();
                        setTrackTitle(trackTitle);
                    }

                    String time = "0:00";
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(time);
                    int duration = audioService.getDuration();
                    time = "0:00";
                    if (duration != -1) {
                        time = TimeFormatter.format(duration);
                    }
                    setTotalTime(time);

                    // Starts the one-second progress loop while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Dragging seeks the service only while it still plays this playlist, and the time
                // text follows the thumb either way. setProgress calls from code have fromUser
                // false and never seek.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar sb) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar sb) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void setTotalTime(String time) {
        // Views are looked up lazily and cached; when the view is absent the update is skipped.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is stored before the view lookup, so the title survives in saved state even
        // without the view.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The stored REPEAT_MODE string wins, defaulting to OFF's name. Enum.valueOf returns a
        // constant or throws, so the playlist, service and OFF fallbacks are used only when the
        // preferences object is null.
        SharedPreferences prefs = getAppPreferences();
        Playlist.RepeatMode mode = null;
        if (prefs != null)
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if (mode == null) {
            if (playlist != null) mode = playlist.repeatMode;
            else if (audioService != null) mode = audioService.getRepeatMode();
            else mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Same order of sources as getRepeatMode, using PLAYLIST_MODE and SEQUENTIAL.
        SharedPreferences prefs = getAppPreferences();
        Playlist.ShuffleMode mode = null;
        if (prefs != null)
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (mode == null) {
            if (playlist != null) mode = playlist.shuffleMode;
            else if (audioService != null) mode = audioService.getShuffleMode();
            else mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private SharedPreferences getAppPreferences() {
        // This named private preferences file holds the two modes; getPreferences separately holds
        // the list position and current track.
        return getSharedPreferences("com.mivorio.dev710560.app830307.AudioActivity", Context.MODE_PRIVATE);
    }

    private void stopBlinking() {
        // Does nothing until the time view has been looked up; after stopping, the text is forced
        // visible because the blinker may have left it hidden.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * With a title, the label is the title plus any album, artist and year in parentheses. For
     * example, "Song", "", "Band" and "1999" give "Song (Band, 1999)". A shareable URI is appended
     * after a space. Without a title, only the URI is used. A non-empty result is wrapped in the
     * listening_to text.
     */
    private String buildTrackLabel(AudioItem audioItem) {
        String label = "";

        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = (album != null && album.length() > 0) ? true : false;
                boolean hasArtist = (artist != null && artist.length() > 0) ? true : false;
                boolean hasYear = (year != null && year.length() > 0) ? true : false;
                if (hasAlbum || hasArtist || hasYear) {
                    label = label + title + " (";
                    // With an album: "Song", "Album", "Band" and "" give "Song (Album, Band)";
                    // artist and year always follow the album in that order.
                    if (hasAlbum) {
                        label = label + album;
                        if (hasArtist) {
                            label = label + ", " + artist;
                        }
                        if (hasYear) {
                            label = label + ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            label = label + artist;
                            if (hasYear) {
                                label = label + ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                label = label + year;
                            }
                        }
                    }
                    label = label + ")";
                } else {
                    label = label + title;
                }
                if (audioItem.hasShareableUri()) {
                    if (label.length() > 0) {
                        label = label + " ";
                    }
                    label = label + audioItem.uri;
                }
            } else {
                title = audioItem.uri;
                if (title != null && title.length() > 0) {
                    label = label + audioItem.uri;
                }
            }
        }

        return label.length() == 0 ? "" : getString(R.string.listening_to, label);
    }

    private boolean canWriteSettings() {
        // Settings.System.canWrite exists from API 23 (M); earlier versions have no such runtime
        // check, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    private boolean hasCellularRadio() {
        // A null TelephonyManager counts as having a radio; only PHONE_TYPE_NONE, as on Wi-Fi-only
        // devices, gives false.
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem shareItem = null;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When shown, Share is pinned to the action bar with its own icon; otherwise it is removed
        // from the menu.
        if (shareMenuShown) {
            shareItem = menu.findItem(R.id.share);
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
        // refreshItem is kept only while the refresh action is wanted, so showRefreshSpinner and
        // hideRefreshSpinner find it; a spinner requested earlier is shown now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressStarted) {
                showRefreshSpinner();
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
        // The content ad is requested again into the same layout as in onCreate.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // The pending info task is cancelled and the service reference dropped; unbinding itself
        // happens in onStop.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // goto_current_track only shows the "no current track" text. Repeat items need a playlist.
        // Shuffle items leave handled false, so after the mode changes the item still goes to the
        // superclass, whose answer is returned.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.refresh:
                // Refresh saves the scroll position first, then starts a new expansion and shows
                // the spinner.
                savePlaylistState();
                expandPlaylist();
                Audio364503.getEventKey();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                // Before the service is prepared the text comes from the local current item
                // through buildTrackLabel; after, from the service's now-playing text plus the
                // current item's URI when shareable. For example, now-playing "Song A" with a
                // shareable item gives listening_to for "Song A", a space, then the URI.
                String title = "";
                if (audioService == null || !audioService.isPrepared()) {
                    if (playlist != null) {
                        int currentTrack = playlist.getCurrentIndex();
                        if (currentTrack != -1) {
                            title = buildTrackLabel(playlist.getCurrentItem());
                        }
                    }
                } else {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0) {
                        if (!trackTitle.equals(getString(R.string.no_track))) {
                            title = getString(R.string.listening_to, trackTitle);
                        }
                    }
                    AudioItem currentTrackItem = audioService.getCurrentItem();
                    if (currentTrackItem != null) {
                        if (currentTrackItem.hasShareableUri()) {
                            if (title.length() > 0) {
                                title = title + " ";
                            }
                            title = title + currentTrackItem.uri;
                        }
                    }
                }
                // With nothing to say, the text falls back to listening_to with the app name.
                if (title.length() == 0) {
                    title = getString(R.string.listening_to, AppStrings.appName(this, appIndex));
                }
                Intent sendIntent = new Intent("android.intent.action.SEND");
                sendIntent.setType("text/plain");
                sendIntent.putExtra("android.intent.extra.TEXT", title);
                startActivity(sendIntent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                break;
        }
        if (handled) {
            return true;
        }
        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    private void loadPlaylist(long maxAgeMillis) {
        // Asks the manager to load the JSON playlist file no older than maxAgeMillis. The answer
        // is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, after which the receiver starts an
        // expansion.
        Intent intent = new Intent("com.mivorio.dev710560.app830307.Audio364503.PlaylistManager.action.LOAD", null, this, Audio364503_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.FILENAME", "Audio364503_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Scroll position and current track are written on every pause.
        savePlaylistState();
        activityPaused = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is filled from the trackInfo fields only while showingTrackInfo is set. Each
        // section (artist, album, year, stream status, description) shows heading, divider and
        // text when its field is non-empty, and hides all three otherwise.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title shows the track_has_no_title text instead.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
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
                        // The saved scroll offset is applied in a posted Runnable, so it runs
                        // after this call, once the new text is in the view.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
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
        } else if (id == 3) {
            // Dialog 3 starts the fetch for pendingItem. A live stream's metadata is queried
            // unless its URI is the one that last failed, in which case empty metadata is shown at
            // once.
            final AudioItem currentItem = pendingItem;
            if (currentItem != null) {
                if (currentItem.type.isLiveStream()) {
                    if (hasNewHtml(currentItem.uri)) {
                        pendingItem = currentItem;
                        MetadataFetchCallback callback = new MetadataFetchCallback() {
                            @Override
                            public void onMetadataFetched(String url, TrackMetadata downloadResult) {
                                // A failed fetch records the URI in lastBadHtml, so the next
                                // request for it skips the network.
                                if (downloadResult == null) {
                                    lastBadHtml = url;
                                }
                                showTrackInfo(currentItem, downloadResult);
                            }
                        };
                        MetadataFetchTask fetchTask = new MetadataFetchTask(callback);
                        infoTask = fetchTask;
                        fetchTask.execute(new String[] { currentItem.uri });
                        return;
                    }
                    showTrackInfo(currentItem, TrackMetadata.empty());
                    return;
                }
                // Other items load a description, assets from the APK and everything else from
                // their URI; a non-empty result replaces the item's description before
                // showTrackInfo.
                pendingItem = currentItem;
                PlaylistInfoCallback infoCallback = new PlaylistInfoCallback() {
                    @Override
                    public void onInfoLoaded(String description) {
                        if (description != null && description.length() > 0) {
                            currentItem.description = description;
                        }
                        showTrackInfo(currentItem, null);
                    }
                };
                if (currentItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(infoCallback);
                    infoTask = assetTask;
                    try {
                        String uri = currentItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Assets are opened under the playlist folder when one is set: folder
                        // "audio" and uri "a.mp3" give "audio/a.mp3".
                        String trackPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(trackPath) });
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    showTrackInfo(currentItem, null);
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteMetadataTask remoteTask = new RemoteMetadataTask(infoCallback);
                infoTask = remoteTask;
                remoteTask.execute(new String[] { currentItem.uri });
                return;
            }
            // Without a pending item the progress dialog is removed in a posted Runnable, so the
            // removal happens after this preparation returns.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The checked submenu entries follow the stored modes, not the playlist fields.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu submenu = shuffleMenuItem.getSubMenu();
            if (submenu != null) {
                MenuItem item = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu submenu = repeatMenuItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeat = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeat) {
                case ONE_TRACK:
                    itemId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    itemId = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }
                MenuItem item = submenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // The local list is reshuffled on each switch to SHUFFLE, and the list is redrawn.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
            if (recyclerView.getAdapter() != null) recyclerView.getAdapter().notifyDataSetChanged();
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist()
                : null;
        // The service's playlist gets the mode too; it is reshuffled only when hasSameOrder
        // reports that it differs from the local list, or when there is no local list.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null ? !servicePlaylist.hasSameOrder(playlist)
                        : true) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes the preference file synchronously on this thread.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        Drawable shuffleIcon;
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            // SHUFFLE only changes the tint and keeps whatever drawable is set; SEQUENTIAL and any
            // other value reset the icon and use the inactive colour.
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIcon = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffleIndicator.setImageDrawable(shuffleIcon);
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    shuffleIcon = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffleIndicator.setImageDrawable(shuffleIcon);
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    private void savePlaylist() {
        // The playlist reaches the manager through its static setCurrentPlaylist, and only the
        // file name travels in the intent; the PLAYLIST_SAVED answer triggers nothing.
        Intent intent = new Intent("com.mivorio.dev710560.app830307.Audio364503.PlaylistManager.action.SAVE",
                null, this, Audio364503_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.FILENAME", "Audio364503_playlist.json");
        Audio364503_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The mode goes to the service, the local playlist, the indicator and REPEAT_MODE in that
        // order; a null message, as from menu choices, shows no toast.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void savePlaylistState() {
        if (layoutManager != null) {
            // The first fully visible row is stored; -1, when no row is fully visible, is stored
            // as 0, so updateAdapter never scrolls to -1.
            int listIndex = layoutManager
                    .findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {

                    editor.putInt("listIndex", listIndex);
                    // With a playlist, its playback state name and current index are stored too.
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playbackState.name());
                        int currentIndex = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentIndex);
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the permissionType values that requestStoragePermission passes,
        // and 0 in grantResults is PackageManager.PERMISSION_GRANTED. An empty result, as when the
        // request is interrupted, sets nothing.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(permissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(permissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(permissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared whatever the outcome, including codes handled by the
        // superclass.
        permissionType = -1;
        permissionTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return to an expandable playlist the manager's status decides: EXPANDED starts a
        // fresh expansion, SAVED reloads the file with a one-day max age, and other states do
        // nothing.
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audio364503_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
        activityPaused = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys match the reads in onCreate; "LastBad7Html" is spelled the same in both
        // places and must stay so.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the info dialog shows; otherwise it is not
        // written and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView
                    .findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", progressStarted);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type is re-read from preferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);
        // bindService with BIND_AUTO_CREATE also creates the service; the START action and player
        // type 0 travel in the binding intent. serviceBindRequested prevents a second bind before
        // onServiceConnected arrives.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent startIntent = new Intent(
                    "com.mivorio.dev710560.app830307.audio.action.START", null, this,
                    AudioService.class);
            startIntent.putExtra("com.mivorio.dev710560.app830307.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playbackConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is registered at most once between onStart and onStop, each with its own
        // filter on the local broadcast manager.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev710560.app830307.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev710560.app830307.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev710560.app830307.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev710560.app830307.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev710560.app830307.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver,
                        filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev710560.app830307.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev710560.app830307.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev710560.app830307.Audio364503.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev710560.app830307.Audio364503.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev710560.app830307.Audio364503.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev710560.app830307.Audio364503.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev710560.app830307.Audio364503.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // The controls are drawn right away; until the service connects they show the reset "no
        // track" state.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved here unless the manager is already saving or expanding,
        // which writes the file itself.
        final boolean manageSavingHere = !Audio364503_PlaylistManager
                .isSavingOrExpanding(this);
        if (playlistExpandable && manageSavingHere) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding also covers a bind still waiting for its connection; both flags are cleared so
        // the next onStart binds again.
        if (serviceBound || serviceBindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager
                    .unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Clearing the views stops the progress loop, whose Runnable checks seekBar, and makes the
        // next updatePlaybackUi look them up again.
        titleView = null;
        seekBar = null;
        hideRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarSwatch, int primarySwatch) {
        // -1 means no swatch; then the bar background is left alone and applyToolbarColors falls
        // back to the theme.
        if (toolbarSwatch != -1) {
            toolbarColor = toolbarSwatch;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(primarySwatch);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private void applyToolbarColors(int primarySwatch) {
        // primaryColor keeps its old value when the theme has no toolbar_theme. secondaryColor is
        // an inactive shade of primary from that theme, or equal to primary without it. Playback
        // buttons and texts get primary, and the two mode indicators start with secondary.
        if (primarySwatch == -1) {
            int resId = ThemeUtils.themeAttrResId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                primarySwatch = ThemeUtils.textColor(ThemeUtils.themed(this, resId));
                primaryColor = primarySwatch;
            }
        } else {
            primaryColor = primarySwatch;
        }
        secondaryColor = primaryColor;
        int resId = ThemeUtils.themeAttrResId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            secondaryColor = ThemeUtils.inactiveColor(ThemeUtils.themed(this, resId), primaryColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(primaryColor);
        }
        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(primaryColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private boolean hasNewHtml(String html) {
        // Takes a stream URI: true when it is non-null and differs from lastBadHtml, the last URI
        // whose metadata fetch failed.
        return html != null && !html.equals(lastBadHtml);
    }

    /** Ends the pending track-info request, as showTrackInfo does first. */
    void hideTrackInfoLoading() {
        infoTask = null;
        pendingItem = null;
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

    void showTrackInfo(final AudioItem audioItem, final TrackMetadata result) {
        // The request is marked finished at once, so a rotation from here on saves no pending
        // item; the rest is posted.
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String str;
                    // Real metadata must be non-null and not the TrackMetadata.empty() object,
                    // compared by reference. Then the song follows the item title after a blank
                    // line: item "Radio" and song "Tune" give "Radio", a blank line, "Tune".
                    if (result != null && result != TrackMetadata.empty()) {
                        String newLine = System.getProperty("line.separator");
                        trackInfoTitle = result.getSongTitle().length() > 0
                                ? audioItem.title + newLine + newLine + result.getSongTitle() : audioItem.title;
                        // The stream text lists one line each: online or offline (a status other
                        // than 0 is online), current and unique listeners, peak, maximum and
                        // bitrate.
                        str = new StringBuilder()
                                .append(getString(result.status != 0 ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline)).append(newLine)
                                .append(getString(R.string.metadata_current_listeners,
                                        Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(newLine)
                                .append(getString(R.string.metadata_peak_listeners,
                                        Integer.valueOf(result.peakListeners))).append(newLine)
                                .append(getString(R.string.metadata_max_listeners,
                                        Integer.valueOf(result.maxListeners))).append(newLine)
                                .append(getString(R.string.metadata_bitrate,
                                        Integer.valueOf(result.bitrate))).toString();
                    } else {
                        trackInfoTitle = audioItem.title;
                        str = "";
                    }
                    trackInfoShoutcast = str;
                    // Artist, album and year are always blanked, so those sections stay hidden;
                    // the description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Dialog 3 is removed first, then dialog 2 is shown and filled by
                    // onPrepareDialog from the fields just set.
                    showDialog(2);
                    hasNewHtml(audioItem.uri);
                }
            });
        }
    }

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

    private void playTrack(int position) {
        // The local index is set first, so the play intent and the highlighted row agree; nothing
        // is sent when the adapter item or the service is absent.
        AudioItem audioItem = null;
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(position);
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playlistOffset = 0;
            audioService.setContinuePlayback(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev710560.app830307.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing titleView makes updatePlaybackUi take the title from the service, since it
            // treats an absent title view as no title yet.
            titleView = null;
            // Without a live connection the service is bound again with the same intent, and
            // onServiceConnected then refreshes the controls.
            if (serviceBound) {
                updatePlaybackUi();
            } else {
                serviceBindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    private void updatePlayPauseButtons(boolean playButtonsVisible) {
        boolean isPlaying;
        // Pause shows only while playing this playlist; in every other case play shows, so exactly
        // one of the two is visible when both exist.
        if (!playButtonsVisible || !isPlayingThisPlaylist()) {
            isPlaying = false;
        } else {
            isPlaying = true;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        Drawable repeatIcon;
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            // ONE_TRACK has its own icon; OFF and ALL_TRACKS share one and differ by tint,
            // inactive for OFF and primary for ALL_TRACKS.
            switch (repeatMode) {
                case OFF:
                    repeatIcon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIndicator.setImageDrawable(repeatIcon);
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    repeatIcon = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    repeatIndicator.setImageDrawable(repeatIcon);
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    repeatIcon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIndicator.setImageDrawable(repeatIcon);
                    repeatIndicator.setColorFilter(ThemeUtils.themeAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    repeatIcon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIndicator.setImageDrawable(repeatIcon);
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    private void requestWriteSettingsPermission(int type, int track) {
        // Type and track are stored before the dialog because the answer comes back later, in
        // onActivityResult.
        permissionType = type;
        permissionTrack = track;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    // -2 is BUTTON_NEGATIVE and clears the request. -1 is BUTTON_POSITIVE and
                    // opens the system screen where this package can be allowed to write settings,
                    // returning with request code 50.
                    case -2:
                        permissionType = -1;
                        permissionTrack = -1;
                        return;
                    case -1:
                        Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        settingsIntent.setData(Uri.parse("package:com.mivorio.dev710560.app830307"));
                        startActivityForResult(settingsIntent, 50);
                        return;
                    default:
                        permissionType = -1;
                        permissionTrack = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                permissionType = -1;
                permissionTrack = -1;
            }
        });
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by which; dismissing with back or
        // an outside touch goes to cancelListener.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setMessage(message);
        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);
        builder.create().show();
    }

    private void requestStoragePermission(int type, int track) {
        // A non-zero checkSelfPermission result means not granted. If Android advises a rationale
        // the confirm dialog comes first, otherwise the system request starts at once; either way
        // the request code is the type, 1 to 3, which onRequestPermissionsResult maps back.
        permissionType = type;
        permissionTrack = track;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Audio364503.this,
                                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                    permissionType);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            permissionType = -1;
                            permissionTrack = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionType = -1;
                        permissionTrack = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        type);
            }
        } else {
            // Already granted: the sound is set at once and the request cleared; a type other than
            // 1 to 3 only clears it.
            switch (type) {
            case 1:
                setRingtone(track, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(track, RingtoneManager.TYPE_ALARM);
                break;
            }
            permissionType = -1;
            permissionTrack = -1;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev710560.app830307.SetRingtoneService.RINGTONE_SET"
                    .equals(action)) {

            } else if ("com.mivorio.dev710560.app830307.SetRingtoneService.ERROR"
                    .equals(action)) {

            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are ignored unless the service plays this playlist, so another playlist's
            // playback never touches these controls.
            String action = intent.getAction();
            if (Audio364503.this.isPlayingThisPlaylist()) {
                int position;
                if ("com.mivorio.dev710560.app830307.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev710560.app830307.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev710560.app830307.extra.PLAYER_TYPE", 0);
                    // Preparing shows the new title and the pause button and resets the position.
                    // Stopped resets and blanks the title unless "no track" is shown. Playing
                    // redraws everything. Paused shows play and starts the time blinking.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        case Preparing:
                            if (audioService != null) {
                                String title = audioService.getNowPlayingText();
                                setTrackTitle(title);
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    setTrackTitle("");
                                    break;
                                }
                            }
                            break;
                        case Playing:
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                                break;
                            }
                            break;
                        default:
                            break;
                    }
                    // After any state change the list is redrawn so the rows show the new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev710560.app830307.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        position = intent.getIntExtra("com.mivorio.dev710560.app830307.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev710560.app830307.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.mivorio.dev710560.app830307.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes "no track". While the service is stopped, a real text is
                    // blanked unless "no track" is already on screen, matching the Stopped case
                    // above.
                    if (nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                nowPlaying = "";
                            }
                        }
                    }
                    setTrackTitle(nowPlaying);
                } else if (!"com.mivorio.dev710560.app830307.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev710560.app830307.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev710560.app830307.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles the manager's answers to loadPlaylist, expandPlaylist and savePlaylist.
            String action = intent.getAction();
            boolean isPlaying;
            if ("com.mivorio.dev710560.app830307.Audio364503.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // isPlaying is true when the service has no playlist, or holds one isSamePlaylist
                // with the list shown before this load; it decides below whether the service is
                // handed the new list. It is computed before playlist is replaced.
                isPlaying = false;
                if (Audio364503.this.audioService != null) {
                    if (Audio364503.this.audioService.getPlaylist() == null || Audio364503.this.audioService.getPlaylist().isSamePlaylist(playlist)) {
                        isPlaying = true;
                    }
                } else {
                    isPlaying = false;
                }
                Playlist.RepeatMode repeatMode = Audio364503.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio364503.this.getShuffleMode();
                // The loaded playlist comes from the manager's static slot, gets the stored modes,
                // is merged with the service's, shown, and saved back.
                Playlist loadedPlaylist = Audio364503_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio364503.this.playlist = loadedPlaylist;
                    Audio364503.this.playlist.repeatMode = repeatMode;
                    Audio364503.this.playlist.shuffleMode = shuffleMode;
                    Audio364503.this.mergeServicePlaylist(Audio364503.this.playlist);
                    Audio364503.this.updateAdapter();
                    Audio364503.this.updateShuffleIndicator(Audio364503.this.getShuffleMode());
                    Audio364503.this.updateRepeatIndicator(Audio364503.this.getRepeatMode());
                    Audio364503.this.savePlaylist();
                    if (isPlaying) {
                        Audio364503.this.audioService.setPlaylist(Audio364503.this.playlist);
                        Audio364503.this.audioService.playlistOffset = 0;
                    }
                    updatePlaybackUi();
                    // As in onServiceConnected, a paused track of this playlist restarts the
                    // blinking.
                    if (Audio364503.this.audioService != null && isPlayingThisPlaylist() && Audio364503.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (Audio364503.this.blinker != null) {
                            Audio364503.this.blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev710560.app830307.Audio364503.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A playlist file that could not be loaded leads to a new expansion.
                expandPlaylist();
            } else if ("com.mivorio.dev710560.app830307.Audio364503.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load but without the save, since expandPlaylist already asked
                // the manager to save; the spinner is hidden whether or not a playlist came back.
                isPlaying = false;
                if (Audio364503.this.audioService != null) {
                    if (Audio364503.this.audioService.getPlaylist() == null || Audio364503.this.audioService.getPlaylist().isSamePlaylist(playlist)) {
                        isPlaying = true;
                    }
                } else {
                    isPlaying = false;
                }
                Playlist.RepeatMode repeat = Audio364503.this.getRepeatMode();
                Playlist.ShuffleMode shuffle = Audio364503.this.getShuffleMode();
                Playlist expandedPlaylist = Audio364503_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Audio364503.this.playlist = expandedPlaylist;
                    Audio364503.this.playlist.repeatMode = repeat;
                    Audio364503.this.playlist.shuffleMode = shuffle;
                    Audio364503.this.mergeServicePlaylist(Audio364503.this.playlist);
                    Audio364503.this.updateAdapter();
                    Audio364503.this.updateShuffleIndicator(Audio364503.this.getShuffleMode());
                    Audio364503.this.updateRepeatIndicator(Audio364503.this.getRepeatMode());
                    if (isPlaying) {
                        Audio364503.this.audioService.setPlaylist(Audio364503.this.playlist);
                        Audio364503.this.audioService.playlistOffset = 0;
                    }
                }
                hideRefreshSpinner();
            } else if ("com.mivorio.dev710560.app830307.Audio364503.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else {
                if ("com.mivorio.dev710560.app830307.Audio364503.PlaylistManager.broadcast.ERROR".equals(action)) {
                    // Only a failed expansion needs action, hiding the spinner; loading and saving
                    // errors are left alone.
                    String statusString = intent.getStringExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.STATUS");
                    if (statusString != null) {
                        switch (PlaylistStatus.valueOf(statusString)) {
                            case ERROR_SAVING:
                            case ERROR_LOADING:
                                break;
                            case ERROR_EXPANDING:
                                hideRefreshSpinner();
                                return;
                            default:
                                return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Background pass that reconciles each playlist item's cache entry with the files on disk and,
     * when a service is bound, with what it is playing. It stops between items once cancelled, as
     * onStop does, and returns whether any entry changed so onPostExecute can redraw the list.
     */
    final class CacheRefreshTask extends AsyncTask {
        Audio364503 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            Playlist playlist = activity.playlist;
            if (playlist != null && activity.audioCacheService != null) {
                AudioCacheService cacheService = activity.audioCacheService;
                // Storage and download availability are read once per pass.
                boolean storageAvailable = NetworkState.isStorageAvailable();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean playingCurrentPlaylist = activity.playlist
                            .isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, playingItem is AudioItem.empty()
                    // instead of the service's current item.
                    AudioItem playingItem = playingCurrentPlaylist ? activity.audioService
                            .getCurrentItem() : AudioItem.empty();
                    int playlistCount = activity.playlist.size();
                    for (int i = 0; i < playlistCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String fileName = audioItem.uri;
                            boolean playingThis = audioItem.isSameAs(playingItem);
                            if (cacheService.contains(fileName)) {
                                CacheItem cacheItem = cacheService.getItem(fileName);
                                // A downloaded entry whose file is gone, or whose storage is
                                // unavailable, loses its downloaded flag.
                                if (cacheItem.downloaded) {
                                    boolean allowed = storageAvailable
                                            && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (!allowed) {
                                        cacheService.setDownloaded(fileName, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean allowed = storageAvailable
                                            && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (allowed) {
                                        cacheService.setDownloaded(fileName, true);
                                    } else {
                                        cacheService
                                                .setState(fileName,
                                                        CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // Queued entries start downloading when downloads are allowed and
                                // the item is downloadable and not live. An entry marked PLAYING
                                // or STREAMING that is not the service's current item of this
                                // playlist goes to STOPPED.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (downloadAllowed
                                        && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable()
                                            && !audioItem.type.isLiveStream()) {
                                        cacheService.download(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!playingCurrentPlaylist || !playingThis)) {
                                    cacheService.setState(fileName,
                                            CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current item gets STREAMING or PLAYING while playing
                            // and PAUSED while paused; in any other service state the entry is
                            // left as it is and changed is not set.
                            if (playingCurrentPlaylist && playingThis) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cacheService.setState(fileName,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setState(fileName,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    cacheService.setState(fileName,
                                            CacheItem.CacheState.PAUSED);
                                } else {
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the disk checks run, and playback states are not
                    // touched.
                    int playlistCount = activity.playlist.size();
                    for (int i = 0; i < playlistCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String fileName = audioItem.uri;
                            if (cacheService.contains(fileName)) {
                                CacheItem cacheItem = cacheService.getItem(fileName);
                                boolean allowed = false;
                                boolean cacheStateChanged = false;
                                if (cacheItem.downloaded) {
                                    allowed = storageAvailable
                                            && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (!allowed) {
                                        cacheService.setDownloaded(fileName, false);
                                        cacheStateChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    allowed = storageAvailable
                                            && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (allowed) {
                                        cacheService.setDownloaded(fileName, true);
                                    } else {
                                        cacheService
                                                .setState(fileName,
                                                        CacheItem.CacheState.NONE);
                                    }
                                    cacheStateChanged = true;
                                }
                                if (cacheStateChanged) {
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object data) {
            Boolean changed = (Boolean) data;
            if (!isCancelled()) {
                if (changed) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView
                                .getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

}
