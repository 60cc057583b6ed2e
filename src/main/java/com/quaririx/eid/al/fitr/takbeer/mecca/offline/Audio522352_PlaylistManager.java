/*
 * Loads, expands and saves a playlist on a background worker thread, and reports each outcome
 * through local broadcasts. onHandleIntent picks a branch from the intent action. LOAD reads a
 * file through PlaylistLoader and checks its age, EXPAND builds a larger playlist from four
 * string-array resources with PlaylistExpander, and SAVE writes the shared current playlist back
 * to a file. Each step records a PlaylistStatus both in a field and in private SharedPreferences,
 * so the static helpers can read progress from other components. Cancel requests are handled in
 * onStartCommand on the main thread, which sets flags that the worker thread checks.
 */
package com.quaririx.eid.al.fitr.takbeer.mecca.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.quaririx.eid.al.fitr.takbeer.mecca.offline.Playlist.PlaylistExpander;
import com.quaririx.eid.al.fitr.takbeer.mecca.offline.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio522352_PlaylistManager extends IntentService {
	
	private static final String ACTION_PREFIX = "com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522352.PlaylistManager.";
	/**
	 * Extras use a different prefix from actions, so callers should build keys only from the
	 * EXTRA_ constants below.
	 */
	private static final String EXTRA_PREFIX = "com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.";
	private static final String PREFS_NAME = "com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522352.PlaylistManager";
	
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra" + ".FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra" + ".MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra" + ".PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra" + ".FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra" + ".TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra" + ".DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra" + ".TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra" + ".SAVE_AFTER_EXPANDING";
	
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra" + ".STATUS";
	
	/**
	 * This playlist is static, so every instance of the service shares it. EXPAND and SAVE read
	 * it, and the loaded and expanded broadcast helpers replace it.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistLoader task = null;
	private volatile PlaylistExpander expandTask = null;
	private volatile boolean cancelled = false;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * This stays null until onCreate runs, so the broadcast helpers depend on onCreate having run
	 * first.
	 */
	private LocalBroadcastManager broadcaster = null;
	
	public Audio522352_PlaylistManager() {
		super(Audio522352_PlaylistManager.class.getSimpleName());
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Audio522352_PlaylistManager.ACTION_LOAD,
				null, context, Audio522352_PlaylistManager.class);
		intent.putExtra(Audio522352_PlaylistManager.EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, because only positive
		// values enable it. Without this extra, onHandleIntent falls back to a one-day default.
		intent.putExtra(Audio522352_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns null when the file is stale, missing, fails to read or was cancelled. Each of these
	 * cases except cancellation sets its own status. For example, with startTime 10000,
	 * lastModified 4000 and maxAge 5000, the age is 6000, which is above the limit, so the result
	 * is STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		task = new PlaylistLoader();
		
		if (task != null) {
			try	{
				// the age is measured from the moment loading started
				long age = 0L,
					startTime = System.currentTimeMillis();
				task.readFile(this, filename);
				if (task.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if (!(task.isCancelled() || task.hasFailed())) {
					age = (startTime - task.lastModified);
					// A negative age means the file's timestamp is later than the start time, and
					// that is also treated as stale.
					if ((maxAgeMillis > 0L) && ((age < 0) || (age > maxAgeMillis))) {
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					}
					else {
						playlist = task.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is notified here, but currentPlaylist changes only later in
						// broadcastPlaylistLoaded, and that step is skipped if a cancel arrives in
						// between.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException fne) {
				// This catch must come before the IOException catch, because FileNotFoundException
				// is a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ie) {
				ie.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Reads the status that setStatus stored, and gives UNKNOWN if nothing has been stored yet.
	 * The stored text comes from name(), so valueOf can map it back to the enum.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(Audio522352_PlaylistManager.PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * A loader that is writing during SAVING is left alone so that a save in progress is not
	 * interrupted. A running or pending loader or expander is cancelled.
	 */
	@Override
	public void onDestroy() {
		if ((status != PlaylistStatus.SAVING) && (task != null)
				&& (task.isRunning() || task.isPending())) {
			task.state = PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if ((expandTask != null)
				&& (expandTask.isRunning() || expandTask.isPending())) {
			expandTask.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService runs one intent at a time here, so LOAD, EXPAND and SAVE never overlap
		// within one instance.
		if (intent != null) {
			final String action = intent.getAction();
			
			if (Audio522352_PlaylistManager.ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(Audio522352_PlaylistManager.EXTRA_FILENAME);
				// 86400000 ms is 24 × 60 × 60 × 1000, which is one day.
				final long maxAgeMillis = intent.getLongExtra(Audio522352_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if ((filename != null) && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// A cancel can show up in three places: the service flag, the loader or the
					// expander. Any one of them turns the result into CANCELLED_LOADING.
					if (!cancelled && ((task == null) || !task.isCancelled()) && ((expandTask == null) || !expandTask.isCancelled())) {
						if (playlist != null) {
							broadcastPlaylistLoaded(playlist, filename);
						}
						else {
							Intent errorMsg = new Intent();
							errorMsg.setAction(Audio522352_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
							errorMsg.addCategory(Intent.CATEGORY_DEFAULT);
							// The status sent here (STALE, NOT_FOUND or ERROR_LOADING) tells
							// receivers why no playlist was produced.
							errorMsg.putExtra(Audio522352_PlaylistManager.EXTRA_STATUS, status.name());
							errorMsg.putExtra(Audio522352_PlaylistManager.EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(errorMsg);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else {
					// A filename that is missing or empty never reaches the loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (Audio522352_PlaylistManager.ACTION_EXPAND.equals(action)) {
				Playlist expandedPlaylist = null;
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = currentPlaylist;
				// Expansion needs a playlist that was loaded or set earlier. Without one, the
				// error broadcast carries no filename and no id.
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {
					final String playlistID = playlist.playlistId;
					final Resources resources = getResources();
					
					// Each of these ids must name a string-array resource, because all four are
					// passed to getStringArray below.
					final int filesResID = intent.getIntExtra(Audio522352_PlaylistManager.EXTRA_FILES_RES_ID, 0),
						titlesResID = intent.getIntExtra(Audio522352_PlaylistManager.EXTRA_TITLES_RES_ID, 0),
						descriptionsResID = intent.getIntExtra(Audio522352_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0),
						trackTypesResID = intent.getIntExtra(Audio522352_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					
					boolean expandToSave = false;
					final String filename = intent.getStringExtra(Audio522352_PlaylistManager.EXTRA_FILENAME);
					// A null filename still passes this test, so the save flag is read, and
					// savePlaylist then ends in ERROR_SAVING. An empty filename turns saving off.
					if (!"".equals(filename)) {
						expandToSave = intent.getBooleanExtra(Audio522352_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					
					// The cancel flag is checked before any resources are read, so a cancelled
					// expand does no work.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.playlistId);
						return;
					}
					else if (playlist != null) {
						if (resources != null) {
							expandTask = new PlaylistExpander(playlist.playlistId, playlist.playlistKey);
							if (expandTask != null) {
								final String[] files = resources.getStringArray(filesResID),
									titles = resources.getStringArray(titlesResID),
									descriptions = resources.getStringArray(descriptionsResID),
									trackTypes = resources.getStringArray(trackTypesResID);	
								// The expanded playlist takes its id, key and metadata from the
								// source playlist and gets its tracks from the resource arrays.
								expandTask.author = playlist.author;
								expandTask.imageUrl = playlist.imageUrl;
								expandTask.description = playlist.description;
								expandTask.link = playlist.link;
								expandedPlaylist = expandTask.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					if ((expandTask == null) || !expandTask.isCancelled()) {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the source playlist, while the broadcast
							// carries the expanded one and makes it the current playlist.
							AudioService.onPlaylistExpanded(playlist);
							broadcastPlaylistExpanded(expandedPlaylist);
							if (expandToSave) {
								// This save runs after the broadcast, so currentPlaylist already
								// holds the expanded playlist by this point.
								savePlaylist(expandedPlaylist, filename);
							}
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistID);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					}
				}
			}
			else if (Audio522352_PlaylistManager.ACTION_SAVE.equals(action)) {
				
				setStatus(PlaylistStatus.SAVING);
				
				// SAVE writes whatever the shared current playlist holds, and a null playlist or
				// filename ends in ERROR_SAVING.
				final Playlist playlist = Audio522352_PlaylistManager.currentPlaylist;
				final String filename = intent.getStringExtra(Audio522352_PlaylistManager.EXTRA_FILENAME);
				
				savePlaylist(playlist, filename);
			}
			else if (Audio522352_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * The success path returns early. Every other path, including invalid arguments and write
	 * errors, falls through to ERROR_SAVING and an error broadcast that carries the filename.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			// Reusing the task field means onDestroy finds the status SAVING and skips cancelling
			// this writer.
			task = new PlaylistLoader(playlist);
			
			if (task != null) {
				try {
					task.writeFile(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				}
				catch (IOException ie) {
					ie.printStackTrace();
				}
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit writes synchronously, so a component that calls getStatus right after this sees the
	 * new value.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(Audio522352_PlaylistManager.PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", status.name());
				prefsEditor.commit();
			}
		}
	}
	
	/**
	 * The status extra comes from the field, so callers must call setStatus before this. The
	 * filename and id extras are added only when they are not null.
	 */
	private void broadcastError(final String filename, final String playlistID) {
		Intent errorMsg = new Intent();
		errorMsg.setAction(Audio522352_PlaylistManager.BROADCAST_ERROR);
		errorMsg.addCategory(Intent.CATEGORY_DEFAULT);
		errorMsg.putExtra(Audio522352_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) errorMsg.putExtra(Audio522352_PlaylistManager.EXTRA_FILENAME, filename);
		if (playlistID != null) errorMsg.putExtra(Audio522352_PlaylistManager.EXTRA_PLAYLIST_ID, playlistID);
		broadcaster.sendBroadcast(errorMsg);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Lets other classes install a playlist, which EXPAND and SAVE then use.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private void broadcastPlaylistLoaded(final Playlist playlist, final String filename) {
		if (playlist != null) {
			// The current playlist is set before the broadcast, so receivers that call
			// getCurrentPlaylist get the new one.
			currentPlaylist = playlist;
			Intent msg = new Intent();
			msg.setAction(Audio522352_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
			msg.addCategory(Intent.CATEGORY_DEFAULT);
			msg.putExtra(Audio522352_PlaylistManager.EXTRA_FILENAME, filename);
			msg.putExtra(Audio522352_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.playlistId);
			broadcaster.sendBroadcast(msg);
		}
	}
	
	private void broadcastPlaylistExpanded(final Playlist playlist) {
		if (playlist != null) {
			// Replacing the current playlist here means a later SAVE writes the expanded version.
			currentPlaylist = playlist;
			Intent msg = new Intent();
			msg.setAction(Audio522352_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
			msg.addCategory(Intent.CATEGORY_DEFAULT);
			msg.putExtra(Audio522352_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.playlistId);
			broadcaster.sendBroadcast(msg);
		}
	}
	
	/**
	 * Unlike the error broadcast, this one adds the filename even when it is null, although
	 * savePlaylist only calls it with a non-empty name.
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent msg = new Intent();
		msg.setAction(Audio522352_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		msg.addCategory(Intent.CATEGORY_DEFAULT);
		msg.putExtra(Audio522352_PlaylistManager.EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(msg);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel takes effect while
		// a longer job is still running on the worker thread.
		if (intent != null) {
			String action = intent.getAction();
			if (Audio522352_PlaylistManager.ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (task != null) {
					task.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expandTask != null) {
					expandTask.cancel();
				}
				this.stopSelf();
			}
		}
		// The superclass still queues the CANCEL intent, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
