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

public class Audio364516 extends MivorioActivity implements
        View.OnClickListener, 
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    /**
     * Request code for the system write-settings screen. onActivityResult matches on it to resume
     * a sound assignment that was parked in pendingPermissionType and pendingTrackIndex before the
     * user was sent to settings.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Name of the SharedPreferences file that holds shuffle and repeat modes. It is separate from
     * the activity's own getPreferences file, which savePlaybackPosition and refreshPlaylistView
     * use for the list position.
     */
    private static final String PREFS_NAME = "com.mivorio.dev710560.app830307.AudioActivity";
    /**
     * Stores a Playlist.ShuffleMode constant name. A stored value that is not a constant name
     * makes valueOf throw in getSavedShuffleMode, so only setShuffleMode should write it.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Stores a Playlist.RepeatMode constant name, read by getSavedRepeatMode and written only by
     * setRepeatMode.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    private static boolean initialized = true;

    /**
     * Shared helper that isParentReachable asks whether a parent screen can be reached.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    /**
     * Display rotation read in onCreate. It stays -1 when the window manager returns no default
     * display.
     */
    private int rotation = -1;

	/**
	 * Mode passed to AppStrings.appName when a share has no track text and falls back to the app
	 * name.
	 */
	int shareTextMode = -1;

    /**
     * Track index taken from the launching intent's AutoPlayTrack extra, or -1. It is used once,
     * either when the service connects or when refreshPlaylistView runs with a service, and then
     * reset to -1 so a later reconnect does not start playback again.
     */
    private int autoPlayTrack = -1;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * Tint for the active controls. applyToolbarColor replaces it in onCreate and again when the
     * toolbar swatch arrives, and the shuffle and repeat indicators use it for their on state.
     */
    private int accentColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    private int toolbarColor;

    /**
     * Refresh action item, kept so startRefreshSpinning and stopRefreshSpinning can expand or
     * collapse its action view. It is null while the menu is not built or when refresh is removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a spin is requested before the menu exists, so onCreateOptionsMenu can start it. It
     * is saved across recreation as StartProgressWhenActionReady.
     */
    private boolean refreshSpinning;
    private boolean refreshAvailable;

    /**
     * The list shown on screen. It can be null until a load or expand finishes, and it can be
     * replaced by the service's own copy when both describe the same playlist, so code that reads
     * it checks for null first.
     */
    private Playlist playlist;

    private AudioServiceReceiver audioServiceReceiver;
    private CacheSyncTask cacheSyncTask;

    /**
     * Bound player service. onServiceConnected sets it and onDestroy clears it. Broadcast handlers
     * and clicks may run while it is null.
     */
    private AudioService audioService;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * View inflated for the track-info dialog in onCreateDialog. onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Track-info dialog state. The fields below are saved in onSaveInstanceState and restored in
     * onCreate, so the dialog shows the same text and scroll offset after recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info lookup is waiting on the progress dialog. onPrepareDialog reads it to start
     * a task, and it is saved as GettingTrackInfo so a restored screen resumes the request.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Uri of the last live stream whose metadata lookup came back empty. Being volatile, each read
     * sees the most recent write from any thread.
     */
    volatile String lastBadHtml;
    /**
     * Lookup task in flight. The progress dialog's cancel and onDestroy use it to cancel the task,
     * and it is null when no lookup runs.
     */
    TrackInfoTask metadataTask;

    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * True when the resource arrays describe a playlist that the manager must expand. It decides
     * whether onStop saves the playlist and whether onRestart re-syncs it.
     */
    private boolean playlistExpandable;
    /**
     * Asks refreshPlaylistView or onServiceConnected to play row 0 once a playlist and a service
     * are both present.
     */
    private boolean playFirstOnLoad;

    /**
     * True between onRetainCustomNonConfigurationInstance and the following onPause.
     */
    private boolean configChanging;

    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and row waiting on a permission or settings
     * result. Both return to -1 once the request is granted, refused or cancelled.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    private AudioLoader serviceHolder;
    private AudioCacheService cacheService;

    private boolean cacheServiceBound;
    
    private String statusText;

    /**
     * Player type read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Created with the activity on the main thread. Task callbacks post through it so that dialog
     * changes run on that thread.
     */
    private final Handler handler = new Handler();

    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    /**
     * One toast reused by showToast, so a quick series of mode changes replaces the text instead
     * of queueing several toasts.
     */
    private Toast toast = null;

    /**
     * Returns "audio_event": "Audio" lower-cased gives "audio", and "_event" is appended.
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }
	
    /**
     * Builds the "listening to" text from title, album, artist and year. For example, title
     * "Song", album "A" and year "1999" give "Song (A, 1999)". With an empty title only the uri is
     * used, and showsUri is not consulted. A null item gives an empty text.
     */
    private String getNowPlayingText(AudioItem item)
    {
        String uriText = "";
        if (item != null)
        {
            String text = item.title;
            if (text == null || text.length() <= 0)
            {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                {
                    uriText = item.uri;
                }
            }
            else
            {
                // Get text that describes the item
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear)
                {
                    text += " (";
                    if (hasAlbum)
                    {
                        text += album;
                        if (hasArtist)
                        {
                            text += ", " + artist;
                        }
                        if (hasYear)
                        {
                            text += ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        text += artist;
                        if (hasYear)
                        {
                            text += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        text += year;
                    }
                    text += ")";
                }
                // A shareable uri follows the text after a space. For example, title "Song" with
                // no album, artist or year and a shareable uri u gives "Song u".
                if (item.hasShareableUri())
                {
                    if (text.length() > 0)
                    {
                        text += " ";
                    }
                    text += item.uri;
                }
                uriText = text;
            }
        }
        // An empty result is returned as "" rather than passed through listening_to, so callers
        // can detect it by length and substitute the app name.
        return uriText.length() == 0 ? "" : getString(R.string.listening_to, uriText);
    }

    /**
     * Sets the track at row soundSetting as ringtone (type 1), notification (type 2) or alarm
     * (type 3), but only with WRITE_EXTERNAL_STORAGE held. Without it, the type and row are parked
     * and a permission request is made whose request code is the type, so
     * onRequestPermissionsResult can map the code back to a RingtoneManager type. When the
     * platform asks for a rationale, a dialog explains the request first.
     */
    private void setSoundWithStorageCheck(int type, int soundSetting)
    {
        pendingPermissionType = type;
        pendingTrackIndex = soundSetting;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
        	if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
	            showPermissionDialog(getString(R.string.file_save_permission_request), 
                    new DialogInterface.OnClickListener() {
	                    @Override
	                    public void onClick(DialogInterface dialog, int which) {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The parked type doubles as the request code, which is how the
                                // result handler knows which sound to set.
                                ActivityCompat.requestPermissions(
                                    Audio364516.this,
                                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Declining drops the parked request, so a later result cannot act
                                // on a stale row.
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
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
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
            	});
            }
            else 
            {
            	ActivityCompat.requestPermissions(
                    Audio364516.this, 
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
                    type);
            }
        } 
        else 
        {
            // With storage permission already held, the sound is set immediately and the parked
            // state is cleared. A type outside 1 to 3 does nothing.
            switch (type)
            {
                case 1:
                    setAudioAsSound(soundSetting, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAudioAsSound(soundSetting, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAudioAsSound(soundSetting, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument. Back or
     * an outside touch goes to the cancel listener instead, so both paths must clear any parked
     * state.
     */
    private void showPermissionDialog(
        String message,
        DialogInterface.OnClickListener clickListener,
        DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the row
     * holds an item, that the item is not a live stream and, for ringtones only, that the device
     * has a phone radio. The first failed check shows a long toast. When every check passes,
     * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type as
     * start-intent extras.
     */
    private void setAudioAsSound(int position, int type)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            AudioItem item;
            if (playlist != null)
            {
                item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item == null) 
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                } 
                else if (item.type.isLiveStream())
                {
                    Toast.makeText(
                        this, 
                        getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                        Toast.LENGTH_LONG).show();
                } 
                else if (!isCellularAvailable() && type == RingtoneManager.TYPE_RINGTONE)
                {
                    // Ringtones are refused when isCellularAvailable is false, which happens only
                    // when a TelephonyManager exists and reports PHONE_TYPE_NONE.
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } 
                else 
                {
                    // SetRingtoneService's replies come back as RINGTONE_SET or ERROR broadcasts
                    // to SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev710560.app830307.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev710560.app830307.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev710560.app830307.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            }
            else 
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else 
        {
            Toast.makeText(
                Audio364516.this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts. Any other value throws
     * IllegalArgumentException, so callers pass only the three types shown.
     */
    private String getSoundTypeName(int type)
    {
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Sends the manager's LOAD action for this screen's saved JSON file, with the age limit as the
     * MAX_AGE_MILLISECS extra. onCreate passes one day or 0, and onRestart passes one day.
     */
    private void startLoadPlaylist(long maxAgeMillis)
    {
        // Ask the playlist manager to load the saved playlist. If it can't,
        // the receiver expands a new one.

        Intent intent = new Intent(
                "com.mivorio.dev710560.app830307.Audio364516.PlaylistManager.action.LOAD",
                null,
                this,
                Audio364516_PlaylistManager.class);
        // This file name must match the one used by savePlaylistToStorage, expandPlaylist and the
        // play-intent's load PendingIntent so all of them refer to the same saved playlist.
        intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.FILENAME", "Audio364516_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Connection for AudioService. On connect it refreshes the player, resumes blinking if this
     * playlist is paused, syncs the playlists in both directions, then uses up any pending
     * auto-play request. Disconnect clears only the bound flag, so audioService keeps its last
     * value until onDestroy.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
			// The binder is expected to be a ServiceBinder wrapping the service. The null checks
			// on audioService below cover a reference that has already gone.
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;
            // updatePlayerState runs before the playlist sync, so it compares against the playlist
            // this screen held before any adoption below.
            updatePlayerState();
                
            // If we've already been playing and are paused, start blinking.

            if (audioService != null && isPlayingCurrentPlaylist())
            {
                AudioService.PlaybackState state = audioService.getState();
                if (state == AudioService.PlaybackState.Paused && blinker != null)
                {
                    blinker.start();
                }
            }
        
            // Sync playlist with service.

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no tracks takes this playlist with offset 0 and continue-playback
                // off, so it plays from the shown list from then on.
                if (servicePlaylist == null || servicePlaylist.size() == 0) 
                {
                    audioService.setPlaylist(playlist);
                    audioService.playlistOffset = 0;
                    audioService.setContinuePlayback(false);
                } 
                else 
                {
                    // If the playlists match, adopt the service's copy.
					
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        // Adopting the service's object makes the adapter, the buttons and the
                        // service share one current index and order. When the playlists differ,
                        // each side keeps its own and the service is not disturbed.
                        playlist = servicePlaylist;
                        audioService.playlistOffset = 0;
                        audioService.setContinuePlayback(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // autoPlayTrack takes precedence over playFirstOnLoad. Both are cleared after use
                // so a later reconnect does not start playback again.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnLoad = false;
                } 
                else if (playFirstOnLoad)
                {
                    playTrack(0);
                    playFirstOnLoad = false;
                }
            }

            // Now that we have a playlist, update indicators

            updateShuffleIndicator(getSavedShuffleMode());
            updateRepeatIndicator(getSavedRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService. On connect it calls mergeCache with the shared cache file
     * name, then openCache with this screen's own file, in that order. Disconnect clears the bound
     * flag and serviceHolder, while cacheService keeps its reference.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
			cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheServiceBound = true;
            cacheService.mergeCache("audio_cache.dat");
            cacheService.openCache("Audio364516_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheServiceBound = false;
            serviceHolder = null;
        }
    };

    /**
     * Routes the player buttons. Play, pause and stop become start intents built from the
     * service's own action strings and are ignored while there is no service. Previous and next go
     * to the service only while it plays this playlist; otherwise they move this playlist's index
     * and redraw the rows. The two indicators cycle their saved modes.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }
        int id = view.getId();
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                // Play first hands the service this playlist with offset 0, so it starts from the
                // shown list at that list's current index, or at 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.playlistOffset = 0;                        
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev710560.app830307.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev710560.app830307.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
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
            // When the service plays this playlist it owns the current index, so the step is sent
            // to it; stepping the local copy here instead would put the list and the player out of
            // step.
            if (isPlayingCurrentPlaylist())
            {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } 
            else 
            {
                if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                } 
                else 
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } 
        else if (id == R.id.next)
        {
            if (isPlayingCurrentPlaylist())
            {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } 
            else 
            {
                if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                } 
                else 
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } 
        else if (id == R.id.indicator_shuffle)
        {
            // Any mode other than SEQUENTIAL counts as on, so a click lands on SEQUENTIAL or
            // SHUFFLE and the toast says which.
            Playlist.ShuffleMode newMode;
            String toastText;
            Playlist.ShuffleMode mode = getSavedShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                newMode = Playlist.ShuffleMode.SHUFFLE;
                toastText = getString(R.string.audio_shuffle_is_on);
            } 
            else 
            {
                newMode = Playlist.ShuffleMode.SEQUENTIAL;
                toastText = getString(R.string.audio_shuffle_is_off);
            }
            setShuffleMode(newMode, toastText);
        } 
        else if (id == R.id.indicator_repeat)
        {
            Playlist.RepeatMode newMode = null;
            String toastText = null;
            Playlist.RepeatMode mode = getSavedRepeatMode();
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again. A mode outside
            // those three leaves newMode and toastText null, and the check below then changes
            // nothing.
            switch (mode)
            {
                case OFF:
                    newMode = Playlist.RepeatMode.ONE_TRACK;
                    toastText = getString(R.string.repeating_current_song);
                    break;
                case ONE_TRACK:
                    newMode = Playlist.RepeatMode.ALL_TRACKS;
                    toastText = getString(R.string.repeating_all_songs);
                    break;
                case ALL_TRACKS:
                    newMode = Playlist.RepeatMode.OFF;
                    toastText = getString(R.string.repeat_is_off);
                    break;
            }
            if (newMode != null && toastText != null)
            {
                setRepeatMode(newMode, toastText);
            }
        }
    }

    /**
     * Row tap from the adapter. A negative position means no row and is ignored; any other
     * position plays.
     */
    @Override
    public void onItemClick(int position)
    {
		if (position < 0)
			return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for a row. The group id carries the action (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share) and the item id carries the row position, both of which
     * onContextItemSelected reads back. A missing playlist or an invalid row leaves the menu
     * empty.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position)
    {
        if (playlist == null)
        {
            return;
        }

        if (!playlist.isValidIndex(position))
        {
            return;
        }

        AudioItem item = playlist.getItem(position);
        boolean menuGenerated = false;
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            // Because the item id is the row position, onContextItemSelected treats an id of -1 as
            // no row and passes it to the superclass.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            menuGenerated = true;
        }
        if (!menuGenerated)
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Each sound entry depends on its allowed flag, and ringtone also needs a phone radio.
        // With the flag values below, only info and share appear.
        if (ringtoneAllowed && isCellularAvailable())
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

    /**
     * Takes the row from the item id and the action from the group id. Sound actions pass a
     * write-settings check and then a storage-permission check before setAudioAsSound. Groups 11
     * to 19 cover cached playback, download, cancel, play, pause, stop, position reset and delete.
     * Known groups return true even when a guard skipped the work, while unknown groups and an id
     * of -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int position = item.getItemId();
        if (position != -1)
        {
            int groupId = item.getGroupId();
            switch (groupId)  
            {
                case 1:
                    if (ringtoneAllowed)
                    {
                        // From Android 6.0 on, changing system sounds needs the write-settings
                        // grant. Without it the user is sent to the settings screen first, and
                        // onActivityResult then resumes with the parked type and row.
                        if (canWriteSettings())
                        {
                            setSoundWithStorageCheck(1, position);
                        }
                        else 
                        {
                            requestWriteSettingsThenSet(1, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed)
                    {
                        if (canWriteSettings())
                        {
                            setSoundWithStorageCheck(2, position);
                        }
                        else
                        {
                            requestWriteSettingsThenSet(2, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed)
                    {
                        if (canWriteSettings())
                        {
                            setSoundWithStorageCheck(3, position);
                        }
                        else
                        {
                            requestWriteSettingsThenSet(3, position);
                        }
                    }
                    break;
                case 4:
                    if (shareAllowed)
                    {
                        Intent shareIntent = null;
                        if (playlist != null)
                        {
                            AudioItem shareItem = playlist.getItem(position);
                            if (shareItem != null)
                            {
                                // An item with neither title nor uri gives empty text, and the
                                // share then falls back to "listening to" plus the app name.
                                String messageText = getNowPlayingText(shareItem);
                                if (messageText.length() == 0)
                                {
                                    messageText = 
                                        getString(
                                            R.string.listening_to,
                                            AppStrings.appName(this, shareTextMode));
								}
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, messageText);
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
                        }
                    }
                    break;
                case 6:
                    if (playlist != null)
                    {
                        AudioItem infoItem = playlist.getItem(position);
                        if (infoItem != null)
                        {
                            infoItem.type.isLiveStream();
                            // The item is parked for onPrepareDialog, which starts the lookup when
                            // the progress dialog is shown and removes the dialog if the item is
                            // gone.
                            pendingTrackInfoItem = infoItem;
                            showDialog(REQUEST_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                // Download-then-play for a downloadable, non-live row. A PLAY intent for the row
                // is wrapped in a PendingIntent and handed to the cache service. The intent
                // carries the playlist id, the manager's action prefix, the title when non-empty,
                // and a second PendingIntent that reloads the saved playlist.
                case 11:
                    if (playlist != null)
                    {
                        AudioItem playItem = playlist.getItem(position);
                        if (playItem != null && playItem.isDownloadable() && !playItem.type.isLiveStream())
                        {
                            // Each PendingIntent takes a fresh request code from IdGenerator.
                            // PendingIntent.getService with flag 0 returns an existing match for
                            // the same intent and code and ignores the new extras, so reusing a
                            // code could start the wrong row.
                            int uniqueId = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = playItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev710560.app830307.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev710560.app830307.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.mivorio.dev710560.app830307.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null)
                            {
                                playIntent.putExtra("com.mivorio.dev710560.app830307.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra(
                                "com.mivorio.dev710560.app830307.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio364516_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                            {
                                playIntent.putExtra("com.mivorio.dev710560.app830307.extra.TITLE", title);
                            }
                            // The load intent is wrapped as well, so whoever fires the PLAY intent
                            // can also have the manager reload this screen's saved playlist.
                            Intent loadIntent = Audio364516_PlaylistManager.createLoadIntent(this, "Audio364516_playlist.json");
                            playIntent.putExtra(
                                "com.mivorio.dev710560.app830307.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            // A null PendingIntent means playback cannot be scheduled, which the
                            // else branch reports with a toast.
                            PendingIntent startPlayingIntent = PendingIntent.getService(this, uniqueId, playIntent, 0);
                            if (startPlayingIntent != null)
                            {
                                // The cache service starts playback through startPlayingIntent once the file is cached.
                                if (cacheService != null)
                                {
                                    cacheService.download(playItem.uri, false, true, startPlayingIntent);
                                }
                                else
                                {
                                    // Without a bound cache service, the same request goes as a
                                    // DOWNLOAD start intent with AUTOPLAY true and the
                                    // PendingIntent attached, using the application context so the
                                    // request does not hold this activity.
                                    Intent intent2 = new Intent("com.mivorio.dev710560.app830307.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent2.putExtra("com.mivorio.dev710560.app830307.extra.FROM_URI", playItem.uri);
                                    intent2.putExtra("com.mivorio.dev710560.app830307.extra.AUTOPLAY", true);
                                    intent2.putExtra("com.mivorio.dev710560.app830307.extra.AUTOPLAY_INTENT", startPlayingIntent);
                                    startService(intent2);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else 
                            {
                                Toast.makeText(
                                        this, 
                                        R.string.error_unable_to_start_audio_service, 
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Download only. Live streams and non-downloadable rows are skipped, and the
                // intent path sets AUTOPLAY false so nothing plays when the file arrives.
                case 12:
                    if (playlist != null)
                    {
                        AudioItem playItem = playlist.getItem(position);
                        if (playItem != null && playItem.isDownloadable() && !playItem.type.isLiveStream())
                        {
                            if (cacheService != null)
                            {
                                cacheService.download(playItem.uri);
                            }
                            else
                            {
                                Intent intent2 = new Intent("com.mivorio.dev710560.app830307.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent2.putExtra("com.mivorio.dev710560.app830307.extra.FROM_URI", playItem.uri);
                                intent2.putExtra("com.mivorio.dev710560.app830307.extra.AUTOPLAY", false);
                                startService(intent2);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancel works only through a bound cache service. There is no intent path, so
                    // the action does nothing while it is unbound.
                    if (playlist != null && cacheService != null)
                    {
                        AudioItem playItem = playlist.getItem(position);
                        if (playItem != null)
                        {
                            cacheService.cancelDownload(playItem.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the row, the same way a tap does.
                case 14:
                case 15:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause, but only if this is the current playlist item
                    {
                        boolean handled = false;
                        if (audioService != null && playlist != null)
                        {
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                            {
                                handled = true;
                            }
                        }
                        // Pause applies only to the row the service is playing. Offset and
                        // continue-playback are reset first, as the stop case below also does.
                        if (handled)
                        {
                            audioService.playlistOffset = 0;
                            audioService.setContinuePlayback(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    // Stop, but only if this is the current playlist item
                    {
                        boolean handled = false;
                        if (audioService != null && playlist != null)
                        {
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                            {
                                handled = true;
                            }
                        }
                        // Stop applies under the same condition as pause, and it is sent only when
                        // this row is current in the service's playlist.
                        if (handled)
                        {
                            audioService.playlistOffset = 0;
                            audioService.setContinuePlayback(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 18:
                    // Reset the playback position
                    {
                        boolean handled = false;
                        if (audioService != null && playlist != null)
                        {
                            // For the row now playing, the service seeks to 0 and the cached
                            // position is cleared as well. The check needs the service, so with no
                            // service the branch is skipped even when a cache service is bound.
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                            {
                                audioService.playlistOffset = 0;
                                audioService.setContinuePlayback(false);
                                audioService.seekTo(0);

                                if (cacheService != null)
                                {
                                    cacheService.setPosition(this.playlist.getUri(position), 0);
                                }
                                handled = true;
                            }
                            else if (cacheService != null)
                            {
                                // For any other row only the stored cache position is reset, which
                                // needs the bound cache service.
                                cacheService.setPosition(this.playlist.getUri(position), 0);
                                handled = true;
                            }
                            // The rows are redrawn only if one of the two resets happened, so
                            // progress shown from the cache updates.
                            if (handled)
                            {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null)
                                {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null)
                    {
                        AudioItem playItem = playlist.getItem(position);
                        if (playItem != null)
                        {
                            // Delete goes to the bound cache service when there is one, and
                            // otherwise as a DELETE start intent with the row's uri.
                            if (cacheService != null)
                            {
                                cacheService.delete(playItem.uri);
                            }
                            else
                            {
                                Intent intent2 = new Intent("com.mivorio.dev710560.app830307.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent2.putExtra("com.mivorio.dev710560.app830307.extra.FROM_URI", playItem.uri);
                                startService(intent2);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Inflates the controls, wires the button listeners, sets up the list, restores dialog and
     * status state from the bundle and reads AutoPlayTrack. It then gets a playlist: if the
     * manager is busy it waits for its broadcast; if the resources describe an expandable playlist
     * it asks for the saved one; otherwise it builds a fixed playlist from the resource arrays at
     * once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // Needed before onStart, which registers all three receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio364516_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id from its own layout instead of taking one
            // from the stub.
            stub.setInflatedId(View.NO_ID);
            View child = stub.inflate();
            if (child == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are kept in fields because updatePlayPauseButtons switches their visibility
        // on every state change.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.next);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        
        // Find the list we're choosing a track from

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip re-measuring itself when adapter contents change,
        // which happens on every notifyDataSetChanged here.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Becomes true when a track-info dialog was open or its lookup was pending. The
        // saved-playlist load below then uses an age limit of 0 instead of one day.
        boolean restoringTrackInfo;
        if (savedInstanceState != null)
        {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // The key LastBad7Html must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null)
            {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else 
        {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 means no auto-play. A value of 0 or more is used once a playlist and a service
            // are both present.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        
        playFirstOnLoad = false;

        // While the manager is loading or expanding, its broadcast will deliver the playlist, so
        // no second request is sent.
        if (!Audio364516_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio364516_track_types, R.array.Audio364516_track_files);
            if (playlistExpandable)
            {
                refreshAvailable = true;
                // The age limit is one day (86400000 ms) normally, and 0 while a track-info dialog
                // is being restored.
                startLoadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else
            {
                // A non-expandable playlist is built here from the four resource arrays with the
                // saved shuffle and repeat modes, and refreshPlaylistView attaches the adapter
                // straight away.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio364516/playlist_830307_710560_364516";
                Playlist.PlaylistExpander resourceExpander =
                    expander.fromResources(
                        this,
                        R.array.Audio364516_track_files,
                        R.array.Audio364516_track_titles,
                        R.array.Audio364516_track_descriptions,
                        R.array.Audio364516_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getSavedShuffleMode();
                resourceExpander.repeatMode = getSavedRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // Only a fresh start recomputes expandability. After recreation, the bundle values
            // restored above are kept.
            if (savedInstanceState == null)
            {
                // Check if this playlist is expandable
                refreshAvailable = 
                    playlistExpandable = 
                        Playlist.isExpandable(this, R.array.Audio364516_track_types, R.array.Audio364516_track_files);
            }
            // While an expand is running, the refresh indicator spins. If the menu is not built
            // yet, startRefreshSpinning defers this.
            if (Audio364516_PlaylistManager.isExpanding(this))
            {
                startRefreshSpinning();
            }
        }
        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// The content ad goes into contentAdLayout; onDelayedAdLoad repeats the same call.
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Remember the display rotation

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            rotation = display.getRotation();
        }

        // -1 asks applyToolbarColor to take the accent from the toolbar theme.
        applyToolbarColor(-1);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running lookup so its callback does not try to show a dialog on a destroyed
     * activity, then drops references to the pending item and the service.
     */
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
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Saves the track-info fields, the status text and the refresh flags under the keys onCreate
     * reads back. The pending item is written only when one exists.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrackInfoItem != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live scroll view only while the dialog shows;
        // otherwise the last stored offset is saved.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshAvailable);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Marks a configuration change in progress; onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Each time the screen leaves the foreground, the list scroll position and the playlist state
     * are stored before anything else can change them.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaybackPosition();
        configChanging = false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * On return from the stopped state, an expandable playlist is re-synced: EXPANDED status
     * triggers a fresh expand and SAVED a reload with a one-day limit. Any other status leaves the
     * playlist as it is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audio364516_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            } 
            else if (status == PlaylistStatus.SAVED)
            {
                startLoadPlaylist(86400000L);
            }
        }
    }
    
    /**
     * Binds AudioService with BIND_AUTO_CREATE unless a bind is live or pending, registers the
     * three local receivers if they are absent, and redraws the player. onStop undoes each of
     * these.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // Read here rather than in onCreate, so a change made on another screen applies when this
        // one returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested blocks a second bindService between the call and onServiceConnected
        // setting serviceBound.
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev710560.app830307.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev710560.app830307.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Listen for broadcasts

        if (audioServiceReceiver == null)
        {
            // Service events: state, now-playing text, position, track change and error.
            // AudioServiceReceiver drops them unless the service plays this playlist.
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app830307.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev710560.app830307.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev710560.app830307.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev710560.app830307.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev710560.app830307.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Replies from SetRingtoneService.
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app830307.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev710560.app830307.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Replies from the playlist manager for load, save and expand, plus its ERROR broadcast
        // carrying a status name.
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app830307.Audio364516.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev710560.app830307.Audio364516.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev710560.app830307.Audio364516.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev710560.app830307.Audio364516.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev710560.app830307.Audio364516.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Redraws the player even before the binding connects, which shows the idle state while
        // audioService is null.
        updatePlayerState();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the cache sync task, unbinds, unregisters everything onStart set up and drops cached
     * views.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // Skipping the save while the manager is busy avoids sending a second request that would
        // race the one in flight.
        if (playlistExpandable && 
            !Audio364516_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylistToStorage();
        }

        // Cancel cache synchronizer task
        if (cacheSyncTask != null)
        {
            // Cancelling with true interrupts the worker, and the task's loops also stop on
            // isCancelled.
            cacheSyncTask.cancel(true);
			cacheSyncTask = null;
        }

        // A bind that was requested but has not connected yet still has to be undone, hence the
        // check on bindRequested as well.
        if (serviceBound || bindRequested) 
        {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Unsubscribe from broadcasts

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

        // Release cached views

        trackTitleView = null;
        // The cached title and seek bar are looked up again on next use. Until updatePlayerState
        // runs, position broadcasts skip the bar because it is null.
        seekBar = null;

        // Collapses the refresh item and clears refreshSpinning, so a spin does not carry into the
        // next start unless something asks again.
        stopRefreshSpinning();
    }

    /**
     * Checks the submenu entries that match the saved shuffle and repeat modes each time the menu
     * is about to show, so they follow changes made through the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) 
    {
        // Set current shuffle mode
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null)
            {
                int shuffleItemId = R.id.shuffle_mode_off;
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                // Any mode other than SEQUENTIAL checks the on entry.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    shuffleItemId = R.id.shuffle_mode_off;
                }
                else 
                {
                    shuffleItemId = R.id.shuffle_mode_on;
                }
                MenuItem item = shuffleSubMenu.findItem(shuffleItemId);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }
        
        // Set current repeat mode
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null)
            {
                int repeatItemId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                switch (repeatMode)
                {
                    case OFF:
                        repeatItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = repeatSubMenu.findItem(repeatItemId);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Removes share when shareMenuVisible is false and refresh when refreshAvailable is false.
     * Keeping the refresh item in refreshMenuItem lets a spin requested earlier start now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is pinned to the toolbar with its icon when shown.
        if (shareMenuVisible)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        
        // Remove refresh option unless it's enabled
        if (refreshAvailable)
        {
            // A spin requested before the menu existed starts here, and startRefreshSpinning
            // clears the deferred flag.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning)
            {
                startRefreshSpinning();
            }
        }
        else
        {
            // Clearing the field makes later spin requests defer instead of acting on a removed
            // item.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Handles the toolbar menu. Refresh saves the list position and re-expands, stop goes to the
     * service, repeat entries need a playlist, and share builds its text from the service, then
     * from the playlist, then from the app name. Items left unhandled go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
            // The list position is saved first because the expand replaces the adapter's playlist
            // and refreshPlaylistView scrolls back to the saved row.
            case R.id.refresh:
                // Save the list position, then expand the playlist again
                savePlaybackPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            // Without a playlist, handled stays false and the superclass gets the item.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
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
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.share:
                {
                    String nowPlayingText = "";
                    // A prepared service supplies the text even if it plays another playlist,
                    // since the share describes what is heard.
                    if (audioService != null && audioService.isPrepared())
                    {
                        // We are currently playing
                        String stateText = audioService.getNowPlayingText();
                        // The service's text is skipped when it is empty or equals no_track, so
                        // the share never says "listening to" no track.
                        if (stateText != null && stateText.length() > 0 && !stateText.equals(getString(R.string.no_track)))
                        {
                            nowPlayingText = getString(R.string.listening_to, stateText);
                        }
                        AudioItem shareItem = audioService.getCurrentItem();
                        if (shareItem != null && shareItem.hasShareableUri())
                        {
                            if (nowPlayingText.length() > 0)
                            {
                                nowPlayingText += " ";
                            }
                            nowPlayingText += shareItem.uri;
                        }
                    }
                    else if (playlist != null && playlist.getCurrentIndex() != -1)
                    {
                        // We're not currently playing, but are positioned on a playlist item.
                        AudioItem shareItem = playlist.getCurrentItem();
                        // Not playing, but a current row exists: the text is built by
                        // getNowPlayingText from that item's title, album, artist, year and
                        // shareable uri.
                        nowPlayingText = getNowPlayingText(shareItem);
                    }
                    // With neither source giving text, the share names the app instead.
                    if (nowPlayingText.length() == 0)
                    {
                        nowPlayingText = 
                            getString(
                                R.string.listening_to, 
                                AppStrings.appName(this, shareTextMode));
                    }
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                    startActivity(shareIntent);
                }
                handled = true;
                break;
        }
        if (!handled)
        {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Parent class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio364516_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Delegates to the shared helper with the "material" key.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * audio_main must contain the ids looked up in onCreate, such as music_controls, recycler and
     * contentAdLayout.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts, and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver 
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String intentAction = intent.getAction();
            if (!"com.mivorio.dev710560.app830307.SetRingtoneService.RINGTONE_SET".equals(intentAction))
            {
                "com.mivorio.dev710560.app830307.SetRingtoneService.ERROR".equals(intentAction);
            }
        }
    }

    /**
     * Applies the manager's replies. LOADED and EXPANDED take the manager's current playlist,
     * reapply the saved modes, sync the service and refresh the views. LOADED also saves the
     * playlist and redraws the player, while EXPANDED stops the spinner. NOT_LOADED falls back to
     * expanding, and an ERROR carrying ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String intentAction = intent.getAction();
            if ("com.mivorio.dev710560.app830307.Audio364516.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction))
            {
                // needReset is computed before the playlist is replaced. It is true only when the
                // service has no playlist or plays the one this screen showed, so a service
                // playing some other playlist is not switched over.
                boolean needReset = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                // The manager hands the playlist over through a static field rather than in the
                // intent.
                Playlist loadedPlaylist = Audio364516_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    // The loaded list's own modes are overridden by the saved preferences, which
                    // the indicators and menu checks also read.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
					applyPlaylistToService(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    // Saving right after a load rewrites the file with the reapplied modes.
                    savePlaylistToStorage();
                    // applyPlaylistToService already gives the service this playlist when it has
                    // one, so this reset matters mainly when the service's playlist was null.
                    if (needReset)
                    {
				        audioService.setPlaylist(playlist);
                        audioService.playlistOffset = 0;
                    }
                    updatePlayerState();
                    if (audioService != null && isPlayingCurrentPlaylist())
                    {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Paused && blinker != null)
                        {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev710560.app830307.Audio364516.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction))
            {
                // A saved playlist that could not be loaded is rebuilt by expanding, which then
                // replies with EXPANDED or ERROR.
                expandPlaylist();
            }
            else if ("com.mivorio.dev710560.app830307.Audio364516.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction))
            {
                boolean needReset = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist loadedPlaylist = Audio364516_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
					applyPlaylistToService(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    if (needReset)
                    { 
				        audioService.setPlaylist(playlist);
                        audioService.playlistOffset = 0;
                    }
                }
                // The spinner stops after every EXPANDED broadcast, even one without a playlist.
                stopRefreshSpinning();
            }
            else if ("com.mivorio.dev710560.app830307.Audio364516.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction))
            {
            }
            else if ("com.mivorio.dev710560.app830307.Audio364516.PlaylistManager.broadcast.ERROR".equals(intentAction))
            {
                String statusValue = intent.getStringExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.STATUS");
                if (statusValue != null)
                {
                    // valueOf throws on a status string that is not a PlaylistStatus name. The
                    // manager must send exact constant names.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshSpinning();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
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
     * Reacts to service broadcasts only while the service plays this screen's playlist; events for
     * any other playlist are dropped before the action is read.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
	    public void onReceive(Context context, Intent intent) 
        {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist())
            {
                return;
            }
            if ("com.mivorio.dev710560.app830307.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.mivorio.dev710560.app830307.extra.STATE");
                intent.getIntExtra("com.mivorio.dev710560.app830307.extra.PLAYER_TYPE", 0);
                // valueOf throws on a null or unknown state name, so the STATE extra must hold a
                // PlaybackState constant name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state)
                {
                    // Preparing shows the new title, the pause button and a zeroed bar and time,
                    // because the old track's progress no longer applies.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updatePlayerState();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows the play button and starts blinking the current time; the
                    // Playing and Stopped cases stop the blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                        break;
                    // Stopped looks the bar up again because onStop may have dropped the cached
                    // one.
                    case Stopped:
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // On stop, the title is cleared unless it already reads no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            } 
            else if ("com.mivorio.dev710560.app830307.broadcast.POSITION_CHANGED".equals(action)) 
            {
                // Positions arriving while the bar is not cached are skipped; updatePlayerState
                // sets the position again when it looks the bar up.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.mivorio.dev710560.app830307.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } 
            else if ("com.mivorio.dev710560.app830307.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev710560.app830307.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. After a stop, non-empty text is blanked unless the
                // title already reads no_track, so a stopped player does not keep naming a track.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } 
            else if ("com.mivorio.dev710560.app830307.broadcast.TRACK_CHANGED".equals(action))
            {
            } 
            else if ("com.mivorio.dev710560.app830307.broadcast.ERROR".equals(action))
            {
                // A service error replaces the title until the next text or state change.
                String errorText = intent.getStringExtra("com.mivorio.dev710560.app830307.extra.ERROR_MESSAGE");
                if (errorText != null)
                {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    private SharedPreferences getPlayerPreferences()
    {
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored ShuffleMode name, with SEQUENTIAL as the default. valueOf either returns a
     * constant or throws, so the playlist and service fallbacks below are reached only when no
     * preferences object is returned.
     */
    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null)
        {
            String shuffleModeName = prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                return playlist.shuffleMode;
            } 
            if (audioService != null)
            {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Sets the mode on this playlist and on the service's playlist, reshuffles when turning
     * shuffle on, updates the indicator, stores the mode and shows the toast if one was given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText)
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
        Playlist currentPlaylist = null;
        if (audioService != null)
        {
            currentPlaylist = audioService.getPlaylist();
        }
        if (currentPlaylist != null)
        {
            currentPlaylist.shuffleMode = shuffleMode;
            // The service's list is shuffled only if its order differs from this one. When both
            // fields hold the same object it was just shuffled above and already has the same
            // order, so it is not shuffled twice.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !currentPlaylist.hasSameOrder(playlist)))
            {
                currentPlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                // commit writes synchronously, so the next getSavedShuffleMode sees the new value
                // at once.
                prefsEditor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    /**
     * Tints the shuffle indicator to the given mode: SEQUENTIAL resets the icon and uses
     * inactiveColor, SHUFFLE keeps the icon and uses accentColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
        {
            int iconColor;
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iconColor = inactiveColor;
                    break;
                case SHUFFLE:
                    iconColor = accentColor;
                    break;
                default:
                    imageButton.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(
                        inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(
                iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Same scheme as getSavedShuffleMode, with OFF as the default. The fallbacks below run only
     * when no preferences object is returned.
     */
    private Playlist.RepeatMode getSavedRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null)
        {
            String repeatModeName = prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                return playlist.repeatMode;
            }
            if (audioService != null)
            {
                return audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Sets the mode on the service and on this playlist, updates the indicator, stores the mode
     * with commit and shows the toast if one was given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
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
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString(PREF_REPEAT_MODE, repeatMode.name());
                prefsEditor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    /**
     * OFF and ALL_TRACKS share the plain repeat icon and differ by tint; ONE_TRACK has its own
     * icon. Any other value gets the plain icon in inactiveColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView imageButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageButton != null)
        {
            int iconColor;
            switch (repeatMode)
            {
                case OFF:
                    imageButton.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp)); 
                    iconColor = inactiveColor;
                    break;
                case ONE_TRACK:
                    imageButton.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iconColor = accentColor;
                    break;
                case ALL_TRACKS:
                    imageButton.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageButton.setColorFilter(
                        ThemeUtils.themeAttrColor(this, R.attr.colorPrimary));
                    iconColor = accentColor;
                    break;
                default:
                    imageButton.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageButton.setColorFilter(
                        inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(
                iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * False when either the service or the playlist is missing; otherwise isSamePlaylist against
     * the service's playlist decides. Most player updates and both receivers depend on this check.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        if (audioService == null || playlist == null)
        {
            return false;
        }
        return playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Feature switches for the toolbar share item and the row menu. With these values the row menu
     * offers track info and share only.
     */
    private boolean shareMenuVisible = true;
    
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;

    /**
     * Before Android 6.0 the write-settings permission is granted at install time, so true is
     * returned without asking.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Hands a freshly loaded playlist to the service while keeping the current track. If the
     * service's list is the same playlist but not equal, its current item is found in the new list
     * by item, then by uri, and made current. A different playlist makes the method return with
     * the service untouched. Otherwise the playback state is copied and the service gets the new
     * list with offset 0.
     */
    private void applyPlaylistToService(Playlist playlist)
    {
        if (audioService != null && playlist != null)
        {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null)
            {
                Playlist.checkConsistency();
                // The comparison uses this.playlist. Both callers assign the argument to it first,
                // so this compares the service's list with the new one.
                if (!currentPlaylist.isEqualTo(this.playlist))
                {
                    if (!currentPlaylist.isSamePlaylist(playlist))
                    {
                        return;
                    }

                    // Keep the service's current track selected in the new playlist
                    int index = currentPlaylist.getCurrentIndex();
                    // The service's own index is trusted only while it still points at the item
                    // being played. Otherwise the item is searched for; for example, a track that
                    // moved from row 3 to row 5 is found at 5 by indexOf.
                    if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = playlist.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = playlist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // A miss leaves the index at -1, which isValidIndex rejects, so the new list
                    // keeps its own current index.
                    if (playlist.isValidIndex(index))
                    {
                        playlist.setCurrentIndex(index);
                    }
                }
                // Copying the state lets rows draw the playing or paused look before the next
                // state broadcast.
                playlist.playbackState = audioService.getState();
            }
            // Reached when the service has no playlist too, so a service with no tracks takes the
            // new list as it is.
            audioService.setPlaylist(playlist);
            audioService.playlistOffset = 0;
        }
    }

    /**
     * Looks the view up only when it is not cached, and does nothing if the layout has no such
     * view.
     */
    private void setCurrentTimeText(String time)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    /**
     * Same lazy lookup as setCurrentTimeText, for the total-time view.
     */
    private void setTotalTimeText(String time)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(time);
        }
    }

    /**
     * statusText is recorded even when the view is missing. It is saved in the bundle and compared
     * against no_track in several places.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Back from the write-settings screen: if the grant is now held and a sound request is parked,
     * the storage check continues it; otherwise the parked request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
        if (requestCode == REQUEST_WRITE_SETTINGS) 
        {
            if (canWriteSettings())
            {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1)
                {
                    setSoundWithStorageCheck(pendingPermissionType, pendingTrackIndex);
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

    /**
     * Parks the request, then asks the user to open the write-settings screen for this package.
     * The result comes back to onActivityResult under REQUEST_WRITE_SETTINGS.
     */
    private void requestWriteSettingsThenSet(int type, int soundSetting)
    {
        pendingPermissionType = type;
        pendingTrackIndex = soundSetting;
        showPermissionDialog(
            getString(R.string.write_settings_permission_request), 
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package uri opens the settings screen on this app's own entry.
                            intent.setData(Uri.parse("package:com.mivorio.dev710560.app830307"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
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
                public void onCancel(DialogInterface dialog) {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * Request codes 1 to 3 are the sound types used by setSoundWithStorageCheck, and a grant sets
     * the parked row as that sound. Any other code goes to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(
        int requestCode,
        String[] permissions,
        int[] grantResults)
    {
        switch (requestCode) {
            case 1: 
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && 
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) 
                {
                    setAudioAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2: 
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && 
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) 
                {
                    setAudioAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3: 
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && 
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) 
                {
                    setAudioAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending state is cleared after every result, including refusal and codes handled by
        // the superclass.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    private boolean isCellularAvailable()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as available; only a reported PHONE_TYPE_NONE makes
        // this false.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Blinking may leave the time text invisible, so stopping also makes it visible again. Both
     * the blinker and the cached time view must exist.
     */
    private void stopBlinking()
    {
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // True when the cached file exists on storage
    private boolean cacheFileExists(String fileName)
    {
        // Asks the cache service for the file's path and checks the disk. A null or empty name, or
        // no bound cache service, counts as missing.
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * serviceBound is set by onServiceConnected. bindRequested covers the time between bindService
     * and that callback, and onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Background pass that reconciles cache entries with files on disk and with the service's
     * playback, returning whether the list needs redrawing. It reads the owner's playlist and
     * services from the worker thread.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object>
    {
        /**
         * Activity whose fields the task reads; doInBackground dereferences it without a null
         * check.
         */
        Audio364516 owner;
        @Override
        protected final Object doInBackground(Object... params) 
        {
            // Set whenever an entry's downloaded flag or state changes, and returned as the task
            // result.
            boolean needRefresh = false;
            if (owner.playlist != null && owner.cacheService != null)
            {
                // Storage and download availability are read once per pass, so every row is judged
                // against the same conditions.
                boolean useCache = NetworkState.isStorageAvailable();
                boolean useNetwork = NetworkState.isDownloadAllowed();
                if (owner.audioService != null)
                {
                    // When the service plays another playlist, nowPlayingItem is
                    // AudioItem.empty(), so no row matches as playing below.
                    boolean isPlayingCurrentPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    AudioItem nowPlayingItem = 
                        isPlayingCurrentPlaylist ? 
                            owner.audioService.getCurrentItem() : 
                            AudioItem.empty();
                    // The loop checks isCancelled on each row, so onStop's cancel ends the pass
                    // early.
                    for (int i = 0, count = owner.playlist.size(); i < count && !isCancelled(); ++i)
                    {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem == null)
                        {
                            continue;
                        }
                        String uri = audioItem.uri;
                        boolean isPlayingUri = audioItem.isSameAs(nowPlayingItem);

                        if (owner.cacheService.contains(uri))
                        {
                            CacheItem cacheItem = owner.cacheService.getItem(uri);
                            // A downloaded entry whose file is gone, or whose storage is
                            // unavailable, loses its downloaded flag.
                            if (cacheItem.downloaded)
                            {
                                if (!(useCache && owner.cacheFileExists(cacheItem.fileName)))
                                {
                                    owner.cacheService.setDownloaded(uri, false);
                                    needRefresh = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // An entry in the DOWNLOADED state without the flag is settled by
                                // the file check: it becomes downloaded if the file exists, and
                                // NONE otherwise.
                                if (useCache && owner.cacheFileExists(cacheItem.fileName))
                                {
                                    owner.cacheService.setDownloaded(uri, true);
                                }
                                else
                                {
                                    owner.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                                needRefresh = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
							// Queued rows start downloading when the network allows it, except
							// live streams and rows that cannot be downloaded.
							if (useNetwork && state == CacheItem.CacheState.QUEUED)
							{
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                {
                                    owner.cacheService.download(audioItem.uri);
                                }
                            }
                            else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                            {
                                // Stop playing if this is not the selected item
                                if (!isPlayingCurrentPlaylist || !isPlayingUri)
                                {
                                    owner.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    needRefresh = true;
                                }
                            }
                        }
                        // The playing row's cache state mirrors the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused. Any other service state leaves it.
                        if (isPlayingCurrentPlaylist && isPlayingUri)
                        {
                            if (owner.audioService.isPlaying())
                            {
                                owner.cacheService.setState(
                                    uri, 
                                    owner.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                needRefresh = true;
                            } 
                            else if (owner.audioService.isPaused())
                            {
                                owner.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                needRefresh = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a service, only the downloaded flags are reconciled; rows already in
                    // agreement are skipped with continue.
                    for (int i = 0, count = owner.playlist.size(); i < count && !isCancelled(); ++i)
                    {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem == null)
                        {
                            continue;
                        }
                        String uri = audioItem.uri;

                        if (owner.cacheService.contains(uri))
                        {
                            CacheItem cacheItem = owner.cacheService.getItem(uri);
                            // The file exists, so the flag is correct and the row needs no change.
                            if (cacheItem.downloaded)
                            {
                                if (useCache && owner.cacheFileExists(cacheItem.fileName))
                                {
                                    continue;
                                }
                                owner.cacheService.setDownloaded(uri, false);
                            }
                            else
                            {
                                // Rows that are neither flagged downloaded nor in the DOWNLOADED
                                // state have nothing to reconcile.
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                {
                                    continue;
                                }
                                if (useCache && owner.cacheFileExists(cacheItem.fileName))
                                {
                                    owner.cacheService.setDownloaded(uri, true);
                                }
                                else
                                {
                                    owner.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            needRefresh = true;
                        }
                    }
                }
            }
            return new Boolean(needRefresh);
        }
    	@Override 
        protected final void onPostExecute(Object result) 
        {
            Boolean needDataSetChanged = (Boolean)result;
            // The list redraws only when the task finished uncancelled and changed something.
            if (!isCancelled() && needDataSetChanged)
            {
                if (owner.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
        @Override 
        protected final void onCancelled() 
        {
        }
    }

    /**
     * Sends a SAVE request for this screen's JSON file. The playlist travels through the manager's
     * static current playlist rather than in the intent, so setCurrentPlaylist must run before the
     * request.
     */
    private void savePlaylistToStorage()
    {
        // Ask the playlist manager to save the playlist
        Intent intent = new Intent(
                "com.mivorio.dev710560.app830307.Audio364516.PlaylistManager.action.SAVE", 
                null,
                this,
                Audio364516_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.FILENAME", "Audio364516_playlist.json");
        Audio364516_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Marks the row current, then, if the adapter has an item there and the service is known,
     * gives the service this playlist and sends a play intent for the row. If the binding is not
     * live it binds again with the same intent and returns, leaving the redraw to
     * onServiceConnected.
     */
    private void playTrack(int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The adapter's item is checked rather than the playlist's, so a row the adapter cannot
        // supply does not start playback, even though the current index has already moved.
        if ((adapter != null ? (AudioItem)adapter.getItem(position) : null) != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playlistOffset = 0;
            audioService.setContinuePlayback(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev710560.app830307.extra.TRACK_INDEX", position);
            startService(intent);
            // Dropping the cached title view makes updatePlayerState take the title from the
            // service.
            trackTitleView = null;
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerState();
        }
    }

    /**
     * Attaches an adapter on the first call and swaps the playlist in on later ones, scrolls to
     * the saved list row, then may start playback. A pending autoPlayTrack or playFirstOnLoad
     * plays only when the service is stopped, or is paused on another playlist.
     */
    private void refreshPlaylistView()
    {
        // Get the activity's list, and attach its adapter
    
        if (recyclerView == null)
        {
            return;
        }
        
        // The adapter receives this activity three times, as context, click listener and
        // context-menu listener.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(
                new PlaylistAdapter(
                    this, 
                    this, 
                    this, 
                    playlist,
                    R.layout.audio_list_row_audio364516));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll list position to saved location

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            // The row comes from the activity's own preferences as written by
            // savePlaybackPosition, and defaults to 0.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Start auto-play if requested

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so this reads "stopped, or paused on another
                // playlist". For example, a service paused on this same playlist is left alone and
                // keeps its paused track.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                {
                    playTrack(autoPlayTrack);
                }
                // autoPlayTrack is cleared even when playback did not start, so the request is not
                // retried later.
                autoPlayTrack = -1;
            } 
            else if (playFirstOnLoad)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                {
                    playTrack(0);
                }
            }
            else
            {
                return; 
            }
            playFirstOnLoad = false;
        }
    }

    /**
     * Looks the seek bar up again and, when the service plays this playlist, fills it from the
     * service: max from getDuration, position and both time texts, a one-second progress poll
     * while playing, and a listener that seeks on user drags. Otherwise it resets the bar, texts,
     * buttons and title to the idle no_track state and redraws the rows.
     */
    private void updatePlayerState()
    {
        // Update the player view
        
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The service's title is used only when there is no cached title view, no
                    // status text, or the placeholder, so an error text set by a broadcast is not
                    // overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    // -1 means the position is unknown; the bar is set to 0 and the time shows
                    // 0:00.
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
                    if (duration != -1)
                    {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else
                    {
                        setTotalTimeText("0:00");
                    }
                    // Each call while playing posts another poll, and progressUpdater reposts
                    // itself every 1000 ms until the service stops playing.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } 
                else 
                {
                    seekBar.setProgress(0);
                }
				// The listener is replaced on each call. Only user drags seek, and only while this
				// playlist plays, so progress set from broadcasts does not loop back into seeks.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist())
                            {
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
                // Buttons follow the service's playing flag after the bar is set up.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                // The idle state also stops any blinking and redraws the rows, so no row keeps a
                // playing mark.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

	/**
	 * Each time BlinkController runs the Runnable, the current-time view flips between visible and
	 * invisible. Paused playback starts it, and stopBlinking halts it and shows the time again.
	 */
	private BlinkController blinker = new BlinkController(
        new Runnable() {
            @Override
            public void run() {
                if (currentTimeView != null)
                {
                    currentTimeView.setVisibility(
                        blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }});
	/**
	 * The state the next blink applies. It starts false, so the first run hides the time.
	 */
	private boolean blinkVisible = false;

    /**
     * Polls the service's position every second and stops posting itself once the service is no
     * longer playing. A position of -1 is passed to the bar as is, and the time shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getCurrentPosition();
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
                    // The repost happens only while playing, so a pause or stop ends the polling
                    // without an explicit removal.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
	
	/**
	 * Shows pause and hides play only when playing is true and the service plays this playlist;
	 * every other case shows play and hides pause.
	 */
	private void updatePlayPauseButtons(boolean playing)
    {
        boolean useNormalDisplay = false;
        if (playing && isPlayingCurrentPlaylist())
        {
            useNormalDisplay = true;
        }

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (useNormalDisplay)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (useNormalDisplay)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null uri other than the last live stream whose lookup came back empty. For
     * example, after stream s gave no metadata, a second info request for s skips the network and
     * shows empty metadata at once.
     */
    private boolean isNewBadHtml(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Managed dialog ids: 2 is the track-info dialog, 3 the progress dialog shown while a lookup
     * runs.
     */
    static final int REQUEST_TRACK_INFO = 2;
    static final int REQUEST_GETTING_TRACK_INFO = 3;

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
     * Callback from the lookup tasks, which may arrive off the main thread. It clears the pending
     * task and item, then on the handler removes the progress dialog, builds the title and a
     * five-line stream status from the metadata, or the plain title if there is none, and shows
     * the info dialog.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackMetadata metadata)
    {
        metadataTask = null;
        pendingTrackInfoItem = null;
        // Without a handler the result is dropped and the progress dialog stays up.
        if (handler != null)
        {
		    handler.post(
			    new Runnable() {
                    @Override
				    public void run() {
                        // The progress dialog is removed before the info dialog is shown, so the
                        // two never stack.
                        removeDialog(REQUEST_GETTING_TRACK_INFO);
                        // Both a null result and the shared empty instance count as no metadata,
                        // and the empty one is compared by reference.
                        if (metadata != null && metadata != TrackMetadata.empty())
                        {
                            String eol = System.getProperty("line.separator");
                            // A song title adds a second paragraph after two line breaks; for
                            // example, item "Station" and song "Tune" give "Station", a blank
                            // line, then "Tune".
                            if (metadata.getSongTitle().length() > 0)
                            {
                                trackInfoTitle = audioItem.title + eol + eol + metadata.getSongTitle();
                            }
                            else
                            {
                                trackInfoTitle = audioItem.title;
                            }
                            // A nonzero status reads as online and zero as offline.
                            String statusText = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                            String currentListeners = getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
                            String peakListeners = getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                            String maxListeners = getString(R.string.metadata_max_listeners, metadata.maxListeners);
                            String bitrateText = getString(R.string.metadata_bitrate, metadata.bitrate);
                            // Five lines joined with the platform line separator: status, current
                            // and unique listeners, peak, maximum, and bitrate.
                            trackInfoShoutcast = 
                                statusText + eol +
                                currentListeners + eol + 
                                peakListeners + eol + 
                                maxListeners + eol + 
                                bitrateText;
                        }
                        else 
                        {
                            trackInfoTitle = audioItem.title;
                            trackInfoShoutcast = "";
                        }
                        // Artist, album and year are blanked here, so onPrepareDialog hides those
                        // sections for every lookup result.
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = audioItem.description;
                        trackInfoScrollY = 0;
                        // Set before showDialog because onPrepareDialog fills the view only while
                        // this flag is true.
                        showingTrackInfo = true;
                        showDialog(REQUEST_TRACK_INFO);
                        // An empty lookup for a live stream records its uri, so isNewBadHtml skips
                        // the network the next time info is requested for it.
                        if ((metadata == null || metadata == TrackMetadata.empty()) && audioItem.type.isLiveStream())
                        {
                            lastBadHtml = audioItem.uri;
                        }
				    }
			    });
        }
    }

    /**
     * Managed dialogs are created once per id until removeDialog discards them. The info dialog
     * inflates a fresh view into trackInfoView, and both OK and cancel clear showingTrackInfo. The
     * progress dialog is indeterminate, and cancelling it stops the running lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case REQUEST_TRACK_INFO:
                // trackInfoView is replaced on each creation, and onPrepareDialog fills whichever
                // view is current.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dlg, int which) {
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
            case REQUEST_GETTING_TRACK_INFO:
				// Indeterminate, because the lookups report no progress, only a final result.
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling while a task runs cancels it with interruption and removes
						// the dialog, so a late result finds no pending item. Cancelling with no
						// task leaves the dialog to close on its own.
						if (metadataTask != null)
						{
							metadataTask.cancel(true);
							metadataTask = null;
							pendingTrackInfoItem = null;
							removeDialog(REQUEST_GETTING_TRACK_INFO);
						}
					}
                    });
                return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Runs each time a managed dialog is shown. For the progress dialog it starts the lookup for
     * pendingTrackInfoItem; for the info dialog it fills each section and hides the empty ones.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) 
    {
        super.onPrepareDialog(id, dialog);
        switch (id) {
			case REQUEST_GETTING_TRACK_INFO:
				// Captured as a final local because the callbacks below run later, after the field
				// has been cleared.
				final AudioItem audioItem = pendingTrackInfoItem;
				if (audioItem != null)
				{
					if (audioItem.type.isLiveStream())
					{
						// Live streams use MetadataFetchTask, unless this uri already gave an
						// empty result, in which case the info shows at once with empty metadata.
						if (isNewBadHtml(audioItem.uri))
						{
							pendingTrackInfoItem = audioItem;
							TrackInfoTask.Listener callback = 
								new TrackInfoTask.Listener() {
									@Override 
									public void onTrackInfo(TrackMetadata metadata) {
										showTrackInfo(audioItem, metadata);
									}
								};
							MetadataFetchTask remoteTask = new MetadataFetchTask(callback);
							metadataTask = remoteTask;
							remoteTask.execute(new String[] {audioItem.uri});
						}
						else
						{
                            showTrackInfo(audioItem, TrackMetadata.empty());
						}
					}
					else
					{
						pendingTrackInfoItem = audioItem;
						TrackInfoTask.Listener callback = 
							new TrackInfoTask.Listener() {
								@Override 
								public void onTrackInfo(TrackMetadata metadata) {
									showTrackInfo(audioItem, metadata);
								}
							};
						// Non-live items read metadata from the app's assets when isAsset is true,
						// and through RemoteMetadataTask otherwise.
						if (audioItem.isAsset())
						{
							AssetInfoTask assetTask = new AssetInfoTask(callback);
							metadataTask = assetTask;
                            try {
								String filename = audioItem.uri;
					            String folder = playlist != null ? playlist.folder : null;
					            // For example, folder "music" and uri "a.mp3" give "music/a.mp3";
					            // a null or empty folder uses the uri alone.
					            String assetUrl = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
                                assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(assetUrl)});
                            } catch (IOException e) {
                                e.printStackTrace();
								metadataTask = null;
								pendingTrackInfoItem = null;
								if (handler != null)
								{
									handler.post(
										new Runnable() {
                                            @Override
											public void run() {
												removeDialog(REQUEST_GETTING_TRACK_INFO);
                                                showTrackInfo(audioItem, TrackMetadata.empty());
											}
										});
								}
                            }
						}
						else
						{
						    RemoteMetadataTask urlTask = new RemoteMetadataTask(callback);
						    metadataTask = urlTask;
						    urlTask.execute(new String[] {audioItem.uri});
						}
					}
                }
				else
				{
					// With no pending item there is nothing to fetch, and the progress dialog is
					// removed through the handler.
					if (handler != null)
					{
						handler.post(
							new Runnable() {
                                @Override
								public void run() {
									removeDialog(REQUEST_GETTING_TRACK_INFO);
								}
							});
					}
				}
				break;
			case REQUEST_TRACK_INFO:
                // Filled only while showingTrackInfo is set and the view exists. Each of artist,
                // album, year, stream status and description shows its heading, divider and text
                // only when its string is non-empty, and hides all three otherwise.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null)
                    {
                        // An empty title shows the track_has_no_title string instead of a blank
                        // line.
                        titleText.setText(
                            trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistHeading != null) 
                        {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null)
                        {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else 
                    {
                        if (artistHeading != null) 
                        {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null)
                        {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumHeading != null) 
                        {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null)
                        {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null) 
                        {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null)
                        {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearHeading != null) 
                        {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null)
                        {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null) 
                        {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null)
                        {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeading != null) 
                        {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null)
                        {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null) 
                        {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null)
                        {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeading != null) 
                        {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null)
                        {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // The scroll is posted so it runs after the new description text
                                // is in place, restoring the offset saved in the bundle or 0 for a
                                // new lookup.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null) 
                        {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null)
                        {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
				break;
        }
    }

    /**
     * Stores the first fully visible row, or 0 if none, as listIndex in the activity's own
     * preferences, which refreshPlaylistView reads to scroll back. With a playlist it also stores
     * the playback state name and current index.
     */
    private void savePlaybackPosition()
    {
        if (layoutManager != null)
        {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example with an empty list; that is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
            {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    // Save the position the list is scrolled to
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, before the activity can be stopped.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise it sets
     * refreshSpinning so onCreateOptionsMenu starts the spin later, and the flag is also saved
     * across recreation.
     */
    private void startRefreshSpinning()
    {
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        }
        else 
        {
            // Start spinning when an action view is available
            refreshSpinning = true;
        }
    }

    /**
     * Collapses the action view if the item exists, and in every case clears the deferred request.
     */
    private void stopRefreshSpinning()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * Reuses one toast, created with empty text on first use. Null or empty text shows nothing.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Starts a fresh expansion. A playlist built from the expander's settings and the saved modes
     * is placed as the manager's current playlist, then the EXPAND request names the four resource
     * arrays and the JSON file. The reply is a PLAYLIST_EXPANDED or ERROR broadcast; the spinner
     * starts now and stops there.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent(
                "com.mivorio.dev710560.app830307.Audio364516.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(), 
                Audio364516_PlaylistManager.class);
        
        // The path and owner class must match those set in onCreate's fixed-playlist branch, so
        // both build the same playlist identity.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio364516/playlist_830307_710560_364516";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.ownerClassName = getClass().getName();
        // The manager reads this playlist through its static field, so it must be set before
        // startService below.
        Audio364516_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra(
            "com.mivorio.dev710560.app830307.PlaylistManager.extra.FILES_RES_ID", 
            R.array.Audio364516_track_files);
        intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio364516_track_titles);
        intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio364516_track_descriptions);
        intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio364516_track_types);
        intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.FILENAME", "Audio364516_playlist.json");
        // Asks the manager to save the result to the named file once expansion finishes.
        intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinning();
    }
	
	/**
	 * A color of -1 takes the text color of the theme's toolbar_theme; if the theme has none,
	 * accentColor keeps its previous value. inactiveColor is derived from the accent via
	 * ThemeUtils when a toolbar theme exists, and otherwise equals it. Play, pause, previous, next
	 * and the three texts get the accent, and the shuffle and repeat indicators the inactive
	 * color.
	 */
	private void applyToolbarColor(int color)
	{
		if (color == -1)
		{
			int toolbarTheme = ThemeUtils.themeAttrResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) 
			{
				accentColor = color = ThemeUtils.textColor(ThemeUtils.themed(this, toolbarTheme));
			}
		}
		else
		{
			accentColor = color;
		}

		// The inactive color starts equal to the accent, so without a toolbar theme the on and off
		// indicator states look the same.
		int iconColor = accentColor;
		inactiveColor = iconColor;

        int toolbarTheme = ThemeUtils.themeAttrResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) 
		{
			inactiveColor = ThemeUtils.inactiveColor(ThemeUtils.themed(this, toolbarTheme), iconColor);
		}

        ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null)
		{
            imageView.setColorFilter(
			    accentColor,
				PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null)
		{
            imageView.setColorFilter(
			    accentColor,
				PorterDuff.Mode.SRC_IN);
        }

		TextView text = (TextView)findViewById(R.id.track_title);
		if (text != null)
		{
			text.setTextColor(accentColor);
		}

		text = (TextView)findViewById(R.id.time_current);
		if (text != null)
		{
			text.setTextColor(accentColor);
		}

		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null)
		{
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null)
		{
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		// Both indicators are reset to the inactive tint here; updateShuffleIndicator and
		// updateRepeatIndicator apply the on tint when they next run.
		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null)
		{
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		
		text = (TextView)findViewById(R.id.time_total);
		if (text != null)
		{
			text.setTextColor(accentColor);
		}
	}

	/**
	 * Receives the toolbar's swatch colors. A toolbarColor of -1 leaves the control bar background
	 * alone. The text color is always passed on, and a -1 text color makes applyToolbarColor fall
	 * back to the theme lookup.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int textColor)
	{
        // The color is kept in the toolbarColor field and also paints the music_controls bar when
        // that view exists.
        if (toolbarColor != -1)
        {
            Audio364516.this.toolbarColor = toolbarColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(Audio364516.this.toolbarColor);
            }
        }
        applyToolbarColor(textColor);
	}
}
