package com.mivorio.dev710560.app830307;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles LOAD, EXPAND and SAVE intents one at a time on the IntentService worker thread. CANCEL
 * is acted on in onStartCommand, which runs on the main thread while a job is in progress. The
 * status of each step is written to shared preferences so the static getters can read it from any
 * context.
 */
public class Audio364515_PlaylistManager extends IntentService
{
	/**
	 * Action names are this prefix plus "action.LOAD", "action.EXPAND", "action.SAVE" or
	 * "action.CANCEL", and broadcasts use "broadcast." names. Without its trailing dot, this
	 * prefix also names the preferences file.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev710560.app830307.Audio364515.PlaylistManager.";
	
	private static final String EXTRA_PREFIX = "com.mivorio.dev710560.app830307.PlaylistManager.extra.";
	

	private android.support.v4.content.LocalBroadcastManager broadcastManager;


	// Store the current playlist as a static field so that it can be shared across multiple instances of this service
	private static Playlist currentPlaylist = null;

	
	/**
	 * The current status of this class (the status changes as this class loads, expands or saves a playlist).
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	

	public Audio364515_PlaylistManager()
	{
		super("Audio364515_PlaylistManager");
	}


	private volatile Playlist.PlaylistLoader loader;


	private volatile Playlist.PlaylistExpander expander;


	private volatile boolean cancelled;


	/**
	 * Generates a {@code Intent} that will generate an action to load a playlist.
	 *
	 * @param packageContext the context used to address this service
	 * @param filename the name of the playlist to load
	 * @return the {@code Intent}
	 */
	static Intent createLoadIntent( Context packageContext, String filename )
	{
		Intent intent = new Intent( ACTION_PREFIX + "action.LOAD", null, packageContext, Audio364515_PlaylistManager.class );
		
		intent.putExtra( EXTRA_PREFIX + "FILENAME", filename );
		
		// A maximum age of 0 turns off the expiry check in loadPlaylist, so loads started from
		// this intent accept a stored playlist of any age. The one-day default in onHandleIntent
		// applies only when this extra is absent.
		intent.putExtra( EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0L );
		
		return intent;
	}


	/**
	 * Obtains the playlist identified by <code>filename</code> provided <code>maxAgeMilliSecs</code> has not expired.
	 * 
	 * Note: if a playlist cannot be loaded or the existing playlist is out-of-date then <code>null</code> is returned.
	 *
	 * @param filename the name of the file that the playlist is stored into.
	 * @param maxAgeMilliSecs if a non-zero value this parameter indicates the time delta between the creation time of an existing playlist and the current time; if the delta is negative or greater than this parameter then <code>null</code> is returned
	 * @return the loaded playlist, or <code>null</code>
	 */
	private Playlist loadPlaylist( String filename, long maxAgeMilliSecs )
	{
		Playlist r = null;
		
		loader = new Playlist.PlaylistLoader();
		
		if ( loader != null )
		{
			try
			{
				// Try to reload the existing playlist
				long now = System.currentTimeMillis();
				
				// The age is measured from the time before the load began, so time spent loading
				// is not counted against the maximum age.
				loader.load( this, filename );

				// Only return a stored playlist if it has not expired
				if ( loader.isCancelled() || loader.hasFailed() )
				{
					// Nothing loaded
					if ( loader.hasFailed() )
						setStatus( PlaylistStatus.ERROR_LOADING );
				}
				else
				{
					// Check that the date delta has not expired
					long timeDelta = now - loader.timestamp;
					
					// If the date has expired then no playlist is returned
					if ( maxAgeMilliSecs > 0 && (timeDelta< 0 || timeDelta > maxAgeMilliSecs ) )
					{
						// Example: with a maximum age of one day (86,400,000 ms), a playlist
						// stored 90,000,000 ms ago is stale. A negative delta means the stored
						// timestamp is later than the clock, and that is treated as stale too.
						r = null;
						
						setStatus( PlaylistStatus.STALE );
						
						return( r );
					}
					
					// Build the playlist from the loaded data
					r = loader.getPlaylist(this);
					
					setStatus( PlaylistStatus.FRESH );
					
					// Let the audio service know about the loaded playlist
					AudioService.onPlaylistLoaded(r);
				}
			}
			catch ( FileNotFoundException e )
			{
				// This must stay before the IOException handler, since FileNotFoundException is a
				// subclass of it.
				setStatus( PlaylistStatus.NOT_FOUND );
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		// If the storage reports cancellation or failure without throwing, null is returned and
		// the status is left as it was.
		return( r );
	}

	
    /**
     * Returns the status of this service as last written using a call to {@link #setStatus(PlaylistStatus)}.
     *
     * @param context the context whose shared preferences hold the status
     * @return the last stored status, or {@link PlaylistStatus#UNKNOWN} if none was stored
     */
	static PlaylistStatus getStatus( ContextWrapper context )
	{
		PlaylistStatus r = PlaylistStatus.UNKNOWN;
		
		// The preferences file name is the action prefix without its trailing dot, and setStatus
		// must use the same name.
		SharedPreferences preferences = context.getSharedPreferences( ACTION_PREFIX.substring( 0, ACTION_PREFIX.length() - 1 ), Context.MODE_PRIVATE );
		
		if ( preferences != null && preferences.contains( "STATUS" ) )
		{
			// Use the name of the unknown constant as a default value
			String s = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name() );
			
			// valueOf throws IllegalArgumentException if the stored text is not a constant name,
			// for example after a PlaylistStatus constant is renamed.
			r = PlaylistStatus.valueOf( s );
		}
		
		return( r );
	}
	
	
	/**
	 * Gets the prefix.
	 *
	 * @return the prefix applied to this class's action strings
	 */
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
	
	
	/**
	 * Sets the current playlist to be <code>playlist</code>.
	 * The current playlist is stored as a static field so that other instances of this class can retrieve it easily.
	 *
	 * @param playlist the new current playlist
	 */
	static void setCurrentPlaylist( Playlist playlist )
	{
		// This field is shared by every instance of the service, and the worker thread also
		// replaces it after a load or an expansion.
		Audio364515_PlaylistManager.currentPlaylist = playlist;
	}
	
	
	/**
	 * Writes the playlist to filename and broadcasts PLAYLIST_SAVED. A null playlist, a null or
	 * empty filename, or an IOException leads to ERROR_SAVING and an error broadcast instead.
	 */
	private void savePlaylist( Playlist playlist, String filename )
	{
		if ( playlist != null && filename != null && ! "".equals(filename) )
		{
			// While the status is SAVING, onDestroy does not cancel the storage object.
			setStatus( PlaylistStatus.SAVING );
		
			loader = new Playlist.PlaylistLoader( playlist );

			if ( loader == null )
			{
				return;
			}

			try
			{
				loader.save(this, filename);
				
				setStatus( PlaylistStatus.SAVED );
				
				Intent intent = new Intent();
		
			    intent.setAction( ACTION_PREFIX + "broadcast.PLAYLIST_SAVED" );
			    intent.addCategory( Intent.CATEGORY_DEFAULT );
			    intent.putExtra( EXTRA_PREFIX + "FILENAME", filename );
			    
			    broadcastManager.sendBroadcast( intent );
			    
				// Skips the error status and error broadcast below.
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		
		setStatus( PlaylistStatus.ERROR_SAVING );

		// Send a broadcast to let people know that the playlist was not saved
		broadcastError( filename, null );
	}

	
	/**
	 * Sets the status of this service and stores it in the shared preferences.
	 * 
	 * @param status the new status of this service
	 */
	private void setStatus( PlaylistStatus status )
	{
		// The field is updated first because broadcastError reads it for its STATUS extra. commit
		// writes synchronously, so the static getters see the new value once this returns.
		this.status = status;
		
		SharedPreferences preferences = getSharedPreferences( ACTION_PREFIX.substring( 0, ACTION_PREFIX.length() - 1 ), Context.MODE_PRIVATE);
		
		if ( preferences != null )
		{
			SharedPreferences.Editor editor = preferences.edit();
			
			if ( editor != null )
			{
				editor.putString( "STATUS", status.name() );
				
				editor.commit();
			}
		}
	}

	
	/**
	 * Sends broadcast.ERROR carrying the current status, so callers set the status before calling
	 * this.
	 */
	private void broadcastError( String filename, String playlistIdentifier )
	{
		Intent intent = new Intent();
		
	    intent.setAction( ACTION_PREFIX + "broadcast.ERROR" );
	    intent.addCategory( Intent.CATEGORY_DEFAULT );
	    intent.putExtra( EXTRA_PREFIX + "STATUS", status.name() );
	    
	    // These extra fields are optional so don't add null values
	    if ( filename != null )
	    {
		    intent.putExtra( EXTRA_PREFIX + "FILENAME", filename );
	    }
	    
	    if (playlistIdentifier != null )
	    {
		    intent.putExtra( EXTRA_PREFIX + "PLAYLIST_ID", playlistIdentifier );
	    }
	    
	    broadcastManager.sendBroadcast( intent );
	}


	/**
	 * Gets the current playlist.
	 * 
	 * The current playlist is stored as a static field so that other instances of this class can retrieve it easily.
	 * 
	 * @return the current playlist
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	
	/**
	 * Gets whether the stored status says that an expansion is in progress.
	 * 
	 * @param context the context whose shared preferences hold the status
	 * @return {@code true} if an expansion is in progress or {@code false} if there isn't an expansion in progress
	 */
	static boolean isExpanding( ContextWrapper context )
	{
		// This reads the stored status, so the answer reflects the last value written even when no
		// instance of the service is running.
		boolean r = getStatus( context ) == PlaylistStatus.EXPANDING;
		
		return( r );
	}
	
	
	/**
	 * Gets whether the stored status says that a load or an expansion is in progress.
	 * 
	 * @param context the context whose shared preferences hold the status
	 * @return {@code true} if a load or an expansion is in progress or {@code false} otherwise
	 */
	static boolean isLoadingOrExpanding( ContextWrapper context )
	{
		PlaylistStatus status = getStatus( context );
		
		boolean r = status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
		
		return( r );
	}
	
	
	/**
	 * Gets whether the stored status says that a save or an expansion is in progress.
	 * 
	 * @param context the context whose shared preferences hold the status
	 * @return {@code true} if a save or an expansion is in progress or {@code false} otherwise
	 */
	static boolean isSavingOrExpanding( ContextWrapper context )
	{
		PlaylistStatus status = getStatus( context );
		
		boolean r = status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
		
		return( r );
	}

	
	@Override
	public void onCreate()
	{
		super.onCreate();

		// Every broadcast goes through this manager, so it must exist before any intent is
		// handled.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance( this );
	}
	
	
	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy()
	{
		// Cancel a running load unless a save is in progress
		if ( this.status != PlaylistStatus.SAVING && this.loader != null && ( this.loader.isPending() || this.loader.isRunning() ) )
		{
			// A running save is never cancelled here; only a load or an expansion is stopped.
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if ( this.expander != null && (this.expander.isPending() || this.expander.isRunning() ) )
		{
			this.expander.cancel();
		}

		super.onDestroy();
	}


	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		// This is a local variable; the broadcasts read the field this.status, which setStatus
		// keeps in step.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if ( (ACTION_PREFIX + "action.LOAD").equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra( EXTRA_PREFIX + "FILENAME" );
				
				// Default to one day if the maximum age is not set
				final long maxAge = intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", AlarmManager.INTERVAL_DAY );

				if ( filename != null && ! "".equals(filename))
				{
					Playlist playlist = loadPlaylist( filename, maxAge );
					
					// Nothing to do if the operation was cancelled
					if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled() )
					{
						status = PlaylistStatus.CANCELLED_LOADING;
						
						setStatus(status);
						
						// Broadcast error so people know their playlist load has been cancelled
						broadcastError( filename, null );

						// Return now, nothing has been loaded
						return;
					}
					
					if ( playlist != null)
					{
						Intent broadcastIntent = new Intent();
				
						broadcastIntent.setAction( ACTION_PREFIX + "broadcast.PLAYLIST_LOADED" );
						broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
						
						// Set before the broadcast so that receivers calling getCurrentPlaylist
						// see the loaded playlist.
						currentPlaylist = playlist;
						
						broadcastIntent.putExtra( EXTRA_PREFIX + "FILENAME", filename );
						broadcastIntent.putExtra( EXTRA_PREFIX + "PLAYLIST_ID", playlist.id );
						
						broadcastManager.sendBroadcast( broadcastIntent );
					}
					else
					{
						Intent broadcastIntent = new Intent();
				
						broadcastIntent.setAction( ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED" );
						broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
						// Carries the status loadPlaylist left behind: STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcastIntent.putExtra( EXTRA_PREFIX + "STATUS", this.status.name() );
						broadcastIntent.putExtra( EXTRA_PREFIX + "FILENAME", filename );
						
						broadcastManager.sendBroadcast( broadcastIntent );
					}
				}
				else
				{
					status = PlaylistStatus.ERROR_LOADING;
					
					setStatus(status);

					// Broadcast error so people know their playlist wasn't loaded
					broadcastError( filename, null );

					return;
				}
			}
			else if ((ACTION_PREFIX + "action.EXPAND").equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				String playlistIdentifier = null;
				
				Playlist playlist = currentPlaylist;
				
				// Broadcast error so people know there was no playlist to expand
				if ( playlist == null )
				{
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					
					broadcastError( null, null );
					
					return;
				}
				
				// Used for error message
				playlistIdentifier = playlist.id;
				
				// Each id defaults to 0, which is never a valid resource id, so getStringArray
				// below throws Resources.NotFoundException when an extra is missing.
				int filesResourceIdentifier = intent.getIntExtra( EXTRA_PREFIX + "FILES_RES_ID", 0 );
				int titlesResourceIdentifier = intent.getIntExtra( EXTRA_PREFIX + "TITLES_RES_ID", 0 );
				int descriptionsResourceIdentifier = intent.getIntExtra( EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0 );
				int trackTypesResourceIdentifier = intent.getIntExtra( EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0 );
				
				String saveFileName = intent.getStringExtra( EXTRA_PREFIX + "FILENAME" );
				
				// "".equals(null) is false, so a missing filename with SAVE_AFTER_EXPANDING set
				// still asks for a save, which savePlaylist then rejects with ERROR_SAVING.
				boolean saveAfterExpand = ! "".equals(saveFileName) && intent.getBooleanExtra( EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false );
				
				Playlist expandedPlaylist = null;
				
				if (cancelled)
				{
					status = PlaylistStatus.CANCELLED_EXPANDING;
					
					setStatus(status);
					
					// Broadcast error so people know their playlist wasn't expanded
					broadcastError( null, playlist.id );
					
					return;
				}
				else
				{
					Resources resources = null;
					
					if ( playlist != null)
					{
						resources = getResources();
					}
					
					if ( resources != null )
					{
						// The builder is stored in the field as well, so a CANCEL handled in
						// onStartCommand can reach it while build runs.
						Playlist.PlaylistExpander expander = this.expander = new Playlist.PlaylistExpander( playlist.id, playlist.name);

						if ( this.expander != null )
						{
							// Create the new playlist by populating it with the playlist details followed by a call to its build method
							String[] files = resources.getStringArray( filesResourceIdentifier );
							String[] titles = resources.getStringArray( titlesResourceIdentifier );
							String[] descriptions = resources.getStringArray(  descriptionsResourceIdentifier );
							String[] trackTypes = resources.getStringArray( trackTypesResourceIdentifier );
							
							expander.description = playlist.description;
							expander.link = playlist.link;
							expander.author = playlist.author;
							expander.imageUrl = playlist.imageUrl;
							
							expandedPlaylist = expander.expand( files, titles, descriptions, trackTypes ).build();
						}
					}
				}
				
				// Nothing to do if the operation was cancelled
				if ( expander != null && expander.isCancelled() )
				{
					status = PlaylistStatus.CANCELLED_EXPANDING;
					
					setStatus(status);
					
					// Broadcast error so people know their playlist wasn't expanded
					broadcastError( null, playlistIdentifier );
					
					// Return now, nothing has been expanded
					return;
				}

				if ( expandedPlaylist != null )
				{
					status = PlaylistStatus.EXPANDED;
					
					setStatus(status);
					
					AudioService.onPlaylistExpanded(playlist);
					
					if ( expandedPlaylist != null )
					{
						Intent broadcastIntent = new Intent();
				
						broadcastIntent.setAction( ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED" );
						broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
						
						// Replaced before the broadcast so that receivers calling
						// getCurrentPlaylist see the expanded playlist.
						currentPlaylist = expandedPlaylist;
						
						broadcastIntent.putExtra( EXTRA_PREFIX + "PLAYLIST_ID", expandedPlaylist.id );
						
						broadcastManager.sendBroadcast( broadcastIntent );
					}
					
					if ( saveAfterExpand )
					{
						// The status moves on from EXPANDED to SAVING, and then to SAVED or
						// ERROR_SAVING.
						savePlaylist( expandedPlaylist, saveFileName );
					}
				}
				else
				{
					status = PlaylistStatus.ERROR_EXPANDING;
					
					setStatus(status);

					// Broadcast error so people know their playlist wasn't expanded
					broadcastError( null, playlistIdentifier );
					
					return;
				}
			}
			else if ((ACTION_PREFIX + "action.SAVE").equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				
				// A null current playlist ends in ERROR_SAVING inside savePlaylist.
				Playlist playlist = currentPlaylist;
				
				final String filename = intent.getStringExtra( EXTRA_PREFIX + "FILENAME" );
				
				savePlaylist( playlist, filename );
			}
			else if ((ACTION_PREFIX + "action.CANCEL").equals(action))
			{
				// Cancellation is handled in onStartCommand
			}
		}
	}
	
	
	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		if ( intent != null && (ACTION_PREFIX + "action.CANCEL").equals(intent.getAction() ) )
		{
			// The job on the worker thread sees this flag, which it checks after loading or before
			// expanding.
			cancelled = true;
			
			if ( this.loader != null )
			{
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if ( this.expander != null )
			{
				this.expander.cancel();
			}

			// Stop the service
			stopSelf();
		}

		// The CANCEL intent is still queued, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
