/*
 * Shows a playlist of audio tracks with play, pause, previous, next, shuffle and repeat controls.
 * Playback is handed to AudioService, cache and download state to AudioCacheService, and loading,
 * expanding and saving the list to Audio364564_PlaylistManager, all through intents and bindings.
 * onCreate builds the list or asks the manager for it. onStart binds the player and registers
 * local broadcast receivers, and the broadcasts from the player and the manager then drive the
 * title, seek bar, buttons and list rows. onStop saves, unbinds and unregisters. The playlist and
 * audioService fields are the shared state: most UI updates act only when isPlayingOurPlaylist
 * finds that the service holds this screen's list. Shuffle and repeat choices are kept in shared
 * preferences and pushed to both playlists. Setting a ringtone needs two permission steps, and the
 * pending request code and track index carry the request across the dialogs and results.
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

/**
 * PlaylistAdapter is built in refreshPlaylistView with this activity passed as its listeners, so
 * row taps reach onItemClick and long presses reach onCreateContextMenu and onContextItemSelected.
 */
public class Audio364564 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Listener for audio service messages.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Registered in onStart for the five player actions. Every broadcast is dropped unless the
         * service's playlist isSamePlaylist with ours, so playback started from another screen
         * leaves this one untouched.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String a = intent.getAction();
            // If we are not the current player, do nothing.
            if (!isPlayingOurPlaylist()) return;

            if ("com.mivorio.dev710560.app830307.broadcast.STATE_CHANGED".equals(a)) {
                String stateString = intent.getStringExtra("com.mivorio.dev710560.app830307.extra.STATE");
                intent.getIntExtra("com.mivorio.dev710560.app830307.extra.PLAYER_TYPE", 0);

                // The state travels as an enum constant name. valueOf throws
                // IllegalArgumentException for a name it doesn't know and NullPointerException
                // when the extra is missing.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Preparing shows the pause button, since playing is passed as true, and
                    // resets the seek bar and time to zero before the new track reports a
                    // position.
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
                    case Stopped:
                        // Stopped clears the title only when it shows something other than the
                        // no_track text, so a "no track" message already on screen is kept.
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateSeekAndControls();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        // Paused keeps the play button and starts blinking the current-time text
                        // through blinkRunner. Playing and Preparing stop that blink.
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    default:
                        break;
                }

                // Every state change redraws all rows so the adapter can show the new state on the
                // playing track. recyclerView is set in onCreate and is not null-checked here.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev710560.app830307.broadcast.POSITION_CHANGED".equals(a)) {
                if (seekBar != null) {
                    // The position defaults to 0 when the extra is absent and uses the same units
                    // as the seek bar's max, which updateSeekAndControls sets from the service
                    // duration.
                    int position = intent.getIntExtra("com.mivorio.dev710560.app830307.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(formatTime(position));
                }
            } else if ("com.mivorio.dev710560.app830307.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(a)) {
                String text = intent.getStringExtra("com.mivorio.dev710560.app830307.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes no_track. While the service is stopped and the
                // title already shows a real text, the new text is blanked. For example, a title
                // of "Song A" and new text "X" gives "", while a title of no_track keeps "X".
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                        // Only allow one stopped message
                        if (!(statusText == null || statusText.equals(getString(R.string.no_track)))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev710560.app830307.broadcast.TRACK_CHANGED".equals(a)) {
            } else if ("com.mivorio.dev710560.app830307.broadcast.ERROR".equals(a)) {
                // A null error message leaves the current title as it is.
                String message = intent.getStringExtra("com.mivorio.dev710560.app830307.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Listener for AudioCacheService messages; they are currently ignored.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent message) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent message) {
            String action = message.getAction();
            if ("com.mivorio.dev710560.app830307.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev710560.app830307.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reacts to the playlist manager service. The new list is not in the intent: it is read from
     * the static Audio364564_PlaylistManager.getCurrentPlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent message) {
            String action = message.getAction();
            if ("com.mivorio.dev710560.app830307.Audio364564.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before playlist is replaced, so it compares against the list this
                // screen showed until now. It is true when the service is bound and either has no
                // list or holds that old list.
                boolean isOwnerOfServicePlaylist = (audioService != null    // player started
                    && (audioService.getPlaylist() == null                  // and no playlist
                    || audioService.getPlaylist().isSamePlaylist(playlist)));     // or of our list
                // The saved preferences override whatever modes the loaded file carried, so the
                // user's last shuffle and repeat choice wins.
                Playlist.RepeatMode savedRepeat = getSavedRepeatMode();
                Playlist.ShuffleMode savedShuffle = getSavedShuffleMode();
                Playlist pending = Audio364564_PlaylistManager.getCurrentPlaylist();
                if (pending != null) {
                    playlist = pending;
                    playlist.repeatMode = savedRepeat;
                    playlist.shuffleMode = savedShuffle;
                    // Aligns the received list's current index with the track the service is
                    // playing, then gives the list to the service. This runs before the adapter is
                    // refreshed, so the rows show the aligned index.
                    selectPlaylistOnService(playlist);
                    refreshPlaylistView();
                    updateIndicators();
                    // Writing the loaded list back also publishes it again through
                    // setCurrentPlaylist inside savePlaylist.
                    savePlaylist();
                    if (isOwnerOfServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistOffset = 0;
                    }
                    updateSeekAndControls();
                    // If the service was paused before the list arrived, no Paused broadcast will
                    // come, so the blink is started here.
                    if (audioService != null && isPlayingOurPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        // The service was paused before we got the playlist
                        startBlink();
                    }
                }
            } else if ("com.mivorio.dev710560.app830307.Audio364564.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Playlist needs to be created from resources
                addPlaylistFromResources();
            } else if ("com.mivorio.dev710560.app830307.Audio364564.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handles a finished expansion the same way as a load, but without saving here and
                // without refreshing the controls. The expand request already asks the manager to
                // save after expanding.
                boolean sameAsServicePlaylist = (audioService != null       // player started
                    && (audioService.getPlaylist() == null                  // and no playlist
                    || audioService.getPlaylist().isSamePlaylist(playlist)));     // or of our list
                Playlist.RepeatMode savedRepeat = getSavedRepeatMode();
                Playlist.ShuffleMode savedShuffle = getSavedShuffleMode();
                Playlist pending = Audio364564_PlaylistManager.getCurrentPlaylist();
                if (pending != null) {
                    playlist = pending;
                    playlist.repeatMode = savedRepeat;
                    playlist.shuffleMode = savedShuffle;
                    selectPlaylistOnService(playlist);
                    refreshPlaylistView();
                    updateIndicators();
                    if (sameAsServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistOffset = 0;
                    }
                }
                // The refresh spinner is collapsed even when no pending list was published.
                hideRefreshAction();
            } else if ("com.mivorio.dev710560.app830307.Audio364564.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev710560.app830307.Audio364564.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra holds a PlaylistStatus constant name. A missing extra is
                // ignored. Of the error kinds, only a failed expansion changes the UI, by stopping
                // the refresh spinner.
                String status = message.getStringExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.STATUS");
                if (status == null) {
                    return;
                }
                PlaylistStatus stat = PlaylistStatus.valueOf(status);
                switch (stat) {
                    case ERROR_SAVING:
                        // Nothing to do
                        break;
                    case ERROR_LOADING:
                        // Nothing to do
                        break;
                    case ERROR_EXPANDING:
                        hideRefreshAction();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Brings the cache state of the playlist's tracks in line with the files on disk and the
     * player's state.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute. doInBackground reads it without a null check.
         */
        Audio364564 activity;

        /**
         * Runs on the AsyncTask worker thread. It walks every track of the activity's playlist,
         * corrects its cache entry, and returns a Boolean saying whether any entry changed. The
         * loop ends early once the task is cancelled, which onStop does.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist current = activity.playlist;
            boolean changed = false;
            if (current != null && activity.cacheService != null) {
                // Storage and download permission are read once per run, so a change during the
                // loop is seen only on the next run.
                boolean offlineEnabled = NetworkState.isStorageAvailable();
                boolean autoDownload = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    // The current item is taken from the service only when it holds our list.
                    // isCurrent is only acted on together with ourPlaylist below.
                    boolean ourPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = ourPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrent = track.isSameAs(currentItem);
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // Brings flags in line with disk. A downloaded entry whose file is
                                // gone, or whose storage is unavailable, is unmarked. An entry in
                                // DOWNLOADED state but not flagged is flagged if its file exists
                                // and is reset to NONE otherwise.
                                if (cacheItem.downloaded) {
                                    if (!(offlineEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (offlineEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued entries start downloading only when auto-download is
                                // allowed and the track is downloadable and not a live stream.
                                // PLAYING or STREAMING entries that aren't the current track of
                                // our list are moved to STOPPED.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.cacheService.download(track.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!ourPlaylist || !isCurrent)) {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track of our list takes its state from the service:
                            // STREAMING or PLAYING while playing, PAUSED while paused. In any
                            // other state, continue leaves the entry untouched and changed unset.
                            if (ourPlaylist && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.cacheService;
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.cacheService;
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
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
                    // Without a player binding, only the downloaded-flag check runs. The continue
                    // statements skip entries that need no change, so changed stays false for
                    // them.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (offlineEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (offlineEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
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
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // Boxed so onPostExecute can read it from the Object result.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread after the task. The list is redrawn only when the run wasn't
         * cancelled and at least one entry changed.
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


    /**
     * Builds "title (album, artist, year)", leaving out empty parts, and then appends the source
     * URI for streamable items. For example, title "Song", no album, artist "Band" and year "1999"
     * give "Song (Band, 1999)", and a year alone gives "Song (1999)". Without a title the source
     * URI is used on its own, and a null item gives an empty string. A non-empty result passes
     * through the listening_to format.
     */
    private String describeTrack(AudioItem item) {
        // Assemble default description of track. Shared between the share option and
        // the context menu share item.
        String track = "";
        if (item != null) {
            String t = item.title;
            if (t != null && t.length() > 0) {
                String a = item.album;
                String r = item.artist;
                String y = item.year;
                boolean hasAlbum = (a != null && a.length() > 0);
                boolean hasArtist = (r != null && r.length() > 0);
                boolean hasYear = (y != null && y.length() > 0);
                // With an album, the album comes first, then the artist and year. For example,
                // album "A" and artist "B" with no year give "Song (A, B)".
                if (hasAlbum || hasArtist || hasYear) {
                    t += " (";
                    if (hasAlbum) {
                        t += a;
                        if (hasArtist) {
                            t += ", " + r;
                        }
                        if (hasYear) {
                            t += ", " + y;
                        }
                    } else if (hasArtist) {
                        t += r;
                        if (hasYear) {
                            t += ", " + y;
                        }
                    } else {
                        if (hasYear) {
                            t += y;
                        }
                    }
                    t += ")";
                }

                // If the item is streamable, include its source URI.
                if (item.hasShareableUri()) {
                    // t always holds the title here, so the separating space is always added
                    // before the URI.
                    if (t.length() > 0) {
                        t += " ";
                    }
                    t += item.uri;
                }
                track = t;
            } else {
                // An item without a title but with a URI yields the URI alone. With neither, track
                // stays empty and the result is "".
                String webUri = item.uri;
                if (webUri != null && webUri.length() > 0) {
                    track = item.uri;
                }
            }
        }
        track = track.length() == 0 ? "" : getString(R.string.listening_to, track);
        return track;
    }

    /**
     * Request codes 1, 2 and 3 pick the ringtone, notification or alarm sound. The code and track
     * index are stored first so that the dialog listeners and onRequestPermissionsResult can
     * finish the request later.
     */
    private void setRingtoneWithPermission(int requestCode, int selectedIndex) {
        pendingRequestCode = requestCode; // used when permission is returned from user
        pendingRingtonePosition = selectedIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system advises a rationale, a confirm dialog explains the storage request
            // first. Otherwise the system prompt opens at once, using requestCode so the result
            // lands in the matching case of onRequestPermissionsResult.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                // No action; clear pending data
                                pendingRequestCode = -1;
                                pendingRingtonePosition = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // Reads pendingRequestCode at click time, which is still the code
                                // stored above because nothing clears it until the user acts.
                                ActivityCompat.requestPermissions(Audio364564.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            default:
                                // Unexpected; clear pending data
                                pendingRequestCode = -1;
                                pendingRingtonePosition = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener =  new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // No action; clear pending data
                        pendingRequestCode = -1;
                        pendingRingtonePosition = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
                // Leave pending data until user acts
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
                // Leave pending data until user acts
            }
        } else {
            // With storage permission already granted, the code maps straight to a RingtoneManager
            // type. Unknown codes do nothing, but the pending data is still cleared.
            switch (requestCode) {
                case 1: // ringtone; track selected from context menu
                    setRingtoneFromPlaylist(selectedIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2: // notification; track selected from context menu
                    setRingtoneFromPlaylist(selectedIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3: // alarm; track selected from context menu
                    setRingtoneFromPlaylist(selectedIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Clear pending data
            pendingRequestCode = -1;
            pendingRingtonePosition = -1;
        }
    }

    /**
     * Asks the manager service to load the saved JSON list. maxAge is passed through in
     * milliseconds. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * to PlaylistManagerReceiver.
     */
    private void requestPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev710560.app830307.Audio364564.PlaylistManager.action.LOAD", null, this, Audio364564_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.FILENAME", "Audio364564_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    // Codes for showDialog(id)
    private static final int TRACK_INFO_DIALOG = 2;
    /**
     * Both ids are passed to showDialog and matched in onCreateDialog and onPrepareDialog.
     */
    private static final int GETTING_TRACK_INFO_DIALOG = 3;

    private static boolean useDefault = true;
    /**
     * Static, so one helper serves every instance of this activity in isParentReachable.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    /**
     * Set by onToolbarSwatchReady and used as the background of the music controls.
     */
    private int toolbarColor;
    /**
     * Mirrors the last text given to setTrackTitle, even when no view was found. It is saved
     * across rotation and compared with no_track to decide whether a new title may overwrite it.
     */
    private String statusText;
    /**
     * Taken from the binder in serviceConnection. It stays null until the service connects and is
     * cleared in onDestroy, so callers check it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver serviceReceiver;
    private boolean cacheBound;
    /**
     * Set when cacheConnection connects. CacheSyncTask and the cache actions in the context menu
     * start an intent instead while it is null.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;
    private View trackInfoView;  // used in onPrepareDialog()
    /**
     * Scroll offset of the track-info dialog. It is captured in onSaveInstanceState and applied
     * after the description is laid out.
     */
    int trackInfoScrollY;
    /**
     * The fields from here to the description hold the info dialog's content. They are filled by
     * setTrackInfo or the tag callback and saved across rotation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched. While it is non-null the progress dialog is meant to
     * be showing, and after rotation it reopens and fetches again.
     */
    AudioItem trackInfoItem;
    /**
     * The running info fetch. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and cleared when results arrive.
     */
    TrackInfoTask metadataTask;
    /**
     * URI of the live stream whose last metadata fetch came back empty. Such a URI skips the
     * network next time. It is volatile because it is written from the fetch callback.
     */
    volatile String lastBadHtml;
    /**
     * True when the track list must be expanded by the manager service rather than built directly
     * from resources. It also controls saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    private boolean startFromFirst;
    private boolean retaining;      // set if retained for config change
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The menu item whose action view is expanded while the manager expands the list. It is null
     * before the menu is created or when the refresh action is removed.
     */
    private MenuItem refreshItem;
    /**
     * Set when expansion starts before the options menu exists. onCreateOptionsMenu then replays
     * updateRefreshVisibility.
     */
    private boolean refreshPending;
    /**
     * Whether the options menu keeps the refresh item. It is saved across rotation.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;  // used in onSaveInstanceState.
    /**
     * The list this screen shows. It may be swapped for the service's instance when both are the
     * same playlist, or for the list the manager publishes.
     */
    private Playlist playlist;
    private AudioLoader pendingConnection;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Passed to AppStrings.appName when a shared text has to fall back to the app name.
     */
    int listenerIndex = -1;
    private int pendingRequestCode = -1; // Set when requesting permission WRITE_EXTERNAL_STORAGE
    private int pendingRingtonePosition = -1; // Index of the track the request is for
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Reused so that quick repeated messages replace the shown text instead of queueing new
     * toasts.
     */
    private Toast toast = null;
    /**
     * Both colors are overwritten by applyToolbarColor at the end of onCreate.
     */
    private int normalColor = -536870913;
    private int accentColor = -536870913;
    /**
     * serviceBound becomes true in onServiceConnected. serviceStarting is true from bindService
     * until onStop. Together they stop onStart from binding twice.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;

    /**
     * These flags gate the context-menu entries and actions. The three sound targets start
     * disabled and sharing starts enabled.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread. Fetch callbacks post their dialog work through
     * it.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;
    /**
     * Track index from the start intent, with -1 meaning none. It is played once, as soon as both
     * the playlist and the service are available.
     */
    private int autoPlayTrack = -1;


    /**
     * Gets the service from ServiceBinder.serviceRef. That reference may be empty, which leaves
     * audioService null and skips all the syncing below.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateSeekAndControls();
            if (audioService != null && isPlayingOurPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                // The service was paused before we bound to it
                startBlink();
            }
            // If the service already has the same playlist, use the service's copy.
            if (playlist != null) {
                // An empty service gets our list, with continue playback turned off. If it already
                // holds the same playlist, we adopt the service's instance so both share the
                // current index, and point the adapter at it. A different non-empty list is left
                // playing.
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistOffset = 0;
                        audioService.setContinuePlayback(false);
                    } else {
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.playlistOffset = 0;
                            audioService.setContinuePlayback(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    // If intent had a track start index, start it now
                    if (autoPlayTrack >= 0) {
                        playTrackAt(autoPlayTrack);
                        autoPlayTrack = -1;
                        startFromFirst = false;
                    } else if (startFromFirst) {
                        playTrackAt(0);
                        startFromFirst = false;
                    }
                }
            }
            updateIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Merges the older cache file into the service's data and then opens this screen's own cache
     * file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.mergeCache("audio_cache.dat");
            cacheService.openCache("Audio364564_cache.dat");
        }

        // pendingConnection is dropped along with the binding.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingConnection = null;
        }
    };

    /**
     * Each tick flips the visibility of the current-time text. BlinkController schedules the ticks
     * between startBlink and stopBlink.
     */
    private BlinkController blinkRunner = new BlinkController(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility((blinkVisible ? View.VISIBLE : View.INVISIBLE));
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once per second. It reschedules itself only while playing and only while
     * seekBar is set, so pausing, stopping or onStop ends the loop. A position of -1 sets progress
     * to -1 and the text to "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(formatTime(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };


    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }


    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio364564_activity_title);
    }


    private static String getAnalyticsEventName() {
        // Always gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }


    @Override
    protected boolean isDetailActivity() {
        return false;
    }


    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }


    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }


    /**
     * A vibrantColor of -1 means no swatch, so the controls keep their background. The text color
     * then goes to applyToolbarColor, where -1 means the toolbar theme's color.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int textColor) {
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(textColor);
    }


    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper with the "material" key.
        return parentChecker.isReachable(this, "material");
    }


    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    // Called when activity is first created.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The broadcast manager is needed by onStart, and the controls must be inflated before the
        // buttons below can be found.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio364564_activity_title);

        // Inflate music controls
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        // Replaces the stub with the music_controls layout. With NO_ID as the inflated id, the
        // inflated root keeps the id from its own layout.
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Cached in fields that updatePlayPauseButtons reuses. Every button reports to onClick.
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
        ImageButton ib = (ImageButton)findViewById(R.id.prev);
        if (ib != null) {
            ib.setOnClickListener(this);
        }
        ib = (ImageButton)findViewById(R.id.next);
        if (ib != null) {
            ib.setOnClickListener(this);
        }
        ib = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            ib.setOnClickListener(this);
        }
        ib = (ImageButton)findViewById(R.id.indicator_repeat);
        if (ib != null) {
            ib.setOnClickListener(this);
        }

        // The recycler view is expected in audio_main and is used below without a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean wasShowingTrackInfo = false;
        // Restores the dialog and menu state. A saved trackInfoItem means a fetch was running, so
        // it counts as showing track info and makes the later load use a maximum age of zero.
        if (savedInstanceState != null) {
            wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = wasShowingTrackInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                wasShowingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Pushes the restored title text back into the title view.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            // Retain values from last time
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startIntent = getIntent();
        if (startIntent != null) {
            // -1 when the extra is absent. The value is consumed in onServiceConnected or
            // refreshPlaylistView.
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }
        startFromFirst = false;

        // When the manager is already loading or expanding, as after a rotation, no new request is
        // sent. The expandable flag is recomputed only on a fresh start, and the spinner shows
        // only during expansion.
        if (Audio364564_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio364564_track_types, R.array.Audio364564_track_files);
            }
            if (Audio364564_PlaylistManager.isExpanding(this)) {
                updateRefreshVisibility();
            }
        } else {
            // Expandable lists are loaded from the saved JSON by the manager and arrive later by
            // broadcast. Other lists are built at once from the four resource arrays and shown
            // right away.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio364564_track_types, R.array.Audio364564_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                boolean doRestart = !showingTrackInfo && !wasShowingTrackInfo;
                // 86400000 ms is one day. When the info dialog was showing, maxAge is 0 instead.
                long loadAge = doRestart ? 86400000L : 0L;
                requestPlaylistLoad(loadAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio364564/playlist_830307_710560_364564";
                Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Audio364564_track_files, R.array.Audio364564_track_titles, R.array.Audio364564_track_descriptions,
                        R.array.Audio364564_track_types);
                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loaded.shuffleMode = getSavedShuffleMode();
                loaded.repeatMode = getSavedRepeatMode();
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                refreshPlaylistView();
            }
        }

        // The volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Add ad if ads enabled
        LinearLayout adView = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adView);

        // Get window configuration
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Uses the theme colors until onToolbarSwatchReady supplies a palette color.
        applyToolbarColor(-1);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys match those read in onCreate. The scroll offset is written only while the info
        // dialog is showing and its scroll view exists, so onCreate otherwise reads the default 0.
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshPending);

        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }


    @Override
    protected void onStart() {
        super.onStart();
        // Refreshed on every start so that a change made elsewhere is picked up.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds only when neither bound nor already binding. The START action carries player type
        // 0.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent listenerIntent = new Intent("com.mivorio.dev710560.app830307.audio.action.START", null, this, AudioService.class);
            listenerIntent.putExtra("com.mivorio.dev710560.app830307.extra.PLAYER_TYPE", 0);
            bindService(listenerIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered through LocalBroadcastManager, so only in-process broadcasts
        // arrive. The null checks stop double registration, and onStop unregisters each one and
        // sets it back to null.
        if (serviceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app830307.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev710560.app830307.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev710560.app830307.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev710560.app830307.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev710560.app830307.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) {
                broadcastManager.registerReceiver(serviceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app830307.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev710560.app830307.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app830307.Audio364564.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev710560.app830307.Audio364564.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev710560.app830307.Audio364564.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev710560.app830307.Audio364564.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev710560.app830307.Audio364564.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Before the service connects, audioService is null, so this shows the disabled controls
        // and the no_track title.
        updateSeekAndControls();
    }


    @Override
    protected void onStop() {
        super.onStop();
        // An expandable list is saved unless the manager is busy saving or expanding it.
        if (playlistExpandable && !Audio364564_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinds even when the bind is still pending, so a later onStart binds again from a clean
        // state.
        if (serviceBound || serviceStarting) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (serviceReceiver != null) {
            broadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Dropping these views makes later calls find them again. With seekBar null,
        // progressUpdater stops rescheduling.
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Save position and playlist state
        savePlaylistState();
        // Cleared here and set by onRetainCustomNonConfigurationInstance.
        retaining = false;
    }


    @Override
    protected Dialog onCreateDialog(int id) {
        // The activity's managed dialogs call this once per id. The info view is kept in
        // trackInfoView so that onPrepareDialog can fill it on each show.
        Dialog dialog;

        switch (id) {
            case TRACK_INFO_DIALOG: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder b = new android.support.v7.app.AlertDialog.Builder(this);
                b.setTitle(R.string.track_info_dialog_title);
                b.setView(trackInfoView);
                b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        // Clearing the flag stops the dialog from being shown again after a
                        // rotation.
                        showingTrackInfo = false;
                    }
                });
                b.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface arg0) {
                        showingTrackInfo = false;
                    }
                });
                dialog = b.create();
                break;
            }
            // An indeterminate progress dialog is shown while the info fetch runs.
            case GETTING_TRACK_INFO_DIALOG: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                String gettingInfoMessage = getString(R.string.getting_track_info);
                progressDialog.setMessage(gettingInfoMessage);
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch and removes the dialog, so the next
                        // showDialog builds a fresh one. If no task is running, the cancel does
                        // nothing more.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            trackInfoItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }


    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs before every show of a managed dialog. For the info dialog it fills the views, and
        // for the progress dialog it starts the fetch.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG: {
                // Each optional section (artist, album, year, stream status and description) shows
                // its heading, divider and text only when its value is non-empty, and is GONE
                // otherwise.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                        if (tv != null) {
                            // A missing or empty title shows track_has_no_title instead.
                            String text = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
                            tv.setText(text);
                        }
                        View heading = trackInfoView.findViewById(R.id.artist_heading);
                        View line = trackInfoView.findViewById(R.id.artist_line);
                        tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (tv != null) {
                                tv.setText(trackInfoArtist);
                                tv.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.album_heading);
                        line = trackInfoView.findViewById(R.id.album_line);
                        tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (tv != null) {
                                tv.setText(trackInfoAlbum);
                                tv.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.year_heading);
                        line = trackInfoView.findViewById(R.id.year_line);
                        tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (tv != null) {
                                tv.setText(trackInfoYear);
                                tv.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        line = trackInfoView.findViewById(R.id.shoutcast_line);
                        tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (tv != null) {
                                tv.setText(trackInfoShoutcast);
                                tv.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.description_heading);
                        line = trackInfoView.findViewById(R.id.description_line);
                        tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (tv != null) {
                                tv.setText(trackInfoDescription);
                                tv.setVisibility(View.VISIBLE);
                                // The scroll is posted so it runs after the new text is laid out.
                                // Otherwise the offset could exceed the content height at that
                                // moment.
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
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                return;
            }
            case GETTING_TRACK_INFO_DIALOG: {
                // There are three fetch routes. Live streams query the stream server through
                // MetadataFetchTask, assets are read through AssetInfoTask, and other tracks go
                // through RemoteMetadataTask. All of them end by removing the progress dialog and
                // showing the info dialog.
                final AudioItem pendingItem = trackInfoItem;
                if (pendingItem != null) {
                    if (pendingItem.type.isLiveStream()) {
                        // Live streams: fetch the stream server's metadata unless it failed last time
                        if (isNotLastBadUrl(pendingItem.uri)) {
                            trackInfoItem = pendingItem;
                            TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {

                                @Override
                                public void onTrackInfo(TrackMetadata metadata) {
                                    // An empty or null result marks this URI as bad, so the next
                                    // request for it skips the network and shows empty info at
                                    // once.
                                    if (metadata == null || metadata == TrackMetadata.empty()) {
                                        lastBadHtml = pendingItem.uri;
                                    }
                                    showTrackInfo(pendingItem, metadata);
                                }
                            };
                            MetadataFetchTask task = new MetadataFetchTask(callback);
                            metadataTask = task;
                            task.execute(new String[]{pendingItem.uri});
                            return;
                        }
                        // A URI that failed last time goes straight to the info dialog with empty
                        // metadata.
                        showTrackInfo(pendingItem, TrackMetadata.empty());
                        return;
                    }
                    trackInfoItem = pendingItem;
                    AudioInfoListener listener = new AudioInfoListener() {

                        @Override
                        public void onTagsRead(final String title, final String album, final String artist, final String year) {
                            // The pending fields are cleared at once, and the dialog swap is
                            // posted to the main-thread handler.
                            metadataTask = null;
                            trackInfoItem = null;
                            handler.post(new Runnable() {

                                @Override
                                public void run() {
                                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                                    // An empty tag title falls back to the playlist title. Null
                                    // album, artist or year values are hidden by the prepare step,
                                    // and an empty stream status hides that section.
                                    trackInfoTitle = (title != null && title.length() > 0) ? title : pendingItem.title;
                                    trackInfoAlbum = album;
                                    trackInfoArtist = artist;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = pendingItem.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(TRACK_INFO_DIALOG);
                                }
                            });
                        }
                    };
                    if (pendingItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        metadataTask = task;
                        try {
                            String uri = pendingItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Joins the playlist folder and the track URI. For example, folder
                            // "music" and URI "a.mp3" give "music/a.mp3", while a null or empty
                            // folder leaves "a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        } catch (IOException e) {
                            // If the asset can't be opened, the info dialog still appears, filled
                            // from the playlist item with empty metadata.
                            e.printStackTrace();
                            metadataTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        removeDialog(GETTING_TRACK_INFO_DIALOG);
                                        setTrackInfo(pendingItem, TrackMetadata.empty());
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(TRACK_INFO_DIALOG);
                                    }
                                });
                            }
                            return;
                        }
                    }
                    RemoteMetadataTask task = new RemoteMetadataTask(listener);
                    metadataTask = task;
                    task.execute(new String[]{pendingItem.uri});
                    return;
                }
                // With no pending item, for example after the fetch was cancelled, the progress
                // dialog is removed right after this show.
                if (handler != null) {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    });
                }
                return;
            }
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the shuffle submenu item matching the saved shuffle mode
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                // Only SEQUENTIAL checks the off choice. Any other shuffle mode checks on.
                int choice = (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem choiceItem = submenu.findItem(choice);
                if (choiceItem != null) {
                    choiceItem.setChecked(true);
                }
            }
        }

        // Check the repeat submenu item matching the saved repeat mode
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu submenu = repeatItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getSavedRepeatMode();
                // Off is checked by default, and it stays checked for any repeat mode without its
                // own case.
                int choice = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        choice = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        choice = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem choiceItem = submenu.findItem(choice);
                if (choiceItem != null) {
                    choiceItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When sharing is enabled, the share item is forced into the action bar with an icon.
        // Otherwise it is removed from the menu.
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when needed. If expansion started before the menu existed,
        // the spinner is applied now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                updateRefreshVisibility();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Supplies the context menu for a track in the list.
     *
     * @param menu The context menu.
     * @param vid  Index of the track for which the menu is to be created.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int vid) {
        if (playlist != null && playlist.isValidIndex(vid)) {
            AudioItem item = playlist.getItem(vid);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The group id encodes the action, and the item id carries the track index that
                // onContextItemSelected reads back. Track info is offered only when the item
                // exists.
                menu.add(6, vid, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires telephony hardware, as judged by isPhoneAvailable.
            if (ringtoneEnabled && isPhoneAvailable()) {
                menu.add(1, vid, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, vid, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, vid, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, vid, 0, R.string.audio_context_menu_share);
            }
        }
    }


    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index set in onCreateContextMenu. An id of NO_ID goes straight
        // to the superclass.
        final int selectedIndex = item.getItemId();
        if (selectedIndex != View.NO_ID) {
            switch (item.getGroupId()) {
                case 1: // ringtone
                    // The sound targets go through two permission steps: write-settings first,
                    // then external-storage inside setRingtoneWithPermission. The group number
                    // doubles as the request code.
                    if (ringtoneEnabled) {
                        // Setting a ringtone needs the "write settings" permission.
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, selectedIndex);
                        } else {
                            requestWriteSettingsPermission(1, selectedIndex);
                        }
                        return true;
                    }
                    return true;
                case 2: // notification sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, selectedIndex);
                        } else {
                            requestWriteSettingsPermission(2, selectedIndex);
                        }
                        return true;
                    }
                    return true;
                case 3: // alarm sound
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, selectedIndex);
                        } else {
                            requestWriteSettingsPermission(3, selectedIndex);
                        }
                        return true;
                    }
                    return true;
                case 4: // share
                    if (shareEnabled) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(selectedIndex);
                            if (track != null) {
                                // Shares the track description, or the app name when describeTrack
                                // returns an empty string.
                                String track2 = describeTrack(track);
                                if (track2.length() == 0) {
                                    track2 = getString(R.string.listening_to, AppStrings.appName(this, listenerIndex));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, track2);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                            return true;
                        }
                    }
                    return true;
                case 6:  // track info
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(selectedIndex);
                        if (track != null) {
                            track.type.isLiveStream();
                            // Storing the item and showing the progress dialog starts the fetch,
                            // because onPrepareDialog reads trackInfoItem.
                            trackInfoItem = track;
                            showDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                    return true;
                case 11:
                    if (playlist != null) {
                        AudioItem m3u = playlist.getItem(selectedIndex);
                        if (m3u != null && m3u.isDownloadable() && !m3u.type.isLiveStream()) {
                            PendingIntent pi = null;
                            // Builds a PLAY intent for the service carrying the index, playlist
                            // id, manager prefix and title, plus a PendingIntent that reloads the
                            // saved list. IdGenerator.next supplies distinct request codes, so the
                            // system does not reuse an earlier PendingIntent for an equal intent.
                            int messageId = IdGenerator.next();
                            Playlist dlg = playlist;
                            String title = m3u.title;
                            Intent pii = new Intent("com.mivorio.dev710560.app830307.audio.action.PLAY", null, Audio364564.this, AudioService.class);
                            pii.putExtra("com.mivorio.dev710560.app830307.extra.TRACK_INDEX", selectedIndex);
                            pii.putExtra("com.mivorio.dev710560.app830307.extra.PLAYER_TYPE", 0);
                            if (dlg != null) {
                                pii.putExtra("com.mivorio.dev710560.app830307.extra.PLAYLIST_ID", dlg.id);
                            }
                            pii.putExtra("com.mivorio.dev710560.app830307.extra.PLAYLIST_MANAGER_PREFIX", Audio364564_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                pii.putExtra("com.mivorio.dev710560.app830307.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio364564_PlaylistManager.newLoadIntent(Audio364564.this, "Audio364564_playlist.json");
                            pii.putExtra("com.mivorio.dev710560.app830307.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(Audio364564.this, IdGenerator.next(), loadIntent, 0));
                            pi = PendingIntent.getService(Audio364564.this, messageId, pii, 0);
                            if (pi != null) {
                                // Hands pi to the cache service as the autoplay intent with the
                                // download. When the cache service isn't bound, the same request
                                // is sent to AudioCacheService as a DOWNLOAD intent.
                                if (cacheService != null) {
                                    cacheService.download(m3u.uri, false, true, pi);
                                } else {
                                    Intent dintent = new Intent("com.mivorio.dev710560.app830307.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    dintent.putExtra("com.mivorio.dev710560.app830307.extra.FROM_URI", m3u.uri);
                                    dintent.putExtra("com.mivorio.dev710560.app830307.extra.AUTOPLAY", true);
                                    dintent.putExtra("com.mivorio.dev710560.app830307.extra.AUTOPLAY_INTENT", pi);
                                    startService(dintent);
                                }
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    return true;
                case 12:
                    if (playlist != null) {
                        AudioItem m3u = playlist.getItem(selectedIndex);
                        if (m3u != null && m3u.isDownloadable() && !m3u.type.isLiveStream()) {
                            // Download without autoplay, through the bound service or a DOWNLOAD
                            // intent.
                            if (cacheService != null) {
                                cacheService.download(m3u.uri);
                                return true;
                            }
                            Intent dintent = new Intent("com.mivorio.dev710560.app830307.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            dintent.putExtra("com.mivorio.dev710560.app830307.extra.FROM_URI", m3u.uri);
                            dintent.putExtra("com.mivorio.dev710560.app830307.extra.AUTOPLAY", false);
                            startService(dintent);
                            return true;
                        }
                    }
                    return true;
                case 13:
                    // Cancelling a download needs the bound cache service. Otherwise nothing
                    // happens.
                    if (playlist != null && cacheService != null) {
                        AudioItem m3u = playlist.getItem(selectedIndex);
                        if (m3u != null) {
                            cacheService.cancelDownload(m3u.uri);
                            return true;
                        }
                    }
                    return true;
                case 14: // selected
                case 15: // selected - start play track immediately, same as select option
                    // Groups 14 and 15 both play the chosen track at once.
                    playTrackAt(selectedIndex);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return true;
                case 16:
                    // Pause and stop act only when the chosen track is the current one of our list
                    // on the service.
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex)) {
                        audioService.playlistOffset = 0;
                        audioService.setContinuePlayback(false);
                        Intent nintent = new Intent(audioService.getPauseAction(), null, Audio364564.this, audioService.getClass());
                        startService(nintent);
                        return true;
                    }
                    return true;
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex)) {
                        audioService.playlistOffset = 0;
                        audioService.setContinuePlayback(false);
                        Intent sintent = new Intent(audioService.getStopAction(), null, Audio364564.this, audioService.getClass());
                        startService(sintent);
                        return true;
                    }
                    return true;
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean checkReload = false;
                        // For the track the service is playing, this seeks to 0 and resets its
                        // cached position. For any other track, only the cached position is reset.
                        // The rows are redrawn either way.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex)) {
                            audioService.playlistOffset = 0;
                            audioService.setContinuePlayback(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setPosition(playlist.getUri(selectedIndex), 0);
                            }
                            checkReload = true;
                        } else if (cacheService != null) {
                            cacheService.setPosition(playlist.getUri(selectedIndex), 0);
                            checkReload = true;
                        }
                        if (checkReload) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    return true;
                case 19:
                    if (playlist != null) {
                        AudioItem m3u = playlist.getItem(selectedIndex);
                        if (m3u != null) {
                            // Deletes the cached file through the bound service, or sends a DELETE
                            // intent when the service isn't bound.
                            if (cacheService != null) {
                                cacheService.delete(m3u.uri);
                                return true;
                            }
                            Intent dintent = new Intent("com.mivorio.dev710560.app830307.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            dintent.putExtra("com.mivorio.dev710560.app830307.extra.FROM_URI", m3u.uri);
                            startService(dintent);
                            return true;
                        }
                    }
                    return true;
                default:
                    return super.onContextItemSelected(item);
            }
        }
        return super.onContextItemSelected(item);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Always shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Saves the list scroll position and current track before starting a new
                // expansion.
                savePlaylistState();
                addPlaylistFromResources();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // Without a playlist the repeat items are passed on to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.share: {
                String track = "";
                // When the service is prepared, its now-playing text (unless it is no_track) and
                // the current item's shareable URI are used. Otherwise the playlist's current item
                // is described.
                if (audioService != null && audioService.isPrepared()) {
                    String t = audioService.getNowPlayingText();
                    if (t != null && t.length() > 0 && !t.equals(getString(R.string.no_track))) {
                        track = getString(R.string.listening_to, t);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.hasShareableUri()) {
                        if (track.length() > 0) {
                            track += " ";
                        }
                        track += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem current = playlist.getCurrentItem();
                    track = describeTrack(current);
                }
                if (track.length() == 0) {
                    track = getString(R.string.listening_to, AppStrings.appName(this, listenerIndex));
                }
                Intent sintent = new Intent(Intent.ACTION_SEND);
                sintent.setType("text/plain");
                sintent.putExtra(Intent.EXTRA_TEXT, track);
                startActivity(sintent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // handled stays false, so the superclass also receives the shuffle items.
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }


    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept for a configuration change. onPause clears the
        // mark.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    @Override
    protected void onRestart() {
        super.onRestart();
        // Only for expandable lists: a list left EXPANDED is expanded again, and a SAVED list is
        // reloaded with a one-day maximum age. Other statuses do nothing.
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus pStatus = Audio364564_PlaylistManager.readStatus(this);
            if (pStatus == PlaylistStatus.EXPANDED) {
                addPlaylistFromResources();
            } else if (pStatus == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
            }
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code that requestWriteSettingsPermission uses for the system
        // write-settings screen. If the grant came through and a request is pending, the storage
        // step follows. Otherwise the pending data is cleared.
        if (requestCode == 50) {
            // Recheck the "write settings" permission after returning from the settings screen.
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtonePosition != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingRingtonePosition);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtonePosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int callbackRequestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 match setRingtoneWithPermission, and pendingRingtonePosition holds the track
        // index.
        switch (callbackRequestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromPlaylist(pendingRingtonePosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromPlaylist(pendingRingtonePosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromPlaylist(pendingRingtonePosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                // Other request codes go to the superclass, but the pending data is cleared for
                // them too.
                super.onRequestPermissionsResult(callbackRequestCode, permissions, grantResults);
                break;
        }
        // Clear the pending request since it is done
        pendingRequestCode = -1;
        pendingRingtonePosition = -1;
    }


    /**
     * Handler for presses on a track in the list.
     */
    @Override
    public final void onItemClick(int id) {
        // Negative ids, such as RecyclerView.NO_POSITION, are ignored.
        if (id < 0) return;
        playTrackAt(id);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }


    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Hands our list to the service and plays from the playlist's current index, or
                // from 0 when there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playlistOffset = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev710560.app830307.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.mivorio.dev710560.app830307.extra.PLAYER_TYPE", 0);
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
                // When the service holds our list, it moves to the previous or next track.
                // Otherwise only the playlist's index moves and the rows redraw, with no playback.
                if (this.isPlayingOurPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlayingOurPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle reads the saved preference, not the playlist field.
                Playlist.ShuffleMode mode = getSavedShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getSavedRepeatMode();
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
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
    }


    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }


    @Override
    protected void onDestroy() {
        // Cancels any info fetch before the superclass tears down. The service was already unbound
        // in onStop.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    @Override
    protected void onUserLeaveHint() {
    }


    @Override
    protected void setContentView() {
        // The superclass calls this to supply the screen layout.
        setContentView(R.layout.audio_main);
    }


    /**
     * path is a track index. The checks run in order: mounted storage, playlist present, valid
     * index, not a live stream, and a phone available for ringtones. SetRingtoneService then gets
     * the item, folder and type.
     */
    private void setRingtoneFromPlaylist(int path, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem track = (playlist.isValidIndex(path)) ? playlist.getItem(path) : null;
                if (track != null) {
                    if (track.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
                        return;
                    } else if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev710560.app830307.SetRingtoneService.AUDIO_ITEM", track);
                        intent.putExtra("com.mivorio.dev710560.app830307.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev710560.app830307.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }


    /**
     * The view is looked up lazily and cached for later calls.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }


    /**
     * Sets the playlist index before reading the track from the adapter. Without an adapter, a
     * track or a service, only the index changes.
     */
    private void playTrackAt(int ii) {
        if (playlist != null) {
            playlist.setCurrentIndex(ii);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem track = (adapter != null ? (AudioItem)adapter.getItem(ii) : null);
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playlistOffset = 0;
            audioService.setContinuePlayback(false);
            // If the service is not yet bound, the same PLAY intent is used to bind, and
            // onServiceConnected updates the controls when it connects.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev710560.app830307.extra.TRACK_INDEX", ii);
            startService(intent);
            titleView = null;
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekAndControls();
            }
        }
    }


    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }


    /**
     * Only the three RingtoneManager types have labels. Any other type throws
     * IllegalArgumentException.
     */
    private String getTypeLabel(int ringtoneType) {
        int labelId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(labelId);
    }


    private void setTrackTitle(String title) {
        // statusText is updated even when the title view can't be found.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }


    /**
     * Publishes a bare list built from the path and saved modes through setCurrentPlaylist, then
     * asks the manager to expand the resource arrays and save the result. The spinner runs until a
     * PLAYLIST_EXPANDED or ERROR broadcast arrives.
     */
    private void addPlaylistFromResources() {
        Intent intent = new Intent("com.mivorio.dev710560.app830307.Audio364564.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio364564_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio364564/playlist_830307_710560_364564";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;

        // Request separate service to expand resources
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        String sender = getClass().getName();
        expander.ownerClassName = sender;

        Playlist entries = expander.build();
        Audio364564_PlaylistManager.setCurrentPlaylist(entries);

        intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.FILES_RES_ID", R.array.Audio364564_track_files);
        intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio364564_track_titles);
        intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio364564_track_descriptions);
        intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio364564_track_types);
        intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.FILENAME", "Audio364564_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        updateRefreshVisibility();
    }

    private void refreshPlaylistView() {
        if (recyclerView == null) return;

        // The adapter is created once. Later calls only swap in the current list.
        if (recyclerView.getAdapter() == null) {
            // Create adapter
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_audio364564));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore list position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Scrolls to the row stored as listIndex by savePlaylistState, or to 0 when none was
            // stored.
            int favoriteTrackIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(favoriteTrackIndex);
            }
        }

        // An early return here keeps autoPlayTrack and startFromFirst set, so onServiceConnected
        // can consume them later.
        if (playlist == null) {
            return;
        }
        if (audioService == null) {
            return;
        }

        // Autoplay happens only when the service is stopped, or is paused on another list. The
        // pending index is dropped in either case.
        if (autoPlayTrack >= 0) {
            boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                playTrackAt(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else if (startFromFirst) {
            boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                playTrackAt(0);
            }
        }
        startFromFirst = false;
    }

    private SharedPreferences getPrefs() {
        // A named preferences file that holds the shuffle and repeat choices, separate from the
        // activity-private preferences used for the list position.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app830307.AudioActivity", MODE_PRIVATE);
        return prefs;
    }


    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences settings = getPrefs();
        if (settings != null) {
            // The stored value is an enum name, with OFF as the default. An unknown name makes
            // valueOf throw. The fallbacks below apply only when no preferences object is
            // available.
            String persistedName = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(persistedName);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences settings = getPrefs();
        if (settings != null) {
            // The same scheme applies, with SEQUENTIAL as the default and PLAYLIST_MODE as the
            // key.
            String persistedName = settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(persistedName);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            // SEQUENTIAL is drawn in the dimmed accent color and SHUFFLE in the normal color. Only
            // the sequential and default cases reset the drawable.
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = accentColor;
                    break;
                case SHUFFLE:
                    color = normalColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            // Our list is shuffled when shuffle is turned on, and the rows are redrawn to show the
            // new order.
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                if (recyclerView.getAdapter() != null) recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            // The service's list gets the same mode, but it is not shuffled a second time when it
            // already has our order.
            servicePlaylist.shuffleMode = mode;
            // Shuffle the service playlist unless it has the same content as ours.
            boolean sameAlbum = (playlist != null ? servicePlaylist.hasSameOrder(playlist) : false);
            if (mode == Playlist.ShuffleMode.SHUFFLE && !sameAlbum) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes synchronously, so getSavedShuffleMode sees the new value right
                // away.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Update the repeat indicator for the given mode.
     */
    @SuppressWarnings("deprecation")
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView iv = (ImageView)findViewById(R.id.indicator_repeat);
        if (iv != null) {
            int color;
            // OFF is dimmed with the accent color. ONE_TRACK uses the repeat-one icon. ALL_TRACKS
            // uses the normal repeat icon in the normal color.
            switch (mode) {
                case OFF:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = accentColor;
                    break;
                case ONE_TRACK:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = normalColor;
                    break;
                case ALL_TRACKS:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ThemeUtils.themeAttrColor(this, R.attr.colorPrimary));
                    color = normalColor;
                    break;
                default:    //off
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The mode goes to the service, the playlist, the indicator and the preferences, in that
        // order.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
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

    private void updateIndicators() {
        // Reads the saved preferences rather than the playlist, so the indicators match the menu
        // checks.
        updateShuffleIndicator(getSavedShuffleMode());
        updateRepeatIndicator(getSavedRepeatMode());
    }

    private void savePlaylistState() {

        if (layoutManager == null) return;
        // Stores the first fully visible row, or 0 when none is fully visible, along with the
        // playback state name and current index, in the activity-private preferences.
        int favoriteTrackIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        favoriteTrackIndex = favoriteTrackIndex != RecyclerView.NO_POSITION ? favoriteTrackIndex : 0;

        // Stash the playlist state so we can restore it when we come back
        SharedPreferences savePrefs = getPreferences(MODE_PRIVATE);
        if (savePrefs != null) {
            SharedPreferences.Editor currentState = savePrefs.edit();
            if (currentState != null) {
                currentState.putInt("listIndex", favoriteTrackIndex);
                if (playlist != null) {
                    currentState.putString("playerState", playlist.playbackState.name());
                    int currentIndex = playlist.getCurrentIndex();
                    currentState.putInt("currentTrack", currentIndex);
                }
                currentState.commit();
            }
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev710560.app830307.Audio364564.PlaylistManager.action.SAVE", null, this, Audio364564_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.FILENAME", "Audio364564_playlist.json");
        // The list reaches the manager through the static setCurrentPlaylist, not through the
        // intent.
        Audio364564_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one listener, which tells them apart by the which argument.
        // Dismissing the dialog goes to cancelListener.
        android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create();

        dialog.show();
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

    private void updatePlayPauseButtons(boolean playing) {
        // Show the pause button only while our playlist is playing.
        final boolean active = (playing) && isPlayingOurPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (active) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (active) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void updateSeekAndControls() {
        // Note that the seekBar pointer is set null in onStop.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (audioService != null && isPlayingOurPlaylist()) {
            seekBar.setEnabled(true);
            // When prepared, the bar's max becomes the duration. The title is replaced by the
            // service's text only if none is showing, and the one-second progress loop starts
            // while playing.
            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());

                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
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

                position = audioService.getDuration();
                if (position != -1) {
                    setTotalTimeText(TimeFormatter.format(position));
                } else {
                    setTotalTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }
            // Listen for changes
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStartTrackingTouch(SeekBar seekBar1) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar1, int progress, boolean fromUser) {
                    // Seek only when the user moved the bar and our playlist is playing.
                    if (fromUser && audioService != null) {
                        if (isPlayingOurPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(formatTime(progress));
                    }
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar1) {
                }
            });

            // The listener is set again on each call, so only the latest one acts.
            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            // Without a bound service playing our list, the controls fall back to the disabled,
            // zeroed, no_track state.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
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

    private void updateRefreshVisibility() {
        // Expanding the action view shows the refresh progress. If the menu is not built yet, the
        // request is left for onCreateOptionsMenu.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshPending = false;
        } else {
            // Option isn't showing yet; come back here again after the options menu is created
            refreshPending = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshPending = false;
    }

    private boolean isPhoneAvailable() {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // Also true when there is no TelephonyManager at all, so the ringtone option is hidden
        // only on devices that report no phone type.
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;  // no runtime permissions prior to M
        }
    }

    private void requestWriteSettingsPermission(int mode, int index) {
        // The pending data survives until the write-settings screen returns to onActivityResult
        // with code 50.
        pendingRequestCode = mode; // used when permission is returned from user
        pendingRingtonePosition = index;
        DialogInterface.OnClickListener ppc = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        // No action; clear pending data
                        pendingRequestCode = -1;
                        pendingRingtonePosition = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The settings screen is opened for this app's package so the user can
                        // grant write-settings.
                        permissionIntent.setData(Uri.parse("package:com.mivorio.dev710560.app830307"));
                        startActivityForResult(permissionIntent, 50);
                        // Don't clear pending data; get the result
                        break;
                    default:
                        // No action; clear pending data
                        pendingRequestCode = -1;
                        pendingRingtonePosition = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener opp = new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialogInterface) {
                // No action; clear pending data
                pendingRequestCode = -1;
                pendingRingtonePosition = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), ppc, opp);
    }

    /**
     * Gives the received list to the service. When the service already holds the same playlist in
     * another instance, the received list's current index is first moved to the service's playing
     * track.
     */
    private void selectPlaylistOnService(Playlist received) {
        if (audioService != null && received != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                // A service list equal to ours needs no index alignment. A different playlist
                // entirely is left untouched, and the service keeps it.
                if (!servicePlaylist.isEqualTo((Object) Audio364564.this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(received)) {
                        return;
                    }
                    int servicePlayingTrackIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept if it still points at its current item.
                    // Otherwise the item is looked up in the received list, first as an item and
                    // then by URI, and -1 means not found.
                    if (servicePlayingTrackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(servicePlayingTrackIndex), audioService.getCurrentItem())) {
                        // Find the service's current track in the received list
                        AudioItem selectedTrack = audioService.getCurrentItem();
                        if (selectedTrack != null) {
                            servicePlayingTrackIndex = received.indexOf(selectedTrack);
                            if (servicePlayingTrackIndex == -1) {
                                // Fall back to matching by URI
                                servicePlayingTrackIndex = received.indexOfUri(selectedTrack.uri);
                            }
                        } else {
                            servicePlayingTrackIndex = -1;
                        }
                    }
                    if (received.isValidIndex(servicePlayingTrackIndex)) {
                        // A matching valid index was found; use it
                        received.setCurrentIndex(servicePlayingTrackIndex);
                    }
                }
                // The received list takes over the service's playback state, so its rows show the
                // right state.
                received.playbackState = audioService.getState();
            }
            audioService.setPlaylist(received);
            audioService.playlistOffset = 0;
        }
    }

    private void startBlink() {
        if (blinkRunner != null) {
            blinkRunner.start();
        }
    }

    private void stopBlink() {
        // The time text is forced visible because the blink may have stopped while it was hidden.
        if (blinkRunner != null && currentTimeView != null) {
            blinkRunner.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void applyToolbarColor(int baseline) {
        // If a baseline is supplied use that to set the normal color. Otherwise
        // use the toolbar theme's color, if there is one.
        if (baseline == -1) {
            int resId = ThemeUtils.themeAttrResId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                normalColor = ThemeUtils.textColor(ThemeUtils.themed(this, resId));
            }
        } else {
            normalColor = baseline;
        }
        // Set up the inactive color based on the normal color
        accentColor = normalColor;
        int resId = ThemeUtils.themeAttrResId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            accentColor = ThemeUtils.inactiveColor(ThemeUtils.themed(this, resId), normalColor);
        }

        ImageView view = (ImageView)findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView)findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(normalColor);
        }
        text = (TextView)findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(normalColor);
        }
        view = (ImageView)findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        text = (TextView)findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(normalColor);
        }
    }

    private boolean isPlayingOurPlaylist() {
        // Matching is by isSamePlaylist, not identity, so a loaded copy of the same playlist still
        // counts as ours.
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private boolean isNotLastBadUrl(String url) {
        // A null URL counts as bad, so it never starts a fetch.
        return url != null && !url.equals(lastBadHtml);
    }

    private boolean isCachedFileAvailable(String name) {
        // True only when the cache service is bound, the name is non-empty and the file exists at
        // the path the cache service gives.
        return cacheService != null && name != null && name.length() > 0 && new File(cacheService.getFilePath(name)).exists();
    }

    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    private void setTrackInfo(AudioItem track, TrackMetadata trackInfo) {
        String status;
        // With real metadata, the title becomes the track title, two line breaks and then the song
        // title. The status lists online or offline (a status of 0 means offline), then listeners,
        // peak, maximum and bitrate, one per line.
        if (trackInfo != null && trackInfo != TrackMetadata.empty()) {
            String nl = System.getProperty("line.separator");
            trackInfoTitle = (trackInfo.getSongTitle().length() > 0 ? track.title + nl + nl + trackInfo.getSongTitle() : track.title);
            status = new StringBuilder()
                    .append(getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(nl)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners))).append(nl)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(trackInfo.peakListeners))).append(nl)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(trackInfo.maxListeners))).append(nl)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(trackInfo.bitrate))).toString();
        } else {
            trackInfoTitle = track.title;
            status = "";
        }
        trackInfoShoutcast = status;
        // Stream metadata has no artist, album or year, so those sections are emptied and hidden
        // in the dialog.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = track.description;
    }

    /** Ends the pending track-info request, as showTrackInfo does first. */
    void hideTrackInfoLoading() {
        metadataTask = null;
        trackInfoItem = null;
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

    void showTrackInfo(final AudioItem track, final TrackMetadata trackInfo) {
        // Clears the pending fetch before posting, so a reshown progress dialog won't start it
        // again. The dialog swap runs on the main thread through the handler.
        metadataTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    setTrackInfo(track, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNotLastBadUrl(track.uri);
                }
            });
        }
    }

}
