/*
 * Shows a list of audio tracks with play, pause, previous, next, seek, shuffle and repeat
 * controls, binding to AudioService for playback and holding an AudioCacheService reference for
 * downloads. The playlist is either built at once from resource arrays or loaded and expanded by
 * Audio364534_PlaylistManager through intents, whose results come back as local broadcasts to
 * PlaylistManagerReceiver. Player broadcasts from AudioService drive the seek bar, time labels,
 * title and play/pause buttons, but only while the service plays this same playlist. Shuffle and
 * repeat modes are kept in a named preferences file and pushed into both the activity's playlist
 * and the service's copy. The service binding and the three receivers are set up in onStart and
 * torn down in onStop.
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
import android.text.format.DateUtils;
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

public class Audio364534 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean loggingEnabled = true;
	/**
	 * One helper shared by every instance of this activity; isParentReachable is its only user in
	 * this class.
	 */
	private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio364534_activity_title);
	}

	private static String getEventName()
	{
		// The fixed prefix is lower-cased at each call, so the result is always "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Last toolbar colour passed to onToolbarSwatchReady; a value of -1 from that callback leaves
	 * it and the controls' background unchanged.
	 */
	private int toolbarColor;

	/**
	 * Background pass that reconciles the cache entry of each playlist track with the files on
	 * disk and with the player's live state, returning whether any entry changed. The owner field
	 * must be assigned before execute, since doInBackground reads owner's playlist and services
	 * without checking owner itself.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio364534 owner;

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected Object doInBackground(Object[] params)
		{
			boolean updated = false;
			// Both the playlist and a cache service are needed; with either missing nothing is
			// checked and the task reports no change.
			if (owner.playlist != null && owner.cacheService != null)
			{
				// When storage is unavailable every fileExists below is false, so each entry
				// marked downloaded has its flag cleared rather than its file looked up.
				boolean allowCaching = NetworkState.isStorageAvailable();
				boolean allowAutoDownload = NetworkState.isDownloadAllowed();
				if (owner.audioService != null)
				{
					// The service's current item only counts when it plays this same playlist;
					// otherwise AudioItem.empty() is compared against each row.
					boolean playlistIsCurrent = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
					AudioItem currentItem = (playlistIsCurrent) ? owner.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = owner.playlist.size();
					for (int i = 0; i < trackCount; i++)
					{
						// Cancellation is checked before each track, so the cancel(true) issued in
						// onStop ends the scan between items.
						if (isCancelled()) break;
						AudioItem item = owner.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							boolean isItemCurrent = item.isSameAs(currentItem);
							if (owner.cacheService.contains(uri))
							{
								CacheItem cacheItem = owner.cacheService.getItem(uri);
								// An entry flagged downloaded whose file is gone loses the flag;
								// for example a deleted cache file gives setDownloaded(uri, false)
								// and marks the list for a redraw.
								if (cacheItem.downloaded)
								{
									boolean fileExists = (allowCaching && owner.cachedFileExists(cacheItem.fileName));
									if (!fileExists)
									{
										owner.cacheService.setDownloaded(uri, false);
										updated = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// An entry in the DOWNLOADED state without the downloaded flag
									// is settled by the file: flag set if the file exists, state
									// reset to NONE if not, and a redraw is requested in both
									// cases.
									boolean fileExists = (allowCaching && owner.cachedFileExists(cacheItem.fileName));
									if (fileExists)
									{
										owner.cacheService.setDownloaded(uri, true);
									}
									else
									{
										owner.cacheService.setState(uri, CacheItem.CacheState.NONE);
									}
									updated = true;
								}
								// Queued entries start downloading only when downloads are allowed
								// and the item is downloadable and not a live stream.
								CacheItem.CacheState state = cacheItem.state;
								if (allowAutoDownload && state == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
									{
										owner.cacheService.download(item.uri);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING))
								{
									// A PLAYING or STREAMING mark on any track that is not the
									// service's current track of this playlist is out of date and
									// becomes STOPPED.
									if (!playlistIsCurrent || !isItemCurrent)
									{
										owner.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
										updated = true;
									}
								}
							}
							// The current track's entry is then set from the service's live state:
							// STREAMING or PLAYING while playing, PAUSED when paused; any other
							// player state leaves the entry as it is.
							if (playlistIsCurrent && isItemCurrent)
							{
								if (owner.audioService.isPlaying())
								{
									boolean isStreaming = owner.audioService.isStreaming();
									owner.cacheService.setState(uri, isStreaming ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
									updated = true;
								}
								else if (owner.audioService.isPaused())
								{
									owner.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
									updated = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a bound player only the file checks run; play-state marks are
					// neither set nor cleared.
					int trackCount = owner.playlist.size();
					for (int i = 0; i < trackCount; i++)
					{
						if (isCancelled()) break;
						AudioItem item = owner.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							if (owner.cacheService.contains(uri))
							{
								CacheItem cacheItem = owner.cacheService.getItem(uri);
								if (cacheItem.downloaded)
								{
									boolean fileExists = (allowCaching && owner.cachedFileExists(cacheItem.fileName));
									if (!fileExists)
									{
										owner.cacheService.setDownloaded(uri, false);
										updated = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean fileExists = (allowCaching && owner.cachedFileExists(cacheItem.fileName));
									if (fileExists)
									{
										owner.cacheService.setDownloaded(uri, true);
									}
									else
									{
										owner.cacheService.setState(uri, CacheItem.CacheState.NONE);
									}
									updated = true;
								}
							}
						}
					}
				}
			}
			else if (owner.playlist != null)
			{
				AudioCacheService cacheService = owner.cacheService;
			}
			// Boxed because the raw AsyncTask returns Object; onPostExecute casts it back.
			return new Boolean(updated);
		}

		@Override
		protected void onPostExecute(Object result)
		{
			// Skipped after cancellation or when nothing changed; otherwise every row is redrawn,
			// since the pass does not record which rows changed.
			Boolean updated = (Boolean) result;
			if (!isCancelled() && updated && owner.recyclerView != null)
			{
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	protected boolean isParentReachable()
	{
		// Reachability is delegated to the shared helper with the key "material".
		return activityHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// Class names of the possible parent activities come from a string-array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Non-null exactly while registered: onStart creates and registers it, onStop unregisters it
	 * and clears the field.
	 */
	private AudioServiceReceiver serviceReceiver;

	/**
	 * Handles AudioService broadcasts; every action is ignored unless the service is playing this
	 * activity's playlist, so events from another playlist never change this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context ctxt, Intent intent)
		{
			String action = intent.getAction();
			if (isPlayingCurrent())
			{
				if ("com.mivorio.dev710560.app830307.broadcast.STATE_CHANGED".equals(action))
				{
					String stateName = intent.getStringExtra("com.mivorio.dev710560.app830307.extra.STATE");
					intent.getIntExtra(PLAYER_TYPE, 0);
					// The STATE extra must hold the name of a PlaybackState constant, since
					// valueOf throws for any other string.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
					switch (state)
					{
						// Paused shows the play button and starts blinking the elapsed time.
						case Paused:
							updatePlayPauseButtons(false);
							startProgressBlink();
							break;
						// Playing refreshes the whole playback area first, which also restarts the
						// one-second position polling.
						case Playing:
							validateTracks();
							updatePlaybackUi();
							updatePlayPauseButtons(true);
							stopProgressBlink();
							break;
						// Preparing shows the new track's title, resets progress to 0:00 and shows
						// the pause button ahead of playback starting.
						case Preparing:
							if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
							updatePlayPauseButtons(true);
							stopProgressBlink();
							if (seekBar != null) seekBar.setProgress(0);
							setCurrentTime("0:00");
							break;
						// Stopped resets progress and blanks the title, unless the title already
						// shows the no_track text.
						case Stopped:
							resetProgress();
							updatePlayPauseButtons(false);
							stopProgressBlink();
							if (statusText != null && ! statusText.equals(getString(R.string.no_track))) setTrackTitle("");
							break;
						default:
							break;
					}
					// Every state change redraws the rows so per-row playback marks follow the
					// player; recyclerView is set in onCreate before any receiver is registered.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else if ("com.mivorio.dev710560.app830307.broadcast.POSITION_CHANGED".equals(action))
				{
					// The position extra goes straight into the seek bar, whose maximum
					// updatePlaybackUi set from getDuration, and is formatted for the elapsed-time
					// label.
					if (seekBar != null)
					{
						int progress = intent.getIntExtra("com.mivorio.dev710560.app830307.extra.SEEK_POSITION", 0);
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.format(progress));
					}
					else
					{
						traceProgress();
					}
				}
				else if ("com.mivorio.dev710560.app830307.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					validateNowPlayingText();
					String text = intent.getStringExtra("com.mivorio.dev710560.app830307.extra.NOW_PLAYING_TEXT");
					if (text == null || text.length() == 0)
					{
						text = getString(R.string.no_track);
					}
					else
					{
						// While the player is stopped, incoming text is blanked unless the title
						// currently reads no_track or was never set; an empty or missing text
						// always becomes no_track.
						if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
						{
							if (statusText != null && ! statusText.equals(getString(R.string.no_track)))
								text = "";
						}
					}
					setTrackTitle(text);
				}
				else if ("com.mivorio.dev710560.app830307.broadcast.ERROR".equals(action))
				{
					// A null error message leaves the title as it is.
					String errorMessage = intent.getStringExtra("com.mivorio.dev710560.app830307.extra.ERROR_MESSAGE");
					if (errorMessage != null)
					{
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	private SetRingtoneReceiver ringtoneReceiver;

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context ctxt, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.mivorio.dev710560.app830307.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.mivorio.dev710560.app830307.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			traceCache();
		}
	}

	/**
	 * Obtained in onCreate and used for every register and unregister call in onStart and onStop.
	 */
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheTask;

	/**
	 * LIST_INDEX_PREF and the saved state keys go to the activity's own preferences from
	 * getPreferences; the two mode keys go to the named PREFS_NAME file read by getPrefs.
	 */
	private static final String LIST_INDEX_PREF = "listIndex";
	private static final String PLAYLIST_MODE_PREF = "PLAYLIST_MODE";
	private static final String REPEAT_MODE_PREF = "REPEAT_MODE";

	public static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
	public static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

	/**
	 * Written by savePlaybackState with the playlist's playback state name and current index.
	 */
	private static final String STATE_SAVED_PLAYING = "playerState";
	private static final String STATE_SAVED_TRACK = "currentTrack";
	private static final String PREFS_NAME = "com.mivorio.dev710560.app830307.AudioActivity";

	/**
	 * One file name is used by the load, save and expand requests and by the reload request
	 * attached to download-then-play.
	 */
	private static final String MY_PLAYLIST_FILENAME = "Audio364534_playlist.json";

	/**
	 * Applies the playlist manager's results: a loaded or expanded playlist replaces the shown one
	 * and is synced with the service, a missing saved copy triggers an expand, and an expand error
	 * stops the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev710560.app830307.Audio364534.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Decided before the playlist field is replaced: false with no service, true when
				// the service has no playlist, otherwise whether it holds this same playlist.
				boolean playlistIsCurrent = (audioService != null) ? (audioService.getPlaylist() != null ? audioService.getPlaylist().isSamePlaylist(playlist) : true) : false;
				// Modes are read from preferences so the loaded playlist takes the user's current
				// choice instead of whatever was stored with it.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio364534_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Runs before refreshList so the new list's current index can follow the track
					// the service is playing; at this point the playlist field and the argument
					// are the same object.
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIcons();
					savePlaylist();
					// Only when the service played the old copy, or nothing, is it handed the new
					// object; audioService is non-null here because playlistIsCurrent is false
					// without it.
					if (playlistIsCurrent)
					{
						audioService.setPlaylist(playlist);
						audioService.playlistOffset = 0;
					}
					validateTracks();
					updatePlaybackUi();
					traceProgress();
					if (audioService != null && isPlayingCurrent() && audioService.getState() == AudioService.PlaybackState.Paused)
						startProgressBlink();
					traceCache();
				}
			}
			else if ("com.mivorio.dev710560.app830307.Audio364534.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable saved copy, so the playlist is rebuilt from resources by an expand
				// request.
				expandPlaylist();
			}
			else if ("com.mivorio.dev710560.app830307.Audio364534.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same steps as a load, except nothing is saved here because the expand request
				// asked the manager to save, and the refresh spinner is hidden even when no
				// playlist came back.
				boolean playlistIsCurrent = (audioService != null) ? (audioService.getPlaylist() != null ? audioService.getPlaylist().isSamePlaylist(playlist) : true) : false;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio364534_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIcons();
					if (playlistIsCurrent)
					{
						audioService.setPlaylist(playlist);
						audioService.playlistOffset = 0;
					}
					traceCache();
				}
				hideRefreshItem();
			}
			else if ("com.mivorio.dev710560.app830307.Audio364534.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING has
				// an effect here.
				String status = intent.getStringExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					PlaylistStatus ps = PlaylistStatus.valueOf(status);
					switch (ps)
					{
						case ERROR_EXPANDING:
							hideRefreshItem();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate.
	 */
	private static final String STATUS_TEXT = "StatusText";
	private static final String TRACK_INFO_SCROLLY = "TrackInfoScrollY";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String LAST_BAD_7_HTML = "LastBad7Html";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";

	/**
	 * Text last passed to setTrackTitle, kept even when the title view is missing, and compared
	 * against no_track to decide whether later text may replace it.
	 */
	private String statusText;
	/**
	 * Managed dialog ids for showDialog and onCreateDialog: 2 is the track-info dialog, 3 the
	 * progress dialog shown while info is fetched.
	 */
	private static final int TRACK_INFO = 2;
	private View trackInfoView;
	/**
	 * Track-info fields filled by fillTrackInfo, shown by onPrepareDialog and kept across
	 * recreation through the bundle.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private static final int GET_INFO = 3;
	/**
	 * Item whose info is being fetched; it is saved with the instance state, and a restored one
	 * makes onCreate load the playlist with a max age of 0.
	 */
	AudioItem pendingItem;
	TrackInfoTask currentTask;
	/**
	 * Uri of the last live stream whose metadata fetch failed; hasNewHtml returns false for it, so
	 * that stream is shown without fetching again.
	 */
	volatile String lastBadHtml;
	/**
	 * Whether the playlist is loaded and expanded through the playlist manager rather than built
	 * directly from resources; it decides whether onStop saves and onRestart reloads.
	 */
	private boolean playlistExpandable;
	/**
	 * Requests playing track 0 once the service and playlist are both ready; onCreate resets it to
	 * false.
	 */
	private boolean autoStartPending;
	/**
	 * Set when a non-configuration instance is retained and cleared again in onPause.
	 */
	private boolean configChanging;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Menu item whose action view shows expand progress; null until the options menu is created,
	 * and kept null when refresh is removed from the menu.
	 */
	private MenuItem refreshItem;
	/**
	 * Remembers a request to show the spinner made before refreshItem existed; onCreateOptionsMenu
	 * replays it.
	 */
	private boolean startProgressPending;
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	private Playlist playlist;
	/**
	 * Passed to AppStrings.appName to build the share text when nothing better is available.
	 */
	int stationIndex  = -1;
	private AudioLoader serviceHolder;

	private AudioCacheService cacheService;
	private boolean cacheBound;

	/**
	 * Request code and track index carried across the permission dialogs and the settings screen;
	 * -1 in both means nothing is pending.
	 */
	private int pendingPermRequest = -1;
	private int pendingPermArg = -1;

	private static final String PLAYER_TYPE = "com.mivorio.dev710560.app830307.extra.PLAYER_TYPE";
	/**
	 * Hardware volume keys adjust the music stream while this screen is in front.
	 */
	private static final int VOLUME_CONTROL_TYPE = AudioManager.STREAM_MUSIC;
	/**
	 * Request codes reused for runtime permission requests, so onRequestPermissionsResult maps
	 * each back to its ringtone type.
	 */
	private static final int SET_RINGTONE_REQUEST = 1;
	private static final int SET_NOTIFICATION_REQUEST = 2;
	private static final int SET_ALARM_REQUEST = 3;
	/**
	 * Request code for the system write-settings screen, answered in onActivityResult.
	 */
	private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;

	private PlayerType streamType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Replaced by applyThemeColors whenever a toolbar text colour or toolbar theme is available.
	 */
	private int accentColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * serviceBinding is set when a bind is requested so onStart does not bind twice before the
	 * connection arrives; onStop clears both flags after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Each flag gates both adding its context-menu entry and acting on that entry in
	 * onContextItemSelected.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuShown = true;
	private boolean progressVisible = false;
	/**
	 * Built with the thread that constructs the activity, the main thread, so posted runnables can
	 * touch views.
	 */
	private final Handler uiHandler = new Handler();

	private static boolean validateTracks()
	{
		return true;
	}

	private static boolean validateNowPlayingText()
	{
		return true;
	}

	private static boolean traceProgress()
	{
		return false;
	}

	private static boolean traceCache()
	{
		return false;
	}

	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private SeekBar seekBar;

	/**
	 * Builds the share text from a track's fields. For example, title "Song", artist "A" and year
	 * "1999" give "Song (A, 1999)", with a sharable uri appended after a space. Without a title
	 * the uri alone is used. A non-empty result is wrapped in listening_to; a null item gives an
	 * empty text.
	 */
	private String buildTitle(AudioItem item)
	{
		String title = "";
		if (item != null)
		{
			String trackTitle = item.title;
			if (trackTitle != null && trackTitle.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasArtist || hasAlbum || hasYear)
				{
					title = trackTitle + " (";
					if (hasArtist)
					{
						title += artist;
						if (hasAlbum)
							title += ", " + album;
						if (hasYear)
							title += ", " + year;
					}
					else if (hasAlbum)
					{
						title += album;
						if (hasYear)
							title += ", " + year;
					}
					else if (hasYear)
					{
						title += year;
					}
					title += ")";
				}
				else
				{
					title = trackTitle;
				}
				if (item.hasShareableUri())
				{
					if (title.length() > 0)
						title += " ";
					title += item.uri;
				}
			}
			else
			{
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
				{
					title = item.uri;
				}
			}
		}
		// The listening_to format string takes the built text as its argument; an empty text stays
		// empty so callers can fall back to the app name.
		title = title.length() == 0 ? "" : getString(R.string.listening_to, title);
		return title;
	}

	/**
	 * Polls the player once a second while it plays, rescheduling itself on the seek bar; it stops
	 * when the player is not playing, or when onStop has nulled seekBar.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService == null)
				return;
			if (seekBar != null)
			{
				int position = audioService.getCurrentPosition();
				// A position of -1 means unknown and is shown as 0:00; ProgressBar clamps the -1
				// passed to setProgress up to its minimum.
				if (position != -1)
				{
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
				else
				{
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressRunnable, 1000L);
				}
				return;
			}
			traceProgress();
		}
	};

	/**
	 * True only when a service is bound, a playlist exists and the service holds this same
	 * playlist.
	 */
	private boolean isPlayingCurrent()
	{
		boolean result = false;
		if (audioService != null && playlist != null)
		{
			result = playlist.isSamePlaylist(audioService.getPlaylist());
		}
		return result;
	}

	private boolean canWriteSettings()
	{
		boolean result = true;
		// Before API 23 no runtime grant is needed to write system settings, so the result stays
		// true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * The cache service resolves the name to a path; a null or empty name, or an unbound service,
	 * counts as no file.
	 */
	private boolean cachedFileExists(String fileName)
	{
		return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Stores the first fully visible row, which refreshList scrolls back to, plus the playlist's
	 * playback state and current index; called from onPause and before a refresh.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			// -1 means no row is fully visible, for example an empty list, and is stored as 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) listIndex = 0;
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt(LIST_INDEX_PREF, listIndex);
					if (playlist != null)
					{
						// Only written when a playlist exists; the list index is written either
						// way.
						editor.putString(STATE_SAVED_PLAYING, playlist.playbackState.name());
						int index = playlist.getCurrentIndex();
						editor.putInt(STATE_SAVED_TRACK, index);
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Named file shared by every instance, unlike getPreferences, which is private to this
	 * activity.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode result = null;
		SharedPreferences preferences = getPrefs();
		if (preferences != null)
		{
			// The default is SEQUENTIAL's name, so a result is produced whenever preferences
			// exist; a stored string that is not a constant name makes valueOf throw.
			result = Playlist.ShuffleMode.valueOf(preferences.getString(PLAYLIST_MODE_PREF, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		// The playlist, then the service, then SEQUENTIAL are used only when no preferences object
		// was returned.
		if (result == null)
		{
			if (playlist != null)
				result = playlist.shuffleMode;
			else if (audioService != null)
				result = audioService.getShuffleMode();
			else
				result = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return result;
	}

	/**
	 * Same scheme as getShuffleMode, defaulting to OFF.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode result = null;
		SharedPreferences preferences = getPrefs();
		if (preferences != null)
		{
			result = Playlist.RepeatMode.valueOf(preferences.getString(REPEAT_MODE_PREF, Playlist.RepeatMode.OFF.name()));
		}
		if (result == null)
		{
			if (playlist != null)
				result = playlist.repeatMode;
			else if (audioService != null)
				result = audioService.getRepeatMode();
			else
				result = Playlist.RepeatMode.OFF;
		}
		return result;
	}

	/**
	 * Takes the bound player, refreshes the playback area, and reconciles the two playlists before
	 * any pending automatic start is played.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder exposes the service through serviceRef; if that reference is empty,
			// audioService is null and the null-checked steps below are skipped.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();
			traceProgress();
			if (audioService != null && isPlayingCurrent() && audioService.getState() == AudioService.PlaybackState.Paused)
				startProgressBlink();

			if (playlist != null && audioService != null)
			{
				Playlist currentPlaylist = audioService.getPlaylist();
				// If the service already holds a non-empty copy of this same playlist, the
				// activity adopts the service's object so both share one current index and state;
				// a different playlist is left alone.
				if (currentPlaylist != null && currentPlaylist.size() != 0)
				{
					if (playlist.isSamePlaylist(currentPlaylist))
					{
						playlist = currentPlaylist;
						audioService.playlistOffset = 0;
						audioService.setContinuePlayback(false);
						traceCache();
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(currentPlaylist);
					}
				}
				else
				{
					// A service with no playlist, or an empty one, is handed this activity's
					// playlist.
					audioService.setPlaylist(playlist);
					audioService.playlistOffset = 0;
					audioService.setContinuePlayback(false);
				}
				traceCache();
				// A track index from the launching intent takes priority over autoStartPending;
				// both are cleared so a later reconnection does not start playback again.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoStartPending = false;
				}
				else
				{
					if (autoStartPending)
					{
						playTrack(0);
						autoStartPending = false;
					}
				}
			}
			updateModeIcons();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; audioService keeps its last value until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			// The older shared cache file is merged before this activity's own cache file is
			// opened.
			cacheService.mergeCache("audio_cache.dat");
			cacheService.openCache("Audio364534_cache.dat");
			traceCache();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Clears the bound flag and the holder reference; cacheService itself keeps its value.
			cacheBound = false;
			serviceHolder = null;
			traceCache();
		}
	};

	/**
	 * statusText is updated even when no title view is found; the view is looked up lazily, and
	 * onStop and playTrack null the cached view so the next call finds it again.
	 */
	private void setTrackTitle(String text)
	{
		statusText = text;
		if (titleView == null)
			titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null)
		{
			titleView.setText(text);
		}
	}

	/**
	 * Lazily finds and caches the elapsed-time view; without it the call has no effect.
	 */
	private void setCurrentTime(String text)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	private void setTotalTime(String text)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}

	/**
	 * The seek bar is looked up if onStop cleared it, then progress and the elapsed label go back
	 * to zero.
	 */
	private void resetProgress()
	{
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

	/**
	 * The ticker blinks the elapsed time; nothing happens if it does not exist.
	 */
	private void startProgressBlink()
	{
		if (progressTicker != null)
			progressTicker.start();
	}

	/**
	 * Only runs when the time view is cached; it forces the view visible so stopping mid-blink
	 * cannot leave it hidden.
	 */
	private void stopProgressBlink()
	{
		if (progressTicker != null && currentTimeView != null)
		{
			progressTicker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	// Blinks the current time while playback is paused.
	private BlinkController progressTicker = new BlinkController(
		new Runnable()
		{
			@Override
			public void run()
			{
				// Each tick applies the stored flag and then flips it, so ticks alternate between
				// visible and invisible.
				if (currentTimeView != null)
				{
					currentTimeView.setVisibility((progressVisible) ? View.VISIBLE : View.INVISIBLE);
					progressVisible = ! progressVisible;
				}
			}
		}
	);

	/**
	 * Both icons are drawn from the stored preferences, not from the playlist fields.
	 */
	private void updateModeIcons()
	{
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * Handles the transport buttons; play, pause and stop go to the service as intents, while
	 * previous and next only go there when the service plays this playlist.
	 */
	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int id = v.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					// The service gets this playlist first so the TRACK_INDEX sent with the play
					// intent refers to this list; without a playlist the index is 0.
					audioService.setPlaylist(playlist);
					audioService.playlistOffset = 0;
					int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
					// Sent through startService so the play request reaches the service as a
					// started command using its own play action.
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev710560.app830307.extra.TRACK_INDEX", trackIndex);
					intent.putExtra(PLAYER_TYPE, 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				// Pause and stop need a bound service; otherwise the tap is ignored.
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
				if (isPlayingCurrent())
				{
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					// With the service busy elsewhere, previous only moves this playlist's current
					// index and redraws; nothing starts playing. A missing playlist shows an error
					// toast.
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
				if (isPlayingCurrent())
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
				// Any mode other than SEQUENTIAL counts as on, so a tap always switches between
				// SEQUENTIAL and SHUFFLE.
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					String state = getString(R.string.audio_shuffle_is_on);
					Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					setShuffleMode(shuffleMode, state);
				}
				else
				{
					String state = getString(R.string.audio_shuffle_is_off);
					Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					setShuffleMode(shuffleMode, state);
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// Each tap advances the cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF, saving
				// the mode and showing a prompt.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode)
				{
					case OFF:
						Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
						String prompt = getString(R.string.repeating_current_song);
						setRepeatMode(mode, prompt);
						break;

					case ONE_TRACK:
						mode = Playlist.RepeatMode.ALL_TRACKS;
						prompt = getString(R.string.repeating_all_songs);
						setRepeatMode(mode, prompt);
						break;

					case ALL_TRACKS:
						mode = Playlist.RepeatMode.OFF;
						prompt = getString(R.string.repeat_is_off);
						setRepeatMode(mode, prompt);
						break;

					default:
						break;
				}
			}
		}
	}

	@Override
	public final void onItemClick(int index)
	{
		// Negative indexes are ignored.
		if (index < 0) return;

		playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateContextMenu(ContextMenu menu, int i)
	{
		// The group id carries the action and the item id carries the track index, which
		// onContextItemSelected reads back: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share.
		if (playlist != null && playlist.isValidIndex(i))
		{
			AudioItem item = playlist.getItem(i);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, i, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			// The ringtone entry also needs telephony; see hasTelephony.
			if (ringtoneAllowed && hasTelephony())
			{
				menu.add(1, i, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed)
			{
				menu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed)
			{
				menu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed)
			{
				menu.add(4, i, 0, R.string.audio_context_menu_share);
			}
		}
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener okClicked, DialogInterface.OnCancelListener cancelClicked)
	{
		// Cancel is wired to okClicked as well, which tells the buttons apart by which; closing
		// the dialog by back or outside touch calls cancelClicked instead.
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, okClicked)
			.setNegativeButton(android.R.string.cancel, okClicked)
			.setOnCancelListener(cancelClicked)
			.create()
			.show();
	}

	/**
	 * Records the pending request, then asks first; OK opens the system write-settings screen for
	 * this package, whose result arrives in onActivityResult with
	 * PERMISSION_REQUEST_WRITE_SETTINGS.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int trackIndex)
	{
		pendingPermRequest = requestCode;
		pendingPermArg = trackIndex;
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Any answer other than OK, including Cancel, clears the pending request.
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev710560.app830307"));
						startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
						break;

					default:
						pendingPermRequest = -1;
						pendingPermArg = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingPermRequest = -1;
				pendingPermArg = -1;
			}
		});
	}

	/**
	 * Maps a RingtoneManager type to its display name; any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		String result = "";
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				result = getString(R.string.ringtone);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				result = getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_ALARM:
				result = getString(R.string.alarm_sound);
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return result;
	}

	private void setAsRingtone(int trackIndex, int ringtoneType)
	{
		// Checks run in order, each showing a toast and returning on failure: external storage
		// mounted, playlist present, index valid, not a live stream, and telephony for the
		// ringtone type.
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state))
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null)
		{
			AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
			if (item != null)
			{
				// A null item from an invalid index falls through to the could-not-get-item toast
				// below.
				if (item.type.isLiveStream())
				{
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					return;
				}
				// Notification and alarm sounds are still allowed without telephony.
				if (! hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
				{
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.mivorio.dev710560.app830307.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.mivorio.dev710560.app830307.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.mivorio.dev710560.app830307.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
				startService(intent);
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
	}

	/**
	 * Dispatches on the group id with the item id as the track index; handled groups return true
	 * even when a gate flag blocked the action.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int i = item.getItemId();
		// An item id of -1 carries no track index and goes straight to the superclass.
		if (i == -1)
		{
			return super.onContextItemSelected(item);
		}
		int type = item.getGroupId();
		Intent intent = null;
		switch (type)
		{
			// Groups 1 to 3 need write-settings access first and then storage permission; for
			// example on API 23 or later without write access, the dialog leads to the settings
			// screen, then onActivityResult, then handleStoragePermission and finally
			// setAsRingtone.
			case 1:
				if (ringtoneAllowed)
				{
					if (canWriteSettings())
						handleStoragePermission(SET_RINGTONE_REQUEST, i);
					else
						requestWriteSettingsPermission(SET_RINGTONE_REQUEST, i);
				}
				break;

			case 2:
				if (notificationAllowed)
				{
					if (canWriteSettings())
						handleStoragePermission(SET_NOTIFICATION_REQUEST, i);
					else
						requestWriteSettingsPermission(SET_NOTIFICATION_REQUEST, i);
				}
				break;

			case 3:
				if (alarmAllowed)
				{
					if (canWriteSettings())
						handleStoragePermission(SET_ALARM_REQUEST, i);
					else
						requestWriteSettingsPermission(SET_ALARM_REQUEST, i);
				}
				break;

			// The share text is built from the selected row; an empty result falls back to the app
			// name, and the chooser starts only when an intent was built.
			case 4:
				if (shareAllowed)
				{
					if (playlist != null)
					{
						AudioItem playlistItem = playlist.getItem(i);
						if (playlistItem != null)
						{
							String message = buildTitle(playlistItem);
							if (message.length() == 0)
							{
								int station  = stationIndex;
								message = getString(R.string.listening_to, AppStrings.appName(this, station));
							}
							intent = new Intent("android.intent.action.SEND");
							intent.setType("text/plain");
							intent.putExtra("android.intent.extra.TEXT", message);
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

			// Only stores the item and opens the progress dialog; onPrepareDialog starts the
			// actual fetch.
			case 6:
				if (playlist != null)
				{
					AudioItem playlistItem = playlist.getItem(i);
					if (playlistItem != null)
					{
						playlistItem.type.isLiveStream();
						pendingItem = playlistItem;
						showDialog(GET_INFO);
					}
				}
				break;

			// Download then play: a play intent naming this track, playlist and title is wrapped
			// in a PendingIntent and handed to the cache service to fire once the download
			// finishes.
			case 11:
				if (playlist != null)
				{
					AudioItem playlistItem = playlist.getItem(i);
					if (playlistItem != null && playlistItem.isDownloadable() && !playlistItem.type.isLiveStream())
					{
						// A separate request code from IdGenerator.next() is used for each
						// PendingIntent; PendingIntent.getService returns an existing one when
						// both the request code and an equal intent match.
						int requestCode = IdGenerator.next();
						// Play the item when downloading is done.
						Playlist workingPlaylist = playlist;
						String key = playlistItem.title;
						intent = new Intent("com.mivorio.dev710560.app830307.audio.action.PLAY", null, this, AudioService.class);
						intent.putExtra("com.mivorio.dev710560.app830307.extra.TRACK_INDEX", i);
						intent.putExtra(PLAYER_TYPE, 0);
						if (workingPlaylist != null)
							intent.putExtra("com.mivorio.dev710560.app830307.extra.PLAYLIST_ID", workingPlaylist.id);
						intent.putExtra("com.mivorio.dev710560.app830307.extra.PLAYLIST_MANAGER_PREFIX", Audio364534_PlaylistManager.getPrefix());
						if (key != null && ! key.isEmpty())
							intent.putExtra("com.mivorio.dev710560.app830307.extra.TITLE", key);

						// Lets the playlist be loaded again before the downloaded item is played.
						Intent loadIntent = Audio364534_PlaylistManager.createLoadIntent(this, MY_PLAYLIST_FILENAME);
						// The reload request is nested as its own PendingIntent so the playlist
						// can be loaded again before the downloaded track plays.
						intent.putExtra("com.mivorio.dev710560.app830307.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

						// A null PendingIntent is treated as failure and reported with a toast.
						PendingIntent pending = PendingIntent.getService(this, requestCode, intent, 0);
						if (pending != null)
						{
							// With a bound cache service the download is requested directly;
							// otherwise the service is started with a DOWNLOAD intent carrying the
							// same uri, autoplay flag and PendingIntent.
							if (cacheService != null)
							{
								String uri = playlistItem.uri;
								cacheService.download(uri, false, true, pending);
							}
							else
							{
								intent = new Intent("com.mivorio.dev710560.app830307.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev710560.app830307.extra.FROM_URI", playlistItem.uri);
								intent.putExtra("com.mivorio.dev710560.app830307.extra.AUTOPLAY", true);
								intent.putExtra("com.mivorio.dev710560.app830307.extra.AUTOPLAY_INTENT", pending);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			// Download only, with autoplay false; the same direct-or-intent choice as above
			// applies.
			case 12:
				if (playlist != null)
				{
					AudioItem playlistItem = playlist.getItem(i);
					if (playlistItem != null && playlistItem.isDownloadable() && !playlistItem.type.isLiveStream())
					{
						if (cacheService != null)
						{
							String uri = playlistItem.uri;
							cacheService.download(uri);
						}
						else
						{
							intent = new Intent("com.mivorio.dev710560.app830307.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev710560.app830307.extra.FROM_URI", playlistItem.uri);
							intent.putExtra("com.mivorio.dev710560.app830307.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;

			// Cancelling needs a bound cache service; without one the selection does nothing.
			case 13:
				if (playlist != null && cacheService != null)
				{
					AudioItem playlistItem = playlist.getItem(i);
					if (playlistItem != null)
					{
						String uri = playlistItem.uri;
						cacheService.cancelDownload(uri);
					}
				}
				break;

			// Both groups simply play the selected track.
			case 14:
			case 15:
				playTrack(i);
				getEventName();
				getActivityTitleForAnalytics();
				break;

			// Pause and stop apply only when the row is the service's current track of this
			// playlist; otherwise nothing is sent.
			case 16:
				if (audioService != null)
				{
					if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(i))
					{
						audioService.playlistOffset = 0;
						audioService.setContinuePlayback(false);
						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;

			case 17:
				if (audioService != null)
				{
					if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(i))
					{
						audioService.playlistOffset = 0;
						audioService.setContinuePlayback(false);
						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;

			// Resets the saved position: the current track is also seeked to 0 in the player;
			// other tracks only have their cached position zeroed. A bound player is required even
			// for the second case.
			case 18:
				if (audioService != null)
				{
					if (playlist != null)
					{
						boolean updated = false;
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(i))
						{
							audioService.playlistOffset = 0;
							audioService.setContinuePlayback(false);
							audioService.seekTo(0);
							if (cacheService != null)
							{
								String uri = playlist.getUri(i);
								cacheService.setPosition(uri, 0);
							}
							updated = true;
						}
						else if (cacheService != null)
						{
							String uri = playlist.getUri(i);
							cacheService.setPosition(uri, 0);
							updated = true;
						}
						if (updated)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			// Deletes the cached file, directly or by a DELETE intent when the cache service is
			// not bound.
			case 19:
				if (playlist != null)
				{
					AudioItem playlistItem = playlist.getItem(i);
					if (playlistItem != null)
					{
						if (cacheService != null)
						{
							String uri = playlistItem.uri;
							cacheService.delete(uri);
						}
						else
						{
							intent = new Intent("com.mivorio.dev710560.app830307.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev710560.app830307.extra.FROM_URI", playlistItem.uri);
							startService(intent);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}
		// Reached for every listed group, so those selections are reported handled even when
		// nothing was done.
		return true;
	}

	/**
	 * Track index from the launching intent to play once ready; -1 means none.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Builds the controls and list, restores saved state, then either waits on or starts a
	 * playlist load, or builds the playlist directly when it is not expandable.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio364534_activity_title);

		// The controls layout is inflated into the stub; if inflate returns null the stub is
		// hidden.
		ViewStub toolbarContainer = (ViewStub) findViewById(R.id.music_controls);
		if (toolbarContainer != null)
		{
			toolbarContainer.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID, the inflated root keeps the id from its own layout.
			toolbarContainer.setInflatedId(View.NO_ID);
			if (toolbarContainer.inflate() == null)
				toolbarContainer.setVisibility(View.GONE);
		}

		// Play and pause buttons are cached because updatePlayPauseButtons toggles them often; the
		// other buttons only need the click listener.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null)
			button.setOnClickListener(this);
		button = (ImageButton) findViewById(R.id.next);
		if (button != null)
			button.setOnClickListener(this);
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null)
			button.setOnClickListener(this);
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null)
			button.setOnClickListener(this);

		boolean showingTrackInfoSaved = false;

		// The layout must contain the recycler, since it is used without a null check here and in
		// later calls.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);
			// A saved pendingItem counts as info being shown, which makes the load below use a max
			// age of 0.
			pendingItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			if (pendingItem != null)
				showingTrackInfoSaved = true;
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT);
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			startProgressPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}
		// Only the auto-play index is used from the launching intent.
		Intent intent = getIntent();
		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
			intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
		}
		autoStartPending = false;

		// When the manager is already loading, no new request is made; expandability is only
		// recomputed on a fresh start, and the spinner is shown if an expand is running.
		if (Audio364534_PlaylistManager.isLoading(this))
		{
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio364534_track_types, R.array.Audio364534_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio364534_PlaylistManager.isExpanding(this))
				showRefreshItem();
		}
		else
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio364534_track_types, R.array.Audio364534_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// Normally the saved playlist is loaded with a max age of one day; while track
				// info is shown or being fetched, 0 is passed instead.
				boolean expired = (! showingTrackInfo && ! showingTrackInfoSaved);
				loadPlaylist(expired ? DateUtils.DAY_IN_MILLIS : 0);
			}
			else
			{
				// Non-expandable playlists are built at once from the four resource arrays, with
				// the stored modes and this class as owner, and shown straight away.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Audio364534/playlist_830307_710560_364534";
				Playlist.PlaylistExpander expander = builder.fromResources(this,
						R.array.Audio364534_track_files,
						R.array.Audio364534_track_titles,
						R.array.Audio364534_track_descriptions,
						R.array.Audio364534_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = this.getClass().getName();
				playlist = expander.build();
				refreshList();
			}
		}

		setVolumeControlStream(VOLUME_CONTROL_TYPE);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);

		// The rotation is recorded once here.
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// DEFAULT_COLOR makes the control colours come from the toolbar theme until a swatch
		// arrives.
		applyThemeColors(DEFAULT_COLOR);
	}

	/**
	 * Sentinel meaning use the theme colour; as a colour int it equals opaque white (0xFFFFFFFF),
	 * so a white text colour is also taken as the default.
	 */
	private static final int DEFAULT_COLOR = -1;

	/**
	 * A real toolbar colour repaints the controls' background; the text colour is applied either
	 * way.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int textColor)
	{
		if (toolbarColor != -1)
		{
			this.toolbarColor = toolbarColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null)
				controls.setBackgroundColor(this.toolbarColor);
		}
		applyThemeColors(textColor);
	}

	/**
	 * Primary controls and texts take the accent colour; shuffle and repeat take the theme's
	 * inactive colour derived from it, or the accent colour itself when no toolbar theme exists.
	 */
	private void applyThemeColors(int toolbarTextColor)
	{
		int theme;
		if (toolbarTextColor == DEFAULT_COLOR)
		{
			theme = ThemeUtils.themeAttrResId(this, R.attr.toolbar_theme);
			if (theme != 0)
				this.accentColor = ThemeUtils.textColor(ThemeUtils.themed(this, theme));
		}
		else
			this.accentColor = toolbarTextColor;
		secondaryColor = this.accentColor;
		theme = ThemeUtils.themeAttrResId(this, R.attr.toolbar_theme);
		if (theme != 0)
			this.secondaryColor = ThemeUtils.inactiveColor(ThemeUtils.themed(this, theme), this.accentColor);

		ImageView playIcon = (ImageView) findViewById(R.id.play);
		if (playIcon != null)
			playIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
		if (pauseIcon != null)
			pauseIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		TextView titleText = (TextView) findViewById(R.id.track_title);
		if (titleText != null)
			titleText.setTextColor(accentColor);

		TextView currentText = (TextView) findViewById(R.id.time_current);
		if (currentText != null)
			currentText.setTextColor(accentColor);

		ImageView prevIcon = (ImageView) findViewById(R.id.prev);
		if (prevIcon != null)
			prevIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		ImageView nextIcon = (ImageView) findViewById(R.id.next);
		if (nextIcon != null)
			nextIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null)
			shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null)
			repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

		TextView totalText = (TextView) findViewById(R.id.time_total);
		if (totalText != null)
			totalText.setTextColor(accentColor);
	}

	/**
	 * Creates the two managed dialogs; the track-info view is kept in trackInfoView so
	 * onPrepareDialog and onSaveInstanceState can reach it.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		ProgressDialog progress;
		switch (id)
		{
			// Both OK and cancelling clear showingTrackInfo, so the dialog is not restored after
			// the user closed it.
			case TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
				dialog = builder
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
				break;

			// Cancelling the progress dialog cancels a running fetch and removes the dialog, so
			// the next showDialog(GET_INFO) creates it anew; with no task running the cancel does
			// nothing more.
			case GET_INFO:
				progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface di)
						{
							if (currentTask != null)
							{
								currentTask.cancel(true);
								currentTask = null;
								pendingItem = null;
								removeDialog(GET_INFO);
							}
						}
					}
				);
				dialog = progress;
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// When shown, share is forced into the action bar with its icon; otherwise it is removed.
		if (shareMenuShown)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);
		// Refresh is kept only for expandable playlists, and a spinner requested earlier is shown
		// now that the item exists.
		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressPending)
				showRefreshItem();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);
	}

	/**
	 * Cancels any running info fetch and drops the service reference.
	 */
	@Override
	protected void onDestroy()
	{
		if (currentTask != null)
		{
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		int i = item.getItemId();
		Playlist.ShuffleMode shuffleMode;
		Playlist.RepeatMode repeatMode;
		switch (i)
		{
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			// The scroll position is saved first so refreshList can restore it when the expanded
			// list arrives.
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.share:
			{
				String message = "";
				// A prepared player supplies the now-playing text, ignoring the no_track text,
				// plus the current item's shareable uri.
				if (audioService != null && audioService.isPrepared())
				{
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && ! title.equals(getString(R.string.no_track)))
					{
						message = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasShareableUri())
					{
						if (message.length() > 0)
							message += " ";
						message += currentItem.uri;
					}
				}
				else
				{
					// Without a prepared player the text is built from the playlist's current
					// item, when there is one.
					if (playlist != null && playlist.getCurrentIndex() != -1)
					{
						AudioItem playlistItem = playlist.getCurrentItem();
						message = buildTitle(playlistItem);
					}
				}
				// An empty message always falls back to the app name.
				if (message.length() == 0)
				{
					int station  = stationIndex;
					message = getString(R.string.listening_to, AppStrings.appName(this, station));
				}
				Intent intent = new Intent("android.intent.action.SEND");
				intent.setType("text/plain");
				intent.putExtra("android.intent.extra.TEXT", message);
				startActivity(intent);
				handled = true;
				break;
			}

			// The shuffle items do not set handled, so the superclass also receives them.
			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				break;

			case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				break;

			// The repeat items act only when a playlist exists; otherwise they fall through to the
			// superclass.
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;

			case R.id.stop:
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;

			default:
				break;
		}
		if (! handled)
			handled = super.onOptionsItemSelected(item);
		return handled;
	}

	/**
	 * Applies the mode to the service and this playlist, redraws the icon and saves it; the
	 * preference is what getRepeatMode returns later, so it must be written.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String prompt)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		updateRepeatIcon(repeatMode);
		// commit writes synchronously before the optional prompt is shown.
		SharedPreferences preferences = getPrefs();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(REPEAT_MODE_PREF, repeatMode.name());
				editor.commit();
			}
		}
		if (prompt != null && prompt.length() > 0)
		{
			showToast(prompt);
		}
	}

	/**
	 * Shuffles this playlist and redraws, then updates the service's playlist, saves the mode and
	 * shows the optional prompt.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String prompt)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
			if (recyclerView.getAdapter() != null) recyclerView.getAdapter().notifyDataSetChanged();
		}
		// The service's list is reshuffled unless hasSameOrder reports it already in this
		// playlist's order, so it is not shuffled a second time.
		Playlist currentPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (currentPlaylist != null)
		{
			currentPlaylist.shuffleMode = shuffleMode;
			boolean skipShuffle = false;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && playlist != null)
			{
				if (currentPlaylist.hasSameOrder(playlist))
					skipShuffle = true;
			}
			if (! skipShuffle && shuffleMode == Playlist.ShuffleMode.SHUFFLE) currentPlaylist.shuffle();
		}
		updateShuffleIcon(shuffleMode);
		SharedPreferences preferences = getPrefs();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(PLAYLIST_MODE_PREF, shuffleMode.name());
				editor.commit();
			}
		}
		if (prompt != null && prompt.length() > 0)
		{
			showToast(prompt);
		}
	}

	/**
	 * One Toast is reused so a quick series of prompts replaces the text instead of queueing.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * The track index comes from pendingPermArg; the pending state is cleared for every request
	 * code, including the superclass's.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, final String[] permissions, final int[] grantResults)
	{
		switch (requestCode)
		{
			case SET_RINGTONE_REQUEST:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingPermArg, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case SET_NOTIFICATION_REQUEST:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingPermArg, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case SET_ALARM_REQUEST:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingPermArg, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermRequest = -1;
		pendingPermArg = -1;
	}

	/**
	 * Records the pending request, then acts at once if storage permission is granted, or asks for
	 * it, first through a rationale dialog when the system says one should be shown.
	 */
	private void handleStoragePermission(final int requestCode, final int trackIndex)
	{
		pendingPermRequest = requestCode;
		pendingPermArg = trackIndex;
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// The rationale's OK requests with pendingPermRequest as it stands when tapped; Cancel
			// or dismissal clears the pending state.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio364534.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermRequest);
								break;

							default:
								pendingPermRequest = -1;
								pendingPermArg = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingPermRequest = -1;
						pendingPermArg = -1;
					}
				});
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
		else
		{
			// Already granted: the ringtone type is chosen from the request code and the pending
			// state is cleared.
			switch (requestCode)
			{
				case SET_RINGTONE_REQUEST:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case SET_NOTIFICATION_REQUEST:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case SET_ALARM_REQUEST:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}
			pendingPermRequest = -1;
			pendingPermArg = -1;
		}
	}

	/**
	 * Asks the manager to load the saved playlist file, passing the max age through; the outcome
	 * arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long expiredMilliseconds)
	{
		Intent intent = new Intent("com.mivorio.dev710560.app830307.Audio364534.PlaylistManager.action.LOAD", null, this, Audio364534_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.FILENAME", MY_PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.MAX_AGE_MILLISECS", expiredMilliseconds);
		startService(intent);
	}

	/**
	 * Asks the manager to rebuild the playlist from the resource arrays and save it afterwards;
	 * the manager's current playlist is first set to one built only from the path, owner and
	 * current modes.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev710560.app830307.Audio364534.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio364534_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Audio364534/playlist_830307_710560_364534";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		// Set before the request starts, so the manager has this playlist when it handles the
		// expand.
		Audio364534_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.FILES_RES_ID", R.array.Audio364534_track_files);
		intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio364534_track_titles);
		intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio364534_track_descriptions);
		intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio364534_track_types);
		intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.FILENAME", MY_PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshItem();
	}

	/**
	 * On return from the settings screen the grant is checked again; if granted and a request is
	 * pending, the storage-permission step continues it.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case PERMISSION_REQUEST_WRITE_SETTINGS:
				if (canWriteSettings())
				{
					if (pendingPermRequest != -1 && pendingPermArg != -1)
					{
						handleStoragePermission(pendingPermRequest, pendingPermArg);
					}
				}
				else
				{
					pendingPermRequest = -1;
					pendingPermArg = -1;
				}
				break;

			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Expands the spinner when the menu item exists; otherwise remembers the request for
	 * onCreateOptionsMenu.
	 */
	private void showRefreshItem()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressPending = false;
		}
		else
			startProgressPending = true;
	}

	/**
	 * The pending flag is cleared even without a menu item, so a later menu creation does not show
	 * the spinner.
	 */
	private void hideRefreshItem()
	{
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		startProgressPending = false;
	}

	/**
	 * Saves scroll position and playback state whenever the screen loses focus.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		savePlaybackState();
		configChanging = false;
	}

	/**
	 * Fills the managed dialogs each time they are shown: the info dialog from the stored fields,
	 * the progress dialog by starting the fetch for pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case TRACK_INFO:
			{
				// Skipped unless info is being shown and the view exists; each section below shows
				// its heading, line and text only when its text is non-empty and hides all three
				// otherwise.
				if (! showingTrackInfo || trackInfoView == null) break;
				TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (title != null)
				{
					String trackTitle = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
					title.setText(trackTitle);
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
					if (artist != null)
					{
						artist.setText(trackInfoArtist);
						artist.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null) artistHeading.setVisibility(View.GONE);
					if (artistLine != null) artistLine.setVisibility(View.GONE);
					if (artist != null) artist.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
					if (album != null)
					{
						album.setText(trackInfoAlbum);
						album.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null) albumHeading.setVisibility(View.GONE);
					if (albumLine != null) albumLine.setVisibility(View.GONE);
					if (album != null) album.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
					if (year != null)
					{
						year.setText(trackInfoYear);
						year.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null) yearHeading.setVisibility(View.GONE);
					if (yearLine != null) yearLine.setVisibility(View.GONE);
					if (year != null) year.setVisibility(View.GONE);
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcast != null)
					{
						shoutcast.setText(trackInfoShoutcast);
						shoutcast.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
					if (shoutcast != null) shoutcast.setVisibility(View.GONE);
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
					if (description != null)
					{
						description.setText(trackInfoDescription);
						description.setVisibility(View.VISIBLE);

						// The saved scroll offset is applied in a posted runnable, after the
						// dialog has been laid out.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							scrollView.post(
								new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								}
							);
						}
					}
				}
				else
				{
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
					if (description != null) description.setVisibility(View.GONE);
				}
				break;
			}

			// Chooses how to fetch info: stream metadata for live streams, the asset's header for
			// bundled files, or a remote read for other uris.
			case GET_INFO:
			{
				final AudioItem item = pendingItem;
				if (item != null)
				{
					// A live stream whose last fetch failed is shown with empty metadata without
					// fetching again; a failure records its uri, and format errors are handled
					// like I/O errors.
					if (item.type.isLiveStream())
					{
						if (hasNewHtml(item.uri))
						{
							pendingItem = item;
							MetadataFetchErrorListener listener = new MetadataFetchErrorListener()
							{
								@Override
								public void remoteMetadataFetched(TrackMetadata metadata)
								{
									showTrackInfo(item, metadata);
								}

								@Override
								public void ioErrorOccurred(String errorMessage)
								{
									lastBadHtml = item.uri;
									showTrackInfo(item, TrackMetadata.empty());
								}

								@Override
								public void fileFormatErrorOccurred(String errorMessage)
								{
									ioErrorOccurred(errorMessage);
								}
							};
							MetadataFetchTask task = new MetadataFetchTask(listener);
							currentTask = task;
							task.execute(new String[]{item.uri});
							break;
						}
						showTrackInfo(item, TrackMetadata.empty());
						break;
					}
					// File and remote read errors close the progress dialog and show a toast
					// instead of the info dialog.
					pendingItem = item;
					TrackHeaderListener listener = new TrackHeaderListener()
					{
						@Override
						public void trackHeaderRead(AudioItem trackItem, TrackMetadata metadata)
						{
							showTrackInfo(trackItem, metadata);
						}

						@Override
						public void fileErrorOccurred(String title, String artist, final String message)
						{
							showError(message);
						}

						@Override
						public void remoteErrorOccurred(final String errorMessage)
						{
							showError(errorMessage);
						}
					};
					// Bundled assets are opened here and the file descriptor passed to the task.
					if (item.isAsset())
					{
						AssetInfoTask task = new AssetInfoTask(listener);
						currentTask = task;
						task.item = item;
						try
						{
							String uri = item.uri;
							String folder = (playlist != null) ? playlist.folder : null;
							// For example folder "music" and uri "a.mp3" give "music/a.mp3"; a
							// null or empty folder leaves "a.mp3".
							String path = (folder != null && ! "".equals(folder)) ? folder + "/" + uri : uri;
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						}
						catch (IOException exception)
						{
							// If the asset cannot be opened, the fetch state is cleared and the
							// info dialog is shown with empty metadata.
							exception.printStackTrace();
							currentTask = null;
							pendingItem = null;
							if (uiHandler != null)
								uiHandler.post(
									new Runnable()
									{
										@Override
										public void run()
										{
											showTrackInfo(item, TrackMetadata.empty());
										}
									}
								);
						}
						break;
					}
					RemoteMetadataTask task = new RemoteMetadataTask(listener);
					currentTask = task;
					task.item = item;
					task.execute(new String[]{item.uri});
					break;
				}
				// With nothing pending the progress dialog is removed in a posted runnable, after
				// this callback returns.
				if (uiHandler != null)
					uiHandler.post(
						new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(GET_INFO);
							}
						}
					);
				break;
			}

			default:
				break;
		}
	}

	/**
	 * False for a null uri or for the last uri whose stream metadata fetch failed.
	 */
	private boolean hasNewHtml(String uri)
	{
		return (uri != null && ! uri.equals(lastBadHtml));
	}

	/**
	 * Clears the fetch state at once; closing the progress dialog and the toast run on the main
	 * thread.
	 */
	private void showError(final String errorMessage)
	{
		currentTask = null;
		pendingItem = null;
		if (uiHandler != null)
			uiHandler.post(
				new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(GET_INFO);
						Toast.makeText(Audio364534.this, errorMessage, Toast.LENGTH_LONG).show();
					}
				}
			);
	}

	/**
	 * Empty metadata, null or the empty() instance compared by identity, gives just the item title
	 * and no statistics; artist, album and year are always cleared, so those sections stay hidden.
	 */
	private void fillTrackInfo(AudioItem item, TrackMetadata metadata)
	{
		if (metadata == null || metadata == TrackMetadata.empty())
		{
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		else
		{
			// For example title "Radio" and song "X" give "Radio", two line separators, then "X";
			// an empty song title leaves just "Radio".
			String cr = System.getProperty("line.separator");
			String streamTitle = metadata.getSongTitle();
			if (streamTitle.length() > 0) trackInfoTitle = item.title + cr + cr + streamTitle;
			else trackInfoTitle = item.title;
			// A non-zero status selects the online text; the statistics are five lines joined with
			// the line separator.
			String onlineMessage = getString((metadata.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
			trackInfoShoutcast = onlineMessage + cr +
				getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + cr +
				getString(R.string.metadata_peak_listeners, metadata.peakListeners) + cr +
				getString(R.string.metadata_max_listeners, metadata.maxListeners) + cr +
				getString(R.string.metadata_bitrate, metadata.bitrate);
		}

		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/** Ends the pending track-info request, as showTrackInfo does first. */
	void hideTrackInfoLoading()
	{
		currentTask = null;
		pendingItem = null;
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
	 * Clears the fetch state at once; the UI steps are posted to the main thread: remove the
	 * progress dialog, fill the fields, reset the scroll and show the info dialog.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
	{
		currentTask = null;
		pendingItem = null;
		if (uiHandler != null)
		{
			uiHandler.post(
				new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(GET_INFO);
						fillTrackInfo(item, metadata);
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(TRACK_INFO);
						hasNewHtml(item.uri);
					}
				}
			);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null)
		{
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null)
			{
				// The checked shuffle item follows the stored mode: off only for SEQUENTIAL, on
				// for anything else.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int modeItemId = R.id.shuffle_mode_off;
				if (shuffleMode != Playlist.ShuffleMode.SEQUENTIAL)
					modeItemId = R.id.shuffle_mode_on;
				MenuItem checkable = subMenu.findItem(modeItemId);
				if (checkable != null)
				{
					checkable.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null)
		{
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int modeItemId = R.id.repeat_mode_off;
				switch (repeatMode)
				{
					case ONE_TRACK:
						modeItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						modeItemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem checkable = subMenu.findItem(modeItemId);
				if (checkable != null)
				{
					checkable.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Only expandable playlists are refreshed on return: re-expanded if the manager last reached
	 * EXPANDED, reloaded with a one-day max age if SAVED, left alone for any other status.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdManager.onActivityRestart();
			PlaylistStatus status = Audio364534_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	/**
	 * Marks a configuration change; onPause clears the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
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

	/**
	 * The dialog's scroll offset is captured only while it is shown; the other fields are saved
	 * every time.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingItem != null) outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
		outState.putString(LAST_BAD_7_HTML, lastBadHtml);
		outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		// trackInfoScrollY is updated from the live view so the saved value matches what the user
		// sees.
		if (showingTrackInfo)
		{
			if (trackInfoView != null)
			{
				View view = trackInfoView.findViewById(R.id.scrollview);
				if (view != null)
				{
					trackInfoScrollY = view.getScrollY();
					outState.putInt(TRACK_INFO_SCROLLY, trackInfoScrollY);
				}
			}
		}
		outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, startProgressPending);
		outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(STATUS_TEXT, statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// The player type preference is read on each start.
		streamType = PodcastPreferences.getPlayerType(this);
		// The bind uses the START action; BIND_AUTO_CREATE creates the service if it is not
		// running.
		if (! serviceBound && ! serviceBinding)
		{
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev710560.app830307.audio.action.START", null, this, AudioService.class);
			intent.putExtra(PLAYER_TYPE, 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only if its field is null, which onStop restores, so
		// repeated starts never register twice.
		if (serviceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app830307.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev710560.app830307.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev710560.app830307.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev710560.app830307.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev710560.app830307.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			serviceReceiver = new AudioServiceReceiver();
			if (serviceReceiver != null)
			{
				localBroadcastManager.registerReceiver(serviceReceiver, filter);
			}
		}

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

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app830307.Audio364534.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev710560.app830307.Audio364534.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev710560.app830307.Audio364534.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev710560.app830307.Audio364534.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev710560.app830307.Audio364534.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Runs before the connection arrives, so it usually shows the idle state;
		// onServiceConnected refreshes it again.
		updatePlaybackUi();
	}

	/**
	 * The manager's current playlist is set before the service starts, so it saves this object.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev710560.app830307.Audio364534.PlaylistManager.action.SAVE", null, this, Audio364534_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.FILENAME", MY_PLAYLIST_FILENAME);
		Audio364534_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Saves the playlist unless a save is already running, cancels the cache pass, unbinds,
	 * unregisters the receivers, drops the cached views and hides the spinner.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable && ! Audio364534_PlaylistManager.isSaving(this))
		{
			savePlaylist();
		}

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound || serviceBinding)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (serviceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(serviceReceiver);
			serviceReceiver = null;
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

		// With seekBar null, the position polling stops at its next tick and view lookups run
		// again after restart.
		titleView = null;
		seekBar = null;
		hideRefreshItem();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Sets the current index even without a service; playback starts only when the adapter has the
	 * item and a service is bound.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
			playlist.setCurrentIndex(index);
		// The adapter must already exist; it is created in refreshList.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playlistOffset = 0;
			audioService.setContinuePlayback(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev710560.app830307.extra.TRACK_INDEX", index);
			startService(intent);
			titleView = null;
			// If the binding was lost, the play intent itself is used to bind again and the UI
			// update is left to onServiceConnected.
			if (! serviceBound)
			{
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackUi();
		}
	}

	/**
	 * Hands a newly loaded copy of the playlist to the service while keeping the track it plays
	 * selected; a service playing a different playlist is left untouched.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null)
			{
				Playlist.checkConsistency();
				// Compares the service's copy with the playlist field, which callers have already
				// set to newPlaylist.
				if (! currentPlaylist.isEqualTo(playlist))
				{
					if (! currentPlaylist.isSamePlaylist(newPlaylist))
						return;
					int index = currentPlaylist.getCurrentIndex();
					// If the service's own index no longer points at its current item, the item is
					// looked up in the new list, first as an item and then by uri; for example a
					// track at index 3 before and index 5 after gives setCurrentIndex(5).
					if (index == -1 || ! AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
								index = newPlaylist.indexOfUri(currentItem.uri);
						}
						else
							index = -1;
					}
					// An index not found, -1, is not applied, so the new list keeps its own
					// current index.
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// The new list takes the player's state whenever the service has a playlist, even
				// an equal one.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playlistOffset = 0;
		}
	}

	/**
	 * Shows live progress when the service plays this playlist, otherwise resets the whole area to
	 * an idle state.
	 */
	private void updatePlaybackUi()
	{
		// The seek bar is looked up again on each call because onStop clears it.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlayingCurrent())
			{
				seekBar.setEnabled(true);
				if (audioService.isPrepared())
				{
					seekBar.setMax(audioService.getDuration());
					// The player's text replaces the title only when no title view is cached, no
					// text was set, or it shows no_track.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					int progress = audioService.getCurrentPosition();
					String time;
					if (progress != -1)
					{
						seekBar.setProgress(progress);
						time = TimeFormatter.format(progress);
					}
					else
					{
						seekBar.setProgress(0);
						time = "0:00";
					}
					setCurrentTime(time);
					int duration = audioService.getDuration();
					setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
					if (audioService.isPlaying())
						seekBar.postDelayed(progressRunnable, 1000L);
				}
				else
				{
					seekBar.setProgress(0);
				}
				// Dragging seeks the player only while this playlist is current; the elapsed label
				// follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
					{
						if (fromUser && audioService != null)
						{
							if (isPlayingCurrent())
								audioService.seekTo(progress);
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar bar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar bar)
					{
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}
			// Idle state: disabled seek bar, zero times, no_track title, no blinking, and redrawn
			// rows.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopProgressBlink();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) adapter.notifyDataSetChanged();
		}
	}

	/**
	 * True when no telephony manager is available; false only when the phone type is NONE.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private void refreshList()
	{
		if (recyclerView == null)
		{
			return;
		}

		// The adapter is created on first use and afterwards just given the new playlist.
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio364534));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		// Scrolls back to the first row saved by savePlaybackState, 0 if none was saved.
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null)
		{
			int index = preferences.getInt(LIST_INDEX_PREF, 0);
			if (layoutManager != null) layoutManager.scrollToPosition(index);
		}

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean playlistMatch = playlist.isSamePlaylist(audioService.getPlaylist());
				// A pending auto-play starts only when the player is stopped, or paused on another
				// playlist; it is never used to interrupt playback.
				if (audioService.isStopped() || (audioService.isPaused() && ! playlistMatch))
				{
					playTrack(autoPlayTrack);
				}
				// The auto-play index is dropped after one attempt, played or not.
				autoPlayTrack = -1;
			}
			else if (autoStartPending)
			{
				// Same rule for autoStartPending, starting from track 0.
				boolean playlistMatch = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && ! playlistMatch))
				{
					playTrack(0);
				}
			}
			else
			{
				// With nothing pending the method returns here, leaving autoStartPending as it is.
				return;
			}
			autoStartPending = false;
		}
	}

	/**
	 * Rotation captured in onCreate; -1 until then.
	 */
	private int displayRotation = -1;

	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			int colorId;
			// SHUFFLE keeps the current drawable with the accent tint; SEQUENTIAL restores the
			// shuffle drawable with the inactive tint.
			switch (shuffleMode)
			{
				case SHUFFLE:
					colorId = accentColor;
					break;
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					colorId = secondaryColor;
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			button.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * ONE_TRACK uses the repeat-one drawable; ALL_TRACKS and OFF use the plain repeat drawable,
	 * with accent for the active modes and the inactive colour for OFF.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
		if (button != null)
		{
			int colorId;
			switch (repeatMode)
			{
				case ONE_TRACK:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					colorId = accentColor;
					break;
				case ALL_TRACKS:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(ThemeUtils.themeAttrColor(this, R.attr.colorPrimary));
					colorId = accentColor;
					break;
				case OFF:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					colorId = secondaryColor;
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			button.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Set in onServiceConnected and cleared in onDestroy; onServiceDisconnected leaves it set.
	 */
	private AudioService audioService;

	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// Playing only counts for this playlist, so exactly one of play and pause is visible and
		// play shows whenever another playlist is playing.
		isPlaying = isPlaying && isPlayingCurrent();
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			if (isPlaying)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (isPlaying)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}
}
