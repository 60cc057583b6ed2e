/*
 * Loads, expands and saves a playlist on an IntentService worker thread, and reports each step
 * through a status string kept in SharedPreferences and through local broadcasts. A load intent
 * reads a file through PlaylistLoader and accepts it only if it is recent enough, then stores it
 * as the static current playlist. An expand intent builds a larger playlist from string-array
 * resources on top of the current one and can chain a save, while a save intent writes the current
 * playlist. A cancel intent is handled first in onStartCommand, which flags the service and
 * cancels the active loader or expander before the queued work reaches it.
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

public class Audio522076_PlaylistManager extends IntentService {

	/**
	 * Mirrors the status stored in preferences, and is volatile because onDestroy reads it on the
	 * main thread while the worker thread writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Held in fields, not locals, so that onStartCommand and onDestroy can reach the active loader
	 * or expander from the main thread and cancel it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so the loaded or expanded playlist outlives a single service instance and can be
	 * used by a later expand or save intent within the same process.
	 */
	private static Playlist currentPlaylist;
	
	public Audio522076_PlaylistManager() {
		super("Audio522076_PlaylistManager");
	}
	
	//create load intent
	static Intent createLoadIntent(Context context, String filename) {
		// A max age of 0 makes loadPlaylist accept the file whatever its age, overriding the
		// one-day default used when the extra is missing.
		Intent intent = new Intent(acLoad, null, context, Audio522076_PlaylistManager.class);
		intent.putExtra(exFileName, filename);
		intent.putExtra(exMaxAgeMillisecs, 0L);
		return intent;
	}
	
	//load playlist
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null){
			try {
				long now = System.currentTimeMillis();
				loader.readFile(this, filename);
				// A failed read sets ERROR_LOADING, but a cancelled read returns null with no
				// status change, so the status stays LOADING until onHandleIntent sets
				// CANCELLED_LOADING.
				if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				
				if (loader.isCancelled() || loader.hasFailed())
					return playlist;
				
				// Age is measured from the time taken before reading. For example, with maxAge
				// 86400000 and a file modified 25 hours earlier, age is 90000000 and the result is
				// STALE with null returned; a future timestamp (negative age) is also stale unless
				// maxAge is 0 or less.
				long age = now - loader.lastModified;

				if ((maxAgeMillisecs <= 0) || ((age >= 0) && (age <= maxAgeMillisecs))) {
					playlist = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told about the playlist before onHandleIntent sends the
					// loaded broadcast.
					AudioService.onPlaylistLoaded(playlist);
				} else 
					setStatus(PlaylistStatus.STALE);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	//save playlist
	private void savePlaylist(Playlist playlist, String fileName) {
		// A null playlist, a null file name or an empty file name falls through to ERROR_SAVING
		// and an error broadcast.
		if ((playlist != null) && (fileName != null) &&
			!"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
                    loader.writeFile(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    Intent savedIntent = new Intent();
                    savedIntent.setAction(playlistSaved);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(exFileName, fileName);
                    // Relies on broadcastManager having been set in onCreate, which runs before
                    // any intent is handled.
                    broadcastManager.sendBroadcast(savedIntent);
                    return;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
			}
		}
		// Reached both for invalid arguments and after an IOException from writeFile.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	//set status and store it in the preferences
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit writes synchronously on the calling thread, so a component that calls getStatus
		// afterwards sees the new value.
		SharedPreferences prefs = getSharedPreferences(prefsName, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(prefStatus, status.name());
				prefsEditor.commit();
			}
		}
	}
	
	//broadcast playlist error
	private void broadcastError(String fileName, String playlistID) {
		Intent error = new Intent();
		error.setAction(playlistError);
		error.addCategory(Intent.CATEGORY_DEFAULT);
		// The broadcast carries the current status, so every caller sets the status before calling
		// this method.
		error.putExtra(exStatus, status.name());
		if (fileName != null)
			error.putExtra(exFileName, fileName);
		if (playlistID != null)
			error.putExtra(exPlaylistID, playlistID);
		broadcastManager.sendBroadcast(error);
	}
	
	//get status
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs= context.getSharedPreferences(prefsName, MODE_PRIVATE);
		if ((prefs!= null) && prefs.contains(prefStatus))
			status= PlaylistStatus.valueOf(prefs.getString(prefStatus, PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	//get current playlist
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	//set current playlist
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist= playlist;
	}
	
	//check state
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	//broadcast manager
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	//destroy
	@Override
	public void onDestroy() {
		
		// While saving, the loader belongs to a write and is left running, so destroying the
		// service does not mark the write cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning())
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning())
				expander.cancel();
		}
		super.onDestroy();
	}

	//handle intent
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			
			final String action = intent.getAction();
			
			if (acLoad.equals(action)) {
				
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra(exFileName);
				// The default of one day applies only to intents built without createLoadIntent,
				// which always puts 0.
				long maxAgeMillisecs = intent.getLongExtra(exMaxAgeMillisecs, 86400000L);
				
				if ((fileName != null) && !"".equals(fileName)) {
					
					Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
						
					// Cancellation is checked after loading returns, and any of the three flags
					// turns the result into CANCELLED_LOADING, replacing whatever status
					// loadPlaylist set.
					if (!cancelled &&
						((loader == null) || !loader.isCancelled()) &&
						((expander == null) || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent loadedIntent = new Intent();
								loadedIntent.setAction(playlistLoaded);
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								setCurrentPlaylist(playlist);
								loadedIntent.putExtra(exFileName, fileName);
								loadedIntent.putExtra(exPlaylistID, playlist.playlistId);
								broadcastManager.sendBroadcast(loadedIntent);
							}
						} else {
							Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction(playlistNotLoaded);
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here tells receivers why nothing was loaded, for example
							// STALE, NOT_FOUND or ERROR_LOADING.
							notLoadedIntent.putExtra(exStatus, status.name());
							notLoadedIntent.putExtra(exFileName, fileName);
							broadcastManager.sendBroadcast(notLoadedIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else {
		        	if (acExpand.equals(action)) {
					setStatus(PlaylistStatus.EXPANDING);
					Playlist playlist = getCurrentPlaylist();
					String playlistID = null;
					String[] newFileNames = null;
					String[] newTitles = null;
					String[] newDescriptions = null;
					String[] newTrackTypeNames = null;
					int newFileNamesResID = 0;
					int newTitlesResID = 0;
					int newDescriptionsResID = 0;
					int newTrackTypeNamesResID = 0;
					String fileName = null;
					Playlist expandedPlaylist = null;
					boolean saveAfterExpanding = false;
					
					if (playlist != null) {
						playlistID = playlist.playlistId;
						newFileNamesResID = intent.getIntExtra(exNewFileNamesResID, 0);
						newTitlesResID = intent.getIntExtra(exNewTitlesResID, 0);
						newDescriptionsResID = intent.getIntExtra(exNewDescriptionsResID, 0);
						newTrackTypeNamesResID = intent.getIntExtra(exNewTrackTypeNamesResID, 0);
						fileName = intent.getStringExtra(exFileName);
						// A null name still reads the save flag because "".equals(null) is false,
						// and savePlaylist then rejects it with ERROR_SAVING; only an empty name
						// turns saving off.
						if (!"".equals(fileName))
							saveAfterExpanding = intent.getBooleanExtra(exSaveAfterExpanding, false);
					
						if (cancelled) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, playlist.playlistId);
							return;
						} else {
							if (playlist != null) {
								Resources r = getResources();
								if (r != null) {
									expander = new Playlist.PlaylistExpander(playlist.playlistId, playlist.playlistKey);
									if (expander != null) {
										// Each of the four resource IDs must name a string array,
										// because the default of 0 makes getStringArray throw
										// Resources.NotFoundException.
										newFileNames = r.getStringArray(newFileNamesResID);
										newTitles = r.getStringArray(newTitlesResID);
										newDescriptions = r.getStringArray(newDescriptionsResID);
										newTrackTypeNames = r.getStringArray(newTrackTypeNamesResID);
										// Copies the playlist metadata onto the expander so the
										// built playlist keeps it alongside the added tracks.
										expander.description = playlist.description;
										expander.genre = playlist.genre;
										expander.author = playlist.author;
										expander.artwork = playlist.artwork;
										expandedPlaylist = expander.addTracks(newFileNames, newTitles, newDescriptions, newTrackTypeNames).build();
									}
								}
							}
						}
						
						// The expander may have been cancelled from onStartCommand while addTracks
						// or build ran, and that case wins over a non-null result.
						if ((expander != null) && expander.isCancelled()) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, playlistID);
						} else {
							if (expandedPlaylist != null) {
								setStatus(PlaylistStatus.EXPANDED);
								AudioService.onPlaylistExpanded(playlist);
								if (expandedPlaylist != null) {
									Intent expandedIntent = new Intent();
									expandedIntent.setAction(playlistExpanded);
									expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
									// The current playlist is replaced only on success, so a
									// failed or cancelled expansion leaves the previous one in
									// place.
									setCurrentPlaylist(expandedPlaylist);
									expandedIntent.putExtra(exPlaylistID, expandedPlaylist.playlistId);
									broadcastManager.sendBroadcast(expandedIntent);
								}
								// Saving runs in the same worker call, so a later cancel does not
								// stop it, and onDestroy leaves the loader alone while the status
								// is SAVING.
								if (saveAfterExpanding)
									savePlaylist(expandedPlaylist, fileName);
							} else {
								setStatus(PlaylistStatus.ERROR_EXPANDING);
								broadcastError(null, playlistID);
							}
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, null);
					}
				} else {
					if (acSave.equals(action)) {
						// savePlaylist sets SAVING again only when its arguments are valid, so
						// this call also covers a save rejected for a null playlist or name.
						setStatus(PlaylistStatus.SAVING);
						Playlist playlist = getCurrentPlaylist();
						String fileName = intent.getStringExtra(exFileName);
						savePlaylist(playlist, fileName);
					} else {
						if (acCancel.equals(action)) {
							//cancelling is handled in onStartCommand
						}
					}
				}
			}
		}
	}
	
	//start command
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			final String intentAction = intent.getAction();
			if (acCancel.equals(intentAction)) {
				// The flag is never reset on this instance, so a load or expand still queued
				// behind the cancel reports cancellation.
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				// stopSelf ends the service after the current intent finishes, which calls
				// onDestroy and its cancellation as well.
				stopSelf();
			}
		}
		// The cancel intent is still passed to the superclass and queued, so onHandleIntent
		// receives it too and does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	//status prefs
	private static final String prefStatus = "STATUS";
	private static final String prefsName = "com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522076.PlaylistManager";
	
	//get action prefix
	public static String getActionPrefix() {
		// Public so that receivers can build the same action strings used for the intents and
		// broadcasts below.
		return "com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522076.PlaylistManager.";
	}
	
	//intent actions
	private static final String acLoad = getActionPrefix() + "action.LOAD";
	private static final String acExpand = getActionPrefix() + "action.EXPAND";
	private static final String acSave = getActionPrefix() + "action.SAVE";
	private static final String acCancel = getActionPrefix() + "action.CANCEL";
	
	//intent extras
	private static final String exPrefix = "com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra";
	private static final String exFileName = exPrefix + ".FILENAME";
	private static final String exMaxAgeMillisecs = exPrefix + ".MAX_AGE_MILLISECS";
	private static final String exNewFileNamesResID = exPrefix + ".FILES_RES_ID";
	private static final String exNewTitlesResID= exPrefix + ".TITLES_RES_ID";
	private static final String exNewDescriptionsResID= exPrefix + ".DESCRIPTIONS_RES_ID";
	private static final String exNewTrackTypeNamesResID= exPrefix + ".TRACK_TYPES_RES_ID";
	private static final String exSaveAfterExpanding = exPrefix + ".SAVE_AFTER_EXPANDING";
	private static final String exStatus = exPrefix + ".STATUS";
	private static final String exPlaylistID = exPrefix + ".PLAYLIST_ID";
	
    //broadcast action
	private static final String broadcastPrefix = getActionPrefix() + "broadcast.";
	private static final String playlistLoaded = broadcastPrefix + "PLAYLIST_LOADED";
	private static final String playlistNotLoaded = broadcastPrefix + "PLAYLIST_NOT_LOADED";
	private static final String playlistSaved = broadcastPrefix + "PLAYLIST_SAVED";
	private static final String playlistError = broadcastPrefix + "ERROR";
	private static final String playlistExpanded = broadcastPrefix + "PLAYLIST_EXPANDED";
}
