/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts whose actions begin with getActionPrefix().
 * Each step records a PlaylistStatus in the volatile field and in shared preferences, so static
 * helpers such as readStatus and isExpanding can check progress without a service instance. The
 * static loadedPlaylist holds the last loaded or expanded playlist, and EXPAND and SAVE requests
 * work on it, so a load or setLoadedPlaylist call must come first. A CANCEL intent is acted on in
 * onStartCommand, before it is queued.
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

public class Audio522354_PlaylistManager extends IntentService {
	/**
	 * Volatile because the worker thread writes it while onStartCommand and onDestroy read it on
	 * the main thread; loadPlaylist and savePlaylist each replace it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Last value passed to setStatus; broadcastError and the not-loaded broadcast send its name,
	 * so it must be set before they run.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL intent in onStartCommand and checked by the LOAD and EXPAND branches once
	 * their work is done.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it is not tied to one service instance; EXPAND and SAVE requests use whatever it
	 * holds.
	 */
	private static Playlist loadedPlaylist;
	private LocalBroadcastManager broadcaster;
	private static final String EXPAND_PLAYLIST_ACTION = "action.EXPAND";
	private static final String LOAD_PLAYLIST_ACTION = "action.LOAD";
	private static final String SAVE_PLAYLIST_ACTION = "action.SAVE";
	private static final String CANCEL_PLAYLIST_ACTION = "action.CANCEL";
	/**
	 * Broadcast suffixes, always sent with getActionPrefix() in front; receivers must match the
	 * full string.
	 */
	protected static final String PLAYLIST_SAVED_BROADCAST = "broadcast.PLAYLIST_SAVED";
	protected static final String PLAYLIST_EXPANDED_BROADCAST = "broadcast.PLAYLIST_EXPANDED";
	protected static final String PLAYLIST_LOADED_BROADCAST = "broadcast.PLAYLIST_LOADED";
	protected static final String PLAYLIST_NOT_LOADED_BROADCAST = "broadcast.PLAYLIST_NOT_LOADED";
	protected static final String ERROR_BROADCAST = "broadcast.ERROR";

	public Audio522354_PlaylistManager() {
		super("Audio522354_PlaylistManager");
	}

	/**
	 * Sets the maximum age to 0, which turns off the age check in loadPlaylist, so a file of any
	 * age is accepted.
	 */
	static Intent newLoadIntent(Context context, String filename) {
		Intent intent = new Intent(getActionPrefix() + LOAD_PLAYLIST_ACTION, null, context,
				Audio522354_PlaylistManager.class);
		intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns the playlist read from the file, or null on cancel, failure, stale age or a missing
	 * file. The outcome is recorded through setStatus, and a cancel leaves the status the caller
	 * set.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the read, so the age is measured from when the load began.
				long now = System.currentTimeMillis();
				loader.readFile(this, filename);
				if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if (loader.isCancelled()) {
					// Task was cancelled while loading - abort
				} else if (loader.hasFailed()) {
					// Loading failed - no playlist
				} else {
					// Example: maxAge 86,400,000 (one day), now 1,000,000,000 and lastModified
					// 900,000,000 give an age of 100,000,000, which is over one day, so the file
					// is STALE. A negative age, meaning a file time in the future, is also
					// rejected.
					long age = now - loader.lastModified;
					if (maxAge > 0L && (age < 0L || age > maxAge)) {
						// Reject playlists that are older than the specified
						// maximum age
						setStatus(PlaylistStatus.STALE);
					} else {
						// This is the only place a playlist is built, and AudioService is told
						// before the caller broadcasts it.
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException fnf) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException io) {
				io.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored. A stored string that is not a PlaylistStatus
	 * name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				"com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522354.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	public static String getActionPrefix() {
		return "com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522354.PlaylistManager.";
	}

	static void setLoadedPlaylist(Playlist playlist) {
		Audio522354_PlaylistManager.loadedPlaylist = playlist;
	}

	/**
	 * Broadcasts PLAYLIST_SAVED with the file name on success. A null playlist, a null or empty
	 * file name, or an IOException all fall through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.writeFile(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(getActionPrefix() + PLAYLIST_SAVED_BROADCAST);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.FILENAME", filename);
				broadcaster.sendBroadcast(intent);
				// This return keeps a successful save from reaching the error path below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Stores the name under STATUS. commit blocks until the write finishes, so readStatus sees the
	 * new value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(
				"com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522354.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The broadcast carries the current status name, and adds the file name and playlist id only
	 * when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + ERROR_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is not cancelled while a save is in progress, so a write is left to finish;
		// an active expander is cancelled in either case.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + LOAD_PLAYLIST_ACTION).equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.FILENAME");
				// When the extra is absent the default is one day, 24*60*60*1000 = 86,400,000 ms;
				// newLoadIntent passes 0 instead.
				long maxAgeInMillisecs = intent.getLongExtra(
						"com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.MAX_AGE_MILLISECS",
						24 * 60 * 60 * 1000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeInMillisecs);
					// Any of the three cancel signals overrides the result, even when a playlist
					// was read.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						// The task was cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent i = new Intent();
								i.setAction(getActionPrefix() + PLAYLIST_LOADED_BROADCAST);
								i.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast, so receivers that call
								// getLoadedPlaylist see the new playlist.
								loadedPlaylist = playlist;
								i.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.FILENAME", filename);
								i.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.PLAYLIST_ID",
										playlist.playlistId);
								broadcaster.sendBroadcast(i);
							}
						} else {
							// The playlist wasn't built - send a broadcast
							Intent i = new Intent();
							i.setAction(getActionPrefix() + PLAYLIST_NOT_LOADED_BROADCAST);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is STALE, NOT_FOUND or ERROR_LOADING, or LOADING if
							// the loader was cancelled.
							i.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.STATUS", status.name());
							i.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.FILENAME", filename);
							broadcaster.sendBroadcast(i);
						}
					}
				}
			} else if ((getActionPrefix() + EXPAND_PLAYLIST_ACTION).equals(action)) {
				// Extends loadedPlaylist with tracks from four string-array resources whose ids
				// come from intent extras.
				setStatus(PlaylistStatus.EXPANDING);
				String playlistId = null;
				Playlist playlist = null;
				Playlist playlistToExpand = null;
				playlistToExpand = loadedPlaylist;
				if (playlistToExpand != null) {
					playlistId = playlistToExpand.playlistId;
					int filesResId = intent.getIntExtra(
							"com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra(
							"com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra(
							"com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra(
							"com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.FILENAME");
					// A null file name passes the emptiness test, so saving then depends only on
					// the flag, and savePlaylist reports ERROR_SAVING for that name.
					boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(
									"com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
									false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.playlistId);
						return;
					} else if (playlistToExpand != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(playlistToExpand.playlistId,
									playlistToExpand.playlistKey);
							if (expander != null) {
								String[] fileNames = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// The expander is seeded with the current playlist's lists before
								// addTracks is given the resource arrays.
								expander.fileNames = playlistToExpand.fileNames;
								expander.titles = playlistToExpand.titles;
								expander.descriptions = playlistToExpand.descriptions;
								expander.trackTypes = playlistToExpand.trackTypes;
								playlist = expander.addTracks(fileNames, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel during expansion takes precedence over a playlist that was built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlistToExpand);
						if (playlist != null) {
							Intent i = new Intent();
							i.setAction(getActionPrefix() + PLAYLIST_EXPANDED_BROADCAST);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast, so receivers that read
							// getLoadedPlaylist get the expanded playlist.
							loadedPlaylist = playlist;
							i.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.PLAYLIST_ID",
									playlist.playlistId);
							broadcaster.sendBroadcast(i);
						}
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// No playlist has been loaded, so there is nothing to extend.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ((getActionPrefix() + SAVE_PLAYLIST_ACTION).equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist playlistToSave = null;
				// When this is null, savePlaylist records ERROR_SAVING and broadcasts an error.
				playlistToSave = loadedPlaylist;
				String filename = intent.getStringExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.FILENAME");
				savePlaylist(playlistToSave, filename);
			} else if ((getActionPrefix() + CANCEL_PLAYLIST_ACTION).equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before IntentService queues it. A CANCEL
	 * therefore takes effect while an earlier request is still running on the worker thread, and
	 * stopSelf leads to onDestroy, which cancels again.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if ((getActionPrefix() + CANCEL_PLAYLIST_ACTION).equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still passed on and queued; onHandleIntent then ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
