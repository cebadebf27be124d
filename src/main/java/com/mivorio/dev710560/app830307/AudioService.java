/*
 * Plays one Playlist's tracks through a single MediaPlayer that is rebuilt for every track. play()
 * drops the old player, sets up the new one and prepares it asynchronously; onPrepared starts it,
 * onCompletion asks the playlist to advance, and errors go through fail(). Every state change
 * passes through setState, which copies the state into the playlist, switches foreground status
 * and broadcasts STATE_CHANGED. A static loadedPlaylist lets a PLAY command adopt a list that a
 * manager published from another thread.
 */
package com.mivorio.dev710560.app830307;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The player. Screens bind it, hand it their playlist and drive it with the PLAY, PAUSE, STOP, NEXT
 * and PREVIOUS actions; it reports through local broadcasts and stays in the foreground while it
 * plays. Assets play from the playlist's folder, files and streams from their URL.
 */
public class AudioService extends Service
		implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	/**
	 * Preparing lasts from prepareAsync until onPrepared; Paused is entered only from Playing, by
	 * PAUSE.
	 */
	public enum PlaybackState {Stopped, Preparing, Playing, Paused}

	/**
	 * Prefix shared by the actions, broadcast actions and extra keys; receivers must build the
	 * same strings.
	 */
	private static final String P = "com.mivorio.dev710560.app830307.";
	static final String ACTION_PLAY = P + "audio.action.PLAY";
	static final String ACTION_PAUSE = P + "audio.action.PAUSE";
	static final String ACTION_STOP = P + "audio.action.STOP";
	static final String ACTION_NEXT = P + "audio.action.NEXT";
	static final String ACTION_PREVIOUS = P + "audio.action.PREVIOUS";
	private static final String CHANNEL = "audio_playback";

	/** The last playlist that a manager loaded, for a PLAY that names its PLAYLIST_ID. */
	private static volatile Playlist loadedPlaylist;

	/** Where the hand-over left the list; reset by every screen that hands one over. */
	public int playlistOffset;
	private final ServiceBinder<AudioService> binder = new ServiceBinder<>(this);
	private Playlist playlist;
	private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
	private boolean continuePlayback;
	private PlaybackState state = PlaybackState.Stopped;
	/**
	 * Set only between play() and release(); the position and duration getters check isPrepared
	 * rather than this field.
	 */
	private MediaPlayer player;
	private AudioItem currentItem;

	/** Called by a playlist manager, on its worker thread, with a playlist it loaded. */
	public static void onPlaylistLoaded(Playlist playlist) {
		// The volatile write lets the main thread's next PLAY see the list that the worker
		// published.
		loadedPlaylist = playlist;
	}

	/** Called by a playlist manager with the source of an expansion: a loaded copy is outdated. */
	public static void onPlaylistExpanded(Playlist source) {
		// Works on one snapshot, so the check and the clear see the same value even if another
		// thread publishes meanwhile.
		Playlist loaded = loadedPlaylist;
		if (source != null && loaded != null && loaded.isSamePlaylist(source))
			loadedPlaylist = null;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			String id = intent.getStringExtra(P + "extra.PLAYLIST_ID");
			Playlist loaded = loadedPlaylist;
			// Adopts the loaded list only when PLAY names an id that differs from the current
			// list's and matches the loaded one; with current A and loaded B, an extra of B
			// switches to B and an extra of A keeps A.
			if (id != null && (playlist == null || !id.equals(playlist.id)) && loaded != null && id.equals(loaded.id))
				setPlaylist(loaded);
			// Without TRACK_INDEX it replays the list's current track; with no list it uses 0, and
			// play() then stops because the item is null.
			int index = intent.getIntExtra(P + "extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
			// Resumes rather than restarting only when paused on the same track; areSame compares
			// type, URI and title.
			if (state == PlaybackState.Paused && playlist != null && AudioItem.areSame(playlist.getItem(index), currentItem)) {
				player.start();
				setState(PlaybackState.Playing);
			} else {
				play(index);
			}
		} else if (ACTION_PAUSE.equals(action)) {
			if (state == PlaybackState.Playing) {
				player.pause();
				setState(PlaybackState.Paused);
			}
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_NEXT.equals(action)) {
			// When next refuses to move, nothing changes and the current track carries on.
			if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL))
				play(playlist.getCurrentIndex());
		} else if (ACTION_PREVIOUS.equals(action)) {
			if (playlist != null) {
				// play runs after previous whatever it does, so the track restarts from its
				// beginning even if the index stayed put.
				playlist.previous();
				play(playlist.getCurrentIndex());
			}
		}
		// A service killed by the system is not restarted with a null intent; the null check above
		// still covers one.
		return START_NOT_STICKY;
	}

	private void play(int index) {
		// Dropping the old player first keeps at most one MediaPlayer; a null item ends in Stopped
		// without going to the foreground.
		release();
		AudioItem item = playlist != null ? playlist.getItem(index) : null;
		if (item == null) {
			setState(PlaybackState.Stopped);
			return;
		}
		playlist.setCurrentIndex(index);
		currentItem = item;
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (item.isAsset()) {
				String folder = playlist.folder;
				// Asset names are relative to the playlist's folder, so folder intro and uri a.mp3
				// open intro/a.mp3; with a null or empty folder the name is opened as it stands.
				AssetFileDescriptor afd = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				afd.close();
			} else {
				player.setDataSource(item.uri);
			}
			// onPrepared or onError follows later on the main thread; nothing here waits for the
			// stream.
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			// setDataSource and prepareAsync failures end the same way: a message naming the
			// track, no player, state Stopped.
			fail(getString(R.string.unable_to_play, item.title));
			return;
		}
		// Preparing is set only after prepareAsync was accepted; screens then learn of the new
		// track and its title.
		setState(PlaybackState.Preparing);
		broadcast(new Intent(P + "broadcast.TRACK_CHANGED"));
		broadcast(new Intent(P + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(P + "extra.NOW_PLAYING_TEXT", item.title));
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mp.start();
		setState(PlaybackState.Playing);
	}

	/** Moves on by the repeat mode: ONE_TRACK repeats, ALL_TRACKS wraps, OFF stops after the last. */
	@Override
	public void onCompletion(MediaPlayer mp) {
		// Whether next advances, wraps or refuses depends on the playlist's repeat mode; a refusal
		// stops and ends the service.
		if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED))
			play(playlist.getCurrentIndex());
		else
			stop();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail(getString(R.string.unable_to_play, currentItem != null ? currentItem.title : ""));
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	/**
	 * Unlike stop(), this leaves the service running, so a later PLAY can try again.
	 */
	private void fail(String message) {
		broadcast(new Intent(P + "broadcast.ERROR").putExtra(P + "extra.ERROR_MESSAGE", message));
		release();
		setState(PlaybackState.Stopped);
	}

	private void stop() {
		release();
		setState(PlaybackState.Stopped);
		stopSelf();
	}

	private void release() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null)
			playlist.playbackState = newState;
		// Foreground only while Playing: Paused keeps the notification through
		// stopForeground(false), while Stopped and Preparing remove it.
		if (newState == PlaybackState.Playing)
			startForeground(R.id.audio_playback_notification, notification());
		else
			stopForeground(newState != PlaybackState.Paused);
		// PLAYER_TYPE is always 0 from this service.
		broadcast(new Intent(P + "broadcast.STATE_CHANGED").putExtra(P + "extra.STATE", newState.name())
				.putExtra(P + "extra.PLAYER_TYPE", 0));
	}

	private Notification notification() {
		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= 26)
			manager.createNotificationChannel(new NotificationChannel(CHANNEL,
					getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW));
		// The playlist's id doubles as the class name of the screen that the notification reopens.
		Intent screen = new Intent().setClassName(this, playlist.id).putExtra("fromNotification", true);
		return new NotificationCompat.Builder(this, CHANNEL)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(getNowPlayingText())
				.setContentIntent(PendingIntent.getActivity(this, 0, screen, 0))
				.setOngoing(true)
				.build();
	}

	private void broadcast(Intent intent) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
	}

	@Override
	public void onDestroy() {
		release();
		super.onDestroy();
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/** Takes the list to play from; what plays now goes on. */
	public void setPlaylist(Playlist playlist) {
		// Switching lists leaves the player alone, so the current track plays on and currentItem
		// still points into the old list.
		this.playlist = playlist;
		if (playlist != null) {
			playlist.playbackState = state;
			// Starts by itself only with continuePlayback on, nothing loaded and a current track
			// in the new list.
			if (continuePlayback && state == PlaybackState.Stopped && playlist.getCurrentItem() != null)
				play(playlist.getCurrentIndex());
		}
	}

	/** Whether a list handed over while stopped starts playing its current track by itself. */
	public void setContinuePlayback(boolean continuePlayback) {
		this.continuePlayback = continuePlayback;
	}

	public PlaybackState getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isPreparing() {
		return state == PlaybackState.Preparing;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/** A track is loaded: playing or paused. */
	public boolean isPrepared() {
		return state == PlaybackState.Playing || state == PlaybackState.Paused;
	}

	/** The track comes over the network rather than from the app. */
	public boolean isStreaming() {
		// Files and streams both count; only assets are read from the app itself.
		return currentItem != null && !currentItem.isAsset();
	}

	public int getCurrentPosition() {
		// Returns -1 while Preparing too, when the player exists but has not been started.
		return isPrepared() ? player.getCurrentPosition() : -1;
	}

	public int getDuration() {
		return isPrepared() ? player.getDuration() : -1;
	}

	/** The current track's title; "" when none is loaded. */
	public String getNowPlayingText() {
		// Stopped hides the title even though currentItem keeps the last track.
		return currentItem != null && state != PlaybackState.Stopped ? currentItem.title : "";
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public void seekTo(int ms) {
		if (isPrepared()) {
			player.seekTo(ms);
			// Screens hear the requested position, not where the player actually lands.
			broadcast(new Intent(P + "broadcast.POSITION_CHANGED").putExtra(P + "extra.SEEK_POSITION", ms));
		}
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		repeatMode = mode;
		if (playlist != null)
			playlist.repeatMode = mode;
	}

	public Playlist.RepeatMode getRepeatMode() {
		// Once a list is set, its mode wins over the value stored here.
		return playlist != null ? playlist.repeatMode : repeatMode;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}
}
