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
 * Background service that expands, loads and saves playlists.
 */
public class Audio522359_PlaylistManager extends IntentService {

    /** Prefix of all actions and broadcasts of this service. */
    private static final String PREFIX =
            "com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522359.PlaylistManager.";
    /** Prefix of all intent extras of this service. */
    private static final String EXTRA_PREFIX =
            "com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.";
    /** Name of the SharedPreferences holding the status. */
    private static final String PREFS_NAME =
            "com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522359.PlaylistManager";
    /** Key of the status in the SharedPreferences. */
    private static final String PREF_STATUS = "STATUS";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /** The action to load a playlist file. */
    private static final String ACTION_LOAD = PREFIX
            + "action.LOAD";
    /** The action to expand a playlist. */
    private static final String ACTION_EXPAND = PREFIX
            + "action.EXPAND";
    /** The action to save a loaded playlist to a file. */
    private static final String ACTION_SAVE = PREFIX
            + "action.SAVE";
    /** The action to cancel loading, expanding or saving a playlist. */
    private static final String ACTION_CANCEL = PREFIX
            + "action.CANCEL";
    // Broadcast actions - status/error conditions
    /**
     * The action to broadcast when loading, expanding or saving a playlist failed or was cancelled.
     * Extras:
     * <li>FILENAME: The file being loaded or saved. Can be null</li>
     * <li>STATUS: The new status</li>
     * <li>PLAYLIST_ID - The ID of the playlist being expanded. Can be null</li>
     */
    private static final String ACTION_LOADING_EXPANDING_FAILED = PREFIX
            + "broadcast.ERROR";
    /** The action to broadcast when a playlist file was read but gave no playlist. Extras:
     * <li>FILENAME: The filename being loaded.</li>
     * <li>STATUS: The status reason.</li>
     */
    private static final String ACTION_NOT_LOADED = PREFIX
            + "broadcast.PLAYLIST_NOT_LOADED";
    /**
     * The action to broadcast when a playlist has finished loading. Extras:
     * <li>FILENAME - The filename the playlist was loaded from</li>
     * <li>PLAYLIST_ID - The ID of the loaded playlist</li>
     */
    private static final String ACTION_FINISHED_LOADING = PREFIX
            + "broadcast.PLAYLIST_LOADED";
    /**
     * The action to broadcast when a playlist has finished expanding and is ready to be used.
     * Extras:
     * <li>PLAYLIST_ID - The ID of the expanded playlist. Can be null</li>
     */
    private static final String ACTION_FINISHED_EXPANDING = PREFIX
            + "broadcast.PLAYLIST_EXPANDED";
    /**
     * The action to broadcast when a playlist has finished saving to a file.
     * Extras:
     * <li>FILENAME - The filename the playlist was saved as</li>
     */
    private static final String ACTION_FINISHED_SAVING = PREFIX
            + "broadcast.PLAYLIST_SAVED";
    /**
     * The default maximum age of a playlist file, used when the load intent gives none.
     * After this time, the playlist counts as stale and is not loaded.
     */
    static final long PLAYLIST_MAX_AGE_MILLIS = 24 * 60 * 60 * 1000L;
    /** The currently loaded or expanded playlist, used by activities and receivers to get
     * fresh data. */
    private static Playlist currentPlaylist;
    /** Sends the local broadcasts of this service. */
    private LocalBroadcastManager broadcastManager;
    /** Maintains the current status of expanding, loading and saving, so other background
     *  services can know when not to start loading or expanding. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /** Creates/parses requested playlist. */
    private volatile Playlist.PlaylistLoader loader;
    /** Expands the current playlist. */
    private volatile Playlist.PlaylistExpander expander;
    /** A flag to cancel loading, expanding or saving at specific intervals in the process  */
    private volatile boolean cancelled;

    /**
     * Creates an intent to load a playlist in the background.
     * @param context The context.
     * @param filename The file to load.
     * @return The intent to load the specified file.
     */
    static Intent loadIntent(Context context, String filename) {
        // Explicit intent, so only this service receives the load action.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio522359_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 means no age limit, so loads started through this helper never count as stale.
        // PLAYLIST_MAX_AGE_MILLIS only applies when the extra is absent altogether.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS,
                0L);
        return intent;
    }

    /**
     * The name passed to IntentService names its worker thread.
     */
    public Audio522359_PlaylistManager() {
        super("Audio522359_PlaylistManager");
    }

    /**
     * Loads playlist specified by a file.
     * @param filename The file to load.
     * @param maxAgeMillis The maximum age of the playlist before it counts as stale.
     * 0 = no limit.
     * @return The loaded playlist, or null if not loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();
        Playlist p = null;
        if (loader != null) {
            try {
                long loadingStarted = System.currentTimeMillis();
                loader.readFile(this, filename);
                // Returns null, with ERROR_LOADING set on failure. On cancellation no status is
                // set here; the caller detects it by asking the loader.
                if (loader.isCancelled() || loader.hasFailed()) {
                    // load cancelled or failed
                    if (!loader.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return p;
                }
                // Age is measured from when loading started, not when it ended. Example:
                // maxAgeMillis 86,400,000 (24 h) and lastUpdated 25 h before the start gives age
                // 90,000,000, so STALE. A negative age (lastUpdated in the future) is also STALE.
                // Neither check runs when maxAgeMillis is 0.
                long age = loadingStarted - loader.lastModified;

                if (maxAgeMillis > 0 &&
                        (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    // AudioService hears about the playlist here, before the caller sends
                    // ACTION_FINISHED_LOADING.
                    p = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(p);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }

    /**
     * Returns the current status of this manager.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // Reads the persisted status, so it works from any context even when this service is not
        // running. Returns UNKNOWN when no status was ever stored. A stored name that matches no
        // PlaylistStatus constant makes valueOf throw.
        PlaylistStatus result = PlaylistStatus.UNKNOWN, status;
        SharedPreferences pref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

            if (pref != null && pref.contains(PREF_STATUS)) {
                status = PlaylistStatus.valueOf(pref.getString(PREF_STATUS,
                        PlaylistStatus.UNKNOWN.name()));
                result = status;
            }

        return result;
    }

    /**
     * Action/broadcast filter prefix.
     */
    public static String getActionPrefix() {
        return PREFIX;
    }

    /**
     * Set the current playlist.
     * @param p The playlist.
     */
    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * Save a playlist to the specified file, in the background.
     * @param p The playlist to save.
     * @param filename The name of the file to save to.
     */
    private void savePlaylist(Playlist p, String filename) {
        // A null playlist or a null or empty filename ends as ERROR_SAVING plus an error
        // broadcast, whose filename extra is left out when null.
        if (p == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces any loader from an earlier load. onDestroy leaves this one running, because the
        // status is SAVING.
        loader = new Playlist.PlaylistLoader(p);
        if (loader == null) {
            return;
        }

        try {
            loader.writeFile(this, filename);
            setStatus(PlaylistStatus.SAVED);
            final Intent broadcast = new Intent();
            broadcast.setAction(ACTION_FINISHED_SAVING);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcast);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Update the status of this manager.
     * @param newState The state to update the status to.
     */
    private void setStatus(PlaylistStatus newState) {
        // The volatile field serves this instance. SharedPreferences serve the static checks from
        // other components.
        status = newState;
        // Save to SharedPreferences, so the static status checks can read it
        SharedPreferences pref = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, newState.name());
                // commit() writes synchronously, so a getStatus call right after this sees the new
                // value.
                editor.commit();
            }
        }
    }

    /**
     * Broadcast an error.
     * @param filename The filename, eg when loading, can be null.
     * @param playlistId The playlistId of the playlist, eg when expanding, can be null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(ACTION_LOADING_EXPANDING_FAILED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends whatever status is current, so callers must call setStatus before broadcastError.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Retrieve the current playlist (if any), to respond to a broadcast indicating a finished
     * expanding or loading playlist. Method is declared package local, so other classes in this
     * package can obtain a reference to the playlist in response to their broadcasts
     * @return The current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {

        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not cancelled on destroy, so the file is written completely.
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

    /**
     * Handles the load, expand and save actions.
     * @param intent The intent with the action and its extras.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // IntentService runs these one at a time on its worker thread, so a load, expand and
            // save never overlap in one instance.
            if (ACTION_LOAD.equals(action)) {
                long maxAge;
                setStatus(PlaylistStatus.LOADING);
                // load the playlist from the specified file
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to the 24 h default only when the extra is missing.
                maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        PLAYLIST_MAX_AGE_MILLIS);

                if (filename != null && !"".equals(filename)) {
                    Playlist p = loadPlaylist(filename, maxAge);
                    // Cancellation wins over any result. It also covers an expander left from an
                    // earlier expand in this instance.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    if (p != null) {
                        if (p != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_FINISHED_LOADING);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast, so receivers calling getCurrentPlaylist
                            // get this playlist.
                            currentPlaylist = p;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, p.playlistId);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the reason set by loadPlaylist, such as STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // expand the playlist
                Playlist p = currentPlaylist, pe = null;

                String playlistId = null;
                String filename = null;
                boolean saveAfterExpanding = false;
                if (p != null) {
                    playlistId = p.playlistId;
                    Resources res = null;
                    // Resource IDs default to 0 when the extras are missing.
                    int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, so the save flag is still read.
                    // savePlaylist then turns the null filename into ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                false);
                    }
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, p.playlistId);
                    } else if (p != null && ((res = getResources()) != null)) {
                        this.expander = new Playlist.PlaylistExpander(
                                p.playlistId, p.name);
                        if (expander != null) {
                            String[] fileArray = res.getStringArray(filesId);
                            String[] titles = res.getStringArray(titlesId);
                            String[] descriptions = res.getStringArray(descriptionsId);
                            String[] types = res.getStringArray(trackTypesId);
                            // metadata has already been collected in p, so take it from there
                            expander.description = p.description;
                            expander.tracks = p.tracks;
                            expander.author = p.author;
                            expander.thumbnail = p.thumbnail;

                            pe = expander
                                    .addTracks(fileArray, titles, descriptions, types)
                                    .build();
                        }
                    }
                    // Checked after building, so a cancel that arrived during expansion discards
                    // the result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                if (pe != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(p);
                    // expansion succeeded
                    if (pe != null) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_FINISHED_EXPANDING);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast, so receivers get the expanded playlist.
                        currentPlaylist = pe;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, pe.playlistId);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    // Saving runs after the expanded broadcast on the same thread. The status goes
                    // EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(pe, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, or replaces it with ERROR_SAVING on bad
                // arguments.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches a worker that is
     * still busy. The queued cancel intent itself does nothing in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Never reset in this instance, so later loads and expands in the same instance
                // report as cancelled.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service triggers onDestroy, which cancels an active expander as
                // well.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
