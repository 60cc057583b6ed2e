/*
 * Shows one playlist of audio tracks in a list with play, pause, stop, previous, next, shuffle and
 * repeat controls, and drives playback by sending intents to a bound AudioService. The playlist is
 * either built directly from resource arrays or loaded and expanded by
 * Audio522359_PlaylistManager, whose results arrive as local broadcasts that
 * PlaylistManagerReceiver adopts and hands to the service through syncServicePlaylist.
 * AudioServiceReceiver turns state, position and title broadcasts into control updates, and it
 * ignores every broadcast unless the service holds this activity's playlist. Shuffle and repeat
 * modes persist in shared preferences and are pushed to both the local and the service playlist.
 * Receivers and the service binding live from onStart to onStop, and context menu entries share a
 * track, fetch its info, manage its cache entry or set it as a ringtone, notification or alarm
 * sound after the needed permission steps.
 */
package com.quaririx.eid.al.fitr.takbeer.mecca.offline;

import android.Manifest;
import android.app.Activity;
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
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
 *
 * A main activity, shows a list of tracks in a playlist
 *
 */
public class Audio522359 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnTrackContextMenuListener {

    /**
     * -1 means the label id has not been looked up yet; onCreate fills it once through AppLabels,
     * and the share actions use it as a fallback message when a track yields no text.
     */
    int appLabel = -1;

    private static boolean initialized = true;

    /**
     * The ringtone type (1 to 3) waiting on a settings or storage permission answer; -1 means
     * nothing is pending, and every outcome of the permission flow resets it.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist index that goes with pendingRequestCode; -1 when nothing is pending.
     * onRequestPermissionsResult reads it after the system answers, so it must survive until then.
     */
    private int pendingIndex = -1;

    /**
     * Static, so one helper serves every instance; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    /**
     * Replaced in onStart with the value from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Must exist in the layout: onCreate configures it without a null check, and several handlers
     * call getAdapter on it directly.
     */
    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * The activity's own playlist. It stays null until onCreate builds it from resources or the
     * playlist manager reports a load or expansion, and onServiceConnected may swap it for the
     * service's instance when both describe the same playlist, so both then share one cursor.
     */
    private Playlist playlist;


    /**
     * Created on first use in showToast and reused, so each new message updates the same toast
     * instead of making a new one.
     */
    private Toast toast = null;

    // Broadcast receivers
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Like the other two receivers, non-null only between registration in onStart and
     * unregistration in onStop; onStart's null checks keep a receiver from being registered twice.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * All three receivers use this local manager, so only broadcasts sent inside the app reach
     * them.
     */
    private LocalBroadcastManager localBroadcastManager;

    // Use the active theme to color toolbar and background
    private int toolbarColor;
    /**
     * Starting value only; applyTheme overwrites it in onCreate and again from
     * onToolbarSwatchReady.
     */
    private int activeColor = 0xdfffffff;
    /**
     * Colour of the shuffle and repeat icons when their mode is off; applyTheme derives it from
     * activeColor.
     */
    private int inactiveColor = 0xdfffffff;

    /**
     * True only between the connection callbacks; onServiceDisconnected clears it without dropping
     * audioService.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before any callback arrives, so onStart does not bind
     * twice and onStop still unbinds a connection that has not completed.
     */
    private boolean bindRequested = false;
    /**
     * Null until playerConnection connects and set back to null in onDestroy; most controls check
     * it before sending commands.
     */
    private AudioService audioService;

    /**
     * These five flags gate the matching context menu entries and the share item in the options
     * menu; all start true and nothing in the activity changes them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInMenu = true;

    /**
     * Mirrors the last text passed to setTrackTitle and is saved with the instance state; several
     * branches compare it with the no_track string to tell a real title from the idle text.
     */
    String statusText;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheState cacheState;
    /**
     * Cancelled and dropped in onStop so a background pass does not outlive the visible screen.
     */
    private CacheSyncTask cacheTask;

    /**
     * Both fields are set by cacheConnection when that connection completes; cacheBound goes false
     * again on disconnect.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;

    /**
     * Inflated in onCreateDialog for the track info dialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;

    /**
     * Vertical scroll of the info dialog, saved while the dialog shows and reapplied after layout
     * in onPrepareDialog; showStreamInfo resets it to 0 for new content.
     */
    int trackInfoScrollY;
    /**
     * These six strings hold the info dialog's content; they are saved and restored with the
     * instance state, and onPrepareDialog hides any section whose string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The track whose info is being fetched; it is saved as a parcelable so a fetch interrupted by
     * recreation can be shown again, and it is cleared when the fetch is cancelled, fails or
     * finishes.
     */
    AudioItem pendingTrack;
    /**
     * The running metadata fetch, kept so cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask currentTask;

    // We save the webpage when we find bogus HTML, to avoid checking again
    volatile String lastBadHtml;

    // If true, we loaded the playlist from a file, and can start a background expansion
    private boolean playlistExpandable;

    // If true, start playing when the playlist is loaded
    private boolean autoPlayPending;

    // If true, we are hanging on to this activity across an orientation change
    private boolean retainedForConfig;

    // If true, the refresh/get files item in the options menu should spin
    private boolean progressPending;

    // If true, we expect to need the refresh/get files item in the options menu
    private boolean needRefresh;

    // If true, we are showing the track info dialog
    boolean showingTrackInfo;

    /**
     * The seek bar and the cached text views below are looked up lazily; onStop drops seekBar and
     * trackTitleView so the next refresh finds them again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private MenuItem refreshItem;
    /**
     * Exactly one of these two buttons is visible at a time; updatePlayControls decides which.
     */
    private ImageButton playButton, pauseButton;

    /**
     * Toggled by each blinker run; false at start, so the first run hides the current time and the
     * second shows it again.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so work posted here from callbacks runs on the main thread.
     */
    private final Handler handler = new Handler();
    /**
     * Screen rotation at creation time, recorded in onCreate.
     */
    private int lastRotation = -1;

    // Set >= 0 when we've requested auto-play
    private int autoPlayIndex = -1;

    /**
     * Returns a string suitable for use as a key in Analytics
     * @return  a non-null string
     */
    private static String eventName() {
        // Yields "audio_event"; callers discard the value.
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Dispatches every control button by view id; a null view does nothing.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            // Play hands the activity's playlist to the service first, then starts the play action
            // at the playlist's current index with player type 0.
            if (v.getId() == R.id.play) {
                if (audioService != null) {
                    if (playlist != null)
                        audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Without a playlist the service is asked to play index 0.
                    int index = playlist != null ?
                            playlist.getCurrentIndex() : 0;
                    i.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.TRACK_INDEX", index);
                    i.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.PLAYER_TYPE", 0);
                    startService(i);
                    eventName();
                    getActivityTitleForAnalytics();
                }
            } else if (v.getId() == R.id.pause) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(i);
                }
            } else if (v.getId() == R.id.stop) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
            } else if (v.getId() == R.id.prev) {
                // When the service is playing this playlist it moves the cursor itself; otherwise
                // only the local cursor moves and the list is redrawn so the highlighted row
                // follows it.
                if (isPlayingThisPlaylist()) {
                    Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(i);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (v.getId() == R.id.next) {
                // Same split as previous; a local advance is tagged MANUAL so the playlist treats
                // it as a user skip.
                if (isPlayingThisPlaylist()) {
                    Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(i);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (v.getId() == R.id.indicator_shuffle) {
                // Toggles between the two modes: SEQUENTIAL becomes SHUFFLE and any other mode
                // becomes SEQUENTIAL, each with a toast.
                Playlist.ShuffleMode shuffle = shuffleMode();
                if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffle = Playlist.ShuffleMode.SHUFFLE;
                    String message = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(shuffle, message);
                } else {
                    shuffle = Playlist.ShuffleMode.SEQUENTIAL;
                    String message = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(shuffle, message);
                }

            } else if (v.getId() == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast for the
                // new mode.
                Playlist.RepeatMode repeat = repeatMode();

                switch (repeat) {
                    case OFF:
                        repeat = Playlist.RepeatMode.ONE_TRACK;
                        String message = getString(R.string.repeating_current_song);
                        setRepeatMode(repeat, message);
                        break;

                    case ONE_TRACK:
                        repeat = Playlist.RepeatMode.ALL_TRACKS;
                        message = getString(R.string.repeating_all_songs);
                        setRepeatMode(repeat, message);
                        break;

                    case ALL_TRACKS:
                        repeat = Playlist.RepeatMode.OFF;
                        message = getString(R.string.repeat_is_off);
                        setRepeatMode(repeat, message);
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Receives the AudioService binding requested in onStart or playTrack and reconciles the
     * activity's playlist with the service's.
     */
    private final ServiceConnection playerConnection
            = new ServiceConnection() {

        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {
            // The binder carries the service in its service field; the cast assumes AudioService
            // returns this binder type.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.service.get();
            serviceBound = true;

            // Controls are refreshed first so the seek bar and title reflect the service before
            // any auto-play starts.
            refreshControls();
            // A service already paused on this playlist gets the blinking time display, the same
            // signal the Paused broadcast gives.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // If the service already holds a non-empty playlist that is the same playlist, the
                // activity adopts the service's instance so list and service share one cursor; a
                // different non-empty playlist is left alone and not replaced.
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(audioServicePlaylist)) {
                        playlist = audioServicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                } else {
                    // A service with no playlist, or an empty one, receives the activity's
                    // playlist without auto-play.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // An index from the launching intent wins over the generic pending flag; both are
                // cleared so auto-play happens at most once per connection.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayPending = false;

                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Icons are set after the playlist is reconciled, from the modes stored in
            // preferences.
            setShuffleIcon(shuffleMode());
            setRepeatIcon(repeatMode());
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            serviceBound = false;
        }

    };

    /**
     * Connection for the cache service; once connected it selects and loads the cache files named
     * below.
     */
    private ServiceConnection cacheConnection
            = new ServiceConnection() {

        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.service.get();
            cacheBound = true;

            // The cache service first switches to audio_cache.dat and then loads this screen's own
            // cache file, in that order.
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.loadCache("Audio522359_cache.dat");

        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            cacheBound = false;
            // Clearing cacheState here means no stale cache state is kept after the service goes
            // away.
            cacheState = null;
        }

    };


    /**
     * Each run flips the current time view between visible and invisible; the Blinker repeats it
     * while playback is paused. Example: starting with blinkVisible false, runs go invisible,
     * visible, invisible.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {

                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Stops blinking and forces the time visible, so a blink stopped mid-cycle never leaves it
     * hidden; it does nothing until the time view has been looked up.
     */
    void stopBlink() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Updates position once and reposts itself every 1000 ms only while the service is playing, so
     * the loop ends by itself once playback stops or pauses.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {

                    int position = audioService.getPosition();
                    // -1 means the service has no position; the label then shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime(0 + ":" + "00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };


    /**
     * Sends the title to various places that need it
     * @param title     the non-null title
     */
    private void setTrackTitle(String title) {
        // statusText is updated even when the view is missing, so a restored title is still saved
        // again.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Sets the text for the total time display
     * @param totalTimeText     the non-null/empty total time
     */
    private void setTotalTime(String totalTimeText) {
        // Looks the view up lazily and silently skips layouts that lack it.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTimeText);
        }
    }

    /**
     * Loads the saved playlist
     * @param maxAge    the maximum age in milliseconds after which the playlist is always reloaded
     */
    private void loadPlaylistFile(final long maxAge) {
        // Asks the playlist manager to load the saved JSON file; PlaylistManagerReceiver handles
        // the outcome broadcasts, with PLAYLIST_NOT_LOADED falling back to loadPlaylist.
        Intent intent = new Intent("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522359.PlaylistManager.action.LOAD",
                null, this, Audio522359_PlaylistManager.class);
        intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.FILENAME", "Audio522359_playlist.json");

        // Age limit in milliseconds; onCreate passes 86,400,000 (24 hours) or 0 when track info is
        // pending.
        intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Rebuilds the playlist from resources through the manager: an empty playlist carrying the
     * key, modes and owner class is stored as the manager's current playlist, then EXPAND sends
     * the resource array ids.
     */
    private void loadPlaylist() {
        Intent expandIntent = new Intent("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522359.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio522359_PlaylistManager.class);
        // The same playlist key as the directly built playlist in onCreate.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistKey = "Audio522359/playlist_961645_592877_522359";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = shuffleMode();
        expander.repeatMode = repeatMode();
        expander.ownerClassName = getClass().getName();
        // Stored before the EXPAND intent is sent.
        Audio522359_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio522359_track_files);
        expandIntent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio522359_track_titles);
        expandIntent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio522359_track_descriptions);
        expandIntent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio522359_track_types);
        expandIntent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.FILENAME", "Audio522359_playlist.json");
        // Asks the manager to save after expanding, so the expanded result ends up in the same
        // JSON file.
        expandIntent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // Disables the refresh item until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
        // re-enables it.
        showRefreshProgress();
    }

    /**
     * Asks the playlist manager to save the current playlist
     */
    private void savePlaylist() {
        // Hands the activity's playlist to the manager through its static slot, then sends SAVE
        // with the same file name the load uses.
        Intent intent = new Intent("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522359.PlaylistManager.action.SAVE",
                null, this, Audio522359_PlaylistManager.class);
        intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.FILENAME", "Audio522359_playlist.json");
        Audio522359_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }


    /**
     * Starts a progress item spinning when we are downloading files
     */
    void showRefreshProgress() {
        // When the menu is not built yet, progressPending stays true and onCreateOptionsMenu calls
        // this again once refreshItem exists.
        progressPending = true;
        if (refreshItem != null) {
            refreshItem.setEnabled(false);
            progressPending = false;
        }
    }

    /**
     * Hides a currently spinning progress item
     */
    private void hideRefreshProgress() {
        // Re-enables the refresh item if the menu exists and drops any pending request.
        if (refreshItem != null) {
            refreshItem.setEnabled(true);
        }
        progressPending = false;
    }

    /**
     * Updates the controls reflecting the player state
     */
    private void refreshControls() {
        // Re-finds the seek bar every call, since onStop drops the cached reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {

            // Active controls only when the bound service holds this playlist; otherwise the else
            // branch resets everything to the idle state.
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                // Duration, position and title are read only from a prepared service; before that
                // the bar just sits at 0.
                if (audioService.isPrepared()) {
                    int totalServiceTime = audioService.getDuration();
                    seekBar.setMax(totalServiceTime);
                    // The title is taken from the service only when nothing real is shown yet, so
                    // a title or error text from a broadcast is not overwritten; playTrack clears
                    // trackTitleView to force this path.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }

                    String timeNow;
                    int currentServicePosition = audioService.getPosition();
                    // -1 means unknown position; bar and label fall back to 0 and 0:00.
                    if (currentServicePosition != -1) {
                        seekBar.setProgress(currentServicePosition);
                        timeNow = TimeFormatter.format(currentServicePosition);
                    } else {
                        seekBar.setProgress(0);
                        timeNow = 0 + ":" + "00";
                    }
                    setCurrentTime(timeNow);

                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        String totalTimeText = TimeFormatter.format(totalTime);
                        setTotalTime(totalTimeText);
                    } else {
                        setTotalTime(0 + ":" + "00");
                    }

                    // Starts the one-second progress loop only while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only drags by the user seek, and only while the service holds this playlist; the
                // time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar sb, int niceProgress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(niceProgress);
                            }
                            String timeNow;
                            timeNow = TimeFormatter.format(niceProgress);
                            setCurrentTime(timeNow);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar sb) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar sb) {
                    }
                });
                updatePlayControls(audioService.isPlaying());
            } else {
                // Idle state: disabled bar, play button, 0:00 times, no_track title, no blinking,
                // and a list redraw so no row stays highlighted.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayControls(false);
                setCurrentTime(0 + ":" + "00");
                setTotalTime(0 + ":" + "00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    /**
     * From API 23 writing system settings needs the user's explicit grant; older versions always
     * allow it.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Both buttons share one listener, which tells them apart by the button id it receives.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Requests permission to modify settings, if needed
     * @param type  one of RINGTONE_TYPE_*
     * @param index the index into the playlist
     */
    private void requestWriteSettings(final int type, final int index) {
        // Remembers the request so onActivityResult can continue it after the system settings
        // screen returns.
        pendingRequestCode = type;
        pendingIndex = index;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                switch (id) {
                    case Dialog.BUTTON_POSITIVE:
                        // Opens the write-settings screen for this app's package; onActivityResult
                        // receives REQUEST_WRITE_SETTINGS_RESULT and, if permission was granted,
                        // continues to requestStoragePermission.
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.quaririx.eid.al.fitr.takbeer.mecca.offline"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS_RESULT);
                        break;
                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        // Declining or dismissing the dialog drops the pending request.
                        pendingRequestCode = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        }, new android.content.DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingIndex = -1;
            }
        });
    }

    /**
     * Requests permission to read/write storage, if needed
     * @param type  one of RINGTONE_TYPE_*
     * @param index the index into the playlist
     */
    private void requestStoragePermission(final int type, final int index) {
        // Three paths: with storage permission granted the sound is set at once; otherwise a
        // rationale dialog or a direct request asks for it, and the ringtone type doubles as the
        // request code so onRequestPermissionsResult can map the answer back.
        pendingRequestCode = type;
        pendingIndex = index;
        // Example: type 2 with permission missing and no rationale needed sends request code 2,
        // which later calls setRingtone with TYPE_NOTIFICATION.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final Activity parent = this;
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case Dialog.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(parent,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                }, new android.content.DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingIndex = -1;
                    }
                });
                return;
            } else {
                // The early returns leave pendingIndex set for onRequestPermissionsResult, which
                // uses and then clears it.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
                return;
            }
        } else {
            // Permission already held: the type maps straight to the RingtoneManager constant.
            switch (type) {
                case RINGTONE_TYPE_RINGTONE:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case RINGTONE_TYPE_NOTIFICATION:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case RINGTONE_TYPE_ALARM:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
        }
        // Reached only on the already-granted path.
        pendingRequestCode = -1;
        pendingIndex = -1;
    }

    /**
     * Turns playback service broadcasts into control updates; it returns at once when the service
     * does not hold this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.quaririx.eid.al.fitr.takbeer.mecca.offline.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.STATE");
                intent.getIntExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; valueOf throws otherwise.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
                switch (playbackState) {
                    // Playing refreshes everything, which also restarts the progress loop, shows
                    // pause and stops blinking.
                    case Playing:
                        refreshControls();
                        updatePlayControls(true);
                        stopBlink();
                        break;

                    // Paused shows the play button and starts blinking the current time.
                    case Paused:
                        updatePlayControls(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    // Stopped resets the position to 0:00 and shows play.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime(0 + ":" + "00");
                        updatePlayControls(false);
                        stopBlink();
                        // A real title is blanked, while an existing no_track text is kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Preparing already shows the new title and the pause button so the user can
                    // stop a slow start, with the position at zero.
                    case Preparing:
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }
                        updatePlayControls(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime(0 + ":" + "00");
                        break;

                    default:
                        break;
                }

                // Every state change redraws the list so the row markers follow playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.quaririx.eid.al.fitr.takbeer.mecca.offline.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates only reach a seek bar that has already been looked up.
                if (seekBar != null) {
                    int currentPosition = intent.getIntExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    String timeNow = TimeFormatter.format(currentPosition);
                    setCurrentTime(timeNow);
                }
            } else if ("com.quaririx.eid.al.fitr.takbeer.mecca.offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; when the service is stopped and a real title is
                // displayed, the title is blanked instead.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if (!"com.quaririx.eid.al.fitr.takbeer.mecca.offline.broadcast.TRACK_CHANGED".equals(action)
                    && "com.quaririx.eid.al.fitr.takbeer.mecca.offline.broadcast.ERROR".equals(action)) {
                // Only the ERROR action reaches this branch; its message replaces the title.
                String message = intent.getStringExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }

            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.quaririx.eid.al.fitr.takbeer.mecca.offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.quaririx.eid.al.fitr.takbeer.mecca.offline.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's broadcasts for loading, expansion, saving and errors.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522359.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided against the old playlist before it is replaced: true when the service
                // has no playlist or holds the same one.
                boolean playingThisPlaylist = false;
                if (audioService != null) {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    if (audioServicePlaylist == null || audioServicePlaylist.isSamePlaylist(playlist)) {
                        playingThisPlaylist = true;
                    }
                }
                // Modes from preferences override whatever the loaded playlist carried.
                Playlist.RepeatMode repeatMode = repeatMode();
                Playlist.ShuffleMode shuffleMode = shuffleMode();
                // The manager passes the result through its static current playlist; null means
                // there is nothing to adopt.
                Playlist pl = Audio522359_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Lets the service keep its current track inside the newly loaded copy before
                    // the list shows it.
                    syncServicePlaylist(playlist);
                    refreshList();
                    setShuffleIcon(shuffleMode());
                    setRepeatIcon(repeatMode());
                    // Writes the adopted playlist, with the preference modes, back to the file.
                    savePlaylist();
                    // playingThisPlaylist can only be true when audioService is non-null, so the
                    // calls below are guarded by it.
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshControls();
                    if (audioService != null && isPlayingThisPlaylist()) {

                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {

                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }

            } else if ("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522359.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file: rebuild by expanding from resources.
                loadPlaylist();

            } else if ("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522359.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as a load, except that the result is not saved again here and the
                // refresh spinner stops even when no playlist came back.
                boolean playingThisPlaylist = false;
                if (audioService != null) {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    if (audioServicePlaylist == null || audioServicePlaylist.isSamePlaylist(playlist)) {
                        playingThisPlaylist = true;
                    }
                }
                Playlist.RepeatMode repeatMode = repeatMode();
                Playlist.ShuffleMode shuffleMode = shuffleMode();
                Playlist pl = Audio522359_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    setShuffleIcon(shuffleMode());
                    setRepeatIcon(repeatMode());

                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshProgress();

            } else if ("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522359.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522359.PlaylistManager.broadcast.ERROR".equals(action)) {
                // STATUS must name a PlaylistStatus constant; only ERROR_EXPANDING stops the
                // spinner, load and save errors change nothing here.
                String status = intent.getStringExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus result = PlaylistStatus.valueOf(status);
                    switch (result) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background pass that reconciles cache entries with files on disk and with the player's
     * state; it returns whether any entry changed so onPostExecute can redraw the list. It works
     * through its activity field and stops looping early once cancelled.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        Audio522359 activity;

        @Override
        protected final Boolean doInBackground(Object... params) {
            boolean changed = false;
            // Both the playlist and the cache service must exist for any reconciliation.
            if (activity.playlist != null && activity.audioCacheService != null) {

                // Caching off makes every file count as not cached below; auto-download gates
                // starting queued downloads.
                boolean autoCache = CacheSettings.isCacheEnabled();
                boolean cellularOk = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {

                    // currentItem becomes AudioItem.empty() when the service plays another
                    // playlist, so a placeholder stands in for the current track.
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int n = activity.playlist.size();
                    // Walks every track, checking isCancelled each step so onStop's cancel ends
                    // the loop early.
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean currentTrack = item.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A kept entry whose file is missing, or with caching off, loses
                                // its keep flag.
                                if (cacheItem.keep) {

                                    boolean isCached = autoCache && isCached(cacheItem.fileName);
                                    if (!isCached) {

                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else {

                                    // A downloaded but unkept entry is marked kept when its file
                                    // exists, otherwise reset to NONE.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean isCached = autoCache && isCached(cacheItem.fileName);
                                        if (isCached) {
                                            activity.audioCacheService.setItemFlag(uri, true);
                                        } else {
                                            activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState status = cacheItem.state;
                                // Queued entries start downloading only with auto-download on, and
                                // only for cacheable tracks that are not live streams.
                                if (cellularOk && status == CacheItem.CacheState.QUEUED) {

                                    if (item.isCacheable()) {

                                        if (!item.playerType.isLiveStream()) {
                                            activity.audioCacheService.startDownload(item.uri);
                                        }
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {

                                    // PLAYING or STREAMING marks are reset to STOPPED on every
                                    // track except the current one of the playlist the service is
                                    // playing.
                                    if (!playingThisPlaylist || !currentTrack) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track gets its live status: STREAMING or PLAYING while
                            // playing, PAUSED while paused.
                            if (playingThisPlaylist && currentTrack) {

                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {

                    // Without a playback service only the keep and downloaded reconciliation runs.
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.keep) {

                                    boolean isCelled = autoCache && isCached(cacheItem.fileName);
                                    if (!isCelled) {

                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else {

                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean isCelled = autoCache && isCached(cacheItem.fileName);
                                        if (isCelled) {
                                            activity.audioCacheService.setItemFlag(uri, true);
                                        } else {
                                            activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        /**
         * True only with a cache service, a non-empty file name and a file at the path the service
         * builds from it.
         */
        private boolean isCached(String resId) {
            return activity.audioCacheService != null
                    && resId != null
                    && resId.length() > 0
                    && (new File(activity.audioCacheService.getFilePath(resId))).exists();
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // doInBackground always returns a Boolean, so unboxing here cannot meet null.
            boolean changed = result;
            // A cancelled pass or one with no changes leaves the list alone.
            if (!isCancelled()) {
                if (changed && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Updates the display to show the current time
     * @param currentTimeText       the non-null/non-empty time
     */
    private void setCurrentTime(String currentTimeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeText);
        }
    }

    /**
     * Moves the local cursor, then needs both an adapter row and a service; the service gets the
     * playlist and a play intent for the index, and the activity binds if it has not yet.
     */
    private void playTrack(int itemIndex) {
        if (playlist != null) {
            // The cursor moves even when the service is missing, so the list can still show the
            // selection.
            playlist.setCurrentIndex(itemIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(itemIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            i.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.TRACK_INDEX", itemIndex);
            startService(i);

            // Clearing the view makes refreshControls take the title from the service.
            trackTitleView = null;
            // Binding with the same intent used to start playback; refreshControls runs from the
            // connection callback instead.
            if (!serviceBound) {
                bindRequested = true;
                bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshControls();
            }
        }
    }

    @Override
    public void onItemClick(int itemIndex) {
        // Negative positions, such as a list's no-position -1, are ignored.
        if (itemIndex < 0) {
            return;
        }
        playTrack(itemIndex);
        eventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        // Group ids pick the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and the
        // item id carries the track index, which onContextItemSelected reads back.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {

                // A missing item gets a generic header and no info entry, but the other entries
                // are still offered.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs a device with telephony.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);

            }

        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared helper whether the parent is reachable, using the "material" key.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    private boolean hasPhoneService() {
        TelephonyManager t = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager counts as having phone service; only PHONE_TYPE_NONE returns
        // false.
        return t == null
                || t.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio522359_activity_title);
    }

    /**
     * Builds the controls and the list, restores saved state, picks one of three playlist start
     * paths and applies the theme colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio522359_activity_title);

        // The music controls are inflated from a stub; if inflation yields nothing the stub is
        // hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated root keeps the id from its own layout instead of taking one from the
            // stub.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton b = (ImageButton) findViewById(R.id.prev);
        if (b != null) {
            b.setOnClickListener(this);
        }

        b = (ImageButton) findViewById(R.id.next);
        if (b != null) {
            b.setOnClickListener(this);
        }

        b = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (b != null) {
            b.setOnClickListener(this);
        }

        b = (ImageButton) findViewById(R.id.indicator_repeat);
        if (b != null) {
            b.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Tells RecyclerView that its own size does not depend on the adapter contents.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Looked up once per instance.
        if (appLabel == -1) {
            appLabel = AppLabels.getLabelId(this);
        }

        // True when the track info dialog was showing or being fetched
        boolean trackInfoPending;
        // Restores what onSaveInstanceState wrote; the keys must match the ones used there.
        if (savedInstanceState != null) {

            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            // The key "LastBad7Html" must stay identical to the one onSaveInstanceState writes.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // An interrupted fetch counts as track info pending even if the dialog was not
            // showing.
            if (pendingTrack != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // The refresh flags are restored so the options menu matches the state before
            // recreation.
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // "AutoPlayTrack" from the launching intent selects a track to auto-play; -1 means
            // none.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Nothing in onCreate sets the generic auto-play flag; only an explicit index can
        // auto-play here.
        autoPlayPending = false;
        // There are three start paths. With the manager idle and expandable track files, the
        // saved file is loaded. With nothing to expand, the playlist is built directly from
        // resources. While the manager is loading or expanding, only the refresh item and its
        // spinner are set up.
        if (!Audio522359_PlaylistManager.isLoadingOrExpanding(this)) {

            // Expandable tracks need the manager, so the refresh item is wanted and the saved file
            // is loaded.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio522359_track_types,
                    R.array.Audio522359_track_files);
            if (playlistExpandable) {

                needRefresh = true;

                // 86,400,000 ms is 24 hours.
                long maxAge = 86400000L;
                if (showingTrackInfo || trackInfoPending) {

                    // With track info showing or pending, the age limit drops to 0.
                    maxAge = 0L;
                }

                loadPlaylistFile(maxAge);
            } else {

                // Nothing to expand: the playlist is built synchronously from the four resource
                // arrays with the same key and the stored modes.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistKey = "Audio522359/playlist_961645_592877_522359";
                expander = expander.fromResources(this,
                        R.array.Audio522359_track_files,
                        R.array.Audio522359_track_titles,
                        R.array.Audio522359_track_descriptions,
                        R.array.Audio522359_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = shuffleMode();
                expander.repeatMode = repeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {

            // A fresh start while the manager is busy still decides whether the refresh item is
            // needed; after recreation the restored flags are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio522359_track_types,
                        R.array.Audio522359_track_files);
                needRefresh = playlistExpandable;
            }
            // Only expansion spins the refresh item; a load in progress does not.
            if (Audio522359_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys control the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, adLayout);

        // Rotation at creation time.
        Display defaultDisplay = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }

        // -1 derives colours from the toolbar theme.
        applyTheme(-1);

    }

    /**
     * Creates the two managed dialogs; anything else goes to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                // A fresh view per created dialog; onPrepareDialog fills it each time it is shown.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Closing by OK or cancel clears the flag so the dialog is not
                                // restored after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_STREAM_INFO:
                // Indeterminate progress dialog shown while onPrepareDialog starts the fetch.
                ProgressDialog pDlg = new ProgressDialog(this);
                pDlg.setMessage(getString(R.string.getting_track_info));
                pDlg.setIndeterminate(true);
                pDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch, forgets the track and removes the dialog, so
                        // the next showDialog recreates it and starts a new fetch.
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_STREAM_INFO);

                        }
                    }
                });
                dialog = pDlg;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * True for any non-null string that differs from lastBadHtml; with lastBadHtml null every
     * non-null string counts as new.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Fills the track info fields from a stream's metadata
     * @param item      the track
     * @param metadata  the stream metadata, may be null
     */
    private void setStreamTrackInfo(AudioItem item, StreamStats metadata) {
        String shoutcastInfo;
        // StreamStats.empty() is compared by reference, so only that exact instance counts as
        // no metadata.
        if (metadata != null && metadata != StreamStats.empty()) {
            String newline = System.getProperty("line.separator");
            // Example: station "Radio One" playing "Song A" gives "Radio One", two line
            // separators, then "Song A"; an empty song title leaves just "Radio One".
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + newline + newline + metadata.getSongTitle() : item.title;
            // Five lines: online or offline, current and unique listeners, peak, maximum and
            // bitrate, joined by the platform line separator.
            shoutcastInfo = new StringBuilder()
                    .append(getString(metadata.online != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline))
                    .append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        // Streams carry no artist, album or year, so those sections are cleared and hidden.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Replaces the progress dialog by the track info dialog for a stream
     * @param item      the track
     * @param metadata  the stream metadata, may be null
     */
    void showStreamInfo(final AudioItem item, final StreamStats metadata) {
        // Clears the fetch state at once; the dialog swap itself is posted to the main thread.
        currentTask = null;
        pendingTrack = null;
        if (handler != null) {
            // Order matters: the progress dialog is removed and the fields filled before the info
            // dialog is shown, since onPrepareDialog reads them.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_STREAM_INFO);
                    setStreamTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fills the info dialog from the trackInfo fields, or starts the fetch that the progress
     * dialog stands for.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // The dialog is filled only while showingTrackInfo is set, which showStreamInfo and a
            // restored state set.
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    // An empty or missing title shows the track_has_no_title text.
                    String s = (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                            trackInfoTitle : getString(R.string.track_has_no_title);
                    tv.setText(s);
                }

                // Each section below follows one rule: heading, underline and text are shown
                // together for a non-empty value and all hidden otherwise.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View underline = trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (underline != null) underline.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (underline != null) underline.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                underline = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (underline != null) underline.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (underline != null) underline.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                underline = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (underline != null) underline.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (underline != null) underline.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                underline = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (underline != null) underline.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (underline != null) underline.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                underline = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (underline != null) underline.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the dialog has laid out its text;
                        // it is only restored when a description is shown.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }

                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (underline != null) underline.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }

            }

        } else if (id == DIALOG_STREAM_INFO) {
            // Non-live tracks get a metadata task: a remote one for URLs, an asset one otherwise.
            // Live streams are fetched only when their uri is new to isNewBadHtml. Otherwise empty
            // metadata is shown at once. With no pending track, Audio522359TrackInfoError is posted
            // instead.
            AudioItem item = pendingTrack;
            if (item != null) {
                // Non-live tracks get a metadata task: a remote one for URLs, an asset one for
                // packaged files.
                if (!item.playerType.isLiveStream()) {
                    Audio522359TrackInfoCallback infoCallback = new Audio522359TrackInfoCallback(this, item);
                    pendingTrack = item;
                    // Remote tracks are read by uri in the background.
                    if (!item.isAsset()) {
                        RemoteMetadataTask streamInfoTask = new RemoteMetadataTask(infoCallback);
                        currentTask = streamInfoTask;
                        streamInfoTask.execute(item.uri);
                    } else {
                        AssetMetadataTask assetInfoTask = new AssetMetadataTask(infoCallback);
                        currentTask = assetInfoTask;
                        AssetFileDescriptor afd;

                        try {
                            String path = item.uri;
                            // Assets live under the playlist's folder when one is set; example:
                            // folder "audio" and uri "a.mp3" give "audio/a.mp3".
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            afd = getAssets().openFd(path);
                            assetInfoTask.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            currentTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Audio522359TrackInfoFallback(this, item));
                            }
                        }
                    }
                } else if (isNewBadHtml(item.uri)) {
                    // A live stream whose uri differs from lastBadHtml is queried for stream
                    // statistics.
                    Audio522359StreamInfoCallback infoCallback = new Audio522359StreamInfoCallback(this, item);
                    pendingTrack = item;
                    StreamInfoTask streamInfoTask = new StreamInfoTask(infoCallback);
                    currentTask = streamInfoTask;
                    streamInfoTask.execute(item.uri);
                } else {
                    // Otherwise the info is shown at once with empty statistics.
                    showStreamInfo(item, StreamStats.empty());
                }

            } else {
                // No pending track, as after a cancelled fetch, posts the error runnable.
                if (handler != null) {
                    handler.post(new Audio522359TrackInfoError(this));
                }
            }
        }
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then restores the scroll
     * and settles any pending auto-play.
     */
    void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio522359));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // listIndex comes from savePosition in this activity's own preferences file, not the modes
        // file.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int firstVisiblePosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisiblePosition);
            }
        }
        // Auto-play only fires when the service is stopped, or paused on another playlist, so
        // playback already running on this playlist is not restarted.
        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayIndex);
                }
                // The requested index is dropped whether or not it played, so it is tried only
                // once.
                autoPlayIndex = -1;

            } else if (autoPlayPending) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }

            } else {
                // With nothing requested there is no flag to clear.
                return;
            }
            autoPlayPending = false;
        }

    }

    /**
     * Shared file for the shuffle and repeat modes, separate from the per-activity file used for
     * the list position.
     */
    private SharedPreferences prefs() {
        return getSharedPreferences("com.quaririx.eid.al.fitr.takbeer.mecca.offline.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode repeatMode() {
        Playlist.RepeatMode playlistMode = null;
        SharedPreferences prefs = prefs();
        if (prefs != null) {

            // The stored name must be a RepeatMode constant; valueOf throws otherwise.
            playlistMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        // Since getString supplies OFF's name as its default, these fallbacks apply only when no
        // preferences object is available.
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.repeatMode;
            } else if (audioService != null) {
                playlistMode = audioService.getRepeatMode();
            } else {
                playlistMode = Playlist.RepeatMode.OFF;
            }
        }
        return playlistMode;
    }

    private Playlist.ShuffleMode shuffleMode() {
        Playlist.ShuffleMode playlistMode = null;
        SharedPreferences prefs = prefs();
        if (prefs != null) {

            // The shuffle mode is stored under "PLAYLIST_MODE" and must name a ShuffleMode
            // constant.
            playlistMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * Requests the service to change the shuffle mode
     * @param shuffleMode   the new shuffle mode
     * @param message       an optional message to show
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Updates the local playlist, then the service's, then the icon, the stored mode and the
        // toast; turning shuffle on reshuffles the local order.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {

                // The service playlist is reshuffled only when its order differs from the
                // activity's, so an order that already matches is not shuffled again.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {

                    servicePlaylist.shuffle();
                }
            }
        }

        setShuffleIcon(shuffleMode);

        SharedPreferences prefs = prefs();
        if (prefs != null) {

            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {

                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the new mode is stored before the call returns.
                ed.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Adjusts the status bar shuffle indicator
     * @param shuffleMode   the current shuffle mode
     */
    private void setShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            // SHUFFLE only tints the current drawable; every other mode restores the plain shuffle
            // drawable with the inactive tint.
            switch (shuffleMode) {

                case SHUFFLE:
                    shuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }

        }
    }

    /**
     * Requests the service to change the repeat mode
     * @param repeatMode    the new repeat mode
     * @param message       an optional message to show
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            // The service applies repeat through its own setter, while the local playlist gets the
            // field directly.
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        setRepeatIcon(repeatMode);

        SharedPreferences prefs = prefs();
        if (prefs != null) {

            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {

                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Adjusts the status bar repeat indicator
     * @param repeatMode    the current repeat mode
     */
    private void setRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            switch (repeatMode) {

                // Single-track repeat swaps in the repeat-one drawable; ALL_TRACKS and OFF share
                // the plain repeat drawable and differ in tint only.
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }

        }
    }

    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            // Empty messages are skipped.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Updates the play controls.
     * @param isPlaying     true if something is playing
     */
    private void updatePlayControls(boolean isPlaying) {
        // The pause button shows only while something plays and the service holds this playlist;
        // in every other case play shows, so exactly one of the two is visible.
        boolean updateplayControls = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (updateplayControls) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (updateplayControls) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True whenever the service's playlist is the same playlist as the activity's, whatever the
     * playback state.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The write-settings screen is judged by asking the system again, not by resultCode; a
        // grant continues the pending ringtone request and a refusal drops it.
        switch (requestCode) {

            case REQUEST_WRITE_SETTINGS_RESULT:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingIndex != -1) {
                        requestStoragePermission(pendingRequestCode, pendingIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingIndex = -1;
                }
                break;

            default:

                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is forced into the action bar with the share icon.
        if (shareInMenu) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                int id = R.drawable.ic_share_black_24dp;
                share.setIcon(id);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists; a spinner requested before the
        // menu existed is applied now.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Uses the superclass overload that takes the inflater and a flag.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries matching the stored shuffle and repeat modes each time the menu
     * is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        SubMenu subMenu;
        MenuItem submenuItem = menu.findItem(R.id.shuffle_mode);
        if (submenuItem != null) {
            subMenu = submenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = shuffleMode();
                int itemId;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_off;
                } else {
                    itemId = R.id.shuffle_mode_on;
                }
                MenuItem item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        submenuItem = menu.findItem(R.id.repeat_mode);
        if (submenuItem != null) {
            subMenu = submenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = repeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        break;
                }
                MenuItem item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled;
        int itemId = item.getItemId();
        // Stop works regardless of which playlist the service holds.
        if (itemId == R.id.stop) {
            if (audioService != null) {
                Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(i);
            }
            handled = true;
        } else if (itemId == R.id.refresh) {
            // The scroll position is saved first so refreshList can restore it after the reload.
            savePosition();
            loadPlaylist();
            eventName();
            getActivityTitleForAnalytics();
            handled = true;
        } else if (itemId == R.id.goto_current_track) {

            // This item always reports that there is no current track.
            handled = true;
            String message = getResources().getString(R.string.no_current_track);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();

        } else if (itemId == R.id.share) {
            String message = "";
            // With a prepared service the share text is "listening to" the now-playing title, plus
            // the uri of a remote track.
            if (audioService != null && audioService.isPrepared()) {
                String trackTitle = audioService.getNowPlayingText();
                if (trackTitle != null && trackTitle.length() > 0) {
                    if (!trackTitle.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, trackTitle);
                    }
                }
                AudioItem item1 = audioService.getCurrentItem();
                // A remote uri is appended after a space when there is already text.
                if (item1 != null && item1.isRemote()) {
                    if (message.length() > 0) {
                        message += " ";
                    }
                    message += item1.uri;
                }
            } else {
                // Without a prepared service the playlist's current item is described by
                // nowPlayingText.
                if (playlist != null) {
                    int position = playlist.getCurrentIndex();
                    if (playlist != null && position != -1) {
                        AudioItem item1 = playlist.getCurrentItem();
                        message = nowPlayingText(item1);
                    }
                }
            }
            // Nothing usable falls back to "listening to" the app label.
            if (message.length() == 0) {
                message = getString(R.string.listening_to, AppLabels.getLabel(this, appLabel));
            }
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(share);
            handled = true;
        } else if (itemId == R.id.shuffle_mode_on) {
            // The shuffle submenu items set the mode without a toast and then also pass the item
            // to the superclass.
            Playlist.ShuffleMode m = Playlist.ShuffleMode.SHUFFLE;
            String message = null;
            setShuffleMode(m, message);
            handled = false;
        } else if (itemId == R.id.shuffle_mode_off) {
            Playlist.ShuffleMode m = Playlist.ShuffleMode.SEQUENTIAL;
            String message = null;
            setShuffleMode(m, message);
            handled = false;
        } else if (itemId == R.id.repeat_mode_all) {
            // Repeat submenu items only count as handled when a playlist exists.
            if (playlist != null) {
                Playlist.RepeatMode m = Playlist.RepeatMode.ALL_TRACKS;
                String message = null;
                setRepeatMode(m, message);
                handled = true;
            } else {
                handled = false;
            }
        } else if (itemId == R.id.repeat_mode_off) {
            if (playlist != null) {
                Playlist.RepeatMode m = Playlist.RepeatMode.OFF;
                String message = null;
                setRepeatMode(m, message);
                handled = true;
            } else {
                handled = false;
            }
        } else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                Playlist.RepeatMode m = Playlist.RepeatMode.ONE_TRACK;
                String message = null;
                setRepeatMode(m, message);
                handled = true;
            } else {
                handled = false;
            }
        } else {
            handled = false;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * For example, title "Song", artist "Band" and album "Live" give "Song (Band, Live)". A
     * shareable uri is appended after a space. With no title, the uri alone is used. A non-empty
     * result is wrapped in listening_to.
     */
    private String nowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {

            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Artist, album and year are joined in that order with ", " inside one pair of
                // parentheses; missing parts are skipped.
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                nowPlaying = title;

            } else {

                // An untitled item uses its uri alone, so a remote untitled track shows the uri
                // once.
                if (item.uri != null && item.uri.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }
        // Empty input stays empty, letting callers substitute the app label.
        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
    }

    /**
     * Binds the playback service, registers the three local receivers and refreshes the controls;
     * onStop undoes each step.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The player type is reread every time the screen becomes visible.
        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested keeps a second onStart from binding again while the first bind is still
        // pending.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The START action with player type 0; BIND_AUTO_CREATE creates the service if needed.
            Intent i = new Intent("com.quaririx.eid.al.fitr.takbeer.mecca.offline.audio.action.START", null, this, AudioService.class);
            i.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.PLAYER_TYPE", 0);
            bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The service receiver listens for state, now-playing text, position, track change and
        // error broadcasts.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.quaririx.eid.al.fitr.takbeer.mecca.offline.broadcast.STATE_CHANGED");
            filter.addAction("com.quaririx.eid.al.fitr.takbeer.mecca.offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.quaririx.eid.al.fitr.takbeer.mecca.offline.broadcast.POSITION_CHANGED");
            filter.addAction("com.quaririx.eid.al.fitr.takbeer.mecca.offline.broadcast.TRACK_CHANGED");
            filter.addAction("com.quaririx.eid.al.fitr.takbeer.mecca.offline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.quaririx.eid.al.fitr.takbeer.mecca.offline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.quaririx.eid.al.fitr.takbeer.mecca.offline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522359.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522359.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522359.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522359.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522359.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Shows idle controls until the connection callback refreshes them again.
        refreshControls();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position is saved whenever the screen loses focus.
        savePosition();

        // Set again in onRetainCustomNonConfigurationInstance.
        retainedForConfig = false;
    }

    /**
     * Saves the current list scroll position
     */
    private void savePosition() {
        if (layoutManager != null) {
            // The first fully visible row; -1, as for an empty list, is stored as 0.
            int first = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (first == -1) {
                first = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", first);
                    // With a playlist, its playback state name and current index are stored too.
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Expandable playlists are saved on stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable) {
            if (!Audio522359_PlaylistManager.isSavingOrExpanding(this)) {

                savePlaylist();
            }
        }

        // Cancelling makes the cache pass stop its loop early and skip the list update.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding also covers a bind that was requested but not yet connected.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so the next refresh looks them up again.
        trackTitleView = null;
        seekBar = null;

        // Re-enables the refresh item and clears any pending spinner.
        hideRefreshProgress();

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending track is written only when a fetch is in progress.
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll is read from the live dialog only while it shows; otherwise nothing is
        // written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        // Set on retention here and cleared again in onPause.
        retainedForConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onDestroy() {

        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingTrack = null;

        // Dropping the reference keeps late callbacks from reaching the service through this
        // activity.
        audioService = null;


        // Stops any blinking still scheduled.
        blinker.stop();
        super.onDestroy();

    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are reloaded on restart, along with an ad refresh.
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus state = Audio522359_PlaylistManager.getStatus(this);
            // An EXPANDED status repeats the expansion; SAVED reloads the file with the 24-hour
            // limit; any other status reloads nothing.
            if (state == PlaylistStatus.EXPANDED) {
                loadPlaylist();
            } else if (state == PlaylistStatus.SAVED) {
                loadPlaylistFile(86400000L);
            }
        }

    }

    /**
     * Reloads the content ad into the same layout once the delayed load is due.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, adLayout);
    }

    private void applyTheme(int color) {
        // -1 means derive the colour from the toolbar theme's text colour; without that theme
        // attribute activeColor keeps its previous value.
        if (color == -1) {
            int key = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (key != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, key));
                activeColor = color;
            }
        } else {
            activeColor = color;
        }
        // inactiveColor starts equal to activeColor and is replaced by a derived colour only when
        // the theme attribute exists.
        inactiveColor = activeColor;
        int key = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (key != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, key), activeColor);

        }

        // Transport buttons and time and title texts take the active colour.
        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView txt = (TextView) findViewById(R.id.track_title);
        if (txt != null) {
            txt.setTextColor(activeColor);
        }

        txt = (TextView) findViewById(R.id.time_current);
        if (txt != null) {
            txt.setTextColor(activeColor);
        }

        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start with the inactive tint; setShuffleIcon and setRepeatIcon retint
        // them for their current modes.
        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        txt = (TextView) findViewById(R.id.time_total);
        if (txt != null) {
            txt.setTextColor(activeColor);
        }

    }

    /**
     * The item id is the track index set in onCreateTrackContextMenu and the group id selects the
     * action; group 6 opens the info dialog, other groups are handled below.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // -1 means no track index, which goes straight to the superclass.
        if (itemId != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                switch (groupId) {

                    // Ringtone, notification and alarm each need write-settings permission first
                    // and storage permission second; the entry counts as handled even while
                    // permission is still being requested.
                    case 1:
                        if (ringtoneEnabled) {
                            if (canWriteSettings()) {
                                requestStoragePermission(RINGTONE_TYPE_RINGTONE, itemId);
                            } else {
                                requestWriteSettings(RINGTONE_TYPE_RINGTONE, itemId);
                            }
                            return true;
                        }
                        break;

                    case 2:
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                requestStoragePermission(RINGTONE_TYPE_NOTIFICATION, itemId);
                            } else {
                                requestWriteSettings(RINGTONE_TYPE_NOTIFICATION, itemId);
                            }
                            return true;
                        }
                        break;

                    case 3:
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                requestStoragePermission(RINGTONE_TYPE_ALARM, itemId);
                            } else {
                                requestWriteSettings(RINGTONE_TYPE_ALARM, itemId);
                            }
                            return true;
                        }
                        break;

                    // Share describes the chosen track, falling back to the app label, and shows a
                    // toast when the track or playlist is missing.
                    case 4:
                        if (shareEnabled) {
                            Intent share = null;
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(itemId);
                                if (audioItem != null) {
                                    String audioMessage = nowPlayingText(audioItem);
                                    if (audioMessage.length() == 0) {
                                        audioMessage = getString(R.string.listening_to, AppLabels.getLabel(this, appLabel));
                                    }
                                    share = new Intent(Intent.ACTION_SEND);
                                    share.setType("text/plain");
                                    share.putExtra(Intent.EXTRA_TEXT, audioMessage);
                                } else {
                                    int id = R.string.error_could_not_get_selected_item;
                                    Toast.makeText(this, id, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                int id = R.string.error_no_playlist;
                                Toast.makeText(this, id, Toast.LENGTH_LONG).show();
                            }
                            if (share != null) {
                                startActivity(share);
                            }
                            return true;
                        }
                        break;

                    // Download-and-play: for a cacheable, non-live track it builds a pending play
                    // intent for the service and hands it to the cache download with autoplay.
                    case 11:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                if (audioItem.isCacheable()) {

                                    if (!audioItem.playerType.isLiveStream()) {
                                        // Each PendingIntent gets its own request code from
                                        // RequestCodes.next().
                                        int id = RequestCodes.next();
                                        Playlist pl = playlist;
                                        String audioTitle = audioItem.title;
                                        Intent intent = new Intent("com.quaririx.eid.al.fitr.takbeer.mecca.offline.audio.action.PLAY", null, this, AudioService.class);
                                        intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.TRACK_INDEX", itemId);
                                        intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.PLAYER_TYPE", 0);
                                        if (pl != null) {
                                            intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.PLAYLIST_ID", pl.playlistId);
                                        }
                                        intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.PLAYLIST_MANAGER_PREFIX", Audio522359_PlaylistManager.getActionPrefix());
                                        if (audioTitle != null && !audioTitle.isEmpty()) {
                                            intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.TITLE", audioTitle);
                                        }

                                        // The play intent carries a pending load intent for the
                                        // saved playlist file.
                                        Intent loadIntent = Audio522359_PlaylistManager.loadIntent(this, "Audio522359_playlist.json");
                                        intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                                        // With flags 0, getService may still return null, which
                                        // shows the service error toast.
                                        PendingIntent autoPlayIntent = PendingIntent.getService(this, id, intent, 0);
                                        if (autoPlayIntent != null) {
                                            if (audioCacheService != null) {
                                                audioCacheService.download(audioItem.uri, false, true, autoPlayIntent);

                                            } else {
                                                // Without a bound cache service the download is
                                                // started by intent, carrying the same autoplay
                                                // intent.
                                                intent = new Intent("com.quaririx.eid.al.fitr.takbeer.mecca.offline.AudioCache.action.DOWNLOAD", null,
                                                        getApplicationContext(), AudioCacheService.class);
                                                intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.FROM_URI",
                                                        audioItem.uri);
                                                intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.AUTOPLAY", true);
                                                intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                                startService(intent);
                                            }
                                            eventName();
                                            getActivityTitleForAnalytics();

                                        } else {
                                            int errorId = R.string.error_unable_to_start_audio_service;
                                            Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
                                        }
                                        return true;
                                    }
                                }

                            }
                        }
                        break;

                    // Plain download of a cacheable, non-live track, by the bound service or by
                    // intent.
                    case 12:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                if (audioItem.isCacheable()) {

                                    if (!audioItem.playerType.isLiveStream()) {
                                        if (audioCacheService != null) {
                                            audioCacheService.startDownload(audioItem.uri);

                                        } else {
                                            Intent intent = new Intent("com.quaririx.eid.al.fitr.takbeer.mecca.offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                            intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.FROM_URI", audioItem.uri);
                                            intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.AUTOPLAY", false);
                                            startService(intent);
                                        }
                                        return true;
                                    }
                                }
                            }
                        }
                        break;

                    // Cancelling a download needs the bound cache service; there is no intent
                    // fallback.
                    case 13:
                        if (playlist != null && audioCacheService != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                                return true;
                            }
                        }
                        break;

                    // Both groups play the track.
                    case 14:
                    case 15:
                        playTrack(itemId);
                        eventName();
                        getActivityTitleForAnalytics();
                        return true;

                    // Pause and stop act only when the track is the current one of the playlist
                    // the service holds.
                    case 16:
                        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(itemId)) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(intent);
                                return true;
                            }
                        }
                        break;

                    case 17:
                        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(itemId)) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(intent);
                                return true;
                            }
                        }
                        break;

                    // Resetting progress seeks the service to 0 for the current track and also
                    // zeroes the cached progress; for other tracks only the cache is updated.
                    case 18:
                        if (audioService != null && playlist != null) {
                            boolean reset = false;
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.updateProgress(playlist.getItemUri(itemId), 0);
                                }
                                reset = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.updateProgress(playlist.getItemUri(itemId), 0);
                                reset = true;
                            }
                            // The entry is handled only when something was reset and the adapter
                            // exists to redraw.
                            if (reset) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                        break;

                    // Deleting a cached file goes through the bound service, or by intent without
                    // one.
                    case 19:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {

                                if (audioCacheService != null) {
                                    audioCacheService.deleteItem(audioItem.uri);
                                } else {
                                    Intent intent = new Intent("com.quaririx.eid.al.fitr.takbeer.mecca.offline.AudioCache.action.DELETE", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.FROM_URI", audioItem.uri);
                                    startService(intent);
                                }
                                return true;
                            }
                        }
                        break;

                    // Unknown group ids go to the superclass.
                    default:
                        return super.onContextItemSelected(item);
                }
            } else if (playlist != null) {
                // Group 6: the track becomes pending and showDialog leads onPrepareDialog to start
                // the fetch.
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    audioItem.playerType.isLiveStream();
                    pendingTrack = audioItem;
                    showDialog(DIALOG_STREAM_INFO);
                }
            }
            // Group 6 counts as handled even when no playlist or item exists.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected void onToolbarSwatchReady(int color, int bodyTextColor) {
        // -1 means no toolbar colour; the controls background then keeps its colour.
        if (color != -1) {
            toolbarColor = color;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        // bodyTextColor passes to applyTheme, where -1 again means derive from the theme.
        applyTheme(bodyTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_STREAM_INFO = 3;

    /**
     * Used only with startActivityForResult for the write-settings screen.
     */
    private static final int REQUEST_WRITE_SETTINGS_RESULT = 50;

    /**
     * The request code is the ringtone type from requestStoragePermission; only the first result
     * is checked since one permission is requested.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_TYPE_RINGTONE: {
                // A grant sets the sound for pendingIndex; a denial does nothing.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

            case RINGTONE_TYPE_NOTIFICATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

            case RINGTONE_TYPE_ALARM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Every answer, including codes passed to the superclass, clears the pending request.
        pendingRequestCode = -1;
        pendingIndex = -1;
    }

    /**
     * Sets an item as a ringtone/notification/alarm sound
     * @param index                 the index into the playlist
     * @param type                  {@link RingtoneManager#TYPE_RINGTONE},
     *                              {@link RingtoneManager#TYPE_NOTIFICATION} or
     *                              {@link RingtoneManager#TYPE_ALARM}
     */
    private void setRingtone(int index, int type) {
        // Setting a sound needs mounted external storage; then the playlist, a valid index, a
        // non-live track and, for ringtones, phone service are required in turn.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            // Invalid indexes are not looked up and show the could-not-get toast.
            AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
            if (item == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else {
                if (item.playerType.isLiveStream()) {
                    String toastText = getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type));
                    Toast toast = Toast.makeText(this, toastText, Toast.LENGTH_LONG);
                    toast.show();
                } else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                    // Ringtones need phone service; notification and alarm sounds do not.
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    // The item, the playlist folder and the type go to SetRingtoneService, which
                    // does the work.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            }
        } else {
            String toastText = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type));
            Toast toast = Toast.makeText(this, toastText, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts.
     */
    private String ringtoneTypeName(int type) {
        int id;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;

            // Any other type throws IllegalArgumentException.
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    /**
     * Hands a freshly loaded playlist to the service, keeping the service's current track
     * @param currentPlaylist   the loaded playlist
     */
    private void syncServicePlaylist(Playlist currentPlaylist) {
        // Hands a loaded playlist to the service, keeping the service's current track selected in
        // the new copy and copying the service's playback state.
        if (audioService != null && currentPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // The comparison is with the activity's playlist field, which the receivers have
                // already set to the loaded playlist before calling here.
                if (!servicePlaylist.equals((Object) playlist)) {
                    // A service holding a different playlist keeps it; the loaded playlist is not
                    // handed over.
                    if (!servicePlaylist.isSamePlaylist(currentPlaylist)) {
                        return;
                    }
                    // The service playlist's cursor is trusted only when it holds the item the
                    // service is actually playing.
                    int desiredTrackIndex = servicePlaylist.getCurrentIndex();
                    if (desiredTrackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(desiredTrackIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {

                            // Otherwise the service's item is looked up in the new copy, first as
                            // an item and then by uri. Example: the service plays X at index 3 and
                            // the new copy holds X at 5, so the cursor moves to 5.
                            desiredTrackIndex = currentPlaylist.indexOf(item);

                            if (desiredTrackIndex == -1) {
                                desiredTrackIndex = currentPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            desiredTrackIndex = -1;
                        }
                    }

                    // An index not found stays -1 and leaves the new copy's cursor unchanged.
                    if (currentPlaylist.isValidIndex(desiredTrackIndex)) {
                        currentPlaylist.setCurrentIndex(desiredTrackIndex);
                    }
                }

                // The new copy takes the service's current playback state.
                currentPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Reached when the service had no playlist or the playlists matched.
            audioService.setPlaylist(currentPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Values 1 to 3 serve both as permission request codes and as ringtone types in the context
     * menu flow.
     */
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION = RINGTONE_TYPE_RINGTONE + 1;
    private static final int RINGTONE_TYPE_ALARM = RINGTONE_TYPE_NOTIFICATION + 1;

}
