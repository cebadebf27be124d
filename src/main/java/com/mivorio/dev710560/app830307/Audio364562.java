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

public class Audio364562 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Text for the track-info dialog (id 2). showTrackInfo fills these fields, onPrepareDialog
	 * copies them into the views, and onSaveInstanceState and onCreate carry them across
	 * recreation under the TrackInfo keys.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Passed to AppStrings.appName when a share action has no track label, to build the fallback
	 * listening_to text.
	 */
	int shareStringId = -1;

	/**
	 * True when Playlist.isExpandable accepts the resource arrays; then the playlist comes from
	 * the manager service (load or expand) and is saved again in onStop, rather than being built
	 * directly in onCreate.
	 */
	private boolean playlistExpandable;
	/**
	 * Asks for track 0 to be played once the playlist and the service are both present; onCreate
	 * sets it false and refreshList or onServiceConnected clears it after use.
	 */
	private boolean pendingAutoPlay;
	/**
	 * Set when a spinner was requested before the refresh menu item existed, so
	 * onCreateOptionsMenu can start it once the item is created; saved as
	 * StartProgressWhenActionReady.
	 */
	private boolean progressVisible;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; saved as NeedRefreshAction so a
	 * recreated activity keeps the same menu.
	 */
	private boolean refreshNeeded;
	/**
	 * True from showTrackInfo until the dialog's OK button or cancel clears it;
	 * onSaveInstanceState reads the scroll offset only while it is true.
	 */
	boolean showingTrackInfo;
	/**
	 * The activity's own playlist. onServiceConnected replaces it with the service's instance when
	 * both are the same playlist, so list rows and the service then share one object.
	 */
	private Playlist playlist;
	/**
	 * Set by cacheConnection; cacheService stays null until that connection reports, and every
	 * cache action below checks it before use.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private AudioLoader cacheClient;
	private boolean configChanging;
	private String statusText;

	private View trackInfoView;
	int trackInfoScrollY;
	/**
	 * Background reconciliation of cache records; onStop cancels it and drops the reference.
	 */
	private Audio364562.CacheSyncTask cacheTask;
	/**
	 * The item whose info dialog 3 is fetching. Saved as GettingTrackInfo so a recreated activity
	 * can show the progress dialog again, and cleared by showTrackInfo or when the fetch fails or
	 * is cancelled.
	 */
	AudioItem pendingItem;

	/**
	 * The pending sound request: type 1, 2 or 3 for ringtone, notification or alarm, doubling as
	 * the permission request code; -1 in either field means nothing is pending.
	 */
	private int permissionType = -1;
	private int permissionTrackIndex = -1;

	/**
	 * Gate the context-menu sound and share entries. With ringtone, notification and alarm false,
	 * onCreateContextMenu adds only the info and share entries.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;

	private boolean shareMenuVisible = true;

	/**
	 * The refresh action item, whose expanded action view serves as the spinner; null before the
	 * menu exists or when refresh was removed, in which case spinner requests only set
	 * progressVisible.
	 */
	private MenuItem refreshItem;


	/**
	 * One Toast is reused by showToast so a new message replaces the one on screen instead of
	 * queueing behind it.
	 */
	private Toast toast = null;

	/**
	 * Static, so one helper is shared by every instance of this activity.
	 */
	private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

	/**
	 * Both start as white with 0xdf alpha; applyColors replaces them. selectedColor tints active
	 * controls and text, normalColor the inactive shuffle and repeat indicators.
	 */
	private int selectedColor = 0xdfffffff;
	private int normalColor = 0xdfffffff;
	private int toolbarColor;
	private LocalBroadcastManager broadcastManager;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;

	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Named file shared by every instance, holding REPEAT_MODE and PLAYLIST_MODE; the per-activity
	 * file from getPreferences holds the list scroll position and current track instead.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev710560.app830307.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Preferences win; Enum.valueOf either returns a constant or throws, so the playlist, service
	 * and OFF fallbacks below run only when the preferences object is null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// valueOf throws IllegalArgumentException if the stored text names no RepeatMode
			// constant.
			String mode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(mode);
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else {
				if (audioService != null) {
					repeatMode = audioService.getRepeatMode();
				} else {
					repeatMode = Playlist.RepeatMode.OFF;
				}
			}
		}
		return repeatMode;
	}

	/**
	 * Same order as getRepeatMode: stored PLAYLIST_MODE first, then the playlist, the service, and
	 * SEQUENTIAL last.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String mode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(mode);
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			} else {
				if (audioService != null) {
					return audioService.getShuffleMode();
				} else {
					return Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return shuffleMode;
	}

	/**
	 * Saves the first fully visible row as listIndex, which refreshList scrolls back to, plus the
	 * playlist's playback state name and current index. Runs from onPause and before a refresh;
	 * nothing is stored before the layout manager exists, and commit writes synchronously.
	 */
	private void savePlaybackState() {
		int position = 0;
		if (layoutManager != null) {
			position = layoutManager.findFirstCompletelyVisibleItemPosition();
			// findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, for
			// example an empty list or one row taller than the screen, and that is stored as 0.
			if (position == -1) {
				position = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						position = playlist.getCurrentIndex();
						editor.putInt("currentTrack", position);
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * False while the service is unbound or no playlist exists; the service broadcast receiver,
	 * the seek bar and prev/next all use it to tell whether the service is working on this
	 * activity's playlist.
	 */
	private boolean isPlayingThisPlaylist() {
		if (audioService != null && playlist != null) {
			Playlist p = audioService.getPlaylist();
			if (playlist.isSamePlaylist(p)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * From API 23 writing system settings needs the user to grant it in Settings; below that the
	 * manifest permission is enough, so true is returned.
	 */
	private boolean canWriteSettings() {
		boolean isSdk23 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
		if (isSdk23) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Stores type and index first, because the rationale dialog and the permission result arrive
	 * later and read them back. With storage permission granted it calls setRingtone at once and
	 * clears them; otherwise it asks, using the type as request code so onRequestPermissionsResult
	 * cases 1 to 3 map back, and leaves them set.
	 */
	private void requestSoundPermission(int type, final int trackIndex) {

		permissionType = type;
		permissionTrackIndex = trackIndex;

		int check = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
		if (check != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				String message = getString(com.mivorio.dev710560.app830307.R.string.file_save_permission_request);
				showChoiceDialog(message, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// permissionType, not type, is read here because the listener runs
								// later, after the field was set above.
								ActivityCompat.requestPermissions(Audio364562.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionType);
								return;
							case DialogInterface.BUTTON_NEGATIVE:
								permissionType = -1;
								permissionTrackIndex = -1;
								return;
						}
						// Any button other than OK and Cancel also drops the pending request.
						permissionType = -1;
						permissionTrackIndex = -1;
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionType = -1;
						permissionTrackIndex = -1;
					}
				});
				return;
			} else {
				ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
				return;
			}
		} else {
			// Maps request type to RingtoneManager constant: 1 ringtone, 2 notification, 3 alarm;
			// any other type does nothing.
			switch (type) {
				case 1:
					setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
		}
		// Reached only on the granted path; the asking paths returned above and keep the pending
		// values for the result callback.
		permissionType = -1;
		permissionTrackIndex = -1;
	}

	/**
	 * Asks the manager service to read the JSON copy; the answer is a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast to playlistReceiver. onCreate passes 0 when track info was
	 * showing or pending, otherwise 24 hours (86,400,000 ms), as onRestart does.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent loadPlaylistIntent = new Intent("com.mivorio.dev710560.app830307.Audio364562.PlaylistManager.action.LOAD", null, this, Audio364562_PlaylistManager.class);
		String fileName = "Audio364562_playlist.json";
		loadPlaylistIntent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.FILENAME", fileName);
		loadPlaylistIntent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadPlaylistIntent);
	}

	/**
	 * Without the menu item yet, progressVisible records the request and onCreateOptionsMenu
	 * replays it; with the item, expanding its action view shows the spinner.
	 */
	private void startRefreshSpinner() {
		progressVisible = refreshItem == null;
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}

	private void stopRefreshSpinner() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		progressVisible = false;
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

	/**
	 * Runs when a fetch task reports; the work is posted to uiHandler so views are touched on the
	 * main thread. It ends the pending request, removes progress dialog 3, fills the info fields
	 * and shows dialog 2. Example: item title "Radio" with song title "Tune" gives a title of
	 * "Radio", two line separators, then "Tune".
	 */
	void showTrackInfo(final AudioItem audioItem, final TrackMetadata metadata) {
		infoTask = null;
		pendingItem = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					// removeDialog, not dismiss, so the next showDialog(3) builds a fresh progress
					// dialog and onPrepareDialog starts a new fetch.
					Audio364562.this.removeDialog(3);

					String shoutcast = "";
					// Compared by reference with the value TrackMetadata.empty() returns, so that
					// value is treated like null and no listener block is built.
					if (metadata != null && metadata != TrackMetadata.empty()) {
						StringBuilder sb = new StringBuilder();
						String line = System.getProperty("line.separator");

						if (!metadata.getSongTitle().isEmpty())
							Audio364562.this.trackInfoTitle = audioItem.title + line + line + metadata.getSongTitle();
						else
							Audio364562.this.trackInfoTitle = audioItem.title;
						Audio364562 owner = Audio364562.this;
						// Any non-zero status shows the online label, zero the offline one.
						int statusStringId = metadata.status != 0
						                     ? com.mivorio.dev710560.app830307.R.string.metadata_status_online
						                     : com.mivorio.dev710560.app830307.R.string.metadata_status_offline;
						String statusLabel = owner.getString(statusStringId);
						sb.append(statusLabel);
						sb.append(line);

						String currentListenersLabel = owner.getString(
								com.mivorio.dev710560.app830307.R.string.metadata_current_listeners,
								metadata.currentListeners, metadata.uniqueListeners);
						sb.append(currentListenersLabel);
						sb.append(line);

						String peakListenersLabel = owner.getString(
								com.mivorio.dev710560.app830307.R.string.metadata_peak_listeners,
								metadata.peakListeners);
						sb.append(peakListenersLabel);
						sb.append(line);

						String maxListenersLabel = owner.getString(
								com.mivorio.dev710560.app830307.R.string.metadata_max_listeners,
								metadata.maxListeners);
						sb.append(maxListenersLabel);
						sb.append(line);

						String bitrateLabel = owner.getString(
								com.mivorio.dev710560.app830307.R.string.metadata_bitrate,
								metadata.bitrate);
						sb.append(bitrateLabel);
						shoutcast = sb.toString();
					} else {
						Audio364562.this.trackInfoTitle = audioItem.title;
					}
					// Stays "" when there is no metadata, which makes onPrepareDialog hide the
					// listener section.
					Audio364562.this.trackInfoShoutcast = shoutcast;

					// Artist, album and year are cleared so sections left from an earlier track
					// are hidden.
					Audio364562.this.trackInfoArtist = "";
					Audio364562.this.trackInfoAlbum = "";
					Audio364562.this.trackInfoYear = "";
					Audio364562.this.trackInfoDescription = audioItem.description;
					Audio364562.this.trackInfoScrollY = 0;
					Audio364562.this.showingTrackInfo = true;
					// showDialog(2) calls onCreateDialog the first time only, then onPrepareDialog
					// on every show, which copies the fields above into the views.
					Audio364562.this.showDialog(2);
					// When a live stream gave no metadata, its URL is remembered; isNewUrl then
					// returns false for it, so the next info request for that stream shows the
					// dialog at once instead of fetching again.
					if ((metadata == null || metadata == TrackMetadata.empty()) && audioItem.type.isLiveStream()
							&& Audio364562.this.isNewUrl(audioItem.uri))
						Audio364562.this.lastUrl = audioItem.uri;
				}
			});
		}
	}

	/**
	 * SEQUENTIAL resets the drawable and uses normalColor; SHUFFLE keeps the current drawable and
	 * uses selectedColor.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode m) {
		ImageView i2 =
				(ImageView) findViewById(com.mivorio.dev710560.app830307.R.id.indicator_shuffle);
		if (i2 != null) {
			int color;
			switch (m) {
				case SEQUENTIAL:
					i2.setImageDrawable(getResources().getDrawable(com.mivorio.dev710560.app830307.R.drawable.ic_shuffle_black_24dp));
					color = normalColor;
					break;
				case SHUFFLE:
					color = selectedColor;
					break;
				default:
					i2.setImageDrawable(getResources().getDrawable(com.mivorio.dev710560.app830307.R.drawable.ic_shuffle_black_24dp));
					i2.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			i2.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}

	}

	/**
	 * Applies the mode to both playlists, persists it as PLAYLIST_MODE and shows the toast.
	 * Turning shuffle on reorders the activity's list and redraws the rows; recyclerView must
	 * already be set by onCreate for that step.
	 */
	private void setShuffleMode(Playlist.ShuffleMode m, String toast) {

		if (playlist != null) {
			playlist.shuffleMode = m;
			if (m == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
				if (recyclerView.getAdapter() != null) recyclerView.getAdapter().notifyDataSetChanged();
			}
		}

		Playlist pl = audioService != null ? audioService.getPlaylist() : null;
		if (pl != null) {
			pl.shuffleMode = m;
			if (m == Playlist.ShuffleMode.SHUFFLE) {

				// True when the activity has no playlist, so the service's list is shuffled on its
				// own.
				boolean isEmpty = playlist != null ? false : true;

				// The service's list is reshuffled only when its order differs from the
				// activity's, so when both hold the list shuffled above it is not shuffled twice
				// and rows match playback order.
				if (isEmpty || !pl.hasSameOrder(playlist)) {
					pl.shuffle();
				}
			}
		}

		updateShuffleIcon(m);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", m.name());
				editor.commit();
			}
		}

		// Menu paths pass null, which changes the mode without a toast.
		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	/**
	 * OFF and ALL_TRACKS use the plain repeat drawable, ONE_TRACK the repeat-one drawable; any
	 * active mode ends with selectedColor applied with SRC_IN.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		int color = 0;
		ImageView i2 =
				(ImageView) findViewById(com.mivorio.dev710560.app830307.R.id.indicator_repeat);
		if (i2 != null) {
			switch (mode) {
				case OFF:
					i2.setImageDrawable(getResources().getDrawable(com.mivorio.dev710560.app830307.R.drawable.ic_repeat_black_24dp));
					color = normalColor;
					break;
				case ONE_TRACK:
					i2.setImageDrawable(getResources().getDrawable(com.mivorio.dev710560.app830307.R.drawable.ic_repeat_one_black_24dp));
					color = selectedColor;
					break;
				case ALL_TRACKS:
					i2.setImageDrawable(getResources().getDrawable(com.mivorio.dev710560.app830307.R.drawable.ic_repeat_black_24dp));
					i2.setColorFilter(ThemeUtils.themeAttrColor(this, com.mivorio.dev710560.app830307.R.attr.colorPrimary));
					color = selectedColor;
					break;
				default:
					i2.setImageDrawable(getResources().getDrawable(com.mivorio.dev710560.app830307.R.drawable.ic_repeat_black_24dp));
					i2.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			i2.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The service is told first so playback follows the new mode, then the local playlist, the
	 * icon and the REPEAT_MODE preference follow.
	 */
	private void setRepeatMode(Playlist.RepeatMode m, String toast) {
		if (audioService != null) {
			audioService.setRepeatMode(m);
		}
		if (playlist != null) {
			playlist.repeatMode = m;
		}
		updateRepeatIcon(m);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", m.name());
				editor.commit();
			}
		}
		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	private void showChoiceDialog(
			final String message,
			final DialogInterface.OnClickListener onClickListener,
			DialogInterface.OnCancelListener onCancelListener)
	{
		// OK and Cancel share one click listener that tells them apart by the which argument; back
		// or a touch outside reaches the cancel listener instead.
		android.support.v7.app.AlertDialog.Builder builder =
				new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, onClickListener);
		builder.setNegativeButton(android.R.string.cancel, onClickListener);
		builder.setOnCancelListener(onCancelListener);
		Dialog d = builder.create();
		d.show();
	}

	// ============================
	// COLOR MANIPULATION FUNCTIONS
	// ============================

	private void applyColors(int defaultColor) {
		// Use the default color unless a more specific color is requested
		if (defaultColor == -1) {
			// With -1, selectedColor comes from the text color of the toolbar_theme style; if the
			// theme has none, selectedColor keeps its earlier value, 0xdfffffff on first run.
			int styleId = ThemeUtils.themeAttrResId(this, com.mivorio.dev710560.app830307.R.attr.toolbar_theme);
			if (styleId != 0) {
				defaultColor = ThemeUtils.textColor(ThemeUtils.themed(this, styleId));
				selectedColor = defaultColor;
			}
		} else {
			selectedColor = defaultColor;
		}
		// normalColor starts equal to selectedColor and is replaced by the style's inactive
		// variant of it when toolbar_theme resolves.
		normalColor = selectedColor;
		int styleId = ThemeUtils.themeAttrResId(this, com.mivorio.dev710560.app830307.R.attr.toolbar_theme);
		if (styleId != 0) {
			normalColor = ThemeUtils.inactiveColor(ThemeUtils.themed(this, styleId), selectedColor);
		}

		ImageView imageView = null;
		// Play, pause, prev, next and the time and title texts take selectedColor; the shuffle and
		// repeat indicators take normalColor until their update methods mark them active.
		imageView = (ImageView) findViewById(com.mivorio.dev710560.app830307.R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(com.mivorio.dev710560.app830307.R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(com.mivorio.dev710560.app830307.R.id.track_title);
		if (textView != null) {
			textView.setTextColor(selectedColor);
		}
		textView = (TextView) findViewById(com.mivorio.dev710560.app830307.R.id.time_current);
		if (textView != null) {
			textView.setTextColor(selectedColor);
		}
		imageView = (ImageView) findViewById(com.mivorio.dev710560.app830307.R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(com.mivorio.dev710560.app830307.R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(com.mivorio.dev710560.app830307.R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(com.mivorio.dev710560.app830307.R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(com.mivorio.dev710560.app830307.R.id.time_total);
		if (textView != null) {
			textView.setTextColor(selectedColor);
		}
	}

	// =============
	// AUDIO METHODS
	// =============

	private void expandPlaylist() {
		// The playlist to expand is handed over through the static setCurrentPlaylist before
		// startService, so the service finds it when the intent arrives. SAVE_AFTER_EXPANDING asks
		// the manager to write the JSON copy, and the PLAYLIST_EXPANDED or ERROR broadcast stops
		// the spinner started here.
		Intent expandIntent = new Intent("com.mivorio.dev710560.app830307.Audio364562.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio364562_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio364562/playlist_830307_710560_364562";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		// The expanded list starts in the stored shuffle and repeat modes.
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio364562_PlaylistManager.setCurrentPlaylist(expander.build());
		expandIntent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.FILES_RES_ID", com.mivorio.dev710560.app830307.R.array.Audio364562_track_files);
		expandIntent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.TITLES_RES_ID", com.mivorio.dev710560.app830307.R.array.Audio364562_track_titles);
		expandIntent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.mivorio.dev710560.app830307.R.array.Audio364562_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.mivorio.dev710560.app830307.R.array.Audio364562_track_types);
		expandIntent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.FILENAME", "Audio364562_playlist.json");
		expandIntent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);

		startRefreshSpinner();
	}

	/**
	 * Creates the adapter on first call and swaps its playlist afterwards, scrolls to the saved
	 * listIndex, then handles autoplay. An AutoPlayTrack index wins over pendingAutoPlay, and
	 * either plays only when the service is stopped or paused on another playlist. Example:
	 * AutoPlayTrack 3 while the service plays this list gives no new playback, yet the index is
	 * reset to -1.
	 */
	private void refreshList() {

		// Null before onCreate has found the list view.
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, com.mivorio.dev710560.app830307.R.layout.audio_list_row_audio364562);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		int index = 0;
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// listIndex comes from savePlaybackState; 0 when it was never saved.
			index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
		boolean autoPlay = false;
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && isPlayingThisPlaylist == false)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlay = true;
			} else if (pendingAutoPlay) {
				boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && isPlayingThisPlaylist == false)) {
					playTrack(0);
				}
				autoPlay = true;
			}
			if (autoPlay) {
				pendingAutoPlay = false;
			}
		}
	}

	/**
	 * Row index from the launching intent's AutoPlayTrack extra, -1 for none; consumed once by
	 * refreshList or onServiceConnected.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Selects the row, then hands the whole playlist to the service and starts it with the row
	 * index. The item is looked up through the adapter, so nothing plays before refreshList has
	 * set one; without a connected service nothing is sent either, and onServiceConnected replays
	 * any pending autoplay.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(index);
		}
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playlistOffset = 0;
				// playlistOffset 0 and setContinuePlayback(false) are set on every path that hands
				// a playlist to the service.
				audioService.setContinuePlayback(false);

				Intent playerIntent = new Intent(audioService.getPlayAction(), null, this,
				                                 audioService.getClass());
				playerIntent.putExtra("com.mivorio.dev710560.app830307.extra.TRACK_INDEX", index);
				startService(playerIntent);

				// Forces setTrackTitle to look the title view up again.
				titleView = null;
				if (!serviceBound) {
					// bindRequested keeps onStart from binding twice and lets onStop unbind even
					// before the connection callback arrives.
					bindRequested = true;
					bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					refreshPlaybackUi();
				}
			}
		}
	}

	private TextView titleView;

	private int displayRotation = -1;

	// ================
	// SETTINGS METHODS
	// ================

	private void showRequestSettings(int type, final int sourceTrackIndex) {

		// Records the pending type and row, then asks the user; OK opens the system write-settings
		// screen with request code 50, and onActivityResult resumes the storage-permission step if
		// the grant was given.
		permissionType = type;
		permissionTrackIndex = sourceTrackIndex;

		String message =
				getString(com.mivorio.dev710560.app830307.R.string.write_settings_permission_request);
		showChoiceDialog(message, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package URI opens the settings entry for this application id rather
						// than the general list.
						intent.setData(Uri.parse("package:com.mivorio.dev710560.app830307"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						permissionType = -1;
						permissionTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				permissionType = -1;
				permissionTrackIndex = -1;
			}
		});
	}

	private void showToast(String text)
	{
		// Empty or null text shows nothing; the Toast is created once with empty text and its text
		// replaced on each call.
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	private void setRingtone(int trackIndex, int trackType) {
		// Checks run in order: external storage mounted, playlist present, valid index, not a live
		// stream, and for ringtones a cell radio. Each failure shows a long toast; success hands
		// item, folder and type to SetRingtoneService.
		boolean isMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		if (isMounted) {
			if (playlist != null) {
				// An index outside the playlist gives null and the could-not-get-item toast.
				AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (item != null) {
					boolean isLive = item.type.isLiveStream();
					if (isLive) {
						String soundTypeName = getSoundTypeName(trackType);
						String msg =
								getString(com.mivorio.dev710560.app830307.R.string.unable_to_set_live_stream, soundTypeName);
						Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
					} else {
						// A device reporting no phone radio cannot use a ringtone, so only that
						// type is refused here.
						if (!hasCellRadio() && trackType == RingtoneManager.TYPE_RINGTONE) {
							String msg = getString(com.mivorio.dev710560.app830307.R.string.unable_to_set_ringtone_on_wifi);
							Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
						} else {

							Intent service = new Intent(this, SetRingtoneService.class);
							service.putExtra("com.mivorio.dev710560.app830307.SetRingtoneService.AUDIO_ITEM", item);
							service.putExtra("com.mivorio.dev710560.app830307.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							service.putExtra("com.mivorio.dev710560.app830307.SetRingtoneService.RINGTONE_TYPE", trackType);
							startService(service);
						}
					}
				} else {
					String msg = getString(com.mivorio.dev710560.app830307.R.string.error_could_not_get_selected_item);
					Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
				}
			} else {
				String msg = getString(com.mivorio.dev710560.app830307.R.string.error_no_playlist);
				Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
			}
		} else {
			String msg =
					getString(com.mivorio.dev710560.app830307.R.string.unable_to_set_no_external_storage, getSoundTypeName(trackType));
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		}
	}

	private TextView totalTimeView;
	private TextView currentTimeView;
	private SeekBar seekBar;

	/**
	 * The view is looked up once and cached; onStop does not clear this cache.
	 */
	private void setTotalTime(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(com.mivorio.dev710560.app830307.R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(com.mivorio.dev710560.app830307.R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private static boolean sFirstRun = true;

	/**
	 * Each tick flips the current-time label between visible and invisible, so a paused track
	 * blinks; stopBlinking stops the ticks and leaves the label visible.
	 */
	private BlinkController blinker = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});

	private boolean blinkOn = false;

	private static String timeLabel(int seconds) {
		// Formatting is delegated to TimeFormatter; the same format appears in the "0:00" resets
		// elsewhere.
		return TimeFormatter.format(seconds);
	}

	private AudioServiceReceiver audioServiceReceiver;
	private AudioService audioService;

	/**
	 * Builds the share text. Title "Song", artist "Band" and year "1999" give "Song (Band, 1999)";
	 * album and year only give "Song (Album, 1999)". A shareable URI follows after a space, a
	 * missing title leaves the URI alone, and a non-empty result is wrapped in listening_to.
	 */
	private String formatTrackLabel(AudioItem item) {

		String trackLabel = "";
		if (item != null) {
			String itemTitle = item.title;
			if (itemTitle != null && itemTitle.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Append the known details in parentheses, e.g. "Title (Artist, Album, Year)"
				if (hasArtist || hasAlbum || hasYear) {
					String details = itemTitle + " (";
					if (hasArtist) {
						// Artist first, then album and year, comma separated: "Song (Band, Album,
						// 1999)".
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (!hasAlbum) {
						// Year alone gives "Song (1999)".
						if (hasYear) {
							details = details + year;
						}
					} else {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					}
					itemTitle = details + ")";
				}
				trackLabel = item.hasShareableUri()
				             ? (itemTitle.length() > 0 ? itemTitle + " " : itemTitle) + item.uri
				             : itemTitle;
			} else {
				// Without a title the URI alone becomes the label; with no URI either the label
				// stays empty.
				itemTitle = item.uri;
				if (itemTitle != null && itemTitle.length() > 0) {
					trackLabel = item.uri;
				}
			}
		}
		// An empty result is returned as "" so callers can substitute the app-name text instead.
		return trackLabel.length() == 0 ? "" : getString(com.mivorio.dev710560.app830307.R.string.listening_to, trackLabel);
	}

	/**
	 * serviceBound is set by the connection callback, bindRequested when bindService is called;
	 * onStop unbinds when either is set and clears both.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The binder carries a reference to the service object, so the activity calls it
			// directly instead of through intents.
			ServiceBinder sb = (ServiceBinder) binder;
			AudioService s = (AudioService) sb.serviceRef.get();
			audioService = s;
			serviceBound = true;
			// Redrawn before the playlists are reconciled so the bar reflects the service's
			// current work at once.
			refreshPlaybackUi();

			// A service already paused on this playlist makes the time label blink immediately.
			if (audioService != null && isPlayingThisPlaylist()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinker != null) {
						blinker.start();
					}
				}
			}

			if (playlist != null && audioService != null) {
				Playlist p = audioService.getPlaylist();
				// A service with no tracks gets this activity's playlist.
				if (p == null || p.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playlistOffset = 0;
					audioService.setContinuePlayback(false);
				} else if (playlist.isSamePlaylist(p)) {
					// For the same playlist the service's instance is adopted, so the rows see the
					// service's current index and state.
					playlist = p;
					audioService.playlistOffset = 0;
					audioService.setContinuePlayback(false);
					PlaylistAdapter adapter =
							(PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(p);
					}
				}
				// Unlike refreshList, pending autoplay here starts playback whatever state the
				// service is in.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				} else if (pendingAutoPlay) {
					playTrack(0);
					pendingAutoPlay = false;
				}
			}

			{
				// Icons are redrawn from the stored modes now that the service can also report
				// them.
				Playlist.ShuffleMode m = getShuffleMode();
				updateShuffleIcon(m);
			}
			{
				Playlist.RepeatMode m = getRepeatMode();
				updateRepeatIcon(m);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; audioService keeps its last reference.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			ServiceBinder sb = (ServiceBinder) binder;
			// Merging the shared cache file comes before opening this activity's own cache file,
			// so the opened cache includes merged entries.
			cacheService = (AudioCacheService) sb.serviceRef.get();
			cacheBound = true;
			cacheService.mergeCache("audio_cache.dat");
			cacheService.openCache("Audio364562_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			// The cache client is dropped with the connection.
			cacheClient = null;
		}
	};

	/**
	 * Receives the state broadcasts sent by {@link AudioService}.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Only broadcasts about this activity's playlist are handled; anything while another
			// playlist plays is ignored.
			String action = intent.getAction();
			if (isPlayingThisPlaylist() == false) {
				return;
			}
			if ("com.mivorio.dev710560.app830307.broadcast.STATE_CHANGED".equals(action)) {
				String playbackState = intent.getStringExtra("com.mivorio.dev710560.app830307.extra.STATE");
				intent.getIntExtra("com.mivorio.dev710560.app830307.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlaybackState constant; valueOf throws for null or
				// unknown text.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playbackState);
				switch (state) {
					// Preparing shows the pause button, stops blinking and resets the bar and time
					// to the start of the new track.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(com.mivorio.dev710560.app830307.R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayButtons(false);
						stopBlinking();
						// A no_track title is kept on stop; any other title is cleared.
						if (statusText != null && statusText.equals(getString(com.mivorio.dev710560.app830307.R.string.no_track)) == false) {
							setTrackTitle("");
						}
						break;
					case Playing:
						refreshPlaybackUi();
						updatePlayButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					default:
						break;
				}
				// Every state change redraws the rows so their state marks follow the player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev710560.app830307.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The same position sets the bar and, through timeLabel, the current-time
					// text.
					int position = intent.getIntExtra("com.mivorio.dev710560.app830307.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(timeLabel(position));
				}
			} else if ("com.mivorio.dev710560.app830307.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra("com.mivorio.dev710560.app830307.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track. While the service is stopped a new title is blanked
				// unless the label currently reads no_track.
				if (title == null || title.length() == 0) {
					title = getString(com.mivorio.dev710560.app830307.R.string.no_track);
				} else if (audioService != null) {
					if (audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && (statusText.equals(getString(com.mivorio.dev710560.app830307.R.string.no_track)) == false)) {
							title = "";
						}
					}
				}
				setTrackTitle(title);
			} else if ("com.mivorio.dev710560.app830307.broadcast.ERROR".equals(action)) {
				// A playback error replaces the title line with the message; null messages are
				// ignored.
				String message = intent.getStringExtra("com.mivorio.dev710560.app830307.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	private boolean isCachedFilePresent(String fileName) {
		// False without a cache service or a name; otherwise the file must exist at the path the
		// service reports.
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Reconciles cache records with files on disk and with the player on a background thread;
	 * owner must be set before execute. It returns whether any record changed, and onPostExecute
	 * then redraws the list. Each loop checks isCancelled so onStop can end it early.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object>
	{
		Audio364562 owner;

		@Override
		protected Object doInBackground(Object... params)
		{
			boolean needRefresh = false;
			if (owner.playlist != null && owner.cacheService != null) {
				// When storage is reported unavailable, downloaded records are treated as missing
				// files below.
				boolean allowStream = NetworkState.isStorageAvailable();
				boolean allowDownload = NetworkState.isDownloadAllowed();
				if (owner.audioService != null) {
					boolean isPlayingThisPlaylist =
							owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
					AudioItem currentStreamingItem =
							isPlayingThisPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();

					int n = owner.playlist.size();
					needRefresh = false;
					for (int i = 0; i < n && isCancelled() == false; i++) {
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrentItem = item.isSameAs(currentStreamingItem);
							if (owner.cacheService.contains(uri)) {
								CacheItem ci =  owner.cacheService.getItem(uri);
								// A record marked downloaded whose file is gone, or while storage
								// is unavailable, loses its downloaded flag.
								if (ci.downloaded) {
									if (!(allowStream && owner.isCachedFilePresent(ci.fileName))) {
										owner.cacheService.setDownloaded(uri, false);
										needRefresh = true;
									}
								} else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
									if (allowStream && owner.isCachedFilePresent(ci.fileName)) {
										owner.cacheService.setDownloaded(uri, true);
									} else {
										owner.cacheService.setState(uri, CacheItem.CacheState.NONE);
									}
									needRefresh = true;
								}
								CacheItem.CacheState state =  ci.state;
								// Queued items start downloading when downloads are allowed,
								// except live streams and items that are not downloadable.
								if (allowDownload && (state == CacheItem.CacheState.QUEUED)) {
									if (item.isDownloadable() && item.type.isLiveStream() == false) {
										owner.cacheService.download(item.uri);
									}
								} else {
									// A PLAYING or STREAMING mark left on an item that is no
									// longer current becomes STOPPED.
									if (state == CacheItem.CacheState.PLAYING ||
									state == CacheItem.CacheState.STREAMING)
									{
										if (isPlayingThisPlaylist == false || isCurrentItem == false)
										{
											owner.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
											needRefresh = true;
										}
									}
								}
							}
							// The current item is marked STREAMING, PLAYING or PAUSED from the
							// player; when it is stopped, continue skips marking it.
							if (isPlayingThisPlaylist && isCurrentItem) {
								AudioCacheService cacheService;
								CacheItem.CacheState cst;
								// Mark the current track with the player's state
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										cacheService = owner.cacheService;
										cst = CacheItem.CacheState.STREAMING;
									} else {
										cacheService = owner.cacheService;
										cst = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!owner.audioService.isPaused()) {
										continue;
									}
									cacheService = owner.cacheService;
									cst = CacheItem.CacheState.PAUSED;
								}
								cacheService.setState(uri, cst);
								needRefresh = true;
							}
						}
					}
				} else {
					// Without a service only the downloaded-flag checks run; no play state is
					// marked.
					int n = owner.playlist.size();
					needRefresh = false;
					for (int i = 0; i < n && isCancelled() == false; i++) {
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (owner.cacheService.contains(uri)) {
								CacheItem ci =  owner.cacheService.getItem(uri);
								if (ci.downloaded) {
									if (allowStream && owner.isCachedFilePresent(ci.fileName)) {
										// File present as recorded: nothing changes and this item
										// does not ask for a redraw.
										continue;
									}
									owner.cacheService.setDownloaded(uri, false);
								} else {
									if (ci.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (allowStream && owner.isCachedFilePresent(ci.fileName)) {
										owner.cacheService.setDownloaded(uri, true);
									} else {
										owner.cacheService.setState(uri, CacheItem.CacheState.NONE);
									}
								}
								needRefresh = true;
							}
						}
					}
				}
			} else if (owner.playlist != null) {
				AudioCacheService cacheService = owner.cacheService;
			}
			return new Boolean(needRefresh);
		}

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected void onPostExecute(Object result)
		{
			Boolean b = (Boolean) result;
			// A cancelled task does not touch the list, since onStop may already have run.
			if (isCancelled() == false && b && owner.recyclerView != null) {
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private boolean isNewUrl(String uri) {
		// Null is never new; otherwise any URI that differs from lastUrl is new.
		boolean result = uri != null && !uri.equals(lastUrl);
		return result;
	}

	private void updatePlayButtons(boolean startPlayer) {
		// The pause button shows only when asked and the service holds this playlist; otherwise
		// play shows, so exactly one of the two is visible.
		boolean playing = startPlayer && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(com.mivorio.dev710560.app830307.R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(com.mivorio.dev710560.app830307.R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void stopBlinking() {
		// Acts only once the time view has been looked up, since the blinker only changes that
		// view.
		if (blinker != null) {
			if (currentTimeView != null) {
				blinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Written in a runnable posted to the UI handler and read by isNewUrl; saved and restored
	 * under the LastBad7Html key.
	 */
	volatile String lastUrl;

	private void setTrackTitle(String text) {
		// statusText is kept even without a view, because other code compares it with no_track and
		// onSaveInstanceState stores it.
		statusText = text;
		if (titleView == null) {
			titleView = (TextView) findViewById(com.mivorio.dev710560.app830307.R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * Created with the activity on the main thread, so posted runnables run there.
	 */
	final private Handler uiHandler = new Handler();

	TrackInfoTask infoTask;

	private static String buildEventName() {
		// Gives "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	private void refreshPlaybackUi() {

		// Looked up fresh each time, since onStop clears the cached reference.
		seekBar = (SeekBar) findViewById(com.mivorio.dev710560.app830307.R.id.seekbar);
		if (seekBar != null) {
			// When the service holds this playlist the bar is enabled and synced; otherwise
			// everything is reset to "0:00" and no_track.
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The service's now-playing text replaces the title only if no title is set or
					// it reads no_track, so text set by broadcasts stays.
					if (titleView == null || statusText == null ||
					    statusText.equals(getString(com.mivorio.dev710560.app830307.R.string.no_track)))
					{
						String title = audioService.getNowPlayingText();
						setTrackTitle(title);
					}
					int seekPosition = audioService.getCurrentPosition();
					String timeLabel;
					// -1 means the position is unknown, shown as the start.
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						timeLabel = TimeFormatter.format(seekPosition);
					} else {
						seekBar.setProgress(0);
						timeLabel = "0:00";
					}
					setCurrentTime(timeLabel);
					timeLabel = "0:00";
					seekPosition = audioService.getDuration();
					if (seekPosition != -1) {
						timeLabel = TimeFormatter.format(seekPosition);
					}
					setTotalTime(timeLabel);
					if (audioService.isPlaying()) {
						int delay = 1000;
						// progressUpdater reposts itself every 1000 ms while the service plays.
						seekBar.postDelayed(progressUpdater, delay);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Programmatic setProgress calls also reach this listener with fromUser
						// false; only user drags seek, and only on this playlist.
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingThisPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTime(timeLabel(progress));
							}
						}
					}
				});
				updatePlayButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(com.mivorio.dev710560.app830307.R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Polls the service position once per post and reposts only while playing; once onStop clears
	 * seekBar the chain ends.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run()
		{
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(timeLabel(position));
					} else {
						// ProgressBar clamps a -1 progress to 0.
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						int delay = 1000;
						seekBar.postDelayed(progressUpdater, delay);
					}
				}
			}
		}
	};

	private void savePlaylist() {
		Intent mpIntent = new Intent("com.mivorio.dev710560.app830307.Audio364562.PlaylistManager.action.SAVE", null, this, Audio364562_PlaylistManager.class);
		String fileName = "Audio364562_playlist.json";
		mpIntent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.FILENAME", fileName);
		// As with expanding, the playlist is passed through the static field before the SAVE
		// intent is sent; the manager answers with PLAYLIST_SAVED or ERROR.
		Audio364562_PlaylistManager.setCurrentPlaylist(playlist);
		startService(mpIntent);
	}

	private PlaylistManagerReceiver playlistReceiver;

	// Hands the given playlist to the service, keeping the service's current track selected
	private void syncServicePlaylist(Playlist newPlaylist) {
		// If the service holds a different playlist, it is left alone. If it holds this playlist
		// but not an equal copy, the service's current track is found in the new list, by item and
		// then by URI, and selected there; the service's state is copied over and the new list
		// handed to it. Example: service index 4 no longer points at the playing item, so the item
		// is searched and found at 6.
		if (audioService != null && newPlaylist != null) {
			Playlist p1 = audioService.getPlaylist();
			if (p1 != null) {
				Playlist.checkConsistency();
				// Both callers pass the playlist field itself, so this compares the service's list
				// with the new one.
				if (p1.isEqualTo((Object) playlist) == false) {
					if (p1.isSamePlaylist(newPlaylist) == false) {
						return;
					}
					int index = p1.getCurrentIndex();
					// -1, or an index whose item is not the one playing, triggers the search.
					if (index == -1 || !AudioItem.areSame(p1.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// A search that finds nothing leaves the new list's selection unchanged.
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
	 * Applies the manager's results. LOADED and EXPANDED both adopt the manager's playlist, apply
	 * the stored modes over it, sync the service and redraw; LOADED also writes the list back and
	 * refreshes the bar. NOT_LOADED falls back to expanding, and an expanding error stops the
	 * spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev710560.app830307.Audio364562.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the playlist field is replaced, against the old list; a
				// service with no playlist also counts as playing this one.
				boolean isPlayingThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist p = Audio364562_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					// Stored preferences override whatever modes the file held.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					{
						Playlist.ShuffleMode m = getShuffleMode();
						updateShuffleIcon(m);
					}
					{
						Playlist.RepeatMode m = getRepeatMode();
						updateRepeatIcon(m);
					}
					// The list is saved again so the file carries the preference modes.
					savePlaylist();
					if (isPlayingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playlistOffset = 0;
					}
					refreshPlaybackUi();

					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			} else if ("com.mivorio.dev710560.app830307.Audio364562.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With nothing loaded, the list is expanded from resources, which also starts the
				// spinner.
				expandPlaylist();
			} else if ("com.mivorio.dev710560.app830307.Audio364562.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isPlayingThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist p = Audio364562_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					{
						Playlist.ShuffleMode m = getShuffleMode();
						updateShuffleIcon(m);
					}
					{
						Playlist.RepeatMode m = getRepeatMode();
						updateRepeatIcon(m);
					}
					// No need to save the expanded playlist; the Manager already did that when
					// it expanded it
					if (isPlayingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playlistOffset = 0;
					}
				}
				stopRefreshSpinner();
			} else if ("com.mivorio.dev710560.app830307.Audio364562.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			// Playlist saved
			} else if ("com.mivorio.dev710560.app830307.Audio364562.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status =
						intent.getStringExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws if the STATUS text names no PlaylistStatus constant.
					PlaylistStatus s = PlaylistStatus.valueOf(status);
					switch (s) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;
						default:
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

	@Override
	public void onItemClick(int position)
	{
		// Negative positions, such as -1 for no row, are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		String eventName = buildEventName();
		String label = getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, int position)
	{
		// The menu item's group id is the action and its item id is the row, which
		// onContextItemSelected reads back; invalid rows get no menu entries.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				int id = com.mivorio.dev710560.app830307.R.string.audio_context_menu_track_info;
				menu.add(TRACK_INFO_MENU_ID, position, 0, id);
			} else {
				menu.setHeaderTitle(com.mivorio.dev710560.app830307.R.string.audio_context_menu_title);
			}

			if (ringtoneAllowed) {
				// The ringtone entry also needs a phone radio, matching the check in setRingtone.
				if (hasCellRadio()) {
					int id = com.mivorio.dev710560.app830307.R.string.audio_context_menu_ringtone;
					menu.add(RINGTONE_MENU_ID, position, 0, id);
				}
			}
			if (notificationAllowed) {
				int id = com.mivorio.dev710560.app830307.R.string.audio_context_menu_notification_sound;
				menu.add(NOTIFICATION_MENU_ID, position, 0, id);
			}
			if (alarmAllowed) {
				int id = com.mivorio.dev710560.app830307.R.string.audio_context_menu_alarm_sound;
				menu.add(ALARM_MENU_ID, position, 0, id);
			}
			if (shareAllowed) {
				int id = com.mivorio.dev710560.app830307.R.string.audio_context_menu_share;
				menu.add(SHARE_MENU_ID, position, 0, id);
			}
		}
	}

	/**
	 * Group ids onContextItemSelected switches on; onCreateContextMenu here adds groups 1 to 4 and
	 * 6.
	 */
	private static final int TRACK_DOWNLOAD_AND_PLAY_MENU_ID = 11;
	private static final int TRACK_DOWNLOAD_MENU_ID = 12;
	private static final int TRACK_CLEAR_FROM_CACHE_MENU_ID = 13;
	private static final int TRACK_PLAY_MENU_ID = 14;
	private static final int TRACK_PLAY_MENU_ID_ALT = 15;
	private static final int PLAYER_PAUSE_MENU_ID = 16;
	private static final int PLAYER_STOP_MENU_ID = 17;
	private static final int TRACK_RESET_MENU_ID = 18;
	private static final int TRACK_DELETE_MENU_ID = 19;
	/**
	 * Ids 1 to 3 match the permission types and request codes used for the three sound kinds.
	 */
	private static final int RINGTONE_MENU_ID = 1;
	private static final int NOTIFICATION_MENU_ID = 2;
	private static final int ALARM_MENU_ID = 3;
	private static final int SHARE_MENU_ID = 4;
	private static final int TRACK_INFO_MENU_ID = 6;

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the row; -1 goes to the base class.
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
			case RINGTONE_MENU_ID:
				if (ringtoneAllowed) {
					// Writable settings lead to the storage-permission step; otherwise the
					// write-settings screen is offered first.
					boolean canModify = canWriteSettings();
					if (canModify) {
						requestSoundPermission(1, position);
					} else {
						showRequestSettings(1, position);
					}
					break;
				} else {
					break;
				}
			case NOTIFICATION_MENU_ID:
				if (notificationAllowed) {
					boolean canModify = canWriteSettings();
					if (canModify) {
						requestSoundPermission(2, position);
					} else {
						showRequestSettings(2, position);
					}
					break;
				} else {
					break;
				}
			case ALARM_MENU_ID:
				if (alarmAllowed) {
					boolean canModify = canWriteSettings();
					if (canModify) {
						requestSoundPermission(3, position);
					} else {
						showRequestSettings(3, position);
					}
					break;
				} else {
					break;
				}
			case SHARE_MENU_ID: {
				if (shareAllowed) {
					Intent sharingIntent = null;
					if (playlist != null) {
						AudioItem item1 = playlist.getItem(position);
						if (item1 != null) {
							String str = formatTrackLabel(item1);
							// A track with no label shares the app-name text instead.
							String text = str.length() == 0
									? getString(com.mivorio.dev710560.app830307.R.string.listening_to,
									            AppStrings.appName(this, shareStringId))
									: str;
							sharingIntent = new Intent(Intent.ACTION_SEND);
							sharingIntent.setType("text/plain");
							sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, com.mivorio.dev710560.app830307.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, com.mivorio.dev710560.app830307.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (sharingIntent != null) {
						startActivity(sharingIntent);
					}
				}
				break;
			}
			case TRACK_PLAY_MENU_ID:
			case TRACK_PLAY_MENU_ID_ALT: {
				playTrack(position);
				String eventName = buildEventName();
				String label = getActivityTitleForAnalytics();
				break;
			}
			case PLAYER_PAUSE_MENU_ID:
				if (audioService != null) {
					if (playlist != null) {
						// Pause and stop act only when the row is the current item of the playlist
						// the service holds.
						boolean isPlayingItem = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
						if (isPlayingItem) {
							audioService.playlistOffset = 0;
							audioService.setContinuePlayback(false);
							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
				}
				break;
			case PLAYER_STOP_MENU_ID:
				if (audioService != null) {
					if (playlist != null) {
						boolean isPlayingItem = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
						if (isPlayingItem) {
							audioService.playlistOffset = 0;
							audioService.setContinuePlayback(false);
							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
				}
				break;
			case TRACK_RESET_MENU_ID: {
				if (audioService != null) {
					if (playlist != null) {
						boolean update = false;
						boolean isPlayingItem = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
						// The playing row is rewound in the player and, with a cache service, its
						// stored position is zeroed; any other row only has its stored position
						// zeroed.
						if (isPlayingItem) {
							audioService.playlistOffset = 0;
							audioService.setContinuePlayback(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								String uri = playlist.getUri(position);
								cacheService.setPosition(uri, 0);
							}
							update = true;
						} else if (cacheService != null) {
							String uri = playlist.getUri(position);
							cacheService.setPosition(uri, 0);
							update = true;
						}
						if (update) {
							RecyclerView.Adapter a = recyclerView.getAdapter();
							if (a != null) {
								a.notifyDataSetChanged();
							}
						}
					}
				}
				break;
			}
			case TRACK_DELETE_MENU_ID: {
				if (playlist != null) {
					AudioItem item1 = playlist.getItem(position);
					if (item1 != null) {
						// A bound cache service deletes directly; otherwise an intent starts the
						// cache service with the action.
						if (cacheService != null) {
							cacheService.delete(item1.uri);
						} else {
							Intent deleteIntent =
								new Intent("com.mivorio.dev710560.app830307.AudioCache.action.DELETE",
								           null, getApplicationContext(),
								           AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev710560.app830307.extra.FROM_URI",
							                      item1.uri);
							startService(deleteIntent);
						}
					}
				}
				break;
			}
			case TRACK_DOWNLOAD_MENU_ID: {
				if (playlist != null) {
					AudioItem item1 = playlist.getItem(position);
					if (item1 != null) {
						if (item1.isDownloadable() && item1.type.isLiveStream() == false) {
							if (cacheService != null) {
								cacheService.download(item1.uri);
							} else {
								Intent cacheIntent =
										new Intent("com.mivorio.dev710560.app830307.AudioCache.action.DOWNLOAD",
										           null, getApplicationContext(),
										           AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev710560.app830307.extra.FROM_URI",
								                     item1.uri);
								cacheIntent.putExtra("com.mivorio.dev710560.app830307.extra.AUTOPLAY",
								                     false);
								startService(cacheIntent);
							}
						}
					}
				}
				break;
			}
			case TRACK_CLEAR_FROM_CACHE_MENU_ID: {
				if (playlist != null && cacheService != null) {
					AudioItem item1 = playlist.getItem(position);
					if (item1 != null) {
						cacheService.cancelDownload(item1.uri);
					}
				}
				break;
			}
			case TRACK_INFO_MENU_ID: {
				if (playlist != null) {
					AudioItem item1 = playlist.getItem(position);
					if (item1 != null) {
						boolean live = item1.type.isLiveStream();
						// showDialog(3) triggers onPrepareDialog, which reads pendingItem to start
						// the fetch.
						pendingItem = item1;
						showDialog(3);
					}
				}
				break;
			}
			case TRACK_DOWNLOAD_AND_PLAY_MENU_ID: {
				if (playlist != null) {
					AudioItem item1 = playlist.getItem(position);
					if (item1 != null && item1.isDownloadable() && item1.type.isLiveStream() == false) {
						// A PLAY intent for AudioService is wrapped in a PendingIntent that the
						// cache service fires after the download, with a second PendingIntent that
						// reloads the playlist. Separate IdGenerator request codes keep the two
						// PendingIntents from matching each other.
						int requestCode = IdGenerator.next();
						Playlist playerPlaylist = playlist;

						String itemTitle = item1.title;
						Intent playerIntent =
							new Intent("com.mivorio.dev710560.app830307.audio.action.PLAY",
							           null, this, AudioService.class);
						playerIntent.putExtra("com.mivorio.dev710560.app830307.extra.TRACK_INDEX", position);
						playerIntent.putExtra("com.mivorio.dev710560.app830307.extra.PLAYER_TYPE", 0);
						if (playerPlaylist != null) {
							String playlistId = playerPlaylist.id;
							playerIntent.putExtra("com.mivorio.dev710560.app830307.extra.PLAYLIST_ID", playlistId);
						}
						String prefix = Audio364562_PlaylistManager.getActionPrefix();
						playerIntent.putExtra("com.mivorio.dev710560.app830307.extra.PLAYLIST_MANAGER_PREFIX", prefix);
						boolean hasTitle = itemTitle != null && itemTitle.isEmpty() == false;
						if (hasTitle) {
							playerIntent.putExtra("com.mivorio.dev710560.app830307.extra.TITLE", itemTitle);
						}
						Intent loadIntent =
							Audio364562_PlaylistManager.createLoadIntent(this,
							                                             "Audio364562_playlist.json");
						PendingIntent pending =
							PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
						playerIntent.putExtra("com.mivorio.dev710560.app830307.extra.PLAYLIST_LOAD_INTENT", pending);
						PendingIntent callbackIntent =
							PendingIntent.getService(this, requestCode, playerIntent, 0);
						// Without a PendingIntent the download is not started and an error toast
						// is shown.
						if (callbackIntent != null) {
							if (cacheService != null) {
								cacheService.download(item1.uri, false, true, callbackIntent);
							} else {
								Intent cacheIntent =
									new Intent("com.mivorio.dev710560.app830307.AudioCache.action.DOWNLOAD",
								                   null, getApplicationContext(),
									           AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev710560.app830307.extra.FROM_URI", item1.uri);
								cacheIntent.putExtra("com.mivorio.dev710560.app830307.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.mivorio.dev710560.app830307.extra.AUTOPLAY_INTENT",
								                     callbackIntent);
								startService(cacheIntent);
							}
							String eventName = buildEventName();
							String label = getActivityTitleForAnalytics();
						} else {
							String msg = getString(com.mivorio.dev710560.app830307.R.string.error_unable_to_start_audio_service);
							Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// Class names read from a resource array.
		return getResources().getStringArray(com.mivorio.dev710560.app830307.R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the code showRequestSettings uses for the write-settings screen.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// The storage step resumes only when both pending values survived; a refusal
				// clears them.
				if (permissionType != -1 && permissionTrackIndex != -1) {
					requestSoundPermission(permissionType, permissionTrackIndex);
				}
			} else {
				permissionType = -1;
				permissionTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View view)
	{
		if (view != null) {
			int id = view.getId();
			// Play hands the playlist to the service and starts at its current index, or 0 with no
			// playlist.
			if (id == com.mivorio.dev710560.app830307.R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playlistOffset = 0;
					Intent playerIntent =
							new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int index = playlist != null ? playlist.getCurrentIndex() : 0;
					playerIntent.putExtra("com.mivorio.dev710560.app830307.extra.TRACK_INDEX", index);
					playerIntent.putExtra("com.mivorio.dev710560.app830307.extra.PLAYER_TYPE", 0);
					startService(playerIntent);


					String eventName = buildEventName();
					String label = getActivityTitleForAnalytics();
				}
			} else if (id == com.mivorio.dev710560.app830307.R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == com.mivorio.dev710560.app830307.R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == com.mivorio.dev710560.app830307.R.id.prev) {
				// When this playlist is not in the service, prev and next only move the local
				// selection and redraw the rows.
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter a = recyclerView.getAdapter();
						if (a != null) {
							a.notifyDataSetChanged();
						}
					} else {
						String msg = getString(com.mivorio.dev710560.app830307.R.string.error_no_playlist);
						Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == com.mivorio.dev710560.app830307.R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter a = recyclerView.getAdapter();
						if (a != null) {
							a.notifyDataSetChanged();
						}
					} else {
						String msg = getString(com.mivorio.dev710560.app830307.R.string.error_no_playlist);
						Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == com.mivorio.dev710560.app830307.R.id.indicator_shuffle) {
				String happyMessage;
				Playlist.ShuffleMode m = getShuffleMode();
				// Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast.
				m = (m == Playlist.ShuffleMode.SEQUENTIAL) ?
				    Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;
				int resId = m == Playlist.ShuffleMode.SHUFFLE
				            ? com.mivorio.dev710560.app830307.R.string.audio_shuffle_is_on
				            : com.mivorio.dev710560.app830307.R.string.audio_shuffle_is_off;
				happyMessage = getString(resId);
				setShuffleMode(m, happyMessage);
			} else if (id == com.mivorio.dev710560.app830307.R.id.indicator_repeat) {
				String happyMessage;
				int resId = 0;
				Playlist.RepeatMode m = getRepeatMode();
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, back to OFF, each with its own toast.
				switch (m) {
					case OFF:
						m = Playlist.RepeatMode.ONE_TRACK;
						resId = com.mivorio.dev710560.app830307.R.string.repeating_current_song;
						happyMessage = getString(resId);
						setRepeatMode(m, happyMessage);
						break;
					case ONE_TRACK:
						m = Playlist.RepeatMode.ALL_TRACKS;
						resId = com.mivorio.dev710560.app830307.R.string.repeating_all_songs;
						happyMessage = getString(resId);
						setRepeatMode(m, happyMessage);
						break;
					case ALL_TRACKS:
						m = Playlist.RepeatMode.OFF;
						resId = com.mivorio.dev710560.app830307.R.string.repeat_is_off;
						happyMessage = getString(resId);
						setRepeatMode(m, happyMessage);
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		int itemId = item.getItemId();
		switch (itemId) {
			case com.mivorio.dev710560.app830307.R.id.refresh: {
					// The scroll position is saved first so refreshList returns to it after the
					// expanded list arrives.
					savePlaybackState();
					expandPlaylist();
					String eventName = buildEventName();
					String label = getActivityTitleForAnalytics();
					handled = true;
					break;
				}
			case com.mivorio.dev710560.app830307.R.id.stop: {
					if (audioService != null) {
						Intent intent = new Intent(audioService.getStopAction(), null, this,
						                           audioService.getClass());
						startService(intent);
					}
					handled = true;
					break;
				}
			case com.mivorio.dev710560.app830307.R.id.repeat_mode_off: {
					// With no playlist the repeat items stay unhandled and fall through to the
					// base class.
					if (playlist != null) {
						Playlist.RepeatMode m = Playlist.RepeatMode.OFF;
						setRepeatMode(m, null);
						handled = true;
					}
					break;
				}
			case com.mivorio.dev710560.app830307.R.id.repeat_mode_single: {
					if (playlist != null) {
						Playlist.RepeatMode m = Playlist.RepeatMode.ONE_TRACK;
						setRepeatMode(m, null);
						handled = true;
					}
					break;
				}
			case com.mivorio.dev710560.app830307.R.id.repeat_mode_all: {
					if (playlist != null) {
						Playlist.RepeatMode m = Playlist.RepeatMode.ALL_TRACKS;
						setRepeatMode(m, null);
						handled = true;
					}
					break;
				}
			case com.mivorio.dev710560.app830307.R.id.shuffle_mode_on: {
					// The shuffle items leave handled false, so the base class also sees them.
					Playlist.ShuffleMode m = Playlist.ShuffleMode.SHUFFLE;
					setShuffleMode(m, null);
					break;
				}
			case com.mivorio.dev710560.app830307.R.id.shuffle_mode_off: {
					Playlist.ShuffleMode m = Playlist.ShuffleMode.SEQUENTIAL;
					setShuffleMode(m, null);
					break;
				}
			case com.mivorio.dev710560.app830307.R.id.share: {
					String str = "";
					// A prepared player shares its now-playing text and shareable URI; otherwise
					// the selected item's label; the app-name text is the last fallback.
					if (audioService != null && audioService.isPrepared()) {
						String title = audioService.getNowPlayingText();
						if (title != null && title.length() > 0 &&
							title.equals(getString(com.mivorio.dev710560.app830307.R.string.no_track)) == false)
						{
							str = getString(com.mivorio.dev710560.app830307.R.string.listening_to, title);
						}
						AudioItem item1 = audioService.getCurrentItem();
						if (item1 != null && item1.hasShareableUri()) {
							if (str.length() > 0) {
								str += " ";
							}
							str += item1.uri;
						}
					} else if (playlist != null && playlist.getCurrentIndex() != -1) {
						str = formatTrackLabel(playlist.getCurrentItem());
					}
					if (str.length() == 0) {
						str = getString(com.mivorio.dev710560.app830307.R.string.listening_to, AppStrings.appName(this, shareStringId));
					}
					Intent sharingIntent = new Intent(Intent.ACTION_SEND);
					sharingIntent.setType("text/plain");
					sharingIntent.putExtra(Intent.EXTRA_TEXT, str);
					startActivity(sharingIntent);
					handled = true;
					break;
				}
			case com.mivorio.dev710560.app830307.R.id.goto_current_track: {
					String msg = getString(com.mivorio.dev710560.app830307.R.string.no_current_track);
					Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
					handled = true;
					break;
				}
		}
		if (handled == false) {
			boolean result = super.onOptionsItemSelected(item);
			if (result) {
				handled = true;
			}
		}
		return handled;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleItem = menu.findItem(com.mivorio.dev710560.app830307.R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				// The submenu item matching the stored mode is checked before the menu shows.
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? com.mivorio.dev710560.app830307.R.id.shuffle_mode_off
						: com.mivorio.dev710560.app830307.R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(com.mivorio.dev710560.app830307.R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode m = getRepeatMode();
				int checkedId = com.mivorio.dev710560.app830307.R.id.repeat_mode_off;
				switch (m) {
					case ONE_TRACK:
						checkedId = com.mivorio.dev710560.app830307.R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedId = com.mivorio.dev710560.app830307.R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saved on every pause so refreshList can restore the scroll position later.
		savePlaybackState();
		configChanging = false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Request codes equal the sound types; a denial does nothing, and the pending values are
		// cleared in every case.
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		permissionType = -1;
		permissionTrackIndex = -1;
	}

	@Override
	protected  void onUserLeaveHint() {
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists react: EXPANDED status expands again, SAVED reloads the file;
		// other statuses do nothing.
		if (playlistExpandable) {
			AdManager.onActivityRestart();
			PlaylistStatus s = Audio364562_PlaylistManager.readStatus(this);
			if (s == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (s == PlaylistStatus.SAVED) {
				// 1000 * 60 * 60 * 24 is 86,400,000 ms, one day.
				long maxAgeMillis = 1000 * 60 * 60 * 24;
				loadPlaylist(maxAgeMillis);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(com.mivorio.dev710560.app830307.R.menu.audio_list_options_menu, menu);

		// The share item always shows in the action bar with its icon; otherwise it is removed.
		if (shareMenuVisible) {
			MenuItem shareItem = menu.findItem(com.mivorio.dev710560.app830307.R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(com.mivorio.dev710560.app830307.R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(com.mivorio.dev710560.app830307.R.id.share);
		}

		// Refresh stays only when needed; a spinner asked for before the menu existed is started
		// now.
		if (refreshNeeded) {
			refreshItem = menu.findItem(com.mivorio.dev710560.app830307.R.id.refresh);

			if (progressVisible) {
				startRefreshSpinner();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(com.mivorio.dev710560.app830307.R.id.refresh);
		}
		boolean result = super.onCreateOptionsMenu(inflater, menu, false);
		return result;
	}

	@Override
	protected void onStart() {
		super.onStart();
		playbackMode = PodcastPreferences.getPlayerType(this);
		// The START intent binds once per start; bindRequested also covers binds playTrack made.
		if (serviceBound == false && bindRequested == false) {
			bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev710560.app830307.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev710560.app830307.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is created and registered only when null, and onStop nulls them, so every
		// start registers once.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app830307.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev710560.app830307.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev710560.app830307.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev710560.app830307.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev710560.app830307.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				// broadcastManager comes from onCreate, which always runs before onStart.
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null){
			IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app830307.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev710560.app830307.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null){
			IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app830307.Audio364562.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev710560.app830307.Audio364562.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev710560.app830307.Audio364562.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev710560.app830307.Audio364562.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev710560.app830307.Audio364562.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		// Usually runs before the connection arrives, so the bar shows the reset state until
		// onServiceConnected redraws it.
		refreshPlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Saved only for expandable playlists and while the manager is neither saving nor
		// expanding.
		if (playlistExpandable && !Audio364562_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound || bindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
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
		// Clearing seekBar also ends the progressUpdater chain.
		titleView = null;
		seekBar = null;
		stopRefreshSpinner();
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action =
				intent.getAction();
			if (!"com.mivorio.dev710560.app830307.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev710560.app830307.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	private boolean hasCellRadio()
	{
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having a radio; PHONE_TYPE_NONE means none.
		boolean hasCellRadio =
			tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		return hasCellRadio;
	}

	private String getSoundTypeName(int type)
	{
		int nameId = 0;
		switch (type) {
			case RingtoneManager.TYPE_ALARM:
				nameId = com.mivorio.dev710560.app830307.R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				nameId = com.mivorio.dev710560.app830307.R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				nameId = com.mivorio.dev710560.app830307.R.string.ringtone;
				break;
			default:
				// Only the three RingtoneManager types are accepted; any other throws.
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(nameId);
	}

	@Override
	protected void onDestroy() {
		if (infoTask != null) {
			// Any running info fetch is cancelled before the activity goes.
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}


	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set when the activity is kept across a configuration change; onPause sets it back to
		// false.
		configChanging = true;
		Object result = super.onRetainCustomNonConfigurationInstance();
		return result;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// pendingItem is Parcelable, so onCreate can read it back to retry the fetch.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the dialog only while it is shown.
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

		// Save the ActionBar refresh spinner status
		outState.putBoolean("StartProgressWhenActionReady", progressVisible);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog)
	{
		super.onPrepareDialog(dialogId, dialog);
		// Dialog 2 copies each field into its section and hides sections whose text is empty;
		// dialog 3 starts the fetch that fits the item.
		if (dialogId == 2) {
			// Nothing to fill when the dialog is not meant to show or its view was never inflated.
			if (!this.showingTrackInfo || this.trackInfoView == null) {
				return;
			}
			TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (textView != null) {
				String title = null;
				if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
					title = this.trackInfoTitle;
				} else {
					title = getString(com.mivorio.dev710560.app830307.R.string.track_has_no_title);
				}
				textView.setText(title);
			}
			View heading = trackInfoView.findViewById(R.id.artist_heading);
			View listRow = trackInfoView.findViewById(R.id.artist_line);
			textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if (!(this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0)) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (listRow != null) {
					listRow.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(this.trackInfoArtist);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (listRow != null) {
					listRow.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
			heading = trackInfoView.findViewById(R.id.album_heading);
			listRow = trackInfoView.findViewById(R.id.album_line);
			textView = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (!(this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0)) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (listRow != null) {
					listRow.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(this.trackInfoAlbum);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (listRow != null) {
					listRow.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
			heading = trackInfoView.findViewById(R.id.year_heading);
			listRow = trackInfoView.findViewById(R.id.year_line);
			textView = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (!(this.trackInfoYear == null || this.trackInfoYear.length() <= 0)) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (listRow != null) {
					listRow.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(this.trackInfoYear);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (listRow != null) {
					listRow.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
			heading = trackInfoView.findViewById(R.id.shoutcast_heading);
			listRow = trackInfoView.findViewById(R.id.shoutcast_line);
			textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (!(this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0)) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (listRow != null) {
					listRow.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(this.trackInfoShoutcast);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (listRow != null) {
					listRow.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
			heading = trackInfoView.findViewById(R.id.description_heading);
			listRow = trackInfoView.findViewById(R.id.description_line);
			textView = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (listRow != null) {
					listRow.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (listRow != null) {
					listRow.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(this.trackInfoDescription);
					textView.setVisibility(View.VISIBLE);
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// Posted so the scroll runs after the new text is laid out; an earlier
						// scroll would be limited by the old content height.
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
		} else if (dialogId == 3) {
			final AudioItem item = pendingItem;
			if (item != null) {
				// A live stream with a new URL is fetched; a URL already seen shows the dialog at
				// once with empty metadata.
				if (item.type.isLiveStream()) {
					if (isNewUrl(item.uri)) {
						pendingItem = item;
						TrackInfoTask.Listener callback =
							new TrackInfoTask.Listener() {
								@Override
								public void onTrackInfo(TrackMetadata metadata) {
									showTrackInfo(item, metadata);
								}
							};
						MetadataFetchTask task = new MetadataFetchTask(callback);
						infoTask = task;
						task.execute(new String[]{item.uri});
					} else {
						showTrackInfo(item, TrackMetadata.empty());
					}
				} else {
					pendingItem = item;
					TrackInfoTask.Listener callback =
							new TrackInfoTask.Listener() {
						@Override
						public void onTrackInfo(TrackMetadata metadata) {
							showTrackInfo(item, metadata);
						}
					};
					// Assets are read through a file descriptor, other URIs remotely; either
					// listener ends in showTrackInfo.
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(callback);
						infoTask = task;
						try {
							String path = item.uri;
							String f = playlist != null ? playlist.folder : null;
							// Folder "music" and URI "a.mp3" give "music/a.mp3"; a null or empty
							// folder leaves the URI as is.
							String fileName = f != null && !"".equals(f) ? f + "/" + path : path;
							// openFd throws IOException for a missing or compressed asset, which
							// the catch below handles by dropping the request.
							AssetFileDescriptor afd = getAssets().openFd(fileName);
							task.execute(new AssetFileDescriptor[]{afd});
						} catch (IOException ex) {
							ex.printStackTrace();
							infoTask = null;
							pendingItem = null;
							if (uiHandler != null) {
								// Removal is posted so it runs after the current showDialog call
								// returns.
								uiHandler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
									}
								});
							}
						}
					} else {
						RemoteMetadataTask task = new RemoteMetadataTask(callback);
						infoTask = task;
						task.execute(new String[]{item.uri});
					}
				}
			} else if (uiHandler != null) {
				// With no pending item, as after a restore with no fetch, the progress dialog is
				// removed.
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						Audio364562.this.removeDialog(3);
					}
				});
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int dialogId)
	{
		ProgressDialog progress = null;
		switch (dialogId) {
			case 2:
				// The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
				// its children.
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(com.mivorio.dev710560.app830307.R.string.track_info_dialog_title)
					.setView(this.trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							Audio364562.this.showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog)
						{
							Audio364562.this.showingTrackInfo = false;
						}
					})
					.create();
			case 3:
				progress = new ProgressDialog(this);
				progress.setMessage(getString(com.mivorio.dev710560.app830307.R.string.getting_track_info));
				progress.setIndeterminate(true);
				// Cancelling stops the fetch and removes the dialog; with no task running only the
				// default dismissal happens.
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				return progress;
		}
		return super.onCreateDialog(dialogId);
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int statusBarColor) {
		// -1 means no toolbar color; the controls bar then keeps its background.
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(this.toolbarColor);
			}
		}
		// A status bar color of -1 makes applyColors fall back to the theme color.
		applyColors(statusBarColor);
	}

	@Override
	protected void setContentView() {
		// Inflates audio_main; onCreate then finds the controls stub and list in it.
		setContentView(com.mivorio.dev710560.app830307.R.layout.audio_main);
	}

	// =======================
	// LIFECYCLE EVENT METHODS
	// =======================

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must be set before onStart registers receivers with it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(com.mivorio.dev710560.app830307.R.string.Audio364562_activity_title);

		// The controls are inflated before the buttons below are looked up.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(com.mivorio.dev710560.app830307.R.layout.music_controls);
			// With View.NO_ID, the inflated layout keeps its own root id.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(com.mivorio.dev710560.app830307.R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(com.mivorio.dev710560.app830307.R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton imageButton = (ImageButton) findViewById(com.mivorio.dev710560.app830307.R.id.prev);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton) findViewById(com.mivorio.dev710560.app830307.R.id.next);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton) findViewById(com.mivorio.dev710560.app830307.R.id.indicator_shuffle);
			if (imageButton != null) {
				imageButton.setOnClickListener(this);
			}
		imageButton = (ImageButton) findViewById(com.mivorio.dev710560.app830307.R.id.indicator_repeat);
			if (imageButton != null) {
				imageButton.setOnClickListener(this);
			}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Use this setting to improve performance if you know that changes
		// in content do not change the layout size of the RecyclerView
		recyclerView.setHasFixedSize(true);
// Set the layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean showingTrackInfo2 = false;
		if (savedInstanceState != null) {
			showingTrackInfo2 = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showingTrackInfo2;
			lastUrl = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch that was in progress counts as track info being shown.
			if (pendingItem != null) {
				showingTrackInfo2 = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// The restored title is shown before the service reports.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressVisible = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			// AutoPlayTrack picks a row to play once the playlist and service are ready.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		pendingAutoPlay = false;

		// With the manager idle, an expandable list is loaded and the rest waits for its
		// broadcast; a fixed list is built from resources now. With the manager busy, its
		// broadcast arrives through the receiver registered in onStart.
		if (Audio364562_PlaylistManager.isLoadingOrExpanding(this) == false) {
			playlistExpandable = Playlist.isExpandable(this, com.mivorio.dev710560.app830307.R.array.Audio364562_track_types, com.mivorio.dev710560.app830307.R.array.Audio364562_track_files);

			if (playlistExpandable) {
				refreshNeeded = true;
				// || binds tighter than ?:, so either flag gives 0, otherwise one day.
				long maxAgeMilliSecs = showingTrackInfo || showingTrackInfo2 ? 0L : 1000 * 60 * 60 * 24;
				loadPlaylist(maxAgeMilliSecs);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio364562/playlist_830307_710560_364562";
				Playlist.PlaylistExpander withResources = expander
						.fromResources(this,
						           com.mivorio.dev710560.app830307.R.array.Audio364562_track_files,
		                           com.mivorio.dev710560.app830307.R.array.Audio364562_track_titles,
		                           com.mivorio.dev710560.app830307.R.array.Audio364562_track_descriptions,
		                           com.mivorio.dev710560.app830307.R.array.Audio364562_track_types);
				withResources.expandMode = Playlist.ExpandMode.AUTOMATIC;
				withResources.shuffleMode = getShuffleMode();
				withResources.repeatMode = getRepeatMode();
				withResources.ownerClassName = getClass().getName();
				Playlist p1 = withResources.build();
				playlist = p1;
				refreshList();
			}
		} else {
			// Flags are set only on a fresh start; a restored state already carries them.
			if (savedInstanceState == null) {
				boolean isExpandable =
						Playlist.isExpandable(this,
						                    com.mivorio.dev710560.app830307.R.array.Audio364562_track_types,
						                    com.mivorio.dev710560.app830307.R.array.Audio364562_track_files);
				playlistExpandable = isExpandable;
				refreshNeeded = isExpandable;
			}
			if (Audio364562_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}
		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 takes colors from the toolbar theme until onToolbarSwatchReady supplies a swatch.
		applyColors(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// The content ad is loaded again into the same layout.
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		// The activity title string is reused as the analytics label.
		return getString(com.mivorio.dev710560.app830307.R.string.Audio364562_activity_title);
	}
}
