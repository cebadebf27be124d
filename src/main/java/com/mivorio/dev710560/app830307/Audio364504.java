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
 * Acts as the click listener for the control bar and as the item-click and context-menu listener
 * for PlaylistAdapter; refreshList passes this activity to the adapter in all three roles.
 */
public class Audio364504 extends MivorioActivity
		implements 	View.OnClickListener,
					PlaylistAdapter.ItemClickListener,
					PlaylistAdapter.ContextMenuListener {

	/**
	 * Suffix joined to the lowercased activity type in getAnalyticsEvent, giving "audio_event".
	 */
	private static final String ANALYTICS_EVENT = "_event";

	/**
	 * Each receiver is created and registered in onStart only while its field is null, and
	 * unregistered and set back to null in onStop, so a non-null field means the receiver is
	 * registered.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Filled from the binder in onServiceConnected and cleared in onDestroy; it stays null until
	 * the first bind completes, which is why nearly every use is null-checked.
	 */
	private AudioService audioService;
	/**
	 * Filled when cacheConnection connects; where it is still null, the download and delete menu
	 * actions start AudioCacheService with an intent instead of calling it directly.
	 */
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Cancelled and cleared in onStop so a pass over the cache does not outlive the visible
	 * screen.
	 */
	private CacheSyncTask cacheSyncTask;

	private boolean cacheBound;
	/**
	 * Inflated once by onCreateDialog for the track info dialog and filled by onPrepareDialog on
	 * every show; onSaveInstanceState reads the scroll offset from it.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the track info text: reset to 0 for each new info, read from the live
	 * view when state is saved, restored in onCreate and applied through a posted scrollTo in
	 * onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * Handed to AppStrings.appName to build the fallback share text when no track text is
	 * available.
	 */
	int currentTrackIndex = -1;
	/**
	 * True while the track info dialog is up; cleared by its OK button or by cancel. When restored
	 * as true, onCreate loads the playlist with a maximum age of 0.
	 */
	boolean showingTrackInfo;
	/**
	 * Texts shown in the track info dialog: showTrackInfo fills them, instance state carries them
	 * across recreation, and onPrepareDialog hides the heading, rule and text of any section whose
	 * string is null or empty.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * The item whose info is being fetched: set from the context menu before the wait dialog
	 * opens, read by onPrepareDialog, and cleared when info arrives, when the wait is cancelled or
	 * when the asset cannot be opened. It is saved as a parcelable, so a fetch in progress marks
	 * info as pending after recreation.
	 */
	AudioItem pendingItem;
	/**
	 * The running info fetch; cancelled when the wait dialog is cancelled or the activity is
	 * destroyed, and cleared by showTrackInfo.
	 */
	TrackInfoTask pendingTrackInfoTask;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private AudioLoader pendingTrackInfoCallback;
	/**
	 * Remembers which sound type (request codes 1 to 3) and which row a ringtone flow is for while
	 * it waits on a dialog, the system settings screen or a permission prompt; -1 means nothing is
	 * pending, and each path ends by setting both back to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * The playlist this screen shows. onServiceConnected may replace it with the service's own
	 * instance when both are the same playlist, after which the screen and the service work on one
	 * object.
	 */
	private Playlist playlist;
	/**
	 * Holds the URI of the last live stream whose info fetch returned no metadata; isNewBadHtml
	 * compares against it so asking for that stream's info again shows empty info without another
	 * fetch.
	 */
	volatile String lastBadHtml;			// set on main thread, read on other threads
	/**
	 * Whether the resource arrays describe a playlist that the manager service must expand; this
	 * picks loading over a direct build in onCreate and gates saving in onStop and reloading in
	 * onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Whether the options menu keeps its refresh item; restored from instance state and otherwise
	 * set from playlistExpandable in onCreate.
	 */
	private boolean needRefresh;
	/**
	 * Set when the refresh indicator was asked for before the refresh menu item existed;
	 * onCreateOptionsMenu starts the indicator once the item is found.
	 */
	private boolean refreshInProgress;
	/**
	 * Set when the activity hands over a non-configuration instance and cleared again in onPause.
	 */
	private boolean activityRetained;
	/**
	 * The refresh menu item whose action view doubles as the progress indicator; null when the
	 * menu has not been created or the item was removed.
	 */
	private MenuItem refreshItem;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Read from PodcastPreferences on every onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;
	/**
	 * One Toast shared by showToast, so each new message reuses it through setText and show.
	 */
	private Toast toast = null;

	/**
	 * The control bar views below are looked up lazily with findViewById; seekBar and titleView
	 * are set to null in onStop, and titleView also in playTrack, so the next update looks them up
	 * again.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing. It is compared
	 * with the no_track string to decide whether to replace or blank the title, and it is saved in
	 * instance state.
	 */
	private String statusText;

	/**
	 * Tint for the main controls and time texts, set by applyToolbarTheme; secondaryControlColor
	 * below tints shuffle and repeat when they are inactive.
	 */
	private int controlColor = -536870913;
	private int secondaryControlColor = -536870913;

	/**
	 * Codes 1 to 3 go to requestPermissions and come back in onRequestPermissionsResult, and each
	 * maps to one RingtoneManager type in handleStoragePermission; 50 marks the write-settings
	 * screen opened with startActivityForResult.
	 */
	private final static int RINGTONE_PERMISSION_REQUEST         = 1;
	private final static int NOTIFICATION_PERMISSION_REQUEST     = 2;
	private final static int ALARM_PERMISSION_REQUEST            = 3;
	private final static int WRITE_SETTINGS_PERMISSION_REQUEST   = 50;
	/**
	 * Ids for the activity's managed dialogs, used with showDialog, removeDialog, onCreateDialog
	 * and onPrepareDialog; they are a separate id space from the request codes above, so sharing
	 * the values 2 and 3 does not clash.
	 */
	private final static int TRACK_INFO_DIALOG                   = 2;
	private final static int WAIT_FOR_TRACK_INFO_DIALOG          = 3;

	/**
	 * One helper shared by every instance; isParentReachable asks it whether the parent screen can
	 * be reached.
	 */
	private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
	private static boolean defaultEnabled = true;

	private int toolbarColor;
	/**
	 * serviceBound turns true in onServiceConnected and false on disconnect or in onStop;
	 * serviceStarting is explained beside onStart.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;

	/**
	 * Feature switches checked both when the context menu is built and when its items are handled;
	 * ringtone, notification and alarm entries are off and share is on.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;
	/**
	 * Phase of the paused-time blink; the blink runnable applies it and then flips it.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created with the activity on the main thread, so work posted to it from fetch callbacks runs
	 * on the main thread whatever thread the callback runs on.
	 */
	private final Handler handler = new Handler();
	/**
	 * Rotation of the default display, read once in onCreate.
	 */
	private int displayRotation = -1;
	/**
	 * Auto play requests for when both the playlist and the service are ready: autoPlayTrack comes
	 * from the launching intent's AutoPlayTrack extra (-1 means none) and wins over
	 * autoPlayPending, which plays track 0. Whichever of onServiceConnected and refreshList finds
	 * both ready consumes the request.
	 */
	private boolean autoPlayPending;
	private int autoPlayTrack = -1;

	/**
	 * Receives the playback service once bindService from onStart or playTrack completes; it also
	 * brings the play/pause state, pending auto play and the mode indicators up to date.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updateControls();
			isVerbose();
			// Resumes the blinking current time when the service is already paused on this
			// playlist, for example after returning to the screen.
			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null)
					blinkTimer.start();
			}
			// Reconciles the two playlists. If the service holds a non-empty playlist that is the
			// same as ours, ours is replaced by the service's instance and the adapter switched to
			// it; if the service holds nothing or an empty list, ours is handed to it; a different
			// non-empty service playlist is left as it is.
			if (playlist != null && audioService != null) {
				Playlist currentPlaylist = audioService.getPlaylist();
				if (currentPlaylist != null && currentPlaylist.size() != 0) {
					if (playlist.isSamePlaylist(currentPlaylist)) {
						playlist = currentPlaylist;
						audioService.playlistOffset = 0;
						audioService.setContinuePlayback(isAutoPlayEnabled());
						isAutoPlayEnabled();
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(currentPlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playlistOffset = 0;
					audioService.setContinuePlayback(isAutoPlayEnabled());
				}
				isAutoPlayEnabled();
				// Auto play is consumed here once a service exists; an explicit track index takes
				// precedence over the pending flag, and both are cleared so the play happens once.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			// Indicators are drawn from the stored modes rather than the service's, since
			// getShuffleMode and getRepeatMode read preferences first.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	/**
	 * Receives the cache service: mergeCache runs with the shared cache file name before openCache
	 * opens this screen's own file, and only after this callback can the menu actions call
	 * audioCacheService directly.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			audioCacheService.mergeCache("audio_cache.dat");
			audioCacheService.openCache("Audio364504_cache.dat");
			isAutoPlayEnabled();
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			pendingTrackInfoCallback = null;
			isAutoPlayEnabled();
		}
	};

	// toggles the current time between visible and invisible while paused
	private BlinkController blinkTimer = new BlinkController(new Runnable() {
		// Each tick applies blinkVisible and then flips it, so the first tick after start (flag
		// false) hides the time and the next shows it; stopBlinking makes the view visible again
		// whatever the phase.
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Moves the seek bar and time text once a second while the service reports playing; it reposts
	 * itself only in that case, so ticking ends by itself on pause or stop. A position of -1 from
	 * the service shows "0:00" as the time.
	 */
	private Runnable progressRunnable = new Runnable() {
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
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
					return;
				}
				isVerbose();
			}
		}
	};

	private static boolean isVerbose() {
		return false;
	}

	private static boolean isAutoPlayEnabled() {
		return false;
	}

	private static boolean isProgressEnabled() {
		return true;
	}

	private static boolean isNowPlayingEnabled() {
		return true;
	}

	/**
	 * Maps a RingtoneManager type to its localized label for error messages; any type other than
	 * ringtone, notification or alarm throws IllegalArgumentException, so callers pass only those
	 * three.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int resId;
		switch (ringtoneType) {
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
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resId);
	}

	/**
	 * Shows exactly one of play and pause. Playing counts only when the service is on this
	 * playlist, so playback started from another screen leaves the play button showing here.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean isPlaying = playing && isPlayingThisPlaylist();
		if (this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (isPlaying) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (isPlaying) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False when the cache service is absent or the name is null or empty; otherwise checks that
	 * the file at the service's path for that name exists. CacheSyncTask calls it from its
	 * background thread.
	 */
	private boolean cachedFileExists(String filename) {
		return audioCacheService != null && filename != null && filename.length() > 0
				&& new File(audioCacheService.getFilePath(filename)).exists();
	}

	/**
	 * True for a non-null URI that differs from the last stream that gave no metadata; with
	 * lastBadHtml null, any non-null URI counts as new, and a null URI never does.
	 */
	private boolean isNewBadHtml(String d) {
		return (d != null && !d.equals(lastBadHtml));
	}

	/**
	 * Treats a missing TelephonyManager as phone-capable; only PHONE_TYPE_NONE, a device without a
	 * phone radio, yields false, which disables the ringtone entry and the ringtone setting.
	 */
	private boolean isPhoneSupported() {
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * From Android 6.0 (API 23) changing system settings needs the special write-settings grant,
	 * checked with Settings.System.canWrite; on older versions the manifest permission suffices,
	 * so this returns true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else
			return true;
	}

	/**
	 * Stores the pending request and asks the user; OK opens the system write-settings screen for
	 * this package with request code 50, whose return is handled in onActivityResult, while Cancel
	 * or dismissal clears the pending request.
	 */
	private void showWriteSettingsDialog(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// showConfirmDialog passes this one listener to both buttons, so which
						// tells OK from Cancel.
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev710560.app830307"));
								startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
								break;
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Stores the pending request first, because the dialog and permission callbacks read it later.
	 * Without the storage grant it either shows a rationale whose OK re-requests the permission,
	 * or requests it straight away, and returns so onRequestPermissionsResult continues the flow.
	 * With the grant it sets the sound at once and clears the pending request; an unknown request
	 * code does nothing but is still cleared.
	 */
	private void handleStoragePermission(final int requestCode, int trackIndex) {
		// first check if we have permission to write to external storage
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// show an explanation to the user
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// try again
										ActivityCompat.requestPermissions(Audio364504.this,
												new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									default:
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				// first time asking for permission
				ActivityCompat.requestPermissions(Audio364504.this,
							new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
							requestCode);
			}
			return;
		}
		switch (requestCode) {
			case RINGTONE_PERMISSION_REQUEST:
				setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case NOTIFICATION_PERMISSION_REQUEST:
				setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case ALARM_PERMISSION_REQUEST:
				setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Builds the share text for an item: the title, then any of album, artist and year in brackets
	 * joined by ", ", then the URI after a space when it is shareable; with no title the URI alone
	 * is used. For example title "Song", album "A", artist "B" and empty year give "Song (A, B)",
	 * while title "Song" with only year "1999" gives "Song (1999)". An empty result stays "" so
	 * callers can substitute the app name.
	 */
	private String listeningText(AudioItem item) {
		String text = "";
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				text = item.title;
				// add album, artist, year of release for files that contain metadata
				String album = item.album;
				String artist = item.artist;
				String yearOfRelease = item.year;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (yearOfRelease != null && yearOfRelease.length() > 0);
				if (hasAlbum || hasArtist || hasYear) {
					text += " (";
					if (hasAlbum) {
						text += album;
						if (hasArtist) {
							text += ", ";
							text += artist;
						}
						if (hasYear) {
							text += ", ";
							text += yearOfRelease;
						}
					} else if (hasArtist) {
						text += artist;
						if (hasYear) {
							text += ", ";
							text += yearOfRelease;
						}
					} else if (hasYear) {
						text += yearOfRelease;
					}
					text += ")";
				}
				if (item.hasShareableUri()) {
					if (text.length() > 0)
						text += " ";
					text += item.uri;
				}
			} else if (item.uri != null && item.uri.length() > 0) {
				text = item.uri;
			}
		}
		return text.length() == 0 ? "" : getString(R.string.listening_to, text);
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing maxAge in
	 * milliseconds; the answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes
	 * PlaylistManagerReceiver expand the playlist instead.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.mivorio.dev710560.app830307.Audio364504.PlaylistManager.action.LOAD",
								   null,
								   this,
								   Audio364504_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.FILENAME",
						"Audio364504_playlist.json");
		intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.MAX_AGE_MILLISECS",
						maxAge);
		startService(intent);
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
	 * Clears the pending fetch at once, then posts the UI work to the main thread: the wait dialog
	 * is removed, the info fields are filled and the track info dialog is shown. The fields must
	 * be set before showDialog because onPrepareDialog reads them when the dialog is shown.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		pendingTrackInfoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(WAIT_FOR_TRACK_INFO_DIALOG);
					String infoDescription = "";
					// Empty metadata is detected by reference against TrackMetadata.empty() as
					// well as by null; only the item's own title is shown then.
					if (metadata == null || metadata == TrackMetadata.empty()) {
						trackInfoTitle = item.title;
						infoDescription = "";
					} else {
						String newLine = System.getProperty ("line.separator");
						// A song title from the stream goes under the item title after two line
						// separators, giving for example "Station", a blank line, then "Artist -
						// Song".
						if (metadata.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + newLine + newLine + metadata.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// Status lines, one per line: online when status is non-zero and offline
						// otherwise, then current and unique listeners, peak listeners, maximum
						// listeners and bitrate.
						infoDescription = getString(metadata.status != 0 ?
								R.string.metadata_status_online :
								R.string.metadata_status_offline) + newLine +
								getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newLine +
								getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine +
								getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine +
								getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					trackInfoShoutcast = infoDescription;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					// A live stream that returned no metadata is remembered, so the next info
					// request for it skips the fetch in onPrepareDialog and shows empty info
					// directly.
					if ((metadata == null || metadata == TrackMetadata.empty())
							&& item.type.isLiveStream() && isNewBadHtml(item.uri))
						lastBadHtml = item.uri;
				}
			});
		}
	}

	/**
	 * Tints the shuffle button: SHUFFLE uses the active control color, SEQUENTIAL resets the icon
	 * and uses the inactive color, and any other value gets the inactive look and returns early.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			int color;
			switch (shuffleMode) {
				case SEQUENTIAL:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = secondaryControlColor;
					break;
				case SHUFFLE:
					color = controlColor;
					break;
				default:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(secondaryControlColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to our playlist first, reshuffling it and redrawing the list when turning
	 * shuffle on. The service's playlist gets the mode too, but is reshuffled only when we have no
	 * playlist or hasSameOrder reports a different order. The mode is then drawn, committed under
	 * PLAYLIST_MODE, and an optional message is toasted.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
				if (recyclerView.getAdapter() != null) recyclerView.getAdapter().notifyDataSetChanged();
			}
		}
		Playlist currentPlaylist;
		if (audioService != null) {
			currentPlaylist = audioService.getPlaylist();
		} else {
			currentPlaylist = null;
		}
		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
					&& (playlist != null ? !currentPlaylist.hasSameOrder(playlist) : true)) {
				currentPlaylist.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);
		// store the mode
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Draws the repeat button: OFF shows the plain icon in the inactive color, ONE_TRACK the
	 * repeat-one icon and ALL_TRACKS the plain icon, both in the active color; any other value
	 * gets the inactive look and returns early.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			int color;
			switch (repeatMode) {
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = secondaryControlColor;
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = controlColor;
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.themeAttrColor(this, R.attr.colorPrimary));
					color = controlColor;
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(secondaryControlColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sends the mode to the service, then to our playlist, redraws the indicator and commits it
	 * under REPEAT_MODE; the repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		// store the mode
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
	 * OK and Cancel share one click listener that must check which, and dismissing by back or
	 * outside goes to the cancel listener; callers clear their pending state on everything except
	 * OK.
	 */
	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener clickListener,
								   DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Hands a freshly loaded playlist to the service while keeping its current track. Callers
	 * assign playlist before calling, so the isEqualTo check compares the service's playlist with
	 * the new one; when they differ and are not even the same playlist, the service keeps its own
	 * and nothing is handed over. The new playlist also takes the service's playback state.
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
					// keep the track the service is on as the current one
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playlistOffset = 0;
		}
	}

	/**
	 * Null or empty messages are ignored.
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
	 * A color of -1 means no explicit color: the control color then comes from the toolbar theme's
	 * text color, and stays as it was when the theme attribute is missing. The secondary color is
	 * an inactive variant of the control color from the same theme, or equal to it without one.
	 * Playback controls and time texts get the control color; shuffle and repeat get the secondary
	 * one until their indicators are redrawn.
	 */
	private void applyToolbarTheme(int color) {
		if (color == -1) {
			int themeResId = ThemeUtils.themeAttrResId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				color = ThemeUtils.textColor(ThemeUtils.themed(this, themeResId));
				controlColor = color;
			}
		} else {
			controlColor = color;
		}
		secondaryControlColor = controlColor;
		int themeResId = ThemeUtils.themeAttrResId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			secondaryControlColor = ThemeUtils.inactiveColor(ThemeUtils.themed(this, themeResId), controlColor);
		}
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setTextColor(controlColor);
		}
		TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null) {
			timeCurrentView.setTextColor(controlColor);
		}
		ImageView prevView = (ImageView) findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = (ImageView) findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(secondaryControlColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(secondaryControlColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotalView = (TextView) findViewById(R.id.time_total);
		if (timeTotalView != null) {
			timeTotalView.setTextColor(controlColor);
		}
	}

	/**
	 * Refuses when external storage is not mounted, when the row is a live stream, or when a
	 * ringtone is asked for on a device without a phone radio; notification and alarm sounds are
	 * allowed there. Otherwise it hands the item, the playlist folder and the sound type to
	 * SetRingtoneService, and every refusal is shown as a long toast naming the sound type.
	 */
	private void setAsRingtone(int trackIndex, int ringtoneType) {
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			String errorMessage = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
			Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
		} else {
			if (playlist != null) {
				AudioItem audioItem = (playlist.isValidIndex(trackIndex)) ?
					playlist.getItem(trackIndex) :
					null;
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						String errorMessage = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
						Toast.makeText(Audio364504.this, errorMessage, Toast.LENGTH_LONG).show();
						return;
					}

					boolean phone = isPhoneSupported();
					if (!phone && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(Audio364504.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					} else {
						Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
						ringtoneIntent.putExtra("com.mivorio.dev710560.app830307.SetRingtoneService.AUDIO_ITEM", audioItem);
						ringtoneIntent.putExtra("com.mivorio.dev710560.app830307.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						ringtoneIntent.putExtra("com.mivorio.dev710560.app830307.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(ringtoneIntent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * Moves our current index to the row and reads the item through the adapter, which shares the
	 * playlist's indexes. With an item and a service it hands the playlist over with offset 0 and
	 * continue playback off, then starts the play action with TRACK_INDEX; startService keeps the
	 * service running apart from the binding, and a bind follows if none is in place. Without an
	 * item or a service only the current index changes.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playlistOffset = 0;
			audioService.setContinuePlayback(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio364504.this, audioService.getClass());
			playIntent.putExtra("com.mivorio.dev710560.app830307.extra.TRACK_INDEX", trackIndex);
			startService(playIntent);
			// Clearing the cached title view makes updateControls rewrite the track title from the
			// service.
			titleView = null;
			if (!serviceBound) {
				serviceStarting = true;
				bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateControls();
			}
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

	/**
	 * Gives "audio_event": the lowercased type name joined to ANALYTICS_EVENT.
	 */
	private static String getAnalyticsEvent() {
		return "Audio".toLowerCase() + ANALYTICS_EVENT;
	}

	/**
	 * statusText is recorded even when the title view cannot be found, so saved state and the
	 * no_track comparisons stay correct.
	 */
	private void setTrackTitle(String trackTitle) {
		statusText = trackTitle;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(trackTitle);
		}
	}

	/**
	 * Publishes a new expander-built playlist carrying the stored modes and this class name as the
	 * manager's current playlist, then starts the EXPAND action with the four resource array ids
	 * and the JSON file name, asking the manager to save after expanding. The refresh indicator
	 * runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev710560.app830307.Audio364504.PlaylistManager.action.EXPAND",
								   null,
								   getApplicationContext(),
								   Audio364504_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio364504/playlist_830307_710560_364504";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio364504_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.FILES_RES_ID",
						R.array.Audio364504_track_files);
		intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.TITLES_RES_ID",
						R.array.Audio364504_track_titles);
		intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
						R.array.Audio364504_track_descriptions);
		intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.TRACK_TYPES_RES_ID",
						R.array.Audio364504_track_types);
		intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.FILENAME",
						"Audio364504_playlist.json");
		intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
						true);
		startService(intent);
		startRefreshIndicator();
	}

	/**
	 * Creates the adapter on first use and later only swaps its playlist, then scrolls to the row
	 * saved by savePlaylistState in this activity's own preferences. Auto play runs here only when
	 * both the playlist and the service exist.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio364504));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// && binds tighter than ||, so this plays when the service is stopped, or when it
				// is paused on another playlist; a track paused on this playlist stays paused.
				// autoPlayTrack is cleared whether or not it played.
				if (audioService.isStopped() || audioService.isPaused() && !isThisPlaylist) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// With no track index and nothing pending there is nothing to play, and
				// autoPlayPending is left as it is.
				if (!autoPlayPending) {
					return;
				}
				boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isThisPlaylist) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Named preference file for the shuffle and repeat modes, separate from getPreferences, which
	 * holds the list position and player state.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev710560.app830307.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Reads the stored name with OFF as default; valueOf throws IllegalArgumentException on a name
	 * that is not a RepeatMode. The playlist, service and OFF fallbacks are reached only when
	 * getPrefs returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode repeatMode = null;
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(
					"REPEAT_MODE",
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
	 * Same as getRepeatMode with SEQUENTIAL as default and PLAYLIST_MODE as key; an unknown stored
	 * name throws IllegalArgumentException.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode shuffleMode = null;
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(
						"PLAYLIST_MODE",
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
	 * Stores the first fully visible row, with NO_POSITION, as for an empty list, stored as 0,
	 * plus the playlist's playback state and current index; commit writes synchronously. It runs
	 * in onPause and before a refresh.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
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
	 * True only when a service is bound and it holds the same playlist as this screen; most
	 * control updates and all service broadcasts are gated on it.
	 */
	private boolean isPlayingThisPlaylist() {
		return (audioService != null &&
				playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Expands the refresh item's action view when the menu exists; otherwise it sets
	 * refreshInProgress so onCreateOptionsMenu starts the indicator once the item is found.
	 */
	private void startRefreshIndicator() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			refreshInProgress = false;
		} else {
			refreshInProgress = true;
		}
	}

	/**
	 * Safe to call with no menu; it always clears the deferred start.
	 */
	private void stopRefreshIndicator() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshInProgress = false;
	}

	/**
	 * Looks the seek bar up again on every call. With the service on this playlist the bar is
	 * enabled and, once the service is prepared, set to its duration and position, with the title
	 * rewritten when it is missing or shows no_track and the once-a-second ticking started while
	 * playing. Otherwise everything resets to "0:00" and no_track, blinking stops and the list
	 * redraws.
	 */
	private void updateControls() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getCurrentPosition();
					String timeStr = "0:00";
					if (position != -1) {
						seekBar.setProgress(position);
						timeStr = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
					}
					setCurrentTime(timeStr);
					int duration = audioService.getDuration();
					timeStr = "0:00";
					if (duration != -1) {
						timeStr = TimeFormatter.format(duration);
					}
					setTotalTime(timeStr);
					if (audioService.isPlaying())
						seekBar.postDelayed(progressRunnable, 1000);
				} else {
					seekBar.setProgress(0);
				}
				// User drags seek only while the service is on this playlist, but the time text
				// follows the drag in any case; programmatic changes have fromUser false and are
				// ignored.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(position);
							}
							String timeText = TimeFormatter.format(position);
							setCurrentTime(timeText);
						}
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

	/**
	 * The playlist is handed to the manager through its static setter before the SAVE intent
	 * starts, because the intent carries only the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev710560.app830307.Audio364504.PlaylistManager.action.SAVE",
								   null,
								   this,
								   Audio364504_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.FILENAME",
						"Audio364504_playlist.json");
		Audio364504_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Does nothing until the time view has been looked up; it then forces the view visible, since
	 * stopping could leave it hidden mid-blink.
	 */
	void stopBlinking() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Negative positions are ignored; any other row starts playing through playTrack.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		getAnalyticsEvent();
		getActivityTitleForAnalytics();
	}

	/**
	 * Encodes the action in the group id and the row position in the item id, which
	 * onContextItemSelected decodes; this builds groups 1 to 4 and 6. A row without an item gets a
	 * generic header and no info entry, and the ringtone entry also needs a phone radio.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && isPhoneSupported())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			if (notificationSoundEnabled)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmSoundEnabled)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio364504_activity_title);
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
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Returning from the write-settings screen, the grant is read from canWriteSettings rather
	 * than resultCode; if granted and a request is pending, the storage permission step follows,
	 * otherwise the pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
			case WRITE_SETTINGS_PERMISSION_REQUEST:
				if (canWriteSettings()) {
					// now we need to check if we have the storage permission
					if (pendingRequestCode != -1 && pendingTrackIndex != -1)
						handleStoragePermission(pendingRequestCode, pendingTrackIndex);
				} else {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands our playlist to the service and starts it at the current index, or 0 without a
	 * playlist. Previous and next drive the service when it is on this playlist; otherwise they
	 * move only the list's cursor and redraw, without playing. The shuffle button toggles the mode
	 * and the repeat button steps through the cycle.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playlistOffset = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio364504.this, audioService.getClass());
					playIntent.putExtra("com.mivorio.dev710560.app830307.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
					playIntent.putExtra("com.mivorio.dev710560.app830307.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio364504.this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio364504.this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (id == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, Audio364504.this, audioService.getClass());
					startService(prevIntent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, Audio364504.this, audioService.getClass());
					startService(nextIntent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode oldMode = getRepeatMode();
				switch(oldMode) {
					case OFF:			setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));		break;
					case ONE_TRACK:		setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));		break;
					case ALL_TRACKS:	setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));					break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * The item id holds the row position and the group id the action; an id of -1 means the item
	 * is not one of these rows and goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
			// Track info: opening the wait dialog is enough, because onPrepareDialog starts the
			// fetch for pendingItem.
			case 6: {
				// track info
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						pendingItem = audioItem;
						showDialog(WAIT_FOR_TRACK_INFO_DIALOG);
					}
				}
				return true;
			}
			// Sound entries re-check their feature switch, then go through write settings before
			// storage permission; both steps can finish asynchronously and resume from the pending
			// request fields.
			case 1:
				if (ringtoneEnabled) {
					// set this track as a ringtone
					if (canWriteSettings()) {
						handleStoragePermission(RINGTONE_PERMISSION_REQUEST, position);
					} else {
						showWriteSettingsDialog(RINGTONE_PERMISSION_REQUEST, position);
					}
				}
				return true;
			case 2:
				if (notificationSoundEnabled) {
					// set this track as a notification sound
					if (canWriteSettings()) {
						handleStoragePermission(NOTIFICATION_PERMISSION_REQUEST, position);
					} else {
						showWriteSettingsDialog(NOTIFICATION_PERMISSION_REQUEST, position);
					}
				}
				return true;
			case 3:
				if (alarmSoundEnabled) {
					// set this track as an alarm sound
					if (canWriteSettings()) {
						handleStoragePermission(ALARM_PERMISSION_REQUEST, position);
					} else {
						showWriteSettingsDialog(ALARM_PERMISSION_REQUEST, position);
					}
				}
				return true;
			// Share sends plain text built by listeningText, falling back to the app name when the
			// item yields no text.
			case 4:
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String listeningText = listeningText(audioItem);
							if (listeningText.length() == 0) {
								listeningText = getString(R.string.listening_to, AppStrings.appName(this, currentTrackIndex));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, listeningText);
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
				return true;
			// Download then play: the play intent names the row, playlist id, manager prefix,
			// title and a PendingIntent that reloads the saved playlist JSON, and is itself
			// wrapped in a PendingIntent under a fresh request id. Distinct request codes keep
			// these PendingIntents from being matched to one another, since extras alone do not
			// tell them apart.
			case 11: {
				// download the track, then play it
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						int requestId = IdGenerator.next();
						Playlist playlistCopy = playlist;
						String text = audioItem.title;
						Intent playIntent = new Intent("com.mivorio.dev710560.app830307.audio.action.PLAY",
													null,
													this,
													AudioService.class);
						playIntent.putExtra("com.mivorio.dev710560.app830307.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.mivorio.dev710560.app830307.extra.PLAYER_TYPE", 0);
						if (playlistCopy != null) {
							playIntent.putExtra("com.mivorio.dev710560.app830307.extra.PLAYLIST_ID", playlistCopy.id);
						}
						playIntent.putExtra("com.mivorio.dev710560.app830307.extra.PLAYLIST_MANAGER_PREFIX",
								Audio364504_PlaylistManager.getPrefsPrefix());
						if (text != null && !text.isEmpty())
							playIntent.putExtra("com.mivorio.dev710560.app830307.extra.TITLE", text);
						Intent loadIntent = Audio364504_PlaylistManager.createLoadIntent(this,
								"Audio364504_playlist.json");
						playIntent.putExtra("com.mivorio.dev710560.app830307.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent pendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);
						if (pendingIntent == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
						// The bound cache service receives the PendingIntent directly; otherwise a
						// DOWNLOAD intent carries it as AUTOPLAY_INTENT with AUTOPLAY true.
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri, false, true, pendingIntent);
						} else {
							Intent downloadIntent = new Intent("com.mivorio.dev710560.app830307.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev710560.app830307.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.mivorio.dev710560.app830307.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.mivorio.dev710560.app830307.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(downloadIntent);
						}
						getAnalyticsEvent();
						getActivityTitleForAnalytics();
					}
				}
				return true;
			}
			// Download only, under the same downloadable and not-live checks, with AUTOPLAY false
			// on the intent path.
			case 12: {
				// download the track without playing it
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri);
						} else {
							Intent intent = new Intent("com.mivorio.dev710560.app830307.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev710560.app830307.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.mivorio.dev710560.app830307.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				return true;
			}
			// Cancelling needs the bound cache service; without it the selection is consumed and
			// nothing happens.
			case 13: {
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				return true;
			}
			case 14:
			case 15:
				playTrack(position);
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				return true;
			// Pause and stop act only when the row is the current track of the playlist the
			// service holds, so they never touch playback started elsewhere.
			case 16: {
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playlistOffset = 0;
					audioService.setContinuePlayback(false);
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio364504.this, audioService.getClass());
					startService(pauseIntent);
				}
				return true;
			}
			case 17: {
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playlistOffset = 0;
					audioService.setContinuePlayback(false);
					Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio364504.this, audioService.getClass());
					startService(stopIntent);
				}
				return true;
			}
			// Rewind: the current track seeks to 0 and its cached position resets, while any other
			// row resets only its cached position, which needs the cache service; the list redraws
			// only when something changed.
			case 18: {
				// rewind the track to the beginning
				if (audioService != null && playlist != null) {
					boolean changed = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.playlistOffset = 0;
						audioService.setContinuePlayback(false);
						audioService.seekTo(0);
						if (audioCacheService != null)
							audioCacheService.setPosition(playlist.getUri(position), 0);
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setPosition(playlist.getUri(position), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;
			}
			// Removal goes to the bound cache service, or to a DELETE intent when it is not bound.
			case 19: {
				// delete the track from the cache
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.delete(audioItem.uri);
						} else {
							Intent intent = new Intent("com.mivorio.dev710560.app830307.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev710560.app830307.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				return true;
			}
			default:
				return super.onContextItemSelected(item);
		}
	}

	/**
	 * Order matters: the control bar stub is inflated before its buttons are wired, and the
	 * RecyclerView and layout manager exist before refreshList can run. Saved state is restored
	 * before the playlist source is chosen, because a showing or pending info dialog changes the
	 * load's maximum age.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio364504_activity_title);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID lets the inflated layout keep its own id instead of taking the stub's.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}
		ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton) findViewById(R.id.next);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		boolean infoIsPending = false;
		if (savedInstanceState != null) {
			// handle orientation change
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			infoIsPending = showingTrackInfo;
			// Every key read here must match the one written in onSaveInstanceState,
			// "LastBad7Html" included.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				infoIsPending = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// While the manager is still loading or expanding, no new request is made; the current
		// result will arrive by broadcast. The expandable flag is recomputed only on a fresh
		// start, and the indicator restarts only for an expansion.
		if (Audio364504_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio364504_track_types,
						R.array.Audio364504_track_files);
				needRefresh = playlistExpandable;
			}
			if (Audio364504_PlaylistManager.isExpanding(this))
				startRefreshIndicator();
		} else {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio364504_track_types,
					R.array.Audio364504_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// One day in milliseconds: 24 * 3600 * 1000 = 86,400,000, well inside int range; 0
				// is passed instead when track info was showing or pending.
				long maxAge = 24 * 3600 * 1000;
				if (showingTrackInfo || infoIsPending)
					maxAge = 0;
				loadPlaylist(maxAge);
			} else {
				// the playlist is static, so read the values directly from the resources
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio364504/playlist_830307_710560_364504";
				Playlist.PlaylistExpander loaded = expander.fromResources(this,
							R.array.Audio364504_track_files,
							R.array.Audio364504_track_titles,
							R.array.Audio364504_track_descriptions,
							R.array.Audio364504_track_types);
				loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
				loaded.shuffleMode = getShuffleMode();
				loaded.repeatMode = getRepeatMode();
				loaded.ownerClassName = getClass().getName();
				playlist = loaded.build();
				refreshList();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		applyToolbarTheme(-1);
	}

	/**
	 * Managed dialogs are created once per id and reused until removeDialog; onPrepareDialog runs
	 * before every show and does the filling.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch(id) {
			case TRACK_INFO_DIALOG:
				final LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
			case WAIT_FOR_TRACK_INFO_DIALOG: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						// Cancelling the wait cleans up only when a fetch is running; the task is
						// cancelled with interruption allowed and the dialog removed so it is
						// recreated next time.
						if (pendingTrackInfoTask != null) {
							pendingTrackInfoTask.cancel(true);
							pendingTrackInfoTask = null;
							pendingItem = null;
							removeDialog(WAIT_FOR_TRACK_INFO_DIALOG);
						}
					}
				});
				return progressDialog;
			}
			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * The share item is forced into the toolbar or removed; the refresh item is kept only when
	 * needRefresh, and a deferred indicator start is honoured once the item is known.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			// remove the share menu item
			menu.removeItem(R.id.share);
		}
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshInProgress)
				startRefreshIndicator();
		} else {
			refreshItem = null;
			// remove the refresh menu item
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels an info fetch still in flight and drops the references to the item and the service
	 * before the superclass tears down.
	 */
	@Override
	protected void onDestroy() {
		if (pendingTrackInfoTask != null) {
			pendingTrackInfoTask.cancel(true);
			pendingTrackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Shuffle items leave handled false so the superclass also sees them; repeat items count as
	 * handled only with a playlist. The method returns true when this code or the superclass
	 * handled the item.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		boolean handled = false;
		switch (id) {
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio364504.this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			case R.id.share:
				String listeningText = "";
				// Share text comes from the service when it is prepared: its now-playing text
				// unless empty or no_track, plus the current item's shareable URI. Otherwise it
				// comes from our playlist's current item, and the app name is the last fallback.
				if (audioService != null && audioService.isPrepared()) {
					// get the info from the audio service
					String trackName = audioService.getNowPlayingText();
					if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
						listeningText = getString(R.string.listening_to, trackName);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.hasShareableUri()) {
						if (listeningText.length() > 0)
							listeningText += " ";
						listeningText += audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					listeningText = listeningText(playlist.getCurrentItem());
				}
				if (listeningText.length() == 0) {
					listeningText = getString(R.string.listening_to, AppStrings.appName(this, currentTrackIndex));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
				startActivity(shareIntent);
				handled = true;
				break;
			case R.id.refresh:
				// The scroll position is saved before expanding, so refreshList can scroll back to
				// it when the expanded playlist arrives.
				savePlaylistState();
				expandPlaylist();
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
		}
		if (!handled)
			if (!super.onOptionsItemSelected(item))
				return false;
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Runs after super so the list position and player state are committed every time the
		// screen leaves the foreground.
		savePlaylistState();
		activityRetained = false;
	}

	/**
	 * Runs before each showing of a managed dialog. For track info it writes the title, using
	 * track_has_no_title when empty, and shows each section only when its text is non-empty. For
	 * the wait dialog it starts the fetch that will replace it.
	 */
	@Override
	protected void onPrepareDialog(int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == TRACK_INFO_DIALOG) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					String titleString = null;
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						titleString = trackInfoTitle;
					else
						titleString = getString(R.string.track_has_no_title);
					titleText.setText(titleString);
				}
				View headerView = null,
					underlineView = null;
				TextView textView = null;
				headerView = trackInfoView.findViewById(R.id.artist_heading);
				underlineView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (headerView != null)
						headerView.setVisibility(View.VISIBLE);
					if (underlineView != null)
						underlineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headerView != null)
						headerView.setVisibility(View.GONE);
					if (underlineView != null)
						underlineView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				headerView = trackInfoView.findViewById(R.id.album_heading);
				underlineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (headerView != null)
						headerView.setVisibility(View.VISIBLE);
					if (underlineView != null)
						underlineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headerView != null)
						headerView.setVisibility(View.GONE);
					if (underlineView != null)
						underlineView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				headerView = trackInfoView.findViewById(R.id.year_heading);
				underlineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (headerView != null)
						headerView.setVisibility(View.VISIBLE);
					if (underlineView != null)
						underlineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headerView != null)
						headerView.setVisibility(View.GONE);
					if (underlineView != null)
						underlineView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
				underlineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (headerView != null)
						headerView.setVisibility(View.VISIBLE);
					if (underlineView != null)
						underlineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headerView != null)
						headerView.setVisibility(View.GONE);
					if (underlineView != null)
						underlineView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				headerView = trackInfoView.findViewById(R.id.description_heading);
				underlineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (headerView != null)
						headerView.setVisibility(View.VISIBLE);
					if (underlineView != null)
						underlineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the dialog is laid out, when the
						// text has a height to scroll within.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// restore the scroll position once the dialog is laid out
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (headerView != null)
						headerView.setVisibility(View.GONE);
					if (underlineView != null)
						underlineView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
			}
		} else if (id == WAIT_FOR_TRACK_INFO_DIALOG) {
			// Chooses how to fetch: a live stream not yet known to lack metadata uses
			// MetadataFetchTask, a known one shows empty info at once, an asset reads its file
			// descriptor with AssetInfoTask, and anything else uses RemoteMetadataTask. Every task
			// reports to a listener that calls showTrackInfo.
			final AudioItem audioItem = pendingItem;
			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					if (isNewBadHtml(audioItem.uri)) {
						pendingItem = audioItem;
						TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
							@Override
							public void onTrackInfo(TrackMetadata metadata) {
								showTrackInfo(audioItem, metadata);
							}
						};
						MetadataFetchTask task = new MetadataFetchTask(listener);
						pendingTrackInfoTask = task;
						task.execute(new String[] {audioItem.uri});
						return;
					}
					showTrackInfo(audioItem, TrackMetadata.empty());
					return;
				}
				pendingItem = audioItem;
				TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
					@Override
					public void onTrackInfo(TrackMetadata metadata) {
						showTrackInfo(audioItem, metadata);
					}
				};
				if (audioItem.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(listener);
					pendingTrackInfoTask = task;
					try {
						String audioPath = audioItem.uri;
						String folder = playlist != null ? playlist.folder : null;
						// Assets sit under the playlist folder when it is set: folder "audio" and
						// URI "a.mp3" open "audio/a.mp3", while a null or empty folder opens
						// "a.mp3".
						String path = folder != null && !"".equals(folder) ? folder + "/" + audioPath : audioPath;
						task.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						pendingTrackInfoTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(WAIT_FOR_TRACK_INFO_DIALOG);
								}
							});
						}
						return;
					}
				}
				RemoteMetadataTask task = new RemoteMetadataTask(listener);
				pendingTrackInfoTask = task;
				task.execute(new String[] {audioItem.uri});
				return;
			}
			// With no pending item, for example after the fetch already ended, the wait dialog is
			// removed through a post so it runs after the current show completes.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(WAIT_FOR_TRACK_INFO_DIALOG);
					}
				});
			}
		}
	}

	/**
	 * Checks the shuffle and repeat submenu entries that match the stored modes each time the menu
	 * is about to open.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu menu2 = menuItem.getSubMenu();
			if (menu2 != null) {
				MenuItem checkedItem = menu2.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
												R.id.shuffle_mode_off :
												R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu menu2 = menuItem.getSubMenu();
			if (menu2 != null) {
				int itemId = R.id.repeat_mode_off;
				switch (getRepeatMode()) {
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem checkedItem = menu2.findItem(itemId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Only the first grant result is read, since one permission is requested; an empty array, as
	 * for an interrupted request, sets nothing. The row comes from pendingTrackIndex, set by
	 * handleStoragePermission, and both pending fields are cleared afterwards, unrelated codes
	 * included.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions,
										   int[] grantResults) {
		switch (requestCode) {
			case RINGTONE_PERMISSION_REQUEST:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case NOTIFICATION_PERMISSION_REQUEST:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case ALARM_PERMISSION_REQUEST:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * For an expandable playlist, a manager status of EXPANDED triggers a fresh expansion and
	 * SAVED a load accepting data up to one day old; any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.onActivityRestart();
			PlaylistStatus status = Audio364504_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 3600 * 1000);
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
		activityRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the same keys onCreate reads; the pending item is stored only when present.
	 */
	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		if (pendingItem != null)
			state.putParcelable("GettingTrackInfo", pendingItem);
		state.putString("LastBad7Html", lastBadHtml);
		state.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();	// this is the only thing we need to save for the dialog
				state.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		state.putString("TrackInfoTitle", trackInfoTitle);
		state.putString("TrackInfoAlbum", trackInfoAlbum);
		state.putString("TrackInfoArtist", trackInfoArtist);
		state.putString("TrackInfoYear", trackInfoYear);
		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
		state.putString("TrackInfoDescription", trackInfoDescription);
		state.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		state.putBoolean("NeedRefreshAction", needRefresh);
		state.putBoolean("PlaylistIsExpandable", playlistExpandable);
		state.putString("StatusText", statusText);
	}

	/**
	 * Binds with the START action and PLAYER_TYPE 0, then registers the three receivers with
	 * LocalBroadcastManager, so they see only in-process broadcasts. updateControls runs before
	 * the bind can complete, so the controls start disabled until onServiceConnected updates them.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		streamType = PodcastPreferences.getPlayerType(this);
		// serviceStarting blocks a second bindService while the first bind is still waiting for
		// onServiceConnected. Both flags are reset only in onStop, whether or not the bind has
		// completed.
		if (!serviceBound && !serviceStarting) {
			serviceStarting = true;
			Intent playIntent = new Intent("com.mivorio.dev710560.app830307.audio.action.START",
					   null,
					   Audio364504.this,
					   AudioService.class);
			playIntent.putExtra("com.mivorio.dev710560.app830307.extra.PLAYER_TYPE", 0);
			bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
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
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app830307.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev710560.app830307.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app830307.Audio364504.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev710560.app830307.Audio364504.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev710560.app830307.Audio364504.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev710560.app830307.Audio364504.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev710560.app830307.Audio364504.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		updateControls();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache pass, unbinds when a bind was requested even if it never connected, unregisters the
	 * receivers and drops cached views so onStart finds fresh ones.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable) {
			if (!Audio364504_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound || serviceStarting) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarting = false;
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
		titleView = null;
		seekBar = null;
		stopRefreshIndicator();
	}

	/**
	 * A swatch of -1 leaves the control bar background untouched; the title color goes to
	 * applyToolbarTheme, where -1 falls back to the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchRgb, int swatchTitleRgb) {
		if (swatchRgb != -1) {
			toolbarColor = swatchRgb;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(swatchTitleRgb);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	/**
	 * Receives the success and error broadcasts of SetRingtoneService; registered in onStart and
	 * unregistered in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();
			if ("com.mivorio.dev710560.app830307.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
			} else if ("com.mivorio.dev710560.app830307.SetRingtoneService.ERROR".equals(intentAction)) {
			}
		}
	}

	/**
	 * Handles the manager's replies. LOADED and EXPANDED adopt the manager's current playlist with
	 * the stored modes, hand it to the service, redraw the list and indicators, and pass it to the
	 * service directly when it was already playing this playlist. LOADED also saves the playlist
	 * and refreshes the controls, EXPANDED stops the indicator, and NOT_LOADED falls back to
	 * expanding.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();
			if ("com.mivorio.dev710560.app830307.Audio364504.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
				// Computed before playlist is replaced, because it compares against the old one;
				// no service gives false, while a service holding no playlist gives true.
				boolean isThisPlaylist = true;
				if (audioService == null ||
						audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					isThisPlaylist = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist currentPlaylist = Audio364504_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();
					if (isThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playlistOffset = 0;
					}
					isProgressEnabled();
					updateControls();
					isVerbose();
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null)
							blinkTimer.start();
					}
					isAutoPlayEnabled();
				}
			} else if ("com.mivorio.dev710560.app830307.Audio364504.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
				expandPlaylist();
			} else if ("com.mivorio.dev710560.app830307.Audio364504.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
				boolean isThisPlaylist = true;
				if (audioService == null ||
						audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					isThisPlaylist = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist currentPlaylist = Audio364504_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (isThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playlistOffset = 0;
					}
					isAutoPlayEnabled();
				}
				stopRefreshIndicator();
			} else if ("com.mivorio.dev710560.app830307.Audio364504.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {
			} else if ("com.mivorio.dev710560.app830307.Audio364504.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
				// The status string must name a PlaylistStatus, or valueOf throws
				// IllegalArgumentException; only an expansion error affects the screen, by
				// stopping the indicator.
				String statusString = intent.getStringExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshIndicator();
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
		public void onReceive(Context context, Intent intent) {
			isAutoPlayEnabled();
		}
	}

	/**
	 * Updates the control bar from playback broadcasts, dropping all of them while the service is
	 * on another playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				// the audioService is not playing this playlist, ignore this intent
				return;
			}
			if ("com.mivorio.dev710560.app830307.broadcast.STATE_CHANGED".equals(intentAction)) {
				String state = intent.getStringExtra("com.mivorio.dev710560.app830307.extra.STATE");
				intent.getIntExtra("com.mivorio.dev710560.app830307.extra.PLAYER_TYPE", 0);
				// Preparing shows the new title with the pause button and resets time; Stopped
				// resets time and blanks any real title; Playing runs updateControls, which
				// restarts the once-a-second ticking; Paused starts the blink.
				switch(AudioService.PlaybackState.valueOf(state)) {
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
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							// clear track title
							setTrackTitle("");
						}
						break;
					case Playing:
						isProgressEnabled();
						updateControls();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					default:
						break;
				}
				// The list is redrawn after every state change so row indicators match the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev710560.app830307.broadcast.POSITION_CHANGED".equals(intentAction)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev710560.app830307.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				} else {
					isVerbose();
				}
			} else if ("com.mivorio.dev710560.app830307.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
				// An empty text becomes no_track. While the service is stopped and a real title is
				// showing, the new text is replaced with "", so a stopped player does not show a
				// stale track name.
				isNowPlayingEnabled();
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev710560.app830307.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					if (audioService != null &&
						audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.mivorio.dev710560.app830307.broadcast.TRACK_CHANGED".equals(intentAction)) {
			} else if ("com.mivorio.dev710560.app830307.broadcast.ERROR".equals(intentAction)) {
				// Errors from the service are shown in the track title area.
				String errorMessage = intent.getStringExtra("com.mivorio.dev710560.app830307.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Reconciles cache entries for every playlist row with the files on storage and with what the
	 * service is playing, off the main thread, and reports whether anything changed. onPostExecute
	 * then redraws the list on the main thread unless cancelled, and the loops stop early once
	 * cancelled.
	 */
	final class CacheSyncTask extends AsyncTask {

		/**
		 * Must be assigned before execute; doInBackground dereferences it without a check.
		 */
		Audio364504 audio;

		@Override
		protected final Object doInBackground(Object[] args) {
			boolean dataSetChanged = false;
			if (audio.playlist != null && audio.audioCacheService != null) {
				// Both values are read once per pass, so every row is judged against the same
				// storage and download conditions.
				boolean wifiAvailable = NetworkState.isStorageAvailable();
				boolean autoDownload = NetworkState.isDownloadAllowed();
				if (audio.audioService != null) {
					boolean isThisPlaylist = audio.playlist.isSamePlaylist(audio.audioService.getPlaylist());
					// service is available, make sure the cache matches the client
					AudioItem currentItem = (isThisPlaylist) ? audio.audioService.getCurrentItem() : AudioItem.empty();
					int commonCount = audio.playlist.size();
					dataSetChanged = false;
					for (int index = 0; index < commonCount && !isCancelled(); ++index) {
						AudioItem audioItem = audio.playlist.getItem(index);
						if (audioItem != null) {
							String fileUrl = audioItem.uri;
							boolean isCurrentItem = audioItem.isSameAs(currentItem);
							if (audio.audioCacheService.contains(fileUrl)) {
								CacheItem cacheItem = audio.audioCacheService.getItem(fileUrl);
								// A row marked downloaded loses the mark when storage is
								// unavailable or its file is gone. A row in DOWNLOADED state
								// without the mark regains it if the file exists and is otherwise
								// reset to NONE.
								if (cacheItem.downloaded) {
									// clear the flag if the cached copy is gone
									if (!(wifiAvailable && audio.cachedFileExists(cacheItem.fileName))) {
										audio.audioCacheService.setDownloaded(fileUrl, false);
										dataSetChanged = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// reset the status if the file is not present
									if (wifiAvailable && audio.cachedFileExists(cacheItem.fileName)) {
										audio.audioCacheService.setDownloaded(fileUrl, true);
									} else {
										audio.audioCacheService.setState(fileUrl, CacheItem.CacheState.NONE);
									}
									dataSetChanged = true;
								}
								CacheItem.CacheState newState = cacheItem.state;
								// With downloads allowed, queued rows start downloading if
								// downloadable and not live; PLAYING or STREAMING states left on
								// rows that are not the service's current track become STOPPED.
								if (autoDownload && newState == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										audio.audioCacheService.download(audioItem.uri);
									}
								} else if ((newState == CacheItem.CacheState.PLAYING || newState == CacheItem.CacheState.STREAMING) &&
										(!isThisPlaylist || !isCurrentItem)) {
									// mark items incorrectly saved as playing or streaming as stopped
									audio.audioCacheService.setState(fileUrl, CacheItem.CacheState.STOPPED);
									dataSetChanged = true;
								}
							}
							// make sure to update the state if we are playing
							if (isThisPlaylist && isCurrentItem) {
								if (audio.audioService.isPlaying()) {
									if (audio.audioService.isStreaming()) {
										audio.audioCacheService.setState(fileUrl, CacheItem.CacheState.STREAMING);
									} else {
										audio.audioCacheService.setState(fileUrl, CacheItem.CacheState.PLAYING);
									}
									dataSetChanged = true;
								} else if (audio.audioService.isPaused()) {
									audio.audioCacheService.setState(fileUrl, CacheItem.CacheState.PAUSED);
									dataSetChanged = true;
								}
							}
						}
					}
				} else {
					// service is not available, make sure all saved cache items are valid
					int commonCount = audio.playlist.size();
					dataSetChanged = false;
					for (int index = 0; index < commonCount && !isCancelled(); ++index) {
						AudioItem audioItem = audio.playlist.getItem(index);
						if (audioItem != null) {
							String fileUrl = audioItem.uri;
							if (audio.audioCacheService.contains(fileUrl)) {
								CacheItem cacheItem = audio.audioCacheService.getItem(fileUrl);
								if (cacheItem.downloaded) {
									// clear the flag if the cached copy is gone
									if (!(wifiAvailable && audio.cachedFileExists(cacheItem.fileName))) {
										audio.audioCacheService.setDownloaded(fileUrl, false);
										dataSetChanged = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// reset the status if the file is not present
									if (wifiAvailable && audio.cachedFileExists(cacheItem.fileName)) {
										audio.audioCacheService.setDownloaded(fileUrl, true);
									} else {
										audio.audioCacheService.setState(fileUrl, CacheItem.CacheState.NONE);
									}
									dataSetChanged = true;
								}
							}
						}
					}
				}
			}
			return new Boolean(dataSetChanged);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean dataSetChanged = (Boolean) result;
			// The result is always a non-null Boolean from doInBackground, so unboxing it here
			// cannot fail.
			if (!isCancelled() && dataSetChanged && audio.recyclerView != null) {
				// let the adapter know about changes
				RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
