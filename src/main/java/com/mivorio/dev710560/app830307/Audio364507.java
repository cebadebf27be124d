/*
 * Activity that lists a playlist of audio tracks and drives playback through a bound AudioService,
 * with track-info dialogs, sharing, cache downloads and ringtone setting. onCreate either builds
 * the playlist straight from resource arrays or asks Audio364507_PlaylistManager to load or expand
 * it; that result comes back as a local broadcast to PlaylistManagerReceiver. onStart binds the
 * player and registers the three receivers, and the connection callback reconciles this screen's
 * playlist with the service's and runs any pending auto-play. User actions mostly become intents
 * to the service, whose broadcasts then update the seek bar, title and buttons. onStop saves,
 * unbinds and unregisters.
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

public class Audio364507 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Passed to AppStrings.appName when the share text would otherwise be empty. Nothing in this
     * class assigns it, so it keeps -1.
     */
    int fallbackIndex = -1;

    private int toolbarColor;

    private static boolean debugLogging = true;
    /**
     * Shared by every instance of the activity; isParentReachable asks it whether the parent
     * screen is reachable under the "material" key.
     */
    private static MivorioActivity.ActivityHelper reachabilityChecker = new MivorioActivity.ActivityHelper();
    /**
     * The three receivers are created and registered in onStart, then unregistered and set to null
     * in onStop. The null checks in onStart stop a second registration while one is still live.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained in onCreate. All receivers are registered through it, so they only hear broadcasts
     * sent inside this app with LocalBroadcastManager.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Set true when the system asks for a non-configuration instance during recreation, and reset
     * to false in onPause.
     */
    private boolean retainingInstance;
    /**
     * Last text handed to setTrackTitle, recorded even when the title view was missing. It is
     * saved as "StatusText". updateControls and the service receiver compare it with the no_track
     * string to decide whether service text may replace it.
     */
    private String statusText;
    /**
     * Together with pendingTrackIndex, carries one ringtone request across the write-settings
     * screen (request code 50) and the storage-permission prompt. The code is 1 for ringtone, 2
     * for notification and 3 for alarm, matching the context-menu group ids. A -1 in either field
     * means no request is pending, and each outcome path resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences on each onStart. The intents built in this class still pass
     * player type 0.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Reused by showToast, so quick repeated mode changes replace the visible message instead of
     * queueing new toasts.
     */
    private Toast toast = null;
    /**
     * Starting value only. applyToolbarColors replaces both colors from the theme or the toolbar
     * swatch, and the indicator methods read them afterwards.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * Set from the binder in playerConnection and cleared in onDestroy. Most controls check it for
     * null, because clicks and broadcasts can arrive before the connection does.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * serviceBound becomes true only in onServiceConnected, while bindRequested is set as soon as
     * bindService is called. That stops onStart from binding twice while a connection is still
     * pending. onStop unbinds when either flag is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Content view of dialog 2, inflated in onCreateDialog. onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields hold what dialog 2 shows. showTrackInfo fills them and onPrepareDialog
     * copies them into the views. They are saved and restored through the instance bundle, so the
     * dialog looks the same after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose information is being fetched while progress dialog 3 is up. A non-null value
     * restored in onCreate means that dialog was open, which makes onCreate load the playlist with
     * a zero max age.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The running metadata task. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared by showTrackInfo once a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose metadata came back empty. isNewBadHtml compares against it
     * so the same stream is not fetched again. It is written from a runnable posted by
     * showTrackInfo and saved in the bundle.
     */
    volatile String lastBadHtml;
    /**
     * Cancelled and cleared in onStop, so a pass started for this activity stops with it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * These flags gate the ringtone, notification, alarm and share entries twice: when the context
     * menu is built and again when an entry is chosen.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;
    /**
     * True when the track arrays need Audio364507_PlaylistManager to load or expand the playlist.
     * It selects the asynchronous load path in onCreate, the reload in onRestart and the save in
     * onStop. It is kept across recreation through the bundle.
     */
    private boolean playlistExpandable;
    private Playlist playlist;
    /**
     * Request to start track 0 once the service and the playlist are both ready. onCreate clears
     * it, and the connection callback and refreshPlaylistView consume it.
     */
    private boolean autoPlayFirst;
    private boolean cacheBound;
    /**
     * True while dialog 2 is meant to be showing. The dialog's OK and cancel handlers reset it, so
     * a saved state does not reopen the dialog.
     */
    boolean showingTrackInfo;
    /**
     * Phase of the blink cycle. The blinker runnable applies it to the current-time view and then
     * flips it on each tick.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Remembers a spinner request made before the refresh menu item existed. onCreateOptionsMenu
     * shows the spinner when it finds this set.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; when false, onCreateOptionsMenu removes it.
     */
    private boolean needRefreshAction;
    /**
     * Refresh item captured by onCreateOptionsMenu, so that showRefreshSpinner and
     * hideRefreshSpinner can expand or collapse its action view. It is null when the menu has not
     * been built or the item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Created with the activity on the main thread, so runnables posted to it run on that thread.
     * showTrackInfo and the dialog-removal paths use it to act from task callbacks and from inside
     * dialog preparation.
     */
    private final Handler handler = new Handler();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private AudioLoader serviceHolder;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private TextView titleView;
    /**
     * Display rotation recorded in onCreate; it is -1 until then.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for no request. It is
     * consumed once, by whichever of the connection callback or refreshPlaylistView first has both
     * a playlist and a service.
     */
    private int autoPlayTrack = -1;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to ServiceBinder and the service taken from its serviceRef. The
            // code below still checks audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Controls refresh first, so the seek bar, times and buttons reflect the service state
            // as soon as it is known.
            updateControls();

            // If playback is paused, blink the time display
            if ( audioService != null && isPlayingCurrentPlaylist() && ( audioService.getState() == AudioService.PlaybackState.Paused ) ) {
                if ( blinker != null )
                    blinker.start();
            }

            // Reconciles the two playlists. An empty or missing service playlist is replaced by
            // ours. A service playlist that is the same list replaces ours, so the list shows the
            // service's current index and state. A different list in the service is left alone,
            // and this screen's controls stay disabled for it.
            if ( playlist != null && audioService != null ) {
                // We have a playlist loaded in the activity. Make sure it is the
                // same as the one in the service - if not, give preference to the one
                // in the service.
                Playlist p2 = audioService.getPlaylist();
                if ( p2 == null || p2.size() == 0 ) {
                    audioService.setPlaylist( playlist );
                    // The offset is reset to 0 and continue-playback turned off whenever the
                    // service is given, or keeps, this screen's playlist here.
                    audioService.playlistOffset = 0;
                    audioService.setContinuePlayback( false );
                } else {
                    if ( playlist.isSamePlaylist( p2 ) ) {
                        playlist = p2;
                        audioService.playlistOffset = 0;
                        audioService.setContinuePlayback( false );

                        // The adapter must point at the adopted instance; otherwise the rows would
                        // still reflect the old object's current index.
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if ( adapter != null ) {
                            adapter.setPlaylist( p2 );
                        }
                    }
                }

                // If there was an auto play track, initiate it now
                if ( autoPlayTrack >= 0 ) {
                    playTrackAt( autoPlayTrack );
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if ( autoPlayFirst ) {
                    // If there was a request to start playing when ready, do it now
                    playTrackAt( 0 );
                    autoPlayFirst = false;
                }
            }

            // The indicators come from the saved preferences, not from the service, so they match
            // what the options menu shows.
            updateShuffleIndicator(getSavedShuffleMode());
            updateRepeatIndicator(getSavedRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Cache service from the second connection. mergeCache is called with the shared
            // "audio_cache.dat" before the activity's own "Audio364507_cache.dat" is opened.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.mergeCache( "audio_cache.dat" );
            audioCacheService.openCache( "Audio364507_cache.dat" );
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            serviceHolder = null;
        }
    };

    /**
     * Each tick toggles the current-time view, so it blinks while playback is paused. The
     * receivers start it on Paused, and stopTitleBlink stops it and leaves the view visible. A
     * tick does nothing while the view has not been found yet.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if ( currentTimeView != null ) {
                currentTimeView.setVisibility( titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Polls the service position once a second while it is playing. A position of -1 means none is
     * available: the text shows 0:00 and progress is set to -1, which the SeekBar clamps to its
     * minimum. The runnable stops rescheduling itself once the service is not playing or onStop
     * has cleared the seek bar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if ( audioService != null && seekBar != null ) {
                int position = audioService.getCurrentPosition();
                if ( position != -1 ) {
                    seekBar.setProgress(position);
                    String positionText = TimeFormatter.format(position);
                    setCurrentTimeText(positionText);
                } else {
                    seekBar.setProgress(position);
                    String positionText = "0:00";
                    setCurrentTimeText(positionText);
                }

                if ( audioService.isPlaying() ) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    @Override
    public void onItemClick( int position ) {
        // Negative positions, such as RecyclerView's -1 for a row no longer bound, are ignored
        // before playback starts.
        if ( position < 0 )
            return;

        playTrackAt( position );

        String name = getAnalyticsEventName();
        String title = getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateContextMenu( ContextMenu menu, int position ) {
        AudioItem item = null;

        // The group id encodes the action (6 track info, 1 ringtone, 2 notification, 3 alarm, 4
        // share), and the item id carries the row position; onContextItemSelected decodes both.
        // Nothing is added for an invalid position. A null item still gets the sound and share
        // entries, under the generic header.
        if ( playlist != null && playlist.isValidIndex( position )) {
            item = playlist.getItem( position );
            if ( item != null ) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone is offered only on devices with a phone radio; setRingtoneFromItem checks
            // the same condition again before acting.
            if ( ringtoneAllowed && isPhoneNetwork() ) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if ( notificationAllowed ) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if ( alarmAllowed ) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if ( shareAllowed ) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio364507_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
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
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
    protected boolean isParentReachable() {
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request code 50 is the one requestWriteSettingsPermission uses for the system
        // write-settings screen. The result code is ignored, and the permission is checked again
        // directly. When it is granted and a request is stashed, the flow continues to the
        // storage-permission step; otherwise the stash is dropped.
        switch ( requestCode ) {
            case 50:
                // Check if we've been given the ability to write settings
                if ( canWriteSettings() ) {
                    if ( pendingRequestCode != -1 && pendingTrackIndex != -1 ) {
                        // Successfully obtained the ability to write settings - now set the ringtone
                        setRingtoneWithPermission( pendingRequestCode, pendingTrackIndex );
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }

        super.onActivityResult( requestCode, resultCode, data );
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick( View v ) {
        if ( v == null )
            return;

        // Buttons are told apart by view id. Play, pause and stop act only once the service is
        // bound. Previous and next either command the service or, when it holds another playlist,
        // only move this playlist's cursor. The two indicators cycle the saved modes.
        int id = v.getId();
        if ( id == R.id.play ) {
            if ( audioService != null ) {
                // Play hands the whole activity playlist to the service and starts at its current
                // index, or at 0 when there is no playlist. Browsing the list with previous and
                // next therefore chooses where play starts.
                audioService.setPlaylist( playlist );
                audioService.playlistOffset = 0;
                Intent i = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                i.putExtra("com.mivorio.dev710560.app830307.extra.TRACK_INDEX", trackIndex);
                i.putExtra("com.mivorio.dev710560.app830307.extra.PLAYER_TYPE", 0);
                startService( i );
                String name = getAnalyticsEventName();
                String title = getActivityTitleForAnalytics();

            }
        } else if ( id == R.id.pause ) {
            if ( audioService != null ) {
                Intent i = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
                startService( i );
            }
        } else if ( id == R.id.stop ) {
            if ( audioService != null ) {
                Intent i = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
                startService( i );
            }
        } else if ( id == R.id.prev ) {
            // When the service holds this playlist, the command goes to the service and its state
            // broadcasts then update the UI. Otherwise only the local cursor moves and the rows
            // are redrawn.
            if ( isPlayingCurrentPlaylist() ) {
                Intent i = new Intent( audioService.getPreviousAction(), null, this, audioService.getClass() );
                startService( i );
            } else if ( playlist != null ) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast t = Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG);
                t.show();
            }
        } else if ( id == R.id.next ) {
            if ( isPlayingCurrentPlaylist() ) {
                Intent i = new Intent( audioService.getNextAction(), null, this, audioService.getClass() );
                startService( i );
            } else if ( playlist != null ) {
                playlist.next(Playlist.AdvanceReason.MANUAL );
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast t = Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG);
                t.show();
            }
        } else if ( id == R.id.indicator_shuffle ) {
            // Shuffle toggles between its two modes, starting from the saved value rather than
            // from the playlist's. setShuffleMode persists the new mode and shows a toast.
            Playlist.ShuffleMode mode = getSavedShuffleMode();
            if ( mode == Playlist.ShuffleMode.SEQUENTIAL ) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if ( id == R.id.indicator_repeat ) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Each step is persisted and
            // announced with a toast.
            Playlist.RepeatMode mode = getSavedRepeatMode();
            switch ( mode ) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected( final MenuItem item ) {
        // The item id is the row position set when the menu was built, and the group id is the
        // action. An id of -1 goes straight to the superclass. Each handled group returns true
        // whether or not it could act, and unknown groups fall through to the superclass.
        int index = item.getItemId();
        if ( index == -1 )
            return super.onContextItemSelected( item );

        switch ( item.getGroupId() ) {
            case 1:
                // Ringtone, notification and alarm need two grants. The first is the system
                // write-settings permission, requested through a settings screen; the second is
                // storage write permission, handled by setRingtoneWithPermission.
                if ( ringtoneAllowed ) {
                    if ( canWriteSettings() )
                        setRingtoneWithPermission( 1, index );
                    else
                        requestWriteSettingsPermission( 1, index );
                }
                return true;
            case 2:
                if ( notificationAllowed ) {
                    if ( canWriteSettings() )
                        setRingtoneWithPermission( 2, index );
                    else
                        requestWriteSettingsPermission( 2, index );
                }
                return true;
            case 3:
                if ( alarmAllowed ) {
                    if ( canWriteSettings() )
                        setRingtoneWithPermission( 3, index );
                    else
                        requestWriteSettingsPermission( 3, index );
                }
                return true;
            case 4:
                // Share sends plain text: the formatted label of the chosen track, or a generic
                // line naming the app when the label is empty. A missing playlist or item shows an
                // error toast instead, and no share activity starts.
                if ( shareAllowed ) {
                    Intent shareIntent = null;
                    if ( playlist != null ) {
                        AudioItem current = playlist.getItem( index );
                        if ( current != null ) {
                            String body = formatTrackLabel( current );
                            if ( body.length() == 0 ) {
                                CharSequence else_name = AppStrings.appName( this, this.fallbackIndex );
                                body = getString(R.string.listening_to, else_name);
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, body);
                        } else {
                            Toast t = Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG);
                            t.show();
                        }
                    } else {
                        Toast t = Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG);
                        t.show();
                    }

                    if ( shareIntent != null )
                        startActivity(shareIntent);
                }
                return true;
            case 6:
                if ( playlist != null ) {
                    AudioItem item2 = playlist.getItem( index );
                    if ( item2 != null ) {
                        item2.type.isLiveStream();
                        // Showing dialog 3 triggers onPrepareDialog, which starts the metadata
                        // fetch for gettingTrackInfoItem.
                        gettingTrackInfoItem = item2;
                        showDialog( 3 );
                    }
                }
                return true;
            // Download-then-play, for downloadable items that are not live streams. The play
            // intent carries the track index, playlist id, manager prefix and title, plus a
            // PendingIntent for a playlist-manager load of the saved playlist file. The play
            // intent is itself wrapped in a PendingIntent and given to the cache service as the
            // autoplay action.
            case 11:
                if ( playlist != null ) {
                    AudioItem item2 = playlist.getItem( index );
                    if ( item2 != null && item2.isDownloadable() && !item2.type.isLiveStream() ) {
                        // Each PendingIntent gets a fresh request code from IdGenerator. Otherwise
                        // a PendingIntent that differs only in extras would match an existing one
                        // and keep that one's extras.
                        int requestCode = IdGenerator.next();
                        String title = item2.title;
                        Intent playIntent = new Intent("com.mivorio.dev710560.app830307.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev710560.app830307.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev710560.app830307.extra.PLAYER_TYPE", 0);
                        if ( playlist != null )
                            playIntent.putExtra("com.mivorio.dev710560.app830307.extra.PLAYLIST_ID", playlist.id);
                        playIntent.putExtra("com.mivorio.dev710560.app830307.extra.PLAYLIST_MANAGER_PREFIX", Audio364507_PlaylistManager.getPackagePrefix());
                        if ( title != null && !title.isEmpty() )
                            playIntent.putExtra("com.mivorio.dev710560.app830307.extra.TITLE", title);
                        String filename = "Audio364507_playlist.json";

                        Intent loadIntent = Audio364507_PlaylistManager.createLoadIntent( this, filename );
                        PendingIntent pi = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                        playIntent.putExtra("com.mivorio.dev710560.app830307.extra.PLAYLIST_LOAD_INTENT", pi);
                        pi = PendingIntent.getService( this, requestCode, playIntent, 0 );
                        // A null PendingIntent shows an error toast. Otherwise the download goes
                        // through the bound cache service, or through a DOWNLOAD intent with
                        // AUTOPLAY true when that service is not bound.
                        if ( pi != null ) {
                            if ( audioCacheService != null ) {
                                audioCacheService.download( item2.uri, false, true, pi );
                            } else {
                                Intent i = new Intent("com.mivorio.dev710560.app830307.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.mivorio.dev710560.app830307.extra.FROM_URI", item2.uri);
                                i.putExtra("com.mivorio.dev710560.app830307.extra.AUTOPLAY", true);
                                i.putExtra("com.mivorio.dev710560.app830307.extra.AUTOPLAY_INTENT", pi);
                                startService( i );
                            }
                            String name = getAnalyticsEventName();
                            String activityTitle = getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
                return true;
            // Plain download: same eligibility test, with AUTOPLAY false on the intent fallback.
            case 12:
                if ( playlist != null ) {
                    AudioItem item2 = playlist.getItem( index );
                    if ( item2 != null && item2.isDownloadable() && !item2.type.isLiveStream() ) {
                        if ( audioCacheService != null )
                            audioCacheService.download( item2.uri );
                        else {
                            Intent i = new Intent("com.mivorio.dev710560.app830307.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.mivorio.dev710560.app830307.extra.FROM_URI", item2.uri);
                            i.putExtra("com.mivorio.dev710560.app830307.extra.AUTOPLAY", false);
                            startService( i );
                        }
                    }
                }
                return true;
            case 13:
                // Cancelling needs the bound cache service; there is no intent fallback for it.
                if ( playlist != null && audioCacheService != null ) {
                    AudioItem item2 = playlist.getItem( index );
                    if ( item2 != null ) {
                        audioCacheService.cancelDownload( item2.uri );
                    }
                }
                return true;
            case 14:
            // Both groups play the chosen row.
            case 15: {
                playTrackAt( index );
                String name = getAnalyticsEventName();
                String title = getActivityTitleForAnalytics();
            }
            return true;
            case 16:
            {
                // Pause applies only when the chosen row is the current track of the playlist the
                // service holds; any other row does nothing. Stop below follows the same rule.
                if ( audioService != null && playlist != null ) {
                    boolean playlists_equal = playlist.isSamePlaylist( audioService.getPlaylist() );
                    boolean played = playlists_equal ? playlist.isCurrentIndex( index ) : false;
                    if ( played ) {
                        audioService.playlistOffset = 0;
                        audioService.setContinuePlayback( false );
                        Intent pauseIntent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
                        startService( pauseIntent );
                    }
                }
            }
            return true;
            case 17:
            {
                if ( audioService != null && playlist != null ) {
                    boolean playlists_equal = playlist.isSamePlaylist( audioService.getPlaylist() );
                    boolean played = playlists_equal ? playlist.isCurrentIndex( index ) : false;
                    if ( played ) {
                        audioService.playlistOffset = 0;
                        audioService.setContinuePlayback( false );
                        Intent stopIntent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
                        startService( stopIntent );
                    }
                }
            }
            return true;
            case 18:
            {
                // Rewinds to the start. For the current track of the service's playlist, the
                // service seeks to 0 and the cached position is reset too. For any other row only
                // the cached position is reset, which needs the cache service. The rows are
                // redrawn only when something changed.
                if ( audioService != null && playlist != null ) {
                    boolean playlists_equal = playlist.isSamePlaylist( audioService.getPlaylist() );
                    boolean played = playlists_equal ? playlist.isCurrentIndex( index ) : false;
                    boolean updated = false;
                    if ( played ) {
                        audioService.playlistOffset = 0;
                        audioService.setContinuePlayback( false );
                        audioService.seekTo( 0 );
                        if ( audioCacheService != null )
                            audioCacheService.setPosition( playlist.getUri( index ), 0 );
                        updated = true;
                    } else {
                        if ( audioCacheService != null ) {
                            audioCacheService.setPosition( playlist.getUri( index ), 0 );
                            updated = true;
                        }
                    }

                    if ( updated ) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if ( adapter != null )
                            adapter.notifyDataSetChanged();
                    }
                }
            }
            return true;
            case 19: {
                // Deletes the cached copy, directly through the cache service or with a DELETE
                // intent when it is not bound.
                if ( playlist != null ) {
                    AudioItem item2 = playlist.getItem( index );
                    if ( item2 != null ) {
                        if ( audioCacheService != null )
                            audioCacheService.delete( item2.uri );
                        else {
                            Intent i = new Intent("com.mivorio.dev710560.app830307.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.mivorio.dev710560.app830307.extra.FROM_URI", item2.uri);
                            startService( i );
                        }
                    }
                }
            }
            return true;
            default:
        }
        return super.onContextItemSelected( item );
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Wires the views, restores saved UI state and reads the auto-play request. It then starts
        // the playlist, either built on the spot or requested from the playlist manager.
        super.onCreate( savedInstanceState );
        broadcastManager = LocalBroadcastManager.getInstance(this);
        boolean trackInfoWasOpen = false;

        setToolbarTitle( R.string.Audio364507_activity_title );

        ViewStub controlsStub = (ViewStub)findViewById( R.id.music_controls );
        if ( controlsStub != null ) {
            controlsStub.setLayoutResource( R.layout.music_controls );
            // With NO_ID, the inflated root keeps the id its own layout gives it instead of one
            // taken from the stub.
            controlsStub.setInflatedId( ViewStub.NO_ID );
            View v = controlsStub.inflate();
            if ( v == null )
                controlsStub.setVisibility( View.GONE );
        }

        // The buttons are looked up only if not already found. All six controls then share this
        // activity as click listener.
        if ( playButton == null )
            playButton = (ImageButton) findViewById( R.id.play );
        if ( playButton != null )
            playButton.setOnClickListener( this );
        if ( pauseButton == null )
            pauseButton = (ImageButton) findViewById( R.id.pause );
        if ( pauseButton != null )
            pauseButton.setOnClickListener( this );
        ImageButton imageButton = (ImageButton) findViewById( R.id.prev );
        if ( imageButton != null )
            imageButton.setOnClickListener( this );
        imageButton = (ImageButton)findViewById( R.id.next );
        if ( imageButton != null )
            imageButton.setOnClickListener( this );
        imageButton = (ImageButton)findViewById( R.id.indicator_shuffle );
        if ( imageButton != null )
            imageButton.setOnClickListener( this );
        imageButton = (ImageButton)findViewById( R.id.indicator_repeat );
        if ( imageButton != null )
            imageButton.setOnClickListener( this );
        recyclerView = (RecyclerView)findViewById( R.id.recycler );
        // recyclerView is used without a null check here and in many handlers, so the layout must
        // contain R.id.recycler.
        recyclerView.setHasFixedSize( true );
        layoutManager = new LinearLayoutManager( this );
        recyclerView.setLayoutManager( layoutManager );

        // Restore the saved instance state
        Bundle bundle = savedInstanceState;
        // Restores the fields onSaveInstanceState wrote, under the same keys; a key renamed in one
        // place must be renamed in the other.
        if ( bundle != null ) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            lastBadHtml = bundle.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if ( gettingTrackInfoItem != null )
                trackInfoWasOpen = true;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);

            statusText = bundle.getString("StatusText");
            // A restored status text is pushed back into the title view right away.
            if ( statusText != null )
                setTrackTitle(statusText);

            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }

        Intent i = getIntent();

        if ( i != null ) {
            // Stays -1 when the launching intent does not ask for a specific track.
            autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = i.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // Load a saved playlist or load a new one.
        if (!Audio364507_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio364507_track_types, R.array.Audio364507_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // With no track info open, maxAge is 24 * 60 * 60 * 1000 = 86,400,000 ms. When the
                // restored state shows track info open or being fetched, it is 0.
                boolean advanceWithoutNetwork = trackInfoWasOpen ? false : (!showingTrackInfo);
                long maxAge = advanceWithoutNetwork ? (24 * 60 * 60 * 1000) : 0;
                loadPlaylistWithMaxAge(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio364507/playlist_830307_710560_364507";
                Playlist.PlaylistExpander configured = expander.fromResources(this, R.array.Audio364507_track_files, R.array.Audio364507_track_titles, R.array.Audio364507_track_descriptions, R.array.Audio364507_track_types);
                configured.expandMode = Playlist.ExpandMode.AUTOMATIC;
                configured.shuffleMode = getSavedShuffleMode();
                configured.repeatMode = getSavedRepeatMode();
                configured.ownerClassName = getClass().getName();
                // The built playlist is shown at once; no manager broadcast follows on this path.
                playlist = configured.build();
                refreshPlaylistView();
            }
        } else {
            // When the manager is already busy, its answer arrives as a broadcast once onStart
            // registers the receiver. The flags are recomputed only on a fresh start, because a
            // restored bundle already holds them.
            if ( savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio364507_track_types, R.array.Audio364507_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Expanding shows the spinner; a plain load does not.
            if ( Audio364507_PlaylistManager.isExpanding(this))
                showRefreshSpinner();
        }

        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream( AudioManager.STREAM_MUSIC );

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if ( display != null )
            lastRotation = display.getRotation();

        // -1 asks applyToolbarColors to derive the colors from the toolbar theme until a swatch
        // arrives.
        applyToolbarColors( -1 );
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        // Managed dialogs: 2 is the track-info view and 3 the indeterminate progress shown while
        // info is fetched. Other ids go to the superclass.
        switch( id ) {
            case 2: {
                // Inflated without a parent and kept in trackInfoView, so later preparation and
                // state saving can reach its children.
                trackInfoView = LayoutInflater.from( this ).inflate( R.layout.audio_track_info, null );
                dialog = new android.support.v7.app.AlertDialog.Builder( this )
                        .setTitle( R.string.track_info_dialog_title )
                        .setView( trackInfoView )
                        .setPositiveButton(android.R.string.ok,  new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick( DialogInterface dialog, int which ) {
                                // Both ways of dismissing the dialog clear showingTrackInfo, so
                                // onSaveInstanceState does not record it as open.
                                showingTrackInfo = false;
                            }
                        } )
                        .setOnCancelListener( new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel( DialogInterface dialog ) {
                                showingTrackInfo = false;
                            }
                        } )
                        .create();
                break;
            }
            case 3: {
                ProgressDialog progDialog = new ProgressDialog( this );
                progDialog.setMessage( getString( R.string.getting_track_info ) );
                progDialog.setIndeterminate( true );
                progDialog.setOnCancelListener( new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel( DialogInterface dialog ) {
                        // Cancelling the progress dialog cancels the fetch and removes the dialog,
                        // so the next showDialog(3) builds it afresh. When no task is running,
                        // nothing is cleared.
                        if ( trackInfoTask != null ) {
                            trackInfoTask.cancel( true );
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog( 3 );
                        }
                    }
                } );
                dialog = progDialog;
                break;
            }
            default:
                dialog = super.onCreateDialog( id );
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate( R.menu.audio_list_options_menu, menu );

        // Share is forced onto the action bar when enabled and removed otherwise.
        if ( shareMenuEnabled ) {
            MenuItem item = menu.findItem( R.id.share );
            if ( item != null ) {
                item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                if ( item != null ) {
                    item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                    item.setIcon( R.drawable.ic_share_black_24dp );
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needRefreshAction is set. It is captured for the
        // spinner, and a spinner request made before the menu existed is honoured here.
        if ( needRefreshAction ) {
            refreshMenuItem = menu.findItem( R.id.refresh );

            if ( startProgressWhenReady ) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem( R.id.refresh );
        }

        return super.onCreateOptionsMenu( inflater, menu, false );
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {

        // Cancelling the task keeps its callback from posting dialogs to a destroyed activity.
        if ( trackInfoTask != null ) {
            trackInfoTask.cancel( true );
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        // itemHandled decides whether the superclass also sees the item. The two shuffle entries
        // leave it false, so after setting the mode they also reach the superclass.
        boolean itemHandled = false;
        switch ( item.getItemId() ) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                itemHandled = true;
                break;
            }
            case R.id.refresh: {
                // Refresh saves the scroll state and re-expands the playlist from the resource
                // arrays. The spinner runs until the manager broadcasts an expanded or error
                // result.
                savePlaylistState();
                expandPlaylist();

                String name = getAnalyticsEventName();
                String title = getActivityTitleForAnalytics();

                itemHandled = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode( mode, null );
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode( mode, null );
                break;
            }
            case R.id.repeat_mode_off:
                if ( playlist != null ) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode( mode, null );
                    itemHandled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if ( playlist != null ) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode( mode, null );
                    itemHandled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if ( playlist != null ) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode( mode, null );
                    itemHandled = true;
                }
                break;
            case R.id.share: {
                // The share text is chosen in order of preference. First comes the service's
                // now-playing text, unless it is empty or the no_track placeholder, followed by
                // the item's uri when shareable. Next is the label of this playlist's current
                // item, and last a generic line naming the app. Example: now-playing "Song" with a
                // shareable uri gives the listening_to text for "Song", a space and the uri.
                String body = "";
                if ( audioService != null && audioService.isPrepared() ) {
                    String currentTitle = audioService.getNowPlayingText();
                    if ( currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals( getString( R.string.no_track ) ) )
                        body = getString( R.string.listening_to, currentTitle );

                    // Add the track URL if it should be shared
                    AudioItem item2 = audioService.getCurrentItem();
                    if ( item2 != null ) {
                        if ( item2.hasShareableUri() ) {
                            if ( body.length() > 0 )
                                body += " ";
                            body += item2.uri;
                        }
                    }
                } else if ( playlist != null ) {
                    int curIndex = playlist.getCurrentIndex();
                    // -1 means the playlist has no current track, which leaves body empty for the
                    // fallback below.
                    if ( curIndex != -1 ) {
                        body = formatTrackLabel( playlist.getCurrentItem() );
                    }
                }

                if ( body.length() == 0 ) {
                    CharSequence else_name = AppStrings.appName( this, this.fallbackIndex );
                    body = getString(R.string.listening_to, else_name);
                }

                Intent shareIntent = new Intent( android.content.Intent.ACTION_SEND );
                shareIntent.setType("text/plain");
                shareIntent.putExtra( Intent.EXTRA_TEXT, body );
                startActivity(shareIntent);
                itemHandled = true;
            }
            break;
            case R.id.stop: {
                if ( audioService != null ) {
                    Intent i = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
                    startService( i );
                }
                itemHandled = true;
            }
            break;
            default:
        }

        if ( !itemHandled ) {
            if ( super.onOptionsItemSelected( item ) )
                return true;
            else
                return false;
        } else {
            return true;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll position and playback state are written to preferences each time the activity
        // leaves the foreground.
        savePlaylistState();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs on every showDialog. For dialog 2 it copies the stored fields into the view; for
        // dialog 3 it starts the fetch that ends in showTrackInfo.
        super.onPrepareDialog(id, dialog);

        if ( id == 2 ) {
            // The view is filled only while the dialog is meant to be showing and the view exists.
            if ( showingTrackInfo && trackInfoView != null ) {
                TextView tv = (TextView)trackInfoView.findViewById( R.id.title_text );
                if ( tv != null )
                    tv.setText( trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString( R.string.track_has_no_title ) );

                // Each section (artist, album, year, stream details, description) shows its
                // heading, divider and text together when its value is non-empty, and hides all
                // three otherwise.
                View heading = trackInfoView.findViewById( R.id.artist_heading );
                View line = trackInfoView.findViewById( R.id.artist_line );
                tv = (TextView)trackInfoView.findViewById( R.id.artist_text );
                if ( trackInfoArtist != null && trackInfoArtist.length() > 0 ) {
                    if ( heading != null )
                        heading.setVisibility( View.VISIBLE );
                    if ( line != null )
                        line.setVisibility( View.VISIBLE );
                    if ( tv != null ) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility( View.VISIBLE );
                    }
                } else {
                    if ( heading != null )
                        heading.setVisibility( View.GONE );
                    if ( line != null )
                        line.setVisibility( View.GONE );
                    if ( tv != null )
                        tv.setVisibility( View.GONE );
                }

                heading = trackInfoView.findViewById( R.id.album_heading );
                line = trackInfoView.findViewById( R.id.album_line );
                tv = (TextView)trackInfoView.findViewById( R.id.album_text );
                if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 ) {
                    if ( heading != null )
                        heading.setVisibility(View.VISIBLE);
                    if ( line != null )
                        line.setVisibility( View.VISIBLE );
                    if ( tv != null ) {
                        tv.setText( trackInfoAlbum );
                        tv.setVisibility( View.VISIBLE );
                    }
                } else {
                    if ( heading != null )
                        heading.setVisibility( View.GONE );
                    if ( line != null )
                        line.setVisibility( View.GONE );
                    if ( tv != null )
                        tv.setVisibility( View.GONE );
                }

                heading = trackInfoView.findViewById( R.id.year_heading );
                line = trackInfoView.findViewById( R.id.year_line );
                tv = (TextView)trackInfoView.findViewById( R.id.year_text );
                if ( trackInfoYear != null && trackInfoYear.length() > 0 ) {
                    if ( heading != null )
                        heading.setVisibility( View.VISIBLE );
                    if ( line != null )
                        line.setVisibility( View.VISIBLE );
                    if ( tv != null ) {
                        tv.setText( trackInfoYear );
                        tv.setVisibility( View.VISIBLE );
                    }
                } else {
                    if ( heading != null )
                        heading.setVisibility( View.GONE );
                    if ( line != null )
                        line.setVisibility( View.GONE );
                    if ( tv != null )
                        tv.setVisibility( View.GONE );
                }

                heading = trackInfoView.findViewById( R.id.shoutcast_heading );
                line = trackInfoView.findViewById( R.id.shoutcast_line );
                tv = (TextView) trackInfoView.findViewById( R.id.shoutcast_text );
                if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 ) {
                    if ( heading != null )
                        heading.setVisibility( View.VISIBLE );
                    if ( line != null )
                        line.setVisibility( View.VISIBLE );
                    if ( tv != null ) {
                        tv.setText( trackInfoShoutcast );
                        tv.setVisibility( View.VISIBLE );
                    }
                } else {
                    if ( heading != null )
                        heading.setVisibility( View.GONE );
                    if ( line != null )
                        line.setVisibility( View.GONE );
                    if ( tv != null )
                        tv.setVisibility( View.GONE );
                }

                heading = trackInfoView.findViewById( R.id.description_heading );
                line = trackInfoView.findViewById( R.id.description_line );
                tv = (TextView)trackInfoView.findViewById( R.id.description_text );
                if ( trackInfoDescription != null && trackInfoDescription.length() > 0 ) {
                    if ( heading != null )
                        heading.setVisibility( View.VISIBLE );
                    if ( line != null )
                        line.setVisibility( View.VISIBLE );
                    if ( tv != null ) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById( R.id.scrollview );
                        if ( scrollView != null ) {
                            // The scroll is posted so it runs after layout has measured the
                            // description, and the saved offset is applied against the sized
                            // content.
                            scrollView.post(new Runnable() {

                                @Override
                                public void run() {
                                    scrollView.scrollTo( 0, trackInfoScrollY );
                                }
                            });
                        }
                    }
                } else {
                    if ( heading != null )
                        heading.setVisibility( View.GONE );
                    if ( line != null )
                        line.setVisibility( View.GONE );
                    if ( tv != null )
                        tv.setVisibility( View.GONE );
                }
            }
        } else if ( id == 3 ) {
            final AudioItem item = gettingTrackInfoItem;
            if ( item != null ) {
                AudioType at = item.type;
                // Live streams fetch stream metadata unless this uri already came back empty, in
                // which case the dialog shows at once with empty metadata. Assets are read through
                // an asset file descriptor, and any other item goes to the remote metadata task.
                if ( at.isLiveStream() ) {
                    if ( isNewBadHtml( item.uri ) ) {
                        gettingTrackInfoItem = item;
                        AudioMetadataListener listener = new AudioMetadataListener() {

                            @Override
                            public void onMetadataReady(AudioItem loadedItem, TrackMetadata metadata) {
                                showTrackInfo( loadedItem, metadata );
                            }
                        };
                        MetadataFetchTask task = new MetadataFetchTask( listener );
                        trackInfoTask = task;
                        task.item = item;
                        task.execute( item.uri );
                    } else {
                        showTrackInfo( item, TrackMetadata.empty() );
                    }
                } else {
                    gettingTrackInfoItem = item;
                    AudioMetadataListener listener = new AudioMetadataListener() {

                        @Override
                        public void onMetadataReady( AudioItem loadedItem, TrackMetadata metadata ) {
                            showTrackInfo( loadedItem, metadata );
                        }
                    };

                    // Not a remote file. See if it is an asset.
                    if ( item.isAsset() ) {
                        AssetInfoTask task = new AssetInfoTask( listener );
                        trackInfoTask = task;
                        task.item = item;
                        try {
                            // Assets sit under the playlist folder when one is set: folder "music"
                            // and uri "a.mp3" give "music/a.mp3".
                            String assetName = item.uri;
                            String par = playlist != null ? playlist.folder : null;
                            if ( par != null && !"".equals( par ) )
                                assetName = par + "/" + assetName;
                            AssetFileDescriptor afd = getAssets().openFd( assetName );
                            task.execute( afd );
                        } catch ( IOException e ) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            if ( handler != null ) {
                                handler.post( new Runnable() {

                                    @Override
                                    public void run() {
                                        removeDialog( 3 );
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteMetadataTask task = new RemoteMetadataTask( listener );
                        trackInfoTask = task;
                        task.item = item;
                        task.execute( item.uri );
                    }
                }
            } else {
                // With no item to fetch, as after a restore without one, the progress dialog is
                // removed on the next main-loop turn.
                if ( handler != null ) {
                    handler.post( new Runnable() {
                        @Override
                        public void run() {
                            removeDialog( 3 );
                        }
                    } );
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu( Menu menu ) {
        // Checks the submenu entries that match the saved modes. Any shuffle mode other than
        // SEQUENTIAL checks the on entry, and an unexpected repeat mode falls back to the off
        // entry.
        MenuItem item = menu.findItem( R.id.shuffle_mode );
        if ( item != null ) {
            SubMenu shuffleMenu = item.getSubMenu();

            if ( shuffleMenu != null ) {
                Playlist.ShuffleMode mode = getSavedShuffleMode();
                int selectedId = R.id.shuffle_mode_off;
                switch ( mode ) {
                    case SEQUENTIAL:
                        selectedId = R.id.shuffle_mode_off;
                        break;
                    default:
                        selectedId = R.id.shuffle_mode_on;
                        break;
                }

                MenuItem selectedItem = shuffleMenu.findItem( selectedId );
                if ( selectedItem != null )
                    selectedItem.setChecked( true );
            }
        }
        item = menu.findItem( R.id.repeat_mode );
        if ( item != null ) {
            SubMenu repeatMenu = item.getSubMenu();
            if ( repeatMenu != null ) {
                Playlist.RepeatMode mode = getSavedRepeatMode();
                int selectedId = R.id.repeat_mode_off;
                switch ( mode ) {
                    case OFF:
                        selectedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        selectedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selectedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem selectedItem = repeatMenu.findItem( selectedId );
                if ( selectedItem != null )
                    selectedItem.setChecked( true );
            }
        }

        return super.onPrepareOptionsMenu( menu );
    }

    @Override
    public void onRequestPermissionsResult( int requestCode, String permissions[], int[] grantResults) {

        // Request codes 1 to 3 are the ringtone types passed by setRingtoneWithPermission, so a
        // grant continues with the stashed track index. A denial, an empty result and other codes
        // all end with the stash cleared.
        switch ( requestCode ) {
            case 1:
                if ( (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED) )
                    setRingtoneFromItem( pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if ( (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED) )
                    setRingtoneFromItem( pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if ( (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED) )
                    setRingtoneFromItem( pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult( requestCode, permissions, grantResults );
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable playlists, the manager's last status decides the reload. EXPANDED
        // triggers a fresh expansion, and SAVED reloads from the file with a max age of 86,400,000
        // ms. Other statuses do nothing.
        if ( playlistExpandable ) {
            AdManager.onActivityRestart();

            PlaylistStatus status = Audio364507_PlaylistManager.readStatus(this);
            if ( status == PlaylistStatus.EXPANDED )
                expandPlaylist();
            else if ( status == PlaylistStatus.SAVED )
                loadPlaylistWithMaxAge( (24 * 60 * 60 * 1000) );
        }
    }

    @Override
    protected void onRestoreInstanceState( Bundle savedInstanceState ) {
        super.onRestoreInstanceState( savedInstanceState );
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState( Bundle outState ) {
        // Writes the keys that onCreate reads back. The track-info scroll offset is read from the
        // live view only while the dialog is showing; otherwise that key is not written and
        // restores as 0.
        super.onSaveInstanceState( outState );

        if ( gettingTrackInfoItem != null )
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        // The key keeps the spelling "LastBad7Html" that onCreate reads.
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if ( showingTrackInfo && trackInfoView != null ) {
            View scroll = (View)trackInfoView.findViewById( R.id.scrollview );
            if ( scroll != null ) {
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binding is requested once per start, with the START action and player type 0 in the bind
        // intent. BIND_AUTO_CREATE creates the service if it is not running.
        if ((!serviceBound) && (!bindRequested)) {
            bindRequested = true;

            Intent i = new Intent("com.mivorio.dev710560.app830307.audio.action.START", null, this, AudioService.class);
            i.putExtra("com.mivorio.dev710560.app830307.extra.PLAYER_TYPE", 0);
            bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // The five service actions share one receiver, which tells them apart by action
            // string.
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app830307.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev710560.app830307.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev710560.app830307.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev710560.app830307.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev710560.app830307.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            audioServiceReceiver = new AudioServiceReceiver();
        	if ( audioServiceReceiver != null )
            broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app830307.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev710560.app830307.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            ringtoneReceiver = new SetRingtoneReceiver();
        	if ( ringtoneReceiver != null )
            broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        // The playlist receiver has to be registered before the manager's answer can be heard.
        // Local broadcasts sent while no receiver is registered are not delivered later.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app830307.Audio364507.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev710560.app830307.Audio364507.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            filter.addAction("com.mivorio.dev710560.app830307.Audio364507.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev710560.app830307.Audio364507.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev710560.app830307.Audio364507.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            playlistReceiver = new PlaylistManagerReceiver();
        	if ( playlistReceiver != null )
            broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Runs now with whatever service reference is held, and again from onServiceConnected once
        // the connection arrives.
        updateControls();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved only when it is expandable and the manager is not already saving
        // or expanding.
        if ( playlistExpandable && !Audio364507_PlaylistManager.isSavingOrExpanding(this) )
            savePlaylist();

        if ( cacheSyncTask != null ) {
            cacheSyncTask.cancel( true );
            cacheSyncTask = null;
        }

        // Unbinds once a bind was requested, connected or not, and resets both flags.
        if ( serviceBound || bindRequested ) {
            unbindService( playerConnection );
            serviceBound = false;
            bindRequested = false;
        }

        // With the receivers dropped, no UI updates arrive while stopped. Nulling seekBar below
        // also ends progressUpdater's polling, and titleView is looked up again on next use.
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;
        hideRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady( int containerColor, int actionBarColorDefault ) {

        // -1 means the swatch gave no container color; the controls bar then keeps its background.
        if ( containerColor != -1 ) {
            toolbarColor = containerColor;

            LinearLayout ll = (LinearLayout)findViewById( R.id.music_controls );
            if ( ll != null )
                ll.setBackgroundColor( toolbarColor );
        }

        applyToolbarColors( actionBarColorDefault );
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private static String getAnalyticsEventName() {
        // Produces "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private void applyToolbarColors( int toolbarColorDefault ) {
        // A default of -1 derives the active color from the toolbar theme's text color; it keeps
        // the previous color when the theme attribute is absent. The inactive color is derived
        // from the active one. Play, pause, previous, next and the texts use the active color, and
        // shuffle and repeat start inactive until their update methods recolor them.
        if ( toolbarColorDefault == -1 ) {
            int tt = ThemeUtils.themeAttrResId( this, R.attr.toolbar_theme );
            if ( tt != 0 ) {
                toolbarColorDefault = ThemeUtils.textColor( ThemeUtils.themed( this, tt ) );
                activeColor = toolbarColorDefault;
            }
        } else {
            activeColor = toolbarColorDefault;
        }
        inactiveColor = activeColor;
        int tt = ThemeUtils.themeAttrResId( this, R.attr.toolbar_theme );
        if ( tt != 0 ) {
            inactiveColor = ThemeUtils.inactiveColor( ThemeUtils.themed( this, tt ), activeColor );
        }

        ImageView imageButton = (ImageView)findViewById( R.id.play );
        if ( imageButton != null )
            imageButton.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
        imageButton = (ImageView)findViewById( R.id.pause );
        if ( imageButton != null )
            imageButton.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
        TextView tv = (TextView) findViewById( R.id.track_title );
        if ( tv != null )
            tv.setTextColor( activeColor );
        tv = (TextView) findViewById( R.id.time_current );
        if ( tv != null )
            tv.setTextColor( activeColor );
        imageButton = (ImageView)findViewById( R.id.prev );
        if ( imageButton != null )
            imageButton.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
        imageButton = (ImageView)findViewById( R.id.next );
        if ( imageButton != null )
            imageButton.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
        imageButton = (ImageView)findViewById( R.id.indicator_shuffle );
        if ( imageButton != null )
            imageButton.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
        imageButton = (ImageView)findViewById( R.id.indicator_repeat );
        if ( imageButton != null )
            imageButton.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
        tv = (TextView) findViewById( R.id.time_total );
        if ( tv != null )
            tv.setTextColor( activeColor );
    }

    /** Ends the pending track-info request, as showTrackInfo does first. */
    void hideTrackInfoLoading() {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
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

    void showTrackInfo( final AudioItem item, final TrackMetadata tm ) {
        // May be called from a task's callback, so all view and dialog work is posted to the main
        // handler. The pending-fetch fields are cleared at once.
        trackInfoTask = null;
        gettingTrackInfoItem = null;

        if ( handler != null ) {
            handler.post( new Runnable() {
                @Override
                public void run() {
                    removeDialog( 3 );

                    // Metadata counts only when it is not null and not the shared empty instance,
                    // compared by identity. In that case the stream's song title follows the item
                    // title after a blank line: "Radio" and "Song" give "Radio", two line
                    // separators, then "Song". The stream block lists status, listeners, peak,
                    // maximum and bitrate on separate lines.
                    if ( tm != null && tm != TrackMetadata.empty() ) {
                        String  rn = System.getProperty("line.separator");
                        trackInfoTitle = tm.getSongTitle().length() > 0 ? item.title + rn + rn + tm.getSongTitle() : item.title;

                        String str = "";
                        str = getString( tm.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline );
                        str += rn + getString(R.string.metadata_current_listeners, tm.currentListeners, tm.uniqueListeners);
                        str += rn + getString(R.string.metadata_peak_listeners, tm.peakListeners);
                        str += rn + getString(R.string.metadata_max_listeners, tm.maxListeners);
                        str += rn + getString(R.string.metadata_bitrate, tm.bitrate);
                        trackInfoShoutcast = str;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always blanked on this path, so those sections
                    // are hidden; the description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog( 2 );

                    // A live stream that produced no metadata is remembered, so the next request
                    // for it skips the fetch.
                    if ((tm == null || tm == TrackMetadata.empty()) && item.type.isLiveStream()
                            && isNewBadHtml( item.uri ))
                        lastBadHtml = item.uri;
                }
            } );
        }
    }

    private void refreshPlaylistView() {
        // Creates the adapter the first time and swaps the playlist into it afterwards. It then
        // restores the saved scroll index and serves any pending auto-play request.
        if ( recyclerView == null )
            return;
        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        if ( adapter == null ) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio364507));
        } else {
            PlaylistAdapter pa = (PlaylistAdapter)adapter;
            if ( pa != null ) {
                pa.setPlaylist( playlist );
            }
        }

        // Change current view to last known visible item or 0 if none exists
        SharedPreferences prefs = getPreferences( Audio364507.MODE_PRIVATE );
        if ( prefs != null ) {
            int firstVisible = 0;

            firstVisible = prefs.getInt("listIndex", 0);
            if ( layoutManager != null )
                layoutManager.scrollToPosition( firstVisible );
        }

        // If we have been instructed to play a specific track, do so now
        if ( playlist != null && audioService != null ) {
            if ( autoPlayTrack >= 0 ) {
                boolean equalPlaylists = playlist.isSamePlaylist(audioService.getPlaylist());

                // Auto-play does not interrupt: it starts only when the service is stopped, or is
                // paused on a different playlist.
                if ( (audioService.isStopped()) || (audioService.isPaused() && !equalPlaylists) ) {
                    // Start playing the track
                    playTrackAt(autoPlayTrack);
                }

                // The specific-track request is cleared even when playback was not started.
                autoPlayTrack = -1;
            } else if ( autoPlayFirst ) {
                // If there was a request to start playing when ready, do it now
                boolean equalPlaylists = playlist.isSamePlaylist(audioService.getPlaylist());

                if ( (audioService.isStopped()) || (audioService.isPaused() && !equalPlaylists) ) {
                    // Start playing the track
                    playTrackAt(0);
                }
            } else {
                return;
            }

            autoPlayFirst = false;
        }
    }

    private SharedPreferences getPrefs() {
        // Named preference file for the repeat and shuffle modes. It is separate from
        // getPreferences, which this class uses for scroll and track state.
        SharedPreferences prefs = getSharedPreferences( "com.mivorio.dev710560.app830307.AudioActivity", Audio364507.MODE_PRIVATE );
        return prefs;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();

        Playlist.RepeatMode mode = null;

        if ( prefs != null ) {
            // The stored name defaults to OFF. valueOf throws IllegalArgumentException on a stored
            // name that matches no constant. The fallback chain below applies only when no
            // preferences object was returned.
            String modeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeString);
        }

        if ( mode == null ) {
            if ( playlist != null )
                mode = playlist.repeatMode;
            else if ( audioService != null )
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();

        Playlist.ShuffleMode mode = null;

        if ( prefs != null ) {
            // Same scheme as getSavedRepeatMode, stored under "PLAYLIST_MODE" with SEQUENTIAL as
            // the default.
            String modeString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeString);
        }

        if ( mode == null ) {
            if ( playlist != null )
                mode = playlist.shuffleMode;
            else if ( audioService != null )
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    private void savePlaylistState() {
        if ( layoutManager != null ) {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, and
            // that is stored as 0.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if ( firstVisible == -1 )
                firstVisible = 0;

            // getPreferences uses a file private to this activity class, distinct from getPrefs.
            // commit below writes synchronously on the calling thread.
            SharedPreferences prefs = getPreferences( Audio364507.MODE_PRIVATE );
            if ( prefs != null ) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", firstVisible);
                    if ( playlist != null ) {
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

	private boolean isPlayingCurrentPlaylist() {
		// True when the service holds the same playlist as this screen, whatever its playback
		// state. Most controls use this to decide whether they may command the service.
		return audioService != null && playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() );
    }

    /**
     * Builds "title (artist, album, year)" with only the parts present, appends the uri when the
     * item asks for it, and wraps a non-empty result in the "listening to" string. Example: title
     * "Song", artist "A", year "1999" and no album give "Song (A, 1999)". An item with no title
     * uses its uri alone.
     */
    private String formatTrackLabel(AudioItem item) {
        String itemText = "";
        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String itemArtist = item.artist;
                String itemAlbum = item.album;
                String itemYear = item.year;
                boolean hasArtist = itemArtist != null && itemArtist.length() > 0;
                boolean hasAlbum = itemAlbum != null && itemAlbum.length() > 0;
                boolean hasYear = itemYear != null && itemYear.length() > 0;
                String output = itemTitle;
                if (hasArtist || hasAlbum || hasYear) {
                    output += " (";
                    if (hasArtist) {
                        output += itemArtist;
                        if (hasAlbum)
                            output += ", " + itemAlbum;
                        if (hasYear)
                        output += ", " + itemYear;
                    } else if (hasAlbum) {
                        output += itemAlbum;
                        if (hasYear)
                        output += ", " + itemYear;
                    } else {
                        if (hasYear)
                        output += itemYear;
                    }

                    output += ")";
                }

                if (item.hasShareableUri()) {
                    if (output.length() > 0)
                        output += " ";

                    output += item.uri;
                }
                itemText = output;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    itemText = item.uri;
            }
        }

        // Callers treat an empty result as nothing to share and substitute the app-name text.
        String strText = itemText.length() == 0 ? "" : getString(R.string.listening_to, itemText);
        return strText;
    }

    private void setRingtoneWithPermission( int type, int trackIndex ) {

        // Second stage of the ringtone flow, after write-settings is granted. Without storage
        // write permission, it either shows the rationale dialog or requests the permission with
        // the ringtone type as request code. With the permission, the type maps to
        // RingtoneManager's constant: 1 ringtone, 2 notification, 3 alarm. The stash stays while a
        // prompt is open and is cleared once acted on.
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;

        boolean granted = ContextCompat.checkSelfPermission( this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if ( !granted ) {
            // Should we show an explanation?
            if ( ActivityCompat.shouldShowRequestPermissionRationale( this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE ) ) {
                // Show an explanation to the user asynchronously; once the user
                // has seen it, the permission is requested again.

                DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick( DialogInterface dialog, int which ) {
                        switch ( which ) {
                            // The positive button requests the permission with the stashed type as
                            // request code; any other button drops the request.
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Request the permission after the explanation
                                ActivityCompat.requestPermissions( Audio364507.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode );
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel( DialogInterface dialog ) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog( getString( R.string.file_save_permission_request ), click, cancel );
            } else {
                // No explanation is needed, we can request the permission.
                ActivityCompat.requestPermissions( Audio364507.this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type );
            }
        } else {
            int ringtoneType = RingtoneManager.TYPE_RINGTONE;
            switch ( type ) {
                case 1:
                    ringtoneType = RingtoneManager.TYPE_RINGTONE;
                    setRingtoneFromItem( trackIndex, ringtoneType );
                    break;
                case 2:
                    ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    setRingtoneFromItem(trackIndex, ringtoneType);
                    break;
                case 3:
                    ringtoneType = RingtoneManager.TYPE_ALARM;
                    setRingtoneFromItem(trackIndex, ringtoneType);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private void requestWriteSettingsPermission( int type, int trackIndex ) {

        // Stashes the request and asks the user to confirm. On OK, the system write-settings
        // screen for this package opens, and its return arrives in onActivityResult with code 50.
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {

            @Override
            public void onClick( DialogInterface dialog, int which ) {
                switch ( which ) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // Start the settings activity to ask for permission
                        Intent settingsIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        settingsIntent.setData(Uri.parse("package:" + "com.mivorio.dev710560.app830307"));
                        startActivityForResult(settingsIntent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                }
            }
        };

        DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel( DialogInterface dialog ) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(getString( R.string.write_settings_permission_request ), click, cancel);
    }

    private void setRingtoneFromItem(int trackIndex, int ringtoneType) {
        AudioItem item = null;

        // Make sure we have external storage
        if ( !android.os.Environment.MEDIA_MOUNTED.equals( android.os.Environment.getExternalStorageState() ) ) {
            Toast t = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG);
            t.show();
            return;
        }

        if ( playlist == null ) {
            Toast t = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
            t.show();
            return;
        }

        if ( playlist.isValidIndex( trackIndex ) )
            item = playlist.getItem( trackIndex );

        if ( item == null ) {
            Toast t = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
            t.show();
            return;
        }

        if ( item.type.isLiveStream() ) {
            Toast t = Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG);
            t.show();
            return;
        }

        boolean onPhoneNetwork = isPhoneNetwork();
        if ( !onPhoneNetwork && ringtoneType == RingtoneManager.TYPE_RINGTONE ) {
            Toast t = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
            t.show();
            return;
        }

        // All set - now set the ringtone
        Intent i = new Intent(this, SetRingtoneService.class);
        i.putExtra("com.mivorio.dev710560.app830307.SetRingtoneService.AUDIO_ITEM", item);
        i.putExtra("com.mivorio.dev710560.app830307.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        i.putExtra("com.mivorio.dev710560.app830307.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(i);
    }

    private void setShuffleMode( Playlist.ShuffleMode mode, String toast ) {
        // Applies the mode to this screen's playlist and to the service's, persists it and
        // optionally shows a toast. The activity playlist is reshuffled each time SHUFFLE is
        // chosen.
        Playlist appPlaylist = playlist;
        AudioService svc = audioService;
        Playlist svcPlaylist = svc != null ? svc.getPlaylist() : null;

        if ( appPlaylist != null ) {
            appPlaylist.shuffleMode = mode;
            if ( mode == Playlist.ShuffleMode.SHUFFLE )
                appPlaylist.shuffle();
            if ( recyclerView.getAdapter() != null ) recyclerView.getAdapter().notifyDataSetChanged();
        }

        if ( svcPlaylist != null ) {
            svcPlaylist.shuffleMode = mode;
            if ( mode == Playlist.ShuffleMode.SHUFFLE ) {
                // The service copy is shuffled only when hasSameOrder says its order differs from
                // ours. When both fields refer to one object that was just shuffled above, it is
                // left alone and not shuffled twice. With no local playlist it is always shuffled.
                boolean shuffleService = appPlaylist != null ? !svcPlaylist.hasSameOrder( appPlaylist ) : true;
                if ( shuffleService )
                    svcPlaylist.shuffle();
            }
        }

        updateShuffleIndicator( mode );

        SharedPreferences prefs = getPrefs();
        if ( prefs != null ) {
            SharedPreferences.Editor ed = prefs.edit();
            if ( ed != null ) {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }

        if ( toast != null && toast.length() > 0 ) {
            showToast(toast);
        }
    }

    private void setRepeatMode( Playlist.RepeatMode mode, String toast ) {

        // Pushes the mode to the service and to the local playlist before persisting it, so the
        // change applies to the current track list at once.
        AudioService svc = audioService;
        if ( svc != null ) {
            svc.setRepeatMode( mode );
        }

        if ( playlist != null ) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator( mode );

        SharedPreferences prefs = getPrefs();
        if ( prefs != null ) {
            SharedPreferences.Editor ed = prefs.edit();
            if ( ed != null ) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }

        if ( toast != null && toast.length() > 0 ) {
            showToast(toast);
        }
    }

    private void setTotalTimeText( String text ) {
        // The time views are looked up lazily and cached; a missing view makes the call do
        // nothing.
        if ( totalTimeView == null )
            totalTimeView = ( TextView )findViewById( R.id.time_total );
        if ( totalTimeView != null )
            totalTimeView.setText( text );
    }

    private void setCurrentTimeText( String text ) {
        if ( currentTimeView == null )
            currentTimeView = ( TextView )findViewById( R.id.time_current );
        if ( currentTimeView != null )
            currentTimeView.setText( text );
    }

    private void updateRepeatIndicator( Playlist.RepeatMode mode ) {

        ImageView iv = (ImageView)findViewById( R.id.indicator_repeat );
        if ( iv != null ) {
            int activeMode = activeColor;
            // OFF shows the plain repeat icon in the inactive color. ONE_TRACK shows the
            // repeat-one icon and ALL_TRACKS the plain icon, both in the active color applied at
            // the end.
            switch ( mode ) {
                case OFF:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    activeMode = inactiveColor;
                    break;
                case ONE_TRACK:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    activeMode = activeColor;
                    break;
                case ALL_TRACKS:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ThemeUtils.themeAttrColor(this, R.attr.colorPrimary));
                    activeMode = activeColor;
                    break;
                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            iv.setColorFilter(activeMode, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateShuffleIndicator( Playlist.ShuffleMode mode ) {

        ImageButton iv = (ImageButton)findViewById( R.id.indicator_shuffle );
        if ( iv != null ) {
            int activeMode = activeColor;
            // SEQUENTIAL resets the icon and uses the inactive color. SHUFFLE keeps whichever icon
            // is set and uses the active color.
            switch ( mode ) {
                case SEQUENTIAL:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    activeMode = inactiveColor;
                    break;
                case SHUFFLE:
                    activeMode = activeColor;
                    break;
                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            iv.setColorFilter(activeMode, PorterDuff.Mode.SRC_IN);
        }
    }

    private boolean isNewBadHtml( String html ) {
        // A null uri never counts as new, so no fetch starts for it.
        return html != null && !html.equals( lastBadHtml );
    }

    private void updateControls() {
        // Update controls
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if ( seekBar != null ) {
            if ( audioService != null && isPlayingCurrentPlaylist() ) {
                seekBar.setEnabled( true );

                if ( audioService.isPrepared() ) {
                    // Update seekbar
                    seekBar.setMax( audioService.getDuration() );

                    // Update time and title
                    if ( titleView == null || statusText == null || statusText.equals( getString( R.string.no_track ) ) ) {
                        String strTitle = audioService.getNowPlayingText();
                        setTrackTitle(strTitle);
                    }

                    // -1 from the service means no position or duration is available; either is
                    // then shown as 0:00.
                    int duration = audioService.getCurrentPosition();
                    if ( duration != -1 ) {
                        seekBar.setProgress(duration);
                        String durationText = TimeFormatter.format(duration);
                        setCurrentTimeText(durationText);
                    } else {
                        seekBar.setProgress(0);
                        String durationText = "0:00";
                        setCurrentTimeText(durationText);
                    }

                    duration = audioService.getDuration();
                    if ( duration != -1 ) {
                        String durationText = TimeFormatter.format(duration);
                        setTotalTimeText(durationText);
                    } else {
                        String durationText = "0:00";
                        setTotalTimeText(durationText);
                    }

                    // Update posn
                    if ( audioService.isPlaying() ) {
                        // Polling starts only while playing; from then on progressUpdater
                        // reschedules itself.
                        seekBar.postDelayed( progressUpdater, 1000 );
                    }
                } else {
                    seekBar.setProgress( 0 );
                }

                SeekBar.OnSeekBarChangeListener seekChangeListener = new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser ) {
                        // Only user drags seek, and only when the service holds this playlist. The
                        // time text follows the thumb either way while a service is bound.
                        if ( fromUser ) {
                            if ( audioService != null ) {
                                if ( isPlayingCurrentPlaylist() )
                                    audioService.seekTo( progress );
                                String curTimeStr = TimeFormatter.format( progress );
                                setCurrentTimeText(curTimeStr);
                            }
                        }
                    }
                };

                seekBar.setOnSeekBarChangeListener(seekChangeListener);

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                String timeStr = "0:00";
                setCurrentTimeText(timeStr);
                setTotalTimeText(timeStr);

                setTrackTitle(getString(R.string.no_track));

                stopTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    private void updatePlayPauseButtons( boolean on ) {
        // Exactly one of play and pause is visible. Pause shows only when playing is reported and
        // the service holds this playlist; play shows otherwise.
        boolean show = on && isPlayingCurrentPlaylist();

        if ( playButton == null )
            playButton = (ImageButton)findViewById(R.id.play);
        if ( playButton != null )
            if ( show )
                playButton.setVisibility( View.GONE );
            else
                playButton.setVisibility( View.VISIBLE );
        if ( pauseButton == null )
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if ( pauseButton != null )
            if ( show )
                pauseButton.setVisibility( View.VISIBLE );
            else
                pauseButton.setVisibility( View.GONE );
    }

    private void stopTitleBlink() {
        // Leaves the time view visible, since the blink may have stopped on an invisible phase.
        if ( blinker != null && currentTimeView != null ) {
            blinker.stop();
            currentTimeView.setVisibility( View.VISIBLE );
        }
    }

    private void setTrackTitle( String title ) {
        // statusText is recorded even when the title view is missing, so the value reaches
        // onSaveInstanceState.
        statusText = title;

        if ( titleView == null )
            titleView = ( TextView )findViewById( R.id.track_title );
        if ( titleView != null )
            titleView.setText( title );
    }

    private void loadPlaylistWithMaxAge( long maxAgeMilliseconds ) {
        String filename = "Audio364507_playlist.json";

        // The manager answers with PLAYLIST_LOADED, after which the receiver reads the playlist
        // from the manager's shared slot. It may instead answer PLAYLIST_NOT_LOADED, which makes
        // the receiver start an expansion.
        Intent intent = new Intent("com.mivorio.dev710560.app830307.Audio364507.PlaylistManager.action.LOAD", null, this, Audio364507_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService( intent );
    }

    private void expandPlaylist() {
        Context applicationContext = getApplicationContext();
        String filename = "Audio364507_playlist.json";
        Class cls = Audio364507_PlaylistManager.class;
        Intent intent = new Intent("com.mivorio.dev710560.app830307.Audio364507.PlaylistManager.action.EXPAND", null, applicationContext, cls);

        // Puts a template playlist, with the saved modes and this class as owner, in the manager's
        // shared slot. The manager is then asked to expand it from the four resource arrays and
        // save the result. The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
        // arrives.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
        expander.path = "Audio364507/playlist_830307_710560_364507";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio364507_PlaylistManager.setSharedPlaylist( expander.build() );
        intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.FILES_RES_ID", R.array.Audio364507_track_files);
        intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio364507_track_titles);
        intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio364507_track_descriptions);
        intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio364507_track_types);
        intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService( intent );

        showRefreshSpinner();
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev710560.app830307.Audio364507.PlaylistManager.action.SAVE", null, this, Audio364507_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.FILENAME", "Audio364507_playlist.json");
        // The playlist goes into the manager's shared slot before the intent is sent, since the
        // intent carries only the file name.
        Audio364507_PlaylistManager.setSharedPlaylist( playlist );
        startService( intent );
    }

    // Reconciles the service's playlist with a newly received one and hands it to the service
    private void syncServicePlaylist( Playlist newPlaylist ) {
        if ( audioService != null && newPlaylist != null ) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if ( svcPlaylist != null ) {
                Playlist.checkConsistency();
                // If the service already has a playlist equal to ours, only the playback state is
                // copied. If it holds a different list, nothing is handed over. Otherwise the
                // service's current item is located in the new list.
                if ( !svcPlaylist.isEqualTo( playlist ) ) {
                    if ( !svcPlaylist.isSamePlaylist( newPlaylist ) )
                        return;

                    // We know we only need adjust the current track
                    int newIndex = svcPlaylist.getCurrentIndex();
                    if ( newIndex == -1 || !AudioItem.areSame( svcPlaylist.getItem( newIndex ), audioService.getCurrentItem() ) ) {
                        AudioItem item2 = audioService.getCurrentItem();
                        if ( item2 != null ) {
                            newIndex = newPlaylist.indexOf( item2 );
                            if ( newIndex == -1 )
                                newIndex = newPlaylist.indexOfUri( item2.uri );
                        } else {
                            newIndex = -1;
                        }
                    }
                    if ( newPlaylist.isValidIndex( newIndex ) )
                        newPlaylist.setCurrentIndex( newIndex );
                }
                // The new list takes the service's playback state, so the rows show the right
                // status.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist( newPlaylist );
            audioService.playlistOffset = 0;
        }
    }

    private void playTrackAt( int trackIndex ) {
        // Sets the cursor, takes the row's item from the adapter and, only when both item and
        // service exist, hands the playlist to the service and starts playback at that index. The
        // same intent binds the service when it is not bound yet; otherwise the controls refresh
        // at once.
        if ( playlist != null )
            playlist.setCurrentIndex( trackIndex );
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The item is read from the adapter rather than the playlist. When it is null, nothing is
        // sent to the service.
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem( trackIndex ) : null;

        if ( item != null && audioService != null ) {
            audioService.setPlaylist( playlist );
            audioService.playlistOffset = 0;
            audioService.setContinuePlayback( false );

            Intent i = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
            i.putExtra("com.mivorio.dev710560.app830307.extra.TRACK_INDEX", trackIndex);
            startService( i );
            titleView = null; // Reset title so service can override
            if ( !serviceBound ) {
                bindRequested = true;
                bindService( i, playerConnection, Context.BIND_AUTO_CREATE );
            } else {
                updateControls();
            }
        }
    }

    private String getSoundTypeName(int type) {
        int nameRes = 0;
        // Callers pass only the three RingtoneManager types; any other value throws.
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                nameRes = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameRes = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                nameRes = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString( nameRes );
    }

    private void showToast( String inText ) {
        // Empty or null text shows nothing.
        if ( inText != null && inText.length() > 0 ) {
            if ( toast == null ) {
                toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
            }

            if ( toast != null ) {
                toast.setText( inText );
                toast.show();
            }
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener click, DialogInterface.OnCancelListener cancel) {
        // Both buttons share one listener, which tells them apart by its which argument.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, click)
                .setNegativeButton(android.R.string.cancel, click)
                .setOnCancelListener(cancel)
                .create()
                .show();
    }

    private void showRefreshSpinner() {
        boolean enabled = true;
        // If the refresh item exists, its action view is expanded and no request is remembered.
        // Otherwise startProgressWhenReady records the request for onCreateOptionsMenu.
        if ( refreshMenuItem != null ) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            enabled = false;
        }

        startProgressWhenReady = enabled;
    }

    private void hideRefreshSpinner() {
        if ( refreshMenuItem != null ) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    private boolean canWriteSettings() {
        // Below API 23, writing system settings needs no runtime grant, so it reports true.
        boolean canWrite = true;

        // Starting in Android Marshmallow, we need to explicitly ask for permission to change settings
        if ( Build.VERSION.SDK_INT >= 23 )
            canWrite = Settings.System.canWrite(this);
        return canWrite;
    }

    private boolean isPhoneNetwork() {
        TelephonyManager telManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // True when the device reports a phone radio or when no telephony service is available. It
        // does not look at network connectivity.
        return telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Ignores every broadcast it receives.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            // Handles playback broadcasts only while the service holds this playlist. Anything
            // else is dropped, so another playlist's events do not touch this screen.
            if ( !isPlayingCurrentPlaylist() )
                return;

            if ("com.mivorio.dev710560.app830307.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev710560.app830307.extra.STATE");
                intent.getIntExtra("com.mivorio.dev710560.app830307.extra.PLAYER_TYPE", 0);
                // valueOf throws if the extra does not name a PlaybackState constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                // Preparing shows the new title and the pause button and zeroes the time. Playing
                // refreshes all controls, which also restarts the progress poll. Paused shows play
                // and starts the blink. Stopped zeroes the bar and time and blanks the title
                // unless it is the placeholder.
                switch ( state ) {
                    case Preparing: {
                        if ( audioService != null ) {
                            String strTitle = audioService.getNowPlayingText();
                            setTrackTitle( strTitle );
                        }
                        updatePlayPauseButtons( true );
                        stopTitleBlink();
                        if ( seekBar != null )
                            seekBar.setProgress( 0 );
                        String timeStr = "0:00";
                        setCurrentTimeText( timeStr );
                        break;
                    }
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons( true );
                        stopTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons( false );
                        if ( blinker != null )
                            blinker.start();
                        break;
                    case Stopped: {
                        if ( seekBar == null )
                            seekBar = (SeekBar)findViewById( R.id.seekbar );
                        if ( seekBar != null )
                            seekBar.setProgress( 0 );
                        String timeStr = "0:00";
                        setCurrentTimeText( timeStr );
                        updatePlayPauseButtons( false );
                        stopTitleBlink();

                        // Remove stream name from title, leave alone if other text (including no track)
                        if ( statusText != null && !statusText.equals( getString( R.string.no_track ) ) )
                            setTrackTitle( "" );
                        break;
                    }
                    default:
                        break;
                }

                // The rows are redrawn after every state change, so the playing row's status stays
                // current.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null )
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev710560.app830307.broadcast.POSITION_CHANGED".equals(action)) {
                if ( seekBar != null ) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev710560.app830307.extra.SEEK_POSITION", 0);
                    
                    seekBar.setProgress( seekPosition );

                    String positionText = TimeFormatter.format( seekPosition );
                    setCurrentTimeText( positionText );
                }
            } else if ("com.mivorio.dev710560.app830307.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev710560.app830307.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the placeholder. A new text that arrives while the service
                // is stopped and a real title is shown blanks the title instead of replacing it.
                if ( nowPlayingText == null || nowPlayingText.length() == 0 ) {
                    nowPlayingText = getString( R.string.no_track );
                } else if ( audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals( getString( R.string.no_track ) ) ) {
                    // Playback is stopped and the status text is anything but 'no track': ignore the new track name
                    nowPlayingText = "";
                }

                setTrackTitle( nowPlayingText );
            } else if ("com.mivorio.dev710560.app830307.broadcast.TRACK_CHANGED".equals(action)) {
                // Track changes need no handling here
            } else if ("com.mivorio.dev710560.app830307.broadcast.ERROR".equals(action)) {
                // Service errors are shown in the title slot; a missing message changes nothing.
                String msg = intent.getStringExtra("com.mivorio.dev710560.app830307.extra.ERROR_MESSAGE");
                if ( msg != null )
                    setTrackTitle( msg );
            }
        }
	}
    
    /**
     * Receives ringtone results and takes no action on either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if ("com.mivorio.dev710560.app830307.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do once the ringtone has been set
            } else if ("com.mivorio.dev710560.app830307.SetRingtoneService.ERROR".equals(action)) {
                // Errors are not reported
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Receives the manager's results. Loaded and expanded playlists are taken from the
            // manager's shared slot, given the saved modes, reconciled with the service and shown.
            // A failed load starts an expansion, and of the error statuses only an expansion error
            // hides the spinner.
            final String action = intent.getAction();

            if ("com.mivorio.dev710560.app830307.Audio364507.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playlistChanged = true;
                // playlistChanged stays true only when a service exists and its playlist is null
                // or the same as this screen's playlist before replacement. In that case the new
                // list is also pushed to the service after reconciliation.
                if ( audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist( playlist ) )
                    playlistChanged = false;

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist p2 = Audio364507_PlaylistManager.getSharedPlaylist();

                // Collect received playlist
                if ( p2 != null ) {
                    playlist = p2;

                    // Restore playlist options
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Reconcile the service playlist with the received one
                    syncServicePlaylist( playlist );

                    refreshPlaylistView();
                    updateShuffleIndicator( getSavedShuffleMode() );
                    updateRepeatIndicator( getSavedRepeatMode() );

                    // Resave the playlist
                    savePlaylist();

                    if ( playlistChanged ) {
                        // Modifying the currently playing playlist
                        audioService.setPlaylist( playlist );
                        audioService.playlistOffset = 0;
                    }

                    // The controls refresh, and a paused service restarts the blink, because the
                    // playlist swap may have changed isPlayingCurrentPlaylist.
                    updateControls();
                    if ( audioService != null && isPlayingCurrentPlaylist() && ( audioService.getState() == AudioService.PlaybackState.Paused ) ) {
                        if ( blinker != null )
                            blinker.start();
                    }
                }
            } else if ("com.mivorio.dev710560.app830307.Audio364507.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev710560.app830307.Audio364507.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same handling as a load, except that the file is not rewritten here, since the
                // expand request asked the manager to save. The spinner is hidden even when no
                // playlist came back.
                boolean playlistChanged = true;
                if ( audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist( playlist ) )
                    playlistChanged = false;

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist p2 = Audio364507_PlaylistManager.getSharedPlaylist();

                // Collect received playlist
                if ( p2 != null ) {
                    playlist = p2;

                    // Restore playlist options
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Reconcile the service playlist with the received one
                    syncServicePlaylist( playlist );

                    refreshPlaylistView();
                    updateShuffleIndicator( getSavedShuffleMode() );
                    updateRepeatIndicator( getSavedRepeatMode() );

                    // Refresh the playlist
                    if ( playlistChanged ) {
                        audioService.setPlaylist( playlist );
                        audioService.playlistOffset = 0;
                    }
                }

                hideRefreshSpinner();
            } else if ("com.mivorio.dev710560.app830307.Audio364507.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do after saving
            } else if ("com.mivorio.dev710560.app830307.Audio364507.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.STATUS");
                if ( statusString != null ) {
                    // valueOf throws on an unknown status name. Saving and loading errors are
                    // ignored.
                    PlaylistStatus currentStatus = PlaylistStatus.valueOf( statusString );
                    switch ( currentStatus ) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        default:
                    }
                }
            }
        }
    }

    /**
     * Background pass that reconciles the cache record of each playlist item with the files on
     * storage and with what the service plays. The activity field must be set before execute. It
     * returns whether anything changed, and onPostExecute redraws the rows only in that case and
     * only if not cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio364507 activity;

        @Override
        protected Object doInBackground(Object... params) {

            boolean needsSync = false;

            if ( activity.playlist != null && activity.audioCacheService != null ) {
                // A file counts as present only when storage is available. The storage and
                // download flags are read once for the whole pass.
                boolean cacheEnabled = NetworkState.isStorageAvailable();
                boolean downloadOnWifi = NetworkState.isDownloadAllowed();
                if ( activity.audioService != null ) {
                    boolean playlistEquals = activity.playlist.isSamePlaylist( activity.audioService.getPlaylist() );
                    // When the service plays another playlist, an empty item is used, so no row
                    // matches as playing.
                    AudioItem playingItem = playlistEquals ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if ( item != null ) {
                            String url = item.uri;
                            boolean isPlayingItem = item.isSameAs( playingItem );
                            CacheItem ci = null;
                            if ( activity.audioCacheService.contains( url ) ) {
                                // Reconcile state vs. cached file
                                ci = activity.audioCacheService.getItem( url );
                                // An item flagged downloaded whose file is gone loses the flag. An
                                // item in DOWNLOADED state gets NONE if the file is missing, or
                                // the downloaded flag if it exists. Example: a record naming
                                // "a.mp3" with no such file under the cache path is reset.
                                if ( ci.downloaded ) {
                                    // Marked as cached - make sure the cached file still exists
                                    boolean hasCachedFile = cacheEnabled && activity.audioCacheService != null && ci.fileName != null && ci.fileName.length() > 0  && new File( activity.audioCacheService.getFilePath( ci.fileName ) ).exists();
                                    if ( !hasCachedFile ) {
                                        activity.audioCacheService.setDownloaded( url, false );
                                        needsSync = true;
                                    }
                                } else if ( ci.state == CacheItem.CacheState.DOWNLOADED ) {
                                    // Make sure we have the cached file
                                    boolean hasCachedFile = cacheEnabled && activity.audioCacheService != null && ci.fileName != null && ci.fileName.length() > 0  && new File( activity.audioCacheService.getFilePath( ci.fileName ) ).exists();
                                    if ( !hasCachedFile )
                                        activity.audioCacheService.setState( url, CacheItem.CacheState.NONE );
                                    else
                                        activity.audioCacheService.setDownloaded( url, true );
                                    needsSync = true;
                                }

                                CacheItem.CacheState state = ci.state;
                                // Queued items are resumed only when downloads are allowed, and
                                // only if downloadable and not live. The check uses the state read
                                // before this pass's updates.
                                if ( downloadOnWifi && state == CacheItem.CacheState.QUEUED ) {
                                    if ( item.isDownloadable() && !item.type.isLiveStream() ) {
                                        activity.audioCacheService.download( item.uri );
                                    }
                                } else if ( state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if ( !playlistEquals || !isPlayingItem) {
                                        // We think we're playing but do not find playing playlist/item
                                        activity.audioCacheService.setState( url, CacheItem.CacheState.STOPPED );
                                        needsSync = true;
                                    }
                                }
                            }
                            // The row the service plays is marked STREAMING or PLAYING while
                            // playing, and PAUSED while paused. In any other state the loop moves
                            // on without flagging a change.
                            if ( playlistEquals && isPlayingItem ) {
                                // Make sure we were not stopped/removed from playing state
                                if ( activity.audioService.isPlaying() )
                                    activity.audioCacheService.setState( url, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING );
                                else if ( activity.audioService.isPaused())
                                    activity.audioCacheService.setState( url, CacheItem.CacheState.PAUSED );
                                else
                                    continue;

                                needsSync = true;
                            }
                        }
                    }
                } else {
                    // With no service, only the file checks run, and no play states are touched.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if ( item != null ) {
                            String url = item.uri;
                            CacheItem ci = null;
                            if ( activity.audioCacheService.contains( url ) ) {
                                // Reconcile state vs. cached file
                                ci = activity.audioCacheService.getItem( url );
                                if ( ci.downloaded ) {
                                    // Marked as cached - make sure the cached file still exists
                                    boolean hasCachedFile = cacheEnabled && activity.audioCacheService != null && ci.fileName != null && ci.fileName.length() > 0  && new File( activity.audioCacheService.getFilePath( ci.fileName ) ).exists();
                                    if ( !hasCachedFile ) {
                                        activity.audioCacheService.setDownloaded( url, false );
                                        needsSync = true;
                                    }
                                } else if ( ci.state == CacheItem.CacheState.DOWNLOADED ) {
                                    // Make sure we have the cached file
                                    boolean hasCachedFile = cacheEnabled && activity.audioCacheService != null && ci.fileName != null && ci.fileName.length() > 0  && new File( activity.audioCacheService.getFilePath( ci.fileName ) ).exists();
                                    if ( !hasCachedFile )
                                        activity.audioCacheService.setState( url, CacheItem.CacheState.NONE );
                                    else
                                        activity.audioCacheService.setDownloaded( url, true );
                                    needsSync = true;
                                }
                            }
                        }
                    }
                }
            } else if ( activity.playlist != null ) {
                @SuppressWarnings("unused")
                AudioCacheService cacheService = activity.audioCacheService;
            }

            // The result is boxed because this AsyncTask is declared raw, with Object parameters
            // and result.
            return new Boolean( needsSync );
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean needsSync = (Boolean)result;

            if ( !isCancelled() ) {
                if ( needsSync ) {
                    if ( activity.recyclerView != null ) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if ( adapter != null )
                            adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
