/*
 * Runs playlist loading, expansion and saving as an IntentService, so each request is handled in
 * turn on one worker thread. Results go out as local broadcasts, and progress is kept as a
 * PlaylistStatus persisted to private shared preferences, which the static helpers read without a
 * service instance. LOAD reads a file through a PlaylistLoader and publishes the result into the
 * static loadedPlaylist. EXPAND and SAVE both work from that static playlist, so one must be
 * loaded or set first. CANCEL is handled on the main thread in onStartCommand by setting flags
 * that the worker path checks after each step.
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

public class Audio522360_PlaylistManager extends IntentService  {
	/**
	 * Shared by all instances. Set by a successful load, by an expansion or through
	 * setLoadedPlaylist, and read by EXPAND and SAVE.
	 */
	private static Playlist loadedPlaylist;
	private LocalBroadcastManager broadcaster;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread. It mirrors the value persisted by setStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only ever set to true, by a CANCEL intent. A new service instance starts with false.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the loader or writer currently in use, so CANCEL and onDestroy can mark it cancelled.
	 */
	private volatile Playlist.PlaylistLoader store;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * A maximum age of 0 turns off the freshness check in loadPlaylist, so a file of any age is
	 * accepted.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522360" + ".PlaylistManager.action.LOAD", null, context, 
								   Audio522360_PlaylistManager.class);
		intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.FILENAME", fileName);
		intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/**
	 * Returns null unless the file was read, was not cancelled and is fresh enough. For example,
	 * with maxAge 86400000 and a file modified two hours before the start, fileAge is 7200000,
	 * which is within the limit, so the file is read. A negative fileAge gives STALE unless maxAge
	 * is 0 or less.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge) {
		Playlist playlist = null;
		PlaylistStatus newStatus = null;
		store = new Playlist.PlaylistLoader();
		if (store != null) {
			try {
				// The time is taken before reading, so the age is measured from the start of the
				// request.
				long startTime = System.currentTimeMillis();
				store.readFile(this, fileName);
				if (store.hasFailed())
					newStatus = PlaylistStatus.ERROR_LOADING;
				if (!store.isCancelled() && !store.hasFailed()) {
					long fileAge = startTime - store.lastModified;
					if ((maxAge <= 0L) || ((fileAge >= 0) && (fileAge <= maxAge))) {
						playlist = store.readPlaylist(this);
						// FRESH is set and AudioService is notified here. The static
						// loadedPlaylist is assigned later, by onHandleIntent.
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						newStatus = PlaylistStatus.STALE;
					}
				}
			}
			catch (FileNotFoundException fne) {
				newStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}
			// The success path has already set FRESH. If open reports cancelled without throwing,
			// no status is set here and it stays LOADING.
			if (newStatus != null) {
				setStatus(newStatus);
			}
		}
		return playlist;
	}

	static PlaylistStatus getStoredStatus(ContextWrapper statusHolder) {
		PlaylistStatus storedStatus = PlaylistStatus.UNKNOWN;
		// The status is kept in preferences so the static helpers can read
		// it without a service instance.
		SharedPreferences sharedPreferences = statusHolder.getSharedPreferences("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522360.PlaylistManager", Context.MODE_PRIVATE);
		if ((sharedPreferences != null) && sharedPreferences.contains("STATUS")) {
			// A stored name that matches no enum constant makes valueOf throw
			// IllegalArgumentException.
			storedStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return storedStatus;
	}

	public static String getActionPrefix() {
		return  ("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522360" + ".PlaylistManager.");
	}

	static void setLoadedPlaylist(Playlist loadedPlaylist) {
		Audio522360_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}

	/**
	 * A null playlist, or a null or empty file name, skips the write and falls through to
	 * ERROR_SAVING with an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		boolean saveSuccessful = false;
		if ((playlist != null) && (fileName != null) && (!"".equals(fileName))) {
			setStatus(PlaylistStatus.SAVING);
			store = new Playlist.PlaylistLoader(playlist);
			if (store == null) {
				return;
			}
			try {
				store.writeFile(this, fileName);
				saveSuccessful = true;
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		if (saveSuccessful) {
			setStatus(PlaylistStatus.SAVED);
			
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.FILENAME", fileName);
			broadcaster.sendBroadcast(broadcastIntent);
		}
		else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	/**
	 * commit writes synchronously, so the static status helpers see the new value as soon as this
	 * returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences sharedPreferences = getSharedPreferences("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522360.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status name, so it must be called after the matching setStatus for
	 * receivers to tell which failure occurred.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) {
			broadcastIntent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}

	public Audio522360_PlaylistManager() {
		super("Audio522360_PlaylistManager");
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper statusHolder) {
		PlaylistStatus storedStatus = getStoredStatus(statusHolder);
		return (storedStatus == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as loading here and also as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper statusHolder) {
		PlaylistStatus storedStatus = getStoredStatus(statusHolder);
		return ((storedStatus == PlaylistStatus.LOADING) || (storedStatus == PlaylistStatus.EXPANDING));
	}

	static boolean isSaving(ContextWrapper statusHolder) {
		PlaylistStatus storedStatus = getStoredStatus(statusHolder);
		return ((storedStatus == PlaylistStatus.SAVING) || (storedStatus == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast path uses this instance, so it must exist before onHandleIntent runs.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While SAVING, the loader is left alone, so a write in progress is not marked cancelled
		// on destroy. A pending or running expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			if ((store != null) && (store.isRunning() || store.isPending())) {
				store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				// Persisting LOADING before reading the extras makes isLoading true for the whole
				// request.
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.FILENAME");
				// One day in milliseconds, used only when the extra is absent. createLoadIntent
				// always supplies 0.
				long maxAge = intent.getLongExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", 
												  86400000L);
				Playlist playlist = null;
				if ((fileName == null) || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
				else {
					playlist = loadPlaylist(fileName, maxAge);
					// Cancellation wins over the result, so a playlist read before a cancel is
					// dropped and reported as CANCELLED_LOADING. An expander cancelled by an
					// earlier request also counts.
					if (cancelled || ((store != null) && (store.isCancelled()))
							|| ((expander != null) && (expander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else if (playlist == null) {
						// The status sent here is whatever loadPlaylist left: NOT_FOUND, STALE,
						// ERROR_LOADING, or LOADING if the loader reported cancelled without
						// throwing.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.FILENAME", fileName);
						broadcaster.sendBroadcast(broadcastIntent);
					}
					else if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						loadedPlaylist = playlist;
						broadcastIntent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.FILENAME", fileName);
						broadcastIntent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.PLAYLIST_ID", playlist
								.playlistId);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				}
			}
			else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				// Expansion works on the static playlist, so a LOAD or a setLoadedPlaylist call
				// must come first.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandThisPlaylist = loadedPlaylist;
				if (expandThisPlaylist != null) {
					String playlistId = expandThisPlaylist.playlistId;
					Playlist expandedPlaylist = null;
					// Callers must supply all four resource ids, because 0 is never a valid
					// resource and getStringArray would throw Resources.NotFoundException.
					final int defaultResId = 0;
					int filesResId = intent.getIntExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.FILES_RES_ID", 
																	defaultResId);
					int titlesResId = intent.getIntExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.TITLES_RES_ID", 
																	defaultResId);
					int descriptionsResId = intent.getIntExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
																				 defaultResId);
					int trackTypesResId = intent.getIntExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
																		 defaultResId);
                    String fileName = intent.getStringExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.FILENAME");
					// A null file name passes this test, since "".equals(null) is false.
					// savePlaylist then rejects it and reports ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(fileName))
												  && intent.getBooleanExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandThisPlaylist.playlistId);
						return;
					}
					else if (expandThisPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(expandThisPlaylist.playlistId, 
																	 expandThisPlaylist.playlistKey);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								// Metadata is copied from the source playlist so the expanded
								// playlist keeps it.
								expander.author = expandThisPlaylist.author;
								expander.artworkUrl = expandThisPlaylist.artworkUrl;
								expander.description = expandThisPlaylist.description;
								expander.copyright = expandThisPlaylist.copyright;
								expandedPlaylist = expander.addTracks(files, titles, 
																		descriptions, trackTypes).build();
							}
						}
					}
					// Checked after build, so a cancel that arrives during expansion discards the
					// result.
					if ((expander != null) && (expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the original playlist before loadedPlaylist is
							// replaced by the expanded one.
							AudioService.onPlaylistExpanded(expandThisPlaylist);
							if (expandedPlaylist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								loadedPlaylist = expandedPlaylist;
								broadcastIntent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.PLAYLIST_ID", 
																	expandedPlaylist.playlistId);
								broadcaster.sendBroadcast(broadcastIntent);
							}
							// The save starts after the EXPANDED broadcast, so status moves on to
							// SAVING and then SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, fileName);
							}
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
				else {
					// Reached when nothing has been loaded, so no playlist id can be reported.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever is loaded at this moment. A null playlist ends in ERROR_SAVING.
				Playlist playlist = loadedPlaylist;
				String fileName = intent.getStringExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, fileName);
			}
			else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a CANCEL can reach a loader or
		// expander that is busy on the worker thread.
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;
				if (store != null) {
					store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service triggers onDestroy, which cancels any pending or running
				// expander and, unless saving, marks the loader cancelled.
				stopSelf();
			}
		}
		// The CANCEL intent is still handed to the superclass and queued, and onHandleIntent
		// ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

}
