/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * chosen by intent action in onHandleIntent. Each step records a PlaylistStatus twice: in a
 * volatile field and in private SharedPreferences. Other components can poll the stored copy
 * through the static readStatus helpers, and results reach the app through LocalBroadcastManager.
 * The playlist being worked on is kept in a static field, so EXPAND and SAVE act on whatever a
 * previous LOAD or setCurrentPlaylist left there. CANCEL is handled in onStartCommand on the main
 * thread, which flags the loader or expander while the worker is still busy with it.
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

/**
 * Handles loading, expanding and saving playlists in the background
 */
public class Audio364563_PlaylistManager extends IntentService
{
	/** Prefix to uniquely identify broadcast action names etc. */
	public static String getPrefix() { return "com.mivorio.dev710560.app830307.Audio364563.PlaylistManager."; }
	
	/** Current status */
	private volatile PlaylistStatus _status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Both fields are written by the worker thread and read from onStartCommand and onDestroy on
	 * the main thread, hence volatile; _loader also holds the loader used for saving.
	 */
	private volatile Playlist.PlaylistLoader _loader;
	private volatile Playlist.PlaylistExpander _expander;
	
	/** Current playlist */
	private static Playlist _currentPlaylist = null;
	
	/** In-app broadcaster */
	private LocalBroadcastManager _broadcastManager;
	
	/** Set to true when a cancel request arrives while loading or expanding */
	private volatile boolean _cancelled;
	
	/**
	 * Creates the playlist manager service
	 */
	public Audio364563_PlaylistManager()
	{
		super("Audio364563_PlaylistManager");
	}
	
	/**
	 * The current playlist is static, so it outlives any single service instance; LOAD and EXPAND
	 * replace it, and SAVE and EXPAND read it.
	 */
	static Playlist getCurrentPlaylist() { return _currentPlaylist; }
	/**
	 * These checks read the persisted status rather than _status, so any component with a context
	 * can use them without a reference to the running service.
	 */
	static boolean isExpanding(ContextWrapper context) { return readStatus(context) == PlaylistStatus.EXPANDING; }
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{ PlaylistStatus status = readStatus(context); return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING; }
	static boolean isSavingOrExpanding(ContextWrapper context)
	{ PlaylistStatus status = readStatus(context); return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING; }
	static void setCurrentPlaylist(Playlist playlist) { _currentPlaylist = playlist; }
	
	/**
	 * Creates an intent to load a playlist regardless of its age
	 * @param context Context
	 * @param playlistFileName Name of the playlist save file
	 * @return The intent to load the playlist
	 */
	static Intent createLoadIntent(Context context, String playlistFileName)
	{
		Intent intent = new Intent("com.mivorio.dev710560.app830307.Audio364563.PlaylistManager.action.LOAD", null, context, Audio364563_PlaylistManager.class);
		
		intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.FILENAME", playlistFileName);
		// A max age of 0 turns off the age check in loadPlaylist, so a saved copy is accepted
		// however old it is.
		intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		
		return intent;
	}
	
	/**
	 * Loads an existing playlist from a file if it is not older than the maximum age
	 * @param playlistFileName Name of the playlist save file
	 * @param maxAgeMilliSecs Maximum age of the saved playlist in milliseconds, or 0 for no limit
	 * @return Loaded playlist or null
	 */
	private Playlist loadPlaylist(String playlistFileName, long maxAgeMilliSecs)
	{
		Playlist playlist = null;
		
		_loader = new Playlist.PlaylistLoader();
		if(_loader != null)
		{
			try
			{
				// Taken before the load starts, so the age is measured from the request rather
				// than from when reading ends.
				long now = System.currentTimeMillis();
				_loader.load(this, playlistFileName);
				// Stop here if cancelled or failed
				if(_loader.isCancelled() || _loader.hasFailed())
				{
					// A cancelled load leaves the status at LOADING here; onHandleIntent then sets
					// CANCELLED_LOADING.
					if(!_loader.isCancelled())
						setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}
				
				// If we can return a playlist from this then, just do so.
				long age = now - _loader.timestamp;
				// With the one-day default of 86,400,000 ms, a file stamped 3,600,000 ms ago is
				// FRESH and one stamped 90,000,000 ms ago is STALE. A timestamp later than now
				// gives a negative age, which is STALE unless the limit is 0 or less.
				if(maxAgeMilliSecs <= 0L || ((age >= 0L) && age <= maxAgeMilliSecs))
				{
					// Re-load from the file.
					playlist = _loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					
					// AudioService is told before onHandleIntent stores the playlist as current
					// and broadcasts it.
					AudioService.onPlaylistLoaded(playlist);
				}
				else
				{
					setStatus(PlaylistStatus.STALE);
					playlist = null;
				}
			}
			catch (FileNotFoundException e)
			{
				// File not found
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException ex)
			{
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String playlistFileName)
	{
		// Check parameters
		if((playlist == null) || (playlistFileName == null) || "".equals(playlistFileName))
		{
			// Bad parameter.
			setStatus(PlaylistStatus.ERROR_SAVING);
			// The error broadcast carries ERROR_SAVING from _status, plus the file name if one was
			// given.
			broadcastError(playlistFileName, null);
		}
		else
		{
			// Save the playlist
			setStatus(PlaylistStatus.SAVING);
			// Replaces the shared _loader, so onDestroy and CANCEL now see the save loader;
			// onDestroy leaves it alone while the status is SAVING.
			_loader = new Playlist.PlaylistLoader(playlist);
			if(_loader != null)
			{
				try
				{
					_loader.save(this, playlistFileName);
					setStatus(PlaylistStatus.SAVED);
					
					// Broadcast playlist saved message locally
					Intent broadcast = new Intent();
					broadcast.setAction("com.mivorio.dev710560.app830307.Audio364563.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.FILENAME", playlistFileName);
					// Receivers get only the file name; the saved playlist itself is the one held
					// in _currentPlaylist.
					_broadcastManager.sendBroadcast(broadcast);
				}
				catch(IOException ex)
				{
					ex.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(playlistFileName, null);
				}
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored; otherwise it turns the enum name written by
	 * setStatus back into a value with valueOf.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences settings;
		settings = context.getSharedPreferences("com.mivorio.dev710560.app830307.Audio364563.PlaylistManager", Context.MODE_PRIVATE);
		if((settings != null) && settings.contains("STATUS"))
			status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		
		return status;
	}
	
	/**
	 * Updates the in-memory status used in broadcasts and persists its name. Because commit writes
	 * synchronously, a readStatus call made after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		_status = status;
		
		SharedPreferences settings;
		settings = getSharedPreferences("com.mivorio.dev710560.app830307.Audio364563.PlaylistManager", Context.MODE_PRIVATE);
		if(settings != null)
		{
			// Save this status in a thread-safe manner using SharedPreferences
			SharedPreferences.Editor prefsEditor = settings.edit();
			if(prefsEditor != null)
			{
				prefsEditor.putString("STATUS", status.name());
				prefsEditor.commit();
			}
		}
	}
	
	/**
	 * Sends the ERROR action with the current status name, so receivers tell failures apart by
	 * STATUS; the file name and playlist ID are added only when non-null.
	 */
	private void broadcastError(String playlistFileName, String playlistId)
	{
		// Broadcast error message locally
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev710560.app830307.Audio364563.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.STATUS", _status.name());
		if(playlistFileName != null)
			broadcast.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.FILENAME", playlistFileName);
		if(playlistId != null)
			broadcast.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		_broadcastManager.sendBroadcast(broadcast);
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		_broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// A loader is flagged cancelled only when the service is not saving, so a save in progress
		// is left to run; a pending or running expander is cancelled either way.
		if(_status != PlaylistStatus.SAVING && _loader != null && (_loader.isRunning() || _loader.isPending()))
			_loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if(_expander != null && (_expander.isPending() || _expander.isRunning()))
			_expander.cancel();
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread before IntentService queues the intent, which is how a CANCEL
		// reaches work already running on the worker thread.
		if(intent != null)
		{	
			final String action = intent.getAction();
			
			if ("com.mivorio.dev710560.app830307.Audio364563.PlaylistManager.action.CANCEL".equals(action))
			{
				// Mark this thread as having been cancelled to ensure it doesn't post status or send broadcasts when it is aborted.
				_cancelled = true;
				// Setting the loader state directly and calling cancel on the expander lets the
				// worker's isCancelled checks see the request.
				if(_loader != null)
					_loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if(_expander != null)
					_expander.cancel();
				
				stopSelf();
			}
		}
		
		// The CANCEL intent is still passed on and queued; onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent == null)
			return;
		
		final String action = intent.getAction();
		
		if ("com.mivorio.dev710560.app830307.Audio364563.PlaylistManager.action.LOAD".equals(action))
		{
			// Set before the file name is checked, so isLoadingOrExpanding reports true as soon as
			// the worker picks up the request.
			setStatus(PlaylistStatus.LOADING);
			
			final String playlistFileName = intent.getStringExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.FILENAME");
			// Without the extra, the limit is one day (1000 × 60 × 60 × 24 = 86,400,000 ms);
			// createLoadIntent passes 0 instead.
			final long maxAgeMilliSecs = intent.getLongExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000L * 60L * 60L * 24L);
			
			// Make sure we have info to load with
			if((playlistFileName == null) || "".equals(playlistFileName))
			{
				// Bad parameter.
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(playlistFileName, null);
				return;
			}
			
			Playlist playlist = loadPlaylist(playlistFileName, maxAgeMilliSecs);
			
			// Cancelled?
			if(_cancelled || (_loader != null && _loader.isCancelled()) || (_expander != null && _expander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(playlistFileName, null);
			}
			else if(playlist != null)
			{
				// Set it as the current playlist
				if(playlist != null)
				{
					// Broadcast the loaded playlist locally
					Intent broadcast = new Intent();
					broadcast.setAction("com.mivorio.dev710560.app830307.Audio364563.PlaylistManager.broadcast.PLAYLIST_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before the broadcast is sent, so receivers calling getCurrentPlaylist
					// see the new playlist.
					_currentPlaylist = playlist;
					broadcast.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.FILENAME", playlistFileName);
					broadcast.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					_broadcastManager.sendBroadcast(broadcast);
				}
			}
			else
			{
				// Broadcast error message locally
				Intent broadcast = new Intent();
				broadcast.setAction("com.mivorio.dev710560.app830307.Audio364563.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// STATUS carries whatever loadPlaylist left, such as NOT_FOUND, STALE or
				// ERROR_LOADING.
				broadcast.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.STATUS", _status.name());
				broadcast.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.FILENAME", playlistFileName);
				_broadcastManager.sendBroadcast(broadcast);
			}
		}
		else if("com.mivorio.dev710560.app830307.Audio364563.PlaylistManager.action.EXPAND".equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			
			// Start with the current playlist
			Playlist originalPlaylist = null;
			Playlist extendedPlaylist = null;
			// EXPAND builds on the playlist left by a previous LOAD or setCurrentPlaylist; with
			// none, it fails at once.
			originalPlaylist = _currentPlaylist;
			if(originalPlaylist == null)
			{
				// Nothing to expand
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// Captured now so that later error broadcasts carry the ID of the playlist being
			// expanded.
			final String playlistId = originalPlaylist.id;
			final int defaultResId = 0;
			// Each ID is passed straight to getStringArray, so callers must supply all four array
			// resources.
			final int filesResId = intent.getIntExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.FILES_RES_ID", defaultResId);
			final int titlesResId = intent.getIntExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.TITLES_RES_ID", defaultResId);
			final int descriptionsResId = intent.getIntExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.DESCRIPTIONS_RES_ID", defaultResId);
			final int trackTypesResId = intent.getIntExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.TRACK_TYPES_RES_ID", defaultResId);
			final String playlistFileName = intent.getStringExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.FILENAME");
			// An empty file name turns saving off. A missing one leaves the flag as given, and if
			// the flag is set, savePlaylist then rejects the null name with ERROR_SAVING.
			final boolean saveAfter = ("".equals(playlistFileName)) ? false : intent.getBooleanExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			
			// Cancelled?
			if(_cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, originalPlaylist.id);
				return;
			}
			else if((originalPlaylist != null) && (getResources() != null))
			{
				// The expander constructor takes only the ID and name, so the remaining
				// descriptive fields are copied over below.
				_expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
				if(_expander != null)
				{
					Resources r = getResources();
					String[] urls = r.getStringArray(filesResId);
					String[] titles = r.getStringArray(titlesResId);
					String[] descriptions = r.getStringArray(descriptionsResId);
					String[] types = r.getStringArray(trackTypesResId);
					_expander.description = originalPlaylist.description;
					_expander.imageUrl = originalPlaylist.imageUrl;
					_expander.author = originalPlaylist.author;
					_expander.link = originalPlaylist.link;
					// Cancellation during expand is detected just after this, through
					// _expander.isCancelled.
					extendedPlaylist = _expander.expand(urls, titles, descriptions, types).build();
				}
			}
			
			// Cancelled?
			if((_expander != null) && _expander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			if(extendedPlaylist != null)
			{
				// When saving after expanding is requested, EXPANDED is followed by SAVING and
				// then SAVED or ERROR_SAVING, after the PLAYLIST_EXPANDED broadcast.
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the original playlist, before _currentPlaylist is replaced
				// with the expanded one.
				AudioService.onPlaylistExpanded(originalPlaylist);

				// Update the current playlist
				if(extendedPlaylist != null)
				{
					// Broadcast the expanded playlist locally
					Intent broadcast = new Intent();
					broadcast.setAction("com.mivorio.dev710560.app830307.Audio364563.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					_currentPlaylist = extendedPlaylist;
					broadcast.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.PLAYLIST_ID", extendedPlaylist.id);
					_broadcastManager.sendBroadcast(broadcast);
				}
				
				// Save if wished
				if(saveAfter)
					savePlaylist(extendedPlaylist, playlistFileName);
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}
		else if ("com.mivorio.dev710560.app830307.Audio364563.PlaylistManager.action.SAVE".equals(action))
		{
			setStatus(PlaylistStatus.SAVING);
			
			// Saves whatever playlist is current when the request is handled; if there is none,
			// savePlaylist reports ERROR_SAVING.
			final Playlist playlist = _currentPlaylist;
			final String playlistFileName = intent.getStringExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.FILENAME");

			savePlaylist(playlist, playlistFileName);
		}
		else if ("com.mivorio.dev710560.app830307.Audio364563.PlaylistManager.action.CANCEL".equals(action))
		{
			// Cancelling is handled in onStartCommand
		}
	}
}
