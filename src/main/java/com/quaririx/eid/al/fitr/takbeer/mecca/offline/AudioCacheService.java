/*
 * Keeps a map of cached audio items keyed by source URI, tied to a named cache file, and drives
 * helper services that download files (FileDownloader), write a map (AudioCacheSaver), read one
 * (AudioCacheLoader) and record a finished download in another file's map (AudioCacheUpdater).
 * Four receivers registered in onCreate turn those helpers' local broadcasts into status changes
 * on cacheMap and into this service's own broadcasts. Maps are shared with the helpers by file
 * name through the static cacheMaps registry, so a map is registered before a helper that names it
 * is started. activeDownloads and pendingDownloads track started downloads: the service goes
 * foreground when one starts, and when the count reaches zero it saves if changed and leaves the
 * foreground. lastChangeTime and lastSaveTime decide whether a save is due.
 */
package com.quaririx.eid.al.fitr.takbeer.mecca.offline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheState {
    /**
     * Actions this service sends through the local broadcast manager; every one carries
     * CATEGORY_DEFAULT plus some of the extras defined below.
     */
    private static final String BROADCAST_DOWNLOADING = "com.quaririx.eid.al.fitr.takbeer.mecca.offline.AudioCache.broadcast.DOWNLOADING";

    private static final String BROADCAST_DOWNLOADED = "com.quaririx.eid.al.fitr.takbeer.mecca.offline.AudioCache.broadcast.DOWNLOADED";

    private static final String BROADCAST_STATUS_CHANGE = "com.quaririx.eid.al.fitr.takbeer.mecca.offline.AudioCache.broadcast.STATUS_CHANGE";

    private static final String BROADCAST_ALREADY_IN_CACHE = "com.quaririx.eid.al.fitr.takbeer.mecca.offline.AudioCache.broadcast.ALREADY_IN_CACHE";

    private static final String BROADCAST_DELETED = "com.quaririx.eid.al.fitr.takbeer.mecca.offline.AudioCache.broadcast.DELETED";

    private static final String BROADCAST_SAVED = "com.quaririx.eid.al.fitr.takbeer.mecca.offline.AudioCache.broadcast.SAVED";

    private static final String BROADCAST_LOADED = "com.quaririx.eid.al.fitr.takbeer.mecca.offline.AudioCache.broadcast.LOADED";

    private static final String BROADCAST_CANCELLED = "com.quaririx.eid.al.fitr.takbeer.mecca.offline.AudioCache.broadcast.CANCELLED";

    private static final String BROADCAST_ERROR = "com.quaririx.eid.al.fitr.takbeer.mecca.offline.AudioCache.broadcast.ERROR";

    /**
     * Extra keys used both on requests sent to the helper services and when reading their
     * broadcasts back, so each key has to match on both sides.
     */
    private static final String EXTRA_FROM_URI = "com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.FROM_URI";

    private static final String EXTRA_TIMESTAMP = "com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.TIMESTAMP";

    private static final String EXTRA_TO_PATH = "com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.TO_PATH";

    private static final String EXTRA_FILENAME = "com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.FILENAME";

    private static final String EXTRA_STATUS = "com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.STATUS";

    private static final String EXTRA_FILE = "com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.FILE";

    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.AUDIO_CACHE_FILENAME";

    private static final String EXTRA_ERROR_MESSAGE = "com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.ERROR_MESSAGE";

    private static final String EXTRA_AUTOPLAY = "com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.AUTOPLAY";

    /**
     * PendingIntent that is sent once a download, or its update in another file's map, reports
     * completion with EXTRA_AUTOPLAY true.
     */
    private static final String EXTRA_AUTOPLAY_INTENT = "com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.AUTOPLAY_INTENT";

    private static final String EXTRA_OVERWRITE = "com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.OVERWRITE";

    /**
     * Put on the loader request by loadCache; the loader receiver reads it back from LOADED,
     * FILE_NOT_FOUND and ERROR to pick the merge path instead of the switch path.
     */
    private static final String EXTRA_MERGE_AND_DELETE = "com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.MERGE_AND_DELETE";

    /**
     * On a SAVE_CACHE request, true means the save is skipped unless hasChangedSinceSave is true.
     */
    private static final String EXTRA_ONLY_IF_CHANGED = "com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.ONLY_IF_CHANGED";

    /**
     * Progress extras are read as longs and cast to int for the notification bar.
     */
    private static final String EXTRA_PROGRESS_BYTES = "com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.PROGRESS_BYTES";

    private static final String EXTRA_TOTAL_BYTES = "com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.TOTAL_BYTES";

    /**
     * Prefix of a boolean key in the PREF_FILENAME preferences; for example the name "a.dat" gives
     * the key "notfound_a.dat", and once that key is true loadCache no longer asks for that file.
     */
    private static final String PREF_NOT_FOUND = "notfound_";

    /**
     * Each receiver field is non-null exactly while its receiver is registered with
     * broadcastManager: set in onCreate, cleared in onDestroy.
     */
    private FileDownloaderReceiver downloaderReceiver;

    private AudioCacheSaverReceiver saverReceiver;

    private AudioCacheLoaderReceiver loaderReceiver;

    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Wall-clock time of the last status change, load or merge; compared with lastSaveTime.
     */
    private long lastChangeTime;

    /**
     * Start time of the most recent save whose SAVED broadcast was received.
     */
    private long lastSaveTime;

    /**
     * Name of the cache file whose map is cacheMap, empty until a switch. It is the default name
     * for SAVE_CACHE and LOAD_CACHE requests, and it is sent with each download so results can be
     * matched to the map.
     */
    private String currentFileName = "";

    /**
     * A load to run once the current save ends: the saver receiver starts it on SAVED, CANCELLED
     * or ERROR and then clears it, and startLoader or a LOADED for the current file clears it too.
     */
    private String pendingFileName = "";

    /**
     * Reports a deletion done by the map as DELETED, or as an error broadcast carrying the
     * localized message with the file path.
     */
    private AudioCacheMap.Listener mapListener = new AudioCacheMap.Listener() {
        @Override
        public void onFileDeleted(String key, String path, boolean success) {
            if (success)
                broadcastDeleted(key, path);
            else
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * The active map. switchToFile and mergeAndDelete replace it, and onDestroy sets it to null,
     * which is why the public accessors check for null. It is declared after mapListener, so that
     * field is already set when this initializer runs.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    /**
     * Every status change stamps lastChangeTime, broadcasts STATUS_CHANGE with the state's enum
     * name and the item key, then forwards the change to listener if one is set.
     */
    private CacheState.Listener statusListener = new Listener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState newStatus) {
            // After this stamp, hasChangedSinceSave stays true until a save that started later
            // than this moment is confirmed.
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction(BROADCAST_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, newStatus.name());
            intent.putExtra(EXTRA_FILE, key);
            broadcastManager.sendBroadcast(intent);
            if (listener != null)
                listener.onStatusChanged(key, newStatus);
        }
    };

    /**
     * Optional outside observer that is called after each STATUS_CHANGE broadcast; when it is null
     * the call is skipped.
     */
    private CacheState.Listener listener;

    /**
     * Each bind returns a new ServiceBinder built around this service instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true makes the system call onRebind, rather than onBind, when clients bind again
     * after all of them have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // broadcastManager is assigned here. Every broadcast and every receiver registration goes
        // through it, so none of the service's work can run before onCreate.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26; on older versions the compat builder
        // ignores the channel id.
        if (Build.VERSION.SDK_INT >= 26) {
            // Create a low importance channel
            String name = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name,
                    NotificationManager.IMPORTANCE_LOW);
            // The channel is hidden on the lock screen and shows no badge, lights or vibration, so
            // download progress stays quiet.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The field initializer has normally set cacheMap already; it is replaced only when null
        // or the shared EMPTY map, so statusListener is never attached to EMPTY.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(mapListener);
        cacheMap.statusListener = statusListener;
        // Listens for all five FileDownloader actions; the PROGRESS string is the same as
        // BROADCAST_PROGRESS, which the receiver matches against.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.quaririx.eid.al.fitr.takbeer.mecca.offline.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.quaririx.eid.al.fitr.takbeer.mecca.offline.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.quaririx.eid.al.fitr.takbeer.mecca.offline.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.quaririx.eid.al.fitr.takbeer.mecca.offline.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.quaririx.eid.al.fitr.takbeer.mecca.offline.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        // saverFileName is reset so that no save counts as running; startSaver refuses a name
        // equal to it.
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.quaririx.eid.al.fitr.takbeer.mecca.offline.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.quaririx.eid.al.fitr.takbeer.mecca.offline.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.quaririx.eid.al.fitr.takbeer.mecca.offline.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                saverFileName = "";
            }
        }
        // loaderFileName is reset for the same reason, because startLoader skips a name equal to
        // it.
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.quaririx.eid.al.fitr.takbeer.mecca.offline.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.quaririx.eid.al.fitr.takbeer.mecca.offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.quaririx.eid.al.fitr.takbeer.mecca.offline.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.quaririx.eid.al.fitr.takbeer.mecca.offline.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loaderFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.quaririx.eid.al.fitr.takbeer.mecca.offline.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.quaririx.eid.al.fitr.takbeer.mecca.offline.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.quaririx.eid.al.fitr.takbeer.mecca.offline.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    /**
     * Hands each action to the matching method, reading that action's extras. START_NOT_STICKY
     * means the system does not restart the service with a null intent after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals(AudioCacheService.ACTION_START)) {
        } else if (action.equals(AudioCacheService.ACTION_SAVE_CACHE)) {
            // An empty or missing name falls back to currentFileName; when both are empty,
            // startSaver rejects the empty name and no save happens.
            String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
            if ((fileName == null || fileName.length() == 0) &&
                    currentFileName != null && currentFileName.length() > 0)
                fileName = currentFileName;
            // For example, with the flag set, a last change at 1000 ms and a confirmed save
            // started at 1500 ms, no save is made; without the flag, the save always runs.
            boolean skipIfNotChanged = intent.getBooleanExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, false);
            if (!skipIfNotChanged || hasChangedSinceSave())
                saveCache(fileName);
        } else if (action.equals(AudioCacheService.ACTION_LOAD_CACHE)) {
            String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
            if ((fileName == null || fileName.length() == 0) &&
                    currentFileName != null && currentFileName.length() > 0)
                fileName = currentFileName;
            // This uses startLoader rather than loadCache, so there is no not-found check and no
            // merge flag, and a name that is already loading is skipped.
            startLoader(fileName);
        } else if (action.equals(AudioCacheService.ACTION_SET_ITEM)) {
        } else if (action.equals(AudioCacheService.ACTION_DOWNLOAD)) {
            String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
            // The autoplay intent may be absent, in which case download gets null.
            PendingIntent autoplayIntent = intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
            download(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals(AudioCacheService.ACTION_DELETE)) {
            String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            deleteItem(fromUri);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Receivers are removed before the final save, so this instance never handles that save's
     * result; the map stays reachable by name because startSaver puts it in the static registry.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saverFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loaderFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveCacheIfChanged();
        // The map outlives the service in cacheMaps, so both listeners are detached to stop it
        // from calling back into this destroyed instance.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.listener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * The builder is created once and reused, so progress updates only change its content text and
     * progress. The notification is ongoing, alerts once and shows no timestamp.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null)
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        return notificationBuilder;
    }

    /**
     * Saves under currentFileName only when hasChangedSinceSave is true; startSaver also ignores
     * an empty name or a name that is already being saved.
     */
    private void saveCacheIfChanged() {
        if (hasChangedSinceSave()) {
            long now = System.currentTimeMillis();
            startSaver(currentFileName, cacheMap);
        }
    }

    /**
     * Stores true under PREF_NOT_FOUND + key; an empty or null key is ignored. apply writes in the
     * background, but later reads in this process already see the value.
     */
    private static void markNotFound(Context context, String key) {
        if (key == null || key.length() == 0)
            return;
        android.content.SharedPreferences settings = context.getSharedPreferences(PREF_FILENAME, MODE_PRIVATE);
        if (settings == null)
            return;
        android.content.SharedPreferences.Editor editor = settings.edit();
        if (editor == null)
            return;
        editor.putBoolean(PREF_NOT_FOUND + key, true);
        editor.apply();
    }

    private void saveCache(String fileName) {
        startSaver(fileName, cacheMap);
    }

    /**
     * Tells listeners that a source URI now has a local file at toPath; the downloader and updater
     * receivers send it.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by mapListener and by deleteItem's callback once a cached file is gone.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * EXTRA_FILENAME holds the cache file name that was loaded or merged.
     */
    final void broadcastLoaded(String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for cancelled saves and loads, with the cache file name.
     */
    final void broadcastCancelled(String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries an empty EXTRA_FILE and no EXTRA_ERROR_MESSAGE.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * In every call shown, path is the item key (the source URI) and message is the text to show.
     */
    final void broadcastErrorMessage(String path, String message) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_FILE, path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * An empty name is ignored, and so is the name already in use. If a file is current, its map
     * is registered and saved under the old name and the new file is switched to without merging.
     * If none is current, the entries gathered so far are merged into the new file's map; for
     * example, with currentFileName "" and two items, switchCache("a") keeps both items in "a"'s
     * map.
     */
    public final void switchCache(String fileName) {
        if (fileName.length() <= 0)
            return;
        if (cacheMap != null) {
            if (fileName.equals(currentFileName))
                return;
            if (currentFileName != null && currentFileName.length() > 0) {
                // Keeps the outgoing map reachable by its name once cacheMap is replaced.
                AudioCacheService.registerCacheMap(currentFileName, cacheMap);
                saveCache(currentFileName);
                switchToFile(fileName, false);
                return;
            }
            switchToFile(fileName, true);
        } else
            switchToFile(fileName, false);
    }

    /**
     * If the name has no registered map, a fresh map is created, given the current map's entries
     * when merging, and registered at once, so
     * the switchToFile call made on LOADED finds this same map. The loader is then started, and
     * contents arrive later. If a map is already registered, it is adopted and takes over both
     * listeners.
     */
    private void switchToFile(String fileName, boolean merge) {
        AudioCacheMap newMap = AudioCacheService.getCacheMap(fileName);
        if (newMap == null) {
            AudioCacheMap oldMap = cacheMap;
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = statusListener;
            if (merge && oldMap != null)
                cacheMap.mergeFrom(oldMap);
            AudioCacheService.registerCacheMap(fileName, cacheMap);
            // Contents arrive later through LOADED; startLoader skips the request if this name is
            // already loading.
            startLoader(fileName);
        } else {
            newMap.listener = mapListener;
            newMap.statusListener = statusListener;
            if (merge && cacheMap != null && newMap != cacheMap)
                newMap.mergeFrom(cacheMap);
            cacheMap = newMap;
        }
        // Set in both branches, so a later LOADED for this name takes the current-file branch in
        // the loader receiver.
        currentFileName = fileName;
    }

    /**
     * Asks the loader to read another file so that its entries can be merged into the current map,
     * not switched to. The merge happens in mergeAndDelete when LOADED comes back with the merge
     * flag. loaderFileName is not set, so this request is not deduplicated by startLoader.
     */
    public final void loadCache(String fileName) {
        if (fileName.length() <= 0)
            return;
        boolean fileNotFound = false;
        if (fileName.length() > 0) {
            SharedPreferences settings = getSharedPreferences(PREF_FILENAME, MODE_PRIVATE);
            if (settings != null) {
                fileNotFound = settings.getBoolean(PREF_NOT_FOUND + fileName, false);
            }
        }
        // A file already marked not found, or the current file itself, is never requested.
        if (fileNotFound || fileName.equals(currentFileName))
            return;
        Intent saverIntent = new Intent(this, AudioCacheLoader.class);
        saverIntent.putExtra(EXTRA_FILENAME, fileName);
        saverIntent.putExtra(EXTRA_MERGE_AND_DELETE, true);
        startService(saverIntent);
    }

    /**
     * Both stamps come from System.currentTimeMillis(). lastSaveTime is set only when the saver's
     * SAVED broadcast arrives, to the time that save started. For example, a change stamped at
     * 1000 ms with a save started at 1500 ms counts as saved once it is confirmed.
     */
    private boolean hasChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Adopts the map the loader registered under fileName, copies the current map's entries into
     * it, and registers it under currentFileName. It then deletes the loaded file, marks it not
     * found and drops its registry entry, so a file is imported only once. For example, with
     * current "main" and loaded "old", cacheMap becomes old's map plus main's entries, "old"
     * leaves the registry and "notfound_old" becomes true. It returns false for an empty name, the
     * current name or a name with no registered map.
     */
    private boolean mergeAndDelete(String fileName) {
        if (fileName == null || fileName.length() <= 0)
            return false;
        if (fileName.equals(currentFileName))
            return false;
        final AudioCacheMap otherMap = AudioCacheService.getCacheMap(fileName);
        if (otherMap == null)
            return false;
        if (otherMap != null) {
            otherMap.listener = mapListener;
            otherMap.statusListener = statusListener;
            if (otherMap != cacheMap && cacheMap != null)
                otherMap.mergeFrom(cacheMap);
            cacheMap = otherMap;
            // With an empty currentFileName, registerCacheMap ignores this call and the adopted
            // map stays unregistered.
            AudioCacheService.registerCacheMap(currentFileName, cacheMap);
        }
        // getFileStreamPath resolves the bare name inside the app's private files directory.
        File loadedFile = getFileStreamPath(fileName);
        final String loadedPath = loadedFile.getAbsolutePath();
        if (loadedFile.exists()) {
            FileDeleter fileDeleter = new FileDeleter(new FileDeleter.Callback() {
                @Override
                public void onResult(boolean success) {
                    // The result of deleting the merged file is ignored
                }
            });
            fileDeleter.execute(loadedPath);
        }
        // The mark is written before the background deletion finishes, so loadCache skips this
        // name even if the delete fails.
        markNotFound(this, fileName);
        if (fileName != null && fileName.length() > 0) {
            if (AudioCacheService.cacheMaps != null)
                AudioCacheService.cacheMaps.remove(fileName);
        }
        return true;
    }

    /**
     * Allows one loader request per name at a time: loaderFileName holds the name until the loader
     * receiver clears it. An empty or null name is ignored.
     */
    final void startLoader(String fileName) {
        if (fileName == null || fileName.length() == 0 || fileName.equals(loaderFileName))
            return;
        Intent saverIntent = new Intent(this, AudioCacheLoader.class);
        saverIntent.putExtra(EXTRA_FILENAME, fileName);
        // Set before the service starts, so a repeated request made during the load is skipped.
        loaderFileName = fileName;
        startService(saverIntent);
        if (fileName.equals(pendingFileName))
            pendingFileName = "";
    }

    /**
     * Sends AudioCacheUpdater the SET_DOWNLOADED action for a download whose broadcast named a
     * different cache file. The forwarded intent's extras, such as autoplay and its pending
     * intent, are copied first, then the file name, key and path are set on top. It does nothing
     * if any of the three strings is empty.
     */
    private void startUpdater(String fileName, String key, String path, Intent forwardIntent) {
        if (fileName == null || fileName.isEmpty())
            return;
        if (key == null || key.isEmpty())
            return;
        if (path == null || path.isEmpty())
            return;
        Intent intent = new Intent("com.quaririx.eid.al.fitr.takbeer.mecca.offline.AudioCacheUpdater.action.SET_DOWNLOADED",
                null, getApplicationContext(), AudioCacheUpdater.class);
        if (forwardIntent != null) {
            intent.putExtras(forwardIntent.getExtras());
        }
        intent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, fileName);
        intent.putExtra(AudioCacheService.EXTRA_KEY, key);
        intent.putExtra(AudioCacheService.EXTRA_PATH, path);
        // On API 26 and above, a service started this way has to call startForeground soon after
        // it starts.
        android.support.v4.content.ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Each event is applied only when the download was tagged with the current file or its URI is
     * already in the current map. The five checks are independent ifs, and only the one matching
     * the action fires.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String sourceFile = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // download() tags each request with currentFileName, so this is false when the file
            // was switched after the download started, or when the tag is missing.
            boolean thisFile = sourceFile != null && sourceFile.equals(currentFileName);
            if ("com.quaririx.eid.al.fitr.takbeer.mecca.offline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (thisFile || cacheMap.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                        // Adding is idempotent, so a URI already recorded by download() is not
                        // counted twice.
                        addPending(fromUri);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction(BROADCAST_DOWNLOADING);
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra(EXTRA_FROM_URI, fromUri);
                        downloadingIntent.putExtra(EXTRA_TO_PATH, toPath);
                        broadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }
            if ("com.quaririx.eid.al.fitr.takbeer.mecca.offline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (thisFile || cacheMap.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // The item flag is set before the status, so STATUS_CHANGE listeners
                        // already see the item as cached; the status change also stamps
                        // lastChangeTime.
                        cacheMap.setItemFlag(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
                        // The autoplay intent is sent at most once here; an intent that has been
                        // cancelled is silently skipped.
                        if (autoplay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException cException) {
                                }
                            }
                        }
                        // Read before removePending, which would make isPending false; because of
                        // that, a download lowers activeDownloads at most once.
                        boolean wasPending = thisFile || isPending(fromUri);
                        removePending(fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        if (wasPending)
                            decrementActiveDownloads();
                    }
                    // A download tagged with another file goes to that file's map through the
                    // updater, even when the URI is also in the current map; a null tag makes
                    // startUpdater return.
                    if (!thisFile) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        startUpdater(sourceFile, fromUri, toPath, intent);
                    }
                }
            }
            // The bar shows received against total; for example 1,250,000 of 5,000,000 bytes fills
            // a quarter. The int casts give correct values only below 2^31 bytes.
            if (BROADCAST_PROGRESS.equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (thisFile || cacheMap.hasItem(fromUri)) {
                        long received = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                        long total = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // getFileName keeps only the last path segment for the notification text.
                        String filename = toPath != null ? getFileName(toPath) : "";
                        Notification notification = getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int) total, (int) received, false)
                                .build();
                        // Uses the same id as startForeground in download, so progress updates the
                        // foreground notification in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            // Sets the item to CANCELLED, then removes a tracked download and lowers the count.
            if ("com.quaririx.eid.al.fitr.takbeer.mecca.offline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (thisFile || cacheMap.hasItem(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                        if (thisFile || isPending(fromUri)) {
                            removePending(fromUri);
                            decrementActiveDownloads();
                        }
                    }
                }
            }
            // Forwards the downloader's message when there is one; otherwise it sends the bare
            // error broadcast. A tracked download is then removed and the count lowered.
            if ("com.quaririx.eid.al.fitr.takbeer.mecca.offline.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (thisFile || cacheMap.hasItem(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);
                        String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if (errorMessage != null && errorMessage.length() > 0)
                            broadcastErrorMessage(fromUri, errorMessage);
                        else
                            broadcastError();
                        if (thisFile || isPending(fromUri)) {
                            removePending(fromUri);
                            decrementActiveDownloads();
                        }
                    }
                }
            }
        }
    }

    /**
     * Holds URIs whose end event still has to lower activeDownloads; the set is created on first
     * use.
     */
    private void addPending(String fromUri) {
        if (pendingDownloads == null)
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        pendingDownloads.add(fromUri);
    }

    /**
     * The set is dropped to null once empty; isPending treats null as empty.
     */
    private void removePending(String fromUri) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(fromUri);
            if (pendingDownloads.isEmpty())
                pendingDownloads = null;
        }
    }

    final boolean isPending(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * The count is clamped at 0. Reaching 0 saves if changed and removes the foreground
     * notification; for example, two downloads give 2, the first finish leaves 1 and changes
     * nothing, and the second gives 0 and triggers the save and stopForeground.
     */
    private void decrementActiveDownloads() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveCacheIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Only events naming the save in progress, saverFileName, are handled. Each one ends that save
     * and then starts a queued load from pendingFileName, if there is one.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.quaririx.eid.al.fitr.takbeer.mecca.offline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String path = intent.getStringExtra(EXTRA_FILENAME);
                if (path != null && path.equals(saverFileName)) {
                    // For example, a save starts at 1500, an item changes at 1700 and SAVED
                    // arrives at 2000: lastSaveTime becomes 1500, the change stays newer, and the
                    // next check saves again.
                    lastSaveTime = saverStartTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction(BROADCAST_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(EXTRA_FILENAME, path);
                    broadcastManager.sendBroadcast(savedIntent);
                    saverFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.quaririx.eid.al.fitr.takbeer.mecca.offline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String path = intent.getStringExtra(EXTRA_FILENAME);
                if (path != null && path.equals(saverFileName)) {
                    broadcastCancelled(path);
                    saverFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.quaririx.eid.al.fitr.takbeer.mecca.offline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String path = intent.getStringExtra(EXTRA_FILENAME);
                if (path != null && path.equals(saverFileName)) {
                    broadcastError();
                    saverFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results. Merge requests never touch loaderFileName, while plain loads clear
     * it once their outcome is known.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.quaririx.eid.al.fitr.takbeer.mecca.offline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String path = intent.getStringExtra(EXTRA_FILENAME);
                if (path != null && path.length() > 0) {
                    // The merge flag selects mergeAndDelete; otherwise a load for the current file
                    // is adopted by switchToFile.
                    boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                    if (mergeAndDelete) {
                        if (mergeAndDelete(path)) {
                            // The merge changed the current map, so it is stamped as changed and
                            // will be saved under currentFileName later.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(path);
                        }
                    } else if (path.equals(currentFileName)) {
                        // If the loader registered a different map under this name, the current
                        // entries are merged into it and it is adopted; if it is the same map, the
                        // merge is skipped.
                        switchToFile(path, true);
                        if (path.equals(pendingFileName))
                            pendingFileName = "";
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(path);
                        loaderFileName = "";
                    } else if (path.equals(loaderFileName)) {
                        loaderFileName = "";
                    }
                }
            } else if ("com.quaririx.eid.al.fitr.takbeer.mecca.offline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String path = intent.getStringExtra(EXTRA_FILENAME);
                if (path != null && path.equals(loaderFileName)) {
                    broadcastCancelled(path);
                    loaderFileName = "";
                }
            } else if ("com.quaririx.eid.al.fitr.takbeer.mecca.offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String path = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, path);
                } else {
                    if (path != null && path.equals(loaderFileName)) {
                        broadcastError();
                        loaderFileName = "";
                    }
                }
            } else if ("com.quaririx.eid.al.fitr.takbeer.mecca.offline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String path = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                if (!mergeAndDelete) {
                    if (path != null && path.equals(loaderFileName)) {
                        broadcastError();
                        loaderFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Keeps the text after the last '/', or after the last '\\' only when there is no '/'. For
     * example "/x/b.mp3" gives "b.mp3", "C:\\y\\c.mp3" gives "c.mp3", "plain" stays as it is, and
     * null gives "".
     */
    private static String getFileName(String path) {
        if (path == null)
            return "";
        int pos = path.lastIndexOf('/');
        if (pos < 0)
            pos = path.lastIndexOf('\\');
        if (pos >= 0)
            path = path.substring(pos + 1);
        return path;
    }

    /**
     * The intent carries only the file name, so the map is put in the static registry under that
     * name first. It skips an empty name, a null map, or a name already being saved. A different
     * name replaces saverFileName, after which the earlier save's result is ignored.
     */
    private void startSaver(String fileName, AudioCacheMap tableMap) {
        if (fileName == null || fileName.length() == 0 || tableMap == null)
            return;
        if (fileName.equals(saverFileName))
            return;
        Intent saverIntent = new Intent(this, AudioCacheSaver.class);
        AudioCacheService.registerCacheMap(fileName, tableMap);
        saverIntent.putExtra(EXTRA_FILENAME, fileName);
        saverFileName = fileName;
        // Stamped before the start; it becomes lastSaveTime when the matching SAVED arrives.
        saverStartTime = System.currentTimeMillis();
        android.support.v4.content.ContextCompat.startForegroundService(this, saverIntent);
    }

    /**
     * Handles results from AudioCacheUpdater. A download started before a file switch fails the
     * thisFile and hasItem checks in the downloader receiver, so its pending entry is removed and
     * its count lowered here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.quaririx.eid.al.fitr.takbeer.mecca.offline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
                if (fromUri == null || fromUri.length() <= 0)
                    return;
                String toPath = intent.getStringExtra(AudioCacheService.EXTRA_PATH);
                boolean autoplay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
                if (autoplay) {
                    PendingIntent pendingIntent = intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
                    if (pendingIntent != null) {
                        try {
                            pendingIntent.send();
                        } catch (PendingIntent.CanceledException cException) {
                        }
                    }
                }
                // DOWNLOADED is broadcast either way; the pending entry and the count change only
                // if the downloader receiver has not already handled them.
                if (isPending(fromUri)) {
                    removePending(fromUri);
                    broadcastDownloaded(fromUri, toPath);
                    decrementActiveDownloads();
                } else
                    broadcastDownloaded(fromUri, toPath);
            } else if ("com.quaririx.eid.al.fitr.takbeer.mecca.offline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
                if (fromUri == null || fromUri.length() <= 0)
                    return;
                if (isPending(fromUri)) {
                    removePending(fromUri);
                    decrementActiveDownloads();
                }
            } else if ("com.quaririx.eid.al.fitr.takbeer.mecca.offline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
                if (fromUri == null || fromUri.length() <= 0)
                    return;
                if (isPending(fromUri)) {
                    removePending(fromUri);
                    decrementActiveDownloads();
                }
            }
        }
    }

    /**
     * Returns false for a null map, an empty URI, caching turned off, or an item not in the cache;
     * otherwise it returns true, even though deletion finishes later. An existing file is deleted
     * in the background, a missing file is marked not cached at once without a broadcast, and an
     * empty path changes nothing.
     */
    public final boolean deleteItem(String fromUri) {
        if (cacheMap == null || fromUri == null || fromUri.length() <= 0)
            return false;
        if (!CacheSettings.isCacheEnabled())
            return false;
        if (!cacheMap.isInCache(fromUri))
            return false;
        final String filePath = cacheMap.getFilePath(fromUri);
        if (filePath != null && filePath.length() > 0) {
            File file = new File(filePath);
            if (file.exists()) {
                // Captured so the callback updates the map the item belonged to, even if cacheMap
                // is replaced or set to null before the deletion ends.
                final AudioCacheMap itemMap = cacheMap;
                FileDeleter fileDeleter = new FileDeleter(new FileDeleter.Callback() {
                    @Override
                    public void onResult(boolean success) {
                        if (success) {
                            itemMap.setItemFlag(fromUri, false);
                            itemMap.setStatus(fromUri, CacheItem.CacheState.READY);
                            broadcastDeleted(fromUri, filePath);
                        } else
                            broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filePath));
                    }
                });
                fileDeleter.execute(filePath);
                return true;
            } else {
                // The file is already gone, so the map is corrected right away and no DELETED
                // broadcast is sent.
                cacheMap.setItemFlag(fromUri, false);
                cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
            }
        }
        return true;
    }

    /**
     * Same as download with no overwrite, no autoplay and no autoplay intent.
     */
    public final boolean startDownload(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * A URI that is already pending returns true without being counted again. Every other path
     * that starts no download lowers the count it just raised before returning.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(fromUri))
            return true;
        // Content text is cleared because the builder may still hold the file name from an earlier
        // progress update.
        Notification notification = getNotificationBuilder().setContentText("").build();
        // The count is raised before startForeground; decrementActiveDownloads lowers it when an
        // end event for a pending download arrives, or at once when no download is started.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
        if (cacheMap == null || fromUri == null || fromUri.length() <= 0) {
            decrementActiveDownloads();
            return false;
        }
        // Without overwrite, an item in the cache whose file still exists is set to READY and
        // reported ALREADY_IN_CACHE; if the file has vanished, the download goes ahead.
        if (!overwrite) {
            if (cacheMap.isInCache(fromUri)) {
                String filePath = cacheMap.getFilePath(fromUri);
                File file = new File(filePath);
                if (file.exists()) {
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                    Intent cachedIntent = new Intent();
                    cachedIntent.setAction(BROADCAST_ALREADY_IN_CACHE);
                    cachedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    cachedIntent.putExtra(EXTRA_FROM_URI, fromUri);
                    cachedIntent.putExtra(EXTRA_TO_PATH, filePath);
                    broadcastManager.sendBroadcast(cachedIntent);
                    decrementActiveDownloads();
                    return true;
                }
            }
        }
        // When caching is turned off, no download starts, the count is lowered and false is
        // returned.
        if (CacheSettings.isCacheEnabled()) {
            cacheMap.setStatus(fromUri, CacheItem.CacheState.QUEUED);
            new File(cacheMap.getDirectory()).mkdirs();
            // The target path is created and stored before the download starts, so getFilePath
            // returns it while the item is queued or downloading.
            String toPath = cacheMap.createFilePath(fromUri);
            cacheMap.setFilePath(fromUri, toPath);
            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra(EXTRA_FROM_URI, fromUri);
            intent.putExtra(EXTRA_TO_PATH, cacheMap.getFilePath(fromUri));
            intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra(EXTRA_AUTOPLAY, autoplay);
            // Tags the request with the current file name; the downloader receiver compares this
            // tag with currentFileName to decide which map the result belongs to.
            intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
            intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
            if (autoplayIntent != null)
                intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
            // The overwrite argument only skips the cache check above; the downloader is always
            // sent false here.
            intent.putExtra(EXTRA_OVERWRITE, false);
            ArrayList<String> mimeFilters = new ArrayList<>();
            mimeFilters.add("text/html");
            intent.putStringArrayListExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.UNACCEPTABLE_MIME_TYPES", mimeFilters);
            startService(intent);
            // Recorded after the start, so the end event removes it and lowers activeDownloads.
            addPending(fromUri);
            return true;
        }
        decrementActiveDownloads();
        return false;
    }

    /**
     * Only a QUEUED or DOWNLOADING item gets a cancel request; the result arrives later as the
     * downloader's CANCELLED broadcast. Other states and empty URIs are ignored.
     */
    public final void cancelDownload(final String fromUri) {
        if (cacheMap == null || fromUri == null || fromUri.length() <= 0)
            return;
        CacheItem.CacheState status = cacheMap.getStatus(fromUri);
        if (status == CacheItem.CacheState.QUEUED
                || status == CacheItem.CacheState.DOWNLOADING) {
            Intent intent = new Intent("com.quaririx.eid.al.fitr.takbeer.mecca.offline.FileDownloader.action.CANCEL",
                    null, getApplicationContext(), FileDownloader.class);
            intent.putExtra(EXTRA_FROM_URI, fromUri);
            intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
            intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
            startService(intent);
        }
    }

    /**
     * This and the accessors below delegate to cacheMap; when it is null, as after onDestroy, they
     * return false, an empty string or CacheItem.empty(), or do nothing.
     */
    public final boolean isInCache(String fromUri) {
        if (cacheMap != null)
            return cacheMap.isInCache(fromUri);
        else
            return false;
    }

    public final String getFilePath(String fromUri) {
        if (cacheMap != null)
            return cacheMap.getFilePath(fromUri);
        else
            return "";
    }

    public final boolean hasItem(String fromUri) {
        if (cacheMap != null)
            return cacheMap.hasItem(fromUri);
        else
            return false;
    }

    public final void setItemFlag(String fromUri, boolean isSet) {
        if (cacheMap != null)
            cacheMap.setItemFlag(fromUri, isSet);
    }

    public final CacheItem getItem(String fromUri) {
        if (cacheMap != null)
            return cacheMap.getItem(fromUri);
        else
            return CacheItem.empty();
    }

    @Override
    public final void setStatus(String fromUri, CacheItem.CacheState status) {
        if (cacheMap != null)
            cacheMap.setStatus(fromUri, status);
    }

    public final void updateProgress(String fromUri, int progress) {
        if (cacheMap != null)
            cacheMap.updateProgress(fromUri, progress);
    }

    /**
     * Process-wide registry from cache file name to map, shared by every instance of this service
     * and by the helpers that look maps up by name. It is created on first registration and
     * outlives the service.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * An empty name is ignored, and a null map removes that name's entry.
     */
    public static void registerCacheMap(String fileName, AudioCacheMap map) {
        if (fileName == null || fileName.length() <= 0)
            return;
        if (cacheMaps == null)
            cacheMaps = new ConcurrentHashMap<>();
        if (cacheMaps == null)
            return;
        if (map != null)
            cacheMaps.put(fileName, map);
        else
            cacheMaps.remove(fileName);
    }

    /**
     * Returns null for an empty or null name, an empty registry, or a name that was never
     * registered.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps != null)
                return cacheMaps.get(fileName);
        }
        return null;
    }

    /**
     * Name of the save in progress, or "" when none is running; saver events for any other name
     * are ignored.
     */
    private String saverFileName;

    private long saverStartTime;

    /**
     * null whenever no download is pending.
     */
    private Set<String> pendingDownloads;

    /**
     * Number of downloads counted since the service went foreground; decrementActiveDownloads
     * keeps it from going below 0.
     */
    private int activeDownloads;

    /**
     * Delivers broadcasts only within this app's process.
     */
    android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Used both for the channel created in onCreate and for the notification builder.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

    private NotificationManager notificationManager;

    private NotificationCompat.Builder notificationBuilder;

    /**
     * Preferences file that holds the not-found marks.
     */
    static private final String PREF_FILENAME = "AudioCacheService";

    /**
     * Actions handled by onStartCommand; START does no work beyond starting the service.
     */
    private static final String ACTION_SAVE_CACHE = "com.quaririx.eid.al.fitr.takbeer.mecca.offline.AudioCache.action.SAVE_CACHE";

    private static final String ACTION_LOAD_CACHE = "com.quaririx.eid.al.fitr.takbeer.mecca.offline.AudioCache.action.LOAD_CACHE";

    private static final String ACTION_START = "com.quaririx.eid.al.fitr.takbeer.mecca.offline.AudioCache.action.START";

    private static final String ACTION_DOWNLOAD = "com.quaririx.eid.al.fitr.takbeer.mecca.offline.AudioCache.action.DOWNLOAD";

    private static final String ACTION_SET_ITEM = "com.quaririx.eid.al.fitr.takbeer.mecca.offline.AudioCache.action.SET_ITEM";

    private static final String ACTION_DELETE = "com.quaririx.eid.al.fitr.takbeer.mecca.offline.AudioCache.action.DELETE";

    /**
     * FileDownloader's progress action, matched in the downloader receiver.
     */
    private static final String BROADCAST_PROGRESS = "com.quaririx.eid.al.fitr.takbeer.mecca.offline.FileDownloader.broadcast.PROGRESS";

    /**
     * Key and path extras exchanged with AudioCacheUpdater.
     */
    private static final String EXTRA_KEY = "com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.KEY";

    private static final String EXTRA_PATH = "com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.PATH";

    /**
     * Name currently being loaded through startLoader, or "" when none is loading.
     */
    private String loaderFileName;
}
