/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one queued intent at a
 * time, keeping a single static current playlist that LOAD and EXPAND replace and EXPAND and SAVE
 * read, so a LOAD (or setCurrentPlaylist) must come first. Each step records a status name in
 * private SharedPreferences, which readStatus and the isBusySaving, isExpanding and isLoading
 * helpers query. LOAD reads a file through a PlaylistLoader and checks its age. EXPAND builds a
 * larger playlist from four resource string arrays with a PlaylistExpander and can save it
 * afterwards. Results go out as local broadcasts carrying the filename, playlist id or status
 * name, while CANCEL flags the running loader or expander from the main thread.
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

public class Audio522355_PlaylistManager
  extends IntentService
{
  /**
   * Static, so it outlives this service instance and is shared with callers of getCurrentPlaylist
   * and setCurrentPlaylist.
   */
  private static Playlist currentPlaylist;
  
  private LocalBroadcastManager broadcastManager;
  /**
   * These volatile fields are written by onStartCommand and onDestroy on the main thread while
   * onHandleIntent reads them on the worker thread.
   */
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistLoader loader;
  /**
   * Once set by CANCEL it is never cleared, so every later LOAD or EXPAND on this instance ends as
   * cancelled.
   */
  private volatile boolean cancelled;
  /**
   * Mirrors the last value persisted by setStatus and is what the error and not-loaded broadcasts
   * report.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Audio522355_PlaylistManager()
  {
    // The name is passed to IntentService, which uses it for the worker thread.
    super(Audio522355_PlaylistManager.class.getSimpleName());
  }
  
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522355.PlaylistManager.action.LOAD", null, context, Audio522355_PlaylistManager.class);
    

    intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.FILENAME", filename);
    
    // A max age of 0 turns off the staleness check in loadPlaylist, whereas a LOAD intent without
    // this extra defaults to one day.
    intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    
    return intent;
  }
  
  public static String getActionPrefix()
  {
    return "com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522355.PlaylistManager.";
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  static boolean isBusySaving(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }
  
  static boolean isExpanding(ContextWrapper context)
  {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoading(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }
  
  /**
   * Returns UNKNOWN when nothing has been stored yet; a stored string that is not a PlaylistStatus
   * constant makes valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus readStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    SharedPreferences settings = context.getSharedPreferences("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522355.PlaylistManager", Context.MODE_PRIVATE);
    if ((settings != null) && (settings.contains("STATUS"))) {
      status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  private void broadcastError(String filename, String playlistId)
  {
    Intent broadcast = new Intent();
    
    broadcast.setAction("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522355.PlaylistManager.broadcast.ERROR");
    
    broadcast.addCategory("android.intent.category.DEFAULT");
    
    // The status name lets receivers tell which step failed, for example ERROR_SAVING versus
    // CANCELLED_EXPANDING.
    broadcast.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.STATUS", this.status.name());
    
    if (filename != null) {
      broadcast.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      broadcast.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    this.broadcastManager.sendBroadcast(broadcast);
  }
  
  /**
   * Returns null when the playlist is stale, not found, unreadable, cancelled or flagged with an
   * error. Cancellation leaves the status unchanged from LOADING.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    // The loader is kept in a field so onStartCommand and onDestroy can cancel it during readFile.
    Playlist playlist = null;
    this.loader = new Playlist.PlaylistLoader();
    if (this.loader != null) {
      try
      {
        // Taken before the read, so reading time does not add to the file's age.
        long now = System.currentTimeMillis();
        this.loader.readFile(this, filename);
        // A failed read sets ERROR_LOADING and also skips the block below, so the result stays
        // null.
        if (this.loader.hasFailed())
          setStatus(PlaylistStatus.ERROR_LOADING);
        if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
        {
          // Example: now 10000, lastModified 4000 and max age 5000 give an age of 6000, which is
          // more than 5000, so the status becomes STALE and null is returned.
          long age = now - this.loader.lastModified;
          // A saved playlist older than the allowed age (or dated in the future) counts as stale
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
            return null;
          }
          playlist = this.loader.readPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          
          // AudioService is told before onHandleIntent stores the playlist as current.
          AudioService.onPlaylistLoaded(playlist);
        }
      }
      catch (FileNotFoundException e)
      {
        // Leaves the result null; onHandleIntent then sends PLAYLIST_NOT_LOADED with this status.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }
  
  private void savePlaylist(Playlist playlist, String filename)
  {
    // A null playlist, or a null or empty filename, skips the write and falls through to
    // ERROR_SAVING and an error broadcast, as does an IOException from writeFile.
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null) {
        return;
      }
      try
      {
        this.loader.writeFile(this, filename);
        setStatus(PlaylistStatus.SAVED);
        
        Intent broadcast = new Intent();
        
        broadcast.setAction("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522355.PlaylistManager.broadcast.PLAYLIST_SAVED");
        
        broadcast.addCategory("android.intent.category.DEFAULT");
        
        broadcast.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.FILENAME", filename);
        
        this.broadcastManager.sendBroadcast(broadcast);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }
  
  /**
   * The field is updated first, then commit writes synchronously, so readStatus sees the new value
   * as soon as this returns, at the cost of blocking the worker thread.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    
    SharedPreferences.Editor editor = null;
    SharedPreferences settings = getSharedPreferences("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522355.PlaylistManager", Context.MODE_PRIVATE);
    if (settings != null) {
      editor = settings.edit();
    }
    if (editor != null)
    {
      editor.putString("STATUS", status.name());
      editor.commit();
    }
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // While SAVING the loader is left alone; only a pending or running load is marked cancelled.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning()))) {
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    // An expander that is still pending or running is cancelled when the service goes away.
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning()))) {
      this.expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522355.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.FILENAME");
        // Falls back to one day (86400000 ms) when the extra is absent.
        long maxAge = intent.getLongExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((fileName != null) && (!"".equals(fileName)))
        {
          Playlist loadedPlaylist = loadPlaylist(fileName, maxAge);
          // Any one of the three cancellation signals turns the result into CANCELLED_LOADING,
          // even if a playlist was read.
          if ((!this.cancelled) && ((this.loader == null) || (!this.loader.isCancelled())) && ((this.expander == null) || (!this.expander.isCancelled())))
          {
            if (loadedPlaylist != null)
            {
              if (loadedPlaylist != null)
              {
                Intent broadcast = new Intent();
                
                broadcast.setAction("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522355.PlaylistManager.broadcast.PLAYLIST_LOADED");
                
                broadcast.addCategory("android.intent.category.DEFAULT");
                
                // Set before the broadcast so receivers calling getCurrentPlaylist get the new
                // playlist.
                currentPlaylist = loadedPlaylist;
                
                broadcast.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.FILENAME", fileName);
                
                broadcast.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.playlistId);
                
                this.broadcastManager.sendBroadcast(broadcast);
              }
              return;
            }
            // Reached when loadPlaylist returned null; the STATUS extra then holds STALE,
            // NOT_FOUND or ERROR_LOADING.
            Intent broadcast = new Intent();
            
            broadcast.setAction("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522355.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            
            broadcast.addCategory("android.intent.category.DEFAULT");
            
            broadcast.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.STATUS", this.status.name());
            
            broadcast.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.FILENAME", fileName);
            
            this.broadcastManager.sendBroadcast(broadcast);
            return;
          }
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(fileName, null);
          return;
        }
        // A missing or empty filename never reaches the loader.
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(fileName, null);
        return;
      }
      if ("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522355.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // A local copy, so a concurrent setCurrentPlaylist cannot change the source partway
        // through.
        Playlist sourcePlaylist = currentPlaylist;
        if (sourcePlaylist != null)
        {
          String playlistId = sourcePlaylist.playlistId;
          boolean saveAfterExpanding = false;
          int filesResId = intent.getIntExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String fileName = intent.getStringExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.FILENAME");
          // A null filename still passes this test, and savePlaylist then rejects it with
          // ERROR_SAVING.
          if ((!"".equals(fileName)) && (intent.getBooleanExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
            saveAfterExpanding = true;
          }
          Playlist expandedPlaylist;
          // A CANCEL received before expansion starts ends here without building anything.
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, sourcePlaylist.playlistId);
            expandedPlaylist = null;
            return;
          }
          else if (sourcePlaylist != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              // The expanded playlist keeps the source's id and key, and the lines below copy its
              // title, creator, description and image.
              this.expander = new Playlist.PlaylistExpander(sourcePlaylist.playlistId, sourcePlaylist.playlistKey);
              if (this.expander != null)
              {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                Playlist.PlaylistExpander playlistExpander = this.expander;
                playlistExpander.title = sourcePlaylist.title;
                playlistExpander.creator = sourcePlaylist.creator;
                playlistExpander.description = sourcePlaylist.description;
                playlistExpander.image = sourcePlaylist.image;
                expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
              }
              else
              {
                expandedPlaylist = null;
              }
            }
            else
            {
              expandedPlaylist = null;
            }
          }
          else
          {
            expandedPlaylist = null;
          }
          // Cancellation during the build wins over a built playlist, which is then discarded.
          if ((this.expander != null) && (this.expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          if (expandedPlaylist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService receives the source playlist, and currentPlaylist is replaced only
            // afterwards.
            AudioService.onPlaylistExpanded(sourcePlaylist);
            if (expandedPlaylist != null)
            {
              Intent broadcast = new Intent();
              
              broadcast.setAction("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522355.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              
              broadcast.addCategory("android.intent.category.DEFAULT");
              
              currentPlaylist = expandedPlaylist;
              
              broadcast.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.playlistId);
              
              this.broadcastManager.sendBroadcast(broadcast);
            }
            if (saveAfterExpanding)
            {
              // The final status is then SAVED or ERROR_SAVING, each with its own broadcast.
              savePlaylist(expandedPlaylist, fileName);
              return;
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
          return;
        }
        // No current playlist exists, so no playlist id can be reported.
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      if ("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522355.PlaylistManager.action.SAVE".equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        // savePlaylist sets SAVING again and handles a null current playlist or filename as a save
        // error.
        savePlaylist(currentPlaylist, intent.getStringExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.FILENAME"));
        return;
      }
      // Cancelling is handled in onStartCommand
      "com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522355.PlaylistManager.action.CANCEL".equals(action);
    }
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // onStartCommand runs on the main thread as soon as the intent arrives, so cancellation
    // reaches work already in progress instead of waiting behind it in the queue.
    if ((intent != null) && ("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522355.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null) {
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      // The CANCEL intent is still passed to super below, so it is queued, and onHandleIntent does
      // nothing with it.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
