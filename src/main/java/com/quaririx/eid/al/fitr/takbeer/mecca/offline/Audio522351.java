package com.quaririx.eid.al.fitr.takbeer.mecca.offline;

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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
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
 * Activity that receives clicks on the transport buttons through onClick, row taps through
 * onItemClick and long-press track menus through onCreateTrackContextMenu, all acting on the
 * playlist field and the bound audioService.
 */
public class Audio522351 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.OnTrackContextMenuListener {
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the service's local broadcasts, registered in onStart for five actions; nothing is
     * updated unless isPlayingPlaylist shows the service holds this screen's playlist, so playback
     * started from another playlist never repaints these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // With no bound service, or a service playing some other playlist, the broadcast is
            // ignored entirely.
            if (!isPlayingPlaylist()) {
            } else if ("com.quaririx.eid.al.fitr.takbeer.mecca.offline.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.STATE");
                intent.getIntExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.PLAYER_TYPE", 0);
                // The STATE extra must carry the exact name of a PlaybackState constant, because
                // Enum.valueOf throws on a null or unknown name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // While preparing, the duration is not yet known, so the seek bar and current
                    // time are zeroed and the title is taken from the service; the pause button
                    // shows because playback is about to start.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // On stop, a real track title is blanked but the no_track placeholder is left
                    // in place, so the screen never goes from "no track" to an empty label.
                    case Stopped:
                        resetSeekDisplay();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // refreshPlayerUi re-reads duration and position from the service and, while
                    // playing, restarts the once-a-second position poll.
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused playback shows the play button and makes the current time label blink
                    // until playback resumes or stops.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the whole list so each row can reflect the new
                // playback state of its track.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.quaririx.eid.al.fitr.takbeer.mecca.offline.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is in the same units as the seek bar maximum, which
                    // refreshPlayerUi sets from getDuration, and TimeFormatter turns it into the
                    // m:ss label.
                    int position = intent.getIntExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.SEEK_POSITION",
                            0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.quaririx.eid.al.fitr.takbeer.mecca.offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.NOW_PLAYING_TEXT");
                // A null or empty text becomes the no_track placeholder; a non-empty text is
                // blanked when the service is stopped and the label already shows a real title, so
                // a late text broadcast cannot bring back a title after stop.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            } else if ("com.quaririx.eid.al.fitr.takbeer.mecca.offline.broadcast.TRACK_CHANGED"
                    .equals(action)) {
            } else {
                // An error message replaces the track title; an ERROR broadcast without a message
                // leaves the label as it was.
                if ("com.quaririx.eid.al.fitr.takbeer.mecca.offline.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    /**
     * Background pass that reconciles each playlist item's cache record with the files on disk and
     * with what the service is currently playing, returning whether any record changed so the list
     * is redrawn once at the end; its activity field must be set before execute, and it reads
     * activity fields from the background thread.
     */
    final class PlaylistCacheSyncTask extends AsyncTask {
        Audio522351 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // Set whenever a cache record is modified; only a true result triggers the list redraw
            // in onPostExecute.
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // Both settings are read once per pass, so a setting changed mid-pass takes effect
                // on the next run.
                boolean isCleanupEnabled = CacheSettings.isCacheEnabled();
                boolean isPrefetchEnabled = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // When the service plays another playlist, AudioItem.empty() stands in for the
                    // current item, so only a matching playlist lets a row be treated as the one
                    // now playing.
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    // The cancellation check in the loop condition lets onStop's cancel(true) end
                    // a long pass between items.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem itemAt = activity.playlist.getItem(i);
                        if (itemAt != null) {
                            String urlAt = itemAt.uri;
                            boolean isSameAs = itemAt.isSameAs(currentItem);
                            if (activity.cacheService.hasItem(urlAt)) {
                                CacheItem item = activity.cacheService.getItem(urlAt);
                                // A kept record stays kept only while caching is enabled and its
                                // file still exists on disk; otherwise its keep flag is cleared.
                                if (item.keep) {
                                    if (!(isCleanupEnabled && activity.isCachedFilePresent(item.fileName))) {
                                        activity.cacheService.setItemFlag(urlAt, false);
                                        changed = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isCleanupEnabled && activity.isCachedFilePresent(item.fileName)) {
                                        activity.cacheService.setItemFlag(urlAt, true);
                                    } else {
                                        activity.cacheService.setStatus(urlAt, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // The state read here is from the record fetched before the flag
                                // or status updates above, so a record just reset to NONE is still
                                // judged by its old state.
                                CacheItem.CacheState state = item.state;
                                // Queued items are downloaded only when auto download is on, and
                                // only if cacheable and not a live stream, since a live stream has
                                // no finite file to fetch.
                                if (isPrefetchEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (itemAt.isCacheable() && !itemAt.playerType.isLiveStream()) {
                                        activity.cacheService.startDownload(itemAt.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isSameAs)) {
                                    activity.cacheService.setStatus(urlAt, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current item gets STREAMING or PLAYING while playing,
                            // or PAUSED while paused; a stopped service leaves its status
                            // untouched.
                            if (samePlaylist && isSameAs) {
                                if (activity.audioService.isPlaying()) {
                                    activity.cacheService.setStatus(urlAt, activity.audioService.isStreaming()
                                            ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(urlAt, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem itemAt = activity.playlist.getItem(i);
                        if (itemAt != null) {
                            String urlAt = itemAt.uri;
                            if (activity.cacheService.hasItem(urlAt)) {
                                CacheItem item = activity.cacheService.getItem(urlAt);
                                if (item.keep) {
                                    if (isCleanupEnabled && activity.isCachedFilePresent(item.fileName)) {
                                        // A kept record whose file is still present needs no
                                        // change, so the loop moves on without marking the pass as
                                        // changed.
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(urlAt, false);
                                } else {
                                    // Records in any state other than DOWNLOADED are left as they
                                    // are in this branch.
                                    if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (isCleanupEnabled && activity.isCachedFilePresent(item.fileName)) {
                                        activity.cacheService.setItemFlag(urlAt, true);
                                    } else {
                                        activity.cacheService.setStatus(urlAt, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // Boxed into a Boolean because the raw AsyncTask hands an Object to onPostExecute,
            // which unboxes it.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean cacheUpdate = (Boolean) result;
            // A cancelled task or a pass with no changes skips the redraw, as does a screen whose
            // list is not yet set up.
            if (!isCancelled() && cacheUpdate.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Receives playlist manager broadcasts: a loaded or expanded playlist replaces the screen's
     * playlist, a failed load triggers an expansion from resources, and an expansion error ends
     * the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Starts true and is cleared when the service is missing or already holds a different
            // playlist, so a playlist the service is playing from elsewhere is not replaced.
            boolean attachToService = true;
            if ("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522351.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Example: with a bound service whose playlist is null, the new playlist is
                // attached; with a service playing another playlist, it is not; with no service,
                // the flag guards the later setPlaylist call from a null service.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    attachToService = false;
                }
                // Modes are read from preferences before the swap, so the user's saved choices
                // override whatever the loaded playlist carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                // The manager passes the playlist through a static slot rather than in the
                // broadcast; a null result leaves the current playlist in place.
                Playlist data = Audio522351_PlaylistManager.getLoadedPlaylist();
                if (data != null) {
                    playlist = data;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    // migratePlaylist runs before the adapter refresh so the new playlist already
                    // carries the service's current index and playback state when rows are drawn.
                    migratePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    // The loaded playlist is written back to the JSON file; the expanded path
                    // below skips this because expandPlaylist asks the manager to save after
                    // expanding.
                    savePlaylist();
                    if (attachToService) {
                        audioService.setPlaylist(playlist);
                        // startIndex is reset to 0 alongside setPlaylist, the same pairing this
                        // class uses wherever it hands a playlist to the service.
                        audioService.startIndex = 0;
                    }
                    refreshPlayerUi();
                    // refreshPlayerUi does not start the blink itself, so a paused service on this
                    // playlist has its time label blinking restarted here.
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
            } else if ("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522351.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // When no saved playlist could be loaded, the playlist is rebuilt from the
                // resource arrays instead.
                expandPlaylist();
            } else if ("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522351.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same attach rule as for a loaded playlist: a service that already plays a
                // different playlist keeps it.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    attachToService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                Playlist data = Audio522351_PlaylistManager.getLoadedPlaylist();
                if (data != null) {
                    playlist = data;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    migratePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    if (attachToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Progress ends whether or not the manager supplied a playlist, so the refresh
                // action is never left disabled after an expansion.
                stopProgress();
            } else if (!"com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522351.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                if ("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522351.PlaylistManager.broadcast.ERROR"
                        .equals(action)) {
                    String statusString = intent.getStringExtra(
                            "com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.STATUS");
                    if (statusString != null) {
                        // The status extra must name a PlaylistStatus constant; only an expanding
                        // error has an effect, re-enabling the refresh action that expandPlaylist
                        // disabled.
                        switch (PlaylistStatus.valueOf(statusString)) {
                            case ERROR_LOADING:
                            case ERROR_SAVING:
                                return;
                            case ERROR_EXPANDING:
                                stopProgress();
                                return;
                            default:
                                return;
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.quaririx.eid.al.fitr.takbeer.mecca.offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.quaririx.eid.al.fitr.takbeer.mecca.offline.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    private static boolean flagEnabled = true;
    /**
     * One helper shared by every instance of this screen; here it is consulted only by
     * isParentReachable.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /**
     * Swatch color applied to the music controls background once onToolbarSwatchReady reports one.
     */
    private int swatchColor;

    /**
     * Mirror of the text last put in the title label, compared against the no_track placeholder
     * without reading the view, and saved in instance state so a recreated screen shows the same
     * title.
     */
    private String statusText;

    /**
     * Null until onServiceConnected runs and cleared again in onDestroy, so nearly every method
     * checks it before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;

    /**
     * Set and cleared only by cacheServiceConnection; cacheService is null until that connection
     * reports in.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private LocalBroadcastManager broadcastManager;

    /**
     * Cache sync task in flight, cancelled and dropped in onStop.
     */
    private Audio522351.PlaylistCacheSyncTask syncTask;

    /**
     * Content view of the track info dialog, inflated once in onCreateDialog and read in
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;

    /**
     * Vertical scroll offset of the track info dialog, captured in onSaveInstanceState and
     * reapplied when the dialog is prepared again.
     */
    int trackInfoScrollY;

    /**
     * Track info dialog texts, filled by fillTrackInfo, saved and restored across recreation, and
     * shown by onPrepareDialog where an empty value hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched; non-null means a fetch is under way, and it is saved as a
     * parcelable so a recreated screen knows a fetch was pending.
     */
    AudioItem trackInfoItem;

    /**
     * Running metadata task, cancelled by the progress dialog's cancel and by onDestroy.
     */
    TrackInfoTask activeTask;

    /**
     * Stream address last recorded for track info, compared by isNewHtml; volatile so a write from
     * a worker thread is seen by the main thread.
     */
    volatile String lastHtml;

    /**
     * True when the resource tracks need expanding by the playlist manager; it decides whether the
     * refresh action appears, whether onRestart reloads and whether onStop saves the playlist.
     */
    private boolean playlistIsExpandable;
    /**
     * When true, track 0 starts as soon as both the playlist and the service are ready; cleared
     * once acted on.
     */
    private boolean autoPlayPending;
    private boolean isRetaining;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh menu item, captured in onCreateOptionsMenu only when needRefreshAction holds;
     * startProgressWhenReady records that it must be disabled once it exists.
     */
    private MenuItem refreshItem;
    private boolean startProgressWhenReady;

    /**
     * Whether the options menu keeps the refresh item; saved and restored with instance state.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is open; cleared by its OK button or cancel.
     */
    boolean showingTrackInfo;

    /**
     * The screen's playlist; onServiceConnected may replace it with the service's own instance so
     * both share one object and one current index.
     */
    private Playlist playlist;
    private AudioCacheMap cacheObserver;

    /**
     * Player views are found lazily and cached; onStop drops seekBar and trackTitleView so they
     * are looked up again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Label resource used in share text, looked up once on create; -1 means not looked up yet.
     */
    int appLabelId = -1;

    /**
     * Ringtone request waiting on a settings screen or permission prompt: request type 1, 2 or 3
     * and the track index, with -1 meaning none.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Overwritten from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One reused toast, so rapid messages replace each other instead of queueing.
     */
    private Toast toast = null;
    /**
     * Starting tint value, replaced by applyToolbarColors in onCreate and again when the toolbar
     * swatch arrives.
     */
    private int accentColor = -536870913;
    private int indicatorColor = -536870913;

    /**
     * serviceBound tracks a live connection, serviceBindRequested a bind sent but not yet
     * answered; onStop unbinds when either is set and resets both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * Feature switches that gate both the context menu entries and the handlers behind them; all
     * start enabled.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareMenu = true;
    /**
     * Current blink phase, flipped on every blinker tick.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity on the main thread, so runnables posted to it run there and may
     * touch views and dialogs.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 meaning none; it is consumed
     * once, by either refreshPlaylistAdapter or onServiceConnected, whichever has both playlist
     * and service first.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to AudioService; on connect it caches the service, updates the controls, then
     * reconciles playlists and consumes any pending autoplay.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is expected to be a ServiceBinder whose service holder yields the
            // AudioService; any other binder makes this cast throw.
            audioService = (AudioService) ((ServiceBinder) binder).service.get();
            serviceBound = true;
            // Controls are refreshed before the playlist reconciliation, so they first reflect the
            // service's current state.
            refreshPlayerUi();
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with a non-empty playlist keeps it; if it is this same playlist, the
                // screen adopts the service's instance so both share one current index and state.
                // An empty or missing service playlist is replaced by the screen's playlist.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // An explicit track from the intent wins over autoPlayPending; both are cleared so
                // autoplay fires only once per launch.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Mode indicators are refreshed last, after the playlist may have been swapped for the
            // service's instance.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
            cacheBound = true;
            // The cache file is switched before this screen's own cache data file is loaded, so
            // the service is pointed at its cache before any data is read.
            cacheService.switchCache("audio_cache.dat");
            cacheService.loadCache("Audio522351_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The cache observer is dropped together with the connection.
            cacheObserver = null;
        }
    };

    // Toggles the current time label while playback is paused
    private Blinker blinkController = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Each tick flips the phase, so the label alternates between visible and hidden;
                // starting from false, the first tick hides it and sets the flag.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service for the playback position while playing, rescheduling itself on the seek
     * bar every second; the chain ends once the service stops playing, and a position of -1 shows
     * as 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio522351.this.progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Separator placed between the artist, album and year parts in getNowPlayingText.
     */
    private static final String ALBUM_LABEL = ", ";
    /**
     * Text that opens the bracketed details after the title in getNowPlayingText.
     */
    private static final String ARTIST_LABEL = " (";

    /**
     * Reads REPEAT_MODE from the preferences file with OFF as default; getString returns that
     * default when the key is absent, so mode is non-null whenever the file opens, and the
     * playlist and service fallbacks apply only when getPrefs returns null. A stored name that is
     * not a RepeatMode constant makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Looks the label up lazily and caches it; with no such view in the layout the call does
     * nothing.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Always returns "audio_event", the lowercase screen type followed by the event suffix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps type 1, 2 and 4 to the ringtone, notification sound and alarm sound labels; any other
     * value throws IllegalArgumentException, so callers must pass one of those three.
     */
    private String getRingtoneTypeName(int i) {
        switch (i) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + i);
        }
    }

    /**
     * statusText is updated even when the label cannot be found, so later placeholder comparisons
     * still see the intended title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Starts an asynchronous expansion: the manager's static slot is seeded with a playlist
     * carrying the key, current modes and owner class, the service is asked to expand from the
     * four resource arrays and save the result, and the refresh action is disabled until EXPANDED
     * or an expanding error calls stopProgress.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522351.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio522351_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistKey = "Audio522351/playlist_961645_592877_522351";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // The static handoff must be set before startService, since the manager service reads it
        // when the intent arrives.
        Audio522351_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio522351_track_files);
        intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio522351_track_titles);
        intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio522351_track_descriptions);
        intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio522351_track_types);
        intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.FILENAME", "Audio522351_playlist.json");
        intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshItem();
    }

    /**
     * Creates the list adapter on first use and reuses it afterwards, restores the scroll position
     * saved by savePlaylistState, then starts any pending autoplay once both playlist and service
     * exist.
     */
    void refreshPlaylistAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio522351));
            } else {
                PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
                if (a != null) {
                    a.setPlaylist(playlist);
                }
            }

            // getPreferences(0) is the activity's own private store, separate from the named file
            // getPrefs opens for the modes.
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }
            if (!(playlist == null || audioService == null)) {
                boolean samePlaylist;
                // Autoplay starts only when the service is stopped, or paused on a different
                // playlist; a service that is playing, or paused on this playlist, is left alone.
                // The request is dropped either way.
                if (autoPlayTrack >= 0) {
                    samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (!autoPlayPending) {
                    // No autoplay request is pending, so nothing more to do.
                    return;
                } else {
                    samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(0);
                    }
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE, private to the app.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.quaririx.eid.al.fitr.takbeer.mecca.offline.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Same lookup as getRepeatMode for PLAYLIST_MODE with SEQUENTIAL as default; fallbacks apply
     * only when the preferences file cannot be opened, and an unknown stored name throws.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Saves the first fully visible row as listIndex, using 0 when no row is fully visible (-1),
     * plus the playlist's playback state and current index; nothing is saved before the layout
     * manager exists, and commit writes synchronously.
     */
    private void savePlaylistState() {
        int index = 0;
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position != -1) {
                index = position;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Central check for whether the bound service is playing from this screen's playlist; most
     * control updates and commands depend on it.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * From API 23 writing system settings needs the user's grant, checked by
     * Settings.System.canWrite; earlier versions always allow it.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as a phone, so only a
     * device that reports no radio is treated as lacking telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }
        return false;
    }

    /**
     * Disables the refresh item at once if the menu exists; otherwise records that
     * onCreateOptionsMenu must do it once the item is found.
     */
    void updateRefreshItem() {
        boolean startWhenReady;
        if (refreshItem != null) {
            refreshItem.setEnabled(false);
            startWhenReady = false;
        } else {
            startWhenReady = true;
        }
        startProgressWhenReady = startWhenReady;
    }

    /**
     * Zeroes the seek bar and current time, finding the seek bar if onStop had dropped it.
     */
    private void resetSeekDisplay() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Rebuilds the player controls from the service: not playing this playlist gives a disabled
     * seek bar, 0:00 times and the no_track title; otherwise the seek bar takes the duration as
     * its maximum and the current position. The seek bar is found again on each call because
     * onStop drops it.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            seekBar.setEnabled(true);
            // Before the service is prepared, duration and position are not meaningful, so only
            // the progress is zeroed.
            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());
                // The service's text is used only when no real title is shown yet, so an error
                // message or a title set by broadcast is not overwritten.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int duration = audioService.getDuration();
                if (duration != -1) {
                    setTotalTime(TimeFormatter.format(duration));
                } else {
                    setTotalTime("0:00");
                }
                if (audioService.isPlaying()) {
                    // Starts the one-second position poll; progressRunnable reschedules itself
                    // while playback continues.
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }
            // The change listener is attached on each refresh; only user drags seek, and only when
            // the service plays this playlist, while the time label follows the drag.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar bar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar bar) {
                }
            });
            // Final button state follows the service's actual playing flag.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Hands the current playlist to the manager through the static slot and asks it to write the
     * JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522351.PlaylistManager.action.SAVE", null,
                this, Audio522351_PlaylistManager.class);
        intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.FILENAME", "Audio522351_playlist.json");
        Audio522351_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Stops the blinker and forces the label visible so a stop never leaves the time hidden; if
     * the label was never found, nothing happens.
     */
    void stopBlinking() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startTimeBlink() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getPlaylistMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * False for no cache service or a null or empty name; otherwise checks that the cache
     * service's path for the file exists on disk.
     */
    private boolean isCachedFilePresent(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Shows the pause button only when asked to and the service plays this playlist; otherwise the
     * play button shows, so exactly one of the two is visible when both exist.
     */
    private void updatePlayPauseButtons(boolean shouldPlay) {
        boolean playing;
        if (shouldPlay && isPlayingPlaylist()) {
            playing = true;
        } else {
            playing = false;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sets the playlist's current index, gives the playlist to the service and sends a play
     * command for that index; the index is set even if the adapter has no item for it. If the
     * service is not bound yet, the same intent is used to bind and onServiceConnected refreshes
     * the controls.
     */
    private void playTrack(int i) {
        if (playlist != null) {
            playlist.setCurrentIndex(i);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(i) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.TRACK_INDEX", i);
            startService(intent);
            // The title label is dropped so the next setTrackTitle looks it up again.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerUi();
        }
    }

    /**
     * True for a non-null address that differs from lastHtml; it does not update lastHtml itself.
     */
    private boolean isNewHtml(String currentHtml) {
        return currentHtml != null && !currentHtml.equals(lastHtml);
    }

    /**
     * Null or empty messages are ignored; otherwise the shared toast's text is replaced and shown
     * again.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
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
     * A color of -1 means take the toolbar theme's text color as accent; the indicator color is
     * the theme's inactive variant of the accent when the theme attribute exists, otherwise the
     * accent itself. Both are then applied to the player controls.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                this.accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            this.accentColor = color;
        }
        indicatorColor = this.accentColor;
        int theme2 = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (theme2 != 0) {
            this.indicatorColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, theme2), this.accentColor);
        }
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(this.accentColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.accentColor);
        }
        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.accentColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index holds an
     * item, the item is not a live stream, and for type 1 that the device has telephony; only then
     * is SetRingtoneService started. Each failed check shows its own toast.
     */
    private void setAsRingtone(int index, int type) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            Playlist playlist = this.playlist;
            if (playlist != null) {
                AudioItem itemAt = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (itemAt != null) {
                    if (itemAt.playerType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG)
                                .show();
                        return;
                    } else if (!hasTelephony() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.SetRingtoneService.AUDIO_ITEM", itemAt);
                        intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                        return;
                    }
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * The same listener serves both buttons and tells them apart by the which argument; back or
     * outside dismissal goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Remembers the request, then asks the user to grant write-settings access; OK opens the
     * system screen for this package with request code 50, which onActivityResult checks, while
     * cancel or dismissal clears the pending request.
     */
    private void requestSettingsPermission(int i, int i2) {
        pendingRequestType = i;
        pendingTrackIndex = i2;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.quaririx.eid.al.fitr.takbeer.mecca.offline"));
                        startActivityForResult(intent, 50);
                        return;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Sets the mode on this screen's playlist and shuffles it for SHUFFLE, then updates the
     * service's playlist; the service's one is shuffled only when its order differs from this
     * screen's, so a shared or already matching playlist is not shuffled twice into a different
     * order. The mode is persisted and an optional toast shown.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String str) {
        Playlist.ShuffleMode mode = shuffleMode;
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // This local shadows the field; the field is reached through this.playlist below.
        Playlist playlist = null;
        if (audioService != null) {
            playlist = audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffle = this.playlist != null ? !playlist.hasSameOrder(this.playlist) : true;
                if (shuffle) {
                    playlist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (str != null && str.length() > 0) {
            showToast(str);
        }
    }

    /**
     * Remembers the request, then sets the ringtone at once if storage permission is granted;
     * otherwise it shows a rationale dialog first when the platform asks for one, or requests the
     * permission directly. The request type doubles as the permission request code so
     * onRequestPermissionsResult can match it.
     */
    private void requestStoragePermission(int i, int i2) {
        pendingRequestType = i;
        pendingTrackIndex = i2;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio522351.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        pendingRequestType);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                return;
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, i);
            return;
        }
        // Request types map to ringtone types: 1 to 1, 2 to 2 and 3 to 4, the values
        // getRingtoneTypeName accepts.
        switch (i) {
            case 1:
                setAsRingtone(i2, 1);
                break;
            case 2:
                setAsRingtone(i2, 2);
                break;
            case 3:
                setAsRingtone(i2, 4);
                break;
            default:
                break;
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Applies the repeat mode to the service and the playlist, updates the indicator and persists
     * the name under REPEAT_MODE; a null or empty toast message shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Example: title "T", artist "A", album "B", year "Y" gives "T (A, B, Y)"; year alone gives "T
     * (Y)". With no title the URL stands alone. A shareable titled item gets a space and its URL
     * appended. A non-empty result is wrapped in listening_to.
     */
    private String getNowPlayingText(AudioItem item) {
        String baseText = "";
        if (item != null) {
            String title = item.title;
            if (title == null || title.length() <= 0) {
                String link = item.uri;
                if (link != null && link.length() > 0) {
                    baseText = item.uri;
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String text = title + ARTIST_LABEL;
                    StringBuilder sb;
                    if (hasArtist) {
                        text = text + artist;
                        if (hasAlbum) {
                            text = text + ALBUM_LABEL + album;
                        }
                        if (hasYear) {
                            sb = new StringBuilder();
                            sb.append(text).append(ALBUM_LABEL).append(year);
                            text = sb.toString();
                        }
                    } else if (hasAlbum) {
                        text = text + album;
                        if (hasYear) {
                            sb = new StringBuilder();
                            sb.append(text).append(ALBUM_LABEL).append(year);
                            text = sb.toString();
                        }
                    } else if (hasYear) {
                        sb = new StringBuilder();
                        sb.append(text).append(year);
                        text = sb.toString();
                    }
                    title = text + ")";
                }
                // A remote item appends its address after the titled text, with a space only when
                // the title part is non-empty.
                baseText = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            }
        }
        return baseText.length() > 0 ? getString(R.string.listening_to, baseText) : "";
    }

    /**
     * OFF shows the plain repeat icon in the inactive color, ONE_TRACK the repeat-one icon in the
     * accent color and ALL_TRACKS the plain icon in the accent color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        int color;
        ImageView iconView = (ImageView) findViewById(R.id.indicator_repeat);
        if (iconView != null) {
            switch (repeatMode) {
                case OFF:
                    iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = indicatorColor;
                    break;
                case ONE_TRACK:
                    iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iconView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iconView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            iconView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Asks the manager to load the saved JSON playlist; maxAgeMillis is passed through as the
     * allowed age of the saved file.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522351.PlaylistManager.action.LOAD", null,
                this, Audio522351_PlaylistManager.class);
        intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.FILENAME", "Audio522351_playlist.json");
        intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the track info fields from the item and, for a stream with stats, adds the song title
     * after a blank line and a status summary of online state, listeners, peak, maximum and
     * bitrate; artist, album and year are always cleared.
     */
    private void fillTrackInfo(AudioItem item, StreamStats stats) {
        String shoutcastText;
        // Stats identical to StreamStats.empty() count as no stats, leaving the title alone and
        // the status text empty.
        if (stats != null && stats != StreamStats.empty()) {
            String sep = System.getProperty("line.separator");
            trackInfoTitle = stats.getSongTitle().length() > 0 ? item.title + sep + sep + stats.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(stats.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(sep)
                    .append(getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners))
                    .append(sep)
                    .append(getString(R.string.metadata_peak_listeners, stats.peakListeners))
                    .append(sep)
                    .append(getString(R.string.metadata_max_listeners, stats.maxListeners))
                    .append(sep)
                    .append(getString(R.string.metadata_bitrate, stats.bitrate))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Result entry point for the metadata callbacks; clearing activeTask and trackInfoItem first
     * marks the fetch finished, and the dialog work is posted to the main-thread handler, where
     * the progress dialog is removed and the info dialog shown with its scroll reset.
     */
    void showTrackInfo(final AudioItem item, final StreamStats stats) {
        activeTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(item, stats);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL sets the shuffle icon in the inactive color; SHUFFLE keeps the current drawable
     * and only tints it with the accent color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        int color;
        ImageView iconView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iconView != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = indicatorColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iconView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            iconView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    // Aligns the new playlist with the track the service is currently playing
    private void migratePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.equals((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept when it still points to the item the
                    // service is playing; otherwise the item is searched in the new playlist by
                    // identity and then by address. Example: the service plays an item at index 3
                    // whose address is now at index 5 of the new list, so 5 becomes current.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index not found (-1) or out of range leaves the new playlist's current
                    // index untouched.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied even when no matching track was found.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // The service always ends up holding the new playlist unless it already played a
            // different one, which returns early above.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    @Override
    public final void onItemClick(int i) {
        // Negative positions, such as a row no longer bound to the adapter, are ignored.
        if (i < 0) {
            return;
        }
        playTrack(i);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu using the group id as the action and the item id as the track
     * index, so onContextItemSelected can read both back; the info entry appears only when the
     * track has an item, and the ringtone entry only on a device with telephony.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem trackItem = playlist.getItem(trackIndex);
            if (trackItem != null) {
                contextMenu.setHeaderTitle(trackItem.title);
                contextMenu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                contextMenu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                contextMenu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                contextMenu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                contextMenu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio522351_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a string array resource rather than being fixed in code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Reachability of the parent screen is decided by the shared activityHelper.
     */
    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 is the write-settings screen opened by requestSettingsPermission; once access
        // is granted the pending request continues to the storage permission step, otherwise it is
        // dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (!(pendingRequestType == -1 || pendingTrackIndex == -1)) {
                    requestStoragePermission(pendingRequestType, pendingTrackIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Dispatches the control buttons: play, pause and stop send service commands; previous and
     * next go to the service when it plays this playlist and otherwise only move the local cursor;
     * the indicators toggle shuffle and cycle repeat.
     */
    @Override
    public void onClick(View view) {
        int i;
        if (view != null) {
            i = view.getId();
            if (i == R.id.play) {
                if (audioService != null) {
                    // The service gets this screen's playlist before play, so pressing play
                    // switches it away from any other playlist it held.
                    if (playlist != null)
                        audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    if (playlist != null) {
                        i = playlist.getCurrentIndex();
                    } else {
                        i = 0;
                    }
                    intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.TRACK_INDEX", i);
                    intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (i == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (i == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (i == R.id.prev) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (i == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (i == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new
                // state.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (i != R.id.indicator_repeat) {
                return;
            } else {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Sets up the toolbar, music controls and list, restores saved dialog and menu state, reads
     * the autoplay extra, obtains a playlist either immediately or through the manager, and
     * applies theme colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The broadcast manager must exist before onStart registers the receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio522351_activity_title);
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // The inflated layout keeps its own root id.
            musicControlsStub.setInflatedId(View.NO_ID);
            View actualControlsView = musicControlsStub.inflate();
            if (actualControlsView == null) {
                // If inflating the stub yields no view, the stub is hidden.
                musicControlsStub.setVisibility(View.GONE);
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes never resize the list itself, so setHasFixedSize lets it skip full
        // relayouts.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appLabelId == -1) {
            appLabelId = AppLabels.getLabelId(this);
        }
        boolean isShowingInfo = false;
        // Restores the dialog, title and menu flags saved by onSaveInstanceState; a pending
        // trackInfoItem counts as showing info too.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            isShowingInfo = showingTrackInfo;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                isShowingInfo = true;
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
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means the launching intent asked for no autoplay.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        if (!Audio522351_PlaylistManager.isExpanding(this)) {
            // When a track needs expanding, the saved playlist is loaded asynchronously and a
            // refresh action is offered; otherwise the playlist is built from resources on the
            // spot.
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio522351_track_types, R.array.Audio522351_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // The load allows a saved file up to 86400000 ms (one day) old, or 0 when the
                // screen is being recreated with track info showing or pending.
                loadPlaylist(!showingTrackInfo && !isShowingInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistKey = "Audio522351/playlist_961645_592877_522351";
                Playlist.PlaylistExpander withResources = expander.fromResources(this,
                        R.array.Audio522351_track_files,
                        R.array.Audio522351_track_titles,
                        R.array.Audio522351_track_descriptions,
                        R.array.Audio522351_track_types);
                withResources.loadMode = Playlist.LoadMode.AUTOMATIC;
                withResources.shuffleMode = getPlaylistMode();
                withResources.repeatMode = getRepeatMode();
                withResources.ownerClassName = getClass().getName();
                playlist = withResources.build();
                refreshPlaylistAdapter();
            }
        } else {
            // The manager is already working, so the playlist will arrive through
            // PlaylistManagerReceiver; on first creation the flags are computed, while a recreated
            // screen keeps its restored ones.
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio522351_track_types, R.array.Audio522351_track_files);
                needRefreshAction = playlistIsExpandable;
            }
            // A load in progress keeps the refresh action disabled until its result arrives.
            if (Audio522351_PlaylistManager.isLoading(this)) {
                updateRefreshItem();
            }
        }
        // The volume keys control media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The display rotation is recorded at creation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // Colors start from the toolbar theme until onToolbarSwatchReady supplies an accent.
        applyToolbarColors(-1);
    }

    /**
     * Dialog 2 is the track info dialog and dialog 3 the progress dialog shown while info is
     * fetched; closing dialog 2 either way clears showingTrackInfo so a recreated screen does not
     * reopen it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);

                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the running fetch and forgets its
                        // item; with no task running, cancel does nothing here.
                        if (activeTask != null) {
                            activeTask.cancel(true);
                            activeTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The share item is pinned to the toolbar, where 2 is SHOW_AS_ACTION_ALWAYS, or removed when
     * sharing is off; the refresh item is kept only when needRefreshAction holds, and a disable
     * requested earlier is applied now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareMenu) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                updateRefreshItem();
            }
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
     * Cancels any metadata fetch and stops the blinker so nothing calls back into a destroyed
     * screen.
     */
    @Override
    protected void onDestroy() {
        if (activeTask != null) {
            activeTask.cancel(true);
            activeTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        blinkController.stop();
        super.onDestroy();
    }

    /**
     * Handles the options menu: refresh saves the list position and re-expands the playlist,
     * repeat and shuffle items set modes, stop sends a stop command and share sends a plain-text
     * intent.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        int id = item.getItemId();
        if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        } else if (id == R.id.refresh) {
            savePlaylistState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            } else {
                handled = false;
            }
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            } else {
                handled = false;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            } else {
                handled = false;
            }
        } else if (id == R.id.share) {
            String text = "";
            // With no prepared service, the share text comes from the playlist's current item;
            // otherwise from the service's now-playing text plus a remote item's address. Example:
            // text "Track" and a remote item give the listening_to text for "Track", a space and
            // the item's address.
            if (audioService == null || !audioService.isPrepared()) {
                if (!(playlist == null || playlist.getCurrentIndex() == -1)) {
                    text = getNowPlayingText(playlist.getCurrentItem());
                }
            } else {
                String title = audioService.getNowPlayingText();
                if (!(title == null || title.length() <= 0 || title.equals(getString(R.string.no_track)))) {
                    text = getString(R.string.listening_to, title);
                }
                AudioItem item2 = audioService.getCurrentItem();
                if (item2 != null && item2.isRemote()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item2.uri;
                }
            }
            // When nothing describes the track, the share text names the app label instead.
            if (text.length() == 0) {
                text = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId));
            }
            Intent sendIntent = new Intent("android.intent.action.SEND");
            sendIntent.setType("text/plain");
            sendIntent.putExtra("android.intent.extra.TEXT", text);
            startActivity(sendIntent);
            handled = true;
        } else if (id == R.id.shuffle_mode_off) {
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
        } else if (id == R.id.shuffle_mode_on) {
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;
        } else {
            handled = false;
        }
        if (handled) {
            return true;
        }
        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    /**
     * The list position and playback state are saved whenever the screen loses focus.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        isRetaining = false;
    }

    /**
     * Dialog 2 fills each section and hides any whose text is empty; dialog 3 starts the right
     * metadata fetch: a stream task for a live stream with a new address, empty stats for one
     * already seen, an asset task for bundled files, or a remote task otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }
            TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (view != null) {
                view.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
            }
            View label = trackInfoView.findViewById(R.id.artist_heading);
            View divider = trackInfoView.findViewById(R.id.artist_line);
            TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (label != null) {
                    label.setVisibility(View.VISIBLE);
                }
                if (divider != null) {
                    divider.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoArtist);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (label != null) {
                    label.setVisibility(View.GONE);
                }
                if (divider != null) {
                    divider.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }
            label = trackInfoView.findViewById(R.id.album_heading);
            divider = trackInfoView.findViewById(R.id.album_line);
            text = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (label != null) {
                    label.setVisibility(View.VISIBLE);
                }
                if (divider != null) {
                    divider.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoAlbum);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (label != null) {
                    label.setVisibility(View.GONE);
                }
                if (divider != null) {
                    divider.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }
            label = trackInfoView.findViewById(R.id.year_heading);
            divider = trackInfoView.findViewById(R.id.year_line);
            text = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (label != null) {
                    label.setVisibility(View.VISIBLE);
                }
                if (divider != null) {
                    divider.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoYear);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (label != null) {
                    label.setVisibility(View.GONE);
                }
                if (divider != null) {
                    divider.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }
            label = trackInfoView.findViewById(R.id.shoutcast_heading);
            divider = trackInfoView.findViewById(R.id.shoutcast_line);
            text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (label != null) {
                    label.setVisibility(View.VISIBLE);
                }
                if (divider != null) {
                    divider.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoShoutcast);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (label != null) {
                    label.setVisibility(View.GONE);
                }
                if (divider != null) {
                    divider.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }
            label = trackInfoView.findViewById(R.id.description_heading);
            divider = trackInfoView.findViewById(R.id.description_line);
            text = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (label != null) {
                    label.setVisibility(View.VISIBLE);
                }
                if (divider != null) {
                    divider.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoDescription);
                    text.setVisibility(View.VISIBLE);

                    // The scroll is posted so it runs after the dialog has laid out its content;
                    // scrolling before layout would have nothing to scroll.
                    final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scroller != null) {
                        scroller.post(new Runnable() {
                            @Override
                            public final void run() {
                                scroller.scrollTo(0, trackInfoScrollY);
                            }
                        });
                        return;
                    }
                    return;
                }
                return;
            }
            if (label != null) {
                label.setVisibility(View.GONE);
            }
            if (divider != null) {
                divider.setVisibility(View.GONE);
            }
            if (text != null) {
                text.setVisibility(View.GONE);
                return;
            }
            return;
        }
        if (id == 3) {
            AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.playerType.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        trackInfoItem = item;
                        Audio522351StreamInfoCallback callback = new Audio522351StreamInfoCallback(this, item);
                        StreamInfoTask streamTask = new StreamInfoTask(callback);
                        activeTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }
                    // A live stream whose address matches lastHtml skips the network fetch and
                    // shows info with empty stats.
                    showTrackInfo(item, StreamStats.empty());
                    return;
                }
                trackInfoItem = item;
                Audio522351TrackInfoCallback callback = new Audio522351TrackInfoCallback(this, item);
                if (item.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                    activeTask = assetTask;
                    try {
                        String path = item.uri;
                        String sub = playlist != null ? playlist.folder : null;
                        // Assets live under the playlist's folder when one is set. Example: folder
                        // "audio" and uri "a.mp3" give "audio/a.mp3"; a null or empty folder
                        // leaves the uri as is.
                        if (!(sub == null || "".equals(sub))) {
                            path = sub + "/" + path;
                        }
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        activeTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Audio522351TrackInfoFallback(this, item));
                        }
                        return;
                    }
                }
                RemoteMetadataTask remoteTask = new RemoteMetadataTask(callback);
                activeTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }
            // No item to look up, so an error runnable is posted instead of starting a fetch.
            if (handler != null) {
                handler.post(new Audio522351TrackInfoError(this));
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes before the menu
     * shows.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem playlistModeItem = menu.findItem(R.id.shuffle_mode);
        if (playlistModeItem != null) {
            SubMenu subMenu = playlistModeItem.getSubMenu();
            if (subMenu != null) {
                MenuItem modeItem;
                Playlist.ShuffleMode mode = getPlaylistMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    modeItem = subMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    modeItem = subMenu.findItem(R.id.shuffle_mode_on);
                }
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu subMenu = repeatModeItem.getSubMenu();
            if (subMenu != null) {
                MenuItem item;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        item = subMenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        item = subMenu.findItem(R.id.repeat_mode_all);
                        break;
                    default:
                        item = subMenu.findItem(R.id.repeat_mode_off);
                        break;
                }
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes are the pending request types 1 to 3, mapped to ringtone types as in
        // requestStoragePermission; a denied or empty result does nothing, and the pending request
        // is cleared in every case.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsRingtone(pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsRingtone(pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsRingtone(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * The item id carries the track index and the group id the action, as set by
     * onCreateTrackContextMenu; an id of -1 goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        if (groupId == 6) {
            // Track info starts with the progress dialog; onPrepareDialog begins the fetch for
            // trackInfoItem.
            if (this.playlist != null) {
                AudioItem selected = this.playlist.getItem(index);
                if (selected != null) {
                    selected.playerType.isLiveStream();
                    trackInfoItem = selected;
                    showDialog(3);
                }
            }
            return true;
        }
        Intent intent;
        AudioItem item2;
        switch (groupId) {
            case 1:
                // Ringtone, notification and alarm first need write-settings access and then go to
                // the storage permission step.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, index);
                        return true;
                    }
                    requestSettingsPermission(1, index);
                    return true;
                }
                return true;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, index);
                        return true;
                    }
                    requestSettingsPermission(2, index);
                    return true;
                }
                return true;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, index);
                        return true;
                    }
                    requestSettingsPermission(3, index);
                    return true;
                }
                return true;
            case 4:
                if (shareEnabled) {
                    if (this.playlist == null) {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        intent = null;
                    } else {
                        AudioItem nowplaying = this.playlist.getItem(index);
                        if (nowplaying == null) {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            intent = null;
                        } else {
                            String str;
                            String text = getNowPlayingText(nowplaying);
                            if (text.length() == 0) {
                                str = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId));
                            } else {
                                str = text;
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", str);
                        }
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                return true;
            case 11:
                if (playlist != null) {
                    item2 = playlist.getItem(index);
                    if (item2 != null && item2.isCacheable() && !item2.playerType.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code so the play and load
                        // intents do not replace one another.
                        int pendingResultId = RequestCodes.next();
                        Playlist playlistInfo = playlist;
                        String item2Title = item2.title;
                        Intent playIntent = new Intent("com.quaririx.eid.al.fitr.takbeer.mecca.offline.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.PLAYER_TYPE", 0);
                        if (playlistInfo != null) {
                            playIntent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.PLAYLIST_ID", playlistInfo.playlistId);
                        }
                        playIntent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.PLAYLIST_MANAGER_PREFIX", Audio522351_PlaylistManager.getActionPrefix());
                        if (!(item2Title == null || item2Title.isEmpty())) {
                            playIntent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.TITLE", item2Title);
                        }
                        Intent loadIntent = Audio522351_PlaylistManager.createLoadIntent(this, "Audio522351_playlist.json");
                        playIntent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        // The download is requested with autoplay, handing over the play intent;
                        // without a bound cache service the same request goes out as a service
                        // intent.
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, pendingResultId, playIntent, 0);
                        if (autoPlayIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(item2.uri, false, true, autoPlayIntent);
                            } else {
                                Intent download = new Intent("com.quaririx.eid.al.fitr.takbeer.mecca.offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                        AudioCacheService.class);
                                download.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.FROM_URI", item2.uri);
                                download.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.AUTOPLAY", true);
                                download.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(download);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;
            case 12:
                if (playlist != null) {
                    item2 = playlist.getItem(index);
                    if (item2 != null && item2.isCacheable() && !item2.playerType.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.startDownload(item2.uri);
                            return true;
                        }
                        intent = new Intent("com.quaririx.eid.al.fitr.takbeer.mecca.offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                AudioCacheService.class);
                        intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.FROM_URI", item2.uri);
                        intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                return true;
            case 13:
                if (playlist != null && cacheService != null) {
                    item2 = playlist.getItem(index);
                    if (item2 != null) {
                        cacheService.cancelDownload(item2.uri);
                        return true;
                    }
                }
                return true;
            case 14:
            case 15:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pause, and stop below, act only when the row is the current track of the
                // playlist the service is playing.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                return true;
            case 17:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                return true;
            case 18:
                // Resets the saved progress of the row's item to 0, also seeking the service to 0
                // when that row is now playing; the list redraws only if something changed.
                if (audioService != null && playlist != null) {
                    boolean flag = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.updateProgress(playlist.getItemUri(index), 0);
                        }
                        flag = true;
                    } else if (cacheService != null) {
                        cacheService.updateProgress(playlist.getItemUri(index), 0);
                        flag = true;
                    }
                    if (flag) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            case 19:
                if (playlist != null) {
                    item2 = playlist.getItem(index);
                    if (item2 != null) {
                        if (cacheService != null) {
                            // With no bound cache service, the delete is sent as a service intent
                            // instead.
                            cacheService.deleteItem(item2.uri);
                            return true;
                        }
                        intent = new Intent("com.quaririx.eid.al.fitr.takbeer.mecca.offline.AudioCache.action.DELETE", null, getApplicationContext(),
                                AudioCacheService.class);
                        intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.FROM_URI", item2.uri);
                        startService(intent);
                        return true;
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * On return to the screen, an expandable playlist is re-expanded if the manager last reported
     * EXPANDED, or reloaded with a one-day age limit if it last reported SAVED.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistIsExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audio522351_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining this instance; onPause clears the mark.
        isRetaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the pending fetch item, dialog texts and menu flags read back in onCreate; the dialog
     * scroll offset is captured from the live view only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds once per start: serviceBindRequested blocks a second bind while the first is pending,
     * and onStop resets both flags. Binding also creates the service.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            Intent intent = new Intent("com.quaririx.eid.al.fitr.takbeer.mecca.offline.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered once per start and unregistered in onStop, so the null
        // checks prevent double registration.
        if (audioReceiver == null) {
            IntentFilter stateFilter = new IntentFilter("com.quaririx.eid.al.fitr.takbeer.mecca.offline.broadcast.STATE_CHANGED");
            stateFilter.addAction("com.quaririx.eid.al.fitr.takbeer.mecca.offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            stateFilter.addAction("com.quaririx.eid.al.fitr.takbeer.mecca.offline.broadcast.POSITION_CHANGED");
            stateFilter.addAction("com.quaririx.eid.al.fitr.takbeer.mecca.offline.broadcast.TRACK_CHANGED");
            stateFilter.addAction("com.quaririx.eid.al.fitr.takbeer.mecca.offline.broadcast.ERROR");
            stateFilter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (!(audioReceiver == null)) {
                broadcastManager.registerReceiver(audioReceiver, stateFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.quaririx.eid.al.fitr.takbeer.mecca.offline.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.quaririx.eid.al.fitr.takbeer.mecca.offline.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (!(ringtoneReceiver == null)) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522351.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522351.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522351.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522351.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522351.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (!(playlistReceiver == null)) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        // Controls are drawn from whatever state is known now; the service connection refreshes
        // them again once bound.
        refreshPlayerUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache sync,
     * unbinds the service, unregisters all receivers, drops cached views and re-enables the
     * refresh action.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistIsExpandable) {
            if (!Audio522351_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        // Unbinds even when the bind is still pending, so a connection that arrives late is not
        // left attached to a stopped screen.
        if (serviceBound || serviceBindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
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
        trackTitleView = null;
        seekBar = null;
        stopProgress();
    }

    /**
     * A swatch of -1 leaves the controls background unchanged; the accent color is passed on
     * either way, and applyToolbarColors falls back to the theme when it is -1.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int accentColor) {
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.swatchColor);
            }
        }
        applyToolbarColors(accentColor);
    }

    /**
     * Ends the refresh progress by re-enabling the item and dropping any deferred disable.
     */
    private void stopProgress() {
        if (refreshItem != null) {
            refreshItem.setEnabled(true);
        }
        startProgressWhenReady = false;
    }
}
