/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread;
 * the static initializer builds the action strings that select each request. Each step records a
 * PlaylistStatus both in the status field and in private SharedPreferences, so the static
 * isLoading, isSaving and isExpanding checks can read progress without a service instance. A load
 * fills the static currentPlaylist. A later expand uses it as its shell and replaces it with the
 * built playlist, and a save writes it out, so an expand needs a successful load or
 * setCurrentPlaylist first. Cancel requests are caught in onStartCommand on the main thread and
 * flag the loader and expander, which the worker checks before reporting a result.
 */
package com.quaririx.eid.al.fitr.takbeer.mecca.offline;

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
 * Loads, expands and saves playlists on a worker thread and reports the
 * results through local broadcasts.
 */
public class Audio522363_PlaylistManager extends IntentService {
	private static final String ACTION_LOAD;
	private static final String ACTION_SAVE;
	private static final String ACTION_EXPAND;
	private static final String ACTION_CANCEL;
	private static final String EXTRA_FILENAME;
	private static final String EXTRA_MAX_AGE_MILLISECS;
	private static final String EXTRA_FILES_RES_ID;
	private static final String EXTRA_TITLES_RES_ID;
	private static final String EXTRA_DESCRIPTIONS_RES_ID;
	private static final String EXTRA_TRACK_TYPES_RES_ID;
	private static final String EXTRA_PLAYLIST_ID;
	private static final String EXTRA_SAVE_AFTER_EXPANDING;
	private static final String EXTRA_STATUS;
	/**
	 * Key under which saveStatus stores the status enum name in the preferences file named by
	 * PREFERENCES_NAME; readStatus reads the same key.
	 */
	private static final String STATUS = "STATUS";
	
	public static final String BROADCAST_PLAYLIST_LOADED;
	public static final String BROADCAST_PLAYLIST_NOT_LOADED;
	public static final String BROADCAST_PLAYLIST_EXPANDED;
	public static final String BROADCAST_PLAYLIST_SAVED;
	public static final String BROADCAST_ERROR;

	private static final String PACKAGE_PREFIX;
	// Extras use a prefix without the "Audio522363" part.
	private static final String EXTRA_PREFIX;
	private static final String PREFERENCES_NAME;
	private LocalBroadcastManager broadcaster;
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread to cancel the work in progress.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel request and not cleared in the shown code, so a later load or expand
	 * handled by the same service instance also reports as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Last status passed to saveStatus; broadcastError and the not-loaded broadcast copy its name
	 * into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so it is shared across service instances and with callers through getCurrentPlaylist
	 * and setCurrentPlaylist; the worker thread replaces it after a successful load or expand.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Sets a maximum age of 0, which turns off the staleness check in loadPlaylist, unlike the
	 * 86400000 ms (one day) default that onHandleIntent uses when the extra is absent.
	 */
	static Intent createLoadIntent (Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio522363_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns null when loading failed, was cancelled, found no file or found a file that is too
	 * old, and leaves the reason in status for the caller's broadcast. A loader failure without an
	 * exception records ERROR_LOADING and also returns null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.readFile(this, filename);
				if (loader.hasFailed())
					saveStatus(PlaylistStatus.ERROR_LOADING);
				long finished;
				if (!loader.isCancelled() && !loader.hasFailed()) {
					finished = now - loader.lastModified;
					// Example: now 10000 and lastModified 4000 give an age of 6000, so a maxAge of
					// 5000 marks the file STALE. A negative age, from a modification time in the
					// future, is also stale. With maxAge 0 the file is accepted at any age.
					if (maxAgeMillis > 0L && (finished < 0L || finished > maxAgeMillis))
						saveStatus(PlaylistStatus.STALE);
					else {
						playlist = loader.readPlaylist(this);
						saveStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent stores the result in
						// currentPlaylist and broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					}
				} 
			} catch (FileNotFoundException e) {
				saveStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				saveStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Returns UNKNOWN when nothing has been saved yet. PlaylistStatus.valueOf throws
	 * IllegalArgumentException if the stored text is not a constant name, so the value must come
	 * from saveStatus.
	 */
	static PlaylistStatus readStatus (ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = contextWrapper.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains(STATUS)) {
				String statusElement = settings.getString(STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusElement);
			}
		}
		return status;
	}
	
	public static String getPackagePrefix () {
		return PACKAGE_PREFIX;
	}
	
	static void setCurrentPlaylist (Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist, or a null or empty filename, skips the write and ends in ERROR_SAVING with
	 * an error broadcast; an IOException from the write ends the same way. On success the filename
	 * travels in the saved broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean error = playlist == null || filename == null || "".equals(filename);
		if (!error) {
			saveStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			else
				try {
					loader.writeFile(this, filename);
					saveStatus(PlaylistStatus.SAVED);
					Intent done = new Intent();
					done.setAction(BROADCAST_PLAYLIST_SAVED);
					done.addCategory(Intent.CATEGORY_DEFAULT);
					done.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(done);
				} catch (IOException e) {
					error = true;
					e.printStackTrace();
				}
					
		}
		if (error) {
			saveStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so the status is in the preferences file before the next step
	 * runs and before any broadcast that follows.
	 */
	private void saveStatus (PlaylistStatus value) {
		status = value;
		SharedPreferences settings = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends the current status field, so callers must set the failure status with saveStatus
	 * first; the filename and playlist id extras are added only when non-null.
	 */
	private void broadcastError (String filename, String playlistId) {
		Intent done = new Intent();
		done.setAction(BROADCAST_ERROR);
		done.addCategory(Intent.CATEGORY_DEFAULT);
		done.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			done.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			done.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(done);
	}
	
	static Playlist getCurrentPlaylist () {
		return currentPlaylist;
	}
	
	static boolean isExpanding (ContextWrapper c) {
		boolean result = false;
		if (readStatus(c) == PlaylistStatus.EXPANDING) {
			result = true;
		}
		return result;
			
	}
	
	/**
	 * EXPANDING counts as loading here and also as saving in isSaving; an expand request may end
	 * with a save of its result.
	 */
	static boolean isLoading (ContextWrapper c) {
		boolean result = false;
		PlaylistStatus status = readStatus(c);
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
			result = true;
		}
		return result;
	}
	
	static boolean isSaving (ContextWrapper c) {
		boolean result = false;
		PlaylistStatus status = readStatus(c);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
			result = true;
		}
		return result;
	}
			

	public Audio522363_PlaylistManager() {
		super("Audio522363_PlaylistManager");
	}
	
	@Override
	public void onCreate () {
		super.onCreate();
		// Needed before any broadcast; onHandleIntent only runs after onCreate, so the broadcast
		// helpers use it without a null check.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy () {
		// A loader that is writing (status SAVING) is left alone, so a save is not marked
		// cancelled; only a loader or expander that is still pending or running is stopped.
		boolean loaderRunning = status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning());
		if (loaderRunning)
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		boolean expanderRunning = expander != null && (expander.isPending() || expander.isRunning());
		if (expanderRunning)
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				saveStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Falls back to one day when the extra is missing; createLoadIntent always sets it
				// to 0.
				long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				boolean error = filename == null || "".equals(filename);
				if (error) {
					saveStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
					// Cancellation takes precedence over a result: even a playlist that was read
					// is dropped and reported as CANCELLED_LOADING.
					if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
						saveStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent done = new Intent();
							done.setAction(BROADCAST_PLAYLIST_LOADED);
							done.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							done.putExtra(EXTRA_FILENAME, filename);
							done.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
							broadcaster.sendBroadcast(done);
						}
					} else {
						// A null playlist without cancellation sends NOT_LOADED with the status
						// that loadPlaylist left, such as STALE, NOT_FOUND or ERROR_LOADING.
						Intent done = new Intent();
						done.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						done.addCategory(Intent.CATEGORY_DEFAULT);
						done.putExtra(EXTRA_STATUS, this.status.name());
						done.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(done);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				saveStatus(PlaylistStatus.EXPANDING);
				// The shell is the current playlist. Without one there is nothing to expand, and
				// the error broadcast carries no filename or playlist id.
				Playlist shell = currentPlaylist;
				int generateFilesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;
				String playlistId = shell != null ? shell.playlistId : null;
				Playlist playlist = null;
				boolean saveAfterExpanding = false;
				String filename = null;
				if (shell == null) {
					saveStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					generateFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// The save flag is read only when the filename is not empty; savePlaylist
					// still rejects a null filename with ERROR_SAVING.
					if (!"".equals(filename))
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, shell.playlistId);
						return;
					} else {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(shell.playlistId, shell.playlistKey);
							if (expander != null) {
								// Each id must name a string array resource;
								// Resources.getStringArray throws Resources.NotFoundException for
								// 0 or any unknown id.
								String[] files = res.getStringArray(generateFilesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								// The expanded playlist keeps the shell's artist, album, base path
								// and cover image; only the tracks come from the resource arrays.
								expander.artist = shell.artist;
								expander.album = shell.album;
								expander.basePath = shell.basePath;
								expander.coverImage = shell.coverImage;
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// The main thread can cancel the expander while addTracks runs, so
					// cancellation is checked before the null result.
					if (expander != null && expander.isCancelled()) {
						saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist == null) {
						saveStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						saveStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(shell);
						if (playlist != null) {
							Intent done = new Intent();
							done.setAction(BROADCAST_PLAYLIST_EXPANDED);
							done.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							done.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
							broadcaster.sendBroadcast(done);
						}
						// Runs after currentPlaylist is replaced and the expanded broadcast is
						// sent, so the file holds the expanded playlist.
						if (saveAfterExpanding)
							savePlaylist(playlist, filename);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist writes whatever currentPlaylist holds when this request reaches the
				// worker.
				saveStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}
	
	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		// Runs on the main thread as each request arrives, before it joins the IntentService
		// queue, so a cancel can reach a load or expand already running on the worker thread. The
		// cancel intent is still passed on and reaches onHandleIntent, where it does nothing.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				// Stopping the service leads to onDestroy, which again cancels any loader or
				// expander still pending or running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	static {
		// Receivers must match these strings exactly, so broadcasts are only caught through the
		// public BROADCAST constants built from PACKAGE_PREFIX.
		PACKAGE_PREFIX = "com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522363.PlaylistManager.";
		EXTRA_PREFIX = "com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.";
		PREFERENCES_NAME = "com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522363.PlaylistManager";
		ACTION_LOAD = PACKAGE_PREFIX+"action.LOAD";
		ACTION_SAVE = PACKAGE_PREFIX+"action.SAVE";
		ACTION_EXPAND = PACKAGE_PREFIX+"action.EXPAND";
		ACTION_CANCEL = PACKAGE_PREFIX+"action.CANCEL";
		EXTRA_PLAYLIST_ID = EXTRA_PREFIX+"extra.PLAYLIST_ID";
		EXTRA_FILENAME = EXTRA_PREFIX+"extra.FILENAME";
		EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX+"extra.MAX_AGE_MILLISECS";
		EXTRA_FILES_RES_ID = EXTRA_PREFIX+"extra.FILES_RES_ID";
		EXTRA_TITLES_RES_ID = EXTRA_PREFIX+"extra.TITLES_RES_ID";
		EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX+"extra.DESCRIPTIONS_RES_ID";
		EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX+"extra.TRACK_TYPES_RES_ID";
		EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+"extra.SAVE_AFTER_EXPANDING";
		EXTRA_STATUS = EXTRA_PREFIX+"extra.STATUS";
		BROADCAST_PLAYLIST_LOADED = PACKAGE_PREFIX+"broadcast.PLAYLIST_LOADED";
		BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_PREFIX+"broadcast.PLAYLIST_NOT_LOADED";
		BROADCAST_PLAYLIST_EXPANDED = PACKAGE_PREFIX+"broadcast.PLAYLIST_EXPANDED";
		BROADCAST_PLAYLIST_SAVED = PACKAGE_PREFIX+"broadcast.PLAYLIST_SAVED";
		BROADCAST_ERROR = PACKAGE_PREFIX+"broadcast.ERROR";
	}

}
