/*
 * Runs a playlist screen for audio tracks: a RecyclerView lists the tracks, and a transport bar
 * gives play, pause, previous and next buttons, a seek bar, time labels and shuffle and repeat
 * indicators. In onStart the activity binds to AudioService and registers three local broadcast
 * receivers; onStop unbinds and unregisters them, so the receivers act only while the screen is
 * visible. The playlist is either built at once from resource arrays, or loaded and expanded by
 * the Audio364566_PlaylistManager service, whose broadcast results come back through
 * PlaylistManagerReceiver. Shuffle and repeat modes are stored in a named preferences file and are
 * applied to both the activity's playlist and the service's playlist. Each row's context menu can
 * fetch track info behind a progress dialog, set a track as a system sound through a permission
 * chain, share it, or drive the audio cache.
 */
package com.mivorio.dev710560.app830307;

import android.Manifest;
import android.app.Activity;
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

public class Audio364566 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;

    /**
     * One helper instance is shared by every instance of this activity, because the field is
     * static; isParentReachable hands it this activity together with the key "material".
     */
    private static MivorioActivity.ActivityHelper helper = new MivorioActivity.ActivityHelper();
    @Override protected boolean isParentReachable() { return helper.isReachable(this, "material"); }
    /**
     * The base class gets the parent class names from the activity_000_classes string array
     * resource.
     */
    @Override public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }
    /**
     * The base class calls this overload to set the layout. audio_main must contain the recycler,
     * the music_controls stub and the other ids that are looked up later; onCreate uses
     * R.id.recycler without a null check.
     */
    @Override protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The boolean hooks below are read by the base class: the toolbar is on, this is not a detail
     * screen, and custom window colour handling is off.
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Analytics labels: a fixed type string and the localized activity title.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio364566_activity_title);
    }

    /**
     * Lower-cases "Audio" and appends "_event", so the result is "audio_event".
     */
    private static String getEventName()
    {
        String name = "Audio".toLowerCase();
        return name + "_event";
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {

        }
    }

    /**
     * Set true in onServiceConnected and false in onServiceDisconnected of cacheServiceConnection.
     */
    private boolean cacheBound;
    /**
     * Connection callbacks for the audio cache service. While audioCacheService is null, the
     * context-menu cache actions send intents to AudioCacheService instead of calling it directly.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder carries the service in serviceRef; get() is called once, and its result
            // is cast and kept in audioCacheService.
            ServiceBinder binder = (ServiceBinder)iBinder;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;
            // mergeCache with the shared "audio_cache.dat" is called before openCache with this
            // screen's own "Audio364566_cache.dat"; keep that order when changing either call.
            audioCacheService.mergeCache("audio_cache.dat");
            audioCacheService.openCache("Audio364566_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // On disconnect the bound flag and the pending loader are cleared, but
            // audioCacheService keeps its last reference.
            cacheBound = false;
            pendingCache = null;
        }
    };
    /**
     * Null until cacheServiceConnection connects. GM_DOWNLOAD, GM_CACHE_AND_PLAY and GM_DELETE
     * fall back to startService intents while it is null; GM_CANCEL_DOWNLOAD and parts of
     * GM_RESTART do nothing.
     */
    private AudioCacheService audioCacheService;

    private AudioLoader pendingCache;

    /**
     * One Toast is created lazily and reused, so each message replaces the text of that toast
     * instead of creating a new one per call.
     */
    private Toast toast = null;

    /**
     * Created when the activity is constructed, so posted runnables run on that thread; the
     * track-info callbacks post through it before touching dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * Null or empty messages are ignored. The toast is first made with empty text and then given
     * the real text, so one instance serves every later message.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Receives the audio service's local broadcasts. Every action is dropped unless the service is
     * bound and playing the same list as this activity, so broadcasts about another screen's
     * playlist leave this screen untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // isPlayingCurrent is false while audioService is null, so nothing is handled before
            // the service connects.
            if (!isPlayingCurrent()) return;
            if ("com.mivorio.dev710560.app830307.broadcast.STATE_CHANGED".equals(action)) {
                String sState = intent.getStringExtra("com.mivorio.dev710560.app830307.extra.STATE");
                intent.getIntExtra("com.mivorio.dev710560.app830307.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold the exact name of a PlaybackState constant;
                // Enum.valueOf throws for a null or unknown name.
                switch (AudioService.PlaybackState.valueOf(sState)) {
                    // Preparing: the title shows the service's now-playing text, the pause button
                    // is shown, blinking stops, and the seek bar and current time go back to zero.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Passing true shows the pause button, because isPlayingCurrent was
                        // already checked at the top of onReceive.
                        updatePlayPauseButtons(true);

                        hideTrackLabel();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        break;
                    // onStop sets seekBar to null, so a Stopped broadcast that arrives before the
                    // next refreshTransportState has to look the view up again.
                    case Stopped:
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);

                        hideTrackLabel();

                        // Any title other than the no_track text, such as a track name or an error
                        // message, is cleared to an empty string; the no_track label is left as it
                        // is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }

                        break;
                    // refreshTransportState reads the position and duration again, and it
                    // schedules progressRunnable while the service reports that it is playing.
                    case Playing:
                        refreshTransportState();
                        updatePlayPauseButtons(true);

                        hideTrackLabel();

                        break;
                    // Paused: the play button comes back and blinkTimer starts toggling the
                    // current-time label on and off.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }

                        break;
                    default:
                        break;
                }

                // After any state change the whole list is redrawn so the rows can reflect the new
                // playback state; recyclerView is assumed to be set by onCreate.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev710560.app830307.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // Missing extras give position 0. The same value moves the seek bar and feeds
                    // the "current time" label.
                    int position = intent.getIntExtra("com.mivorio.dev710560.app830307.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev710560.app830307.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.mivorio.dev710560.app830307.extra.NOW_PLAYING_TEXT");
                // A null or empty now-playing text is shown as the no_track string; setTrackTitle
                // also stores it in statusText.
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null)
                {
                    // If text is not empty, but we're stopped, and there's a status message showing, don't replace it.
                    if (audioService.getState() == AudioService.PlaybackState.Stopped)
                    {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.mivorio.dev710560.app830307.broadcast.TRACK_CHANGED".equals(action))
            {

            }
            else if ("com.mivorio.dev710560.app830307.broadcast.ERROR".equals(action))
            {
                // A null message is ignored. Otherwise the error replaces the title and becomes
                // statusText, so a later Stopped state or empty-text check treats it as a status
                // message.
                String message = intent.getStringExtra("com.mivorio.dev710560.app830307.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Null while unregistered. onStart registers a receiver only when this is null, and onStop
     * unregisters it and nulls it again, so a receiver is never registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev710560.app830307.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.mivorio.dev710560.app830307.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Registered in onStart and unregistered in onStop, like the other two receivers.
     */
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Handles the playlist manager's broadcasts. LOADED and EXPANDED install the manager's
     * playlist with the stored modes, NOT_LOADED starts an expansion, and ERROR collapses the
     * refresh spinner only for expansion errors.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev710560.app830307.Audio364566.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before playlist is replaced: true when the service has no playlist or
                // plays the same list as the one now shown, so the new list can take its place in
                // the service afterwards.
                boolean playing = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

                // Modes are read from the preferences first and written onto the loaded playlist,
                // so the user's stored choice wins over whatever the saved file held.
                Playlist.RepeatMode rm = getRepeatMode();
                Playlist.ShuffleMode sm = getShuffleMode();
                // The manager hands the playlist back through a static slot, not through the
                // intent; a null there leaves the current list in place.
                Playlist pl = Audio364566_PlaylistManager.getLoadedPlaylist();
                if (pl != null)
                {
                    playlist = pl;
                    playlist.repeatMode = rm;
                    playlist.shuffleMode = sm;

                    // The service gets the new list before the adapter is redrawn, and
                    // syncServicePlaylist carries the service's current track index over into the
                    // new list.
                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Only the LOADED branch saves straight away; the EXPAND request already asks
                    // the manager to save with SAVE_AFTER_EXPANDING.
                    savePlaylist();

                    // Hands the new object to the service again and resets its offset when the
                    // service was idle or on this list before the swap.
                    if (playing)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playlistOffset = 0;
                    }

                    // Redraws the controls against the new list, since isPlayingCurrent now
                    // compares the service's list with the new object.
                    refreshTransportState();

                    if (audioService != null)
                    {
                        // A paused service playing this list starts the blinking current-time
                        // label again, as onServiceConnected does.
                        if (isPlayingCurrent() && audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinkTimer != null)
                            {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev710560.app830307.Audio364566.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved list could be used, so the playlist is built again from the resource
                // arrays through the manager.
                expandPlaylist();
            }
            else if ("com.mivorio.dev710560.app830307.Audio364566.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same installation as the LOADED branch, without the extra save and the blink
                // check.
                boolean playing = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode rm = getRepeatMode();
                Playlist.ShuffleMode sm = getShuffleMode();
                Playlist pl = Audio364566_PlaylistManager.getLoadedPlaylist();
                if (pl != null)
                {
                    playlist = pl;
                    playlist.repeatMode = rm;
                    playlist.shuffleMode = sm;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playing)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playlistOffset = 0;
                    }
                }
                // Runs even when the manager's slot is empty, so the spinner that expandPlaylist
                // started is always collapsed when an EXPANDED broadcast arrives.
                hideRefreshProgress();
            }
            else if ("com.mivorio.dev710560.app830307.Audio364566.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Nothing to do here.
            }
            else if ("com.mivorio.dev710560.app830307.Audio364566.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The STATUS extra must name a PlaylistStatus constant; a missing extra returns
                // early, and an unknown name makes valueOf throw.
                String message = intent.getStringExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.STATUS");
                if (message == null) return;
                PlaylistStatus status = PlaylistStatus.valueOf(message);
                switch (status)
                {
                    case ERROR_SAVING:
                        break;

                    case ERROR_LOADING:
                        break;

                    // Only an expansion error collapses the refresh spinner; saving and loading
                    // errors leave the screen as it is.
                    case ERROR_EXPANDING:
                        hideRefreshProgress();
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Null while unregistered; same pairing of onStart and onStop as the other receivers.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Hands the given playlist to the audio service, keeping the service's current track position when it plays the same list.
    private void syncServicePlaylist(Playlist currentPlaylist)
    {
        // Does nothing when the service is not bound or no playlist is given.
        if (audioService != null && currentPlaylist != null)
        {
            Playlist pl = audioService.getPlaylist();
            if (pl != null)
            {
                Playlist.checkConsistency();

                // When the service's list differs from the activity's, the service's current item
                // is located in the new list; otherwise no index lookup is needed.
                if (!pl.isEqualTo(playlist))
                {
                    // A list that is not the same playlist as the service's leaves the service
                    // untouched and returns without handing anything over.
                    if (!pl.isSamePlaylist(currentPlaylist))
                    {
                        return;
                    }
                    // The service list's own index is kept when it still points at the item the
                    // service reports as current.
                    int index = pl.getCurrentIndex();
                    // Otherwise the current item is searched in the new list, first with indexOf
                    // and then by URI. For example, if the service list says index 3 but its
                    // current item X sits at index 5 of the new list, index becomes 5.
                    if (index == -1 || !AudioItem.areSame(pl.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            index = currentPlaylist.indexOf(item);
                            if (index == -1) {
                                index = currentPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new list's own current index
                    // unchanged.
                    if (currentPlaylist.isValidIndex(index)) {
                        currentPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state, so rows drawn from it show
                // the real state.
                currentPlaylist.playbackState = audioService.getState();
            }
            // The service takes the given list and its offset is reset to 0, as at every other
            // hand-over in this class.
            audioService.setPlaylist(currentPlaylist);
            audioService.playlistOffset = 0;
        }
    }

    /**
     * Set in onCreate; it registers and unregisters all three receivers.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioService audioService;
    /**
     * serviceBinding is set when bindService is called in onStart or playTrack; onStop unbinds
     * when either flag is set and then clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags gate both the context-menu entries and their handling in onContextItemSelected.
     * Ringtone, notification and alarm start false; sharing starts true.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * showShareAction decides in onCreateOptionsMenu whether the share item is kept as an
     * always-visible action or removed.
     */
    private boolean shareAllowed = true;
    private boolean showShareAction = true;

    // True while the blinking current time is hidden.
    private boolean currentTimeHidden = false;

    /**
     * Each tick flips the current-time label between visible and invisible, so a paused track's
     * time blinks. The tick rate belongs to BlinkController; hideTrackLabel stops it.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null)
            {
                if (currentTimeHidden)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                currentTimeHidden = !currentTimeHidden;
            }
        }
    });

    /**
     * The label is looked up on first use and cached; a layout without time_current makes this a
     * no-op.
     */
    private void setCurrentTime(String time)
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
     * Same lazy lookup as setCurrentTime, for the total-duration label.
     */
    private void setTotalTime(String time)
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
     * Both tints start at one fixed colour until applyToolbarColors sets them, first in onCreate
     * and again when the toolbar swatch arrives.
     */
    private int normalTint = -536870913;
    private int activeTint = -536870913;
    /**
     * Background colour from the last swatch, also painted on the music controls.
     */
    private int toolbarColor;
    /**
     * Tints the transport bar. A color of -1 takes the text colour of the toolbar theme.
     * activeTint is the theme's inactive shade of normalTint and goes to the shuffle and repeat
     * indicators; the other controls and labels get normalTint.
     */
    private void applyToolbarColors(int color)
    {
        // With -1 and no toolbar_theme attribute, normalTint keeps its previous value.
        if (color == -1)
        {
            int key = ThemeUtils.themeAttrResId(this, R.attr.toolbar_theme);
            if (key != 0)
            {
                Context theme = ThemeUtils.themed(this, key);
                normalTint = ThemeUtils.textColor(theme);
            }
        }
        else
        {
            normalTint = color;
        }

        // If the theme attribute is missing below, activeTint stays equal to normalTint.
        activeTint = normalTint;
        int key = ThemeUtils.themeAttrResId(this, R.attr.toolbar_theme);
        if (key != 0)
        {
            Context theme = ThemeUtils.themed(this, key);
            activeTint = ThemeUtils.inactiveColor(theme, normalTint);
        }

        ImageView v = (ImageView)findViewById(R.id.play);
        if (v != null)
        {
            v.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView)findViewById(R.id.pause);
        if (v != null)
        {
            v.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null)
        {
            tv.setTextColor(normalTint);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null)
        {
            tv.setTextColor(normalTint);
        }
        v = (ImageView)findViewById(R.id.prev);
        if (v != null)
        {
            v.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView)findViewById(R.id.next);
        if (v != null)
        {
            v.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
        }
        // Indicators start with activeTint, the same tint updateShuffleIndicator and
        // updateRepeatIndicator give the off modes.
        v = (ImageView)findViewById(R.id.indicator_shuffle);
        if (v != null)
        {
            v.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView)findViewById(R.id.indicator_repeat);
        if (v != null)
        {
            v.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null)
        {
            tv.setTextColor(normalTint);
        }
    }

    /**
     * Maps a RingtoneManager type to its label for error messages. Only TYPE_RINGTONE,
     * TYPE_NOTIFICATION and TYPE_ALARM are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type)
    {
        int stringResId;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                stringResId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                stringResId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                stringResId = R.string.alarm_sound;
                break;

            // Any caller with a different type gets this exception, including the error paths of
            // setAsRingtone.
            default:
                throw new IllegalArgumentException("Invalid type: " + type );

        }
        return getString(stringResId);
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and a ringtone is only set on a device with telephony. Each
     * failure shows a toast; success starts SetRingtoneService with the item, the playlist folder
     * and the type.
     */
    private void setAsRingtone(int track, int type) {
        String state = Environment.getExternalStorageState();
        boolean externalCard = Environment.MEDIA_MOUNTED.equals(state);
        // Environment reports MEDIA_MOUNTED only when the storage can be read and written.
        if (externalCard) {
            AudioItem item = null;
            if (playlist != null)
            {
                // An index out of range leaves item null, which leads to the "could not get
                // selected item" toast below.
                if (playlist.isValidIndex(track))
                {
                    item = playlist.getItem(track);
                }
                if (item != null)
                {
                    // Live streams have no file, so none of the three sound types can use them.
                    if (item.type.isLiveStream())
                    {
                        String msg = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // hasTelephony treats a missing TelephonyManager as telephony present, so only
                    // a device reporting PHONE_TYPE_NONE is refused.
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The AudioItem is passed as an extra, so it must be Parcelable or
                    // Serializable.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev710560.app830307.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev710560.app830307.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev710560.app830307.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    return;
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
        }
        else
        {
            String msg = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds the screen: inflates the controls, wires the buttons, restores dialog and status
     * state, then gets the playlist either by asking the manager service or by building it
     * directly from resources, unless the manager is already busy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed before onStart, which registers the three receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio364566_activity_title);

        // The stub is inflated with the music_controls layout on every create.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id from the music_controls layout on the inflated root, so
            // onToolbarSwatchReady can find it again.
            stub.setInflatedId(View.NO_ID);
            View v = stub.inflate();
            if (v == null)
            {
                stub.setVisibility(View.GONE);
            }
        }
        // The activity is the click listener for play, pause, previous, next and both indicators;
        // onClick tells them apart by view id.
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

        // No null check: audio_main must contain R.id.recycler, or the next line throws.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes do not change the RecyclerView's own size, which lets it skip relayout when
        // items change.
        recyclerView.setHasFixedSize(true);

        // refreshList and savePlaybackState both use this layout manager to store and restore the
        // first visible row.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // True when the info dialog was showing or a fetch was in progress; it makes the playlist
        // load below ask for a maximum age of 0 instead of 24 hours.
        boolean restoringTrackInfo;
        if (savedInstanceState != null)
        {
            // Every key read here must match the one written in onSaveInstanceState.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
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
            // The last title or status text is shown again and stored back into statusText by
            // setTrackTitle.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            // Restores a pending refresh spinner, which onCreateOptionsMenu shows once the menu
            // exists.
            actionProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable"); // Saves a call to Playlist.isExpandable.
        }
        else
        {
            restoringTrackInfo = false;
        }

        // autoPlayTrack of -1 means no track was requested; refreshList and onServiceConnected
        // start any other value once.
        Intent intent = getIntent();
        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra(AutoPlayTrack, -1);
            intent.getBooleanExtra(FromNotification, false);
        }
        // autoPlayPending starts false; while false, refreshList and onServiceConnected only start
        // a track for autoPlayTrack.
        autoPlayPending = false;

        // When no load or expansion is in progress, this screen decides how to get its playlist;
        // otherwise it waits for the broadcasts of the running request.
        if (!Audio364566_PlaylistManager.isLoadingOrExpanding(this))
        {
            // isExpandable inspects the track type and track file arrays; an expandable list is
            // built by the manager service instead of here.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio364566_track_types, R.array.Audio364566_track_files);
            if (playlistExpandable)
            {
                // An expandable list gets the refresh action in the options menu.
                needRefreshAction = true;
                if (showingTrackInfo || restoringTrackInfo)
                {
                    loadPlaylist(0);
                }
                else
                {
                    // 24 * 60 * 60 * 1000 is 86,400,000 milliseconds, passed as the maximum age of
                    // the saved playlist file.
                    loadPlaylist(24 * 60 * 60 * 1000); // 24 hours
                }
            }
            else
            {
                // Builds the list at once from the resource arrays, with AUTOMATIC expand mode,
                // the stored modes and this class as owner, and shows it without waiting for any
                // service.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio364566/playlist_830307_710560_364566";
                Playlist.PlaylistExpander withResources = expander.fromResources(this, R.array.Audio364566_track_files, R.array.Audio364566_track_titles, R.array.Audio364566_track_descriptions, R.array.Audio364566_track_types);
                withResources.expandMode = Playlist.ExpandMode.AUTOMATIC;
                withResources.shuffleMode = getShuffleMode();
                withResources.repeatMode = getRepeatMode();
                withResources.ownerClassName = getClass().getName();
                playlist = withResources.build();
                refreshList();
            }
        }
        else
        {
            // A fresh start works out the expandable flag again; a recreated activity keeps the
            // flags restored from its saved state.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio364566_track_types, R.array.Audio364566_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The spinner goes back on when the activity is recreated during an expansion; the
            // EXPANDED or ERROR broadcast collapses it.
            if (Audio364566_PlaylistManager.isExpanding(this))
            {
                showRefreshProgress();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Rotation stays -1 when no display is returned.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            rotation = display.getRotation();
        }

        // -1 takes the toolbar theme's text colour until onToolbarSwatchReady supplies a swatch
        // colour.
        applyToolbarColors(-1);
    }

    private int rotation = -1;

    /**
     * Asks the manager service to load "Audio364566_playlist.json". The answer arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, handled by PlaylistManagerReceiver while
     * it is registered.
     */
    private void loadPlaylist(long maxAgeMs)
    {
        Intent intent = new Intent("com.mivorio.dev710560.app830307.Audio364566.PlaylistManager.action.LOAD", null, this, Audio364566_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.FILENAME", "Audio364566_playlist.json");
        // maxAgeMs is sent with the request; onCreate and onRestart pass 86,400,000 or 0.
        intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
        startService(intent);
    }

    /**
     * Inflated by onCreateDialog and filled by onPrepareDialog; onSaveInstanceState reads its
     * scroll position.
     */
    private View trackInfoView;

    /**
     * The trackInfo fields hold the text shown in the info dialog and survive recreation through
     * onSaveInstanceState and onCreate.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Cleared when the info dialog is closed with OK or cancelled, so a recreated activity does
     * not bring it back.
     */
    boolean showingTrackInfo;
    /**
     * The item whose info is being fetched; set before showDialog(DIALOG_GETTING_TRACK_INFO),
     * because onPrepareDialog reads it to start the fetch.
     */
    AudioItem pendingItem;
    /**
     * Read through differsFromLastHtml, possibly from another thread, hence volatile; it is saved
     * and restored with the instance state.
     */
    volatile String lastBadHtml;

    /**
     * Managed dialogs: created once by showDialog and rebuilt only after removeDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result;
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                result = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // OK and cancel both clear showingTrackInfo, so
                                // onSaveInstanceState stores false and the dialog is not filled
                                // again.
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

            // Indeterminate progress shown while track info is fetched.
            case Audio364566.DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling by the user stops the running task with interruption, drops the
                // pending item and removes the dialog, so the next request builds a fresh one.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                result = progress;
                break;

            default:
                result = super.onCreateDialog(id);
                break;
        }
        return result;
    }

    /**
     * Runs before every display of a managed dialog, including the automatic re-show after
     * recreation, so the info is filled and fetches are started here.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_TRACK_INFO:
                // Filled only while showingTrackInfo is set, from the fields setTrackInfo or the
                // restored state left.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (tv != null)
                    {
                        // An empty or null title is shown as the track_has_no_title string.
                        tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title)));
                    }

                    // Each optional section (artist, album, year, shoutcast, description) shows
                    // its heading, divider and text together when the value is non-empty, and
                    // hides all three with GONE otherwise.
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null)
                        {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null)
                        {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null)
                        {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null)
                        {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null)
                        {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null)
                        {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null)
                        {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null)
                        {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null)
                        {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            // Only the description section restores scrolling; a freshly shown
                            // dialog has trackInfoScrollY 0.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // Posted so the scroll runs after the dialog has laid out its
                                // content.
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
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null)
                        {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // Starts the fetch for pendingItem. Live streams use MetadataFetchTask, assets
            // AssetInfoTask, and any other item RemoteMetadataTask; each task's listener later
            // leads to the info dialog.
            case Audio364566.DIALOG_GETTING_TRACK_INFO:
                final AudioItem item = pendingItem;
                if (item != null)
                {
                    // For a live stream whose URL equals lastBadHtml, no download is started and
                    // the dialog opens with empty metadata.
                    if (item.type.isLiveStream())
                    {
                        if (!differsFromLastHtml(item.uri))
                        {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                        else
                        {
                            pendingItem = item;
                            // The listener gets this activity and the item, so the task's result
                            // can reach showTrackInfo.
                            MetadataDownloadListener listener = new MetadataDownloadListener(this, item);
                            MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
                            trackInfoTask = fetchTask;
                            fetchTask.execute(new String[]{item.uri});
                        }
                    }
                    else
                    {
                        pendingItem = item;
                        TrackInfoReadyListener listener = new TrackInfoReadyListener(this, item);
                        // Asset files live under the playlist folder when one is set: folder
                        // "music" and uri "a.mp3" open "music/a.mp3".
                        if (item.isAsset())
                        {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            trackInfoTask = assetTask;
                            try
                            {
                                String filename = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder))
                                {
                                    filename = folder + "/" + filename;
                                }
                                // Any IOException from openFd skips the task; the catch below
                                // clears the fetch state.
                                AssetFileDescriptor afd = getAssets().openFd(filename);
                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            }
                            catch (IOException e)
                            {
                                // The failure path clears the task and the item, then posts the
                                // canceller so the dialog is removed after onPrepareDialog
                                // returns.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null)
                                {
                                    handler.post(new AudioMetadataCanceller(item));
                                }
                            }
                        }
                        else
                        {
                            // Neither a live stream nor an asset: the URI itself is fetched.
                            RemoteMetadataTask remoteTask = new RemoteMetadataTask(listener);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                        }
                    }
                }
                else
                {
                    // With no pending item, for example after recreation without one, the progress
                    // dialog is removed and an error toast shows.
                    if (handler != null)
                    {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(Audio364566.DIALOG_GETTING_TRACK_INFO);
                                showToast(getString(R.string.error_get_track_info));
                            }
                        });
                    }
                }
                break;
        }

    }

    /**
     * Posted when an asset cannot be opened: removes the progress dialog and shows the track-info
     * error toast.
     */
    private class AudioMetadataCanceller implements Runnable {
        private AudioItem item;
        public AudioMetadataCanceller(AudioItem item) {
            this.item = item;
        }

        @Override
        public void run() {
            removeDialog(Audio364566.DIALOG_GETTING_TRACK_INFO);
            showToast(getString(R.string.error_get_track_info));
        }
    }

    /**
     * Final step of a fetch: clears the task and the pending item at once, then posts the dialog
     * work to the handler so it runs on the activity's thread, whichever thread the listener calls
     * from.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
    {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null)
        {
            // The progress dialog is removed first; then the fields are filled and the info dialog
            // is shown with its scroll reset to the top.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    differsFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog fields from the item and the metadata. Artist, album and year are set
     * empty, so those sections are hidden.
     */
    void setTrackInfo(AudioItem item, TrackMetadata metadata)
    {
        String shoutcast;
        // Metadata counts as present only when it is not null and not the same instance that
        // TrackMetadata.empty() returns.
        if (metadata != null && metadata != TrackMetadata.empty())
        {
            String separator = System.getProperty("line.separator");
            // With a song title, item title "Radio" and song "Tune" give "Radio", two line
            // separators, then "Tune"; with an empty song title just "Radio".
            trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + separator + separator + metadata.getSongTitle() : item.title;
            // Five lines joined by the line separator: online or offline (non-zero status means
            // online), current and unique listeners, peak listeners, maximum listeners and
            // bitrate.
            shoutcast = new StringBuilder()
                    .append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate))).toString();
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * True when url is non-null and differs from lastBadHtml; a null url gives false, and a null
     * lastBadHtml makes any non-null url differ.
     */
    boolean differsFromLastHtml(String url)
    {
        String html = lastBadHtml;
        return (url != null && !url.equals(html));
    }

    /**
     * One listener handles both buttons and tells them apart by its which argument; back or
     * outside taps go to cancelListener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Below API 23 the WRITE_SETTINGS permission is granted at install, so true is returned
     * without a check; from API 23 on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings()
    {
        boolean writeSettingsAllowed = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            writeSettingsAllowed = Settings.System.canWrite(this);
        }
        return writeSettingsAllowed;
    }

    /**
     * First step for a user without write-settings access: remembers the sound kind and row, then
     * asks whether to open the system settings screen. The flow continues in onActivityResult.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex)
    {
        pendingType = type;
        pendingTrack = trackIndex;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The result comes back to onActivityResult under
                        // REQUEST_PERMISSION_WRITE_SETTINGS (50).
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI opens the write-settings page for this app's own
                        // package.
                        intent.setData(Uri.parse("package:com.mivorio.dev710560.app830307"));
                        startActivityForResult(intent, REQUEST_PERMISSION_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Declining clears the pending request, so a later onActivityResult has
                        // nothing to resume.
                        pendingType = -1;
                        pendingTrack = -1;
                        break;
                }
            }
            };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingTrack = -1;
            }};
        String msg = getString(R.string.write_settings_permission_request);
        showConfirmDialog(msg, listener, cancelListener);
    }

    /**
     * Second step: checks the storage write permission. The sound kind (1, 2 or 3) is used as the
     * request code, which onRequestPermissionsResult maps back to a ringtone type; with the
     * permission already granted, the sound is set at once.
     */
    private void ensureWritePermission(int type, int trackIndex)
    {
        pendingType = type;
        pendingTrack = trackIndex;

        // The rationale dialog is shown only when the system reports the user denied the
        // permission before.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingType is read here, when the user presses OK, and still
                                // holds the kind set on entry to ensureWritePermission.
                                ActivityCompat.requestPermissions(Audio364566.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingTrack = -1;
                                break;
                        }
                    }};
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrack = -1;
                    }};
                String msg = getString(R.string.file_save_permission_request);
                showConfirmDialog(msg, listener, cancelListener);
            } else {
                // Without a rationale the system prompt appears directly, again with the kind as
                // request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else
        {
            setAudioAsSound(type, trackIndex);
        }
    }

    // Maps the context menu's sound kind (1 ringtone, 2 notification, 3 alarm) to the ringtone type.
    private void setAudioAsSound(int type, int trackIndex)
    {
            // Kinds outside 1..3 fall to default and set nothing.
            switch (type) {
                case 1:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
        // The pending request is cleared after dispatch for every kind.
        pendingType = -1;
        pendingTrack = -1;
    }

    /**
     * Builds the options menu: share is kept as an always-shown action with an icon or removed,
     * and the refresh item is kept only for expandable playlists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            // The refresh item is kept so showRefreshProgress and hideRefreshProgress can expand
            // and collapse its action view.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (actionProgressPending)
            {
                showRefreshProgress();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Delegates to a three-argument overload of the base class with the inflater, the menu and
        // false.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the stored modes each time the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem top = menu.findItem(R.id.shuffle_mode);
        if (top != null)
        {
            SubMenu subMenu = top.getSubMenu();
            if (subMenu != null)
            {
                // SEQUENTIAL checks "off"; any other shuffle mode checks "on".
                MenuItem item = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        top = menu.findItem(R.id.repeat_mode);
        if (top != null)
        {
            SubMenu subMenu = top.getSubMenu();
            if (subMenu != null)
            {
                // Starts at "off"; ONE_TRACK picks "single" and ALL_TRACKS picks "all", so any
                // other mode leaves "off" checked.
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode replay = getRepeatMode();
                switch (replay)
                {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem item = subMenu.findItem(id);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles menu choices. A result of false passes the item on to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        int id = item.getItemId();
        switch (id)
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // Stops playback by sending the service its own stop action; nothing happens while it
            // is not bound.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // Both shuffle choices apply the mode without a toast and still return false, so the
            // base class also sees the selection.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;

            // Each repeat choice needs a playlist; with none, the item goes to the base class
            // without changing the mode.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else
                {
                    result = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else
                {
                    result = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else
                {
                    result = false;
                }
                break;

            // Builds the share text. With a prepared service it uses the now-playing text and the
            // current item's shareable URI; otherwise it describes the activity's current item,
            // and if that is empty too, the app name.
            case R.id.share: {
                String desc = "";
                // When the now-playing text is empty or the no_track string, the text becomes the
                // bare URI, not wrapped in listening_to.
                if (audioService != null && audioService.isPrepared())
                {
                    String s = audioService.getNowPlayingText();
                    if (s != null && s.length() > 0 && !s.equals(getString(R.string.no_track)))
                    {
                        desc = getString(R.string.listening_to, s);
                    }

                    // If there's an associated URL, add it.
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.hasShareableUri())
                    {
                        if (desc.length() > 0)
                        {
                            desc += " ";
                        }
                        desc += item1.uri;
                    }
                }
                else
                {
                    // describeItem already wraps its text in listening_to.
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                    {
                        AudioItem item1 = playlist.getCurrentItem();
                        desc = describeItem(item1);
                    }
                }

                // Empty text falls back to listening_to formatted with the app name for sourceId.
                if (desc.length() == 0)
                {
                    desc = getString(R.string.listening_to, AppStrings.appName(this, sourceId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, desc);
                startActivity(intent);
                break;
            }

            // The scroll position and playback state are saved before the list is rebuilt, so
            // refreshList can restore the scroll afterwards.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            default:
                result = false;
                break;
        }

        if (!result)
        {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Rebuilds an expandable playlist through the manager. A base playlist with path, modes and
     * owner goes into the manager's static slot; the intent carries the four resource array ids,
     * the JSON file name and a request to save afterwards.
     */
    private void expandPlaylist()
    {
        // Built with the application context rather than the activity.
        Intent intent = new Intent("com.mivorio.dev710560.app830307.Audio364566.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio364566_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio364566/playlist_830307_710560_364566";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        // The playlist is handed over in the static slot before startService, so it is in place
        // when the request is sent.
        Audio364566_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.FILES_RES_ID", R.array.Audio364566_track_files);
        intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio364566_track_titles);
        intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio364566_track_descriptions);
        intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio364566_track_types);
        intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.FILENAME", "Audio364566_playlist.json");
        // Saving after expansion is why the EXPANDED broadcast handler does not call savePlaylist.
        intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner is collapsed by the EXPANDED broadcast or by an ERROR broadcast whose status
        // is ERROR_EXPANDING.
        showRefreshProgress();
    }

    /**
     * Expands the refresh item's action view as a spinner; actionProgressPending records whether
     * it still has to be shown once the menu is created.
     */
    private void showRefreshProgress()
    {
        boolean pending;
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        }
        else
        {
            // The menu is not ready yet; show the progress once it is created.
            pending = true;
        }
        actionProgressPending = pending;
    }

    /**
     * Safe to call with no menu yet; it also clears any pending spinner so the menu does not show
     * one later.
     */
    private void hideRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        actionProgressPending = false;
    }

    /**
     * Shows the current playlist, restores the scroll position, and, when the service is bound,
     * starts any auto-play request.
     */
    private void refreshList() {
        if (recyclerView == null) return;

        // The first call creates the adapter with this activity as click and context-menu
        // listener; later calls only swap the playlist object.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio364566));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The saved row index lives in the activity's own preferences; for example, a stored
        // listIndex of 7 scrolls row 7 into view, and nothing stored gives row 0.
        SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
        if (prefs != null) {
            int pos = prefs.getInt(LIST_POSITION_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }

        // Without both a playlist and a bound service, no auto-play is attempted and the request
        // stays for onServiceConnected.
        if (playlist != null && audioService != null)
        {
            boolean playing = false;
            // A track requested by the launching intent starts only if the service is stopped, or
            // paused on some other list. The request is dropped after one attempt either way.
            if (autoPlayTrack >= 0)
            {
                playing = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playing))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayPending)
            {
                playing = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playing))
                {
                    playTrack(0);
                }
            }
            else
            {
                return;
            }
            autoPlayPending = false;
        }

    }

    /**
     * Stops blinking and forces the time label visible; it does nothing until the label has been
     * looked up.
     */
    private void hideTrackLabel()
    {
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * playback state and current index, in the activity's preferences. commit() writes
     * synchronously before onPause returns.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
            {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt(LIST_POSITION_KEY, index);

                    if (playlist != null) {
                        // The playback state is stored by enum name and the current index as it
                        // is, so -1 is stored when nothing is selected.
                        editor.putString(PLAYER_STATE_KEY, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE, separate from the activity's
     * own preferences with the list position.
     */
    private SharedPreferences getAudioPrefs()
    {
        return getSharedPreferences("com.mivorio.dev710560.app830307.AudioActivity", Activity.MODE_PRIVATE);
    }

    /**
     * Asks the manager to write the playlist to "Audio364566_playlist.json". The intent carries
     * only the file name; the playlist itself goes through setLoadedPlaylist first.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev710560.app830307.Audio364566.PlaylistManager.action.SAVE", null, this, Audio364566_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.FILENAME", "Audio364566_playlist.json");
        Audio364566_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * SEQUENTIAL shows the shuffle icon with activeTint; SHUFFLE keeps the current drawable and
     * uses normalTint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int tint;
            switch (mode)
            {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tint = activeTint;
                    break;
                case SHUFFLE:
                    tint = normalTint;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the activity's list and to the service's list, then updates the
     * indicator, stores the mode and shows the optional message. Choosing SEQUENTIAL only changes
     * the mode fields; no reordering happens here.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
        {
            // Turning shuffle on reorders the activity's list at once and redraws the rows.
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
                if (recyclerView.getAdapter() != null) recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        else
        {
            servicePlaylist = null;
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            // The service's list is shuffled only when its order differs from the activity's list,
            // or when there is no activity list; a shared object that was just shuffled is not
            // shuffled twice.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
            {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // Stored by enum name; getShuffleMode reads it back with valueOf.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * OFF and ALL_TRACKS use the plain repeat icon and ONE_TRACK the repeat-one icon; OFF is
     * tinted activeTint and the other two normalTint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int tint;
            switch (mode)
            {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = activeTint;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tint = normalTint;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.themeAttrColor(this, R.attr.colorPrimary));
                    tint = normalTint;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the repeat mode on the service and on the activity's list, updates the indicator,
     * stores the mode under REPEAT_MODE and shows the optional message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * When true, the first track starts once a bound service and a playlist are both present.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean configChanging;

    /**
     * A track index from the launching intent; -1 means none, and it goes back to -1 after one
     * attempt.
     */
    private int autoPlayTrack = -1;

    /**
     * A missing TelephonyManager counts as telephony present; otherwise any phone type other than
     * PHONE_TYPE_NONE counts.
     */
    private boolean hasTelephony()
    {
        boolean result = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null)
        {
            result = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return result;
    }

    /**
     * A row tap plays that row. Negative positions, such as RecyclerView.NO_POSITION (-1), are
     * ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses the row position as item id and the action as group id;
     * onContextItemSelected reads both back. Nothing is added for an invalid position.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(GM_TRACK_INFO, position, MENU_ORDER_START, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs both the flag and telephony, matching the check inside
            // setAsRingtone.
            if (ringtoneAllowed && hasTelephony())
            {
                menu.add(GM_SET_AS_RINGTONE, position, MENU_ORDER_START, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed)
            {
                menu.add(GM_SET_AS_NOTIFICATION_SOUND, position, MENU_ORDER_START, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed)
            {
                menu.add(GM_SET_AS_ALARM_SOUND, position, MENU_ORDER_START, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed)
            {
                menu.add(GM_SHARE, position, MENU_ORDER_START, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id; the item id is the row position set in onCreateContextMenu, and
     * -1 goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int menuItemIndex = menuItem.getItemId();
        if (menuItemIndex == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        switch (groupId) {
            // Setting pendingItem before showDialog matters, because onPrepareDialog reads it to
            // start the fetch.
            case GM_TRACK_INFO:
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(menuItemIndex);
                    if (item != null)
                    {
                        item.type.isLiveStream();
                        pendingItem = item;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            // The three sound kinds share one chain: write-settings access first, then the storage
            // permission, then setAsRingtone. For example, a notification request without write
            // access calls requestWriteSettingsPermission(2, row), the settings screen returns to
            // onActivityResult, which calls ensureWritePermission(2, row).
            case GM_SET_AS_RINGTONE:
                if (ringtoneAllowed)
                {
                    // Kind 1 is the ringtone, matching the request code that
                    // onRequestPermissionsResult maps to TYPE_RINGTONE.
                    if (canWriteSettings())
                    {
                        ensureWritePermission(1, menuItemIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, menuItemIndex);
                    }
                }
                break;

            case GM_SET_AS_NOTIFICATION_SOUND:
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                    {
                        ensureWritePermission(2, menuItemIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, menuItemIndex);
                    }
                }
                break;

            case GM_SET_AS_ALARM_SOUND:
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                    {
                        ensureWritePermission(3, menuItemIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, menuItemIndex);
                    }
                }
                break;

            // Shares the tapped row's description, or the app-name text when the row has none;
            // missing items or playlists show a toast instead.
            case GM_SHARE:
                if (shareAllowed)
                {
                    Intent intent = null;
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(menuItemIndex);
                        if (item != null)
                        {
                            String desc = describeItem(item);
                            if (desc.length() == 0)
                            {
                                desc = getString(R.string.listening_to, AppStrings.appName(this, sourceId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, desc);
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

                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;

            // Downloads the row's track and hands the cache a PendingIntent that later starts
            // AudioService with this track. Live streams and items that are not downloadable are
            // skipped.
            case GM_CACHE_AND_PLAY:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(menuItemIndex);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Fresh request codes keep each PendingIntent separate from earlier ones
                        // whose intents compare equal.
                        int requestId = IdGenerator.next();
                        Playlist pl = playlist;
                        String title = item.title;
                        // The play intent names the track index, player type 0, the playlist id,
                        // the manager's action prefix and, when present, the title.
                        Intent playIntent = new Intent("com.mivorio.dev710560.app830307.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev710560.app830307.extra.TRACK_INDEX", menuItemIndex);
                        playIntent.putExtra("com.mivorio.dev710560.app830307.extra.PLAYER_TYPE", 0);
                        if (pl != null)
                        {
                            playIntent.putExtra("com.mivorio.dev710560.app830307.extra.PLAYLIST_ID", pl.id);
                        }
                        playIntent.putExtra("com.mivorio.dev710560.app830307.extra.PLAYLIST_MANAGER_PREFIX", Audio364566_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("com.mivorio.dev710560.app830307.extra.TITLE", title);
                        }
                        // A second PendingIntent lets the playlist be loaded again from
                        // "Audio364566_playlist.json" by whoever fires it.
                        Intent loadIntent = Audio364566_PlaylistManager.createLoadIntent(this, "Audio364566_playlist.json");
                        playIntent.putExtra("com.mivorio.dev710560.app830307.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent notifyIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                        // A null PendingIntent shows an error and leaves the switch without
                        // downloading.
                        if (notifyIntent == null)
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            break;
                        }
                        // A bound cache service is called directly; otherwise a DOWNLOAD intent
                        // with AUTOPLAY true carries the same PendingIntent.
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(item.uri, false, true, notifyIntent);
                        }
                        else
                        {
                            // Built with the application context, like the other cache intents
                            // here.
                            Intent intent = new Intent("com.mivorio.dev710560.app830307.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev710560.app830307.extra.FROM_URI", item.uri);
                            intent.putExtra("com.mivorio.dev710560.app830307.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev710560.app830307.extra.AUTOPLAY_INTENT", notifyIntent);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            // Plain download: the same cache call or intent without autoplay.
            case GM_DOWNLOAD:
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(menuItemIndex);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(item.uri);
                        }
                        else
                        {
                            Intent intent = new Intent("com.mivorio.dev710560.app830307.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev710560.app830307.extra.FROM_URI", item.uri);
                            intent.putExtra("com.mivorio.dev710560.app830307.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            // Cancelling needs a bound cache service; otherwise nothing happens.
            case GM_CANCEL_DOWNLOAD:
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem item = playlist.getItem(menuItemIndex);
                    if (item != null)
                    {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;

            // Play and resume both go through playTrack with the row index.
            case GM_PLAY:
            case GM_RESUME:
                playTrack(menuItemIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pausing works only when the row is the current track of the list the service is
            // playing; other rows are ignored.
            case GM_PAUSE:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex))
                {
                    audioService.playlistOffset = 0;
                    audioService.setContinuePlayback(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case GM_STOP:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex))
                {
                    audioService.playlistOffset = 0;
                    audioService.setContinuePlayback(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // On the service's current track, playback seeks to 0 and the cached position is
            // reset; on any other row only the cached position is reset, which needs a bound cache
            // service.
            case GM_RESTART:
                if (audioService != null && playlist != null)
                {
                    boolean needRefresh = false;
                    // isCurrentIndex checks the row against the activity's list, which must be the
                    // same list as the service's.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex))
                    {
                        audioService.playlistOffset = 0;
                        audioService.setContinuePlayback(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                        {
                            audioCacheService.setPosition(playlist.getUri(menuItemIndex), 0);
                        }
                        needRefresh = true;
                    }
                    else if (audioCacheService != null)
                    {
                        // The list is redrawn only when something changed.
                        audioCacheService.setPosition(playlist.getUri(menuItemIndex), 0);
                        needRefresh = true;
                    }

                    if (needRefresh)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the row's cached copy, directly or through a DELETE intent when the cache
            // service is not bound.
            case GM_DELETE:
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(menuItemIndex);
                    if (item != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.delete(item.uri);
                        }
                        else
                        {
                            Intent intent = new Intent("com.mivorio.dev710560.app830307.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev710560.app830307.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            // Group ids not listed here belong to the base class.
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * For example, title "Song", album "A" and year "1999" give "Song (A, 1999)". A visible URL is
     * appended after a space. Without a title, just the URL is used. A non-empty result is wrapped
     * in the listening_to string, and an empty one is returned as an empty string.
     */
    private String describeItem(AudioItem item) {
        String description = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean albumPresent = (album != null && album.length() > 0);
                boolean artistPresent = (artist != null && artist.length() > 0);
                boolean yearPresent = (year != null && year.length() > 0);
                // Without an album the artist leads: title "Song", artist "B" and year "1999" give
                // "Song (B, 1999)"; with only a year, "Song (1999)".
                if (albumPresent || artistPresent || yearPresent)
                {
                    description = title + " (";
                    if (albumPresent)
                    {
                        description += album;
                        if (artistPresent)
                        {
                            description += ", " + artist;
                        }
                        if (yearPresent)
                        {
                            description += ", " + year;
                        }
                    }
                    else if (artistPresent)
                    {
                        description += artist;
                        if (yearPresent)
                        {
                            description += ", " + year;
                        }
                    }
                    else
                    {
                        description += year;
                    }
                    description += ")";
                }
                else
                {
                    description = title;
                }

                // hasShareableUri decides whether the URI is appended after the text.
                if (item.hasShareableUri())
                {
                    if (description.length() > 0)
                    {
                        description += " ";
                    }
                    description += item.uri;
                }
            }
            else
            {
                // With no title, the description is the URI alone; with neither, it stays empty.
                String url = item.uri;
                if (url != null && url.length() > 0)
                {
                    description = item.uri;
                }
            }
        }

        // An empty description returns "" so callers can fall back to the app-name text.
        return description.length() > 0 ? getString(R.string.listening_to, description) : "";
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Reads the player type, binds to AudioService and registers the three receivers; onStop
     * undoes all of it.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Stored in streamType from PodcastPreferences each time the screen starts.
        streamType = PodcastPreferences.getPlayerType(this);

        // Binding is requested only when neither bound nor already binding, so repeated starts do
        // not bind twice.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev710560.app830307.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev710560.app830307.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running; the connection then calls
            // onServiceConnected.
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null; onStop nulls the fields after
        // unregistering.
        if (audioServiceReceiver == null)
        {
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
        if (setRingtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev710560.app830307.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev710560.app830307.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev710560.app830307.Audio364566.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev710560.app830307.Audio364566.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev710560.app830307.Audio364566.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev710560.app830307.Audio364566.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev710560.app830307.Audio364566.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Redraws the controls from whatever service reference is held now; onServiceConnected
        // redraws again once binding completes.
        refreshTransportState();
    }

    /**
     * Saves an expandable list, cancels background cache work, unbinds, unregisters the receivers
     * and drops cached views.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        // The save is skipped while the manager is saving or expanding, since an expansion request
        // already saves.
        if (playlistExpandable && !Audio364566_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding also covers a binding still in progress, and both flags are reset so onStart
        // binds again.
        if (serviceBound || serviceBinding)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The title view and seek bar are looked up again after restart; a null trackTitleView
        // also lets refreshTransportState replace the title.
        trackTitleView = null;
        seekBar = null;

        // Collapses the spinner and clears actionProgressPending, so the menu does not show it
        // again on its own.
        hideRefreshProgress();
    }

    /**
     * Cancels any running track-info fetch and drops the pending item and the service reference
     * before the base class tears down.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Saves the scroll position and playback state each time the screen pauses.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        configChanging = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Called by the framework while the activity is being recreated for a configuration change, so
     * configChanging is set before the new instance starts.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the fetch and dialog state, the spinner flags and the status text under the keys that
     * onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live dialog only while it is showing; otherwise the
        // key is absent and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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
        outState.putBoolean("StartProgressWhenActionReady", actionProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Loads the content ad again into the same layout as in onCreate when the base class reports a
     * delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Applies the swatch colours from the base class: the background goes to the music controls,
     * the text colour to the tints.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // A background of -1 keeps the current controls background.
        if (backgroundColor != -1)
        {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null)
            {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        // A text colour of -1 makes applyToolbarColors use the toolbar theme's text colour.
        applyToolbarColors(textColor);
    }

    /**
     * Overridden with an empty body, so the base class's version does not run when the user leaves
     * the screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * True only when the service is bound, a playlist exists, and the service plays the same list;
     * the receivers, transport buttons and seek bar all depend on it.
     */
    private boolean isPlayingCurrent()
    {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Cancelled and nulled in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Background pass that reconciles cache records with the playlist, the files on disk and the
     * service's current track. The result is a Boolean telling whether any record changed.
     */
    final class CacheSyncTask extends AsyncTask<Object,Object,Object> {
        /**
         * Must be set before execute, because doInBackground reads its fields without a null
         * check.
         */
        Audio364566 host;

        @Override
        protected Object doInBackground(Object... params) {
            boolean updated = false;
            if (host.playlist != null && host.audioCacheService != null) {
                // When the flag named wifi is false, every fileExists check below is false, so
                // downloaded records lose their downloaded mark.
                boolean wifi = NetworkState.isStorageAvailable();
                // Queued downloads start only while this flag is true.
                boolean on = NetworkState.isDownloadAllowed();
                // With a bound service the pass also sets the playing, streaming and paused states
                // of the current track.
                if (host.audioService != null) {
                    boolean playing = host.playlist.isSamePlaylist(host.audioService.getPlaylist());
                    // Outside the service's list, AudioItem.empty() is compared against each row
                    // instead of a current item.
                    AudioItem currentItem = (playing ? host.audioService.getCurrentItem() : AudioItem.empty());
                    String url = null;
                    int count = host.playlist.size();
                    int i = 0;
                    // Checked on each iteration so cancellation stops the loop between items.
                    while (i < count && !isCancelled()) {
                        AudioItem item = host.playlist.getItem(i);
                        if (item != null) {
                            url = item.uri;
                            boolean sameItem = item.isSameAs(currentItem);
                            if (host.audioCacheService.contains(url)) {
                                CacheItem cacheItem = host.audioCacheService.getItem(url);
                                // A record marked downloaded whose file is missing, or whose file
                                // name is empty, is marked as not downloaded.
                                if (cacheItem.downloaded) {
                                    boolean fileExists = (wifi && host.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) ? new File(host.audioCacheService.getFilePath(cacheItem.fileName)).exists() : false;
                                    if (!fileExists) {
                                        host.audioCacheService.setDownloaded(url, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = (wifi && host.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) ? new File(host.audioCacheService.getFilePath(cacheItem.fileName)).exists() : false;
                                    if (fileExists) {
                                        host.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        host.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // A queued, downloadable, non-live item starts downloading while
                                // downloads are allowed.
                                if (on && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        host.audioCacheService.download(item.uri);
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!playing || !sameItem) {
                                        host.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // The service's current track gets STREAMING or PLAYING while playing,
                            // or PAUSED while paused; a stopped service leaves its state as it is.
                            if (playing && sameItem) {
                                if (host.audioService.isPlaying()) {
                                    if (host.audioService.isStreaming()) {
                                        host.audioCacheService.setState(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        host.audioCacheService.setState(url, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                } else if (host.audioService.isPaused()) {
                                    host.audioCacheService.setState(url, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                        ++i;
                    }
                } else

                {
                    // Without a service, only the file checks run; playback states are not
                    // touched.
                    int count = host.playlist.size();
                    int i = 0;
                    while (i < count && !isCancelled()) {
                        AudioItem item = host.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (host.audioCacheService.contains(url)) {
                                CacheItem cacheItem = host.audioCacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = (wifi && host.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) ? new File(host.audioCacheService.getFilePath(cacheItem.fileName)).exists() : false;
                                    if (!fileExists) {
                                        host.audioCacheService.setDownloaded(url, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = (wifi && host.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) ? new File(host.audioCacheService.getFilePath(cacheItem.fileName)).exists() : false;
                                    if (fileExists) {
                                        host.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        host.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                        ++i;
                    }
                }
            } else if (host.playlist != null) {
                AudioCacheService cache = host.audioCacheService;
            }
            // Boxed so onPostExecute can cast the Object result back to Boolean.
            return new Boolean(updated);
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Redraws the list only when the task finished uncancelled and changed a record.
         */
        @Override
        protected void onPostExecute(Object object) {
            Boolean result = (Boolean)object;
            if (!isCancelled()) {
                if (result) {
                    if (host.recyclerView != null) {
                        RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Redraws the transport bar from the service: zeroed and disabled when it is not playing this
     * list, otherwise position, duration, title and buttons from the service.
     */
    private void refreshTransportState()
    {
        // Looked up on every call, since onStop clears the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null)
        {
            return;
        }
        // Not current: the seek bar is disabled, both times read "0:00", the title is the no_track
        // string and blinking stops.
        if (audioService == null || !isPlayingCurrent()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");

            setTrackTitle(getString(R.string.no_track));

            hideTrackLabel();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
        else {
            seekBar.setEnabled(true);

            // Position and duration are read only after the service reports it is prepared.
            if (audioService.isPrepared())
            {
                seekBar.setMax(audioService.getDuration());
                // The service's text replaces the title only when no title view is cached or the
                // status is null or no_track, so an error or status message shown by a receiver
                // stays.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                String time;
                int position = audioService.getCurrentPosition();
                // A position of -1 shows as 0 and "0:00".
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    time = TimeFormatter.format(position);
                }
                else
                {
                    seekBar.setProgress(0);
                    time = "0:00";
                }
                setCurrentTime(time);
                int duration = audioService.getDuration();
                setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                // While playing, progressRunnable ticks after 1000 ms and keeps rescheduling
                // itself.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
            else
            {
                seekBar.setProgress(0);
            }

            // A new listener is set on every call.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags seek, and only when the service plays this list;
                    // programmatic progress changes are ignored.
                    if (fromUser) {
                        if (audioService != null) {
                            if (isPlayingCurrent()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                }
            });

            // Uses the service's real playing state, and updatePlayPauseButtons also checks that
            // the list is current.
            updatePlayPauseButtons(audioService.isPlaying());

        }
    }

    /**
     * Exactly one of play and pause is shown: pause when playing is requested and the service
     * plays this list, play otherwise.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        // A true argument still shows play when the service plays another list.
        boolean actualPlaying = (playing && isPlayingCurrent());

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (actualPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (actualPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * statusText is recorded even when the view cannot be found, because the receivers and
     * refreshTransportState compare against it.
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

    /**
     * Polls the service once a second while it plays, moving the seek bar and current-time label,
     * and stops rescheduling when playback stops.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getCurrentPosition();
                    String time = "0:00";
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    }
                    else
                    {
                        // A position of -1 is passed to setProgress, which ProgressBar clamps to
                        // its minimum; the label shows "0:00".
                        seekBar.setProgress(position);
                        time = "0:00";
                    }
                    setCurrentTime(time);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Reads the stored shuffle mode, defaulting to SEQUENTIAL. A stored name that is not a
     * ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        SharedPreferences prefs = getAudioPrefs();
        Playlist.ShuffleMode result;
        if (prefs != null)
        {
            result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        else
        {
            result = null;
        }
        // Only when no preferences are returned: the activity's list, then the service, then
        // SEQUENTIAL.
        if (result == null)
        {
            if (playlist != null)
            {
                return playlist.shuffleMode;
            }
            if (audioService != null)
            {
                return audioService.getShuffleMode();
            }
            result = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return result;
    }

    /**
     * Same lookup as getShuffleMode for the repeat mode, defaulting to OFF; the fallback order is
     * the activity's list, the service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences prefs = getAudioPrefs();
        Playlist.RepeatMode result;
        if (prefs != null)
        {
            result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        else
        {
            result = null;
        }
        if (result == null)
        {
            if (playlist != null)
            {
                return playlist.repeatMode;
            }
            if (audioService != null)
            {
                return audioService.getRepeatMode();
            }
            result = Playlist.RepeatMode.OFF;
        }
        return result;
    }

    /**
     * Set from PodcastPreferences in onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    private static final int MENU_ORDER_START = 0;

    /**
     * Managed dialog ids; the progress dialog is 3, one above the info dialog's 2.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = DIALOG_TRACK_INFO + 1;

    /**
     * Request code for the system write-settings screen, handled in onActivityResult.
     */
    private static final int REQUEST_PERMISSION_WRITE_SETTINGS = 50;

    /**
     * Group ids 1 to 3 use the same numbers as the sound kinds that serve as permission request
     * codes.
     */
    private static final int GM_SET_AS_RINGTONE = 1;
    private static final int GM_SET_AS_NOTIFICATION_SOUND = 2;
    private static final int GM_SET_AS_ALARM_SOUND = 3;
    private static final int GM_SHARE = 4;
    private static final int GM_TRACK_INFO = 6;

    /**
     * Group ids for the cache and playback row actions handled in onContextItemSelected.
     */
    private static final int GM_CACHE_AND_PLAY = 11;
    private static final int GM_DOWNLOAD = 12;
    private static final int GM_CANCEL_DOWNLOAD = 13;
    private static final int GM_PLAY = 14;
    private static final int GM_RESUME = 15;
    private static final int GM_PAUSE = 16;
    private static final int GM_STOP = 17;
    private static final int GM_RESTART = 18;
    private static final int GM_DELETE = 19;

    /**
     * Keys of the launching intent's extras; AutoPlayTrack holds a row index.
     */
    private static final String AutoPlayTrack = "AutoPlayTrack";
    private static final String FromNotification = "fromNotification";

    /**
     * Keys in the activity's own preferences, written by savePlaybackState.
     */
    private static final String LIST_POSITION_KEY = "listIndex";
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";

    /**
     * The fetch in progress; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Views found lazily and cached; onStop nulls the title view and seek bar so later lookups
     * fetch them again.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    /**
     * Decides whether the options menu keeps the refresh item; it is restored across recreation.
     */
    private boolean needRefreshAction;

    private Playlist playlist;

    /**
     * Passed to AppStrings.appName for the fallback share text.
     */
    int sourceId = -1;

    /**
     * Cycles the stored repeat mode OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
     * toast for each step.
     */
    private void perfromRepeatClick()
    {
        Playlist.RepeatMode mode = getRepeatMode();
        switch (mode) {
            case OFF:
                mode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(mode, getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                mode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(mode, getString(R.string.repeating_all_songs));
                break;
            case ALL_TRACKS:
                mode = Playlist.RepeatMode.OFF;
                setRepeatMode(mode, getString(R.string.repeat_is_off));
                break;
            default:
                break;
        }
    }

    /**
     * Connection to AudioService: on connect it stores the service, redraws the controls, shares
     * the playlist with the service and starts any pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            // The same serviceRef pattern as the cache connection; the reference is kept in
            // audioService.
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;

            refreshTransportState();

            if (audioService != null)
            {
                if (isPlayingCurrent())
                {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }

            // The rest needs both a playlist and the service.
            if (playlist != null && audioService != null)
            {
                Playlist apl = audioService.getPlaylist();
                // An empty service gets this activity's list with its offset at 0 and continued
                // playback off.
                if (apl == null || apl.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playlistOffset = 0;
                    audioService.setContinuePlayback(false);
                }
                else
                {
                    // When the service already plays the same playlist, the activity adopts the
                    // service's object, so later mode changes and index moves apply to one shared
                    // list.
                    if (playlist.isSamePlaylist(apl))
                    {
                        playlist = apl;
                        audioService.playlistOffset = 0;
                        audioService.setContinuePlayback(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(apl);
                        }
                    }
                }
                // A requested track wins over autoPlayPending; both are cleared after one attempt.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Indicators are redrawn from the stored modes once the service is known.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only serviceBound is cleared; audioService keeps its last reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Selects the row, hands the playlist to the service and sends it a play request for that
     * index, binding first if needed.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);	// Pre-emptively shows what will play next, to the user.
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The item comes from the adapter; without an adapter, an item or a bound service, no play
        // request is sent.
        AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(index) : null);
        // Offset 0 and continued playback off are set before the play action, as in the other
        // hand-overs.
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playlistOffset = 0;
            audioService.setContinuePlayback(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, Audio364566.this, audioService.getClass());
            intent.putExtra("com.mivorio.dev710560.app830307.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view lets refreshTransportState replace the old title with
            // the new track's text.
            trackTitleView = null;
            // When not yet bound, the play intent itself is used to bind, and onServiceConnected
            // redraws the controls.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            }
            else
            {
                refreshTransportState();
            }
        }
    }

    /**
     * Transport bar clicks, told apart by view id.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play sends the playlist's current index, or 0 when there is no playlist, with player
            // type 0.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playlistOffset = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev710560.app830307.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.mivorio.dev710560.app830307.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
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
                // Previous and next go to the service while it plays this list; otherwise they
                // only move the selection in the activity's list and redraw.
                if (isPlayingCurrent())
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
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrent())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    // MANUAL marks the move as a user action for the playlist's advance rules.
                    if (playlist != null)
                    {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                perfromRepeatClick();
            }
        }
    }

    /**
     * On return to the screen, an expandable list is refreshed according to the manager's stored
     * status.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Non-expandable lists were built from resources and need nothing here.
        if (playlistExpandable)
        {
            AdManager.onActivityRestart();
            // EXPANDED starts another expansion and returns; SAVED loads the saved file with an
            // 86,400,000 ms maximum age; any other status does nothing.
            PlaylistStatus playlistStatus = Audio364566_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED)
            {
                loadPlaylist(24 * 60 * 60 * 1000); // 24 hours
            }
        }
    }

    /**
     * The sound kind and row waiting on a permission step; -1 in both means nothing is pending.
     */
    private int pendingType = -1;
    private int pendingTrack = -1;

    /**
     * Request codes 1, 2 and 3 are the sound kinds used by ensureWritePermission; others go to the
     * base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // The pending request is cleared whatever the result, so a granted permission sets the
        // sound only once.
        pendingType = -1;
        pendingTrack = -1;
    }

    /**
     * Returning from the system write-settings screen: access is checked again with
     * canWriteSettings rather than through the result code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case REQUEST_PERMISSION_WRITE_SETTINGS:
                // With access granted and a request still pending, the flow moves on to the
                // storage permission step.
                if (canWriteSettings())
                {
                    // Have the permission
                    if (pendingType != -1 && pendingTrack != -1)
                    {
                        ensureWritePermission(pendingType, pendingTrack);
                    }
                }
                else
                {
                    pendingType = -1;
                    pendingTrack = -1;
                }
                break;

            default:
                break;
        }
        // The base class also receives every result.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Last text given to setTrackTitle; it is saved across recreation and compared against the
     * no_track string.
     */
    private String statusText;

    /**
     * Null before the menu is created or when the refresh item has been removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when a spinner was requested before the menu existed; onCreateOptionsMenu shows it
     * then.
     */
    private boolean actionProgressPending;

    /**
     * Decides whether onStop saves the list and whether onRestart asks the manager again.
     */
    private boolean playlistExpandable;

    /**
     * Both are set in onCreate; refreshList and savePlaybackState use the layout manager for the
     * scroll position.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

}
