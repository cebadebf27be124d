/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keeps the current playlist in a static field, and reports each outcome as a local broadcast.
 * Every step writes a PlaylistStatus both to a field and to shared preferences, so the static
 * is*() helpers can read progress from any context. A LOAD fills loadedPlaylist, which a later
 * EXPAND reads and replaces and which SAVE writes out; EXPAND and SAVE end in an error status when
 * nothing is loaded. CANCEL is acted on in onStartCommand, on the main thread, by flagging the
 * running loader or expander.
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

@SuppressWarnings("deprecation")
public class Audio364566_PlaylistManager extends IntentService
{
	/**
	 * Every action is this prefix plus a suffix such as action.LOAD, while onHandleIntent compares
	 * against full literals, so the prefix and those literals must stay in step.
	 */
	public static String getActionPrefix() { return "com.mivorio.dev710560.app830307.Audio364566.PlaylistManager."; }

	public Audio364566_PlaylistManager()
	{
		super("Audio364566_PlaylistManager");
	}

	/**
	 * Sends a max age of 0, which turns off the staleness test in loadPlaylist, so any readable
	 * file is accepted however old.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio364566_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)0);
		return intent;
	}

	/**
	 * The worker thread writes these, and onStartCommand and onDestroy read them on the main
	 * thread, which is why they are volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * broadcastError and the PLAYLIST_NOT_LOADED broadcast report this value, so setStatus must
	 * run before either of them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL in onStartCommand and checked by LOAD and EXPAND; nothing in this class sets
	 * it back to false.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcaster;
	/**
	 * Static, so it outlives each service instance (an IntentService stops once its queue drains)
	 * and stays reachable through getLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * Returns null when the load is cancelled or fails, the file is missing, or the file is older
	 * than maxPlaylistAge; the status written tells which case happened. A maxPlaylistAge of zero
	 * or less skips the age test.
	 */
	private Playlist loadPlaylist(String filename, long maxPlaylistAge)
	{
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null)
		{
			try
			{
				// Taken before the file is read, so time spent loading doesn't count toward the
				// playlist's age.
				final long now = System.currentTimeMillis();
				this.loader.load(this, filename);
				if (this.loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if (this.loader.isCancelled() || this.loader.hasFailed())
					return playlist;

				// Example: with maxPlaylistAge 86400000 (one day) and a timestamp 90000000 ms
				// before now, the age exceeds the limit, so the result is STALE; a timestamp later
				// than now gives a negative age, which is also STALE.
				final long playlistAge = now - this.loader.timestamp;
				// Playlist too old?
				if ((maxPlaylistAge > 0) && ((playlistAge < 0) || (playlistAge > maxPlaylistAge)))
				{
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				// Return the loaded playlist
				playlist = this.loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);

				AudioService.onPlaylistLoaded(playlist);

			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException is a subclass of IOException, so its catch must come first
				// to report NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * A null playlist or a null or empty filename never reaches the loader; success broadcasts
	 * PLAYLIST_SAVED with the filename, and bad input or an IOException sends ERROR with
	 * ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if ((playlist == null) || (filename == null) || "".equals(filename))
		{
			// The status is set first because broadcastError copies the current status into its
			// intent.
			setStatus(PlaylistStatus.ERROR_SAVING);
			// ERROR_SAVING
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		this.loader = new Playlist.PlaylistLoader(playlist);
		if (this.loader == null)
			return;

		try
		{
			this.loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);

			Intent intent = new Intent();
			intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.FILENAME", filename);
			this.broadcaster.sendBroadcast(intent);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			// ERROR_SAVING
			broadcastError(filename, null);
		}
	}

	/**
	 * Returns UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException if the
	 * stored string names no PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper c)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = c.getSharedPreferences("com.mivorio.dev710560.app830307.Audio364566.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			String statusName = prefs.contains("STATUS") ? prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()) : PlaylistStatus.UNKNOWN.name();
			status = PlaylistStatus.valueOf(statusName);
		}

		return status;
	}

	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app830307.Audio364566.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so a readStatus call made right afterwards sees the
				// new value.
				editor.commit();
			}
		}
	}

	/**
	 * The filename and playlist id extras are added only when non-null, so receivers must allow
	 * for either being absent.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		this.broadcaster.sendBroadcast(intent);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Must be ready before any onHandleIntent call, since every result path sends through it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}


	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish; a pending or running load is marked cancelled, and
		// an active expansion is cancelled.
		if (this.status != PlaylistStatus.SAVING)
			if (this.loader != null)
				if (this.loader.isPending() || this.loader.isRunning())
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

		if ((this.expander != null) && (this.expander.isPending() || this.expander.isRunning()))
			this.expander.cancel();

		super.onDestroy();
	}


	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
			return;

		final String action = intent.getAction();

		if (("com.mivorio.dev710560.app830307.Audio364566.PlaylistManager.action.LOAD".equals(action)))
		{
			setStatus(PlaylistStatus.LOADING);

			final String filename = intent.getStringExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.FILENAME");
			// If the extra is absent, the limit defaults to 86400000 ms, which is 24 hours;
			// createLoadIntent always sends 0, which disables it.
			final long maxPlaylistAge = intent.getLongExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 86400000);
			if ((filename == null) || ("".equals(filename)))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				// ERROR_LOADING
				broadcastError(filename, null);
				return;
			}

			final Playlist newPlaylist = loadPlaylist(filename, maxPlaylistAge);

			// Cancellation is checked after the load and takes precedence over the result, so a
			// cancelled request ends with CANCELLED_LOADING even if a playlist was read.
			if (this.cancelled || ((this.loader != null) && this.loader.isCancelled()) || ((this.expander != null) && this.expander.isCancelled()))
			{
				// CANCELLED_LOADING
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (newPlaylist != null)
			{
				if (newPlaylist != null)
				{
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before the broadcast goes out, so receivers calling getLoadedPlaylist
					// see the new playlist.
					loadedPlaylist = newPlaylist;
					broadcastIntent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.FILENAME", filename);
					broadcastIntent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
					broadcaster.sendBroadcast(broadcastIntent);
				}
				return;
			}
			else
			{
				// The status here may be STALE, NOT_FOUND or ERROR_LOADING.
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.STATUS", status.name());
				broadcastIntent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.FILENAME", filename);
				broadcaster.sendBroadcast(broadcastIntent);
			}
			return;
		}

		if (("com.mivorio.dev710560.app830307.Audio364566.PlaylistManager.action.EXPAND".equals(action)))
		{
			setStatus(PlaylistStatus.EXPANDING);
			final String filename;
			// Works on whatever the last successful LOAD or EXPAND, or setLoadedPlaylist, left
			// here.
			final Playlist playlist = loadedPlaylist;
			final int filesArrayResId;
			final int titlesArrayResId;
			final int descriptionsArrayResId;
			final int trackTypesArrayResId;
			final boolean savePlaylistAfterExpanding;

			String tempId = null;
			if (playlist != null)
			{
				tempId = playlist.id;
				// Each resource id defaults to 0 when its extra is absent, so callers must pass
				// all four array ids.
				filesArrayResId = intent.getIntExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.FILES_RES_ID", 0);
				titlesArrayResId = intent.getIntExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.TITLES_RES_ID", 0);
				descriptionsArrayResId = intent.getIntExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				trackTypesArrayResId = intent.getIntExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				filename = intent.getStringExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.FILENAME");
				// An empty filename turns saving off, but a null one does not ("".equals(null) is
				// false), and savePlaylist then rejects it with ERROR_SAVING.
				savePlaylistAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			}
			else
			{
				// ERROR_EXPANDING
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, tempId);
				return;
			}
			final String playlistId = tempId;

			Playlist newPlaylist = null;

			// Only covers a CANCEL that arrived before expansion starts; one arriving during
			// expand is caught by the isCancelled check further down.
			if (this.cancelled)
			{
				// CANCELLED_EXPANDING
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				newPlaylist = null;
				return;
			}
			else if (playlist != null)
			{
				final Resources resources = getResources();
				if (resources != null)
				{
					// Kept in the field so that onStartCommand and onDestroy can cancel it while
					// expand runs.
					this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
					if (this.expander != null)
					{
						final String[] files = resources.getStringArray(filesArrayResId);
						final String[] titles = resources.getStringArray(titlesArrayResId);
						final String[] descriptions = resources.getStringArray(descriptionsArrayResId);
						final String[] trackTypes = resources.getStringArray(trackTypesArrayResId);

						// Copies over the metadata that the constructor doesn't take, so the
						// rebuilt playlist keeps it.
						this.expander.description = playlist.description;
						this.expander.author = playlist.author;
						this.expander.imageUrl = playlist.imageUrl;
						this.expander.link = playlist.link;

						newPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}

			if ((this.expander != null) && (this.expander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			// The expanded playlist replaces loadedPlaylist and PLAYLIST_EXPANDED is sent before
			// any save, so a failed save leaves the expansion in place; the final status is then
			// SAVED or ERROR_SAVING.
			if (newPlaylist != null)
			{
				// EXPANDED
				setStatus(PlaylistStatus.EXPANDED);

				AudioService.onPlaylistExpanded(playlist);

				if (newPlaylist != null)
				{
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					loadedPlaylist = newPlaylist;
					broadcastIntent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
					broadcaster.sendBroadcast(broadcastIntent);
				}

				// SAVE_AFTER_EXPAND
				if (savePlaylistAfterExpanding)
					savePlaylist(newPlaylist, filename);

			}
			else
			{
				// ERROR_EXPANDING
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
			return;
		}

		if (("com.mivorio.dev710560.app830307.Audio364566.PlaylistManager.action.SAVE".equals(action)))
		{
			// Saves the current loadedPlaylist; a null playlist or a missing filename ends at
			// ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(loadedPlaylist, intent.getStringExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.FILENAME"));
			return;
		}

		if (("com.mivorio.dev710560.app830307.Audio364566.PlaylistManager.action.CANCEL".equals(action)))
		{
			// Cancelling was already done in onStartCommand when this intent arrived, so the
			// queued copy only needs to be consumed here.
			return;
		}
	}


	/**
	 * Runs on the main thread as each intent arrives, ahead of the worker queue, so CANCEL can
	 * flag a load or expansion that onHandleIntent is still running; the intent is then queued
	 * through super as usual.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (("com.mivorio.dev710560.app830307.Audio364566.PlaylistManager.action.CANCEL".equals(action)))
			{
				this.cancelled = true;
				if (this.loader != null)
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (this.expander != null)
					this.expander.cancel();
				// stopSelf() with no start id asks the service to stop now, without waiting for
				// the queue to drain.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist loadedPlaylist)
	{
		Audio364566_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}

	/**
	 * These helpers read the persisted status, not the field, so they work from any component
	 * without a service instance.
	 */
	static boolean isExpanding(ContextWrapper c)
	{
		return readStatus(c) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper c)
	{
		final PlaylistStatus status = readStatus(c);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper c)
	{
		final PlaylistStatus status = readStatus(c);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
}
