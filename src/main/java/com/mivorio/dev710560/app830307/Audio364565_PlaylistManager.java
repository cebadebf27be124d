package com.mivorio.dev710560.app830307;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev710560.app830307.Playlist.PlaylistExpander;
import com.mivorio.dev710560.app830307.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Manages loading, expanding, and saving of a playlist.
 */
public class Audio364565_PlaylistManager extends IntentService
{
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread. setStatus also persists it for the static is* queries.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	/**
	 * Set from the main thread and read on the worker thread. It is never reset, so any load or
	 * expand this instance handles after a cancel ends as cancelled.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Static so it outlives this service between requests. Expand and save both act on whatever it
	 * holds when they run.
	 */
	private static Playlist currentPlaylist;

	public Audio364565_PlaylistManager()
	{
		super("Audio364565_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Handled here on the main thread so a cancel takes effect at once instead of waiting
		// behind queued intents. It still reaches super, so it is also queued, and onHandleIntent
		// ignores it.
		if ((intent != null) && Audio364565_PlaylistManager.ACTION_CANCEL_PLAYLIST.equals(intent.getAction()))
		{
			cancelled = true;
			if (loader != null)
			{
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null)
			{
				expander.cancel();
			}
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy()
	{
		// A loader that is saving is left alone, so destroying the service does not cut a save
		// short.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending()))
		{
			loader.state = PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	private static final String extra = "com.mivorio.dev710560.app830307.PlaylistManager.extra.";

	/**
	 * status value for the playlist.
	 */
	public static final String EXTRA_STATUS = extra + "STATUS";

	/**
	 * filename for the playlist.
	 */
	public static final String EXTRA_FILENAME = extra + "FILENAME";

	/**
	 * Playlist id.
	 */
	public static final String EXTRA_PLAYLIST_ID = extra + "PLAYLIST_ID";

	/**
	 * Maximum age (in milliseconds) that a playlist can be before it needs to
	 * be refreshed.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = extra + "MAX_AGE_MILLISECS";

	/**
	 * Resource id of a String array containing file names for the playlist.
	 */
	public static final String EXTRA_FILES_RES_ID = extra + "FILES_RES_ID";

	/**
	 * Resource id of a String array containing track titles for the playlist.
	 */
	public static final String EXTRA_TITLES_RES_ID = extra + "TITLES_RES_ID";

	/**
	 * Resource id of a String array containing track descriptions for the
	 * playlist.
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = extra + "DESCRIPTIONS_RES_ID";

	/**
	 * Resource id of a String array containing track types for the playlist.
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID = extra + "TRACK_TYPES_RES_ID";

	/**
	 * Flag telling the Playlist Manager to save the expanded playlist.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = extra + "SAVE_AFTER_EXPANDING";

	private static final String action = "com.mivorio.dev710560.app830307.Audio364565.PlaylistManager.action.";

	/**
	 * Starts this service to load a playlist. If the service is already
	 * performing a task this action will be queued.
	 */
	public static final String ACTION_LOAD_PLAYLIST = action + "LOAD";

	/**
	 * Starts this service to expand a playlist. If the service is already
	 * performing a task this action will be queued.
	 */
	public static final String ACTION_EXPAND_PLAYLIST = action + "EXPAND";

	/**
	 * Starts this service to save a playlist. If the service is already
	 * performing a task this action will be queued.
	 */
	public static final String ACTION_SAVE_PLAYLIST = action + "SAVE";

	/**
	 * Cancels any tasks being performed by this service and stops the service.
	 */
	public static final String ACTION_CANCEL_PLAYLIST = action + "CANCEL";

	private static final String broadcast = "com.mivorio.dev710560.app830307.Audio364565.PlaylistManager.broadcast.";

	/**
	 * Action used when a playlist has been loaded.
	 */
	public static final String PLAYLIST_LOADED = broadcast + "PLAYLIST_LOADED";

	/**
	 * Action used when a playlist could not be loaded.
	 */
	public static final String PLAYLIST_NOT_LOADED = broadcast + "PLAYLIST_NOT_LOADED";

	/**
	 * Action used when a playlist has been expanded.
	 */
	public static final String PLAYLIST_EXPANDED = broadcast + "PLAYLIST_EXPANDED";

	/**
	 * Action used when a playlist has been saved.
	 */
	public static final String PLAYLIST_SAVED = broadcast + "PLAYLIST_SAVED";

	/**
	 * Action used when an error occurred.
	 */
	public static final String ERROR = broadcast + "ERROR";

	/**
	 * Creates an intent that loads the given playlist file regardless of its age.
	 */
	static Intent createLoadIntent(Context context, String file)
	{
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio364565_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, file);
		// Zero disables the age check in loadPlaylist, which only applies when maxAgeMs > 0.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String file = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the limit is one day: 24 * 60 * 60 * 1000 = 86,400,000 ms.
				long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (24L * 60L * 60L * 1000L));
				if ((file == null) || "".equals(file))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(file, null);
					return;
				}
				Playlist playlist = loadPlaylist(file, maxAgeMs);
				// Checked after load returns, because a cancel can arrive while the load is
				// blocked. A cancelled load is then reported as ERROR with CANCELLED_LOADING
				// rather than as PLAYLIST_NOT_LOADED.
				if (cancelled || ((loader != null) && loader.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(file, null);
					return;
				}
				if ((expander != null) && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(file, null);
					return;
				}
				if (playlist != null)
				{
					if (playlist != null)
					{
						Intent i = new Intent();
						i.setAction(PLAYLIST_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before broadcasting so receivers that call getCurrentPlaylist
						// find the new playlist.
						currentPlaylist = playlist;
						i.putExtra(EXTRA_FILENAME, file);
						i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(i);
					}
				} else
				{
					Intent i = new Intent();
					i.setAction(PLAYLIST_NOT_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers why nothing loaded: STALE, NOT_FOUND or
					// ERROR_LOADING.
					i.putExtra(EXTRA_STATUS, status.name());
					i.putExtra(EXTRA_FILENAME, file);
					broadcastManager.sendBroadcast(i);
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if (playlist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = playlist.id;
				Playlist newPlaylist = null;
				// Each missing id reads as 0, and getStringArray(0) throws
				// Resources.NotFoundException, so all four ids are needed.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String savePlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
				boolean savePlaylist = false;
				// The save flag is only read when the filename is not empty. A null filename
				// passes this test, and savePlaylist then reports ERROR_SAVING.
				if (!"".equals(savePlaylistFilename))
				{
					savePlaylist = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else
				{
					if (playlist != null)
					{
						Resources res = getResources();
						if (res != null)
						{
							expander = new PlaylistExpander(playlist.id,
									playlist.name);
							if (expander != null)
							{
								String[] strFiles = res.getStringArray(filesResId);
								String[] strTitles = res.getStringArray(titlesResId);
								String[] strDescriptions = res.getStringArray(descriptionsResId);
								String[] strTrackTypes = res.getStringArray(trackTypesResId);
								expander.author = playlist.author;
								expander.imageUrl = playlist.imageUrl;
								expander.description = playlist.description;
								expander.link = playlist.link;
								newPlaylist = expander.expand(strFiles, strTitles,
										strDescriptions, strTrackTypes).build();
							}
						}
					}
				}
				// A cancel during expand() wins even if expand() produced a playlist.
				if ((expander != null) && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (newPlaylist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					if (newPlaylist != null)
					{
						Intent i = new Intent();
						i.setAction(PLAYLIST_EXPANDED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before broadcasting, so a later save request writes the
						// expanded playlist.
						currentPlaylist = newPlaylist;
						i.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						broadcastManager.sendBroadcast(i);
					}
					if (savePlaylist)
					{
						// Runs after PLAYLIST_EXPANDED is sent, so listeners hear of the expansion
						// before PLAYLIST_SAVED or ERROR.
						savePlaylist(newPlaylist, savePlaylistFilename);
					}
				} else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// A null currentPlaylist or missing filename ends as ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else
				if (ACTION_CANCEL_PLAYLIST.equals(action))
				{
				}
		}
	}

	/**
	 * Returns null on cancel, failure, stale data, a missing file or an IO error. Cancel leaves
	 * the status at LOADING; the other cases set it.
	 */
	private Playlist loadPlaylist(String file, long maxAgeMs)
	{
		Playlist playlist = null;
		loader = new PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Taken before loading so time spent reading the file does not count toward the
				// playlist's age.
				long now = System.currentTimeMillis();
				loader.load(this, file);
				if (loader.isCancelled() || loader.hasFailed())
				{
					if (loader.hasFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}
				long age = now - loader.timestamp;
				// A timestamp in the future (negative age) also counts as stale. Example: with
				// maxAgeMs 86,400,000, a playlist saved 25 hours ago has age 90,000,000 and is
				// STALE.
				if ((maxAgeMs > 0) && ((age < 0) || (age > maxAgeMs)))
				{
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String file)
	{
		if ((playlist == null) || (file == null) || "".equals(file))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(file, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replaces the loader field, so onDestroy sees SAVING and spares it. A cancel in
		// onStartCommand still marks it CANCELLED.
		loader = new PlaylistLoader(playlist);
		if (loader == null) return;
		try
		{
			loader.save(this, file);
			setStatus(PlaylistStatus.SAVED);
			Intent i = new Intent();
			i.setAction(PLAYLIST_SAVED);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.putExtra(EXTRA_FILENAME, file);
			broadcastManager.sendBroadcast(i);
		} catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(file, null);
		}
	}

	/**
	 * Current playlist.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Sets the current playlist.
	 *
	 * @param playlist playlist to get set as the current playlist
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Stored in shared preferences so other components can ask for the status without binding to
	 * the service. The last value stays until the next setStatus.
	 */
	private static final String statusPrefsName = "com.mivorio.dev710560.app830307." +
			"Audio364565.PlaylistManager";

	private static final String statusPrefKey = "STATUS";

	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(statusPrefsName, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(statusPrefKey))
		{
			// valueOf throws IllegalArgumentException on a name that is no PlaylistStatus
			// constant, so renaming a constant breaks reading values stored under the old name.
			status = PlaylistStatus.valueOf(prefs.getString(statusPrefKey,
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(statusPrefsName, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(statusPrefKey, status.name());
				// commit() writes synchronously on the worker thread, so readStatus sees the new
				// value once setStatus returns.
				editor.commit();
			}
		}
	}

	private void broadcastError(String file, String playlistId)
	{
		Intent i = new Intent();
		i.setAction(ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends whatever status was set last, so callers set the status before calling this.
		i.putExtra(EXTRA_STATUS, status.name());
		if (file != null)
		{
			i.putExtra(EXTRA_FILENAME, file);
		}
		if (playlistId != null)
		{
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * Is this PlaylistManager currently expanding a playlist?
	 *
	 * @param context context
	 * @return true if expanding, false otherwise
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Is this PlaylistManager currently loading or expanding a playlist?
	 *
	 * @param context context
	 * @return true if loading or expanding, false otherwise
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Is this PlaylistManager currently saving or expanding a playlist?
	 *
	 * @param context context
	 * @return true if saving or expanding, false otherwise
	 */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Prefix shared by the names this service uses.
	 */
	public static String getNamePrefix()
	{
		// Matches the action, broadcast and preferences names; the extras use a prefix without
		// "Audio364565".
		return "com.mivorio.dev710560.app830307.Audio364565.PlaylistManager.";
	}
}
