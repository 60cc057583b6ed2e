/*
 * Runs a playlist screen for asset, remote and cached audio tracks. It builds a Playlist from
 * resource arrays or gets one from Audio522362_PlaylistManager, shows it in a RecyclerView, and
 * drives a bound AudioService with start intents for play, pause, stop, seek, previous, next,
 * shuffle and repeat. Replies come back as local broadcasts: PlaylistManagerReceiver installs
 * loaded or expanded playlists, and AudioServiceReceiver updates the seek bar, time labels, title
 * and play/pause buttons. The service binding and all three receivers are set up in onStart and
 * torn down in onStop, so service-driven UI updates only happen between those calls. Long-press
 * actions set a track as ringtone, notification or alarm sound after the needed permissions, share
 * it, manage its cache entry, or fetch its metadata into a dialog. Repeat and shuffle modes
 * persist in shared preferences, and the list position and track info dialog state survive
 * recreation through preferences and the saved Bundle.
 */
package com.quaririx.eid.al.fitr.takbeer.mecca.offline;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Handles its own control clicks, and PlaylistAdapter reports row clicks and row context menus
 * back to it; the row position is used directly as the playlist index everywhere below.
 */
public class Audio522362 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnTrackContextMenuListener {
  // Check for the default enabled Menu Items
  private static boolean defaultEnabled = true;

  // Parent Activities Utility
  private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

  //Toolbar properties
  private int toolbarColor;
  /**
   * Last text given to setTrackTitle. It is compared with the no_track string to decide whether a
   * fresh now-playing title may replace it, and it is saved as StatusText across recreation.
   */
  private String statusText;

  //Components for the Player
  private AudioService audioService;
  /**
   * Created and registered in onStart, then unregistered and set to null in onStop, so null means
   * the activity is not started.
   */
  private AudioServiceReceiver audioReceiver;

  // Components for the Cache
  private boolean cacheBound;
  /**
   * Set only by cacheConnection and null while unbound; the download and delete menu actions then
   * send AudioCacheService intents instead of calling it.
   */
  private AudioCacheService cacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  /**
   * Obtained in onCreate; every receiver here is registered on it, so they only hear broadcasts
   * sent through LocalBroadcastManager in this process.
   */
  private LocalBroadcastManager broadcastManager;
  /**
   * Cancelled and set to null in onStop; a running sync then stops its loop at the next
   * isCancelled check and skips its list refresh.
   */
  private CacheSyncTask cacheTask;

  // Save track info state and display in dialog
  View trackInfoView;
  /**
   * Scroll offset of the track info dialog. onSaveInstanceState reads it from the dialog's
   * ScrollView, onPrepareDialog reapplies it, and showTrackInfo resets it to 0 for new info.
   */
  int trackInfoScrollY;
  /**
   * Values shown by dialog 2. In onPrepareDialog an empty or null value hides its heading, divider
   * and text, and all of them go into and come back from the saved Bundle.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;

  //Cached track that we are waiting for metadata to get before showing track properties dialog
  AudioItem pendingItem;
  // Async task for getting track info
  TrackInfoTask infoTask;

  /**
   * Address compared by isNewHtml: a live stream whose address equals it is not queried again and
   * gets empty stats. It is saved and restored under the LastBad7Html key.
   */
  volatile String lastBadHtml;

  /**
   * True when Playlist.isExpandable says the resource arrays must go through the PlaylistManager
   * service; then the playlist arrives by broadcast, onStop saves it, and onRestart reloads or
   * re-expands it.
   */
  private boolean playlistExpandable;
  /**
   * One-shot request to start track 0 once both a playlist and a service exist;
   * refreshPlaylistView and onServiceConnected clear it after acting.
   */
  private boolean startPlayback;
  private boolean retaining;

  protected RecyclerView trackList;
  protected LinearLayoutManager layoutManager;

  /**
   * Refresh menu item, non-null only after onCreateOptionsMenu kept it. refreshAnimating records a
   * start that was asked for before the item existed.
   */
  private MenuItem refreshItem;
  private boolean refreshAnimating;
  /**
   * Keeps the refresh action in the options menu; set when the playlist is expandable and saved
   * with the instance state.
   */
  private boolean needRefreshAction;
  /**
   * True while dialog 2 is up; its OK and cancel handlers clear it, and onCreate restores it so
   * recreation can show the dialog again.
   */
  boolean showingTrackInfo;

  // The playlist
  private Playlist playlist;
  private AudioCacheMap cacheObserver;

  // Display Components
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;

  // Id of source for share intent
  int shareSourceId = -1;

  // Pending request and list position for ringtone permission
  private int pendingRequestCode = -1;
  /**
   * Together with pendingRequestCode (1 ringtone, 2 notification, 3 alarm), remembers which track
   * to apply while a permission prompt or the write settings screen is open; -1 in both means
   * nothing is pending.
   */
  private int pendingItemIndex = -1;

  /**
   * Refreshed from PodcastPreferences in every onStart.
   */
  private PlayerType playbackMode = PlayerType.STREAM;
  /**
   * One Toast reused by showToast, so a new mode message replaces the text of the one already
   * shown instead of stacking a second toast.
   */
  private Toast toast = null;

  //UI Theme components
  private int accentColor = -536870913;
  private int inactiveColor = -536870913;

  //Service Initialize
  private boolean serviceBound = false;
  /**
   * Keeps onStart from binding again while an earlier bind is still connecting. It is cleared in
   * onStop, whether or not the bind has completed.
   */
  private boolean bindRequested = false;

  // Context menu for list items
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareMenuEnabled = true;

  /**
   * Visibility the blinker applies on its next tick; flipped on every tick.
   */
  private boolean titleBlinkOn = false;
  /**
   * Created with the activity on the main thread, so runnables posted by showTrackInfo and
   * onPrepareDialog run there and may touch views.
   */
  private final Handler handler = new Handler();

  // Display rotation at creation
  private int rotation = -1;
  /**
   * Track index from the launching intent's AutoPlayTrack extra, or -1. Whichever of
   * onServiceConnected or refreshPlaylistView first has both a playlist and a service plays it and
   * resets it to -1.
   */
  private int autoPlayTrack = -1;

  /**
   * Connection for AudioService; it runs after bindService in onStart or playTrack and reconciles
   * the service's playlist with this screen's one.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      audioService = (AudioService) ((ServiceBinder) binder).service.get();
      // Marked bound before refreshing the UI so the seek bar, times and buttons reflect the
      // service right away.
      serviceBound = true;
      updatePlaybackUi();
      // A paused session on this playlist makes the elapsed time blink, the same cue
      // AudioServiceReceiver gives on a Paused broadcast.
      if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
        startBlinking();
      }
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        // Three cases: the service holds this same playlist, so the screen adopts the service's
        // copy with its current index; the service holds nothing, so it gets ours; or it holds
        // another list, which is left as it is.
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          if (playlist.isSamePlaylist(servicePlaylist)) {
            // Use the service's copy of this playlist
            playlist = servicePlaylist;
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        } else {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
        }
        // A requested track wins over the generic start flag; both are one-shot and cleared here
        // so a later reconnect does not start playback again.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          startPlayback = false;
        } else if (startPlayback) {
          playTrack(0);
          startPlayback = false;
        }
      }
      updateModeIndicators();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      // Only the flag is cleared; audioService keeps its last reference.
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      cacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
      cacheBound = true;
      // switchCache runs before loadCache; the two calls use different files, the shared
      // audio_cache.dat and this screen's own Audio522362_cache.dat.
      cacheService.switchCache("audio_cache.dat"); //$NON-NLS-1$
      cacheService.loadCache("Audio522362_cache.dat"); //$NON-NLS-1$
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      cacheObserver = null;
    }
  };

  /**
   * Each tick flips the elapsed time label between visible and invisible; stopBlinking forces it
   * visible so it is not left hidden.
   */
  private Blinker blinker = new Blinker(new Runnable() {
    public final void run() {
      if (Audio522362.this.currentTimeView != null) {
        currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
        titleBlinkOn = !titleBlinkOn;
      }
    }
  });

  // Progress bar and seekBar support
  private Runnable progressUpdater = new Runnable() {
    // Polls the service position and reposts itself every 1000 ms only while the service reports
    // playing, so it ends by itself on pause or stop and updatePlaybackUi starts it again.
    public final void run() {
      if (audioService == null)
        return;
      if (seekBar != null) {
        final int seekPosition = audioService.getPosition();
        // -1 means the service has no position to give; the label then shows 0:00.
        if (seekPosition != -1) {
          seekBar.setProgress(seekPosition);
          setCurrentTime(TimeFormatter.format(seekPosition));
        } else {
          seekBar.setProgress(seekPosition);
          setCurrentTime("0:00"); //$NON-NLS-1$
        }
        if (audioService.isPlaying())
          seekBar.postDelayed(progressUpdater, 1000L);
      }
    }
  };

  private static String getEventName() {
    // Lowercases the literal and appends the suffix, giving audio_event.
    return "Audio".toLowerCase() + "_event"; //$NON-NLS-1$ //$NON-NLS-2$
  }

  /**
   * Get the display name to use in the menu and dialog for this ringtone type.
   *
   * @param type the desired ringtone type
   * @return the String describing the ringtone type
   */
  private String getRingtoneTypeName(int type) {
    // Only the three RingtoneManager types map to a name; setAsRingtone passes only those
    // constants, and any other value throws IllegalArgumentException.
    int nameId;
    switch (type) {
    case RingtoneManager.TYPE_RINGTONE:
      nameId = R.string.ringtone;
      break;
    case RingtoneManager.TYPE_NOTIFICATION:
      nameId = R.string.notification_sound;
      break;
    case RingtoneManager.TYPE_ALARM:
      nameId = R.string.alarm_sound;
      break;
    default:
      throw new IllegalArgumentException("Invalid type: " + type); //$NON-NLS-1$
    }
    return getString(nameId);
  }

  /**
   * Asks Audio522362_PlaylistManager to load the saved JSON playlist, passing maxAge in
   * milliseconds; 86400000 is one day. The answer is a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
   * broadcast, and the latter leads to expandPlaylist.
   */
  private void loadPlaylist(long maxAge) {
    final Intent intent = new Intent("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522362.PlaylistManager.action.LOAD", null, this, Audio522362_PlaylistManager.class); //$NON-NLS-1$
    intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.FILENAME", "Audio522362_playlist.json"); //$NON-NLS-1$ //$NON-NLS-2$
    intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge); //$NON-NLS-1$
    startService(intent);
  }

  /**
   * Stores an expander carrying the playlist key and current modes as the manager's current
   * playlist, then sends the four track resource arrays so the manager can expand them and save
   * the result to the JSON file. The PLAYLIST_EXPANDED broadcast later reads the manager's current
   * playlist and stops the refresh animation started here.
   */
  private void expandPlaylist() {
    final Intent intent = new Intent("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522362.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio522362_PlaylistManager.class); //$NON-NLS-1$
    final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.playlistKey = "Audio522362/playlist_961645_592877_522362"; //$NON-NLS-1$
    expander.loadMode = Playlist.LoadMode.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.ownerClassName = getClass().getName();
    Audio522362_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio522362_track_files); //$NON-NLS-1$
    intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio522362_track_titles); //$NON-NLS-1$
    intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio522362_track_descriptions); //$NON-NLS-1$
    intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio522362_track_types); //$NON-NLS-1$
    intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.FILENAME", "Audio522362_playlist.json"); //$NON-NLS-1$ //$NON-NLS-2$
    intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true); //$NON-NLS-1$
    startService(intent);

    startRefreshAnimation();
  }

  /**
   * Binds the playlist to the list, restores the scroll position, and performs any pending
   * autoplay; called once the playlist exists, from onCreate or the manager broadcasts.
   */
  void refreshPlaylistView() {
    if (trackList == null)
      return;
    // The first call creates the adapter; later calls only swap its playlist so the list keeps its
    // adapter.
    if (trackList.getAdapter() == null) { // First creation
      trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio522362));
    } else {
      final PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    final SharedPreferences settings = getPreferences(MODE_PRIVATE);
    if (settings != null) {
      // Position saved by savePlaylistPosition in this activity's own preferences; 0 when nothing
      // was saved.
      int index = settings.getInt("listIndex", 0); //$NON-NLS-1$
      if (layoutManager != null) {
        layoutManager.scrollToPosition(index);
      }
    }

    // Needs both a playlist and a bound service; otherwise autoPlayTrack and startPlayback stay
    // set for onServiceConnected.
    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        final boolean playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
        // Reads as stopped, or paused on some other playlist. For example, with the service paused
        // on this same list the request is dropped rather than restarting it.
        if (audioService.isStopped() || audioService.isPaused() && !playingThisList) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else {
        // Without a start request this returns early and leaves startPlayback as it was.
        if (!startPlayback)
          return;
        final boolean playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !playingThisList) {
          playTrack(0);
        }
      }
      startPlayback = false;
    }
  }

  /**
   * Return the player-specific shared preferences.
   *
   * @return the player preferences
   */
  private SharedPreferences getPlayerPreferences() {
    // A fixed file name instead of getPreferences, so the repeat and shuffle settings are kept
    // apart from this activity's listIndex file.
    return getSharedPreferences("com.quaririx.eid.al.fitr.takbeer.mecca.offline.AudioActivity", MODE_PRIVATE); //$NON-NLS-1$
  }

  /**
   * Get the effective repeat mode for this player.
   *
   * @return the effective repeat mode
   */
  private Playlist.RepeatMode getRepeatMode() {
    final SharedPreferences settings = getPlayerPreferences();
    // valueOf throws IllegalArgumentException if the stored name is not a RepeatMode constant.
    // mode is null only when no preferences object comes back; then the playlist, then the
    // service, then OFF supply it.
    Playlist.RepeatMode mode = settings != null ? Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null; //$NON-NLS-1$
    if (mode == null) {
      if (playlist != null) {
        return playlist.repeatMode;
      } else if (audioService != null) {
        return audioService.getRepeatMode();
      }
      mode = Playlist.RepeatMode.OFF;
    }
    return mode;
  }

  /**
   * Get the effective shuffle mode for this player.
   *
   * @return the effective shuffle mode
   */
  private Playlist.ShuffleMode getShuffleMode() {
    final SharedPreferences settings = getPlayerPreferences();
    // Same lookup as getRepeatMode, with PLAYLIST_MODE as the key and SEQUENTIAL as the final
    // default.
    Playlist.ShuffleMode mode = settings != null ? Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null; //$NON-NLS-1$
    if (mode == null) {
      if (playlist != null) {
        return playlist.shuffleMode;
      } else if (audioService != null) {
        return audioService.getShuffleMode();
      }
      mode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return mode;
  }

  private void savePlaylistPosition() {
    if (layoutManager != null) {
      // First fully visible row; an empty or not yet laid out list gives NO_POSITION (-1), which
      // is stored as 0.
      int scrollY = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (scrollY == RecyclerView.NO_POSITION)
        scrollY = 0;

      final SharedPreferences settings = getPreferences(MODE_PRIVATE);
      if (settings != null) {
        final SharedPreferences.Editor edit = settings.edit();
        if (edit != null) {
          // save the scroll position
          edit.putInt("listIndex", scrollY); //$NON-NLS-1$
          if (playlist != null) {
            // Save the state also
            edit.putString("playerState", playlist.playbackState.name()); //$NON-NLS-1$
            // save the current track.
            edit.putInt("currentTrack", playlist.getCurrentIndex()); //$NON-NLS-1$
          }
          // commit writes before returning, unlike apply, so the values are stored by the time
          // onPause returns.
          edit.commit();
        }
      }
    }
  }

  // Creating a method to return the title for analytics purpose
  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio522362_activity_title);
  }

  private boolean isPlayingThisPlaylist() {
    // True only with a bound service and a playlist that isSamePlaylist matches;
    // AudioServiceReceiver drops every broadcast when this is false.
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  private boolean canWriteSettings() {
    // Before API 23 writing system settings needs no runtime grant, so access is treated as
    // allowed.
    if (Build.VERSION.SDK_INT >= 23)
      return Settings.System.canWrite(this);
    return true;
  }

  private boolean hasPhoneService() {
    final TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    // A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE, as on
    // Wi-Fi-only tablets, returns false and hides the ringtone option.
    return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  void startRefreshAnimation() {
    // The animation is shown as a disabled refresh item. Without the menu item yet,
    // refreshAnimating defers the start to onCreateOptionsMenu, which calls back here once the
    // item exists.
    if (refreshItem != null) {
      refreshItem.setEnabled(false);
      refreshAnimating = false;
    } else {
      // Start it once the menu item is ready
      refreshAnimating = true;
    }
  }

  /**
   * Re-enables the item and drops any deferred start.
   */
  private void stopRefreshAnimation() {
    if (refreshItem != null)
      refreshItem.setEnabled(true);
    refreshAnimating = false;
  }

  /**
   * Update the player activity. The title is set, current and total times are displayed, and the play and pause buttons are shown
   * appropriately.
   */
  private void updatePlaybackUi() {
    // Looked up again on every call because onStop sets seekBar to null.
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isPlayingThisPlaylist()) {
        // Player is in service; reflect it in the UI.
        seekBar.setEnabled(true);

        // An unprepared track gets an empty bar but still gets the listener and play/pause state
        // below.
        if (audioService.isPrepared()) {
          seekBar.setMax(audioService.getDuration());
          // The service's text replaces only a missing or no_track title, so a title set by a
          // broadcast, such as an error message, stays.
          if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          // set the seekbar position and current time digital
          final int position = audioService.getPosition();
          String time;
          if (position != -1) {
            seekBar.setProgress(position);
            time = TimeFormatter.format(position);
          } else {
            seekBar.setProgress(0);
            time = "0:00"; //$NON-NLS-1$
          }
          setCurrentTime(time);
          final int length = audioService.getDuration();
          setTotalTime(length != -1 ? TimeFormatter.format(length) : "0:00"); //$NON-NLS-1$

          // Starts the once-a-second progressUpdater; it keeps reposting only while the service
          // plays.
          if (audioService.isPlaying())
            seekBar.postDelayed(progressUpdater, 1000L);
        } else {
          seekBar.setProgress(0);
        }
        // Only user drags seek; progress set from code arrives with fromUser false and is ignored.
        // The label follows the drag, but the seek reaches the service only while it still plays
        // this playlist.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            if (fromUser && audioService != null) {
              // User is dragging the seekbar. Seek to the new spot and update the time display.
              if (isPlayingThisPlaylist())
                audioService.seekTo(progress);
              setCurrentTime(TimeFormatter.format(progress));
            }
          }

          public final void onStartTrackingTouch(SeekBar bar) {
          }

          public final void onStopTrackingTouch(SeekBar bar) {
          }
        }); // end set seek listener
        updatePlayPauseButtons(audioService.isPlaying());
        return;
      }
      // Idle state for a missing service or one busy with another playlist: disabled bar, zero
      // times, no_track title, no blinking, and the rows redrawn.
      seekBar.setEnabled(false);
      seekBar.setProgress(0);
      updatePlayPauseButtons(false);
      setCurrentTime("0:00"); //$NON-NLS-1$
      setTotalTime("0:00"); //$NON-NLS-1$
      setTrackTitle(getString(R.string.no_track));
      stopBlinking();
      final RecyclerView.Adapter adapter = trackList.getAdapter();
      if (adapter != null)
        adapter.notifyDataSetChanged();
    }
  }

  /**
   * The label is found lazily and kept in a field; onStop does not clear it, unlike the title view
   * and seek bar.
   */
  private void setCurrentTime(String time) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(time);
    }
  }

  private void setTotalTime(String time) {
    if (totalTimeView == null)
      totalTimeView = (TextView) findViewById(R.id.time_total);
    if (totalTimeView != null) {
      totalTimeView.setText(time);
    }
  }

  private void resetSeekBar() {
    // Looked up again when null because onStop clears the field.
    if (seekBar == null)
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null)
      seekBar.setProgress(0);
    setCurrentTime("0:00"); //$NON-NLS-1$
  }

  private void startBlinking() {
    if (blinker != null)
      blinker.start();
  }

  /**
   * Does nothing until currentTimeView has been found, since that label is what must be made
   * visible again.
   */
  void stopBlinking() {
    if (blinker != null && currentTimeView != null) {
      blinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * statusText is set even when the view is missing, so the title is still saved by
   * onSaveInstanceState.
   */
  private void setTrackTitle(String title) {
    statusText = title;
    if (trackTitleView == null)
      trackTitleView = (TextView) findViewById(R.id.track_title);
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  /**
   * Starts the given playlist index on the service. The playlist cursor moves first even if
   * nothing ends up being played.
   */
  private void playTrack(int index) {
    if (playlist != null)
      playlist.setCurrentIndex(index);
    final PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
    // Plays only when the adapter yields an item at index and a service reference exists;
    // otherwise no intent is sent.
    if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      audioService.setAutoPlay(false);
      // The play action comes from the service, and the TRACK_INDEX extra selects the row.
      final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.TRACK_INDEX", index); //$NON-NLS-1$
      startService(intent);
      // Cleared so the next setTrackTitle looks the view up again.
      trackTitleView = null;
      // When not bound, binds with the same play intent and returns early; onServiceConnected then
      // refreshes the UI.
      if (!serviceBound) {
        bindRequested = true;
        bindService(intent, playerConnection, BIND_AUTO_CREATE);
        return;
      }
      updatePlaybackUi();
    }
  }

  /**
   * Makes the current playlist the manager's current one, then asks the manager to write it to
   * Audio522362_playlist.json.
   */
  private void savePlaylist() {
    final Intent intent = new Intent("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522362.PlaylistManager.action.SAVE", null, this, Audio522362_PlaylistManager.class); //$NON-NLS-1$
    intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.FILENAME", "Audio522362_playlist.json"); //$NON-NLS-1$ //$NON-NLS-2$
    Audio522362_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  private void updateModeIndicators() {
    updateShuffleIndicator(getShuffleMode());
    updateRepeatIndicator(getRepeatMode());
  }

  /**
   * Dispatches on the view id. Play, pause and stop need a service reference; previous and next
   * fall back to moving the local cursor; the two indicators change the modes.
   */
  @Override
  public void onClick(View view) {
    if (view == null) {
      return;
    }
    final int id = view.getId();

    if (id == R.id.play) {
      // Play hands this playlist to the service first and targets its current index (0 without a
      // playlist), so a service holding another list is switched to this one.
      if (audioService != null) {
        if (playlist != null)
          audioService.setPlaylist(playlist);
        audioService.startIndex = 0;

        final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0); //$NON-NLS-1$
        intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.PLAYER_TYPE", 0); //$NON-NLS-1$
        startService(intent);
        getEventName();
        getActivityTitleForAnalytics();
      }
    } else if (id == R.id.pause) {
      if (audioService != null) {
        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
      }
    } else if (id == R.id.stop) {
      if (audioService != null) {
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
    } else if (id == R.id.prev) {
      // Previous and next go through the service only while it plays this playlist; otherwise only
      // the local cursor moves and the rows are redrawn, with nothing played.
      if (isPlayingThisPlaylist()) {
        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
      } else if (playlist != null) {
        playlist.previous();
        final RecyclerView.Adapter adapter = trackList.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (id == R.id.next) {
      if (isPlayingThisPlaylist()) {
        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
      } else if (playlist != null) {
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        final RecyclerView.Adapter adapter = trackList.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (id == R.id.indicator_shuffle) {
      // Toggles between the two modes; any mode other than SEQUENTIAL turns shuffle off.
      if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      } else
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
    } else if (id == R.id.indicator_repeat) {
      // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step announced by a toast.
      final Playlist.RepeatMode mode = getRepeatMode();
      switch (mode) {
      case OFF:
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
        break;
      case ONE_TRACK:
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
        break;
      case ALL_TRACKS:
        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
        break;
      default:
        break;
      }
    }
  } // end onClick

  /**
   * Builds share text for one track from its title, artist, album, year and address.
   */
  private String describeTrack(AudioItem item) {
    String data = ""; //$NON-NLS-1$
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        final String artist = item.artist;
        final String album = item.album;
        final String year = item.year;
        final boolean hasArtist = artist != null && artist.length() > 0;
        final boolean hasAlbum = album != null && album.length() > 0;
        final boolean hasYear = year != null && year.length() > 0;
        // Present parts go inside one pair of parentheses joined by commas: title T with artist A
        // and album B gives T (A, B); album B alone gives T (B).
        if (hasArtist || hasAlbum || hasYear) {
          String info = title + " ("; //$NON-NLS-1$
          if (hasArtist) {
            info += artist;
            if (hasAlbum) {
              info += ", " + album; //$NON-NLS-1$
            }
            if (hasYear) {
              info += ", " + year; //$NON-NLS-1$
            }
          } else if (hasAlbum) {
            info += album;
            if (hasYear) {
              info += ", " + year; //$NON-NLS-1$
            }
          } else if (hasYear) {
            info += year;
          }
          title = info + ")"; //$NON-NLS-1$
        }
        // Remote tracks also share their address
        data = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title; //$NON-NLS-1$
      } else {
        // A track with no title falls back to its URI, or to nothing when that is empty too.
        String url = item.uri;
        if (url != null && url.length() > 0)
          data = item.uri;
      }
    }
    // The text is wrapped in the listening_to string; an empty result tells callers to share the
    // app label instead.
    return data.length() > 0 ? this.getString(R.string.listening_to, data) : ""; //$NON-NLS-1$
  }

  // ItemClickListener method
  @Override
  public final void onItemClick(int position) {
    // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
    if (position < 0)
      return;
    playTrack(position);
    getEventName();
    getActivityTitleForAnalytics();
  }

  // OnTrackContextMenuListener method
  @Override
  public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
    // Groups select the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and the item
    // id carries the position; an invalid index adds nothing at all.
    if (playlist != null && playlist.isValidIndex(position)) {
      final AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      // Ringtone is offered only on devices with a phone radio; setAsRingtone checks this again
      // before acting.
      if (ringtoneEnabled && hasPhoneService())
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      if (notificationEnabled)
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      if (alarmEnabled)
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      if (shareEnabled)
        menu.add(4, position, 0, R.string.audio_context_menu_share);
    }
  }

  /**
   * requestCode doubles as the menu group and the permission request code, so
   * onRequestPermissionsResult maps 1, 2 and 3 back to the sound types. The pending pair is stored
   * first because the permission answer arrives later in a callback.
   */
  private void applySoundWithPermission(int requestCode, int position) {
    pendingRequestCode = requestCode;
    pendingItemIndex = position;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      // Should we show an explanation?
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // After an earlier denial an explanation comes first: OK requests the permission with the
        // stored code, while Cancel, back or any other button clears the pending pair.
        showConfirmDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                  // Prompt the user once explanation has been shown
                  ActivityCompat.requestPermissions(Audio522362.this,
                      new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                      pendingRequestCode);
                  break;
                case DialogInterface.BUTTON_NEGATIVE:
                  pendingRequestCode = -1;
                  pendingItemIndex = -1;
                  break;
                default:
                  pendingRequestCode = -1;
                  pendingItemIndex = -1;
                }
              }
            }, new DialogInterface.OnCancelListener() {
              public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
              }
            });
      } else {
        // No explanation needed, we can request the permission.
        ActivityCompat.requestPermissions(this,
            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
            requestCode);
        // The callback method gets the result of the request.
      }
    } else { // Permission already granted. Save to external storage
      // Storage access is already granted, so the sound is applied at once and the pending pair
      // cleared.
      switch (requestCode) {
      case 1:
        setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2:
        setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3:
        setAsRingtone(position, RingtoneManager.TYPE_ALARM);
        break;
      default:
        break;
      }
      pendingRequestCode = -1;
      pendingItemIndex = -1;
    }
  }

  /**
   * Asks the user to allow system settings changes, then opens the system screen for this package
   * with request code 50; onActivityResult retries applySoundWithPermission once access is given.
   */
  private void requestWriteSettingsPermission(int requestCode, int position) {
    pendingRequestCode = requestCode;
    pendingItemIndex = position;
    showConfirmDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
              final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
              intent.setData(Uri.parse("package:com.quaririx.eid.al.fitr.takbeer.mecca.offline")); //$NON-NLS-1$
              Audio522362.this.startActivityForResult(intent, 50);
              break;
            case DialogInterface.BUTTON_NEGATIVE:
              pendingRequestCode = -1;
              pendingItemIndex = -1;
              break;
            default:
              pendingRequestCode = -1;
              pendingItemIndex = -1;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          public final void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingItemIndex = -1;
          }
        });
  }

  /**
   * Checks run in order: external storage mounted, playlist present, valid item, not a live
   * stream, and phone service for the ringtone type; each failure shows a toast and stops.
   */
  private void setAsRingtone(int position, int type) {
    if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
      return;
    }
    if (playlist == null) {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    final AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
    if (item == null) {
      Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      return;
    }
    if (item.playerType.isLiveStream()) {
      Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
      return;
    }
    if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
      Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
      return;
    }
    // The work is handed to SetRingtoneService with the item, the playlist folder and the sound
    // type.
    final Intent intent = new Intent(this, SetRingtoneService.class);
    intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.SetRingtoneService.AUDIO_ITEM", item); //$NON-NLS-1$
    intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.SetRingtoneService.AUDIO_FOLDER", playlist.folder); //$NON-NLS-1$
    intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.SetRingtoneService.RINGTONE_TYPE", type); //$NON-NLS-1$
    startService(intent);
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material"); //$NON-NLS-1$
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    // 50 is the code used by requestWriteSettingsPermission. The result code is not consulted;
    // canWriteSettings is asked directly, and a granted access resumes the stored request.
    if (requestCode == 50) {
      // Returning from the write settings screen
      if (canWriteSettings()) {
        if (pendingRequestCode != -1 && pendingItemIndex != -1)
          applySoundWithPermission(pendingRequestCode, pendingItemIndex);
      } else {
        pendingRequestCode = -1;
        pendingItemIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, intent);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * The item id is the track position set in onCreateTrackContextMenu, and the group id selects the
   * action. An id of -1 goes to super.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    final int itemIndex = item.getItemId();
    // -1 is not a track position, so the item goes to the default handling.
    if (itemIndex == -1) {
      return super.onContextItemSelected(item);
    }
    final int group = item.getGroupId();

    // Track info remembers the track and shows progress dialog 3; its onPrepareDialog starts the
    // metadata task.
    if (group == 6) { // track info
      if (this.playlist != null) {
        final AudioItem track = playlist.getItem(itemIndex);
        if (track != null) {
          track.playerType.isLiveStream();
          pendingItem = track;
          showDialog(3);
        }
      }
      return true;
    }

    switch (group) {
    // Ringtone, notification and alarm first need system settings write access, then storage
    // permission inside applySoundWithPermission.
    case 1: // ringtone
      if (ringtoneEnabled) {
        if (canWriteSettings())
          applySoundWithPermission(1, itemIndex);
        else
          requestWriteSettingsPermission(1, itemIndex);
      }
      return true;
    case 2: // notification sound
      if (notificationEnabled) {
        if (canWriteSettings())
          applySoundWithPermission(2, itemIndex);
        else
          requestWriteSettingsPermission(2, itemIndex);
      }
      return true;
    case 3: // alarm sound
      if (alarmEnabled) {
        if (canWriteSettings())
          applySoundWithPermission(3, itemIndex);
        else
          requestWriteSettingsPermission(3, itemIndex);
      }
      return true;
    case 4: // share
      if (shareEnabled) {
        Intent intent = null;
        if (playlist != null) {
          final AudioItem track = playlist.getItem(itemIndex);
          if (track != null) {
            String data = describeTrack(track);
            // With nothing describable, the app label found for shareSourceId is shared instead.
            if (data.length() == 0) {
              data = getString(R.string.listening_to, AppLabels.getLabel(this, shareSourceId));
            }
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain"); //$NON-NLS-1$
            intent.putExtra(Intent.EXTRA_TEXT, data);
          } else
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        } else
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        if (intent != null)
          startActivity(intent);
      }
      return true;
    // Download then play: builds the play intent for this track and playlist, wraps it in a
    // PendingIntent, and gives it to the cache service to fire when the download completes.
    case 11: // download and play
      if (this.playlist != null) {
        final AudioItem track = playlist.getItem(itemIndex);
        if (track != null && track.isCacheable() && !track.playerType.isLiveStream()) {
          // Each PendingIntent gets a fresh request code; with flags 0, an equal intent under an
          // earlier request code would return the earlier PendingIntent with its old extras.
          final int requestCode = RequestCodes.next();
          final Playlist list = playlist;
          final String title = track.title;
          final Intent playIntent = new Intent("com.quaririx.eid.al.fitr.takbeer.mecca.offline.audio.action.PLAY", null, this, AudioService.class); //$NON-NLS-1$
          playIntent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.TRACK_INDEX", itemIndex); //$NON-NLS-1$
          playIntent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.PLAYER_TYPE", 0); //$NON-NLS-1$
          if (list != null) {
            playIntent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.PLAYLIST_ID", list.playlistId); //$NON-NLS-1$
          }
          playIntent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.PLAYLIST_MANAGER_PREFIX", Audio522362_PlaylistManager.getActionPrefix()); //$NON-NLS-1$
          if (title != null && !title.isEmpty()) {
            playIntent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.TITLE", title); //$NON-NLS-1$
          }
          final Intent loadIntent = Audio522362_PlaylistManager.createLoadIntent(this, "Audio522362_playlist.json"); //$NON-NLS-1$
          // The service also receives a PendingIntent that runs this screen's playlist load
          // intent.
          playIntent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0)); //$NON-NLS-1$
          final PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
          if (pendingPlayIntent == null) {
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            return true;
          }
          // With a bound cache service the download is requested directly; otherwise a DOWNLOAD
          // intent with AUTOPLAY and the same PendingIntent starts the service.
          if (cacheService != null) {
            cacheService.download(track.uri, false, true, pendingPlayIntent);
          } else {
            final Intent dlIntent = new Intent("com.quaririx.eid.al.fitr.takbeer.mecca.offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class); //$NON-NLS-1$
            dlIntent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.FROM_URI", track.uri); //$NON-NLS-1$
            dlIntent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.AUTOPLAY", true); //$NON-NLS-1$
            dlIntent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.AUTOPLAY_INTENT", pendingPlayIntent); //$NON-NLS-1$
            startService(dlIntent);
          }
          // break leaves the switch and reaches the shared return true below.
          break;
        }
      }
      return true;
    case 12: // download
      if (this.playlist != null) {
        final AudioItem track = playlist.getItem(itemIndex);
        if (track != null && track.isCacheable() && !track.playerType.isLiveStream()) {
          // A bound cache service starts the download directly; otherwise a DOWNLOAD intent with
          // AUTOPLAY false is sent.
          if (cacheService != null) {
            cacheService.startDownload(track.uri);
            return true;
          }
          final Intent dlIntent = new Intent("com.quaririx.eid.al.fitr.takbeer.mecca.offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class); //$NON-NLS-1$
          dlIntent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.FROM_URI", track.uri); //$NON-NLS-1$
          dlIntent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.AUTOPLAY", false); //$NON-NLS-1$
          startService(dlIntent);
        }
      }
      return true;
    case 13: // cancel download
      // Cancelling needs the bound service; there is no intent fallback here.
      if (this.playlist != null && cacheService != null) {
        final AudioItem track = playlist.getItem(itemIndex);
        if (track != null) {
          cacheService.cancelDownload(track.uri);
        }
      }
      return true;
    // 14 and 15 both play the track, then leave the switch for the shared return true.
    case 14:
    case 15:
      playTrack(itemIndex);
      break;
    case 16: // pause
      // Pause and stop act only on the row the service is currently on in this playlist; other
      // rows are ignored.
      if (audioService != null && this.playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
        audioService.startIndex = 0;
        audioService.setAutoPlay(false);
        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
      }
      return true;
    case 17: // stop
      if (audioService != null && this.playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
        audioService.startIndex = 0;
        audioService.setAutoPlay(false);
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
      return true;
    case 18: // reset progress
      // Resets saved progress to 0. For the row now playing the service also seeks to 0; other
      // rows change only in the cache, and the rows are redrawn if anything changed.
      if (audioService != null && this.playlist != null) {
        boolean updated = false;
        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
          audioService.seekTo(0);
          if (cacheService != null)
            cacheService.updateProgress(playlist.getItemUri(itemIndex), 0);
          updated = true;
        } else if (cacheService != null) {
          cacheService.updateProgress(playlist.getItemUri(itemIndex), 0);
          updated = true;
        }
        if (updated) {
          RecyclerView.Adapter adapter = trackList.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
      }
      return true;
    case 19: // delete
      // A bound cache service deletes the entry directly; otherwise a DELETE intent is sent.
      if (this.playlist != null) {
        final AudioItem track = playlist.getItem(itemIndex);
        if (track != null) {
          if (cacheService != null) {
            cacheService.deleteItem(track.uri);
            return true;
          }
          final Intent cacheIntent = new Intent("com.quaririx.eid.al.fitr.takbeer.mecca.offline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class); //$NON-NLS-1$
          cacheIntent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.FROM_URI", track.uri); //$NON-NLS-1$
          startService(cacheIntent);
        }
      }
      return true;
    default:
      return super.onContextItemSelected(item);
    }
    getEventName();
    getActivityTitleForAnalytics();
    return true;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Sets up the controls and list, restores saved state, then either starts an asynchronous
    // playlist load or builds the playlist synchronously.
    super.onCreate(savedInstanceState);
    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio522362_activity_title);

    final ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
    if (controlsStub != null) {
      controlsStub.setLayoutResource(R.layout.music_controls);
      // The inflated controls keep the id from their own layout.
      controlsStub.setInflatedId(View.NO_ID);
      if (controlsStub.inflate() == null) {
        controlsStub.setVisibility(View.GONE);
      }
    }
    if (playButton == null)
      playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null)
      pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }

    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null)
      prevButton.setOnClickListener(this);
    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null)
      nextButton.setOnClickListener(this);
    ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null)
      shuffleIndicator.setOnClickListener(this);
    ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null)
      repeatIndicator.setOnClickListener(this);

    // trackList must be set here, before onStart and the service callbacks, since later code calls
    // trackList.getAdapter() without a null check.
    trackList = (RecyclerView) findViewById(R.id.recycler);

    // Optimization
    trackList.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    trackList.setLayoutManager(layoutManager);

    // Ensure shareSourceId is initialized to source of this page
    if (shareSourceId == -1) {
      shareSourceId = AppLabels.getLabelId(this);
    }
    boolean doInfoTask;
    // Restores what onSaveInstanceState wrote, under the same keys.
    if (savedInstanceState != null) {
      doInfoTask = savedInstanceState.getBoolean("ShowingTrackInfo"); //$NON-NLS-1$
      showingTrackInfo = doInfoTask;
      lastBadHtml = savedInstanceState.getString("LastBad7Html"); //$NON-NLS-1$
      pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo"); //$NON-NLS-1$
      // A saved pendingItem means a metadata fetch was under way, which counts as track info
      // activity.
      if (pendingItem != null)
        doInfoTask = true;
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle"); //$NON-NLS-1$
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum"); //$NON-NLS-1$
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist"); //$NON-NLS-1$
      trackInfoYear = savedInstanceState.getString("TrackInfoYear"); //$NON-NLS-1$
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast"); //$NON-NLS-1$
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription"); //$NON-NLS-1$
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0); //$NON-NLS-1$
      statusText = savedInstanceState.getString("StatusText"); //$NON-NLS-1$
      if (statusText != null)
        setTrackTitle(statusText);
      refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady"); //$NON-NLS-1$
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction"); //$NON-NLS-1$
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable"); //$NON-NLS-1$
    } else {
      doInfoTask = false;
    }
    Intent intent = getIntent();
    if (intent != null) {
      // Track to autoplay from the launching intent, or -1.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1); //$NON-NLS-1$
      intent.getBooleanExtra("fromNotification", false); //$NON-NLS-1$
    }
    startPlayback = false;
    // If the manager is not already loading, an expandable playlist is requested from it with a
    // one-day max age, or 0 when track info was showing or being fetched; otherwise the playlist
    // is built from the four resource arrays and shown at once.
    if (!Audio522362_PlaylistManager.isLoading(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio522362_track_types, R.array.Audio522362_track_files);

      if (playlistExpandable) {
        needRefreshAction = true;
        // Too many track references, we need to expand into a more manageable playlist
        loadPlaylist(!showingTrackInfo && !doInfoTask ? 86400000L : 0L);
      } else {
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistKey = "Audio522362/playlist_961645_592877_522362"; //$NON-NLS-1$
        final Playlist.PlaylistExpander tracks = expander.fromResources(this, R.array.Audio522362_track_files, R.array.Audio522362_track_titles, R.array.Audio522362_track_descriptions, R.array.Audio522362_track_types);
        tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
        tracks.shuffleMode = getShuffleMode();
        tracks.repeatMode = getRepeatMode();
        tracks.ownerClassName = getClass().getName();
        playlist = tracks.build();
        refreshPlaylistView();
      }
    } else {
      // Need to continue waiting for the playlist
      if (savedInstanceState == null) {
        needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio522362_track_types, R.array.Audio522362_track_files);
      }
      if (Audio522362_PlaylistManager.isExpanding(this))
        startRefreshAnimation();
    }
    // Volume keys on this screen adjust the music stream.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    // Get the orientation of the hardware
    final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null)
      rotation = display.getRotation();

    // Initialize colors based on theme
    applyThemeColors(-1);
  } // end onCreate

  @Override
  protected Dialog onCreateDialog(int id) {
    // Dialog 2 shows track info; its view is kept in trackInfoView so onPrepareDialog and
    // onSaveInstanceState can reach its fields.
    if (id == 2) { // track info
      this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      return new AlertDialog.Builder(this)
          .setTitle(R.string.track_info_dialog_title)
          .setView(this.trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int which) {
              Audio522362.this.showingTrackInfo = false;
            }
          })
          .setOnCancelListener(new DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface dialog) {
              Audio522362.this.showingTrackInfo = false;
            }
          })
          .create();
    } else if (id == 3) { // getting track info
      // Dialog 3 is an indeterminate progress dialog shown while the metadata task runs.
      final ProgressDialog result = new ProgressDialog(this);
      result.setMessage(getString(R.string.getting_track_info));
      result.setIndeterminate(true);
      result.setOnCancelListener(new DialogInterface.OnCancelListener() {
        public final void onCancel(DialogInterface dialog) {
          if (Audio522362.this.infoTask != null) {
            Audio522362.this.infoTask.cancel(true);
            Audio522362.this.infoTask = null;
            Audio522362.this.pendingItem = null;
            // removeDialog discards the managed dialog, so the next showDialog(3) builds a new
            // one.
            Audio522362.this.removeDialog(3);
          }
        }
      });
      return result;
    } else
      return super.onCreateDialog(id);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    final MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    // Share is forced onto the action bar with its own icon, or removed when sharing is off.
    if (shareMenuEnabled) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else
      menu.removeItem(R.id.share);
    // The refresh item is kept only for expandable playlists; a deferred animation start is
    // applied now that the item exists.
    if (needRefreshAction) {
      refreshItem = menu.findItem(R.id.refresh);
      if (refreshAnimating)
        startRefreshAnimation();
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * Cancels any metadata task so its callback does not act on a destroyed activity.
   */
  @Override
  protected void onDestroy() {
    if (infoTask != null) {
      infoTask.cancel(true);
      infoTask = null;
    }
    pendingItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Handle item selection
    switch (item.getItemId()) {
    case R.id.goto_current_track:
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      return true;
    case R.id.refresh:
      // Remember current position so list can be restored
      savePlaylistPosition();
      expandPlaylist();
      getEventName();
      getActivityTitleForAnalytics();
      return true;
    case R.id.repeat_mode_all:
      // Repeat choices apply only with a playlist; without one they fall through to super.
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        return true;
      }
      break;
    case R.id.repeat_mode_off:
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        return true;
      }
      break;
    case R.id.repeat_mode_single:
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        return true;
      }
      break;
    case R.id.share: {
      // When Audio is playing, share the current track name and address
      String data = ""; //$NON-NLS-1$
      // While the service has a prepared track its now-playing text is used, plus the URI when the
      // item is remote; otherwise the selected track of this playlist is described.
      if (audioService != null && audioService.isPrepared()) {
        String title = audioService.getNowPlayingText();
        if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
          data = getString(R.string.listening_to, title);
        }
        final AudioItem info = audioService.getCurrentItem();
        if (info != null && info.isRemote()) {
          if (data.length() > 0)
            data += " "; //$NON-NLS-1$
          data += info.uri;
        }
      } else if (playlist != null && playlist.getCurrentIndex() != -1) {
        // When Audio is stopped, share the current track selected by user
        data = describeTrack(playlist.getCurrentItem());
      }
      if (data.length() == 0) {
        data = getString(R.string.listening_to, AppLabels.getLabel(this, shareSourceId));
      }
      final Intent intent = new Intent(Intent.ACTION_SEND);
      intent.setType("text/plain"); //$NON-NLS-1$
      intent.putExtra(Intent.EXTRA_TEXT, data);
      startActivity(intent);
      return true;
    }
    // The shuffle choices change the mode, then still return super's result.
    case R.id.shuffle_mode_off:
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      break;
    case R.id.shuffle_mode_on:
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      break;
    case R.id.stop:
      if (audioService != null) {
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
      return true;
    default:
      break;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onPause() {
    // Keeps the list position so refreshPlaylistView can restore it.
    super.onPause();
    // When pausing us, save playlist location
    savePlaylistPosition();
    retaining = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    // Dialog 2 is filled from the trackInfo fields every time it is shown, including after
    // recreation.
    if (id == 2) {
      if (showingTrackInfo && trackInfoView != null) {
        TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (textView != null)
          textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
        View headingView = trackInfoView.findViewById(R.id.artist_heading);
        View dividerView = trackInfoView.findViewById(R.id.artist_line);
        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (headingView != null) headingView.setVisibility(View.VISIBLE);
          if (dividerView != null) dividerView.setVisibility(View.VISIBLE);
          if (textView != null) {
            textView.setText(trackInfoArtist);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (headingView != null) headingView.setVisibility(View.GONE);
          if (dividerView != null) dividerView.setVisibility(View.GONE);
          if (textView != null) textView.setVisibility(View.GONE);
        }
        headingView = trackInfoView.findViewById(R.id.album_heading);
        dividerView = trackInfoView.findViewById(R.id.album_line);
        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (headingView != null) headingView.setVisibility(View.VISIBLE);
          if (dividerView != null) dividerView.setVisibility(View.VISIBLE);
          if (textView != null) {
            textView.setText(trackInfoAlbum);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (headingView != null) headingView.setVisibility(View.GONE);
          if (dividerView != null) dividerView.setVisibility(View.GONE);
          if (textView != null) textView.setVisibility(View.GONE);
        }
        headingView = trackInfoView.findViewById(R.id.year_heading);
        dividerView = trackInfoView.findViewById(R.id.year_line);
        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (headingView != null) headingView.setVisibility(View.VISIBLE);
          if (dividerView != null) dividerView.setVisibility(View.VISIBLE);
          if (textView != null) {
            textView.setText(trackInfoYear);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (headingView != null) headingView.setVisibility(View.GONE);
          if (dividerView != null) dividerView.setVisibility(View.GONE);
          if (textView != null) textView.setVisibility(View.GONE);
        }
        headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
        dividerView = trackInfoView.findViewById(R.id.shoutcast_line);
        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (headingView != null) headingView.setVisibility(View.VISIBLE);
          if (dividerView != null) dividerView.setVisibility(View.VISIBLE);
          if (textView != null) {
            textView.setText(trackInfoShoutcast);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (headingView != null) headingView.setVisibility(View.GONE);
          if (dividerView != null) dividerView.setVisibility(View.GONE);
          if (textView != null) textView.setVisibility(View.GONE);
        }
        headingView = trackInfoView.findViewById(R.id.description_heading);
        dividerView = trackInfoView.findViewById(R.id.description_line);
        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (headingView != null) headingView.setVisibility(View.VISIBLE);
          if (dividerView != null) dividerView.setVisibility(View.VISIBLE);
          if (textView != null) {
            textView.setText(trackInfoDescription);
            textView.setVisibility(View.VISIBLE);
            // The scroll is posted so it runs after the description text has been set and
            // measured.
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
              scrollView.post(new Runnable() {
                public final void run() {
                  scrollView.scrollTo(0, Audio522362.this.trackInfoScrollY);
                }
              });
          }
        } else {
          if (headingView != null) headingView.setVisibility(View.GONE);
          if (dividerView != null) dividerView.setVisibility(View.GONE);
          if (textView != null) textView.setVisibility(View.GONE);
        }
      }
    } else if (id == 3) {
      // Dialog 3 starts the fetch for pendingItem; each path ends in a callback, the fallback or
      // showTrackInfo.
      final AudioItem item = pendingItem;
      if (item != null) {
        if (item.playerType.isLiveStream()) {
          // Live streams are queried only when their address differs from lastBadHtml; otherwise
          // empty stats are shown right away.
          if (isNewHtml(item.uri)) {
            // Query the stream for additional track info
            pendingItem = item;
            final StreamInfoTask task = new StreamInfoTask(new Audio522362StreamInfoCallback(this, item));
            infoTask = task;
            task.execute(new String[] { item.uri });
            return;
          }
          // No data available
          showTrackInfo(item, StreamStats.empty());
          return;
        }
        pendingItem = item;
        final Audio522362TrackInfoCallback listener = new Audio522362TrackInfoCallback(this, item);
        if (item.isAsset()) {
          final AssetMetadataTask task = new AssetMetadataTask(listener);
          infoTask = task;
          try {
            final String folder = playlist != null ? playlist.folder : null;
            // The asset path is prefixed with the playlist folder when one is set: folder audio
            // and uri x.mp3 give audio/x.mp3, an empty folder gives x.mp3.
            final String path = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri; //$NON-NLS-1$ //$NON-NLS-2$
            task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
            return;
          } catch (IOException e) {
            e.printStackTrace();
            infoTask = null;
            pendingItem = null;
            if (handler != null) {
              handler.post(new Audio522362TrackInfoFallback(this, item));
            }
            return;
          }
        }
        // Anything else is neither a live stream nor an asset, so its URI goes to
        // RemoteMetadataTask.
        final RemoteMetadataTask task = new RemoteMetadataTask(listener);
        infoTask = task;
        task.execute(new String[] { item.uri });
        return;
      }
      // With no pending item, for example after the progress dialog was cancelled, the progress
      // dialog is removed and a toast says the track info could not be had.
      if (handler != null) {
        handler.post(new Audio522362TrackInfoError(this));
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Checks the submenu entries that match the current shuffle and repeat modes each time the
    // menu opens.
    final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null) {
      final SubMenu subMenu = shuffleItem.getSubMenu();
      if (subMenu != null) {
        final MenuItem checked = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (checked != null)
          checked.setChecked(true);
      }
    }
    final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null) {
      final SubMenu subMenu = repeatItem.getSubMenu();
      if (subMenu != null) {
        int checkedId = R.id.repeat_mode_off;
        // Any mode other than ONE_TRACK or ALL_TRACKS leaves the off entry checked.
        switch (getRepeatMode()) {
        case ONE_TRACK:
          checkedId = R.id.repeat_mode_single;
          break;
        case ALL_TRACKS:
          checkedId = R.id.repeat_mode_all;
          break;
        default:
          break;
        }
        final MenuItem checked = subMenu.findItem(checkedId);
        if (checked != null)
          checked.setChecked(true);
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  private boolean isNewHtml(String link) {
    // A null address is never new, so onPrepareDialog then shows empty stats.
    if (link == null) return false;
    return !link.equals(lastBadHtml);
  }

  private boolean cachedFileExists(String fileName) {
    // Needs a bound cache service and a non-empty file name; the file is resolved through the
    // service's getFilePath.
    return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
  }

  private void fillStreamInfo(AudioItem item, StreamStats stats) {
    String shoutcast;
    // StreamStats.empty() is compared by identity, so only that shared instance or null counts as
    // no data.
    if (stats != null && stats != StreamStats.empty()) {
      final String NEWLINE = System.getProperty("line.separator"); //$NON-NLS-1$
      // With a current song the title becomes the item title, a blank line, then the song; e.g.
      // title Station and song S give Station, blank line, S.
      trackInfoTitle = stats.getSongTitle().length() > 0 ? item.title + NEWLINE + NEWLINE + stats.getSongTitle() : item.title;
      shoutcast = new StringBuilder()
          .append(getString(stats.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(NEWLINE)
          .append(getString(R.string.metadata_current_listeners, Integer.valueOf(stats.currentListeners), Integer.valueOf(stats.uniqueListeners))).append(NEWLINE)
          .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(stats.peakListeners))).append(NEWLINE)
          .append(getString(R.string.metadata_max_listeners, Integer.valueOf(stats.maxListeners))).append(NEWLINE)
          .append(getString(R.string.metadata_bitrate, Integer.valueOf(stats.bitrate))).toString();
    } else {
      trackInfoTitle = item.title;
      shoutcast = ""; //$NON-NLS-1$
    }
    trackInfoShoutcast = shoutcast;
    // Stream info has no artist, album or year, so those sections are hidden in dialog 2.
    trackInfoArtist = ""; //$NON-NLS-1$
    trackInfoAlbum = ""; //$NON-NLS-1$
    trackInfoYear = ""; //$NON-NLS-1$
    trackInfoDescription = item.description;
  }

  /**
   * Ends the metadata fetch: clears the task and pending item, then on the main thread swaps
   * progress dialog 3 for info dialog 2 filled from the stats.
   */
  void showTrackInfo(final AudioItem pending, final StreamStats stats) {
    infoTask = null;
    pendingItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        public final void run() {
          Audio522362.this.removeDialog(3);
          fillStreamInfo(pending, stats);
          Audio522362.this.trackInfoScrollY = 0;
          Audio522362.this.showingTrackInfo = true;
          Audio522362.this.showDialog(2);
          isNewHtml(pending.uri);
        }
      });
    }
  }

  /**
   * Hands a newly loaded playlist to the service while keeping the track the service is on, so a
   * reload does not jump playback to another row.
   */
  private void syncServicePlaylist(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      final Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepare();
        // Compares against the playlist field, which the receiver has already set to newPlaylist;
        // a service list that does not match newPlaylist is left alone.
        if (!servicePlaylist.equals((Object) playlist)) {
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          // Keep the track that the service is on
          int index = servicePlaylist.getCurrentIndex();
          // When the service's index is missing or no longer points at its current item, that item
          // is looked up in the new list by identity and then by URI. For example, a track moved
          // from row 3 to row 5 gives index 5.
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
            final AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1)
                index = newPlaylist.indexOfUri(currentItem.uri);
            } else {
              index = -1;
            }
          }
          if (newPlaylist.isValidIndex(index))
            newPlaylist.setCurrentIndex(index);
        }
        // The new list also takes over the service's playback state before it is handed over.
        newPlaylist.playbackState = audioService.getPlaybackState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.startIndex = 0;
    }
  }

  /**
   * SEQUENTIAL shows the plain shuffle icon in the inactive color; SHUFFLE keeps the icon and uses
   * the accent color.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
    final ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (button != null) {
      int colorId;
      switch (shuffleMode) {
      case SEQUENTIAL:
        button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        colorId = inactiveColor;
        break;
      case SHUFFLE:
        colorId = accentColor;
        break;
      default:
        button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        return;
      }
      button.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Applies the mode to this playlist and to the service's copy, updates the indicator, persists
   * it under PLAYLIST_MODE, and shows the message if one was given.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
        playlist.shuffle();
    }
    Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
      // The service's copy is shuffled only when there is no local playlist or hasSameOrder
      // reports a different order, so a list already shuffled above is not shuffled twice.
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
        servicePlaylist.shuffle();
      }
    }
    // Update indicator to reflect new state
    updateShuffleIndicator(shuffleMode);

    final SharedPreferences settings = getPlayerPreferences();
    if (settings != null) {
      final SharedPreferences.Editor edit = settings.edit();
      if (edit != null) {
        edit.putString("PLAYLIST_MODE", shuffleMode.name()); //$NON-NLS-1$
        edit.commit();
      }
    }
    // Show new state to user
    if (message != null && message.length() > 0)
      showToast(message);
  }

  /**
   * ONE_TRACK switches to the repeat-one icon; OFF uses the inactive color and the other two modes
   * the accent color.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
    ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
    if (view != null) {
      int colorId;
      switch (repeatMode) {
      case OFF:
        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        colorId = inactiveColor;
        break;
      case ONE_TRACK:
        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        colorId = accentColor;
        break;
      case ALL_TRACKS:
        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
        colorId = accentColor;
        break;
      default:
        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        return;
      }
      view.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Applies the mode to the service and this playlist, updates the indicator, persists it under
   * REPEAT_MODE, and shows the message if one was given.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null)
      playlist.repeatMode = repeatMode;
    // Update indicator to reflect new state
    updateRepeatIndicator(repeatMode);

    // Save setting
    final SharedPreferences settings = getPlayerPreferences();
    if (settings != null) {
      final SharedPreferences.Editor edit = settings.edit();
      if (edit != null) {
        edit.putString("REPEAT_MODE", repeatMode.name()); //$NON-NLS-1$
        edit.commit();
      }
    }
    // Show new state to user
    if (message != null && message.length() > 0)
      showToast(message);
  }

  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      // Reuse a single toast so messages replace each other
      if (toast == null)
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT); //$NON-NLS-1$
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * The same listener serves both buttons and reads which one was pressed from its which argument;
   * the cancel listener covers back presses and outside taps.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener yesListener, DialogInterface.OnCancelListener cancelListener) {
    new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, yesListener)
        .setNegativeButton(android.R.string.cancel, yesListener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  private void applyThemeColors(int color) {
    // -1 means no color was supplied, so the accent color comes from the toolbar theme's text
    // color; without that theme the accent keeps its previous value.
    if (color == -1) {
      final int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
      if (theme != 0) {
        color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
        accentColor = color;
      }
    } else {
      accentColor = color;
    }
    // The inactive color starts equal to the accent and is then derived from it when the toolbar
    // theme resolves.
    inactiveColor = accentColor;
    final int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
    if (theme != 0) {
      inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, theme), accentColor);
    }
    ImageView playView = (ImageView) findViewById(R.id.play);
    if (playView != null)
      playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    ImageView pauseView = (ImageView) findViewById(R.id.pause);
    if (pauseView != null)
      pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    TextView titleView = (TextView) findViewById(R.id.track_title);
    if (titleView != null)
      titleView.setTextColor(accentColor);
    TextView currentView = (TextView) findViewById(R.id.time_current);
    if (currentView != null)
      currentView.setTextColor(accentColor);
    ImageView prevView = (ImageView) findViewById(R.id.prev);
    if (prevView != null)
      prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    ImageView nextView = (ImageView) findViewById(R.id.next);
    if (nextView != null)
      nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffleView != null)
      shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatView != null)
      repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    TextView totalView = (TextView) findViewById(R.id.time_total);
    if (totalView != null)
      totalView.setTextColor(accentColor);
  }

  private void updatePlayPauseButtons(boolean playing) {
    // The pause button shows only when the service plays this playlist; otherwise play is shown,
    // even while another list is playing.
    final boolean ours = playing && isPlayingThisPlaylist();
    // Show either the play or the pause button
    if (playButton == null)
      playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null) {
      if (ours)
        playButton.setVisibility(View.GONE);
      else
        playButton.setVisibility(View.VISIBLE);
    }
    if (pauseButton == null)
      pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null) {
      if (ours)
        pauseButton.setVisibility(View.VISIBLE);
      else
        pauseButton.setVisibility(View.GONE);
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retaining = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * For expandable playlists, an EXPANDED status re-runs the expansion and a SAVED status reloads
   * the file with a one-day max age.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdLoader.refresh();
      final PlaylistStatus status = Audio522362_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED)
        loadPlaylist(86400000L);
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Codes 1 to 3 map back to the sound types with the stored track index; an empty result array
    // means the request was cancelled. The pending pair is cleared for every code afterwards.
    switch (requestCode) {
    case 1:
      // If request is cancelled, the result arrays are empty.
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
      }
      break;
    case 2:
      // If request is cancelled, the result arrays are empty.
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
      }
      break;
    case 3:
      // If request is cancelled, the result arrays are empty.
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
      }
      break;
    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }
    pendingRequestCode = -1;
    pendingItemIndex = -1;
  }

  // outState used in onCreate
  @Override
  public void onSaveInstanceState(Bundle outState) {
    // Writes the keys onCreate reads back; pendingItem is written only when a fetch is under way,
    // which onCreate uses to resume it.
    super.onSaveInstanceState(outState);
    if (pendingItem != null)
      outState.putParcelable("GettingTrackInfo", pendingItem); //$NON-NLS-1$
    outState.putString("LastBad7Html", lastBadHtml); //$NON-NLS-1$
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo); //$NON-NLS-1$
    if (showingTrackInfo && trackInfoView != null) {
      final View scrollView = trackInfoView.findViewById(R.id.scrollview);
      // The dialog's scroll offset is read here because the view is lost with the activity.
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY); //$NON-NLS-1$
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle); //$NON-NLS-1$
    outState.putString("TrackInfoAlbum", trackInfoAlbum); //$NON-NLS-1$
    outState.putString("TrackInfoArtist", trackInfoArtist); //$NON-NLS-1$
    outState.putString("TrackInfoYear", trackInfoYear); //$NON-NLS-1$
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast); //$NON-NLS-1$
    outState.putString("TrackInfoDescription", trackInfoDescription); //$NON-NLS-1$
    outState.putBoolean("StartProgressWhenActionReady", refreshAnimating); //$NON-NLS-1$
    outState.putBoolean("NeedRefreshAction", needRefreshAction); //$NON-NLS-1$
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable); //$NON-NLS-1$
    // preserve currently used player status title
    outState.putString("StatusText", statusText); //$NON-NLS-1$
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Binds to AudioService, registers the three local receivers, then syncs the UI with whatever
    // the service already holds.
    playbackMode = PodcastPreferences.getPlayerType(this);

    // Bind to player service
    if (!serviceBound && !bindRequested) {
      bindRequested = true;
      final Intent intent = new Intent("com.quaririx.eid.al.fitr.takbeer.mecca.offline.audio.action.START", null, this, AudioService.class); //$NON-NLS-1$
      intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.PLAYER_TYPE", 0); //$NON-NLS-1$
      bindService(intent, playerConnection, BIND_AUTO_CREATE);
    }
    if (audioReceiver == null) {
      final IntentFilter filter = new IntentFilter("com.quaririx.eid.al.fitr.takbeer.mecca.offline.broadcast.STATE_CHANGED"); //$NON-NLS-1$
      filter.addAction("com.quaririx.eid.al.fitr.takbeer.mecca.offline.broadcast.NOW_PLAYING_TEXT_CHANGED"); //$NON-NLS-1$
      filter.addAction("com.quaririx.eid.al.fitr.takbeer.mecca.offline.broadcast.POSITION_CHANGED"); //$NON-NLS-1$
      filter.addAction("com.quaririx.eid.al.fitr.takbeer.mecca.offline.broadcast.TRACK_CHANGED"); //$NON-NLS-1$
      filter.addAction("com.quaririx.eid.al.fitr.takbeer.mecca.offline.broadcast.ERROR"); //$NON-NLS-1$
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null)
        broadcastManager.registerReceiver(audioReceiver, filter);
    }
    if (ringtoneReceiver == null) {
      final IntentFilter filter = new IntentFilter("com.quaririx.eid.al.fitr.takbeer.mecca.offline.SetRingtoneService.RINGTONE_SET"); //$NON-NLS-1$
      filter.addAction("com.quaririx.eid.al.fitr.takbeer.mecca.offline.SetRingtoneService.ERROR"); //$NON-NLS-1$
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null)
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
    }
    if (playlistReceiver == null) {
      final IntentFilter filter = new IntentFilter("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522362.PlaylistManager.broadcast.PLAYLIST_LOADED"); //$NON-NLS-1$
      filter.addAction("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522362.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"); //$NON-NLS-1$
      filter.addAction("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522362.PlaylistManager.broadcast.PLAYLIST_SAVED"); //$NON-NLS-1$
      filter.addAction("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522362.PlaylistManager.broadcast.PLAYLIST_EXPANDED"); //$NON-NLS-1$
      filter.addAction("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522362.PlaylistManager.broadcast.ERROR"); //$NON-NLS-1$
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null)
        broadcastManager.registerReceiver(playlistReceiver, filter);
    }
    updatePlaybackUi();
  }

  @Override
  protected void onStop() {
    super.onStop();

    // Save expanded playlist if it needs to be saved
    if (playlistExpandable && !Audio522362_PlaylistManager.isSaving(this))
      savePlaylist();

    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }

    // Unbinds also when only the request was made, since bindService registered the connection
    // either way.
    if (serviceBound || bindRequested) {
      unbindService(playerConnection);
      serviceBound = false;
      bindRequested = false;
    }
    // Unregister receivers
    if (audioReceiver != null) {
      broadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }
    if (ringtoneReceiver != null) {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // Clear view fields
    trackTitleView = null;
    seekBar = null;

    stopBlinking();
    stopRefreshAnimation();
  }

  @Override
  protected void onToolbarSwatchReady(int swatchColor, int themeColor) {
    // -1 means no swatch color; the controls background then keeps its color, while themeColor
    // still passes through, where -1 makes applyThemeColors read the theme.
    if (swatchColor != -1) {
      toolbarColor = swatchColor;
      LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
      if (layout != null)
        layout.setBackgroundColor(toolbarColor);
    }
    // Update colors based on theme
    applyThemeColors(themeColor);
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio"; //$NON-NLS-1$
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected void onUserLeaveHint() {
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if (!"com.quaririx.eid.al.fitr.takbeer.mecca.offline.SetRingtoneService.RINGTONE_SET".equals(action)) { //$NON-NLS-1$
        "com.quaririx.eid.al.fitr.takbeer.mecca.offline.SetRingtoneService.ERROR".equals(action); //$NON-NLS-1$
      }
    }
  }

  /**
   * Receives Audio522362_PlaylistManager results and installs a loaded or expanded playlist in the
   * screen and the service.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if ("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522362.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) { //$NON-NLS-1$
        // Figure out whether we need to hand the new list to the service
        boolean startPlayback = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
        final Playlist.RepeatMode repeatMode = getRepeatMode();
        final Playlist.ShuffleMode shuffleMode = getShuffleMode();
        // Replace the list
        Playlist currentPlaylist = Audio522362_PlaylistManager.getCurrentPlaylist();
        if (currentPlaylist != null) {
          playlist = currentPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // Order matters: the service sync sees the new list before refreshPlaylistView runs
          // autoplay against the service.
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          updateModeIndicators();
          // The loaded list is written back to its file right after being installed.
          savePlaylist();
          if (startPlayback) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
          updatePlaybackUi();
          if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            startBlinking();
          }
        }
        return;
      }
      if ("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522362.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) { //$NON-NLS-1$
        // No saved playlist could be loaded, so it is expanded from the resource arrays instead.
        expandPlaylist();
        return;
      }
      if ("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522362.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) { //$NON-NLS-1$
        boolean startPlayback = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
        final Playlist.RepeatMode repeatMode = getRepeatMode();
        final Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist currentPlaylist = Audio522362_PlaylistManager.getCurrentPlaylist();
        if (currentPlaylist != null) {
          playlist = currentPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          updateModeIndicators();
          if (startPlayback) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }
        // Expansion is done, so the refresh item is enabled again.
        stopRefreshAnimation();
        return;
      }
      // Only the ERROR action passes this test; its STATUS extra must name a PlaylistStatus
      // constant, and only ERROR_EXPANDING changes anything.
      if (!"com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522362.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) //$NON-NLS-1$
          && "com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522362.PlaylistManager.broadcast.ERROR".equals(action)) { //$NON-NLS-1$
        final String status = intent.getStringExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.STATUS"); //$NON-NLS-1$
        if (status != null) {
          final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
          switch (playlistStatus) {
          case ERROR_EXPANDING:
            // Stop animating the refresh button
            stopRefreshAnimation();
            break;
          case ERROR_SAVING:
          case ERROR_LOADING:
          default:
            break;
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Reflects AudioService broadcasts in the controls, but only while the service plays this
   * playlist.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      // Only worry about broadcasts for our playlist
      if (!isPlayingThisPlaylist())
        return;
      if ("com.quaririx.eid.al.fitr.takbeer.mecca.offline.broadcast.STATE_CHANGED".equals(action)) { //$NON-NLS-1$
        final String stateName = intent.getStringExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.STATE"); //$NON-NLS-1$
        intent.getIntExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.PLAYER_TYPE", 0); //$NON-NLS-1$
        // The STATE extra must name an AudioService.PlaybackState constant; each state sets the
        // title, buttons, seek bar and blinking, and every state redraws the rows.
        switch (AudioService.PlaybackState.valueOf(stateName)) {
        case Preparing:
          if (audioService != null)
            setTrackTitle(audioService.getNowPlayingText());
          updatePlayPauseButtons(true);
          stopBlinking();
          if (seekBar != null)
            seekBar.setProgress(0);
          setCurrentTime("0:00"); //$NON-NLS-1$
          break;
        // A stop clears the title to blank, unless it already shows no_track.
        case Stopped:
          resetSeekBar();
          updatePlayPauseButtons(false);
          stopBlinking();
          if (statusText != null && !statusText.equals(getString(R.string.no_track)))
            setTrackTitle(""); //$NON-NLS-1$
          break;
        case Playing:
          updatePlaybackUi();
          updatePlayPauseButtons(true);
          stopBlinking();
          break;
        case Paused:
          updatePlayPauseButtons(false);
          startBlinking();
          break;
        default:
          break;
        }
        RecyclerView.Adapter adapter = trackList.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
        return;
      }
      if ("com.quaririx.eid.al.fitr.takbeer.mecca.offline.broadcast.POSITION_CHANGED".equals(action)) { //$NON-NLS-1$
        if (seekBar != null) {
          // The position arrives in milliseconds and moves the bar and the elapsed time label
          // together.
          final int millis = intent.getIntExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.SEEK_POSITION", 0); //$NON-NLS-1$
          seekBar.setProgress(millis);
          setCurrentTime(TimeFormatter.format(millis));
        }
        return;
      }
      if ("com.quaririx.eid.al.fitr.takbeer.mecca.offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) { //$NON-NLS-1$
        String displayText = intent.getStringExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.NOW_PLAYING_TEXT"); //$NON-NLS-1$
        // Empty text shows no_track; while the service is stopped and the title is not no_track,
        // the title is blanked instead.
        if (displayText == null || displayText.length() == 0)
          displayText = getString(R.string.no_track);
        else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
            && statusText != null && !statusText.equals(getString(R.string.no_track)))
          displayText = ""; //$NON-NLS-1$
        setTrackTitle(displayText);
        return;
      }
      // Only the ERROR action passes this test; its message, when present, replaces the title.
      if (!"com.quaririx.eid.al.fitr.takbeer.mecca.offline.broadcast.TRACK_CHANGED".equals(action) //$NON-NLS-1$
          && "com.quaririx.eid.al.fitr.takbeer.mecca.offline.broadcast.ERROR".equals(action)) { //$NON-NLS-1$
        final String errorMessage = intent.getStringExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.ERROR_MESSAGE"); //$NON-NLS-1$
        if (errorMessage != null)
          setTrackTitle(errorMessage);
      }
    }
  } // end AudioServiceReceiver

  /**
   * Worker task to sync the state of cache items with the list of tracks, fixing up any disagreement.
   */
  final class CacheSyncTask extends AsyncTask {
    /**
     * Owning activity whose playlist, cache service and audio service the task reads; it must be
     * set before execute.
     */
    Audio522362 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
      boolean result = false;

      // Needs both a playlist and a cache service; the result reports whether any cache entry was
      // changed.
      if (activity.playlist != null && activity.cacheService != null) {
        final boolean keepCached = CacheSettings.isCacheEnabled();
        final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
        if (activity.audioService != null) {
          final boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          // Without this playlist playing, the current item is AudioItem.empty(), so no row counts
          // as current.
          final AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          final int count = activity.playlist.size();
          for (int i = 0; i < count && !isCancelled(); i++) {
            final AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              final String url = item.uri;
              final boolean isCurrentItem = item.isSameAs(currentItem);
              if (activity.cacheService.hasItem(url)) {
                final CacheItem cacheItem = activity.cacheService.getItem(url);
                if (cacheItem.keep) {
                  // A kept entry stays kept only while caching is enabled and its file still
                  // exists; otherwise the keep flag is cleared.
                  final boolean flagOK = keepCached && activity.cachedFileExists(cacheItem.fileName);
                  if (!flagOK) {
                    activity.cacheService.setItemFlag(url, false);
                    result = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  // A downloaded entry that is not yet kept is flagged as kept when its file
                  // exists, or reset to NONE when it does not.
                  final boolean flagOK = keepCached && activity.cachedFileExists(cacheItem.fileName);
                  if (flagOK)
                    activity.cacheService.setItemFlag(url, true);
                  else
                    activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                  result = true;
                }
                final CacheItem.CacheState cacheState = cacheItem.state;
                // Queued entries start downloading when auto download is on and the track can be
                // cached and is not live; a PLAYING or STREAMING entry that is not the service's
                // current track is set to STOPPED.
                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                  if (item.isCacheable() && !item.playerType.isLiveStream())
                    activity.cacheService.startDownload(item.uri);
                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                    && (!playingThisPlaylist || !isCurrentItem)) {
                  // Make sure the playing or streaming state is consistent with the service
                  activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                  result = true;
                }
              }
              // The current track's entry takes its state from the service: STREAMING or PLAYING
              // while playing, PAUSED while paused.
              if (playingThisPlaylist && isCurrentItem) {
                // Fix up differences between the current track and the current item
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming())
                    activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                  else
                    activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                  result = true;
                } else if (activity.audioService.isPaused()) {
                  activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                  result = true;
                }
              }
            } // end if item
          } // end for
        } else {
          // Use the playlist itself and cache service to determine which items are cached
          final int count = activity.playlist.size();
          // Without a service only the keep and downloaded reconciliation runs; entries already in
          // order are skipped with continue, so only changes set the result.
          for (int i = 0; i < count && !isCancelled(); i++) {
            final AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              final String url = item.uri;
              if (activity.cacheService.hasItem(url)) {
                final CacheItem cacheItem = activity.cacheService.getItem(url);
                if (cacheItem.keep) {
                  final boolean flagOK = keepCached && activity.cachedFileExists(cacheItem.fileName);
                  if (flagOK)
                    continue;
                  activity.cacheService.setItemFlag(url, false);
                } else {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                    continue;
                  final boolean flagOK = keepCached && activity.cachedFileExists(cacheItem.fileName);
                  if (flagOK)
                    activity.cacheService.setItemFlag(url, true);
                  else
                    activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                }
                result = true;
              }
            }
          }
        }
      } else if (activity.playlist != null) {
        AudioCacheService cacheService = activity.cacheService;
      }

      return new Boolean(result);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
      // Redraws the rows only for an uncancelled run that changed something, and only while the
      // list view exists.
      if (!isCancelled() && (Boolean) result && activity.trackList != null) {
        RecyclerView.Adapter adapter = activity.trackList.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    } // end onPostExecute
  } // end class CacheSyncTask
} // end of Audio522362 class
