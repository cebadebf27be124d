/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts that carry a filename, a playlist id or a
 * status name. A load reads a file through a Playlist.PlaylistLoader and keeps the result in the
 * static currentPlaylist only if it is complete and young enough. An expand builds a new playlist
 * from four string-array resources on top of currentPlaylist and may then save it; a save writes
 * currentPlaylist to a file. Every status change is written to private shared preferences, so
 * other components can follow progress through readStatus and its helpers. A cancel intent is
 * handled on the calling thread in onStartCommand, where it flags the running loader or expander
 * so the worker reports a cancelled result.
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

public class Audio364512_PlaylistManager extends IntentService
{
	public static final String ACTION_LOAD = "com.mivorio.dev710560.app830307.Audio364512.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev710560.app830307.Audio364512.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev710560.app830307.Audio364512.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev710560.app830307.Audio364512.PlaylistManager.action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev710560.app830307.Audio364512.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev710560.app830307.Audio364512.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev710560.app830307.Audio364512.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev710560.app830307.Audio364512.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev710560.app830307.Audio364512.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	public static final String EXTRA_FILENAME = "com.mivorio.dev710560.app830307.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev710560.app830307.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev710560.app830307.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev710560.app830307.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev710560.app830307.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev710560.app830307.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev710560.app830307.PlaylistManager.extra.STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev710560.app830307.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev710560.app830307.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Shared preferences file holding the last status name under PREF_STATUS; it outlives the
	 * service instance, so readStatus works from any ContextWrapper.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev710560.app830307.Audio364512.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Mirrors the persisted status for this instance; it is volatile because onDestroy reads it on
	 * the main thread while onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set by ACTION_CANCEL and never reset in this class, so any later load or expand this
	 * instance handles is reported as cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so it is shared across service instances and with callers of the accessors below;
	 * expand and save read it, and a successful load or expand replaces it.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Callers can match any action or broadcast of this class against this prefix; the extras use
	 * a shorter prefix without the Audio364512 part, so they never match it.
	 */
	public static String getActionPrefix()
	{
		// This keeps everything up to and including the character after "PlaylistManager", giving
		// "com.mivorio.dev710560.app830307.Audio364512.PlaylistManager.".
		return ACTION_LOAD.substring(0, ACTION_LOAD.indexOf("PlaylistManager") + "PlaylistManager".length() + 1);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * A max age of 0 makes loadPlaylist skip the age check, so a load built here never reports
	 * STALE; an intent that lacks the extra defaults to one day instead.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio364512_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);		
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		
		return intent;
	}

	/**
	 * commit writes synchronously, so readStatus already returns the new value by the time any
	 * broadcast that follows is sent.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;

		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; valueOf throws IllegalArgumentException if
	 * the stored name is not a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS))
		{
			result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}

	/**
	 * Each helper reads the persisted status, so it reflects the last state written by any
	 * instance, even after the service has stopped.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	public Audio364512_PlaylistManager()
	{
		super("Audio364512_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// If a cancel action has been received, set the cancelled flag and
		// pass the cancel action to the loader and expander (if using one)
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (playlistLoader != null)
				{
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}
				// The worker thread may still be inside onHandleIntent at this point; it sees the
				// cancel only through the flags set above.
				stopSelf();
			}
		}

		// Every intent, including the cancel itself, is passed on so IntentService queues it for
		// onHandleIntent, where a cancel action matches no branch.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy()
	{
		// Don't cancel the loader if saving
		if (status != PlaylistStatus.SAVING)
		{
			if (playlistLoader != null)
			{
				if (playlistLoader.isRunning() || playlistLoader.isPending())
				{
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		// Unlike the loader, the expander is cancelled whenever it is running or pending, whatever
		// the status.
		if (playlistExpander != null)
		{
			if (playlistExpander.isRunning() || playlistExpander.isPending())
			{
				playlistExpander.cancel();
			}
		}

		super.onDestroy();
	}

	/**
	 * Runs on the worker thread, one intent at a time. Each recognised action sets a starting
	 * status and then reports its result by broadcast; any other action is ignored.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, a stored playlist older than one day (86400000 ms) is
				// reported as STALE.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000l);

				if (filename != null && !"".equals(filename))
				{
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

					// If a cancel action has been sent, report the loading
					// as cancelled.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled()))
					{
						// This overrides whatever loadPlaylist set, even FRESH, so a playlist
						// loaded just before the cancel is dropped and currentPlaylist is left as
						// it was. An expander cancelled by an earlier intent also leads here,
						// because the playlistExpander field is not cleared.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist == null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						this.localBroadcastManager.sendBroadcast(broadcastIntent);
					}
					else if (playlist != null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// currentPlaylist is replaced only after a load that is successful and not
						// cancelled; the id in the broadcast lets receivers match it.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						this.localBroadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					// A null or empty filename fails here without creating a loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion builds on the playlist left by an earlier load or expand; if there is
				// none, the outer else reports ERROR_EXPANDING with neither a filename nor an id.
				final Playlist playlist = currentPlaylist;

				if (playlist != null)
				{
					String playlistId = playlist.id;
					// Each array id is 0 when its extra is absent, and 0 is not a valid resource
					// id, so the caller must supply all four.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, so saving can be requested without a file;
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expandedPlaylist = null;
					// Checked before any work is done; returning here skips the result branches
					// below.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null)
					{
						Resources res = getResources();
						if (res != null)
						{
							// Kept in a field so onStartCommand and onDestroy can cancel it while
							// expand runs on this thread.
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (playlistExpander != null)
							{
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);

								playlistExpander.author = playlist.author;
								playlistExpander.imageUrl = playlist.imageUrl;
								playlistExpander.link = playlist.link;
								playlistExpander.description = playlist.description;
								expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Cancellation is checked before the result, so an expansion cancelled part
					// way through is reported as cancelled even if build returned a playlist.
					if (playlistExpander != null && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService is given the source playlist, not the expanded one.
						AudioService.onPlaylistExpanded(playlist);

						if (expandedPlaylist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Replaced before the broadcast, so a receiver that calls
							// getCurrentPlaylist sees the expanded playlist.
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							this.localBroadcastManager.sendBroadcast(broadcastIntent);
						}

						if (saveAfterExpanding)
						{
							// The save runs on the same thread after the expanded broadcast, so
							// the status moves from EXPANDED to SAVING and then to SAVED or
							// ERROR_SAVING, and a second broadcast follows.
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
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// Setting SAVING before savePlaylist makes onDestroy leave the loader alone during
				// the write; savePlaylist overwrites it with ERROR_SAVING if its inputs are
				// invalid.
				setStatus(PlaylistStatus.SAVING);

				final Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(playlist, filename);
			}
		}
	}

	/**
	 * Returns null for every outcome except a complete load within the age limit; the status it
	 * leaves tells the caller which case occurred.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist result = null;

		// Stored in the field before load starts, so a cancel arriving in onStartCommand can reach
		// it.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null)
		{
			try
			{
				long thisLoadStarted = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// A cancelled or failed load returns null. A failure sets ERROR_LOADING; a cancel
				// leaves the status unchanged.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
				{
					// Age is this load's start time minus the loader's timestamp. For example, a
					// start of 100000000 and a timestamp of 10000000 give 90000000, which is above
					// the one-day default of 86400000, so the status is STALE. A negative age,
					// meaning a timestamp in the future, is also STALE, and a maxAgeMillis of 0
					// skips the check.
					final long playlistAge = thisLoadStarted - playlistLoader.timestamp;
					if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						result = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// AudioService is notified here even if a cancel arrives afterwards and
						// onHandleIntent then reports the load as cancelled.
						AudioService.onPlaylistLoaded(result);
					}
				}
				else if (playlistLoader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				// This catch must come before the IOException one because FileNotFoundException is
				// a subclass of it; a missing file gives NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/**
	 * Requires a playlist and a non-empty filename; otherwise it reports ERROR_SAVING along with
	 * whatever filename was given. The status stays SAVING for the whole write, which onDestroy
	 * checks before cancelling the loader.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);

			// A PlaylistLoader object is also used for saving a playlist.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null)
			{
				return;
			}

			try
			{
				// On success, SAVED is stored before the broadcast that carries the filename; an
				// IOException stores ERROR_SAVING and sends BROADCAST_ERROR instead.
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				this.localBroadcastManager.sendBroadcast(broadcastIntent);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
		else
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The status name is read from the field when the broadcast is sent, so callers set the
	 * failing status first. The filename and id are added only when they are non-null, so
	 * receivers must treat both as optional.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		this.localBroadcastManager.sendBroadcast(broadcastIntent);
	}
}
