/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome to local broadcast receivers. Load reads a file through a
 * PlaylistLoader and keeps the result in a static current playlist. Expand builds a larger
 * playlist from resource string arrays on top of that current playlist and can then save it; save
 * writes the current playlist to a file. Each step records a PlaylistStatus in a field and in
 * shared preferences, which the static query methods read from other components. A cancel request
 * is handled on the main thread in onStartCommand, where it flags the running loader or expander.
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
 * An {@link IntentService} that loads, expands and saves playlists on a
 * separate handler thread and reports the results with local broadcasts.
 */
public class Audio522362_PlaylistManager extends IntentService {

    // Actions handled by this service
    private static final String ACTION_LOAD = "com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522362.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522362.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522362.PlaylistManager.action.EXPAND";
    /**
     * ACTION_CANCEL is acted on in onStartCommand, before the intent joins the worker queue, so it
     * can reach work that is already running.
     */
    private static final String ACTION_CANCEL = "com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522362.PlaylistManager.action.CANCEL";

    // Broadcasts sent to notify clients
    private static final String BROADCAST_ERROR = "com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522362.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522362.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522362.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522362.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522362.PlaylistManager.broadcast.PLAYLIST_SAVED";

    // Intent extra keys
    private static final String EXTRA_FILENAME = "com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Preferences file and key that hold the name of the last status, so other components can read
     * it through getStatus without talking to the service.
     */
    private static final String SHAREDPREFS = "com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522362.PlaylistManager";
    private static final String SHAREDPREFS_STATUS = "STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Mirrors the last value passed to setStatus; volatile because onDestroy reads it on the main
     * thread while onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Holds the loader of the latest load or save, so onDestroy and a cancel request can mark it
     * CANCELLED.
     */
    private volatile Playlist.PlaylistLoader playlistLoader = null;

    private volatile Playlist.PlaylistExpander playlistExpander = null;

    /**
     * Set by a cancel request in onStartCommand and checked by the load and expand paths on the
     * worker thread.
     */
    private volatile boolean cancelled = false;

    /**
     * Static, so the playlist outlives this service instance; load and expand store their result
     * here, while expand and save read from it.
     */
    private static Playlist currentPlaylist = null;

    private LocalBroadcastManager broadcastManager = null;

    public Audio522362_PlaylistManager() {
        super("Audio522362_PlaylistManager");
    }

    /**
     * Shared start of every action and broadcast name in this class; the extra keys use a
     * different prefix and do not match it.
     */
    public static String getActionPrefix() {
        return "com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522362.PlaylistManager.";
    }

    /**
     * Builds an explicit intent for this service; without the max age extra, onHandleIntent would
     * fall back to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio522362_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the staleness check
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads the persisted status, so the answer reflects the last status written even after the
     * service has stopped; EXPANDING also counts as loading.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus curStatus = getStatus(context);
        return curStatus == PlaylistStatus.LOADING ||
                curStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus curStatus = getStatus(context);
        return curStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as saving too, because an expand request can end by saving the expanded
     * playlist.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus curStatus = getStatus(context);
        return curStatus == PlaylistStatus.SAVING ||
                curStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * The loader is left alone while the status is SAVING, so a file write in progress is not
     * marked cancelled; a pending or running expander is cancelled in every case.
     */
    @Override
    public void onDestroy() {
        // Stop loading or expanding.
        if (this.status != PlaylistStatus.SAVING) {
            if (this.playlistLoader != null) {
                if (this.playlistLoader.isRunning() || this.playlistLoader.isPending())
                    this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (this.playlistExpander != null) {
            if (this.playlistExpander.isPending() || this.playlistExpander.isRunning())
                this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // LOADING is written first, so isLoading reports true for the whole read.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to a max age of one day.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty filename skips loading and ends with ERROR_LOADING and an error
                // broadcast.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    if (!this.cancelled) {
                        // A cancel can show up either as the flag or as a cancelled loader or
                        // expander state; any of them ends in CANCELLED_LOADING instead of a
                        // loaded or not loaded broadcast.
                        if ((this.playlistLoader == null || !this.playlistLoader.isCancelled()) &&
                                (this.playlistExpander == null || !this.playlistExpander.isCancelled())) {
                            if (playlist != null) {
                                // Inform listeners with a local broadcast
                                final Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                this.currentPlaylist = playlist;
                                // Put extras required for identifying current playlist.
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                                this.broadcastManager.sendBroadcast(broadcast);
                            } else {
                                // Inform listeners that no playlist could be loaded.
                                final Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // Carries the status loadPlaylist left, such as NOT_FOUND, STALE
                                // or ERROR_LOADING, so receivers can tell why nothing was loaded.
                                broadcast.putExtra(EXTRA_STATUS, this.status.name());
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                this.broadcastManager.sendBroadcast(broadcast);
                            }
                        } else {
                            setStatus(PlaylistStatus.CANCELLED_LOADING);
                            broadcastError(filename, null);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                String playlistId = null;
                Playlist expandedPlaylist = null;
                // Expanding works on the static current playlist; if nothing is loaded, the
                // request ends with ERROR_EXPANDING and an error broadcast without any ids.
                final Playlist playlist = Audio522362_PlaylistManager.currentPlaylist;
                if (playlist != null) {
                    playlistId = playlist.playlistId;
                    // Each resource id defaults to 0 when its extra is missing, so callers must
                    // supply all four array ids for getStringArray to find them.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the extra set to true and a filename that is not empty; a
                    // missing filename is null, passes this test, and is then rejected by
                    // savePlaylist with ERROR_SAVING.
                    final boolean save = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Cancellation is checked before any resources are read, so a cancelled
                    // request never builds an expander.
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlist.playlistId);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistExpander(playlist.playlistId, playlist.playlistKey);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Initialize with settings of existing playlist.
                                playlistExpander.currentTrack = playlist.currentTrack;
                                playlistExpander.shuffle = playlist.shuffle;
                                playlistExpander.repeat = playlist.repeat;
                                playlistExpander.position = playlist.position;
                                expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation is tested before success, so a cancelled expander reports
                    // CANCELLED_EXPANDING even if build returned a playlist.
                    if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        // Stop expanding
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        // EXPANDED is written before the broadcast; when saving follows,
                        // savePlaylist moves the status on to SAVING and then SAVED or
                        // ERROR_SAVING.
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // Passes the playlist as it was before expansion, not expandedPlaylist.
                        AudioService.onPlaylistExpanded(playlist);
                        if (expandedPlaylist != null) {
                            // Inform listeners with a local broadcast.
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replacing the static current playlist means a later ACTION_SAVE
                            // writes the expanded version.
                            this.currentPlaylist = expandedPlaylist;
                            // Put extras required for identifying current playlist.
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.playlistId);
                            this.broadcastManager.sendBroadcast(broadcast);
                        }
                        if (save) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever the static current playlist holds; if it is null, savePlaylist
                // ends with ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(this.currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // This ACTION_CANCEL intent handled by onStartCommand below.
            }
        }
    }

    //<editor-fold desc="Load and save helper methods">
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Returns a playlist only when the file is read, not cancelled or failed, and fresh
        // enough; otherwise it returns null and the status records why.
        Playlist result = null;
        this.playlistLoader = new Playlist.PlaylistLoader();
        if (this.playlistLoader == null)
            return result;
        try {
            // The time is taken before reading, so the age is measured from the start of the read.
            long now = System.currentTimeMillis();
            this.playlistLoader.readFile(this, filename);
            if (this.playlistLoader.hasFailed())
                setStatus(PlaylistStatus.ERROR_LOADING);
            // If the load is cancelled or fails without an exception, this returns null; only a
            // cancelled load leaves the status at LOADING.
            if (!(this.playlistLoader.isCancelled() || this.playlistLoader.hasFailed())) {
                long ageMillis = now - this.playlistLoader.lastModified;
                // Example: now 1000000, lastModified 400000, max age 86400000 gives an age of
                // 600000, which is within range, so the result is FRESH. A lastModified later than
                // now gives a negative age, which counts as STALE unless the max age is 0 or less.
                if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
                    result = this.playlistLoader.readPlaylist(this);
                    this.setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(result);
                } else {
                    // Expired
                    this.setStatus(PlaylistStatus.STALE);
                }
            }
        } catch (FileNotFoundException notFoundException) {
            // FileNotFoundException is caught before IOException because it is a subclass; a
            // missing file is reported as NOT_FOUND instead of ERROR_LOADING.
            this.setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException exception) {
            exception.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return result;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING; otherwise writes
     * through a loader built from the playlist and sends the saved broadcast with the filename
     * only.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replacing the field makes onDestroy and cancel target this writer; onDestroy skips it
        // while the status is SAVING.
        this.playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (this.playlistLoader == null)
            return;
        try {
            this.playlistLoader.writeFile(this, filename);
            this.setStatus(PlaylistStatus.SAVED);
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // Put extras required for identifying current playlist.
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcast);
        } catch (IOException exception) {
            exception.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
    }
    //</editor-fold>

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread for every start request before the intent is queued, so a cancel
        // takes effect at once instead of waiting behind queued work.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.playlistLoader != null)
                    this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (this.playlistExpander != null)
                    this.playlistExpander.cancel();
                // super.onStartCommand still queues the cancel intent, and its branch in
                // onHandleIntent does nothing.
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns UNKNOWN when no status was ever written; valueOf throws IllegalArgumentException if
     * the stored name matches no PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(SHAREDPREFS, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(SHAREDPREFS_STATUS))
            result = PlaylistStatus.valueOf(prefs.getString(SHAREDPREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        return result;
    }

    static Playlist getCurrentPlaylist() {
        return Audio522362_PlaylistManager.currentPlaylist;
    }

    /**
     * Lets other components replace the playlist that later expand and save requests work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio522362_PlaylistManager.currentPlaylist = playlist;
    }

    // Local helper methods
    private void setStatus(PlaylistStatus status) {
        // commit writes synchronously, so a getStatus call made right after this returns sees the
        // new value.
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(SHAREDPREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(SHAREDPREFS_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra comes from the field, so callers set the status before calling; the
     * filename and playlist id are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Put extras required for identifying current playlist.
        broadcast.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }
}
