/*
 * Runs playlist load, expand and save jobs one at a time on a background worker, driven by intents
 * whose action selects the job. A load reads a named file, checks its age, and keeps the result in
 * a static last-playlist slot. An expand builds a larger playlist from that slot plus string-array
 * resources, and can save it afterwards. Each step records a status both in a volatile field and
 * in private shared preferences, so other components can poll it through the static helpers.
 * Results go out as local broadcasts, and a cancel intent stops the current loader or expander.
 */
package com.quaririx.eid.al.fitr.takbeer.mecca.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

///////////////////////////////////////////////////////////////////////////////
// Load and save playlists
///////////////////////////////////////////////////////////////////////////////

public class Audio522358_PlaylistManager extends IntentService
{
	private static final String PACKAGE_NAME = "com.quaririx.eid.al.fitr.takbeer.mecca.offline";
	private static final String ACTION_PREFIX = PACKAGE_NAME + ".Audio522358.PlaylistManager.";
	/**
	 * Drops the trailing dot of the prefix, so the preferences file is named
	 * "...Audio522358.PlaylistManager".
	 */
	private static final String PREFERENCES_KEY = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);

	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * Error and not-loaded broadcasts carry the status name under this key, so receivers can tell
	 * the failure kinds apart.
	 */
	public static final String EXTRA_STATUS = PACKAGE_NAME + ".PlaylistManager.extra.STATUS";

	static final String EXTRA_FILENAME = PACKAGE_NAME + ".PlaylistManager.extra.FILENAME";
	static final String EXTRA_PLAYLIST_ID = PACKAGE_NAME + ".PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE_NAME + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_NAME + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private LocalBroadcastManager broadcastManager;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	/**
	 * Mirrors the value last written to preferences by setStatus; broadcastError reads this field
	 * rather than the stored copy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Holds the result of the last successful load or expand; an expand and a bare save both start
	 * from it, so it must be filled first.
	 */
	private static Playlist lastPlaylist;

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	static Playlist getLastPlaylist()
	{
		return lastPlaylist;
	}

	static void setLastPlaylist(Playlist playlist)
	{
		lastPlaylist = playlist;
	}

	/**
	 * Reads the status persisted by setStatus, giving UNKNOWN when nothing has been stored yet; a
	 * stored name that matches no constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_KEY, MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
		{
			String s = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(s);
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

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

	/**
	 * The zero maximum age fails the maxAgeMillis > 0 test in loadPlaylist, so the file is
	 * accepted however old its timestamp is.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null,
				context, Audio522358_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);	// don't care about age
		return intent;
	}

	public Audio522358_PlaylistManager()
	{
		super("Audio522358_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * IntentService queues intents for a worker thread, so a cancel handled only in onHandleIntent
	 * would run after the job it means to stop; it is acted on here instead. The volatile fields
	 * let the running job see it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;

				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

				if (expander != null)
					expander.cancel();

				stopSelf();
			}
		}

		// The cancel intent is still passed on and queued, and reaches the empty cancel branch of
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
			return;

		String action = intent.getAction();
		if (ACTION_LOAD.equals(action))
		{
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);

			// Without the extra the limit is one day; createLoadIntent always sets zero.
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

			if (filename == null || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
			else  // load playlist
			{
				// Returns null for a missing, stale or unreadable file; the status it set says
				// which of these happened.
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Cancellation is checked before the result, so a cancelled load reports
				// CANCELLED_LOADING even when a playlist came back.
				if (cancelled || (loader != null && loader.isCancelled()) 
					|| (expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else 
					if (playlist == null)
					{
						Intent broadcast = new Intent();
						broadcast.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status set by loadPlaylist, for example NOT_FOUND or STALE.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
					}
					else
					{
						if (playlist != null)
						{
							Intent broadcast = new Intent();
							broadcast.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast goes out, so a receiver that reacts by
							// sending an expand finds the new playlist.
							lastPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
			}
		}
		else if (ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);

			Playlist playlist = null;

			Playlist lastPlaylist = getLastPlaylist();
			if (lastPlaylist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// Kept so that failure broadcasts name the playlist that was being expanded.
			String origPlaylistId = lastPlaylist.playlistId;

			// A missing resource id defaults to 0, and getStringArray raises a not-found error for
			// that id.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			boolean saveAfterExpanding = false;
			// Only an explicitly empty filename disables saving; the flag comes from the intent
			// otherwise.
			if (!"".equals(filename))
			{
				saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			}

			if (cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, lastPlaylist.playlistId);
				return;
			}
			else 
			{
				Resources res = getResources();
				if (res != null)
				{
					// The expander starts from the id and key of the last playlist, and then
					// copies its folder, name, cache key and version, so the built playlist keeps
					// those.
					expander = new Playlist.PlaylistExpander(lastPlaylist.playlistId, lastPlaylist.playlistKey);
					if (expander != null)
					{
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);

							expander.folder = lastPlaylist.folder;
							expander.name = lastPlaylist.name;
							expander.cacheKey = lastPlaylist.cacheKey;
							expander.version = lastPlaylist.version;

							// The four arrays are handed over in step with each other; the builder
							// combines them into tracks.
							playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}

			if (expander != null && expander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, origPlaylistId);  
			}
			else
			{
				if (playlist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(lastPlaylist);
					if (playlist != null)
					{
						Intent broadcast = new Intent();
						broadcast.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the stored one before the broadcast, so a
						// later save without an expand writes the larger list.
						Audio522358_PlaylistManager.lastPlaylist = playlist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
						broadcastManager.sendBroadcast(broadcast);
					}

					// Saving here happens on the same worker thread, after the expanded broadcast
					// has been sent.
					if (saveAfterExpanding)
						savePlaylist(playlist, filename);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, origPlaylistId);  
				}
			}
		}
		else if (ACTION_SAVE.equals(action))
		{
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saves whatever playlist the last load or expand left behind; if there is none,
			// savePlaylist reports ERROR_SAVING.
			savePlaylist(lastPlaylist, filename);
		}
		else if (ACTION_CANCEL.equals(action))
		{
			// Cancellation is handled in onStartCommand
		}
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;

		// Stored in the field so that onStartCommand and onDestroy can mark this loader cancelled
		// while it reads.
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Taken before the read, so the time spent reading does not add to the age. For
				// example, with now at 1,000,000 and lastModified at 900,000, age is 100,000 ms,
				// which is well inside the one-day default of 86,400,000.
				long now = System.currentTimeMillis();
				loader.readFile(this, filename);

				// A cancelled loader leaves the status at LOADING, and onHandleIntent then turns
				// it into CANCELLED_LOADING.
				if (loader.isCancelled() || loader.hasFailed())
				{
					// Cancelled or error occurred
					if (!loader.isCancelled())
						setStatus(PlaylistStatus.ERROR_LOADING);
				}
				else
				{
					long age = now - loader.lastModified;
					// A negative age means the file timestamp is later than now, and it counts as
					// stale like an overdue file.
					if (maxAgeMillis > 0 && (age < 0L || age > maxAgeMillis))  // invalid or overdue
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch(FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		// Stays true unless writeFile returns normally, so a null or empty filename, a null
		// playlist or an IOException all lead to ERROR_SAVING.
		boolean error = true;
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);

			// Replaces any earlier loader in the field, so a cancel now targets this write.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.writeFile(this, filename);
					error = false;
					setStatus(PlaylistStatus.SAVED);
					
					Intent broadcast = new Intent();
					broadcast.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
				}
				catch(IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		if (error)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		// commit writes synchronously, so readStatus called from another component right after
		// this sees the new value.
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_KEY, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	@Override
	public void onDestroy()
	{
		// While a save is running the loader is left alone, so an in-progress write is not marked
		// cancelled when the service is torn down.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isRunning() || loader.isPending()))  // loading or saving
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Null arguments are left out of the broadcast, so receivers must check for each extra before
	 * using it.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_PREFIX + "broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}
}
