/*
 * Runs playlist load, save and expand requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. The working playlist lives in a static field that
 * load and expand replace and save reads, so it outlasts any one service instance. Each step
 * records a PlaylistStatus both in a volatile field and in private SharedPreferences, which the
 * static helpers read. A cancel request is acted on in onStartCommand on the main thread, where it
 * flags the running loader or expander and stops the service. The worker checks those flags after
 * loading and around expanding.
 */
package com.mivorio.dev710560.app830307;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio364513_PlaylistManager
	extends
		IntentService
{
	/*
	 * Constants
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev710560.app830307.Audio364513.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String EXTRA_FILENAME = "com.mivorio.dev710560.app830307.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev710560.app830307.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev710560.app830307.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev710560.app830307.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RESOURCE = "com.mivorio.dev710560.app830307.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RESOURCE = "com.mivorio.dev710560.app830307.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RESOURCE = "com.mivorio.dev710560.app830307.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RESOURCE = "com.mivorio.dev710560.app830307.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev710560.app830307.PlaylistManager.extra.STATUS";

	/**
	 * Results go out through LocalBroadcastManager, so only receivers registered in this process
	 * see them.
	 */
	private static final String BROADCAST_PREFIX = "com.mivorio.dev710560.app830307.Audio364513.PlaylistManager.broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	private static final String SHARED_PREFS_NAME = "com.mivorio.dev710560.app830307.Audio364513.PlaylistManager";
	private static final String PREF_NAME_STATUS = "STATUS";

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000, well under Integer.MAX_VALUE, so the int product does not
	 * overflow before it widens to long; it is the LOAD max age when the extra is absent.
	 */
	private static final long DAY_IN_MILLISECONDS = 24 /*hours*/* 60 /*mins*/* 60 /*secs*/* 1000 /*msec*/;

	/*
	 * Model
	 */
	private static Playlist currentPlaylist;

	/**
	 * The playlist is static, so it survives the service stopping between requests and is visible
	 * to other classes in the package through this getter and setter.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist newcurrentPlaylist)
	{
		currentPlaylist = newcurrentPlaylist;
	}

	/*
	 * Worker
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and touch these while
	 * the worker thread uses them; playlistLoader serves both loading and saving.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Set only by a cancel request and never cleared, so after a cancel this instance ends every
	 * later LOAD with a non-empty filename as CANCELLED_LOADING and every later EXPAND with a
	 * current playlist as CANCELLED_EXPANDING.
	 */
	private volatile boolean cancelled;

	/*
	 * Convenience
	 */
	private LocalBroadcastManager broadcastManager;

	public Audio364513_PlaylistManager()
	{
		super("Audio364513_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Cancel any queued requests
		if (status != PlaylistStatus.SAVING && playlistLoader != null)
		{
			// The SAVING check keeps a save, which also uses playlistLoader, from being marked
			// cancelled when the service is destroyed.
			if (playlistLoader.isPending() || playlistLoader.isRunning())
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// LOADING is recorded before the work starts so isLoadingOrExpanding reports it
				// while the file is read; a missing max age defaults to one day.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DAY_IN_MILLISECONDS);
				if (filename != null && !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename, maxAge);

					// Cancellation wins even over a loaded playlist, and currentPlaylist stays as
					// it was. The expander check also catches one cancelled during an earlier
					// EXPAND in this instance.
					if (cancelled
							|| (playlistLoader != null && playlistLoader.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}

					if (playlist != null)
					{
						if (playlist != null)
						{
							// notify client
							Intent playlistLoaded = new Intent();
							playlistLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
							playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
							// The model is updated before the broadcast goes out, so a receiver
							// calling getCurrentPlaylist gets the new playlist.
							currentPlaylist = playlist;
							playlistLoaded.putExtra(EXTRA_FILENAME, filename);
							playlistLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(playlistLoaded);
						}
					}
					else
					{
						// playlist could not be loaded
						// notify client
						Intent notLoadedNotification = new Intent();
						notLoadedNotification.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedNotification.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status loadPlaylist left, such as STALE or NOT_FOUND, so the
						// receiver can tell why nothing was loaded.
						notLoadedNotification.putExtra(EXTRA_STATUS, status.name());
						notLoadedNotification.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(notLoadedNotification);
					}
				}
				else
				{
					// playlist could not be loaded
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// The expand works on this snapshot, so a later change to currentPlaylist does not
				// affect the result or the id reported.
				Playlist playlist = currentPlaylist;
				if (playlist != null)
				{
					String playlistId = playlist.id;
					Playlist expandedPlaylist = null;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RESOURCE, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RESOURCE, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESOURCE, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESOURCE, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test, so with the flag set
					// savePlaylist is still called and then reports ERROR_SAVING after the
					// EXPANDED broadcast.
					boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else
					{
						Resources res = this.getResources();
						if (res != null)
						{
							// The field is replaced before expanding so a cancel arriving in
							// onStartCommand reaches this expander; id, name, description, author,
							// image URL and link are carried over from the source playlist.
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (playlistExpander != null)
							{
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								playlistExpander.description = playlist.description;
								playlistExpander.author = playlist.author;
								playlistExpander.imageUrl = playlist.imageUrl;
								playlistExpander.link = playlist.link;
								expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// A cancel during expansion discards the result without touching
					// currentPlaylist.
					if ((playlistExpander != null && playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

					if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService is given the playlist as it was before expansion, and is
						// called before currentPlaylist is replaced.
						AudioService.onPlaylistExpanded(playlist);

						if (expandedPlaylist != null)
						{
							// notify client
							Intent expanded = new Intent();
							expanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expanded.addCategory(Intent.CATEGORY_DEFAULT);
							// update model
							currentPlaylist = expandedPlaylist;
							expanded.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(expanded);
						}
						// Saving happens after the EXPANDED broadcast, so status moves from
						// EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
						if (save)
						{
							savePlaylist(expandedPlaylist, filename);
						}

					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}			
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued, which lets a cancel
	 * reach work already running on the worker thread; the cancel intent is still queued by super.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				// stopSelf with no start id stops the service even if other requests are still
				// queued.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * SAVING is set again here because the expand path arrives with status EXPANDED. Success
	 * returns early; a null playlist, a null or empty filename, or an IOException all fall through
	 * to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null)
				return;
			try
			{
				playlistLoader.save(this, filename);
				// notify client saved
				setStatus(PlaylistStatus.SAVED);
				Intent saved = new Intent();
				saved.setAction(BROADCAST_PLAYLIST_SAVED);
				saved.addCategory(Intent.CATEGORY_DEFAULT);
				saved.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(saved);
				return;
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Creates an intent that makes this service load the given playlist file,
	 * whatever its age.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio364513_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 disables the age check, since loadPlaylist only tests age when maxAge >
		// 0.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}

	/**
	 * Loads the playlist from the given file. Returns null if the file is
	 * missing, older than maxAge or cannot be read.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null)
			return null;
		
		try
		{
			// The clock is read before load so time spent reading the file does not count toward
			// the age.
			long currTime = System.currentTimeMillis();

			playlistLoader.load(this, filename);
			
			// A cancelled or failed loader falls through to return null, with the status still
			// LOADING after a cancel and ERROR_LOADING after a failure.
			if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
			{
				long age = currTime - playlistLoader.timestamp;

				// Example: maxAge 86,400,000 and a timestamp 25 hours old gives age 90,000,000, so
				// STALE; a timestamp in the future gives a negative age and is STALE too.
				if (maxAge > 0 && (age < 0 || age > maxAge))
				{
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				Playlist playlist = playlistLoader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);

				// AudioService hears of the playlist here, before onHandleIntent stores it in
				// currentPlaylist.
				AudioService.onPlaylistLoaded(playlist);

				return playlist;
			}
			else if (playlistLoader.hasFailed())
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			
		}
		catch (FileNotFoundException fnf)
		{
			// FileNotFoundException is caught before IOException because it is a subclass; the
			// reverse order would not compile.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException ioe)
		{
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return null;

	}

	/**
	 * Writes with commit, which blocks until stored, so a readStatus right after sees the new
	 * value; each call comes from the worker thread.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if (sharedPrefs != null)
		{
			SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
			if (sharedPrefsEditor != null)
			{
				sharedPrefsEditor.putString(PREF_NAME_STATUS, newStatus.name());
				sharedPrefsEditor.commit();
			}
		}

	}

	/**
	 * Returns UNKNOWN when no status was ever stored; a stored name that is not a PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains(PREF_NAME_STATUS))
		{
			String statusString = sharedPrefs.getString(PREF_NAME_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusString);
		}
		return status;
	}

	/**
	 * These helpers read the persisted value, so they report the last status written, even by an
	 * instance that has since stopped.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus playlistStatus = Audio364513_PlaylistManager.readStatus(context);
		return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus playlistStatus = Audio364513_PlaylistManager.readStatus(context);
		return playlistStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus playlistStatus = Audio364513_PlaylistManager.readStatus(context);
		return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Every error broadcast carries the current status name, so one action serves all failure
	 * kinds; filename and playlist id are added only when known.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent error = new Intent();
		error.setAction(BROADCAST_ERROR);
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			error.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(error);
	}


}
