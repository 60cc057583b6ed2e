package com.quaririx.eid.al.fitr.takbeer.mecca.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio522364_PlaylistManager extends IntentService {

    /**
     * Actions and broadcasts use this prefix. Extras use EXTRA_PREFIX, which differs, and
     * getActionPrefix returns only this one.
     */
    private static final String ACTION_PREFIX =
            "com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522364.PlaylistManager.";

    private static final String EXTRA_PREFIX =
            "com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.";

    /**
     * An action to load a Playlist into memory from disk.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    /**
     * An action to expand the currently Playlist.
     */
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    /**
     * An action to save the current Playlist to disk.
     */
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    /**
     * A broadcast action to indicate the current Playlist has be
     * loaded into memory from disk.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    /**
     * A broadcast action to indicate the current Playlist has be
     * expanded in memory (from an on-disk object model).
     */
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    /**
     * A broadcast action to indicate the current Playlist has be
     * saved to disk.
     */
    private static final String BROADCAST_PLAYLIST_SAVED =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_ERROR =
            ACTION_PREFIX + "broadcast.ERROR";

    private static final String ACTION_CANCEL =
            ACTION_PREFIX + "action.CANCEL";

    /**
     * The filename to use when loading or saving a Playlist.
     */
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";

    /**
     * A limit on the age of a Playlist on disk for which it can be
     * deemed valid.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    /**
     * Indicates that the Playlist should be saved to disk immediately after
     * expansion.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    /**
     * The ID of the Playlist object model that was either loaded from disk
     * or created from Resources.
     */
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    /**
     * The stage that the object model is at when a Broadcast is sent.
     */
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    /**
     * This is the shared preferences file holding the status. It is read by the static status
     * methods and written only by setStatus.
     */
    private static final String PLAYLIST_MANAGER_PREFERENCES =
            "com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522364.PlaylistManager";

    private static final String KEY_STATUS = "STATUS";

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    /**
     * The object model representing any Playlist currently in memory.
     */
    private static Playlist currentPlaylist;

    private volatile Playlist.PlaylistLoader store;

    private volatile Playlist.PlaylistExpander expander;

    private volatile boolean cancelled;

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(
                ACTION_LOAD, null, context, Audio522364_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero takes the maxAgeMillisecs <= 0 branch in loadPlaylist, so any stored playlist is
        // accepted whatever its timestamp. Intents built without this extra fall back to the
        // 24-hour default in onHandleIntent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l); // no age limit
        return intent;
    }

    /**
     * Attempts to load a Playlist object model from disk.
     * @param filename The filename of the Playlist to load
     * @param maxAgeMillisecs The maximum age in milliseconds
     * @return the Playlist loaded from disk, if successful
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        store = new Playlist.PlaylistLoader();
        if (store != null) {
            try {
                long atMillisecs = System.currentTimeMillis();
                store.readFile(this, filename);
                if (store.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                // A cancelled read sets no status, so the caller still sees the LOADING status it
                // set before calling.
                if (store.isCancelled() || store.hasFailed()) {
                    // reading was cancelled or failed
                } else {
                    // The age is measured from a time taken before the read, not after. A
                    // timestamp later than that moment gives a negative age, which is STALE unless
                    // there is no limit. For example, with a limit of 86400000, a file stored 1000
                    // ms earlier is FRESH, and one stored 86400001 ms earlier is STALE.
                    long storedforMillisecs = atMillisecs - store.lastModified;
                    if (maxAgeMillisecs <= 0
                            || (storedforMillisecs >= 0
                            && storedforMillisecs <= maxAgeMillisecs)) {
                        playlist = store.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // This notifies AudioService before onHandleIntent assigns currentPlaylist
                        // and broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the current status from the transient preferences file.
     *
     * @return The current status as a PlaylistStatus enum value
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(
                PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(KEY_STATUS)) {
            // The stored string must be a PlaylistStatus constant name. Enum.valueOf throws
            // IllegalArgumentException for any other value.
            status = PlaylistStatus.valueOf(preferences.getString(
                    KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Indicates whether a Playlist object model is currently loading
     * or expanding.
     *
     * @param context The ContextWrapper to use to retrieve the transient
     *                preferences
     * @return true if the object model is in mid-load or mid-expand;
     *         false otherwise
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(
                PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(KEY_STATUS)) {
            status = PlaylistStatus.valueOf(preferences.getString(
                    KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        // EXPANDING counts as loading here and also as saving in isSaving.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Indicates whether a Playlist object model is currently expanding.
     *
     * @param context The ContextWrapper to use to retrieve the transient
     *                preferences
     * @return true if the object model is in mid-expand;
     *         false otherwise
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Indicates whether a Playlist object model is currently saving
     * or mid-expand.
     *
     * @param context The ContextWrapper to use to retrieve the transient
     *                preferences
     * @return true if the object model is in mid-save or mid-expand;
     *         false otherwise
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(
                PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(KEY_STATUS)) {
            status = PlaylistStatus.valueOf(preferences.getString(
                    KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns a broadcast action prefix to include in any relevant
     * Broadcast Intents or Service Intents, or to check against in
     * a BroadcastReceiver.
     *
     * @return A broadcast action prefix
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Returns the current Playlist object model.
     *
     * @return the current Playlist object model; null if no object
     *         model is currently loaded into memory
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Replaces the current object model
     * @param pl the new current object model
     */
    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    /// Loading/Expanding/Saving Logic ///

    /**
     * Creates the service with a named worker thread.
     */
    public Audio522364_PlaylistManager() {
        // The name is given to the IntentService worker thread.
        super("Audio522364_PlaylistManager");
    }

    /**
     * Triggered whenever startService is called with an Intent.
     * The Intent should have an action of ACTION_LOAD, ACTION_EXPAND or
     * ACTION_SAVE, and should have any other information in the extras.
     *
     * @param intent The Intent that triggered the onHandleIntent call
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING); //status changed to loading
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000l);// 24 hours = 24*60*60*1000= 86400000 mili-seconds
                if (!TextUtils.isEmpty(filename)) {
                    Playlist playlistInstance = loadPlaylist(filename, maxAgeMillisecs);

                    // Cancellation is checked before the result. A playlist read before the cancel
                    // arrived is therefore dropped: currentPlaylist is not updated and an error is
                    // broadcast instead.
                    if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlistInstance != null) {
                        if (playlistInstance != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is assigned before the broadcast goes out, so
                            // receivers calling getCurrentPlaylist see the new model.
                            currentPlaylist = playlistInstance;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistInstance.playlistId);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status sent here can be STALE, NOT_FOUND, ERROR_LOADING, or LOADING
                        // if the read was cancelled. It is never FRESH.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                String playlistId;
                // currentPlaylist is read once, so a replacement made during expansion does not
                // affect this run.
                Playlist input = currentPlaylist;
                if (input != null) {
                    playlistId = input.playlistId;
                    Playlist output = null;

                    // The resource IDs default to 0. Resources.getStringArray throws
                    // Resources.NotFoundException for an ID that is not a string array, so all
                    // four extras must be supplied.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;

                    // A missing filename is null, not "", so it passes this test. With the save
                    // flag set, the later save then fails with ERROR_SAVING.
                    if (!"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                        saveAfterExpanding = true;
                    }

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, input.playlistId);
                        return;
                    } else if (input != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(
                                    input.playlistId, input.playlistKey);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // These lines carry playback state (track, shuffle, repeat,
                                // position) over from the unexpanded model into the expanded one.
                                expander.currentTrack = input.currentTrack;
                                expander.shuffle = input.shuffle;
                                expander.repeat = input.repeat;
                                expander.position = input.position;
                                output = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (output != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the pre-expansion model here, before
                        // currentPlaylist is replaced.
                        AudioService.onPlaylistExpanded(input);

                        if (output != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded model replaces the old one in a single reference
                            // assignment, and this happens before the broadcast is sent.
                            currentPlaylist = output; // update currentPlaylist in one go
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, output.playlistId);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        if (saveAfterExpanding) {
                            // The save runs after the EXPANDED broadcast. The status then moves on
                            // to SAVING and then SAVED or ERROR_SAVING.
                            savePlaylist(output, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Attempts to save a Playlist object model to disk.
     * @param playlist the Playlist to save
     * @param filename the filename of the Playlist on disk
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or an empty filename skips the write and ends in ERROR_SAVING with an
        // error broadcast. An IOException from the write ends the same way.
        if (playlist != null && !TextUtils.isEmpty(filename)) {
            setStatus(PlaylistStatus.SAVING);
            store = new Playlist.PlaylistLoader(playlist);
            if (store != null) {
                try {
                    store.writeFile(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                return; // exit without broadcasting anything
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /// Transient Preferences Logic ///

    /**
     * Updates the status of the current object model and stores it
     * in the transient preferences.
     * @param status Must be a value of the PlaylistStatus enum
     */
    private void setStatus(PlaylistStatus status) {
        // The status lives both in this field and in shared preferences. That lets the static
        // readers, which have no service instance, see it. commit() writes synchronously, so the
        // stored value is current once this returns.
        this.status = status;
        SharedPreferences preferences = getSharedPreferences(
                PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Send an error broadcast
     * @param file the filename of the object model file
     * @param playlistId the ID of the current object model
     */
    private void broadcastError(String file, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is read from the field at send time, so setStatus must be called before
        // broadcastError.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (file != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, file);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // An in-progress write is not marked cancelled while the status is SAVING. A read, or a
        // write after some other status, is.
        if (status != PlaylistStatus.SAVING
                && store != null
                && (store.isRunning() || store.isPending())) {
            store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // IntentService delivers intents to onHandleIntent one at a time on its worker thread.
            // A cancel request is therefore acted on here, on the main thread, while earlier work
            // is still running.
            if (ACTION_CANCEL.equals(action)) {
                // The worker thread reads this flag, which is why it is volatile. Nothing in this
                // class clears it, so it stays set for the life of this instance.
                cancelled = true;
                if (store != null) {
                    store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The intent is still passed on, so ACTION_CANCEL is also queued for onHandleIntent, where
        // it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
