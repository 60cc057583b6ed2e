/*
 * Shows one audio playlist as a list with a playback control bar. It drives playback in
 * AudioService through intents and shows the state that service reports in local broadcasts. The
 * playlist is either built at once from resource arrays or, when expandable, loaded or expanded by
 * Audio522363_PlaylistManager, whose result reaches PlaylistManagerReceiver and replaces the
 * playlist field. onStart binds to the service and registers the receivers, onServiceConnected
 * reconciles the activity's playlist with the service's, and onStop saves, cancels, unbinds and
 * unregisters in turn. Shared fields such as playlist, audioService, cacheService, statusText and
 * the pendingType/pendingTrack pair carry state between callbacks and across the permission and
 * settings screens.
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
 * Acts as the click listener for the control buttons and as the PlaylistAdapter's row-click and
 * context-menu listener; each of these is registered by passing "this".
 */
public class Audio522363 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnTrackContextMenuListener {

    private static boolean sEnabled = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached
     * for the "material" value.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /**
     * -1 means not looked up yet. onCreate fills it from AppLabels, and the share paths use it for
     * fallback text when a track yields no text.
     */
    int appLabelId = -1;
    private LocalBroadcastManager localBroadcastManager;
    private View trackInfoView;
    /**
     * Together with pendingTrack, remembers a sound request while the user is away on the settings
     * screen or in a permission dialog. -1 means nothing is pending. Otherwise it holds the
     * context menu group (1 ringtone, 2 notification, 3 alarm), which is also used as the runtime
     * permission request code.
     */
    private int pendingType = -1;
    /**
     * Track index for the pending sound request; reset to -1 together with pendingType once the
     * request is done, denied or cancelled.
     */
    private int pendingTrack = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int toolbarColor;
    /**
     * Starting colour for the active controls until applyTheme replaces it; dimColor is derived
     * from it there.
     */
    private int highlightColor = 0xdfffffff;
    private int dimColor = 0xdfffffff;
    /**
     * serviceBound becomes true in onServiceConnected, while bindRequested is set as soon as
     * bindService is called. onStart binds only when both are false, and onStop unbinds when
     * either is true, so a bind that has not connected yet is still undone.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheSyncTask cacheSyncTask;
    private String statusText;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareIconEnabled = true;
    /**
     * Phase of the blinking current-time field, flipped on each blinker tick.
     */
    private boolean blinkVisible = false;
    private Playlist playlist;
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 when it is absent.
     * updateList or onServiceConnected, whichever finds both playlist and service, uses it and
     * then resets it to -1.
     */
    private int autoPlayTrack = -1;
    private boolean playlistExpandable;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retaining;
    private CacheState cacheState;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private boolean playFirstTrack;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private MenuItem refreshItem;
    /**
     * Set when a refresh animation is asked for before the refresh menu item exists;
     * onCreateOptionsMenu starts the animation once it finds the item. Saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for expandable
     * playlists.
     */
    private boolean needRefreshAction;

    /**
     * The fields below hold the contents of the track info dialog (id 2). onSaveInstanceState
     * saves them and onCreate reads them back, so the dialog can be filled again after recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched; non-null while a fetch runs. It is saved under
     * "GettingTrackInfo", and onCreate treats a restored value as a fetch that was in progress.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * URL compared by isNewUrl: a live stream whose URI equals it is shown without fetching stream
     * stats. It is volatile, so a write from any thread is seen by the others.
     */
    volatile String lastBadHtml;

    /**
     * Background pass over the playlist that brings each cached item's keep flag and state in line
     * with the files on disk and, when the player service is bound, with what it plays.
     * doInBackground returns a Boolean telling whether anything changed, and onPostExecute then
     * redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground and onPostExecute reach everything through
         * it.
         */
        Audio522363 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Set to true by changes that should redraw the list; a few state writes below leave
            // it unchanged.
            boolean updated = false;
            Playlist playlist = activity.playlist;
            // Needs both a playlist and a bound cache service; otherwise nothing is checked and
            // false is returned.
            if (playlist != null && activity.cacheService != null) {
                // Both settings are read once per pass, so a change made during the pass takes
                // effect on the next one.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();
                String uri;

                // With a bound player service the pass also maps playback state into cache states;
                // without one only the kept/downloaded check runs.
                if (activity.audioService != null) {
                    // When the service plays another playlist, `current` is AudioItem.empty(), so
                    // no item here counts as current and the playing-state block below is skipped.
                    boolean sameList = playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem current = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = playlist.size();

                    // isCancelled is checked before each item, so cancel(true) from onStop ends
                    // the pass at the next item.
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            uri = item.uri;
                            boolean isCurrent = item.isSameAs(current);

                            // Items with no cache entry are skipped entirely, including the
                            // playback-state block below.
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                // A kept item stays kept only while caching is on and its file
                                // exists; otherwise the flag is cleared. Example: with caching
                                // turned off the file check is not even made and every kept item
                                // loses its flag.
                                if (cacheItem.keep) {
                                    // Clear the flag if the cached file is gone.
                                    if (!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        updated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded but not yet kept item becomes kept if its file
                                    // is present, or falls back to NONE if not; either way the
                                    // list is redrawn.
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }

                                // The status picks one of two follow-ups: QUEUED items may start
                                // downloading, and PLAYING or STREAMING items that are not the
                                // service's current track, or belong to another list, become
                                // STOPPED. Example: after the service moves from track 2 to track
                                // 3, track 2's PLAYING becomes STOPPED.
                                CacheItem.CacheState status = cacheItem.state;
                                // Downloading starts only with auto-download on, and never for an
                                // uncacheable item or a live stream.
                                if (queueEnabled && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.playerType.isLiveStream()) {
                                        activity.cacheService.startDownload(item.uri);
                                    }
                                }
                                else if ((status == CacheItem.CacheState.PLAYING
                                        || status == CacheItem.CacheState.STREAMING) && (!sameList || !isCurrent)) {
                                    // This track is no longer the one being played.
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }

                            // Reflect the state of the currently playing track.

                            if (sameList && isCurrent) {
                                // For the current track, playing maps to STREAMING or PLAYING
                                // according to isStreaming, and paused maps to PAUSED; a stopped
                                // service leaves the status untouched.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Same keep/downloaded reconciliation as above without playback state; the
                    // continue statements skip setting updated when nothing changes.
                    int itemCount = playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            uri = item.uri;

                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                // A kept item with caching on and its file present needs no
                                // change; otherwise its flag is cleared.
                                if (cacheItem.keep) {
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(uri, false);
                                }
                                else {
                                    // Only DOWNLOADED items go further here; QUEUED, PLAYING and
                                    // the other states are left alone when no player service is
                                    // bound.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            // AsyncTask is used with raw types, so the result travels as an Object and is cast
            // back in onPostExecute.
            return new Boolean(updated);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean) result;

            // The list is redrawn only for a pass that ran to its end and changed something, and
            // only while the RecyclerView and its adapter exist.
            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Receives the player service's local broadcasts, registered in onStart for STATE_CHANGED,
     * POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED, TRACK_CHANGED and ERROR, and updates the control
     * bar and list from them.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are dropped while the service is unbound or plays another playlist, so
            // another list's playback never moves this screen's controls.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.quaririx.eid.al.fitr.takbeer.mecca.offline.broadcast.STATE_CHANGED".equals(action)) {
                // Enum.valueOf below throws for a null or unknown state name, so the service must
                // send a PlaybackState name with every STATE_CHANGED.
                String state = intent.getStringExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.STATE");
                intent.getIntExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        // Show the current track title in the UI.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // Preparing shows the pause button and a zero position before any
                        // POSITION_CHANGED arrives.
                        updatePlayPauseButtons(true);
                        startBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        // Clear the seekbar and current time.
                        if (seekBar == null) {
                            // seekBar is set to null in onStop, so it may need to be looked up
                            // again here.
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);
                        startBlinking();

                        // On stop the title is blanked, except when it already shows the no_track
                        // text, which stays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        startBlinking();
                        break;

                    // Paused freezes the blinking time field; Preparing, Stopped and Playing all
                    // restart it.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinker != null) {
                            blinker.stop();
                        }
                        break;

                    default:
                        break;
                }

                // Update the list.

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Every STATE_CHANGED broadcast ends with a full list redraw, whichever case ran.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.quaririx.eid.al.fitr.takbeer.mecca.offline.broadcast.POSITION_CHANGED".equals(action)) {
                // Update the seek bar.

                if (seekBar != null) {
                    // The position uses the same units as the seek bar's max, which updateControls
                    // takes from getDuration.
                    int position = intent.getIntExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);

                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.quaririx.eid.al.fitr.takbeer.mecca.offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Update the status text.

                String status = intent.getStringExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.NOW_PLAYING_TEXT");
                // A missing or empty text shows no_track. A non-empty text is blanked when the
                // service is stopped and the title shows something other than no_track. Example:
                // stopped service, title "Track A", incoming "Track A" gives "".
                if (status == null || status.length() == 0) {
                    status = getString(R.string.no_track);
                }
                else if (audioService != null) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        status = "";
                    }
                }

                setTrackTitle(status);
            }
            else if ("com.quaririx.eid.al.fitr.takbeer.mecca.offline.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.quaririx.eid.al.fitr.takbeer.mecca.offline.broadcast.ERROR".equals(action)) {
                // An error without a message leaves the title as it is.
                String message = intent.getStringExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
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
     * Receives the playlist manager's results, registered in onStart. A loaded or expanded
     * playlist replaces the playlist field, and a failed load leads to an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522363.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old playlist before it is replaced. It is true when the
                // service holds no playlist or the same list, and false while the service is
                // unbound.
                boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                // Get the shuffle and repeat modes before replacing the playlist.

                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The stored modes replace whatever modes the loaded playlist carries, so the
                // user's last choice survives a reload.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands its result over through this static holder rather than through
                // the intent.
                Playlist playlist = Audio522363_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio522363.this.playlist = playlist;

                    Audio522363.this.playlist.repeatMode = repeatMode;
                    Audio522363.this.playlist.shuffleMode = shuffleMode;

                    // Make sure the audio service knows about this new playlist.
                    syncServicePlaylist(Audio522363.this.playlist);

                    // Update the UI.
                    updateList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Save it.
                    saveCurrentPlaylist();

                    // When the service held this list or none, it is switched to the new instance
                    // and starts from index 0.
                    if (samePlaylist) {
                        audioService.setPlaylist(Audio522363.this.playlist);
                        audioService.startIndex = 0;
                    }

                    updateControls();

                    // Same handling as the Paused broadcast, so a paused player does not leave the
                    // time field blinking after a reload.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.stop();
                            }
                        }
                    }
                }
            }
            else if ("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522363.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so expand it from resources.

                expandPlaylist();
            }
            else if ("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522363.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same replacement as for PLAYLIST_LOADED but without the explicit save, since
                // expandPlaylist already asks the manager to save after expanding.
                boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                // Get the shuffle and repeat modes before replacing the playlist.

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlist = Audio522363_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio522363.this.playlist = playlist;

                    Audio522363.this.playlist.repeatMode = repeatMode;
                    Audio522363.this.playlist.shuffleMode = shuffleMode;

                    // Make sure the audio service knows about this new playlist.
                    syncServicePlaylist(Audio522363.this.playlist);

                    // Update the UI.
                    updateList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (samePlaylist) {
                        audioService.setPlaylist(Audio522363.this.playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Runs even when no playlist came back, so the refresh item is enabled again in
                // both cases.
                stopRefreshAnimation();
            }
            else if ("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522363.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522363.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status is the name of a PlaylistStatus; valueOf throws for an unknown name.
                String statusString = intent.getStringExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    // Only an expansion error changes the UI; load and save errors are passed
                    // over.
                    switch (status) {
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            // The playlist could not be expanded; stop the animation.
                            stopRefreshAnimation();
                            break;

                        case ERROR_SAVING:
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.quaririx.eid.al.fitr.takbeer.mecca.offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.quaririx.eid.al.fitr.takbeer.mecca.offline.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio522363_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared helper whether the parent can be reached for the "material" value.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Counts a device as a phone when it reports any phone type, and also when no TelephonyManager
     * is available. Example: a tablet reporting PHONE_TYPE_NONE gives false, which hides the
     * ringtone menu entry and blocks setting a ringtone.
     */
    private boolean isPhoneDevice() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Request code 50 comes from requestWriteSettings. The result code is not read: the permission
     * is checked again, and if granted the stored request goes on to setSoundWithPermission.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both pending values must be set; a result that arrives with nothing pending does
                // nothing.
                if (pendingType != -1 && pendingTrack != -1) {
                    setSoundWithPermission(pendingType, pendingTrack);
                }
            }
            else {
                // The user did not grant the permission.
                pendingType = -1;
                pendingTrack = -1;
            }
        }
        // Called after handling, so the superclass still sees every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Starts SetRingtoneService for track index id with sound type 1 (ringtone), 2 (notification)
     * or 4 (alarm). It checks external storage, the playlist, the item, live streams and, for
     * ringtones, telephony, showing a toast and returning at the first failed check. The service's
     * outcome comes back as a broadcast.
     */
    private void setRingtone(int id, int type) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            // getTypeName throws for any type other than 1, 2 or 4, so callers must pass the
            // mapped type, never menu group 3.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            // An out-of-range index gives a null item and the "could not get selected item" toast
            // instead of reaching getItem.
            AudioItem item = (playlist.isValidIndex(id) ? playlist.getItem(id) : null);
            if (item != null) {
                // A live stream can't be used as a sound.
                if (item.playerType.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }
                else {
                    // A ringtone can't be set on a device without telephony.
                    if (!isPhoneDevice() && type == 1) {
                        // Type 1 is the ringtone; notification and alarm sounds can still be set
                        // on a device without telephony.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                }

                // The item, the playlist's folder and the type go as extras, so the service can
                // find the file without this activity.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Handles the control bar. Playback buttons send intents to the service; shuffle and repeat
     * change the modes locally, in the service and in preferences.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    // Play does nothing before the service is bound. It hands the activity's
                    // playlist to the service and starts at the playlist's current index, or 0
                    // without a playlist.
                    if (audioService != null) {
                        if (playlist != null)
                            audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                        intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                // With the service on this list, previous is sent to it. Otherwise only the local
                // playlist's current index moves and the list is redrawn; nothing starts playing.
                case R.id.prev:
                    if (isPlayingCurrentPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else {
                        if (playlist != null) {
                            playlist.previous();

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                // Same split as previous, advancing with reason MANUAL when the service is not on
                // this list.
                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else {
                        if (playlist != null) {
                            playlist.advance(Playlist.AdvanceReason.MANUAL);

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                // Toggles between SEQUENTIAL and SHUFFLE and confirms with a toast.
                case R.id.indicator_shuffle: {
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }

                case R.id.indicator_repeat: {
                    // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
                    // step.
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case OFF: {
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        }
                        case ONE_TRACK: {
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        }
                        case ALL_TRACKS: {
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                }
            }
        }
    }

    /**
     * Context menu entries carry the action in their group id and the track index in their item
     * id, as added in onCreateTrackContextMenu. Groups 1 to 3 set sounds, 4 shares, 6 shows track
     * info, 11 to 13 and 19 handle caching, 14 to 18 control playback; other groups, and an item
     * id of -1, go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        switch (groupId) {
            // Setting a sound needs the write-settings permission first. Without it,
            // requestWriteSettings stores the request and sends the user to the settings screen,
            // and onActivityResult resumes it.
            case 1: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, id);
                    }
                    else {
                        requestWriteSettings(1, id);
                    }
                }
                break;
            }
            case 2: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, id);
                    }
                    else {
                        requestWriteSettings(2, id);
                    }
                }
                break;
            }
            // Group 3 is passed on as 3 and is mapped to alarm type 4 only inside
            // setSoundWithPermission and onRequestPermissionsResult.
            case 3: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, id);
                    }
                    else {
                        requestWriteSettings(3, id);
                    }
                }
                break;
            }
            case 6: {
                // Track info.
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(id);
                    if (trackItem != null) {
                        trackItem.playerType.isLiveStream();
                        // The item must be stored before showDialog(3), because onPrepareDialog
                        // for id 3 reads trackInfoItem to choose and start the fetch.
                        trackInfoItem = trackItem;
                        showDialog(3);
                    }
                }
                break;
            }
            case 4: {
                if (shareEnabled) {
                    Intent intent = null;
                    String message;
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(id);
                        if (trackItem != null) {
                            // getNowPlayingText returns "" only when the item has neither title
                            // nor URI; the app label text is used then.
                            message = getNowPlayingText(trackItem);
                            if (message.length() == 0) {
                                // If it's empty, just use the app label.
                                message = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    // When the playlist or item is missing, only the toast is shown and no share
                    // sheet opens.
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            case 11: {
                // Download the track and play it when it's cached.
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(id);

                    if (trackItem != null && trackItem.isCacheable() && !trackItem.playerType.isLiveStream()) {
                        // This request code belongs to the play PendingIntent; the load
                        // PendingIntent below draws its own code.
                        int reqCode = RequestCodes.next();

                        Playlist writePlaylist = playlist;
                        String title = trackItem.title;

                        // Create an intent to play the right track.
                        Intent intent = new Intent("com.quaririx.eid.al.fitr.takbeer.mecca.offline.audio.action.PLAY", null, this, AudioService.class);

                        // The PLAY intent targets AudioService directly, since the cache service
                        // fires it after the download, when this activity may be gone.
                        intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.TRACK_INDEX", id);
                        intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.PLAYER_TYPE", 0);

                        if (writePlaylist != null) {
                            intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.PLAYLIST_ID", writePlaylist.playlistId);
                        }

                        // The prefix and a load intent for "Audio522363_playlist.json", the file
                        // the save and load paths here also use, travel with the play request.
                        intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio522363_PlaylistManager.getPackagePrefix());

                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.TITLE", title);
                        }

                        // Create an intent to load the playlist from file.
                        Intent loadIntent = Audio522363_PlaylistManager.createLoadIntent(this, "Audio522363_playlist.json");
                        intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent autoplayIntent = PendingIntent.getService(this, reqCode, intent, 0);
                        // Returning true marks the menu event as handled even though nothing was
                        // started.
                        if (autoplayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // A bound cache service is called directly; otherwise the same request
                        // goes out as a DOWNLOAD intent with AUTOPLAY and the PendingIntent as
                        // extras.
                        if (cacheService != null) {
                            cacheService.download(trackItem.uri, false, true, autoplayIntent);
                        }
                        else {
                            Intent downloadIntent = new Intent("com.quaririx.eid.al.fitr.takbeer.mecca.offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.FROM_URI", trackItem.uri);
                            downloadIntent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(downloadIntent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            }
            case 12: {
                // Cache the track.
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(id);

                    // Live streams and uncacheable items are skipped without a message.
                    if (trackItem != null && trackItem.isCacheable() && !trackItem.playerType.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.startDownload(trackItem.uri);
                        }
                        else {
                            Intent intent = new Intent("com.quaririx.eid.al.fitr.takbeer.mecca.offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.FROM_URI", trackItem.uri);
                            intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            case 13: {
                // Cancel the download.
                if (playlist != null && cacheService != null) {
                    // Cancelling needs a bound cache service; unlike download and delete, there is
                    // no intent fallback.
                    AudioItem trackItem = playlist.getItem(id);
                    if (trackItem != null) {
                        cacheService.cancelDownload(trackItem.uri);
                    }
                }
                break;
            }
            case 14:
            case 15: {
                // Both groups play the track through playTrack.
                playTrack(id);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case 16: {
                // Pause.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    // Pause and stop act only when the service is on this list and the chosen row
                    // is its current track; other rows are ignored.
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case 17: {
                // Stop.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case 18: {
                // Reset the playback position.
                if (audioService != null && playlist != null) {
                    // For the current track of the service's list, playback seeks to 0 and the
                    // cached progress is reset too. For any other track only the cached progress
                    // is reset, which needs a bound cache service. Example: choosing row 4 while
                    // row 2 plays resets only row 4's saved position.
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.updateProgress(playlist.getItemUri(id), 0);
                        }

                        changed = true;
                    }
                    else if (cacheService != null) {
                        cacheService.updateProgress(playlist.getItemUri(id), 0);
                        changed = true;
                    }

                    // The list is redrawn only when a reset happened, so rows show the new
                    // position.
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: {
                // Delete the cached file.
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(id);
                    if (trackItem != null) {
                        // A bound cache service deletes directly; otherwise a DELETE intent
                        // carries the URI.
                        if (cacheService != null) {
                            cacheService.deleteItem(trackItem.uri);
                        }
                        else {
                            Intent intent = new Intent("com.quaririx.eid.al.fitr.takbeer.mecca.offline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.FROM_URI", trackItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }

        // Every group handled above counts as consumed, even when a check kept it from doing
        // anything.
        return true;
    }

    /**
     * Sets up views and listeners, restores saved state, then gets the playlist. An expandable
     * playlist is requested from the manager service and arrives later through
     * PlaylistManagerReceiver, while a fixed one is built here at once and shown.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio522363_activity_title);

        // Inflate the music control panel stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);

            // The inflated view keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            // When inflation gives nothing the stub is hidden, and the button lookups below return
            // null and are skipped.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // playButton and pauseButton stay in fields for updatePlayPauseButtons; the other buttons
        // only need their listener.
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

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Set up the RecyclerView.

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The layout must contain the recycler view, since the lines below use it directly.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelId == -1) {
            appLabelId = AppLabels.getLabelId(this);
        }

        // True when the saved state shows that a track info fetch was running when the activity
        // went away.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The keys read here must match those written in onSaveInstanceState, including
            // "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = (trackInfoItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // The restored title is put back on screen before any broadcast arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // The track is not played here; updateList or onServiceConnected plays it once
            // playlist and service are both ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstTrack = false;

        // While the manager is already loading, no new request is made; its broadcast will still
        // reach PlaylistManagerReceiver. Expandability is then recomputed only on a fresh start,
        // since a restored value was read above.
        if (!Audio522363_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio522363_track_types,
                    R.array.Audio522363_track_files
            );

            // An expandable playlist is loaded from the saved file through the manager; the answer
            // is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which leads to an expansion.
            if (playlistExpandable) {
                needRefreshAction = true;

                // 86400000 ms is 24 × 60 × 60 × 1000, one day. With track info showing or being
                // fetched, 0 is passed instead.
                long maxAgeMillis;
                if (!(showingTrackInfo || gettingTrackInfo)) {
                    maxAgeMillis = 86400000L; // Playlist can be 1 day old.
                }
                else {
                    maxAgeMillis = 0;
                }
                loadPlaylistFromService(maxAgeMillis);
            }
            else {
                // Build the playlist from the resource arrays.

                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // The same key is set in expandPlaylist, so both ways of building the list give it
                // the same key.
                builder.playlistKey = "Audio522363/playlist_961645_592877_522363";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(
                        this,
                        R.array.Audio522363_track_files,
                        R.array.Audio522363_track_titles,
                        R.array.Audio522363_track_descriptions,
                        R.array.Audio522363_track_types
                );
                // The modes come from the stored preferences, so a rebuilt list keeps the user's
                // shuffle and repeat choice.
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                // The list is complete at once, so updateList can show it now rather than after a
                // broadcast.
                playlist = resourceBuilder.build();

                updateList();
            }
        }
        else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio522363_track_types,
                        R.array.Audio522363_track_files
                );
                needRefreshAction = playlistExpandable;
            }

            // An expansion already running shows the refresh animation, or defers it until the
            // menu exists.
            if (Audio522363_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Let the volume keys control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Stores the rotation at creation in lastRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyTheme take its colours from the toolbar theme until onToolbarSwatchReady
        // supplies a swatch.
        applyTheme(-1);
    }

    /**
     * Builds the share text. Example: title "A", artist "B", year "C" gives "A (B, C)". An item
     * without a title falls back to its URI. A shareable item gets its URI appended after a space.
     * A non-empty result is wrapped in the listening_to string.
     */
    private String getNowPlayingText(AudioItem item) {
        // Produces "title (artist, album, year)" with the parts that are present.

        String text = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);

                // The parenthesis lists the present parts in the order artist, album, year,
                // separated by ", ". Example: title "T", no artist, album "X", year "Y" gives "T
                // (X, Y)"; title "T" alone gives "T".
                if (haveArtist || haveAlbum || haveYear) {
                    text = title + " (";
                    if (haveArtist) {
                        text += artist;
                        if (haveAlbum) {
                            text += ", " + album;
                        }
                        if (haveYear) {
                            text += ", " + year;
                        }
                    }
                    else if (haveAlbum) {
                        text += album;
                        if (haveYear) {
                            text += ", " + year;
                        }
                    }
                    else if (haveYear) {
                        text += year;
                    }
                    text += ")";
                }
                else {
                    text = title;
                }

                // For a remote item the URI is appended after a space. Example: "T (B)" with URI
                // "u" becomes "T (B) u".
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            }
            else {
                // Without a title the URI alone is used; without either the text stays empty.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        // Only non-empty text is wrapped in listening_to, so callers can test for "" to choose a
        // fallback.
        text = text.length() > 0 ? getString(R.string.listening_to, text) : "";

        return text;
    }

    /**
     * Builds the managed dialogs: 2 shows track info, and 3 is the progress dialog during a fetch.
     * The platform creates each id once and calls onPrepareDialog before every show, which is
     * where content is filled in or the fetch is started.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                dialog = builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Both closing paths clear the flag, so a later save does not
                                // bring the dialog back.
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
            }
            case 3: {
                // Progress dialog shown while track info is being fetched; cancelling it cancels the task.

                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the task and clears trackInfoItem; removeDialog drops
                        // the managed instance so the next showDialog(3) builds a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Shows share as a toolbar icon when shareIconEnabled is set, or removes it. The refresh item
     * is kept only when needRefreshAction is set, and an animation asked for earlier starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareIconEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // Conditionally enable the refresh icon.

        if (needRefreshAction) {
            // refreshItem is what startRefreshAnimation and stopRefreshAnimation work on; it is
            // null when the item was removed.
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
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
     * Cancels a running track info fetch and drops references before the superclass tears down;
     * blinker.stop ends the ticking.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;

        audioService = null;

        blinker.stop();
        super.onDestroy();
    }

    /**
     * Items that set handled to true are consumed here. The shuffle items, and the repeat items
     * without a playlist, fall through to the superclass, and false is returned only when the
     * superclass also declines.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                // This item shows the toast in every case.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // Saves the list position and track first, then asks the manager to rebuild the
                // playlist from resources.
                savePrefs();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }
            case R.id.share: {
                // The message comes from the playing service when it is prepared, else from the
                // playlist's current item, else from the app label. Example: a prepared service
                // with text "Song" and a remote item "u" gives listening_to("Song") followed by "
                // u".
                String message = "";

                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as a title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }

                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null && trackItem.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += trackItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = getNowPlayingText(playlist.getCurrentItem());
                }

                if (message.length() == 0) {
                    // If it's empty, just use the app label.
                    message = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, null);
                // Left false so the superclass also gets the item after the mode is set, with no
                // toast.
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, null);
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                // Without a playlist the repeat items do nothing here and go to the superclass.
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                // Counted as handled even without a bound service.
                handled = true;
                break;
            }
        }

        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Saves the list position and playback state each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePrefs();

        retaining = false;
    }

    /**
     * For dialog 2, each optional section (heading, divider and text) is shown only when its
     * string is non-empty. For dialog 3, the fetch is started. A stream is fetched only when its
     * URL differs from lastBadHtml; otherwise it is shown with StreamStats.empty(). Local assets and
     * remote files each use their own metadata task.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Fills the dialog only when it is meant to be showing and its view exists.
            if (showingTrackInfo && trackInfoView != null) {

                // Set the title.

                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or missing title shows track_has_no_title instead of a blank line.
                    textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // Set or hide the artist string.

                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // A section's heading, divider and text share one visibility, so a missing value
                // hides all three together. The album, year, shoutcast and description blocks
                // follow the same pattern.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Set or hide the album string.

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Set or hide the year string.

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Set or hide the shoutcast string.

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Set or hide the description string.

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Restore the scroll position.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the view is laid out with the
                            // new text; trackInfoScrollY was saved in onSaveInstanceState or reset
                            // to 0 by showTrackInfo.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            // The kind of fetch follows the item: live streams use StreamInfoTask, assets use
            // AssetMetadataTask, and anything else uses RemoteMetadataTask, each with a callback
            // bound to this activity and the item.
            AudioItem trackItem = trackInfoItem;
            if (trackItem != null) {
                if (trackItem.playerType.isLiveStream()) {
                    // A stream whose URI differs from lastBadHtml is fetched; one that matches is
                    // shown at once with empty stats.
                    if (isNewUrl(trackItem.uri)) {
                        trackInfoItem = trackItem;

                        Audio522363StreamInfoCallback callback = new Audio522363StreamInfoCallback(this, trackItem);

                        StreamInfoTask task = new StreamInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{trackItem.uri});
                        return;
                    }

                    showTrackInfo(trackItem, StreamStats.empty());
                    return;
                }

                trackInfoItem = trackItem;

                Audio522363TrackInfoCallback callback = new Audio522363TrackInfoCallback(this, trackItem);

                if (trackItem.isAsset()) {
                    AssetMetadataTask task = new AssetMetadataTask(callback);
                    trackInfoTask = task;

                    try {
                        String trackUri = trackItem.uri;
                        String playlistFolder = playlist != null ? playlist.folder : null;
                        // The asset path is the playlist folder plus the track URI. Example:
                        // folder "audio" and URI "a.mp3" give "audio/a.mp3"; a null or empty
                        // folder gives "a.mp3".
                        String path =
                                (playlistFolder != null && !"".equals(playlistFolder) ? playlistFolder + "/" + trackUri : trackUri);
                        // openFd throws IOException when the asset cannot be opened as a file
                        // descriptor.
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e) {
                        // On failure the fetch state is cleared and a fallback is posted to the
                        // handler, so it runs after this method rather than inside dialog
                        // preparation.
                        e.printStackTrace();

                        trackInfoTask = null;
                        trackInfoItem = null;

                        if (handler != null) {
                            handler.post(new Audio522363TrackInfoFallback(this, trackItem));
                        }
                        return;
                    }
                }

                RemoteMetadataTask task = new RemoteMetadataTask(callback);
                trackInfoTask = task;
                task.execute(new String[]{trackItem.uri});
                return;
            }

            // Without an item, for example after the fetch was cancelled, Audio522363TrackInfoError is
            // posted.
            if (handler != null) {
                handler.post(new Audio522363TrackInfoError(this));
            }
        }
    }

    /**
     * Checks the radio entries matching the current shuffle and repeat modes each time the menu is
     * shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the current shuffle mode.

        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    item = subMenu.findItem(R.id.shuffle_mode_off);
                }
                else {
                    item = subMenu.findItem(R.id.shuffle_mode_on);
                }

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // Check the current repeat mode.

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();

                // OFF, and any mode not listed below, checks the "off" entry.
                int idInt = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK: {
                        idInt = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        idInt = R.id.repeat_mode_all;
                        break;
                    }
                    default:
                        break;
                }

                item = subMenu.findItem(idInt);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Receives the WRITE_EXTERNAL_STORAGE answer. Request codes 1, 2 and 3 are the context menu
     * groups, with 3 mapped to alarm type 4. Pending state is cleared afterwards in every case,
     * granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the sound type that was asked for.

        switch (requestCode) {
            case 1: {
                // An empty result array, which the platform gives for an interrupted request,
                // counts as denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrack, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrack, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrack, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Flush pending state.

        pendingType = -1;
        pendingTrack = -1;
    }

    /**
     * On returning to the activity, an expandable playlist follows the manager's stored status:
     * EXPANDED expands again, SAVED reloads the file with the one-day limit, and any other status
     * leaves it as is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.refresh();

            PlaylistStatus newStatus = Audio522363_PlaylistManager.readStatus(this);

            if (newStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (newStatus == PlaylistStatus.SAVED) {
                loadPlaylistFromService(86400000L); // Playlist can be 1 day old.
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
        // Marks that the instance is being kept through a configuration change.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes everything onCreate reads back. trackInfoItem is stored only while a fetch runs,
     * which is how onCreate tells a running fetch from none.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is captured only while the info dialog is showing; otherwise the
        // older value is saved.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                final View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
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
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the player type, binds to AudioService if no bind is active or pending, and registers
     * each receiver. updateControls runs before binding completes; while audioService is still
     * null it shows the stopped state until onServiceConnected calls it again.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the playback service if necessary.

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The START action with PLAYER_TYPE 0; BIND_AUTO_CREATE creates the service if it is
            // not running.
            Intent intent = new Intent("com.quaririx.eid.al.fitr.takbeer.mecca.offline.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver field is set to null in onStop, so receivers are registered again on every
        // start and never twice.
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

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.quaririx.eid.al.fitr.takbeer.mecca.offline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.quaririx.eid.al.fitr.takbeer.mecca.offline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522363.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522363.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522363.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522363.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522363.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updateControls();
    }

    /**
     * Stores the first fully visible row, with -1 (no such row) stored as 0, plus the playlist's
     * playback state name and current index. It writes to the activity's own getPreferences store,
     * not the file from getPrefs; updateList reads "listIndex" back.
     */
    private void savePrefs() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are stored before the activity
                    // goes on.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Undoes onStart: the playlist is saved unless a save is running, the sync task is cancelled,
     * the service is unbound and each receiver unregistered. The cached views are dropped so they
     * are looked up again later.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio522363_PlaylistManager.isSaving(this)) {
                saveCurrentPlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Also unbinds a bind that has not connected yet, since bindRequested is set as soon as
        // bindService is called.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * normalColor -1 means no swatch colour, and the control bar keeps its background. brightColor
     * goes to applyTheme, where -1 means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int normalColor, int brightColor) {
        if (normalColor != -1) {
            toolbarColor = normalColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }

        applyTheme(brightColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Picks the active colour from brightColor or, for -1, from the toolbar theme's text colour,
     * and derives the dim colour from it. Example: brightColor -1 and no toolbar_theme attribute
     * keep the previous highlightColor, and dimColor equals it. Playback buttons and time texts
     * get the highlight; shuffle and repeat start dim until their indicator updates recolour them.
     */
    private void applyTheme(int brightColor) {
        if (brightColor == -1) {
            int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                brightColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                highlightColor = brightColor;
            }
        }
        else {
            highlightColor = brightColor;
        }

        // Without a toolbar theme the dim colour stays equal to the highlight colour.
        dimColor = highlightColor;

        int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            dimColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), highlightColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(highlightColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(highlightColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(highlightColor);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives a fetched stream result and shows it. The work is posted to the handler created
     * with the activity. The title gains the stream's song title after a blank line, stream stats
     * become the shoutcast section, and artist, album and year are emptied so those sections hide.
     */
    void showTrackInfo(AudioItem trackItem, StreamStats trackInfo) {
        // Clearing these first marks the fetch as finished before dialog 3 is removed.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            final AudioItem item = trackItem;
            final StreamStats info = trackInfo;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String shoutcast;
                    // StreamStats.empty() is compared by identity as the "no info" marker.
                    if (info != null && info != StreamStats.empty()) {
                        String nl = System.getProperty("line.separator");

                        // Example: item title "Radio" and song title "Song" give "Radio", two line
                        // separators, then "Song"; an empty song title leaves "Radio".
                        trackInfoTitle = (info.getSongTitle().length() > 0 ? item.title + nl + nl + info.getSongTitle() : item.title);

                        // online is non-zero for online; listener counts and bitrate fill their
                        // format strings, one per line, with no separator after the last.
                        shoutcast = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl;
                        shoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + nl;
                        shoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners) + nl;
                        shoutcast += getString(R.string.metadata_max_listeners, info.maxListeners) + nl;
                        shoutcast += getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }

                    trackInfoShoutcast = shoutcast;

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // Dialog 2 is shown after the fields are set, so onPrepareDialog fills it with
                    // this result.
                    showDialog(2);

                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * A null URL never counts as new.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * True only with a bound cache service, a non-empty file name and a file at the path the
     * service resolves for that name.
     */
    private boolean cachedFileExists(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * Hands newPlaylist to the service while keeping its playback position. When the service holds
     * a different list, it is left alone and nothing is handed over. When it holds the same list,
     * the service's current track is located in newPlaylist, the index and playback state are
     * copied, and the new list replaces the service's.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepare();

                // equals against the activity's playlist field decides whether matching is needed;
                // an equal list goes straight to copying the playback state.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Keep the service's current track current in the new playlist.

                    int index = servicePlaylist.getCurrentIndex();
                    // The service list's current index is used only while it still points at the
                    // service's current item; otherwise the item is searched in newPlaylist, first
                    // as an item and then by URI. Example: the service plays "u" at index 5 and
                    // newPlaylist has "u" at index 3, so index 3 is used.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                // Match by URI.
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // A track that was not found gives -1, and newPlaylist keeps its own current
                    // index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            // startIndex 0 is set each time the service's playlist is replaced, as elsewhere in
            // this class.
            audioService.startIndex = 0;
        }
    }

    /**
     * Stores the request, then asks the user whether to open the system page for the
     * write-settings permission. OK opens it for this package with request code 50, answered in
     * onActivityResult; Cancel, back or a touch outside clears the pending request.
     */
    private void requestWriteSettings(final int soundType, int trackId) {
        pendingType = soundType;
        pendingTrack = trackId;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Ask the user for permission to write settings.

                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                // The package URI opens the permission page for this app directly.
                                intent.setData(Uri.parse("package:com.quaririx.eid.al.fitr.takbeer.mecca.offline"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            default: {
                                pendingType = -1;
                                pendingTrack = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrack = -1;
                    }
                }
        );
    }

    /**
     * Needs WRITE_EXTERNAL_STORAGE before setting the sound. Without it, the pending pair is kept
     * and the permission is requested with the sound type as request code, after a rationale
     * dialog when the platform asks for one. With it, group 3 is mapped to alarm type 4 and
     * setRingtone runs at once.
     */
    private void setSoundWithPermission(int soundType, int trackId) {
        pendingType = soundType;
        pendingTrack = trackId;

        // On API levels without runtime permissions this check reports the install-time grant.
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed before asking again.

                String text = getString(R.string.file_save_permission_request);

                showPermissionDialog(text,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // The stored pendingType is the request code, equal to
                                        // soundType for this request.
                                        ActivityCompat.requestPermissions(
                                                Audio522363.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType
                                        );
                                        break;
                                    }
                                    default: {
                                        pendingType = -1;
                                        pendingTrack = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingTrack = -1;
                            }
                        }
                );
            }
            else {
                // The answer arrives in onRequestPermissionsResult().
                ActivityCompat.requestPermissions(
                        this,
                        new String[] {
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        },
                        soundType
                );
            }
            // Returns with pending state kept, since onRequestPermissionsResult still needs
            // pendingTrack.
            return;
        }

        switch (soundType) {
            case 1: {
                setRingtone(trackId, 1);
                break;
            }
            case 2: {
                setRingtone(trackId, 2);
                break;
            }
            case 3: {
                setRingtone(trackId, 4);
                break;
            }
            default:
                break;
        }

        // Flush pending state.

        pendingType = -1;
        pendingTrack = -1;
    }

    /**
     * Asks the manager service to load "Audio522363_playlist.json", passing maxAgeMillis as the
     * allowed age of the saved file; 0 is passed while track info is involved.
     */
    private void loadPlaylistFromService(long maxAgeMillis) {
        // The result is broadcast to PlaylistManagerReceiver.

        Intent intent = new Intent(
                "com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522363.PlaylistManager.action.LOAD",
                null,
                this,
                Audio522363_PlaylistManager.class
        );
        intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.FILENAME", "Audio522363_playlist.json");
        intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Puts a fresh playlist carrying the key, load mode, current modes and owner class into the
     * manager's holder, then asks the manager to fill it from the four resource arrays and save it
     * to the playlist file. The answer is PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING, both
     * of which stop the refresh animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522363.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio522363_PlaylistManager.class
        );

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.playlistKey = "Audio522363/playlist_961645_592877_522363";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        // The holder is set before startService, so the manager finds this playlist when it
        // handles EXPAND.
        Audio522363_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio522363_track_files);
        intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio522363_track_titles);
        intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio522363_track_descriptions);
        intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio522363_track_types);

        intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.FILENAME", "Audio522363_playlist.json");
        intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Reads "REPEAT_MODE" from the file returned by getPrefs, with OFF as default; the playlist,
     * the service and then OFF are consulted only when no preferences are returned. valueOf throws
     * if the stored name is not a RepeatMode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // Read the repeat mode from the preferences, falling back to the playlist or the service.

        Playlist.RepeatMode repeatMode = null;

        String key = "REPEAT_MODE";
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString(key, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(name);
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same lookup for "PLAYLIST_MODE", with SEQUENTIAL as default and the same fallbacks.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Read the shuffle mode from the preferences, falling back to the playlist or the service.

        Playlist.ShuffleMode shuffleMode = null;

        String key = "PLAYLIST_MODE";

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString(key, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(name);
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * False while the service is unbound or there is no playlist; otherwise whether the service
     * holds the same playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean result = false;

        if (audioService != null && playlist != null) {
            result = playlist.isSamePlaylist(audioService.getPlaylist());
        }

        return result;
    }

    /**
     * Below API 23 the permission comes with installation, so true is returned.
     */
    private boolean canWriteSettings() {
        // From API 23 on, writing settings needs a special permission.

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    /**
     * Applies the mode to the service and the playlist, updates the indicator, stores the name
     * under "REPEAT_MODE", and shows the message when one is given; the options menu passes null
     * for no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        // Save the preference.

        String key = "REPEAT_MODE";
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF and unlisted modes show the repeat icon dimmed, ONE_TRACK the repeat-one icon
     * highlighted, and ALL_TRACKS the repeat icon highlighted.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    imageView.setColorFilter(color);
                    imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Sets the mode on both the activity's and the service's playlist and reshuffles when turning
     * shuffle on; turning it off only sets the mode field. The choice is stored under
     * "PLAYLIST_MODE" and confirmed with the message when one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Repeat for the service playlist.

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            // Don't shuffle the service playlist again if it has the same tracks.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is reshuffled unless it already has the same order as the
                // activity's list; with no activity playlist it is always reshuffled.
                if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        // Save the preference.

        String key = "PLAYLIST_MODE";
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE only recolours and keeps the current drawable; SEQUENTIAL and others reset the
     * shuffle icon and dim it.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    imageButton.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * One Toast is reused, so a new message replaces the showing text instead of queuing another
     * toast.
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
     * The animation here is the refresh item being disabled. When the item does not exist yet, the
     * request is remembered and onCreateOptionsMenu starts it.
     */
    void startRefreshAnimation() {
        // If the menu item isn't there yet, the animation starts in onCreateOptionsMenu().

        if (refreshItem != null) {
            refreshItem.setEnabled(false);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Enables the item again and drops any deferred request, so a later menu creation does not
     * start it.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            refreshItem.setEnabled(true);
        }
        startProgressWhenReady = false;
    }

    /**
     * Exactly one of play and pause is visible: pause only when playing and the service is on this
     * playlist. Example: the service playing another list gives showPause false, so play is shown.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Syncs the control bar with the service. With the service on this playlist the seek bar is
     * enabled, its max, progress, times and title come from the service, polling starts if
     * playing, and a new change listener is set. Otherwise the bar is disabled and zeroed, the
     * title shows no_track and the list is redrawn.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // Don't overwrite a status message other than "no track".
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getPosition();

                    // -1 means the position is unknown and is shown as 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    // Set the duration.

                    int totalDuration = audioService.getDuration();
                    setTotalTime(totalDuration != -1 ? TimeFormatter.format(totalDuration) : "0:00");

                    if (audioService.isPlaying()) {
                        // Starts the once-a-second progress updates; progressRunnable reschedules
                        // itself while playback continues.
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only seek when the user moves the bar.

                        if (fromUser && audioService != null) {
                            // Dragging the bar while another list plays only moves the time text,
                            // not playback.
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // The buttons follow isPlaying whether or not the service is prepared.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                // Restarts the blinking of the time field, as the Stopped broadcast does.
                startBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Shows the playlist, creating the adapter on the first call and swapping its playlist
     * afterwards, then scrolls to the row stored by savePrefs. With a bound service it plays a
     * pending autoplay track, or track 0 when playFirstTrack is set, but only if the service is
     * stopped or paused on another list.
     */
    void updateList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio522363));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the list position.

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            // Example: autoPlayTrack 2 with the service paused on this same list does not play,
            // yet autoPlayTrack is still reset, so the request is used up.
            if (autoPlayTrack >= 0) {
                boolean fromService = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !fromService)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // Without an autoplay request or playFirstTrack, returns here and leaves the flag
                // as it is.
                if (!playFirstTrack) {
                    return;
                }
                boolean fromService = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !fromService)) {
                    playTrack(0);
                }
            }
            playFirstTrack = false;
        }
    }

    /**
     * Makes trackNo current in the playlist, then, with a bound service and an item for that row,
     * gives the service the playlist and sends PLAY for the index. If the service is not bound, it
     * also binds with the same intent and leaves the control update to onServiceConnected.
     */
    private void playTrack(int trackNo) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackNo);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is looked up through the adapter; a null result means nothing is sent to the
        // service.
        AudioItem audioItem = (adapter != null ? (AudioItem) adapter.getItem(trackNo) : null);

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.TRACK_INDEX", trackNo);
            startService(intent);

            // Cleared so the next setTrackTitle looks the view up again.
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateControls();
        }
    }

    /**
     * Hands the activity's playlist to the manager through its static holder and asks it to save
     * to "Audio522363_playlist.json"; the holder must be set before startService so the manager
     * saves this list.
     */
    private void saveCurrentPlaylist() {
        Intent intent = new Intent(
                "com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522363.PlaylistManager.action.SAVE",
                null,
                this,
                Audio522363_PlaylistManager.class
        );
        intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.FILENAME", "Audio522363_playlist.json");
        Audio522363_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Maps a sound type to its display name: 1 ringtone, 2 notification sound, 4 alarm sound. Any
     * other value, menu group 3 included, throws IllegalArgumentException.
     */
    private String getTypeName(int soundType) {
        int result;
        switch (soundType) {
            case 1: {
                result = R.string.ringtone;
                break;
            }
            case 2: {
                result = R.string.notification_sound;
                break;
            }
            case 4: {
                result = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        }

        return getString(result);
    }

    /**
     * Shows a message with OK and Cancel, both going to rationaleListener, which tells them apart
     * by which (BUTTON_POSITIVE or BUTTON_NEGATIVE). Back or a touch outside goes to
     * cancelListener.
     */
    private void showPermissionDialog(
            String message,
            DialogInterface.OnClickListener rationaleListener,
            DialogInterface.OnCancelListener cancelListener
    ) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, rationaleListener)
                .setNegativeButton(android.R.string.cancel, rationaleListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Stores the text in statusText even when the view is missing; the receivers and
     * updateControls compare against it and onSaveInstanceState saves it.
     */
    private void setTrackTitle(String status) {
        statusText = status;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(status);
        }
    }

    /**
     * Looks the view up once and reuses it; does nothing when the layout lacks it.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Same lazy lookup for the current time; startBlinking relies on this view having been found
     * here.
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
     * Starts only when the time view is known, and makes it visible at once so blinking starts
     * from a shown state.
     */
    void startBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each tick flips the time field between visible and invisible. Example: blinkVisible false
     * hides the field and becomes true, so the next tick shows it.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // Blink the current time field.
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * A named preferences file that holds REPEAT_MODE and PLAYLIST_MODE; list position and track
     * go to getPreferences instead.
     */
    private SharedPreferences getPrefs() {
        String key = "com.quaririx.eid.al.fitr.takbeer.mecca.offline.AudioActivity";
        return getSharedPreferences(key, Context.MODE_PRIVATE);
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_" + "event";
    }

    /**
     * Plays the tapped row; negative indexes are ignored.
     */
    @Override
    public void onItemClick(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }

        playTrack(trackIndex);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a track's context menu. Each entry's group id is the action onContextItemSelected
     * switches on, and its item id is the track index. Info needs an item, ringtone needs a phone
     * device, and the other entries follow their enabled flags.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu contextMenu, int trackIndex) {
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }
        AudioItem item = playlist.getItem(trackIndex);

        if (item != null) {
            contextMenu.setHeaderTitle(item.title);

            contextMenu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
        }
        else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled && isPhoneDevice()) {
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

    /**
     * Binding callbacks for AudioService. On connect the service is taken from the ServiceBinder,
     * the controls are synced, and the two playlists are reconciled: an empty service gets the
     * activity's list, and a service already on the same list lends its instance to the activity
     * and adapter. A pending autoplay or first-track request is played last.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).service.get();
            serviceBound = true;
            updateControls();

            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.stop();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // A null or empty service list is replaced without starting playback.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else {
                    // Adopting the service's instance makes both sides share one Playlist object,
                    // so changes made through either are seen by both.
                    if (playlist.isSamePlaylist(serviceList)) {
                        // Use the service's playlist.
                        playlist = serviceList;

                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter trackAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (trackAdapter != null) {
                            trackAdapter.setPlaylist(serviceList);
                        }
                    }
                }

                // The autoplay request wins over playFirstTrack, and both are cleared after use.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstTrack = false;
                }
                else if (playFirstTrack) {
                    playTrack(0);
                    playFirstTrack = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Binding callbacks for the cache service; switchCache and then loadCache run in that order as
     * soon as it connects.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
            cacheBound = true;

            cacheService.switchCache("audio_cache.dat");
            cacheService.loadCache("Audio522363_cache.dat");
        }

        // Clears the bound flag and cacheState; the cacheService reference stays.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheState = null;
        }
    };

    /**
     * Polls the service once a second while it plays, moving the seek bar and the current time. It
     * stops rescheduling when playback stops, and updateControls starts it again.
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();

                    // The position is -1 if it isn't known.

                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);

                        setCurrentTime(TimeFormatter.format(currentPosition));
                    }
                    else {
                        // A -1 position is passed to the bar, which clamps it to its minimum of 0.
                        seekBar.setProgress(currentPosition);

                        setCurrentTime("0:00");
                    }

                    // Keep updating every second while playing.

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };
}
