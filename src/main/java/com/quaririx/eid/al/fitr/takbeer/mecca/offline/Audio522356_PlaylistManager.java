/*
 * Runs playlist jobs one at a time on a background worker: LOAD reads a playlist file, EXPAND
 * builds a fuller playlist from the loaded one plus string-array resources, and SAVE writes the
 * current playlist back to a file. Each job records its progress in a private SharedPreferences
 * file through setStatus, so the static getStatus, isLoading, isExpanding and isSaving checks work
 * from any component without a service instance. The last loaded or expanded playlist is kept in a
 * static field that EXPAND and SAVE read, so a successful LOAD has to come first. Results go out
 * as local broadcasts carrying the filename, playlist id or status.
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

public class Audio522356_PlaylistManager extends IntentService {
  /**
   * Static, so it is shared across service instances and outlives a single job; null until a LOAD
   * or EXPAND succeeds.
   */
  private static Playlist loadedPlaylist = null;

  /**
   * Volatile because onStartCommand and onDestroy read these on the main thread while
   * onHandleIntent creates them on the worker thread.
   */
  private volatile Playlist.PlaylistLoader playlistLoader;
  private volatile Playlist.PlaylistExpander playlistExpander;
  /**
   * Holds the last value passed to setStatus; broadcastError and the PLAYLIST_NOT_LOADED broadcast
   * read it.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Only a CANCEL intent sets this. Once it is true, later LOAD and EXPAND jobs in the same
   * service instance report cancellation.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;

  public Audio522356_PlaylistManager() {
    super("Audio522356_PlaylistManager");
  }

  static Playlist getLoadedPlaylist() {
    return loadedPlaylist;
  }

  static void setLoadedPlaylist(Playlist aLoadedPlaylist) {
    loadedPlaylist = aLoadedPlaylist;
  }

  /**
   * Builds a LOAD intent with a max age of 0. This turns off the staleness check in loadPlaylist,
   * which applies only when the limit is above zero.
   */
  static Intent createLoadIntent(Context context, String strm3u) {
    Intent intent = new Intent(getActionPrefix() + "action.LOAD", null,
        context, Audio522356_PlaylistManager.class);
    intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.FILENAME", strm3u);
    intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  static boolean isLoading(ContextWrapper contextWrapper) {
    PlaylistStatus playlistStatus = getStatus(contextWrapper);
    // EXPANDING counts as loading too, so callers treat an expansion as still loading.
    return playlistStatus == PlaylistStatus.LOADING ||
        playlistStatus == PlaylistStatus.EXPANDING;
  }

  static boolean isExpanding(ContextWrapper contextWrapper) {
    return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isSaving(ContextWrapper contextWrapper) {
    PlaylistStatus playlistStatus = getStatus(contextWrapper);
    // EXPANDING also counts as saving, because an EXPAND job can end by calling savePlaylist.
    return playlistStatus == PlaylistStatus.SAVING ||
        playlistStatus == PlaylistStatus.EXPANDING;
  }

  /**
   * Reads the status that setStatus persisted and returns UNKNOWN when nothing is stored yet. A
   * stored name that matches no PlaylistStatus constant makes valueOf throw
   * IllegalArgumentException.
   */
  static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // The preferences file name is the action prefix without its trailing dot, so it ends in
    // "PlaylistManager" rather than "PlaylistManager.".
    SharedPreferences preferences =
    contextWrapper.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
    if (preferences != null) {
      if (preferences.contains("STATUS")) {
        String statusStr = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
        status = PlaylistStatus.valueOf(statusStr);
      }
    }

    return status;
  }

  /**
   * Updates the in-memory status and persists it. commit writes synchronously, so a getStatus call
   * made after this returns sees the new value.
   */
  private void setStatus(PlaylistStatus aStatus) {
    status = aStatus;
    SharedPreferences preferences =
    getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("STATUS", aStatus.name());
        editor.commit();
      }
    }
  }

  /**
   * Sends an ERROR broadcast with the current status, which tells receivers which failure
   * happened. Filename and playlist id are added only when they are non-null.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.STATUS", status.name());
    if (filename != null) {
      broadcastIntent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      broadcastIntent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  public static String getActionPrefix() {
    return "com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522356.PlaylistManager.";
  }

  /**
   * Returns the parsed playlist, or null on failure, cancellation or staleness, with the reason
   * left in status. On success it also calls AudioService.onPlaylistLoaded before the caller
   * broadcasts.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMill) {
    Playlist playlist = null;
    playlistLoader = new Playlist.PlaylistLoader();
    if (playlistLoader != null) {
      try {
        long now = System.currentTimeMillis();
        playlistLoader.readFile(this, filename);
        // A failed read is recorded as ERROR_LOADING. A cancelled read returns without changing
        // the status.
        if (playlistLoader.hasFailed())
          setStatus(PlaylistStatus.ERROR_LOADING);
        if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
          return playlist;
        }
        long lastModified = playlistLoader.lastModified;
        // Example: with maxAgeMill 86,400,000 (one day), a file modified 25 hours before now gives
        // age 90,000,000, so the result is STALE and null. A lastModified in the future gives a
        // negative age, which is also STALE.
        long age = now - lastModified;
        if (maxAgeMill > 0 && (age < 0 || age > maxAgeMill)) {
          setStatus(PlaylistStatus.STALE);
          return null;
        }
        playlist = playlistLoader.readPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        AudioService.onPlaylistLoaded(playlist);
      } catch (FileNotFoundException fnfe) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException ioe) {
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return playlist;
  }

  /**
   * Writes the playlist and broadcasts PLAYLIST_SAVED on success. Every other path, such as a null
   * playlist, a null or empty filename or an IOException, falls through to ERROR_SAVING and an
   * ERROR broadcast.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      playlistLoader = new Playlist.PlaylistLoader(playlist);
      if (playlistLoader != null) {
        try {
          playlistLoader.writeFile(this, filename);
          setStatus(PlaylistStatus.SAVED);

          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          broadcastIntent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.FILENAME", filename);
          broadcastManager.sendBroadcast(broadcastIntent);
          // Returning here keeps the success path from reaching the error handling below.
          return;
        } catch (IOException ioe) {
          ioe.printStackTrace();
        }
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Set up before any intent is handled, because every job sends its results through it.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      if ((getActionPrefix() + "action.CANCEL").equals(action)) {
        cancelled = true;
        if (playlistLoader != null) {
          playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null) {
          playlistExpander.cancel();
        }
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public void onDestroy() {
    // Stops a loader or expander that is still running or pending when the service is destroyed.
    // While status is SAVING the loader is left alone, so a write in progress is not cancelled.
    if (status != PlaylistStatus.SAVING && playlistLoader != null &&
        (playlistLoader.isRunning() || playlistLoader.isPending())) {
      playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }

    if (playlistExpander != null &&
        (playlistExpander.isRunning() || playlistExpander.isPending())) {
      playlistExpander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if ((getActionPrefix() + "action.LOAD").equals(action)) {
        // The status is written first, so isLoading reports true for the whole job.
        setStatus(PlaylistStatus.LOADING);

        String m3uToLoad = intent.getStringExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.FILENAME");
        // Without the extra, the limit is one day: 24 × 60 × 60 × 1000 = 86,400,000 ms.
        // createLoadIntent always supplies 0 instead.
        long maxAgeMill = intent.getLongExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000L);
        if (m3uToLoad == null || "".equals(m3uToLoad)) {
          setStatus(PlaylistStatus.ERROR_LOADING);

          broadcastError(m3uToLoad, null);

          return;
        }

        Playlist playlist = loadPlaylist(m3uToLoad, maxAgeMill);
        // Cancellation is checked after loading because a CANCEL can arrive while loadPlaylist
        // runs. It takes precedence even when a playlist was read.
        if (cancelled ||
            (playlistLoader != null && playlistLoader.isCancelled()) ||
            (playlistExpander != null && playlistExpander.isCancelled())) {

          setStatus(PlaylistStatus.CANCELLED_LOADING);

          broadcastError(m3uToLoad, null);

        } else if (playlist != null) {
          if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // Stored statically, so later EXPAND and SAVE jobs and callers of getLoadedPlaylist
            // use this playlist.
            setLoadedPlaylist(playlist);

            broadcastIntent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.FILENAME", m3uToLoad);
            broadcastIntent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);
            broadcastManager.sendBroadcast(broadcastIntent);
          }
        } else {
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

          // Tells receivers why nothing loaded. It can be STALE, NOT_FOUND or ERROR_LOADING, or
          // still LOADING when the loader was cancelled.
          broadcastIntent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.STATUS",
              status.name());
          broadcastIntent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.FILENAME", m3uToLoad);

          broadcastManager.sendBroadcast(broadcastIntent);
        }
      } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);

        // EXPAND works on the playlist stored by an earlier LOAD or EXPAND. Without one it reports
        // ERROR_EXPANDING.
        Playlist toExpand = getLoadedPlaylist();
        if (toExpand == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        } else {
          String playlistIdToExpand = toExpand.playlistId;
          Playlist playlist = null;

          // Each ID names a string-array resource; a missing extra defaults to 0.
          int filesResId = intent.getIntExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId =
              intent.getIntExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId =
              intent.getIntExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String m3uToSave = intent.getStringExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.FILENAME");
          // Saving after expansion needs a filename other than "" and the SAVE_AFTER_EXPANDING
          // flag, which defaults to false.
          boolean saveAfterExpanding = !"".equals(m3uToSave) &&
              intent.getBooleanExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                  false);

          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, toExpand.playlistId);
            return;
          } else if (toExpand != null) {
            Resources resources = getResources();
            if (resources != null) {
              // The expander starts from the loaded playlist's id and key and copies its
              // description, lastModified, creator and artwork. addTracks then receives the four
              // resource arrays together.
              playlistExpander = new Playlist.PlaylistExpander(toExpand.playlistId, toExpand.playlistKey);
              if (playlistExpander != null) {
                String[] urls = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);

                playlistExpander.description = toExpand.description;
                playlistExpander.lastModified = toExpand.lastModified;
                playlistExpander.creator = toExpand.creator;
                playlistExpander.artwork = toExpand.artwork;

                playlist = playlistExpander.addTracks(urls, titles, descriptions, trackTypes).build();
              }
            }
          }

          // A cancel made while the playlist was being built takes precedence over the built
          // playlist.
          if (playlistExpander != null && playlistExpander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);

            broadcastError(null, playlistIdToExpand);
          } else if (playlist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(toExpand);
            if (playlist != null) {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

              // The expanded playlist replaces the loaded one before the broadcast, so later SAVE
              // jobs and getLoadedPlaylist callers get the expanded version.
              setLoadedPlaylist(playlist);

              broadcastIntent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);
              broadcastManager.sendBroadcast(broadcastIntent);
            }

            if (saveAfterExpanding) {
              // savePlaylist moves the status on to SAVING and then to SAVED or ERROR_SAVING, so
              // in this case EXPANDED is not the final status.
              savePlaylist(playlist, m3uToSave);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistIdToExpand);
          }
        }
      } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
        // Saves whichever playlist LOAD or EXPAND stored last. If there is none, savePlaylist
        // reports ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(getLoadedPlaylist(),
            intent.getStringExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.FILENAME"));
      } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
        //This is handled above
      }
    }
  }
}
