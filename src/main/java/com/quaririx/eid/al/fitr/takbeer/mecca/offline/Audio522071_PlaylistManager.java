/*
 * Runs playlist work in the background as an IntentService: it handles load, expand and save
 * requests one at a time on its worker thread. A load reads a saved playlist file and checks its
 * age. An expand builds a new playlist from currentPlaylist and four string-array resources, and
 * can then save it. A save writes currentPlaylist to a file. Each step records a PlaylistStatus
 * both in a volatile field and in shared preferences, so the static query helpers can read
 * progress from any context through readStatus. Results go out as local broadcasts, while cancel
 * requests are acted on in onStartCommand before they are queued.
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

/**
 * Loads, expands, and saves playlists on a separate thread.
 */
public class Audio522071_PlaylistManager extends IntentService {

	/**
	 * Static, so it is shared by every instance and by the static accessors; a successful load or
	 * expand replaces it, and expand and save read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread assigns these objects while onStartCommand and onDestroy
	 * cancel them from the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel request and never reset on this instance, so any later load or expand
	 * handled by the same instance reports as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the persisted value; broadcastError and the PLAYLIST_NOT_LOADED broadcast read it,
	 * so it must be set before they run.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private static final String ACTION_LOAD = "com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522071.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522071.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522071.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522071.PlaylistManager.action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522071.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522071.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522071.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522071.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522071.PlaylistManager.broadcast.ERROR";
	private static final String EXTRA_FILENAME = "com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = "com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.STATUS";

	/**
	 * Returned by getPrefsPrefix; it differs from PREFS_NAME only by the trailing dot.
	 */
	private static final String PREFS_PREFIX =
			"com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522071.PlaylistManager.";

	private static final String PREFS_NAME =
			"com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522071.PlaylistManager";

	private static final String PREFS_KEY_STATUS = "STATUS";

	private LocalBroadcastManager broadcaster;

	public Audio522071_PlaylistManager() {
		super("Audio522071_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the freshness check in loadFromFile, because that check needs a
	 * value greater than 0, so the saved file loads at any age; without this extra, onHandleIntent
	 * would default to one day.
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio522071_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

    /**
     * Try to load a previously-saved playlist from a file.
     * If fresh, the Playlist is returned and handed to AudioService.
     * Otherwise null is returned and the reason is recorded in the status.
     */
	private Playlist loadFromFile(final String filename, long maxAgeMilliSecs) {
		Playlist result = null;

		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return null;
		}

		try {
			// Taken before the read starts, so the file's age is measured from that moment.
			long now = System.currentTimeMillis();
			loader.readFile(this, filename);
			if (loader.hasFailed())
				setStatus(PlaylistStatus.ERROR_LOADING);

			// Stop if the loader was cancelled or failed.
			if (loader.isCancelled() || loader.hasFailed()) {
				return result;
			}

			// If the file is too old, mark it stale and return null.
			long lastModifiedAgeMilliSecs = now - loader.lastModified;
			if (maxAgeMilliSecs > 0
					&& (lastModifiedAgeMilliSecs < 0
					|| lastModifiedAgeMilliSecs > maxAgeMilliSecs)) {
				setStatus(PlaylistStatus.STALE);
			} else {
				// The playlist is parsed only when it is fresh, and AudioService is told before
				// onHandleIntent sends its LOADED broadcast.
				result = loader.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(result);
			}
		} catch (FileNotFoundException fnfex) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException fnfex) {
			fnfex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return result;
	}

	/**
	 * Reads the persisted status, so it needs no running service instance; it returns UNKNOWN if
	 * no status was ever written.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The same file setStatus writes. The stored string must name a
		// PlaylistStatus constant, or valueOf throws IllegalArgumentException.
		SharedPreferences settings = context.getSharedPreferences(
				PREFS_NAME,
				0);
		if (settings != null && settings.contains(PREFS_KEY_STATUS)) {
			status = PlaylistStatus.valueOf(settings.getString(
					PREFS_KEY_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	public static String getPrefsPrefix() {
		return PREFS_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio522071_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast
	 * carrying that filename, which may be null.
	 */
	private void savePlaylist(Playlist playlistToSave, String filenameToSave) {
		if (playlistToSave == null || filenameToSave == null || "".equals(filenameToSave)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filenameToSave, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the shared loader field while status is SAVING, so onDestroy leaves this
			// write alone.
			loader = new Playlist.PlaylistLoader(playlistToSave);
			if (loader == null) {
				return;
			}
			try {
				loader.writeFile(this, filenameToSave);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filenameToSave);
				broadcaster.sendBroadcast(broadcastIntent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filenameToSave, null);
			}
		}
	}

	/**
	 * The field is updated first, then commit writes the preferences synchronously, so readStatus
	 * sees the new value once this method returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();

			if (editor != null) {
				editor.putString(PREFS_KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The broadcast carries the current status name; the filename and playlist id are added only
	 * when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(
					EXTRA_FILENAME,
					filename);
		}
		if (playlistId != null) {
			intent.putExtra(
					EXTRA_PLAYLIST_ID,
					playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * All three helpers test the last persisted status, whichever instance wrote it.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return(readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);

		return(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);

		return(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this manager, and IntentService runs onCreate before any
		// onHandleIntent call.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Don't stop the loader while it's saving
		boolean okToStop = (status != PlaylistStatus.SAVING);

		if (okToStop) {
			// Stop loader thread if it's running or pending
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		// Stop expander thread if it's running or pending
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filenameToLoad;
		String filenameToSave;

		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				Playlist loadedPlaylist;

				// Persisted first, so isLoadingOrExpanding returns true for the whole load.
				setStatus(PlaylistStatus.LOADING);

				filenameToLoad = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only when the extra is missing.
				long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DateUtils.DAY_IN_MILLIS);

				if (filenameToLoad == null || "".equals(filenameToLoad)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filenameToLoad, null);
					return;
				}

				loadedPlaylist = loadFromFile(filenameToLoad, maxAgeMilliSecs);

				// Checked after loadFromFile returns, so a cancel during the read reports
				// CANCELLED_LOADING instead of NOT_LOADED. The expander check also picks up a
				// cancel left over from an earlier expand on this instance.
				if (cancelled || (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filenameToLoad, null);
					return;
				}

				if (loadedPlaylist != null) {
					if (loadedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before sending, so receivers that call getCurrentPlaylist see
						// the loaded playlist.
						currentPlaylist = loadedPlaylist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filenameToLoad);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.playlistId);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				} else {
					// Report the status and filename of the failed load
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Set by loadFromFile: STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when
					// the loader was cancelled.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filenameToLoad);
					broadcaster.sendBroadcast(broadcastIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Set before the null check, so the query helpers report expanding even on the
				// error path.
				setStatus(PlaylistStatus.EXPANDING);

				if (currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Captured before currentPlaylist is replaced, so the cancel and error broadcasts
				// name the source playlist.
				String playlistId = currentPlaylist.playlistId;

				// All four ids must be supplied: a missing one defaults to 0, and
				// getStringArray(0) throws Resources.NotFoundException, which is not caught here.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				filenameToSave = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename blocks saving. A null filename still lets okToSave be true,
				// because "".equals(null) is false, and savePlaylist then reports ERROR_SAVING.
				boolean okToSave = "".equals(filenameToSave) ? false :
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				Playlist expandedPlaylist = null;

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.playlistId);
					return;
				} else if (currentPlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(
								currentPlaylist.playlistId,
								currentPlaylist.playlistKey);
						if (expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							expander.cacheKey = currentPlaylist.cacheKey;
							expander.cacheTime = currentPlaylist.cacheTime;
							expander.cachePath = currentPlaylist.cachePath;
							expander.cacheFlag = currentPlaylist.cacheFlag;
							// The four arrays are passed as parallel inputs, and the result of
							// build becomes the expanded playlist.
							expandedPlaylist = expander.addTracks(files, titles, descriptions,
									trackTypes).build();
						}
					}
				}

				// This catches a cancel that arrived from onStartCommand while addTracks or build
				// was running.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);

					// AudioService receives the playlist as it was before expansion, because
					// currentPlaylist is replaced with the expanded one only below.
					AudioService.onPlaylistExpanded(currentPlaylist);

					if (expandedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.playlistId);
						broadcaster.sendBroadcast(broadcastIntent);
					}

					// The save runs after the EXPANDED broadcast and moves the status on to
					// SAVING, then to SAVED or ERROR_SAVING.
					if (okToSave) {
						savePlaylist(expandedPlaylist, filenameToSave);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds at this moment, which may be null if
				// nothing was loaded or set; savePlaylist handles that case.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
		// a loader or expander that is busy with another intent. The call to super still queues
		// the cancel intent, which onHandleIntent then ignores.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// Set 'cancelled' flag to true
			cancelled = true;

			// Stop loader thread if it's running or pending
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			// Stop expander thread if it's running or pending
			if (expander != null) {
				expander.cancel();
			}

			// Tell Android this service has to die
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
