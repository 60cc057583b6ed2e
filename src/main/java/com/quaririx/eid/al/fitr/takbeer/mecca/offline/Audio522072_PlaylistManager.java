/*
 * Runs playlist loading, expansion and saving as queued background work and reports each outcome
 * by local broadcast. onHandleIntent takes one intent at a time on the worker thread and routes
 * LOAD to loadPlaylist, EXPAND to a PlaylistExpander built from the current playlist plus
 * string-array resources, and SAVE to savePlaylist. Each step records a PlaylistStatus both in the
 * volatile field and in shared preferences, so other components can poll it through the static
 * helpers without a service reference. The loaded or expanded playlist is kept in a static field
 * that outlives each service instance, and CANCEL is caught in onStartCommand so it can reach work
 * still running on the worker thread.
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

/*
 * Manages loading along with expanding and saving of playlist resources.
 */
public class Audio522072_PlaylistManager extends IntentService {

    // Action ids.
    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

    public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    // Extra ids.
    private static final String EXTRA_PREFIX = "com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    // Shared preferences id.
    static final String PREFS_ID = "com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522072.PlaylistManager";
    // Shared preferences keys.
    static final String STATUS = "STATUS";

    /**
     * Held statically so a playlist loaded by one service instance stays available to later EXPAND
     * and SAVE intents after that instance is destroyed; within this class it is assigned only by
     * a successful LOAD or EXPAND, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread; status mirrors the last value written by setStatus and is what
     * broadcastError sends.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and never cleared, so a LOAD with a file name or an EXPAND with
     * a current playlist handled afterwards by this same instance ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Replaced by each load or save and kept in a field so onStartCommand and onDestroy can mark
     * the one in progress as cancelled.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * The file name must be non-empty, or onHandleIntent reports ERROR_LOADING without reading
     * anything; a max age of 0 makes loadPlaylist skip its age check.
     */
    static Intent createLoadIntent(Context c, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, c, Audio522072_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // Always reload.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return "com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522072.PlaylistManager.";
    }

    public Audio522072_PlaylistManager() {
        super(Audio522072_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader's state is left alone, so only a load is marked
        // cancelled here; a running or pending expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null &&
                    (playlistStore.isRunning() || playlistStore.isPending()))
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null &&
                (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. The stored string must be a PlaylistStatus
     * name, since Enum.valueOf throws IllegalArgumentException on any other value; setStatus is
     * the writer here.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(PREFS_ID, MODE_PRIVATE);
        if (prefs !=  null) {
            if (prefs.contains(STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Updates the field and the preference together; commit() writes synchronously on the calling
     * thread, so the stored value is on disk before the next step. Must run before broadcastError,
     * which reports the field's current value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_ID, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(STATUS, status.name());
                ed.commit();
            }
        }
    }

    /**
     * Reads the persisted value rather than asking a live service instance, so any context of the
     * app can check progress.
     */
    static boolean isExpanding(ContextWrapper cw) {
        return (readStatus(cw) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Sends the current status plus whichever of file name and playlist id is non-null, so
     * receivers tell failures apart by EXTRA_STATUS, such as ERROR_SAVING or CANCELLED_LOADING.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null)
            intent.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns null for every outcome except a readable file within its age, leaving the reason in
     * status for onHandleIntent to broadcast. Example: with the default max age of 86,400,000 ms,
     * a file last modified 25 hours earlier gives an age of 90,000,000, which exceeds it, so
     * status becomes STALE and null comes back.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist p = null;
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // Taken before readFile so the age is measured from when loading began.
                final long now = System.currentTimeMillis();

                playlistStore.readFile(this, fileName);
                if (playlistStore.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);

                // onHandleIntent reports a finished loader as a cancelled load. An aborted one is
                // reported as not loaded, with status ERROR_LOADING.
                if (playlistStore.isCancelled() || playlistStore.hasFailed())
                    return p;

                final long age = now - playlistStore.lastModified;
                if (maxAge > 0) {
                    // A negative age means the stored time lies in the future.
                    if (age < 0 || age > maxAge) {
                        setStatus(PlaylistStatus.STALE);
                        return p;
                    }
                }

                // AudioService is told of the new playlist here, before onHandleIntent stores it
                // as the current playlist and broadcasts it.
                p = playlistStore.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(p);
                return p;
            }
            catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }

    /**
     * Rejects a null playlist or a null or empty name up front with ERROR_SAVING and an error
     * broadcast; otherwise it writes through a new loader wrapping p and broadcasts the file name
     * on success.
     */
    private void savePlaylist(Playlist p, String fileName) {
        if (p == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }

        // Set here as well as in onHandleIntent because an EXPAND with save-after reaches this
        // method directly while the status is EXPANDED.
        setStatus(PlaylistStatus.SAVING);
        playlistStore = new Playlist.PlaylistLoader(p);
        if (playlistStore == null)
            return;

        try {
            playlistStore.writeFile(this, fileName);
            setStatus(PlaylistStatus.SAVED);

            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, fileName);
            broadcastManager.sendBroadcast(intent);
        }
        catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist p = null;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to one day when the caller sends no max age; only a positive value
                // enables the age check.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (fileName != null && !"".equals(fileName)) {
                    p = loadPlaylist(fileName, maxAge);
                    // Checked after loadPlaylist returns, so a CANCEL that arrived during the read
                    // overrides the result, even a playlist that was read, and the current
                    // playlist stays unchanged.
                    if (cancelled || (playlistStore != null && playlistStore.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                        return;
                    }
                    if (p != null) {
                        // Playlist loaded successfully.
                        if (p != null) {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = p;
                            i.putExtra(EXTRA_FILENAME, fileName);
                            i.putExtra(EXTRA_PLAYLIST_ID, p.playlistId);
                            broadcastManager.sendBroadcast(i);
                        }
                        return;
                    }

                    // Playlist not loaded successfully.
                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(EXTRA_STATUS, status.name());
                    i.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(i);
                    return;
                }

                // A missing or empty file name ends here without creating a loader.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }

            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                p = null;

                String playlistId;
                // EXPAND needs a playlist already in place from an earlier LOAD or
                // setCurrentPlaylist; without one it ends at once with ERROR_EXPANDING and an
                // error broadcast carrying neither name nor id.
                Playlist tmp = getCurrentPlaylist();
                boolean saveAfter = false;
                if (tmp != null) {
                    playlistId = tmp.playlistId;
                    // These ids name the string-array resources handed together to addTracks; a
                    // missing extra reads as 0.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty name turns saving off here; a null name with the flag set
                    // still reaches savePlaylist, which then reports ERROR_SAVING.
                    saveAfter = !("".equals(fileName)) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, tmp.playlistId);
                        return;
                    }
                    else if (tmp != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(tmp.playlistId, tmp.playlistKey);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                // Construct new playlist out of old one
                                // while also populating with resources.
                                expander.description = tmp.description;
                                expander.artwork = tmp.artwork;
                                expander.sortOrder = tmp.sortOrder;
                                expander.flags = tmp.flags;
                                p = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A CANCEL arriving while tracks were added wins over a built playlist: the
                    // current playlist is left as it was and nothing is saved.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (p != null) {
                        // The status stays EXPANDED only when no save follows; with saveAfter,
                        // savePlaylist moves it on to SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(tmp);

                        if (p != null) {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist becomes the current one before the broadcast,
                            // so receivers calling getCurrentPlaylist see it.
                            currentPlaylist = p;
                            i.putExtra(EXTRA_PLAYLIST_ID, p.playlistId);
                            broadcastManager.sendBroadcast(i);
                        }

                        // Save expanded playlist.
                        if (saveAfter)
                            savePlaylist(p, fileName);
                    }
                    else {
                        // Reached when resources or the expander were unavailable or the build
                        // gave no playlist.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                return;
            }

            if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again for valid input; setting it first makes
                // isSavingOrExpanding true even for input it then rejects.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
                return;
            }

            if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
                return;
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL takes effect while an
     * earlier intent is still inside onHandleIntent, which handles queued intents one after
     * another.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                // Mark as cancelled and stop any running load or expansion.
                cancelled = true;
                if (playlistStore != null)
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // After stopSelf(), onDestroy runs and again cancels any loader or expander still
                // running or pending.
                stopSelf();
            }
        }

        // The CANCEL intent is still passed on and queued, later reaching the empty CANCEL branch
        // of onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
