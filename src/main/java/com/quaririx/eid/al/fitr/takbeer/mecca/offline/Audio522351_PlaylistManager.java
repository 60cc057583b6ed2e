/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread. It records each
 * step as a status name in private SharedPreferences, and the static is/read helpers read that
 * back. Results go out as local broadcasts. LOAD reads a file through a PlaylistLoader, checks its
 * age and stores the result in the static loadedPlaylist. EXPAND builds a larger playlist from
 * loadedPlaylist and four string-array resources, then can save it, and SAVE writes
 * loadedPlaylist. CANCEL is handled on the main thread in onStartCommand, which flags the loader,
 * expander and cancelled field that the worker checks after each stage.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio522351_PlaylistManager extends IntentService {
    /**
     * Static so the playlist outlives this service instance, which is destroyed once its queue
     * empties. EXPAND and SAVE only work on whatever an earlier LOAD or setLoadedPlaylist left
     * here.
     */
    private static Playlist loadedPlaylist;

    /**
     * Volatile fields because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread; status mirrors the last value written by
     * saveStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and never cleared within this instance.
     */
    private volatile boolean cancelled;
    
    /**
     * Assigned in onCreate, so every broadcast path depends on onCreate having run first.
     */
    private LocalBroadcastManager broadcaster;
    
    public Audio522351_PlaylistManager() {
        super("Audio522351_PlaylistManager");
    }

    /**
     * Builds a LOAD request whose max age is 0, which makes loadPlaylist skip the age check; an
     * intent without that extra would fall back to one day (86400000 ms) in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(context, Audio522351_PlaylistManager.class);
        intent.setAction("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522351.PlaylistManager.action.LOAD");
        intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.FILENAME", filename);
        // Set max age to 0 to disable check
        intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
        return intent;
    }
    
    /**
     * Returns null when the file is stale, missing, unreadable, failed or cancelled. A failed loader
     * sets ERROR_LOADING; a cancelled one leaves the status at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        
        // Kept in a field rather than a local so onStartCommand and onDestroy can mark this loader
        // cancelled while readFile is still running.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before the file is read, so age is measured from the moment of
                // the request.
                long milliSecs = System.currentTimeMillis();
                loader.readFile(this, filename);
                if (loader.hasFailed())
                    saveStatus(PlaylistStatus.ERROR_LOADING);
                if (loader.isCancelled() || loader.hasFailed()) {
                    // Nothing to do
                } else {
                    long ts = loader.lastModified;
                    long age = milliSecs - ts;
                    // Worked example: maxAge 86400000, now 100000000, lastModified 20000000 gives
                    // age 80000000, which is within the limit, so the file is FRESH. A
                    // lastModified later than now gives a negative age and counts as STALE unless
                    // maxAge is 0 or less.
                    if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                        playlist = loader.readPlaylist(this);
                        saveStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist here, before onHandleIntent stores it in
                        // loadedPlaylist and broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        saveStatus(PlaylistStatus.STALE);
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
     * Reads the status saveStatus wrote, from any context, and returns UNKNOWN when nothing was
     * stored. A stored string that is not a PlaylistStatus name makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522351.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String statusStr = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusStr);
        }
        return status;
    }

    public static String getActionPrefix() {
        return "com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522351.PlaylistManager.";
    }
    
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }
    
    /**
     * A null playlist, or a null or empty filename, skips straight to ERROR_SAVING. Success
     * returns early, so only failures reach the error lines at the end, including an IOException
     * from writeFile.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            saveStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.writeFile(this, filename);
                saveStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522351.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.FILENAME", filename);
                broadcaster.sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        
        saveStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    /**
     * The field is set before the preference write so broadcastError, which reads the field,
     * reports this value. commit is synchronous, so readStatus from another thread sees the new
     * value once this returns.
     */
    private void saveStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522351.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status field, so callers set the error status with
     * saveStatus before calling this; filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522351.PlaylistManager.broadcast.ERROR");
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
    
    /**
     * Like the next two helpers, this reads the persisted status, so it reflects the last write
     * from any instance rather than a live check.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * EXPANDING counts as loading here and as saving in isSaving.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroy() {
        // A loader used for writing is left running while status is SAVING; otherwise a pending or
        // running loader is cancelled by setting its state directly.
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

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String filename;
        int res_id;

        if (intent != null) {
            final String action = intent.getAction();
            if ("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522351.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is persisted before the filename is validated, so readers see the
                // request as started even when it fails at once.
                saveStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.FILENAME");
                // Without the extra, files older than one day are treated as stale.
                long maxAgeMilliSecs = intent.getLongExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    
                    // Checked only after loadPlaylist returns, so a cancel that lands after a
                    // successful read still reports CANCELLED_LOADING. It overwrites FRESH, and
                    // loadedPlaylist stays unchanged.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        saveStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    
                    if (playlist != null) {
                        // Notify that the playlist has been loaded
                        if (playlist != null) {
                            Intent intent2 = new Intent();
                            intent2.setAction("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522351.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast so receivers that call getLoadedPlaylist
                            // see the new playlist.
                            loadedPlaylist = playlist;
                            intent2.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.FILENAME", filename);
                            intent2.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);
                            broadcaster.sendBroadcast(intent2);
                        }
                    } else {
                        // Send a notification saying that the playlist could not be loaded
                        Intent intent2 = new Intent();
                        intent2.setAction("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522351.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is what loadPlaylist left (STALE, NOT_FOUND or
                        // ERROR_LOADING); cancelled loads returned above.
                        intent2.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.STATUS", status.name());
                        intent2.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.FILENAME", filename);
                        broadcaster.sendBroadcast(intent2);
                    }
                } else {
                    saveStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522351.PlaylistManager.action.EXPAND".equals(action)) {
                saveStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the static playlist left by an earlier load, expand or
                // setLoadedPlaylist call.
                Playlist playlist1 = loadedPlaylist;
                Playlist expanded = null;
                String playlistId = null;

                if (playlist1 != null) {
                    playlistId = playlist1.playlistId;
                    // Get resources for expanding playlist
                    res_id = intent.getIntExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesId = intent.getIntExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descsId = intent.getIntExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesId = intent.getIntExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    // Get filename used to save the expanded playlist
                    filename = intent.getStringExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.FILENAME");
                    // getStringExtra can return null, and !"".equals(null) is true, so a null
                    // filename with the flag set still tries to save; savePlaylist then reports
                    // ERROR_SAVING.
                    boolean saveAfter = !"".equals(filename) &&
                            intent.getBooleanExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // An early check so a cancel that arrived before this point skips reading
                    // resources.
                    if (cancelled) {
                        saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist1.playlistId);
                        return;
                    } else if (playlist1 != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(playlist1.playlistId, playlist1.playlistKey);
                            if (expander != null) {
                                String[] files = res.getStringArray(res_id);
                                String[] titles = res.getStringArray(titlesId);
                                String[] descriptions = res.getStringArray(descsId);
                                String[] trackTypes = res.getStringArray(trackTypesId);

                                // The expanded playlist inherits the source playlist's metadata
                                // and keeps its id and key through the expander constructor.
                                expander.creator = playlist1.creator;
                                expander.info = playlist1.info;
                                expander.annotation = playlist1.annotation;
                                expander.location = playlist1.location;

                                expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    
                    // Checked after build so a cancel that arrives during addTracks discards the
                    // result instead of publishing it.
                    if (expander != null && expander.isCancelled()) {
                        saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    
                    if (expanded != null) {
                        saveStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist1);
                        
                        if (expanded != null) {
                            Intent intent2 = new Intent();
                            intent2.setAction("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522351.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the static one before the broadcast,
                            // so later SAVE or EXPAND requests work on it.
                            loadedPlaylist = expanded;
                            intent2.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.PLAYLIST_ID", expanded.playlistId);
                            broadcaster.sendBroadcast(intent2);
                        }
                        
                        // When saving follows, the persisted status moves from EXPANDED through
                        // SAVING to SAVED or ERROR_SAVING, and PLAYLIST_SAVED follows
                        // PLAYLIST_EXPANDED.
                        if (saveAfter) {
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        saveStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    saveStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522351.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist writes SAVING again only when its arguments pass validation; a null
                // loadedPlaylist goes straight to ERROR_SAVING.
                saveStatus(PlaylistStatus.SAVING);
                filename = intent.getStringExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.FILENAME");
                savePlaylist(loadedPlaylist, filename);
            } else if ("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522351.PlaylistManager.action.CANCEL".equals(action)) {
                // Not implemented in onHandleIntent()
            }
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is acted on here, on the main thread, because onHandleIntent runs queued intents
        // one at a time and would only reach it after the current job ends.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522351.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // The intent is still passed to super below, so CANCEL is also queued;
                // onHandleIntent does nothing for it if it ever runs.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
