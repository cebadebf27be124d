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
 * The activity is its own click listener for the control bar buttons and receives row clicks and
 * context-menu creation from PlaylistAdapter, so every user action on this screen ends up in one
 * of the methods below.
 */
public class Audio364554 extends MivorioActivity 
			   implements	View.OnClickListener, 
					PlaylistAdapter.ItemClickListener, 
					PlaylistAdapter.ContextMenuListener {
	
	/**
	 * Walks the shown playlist off the UI thread and brings each item's cache entry in line with
	 * the files on disk and with what the player is doing now. It returns a Boolean that says
	 * whether any entry was changed, and onPostExecute redraws the list only in that case. It
	 * reads the playlist, audioService and cacheService fields directly, so it sees whatever those
	 * fields hold while it runs.
	 */
	final class CacheRefreshTask extends AsyncTask<Object, Object, Object> {
		
		@Override
		protected final Object doInBackground(Object... params) {
			boolean changed = false;
			// Without both a playlist and a cache service nothing is checked and the result is
			// false, so the list is not redrawn.
			if (playlist != null && cacheService != null) {
				// Both flags are read once per run; an item is treated as downloaded only while
				// storage is usable, and queued downloads start only while downloading is allowed.
				boolean allowPlayback = NetworkState.isStorageAvailable();
				boolean allowDownload = NetworkState.isDownloadAllowed();
				
				if (audioService != null) {
					// The player's current item only counts when the service is playing this same
					// list; for any other list AudioItem.empty() is compared instead, so no row of
					// this list is treated as the one playing.
					boolean playlistMatch = playlist.isSamePlaylist(audioService.getPlaylist());
					AudioItem currentItem = playlistMatch ? audioService.getCurrentItem() : 
							AudioItem.empty();
					
					int count = playlist.size();
					for (int i = 0; i < count; i++) {
						// Cancellation is checked before each item, so a cancelled run stops part
						// way with the changes already written; AsyncTask then calls onCancelled
						// instead of onPostExecute, so the list is not redrawn.
						if (isCancelled()) return new Boolean(changed);
						
						AudioItem item = playlist.getItem(i);
						if (item == null) continue;
						
						String uri = item.uri;
						boolean isCurrentItem = item.isSameAs(currentItem);
						// Only items that already have a cache entry get their downloaded flag and
						// state reconciled; items without one can still get a play state from the
						// block further down.
						if (cacheService.contains(uri)) {
							CacheItem cacheItem = cacheService.getItem(uri);
							if (cacheItem.downloaded) {
								// A downloaded entry stays downloaded only if storage is usable
								// and its non-empty file name resolves to a file that exists;
								// otherwise the flag is cleared and the row must be redrawn.
								boolean stream = allowPlayback &&
										cacheService != null &&
										cacheItem.fileName != null &&
										cacheItem.fileName.length() > 0 &&
										(new File(
											cacheService.getFilePath(cacheItem.fileName))
										 .exists());
								if (!stream) {
									cacheService.setDownloaded(uri, false);
									changed = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								// The state says DOWNLOADED but the flag is not set: the flag is
								// set when the file is there, otherwise the state drops back to
								// NONE. Either way the entry changed, so changed is set.
								boolean stream = allowPlayback &&
										cacheService != null &&
										cacheItem.fileName != null &&
										cacheItem.fileName.length() > 0 &&
										(new File(
											cacheService.getFilePath(cacheItem.fileName))
										 .exists());
								if (stream) {
									cacheService.setDownloaded(uri, true);
								}
								else {
									cacheService.setState(uri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
							CacheItem.CacheState state = cacheItem.state;
							// Queued entries start downloading while downloads are allowed, but
							// live streams and items that are not downloadable stay queued.
							if (allowDownload && state == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									cacheService.download(item.uri);
								}
							}
							else if ((state == CacheItem.CacheState.PLAYING || 
									state == CacheItem.CacheState.STREAMING) &&
									(!playlistMatch || !isCurrentItem)) {
								// An entry still marked PLAYING or STREAMING that is not the
								// player's current item of this list is set to STOPPED, which
								// clears rows left over from an earlier track.
								cacheService.setState(uri, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}
						// The player's current item gets STREAMING or PLAYING from the live
						// service state, or PAUSED; a stopped player leaves its state as it is.
						if (playlistMatch && isCurrentItem) {
							if (audioService.isPlaying()) {
								if (audioService.isStreaming()) {
									cacheService.setState(uri, CacheItem.CacheState.STREAMING);
								}
								else {
									cacheService.setState(uri, CacheItem.CacheState.PLAYING);
								}
								changed = true;
							}
							else if (audioService.isPaused()) {
								cacheService.setState(uri, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				}
				else {
					// Without a bound player only the downloaded flags and DOWNLOADED states are
					// reconciled; no download is started and no play state is touched.
					int count = playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled()) return new Boolean(changed);
						
						AudioItem item = playlist.getItem(i);
						if (item == null) continue;
						
						String uri = item.uri;
						if (cacheService.contains(uri)) {
							CacheItem cacheItem = cacheService.getItem(uri);
							if (cacheItem.downloaded) {
								boolean stream = allowPlayback &&
										cacheService != null &&
										cacheItem.fileName != null &&
										cacheItem.fileName.length() > 0 &&
										(new File(
											cacheService.getFilePath(cacheItem.fileName))
										 .exists());
								if (!stream) {
									cacheService.setDownloaded(uri, false);
									changed = true;
								}
							}
							else {
								if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean stream = allowPlayback &&
											cacheService != null &&
											cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0 &&
											(new File(
												cacheService.getFilePath(cacheItem.fileName))
											 .exists());
									if (stream) {
										cacheService.setDownloaded(uri, true);
									}
									else {
										cacheService.setState(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			// The boxed result is what onPostExecute casts back to decide whether to redraw.
			return new Boolean(changed);
		}
		
		@Override
		protected final void onCancelled() {
			return;
		}
		
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed  = (Boolean)result;
			// The list is redrawn only when the task was not cancelled, at least one entry changed
			// and the list view exists.
			if (!isCancelled() &&
					changed && 
					(recyclerView != null)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	
	/**
	 * Receives the player's local broadcasts while the activity is started. Every broadcast is
	 * ignored while the service is playing some other playlist, so a list that is not playing
	 * keeps its idle controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if (!isServiceShowingTrack()) return;
			
			if ("com.mivorio.dev710560.app830307.broadcast.STATE_CHANGED".equals(action)) {
				String strState = intent.
						getStringExtra("com.mivorio.dev710560.app830307.extra.STATE");
				intent.getIntExtra("com.mivorio.dev710560.app830307.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlaybackState constant; Enum.valueOf throws for a
				// null or unknown name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(strState);
				
				switch (state) {
				case Preparing:
					if (audioService != null) {
						// Preparing takes the title from the service, shows the pause button,
						// stops the blinking time and resets the position to zero before the track
						// starts.
						setTrackTitle(audioService.getNowPlayingText());
					}
					// Turn on play/pause button.
					updatePlayPauseButtons(true);
					// Force the title back to now playing.
					showNowPlayingTitle();
					// Set position to 0
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;					
					
				case Playing:
					updateSeekBarUi();
					// Turn on play/pause button.
					updatePlayPauseButtons(true);
					// Force the title back to now playing.
					showNowPlayingTitle();
					break;

				case Paused:
					// Paused shows the play button and starts the blinking current-time display
					// that showNowPlayingTitle stops again on the next play or stop.
					updatePlayPauseButtons(false);
					// Show toggling title.
					if (blinkTimer != null) {
						blinkTimer.start();
					}
					break;

				case Stopped:
					// Set position to 0
					if (seekBar == null) {
						// onStop drops the seek bar reference, so a Stopped broadcast that arrives
						// after a restart looks the view up again before resetting it.
						seekBar = ((SeekBar)findViewById(R.id.seekbar));
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					// Force the title back to now playing.
					showNowPlayingTitle();
					// Clear the track title unless it already shows "no track".
					if (currentTitle != null && !currentTitle.equals(
							getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
					
				default:
					break;
				}
				
				// After any state change the rows are redrawn so they show the new play state;
				// recyclerView is set in onCreate before any receiver is registered.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev710560.app830307.broadcast.POSITION_CHANGED".equals(action)) {
				// Update seek bar
				if (seekBar != null) {
					// The position is in the same units as the seek bar maximum, which
					// updateSeekBarUi takes from getDuration, and TimeFormatter turns it into the
					// shown time text.
					int position = intent.
							getIntExtra("com.mivorio.dev710560.app830307.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.mivorio.dev710560.app830307.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Update now playing title
				String title = intent.
						getStringExtra("com.mivorio.dev710560.app830307.extra.NOW_PLAYING_TEXT");
				// A missing or empty text shows the no-track string; while the player is stopped
				// and the title is not already no-track, the title is blanked instead of showing
				// the stale text.
				if (title == null || title.length() == 0) {
					title = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == 
						AudioService.PlaybackState.Stopped && currentTitle != null && !currentTitle.equals(
						getString(R.string.no_track))) {
					title = "";
				}
				setTrackTitle(title);
			}
			else if ("com.mivorio.dev710560.app830307.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.mivorio.dev710560.app830307.broadcast.ERROR".equals(action)) {
				// Update title
				String message = intent.getStringExtra("com.mivorio.dev710560.app830307.extra.ERROR_MESSAGE");
				// An error message replaces the title only when the broadcast carries one;
				// otherwise the title is left as it is.
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver {

	    @Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        if ("com.mivorio.dev710560.app830307.SetRingtoneService.RINGTONE_SET".equals(action)){
	        }
	        else if ("com.mivorio.dev710560.app830307.SetRingtoneService.ERROR".equals(action)){
	        }
	    }
	}
	
	/**
	 * Reacts to the playlist manager service. A loaded or expanded list is taken from the
	 * manager's static shared slot rather than from the intent, replaces the shown playlist, and
	 * is handed to the player when the player had no list or already held this one.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
			if ("com.mivorio.dev710560.app830307.Audio364554.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Hand the new playlist to the player only if it had none or
				// already played the list shown here.
				boolean resetPlayer = true;
				// resetPlayer stays true only when a service is bound and it either has no
				// playlist or holds this same playlist. Example: the service playing another list
				// makes it false, so the new list does not interrupt that playback.
				if (audioService == null || 
						audioService.getPlaylist() != null && 
						!audioService.getPlaylist().isSamePlaylist(playlist)) {
					resetPlayer = false;
				}
				// The repeat and shuffle modes are read from preferences before the list is
				// swapped, so the stored user choice overrides whatever modes the loaded list
				// carries.
				Playlist.RepeatMode mode = getRepeatMode();
				Playlist.ShuffleMode sMode = getShuffleMode();
				Playlist masterPlaylist = Audio364554_PlaylistManager.getSharedPlaylist();
				if (masterPlaylist != null) {
					playlist = masterPlaylist;
					playlist.repeatMode = mode;
					playlist.shuffleMode = sMode;
					// The player's state is synced into the new list before the adapter is
					// refreshed, so the rows show the correct current track and play state on
					// first draw.
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The loaded list is written back through the manager; savePlaylist puts it
					// into the shared slot and starts the SAVE action.
					savePlaylist();
					
					if (resetPlayer) {
						// resetPlayer can only be true when audioService is non-null, so this call
						// is reached only with a bound service.
						audioService.setPlaylist(playlist);
						audioService.playlistOffset = 0;
					}
					updateSeekBarUi();
					
                    // Restore the blinking time display for a paused track
                    if (audioService != null && isServiceShowingTrack() &&
                    		audioService.getState() == AudioService.PlaybackState.Paused) {
                    	if (blinkTimer != null) {
                    		blinkTimer.start();
                    	}
                    }
				}
			}
			else if ("com.mivorio.dev710560.app830307.Audio364554.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When no saved list could be loaded, the list is rebuilt from the resource arrays
				// by the manager, which also turns the wait indicator on.
				expandPlaylist();
			}
			else if ("com.mivorio.dev710560.app830307.Audio364554.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same hand-over as PLAYLIST_LOADED, but without saving, because the expand
				// request already asked the manager to save after expanding, and without a seek
				// bar refresh.
				boolean resetPlayer = true;
				if (audioService == null || 
						audioService.getPlaylist() != null && 
						!audioService.getPlaylist().isSamePlaylist(playlist)) {
					resetPlayer = false;
				}
				Playlist.RepeatMode mode = getRepeatMode();
				Playlist.ShuffleMode sMode = getShuffleMode();
				Playlist masterPlaylist = Audio364554_PlaylistManager.getSharedPlaylist();
				if (masterPlaylist != null) {
					playlist = masterPlaylist;
					playlist.repeatMode = mode;
					playlist.shuffleMode = sMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					
					if (resetPlayer) {
						audioService.setPlaylist(playlist);
						audioService.playlistOffset = 0;
					}
				}
				// Turn the wait indicator off.
				stopRefreshAction();
			}
			else if ("com.mivorio.dev710560.app830307.Audio364554.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.mivorio.dev710560.app830307.Audio364554.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusStr = intent.
						getStringExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					// The STATUS extra must name a PlaylistStatus constant or valueOf throws; only
					// an expansion error stops the wait indicator, load and save errors change
					// nothing here.
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status) {
					case ERROR_EXPANDING:
						stopRefreshAction();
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
	 * Index passed to AppStrings.appName when share text falls back to the application name.
	 */
	int fallbackIndex = -1;
	
	/**
	 * Copies the play state of the service's playlist into the given
	 * playlist and hands it to the service.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Does nothing without a bound service or a list to hand over.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkConsistency();
				// The service list is compared with the list shown now, not with the new one. When
				// it holds an unrelated playlist the method returns early and the service keeps
				// its own list.
				if (!servicePlaylist.isEqualTo((Object) playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Don't trust the service list's index, make sure the
					// right item is current.
					int track = servicePlaylist.getCurrentIndex();
					if (track == -1 || !AudioItem.areSame(
							servicePlaylist.getItem(track), 
							audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							track = newPlaylist.indexOf(item);
							if (track == -1) {
								track = newPlaylist.indexOfUri(item.uri);
							}
						}
						else {
							track = -1;
						}
					}
					// Only restore if something valid is there now.
					if (newPlaylist.isValidIndex(track)) {
						newPlaylist.setCurrentIndex(track);
					}
				}
				// The play state is copied into the new list even when the lists are equal, so
				// adapter rows can read it from the list.
				newPlaylist.playbackState = audioService.getState();
			}
			// Reached when the service had no list or held the same playlist; the offset is reset
			// to 0 on every hand-over.
			audioService.setPlaylist(newPlaylist);
			audioService.playlistOffset = 0;
		}
	}
		
	/** Ends the pending track-info request, as showTrackInfo does first. */
	void hideTrackInfoLoading() {
		// Clearing pendingItem means onSaveInstanceState no longer stores GettingTrackInfo, so a
		// recreated activity does not restart the fetch.
		loadTask = null;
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

	/**
	 * Clears the pending request and then, on the UI handler because metadata tasks may call back
	 * from elsewhere, swaps the progress dialog for the track-info dialog. A real result adds the
	 * song title and listener and bitrate lines; an empty result or null shows only the item's own
	 * title and description.
	 */
	void showTrackInfo(final AudioItem item, 
			final TrackMetadata result) {
		
		loadTask = null;
		pendingItem = null;
		
		Handler handler = this.handler;
		if (handler == null) return;
		
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				
				// Dialog 3 is the progress dialog; it is removed before dialog 2 opens so both are
				// not on screen.
				removeDialog(3);
				
				String separator;
				String desc = "";
				// TrackMetadata.empty() is a marker compared by reference. Only a real result adds
				// the stream details.
				if (result != null && result != TrackMetadata.empty()) {
					separator = System.getProperty("line.separator");
					// A non-empty song title is put under the item title after two line breaks.
					// Example: item title "Station" and song "Tune" give "Station", a blank line,
					// then "Tune".
					trackInfoTitle = result.getSongTitle().length() > 0 ? 
							item.title + separator + separator + result.getSongTitle() : item.title;
					// One line per fact, in order: online or offline from status being non-zero,
					// current and unique listeners, peak, maximum and bitrate, each joined by the
					// platform line separator.
					desc = 
							getString(result.status != 0 ?
									R.string.metadata_status_online : 
									R.string.metadata_status_offline) + 
							separator +
							getString(R.string.metadata_current_listeners, 
									result.currentListeners, result.uniqueListeners) +
							separator +
							getString(R.string.metadata_peak_listeners, 
									result.peakListeners) +
							separator +
							getString(R.string.metadata_max_listeners, 
									result.maxListeners) +
							separator +
							getString(R.string.metadata_bitrate, 
									result.bitrate);
				}
				else {
					trackInfoTitle = item.title;
				}
				
				trackInfoShoutcast = desc;
				// Artist, album and year are blanked so onPrepareDialog hides those sections for
				// this kind of item.
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;
				trackInfoScrollY = 0;
				
				// showingTrackInfo must be true before showDialog, because onPrepareDialog fills
				// the views only while it is set, and onSaveInstanceState uses it to bring the
				// dialog back.
				showingTrackInfo = true;
				showDialog(2);
				// With no metadata the stream URI is remembered, so isNewBadHtml rejects it and
				// the next info request for the same stream skips the fetch and shows this dialog
				// directly.
				if ((result == null || result == TrackMetadata.empty()) &&
						isNewBadHtml(item.uri)) {
					lastBadHtml = item.uri;
				}
			}
		};
		handler.post(runnable);
		return;
	}
	
	private boolean isNewBadHtml(String uri) {
		// True for a non-null URI that differs from the last one that gave no metadata; a null URI
		// gives false.
		return uri != null && !uri.equals(lastBadHtml);
	}
	
	private static boolean startupPending = true;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	private MenuItem refreshItem;
	/**
	 * Set when the wait indicator should run but the refresh menu item does not exist yet;
	 * onCreateOptionsMenu starts the indicator and startRefreshAction clears the flag.
	 */
	private boolean refreshInProgress;
	/**
	 * Whether the refresh menu item is kept; saved across recreation along with refreshInProgress
	 * and playlistExpandable.
	 */
	private boolean refreshAvailable;
	
	private boolean retainingInstance;
	
	/**
	 * The list on screen. After onServiceConnected it may be the very object the service holds, so
	 * changes to one show in the other.
	 */
	private Playlist playlist;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	
	private AudioLoader pendingPlayback;
	private CacheRefreshTask cacheTask;
	
	/**
	 * serviceBinding is set when bindService is called and serviceBound when the connection
	 * arrives; onStart binds only when both are false, and onStop unbinds when either is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView titleView;
	/**
	 * Last title text set, kept even when the view is missing; it is saved as StatusText and
	 * compared against the no-track string to decide whether to overwrite it.
	 */
	private String currentTitle;
	
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	
	private LocalBroadcastManager broadcastManager;

	/**
	 * Refreshed from preferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	
	/**
	 * Decided by Playlist.isExpandable over the track type and file arrays; when true the list
	 * comes from the manager service and is saved again in onStop.
	 */
	private boolean playlistExpandable;
	
	/**
	 * The track-info fields below feed dialog 2 and are saved and restored across recreation, so
	 * an open dialog or a running fetch survives rotation.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata is being fetched; a non-null value saved in the bundle makes onCreate
     * treat track info as pending.
     */
    AudioItem pendingItem;
    TrackInfoTask loadTask;
	
	/**
	 * URI of the last stream whose metadata fetch gave nothing; volatile because showTrackInfo's
	 * callers may run on other threads.
	 */
	volatile String lastBadHtml;
	
	private static MivorioActivity.ActivityHelper parentChecker = 
			new MivorioActivity.ActivityHelper();
	
	private int toolbarColor;
	
	/**
	 * normalColor tints the play, pause, previous and next glyphs and the text views, and marks
	 * active indicators; accentColor tints the shuffle and repeat buttons when their mode is off.
	 * Both are overwritten in applyToolbarColors.
	 */
	private int normalColor = -536870913;
	private int accentColor = -536870913;
	
	private Toast toast = null;
	
	/**
	 * These flags decide which row context-menu entries are offered and which of their actions
	 * run; as set here only sharing is on.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuVisible = true;
	/**
	 * Toggled on each blink step to alternate the current-time view.
	 */
	private boolean titleBlinkVisible = false;
	
	/**
	 * Request code for the system write-settings screen; it is distinct from the permission
	 * request codes 1 to 3 used for the ringtone types.
	 */
	private static final int WRITE_SETTINGS = 50;
	
	/**
	 * Each run flips the current-time view between visible and invisible; the timer is started for
	 * a paused track and stopped by showNowPlayingTitle.
	 */
	private BlinkController blinkTimer = new BlinkController(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (titleBlinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});
	
	// Updates the seek bar and time once a second while playing.
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null && seekBar != null) {
				int position = audioService.getCurrentPosition();
				// The service reports -1 when it has no position; the time text then shows 0:00.
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else {
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}
				// The updater posts itself again only while the service is playing, so a pause or
				// stop ends the once-a-second loop; updateSeekBarUi starts it again.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};
	
	private final Handler handler = new Handler();
	/**
	 * Display rotation captured in onCreate; -1 until then.
	 */
	private int rotation = -1;
	
	/**
	 * Ringtone type (1 ringtone, 2 notification, 3 alarm) and track index carried through the
	 * permission dialogs, the settings screen and the permission result; -1 in both means no
	 * request is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestTrack = -1;
	
	
	/**
	 * Start track playback (as opposed to resuming a pause).
	 * 
	 * If the track index is invalid, nothing will happen. It also implies
	 * that if the list is empty and index is 0, nothing will happen. 
	 * @param index Track to play in zero based index
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			// The current index is set on the shown list even when no item or service is
			// available, so the selection moves regardless.
			playlist.setCurrentIndex(index);
		}
		
		PlaylistAdapter adapter = ((PlaylistAdapter)recyclerView.
				getAdapter());
		// The item comes from the adapter, so the index refers to the list the adapter was given.
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playlistOffset = 0;
			// The shown list is handed to the service with offset 0 and continue-playback off
			// before the play action starts, so TRACK_INDEX refers to this list.
			audioService.setContinuePlayback(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, 
					audioService.getClass());
			intent.putExtra("com.mivorio.dev710560.app830307.extra.TRACK_INDEX", index);
			startService(intent);
			// Dropping the cached title view makes the next setTrackTitle look it up again.
			titleView = null;

			// Without a connection the same play intent is also used to bind; serviceBinding stops
			// onStart from binding a second time, and onServiceConnected refreshes the controls
			// once connected.
			if (!serviceBound) {
				// Try again
				serviceBinding = true;
				bindService(intent, playerConnection, 
						Context.BIND_AUTO_CREATE);
			}
			else {
				updateSeekBarUi();
			}
		}
	}
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// The broadcast manager must exist before onStart registers the receivers.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Audio364554_activity_title);
		
		ViewStub controls = (ViewStub)findViewById(
				R.id.music_controls);
		if (controls != null) {
			controls.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID, the inflated controls keep the id from their own layout.
			controls.setInflatedId(View.NO_ID);
			View view = controls.inflate();
			// When the stub inflates to nothing it is hidden so no empty control bar takes space.
			if (view == null) {
				controls.setVisibility(View.GONE);
			}
		}
		
        // Each control button routes clicks to onClick, which dispatches on the view id; a missing
        // button is simply skipped.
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
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
        	prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
        	nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(
        		R.id.indicator_shuffle);
        if (shuffleButton != null) {
        	shuffleButton.setOnClickListener(this);
        }
    	ImageButton repeatButton = (ImageButton)findViewById(
    			R.id.indicator_repeat);
        if (repeatButton != null) {
        	repeatButton.setOnClickListener(this);
        }
        
    	recyclerView = (RecyclerView) findViewById(R.id.recycler);
    	
    	// Good performance and light weight if list can handle fixed size
    	// cells
        recyclerView.setHasFixedSize(true);
	    
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // True when track info is shown or being fetched
        boolean trackInfoPending = false;
    	// Restores track-info and refresh state. trackInfoPending becomes true when the dialog was
    	// open or a fetch was running, which later forces a playlist load with no age limit.
    	if (savedInstanceState != null) {
    		showingTrackInfo = savedInstanceState.
    				getBoolean("ShowingTrackInfo");
    		trackInfoPending = showingTrackInfo;
    		// The bundle keys here must match those written in onSaveInstanceState exactly,
    		// including LastBad7Html.
    		lastBadHtml = savedInstanceState.getString("LastBad7Html");
    	    pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
    	    
    	    if (pendingItem != null) {
    	    	trackInfoPending = true;
    	    }
    	    
    	    trackInfoTitle = savedInstanceState.getString(
    	   			 "TrackInfoTitle");
    	   	trackInfoAlbum = savedInstanceState.getString(
    	   			 "TrackInfoAlbum");
    	   	trackInfoArtist = savedInstanceState.getString(
    	   			 "TrackInfoArtist");
    	   	trackInfoYear = savedInstanceState.getString(
    	   			 "TrackInfoYear");
    	   	trackInfoShoutcast = savedInstanceState.getString(
    	   			 "TrackInfoShoutcast");
    	   	trackInfoDescription = savedInstanceState.getString(
    	   			 "TrackInfoDescription");
	    	trackInfoScrollY = savedInstanceState.getInt(
	    			"TrackInfoScrollY", 0);

    	    currentTitle = savedInstanceState.
    	 			getString("StatusText");
    	 	if (currentTitle != null) {
     	    	setTrackTitle(currentTitle);
    	 	}

        	// Restoring these flags makes the recreated menu show the refresh item and its
        	// indicator as before.
        	refreshInProgress = savedInstanceState.
        			getBoolean("StartProgressWhenActionReady");
        	refreshAvailable = savedInstanceState.
        			getBoolean("NeedRefreshAction");
        	playlistExpandable = savedInstanceState.
        			getBoolean("PlaylistIsExpandable");
    	}

    	Intent intent = getIntent();
    	if (intent != null) {
        	// AutoPlayTrack defaults to -1, meaning no auto-play; refreshAdapter and
        	// onServiceConnected read it and reset it once used.
        	autoPlayTrack = intent.
        			getIntExtra("AutoPlayTrack", -1);
    		intent.getBooleanExtra(
    				"fromNotification", false);
    	}
    	
		// Auto-play of the first track is only requested elsewhere; a new activity starts with it
		// off.
		autoPlayPending = false;
        // If playlist still loading, we don't need a load.
        // We will get an intent when it is available either way.
		if (!Audio364554_PlaylistManager.
				isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio364554_track_types, 
					R.array.Audio364554_track_files);
			if (playlistExpandable) {
				refreshAvailable =true;
				// The age limit is 24*60*60*1000 = 86,400,000 ms, one day; when track info is
				// showing or pending, 0 is passed instead.
				long maxAge = 24 * 60 * 60 * 1000;
				if (showingTrackInfo || trackInfoPending) {
					maxAge = 0;
				}
				loadPlaylistWithMaxAge(maxAge);
			}
			else {
				// A list that needs no expansion is built here directly from the four resource
				// arrays with the stored shuffle and repeat modes, with no round trip through the
				// manager.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio364554/playlist_830307_710560_364554";
				Playlist.PlaylistExpander tracks = expander.fromResources(this, 
							R.array.Audio364554_track_files,
							R.array.Audio364554_track_titles,
							R.array.Audio364554_track_descriptions,
							R.array.Audio364554_track_types);
				tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				tracks.ownerClassName = getClass().getName();
				playlist = tracks.build();
				refreshAdapter();
			}
		}
		else {
			// Only on a fresh start are the expandable and refresh flags recomputed; after
			// recreation the values restored from the bundle are kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio364554_track_types, 
						R.array.Audio364554_track_files);
				refreshAvailable = playlistExpandable;
			}
			// A running expansion turns the wait indicator on now, or as soon as the menu item
			// exists.
			if (Audio364554_PlaylistManager.
					isExpanding(this)) {
				startRefreshAction();
			}
		}
		// Volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

	    AdManager.loadContentAd(this, (LinearLayout)
	    		findViewById(R.id.contentAdLayout));
	    
		Display display = ((WindowManager)this
				.getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
		
		// -1 makes applyToolbarColors take the text color from the toolbar theme.
		applyToolbarColors(-1);
	}

	/**
	 * Saves the first fully visible row, or row 0 when the layout manager reports -1, together
	 * with the play state name and current track, in the activity's own preferences.
	 * refreshAdapter scrolls back to listIndex. commit writes synchronously before onPause
	 * returns.
	 */
	private void savePlaybackState() {
		if (layoutManager == null) return;
		
		int listIndex = layoutManager.
			findFirstCompletelyVisibleItemPosition();
		if (listIndex == -1) {
			listIndex = 0;
		}
	    
	    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
	    if (prefs != null) {
	    	SharedPreferences.Editor edit = prefs.edit();
		    if (edit != null) {
		    	edit.putInt("listIndex", listIndex);
				if (playlist != null) {
					edit.putString("playerState", 
							playlist.playbackState.name());
					edit.putInt("currentTrack", 
							playlist.getCurrentIndex());
				}
				edit.commit();
		    }
	    }
	}
	
	private boolean autoPlayPending;
	private int autoPlayTrack = -1;
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Builds the string "audio_event".
	 */
	private static String logPlaybackEvent() {	
		return "Audio".toLowerCase() + "_event";
	}
	
	/**
	 * A device without a TelephonyManager counts as voice capable; otherwise any phone type other
	 * than NONE does. Ringtone entries and ringtone setting require this.
	 */
	private boolean isVoiceCapable() {
		TelephonyManager tm = (TelephonyManager)getSystemService(
				Context.TELEPHONY_SERVICE);
		if (tm == null) {
			// Assume this is a tablet
			return true;
		}
		return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;	
	}
	
	private boolean isServiceShowingTrack() {
		// True only when a service is bound, a list is shown and the service holds this same
		// playlist; player broadcasts and the next, previous and seek controls act only then.
		return audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	private void setTrackTitle(String title) {
		// The title is stored before the view lookup so it is kept for saving even when the view
		// is not present.
		currentTitle = title;
		if (titleView == null) {
			titleView = ((TextView)findViewById(R.id.track_title));
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}
	private void setTotalTimeText(String title) {
		if (totalTimeView == null) {
			totalTimeView = ((TextView)findViewById(R.id.time_total));
		}
		if (totalTimeView != null) {
			totalTimeView.setText(title);
		}
		
	}
	
	private void setCurrentTimeText(String title) {
		if (currentTimeView == null) {
			currentTimeView = ((TextView)findViewById(R.id.time_current));
		}
		if (currentTimeView != null) {
			currentTimeView.setText(title);
		}
	}
	
	private void updatePlayPauseButtons(boolean playing) {
		// The pause button shows only when playing and the service holds this list; otherwise the
		// play button shows. Example: the service playing another list gives the play button here.
		boolean showPause = playing && isServiceShowingTrack();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
				return;
			}
			pauseButton.setVisibility(View.GONE);
		}
	}
	
	private void showNowPlayingTitle() {
		// Does nothing until the current-time view has been looked up, so an early call leaves the
		// blink running.
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	private void updateSeekBarUi() {
		// The seek bar is looked up on each call because onStop clears the reference.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null) return;
		
		// With the service holding this list the bar is enabled and filled from the service;
		// otherwise every control is reset to the idle no-track state and the rows are redrawn.
		if (audioService != null && isServiceShowingTrack()) {
			seekBar.setEnabled(true);
			if (audioService.isPrepared()) {
				// Maximum, position and total time are set only once the service is prepared;
				// before that the bar stays at 0.
				seekBar.setMax(audioService.getDuration());
				// The service's now-playing text replaces the title only when there is no title
				// yet or it still shows no-track, so a text from a broadcast is not overwritten.
				if (titleView == null || currentTitle == null || 
						currentTitle.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getCurrentPosition();
				String text;
				if (position != -1) {
					seekBar.setProgress(position);
					text = TimeFormatter.format(position);
				}
				else {
					seekBar.setProgress(0);
					text = "0:00";
				}
				setCurrentTimeText(text);
				int duration = audioService.getDuration();
				setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
				if (audioService.isPlaying()) {
					// Starts the once-a-second progress loop while the service is playing.
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
			else {
				seekBar.setProgress(0);
			}
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
					// Only user drags seek, and only while the service holds this list; the time
					// text follows the drag either way.
					if (fromUser && audioService != null) {
						if (isServiceShowingTrack()) {
							audioService.seekTo(progress);
						}
						setCurrentTimeText(TimeFormatter.format(progress));
					}
				}

				@Override
				public final void onStartTrackingTouch(SeekBar bar) {}

				@Override
				public final void onStopTrackingTouch(SeekBar bar) {}
			});
			updatePlayPauseButtons(audioService.isPlaying());
			return;
		}
		seekBar.setEnabled(false);
		seekBar.setProgress(0);
		updatePlayPauseButtons(false);
		setCurrentTimeText("0:00");
		setTotalTimeText("0:00");
		setTrackTitle(getString(R.string.no_track));
		showNowPlayingTitle();
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}
	
	private void applyToolbarColors(int toolbarColor) {
		// -1 means take the toolbar theme's text color; any other value is used as given.
		if (toolbarColor == -1) {
			int theme = ThemeUtils.themeAttrResId(
				this, R.attr.toolbar_theme);
			if (theme != 0) {
				normalColor = ThemeUtils.textColor
						(ThemeUtils.themed(this, theme));
			}
		}
		else {
			normalColor = toolbarColor;
		}
		// The accent starts equal to the normal color and is replaced by the theme's inactive
		// color derived from it when the toolbar theme attribute resolves.
		accentColor = normalColor;
		
		int theme = ThemeUtils.themeAttrResId(
				this, R.attr.toolbar_theme);
		if (theme != 0) {
			int toolbarAccent = ThemeUtils.inactiveColor
					(ThemeUtils.themed(this, theme),
							normalColor);
			accentColor = toolbarAccent;
		}
		
		ImageView glyph = (ImageView)findViewById(R.id.play);
		if (glyph != null) {
			glyph.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		
		glyph = (ImageView)findViewById(R.id.pause);
		if (glyph != null) {
			glyph.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView view = (TextView)findViewById(R.id.track_title);
		if (view != null) {
			view.setTextColor(normalColor);
		}
		
		view = (TextView)findViewById(R.id.time_current);
		if (view != null) {
			view.setTextColor(normalColor);
		}
		
		glyph = (ImageView)findViewById(R.id.prev);
		if (glyph != null) {
			glyph.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		
		glyph = (ImageView)findViewById(R.id.next);
		if (glyph != null) {
			glyph.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		
		glyph = (ImageView)findViewById(R.id.indicator_shuffle);
		if (glyph != null) {
			glyph.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		
		glyph = (ImageView)findViewById(R.id.indicator_repeat);
		if (glyph != null) {
			glyph.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		
		view = (TextView)findViewById(R.id.time_total);
		if (view != null) {
			view.setTextColor(normalColor);
		}
		
	}
	
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffle) {
		ImageButton button = ((ImageButton)findViewById(R.id.indicator_shuffle));
		if (button != null) {
			// SHUFFLE tints the button with the normal color; SEQUENTIAL and any other mode reset
			// the icon and use the accent color.
			switch(shuffle) {
			case SEQUENTIAL:
				button.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;

			case SHUFFLE:
				button.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
				break;
				
			default:
				button.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			// Shuffling the shown list reorders its rows, so the list is redrawn right away.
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
			// The service list is shuffled only when no list is shown or its order differs from
			// the shown list, so a list it shares with the screen is not shuffled a second time.
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null ||
						!servicePlaylist.hasSameOrder(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				// Stored under PLAYLIST_MODE in the named preferences that getShuffleMode reads,
				// so the choice outlives the activity.
				prefsEditor.putString("PLAYLIST_MODE", mode.name());
				prefsEditor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView button = ((ImageView)findViewById(R.id.indicator_repeat));
		if (button != null) {
			// ALL_TRACKS and ONE_TRACK use the normal color, with the single-repeat icon for
			// ONE_TRACK; OFF and any other mode use the accent color.
			switch(mode) {
			case ALL_TRACKS:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				button.setColorFilter(ThemeUtils.themeAttrColor(
						this, R.attr.colorPrimary));
				button.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
				break;
				
			case OFF:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
				
			case ONE_TRACK:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				button.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
				break;
				
			default:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		// The mode goes to the service, the shown list, the indicator and REPEAT_MODE in
		// preferences, so all sources getRepeatMode can use agree.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", mode.name());
				prefsEditor.commit();
			}
		}
		
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// One toast is reused, so quick repeated toggles replace its text instead of queueing
			// several toasts.
			if (toast == null) {
				toast = Toast.makeText(this, "", 
						Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected void onToolbarSwatchReady(int value, int color) {

		// value -1 leaves the control bar background unchanged; color is passed on, where -1 again
		// means use the theme.
		if (value != -1) {
			this.toolbarColor = value;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(this.toolbarColor);
			}
		}
		
		applyToolbarColors(color);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu sub = item.getSubMenu();
			MenuItem mode = null;
			if (sub != null) {
				// The submenu entry matching the stored mode is checked, so the menu agrees with
				// the indicator buttons.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					mode = sub.findItem(R.id.shuffle_mode_off);
				}
				else {
					mode = sub.findItem(R.id.shuffle_mode_on);
				}
				if (mode != null) {
					mode.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu sub = item.getSubMenu();
			MenuItem mode = null;
			if (sub != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Repeat defaults to the off entry for OFF or any other mode.
				int repeatID = R.id.repeat_mode_off;
				switch (repeatMode) {
				case ALL_TRACKS:
					repeatID = R.id.repeat_mode_all;
					break;
				case ONE_TRACK:
					repeatID = R.id.repeat_mode_single;
					break;
				default:
					break;
				}
				mode = sub.findItem(repeatID);
				if (mode != null) {
					mode.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	private void loadPlaylistWithMaxAge(long age) {
		// The manager loads the named file; the age limit in milliseconds is passed in the
		// MAX_AGE_MILLISECS extra.
		Intent i = new Intent("com.mivorio.dev710560.app830307.Audio364554.PlaylistManager.action.LOAD", 
				null, 
				this, Audio364554_PlaylistManager.class);
		i.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.FILENAME", 
				"Audio364554_playlist.json");
		i.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.MAX_AGE_MILLISECS", age);
		startService(i);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions,
			int[] grantResults) {
		// Request codes 1, 2 and 3 are the ringtone types passed by requestStoragePermission; on a
		// grant the track kept in pendingRequestTrack is set.
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneForTrack(pendingRequestTrack, 
						RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case 2:
			if (grantResults.length > 0 
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneForTrack(pendingRequestTrack, 
						RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case 3:
			if (grantResults.length > 0 
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneForTrack(pendingRequestTrack, 
						RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// The pending request is cleared after every result, granted or not, including codes
		// handled by the base class.
		pendingRequestCode = -1;
		pendingRequestTrack = -1;
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		playerType = PodcastPreferences.getPlayerType(this);

		// Binding starts only when neither bound nor binding, so a bind already started by
		// playTrack is not repeated.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent service = new Intent("com.mivorio.dev710560.app830307.audio.action.START", 
					null, 
					this, AudioService.class);
			service.putExtra("com.mivorio.dev710560.app830307.extra.PLAYER_TYPE", 0);
			bindService(service, playerConnection,
					Context.BIND_AUTO_CREATE);
		}
		
		// Set up listeners
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app830307.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev710560.app830307.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev710560.app830307.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev710560.app830307.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev710560.app830307.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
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
        	IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app830307.Audio364554.PlaylistManager.broadcast.PLAYLIST_LOADED");
        	filter.addAction("com.mivorio.dev710560.app830307.Audio364554.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        	filter.addAction("com.mivorio.dev710560.app830307.Audio364554.PlaylistManager.broadcast.PLAYLIST_SAVED");
        	filter.addAction("com.mivorio.dev710560.app830307.Audio364554.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        	filter.addAction("com.mivorio.dev710560.app830307.Audio364554.PlaylistManager.broadcast.ERROR");
        	filter.addCategory(Intent.CATEGORY_DEFAULT);
        	playlistReceiver = new PlaylistManagerReceiver();
        	if (playlistReceiver != null) {
        		broadcastManager.registerReceiver(playlistReceiver, filter);
        	}
		}

		// Shows the idle controls until the service connection arrives and refreshes them again.
		updateSeekBarUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		// Save playlist if it was fetched or revised
		if (playlistExpandable && !Audio364554_PlaylistManager
				.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
		// The cache task reads activity fields, so it is cancelled when the activity goes to the
		// background.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		
		// Unbinding does not stop playback started with startService; both flags are cleared so
		// the next onStart binds again.
		if (serviceBound || serviceBinding) {
			// Release binding, but let playback continue
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		
		// Release listeners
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
		
		// No sense holding pointers we don't need when off screen
		titleView = null;
		// Dropped references are looked up again by the setters and updateSeekBarUi.
		seekBar = null;
		
		stopRefreshAction();
	}
	
	@Override
	protected void onDestroy() {
		// A running metadata fetch is cancelled so it does not call back into a destroyed
		// activity.
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}
	
	private void savePlaylist() {
		// Save the playlist using the service
		Intent intent = new Intent("com.mivorio.dev710560.app830307.Audio364554.PlaylistManager.action.SAVE", 
				null, 
				this, Audio364554_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.FILENAME", 
				"Audio364554_playlist.json");
		// The list travels to the manager through the static shared slot, which must be set before
		// the SAVE action starts.
		Audio364554_PlaylistManager.setSharedPlaylist(playlist);
		startService(intent);

	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable lists are refreshed on restart: an EXPANDED status expands again, SAVED
		// reloads with a one-day limit, any other status does nothing.
		if (playlistExpandable) {
			AdManager.onActivityRestart();
			
			PlaylistStatus status = Audio364554_PlaylistManager
					.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				// Set a 1 day limit
				loadPlaylistWithMaxAge(24 * 60 * 60 * 1000);
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
    	if (pendingItem != null) {
    	    outState.putParcelable("GettingTrackInfo", pendingItem);
    	}
    	outState.putString("LastBad7Html", lastBadHtml);
    	outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    	// The scroll offset is read from the live dialog only while it is showing; otherwise the
    	// bundle has no offset and onCreate falls back to 0.
    	if (showingTrackInfo && trackInfoView != null) {
    		View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
		    	outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
    	}
    	outState.putString("TrackInfoTitle", 
    			trackInfoTitle);
    	outState.putString("TrackInfoAlbum", 
 			trackInfoAlbum);
    	outState.putString("TrackInfoArtist", 
 			trackInfoArtist);
    	outState.putString("TrackInfoYear", 
 			trackInfoYear);
    	outState.putString("TrackInfoShoutcast", 
 			trackInfoShoutcast);
    	outState.putString("TrackInfoDescription", 
    			trackInfoDescription);
    	
    	outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
    	outState.putBoolean("NeedRefreshAction", refreshAvailable);
    	outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    	
		// Saved so onCreate can put the same title back before the service reconnects.
		outState.putString("StatusText", currentTitle);
		
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		savePlaybackState();
		retainingInstance = false;
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	/**
	 * Reset the view that lists tracks
	 */
	protected void refreshAdapter() {
		
		if (recyclerView == null) {
			return;
		}
		
		// The adapter is created on first use and afterwards only given the new list, so the view
		// keeps one adapter.
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_audio364554);
			recyclerView.setAdapter(adapter);
		}
		else {
			PlaylistAdapter adapter = ((PlaylistAdapter)recyclerView
					.getAdapter());
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// Scrolls back to the row saved by savePlaybackState, or to the top when none was
			// saved.
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		
		if (playlist != null && audioService != null) {
			// A requested track plays only when the service is stopped, or paused on another list,
			// so it never interrupts this list's paused track. Example: AutoPlayTrack 2 with a
			// stopped service plays track 2; the request is cleared either way.
			if (autoPlayTrack >= 0) {
				boolean playableList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !playableList)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (autoPlayPending) {
				boolean playableList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !playableList)) {
					playTrack(0);
				}
			}
			else {
				// With no auto-play requested the method ends here, leaving autoPlayPending as it
				// is.
				return;
			}
			autoPlayPending = false;
		}
	}
	
	private void expandPlaylist() {
		Intent i = new Intent("com.mivorio.dev710560.app830307.Audio364554.PlaylistManager.action.EXPAND", 
				null, getApplicationContext(), Audio364554_PlaylistManager.class);
		
		// An empty list with the path, modes and owner is put into the shared slot before the
		// request, and the manager gets the resource array ids to expand it from and is told to
		// save the result.
		Playlist.PlaylistExpander temp = new Playlist.PlaylistExpander(this);
		temp.path = "Audio364554/playlist_830307_710560_364554";
		temp.expandMode = Playlist.ExpandMode.AUTOMATIC;
		temp.shuffleMode = getShuffleMode();
		temp.repeatMode = getRepeatMode();
		temp.ownerClassName = getClass().getName();
		Audio364554_PlaylistManager.setSharedPlaylist(temp.build());
		i.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.FILES_RES_ID", 
				R.array.Audio364554_track_files);
		i.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.TITLES_RES_ID", 
				R.array.Audio364554_track_titles);
		i.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
				R.array.Audio364554_track_descriptions);
		i.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
				R.array.Audio364554_track_types);
		i.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.FILENAME", 
				"Audio364554_playlist.json");
		i.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
				true);
		
		startService(i);

		// The indicator stays on until a PLAYLIST_EXPANDED or expansion error broadcast, or
		// onStop, stops it.
		startRefreshAction();
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio364554_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	
	private void startRefreshAction() {
		// With the menu item present the indicator starts now; otherwise refreshInProgress defers
		// it to onCreateOptionsMenu.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			refreshInProgress = false;
		}
		else {
			// Start the indicator once the menu item exists.
			refreshInProgress = true;
		}
	}
	
	private void stopRefreshAction() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshInProgress = false;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		
		if (shareMenuVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for lists that can be refreshed; a deferred indicator
		// start happens here once the item exists.
		if (refreshAvailable) {
        	refreshItem  = menu.findItem(R.id.refresh);
			if (refreshInProgress) {
				startRefreshAction();
			}
		}
		else {
			refreshItem = null;
        	menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)
				findViewById(R.id.contentAdLayout));
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean handled = true;
		
		switch (item.getItemId()) {
			case R.id.refresh:
		        // The list position is saved before expansion replaces the list, so refreshAdapter
		        // can scroll back to it.
		        savePlaybackState();
		        expandPlaylist();
		        logPlaybackEvent();
		        getActivityTitleForAnalytics();
		        break;
		        
			case R.id.repeat_mode_off:
				// Repeat choices need a shown list; without one the item is passed to the base
				// class.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				else {
					handled = false;
				}
				break;
				
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				else {
					handled = false;
				}
				break;
				
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				else {
					handled = false;
				}
				break;
				
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				// handled stays false, so the base class also sees the shuffle selection after the
				// mode is set.
				handled = false;
				break;
				
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
				
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), 
							null, this, 
							audioService.getClass()));
				}
				break;
				
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, 
						Toast.LENGTH_LONG).show();
		        break;
		        
			case R.id.share:
				String shareData = "";
				
				// A prepared service supplies the share text from its now-playing title and
				// shareable stream URI; otherwise the shown list's current item is described, and
				// an empty result falls back to the application name.
				if (audioService != null && audioService.isPrepared()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 &&
							!title.equals(getString(R.string.no_track))) {
						shareData = getString(R.string.listening_to, title);
					}
					AudioItem streamItem = audioService.getCurrentItem();
					if (streamItem != null && streamItem.hasShareableUri()) {
						if (shareData.length() > 0) {
							shareData += " ";
						}
						shareData += streamItem.uri;
					}
				}
				else {
					if (playlist != null && 
							playlist.getCurrentIndex() != -1) {
						shareData = describeItem(playlist.getCurrentItem());
					}
				}
				
				if (shareData.length() == 0) {
					shareData = getString(R.string.listening_to, 
							AppStrings.appName(this, fallbackIndex));
				}
				
		        Intent intent = new Intent(Intent.ACTION_SEND);
		        intent.setType("text/plain");
		        intent.putExtra(Intent.EXTRA_TEXT, 
		        		shareData);
		        startActivity(intent);
				break;
				
			default:
				handled = false;
   		}
		
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}
		return true;
	}

	/**
	 * Builds the share text. Example: title "Song", no artist, album "A" and year "1999" give
	 * "Song (A, 1999)", followed by the URI when it is shareable, all wrapped in listening_to. An
	 * item without a title shares its URI alone; nothing usable gives "".
	 */
	private String describeItem(AudioItem item) {
		String trackTitle = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;					
				boolean hasAlbum = album != null &&
						album.length() > 0;
				boolean hasArtist = artist != null &&
						artist.length() > 0;
				boolean hasYear = year != null &&
						year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					trackTitle = title + " (";
					if (hasAlbum) {
						trackTitle += album;
						if (hasArtist) {
							trackTitle += ", " + artist;
						}
						if (hasYear) {
							trackTitle += ", " + year;
						}
					}
					else {
						if (hasArtist) {
							trackTitle += artist;
							if (hasYear) {
								trackTitle += ", " + year;
							}
						}
						else if (hasYear) {
							trackTitle += year;
						}
					}
					trackTitle += ")";
				}
				else {
					trackTitle = title;
				}

				if (item.hasShareableUri()) {
					if (trackTitle.length() > 0) {
						trackTitle += " ";
					}
					trackTitle += item.uri;
				}
			}
			else {
				// Just add URI
				title = item.uri;
				if (title != null && title.length() > 0) {
					trackTitle = item.uri;
				}
			}
		}
		return trackTitle.length() == 0 ? "" : getString(R.string.listening_to, trackTitle);
	}

	private void requestStoragePermission(int ringtoneType, int index) {
		
		// The type and track are stored before any dialog, because the rationale dialog's answer
		// and the permission result both arrive later.
		pendingRequestCode = ringtoneType;
		pendingRequestTrack = index;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) 
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat
					.shouldShowRequestPermissionRationale(this,
							Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// After an earlier refusal the rationale is shown first; OK requests the
				// permission with pendingRequestCode as request code, cancel clears the pending
				// request.
				showConfirmDialog(getString(R.string
						.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(
									DialogInterface dialogInterface,
									int choice) {
								switch (choice) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(
											Audio364554.this,
											new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
											pendingRequestCode);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
									pendingRequestCode = -1;
									pendingRequestTrack = -1;
									break;
								default:
									pendingRequestCode = -1;
									pendingRequestTrack = -1;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingRequestTrack = -1;
								return;
							}
						});
			}
			else {
				// The ringtone type itself is the request code, which onRequestPermissionsResult
				// maps back to a ringtone type.
				ActivityCompat
				.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						ringtoneType);
			}
		}
		else {
			// Permission already granted: the ringtone is set now and nothing is left pending.
			switch (ringtoneType) {
			case 1:
				setRingtoneForTrack(index, RingtoneManager.TYPE_RINGTONE);
				break;
				
			case 2:
				setRingtoneForTrack(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
				
			case 3:
				setRingtoneForTrack(index, RingtoneManager.TYPE_ALARM);
				break;
				
			default:
				break;
			}
			pendingRequestCode = -1;
			pendingRequestTrack = -1;
		}
		return;
	}
	
	private void showConfirmDialog(final String message, 
			final DialogInterface.OnClickListener itemListener,
			final DialogInterface.OnCancelListener cancelListener) {
		
		// One listener serves both buttons and tells them apart by the button constant it
		// receives.
		new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, itemListener)
            .setNegativeButton(android.R.string.cancel, itemListener)
            .setOnCancelListener(cancelListener)
            .create().show();
	}
	
	private String getRingtoneTypeName(int ringtoneType) {
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		}
		// Only the three RingtoneManager types have names; any other value throws.
		throw new IllegalArgumentException(
				"Invalid type: " + ringtoneType);
	}
	
	private boolean canWriteSettings() {
		// Before API 23 there is no separate write-settings grant, so writing counts as allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		else {
			return true;
		}
	}
	
	private void requestWriteSettingsPermission(
			final int ringtoneType, final int track) {
		// The settings permission can only be requested through the settings
		// screen, so the track and ringtone type are kept pending until
		// onActivityResult.
		pendingRequestCode = ringtoneType;
		pendingRequestTrack = track;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// Opens the system write-settings screen for this package; the answer
							// comes back in onActivityResult under WRITE_SETTINGS.
							Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
							intent.setData(Uri.parse("package:com.mivorio.dev710560.app830307"));
							startActivityForResult(intent, WRITE_SETTINGS);
							break;
							
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestCode = -1;
							pendingRequestTrack = -1;
							break;
							
						default:
							pendingRequestCode = -1;
							pendingRequestTrack = -1;
							break;
						}
					}
				}, 
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRequestTrack = -1;
					}
				});
	}
	
	@Override
	protected void onActivityResult(
			int requestCode, int resultCode, Intent data) {
		if (requestCode == WRITE_SETTINGS) {
			// Once settings may be written, the stored request continues to the storage-permission
			// step, so the two grants are asked in order.
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 &&
						pendingRequestTrack != -1) {
					requestStoragePermission(pendingRequestCode, 
							pendingRequestTrack);
				}
			}
			else {
				// Permission denied, just forget about it.
				pendingRequestCode = -1;
				pendingRequestTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private void setRingtoneForTrack(int track, int ringtone) {
		String state = Environment.getExternalStorageState();
		// Needs mounted external storage, a shown list, a valid index, a track that is not a live
		// stream and, for a phone ringtone, a voice-capable device; each failed check shows its
		// own toast.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			Playlist list = playlist;
			if (list != null) {
				AudioItem item = list
						.isValidIndex(track) ?
								list.getItem(track) : null;
				if (item != null) {
					boolean isStreaming = item.type.isLiveStream();
					if (isStreaming) {
						Toast.makeText(this, 
								getString(R.string.unable_to_set_live_stream, 
										getRingtoneTypeName(ringtone)), 
										Toast.LENGTH_LONG).show();
					}
					else {
						if (!isVoiceCapable() && 
								ringtone == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(
									Audio364554.this, 
									R.string.unable_to_set_ringtone_on_wifi, 
									Toast.LENGTH_LONG).show();
						}
						else {
							// SetRingtoneService gets the item, the list's folder and the ringtone
							// type; its result comes back as a local broadcast to
							// SetRingtoneReceiver.
							Intent intent = new Intent(Audio364554.this,
									SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev710560.app830307.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.dev710560.app830307.SetRingtoneService.AUDIO_FOLDER", list.folder);
							intent.putExtra("com.mivorio.dev710560.app830307.SetRingtoneService.RINGTONE_TYPE", ringtone);
							startService(intent);
						}
					}
				}
				else {
					Toast.makeText(
							this, 
							R.string.error_could_not_get_selected_item, 
							Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(
						this, 
						R.string.error_no_playlist, 
						Toast.LENGTH_LONG).show();
			}
			
		}
		else {
			Toast.makeText(this, getString(
					R.string.unable_to_set_no_external_storage, 
					getRingtoneTypeName(ringtone)), 
					Toast.LENGTH_LONG).show();
		}
	}
    
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the row position set in onCreateContextMenu, and the group id picks the
		// action.
		int id = item.getItemId();
		if (id != -1) {
			Intent intent = null;
			switch (item.getGroupId()) {
			case 1:
				// Ringtone groups 1 to 3 ask for write-settings access first where needed, then
				// for storage, before setting the sound.
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						requestStoragePermission(
								1, id);
					}
					else {
						requestWriteSettingsPermission(
								1, id);
					}
				}
				break;
			case 2:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						requestStoragePermission(
								2, id);
					}
					else {
						requestWriteSettingsPermission(
								2, id);
					}
				}
				break;
			case 3:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						requestStoragePermission(
								3, id);
					}
					else {
						requestWriteSettingsPermission(
								3, id);
					}
				}
				break;
			case 4:
				if (shareAllowed) {
					// Shares the described row; an empty description falls back to the application
					// name.
					if (playlist != null) {
						AudioItem temp = playlist
								.getItem(id);
						if (temp != null) {
							String shareData;
							shareData = describeItem(temp);
							if (shareData.length() == 0) {
								shareData = getString(R.string.listening_to, 
										AppStrings.appName(this, fallbackIndex));
							}
							
	    			        intent = new Intent(Intent.ACTION_SEND);
	    			        intent.setType("text/plain");
	    			        intent.putExtra(Intent.EXTRA_TEXT, shareData);
						}
						else {
							Toast.makeText(
									this, 
									R.string.
									error_could_not_get_selected_item, 
									Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(
								this, 
								R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;

			case 6:
				if (playlist != null) {
					AudioItem temp = playlist
							.getItem(id);
					if (temp != null) {
					    // The item is stored and dialog 3 shown; onPrepareDialog then starts the
					    // fetch suited to the item.
					    temp.type.isLiveStream();
						pendingItem = temp;
						showDialog(3);
					}
				}
				break;
				
			case 11:
				if (playlist != null) {
					AudioItem temp = playlist
							.getItem(id);
					if (temp != null && temp.isDownloadable() && !temp.type.isLiveStream()) {
						// Download then play: a pending intent for the PLAY action carries the
						// track index, playlist id, manager prefix, title and a second pending
						// intent that reloads the playlist file. Each PendingIntent takes a new
						// IdGenerator request code so they stay distinct.
						int autoPlayRequestCode = 
								IdGenerator.next();
						Playlist currentPlaylist = 
								playlist;
						String temp3 = temp.title;
						Intent startIntent = 
								new Intent("com.mivorio.dev710560.app830307.audio.action.PLAY", 
								null, this,
								AudioService.class);
						startIntent.putExtra("com.mivorio.dev710560.app830307.extra.TRACK_INDEX", 
								id);
						startIntent.putExtra(
								"com.mivorio.dev710560.app830307.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							startIntent.putExtra(
									"com.mivorio.dev710560.app830307.extra.PLAYLIST_ID", 
									currentPlaylist
									.id);				
						}
						startIntent.putExtra("com.mivorio.dev710560.app830307.extra.PLAYLIST_MANAGER_PREFIX", 
								Audio364554_PlaylistManager
								.getActionPrefix());
						if (temp3 != null && 
								!temp3.isEmpty()) {
							startIntent.putExtra(
									"com.mivorio.dev710560.app830307.extra.TITLE", 
									temp3);	
						}
						
						Intent temp2 = Audio364554_PlaylistManager
								.createLoadIntent(this, 
										"Audio364554_playlist.json");
						startIntent.putExtra("com.mivorio.dev710560.app830307.extra.PLAYLIST_LOAD_INTENT", 
								PendingIntent.getService(this, 
										IdGenerator.next(), 
										temp2, 0));
						
						PendingIntent autoPlayIntent = PendingIntent.getService(this,
								autoPlayRequestCode,
								startIntent, 0);
						if (autoPlayIntent == null) {
							Toast.makeText(this, 
									R.string.error_unable_to_start_audio_service, 
									Toast.LENGTH_LONG).show();
							return true;
						}
						// Download first, then play through the pending intent
						if (cacheService != null) {
							cacheService.download(
									temp.uri, false,
									true, 
									autoPlayIntent);
						}
						else {
							intent =
									new Intent("com.mivorio.dev710560.app830307.AudioCache.action.DOWNLOAD", 
											null, 
											getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev710560.app830307.extra.FROM_URI", temp.uri);
							intent.putExtra("com.mivorio.dev710560.app830307.extra.AUTOPLAY", true);
							intent.putExtra("com.mivorio.dev710560.app830307.extra.AUTOPLAY_INTENT", autoPlayIntent);
							
							startService(intent);
						}
						logPlaybackEvent();
						getActivityTitleForAnalytics();
					}
				}
				break;
				
			case 12:
				if (playlist != null) {
					AudioItem temp = playlist
							.getItem(id);
					if (temp != null && temp.isDownloadable() && !temp.type.isLiveStream()) {
						// Download without auto-play, by direct call or, without a bound cache
						// service, by action intent.
						if (cacheService != null) {
							cacheService.download(temp.uri);
						}
						else {
		        			intent =
		        					new Intent("com.mivorio.dev710560.app830307.AudioCache.action.DOWNLOAD", 
		        					null, 
		        					getApplicationContext(), AudioCacheService.class);
		        			intent.putExtra("com.mivorio.dev710560.app830307.extra.FROM_URI", temp.uri);
		        			intent.putExtra("com.mivorio.dev710560.app830307.extra.AUTOPLAY", false);
		        			
							startService(intent);
						}
					}
				}
				break;
				
			case 13:
				// Cancelling a download needs a bound cache service; otherwise nothing happens.
				if (playlist != null && cacheService != null) {
					AudioItem temp = playlist
							.getItem(id);
					if (temp != null) {
						cacheService.cancelDownload(temp.uri);
					}
				}
				break;
				
			case 14:
			case 15:
				playTrack(id);
				logPlaybackEvent();
				getActivityTitleForAnalytics();
				break;
				
			// This option only applies when track is in playlist
			case 16:
				if (audioService != null && playlist != null) {
					// Pausing applies only when the service holds this list and the row is its
					// current track.
					boolean resume = playlist.isSamePlaylist(audioService.getPlaylist()) && 
							playlist.isCurrentIndex(id);

					if (resume) {
						audioService.playlistOffset = 0;
						audioService.setContinuePlayback(false);
						intent = new 
								Intent(audioService.getPauseAction(), 
								null, 
								this, audioService.getClass());
						startService(intent);
					}
				}
				break;
				
			// This option only applies when track is in playlist
			case 17:
				if (audioService != null && playlist != null) {
					boolean isStop = playlist.isSamePlaylist(audioService.getPlaylist()) && 
							playlist.isCurrentIndex(id);
					if (isStop) {
						audioService.playlistOffset = 0;
						audioService.setContinuePlayback(false);
						intent = new 
								Intent(audioService.getStopAction(), 
								null, 
								this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			
			case 18:
				if (audioService != null && playlist != null) {
					boolean changed = false;
					boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && 
							playlist.isCurrentIndex(id);
					// The current track is rewound in the player and in the cache; any other row
					// only has its saved cache position reset to 0. The rows are redrawn when
					// something changed.
					if (isCurrent) {
						audioService.playlistOffset = 0;
						audioService.setContinuePlayback(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setPosition(
									playlist
									.getUri(id), 0);
						}
						changed = true;
					}
					else if (cacheService != null) {
						cacheService.setPosition(
								playlist
								.getUri(id), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			
				case 19:
					if (playlist != null) {
						AudioItem temp = playlist
								.getItem(id);
						if (temp != null) {
							// Deletes the cached copy, by direct call or by a DELETE action intent
							// when the cache service is not bound.
							if (cacheService != null) {
								cacheService.delete(temp.uri);
							}
			    			else {
			        			intent =
			        					new Intent("com.mivorio.dev710560.app830307.AudioCache.action.DELETE", 
			        					null, 
			        					getApplicationContext(), AudioCacheService.class);
			        			intent.putExtra("com.mivorio.dev710560.app830307.extra.FROM_URI", temp.uri);
								startService(intent);
							}
						}
					}
					break;
				
			default:
				return super.onContextItemSelected(item);
			}
			
		    // Every group handled above reports the item as handled, even when its checks let
		    // nothing happen.
		    return true;
		}

		return super.onContextItemSelected(item);
	}
	
	@Override
	protected void onUserLeaveHint() {
		return;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		switch(id) {
		
		// Track Info
		case 2:
			
			// Each optional section shows its heading, line and text only when its text is
			// non-empty, otherwise all three are hidden; the title falls back to the no-title
			// string.
			if (showingTrackInfo && trackInfoView != null) {
				TextView view = (TextView)trackInfoView
						.findViewById(R.id.title_text);
				if (view != null) {
					view.setText((trackInfoTitle != null && 
							trackInfoTitle.length() > 0) ? trackInfoTitle : 
							getString(R.string.track_has_no_title));
				}

				View dividerView = trackInfoView
						.findViewById(R.id.artist_heading);
				View lineView = trackInfoView
						.findViewById(R.id.artist_line);
				view = (TextView)trackInfoView
						.
						findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist
						.length() > 0) {
					if (dividerView != null) {
						dividerView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (view != null) {
						view.setText(trackInfoArtist);
						view.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (dividerView != null) {
						dividerView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}

				dividerView = trackInfoView
						.findViewById(R.id.album_heading);
				lineView = trackInfoView
						.findViewById(R.id.album_line);
				view = (TextView)trackInfoView
						.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && 
						trackInfoAlbum.length() > 0) {
					if (dividerView != null) {
						dividerView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (view != null) {
						view.setText(trackInfoAlbum);
						view.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (dividerView != null) {
						dividerView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}
				
				dividerView = trackInfoView
						.findViewById(R.id.year_heading);
				lineView = trackInfoView
						.findViewById(R.id.year_line);
				view = (TextView)trackInfoView
						.
						findViewById(R.id.year_text);
				if (trackInfoYear != null && 
						trackInfoYear.length() > 0) {
					if (dividerView != null) {
						dividerView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (view != null) {
						view.setText(trackInfoYear);
						view.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (dividerView != null) {
						dividerView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}

				dividerView = trackInfoView
						.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView
						.findViewById(R.id.shoutcast_line);
				view = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast
						.length() > 0) {
					if (dividerView != null) {
						dividerView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (view != null) {
						view.setText(trackInfoShoutcast);
						view.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (dividerView != null) {
						dividerView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}

				dividerView = trackInfoView
						.findViewById(R.id.description_heading);
				lineView = trackInfoView.
						findViewById(R.id.description_line);
				view = (TextView)trackInfoView
						.
						findViewById(R.id.description_text);
				if (trackInfoDescription != null && 
						trackInfoDescription.length() > 0) {
					if (dividerView != null) {
						dividerView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (view != null) {
						view.setText(trackInfoDescription);
						view.setVisibility(View.VISIBLE);

						// Setting the Scroll position can't happen until
						// ScrollView knows what its size will be
						final ScrollView scrollView = (ScrollView)trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll offset is applied in a posted runnable, after the
							// ScrollView has been laid out.
							scrollView.post(
							    new Runnable() {
							        @Override
							        public void run() {
							            scrollView.scrollTo(0, trackInfoScrollY);
							        }
							    });
						}
					}
				}
				else {
					if (dividerView != null) {
						dividerView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}
				
			}
			break;
			
		// Download metadata
		case 3:
			// onPrepareDialog runs on each showDialog(3), so every request starts its own fetch
			// for pendingItem.
			final AudioItem infoItem = pendingItem;
			if (infoItem != null) {
				if (infoItem.type.isLiveStream()) {
					// A live stream is fetched only when its URI did not fail last time; otherwise
					// the info dialog opens at once without stream details.
					if (isNewBadHtml(infoItem.uri)) {
						TrackInfoTask.Listener downloadHandler = 
								new TrackInfoTask.Listener() {
							@Override
							public void onTrackInfo(TrackMetadata result) {
								showTrackInfo(infoItem, result);
							}
						};
						pendingItem = 
								infoItem;
						MetadataFetchTask task = new MetadataFetchTask(downloadHandler);
						loadTask = task;
						task.execute(new String[] {infoItem.uri});
					}
					else {
						// No need to try downloading
						showTrackInfo(infoItem, TrackMetadata.empty());
					}
				}
				else {
					pendingItem = 
							infoItem;
					// Non-stream results fill title, artist, album and year from the track info,
					// fall back to the item title, and leave the stream section empty.
					final TrackInfoListener displayHandler = 
							new TrackInfoListener() {
						@Override
						public void onTrackInfo(TrackInfo info) {
							loadTask = null;
							pendingItem = null;
							removeDialog(3);
							trackInfoTitle = info != null && info.title != null &&
									info.title.length() > 0 ? info.title : infoItem.title;
							trackInfoArtist = info != null ? info.artist : "";
							trackInfoAlbum = info != null ? info.album : "";
							trackInfoYear = info != null ? info.year : "";
							trackInfoShoutcast = "";
							trackInfoDescription = infoItem.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(2);
						}
					};
					// Assets are opened from the list's folder when it has one. Example: folder
					// "music" and URI "a.mp3" open "music/a.mp3"; a failed open is reported as a
					// null result on the handler, so the dialog still shows the item title.
					if (infoItem.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(displayHandler);
						loadTask = task;
						try {
							String name = infoItem.uri;
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && 
									!"".equals(folder)) {
								name = folder + "/" + name;
							}
				            AssetFileDescriptor fd = getAssets().openFd(name);
				            task.execute(new AssetFileDescriptor[] {fd});
						} catch (IOException e) {
							e.printStackTrace();
							loadTask = null;
							pendingItem = null;
							
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										displayHandler.onTrackInfo(null);
									}
								});
							}
						}
					}
					else {
						RemoteMetadataTask task = new RemoteMetadataTask(displayHandler);
						loadTask = task;
						task.execute(new String[] {infoItem.uri});
					}
				}
			}
			else {
				// Without a pending item there is nothing to fetch, so the progress dialog is
				// removed again.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
			}
			break;
				
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch(id) {
		
		// Track info
		case 2:
	    	// The inflated view is kept in trackInfoView so onPrepareDialog and
	    	// onSaveInstanceState can reach its fields and scroll position.
	    	trackInfoView = LayoutInflater.from(this).inflate(
	    			R.layout.audio_track_info, null);
	    	return new android.support.v7.app.AlertDialog.Builder(this)
    		.setTitle(R.string.track_info_dialog_title)
    		.setView(trackInfoView)
		    .setPositiveButton(android.R.string.ok, 
			        new DialogInterface.OnClickListener() {
			        	@Override
			            public void onClick(DialogInterface dialog, int whichButton){
			            	// Closing the dialog by OK or cancel clears showingTrackInfo so it is
			            	// not restored after recreation.
			            	showingTrackInfo = false;
			            }
	    		}
			    )
		    .setOnCancelListener(new DialogInterface.OnCancelListener() {
		    	@Override
		    	public void onCancel(DialogInterface dialog) {
		    		showingTrackInfo = false;
		    	}
		    })
		    .create();

		// Retrieving metadata
		case 3:
			ProgressDialog dialog = new ProgressDialog(
					this);
			dialog.setMessage(getString(R.string
					.getting_track_info));
			dialog.setIndeterminate(true);
		    dialog.setOnCancelListener(
		    		new DialogInterface.OnCancelListener() {
		    			@Override
		    	        public void onCancel(DialogInterface dialog) {
		    		    	// Cancelling the progress dialog cancels the fetch and clears the
		    		    	// pending item, so no info dialog follows.
		    		    	if (loadTask != null) {
		    		    		loadTask.cancel(true);
		    		    		loadTask = null;
		    					pendingItem = null;
		    					removeDialog(3);
		    		    	}
		    	}});
	        return dialog;
			
		default:
			return super.onCreateDialog(id);
		}
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	private SharedPreferences getPrefs() {
		// Named store for shuffle and repeat modes, separate from the activity preferences that
		// hold the list position.
		return getSharedPreferences(
				"com.mivorio.dev710560.app830307.AudioActivity", 
				MODE_PRIVATE);
	}
	
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// valueOf returns a constant or throws for an unknown stored name, so the fallbacks
			// below apply only when no preferences object is returned.
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", 
					Playlist.RepeatMode.OFF.name()));
		}
		
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			}
			else if (audioService != null) {
				mode = audioService.getRepeatMode();
			}
			else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		
		return mode;
	}
	
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// Same rules as getRepeatMode, with SEQUENTIAL as the stored default.
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", 
					Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		
		return mode;
	}

	private ServiceConnection playerConnection = 
			new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name,
				IBinder service) {
			// The service instance is taken from the binder's reference, and serviceBound tells
			// the other methods it may be used.
			audioService = 
					(AudioService) ((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			
			updateSeekBarUi();
			
            // Restore the blinking time display for a paused track
            if (audioService != null && isServiceShowingTrack() &&
            		audioService.getState() == AudioService.PlaybackState.Paused) {
            	if (blinkTimer != null) {
            		blinkTimer.start();
            	}
            }

			// Accept the service playlist only if it has items and
			// matches what is currently shown.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = 
						audioService.getPlaylist();
				// A non-empty service list for this same playlist replaces the shown list, so both
				// share one object; a non-empty service list for another playlist leaves both
				// alone; an empty or missing one receives the shown list.
				if (servicePlaylist != null && servicePlaylist
						.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playlistOffset = 0;
						audioService.setContinuePlayback(false);
						
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					// Service is empty. Put the playlist in the player.
					audioService.setPlaylist(playlist);
					audioService.playlistOffset = 0;
					audioService.setContinuePlayback(false);
				}
				
				// Requested auto-play runs once the service exists, without the stopped-or-paused
				// check that refreshAdapter applies.
				if (autoPlayTrack >=0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

    private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
			// The old shared cache file is merged before this list's own cache file is opened.
			cacheService = (AudioCacheService) ((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            
            cacheService.mergeCache(
            		"audio_cache.dat");
            
            cacheService.openCache(
            		"Audio364554_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Playback queued for the cache service is dropped when the connection is lost.
            pendingPlayback = null;
		}
    };
	
	/**
	 * Called when the user selects a track from the list.
	 */
	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as a row no longer in the adapter, are ignored.
		if (position < 0) return;
		
		playTrack(position);
	    logPlaybackEvent();
	    getActivityTitleForAnalytics();
	}

	/**
	 * Called when the list builds the context menu for a track.
	 * @param contextMenu Menu being built
	 * @param position Index of item in list
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu contextMenu,
			int position) {
		AudioItem temp;
		// Invalid positions get no menu at all; a row without an item gets a generic header and no
		// track-info entry.
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}
		
		temp = playlist.getItem(position);
		if (temp == null) {
			contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		else {
			contextMenu.setHeaderTitle(temp.title);
			contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		
		// The ringtone entry also needs a voice-capable device; the other entries depend only on
		// their flags.
		if (ringtoneAllowed && isVoiceCapable()) {
			contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationAllowed) {
			contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmAllowed) {
			contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareAllowed) {
			contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

    @Override
    public void onClick(View view) {
		if (view == null) return;
		
		int id = view.getId();
		
		if (id == R.id.play) {
			if (audioService != null) {
				// Play hands the shown list to the service and starts at its current index, or 0
				// when no list is shown.
				audioService.setPlaylist(playlist);
				audioService.playlistOffset = 0;
				Intent intent = new 
						Intent(audioService.getPlayAction(), 
						null, 
						this, audioService.getClass());
				intent.putExtra("com.mivorio.dev710560.app830307.extra.TRACK_INDEX", 
						playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev710560.app830307.extra.PLAYER_TYPE", 0);
				startService(intent);
				
			    logPlaybackEvent();
			    getActivityTitleForAnalytics();
			}
		}
		
		else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService
						.getPauseAction(), null, this, 
						audioService.getClass()));
			}
		}
		
		else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService
						.getStopAction(), null, this, 
						audioService.getClass()));
			}
		}
		
		else if (id == R.id.next) {
			// Next and previous go to the service while it holds this list; otherwise they only
			// move the selection in the shown list and redraw it.
			if (isServiceShowingTrack()) {
				Intent intent = new Intent(
						audioService.getNextAction(), null, this, 
						audioService.getClass());
				startService(intent);
				return;
			}
			
			if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);

	        	RecyclerView.Adapter adapter = recyclerView
	        			.getAdapter();
	        	if (adapter != null) {
	        		adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(
						this, 
						R.string.error_no_playlist, 
						Toast.LENGTH_LONG).show();
			}

		}
		
		else if (id == R.id.prev) {
			if (isServiceShowingTrack()) {
				Intent intent = new Intent(
						audioService.getPreviousAction(), null, this, 
						audioService.getClass());
				startService(intent);
				return;
			}
			if (playlist != null) {
				playlist.previous();

	        	RecyclerView.Adapter adapter = recyclerView
	        			.getAdapter();
	        	if (adapter != null) {
	        		adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(
						this, 
						R.string.error_no_playlist, 
						Toast.LENGTH_LONG).show();
			}
		}
		
		// INDICATOR IMAGE BUTTONS
		else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles between SEQUENTIAL and SHUFFLE and reports the new mode in a toast.
			Playlist.ShuffleMode mode = getShuffleMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				mode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(mode, 
						getString(R.string.audio_shuffle_is_on));
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(mode, 
						getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode mode = getRepeatMode();
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, reporting each change in a
			// toast.
			switch(mode) {
			case OFF:
				mode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(mode, getString
						(R.string.repeating_current_song));
				break;
				
			case ONE_TRACK:
				mode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(mode, getString
						(R.string.repeating_all_songs));
				return;
				
			case ALL_TRACKS:
				mode = Playlist.RepeatMode.OFF;
				setRepeatMode(mode, getString
						(R.string.repeat_is_off));
				break;
				
			default:
				break;
			}
			
		}
    }
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
}
