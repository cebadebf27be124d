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

import com.mivorio.dev710560.app830307.AudioService.PlaybackState;
import com.mivorio.dev710560.app830307.CacheItem.CacheState;
import com.mivorio.dev710560.app830307.Playlist.AdvanceReason;
import com.mivorio.dev710560.app830307.Playlist.ExpandMode;
import com.mivorio.dev710560.app830307.Playlist.PlaylistExpander;
import com.mivorio.dev710560.app830307.Playlist.RepeatMode;
import com.mivorio.dev710560.app830307.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio364552 extends MivorioActivity 
                            implements View.OnClickListener,
                                        PlaylistAdapter.ItemClickListener,
                                        PlaylistAdapter.ContextMenuListener
{
    private static boolean firstRun = true;
    /**
     * Held in a static field, so every instance of this screen uses the same helper;
     * isParentReachable asks it whether the "material" parent can be reached.
     */
    private static MivorioActivity.ActivityHelper helper = new MivorioActivity.ActivityHelper();
    
    /**
     * Dialog ids for the managed-dialog calls: showDialog and removeDialog pass them, and
     * onCreateDialog and onPrepareDialog switch on them to build and fill the matching dialog.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GETTING_TRACK_INFO_DIALOG = 3;
    
    private int toolbarColor;
    /**
     * Passed to AppStrings.appName when a share text has to fall back to the app name.
     */
    private int shareTextMode = -1;
    /**
     * The last text handed to setTrackTitle. Several paths compare it with the no_track string to
     * decide whether a new title may overwrite it, and it is saved and restored with the instance
     * state.
     */
    private String statusText;
    /**
     * Set when the service connection reports connected and cleared in onDestroy; nearly every use
     * checks it for null first, because clicks and broadcasts can arrive before binding finishes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * Set by the cache service connection. When it is null, the cache actions in the context menu
     * fall back to sending start intents to AudioCacheService instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;

    // Request code (1: ringtone, 2: notification, 3: alarm) and track index of a pending ringtone request
    private int pendingRequestType = -1;
    /**
     * Both pending values are reset to -1 once a request is carried out, denied or cancelled;
     * onActivityResult only resumes a request when both differ from -1.
     */
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private TextView trackTitleView;
    
    /**
     * One Toast is kept and reused by showToast, so a new mode message replaces the text of the
     * toast already built instead of creating another.
     */
    private Toast toast = null;
    
    /**
     * Both colors start as the same translucent white and are replaced by applyToolbarColors; the
     * indicators use activeColor for an enabled mode and inactiveColor otherwise.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * serviceBound turns true in onServiceConnected; serviceStarting is set as soon as bindService
     * is called, so onStart does not bind a second time while a connection is pending. onStop
     * unbinds when either is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;

    /**
     * These flags decide which entries onCreateContextMenu adds and which groups
     * onContextItemSelected acts on; with their current values the ringtone, notification and
     * alarm entries are not offered.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    
    private boolean shareActionEnabled = true;
    
    /**
     * Flipped on every blink step, so the current-time label alternates between visible and
     * invisible.
     */
    private boolean titleVisible = false;
    
    private final Handler handler = new Handler();
    
    /**
     * Recorded from the default display in onCreate.
     */
    private int displayRotation = -1;
    
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra, with -1 meaning none.
     * onServiceConnected or refreshList plays it once and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
	/**
	 * The inflated track-info layout, created in onCreateDialog; onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;

	/**
	 * The track-info values shown by the info dialog. They survive recreation through
	 * onSaveInstanceState and onCreate, and onPrepareDialog hides the row of any that is empty.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * pendingTrackItem is the item whose info was requested and is parceled under
	 * "GettingTrackInfo"; pendingTrackTask is the running lookup, cancelled when the progress
	 * dialog is cancelled or the activity is destroyed.
	 */
	AudioItem pendingTrackItem;
	TrackInfoTask pendingTrackTask;
	/**
	 * URI of the last live stream whose lookup gave no metadata. isNewHtml returns false for it,
	 * so a second info request for the same stream skips the network fetch. It is saved as
	 * "LastBad7Html".
	 */
	volatile String lastBadHtml;
	/**
	 * playlistExpandable chooses between the playlist manager and building from resources;
	 * autoPlayPending asks for track 0 once the service and playlist meet; retainingInstance is
	 * true from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayPending;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
    /**
     * refreshMenuItem exists only while the refresh action is in the menu. progressRunning records
     * that a spinner should start once that item exists, and needRefreshAction decides whether the
     * refresh action is kept at all.
     */
    private MenuItem refreshMenuItem;
	private boolean progressRunning;
	private boolean needRefreshAction;
	/**
	 * True while the track-info dialog is meant to be visible; its OK and cancel handlers set it
	 * back to false.
	 */
	boolean showingTrackInfo;
	/**
	 * May be swapped for the service's own playlist object in onServiceConnected, so the screen
	 * and the service then share one instance and its current index.
	 */
	private Playlist playlist;
	private AudioLoader cacheConnectionBinder;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Runs once binding completes: it links the screen to the service, connects the two playlists
     * and starts any pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder carries a reference to the service; the null checks below allow for that
            // reference yielding null.
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Refreshes the seek bar, times and buttons first, so the state shown matches the
            // service before the playlists are compared.
            updateServiceState();
            
            // A service paused on this playlist makes the current-time label blink, the same cue
            // the Paused broadcast gives.
            if (audioService != null && isServicePlayingPlaylist()) {
                if (audioService.getState() == PlaybackState.Paused) {
                    if (titleBlinker != null) {
                        titleBlinker.start();
                    }
                }
            }
            
            if (playlist != null && audioService != null) {
                Playlist service_playlist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, gets this screen's playlist;
                // playlistOffset 0 and setContinuePlayback(false) are set on every path where this
                // screen gives the service a playlist.
                if (service_playlist == null || service_playlist.size() == 0) {
	                audioService.setPlaylist(playlist);
	                audioService.playlistOffset = 0;
	                audioService.setContinuePlayback(false);
                } else if (playlist.isSamePlaylist(service_playlist)) {
                	// The service is playing this playlist, so we now connect the activity playlist to it
	                playlist = service_playlist;

	                audioService.playlistOffset = 0;
	                audioService.setContinuePlayback(false);

	                // The adapter is switched to the service's instance so list rows show the
	                // service's current index.
	                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
	                if (adapter != null) {
		                adapter.setPlaylist(service_playlist);
	                }
                }
                // An explicit auto-play track wins over autoPlayPending; both are consumed here so
                // refreshList does not start playback a second time.
                if (autoPlayTrack >= 0) {
	                playTrack(autoPlayTrack);
	                autoPlayTrack = -1;
                	autoPlayPending = false;
                } else if (autoPlayPending) {
	                playTrack(0);
                	autoPlayPending = false;
                }
            }
            // Indicators are drawn from the stored preferences, which apply even when no playlist
            // has loaded yet.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    /**
     * Once bound to the cache service, the shared "audio_cache.dat" data is merged in before this
     * screen's own cache file is opened.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.mergeCache("audio_cache.dat");
            audioCacheService.openCache("Audio364552_cache.dat");
        }
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            // Dropping the binder with the connection keeps cacheConnectionBinder null whenever
            // the cache service is unbound.
            cacheConnectionBinder = null;
        }
    };

    /**
     * Each tick toggles the visibility of the current-time label. The blinker is started when
     * playback pauses on this playlist, and stopTitleBlink stops it and makes the label visible
     * again.
     */
    private BlinkController titleBlinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

	/**
	 * Polls the service once per second. It reposts itself only while the service reports playing,
	 * so the loop ends on its own after a pause or stop, and updateServiceState starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            
            if (seekBar == null) {
                return;
            }
            
            int position = audioService.getCurrentPosition();
            // A position of -1 means none is available; the label then shows 0:00.
            if (position != -1) {
                seekBar.setProgress(position);
                String text = TimeFormatter.format(position);
                setCurrentTimeText(text);
            } else {
                seekBar.setProgress(position);
                String text = "0:00";
                setCurrentTimeText(text);
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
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
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // Opaque white counts as no swatch, so the controls keep their current background; the
        // foreground color is applied either way.
        if (backgroundColor != 0xffffffff) {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(foregroundColor);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }
    
    /**
     * Receives the service's local broadcasts for state, position, now-playing text, track change
     * and errors, and mirrors them into the controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            
            // Broadcasts sent while the service holds another playlist are dropped, so this
            // screen's controls never show that playlist's playback.
            if (! isServicePlayingPlaylist()) {
                return;
            }
            
            if ("com.mivorio.dev710560.app830307.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.mivorio.dev710560.app830307.extra.STATE");
                intent.getIntExtra("com.mivorio.dev710560.app830307.extra.PLAYER_TYPE", 0);
                
                // stateName must be the name of a PlaybackState constant; Enum.valueOf throws for
                // any other string or for null.
                PlaybackState newState = PlaybackState.valueOf(stateName);
                switch (newState) {
                    // Preparing shows the pause button, stops the blink and resets the bar to 0
                    // and the label to 0:00 before the new track's duration is known.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // On stop the title is cleared, except when it already reads no_track, which
                    // is left in place.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        if (statusText != null) {
                        	if (! statusText.equals(getString(R.string.no_track))) {
                        		setTrackTitle("");
                        	}
                        }
                        break;
                    // Playing goes through updateServiceState, which sets the bar's maximum to the
                    // duration and restarts the once-a-second progress updater.
                    case Playing:
                        updateServiceState();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so the row of the current track
                // reflects the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev710560.app830307.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev710560.app830307.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    
                    String text = TimeFormatter.format(seekPosition);
                    setCurrentTimeText(text);
                }
            } else if ("com.mivorio.dev710560.app830307.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev710560.app830307.extra.NOW_PLAYING_TEXT");
                
                // An empty text shows no_track. While the service is stopped, a new text is
                // replaced by an empty title unless the title reads no_track; for example, stopped
                // with the title "Song A" gives "", while a title of no_track takes the new text.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                	nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == PlaybackState.Stopped) {
                    	if (statusText != null) {
                        	if (! statusText.equals(getString(R.string.no_track))) {
                        		nowPlayingText = "";
                        	}
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev710560.app830307.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev710560.app830307.broadcast.ERROR".equals(action)) {
                // The service's error message replaces the track title; an error without a message
                // changes nothing.
                String error = intent.getStringExtra("com.mivorio.dev710560.app830307.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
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
            final String action = intent.getAction();
            
            if ("com.mivorio.dev710560.app830307.SetRingtoneService.RINGTONE_SET".equals(action)) {
                
            } else if ("com.mivorio.dev710560.app830307.SetRingtoneService.ERROR".equals(action)) {
                
            }
        }
    }
    
	/**
	 * Reacts to playlist manager results: a loaded or expanded playlist replaces this screen's
	 * playlist and is passed on to the service, a missing one triggers expansion, and an expansion
	 * error stops the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev710560.app830307.Audio364552.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced, so the comparison is against the playlist
				// the screen had until now; a service without a playlist counts as matching.
				boolean isSameAsService = audioService != null
						&& (audioService.getPlaylist() == null
							|| audioService.getPlaylist().isSamePlaylist(playlist));
				// The stored modes are read first and copied onto the new playlist, so a reload
				// keeps the user's current shuffle and repeat choice.
				RepeatMode repeat_mode = getRepeatMode();
				ShuffleMode shuffle_mode = getShuffleMode();
				Playlist loaded = Audio364552_PlaylistManager.getLoadedPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeat_mode;
					playlist.shuffleMode = shuffle_mode;

					syncServicePlaylist(playlist);
					refreshList();
		        	updateShuffleIndicator(getShuffleMode());
		        	updateRepeatIndicator(getRepeatMode());
		        	// The loaded playlist is written back through the manager right after it is
		        	// received.
		        	savePlaylist();
		        	// When the service held the previous version of this playlist, or none, it now
		        	// gets the new object too.
		        	if (isSameAsService) {
		        		audioService.setPlaylist(playlist);
		        		audioService.playlistOffset = 0;
					}
				    updateServiceState();
		            if (audioService != null) {
			            // Same resume cue as onServiceConnected: a service paused on this playlist
			            // restarts the blink.
			            if (isServicePlayingPlaylist()) {
				            if (audioService.getState() == PlaybackState.Paused) {
					            if (titleBlinker != null) {
						            titleBlinker.start();
					            }
				            }
			            }
		            }
				}
			} else if ("com.mivorio.dev710560.app830307.Audio364552.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Nothing stored could be loaded, so the playlist is rebuilt from the resource
				// arrays through the manager's expand action.
				expandPlaylist();
			} else if ("com.mivorio.dev710560.app830307.Audio364552.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Handles an expanded playlist like a loaded one, without saving it here;
				// expandPlaylist sends SAVE_AFTER_EXPANDING with its request.
				boolean isSameAsService = audioService != null
						&& (audioService.getPlaylist() == null
							|| audioService.getPlaylist().isSamePlaylist(playlist));
				RepeatMode repeat_mode = getRepeatMode();
				ShuffleMode shuffle_mode = getShuffleMode();
				Playlist expanded = Audio364552_PlaylistManager.getLoadedPlaylist();
				if (expanded != null) {
					playlist = expanded;
					playlist.repeatMode = repeat_mode;
					playlist.shuffleMode = shuffle_mode;

					syncServicePlaylist(playlist);
					refreshList();
		        	updateShuffleIndicator(getShuffleMode());
		        	updateRepeatIndicator(getRepeatMode());
					if (isSameAsService) {
						audioService.setPlaylist(playlist);
						audioService.playlistOffset = 0;
					}
				}
		        // The spinner stops even when the manager returned no playlist.
		        stopRefreshSpinner();
			} else if ("com.mivorio.dev710560.app830307.Audio364552.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			
			} else if ("com.mivorio.dev710560.app830307.Audio364552.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status is read under the PlaylistManager extra name, which has no
				// Audio364552 segment. Only ERROR_EXPANDING stops the spinner, because only
				// expansion starts it.
				String error = intent.getStringExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.STATUS");
				if (error != null) {
					PlaylistStatus state = PlaylistStatus.valueOf(error);
					switch (state) {
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Hands the given playlist to the audio service, carrying over the service's current track
	 * and playback state when the service is playing a matching playlist.
	 */
	private void syncServicePlaylist(Playlist loaded) {
		if (audioService != null && loaded != null) {
			Playlist service_playlist = audioService.getPlaylist();
			if (service_playlist != null) {
				Playlist.checkConsistency();
				// The service's playlist is compared with the screen's old playlist; when they
				// differ and it is not even the same playlist as loaded, the service keeps what it
				// has.
				if (! service_playlist.isEqualTo(playlist)) {
					if (! service_playlist.isSamePlaylist(loaded)) {
						return;
					}
					// The service's own current index is kept only if its item is the item
					// actually playing. Otherwise loaded is searched by item, then by URI.
					// Example: service index 3 holds a different item than the one playing, so its
					// position in loaded is looked up and used.
					int index = service_playlist.getCurrentIndex();
					if (index == -1 || ! AudioItem.areSame(service_playlist.getItem(index), audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							index = loaded.indexOf(audioItem);
							if (index == -1) {
								index = loaded.indexOfUri(audioItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1 or one outside loaded leaves loaded's current index
					// unchanged.
					if (loaded.isValidIndex(index)) {
						loaded.setCurrentIndex(index);
					}
				}
				// The service's playback state is copied so the list shows the same state the
				// service reports.
				loaded.playbackState = audioService.getState();
			}
			audioService.setPlaylist(loaded);
			audioService.playlistOffset = 0;
		}
	}

    private void updateServiceState() {
        // Looked up on every call because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        
        if (audioService != null && isServicePlayingPlaylist()) {
            seekBar.setEnabled(true);
            
            // Duration, position and title can only be read from a prepared player; before that
            // the bar just sits at 0.
            if (audioService.isPrepared()) {
	            int duration = audioService.getDuration();
	            seekBar.setMax(duration);
	            // The service's now-playing text is written only when no title view is cached or
	            // the title is unset or no_track, so a title already on screen is not replaced.
	            if (trackTitleView == null || statusText == null
	            		|| statusText.equals(getString(R.string.no_track))) {
	            	setTrackTitle(audioService.getNowPlayingText());
	            }
	            int position = audioService.getCurrentPosition();
	            String time = "0:00";
	            if (position != -1) {
	                seekBar.setProgress(position);
	                time = TimeFormatter.format(position);
	            } else {
	                seekBar.setProgress(0);
	            }
	            setCurrentTimeText(time);
	
	            // A duration of -1 leaves the total label at 0:00.
	            duration = audioService.getDuration();
	            time = "0:00";
	            if (duration != -1) {
	                time = TimeFormatter.format(duration);
	            }
	            setTotalTimeText(time);
	
	            if (audioService.isPlaying()) {
	                seekBar.postDelayed(progressUpdater, 1000L);
	            }
            } else {
	            seekBar.setProgress(0);
            }

            // A new listener is installed on each call. User drags seek the service only while it
            // holds this playlist, but the time label follows the thumb whenever a service exists.
            seekBar.setOnSeekBarChangeListener(new android.widget.SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
	                    if (audioService != null) {
	                    	if (isServicePlayingPlaylist()) {
	                    		audioService.seekTo(progress);
	                    	}
                            setCurrentTimeText(TimeFormatter.format(progress));
	                    }
                    }
                }
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {}
            });
            
            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            // Without a service on this playlist every control is reset: bar disabled and at 0,
            // play button shown, both labels 0:00, title no_track, and the rows redrawn.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            
            updatePlayPauseButtons(false);
            
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();
            
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Compares playlists only through isSamePlaylist; the service's playback state is not checked,
     * so a paused or stopped service on this playlist also yields true.
     */
    private boolean isServicePlayingPlaylist() {
    	return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }
    
    /**
     * The label is made visible after stopping, since the blink may have stopped while it was
     * hidden.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Finds the seek bar if onStop cleared it, then zeroes the bar and the current-time label.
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
     * Updates the shuffle indicator: drawn in the active color for SHUFFLE,
     * in the inactive color otherwise.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;
            switch (shuffleMode) {
                // SHUFFLE keeps the drawable already shown and only recolors it; the default
                // branch sets its own filter and returns so the common call below is skipped.
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Updates the state of the repeat indicator.
     * @param repeatMode The new state of the repeat indicator.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;
            switch (repeatMode) {
                // OFF, ONE_TRACK and ALL_TRACKS choose the drawable and color; the shared color
                // filter at the end is applied only for these three cases.
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.themeAttrColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only when the service is playing and holds
     * this playlist. Buttons are looked up lazily because the controls come from an inflated view
     * stub.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isServicePlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

	/** Ends the pending track-info request, as showTrackInfo does first. */
	void hideTrackInfoLoading() {
		pendingTrackTask = null;
		pendingTrackItem = null;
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
	 * Called from the metadata task callbacks. The pending request is cleared at once, and the
	 * dialog work is posted to the handler so it runs on the main thread.
	 */
	void showTrackInfo(final AudioItem audioItem, final TrackMetadata metadata) {
        pendingTrackTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, not just dismissed, so the next info request
                    // builds a fresh one.
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    
                    String title;
                    String shoutcast;
                    
                    // TrackMetadata.empty() is compared by reference, so only that shared instance
                    // counts as no metadata.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        // With metadata, the song title goes under the item title after a blank
                        // line, and five listener lines are built. Example: status 1, 5 current
                        // and 3 unique listeners, peak 9, max 50, bitrate 128 gives the online
                        // line, then each value in its format string, each line ending with the
                        // platform line separator except the last.
                        String crlf = System.getProperty("line.separator");
                        title = audioItem.title;
	                    String description = metadata.getSongTitle();
	                    if (description.length() > 0) {
	                        title += crlf + crlf + description;
	                    }
	                    int status = metadata.status;
	                    
	                    int current_listeners = metadata.currentListeners;
	                    int total_listeners = metadata.uniqueListeners;
	                    int peak_listeners = metadata.peakListeners;
	                    int max_listeners = metadata.maxListeners;
	                    int bitrate = metadata.bitrate;
	                    
	                    shoutcast = getString(status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + crlf;

	                    shoutcast += getString(R.string.metadata_current_listeners,
	                            current_listeners, total_listeners) + crlf;
	                    shoutcast += getString(R.string.metadata_peak_listeners,
	                            peak_listeners) + crlf;
	                    shoutcast += getString(R.string.metadata_max_listeners,
	                            max_listeners) + crlf;
	                    shoutcast += getString(R.string.metadata_bitrate,
	                            bitrate);
                    } else {
                        title = audioItem.title;
                        shoutcast = "";
                    }

                    // Artist, album and year are set to empty strings, so onPrepareDialog hides
                    // those rows for this dialog.
                    trackInfoTitle = title;
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // onPrepareDialog fills the dialog from the fields set just above, so they
                    // must be assigned before this call.
                    showDialog(TRACK_INFO_DIALOG);
                    
                    // A live stream that gave no metadata is remembered, so the next request for
                    // it shows the dialog without another fetch.
                    if ((metadata == null || metadata == TrackMetadata.empty()) && audioItem.type.isLiveStream()
                            && isNewHtml(audioItem.uri))
                        lastBadHtml = audioItem.uri;
                }
            });
        }
    }

	/**
	 * Runs only when the layout manager exists. It stores the first fully visible row, or 0 when
	 * none is fully visible, in the activity's private preferences, together with the playlist's
	 * playback state name and current index.
	 */
	private void savePlaybackState()
	{
		int track = 0;
		if (layoutManager != null) {
			track = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (track == RecyclerView.NO_POSITION) track = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", track);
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
	 * A named preferences file, separate from the getPreferences file used for the list position,
	 * that holds the shuffle and repeat modes.
	 */
	private SharedPreferences getPreferences2() {
		return getSharedPreferences("com.mivorio.dev710560.app830307.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Because the stored value defaults to SEQUENTIAL, the mode always comes from preferences when
	 * they exist; the playlist, service and SEQUENTIAL fallbacks are used only when
	 * getPreferences2 returns null. An unknown stored name makes valueOf throw.
	 */
	private ShuffleMode getShuffleMode() {
		ShuffleMode mode = null;
		SharedPreferences prefs = getPreferences2();
		if (prefs != null) {
			String saved_mode = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
			mode = ShuffleMode.valueOf(saved_mode);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Same lookup as getShuffleMode, with OFF as the stored default and the final fallback.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode mode = null;
		SharedPreferences prefs = getPreferences2();
		if (prefs != null) {
			String saved_mode = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
			mode = RepeatMode.valueOf(saved_mode);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Asks the manager to load the saved JSON playlist, accepting it only if younger than
	 * maxAgeMillis. Example: 24 * 60 * 60 * 1000 is 86,400,000 ms, one day; onCreate passes 0
	 * while track info is pending or showing. The answer arrives as a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast.
	 */
	private void refreshPlaylist(long maxAgeMillis)
	{
		Intent load = new Intent("com.mivorio.dev710560.app830307.Audio364552.PlaylistManager.action.LOAD", null, this, Audio364552_PlaylistManager.class);
		load.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.FILENAME", "Audio364552_playlist.json");
		load.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(load);
	}

	/**
	 * Creates the adapter once and afterwards only swaps its playlist, then restores the saved
	 * scroll row. Auto-play fires only when the service is stopped, or paused on another playlist,
	 * so a paused session of this playlist is not restarted.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter mAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio364552);
			recyclerView.setAdapter(mAdapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Scrolls to the row saved by savePlaybackState, so returning to the screen keeps its
		// place.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		// Auto-play waits until both the playlist and the service exist; otherwise the pending
		// values stay for onServiceConnected to consume.
		if (playlist != null && audioService != null) {
			boolean is_this_playlist;
			if (autoPlayTrack >= 0) {
				is_this_playlist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Example: service paused on this playlist gives no auto-play; service stopped, or
				// paused on another playlist, plays the requested track.
				if (audioService.isStopped() || (audioService.isPaused() && ! is_this_playlist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				is_this_playlist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && ! is_this_playlist)) {
					playTrack(0);
				}
			} else {
				// Nothing was pending, so the flag needs no reset.
				return;
			}

			autoPlayPending = false;
		}
	}

	/**
	 * Opaque white means no foreground color was given, and the toolbar theme's text color is used
	 * instead. The inactive color is derived from the active one through the same theme, then both
	 * are applied to the transport buttons, labels and mode indicators.
	 */
	private void applyToolbarColors(int foregroundColor) {
        if (foregroundColor == 0xffffffff) {
            int r_toolbar_theme = ThemeUtils.themeAttrResId(this, R.attr.toolbar_theme);
            if (r_toolbar_theme != 0) {
                this.activeColor = ThemeUtils.textColor(ThemeUtils.themed(this, r_toolbar_theme));
            }
        } else {
            this.activeColor = foregroundColor;
        }
        
        // Without a toolbar theme the inactive color equals the active one, so enabled and
        // disabled modes look the same.
        this.inactiveColor = this.activeColor;
        int r_toolbar_theme = ThemeUtils.themeAttrResId(this, R.attr.toolbar_theme);
        if (r_toolbar_theme != 0) {
            this.inactiveColor = ThemeUtils.inactiveColor(ThemeUtils.themed(this, r_toolbar_theme), this.activeColor);
        }

        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(activeColor);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(activeColor);
        }

        image = (ImageView) findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(activeColor);
        }
    }

    /**
     * Example: "Audio".toLowerCase() gives "audio", so the result is "audio_event".
     */
    static private String buildAnalyticsEventName() {
        String key = "Audio".toLowerCase() + "_event";
        return key;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        String title = getString(R.string.Audio364552_activity_title);
        return title;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        String title = "Audio";
        return title;
    }

    /**
     * Routes the transport buttons and mode indicators. Play, pause and stop are start intents to
     * the service; previous and next either go to the service or move the local playlist when the
     * service holds another playlist.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        switch (view.getId()) {
            case R.id.play:
                if (audioService != null) {
                    // The service gets this screen's playlist before the play intent, so the index
                    // sent refers to it; without a playlist the index is 0.
                    audioService.setPlaylist(playlist);
                    audioService.playlistOffset = 0;
	                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
	                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
	                intent.putExtra("com.mivorio.dev710560.app830307.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev710560.app830307.extra.PLAYER_TYPE", 0);
                    
                    startService(intent);

                    buildAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.prev:
                // When the service holds another playlist, only the local current index moves and
                // the rows are redrawn; nothing starts playing.
                if (isServicePlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
            	    Toast.makeText(Audio364552.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
            	if (isServicePlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio364552.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle:
            	// Toggles between SEQUENTIAL and SHUFFLE, starting from the stored mode.
            	ShuffleMode mode = getShuffleMode();
        		if (mode == ShuffleMode.SEQUENTIAL) {
	                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        		} else {
	                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        		}
                break;
            case R.id.indicator_repeat:
            	// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
            	// toast.
            	RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
        		break;
        }
    }

    /**
     * Applies the mode to the service and the playlist, redraws the indicator, stores the name
     * under "REPEAT_MODE" and shows message when it is non-empty; menu callers pass null to skip
     * the toast.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (audioService != null) {
        	audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
        	playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPreferences2();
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
	 * A switch to SHUFFLE reorders this screen's playlist at once and redraws the rows; a switch
	 * to SEQUENTIAL only changes the mode field.
	 */
	private void setShuffleMode(ShuffleMode playlistMode, String message) {
		if (playlist != null) {
        	playlist.shuffleMode = playlistMode;
        	if (playlistMode == ShuffleMode.SHUFFLE) {
        		playlist.shuffle();
        		if (recyclerView.getAdapter() != null) recyclerView.getAdapter().notifyDataSetChanged();
        	}
        }

		// The service's playlist gets the same mode; when it is the same object as playlist, it
		// already has the same order, so it is not shuffled twice.
		Playlist service_playlist = audioService != null ? audioService.getPlaylist() : null;
		if (service_playlist != null) {
			service_playlist.shuffleMode = playlistMode;
			// Only reshuffle the service's playlist if it wasn't already shuffled above
			if (playlistMode == ShuffleMode.SHUFFLE && (playlist == null || ! service_playlist.hasSameOrder(playlist))) {
				service_playlist.shuffle();
			}
		}

		updateShuffleIndicator(playlistMode);

        SharedPreferences prefs = getPreferences2();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored under "PLAYLIST_MODE", the key getShuffleMode reads.
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }

		if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Empty or null messages show nothing; otherwise the shared toast gets the new text and is
     * shown.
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
     * OK and Cancel share one click listener that switches on which; the cancel listener covers
     * back presses and outside touches.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

	/**
	 * The playlist is handed to the manager through its static setter rather than in the intent;
	 * the SAVE intent carries only the file name.
	 */
	private void savePlaylist()
	{
		Intent save = new Intent("com.mivorio.dev710560.app830307.Audio364552.PlaylistManager.action.SAVE", null, this, Audio364552_PlaylistManager.class);
		save.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.FILENAME", "Audio364552_playlist.json");
		Audio364552_PlaylistManager.setLoadedPlaylist(playlist);
		startService(save);
	}

	/**
     * Called when the user clicks on a list item in order to play a track.
     * @param trackIndex The index of the track whose list item was clicked.
     */
    @Override
    public final void onItemClick(int trackIndex) {
        // Negative indexes, which the adapter may report for a row without a position, are
        // ignored.
        if (trackIndex < 0) {
            return;
        }
        
        playTrack(trackIndex);
        
        buildAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

	/**
	 * Sets the current index first, so it changes even when the service is missing and nothing
	 * plays. The adapter supplies the item, the service gets this playlist, and a play intent
	 * carries the index.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;

        if (item == null || audioService == null)
            return;

        audioService.setPlaylist(playlist);
        audioService.playlistOffset = 0;
        audioService.setContinuePlayback(false);
		Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		intent.putExtra("com.mivorio.dev710560.app830307.extra.TRACK_INDEX", trackIndex);
		startService(intent);
	    // Cleared so the next setTrackTitle looks the title view up again.
	    trackTitleView = null;
		// When not yet bound, the play intent itself is used to bind, and onServiceConnected then
		// refreshes the controls; when bound, they are refreshed at once.
		if (!serviceBound) {
            serviceStarting = true;
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		} else {
            updateServiceState();
        }
	}

    /**
     * Each menu item's id is the track index and its group id the action: 6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share. onContextItemSelected reads both back.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int contextObjectId) {
        int id = contextObjectId;
        if (playlist != null && playlist.isValidIndex(id)) {
            AudioItem item = playlist.getItem(id);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, id, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled) {
            	// The ringtone entry needs a phone radio as well as its flag.
            	if (hasCellularRadio()) {
	                menu.add(1, id, 0, R.string.audio_context_menu_ringtone);
            	}
            }
            if (notificationMenuEnabled) {
                menu.add(2, id, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, id, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, id, 0, R.string.audio_context_menu_share);
            }
        }
    }

	/**
	 * The item id is the track index set in onCreateContextMenu; an id of -1 goes straight to the
	 * superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
        int contextObjectId = item.getItemId();
        int id = contextObjectId;
        if (id != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneMenuEnabled) {
                    	// Ringtone, notification and alarm need write-settings access first and
                    	// storage permission second; without write-settings access the system
                    	// settings screen is opened, and onActivityResult resumes the request.
                    	if (canWriteSettings()) {
	                        requestRingtonePermission(1, id);
                    	} else {
	                        requestWriteSettingsPermission(1, id);
                    	}
                    }
                    return true;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
	                        requestRingtonePermission(2, id);
                        } else {
	                        requestWriteSettingsPermission(2, id);
                        }
                    }
                    return true;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
	                        requestRingtonePermission(3, id);
                        } else {
	                        requestWriteSettingsPermission(3, id);
                        }
                    }
                    return true;
                case 4:
                    if (shareMenuEnabled) {
                        // The share text comes from buildListeningText, or "listening to" with the
                        // app name when that is empty.
                        Intent intent = null;
                        AudioItem audioItem = null;
                        if (playlist != null) {
                            audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                            	String title = buildListeningText(audioItem);
                            	if (title.length() == 0) {
									String app_name = AppStrings.appName(this, shareTextMode);
									title = getString(R.string.listening_to, app_name);
								}
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, title);
                            } else {
                                Toast.makeText(Audio364552.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio364552.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;
                // Only records the item and shows the progress dialog; onPrepareDialog for that
                // dialog starts the metadata lookup.
                case 6:
	                if (playlist != null) {
		                AudioItem audioItem = playlist.getItem(id);
		                if (audioItem != null) {
		                	audioItem.type.isLiveStream();
		                	pendingTrackItem = audioItem;
			                showDialog(GETTING_TRACK_INFO_DIALOG);
		                }
	                }
			        return true;
                // Downloads a non-live track and plays it afterwards: a play intent with the
                // playlist id, title and a pending load intent is wrapped in a PendingIntent,
                // which the cache service fires when done. Each PendingIntent gets its own
                // IdGenerator request code, so earlier ones with the same target are not reused.
                case 11:
	                if (playlist != null) {
		                AudioItem audioItem = playlist.getItem(id);
		                if (audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
			                int requestCode = IdGenerator.next();
			                Playlist playlist_copy = playlist;
			                String trackTitle = audioItem.title;
			                Intent audioServiceIntent = new Intent("com.mivorio.dev710560.app830307.audio.action.PLAY", null, this, AudioService.class); 
			                audioServiceIntent.putExtra("com.mivorio.dev710560.app830307.extra.TRACK_INDEX", id);
			                audioServiceIntent.putExtra("com.mivorio.dev710560.app830307.extra.PLAYER_TYPE", 0);
			                if (playlist_copy != null) {
				                audioServiceIntent.putExtra("com.mivorio.dev710560.app830307.extra.PLAYLIST_ID", playlist_copy.id);
			                }
							audioServiceIntent.putExtra("com.mivorio.dev710560.app830307.extra.PLAYLIST_MANAGER_PREFIX", Audio364552_PlaylistManager.getActionPrefix());
			                if (trackTitle != null && ! trackTitle.isEmpty()) {
				                audioServiceIntent.putExtra("com.mivorio.dev710560.app830307.extra.TITLE", trackTitle);
			                }
			                Intent loadIntent = Audio364552_PlaylistManager.createLoadIntent(this, "Audio364552_playlist.json");
			                audioServiceIntent.putExtra("com.mivorio.dev710560.app830307.extra.PLAYLIST_LOAD_INTENT",
					                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

			                PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, audioServiceIntent, 0);
			                if (autoplayIntent != null) {
				                if (audioCacheService != null) {
					                audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
				                } else {
					                Intent audioCacheServiceIntent = new Intent("com.mivorio.dev710560.app830307.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					                audioCacheServiceIntent.putExtra("com.mivorio.dev710560.app830307.extra.FROM_URI", audioItem.uri);
					                audioCacheServiceIntent.putExtra("com.mivorio.dev710560.app830307.extra.AUTOPLAY", true);
					                audioCacheServiceIntent.putExtra("com.mivorio.dev710560.app830307.extra.AUTOPLAY_INTENT", autoplayIntent);
					                startService(audioCacheServiceIntent);
				                }
				                buildAnalyticsEventName();
				                getActivityTitleForAnalytics();
				                return true;
			                } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
			                	return true;
			                }
		                }
	                }
	                return true;
                // A plain download, without autoplay, under the same downloadable and non-live
                // conditions.
                case 12:
	                if (playlist != null) {
		                AudioItem audioItem = playlist.getItem(id);
		                if (audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
		                	if (audioCacheService != null) {
			                    audioCacheService.download(audioItem.uri);
			                    return true;
		                	} else {
				                Intent audioCacheServiceIntent = new Intent("com.mivorio.dev710560.app830307.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				                audioCacheServiceIntent.putExtra("com.mivorio.dev710560.app830307.extra.FROM_URI", audioItem.uri);
				                audioCacheServiceIntent.putExtra("com.mivorio.dev710560.app830307.extra.AUTOPLAY", false);
				                startService(audioCacheServiceIntent);
			                }
		                }
	                }
			        return true;
                // Cancelling needs the bound cache service; without it nothing happens, but the
                // item still counts as handled.
                case 13:
	                if (playlist != null && audioCacheService != null) {
		                AudioItem audioItem = playlist.getItem(id);
		                if (audioItem != null) {
			                String uri = audioItem.uri;
			                audioCacheService.cancelDownload(uri);
			                return true;
		                }
	                }
			        return true;
                // Groups 14 and 15 both just play the track.
                case 14:
                case 15:
                    playTrack(id);
                    buildAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return true;
                // Pause and stop apply only when the service holds this playlist and the chosen
                // row is its current track; otherwise they fall through to the common return.
                case 16:
	                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
			                && playlist.isCurrentIndex(id)) {
			            audioService.playlistOffset = 0;
			            audioService.setContinuePlayback(false);
		                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
		    			startService(pauseIntent);
		    			return true;
	                }
	                break;
                case 17:
	                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
			                && playlist.isCurrentIndex(id)) {
			            audioService.playlistOffset = 0;
			            audioService.setContinuePlayback(false);
		                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
		    			startService(stopIntent);
		    			return true;
	                }
	                break;
                // Restarts a track from the beginning. The current track is also seeked to 0 in
                // the player; any track has its stored cache position set to 0 when the cache
                // service is bound. Rows are redrawn only if something changed.
                case 18:
	                if (audioService != null && playlist != null) {
		                boolean doUpdate = false;
		                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
		                    audioService.playlistOffset = 0;
		                    audioService.setContinuePlayback(false);
		    	            audioService.seekTo(0);
		                    if (audioCacheService != null) {
			                    String uri = playlist.getUri(id);
			                    audioCacheService.setPosition(uri, 0);
		                    }
		                    doUpdate = true;
		                } else {
		                	if (audioCacheService != null) {
			                    String uri = playlist.getUri(id);
			                    audioCacheService.setPosition(uri, 0);
		                    	doUpdate = true;
		                    }
		                }
		                if (doUpdate) {
		                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
		                    if (adapter != null) {
		                        adapter.notifyDataSetChanged();
		                        return true;
		                    }
		                }
	                }
	                break;
                // Deletes the track's cached file, directly or through a DELETE start intent.
                case 19:
	                if (playlist != null) {
		                AudioItem audioItem = playlist.getItem(id);
		                if (audioItem != null) {
			                String uri = audioItem.uri;
			                if (audioCacheService != null) {
			                    audioCacheService.delete(uri);
			                    return true;
			                } else {
				                Intent audioCacheServiceIntent = new Intent("com.mivorio.dev710560.app830307.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				                audioCacheServiceIntent.putExtra("com.mivorio.dev710560.app830307.extra.FROM_URI", uri);
				                startService(audioCacheServiceIntent);
			                }
		                }
	                }
			        return true;
                default:
                    return super.onContextItemSelected(item);
            }
            // Groups 4, 16, 17 and 18 arrive here when their action did not return, and the item
            // is still reported handled.
            return true;
        }
        return super.onContextItemSelected(item);
	}

    /**
     * Stores the pending request first, because the permission result arrives later and only
     * carries the request code. The code is the menu group, and onRequestPermissionsResult maps it
     * back to a ringtone type.
     */
    private void requestRingtonePermission(final int requestType, final int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;
        int hasPermission = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasPermission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch(which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio364552.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                						pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                				pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            } else {
	            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
	            return;
            }
        } else {
            // Menu groups map to RingtoneManager types: 1 to TYPE_RINGTONE (1), 2 to
            // TYPE_NOTIFICATION (2), and 3 to TYPE_ALARM, whose value is 4.
            switch (requestType) {
                case 1:
                    setRingtone(1, trackIndex);
                    break;
                case 2:
                    setRingtone(2, trackIndex);
                    break;
                case 3:
                    setRingtone(4, trackIndex);
                    break;
                default:
                    break;
            }
			pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

	/**
	 * Before API 23 there is no separate write-settings permission, so access counts as granted.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT < 23
				? true
                : Settings.System.canWrite(this);
	}

	/**
	 * Explains the need, then opens the system write-settings screen for this package with request
	 * code 50; declining or cancelling clears the pending request.
	 */
	private void requestWriteSettingsPermission(final int requestType, final int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                            	Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev710560.app830307"));
								startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
        						pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
        				pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

	/**
	 * Accepts only the three RingtoneManager types; any other value throws, so callers must pass
	 * 1, 2 or 4.
	 */
	private String getRingtoneTypeName(int type) {
	    switch(type) {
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
     * Checks, in order, mounted external storage, a playlist, a valid index, a non-live item and,
     * for the ringtone type, a phone radio. Each failure shows its own toast; when all pass,
     * SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setRingtone(int type, int trackIndex) {
        if (! Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(Audio364552.this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        } else {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (audioItem != null) {
                	if (audioItem.type.isLiveStream()) {
						String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					} else if (! hasCellularRadio() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev710560.app830307.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.mivorio.dev710560.app830307.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev710560.app830307.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
                } else {
					Toast.makeText(Audio364552.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
				Toast.makeText(Audio364552.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

	/**
	 * A missing TelephonyManager counts as having a radio; only PHONE_TYPE_NONE returns false.
	 */
	private boolean hasCellularRadio() {
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			int phoneType = tm.getPhoneType();
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Example: title "Song", album "A", artist "B" gives "Song (A, B)"; a shareable item then gets
	 * " " and its URL appended. Without a title, the URL alone is used. A non-empty result is
	 * wrapped in the listening_to format.
	 */
	private String buildListeningText(AudioItem audioItem) {
		String trackTitle = "";
		if (audioItem != null) {
			String itemTitle = audioItem.title;
			if (itemTitle != null && itemTitle.length() > 0) {
				trackTitle = itemTitle;

				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean has_album = album != null && album.length() > 0;
				boolean has_artist = artist != null && artist.length() > 0;
				boolean has_year = year != null && year.length() > 0;
				// Example with album missing: title "Song", artist "B", year "1999" gives "Song
				// (B, 1999)"; with only the year it gives "Song (1999)".
				if (has_album || has_artist || has_year) {
					trackTitle += " ";
					trackTitle += "(";
					if (has_album) {
						trackTitle += album;
						if (has_artist) {
							trackTitle += ", ";
							trackTitle += artist;
						}
						if (has_year) {
							trackTitle += ", ";
							trackTitle += year;
						}
					} else if (has_artist) {
						trackTitle += artist;
						if (has_year) {
							trackTitle += ", ";
							trackTitle += year;
						}
					} else if (has_year) {
						trackTitle += year;
					}
					trackTitle += ")";
				}

				if (audioItem.hasShareableUri()) {
					if (trackTitle.length() > 0) {
						trackTitle += " ";
					}
					trackTitle += audioItem.uri;
				}
			} else {
				String url = audioItem.uri;
				if (url != null && url.length() > 0) {
					trackTitle = audioItem.uri;
				}
			}
		}
		return trackTitle.length() == 0 ? "" : getString(R.string.listening_to, trackTitle);
	}



	/**
	 * Code 50 is the write-settings screen. If access is still missing the pending request is
	 * dropped; otherwise it continues to the storage permission step. The superclass sees every
	 * result.
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (! canWriteSettings()) {
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			} else {
				if (pendingRequestType != -1 && pendingTrackIndex != -1) {
					requestRingtonePermission(pendingRequestType, pendingTrackIndex);
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

    /**
     * The request code is the menu group, so 3 sets the alarm type 4. The pending request is
     * cleared after any result, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(1, pendingTrackIndex);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(2, pendingTrackIndex);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(4, pendingTrackIndex);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }
    
    /**
     * statusText is updated even when the view cannot be found, so later comparisons use the
     * latest title.
     */
    private void setTrackTitle(String title) {
    	statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Lazily finds the label, since onCreate does not look it up.
     */
    private void setTotalTimeText(String value) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(value);
        }
    }
    
    private void setCurrentTimeText(String value) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(value);
        }
    }
    
    /**
     * The running lookup is cancelled with interruption, and the service reference is dropped
     * before the superclass runs.
     */
    @Override
    protected void onDestroy() {
        if (pendingTrackTask != null) {
            pendingTrackTask.cancel(true);
            pendingTrackTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }
    
    /**
     * The list position and playback state are stored each time the screen goes to the background.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The dialog's scroll offset is read only while it is showing; otherwise no "TrackInfoScrollY"
     * is written and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
			if (trackInfoView != null) {
				View view = trackInfoView.findViewById(R.id.scrollview);
				if (view != null) {
					trackInfoScrollY = view.getScrollY();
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
        // progressRunning is stored as "StartProgressWhenActionReady", so a spinner pending at
        // recreation starts once the new menu exists.
        outState.putBoolean("StartProgressWhenActionReady", progressRunning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
        
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Inflates the controls stub, wires the buttons, sets up the list, restores saved state, then
     * either builds the playlist or asks the playlist manager, depending on whether the manager is
     * busy and whether the playlist is expandable.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio364552_activity_title);
        
        // The stub must be inflated before the buttons below are looked up, since they live in the
        // music_controls layout; NO_ID keeps the stub's own id on the inflated view.
        ViewStub viewstub_mobile_banner = (ViewStub)findViewById(R.id.music_controls);
        if (viewstub_mobile_banner != null) {
        	viewstub_mobile_banner.setLayoutResource(R.layout.music_controls);
        	viewstub_mobile_banner.setInflatedId(View.NO_ID);
        	View view = viewstub_mobile_banner.inflate();
        	if (view == null) {
                viewstub_mobile_banner.setVisibility(View.GONE);
        	}
        }
        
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
        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The list and its layout manager must exist before refreshList runs later in this method.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

	    if (savedInstanceState != null) {
		    showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
		    pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
		    trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
		    trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
	        trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
	        statusText = savedInstanceState.getString("StatusText");
	        // A restored title is shown at once, before the service connects.
	        if (statusText != null) {
	        	setTrackTitle(statusText);
	        }
	        progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
	        needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
	        playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
	    }

	    Intent intent = getIntent();
	    if (intent != null) {
		    autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		    intent.getBooleanExtra("fromNotification", false);
	    }
        // Reset here so only an explicit request sets it.
        autoPlayPending = false;

	    // When the manager is idle, an expandable playlist is loaded from its saved JSON, with max
	    // age 0 when track info was showing or pending, and otherwise one day; a non-expandable
	    // one is built at once from the resource arrays.
	    if (! Audio364552_PlaylistManager.isLoading(this)) {
		    playlistExpandable = Playlist.isExpandable(this,
				    R.array.Audio364552_track_types, R.array.Audio364552_track_files);
		    if (playlistExpandable) {
			    needRefreshAction = true;
			    long max_age = showingTrackInfo || pendingTrackItem != null ? 0 : 24 * 60 * 60 * 1000;
			    refreshPlaylist(max_age);
		    } else {
				PlaylistExpander expander = new PlaylistExpander(this);
				expander.path = "Audio364552/playlist_830307_710560_364552";
				PlaylistExpander tracksExpander = expander.fromResources(this, R.array.Audio364552_track_files, R.array.Audio364552_track_titles,
						R.array.Audio364552_track_descriptions, R.array.Audio364552_track_types);
				tracksExpander.expandMode = ExpandMode.AUTOMATIC;
				tracksExpander.shuffleMode = getShuffleMode();
				tracksExpander.repeatMode = getRepeatMode();
				tracksExpander.ownerClassName = getClass().getName();
				playlist = tracksExpander.build();
			    refreshList();
		    }
	    } else {
			// While the manager is busy, the flags are derived only on a fresh start, since a
			// restart restores them from the bundle; an expansion in progress shows the spinner.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio364552_track_types, R.array.Audio364552_track_files);
				needRefreshAction = playlistExpandable;
			}
		    if (Audio364552_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
	    }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adView = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adView);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
	        displayRotation = display.getRotation();
        }

	    // White means no swatch yet, so the controls take their colors from the toolbar theme.
	    applyToolbarColors(0xffffffff);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

	/**
	 * If the refresh item exists, its action view is expanded and no later start is needed;
	 * otherwise progressRunning is set so onCreateOptionsMenu starts the spinner once the item
	 * exists. Example: called before the menu exists, it sets true; onCreateOptionsMenu then calls
	 * it again with the item and it becomes false.
	 */
	private void startRefreshSpinner() {
        boolean presentIcon = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            presentIcon = false;
		}
        progressRunning = presentIcon;
    }

    /**
     * Collapses the action view when the item exists and always clears the pending flag.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressRunning = false;
    }

    /**
     * Share is shown as an action with its icon when enabled. The refresh item is kept only when
     * the playlist can be refreshed, and then remembered for the spinner.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
	        if (progressRunning) {
	            startRefreshSpinner();
		    }
        } else {
            refreshMenuItem = null;
	        menu.removeItem(R.id.refresh);
        }
        // Ends with the superclass's three-argument overload, passing the inflater already used.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Checks the submenu entry matching the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
            	ShuffleMode mode = getShuffleMode();
                int itemId = mode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                menuItem = subMenu.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        // Updates the repeat mode menu item
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
	            RepeatMode mode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                menuItem = subMenu.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }
    
	/**
	 * Handles share, refresh, stop and the mode entries. Items left unprocessed, including both
	 * shuffle entries after their mode is set, go to the superclass, whose answer is returned.
	 */
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		boolean processed = true;
		switch (item.getItemId()) {
			case R.id.share:
	            String title = "";
	            // A prepared service gives the now-playing text, plus the current item's URL when
	            // shareable; otherwise the playlist's current item is described, and the app name
	            // is the last fallback.
	            if (audioService != null && audioService.isPrepared()) {
		            String nowPlayingText = audioService.getNowPlayingText();
		            if (nowPlayingText != null && nowPlayingText.length() > 0 && ! nowPlayingText.equals(getString(R.string.no_track))) {
						title = getString(R.string.listening_to, nowPlayingText);
					}
		            AudioItem nowPlayingItem = audioService.getCurrentItem();
		            if (nowPlayingItem != null && nowPlayingItem.hasShareableUri()) {
			            if (title.length() > 0) {
				            title += " ";
			            }
			            title += nowPlayingItem.uri;
		            }
	            } else {
		            if (playlist != null) {
			            int index = playlist.getCurrentIndex();
			            if (index != -1) {
				            AudioItem item2 = playlist.getCurrentItem();
				            title = buildListeningText(item2);
			            }
		            }
	            }
	            if (title.length() == 0) {
					String app_name = AppStrings.appName(this, shareTextMode);
	                title = getString(R.string.listening_to, app_name);
	            }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(intent);
            	break;
			case R.id.refresh:
				// The list position is stored before the playlist is rebuilt.
				savePlaybackState();
				expandPlaylist();
            	buildAnalyticsEventName();
                getActivityTitleForAnalytics();
				break;
			case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // The mode is set, then processed stays false so the superclass also receives the
            // item.
            case R.id.shuffle_mode_off:
	            setShuffleMode(ShuffleMode.SEQUENTIAL, null);
	            processed = false;
            	break;
            case R.id.shuffle_mode_on:
	            setShuffleMode(ShuffleMode.SHUFFLE, null);
	            processed = false;
        		break;
            case R.id.repeat_mode_single:
            	// Repeat entries act only when a playlist exists; without one they go to the
            	// superclass.
            	if (playlist != null) {
		            setRepeatMode(RepeatMode.ONE_TRACK, null);
            	} else {
            		processed = false;
            	}
        		break;
            case R.id.repeat_mode_all:
            	if (playlist != null) {
		            setRepeatMode(RepeatMode.ALL_TRACKS, null);
                } else {
            		processed = false;
            	}
        		break;
            case R.id.repeat_mode_off:
            	if (playlist != null) {
		            setRepeatMode(RepeatMode.OFF, null);
                } else {
            		processed = false;
            	}
        		break;
			default:
				processed = false;
				break;
		}
		if (! processed) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}
		return true;
	}

	/**
	 * Builds a playlist shell from the expander and publishes it through the manager's static
	 * setter, then sends EXPAND with the ids of the four resource arrays, the JSON file name and
	 * SAVE_AFTER_EXPANDING. The result arrives as PLAYLIST_EXPANDED or ERROR, and the spinner
	 * starts here.
	 */
	private void expandPlaylist()
	{
		Intent load = new Intent("com.mivorio.dev710560.app830307.Audio364552.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio364552_PlaylistManager.class);
		PlaylistExpander expander = new PlaylistExpander(this);
		expander.path = "Audio364552/playlist_830307_710560_364552";
		expander.expandMode = ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio364552_PlaylistManager.setLoadedPlaylist(expander.build());
		load.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.FILES_RES_ID", R.array.Audio364552_track_files);
		load.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio364552_track_titles);
		load.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio364552_track_descriptions);
		load.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio364552_track_types);
		load.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.FILENAME", "Audio364552_playlist.json");
		load.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(load);
		startRefreshSpinner();
	}

	/**
	 * Creates the managed dialogs; onCreateDialog runs only the first time an id is shown or after
	 * removeDialog, while onPrepareDialog runs before every show.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
	    switch (id) {
		    case TRACK_INFO_DIALOG:
			    LayoutInflater inflater = LayoutInflater.from(Audio364552.this);
			    // The inflated view is kept in a field so onPrepareDialog can fill it and
			    // onSaveInstanceState can read its scroll position.
			    trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			    final Dialog dlg = new android.support.v7.app.AlertDialog.Builder(Audio364552.this)
					    .setTitle(R.string.track_info_dialog_title)
					    .setView(trackInfoView)
					    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						    @Override
						    public void onClick(DialogInterface dialog, int which) {
							    showingTrackInfo = false;
						    }
					    })
					    .setOnCancelListener(new DialogInterface.OnCancelListener() {
						    @Override
						    public void onCancel(DialogInterface dialog) {
							    showingTrackInfo = false;
						    }
					    }).create();
			    return dlg;
		    case GETTING_TRACK_INFO_DIALOG:
			    ProgressDialog dialog = new ProgressDialog(Audio364552.this);
			    dialog.setMessage(getString(R.string.getting_track_info));
			    dialog.setIndeterminate(true);
			    // Cancelling the progress dialog stops the running lookup and discards the dialog;
			    // with no task running it only closes.
			    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				    @Override
				    public void onCancel(DialogInterface dialog) {
					    if (pendingTrackTask != null) {
						    pendingTrackTask.cancel(true);
						    pendingTrackTask = null;
						    pendingTrackItem = null;
						    removeDialog(GETTING_TRACK_INFO_DIALOG);
					    }
				    }
			    });
			    return dialog;
		    default:
	    }
		return super.onCreateDialog(id);
	}

	/**
	 * For the info dialog it copies the stored fields into the view, hiding the heading, line and
	 * text of any empty field. For the progress dialog it starts the metadata lookup that later
	 * calls showTrackInfo.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case TRACK_INFO_DIALOG:
				if (showingTrackInfo && trackInfoView != null) {
					TextView t = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (t != null) {
						// An empty or missing title shows the track_has_no_title text instead of a
						// blank row.
						t.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
								: getString(R.string.track_has_no_title));
					}

					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					t = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (t != null) {
							t.setText(trackInfoArtist);
							t.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (t != null) {
							t.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					t = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (t != null) {
							t.setText(trackInfoAlbum);
							t.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (t != null) {
							t.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					t = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (t != null) {
							t.setText(trackInfoYear);
							t.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (t != null) {
							t.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					t = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (t != null) {
							t.setText(trackInfoShoutcast);
							t.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (t != null) {
							t.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					t = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (t != null) {
							t.setText(trackInfoDescription);
							t.setVisibility(View.VISIBLE);
							final ScrollView view = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (view != null) {
								// The restore is posted so it runs after the newly filled text is
								// laid out and the scroll range exists.
								view.post(new Runnable() {
									@Override
									public void run() {
										view.scrollTo(0, trackInfoScrollY);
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
						if (t != null) {
							t.setVisibility(View.GONE);
						}
					}
				}
				break;
			case GETTING_TRACK_INFO_DIALOG:
				final AudioItem audioItem = pendingTrackItem;
			    if (audioItem != null) {
	                // Live streams fetch metadata from their URL unless it is the last one that
	                // gave none, which goes straight to an empty result.
	                if (audioItem.type.isLiveStream()) {
			            if (isNewHtml(audioItem.uri)) {
	                        pendingTrackItem = audioItem;
                            final TrackInfoTaskCallback callback = new TrackInfoTaskCallback() {
		                        @Override
		                        public void onTrackInfoTaskComplete(TrackMetadata trackMetadata) {
			                        showTrackInfo(audioItem, trackMetadata);
		                        }

		                        @Override
		                        public void onNoMetadata() {
			                        showTrackInfo(audioItem, TrackMetadata.empty());
                                }
	                        };
			                MetadataFetchTask task = new MetadataFetchTask(callback);
			                pendingTrackTask = task;
			                task.execute(audioItem.uri);
			            } else {
			            	showTrackInfo(audioItem, TrackMetadata.empty());
			            }
	                } else {
	                    pendingTrackItem = audioItem;
		                TrackInfoTaskCallback callback = new TrackInfoTaskCallback() {
			                @Override
			                public void onTrackInfoTaskComplete(TrackMetadata trackMetadata) {
				                showTrackInfo(audioItem, trackMetadata);
			                }

			                @Override
			                public void onNoMetadata() {
				                showTrackInfo(audioItem, TrackMetadata.empty());
			                }
		                };
		                // Assets are opened relative to the playlist folder, for example
		                // "folder/file". Without a playlist the file name is used as it is.
		                if (audioItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
			                pendingTrackTask = assetTask;
			                try {
					            String filename = audioItem.uri;
                                final String folder = playlist != null ? playlist.folder : null;
								if (folder != null && ! "".equals(folder)) {
									filename = folder + "/" + filename;

								}
								AssetFileDescriptor asset_file_descriptor = getAssets().openFd(filename);
								assetTask.execute(asset_file_descriptor);
					        } catch (IOException e) {
						        e.printStackTrace();
                                pendingTrackTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
		                            handler.post(new Runnable() {
                                        @Override
                                        public void run() {
			                                removeDialog(GETTING_TRACK_INFO_DIALOG);
    		                                String message = getString(R.string.unable_to_open_file, audioItem.uri);
	    	                                Toast.makeText(Audio364552.this, message, Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
					        }
                        } else {
			                RemoteMetadataTask remoteTask = new RemoteMetadataTask(callback);
			                pendingTrackTask = remoteTask;
			                remoteTask.execute(audioItem.uri);
		                }
	                }
                } else {
                    // Without a pending item the progress dialog is removed again with an error
                    // toast.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
		                        removeDialog(GETTING_TRACK_INFO_DIALOG);
    		                    Toast.makeText(Audio364552.this, R.string.error_could_not_get_selected_item,
        	                            Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
			    break;
		}
	}

	/**
	 * Null URIs return false, so isNewHtml(null) never starts a fetch.
	 */
	private boolean isNewHtml(String uri) {
		return uri != null && ! uri.equals(lastBadHtml);
	}

	/**
	 * For an expandable playlist the manager's stored status decides what to do: EXPANDED expands
	 * again, SAVED reloads the saved file if younger than one day, and any other status leaves the
	 * playlist alone.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();


		if (playlistExpandable) {
			AdManager.onActivityRestart();
			PlaylistStatus playlistStatus = Audio364552_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				refreshPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}

	/**
	 * Binds with a START intent unless a connection exists or is pending, registers the three
	 * local receivers if they are not registered, then refreshes the controls.
	 */
	@Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        
        if (! serviceBound && ! serviceStarting) {
        	serviceStarting = true;
			Intent intent = new Intent("com.mivorio.dev710560.app830307.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev710560.app830307.extra.PLAYER_TYPE", 0);
        	bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        
        // Registration is guarded by a null check and onStop nulls the field after unregistering,
        // so each receiver is registered at most once per start.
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
		    IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app830307.Audio364552.PlaylistManager.broadcast.PLAYLIST_LOADED");
		    filter.addAction("com.mivorio.dev710560.app830307.Audio364552.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		    filter.addAction("com.mivorio.dev710560.app830307.Audio364552.PlaylistManager.broadcast.PLAYLIST_SAVED");
		    filter.addAction("com.mivorio.dev710560.app830307.Audio364552.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		    filter.addAction("com.mivorio.dev710560.app830307.Audio364552.PlaylistManager.broadcast.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);
		    playlistReceiver = new PlaylistManagerReceiver();
		    if (playlistReceiver != null) {
			    localBroadcastManager.registerReceiver(playlistReceiver, filter);
		    }
	    }

        updateServiceState();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache task,
     * unbinds, unregisters the receivers, and clears cached views so the next start looks them up
     * again.
     */
    @Override
    protected void onStop() {
        super.onStop();
	    if (playlistExpandable) {
		    if (! Audio364552_PlaylistManager.isSaving(this)) {
		    	savePlaylist();
		    }
	    }
        
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        
        if (serviceBound || serviceStarting) {
            // unbindService is called for a pending bind too, since bindService was already called
            // when serviceStarting was set.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStarting = false;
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
	 * Background pass over every playlist item that reconciles the cache service's entries with
	 * the files on disk and with the service's playback. The activity field must be set before
	 * execute; the result says whether anything changed, and onPostExecute then redraws the list.
	 */
	final class CacheSyncTask extends AsyncTask {

        Audio364552 activity;
        
		@Override
		protected final Object doInBackground(Object ... arguments) {
			boolean somethingChanged = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				// When the storage flag is false no file is checked, so every downloaded entry is
				// treated as missing.
				final boolean isOnWifi = NetworkState.isStorageAvailable();
				final boolean isCachingEnabled = NetworkState.isDownloadAllowed();
				if (activity.audioService != null) {
					boolean is_this_playlist_playing = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When another playlist is playing, items are compared with AudioItem.empty()
					// rather than with the service's item.
					AudioItem currentItem = is_this_playlist_playing ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count; i++) {
						// Checked on every item so onStop's cancel ends the loop early.
						if (isCancelled()) {
							break;
						}
						
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String path = item.uri;
						boolean isCurrentItem = item.isSameAs(currentItem);
						
						if (activity.audioCacheService.contains(path)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(path);
							// A downloaded entry whose file cannot be confirmed loses its
							// downloaded flag.
							if (cacheItem.downloaded) {
								boolean fileExists = false;
								if (isOnWifi) {
									if (activity.audioCacheService != null) {
										String cachePath = cacheItem.fileName;
										if (cachePath != null && cachePath.length() > 0) {
											File file = new File(activity.audioCacheService.getFilePath(cachePath));
											if (file.exists()) {
												fileExists = true;
											}
										}
									}
                                }
								if (! fileExists) {
									activity.audioCacheService.setDownloaded(path, false);
									somethingChanged = true;
								}
							} else if (cacheItem.state == CacheState.DOWNLOADED) {
								boolean fileExists = false;
								if (isOnWifi) {
									if (activity.audioCacheService != null) {
										String cachePath = cacheItem.fileName;
										if (cachePath != null && cachePath.length() > 0) {
											File file = new File(activity.audioCacheService.getFilePath(cachePath));
											if (file.exists()) {
												fileExists = true;
											}
										}
									}
									if (fileExists) {
										activity.audioCacheService.setDownloaded(path, true);
									} else {
										activity.audioCacheService.setState(path, CacheState.NONE);
									}
								} else {
									activity.audioCacheService.setState(path, CacheState.NONE);
								}
								somethingChanged = true;
							}
							
							CacheState state = cacheItem.state;
							// Queued downloads are restarted when downloads are allowed and the
							// item can be downloaded and is not live.
							if (isCachingEnabled && state == CacheState.QUEUED) {
								if (item.isDownloadable() && ! item.type.isLiveStream()) {
	                                activity.audioCacheService.download(item.uri);
								}
							} else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
								if (! is_this_playlist_playing || ! isCurrentItem) {
		                			// A cache item stuck in the "playing" state that is not the playing audio
									activity.audioCacheService.setState(path, CacheState.STOPPED);
									somethingChanged = true;
								}
							}
						}
						
						// The item the service is on is marked STREAMING or PLAYING while playing,
						// and PAUSED while paused; other service states leave it as it is.
						if (is_this_playlist_playing && isCurrentItem) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setState(path, CacheState.STREAMING);
									somethingChanged = true;
								} else {
									activity.audioCacheService.setState(path, CacheState.PLAYING);
									somethingChanged = true;
								}
							} else if (activity.audioService.isPaused()) {
								activity.audioCacheService.setState(path, CacheState.PAUSED);
								somethingChanged = true;
							}
						}
					}
				} else {
					// Without the audio service only the file checks run; playback states are left
					// untouched.
					int count = activity.playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled()) {
							break;
						}
						
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String path = item.uri;
						
						if (activity.audioCacheService.contains(path)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(path);
							if (cacheItem.downloaded) {
								boolean fileExists = false;
								if (isOnWifi) {
									if (activity.audioCacheService != null) {
										String cachePath = cacheItem.fileName;
										if (cachePath != null && cachePath.length() > 0) {
											File file = new File(activity.audioCacheService.getFilePath(cachePath));
											if (file.exists()) {
												fileExists = true;
											}
										}
                                    }
								}
								if (! fileExists) {
									activity.audioCacheService.setDownloaded(path, false);
									somethingChanged = true;
								}
							} else if (cacheItem.state == CacheState.DOWNLOADED) {
								boolean fileExists = false;
								if (isOnWifi) {
									if (activity.audioCacheService != null) {
										String cachePath = cacheItem.fileName;
										if (cachePath != null && cachePath.length() > 0) {
											File file = new File(activity.audioCacheService.getFilePath(cachePath));
											if (file.exists()) {
												fileExists = true;
											}
										}
                                    }
									if (fileExists) {
										activity.audioCacheService.setDownloaded(path, true);
									} else {
										activity.audioCacheService.setState(path, CacheState.NONE);
									}
								} else {
									activity.audioCacheService.setState(path, CacheState.NONE);
								}
								somethingChanged = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			
			// The flag is returned boxed, since the task's result type is Object.
			return new Boolean(somethingChanged);
		}
		
		@Override
		protected final void onCancelled() {
		}
		
		/**
		 * Runs on the main thread; nothing is redrawn after a cancel or when no entry changed.
		 */
		@Override
		protected final void onPostExecute(Object arg0) {
			Boolean somethingChanged = (Boolean) arg0;
			
			if (isCancelled()) {
				return;
			}
			
			if (somethingChanged) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

	}

}
