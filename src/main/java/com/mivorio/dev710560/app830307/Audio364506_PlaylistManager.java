/*
 * Runs playlist work on the IntentService worker thread, one intent at a time: LOAD reads a saved
 * playlist from a file and checks its age, EXPAND turns the current playlist into per-track
 * entries from four string-array resources and can then save the result, and SAVE writes the
 * current playlist to a file. Each step records a PlaylistStatus both in a field and in private
 * SharedPreferences, so other components can poll it through the static readStatus helpers, and
 * each outcome is announced by a local broadcast. The static currentPlaylist links the actions:
 * LOAD sets it, EXPAND reads and replaces it, SAVE writes it. CANCEL is acted on in onStartCommand
 * by flagging the running loader or expander.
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

public class Audio364506_PlaylistManager extends IntentService {


	/**
	 * Static, so it outlives a single service instance; setCurrentPlaylist lets other classes seed
	 * it before an EXPAND or SAVE intent.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onDestroy and broadcastError read it while onHandleIntent writes it on the
	 * worker thread; readStatus returns the persisted copy, not this field.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set by a CANCEL intent in onStartCommand and checked by LOAD and EXPAND; nothing resets it,
	 * so it stays true for the rest of this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced by each loadPlaylist and savePlaylist call, so cancellation reaches only the most
	 * recent load or save.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcastManager;
    
	/**
	 * Passing 0 as the maximum age turns off the staleness check in loadPlaylist; an intent
	 * without this extra gets the 24-hour default instead.
	 */
	static Intent buildLoadIntent(Context context, String playlistFile) {
		Intent intent = new Intent("com.mivorio.dev710560.app830307.Audio364506.PlaylistManager.action.LOAD", null, context,
				Audio364506_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.FILENAME", playlistFile);
		intent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * These status checks read the persisted value, so they work from any component without a
	 * reference to the service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING ;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Defaults to UNKNOWN when no status has been stored yet; valueOf throws
	 * IllegalArgumentException if the stored text is not a PlaylistStatus constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN; 
		SharedPreferences pref = context.getSharedPreferences("com.mivorio.dev710560.app830307.Audio364506.PlaylistManager", MODE_PRIVATE);
		if (pref != null) {
			if (pref.contains("STATUS")) {					
				String statusName = pref.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}
	
	/**
	 * Each action and broadcast name used here starts with this prefix; the extra keys do not.
	 */
	public static String getActionPrefix () {
		return "com.mivorio.dev710560.app830307.Audio364506.PlaylistManager.";
		
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		Audio364506_PlaylistManager.currentPlaylist = playlist;		
	}
	
	static Playlist getCurrentPlaylist() {
		return Audio364506_PlaylistManager.currentPlaylist;		
	}
	
	public Audio364506_PlaylistManager() {
		super("Audio364506_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
    	// While saving, the loader is the object writing the file and is not flagged; otherwise a
    	// pending or running load is marked cancelled. The expander is cancelled in either case.
    	if (status != PlaylistStatus.SAVING) {
    		if (loader != null && (loader.isRunning() || loader.isPending())) {
        		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}
    	}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
    		expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev710560.app830307.Audio364506.PlaylistManager.action.LOAD".equals(action)) {
				// Persisted first so readStatus callers see LOADING while the file is read.
				setStatus(PlaylistStatus.LOADING);
				// attempt to load existing playlist
				final String playlistFile = intent.getStringExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.FILENAME");
				// The 24-hour default applies only when the extra is missing; buildLoadIntent
				// always sends 0.
				final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 3600 * 1000);

				Playlist playlist = null;
				// A null or empty file name fails at once with ERROR_LOADING before any loader is
				// created.
				if (playlistFile != null && !"".equals(playlistFile)) {
					playlist = loadPlaylist(playlistFile, maxAgeMillis);
				} else {
            		setStatus(PlaylistStatus.ERROR_LOADING);
	            	broadcastError(playlistFile, null);
	            	return;
				}
				
				// Checked after the load returns, so a CANCEL that arrived during the load
				// discards its result instead of publishing it; an expander left cancelled from an
				// earlier EXPAND also counts.
				if (cancelled || (loader != null && loader.isCancelled()) ||  (expander != null && expander.isCancelled())) {
	        		setStatus(PlaylistStatus.CANCELLED_LOADING);
	            	broadcastError(playlistFile, null);
	            	return;
    			}

				if (playlist != null) {
		            // broadcast the event
					final Intent responseIntent = new Intent();
					responseIntent.setAction("com.mivorio.dev710560.app830307.Audio364506.PlaylistManager.broadcast.PLAYLIST_LOADED");
					responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The loaded playlist becomes the base for a later EXPAND or SAVE.
					Audio364506_PlaylistManager.currentPlaylist = playlist;
					responseIntent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.FILENAME", playlistFile);
		            responseIntent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
          			broadcastManager.sendBroadcast(responseIntent);					
				} else {
					final Intent responseIntent = new Intent();
					responseIntent.setAction("com.mivorio.dev710560.app830307.Audio364506.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
					responseIntent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.STATUS", status.name());					
					responseIntent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.FILENAME", playlistFile);
					broadcastManager.sendBroadcast(responseIntent);					
				}
			} else if ("com.mivorio.dev710560.app830307.Audio364506.PlaylistManager.action.EXPAND".equals(action)) {
				// expand the loaded playlist into info on each track
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;

				// Read once into a local so the whole expansion works on one playlist even if
				// currentPlaylist is replaced meanwhile.
				Playlist basePlaylist = currentPlaylist;
				
				if (basePlaylist != null) {
						String basePlaylistId = basePlaylist.id;
					
					// A missing resource id extra gives 0, and getStringArray(0) throws
					// Resources.NotFoundException.
					final int rawFileListId = intent.getIntExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titleListId = intent.getIntExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descListId = intent.getIntExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int packageTypeListId = intent.getIntExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.FILENAME");
					// Only an empty string turns saving off; a null filename with the flag set
					// still reaches savePlaylist, which then reports ERROR_SAVING.
					final boolean startPreparing = !"".equals(filename)
							&& intent.getBooleanExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
									
					if (cancelled) {
		        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		            	broadcastError(null, basePlaylist.id);
		            	return;
					} else if (basePlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
							if (expander != null) {
								final String[] rawFileList = resources.getStringArray(rawFileListId);
								final String[] audioTitleList = resources.getStringArray(titleListId);
								final String[] audioDescList = resources.getStringArray(descListId);
								final String[] audioTypeList = resources.getStringArray(packageTypeListId);							
									
								// Copies the descriptive fields the expander constructor does not
								// take, so the built playlist carries them.
								expander.description = basePlaylist.description;
								expander.author = basePlaylist.author;
								expander.link = basePlaylist.link;
								expander.imageUrl = basePlaylist.imageUrl;
								
								expandedPlaylist = expander.expand(
										rawFileList,
										audioTitleList,
										audioDescList,
										audioTypeList
								).build();
								
							}
						}
					}

					// A cancel that reached the expander while expand ran wins over any result it
					// built.
					if (expander != null && expander.isCancelled()) {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		            	broadcastError(null, basePlaylistId);
	            		return;
					}

					if (expandedPlaylist != null) {
						// Ordered as status, hand-off to AudioService, replacing currentPlaylist,
						// broadcast, then optional save, so PLAYLIST_EXPANDED receivers find
						// EXPANDED stored and the new playlist in getCurrentPlaylist.
						setStatus(PlaylistStatus.EXPANDED);
						// hand the expanded base playlist to AudioService
						AudioService.onPlaylistExpanded(basePlaylist);

			            // broadcast the event
						if (expandedPlaylist != null) {
							final Intent responseIntent = new Intent();
							responseIntent.setAction("com.mivorio.dev710560.app830307.Audio364506.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio364506_PlaylistManager.currentPlaylist = expandedPlaylist;
							responseIntent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
		          		    broadcastManager.sendBroadcast(responseIntent);
						}
						
						// Runs after the broadcast and moves the status on to SAVING, then SAVED
						// or ERROR_SAVING.
						if (startPreparing) savePlaylist(expandedPlaylist, filename);

					} else {
						// couldn't expand
	            		setStatus(PlaylistStatus.ERROR_EXPANDING);
		            	broadcastError(null, basePlaylistId);
					}
				} else {
            		// No playlist has been loaded or set, so there is nothing to expand.
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
	            	broadcastError(null, null);
	            	return;
				}
			} else if ("com.mivorio.dev710560.app830307.Audio364506.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// savePlaylist reports ERROR_SAVING if currentPlaylist is null or the name is
				// missing.
				savePlaylist(Audio364506_PlaylistManager.currentPlaylist, intent.getStringExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.FILENAME"));
			} else if ("com.mivorio.dev710560.app830307.Audio364506.PlaylistManager.action.CANCEL".equals(action)) {
			}
		}
	}

	
	@Override 
	public int onStartCommand (Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
		// effect while another intent is still being handled on the worker thread.
		if (intent != null) {
			String action = intent.getAction();
			if ("com.mivorio.dev710560.app830307.Audio364506.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null)	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null) expander.cancel();
				// The intent still goes to super and is queued, where onHandleIntent does nothing
				// with it.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);		
	}

	private Playlist loadPlaylist(String playlistFile, long maxAgeMillis) {
		Playlist playlist = null;
		// attempt to load existing playlist
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the load so the age is measured from when the request started.
				final long now = System.currentTimeMillis();
				loader.load(this, playlistFile);
			// Returns null with the status left at LOADING, or ERROR_LOADING after a failure.
			if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
			if (loader.isCancelled() || loader.hasFailed()) return playlist;  // loading was cancelled or timed out
			
				// Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms before now, age
				// is 90000000 and the playlist is STALE; a timestamp after now gives a negative
				// age and is stale too, while maxAgeMillis 0 skips the test.
				final long age = now - loader.timestamp;
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
				return null;  // playlist is too old
				}
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);			
					
				// make the playlist available to AudioService
				AudioService.onPlaylistLoaded(playlist);			
			} catch (FileNotFoundException e) {
				// FileNotFoundException must be caught before its superclass IOException; a
				// missing file is reported as NOT_FOUND rather than as a read error.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);			
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String playlistFile) {
		// Checking here covers both the SAVE action and save-after-expand.
		if (playlist == null || playlistFile == null || "".equals(playlistFile)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(playlistFile, null);
        	return;
		}
       	
    	setStatus(PlaylistStatus.SAVING);
	    	
    	// Replacing the loader field means CANCEL targets this save, while onDestroy leaves it
    	// alone as long as the status is SAVING.
    	loader = new Playlist.PlaylistLoader(playlist);
    	if (loader == null) {
    		return;
    	}
		try {
			loader.save(this, playlistFile);					
			setStatus(PlaylistStatus.SAVED);

            // broadcast the event
        	final Intent responseIntent = new Intent();
			responseIntent.setAction("com.mivorio.dev710560.app830307.Audio364506.PlaylistManager.broadcast.PLAYLIST_SAVED");
			responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
			responseIntent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.FILENAME", playlistFile);
			broadcastManager.sendBroadcast(responseIntent);					

		} catch (IOException e) {
			e.printStackTrace();
			
			setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(playlistFile, null);
		}
	}
	
	/**
	 * commit writes synchronously, so the stored status is current before the next step;
	 * broadcastError reads the field, so callers set the status first.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// store in preferences
		SharedPreferences pref = getSharedPreferences("com.mivorio.dev710560.app830307.Audio364506.PlaylistManager", MODE_PRIVATE);
		if (pref != null) {				
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());										
				editor.commit();				
			}
		}
	}
	
	/**
	 * STATUS always comes from the current field; FILENAME and PLAYLIST_ID are added only when
	 * non-null.
	 */
	private void broadcastError(final String playlistFile, final String playlistId) {
		// broadcast the event
		final Intent responseIntent = new Intent();
		responseIntent.setAction("com.mivorio.dev710560.app830307.Audio364506.PlaylistManager.broadcast.ERROR");
		responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
		responseIntent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.STATUS", status.name());
		if (playlistFile != null) {
			responseIntent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.FILENAME", playlistFile);
		}
		if (playlistId != null) {
			responseIntent.putExtra("com.mivorio.dev710560.app830307.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(responseIntent);					
		// error status has already been saved
	}

}
