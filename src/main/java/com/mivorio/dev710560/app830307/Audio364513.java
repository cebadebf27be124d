/*
 * Hosts an audio playlist screen that shows the tracks in a RecyclerView and drives playback and
 * caching through two bound services, an AudioService player and an AudioCacheService downloader.
 * Button clicks, list taps and context-menu choices are turned into explicit intents or direct
 * calls on those services, while local broadcasts from the player, the playlist manager service
 * and the ringtone service flow back into the receivers to update the seek bar, title, buttons and
 * rows. The playlist is either built at once from resource arrays or loaded and expanded by
 * Audio364513_PlaylistManager, which hands results back through a static current playlist plus a
 * broadcast. Shuffle and repeat modes live in a named preferences file, the list scroll position
 * lives in the activity's own preferences, and the track-info dialog state is carried across
 * recreation in the instance Bundle.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Activity that acts as click listener for the control bar and as item-click and context-menu
 * listener for PlaylistAdapter rows, so every user action on this screen is routed through the
 * methods below.
 */
public class Audio364513 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Ids for the managed dialogs; DIALOG_PROGRESS is shown first and its onPrepareDialog starts
	 * the metadata fetch, whose result replaces it with DIALOG_TRACK_INFO.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_PROGRESS = 3;

	/**
	 * Request code for the system write-settings screen, matched in onActivityResult; the three
	 * codes below double as runtime-permission request codes and as pendingRequestCode values that
	 * pick the sound type.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
	private static final int REQUEST_CODE_RINGTONE = 1;
	private static final int REQUEST_CODE_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_CODE_ALARM_SOUND = 3;

	// Context menu groups
	private static final int GROUP_RINGTONE = 1;
	/**
	 * Each context-menu item is added with one of these as its group and the playlist position as
	 * its item id, so onContextItemSelected can switch on the group and read the target row from
	 * the id.
	 */
	private static final int GROUP_NOTIFICATION_SOUND = 2;
	private static final int GROUP_ALARM_SOUND = 3;
	private static final int GROUP_SHARE = 4;
	private static final int GROUP_TRACK_INFO = 6;
	private static final int GROUP_CACHE_AND_PLAY = 11;
	private static final int GROUP_CACHE_DOWNLOAD = 12;
	private static final int GROUP_CACHE_CANCEL = 13;
	private static final int GROUP_PLAY = 14;
	private static final int GROUP_PLAY_LOCAL = 15;
	private static final int GROUP_PAUSE = 16;
	private static final int GROUP_STOP = 17;
	private static final int GROUP_RESET_POSITION = 18;
	private static final int GROUP_CACHE_DELETE = 19;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * True when the playlist comes from the playlist manager service (load, expand, save) rather
	 * than being built directly from resources; saved across recreation and checked in onStart,
	 * onRestart and onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * Used to register and unregister the three local receivers in onStart and onStop.
	 */
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private int toolbarColor;
	/**
	 * Last text put in the track title view; kept even when the view is missing so it can be saved
	 * in the Bundle, and compared with the no_track string to decide whether a new title may
	 * overwrite it.
	 */
	private String statusText;
	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask syncTask;
	/**
	 * Set as soon as bindService is called, before onServiceConnected arrives, so onStart does not
	 * bind twice and onStop still unbinds a connection that is pending.
	 */
	private boolean bindRequested = false;
	private static boolean enabled = true;
	/**
	 * The task fetching metadata for the track-info dialog; cancelled when the progress dialog is
	 * cancelled and in onDestroy, and cleared when a result arrives.
	 */
	TrackInfoTask infoTask;
	/**
	 * Item whose track info is being fetched; read by onPrepareDialog for DIALOG_PROGRESS and
	 * saved as a parcelable so a recreated activity knows a fetch was under way.
	 */
	AudioItem pendingItem;
	/**
	 * Url of the last live stream whose metadata fetch failed; isNewUrl compares against it so the
	 * same stream is not fetched again, and it is saved in the Bundle.
	 */
	volatile String lastFailedUrl;
	/**
	 * True while the track-info dialog is shown; cleared by its OK button and by cancel, and saved
	 * together with the field texts below so the dialog can be rebuilt after recreation.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private Playlist playlist;
	/**
	 * Obtained from the binder in onServiceConnected; null until then and set to null again in
	 * onDestroy, so every use checks it first.
	 */
	private AudioService audioService;
	/**
	 * Set by cacheConnection when it connects; most cache actions fall back to starting
	 * AudioCacheService with an intent when this is null.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private AudioLoader cacheServiceRef;
	/**
	 * Inflated in onCreateDialog for DIALOG_TRACK_INFO and filled in onPrepareDialog; also read in
	 * onSaveInstanceState for the scroll offset.
	 */
	private View trackInfoView;
	private boolean retainingInstance;
	/**
	 * Request to start the first track once both playlist and service exist; consumed by
	 * onServiceConnected or refreshPlaylistView.
	 */
	private boolean autoPlayPending;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, -1 for none; it takes
	 * precedence over autoPlayPending and is reset to -1 once acted on.
	 */
	private int autoPlayTrack = -1;
	int lastSharedTrackId = -1;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Default tint for the controls; applyToolbarTheme replaces both colors during onCreate and
	 * again when the toolbar swatch arrives.
	 */
	private int iconColor = 0xDFFFFFFF;
	private int indicatorColor = 0xDFFFFFFF;
	/**
	 * True between onServiceConnected and onServiceDisconnected or onStop; together with
	 * isPlayingCurrentPlaylist it decides whether controls act on the service.
	 */
	private boolean serviceBound = false;
	private int lastRotation = -1;
	/**
	 * Feature switches that decide both whether the matching context-menu items are added and
	 * whether their handlers do anything.
	 */
	private boolean canSetRingtone = false;
	private boolean canSetNotificationSound = false;
	private boolean canSetAlarmSound = false;
	private boolean canShare = true;
	private boolean showShareItem = true;
	/**
	 * Visibility the current-time label gets on the next blinker tick; flipped after each tick.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created during field initialisation, so it posts to the thread that built the activity; task
	 * callbacks use it to change dialogs on that thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * The refresh action item, or null when the menu is not built yet or has no refresh item; the
	 * refresh spinner waits on actionProgressPending until this exists.
	 */
	private MenuItem refreshItem;
	/**
	 * The sound action (one of the REQUEST_CODE_* sound codes) and playlist position awaiting a
	 * permission answer; -1 means nothing pending, and each permission path resets both to -1 when
	 * it ends.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestArg = -1;
	/**
	 * Set when the refresh spinner was asked for before refreshItem existed; onCreateOptionsMenu
	 * starts the spinner and the flag is saved across recreation.
	 */
	private boolean actionProgressPending;
	/**
	 * Whether the options menu keeps the refresh item; true only for expandable playlists.
	 */
	private boolean needRefreshAction;

    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() { return true; }

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio364513_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Refreshes the seek bar and current-time label from the service's position and reposts itself
	 * every 1000 ms only while the service reports playing, so it stops by itself on pause or stop
	 * and is restarted by updatePlaybackUi. A position of -1 means unknown and shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null && seekBar != null) {
				int position = audioService.getCurrentPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}

				if (audioService.isPlaying()) {
					// Call again after 1 second
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Connection for AudioCacheService: keeps the service from the binder's reference and opens
	 * its cache files as soon as it connects.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;

			// Set filenames when connected to service
			cacheService.mergeCache("audio_cache.dat");
			cacheService.openCache("Audio364513_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheServiceRef = null;
		}
	};

	/**
	 * Connection for the player: on connect it reconciles the activity's playlist with the
	 * service's, applies any pending auto-play and refreshes the indicators.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder carries a reference to the service itself; the playback UI is refreshed
			// at once because the seek bar and buttons depend on the service.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();

			serviceBound = true;
			updatePlaybackUi();

			// A paused session of this playlist resumes the blinking time label that Paused
			// broadcasts would normally start.
			if (audioService != null && isPlayingCurrentPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist moreRecentPlaylist = audioService.getPlaylist();
				// A non-empty service playlist that is the same playlist wins, so the service's
				// current index and state carry over; a null or empty one is replaced by the
				// activity's playlist instead.
				if (moreRecentPlaylist != null && moreRecentPlaylist.size() != 0) {
					// See if the service playlist is the same basic one as
					// the one we're holding.
					if (playlist.isSamePlaylist(moreRecentPlaylist)) {
						playlist = moreRecentPlaylist;
						audioService.playlistOffset = 0;
						audioService.setContinuePlayback(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(moreRecentPlaylist);
						}
					}
				} else {
					// The local playlist was created from scratch in this activity.
					audioService.setPlaylist(playlist);
					audioService.playlistOffset = 0;
					audioService.setContinuePlayback(false);
				}

				// Auto-play runs here only when playlist and service both exist; an explicit track
				// beats a pending start at 0, and both flags are cleared so refreshPlaylistView
				// won't start it again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// Modes are read from the preferences file, so the indicators match the stored choice
			// rather than the service's.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * Tick action for the blinker: toggles the current-time label while paused; resetBlinker stops
	 * it and forces the label visible.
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

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// On return from the write-settings screen the grant is checked again; if it was given and
		// an action is pending, the flow continues into the storage-permission step, otherwise the
		// pending action is dropped. Other request codes go only to the base class.
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRequestArg != -1) {
					applyPermissionResult(pendingRequestCode, pendingRequestArg);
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

    @Override
    public void onClick(View view) {
        // Clicks can come from any control registered in onCreate; a null view is ignored.
        if (view == null) {
        	return;
        }

        int id = view.getId();
        // Play hands the activity's playlist to the service, resets its offset and starts the play
        // action at the playlist's current index, or 0 when there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playlistOffset = 0;

                Intent newIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int index = 0;
				if (playlist != null) {
					index = playlist.getCurrentIndex();
				}
				newIntent.putExtra("com.mivorio.dev710560.app830307.extra.TRACK_INDEX", index);
				newIntent.putExtra("com.mivorio.dev710560.app830307.extra.PLAYER_TYPE", 0);
                startService(newIntent);

				getAudioEventName();
				getActivityTitleForAnalytics();
            }
        } else {
			if (id == R.id.pause) {
				if (audioService != null) {
					Intent newIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(newIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent newIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(newIntent);
				}
			} else if (id == R.id.prev) {
				// When the service is playing this playlist the previous action goes to it;
				// otherwise only the local cursor moves and the rows are redrawn, without starting
				// playback.
				if (isPlayingCurrentPlaylist()) {
					Intent newIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(newIntent);
					return;
				}

				// Service isn't playing this playlist
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Audio364513.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				// Same split as previous: a service command when this playlist is playing, else a
				// manual local advance.
				if (isPlayingCurrentPlaylist()) {
					Intent newIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(newIntent);
					return;
				}

				// Service isn't playing this playlist
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Audio364513.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between its two modes; repeat cycles OFF, ONE_TRACK, ALL_TRACKS
				// and back to OFF, each change confirmed with a toast.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode mode = getRepeatMode();
				if (mode == Playlist.RepeatMode.OFF) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				} else if (mode == Playlist.RepeatMode.ONE_TRACK) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				} else if (mode == Playlist.RepeatMode.ALL_TRACKS) {
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				}
			}
		}
    }

	@Override
	public final void onItemClick(int index) {
		// A negative index, such as -1 for a row without a position, is ignored.
		if (index < 0) {
			return;
		}

		playTrack(index);

		getAudioEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the playlist position; -1 means the item is not one of this screen's
		// row items and goes to the base class.
		final int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		final int group = item.getGroupId();

		// Track info only records the item and shows the progress dialog; onPrepareDialog for
		// DIALOG_PROGRESS then starts the actual fetch.
		if (group == GROUP_TRACK_INFO) {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					audioItem.type.isLiveStream();
					pendingItem = audioItem;
					showDialog(DIALOG_PROGRESS);
				}
			}
			return true;
		}

		Intent cacheIntent;
		switch (group) {
			// Sound actions need two grants: if system settings are already writable the flow
			// moves straight on to the storage permission step, otherwise the user is first sent
			// to the write-settings screen with the action and position remembered.
			case GROUP_RINGTONE:
				if (canSetRingtone) {
					if (canWriteSettings()) {
						applyPermissionResult(REQUEST_CODE_RINGTONE, position);
					} else {
						requestWriteSettingsPermission(REQUEST_CODE_RINGTONE, position);
					}
				}
				return true;
			case GROUP_NOTIFICATION_SOUND:
				if (canSetNotificationSound) {
					if (canWriteSettings()) {
						applyPermissionResult(REQUEST_CODE_NOTIFICATION_SOUND, position);
					} else {
						requestWriteSettingsPermission(REQUEST_CODE_NOTIFICATION_SOUND, position);
					}
				}
				return true;
			case GROUP_ALARM_SOUND:
				if (canSetAlarmSound) {
					if (canWriteSettings()) {
						applyPermissionResult(REQUEST_CODE_ALARM_SOUND, position);
					} else {
						requestWriteSettingsPermission(REQUEST_CODE_ALARM_SOUND, position);
					}
				}
				return true;
			// Share builds the text from the chosen row; an empty text falls back to the
			// listening_to message built from the app name, and missing playlist or item gives a
			// toast instead.
			case GROUP_SHARE:
				Intent shareIntent = null;
				if (canShare) {
					if (playlist != null) {
						AudioItem item1 = playlist.getItem(position);
						if (item1 != null) {
							String nowPlaying = nowPlayingText(item1);
							if (nowPlaying.length() == 0) {
								nowPlaying = getString(R.string.listening_to,
										AppStrings.appName(this, this.lastSharedTrackId));
							}

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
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
			// Cache-and-play queues a download with a PendingIntent that later starts playback of
			// this position; only downloadable items that are not live streams qualify.
			case GROUP_CACHE_AND_PLAY:
				if (playlist != null) {
					AudioItem item4 = playlist.getItem(position);
					if (item4 != null && item4.isDownloadable() && ! item4.type.isLiveStream()) {
						// Each PendingIntent gets a fresh request code because, with flags 0, an
						// equal intent with the same code would return the earlier PendingIntent
						// and its old extras.
						int requestCode = IdGenerator.next();
						Playlist workingPlaylist = playlist;
						String titleText = item4.title;

						// Create intent to play the item once it is cached
						Intent dataIntent = new Intent("com.mivorio.dev710560.app830307.audio.action.PLAY",
								null, this, AudioService.class);
						dataIntent.putExtra("com.mivorio.dev710560.app830307.extra.TRACK_INDEX", position);
						dataIntent.putExtra("com.mivorio.dev710560.app830307.extra.PLAYER_TYPE", 0);
						if (workingPlaylist != null) {
							dataIntent.putExtra("com.mivorio.dev710560.app830307.extra.PLAYLIST_ID", workingPlaylist.id);
						}

						dataIntent.putExtra("com.mivorio.dev710560.app830307.extra.PLAYLIST_MANAGER_PREFIX",
								Audio364513_PlaylistManager.getActionPrefix());

						if (titleText != null && ! titleText.isEmpty()) {
							dataIntent.putExtra("com.mivorio.dev710560.app830307.extra.TITLE", titleText);
						}

						// The nested PendingIntent lets the player reload this playlist file when
						// it starts playback from the download callback.
						Intent loadIntent = Audio364513_PlaylistManager.createLoadIntent(this, "Audio364513_playlist.json");
						dataIntent.putExtra("com.mivorio.dev710560.app830307.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

						PendingIntent dataPendingIntent = PendingIntent.getService(this,
								requestCode, dataIntent, 0);

						if (dataPendingIntent != null) {
							// A bound cache service is called directly; otherwise the service is
							// started with an explicit DOWNLOAD intent carrying the url, the
							// autoplay flag and the PendingIntent.
							if (cacheService != null) {
								cacheService.download(item4.uri, false, true, dataPendingIntent);
							} else {
								// Service not bound, start it using an explicit intent
								cacheIntent = new Intent("com.mivorio.dev710560.app830307.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev710560.app830307.extra.FROM_URI", item4.uri);
								cacheIntent.putExtra("com.mivorio.dev710560.app830307.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.mivorio.dev710560.app830307.extra.AUTOPLAY_INTENT", dataPendingIntent);

								startService(cacheIntent);
							}

							getAudioEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
					}
				}
				return true;
			case GROUP_CACHE_DOWNLOAD:
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(position);
					// Plain download follows the same bound/unbound split without any autoplay.
					if (item2 != null && item2.isDownloadable() && ! item2.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(item2.uri);
							return true;
						} else {
							// Service not bound, start it using an explicit intent
							cacheIntent = new Intent("com.mivorio.dev710560.app830307.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.dev710560.app830307.extra.FROM_URI", item2.uri);
							cacheIntent.putExtra("com.mivorio.dev710560.app830307.extra.AUTOPLAY", false);

							startService(cacheIntent);
							return true;
						}
					}
				}
				return true;
			case GROUP_CACHE_CANCEL:
				// Cancel needs the bound cache service; without it the choice is consumed with no
				// effect.
				if (playlist != null && cacheService != null) {
					AudioItem item6 = playlist.getItem(position);
					if (item6 != null) {
						cacheService.cancelDownload(item6.uri);
						return true;
					}
				}
				return true;
			case GROUP_PLAY:
			case GROUP_PLAY_LOCAL:
				playTrack(position);

				getAudioEventName();
				getActivityTitleForAnalytics();
				return true;
			// Pause and stop act only when the service holds this playlist and the row is its
			// current track; any other row is consumed silently.
			case GROUP_PAUSE:
				if (this.audioService != null && playlist != null
						&& playlist.isSamePlaylist(this.audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					this.audioService.playlistOffset = 0;
					this.audioService.setContinuePlayback(false);

					Intent newIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
					startService(newIntent);
					return true;
				}
				return true;
			case GROUP_STOP:
				if (this.audioService != null && playlist != null
						&& playlist.isSamePlaylist(this.audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					this.audioService.playlistOffset = 0;
					this.audioService.setContinuePlayback(false);

					Intent newIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					startService(newIntent);
					return true;
				}
				return true;
			// For the playing track the player seeks to 0 and the stored cache position is reset
			// too; for other rows only the cache position is reset, and the rows are redrawn when
			// anything changed.
			case GROUP_RESET_POSITION:
				if (this.audioService != null && playlist != null) {
					boolean cacheUpdated = false;
					if (playlist.isSamePlaylist(this.audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						this.audioService.playlistOffset = 0;
						this.audioService.setContinuePlayback(false);
						this.audioService.seekTo(0);

						if (cacheService != null) {
							cacheService.setPosition(playlist.getUri(position), 0);
						}
						cacheUpdated = true;
					} else if (cacheService != null) {
						cacheService.setPosition(playlist.getUri(position), 0);
						cacheUpdated = true;
					}

					if (cacheUpdated) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
						return true;
					}
				}
				return true;
			// Delete follows the same split: a bound service is called directly, otherwise a
			// DELETE intent starts it.
			case GROUP_CACHE_DELETE:
				if (playlist != null) {
					AudioItem item3 = playlist.getItem(position);
					if (item3 != null) {
						if (cacheService != null) {
							cacheService.delete(item3.uri);
							return true;
						} else {
							// Service not bound, start it using an explicit intent
							cacheIntent = new Intent("com.mivorio.dev710560.app830307.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.dev710560.app830307.extra.FROM_URI", item3.uri);

							startService(cacheIntent);
							return true;
						}
					}
				}
				return true;
			default:
				return super.onContextItemSelected(item);
		}
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order matters: controls are inflated and wired, the list is set up, saved state is
        // restored, then the playlist is built or requested, and finally the theme colors are
        // applied to the inflated controls.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio364513_activity_title);

		// The control bar is inflated from a stub; with View.NO_ID the root keeps its layout id,
		// which onToolbarSwatchReady later looks up.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID, the inflated root keeps the id from its layout.
			stub.setInflatedId(View.NO_ID);
			View inflatedView = stub.inflate();
			if (inflatedView == null) {
				stub.setVisibility(View.GONE);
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

		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

        // The layout manager is also what savePlaylistState reads the first visible row from.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		boolean gettingTrackInfo;
        // A fetch counts as in progress when the dialog was showing or a pending item was saved;
        // either forces a fresh playlist load below.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			gettingTrackInfo = this.showingTrackInfo;
			lastFailedUrl = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) {
				setTrackTitle(this.statusText);
			}
			this.actionProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
			gettingTrackInfo = false;
		}

		Intent intent = getIntent();
		if (intent != null) {
			// The launch intent may request a track to start; the value waits until the service
			// and playlist exist.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// See if we're currently loading or expanding the playlist in a service.
		if (!Audio364513_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio364513_track_types,
					R.array.Audio364513_track_files);

			if (this.playlistExpandable) {
				this.needRefreshAction = true;
				// 86400000 ms is 24 hours, the oldest saved playlist that loadPlaylist accepts
				// here; 0 is passed when track info is being restored.
				long maxAge = 86400000L;
				if (this.showingTrackInfo || gettingTrackInfo) {
					// Track info is being shown, so don't accept a cached playlist
					maxAge = 0L;
				}

				loadPlaylist(maxAge);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio364513/playlist_830307_710560_364513";
				expander = expander.fromResources(this,
						R.array.Audio364513_track_files,
						R.array.Audio364513_track_titles,
						R.array.Audio364513_track_descriptions,
						R.array.Audio364513_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();

				refreshPlaylistView();
			}
		} else {
			// While the manager is busy its broadcast will deliver the playlist; the flags are
			// computed only on a fresh start because a recreated activity already restored them.
			if (savedInstanceState == null) {
				// If we're creating from a saved instance, these are already set.
				this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio364513_track_types,
						R.array.Audio364513_track_files);
			}

			if (Audio364513_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Hardware volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// "window" is the WINDOW_SERVICE name; the current rotation is recorded in lastRotation.
		Display dis = ((WindowManager) getSystemService("window")).getDefaultDisplay();
		if (dis != null) {
			lastRotation = dis.getRotation();
		}

		// -1 asks applyToolbarTheme to take the colors from the toolbar theme.
		applyToolbarTheme(-1);
    }

    @Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		AlertDialog.Builder builder;

		switch(id) {
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(Audio364513.this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				builder = new AlertDialog.Builder(Audio364513.this)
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
						});
				return builder.create();
			case DIALOG_PROGRESS:
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				// Cancelling the progress dialog stops the fetch and removes the dialog, but only
				// when a task is running.
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_PROGRESS);
						}
					}
				});

				dialog = progress;
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareItem) {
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

		if (this.needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (this.actionProgressPending) {
				startRefreshAnimation();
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
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

	@Override
	protected void onDestroy() {
		if (this.infoTask != null) {
			this.infoTask.cancel(true);
			this.infoTask = null;
		}
		pendingItem = null;

		this.audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(Audio364513.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}
				break;
			case R.id.share:
				// Share prefers the service's now-playing text plus a shareable url when the
				// player is prepared, else the playlist's current item, else the app-name message.
				String nowPlaying = "";
				if (audioService != null && audioService.isPrepared()) {
					String track = audioService.getNowPlayingText();
					if (track != null && track.length() > 0 && ! track.equals(getString(R.string.no_track))) {
						nowPlaying = getString(R.string.listening_to, track);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasShareableUri()) {
						if (nowPlaying.length() > 0) {
							nowPlaying += " ";
						}
						nowPlaying += currentItem.uri;
					}
				} else {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						nowPlaying = nowPlayingText(playlist.getCurrentItem());
					}
				}

				if (nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.listening_to,
							AppStrings.appName(this, lastSharedTrackId));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(intent);
				break;
			case R.id.refresh:
				// The scroll position is saved before expanding because the new playlist restores
				// it in refreshPlaylistView.
				savePlaylistState();
				expandPlaylist();

				getAudioEventName();
				getActivityTitleForAnalytics();
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			default:
				handled = false;
				break;
		}

		if (!handled) {
			handled = super.onOptionsItemSelected(item);
			return handled;
		}

		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		savePlaylistState();

		this.retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (this.showingTrackInfo && trackInfoView != null) {
				TextView thumbnailText;
				View headingView;
				View lineView;
				TextView dataText;

				thumbnailText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (thumbnailText != null) {
					String title;
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						title = trackInfoTitle;
					} else {
						title = getString(R.string.track_has_no_title);
					}

					thumbnailText.setText(title);
				}

				headingView = trackInfoView.findViewById(R.id.artist_heading);
				lineView = trackInfoView.findViewById(R.id.artist_line);
				dataText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (dataText != null) {
						dataText.setText(trackInfoArtist);
						dataText.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (dataText != null) {
						dataText.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				dataText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (dataText != null) {
						dataText.setText(trackInfoAlbum);
						dataText.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (dataText != null) {
						dataText.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				dataText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (dataText != null) {
						dataText.setText(trackInfoYear);
						dataText.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (dataText != null) {
						dataText.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				dataText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (dataText != null) {
						dataText.setText(trackInfoShoutcast);
						dataText.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (dataText != null) {
						dataText.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				dataText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (dataText != null) {
						dataText.setText(trackInfoDescription);
						dataText.setVisibility(View.VISIBLE);

						// The scroll offset is applied in a posted runnable so it runs after the
						// dialog has laid out its text.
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
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (dataText != null) {
						dataText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_PROGRESS) {
			// Picks the fetcher for the pending item: live streams use MetadataFetchTask, assets
			// use AssetInfoTask, anything else RemoteMetadataTask; each result ends in the
			// track-info dialog.
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// Track is a live stream
					if (isNewUrl(item.uri)) {
						this.pendingItem = item;
						MetadataFetchTask.Listener metadataListener = new MetadataFetchTask.Listener() {
							@Override
							public void onMetadataReady(TrackMetadata metadata) {
								showTrackInfo(item, metadata);
							}

							@Override
							public void onMetadataFailed(String url) {
								// The failed url is recorded before showing the dialog so the next
								// request for this stream skips the fetch.
								lastFailedUrl = url;
								showTrackInfo(item, TrackMetadata.empty());
							}
						};
						MetadataFetchTask metadataTask = new MetadataFetchTask(metadataListener);
						infoTask = metadataTask;
						metadataTask.execute(new String[]{item.uri});
						return;
					}

					showTrackInfo(item, TrackMetadata.empty());
					return;
				}

				this.pendingItem = item;
				TrackInfoTask.TagResultListener listener = new TrackInfoTask.TagResultListener() {
					@Override
					public void onTrackInfo(final String title, final String artist, final String album,
											final String year) {
						// Task state is cleared at once, while the dialog switch is posted to the
						// handler so it happens after this callback returns; an empty tag title
						// falls back to the item's own title.
						infoTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(DIALOG_PROGRESS);

									if (title != null && title.length() > 0) {
										trackInfoTitle = title;
									} else {
										trackInfoTitle = item.title;
									}
									trackInfoArtist = artist;
									trackInfoAlbum = album;
									trackInfoYear = year;
									trackInfoShoutcast = "";
									trackInfoDescription = item.description;
									trackInfoScrollY = 0;

									showingTrackInfo = true;
									showDialog(DIALOG_TRACK_INFO);
								}
							});
						}
					}

					@Override
					public void onTrackInfoFailed() {
						showTrackInfo(item, TrackMetadata.empty());
					}
				};

				if (item.isAsset()) {
					// Use an asset info task
					AssetInfoTask assetTask = new AssetInfoTask(listener);
					infoTask = assetTask;

					try {
						String trackName = item.uri;
						String folder = this.playlist != null ? this.playlist.folder : null;
						// The asset path is the playlist folder joined with the item's uri when a
						// folder is set, for example folder music and uri a.mp3 give music/a.mp3,
						// else the uri alone.
						String path = folder != null && ! "".equals(folder) ? folder + "/" + trackName : trackName;

						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						// If the asset cannot be opened the dialog still appears with the item's
						// own title and description.
						e.printStackTrace();
						infoTask = null;
						this.pendingItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(DIALOG_PROGRESS);
									fillTrackInfo(item, TrackMetadata.empty());
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(DIALOG_TRACK_INFO);
								}
							});
						}
						return;
					}
				}

				// Use a remote metadata task
				RemoteMetadataTask metadataTask = new RemoteMetadataTask(listener);
				infoTask = metadataTask;
				metadataTask.execute(new String[]{item.uri});
				return;
			}

			// With no pending item there is nothing to show, so the progress dialog is removed in
			// a posted runnable, after showDialog returns.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(DIALOG_PROGRESS);
					}
				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				item = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				int id = R.id.repeat_mode_off;

				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
					default:
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
				}

				item = submenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_CODE_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_CODE_NOTIFICATION_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_CODE_ALARM_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingRequestArg, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestCode = -1;
		pendingRequestArg = -1;
	}

    @Override
	protected void onRestart() {
		super.onRestart();
		if (this.playlistExpandable) {
			AdManager.onActivityRestart();

			PlaylistStatus status = Audio364513_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
    }

    @Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastFailedUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollview = trackInfoView.findViewById(R.id.scrollview);
			if (scrollview != null) {
				trackInfoScrollY = scrollview.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.actionProgressPending);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

    @Override
    protected void onStart() {
        super.onStart();

		this.playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindRequested) {
			// The flag is set before bindService so onStop unbinds even if the connection never
			// reports in.
			bindRequested = true;

			Intent intent = new Intent("com.mivorio.dev710560.app830307.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev710560.app830307.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev710560.app830307.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev710560.app830307.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev710560.app830307.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev710560.app830307.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev710560.app830307.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev710560.app830307.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev710560.app830307.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev710560.app830307.Audio364513.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev710560.app830307.Audio364513.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev710560.app830307.Audio364513.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev710560.app830307.Audio364513.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev710560.app830307.Audio364513.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}

		// Refreshes controls from whatever the service holds; with no service yet it shows the
		// idle state.
		updatePlaybackUi();
    }

	@Override
	protected void onStop() {
		super.onStop();

		if (this.playlistExpandable) {
			// The playlist saves itself at the end of expansion.
			if (!Audio364513_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (this.syncTask != null) {
			this.syncTask.cancel(true);
			this.syncTask = null;
		}

		// Unbinding happens when bound or when a bind is still pending, and both flags are reset
		// so onStart binds again.
		if (serviceBound || this.bindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			this.bindRequested = false;
		}

		if (this.audioReceiver != null) {
			broadcastManager.unregisterReceiver(this.audioReceiver);
			this.audioReceiver = null;
		}

		if (this.setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}

		if (this.playlistReceiver != null) {
			broadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}

		// Cached views are dropped so later code looks them up again.
		this.titleView = null;
		this.seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int bgcolor, int titlecolor) {
		if (bgcolor != -1) {
			toolbarColor = bgcolor;

			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(this.toolbarColor);
			}
		}

		applyToolbarTheme(titlecolor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Second step of the sound actions: checks the storage permission, asking with or without a
	 * rationale dialog, and when it is already granted maps the code to a RingtoneManager type and
	 * sets the sound at once.
	 */
	private void applyPermissionResult(int requestCode, int arg) {
		pendingRequestCode = requestCode;
		pendingRequestArg = arg;

		if (ContextCompat.checkSelfPermission(Audio364513.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			// Declining or cancelling the rationale clears the pending action; accepting requests
			// the permission with the pending code so onRequestPermissionsResult can finish it.
			if (ActivityCompat.shouldShowRequestPermissionRationale(Audio364513.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE: {
										ActivityCompat.requestPermissions(Audio364513.this,
												new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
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
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingRequestArg = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(Audio364513.this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestCode);
			}
		} else {
			switch (requestCode) {
				case REQUEST_CODE_RINGTONE:
					setAsSound(arg, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_CODE_NOTIFICATION_SOUND:
					setAsSound(arg, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_CODE_ALARM_SOUND:
					setAsSound(arg, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingRequestCode = -1;
			pendingRequestArg = -1;
		}
	}

	/**
	 * Returns audio_event.
	 */
	private static String getAudioEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps a RingtoneManager type to its label; any other type throws, and setAsSound is only
	 * called with the three types below.
	 */
	private String getSoundTypeLabel(int type) {
		int textResId;
		switch (type) {
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
			case RingtoneManager.TYPE_RINGTONE:
				textResId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				textResId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				textResId = R.string.alarm_sound;
				break;
		}

		return getString(textResId);
	}

	/**
	 * Checks, in order, mounted external storage, a playlist, a valid index and a non-live item,
	 * and needs telephony only for ringtones; then SetRingtoneService does the work with the item,
	 * folder and type. Each failed check shows its own toast.
	 */
	private void setAsSound(int position, int type) {
		AudioItem item;

		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (this.playlist != null) {
				if (this.playlist.isValidIndex(position)) {
					item = this.playlist.getItem(position);
				} else {
					item = null;
				}

				if (item != null) {
					if (! item.type.isLiveStream()) {
						if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev710560.app830307.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.dev710560.app830307.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
							intent.putExtra("com.mivorio.dev710560.app830307.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					} else {
						// A live stream can't be used as a sound.
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * statusText is updated even when the view is missing, so the saved state keeps the latest
	 * title.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}

		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * Both buttons share the click listener, which tells them apart by which; back or outside
	 * touch goes to the cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(Audio364513.this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener);
		builder.create().show();
	}

	/**
	 * Builds the share text as title plus a parenthesised list of the non-empty album, artist and
	 * year, plus the url when shareable; for example Song with artist Band and year 1999 gives
	 * Song (Band, 1999). A row with no title uses its url alone.
	 */
	private String nowPlayingText(AudioItem item) {
		String nowPlaying = "";

		if (item != null) {
			String track = item.title;
			if (track != null && track.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean showAlbum = album != null && album.length() > 0;
				boolean showArtist = artist != null && artist.length() > 0;
				boolean showYear = year != null && year.length() > 0;

				if (showAlbum || showArtist || showYear) {
					track += " (";
					if (showAlbum) {
						track += album;
						if (showArtist) {
							track += ", " + artist;
						}
						if (showYear) {
							track += ", " + year;
						}
					} else {
						if (showArtist) {
							track += artist;
							if (showYear) {
								track += ", " + year;
							}
						} else {
							if (showYear) {
								track += year;
							}
						}
					}

					track += ")";
				}

				if (item.hasShareableUri()) {
					if (track.length() > 0) {
						track += " ";
					}
					track += item.uri;
				}

				nowPlaying = track;
			} else {
				track = item.uri;
				if (track != null && track.length() > 0) {
					nowPlaying = item.uri;
				}
			}
		}
		// A non-empty result is wrapped in listening_to. A null item, or an item with no title and
		// no url, gives an empty text.
		return nowPlaying.length() == 0 ? "" : getString(R.string.listening_to, nowPlaying);
	}

	/**
	 * First step of the sound actions: remembers the action, then offers to open the system
	 * write-settings page for this package; the answer comes back through onActivityResult.
	 */
	private void requestWriteSettingsPermission(final int action, int arg) {
		pendingRequestCode = action;
		pendingRequestArg = arg;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev710560.app830307"));
								startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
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
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRequestArg = -1;
					}
				});
	}

	/**
	 * Moves the playlist cursor first, then returns without playing if the adapter gives no item;
	 * with a service it hands over the playlist and starts the play action at this index.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(index);
		}
		if (item == null) {
			return;
		}

		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playlistOffset = 0;
			audioService.setContinuePlayback(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev710560.app830307.extra.TRACK_INDEX", index);
			startService(intent);

			// Forces the title view to be looked up again on the next update.
			titleView = null;

			// When not yet bound the play intent is reused to bind, and onServiceConnected will
			// refresh the UI.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	/**
	 * Playing only counts for this playlist, so exactly one of play and pause is visible and
	 * another playlist's playback shows play.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		playing = playing && isPlayingCurrentPlaylist();

		if (this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	private void setTotalTime(String time) {
		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (this.totalTimeView != null) {
			this.totalTimeView.setText(time);
		}
	}

	/**
	 * A null url never counts as new.
	 */
	private boolean isNewUrl(String url) {
		return url != null && ! url.equals(lastFailedUrl);
	}

	/**
	 * Needs the bound cache service to resolve the file path; an empty or null name counts as
	 * missing.
	 */
	private boolean cachedFileExists(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * From API 23 writing system settings needs a separate grant; below that it is always allowed.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * The check that gates most service commands and all AudioServiceReceiver updates.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * A device without a telephony manager is treated as able to ring.
	 */
	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Metadata is ignored when null or the very object TrackMetadata.empty() returns; otherwise
	 * the song title goes under the item title after a blank line, and the stream statistics fill
	 * the shoutcast section one per line. Artist, album and year are always cleared.
	 */
	private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
		String shoutcastText;
		if (metadata != null && metadata != TrackMetadata.empty()) {
			String separator = System.getProperty("line.separator");

			if (metadata.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + separator + separator + metadata.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}

			shoutcastText = getString(metadata.status != 0 ? R.string.metadata_status_online
					: R.string.metadata_status_offline)
					+ separator
					+ getString(R.string.metadata_current_listeners,
							Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))
					+ separator
					+ getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))
					+ separator
					+ getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))
					+ separator
					+ getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
		} else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/** Ends the pending track-info request, as showTrackInfo does first. */
	void hideTrackInfoLoading() {
		this.infoTask = null;
		this.pendingItem = null;
	}

	/** Puts the track-info fields into the track-info view. */
	void updateTrackInfoViews() {
		setTrackInfoTexts(this.trackInfoView, this.trackInfoTitle, this.trackInfoArtist, this.trackInfoAlbum,
				this.trackInfoYear, this.trackInfoShoutcast, this.trackInfoDescription);
	}

	/** Resets the info dialog's scroll offset, as the show path does before showDialog(2). */
	void prepareTrackInfoDialog() {
		this.trackInfoScrollY = 0;
	}

	/**
	 * Clears task state at once and posts the swap from progress to info dialog to the handler, so
	 * callers from task callbacks do not change dialogs directly.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		this.infoTask = null;
		this.pendingItem = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_PROGRESS);
					fillTrackInfo(item, metadata);
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isNewUrl(item.uri);
				}
			});
		}
	}

	private void setCurrentTime(String time) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (this.currentTimeView != null) {
			this.currentTimeView.setText(time);
		}
	}

	/**
	 * Adopts newPlaylist in the service while keeping its place: the service's current track is
	 * found in the new list by its index if still valid, else by item, else by url. If the service
	 * holds a different playlist that differs from the activity's, it is left untouched.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkConsistency();

				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || ! AudioItem.areSame(servicePlaylist.getItem(index),
							audioService.getCurrentItem())) {
						// Find the service's current track in the new playlist.
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}

				// The playback state is copied so the new list shows the service's current state.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playlistOffset = 0;
		}
	}

	/**
	 * Applies results of the playlist manager: a loaded or expanded playlist replaces the current
	 * one, a missing save triggers an expansion, and errors stop the spinner for expansion
	 * failures.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			final boolean loaded = "com.mivorio.dev710560.app830307.Audio364513.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
			if (loaded) {
				// The service is handed the new list again only if it had no playlist or the same
				// one before the swap; with no service nothing is handed over.
				boolean playWhenReady = true;
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    playWhenReady = false;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio364513_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// A loaded playlist is saved again with the carried-over modes; the expanded
					// case below skips this because expansion saves itself.
					savePlaylist();

					if (playWhenReady) {
						audioService.setPlaylist(playlist);
						audioService.playlistOffset = 0;
					}

					updatePlaybackUi();

					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}

				return;
			}

			if ("com.mivorio.dev710560.app830307.Audio364513.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
				return;
			}

			if ("com.mivorio.dev710560.app830307.Audio364513.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playWhenReady = true;
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    playWhenReady = false;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio364513_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (playWhenReady) {
						audioService.setPlaylist(playlist);
						audioService.playlistOffset = 0;
					}
				}

				stopRefreshAnimation();
				return;
			}

			if ("com.mivorio.dev710560.app830307.Audio364513.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				return;
			}

			if ("com.mivorio.dev710560.app830307.Audio364513.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status string is turned into the enum with valueOf; only ERROR_EXPANDING
				// needs UI work, stopping the refresh spinner.
				String status = intent.getStringExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						default:
							return;
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns player broadcasts into UI updates, but only while the service is playing this
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
			if (! isPlayingCurrentPlaylist()) {
				// This is for a different playlist
				return;
			}

            if ("com.mivorio.dev710560.app830307.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev710560.app830307.extra.STATE");
                intent.getIntExtra("com.mivorio.dev710560.app830307.extra.PLAYER_TYPE", 0);

                // Preparing resets the position and shows pause, Playing does a full refresh which
                // restarts the progress updater, Paused shows play and blinks the time, Stopped
                // resets everything; rows are redrawn after each.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						resetBlinker();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Playing: {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
						resetBlinker();
						break;
					}
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					case Stopped:
						// onStop drops the seek bar reference, so it is looked up again here.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");

						updatePlayPauseButtons(false);
						resetBlinker();

						// The title is blanked on stop unless it already shows no_track.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					default:
						break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
					adapter.notifyDataSetChanged();
                }

                return;
            }

			if ("com.mivorio.dev710560.app830307.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are skipped while the seek bar reference is missing.
                if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev710560.app830307.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}

				return;
            }

			if ("com.mivorio.dev710560.app830307.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev710560.app830307.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track; a real text is blanked when the player is stopped
				// and the title is not already no_track.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
							// The player is stopped
							text = "";
						}
					}
				}
				setTrackTitle(text);

				return;
            }

			if ("com.mivorio.dev710560.app830307.broadcast.TRACK_CHANGED".equals(action)) {
				return;
			}

			if ("com.mivorio.dev710560.app830307.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev710560.app830307.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
        }
    }

	/**
	 * Creates the adapter on first use, otherwise swaps in the current playlist, restores the
	 * saved scroll row and then applies any pending auto-play.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio364513);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Restore the last list position.
		int index = 0;
		// Restores the first visible row saved under "listIndex" by savePlaylistState.
		// getPreferences is this activity's private file.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			index = prefs.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(index);
			}
		}

		if (playlist != null && audioService != null) {
			boolean shouldStartPlayback = false;
			// Auto-play only starts when the service is stopped, or paused on another playlist, so
			// it won't interrupt this playlist; the request is cleared either way.
			if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                shouldStartPlayback |=
                        audioService.isStopped() ||
                                (audioService.isPaused() && !samePlaylist)
                ;
				if (shouldStartPlayback) {
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
				autoPlayPending = false;
				return;
			}

			// Start playback of the first track if requested.
			if (autoPlayPending) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                shouldStartPlayback |=
						audioService.isStopped() ||
                                (audioService.isPaused() && !samePlaylist)
                ;
                if (shouldStartPlayback) {
					playTrack(0);
				}

				autoPlayPending = false;
				return;
			}
		}
	}

	/**
	 * Asks the manager to load the saved file if it is no older than maxAge; the answer arrives as
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.mivorio.dev710560.app830307.Audio364513.PlaylistManager.action.LOAD",
				null, this, Audio364513_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.FILENAME", "Audio364513_playlist.json");
		intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev710560.app830307.Audio364513.PlaylistManager.action.SAVE",
				null, this, Audio364513_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.FILENAME", "Audio364513_playlist.json");
		// The playlist is handed over through the manager's static setter before the service
		// starts, so the save sees it.
		Audio364513_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Sets an empty expander playlist as the manager's current playlist, passes the resource array
	 * ids and asks it to save when done; the spinner runs until PLAYLIST_EXPANDED or an error.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev710560.app830307.Audio364513.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio364513_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio364513/playlist_830307_710560_364513";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio364513_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.FILES_RES_ID", R.array.Audio364513_track_files);
		intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio364513_track_titles);
		intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio364513_track_descriptions);
		intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio364513_track_types);
		intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.FILENAME", "Audio364513_playlist.json");
		intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshAnimation();
	}

	private void savePlaylistState() {
		if (layoutManager != null) {
			// -1 means no row is fully visible, which is stored as row 0.
			int firstVisibleItem = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItem == -1) {
				firstVisibleItem = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisibleItem);

					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are stored before the activity
					// goes further.
					editor.commit();
				}
			}
		}
	}

	/**
	 * Without a refresh item yet the request is remembered and started in onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		boolean pending;
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			pending = false;
		} else {
			// Start once the refresh item has been created
			pending = true;
		}
		actionProgressPending = pending;
	}

	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		actionProgressPending = false;
	}

	/**
	 * Modes live in this named file, separate from the getPreferences file that holds the list
	 * position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev710560.app830307.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Reads the stored name, OFF when absent; the playlist or service fallbacks apply only when no
	 * preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Applies the mode to service and playlist, updates the indicator, stores it and shows an
	 * optional toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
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

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * SHUFFLE reorders the local playlist and redraws rows, and reshuffles the service playlist
	 * only when its order differs from the local one; SEQUENTIAL only changes the mode fields.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
				if (recyclerView.getAdapter() != null) recyclerView.getAdapter().notifyDataSetChanged();
			}
		}

		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * A single toast is reused so a new message replaces the old one instead of queueing.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// Reuse a single toast so a new message replaces the old one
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
	 * The active mode is tinted with iconColor and the inactive one with the dimmer
	 * indicatorColor; SHUFFLE keeps the current drawable.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (mode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Only ONE_TRACK changes the drawable to the repeat-one icon; OFF and unknown modes use the
	 * inactive tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (mode) {
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.themeAttrColor(this, R.attr.colorPrimary));
					imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * With -1 the icon color comes from the toolbar theme's text color, kept unchanged if the
	 * theme attribute is missing; indicatorColor is its inactive variant, and both tint every
	 * control.
	 */
	private void applyToolbarTheme(int titlecolor) {
		if (titlecolor == -1) {
			int toolbarTheme = ThemeUtils.themeAttrResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				this.iconColor = ThemeUtils.textColor(ThemeUtils.themed(this, toolbarTheme));
			}
		} else {
			this.iconColor = titlecolor;
		}

		indicatorColor = this.iconColor;
		int toolbarTheme = ThemeUtils.themeAttrResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			indicatorColor = ThemeUtils.inactiveColor(ThemeUtils.themed(this, toolbarTheme), iconColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(iconColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(iconColor);
		}

		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(iconColor);
		}
	}

	/**
	 * The seek bar is looked up each time because onStop clears it; controls are active only while
	 * the service holds this playlist, else everything shows the idle state.
	 */
	private void updatePlaybackUi() {
		this.seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				this.seekBar.setEnabled(true);

				if (audioService.isPrepared()) {
					this.seekBar.setMax(audioService.getDuration());

					// The title is only replaced when there is none or it reads no_track, so a
					// blanked or error title is kept.
					if (titleView == null || statusText == null ||
							statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int currentPosition = audioService.getCurrentPosition();
					String text;
					// -1 from the service means no position or duration yet and shows 0:00.
					if (currentPosition != -1) {
						this.seekBar.setProgress(currentPosition);
						text = TimeFormatter.format(currentPosition);
					} else {
						this.seekBar.setProgress(0);
						text = "0:00";
					}
					setCurrentTime(text);

					int duration = audioService.getDuration();
					if (duration != -1) {
						text = TimeFormatter.format(duration);
					} else {
						text = "0:00";
					}
					setTotalTime(text);

					if (audioService.isPlaying()) {
						this.seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					this.seekBar.setProgress(0);
				}

				// Installed on each refresh; only user drags seek, and only while this playlist is
				// playing.
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar bar) {
					}

					@Override
					public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				this.seekBar.setEnabled(false);
				this.seekBar.setProgress(0);

				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				resetBlinker();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Only acts when the time label was found, leaving it visible with blinking stopped.
	 */
	private void resetBlinker() {
		if (blinker != null) {
			if (currentTimeView != null) {
				blinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {
		String title = null;
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				title = item.title;
				menu.setHeaderTitle(title);

				menu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (canSetRingtone) {
				if (hasTelephony()) {
					menu.add(GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
				}
			}

			if (canSetNotificationSound) {
				menu.add(GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (canSetAlarmSound) {
				menu.add(GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (canShare) {
				menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Background pass that reconciles cache entries with files on disk and with the player's
	 * current track, returning whether any entry changed so onPostExecute redraws rows unless
	 * cancelled.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Boolean doInBackground(Void[] args) {
			boolean anyChanged = false;

			if (playlist != null && cacheService != null) {
				boolean cachingAllowed = NetworkState.isStorageAvailable();
				boolean downloadingAllowed = NetworkState.isDownloadAllowed();

				// With a player, entries are checked for file state and also for play state;
				// without one only the file checks below run.
				if (audioService != null) {
					final boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
					// AudioItem.empty() stands in when the service plays another playlist; the
					// STOPPED and current-track checks also test isPlaylistPlaying.
					AudioItem currentItem = isPlaylistPlaying ? audioService.getCurrentItem() : AudioItem.empty();

					int itemCount = playlist.size();
					for (int i = 0; i < itemCount && !isCancelled(); i++) {
						AudioItem item2 = playlist.getItem(i);
						if (item2 == null) {
							continue;
						}

						String mediaUrl = item2.uri;

						final boolean isPlaying = item2.isSameAs(currentItem);
						if (cacheService.contains(mediaUrl)) {
							CacheItem cacheItem = cacheService.getItem(mediaUrl);

							// A downloaded flag is cleared when caching is unavailable or the file
							// is gone; a DOWNLOADED state without the flag either gets the flag or
							// drops back to NONE.
							if (cacheItem.downloaded) {
								// Reset the cached flag when the cached file is no longer usable
								if (!(cachingAllowed && cachedFileExists(cacheItem.fileName))) {
									cacheService.setDownloaded(mediaUrl, false);
									anyChanged = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (cachingAllowed && cachedFileExists(cacheItem.fileName)) {
									cacheService.setDownloaded(mediaUrl, true);
								} else {
									cacheService.setState(mediaUrl, CacheItem.CacheState.NONE);
								}

								anyChanged = true;
							}

							final CacheItem.CacheState state = cacheItem.state;

							// Queued downloads resume when downloading is allowed; PLAYING or
							// STREAMING entries that are no longer the current track become
							// STOPPED.
							if (downloadingAllowed && state == CacheItem.CacheState.QUEUED) {
								if (item2.isDownloadable() && ! item2.type.isLiveStream()) {
									cacheService.download(item2.uri);
								}
							} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
									&& (! isPlaylistPlaying || ! isPlaying)) {
								cacheService.setState(mediaUrl, CacheItem.CacheState.STOPPED);
								anyChanged = true;
							}
						}

						// The current track's entry mirrors the player: STREAMING or PLAYING while
						// playing, PAUSED when paused.
						if (isPlaylistPlaying && isPlaying) {
							if (audioService.isPlaying()) {
								if (audioService.isStreaming()) {
									cacheService.setState(mediaUrl, CacheItem.CacheState.STREAMING);
								} else {
									cacheService.setState(mediaUrl, CacheItem.CacheState.PLAYING);
								}

								anyChanged = true;
							} else if (audioService.isPaused()) {
								cacheService.setState(mediaUrl, CacheItem.CacheState.PAUSED);
								anyChanged = true;
							}
						}
					}
				} else {
					int itemCount = playlist.size();
					for (int i = 0; i < itemCount && !isCancelled(); i++) {
						AudioItem item2 = playlist.getItem(i);
						if (item2 == null) {
							continue;
						}

						String mediaUrl = item2.uri;

						if (cacheService.contains(mediaUrl)) {
							CacheItem cacheItem = cacheService.getItem(mediaUrl);

							// Entries with a valid downloaded file, or with neither the flag nor
							// DOWNLOADED state, are skipped without counting as a change.
							if (cacheItem.downloaded) {
								if (cachingAllowed && cachedFileExists(cacheItem.fileName)) {
									continue;
								}
								cacheService.setDownloaded(mediaUrl, false);
							} else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (cachingAllowed && cachedFileExists(cacheItem.fileName)) {
									cacheService.setDownloaded(mediaUrl, true);
								} else {
									cacheService.setState(mediaUrl, CacheItem.CacheState.NONE);
								}
							}

							anyChanged = true;
						}
					}
				}
			} else if (playlist != null) {
				AudioCacheService service = cacheService;
			}

			return anyChanged;
		}

		@Override
		protected final void onPostExecute(Boolean anyChanged) {
			if (! isCancelled() && anyChanged && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
