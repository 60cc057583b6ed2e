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
 * Implements three listeners itself: View.OnClickListener for the player buttons, and the
 * PlaylistAdapter item-click and context-menu callbacks. That is why refreshPlaylistAdapter passes
 * this three times to the adapter constructor, and why button and row events all end up in methods
 * of this class.
 */
public class Audio522358 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnTrackContextMenuListener {

    /**
     * Last text put in the title view by setTrackTitle. It is kept even when the view is absent,
     * saved as StatusText across recreation, and compared with the no_track string to decide
     * whether a stopped player should blank the title.
     */
    private String statusText;

    // flags for refresh menu item
    private boolean startProgressWhenReady;
    /**
     * refreshNeeded decides whether onCreateOptionsMenu keeps the refresh item, and is set when
     * the playlist is expandable; startProgressWhenReady above remembers a showRefreshProgress
     * call made before the menu existed, so onCreateOptionsMenu can replay it. Both are saved in
     * the instance state and restored in onCreate.
     */
    private boolean refreshNeeded;

    // playlist data
    private Playlist playlist;

    // audio service
    private AudioService audioService;
    /**
     * Receives playback broadcasts from the service. It is created and registered in onStart and
     * unregistered and set back to null in onStop, so a non-null value means it is currently
     * registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * serviceBound turns true only in onServiceConnected, while bindRequested turns true as soon
     * as bindService is called. onStart binds only when both are false, and onStop unbinds when
     * either is true, which covers a bind that was requested but has not connected yet.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    // audio cache service
    private AudioCacheService audioCacheService;
    /**
     * Bound cache service. The download and delete menu cases send intents to AudioCacheService
     * instead when it is null, and CacheSyncTask does nothing without it.
     */
    private boolean cacheServiceBound;
    private AudioCacheMap cacheTask;

    /**
     * Label resource id used for share text when no track label exists; it stays -1 until onCreate
     * asks AppLabels for it.
     */
    int appLabelId = -1;

    private static boolean enabled = true;

    /**
     * Shared helper that isParentReachable delegates to.
     */
    private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * True when the track resource arrays need expanding through the playlist manager. It decides
     * whether onStop saves the playlist and whether onRestart reloads it, and it is restored from
     * the instance state.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once both the playlist and the service are available;
     * refreshPlaylistAdapter or onServiceConnected clears it, whichever acts on it first.
     */
    private boolean autoPlayPending;

    /**
     * Display rotation read once in onCreate.
     */
    private int rotation = -1;

    /**
     * Request codes for the runtime storage permission. Each code also picks the ringtone type in
     * requestRingtonePermission and onRequestPermissionsResult, so the three values must stay
     * distinct from each other and from any code the superclass handles.
     */
    private static final int
            RINGTONE_PERMISSION_REQUEST = 1,
            NOTIFICATION_SOUND_PERMISSION_REQUEST = 2,
            ALARM_SOUND_PERMISSION_REQUEST = 3;

    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int
            REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Hold the request code and the track position while the permission dialogs and system screens
     * are in flight; pendingPermissionType carries the position, not a ringtone type. -1 means
     * nothing is pending, and the negative, cancel and finished paths reset both.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionType = -1;

    // playlist
    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    private LocalBroadcastManager localBroadcastManager;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Switches for the track context menu entries; onContextItemSelected checks them again before
     * acting, so turning one off also blocks its action.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * When false, onCreateOptionsMenu removes the share item from the options menu.
     */
    private boolean shareMenuVisible = true;

    /**
     * Main-thread handler used to post the track info dialog swap and the error and setup
     * runnables.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Player type read from PodcastPreferences in each onStart.
     */
    private PlayerType playMode = PlayerType.STREAM;

    /**
     * One toast is reused so rapid shuffle or repeat taps replace its text rather than queueing a
     * new toast per tap.
     */
    private Toast toast = null;

    /**
     * primaryColor tints the play controls, the time labels and active indicators; accentColor
     * tints inactive shuffle and repeat indicators. Both keep their initial values until
     * applyToolbarColors runs at the end of onCreate.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;
    /**
     * Background colour for the music controls, taken from the toolbar swatch in
     * onToolbarSwatchReady.
     */
    private int toolbarColor;

    // whether the blinking current time is hidden at the moment
    private boolean timeBlinkOff = false;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none; it takes priority
     * over autoPlayPending and is cleared once acted on.
     */
    private int autoPlayTrack = -1;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainedInstance;

    /**
     * Cache reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask syncTask;

    /**
     * Refresh menu item, or null when the menu has not been built or refresh is not needed;
     * showRefreshProgress and hideRefreshProgress disable and enable it.
     */
    private MenuItem refreshMenuItem;

    /**
     * Preferences file holding the saved shuffle and repeat modes under PLAYLIST_MODE and
     * REPEAT_MODE. It is separate from getPreferences, which savePlaybackState and
     * refreshPlaylistAdapter use for the list position.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.quaririx.eid.al.fitr.takbeer.mecca.offline.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Builds the analytics event name: "Audio" lowercased plus "_event" gives "audio_event".
     */
    private static String reportPlaybackEvent() {
        return ("Audio".toLowerCase()) + "_event";
    }

    /**
     * The service can hold some other playlist, so actions sent to it and broadcasts from it only
     * count for this screen when its playlist is the same one, as isSamePlaylist decides. False
     * whenever the service is unbound or no playlist is loaded yet.
     */
    private boolean isPlaylistActive() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * statusText is stored before the view lookup so the text survives even when the view is
     * absent; the lookup is lazy because onStop and playTrackAt clear the cached reference.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Lazy lookup as in setTrackTitle; does nothing when the layout has no total-time view.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAge as
     * MAX_AGE_MILLISECS. Its replies are handled by PlaylistManagerReceiver, where
     * PLAYLIST_NOT_LOADED leads on to an expansion.
     */
    private void startPlaylistManagerLoad(long maxAge) {
        Intent intent = new Intent("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522358.PlaylistManager.action.LOAD",
                null, this, Audio522358_PlaylistManager.class);
        intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.FILENAME",
                "Audio522358_playlist.json");
        intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Starts an expansion of the track resource arrays. The partly built playlist, with the saved
     * shuffle and repeat modes, goes to the manager through the static setLastPlaylist slot, while
     * the resource ids, file name and SAVE_AFTER_EXPANDING go as extras. The refresh item stays
     * disabled until the PLAYLIST_EXPANDED or ERROR reply re-enables it.
     */
    private void startPlaylistExpand() {
        Intent intent = new Intent("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522358.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio522358_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // Uses the same key string as the direct build in onCreate.
        expander.playlistKey = "Audio522358/playlist_961645_592877_522358";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio522358_PlaylistManager.setLastPlaylist(expander.build());
        intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio522358_track_files);
        intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio522358_track_titles);
        intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio522358_track_descriptions);
        intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio522358_track_types);
        intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.FILENAME",
                "Audio522358_playlist.json");
        intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Puts the current playlist in the manager's static slot before sending the SAVE intent, so
     * the playlist is in place by the time the request is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522358.PlaylistManager.action.SAVE",
                null, this, Audio522358_PlaylistManager.class);
        intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.FILENAME",
                "Audio522358_playlist.json");
        Audio522358_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Reloads the content ad into contentAdLayout after the superclass handles the delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * WRITE_SETTINGS needs the special grant only from API 23 on; earlier versions report true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Returns true when there is no TelephonyManager at all or when the phone type is anything but
     * NONE, so only a device reporting PHONE_TYPE_NONE counts as lacking telephony. That hides the
     * ringtone menu entry and makes setRingtone refuse the ringtone type.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyMgr == null ||
                telephonyMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * A cache entry counts as present only when the cache service is bound, the stored file name
     * is non-empty and the file the service maps that name to exists on disk.
     */
    private boolean isCachedFilePresent(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Reconciles the cache service's per-item state with the files on disk and with what the audio
     * service is playing, then redraws the list when anything changed. The activity field must be
     * set before execute; onStop cancels the task, and both loops stop early once isCancelled
     * turns true.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio522358 activity;

        @Override // android.os.AsyncTask
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] parms) {
            // Collects whether any entry was rewritten, so onPostExecute can skip an adapter
            // refresh when nothing changed.
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playlistIsEnabled = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is used as the
                    // current track for the isSameAs comparisons below.
                    AudioItem currentTrack = playlistIsEnabled ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem template = activity.playlist.getItem(i);
                        if (template != null) {
                            String uri = template.uri;
                            boolean isSameTrack = template.isSameAs(currentTrack);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A kept entry loses its keep flag when caching is disabled or its
                                // file is gone.
                                if (cacheItem.keep) {
                                    if (!(cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, queued entries start downloading, except
                                // items that are not cacheable or are live streams.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (template.isCacheable() && !template.playerType.isLiveStream()) {
                                        activity.audioCacheService.startDownload(template.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!playlistIsEnabled || !isSameTrack) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track gets its live state: STREAMING or PLAYING while
                            // the service plays, PAUSED while it is paused; a stopped service
                            // leaves the entry as set above.
                            if (playlistIsEnabled && isSameTrack) {
                                CacheItem.CacheState state;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                    activity.audioCacheService.setStatus(uri, state);
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                    activity.audioCacheService.setStatus(uri, state);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the keep-flag and DOWNLOADED
                    // reconciliation runs; playback marks and auto-download are left alone.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem template = activity.playlist.getItem(i);
                        if (template != null) {
                            String uri = template.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.keep) {
                                    if (!(cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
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
            // Boxed because the raw AsyncTask returns Object; onPostExecute casts it back to
            // Boolean.
            return new Boolean(changed);
        }

        @Override // android.os.AsyncTask
        protected final void onPostExecute(Object obj) {
            // A cancelled task or an unchanged cache leaves the list as it is.
            if (!isCancelled() && ((Boolean)obj).booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adap = activity.recyclerView.getAdapter();
                if (adap != null) {
                    adap.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * A baseStripColor of -1 means no colour was supplied: primaryColor is then taken from the
     * text colour of the toolbar_theme theme, or kept as it was when that attribute is absent. The
     * accent is that theme's inactive variant of primaryColor. SRC_IN tints only the drawn shape;
     * play, pause, previous, next, title and both time labels take primary, shuffle and repeat
     * take accent.
     */
    private void applyToolbarColors(int baseStripColor) {
        if (baseStripColor == -1) {
            int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            primaryColor = baseStripColor;
        }
        accentColor = primaryColor;
        int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
        }

        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }
        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }

    /**
     * Interval between seek bar refreshes while playing, in milliseconds.
     */
    private static final int MILLISEC_PER_SECOND = 1000;

    /**
     * Polls the service for the position once a second and reposts itself only while playing, so
     * the loop ends by itself on pause or stop. A position of -1 is passed to the seek bar
     * unchanged while the label reads 0:00.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));

                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, MILLISEC_PER_SECOND);
                    }
                }
            }
        }
    };

    // blinks the current time while playback is paused
    private Blinker progressTimer = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips the label between VISIBLE and INVISIBLE and records the new phase in
            // timeBlinkOff; showProgressTimer stops the blinker and forces VISIBLE so the label is
            // not left hidden.
            if (currentTimeView != null) {
                if (timeBlinkOff) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeBlinkOff = !timeBlinkOff;
            }
        }
    });

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Puts the seek bar and current-time label back to zero, looking the seek bar up again if
     * onStop cleared it.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other type throws
     * IllegalArgumentException, so callers must pass one of the three constants.
     */
    private String ringtoneTypeName(int ringtoneType) {
        int name;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                name = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(name);
    }

    /**
     * Builds the share and status label. With a title, non-empty album, artist and year follow in
     * brackets in that order, e.g. title "Song", album "Live", no artist, year "1999" gives "Song
     * (Live, 1999)"; a remote item then also gets a space and its uri. With no title the uri alone
     * is used, with neither the label stays empty. A non-empty label is wrapped in listening_to;
     * an empty one returns "" so callers can use the app label.
     */
    private String buildTrackLabel(AudioItem item) {
        String label = "";

        if (item != null) {
            label = item.title;
            if (label == null || label.length() == 0) {
                label = item.uri;
                if (label == null || label.length() == 0) {
                    label = "";
                } else {
                    label = item.uri;
                }
            } else {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                if (haveAlbum || haveArtist || haveYear) {
                    label += " (";
                    if (haveAlbum) {
                        label += album;
                        if (haveArtist) {
                            label += ", " + artist;
                        }
                        if (haveYear) {
                            label += ", " + year;
                        }
                    } else if (haveArtist) {
                        label += artist;
                        if (haveYear) {
                            label += ", " + year;
                        }
                    } else if (haveYear) {
                        label += year;
                    }
                    label += ")";
                }
                // Only titled items get the uri appended here; an untitled item already shows the
                // uri as its whole label.
                if (item.isRemote()) {
                    if (label.length() > 0) {
                        label += " ";
                    }
                    label += item.uri;
                }
            }
        }

        String text = label.length() > 0 ? getString(R.string.listening_to, label) : "";

        return text;
    }

    /**
     * Handles the playlist manager's replies. A loaded or expanded playlist replaces the field,
     * takes the saved shuffle and repeat modes, and is reconciled with the service before the list
     * and indicators are refreshed; a missing saved playlist triggers an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = true;
            if ("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522358.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // updateService stays true only when the service is bound and has no playlist or
                // holds this same playlist. So when it is true, audioService is non-null, which
                // the setPlaylist call below relies on.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                // The manager's result comes through its static slot; a null slot leaves the
                // playlist, list and service unchanged.
                Playlist pl = Audio522358_PlaylistManager.getLastPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Carries the service's current index and playback state into the new playlist
                    // before the list shows it.
                    playlistChangedInternal(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    // Only the loaded branch sends the playlist back through savePlaylist; the
                    // expand request carries SAVE_AFTER_EXPANDING instead.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekAndControls();
                    // If the service is paused on this playlist, the current time starts blinking,
                    // as it does after a Paused broadcast.
                    if (audioService != null && isPlaylistActive() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (progressTimer != null) {
                            progressTimer.start();
                        }
                    }
                }
            } else if ("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522358.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist: build one from the resource arrays instead; the
                // PLAYLIST_EXPANDED reply lands in the next branch.
                startPlaylistExpand();
            } else if ("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522358.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist pl = Audio522358_PlaylistManager.getLastPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    playlistChangedInternal(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The refresh item is re-enabled even when the slot was empty, ending the progress
                // started by startPlaylistExpand.
                hideRefreshProgress();
            } else if ("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522358.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522358.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status must name a PlaylistStatus constant or valueOf throws
                // IllegalArgumentException. Only an expansion error needs action, re-enabling the
                // refresh item; load and save errors change nothing.
                String statusText = intent.getStringExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.quaririx.eid.al.fitr.takbeer.mecca.offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.quaririx.eid.al.fitr.takbeer.mecca.offline.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Checks run in order: external storage must be mounted, a playlist loaded, the position
     * valid, the item not a live stream, and for a ringtone the device must have telephony; each
     * failure shows a long toast. Only then is SetRingtoneService started with the item, the
     * playlist folder and the type; RINGTONE_SET and ERROR replies go to SetRingtoneReceiver.
     */
    private void setRingtone(int position, int ringtoneType) {
        String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.playerType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() &&
                                ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio522358.this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio522358.this, getString(R.string.unable_to_set_no_external_storage,
                    ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    // Context menu listener
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Each entry uses the track position as its item id and a MENUGROUP constant as its group,
        // which is how onContextItemSelected recovers both. An invalid position yields an empty
        // menu; a null item still gets the ringtone, sound and share entries under a generic
        // header, but no track info entry. The ringtone entry also requires telephony.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                String title = item.title;
                menu.setHeaderTitle(title);
                menu.add(MENUGROUP_TRACKINFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed) {
                if (hasTelephony()) {
                    menu.add(MENUGROUP_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationAllowed) {
                menu.add(MENUGROUP_NOTIFICATION_SOUND, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(MENUGROUP_ALARM_SOUND, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(MENUGROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Group ids for the context menu; onContextItemSelected also handles groups 11 to 19, so these
     * values must not collide with those.
     */
    private static final int
            MENUGROUP_RINGTONE           = 1,
            MENUGROUP_NOTIFICATION_SOUND = 2,
            MENUGROUP_ALARM_SOUND        = 3,
            MENUGROUP_SHARE              = 4,
            MENUGROUP_TRACKINFO          = 6;

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id carries the track position and the group id picks the action; id -1 and
        // unknown groups go to the superclass.
        int position = menuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        switch (groupId) {
            // Track info: remembers the item and opens progress dialog 3, whose onPrepareDialog
            // starts the metadata fetch.
            case MENUGROUP_TRACKINFO:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        item.playerType.isLiveStream();
                        pendingInfoItem = item;
                        showDialog(3);
                    }
                }
                return true;
            // Ringtone, notification and alarm follow one chain: without the write-settings grant
            // the user is first sent to the system screen, and onActivityResult resumes with
            // requestRingtonePermission once the grant exists.
            case MENUGROUP_RINGTONE:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(RINGTONE_PERMISSION_REQUEST, position);
                    } else {
                        requestWriteSettingsPermission(RINGTONE_PERMISSION_REQUEST, position);
                    }
                }
                return true;
            case MENUGROUP_NOTIFICATION_SOUND:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(NOTIFICATION_SOUND_PERMISSION_REQUEST, position);
                    } else {
                        requestWriteSettingsPermission(NOTIFICATION_SOUND_PERMISSION_REQUEST, position);
                    }
                }
                return true;
            case MENUGROUP_ALARM_SOUND:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(ALARM_SOUND_PERMISSION_REQUEST, position);
                    } else {
                        requestWriteSettingsPermission(ALARM_SOUND_PERMISSION_REQUEST, position);
                    }
                }
                return true;
            // Shares the track label as plain text, or the app label inside listening_to when the
            // track yields no label.
            case MENUGROUP_SHARE:
                if (shareAllowed) {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            String shareText = buildTrackLabel(item);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId));
                            }
                            Intent sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            startActivity(sendIntent);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                return true;
            // Download and play: a PLAY intent carrying the index, playlist id, manager prefix and
            // a pending LOAD intent is wrapped in a PendingIntent for the cache service to fire
            // after the download. Each PendingIntent gets a fresh code from RequestCodes.next(),
            // because with flags 0 a matching earlier PendingIntent would be returned with its old
            // extras. Without a bound cache service the same request goes out as a DOWNLOAD intent
            // with AUTOPLAY set.
            case 11: // download and play
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isCacheable() && !item.playerType.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        String title = item.title;
                        Intent playIntent = new Intent("com.quaririx.eid.al.fitr.takbeer.mecca.offline.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.PLAYER_TYPE", 0);
                        playIntent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.PLAYLIST_ID", playlist.playlistId);
                        playIntent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio522358_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio522358_PlaylistManager.createLoadIntent(this, "Audio522358_playlist.json");
                        playIntent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // A null PendingIntent stops here with an error toast, so no download
                        // starts.
                        if (playPendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        if (audioCacheService != null) {
                            audioCacheService.download(item.uri, false, true, playPendingIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.quaririx.eid.al.fitr.takbeer.mecca.offline.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.AUTOPLAY_INTENT",
                                    playPendingIntent);
                            startService(downloadIntent);
                        }
                        reportPlaybackEvent();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            // Plain download without autoplay; live streams and non-cacheable items are skipped
            // without a message.
            case 12: // download
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isCacheable() && !item.playerType.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(item.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.quaririx.eid.al.fitr.takbeer.mecca.offline.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                return true;
            // Cancels a download; this needs the bound cache service and has no intent fallback.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                return true;
            // Both groups play the chosen track, as a row tap does.
            case 14:
            case 15:
                playTrackAt(position);
                reportPlaybackEvent();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop act only when this playlist is in the service and the position is its
            // current index; autoplay is switched off first.
            case 16: // pause
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                return true;
            case 17: // stop
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return true;
            // Back to start: the playing track is also seeked to 0, and in both branches the cache
            // service's stored progress for the item is reset to 0, which is why the list is
            // redrawn.
            case 18: // back to the start of the track
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getItemUri(position), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.updateProgress(playlist.getItemUri(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adap = recyclerView.getAdapter();
                        if (adap != null) {
                            adap.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            // Deletes the cached file for the item through the bound service, or else with a
            // DELETE intent.
            case 19: // delete download
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(item.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.quaririx.eid.al.fitr.takbeer.mecca.offline.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.FROM_URI", item.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    @Override
    public void onItemClick(int position) {
        final int adapterPosition = position;
        // A negative position is ignored; otherwise the tapped track plays and the analytics
        // helpers run.
        if (adapterPosition < 0) {
            return;
        }
        playTrackAt(adapterPosition);
        reportPlaybackEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Reuses one toast, replacing its text before showing; null or empty messages show nothing.
     */
    private void showToastIfNeeded(String message) {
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
     * Sets the mode on both the local playlist and the service's playlist; the service copy is
     * shuffled only when its order differs from the already shuffled local one, or when there is
     * no local playlist. The mode is then committed under PLAYLIST_MODE, which getSavedShuffleMode
     * and the indicator read later.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEd = prefs.edit();
            if (prefsEd != null) {
                prefsEd.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEd.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToastIfNeeded(message);
        }
    }

    /**
     * Pushes the mode to the service and the local playlist, updates the indicator and commits it
     * under REPEAT_MODE; commit writes synchronously, so the next getSavedRepeatMode sees the new
     * value.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEd = prefs.edit();
            if (prefsEd != null) {
                prefsEd.putString("REPEAT_MODE", repeatMode.name());
                prefsEd.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToastIfNeeded(message);
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the accent colour, SHUFFLE keeps the current icon in
     * the primary colour; any other mode is drawn like SEQUENTIAL.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = accentColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the repeat icon in accent, ONE_TRACK the repeat-one icon in primary, ALL_TRACKS
     * the repeat icon in primary; the filter set after the switch replaces the colorPrimary filter
     * set in the ALL_TRACKS case.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = accentColor;
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Creates the adapter on the first call and swaps the playlist in later, scrolls to the saved
     * listIndex, then handles a pending autoplay. isSameTrack here compares playlists: the
     * requested track plays only when the service is stopped, or paused on another playlist, so a
     * paused track of this playlist is not restarted. Both autoplay requests are cleared once
     * playlist and service exist.
     */
    void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio522358));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSameTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() &&
                                !isSameTrack)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean isSameTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() &&
                                !isSameTrack)) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Layout inflated for dialog 2; onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields hold the text shown in dialog 2 and are saved and restored with the
     * instance state, so the dialog can be refilled after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while dialog 3 is up; saved as GettingTrackInfo, and its
     * presence after recreation makes onCreate load the playlist with a maximum age of 0.
     */
    AudioItem pendingInfoItem;
    TrackInfoTask infoTask;
    /**
     * Compared by isNewTrackInfo with a live stream's uri; when they match, dialog 3 shows empty
     * stream stats instead of starting StreamInfoTask.
     */
    volatile String lastBadHtml;
    /**
     * True while dialog 2 should be showing; its OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters below: the music controls stub is inflated before the buttons are looked
        // up, the RecyclerView and its layout manager exist before any refreshPlaylistAdapter
        // call, and saved state is restored before the playlist source is chosen because it
        // affects the load's maximum age.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio522358_activity_title);
        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the root id defined in the music_controls layout instead of overriding
            // it.
            musicControls.setInflatedId(View.NO_ID);
            View inflated = musicControls.inflate();
            if (inflated == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton btn = (ImageButton)findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton)findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Adapter changes do not change the RecyclerView's own size, so it can skip resizing
        // itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelId == -1) {
            appLabelId = AppLabels.getLabelId(this);
        }

        // Records that a track info fetch was in progress before recreation.
        boolean popupShown = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // These keys must match those written in onSaveInstanceState, including the
            // LastBad7Html spelling.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null) {
                popupShown = true;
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
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // When the manager is already loading or expanding, no new request is sent; its reply
        // broadcast will fill the playlist.
        boolean playlistManagerIsRunning = Audio522358_PlaylistManager.isLoadingOrExpanding(this);

        Intent intent;

        intent = getIntent();
        if (intent != null) {
            // -1 means no track to play automatically.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // Resource arrays that need no expansion are turned straight into a playlist here;
        // otherwise the saved JSON is loaded through the manager and the refresh item is offered.
        if (!playlistManagerIsRunning) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio522358_track_types,
                    R.array.Audio522358_track_files);

            if (!playlistExpandable) {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistKey = "Audio522358/playlist_961645_592877_522358";
                Playlist.PlaylistExpander loaded = expander.fromResources(this,
                        R.array.Audio522358_track_files,
                        R.array.Audio522358_track_titles,
                        R.array.Audio522358_track_descriptions,
                        R.array.Audio522358_track_types);
                loaded.loadMode = Playlist.LoadMode.AUTOMATIC;
                loaded.shuffleMode = getSavedShuffleMode();
                loaded.repeatMode = getSavedRepeatMode();
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                // No manager reply will come on this path, so the list is filled right away.
                refreshPlaylistAdapter();
            } else {
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; a maximum age of 0 is used while
                // track info is shown or being fetched.
                long maxAge = 24 * 60 * 60 * 1000;
                if (showingTrackInfo || popupShown) {
                    maxAge = 0;
                }
                refreshNeeded = true;
                startPlaylistManagerLoad(maxAge);
            }
        } else {
            // On a fresh start expandability is computed here; after recreation the restored flags
            // are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio522358_track_types,
                        R.array.Audio522358_track_files);
                refreshNeeded = playlistExpandable;
            }
            // Disables the refresh item, or defers that until the menu is built.
            if (Audio522358_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 selects the theme-derived colours until onToolbarSwatchReady supplies a swatch.
        applyToolbarColors(-1);
    }

    /**
     * Reads the saved mode, defaulting to SEQUENTIAL when nothing is stored; a stored name that is
     * not a ShuffleMode constant makes valueOf throw. The fallback to the playlist, then the
     * service, then SEQUENTIAL only runs when the preferences object is null.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Same scheme as getSavedShuffleMode, with REPEAT_MODE as the key and OFF as the default.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    @Override
    protected void onStart() {
        // Binds the audio service with BIND_AUTO_CREATE and registers the service, ringtone and
        // playlist-manager receivers with the local broadcast manager, each only if not already
        // done; onStop undoes each step. The controls are then synced with what is known so far,
        // which may be nothing until onServiceConnected runs.
        super.onStart();

        playMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent audioIntent = new Intent("com.quaririx.eid.al.fitr.takbeer.mecca.offline.audio.action.START", null,
                    Audio522358.this, AudioService.class);
            audioIntent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.PLAYER_TYPE", 0);
            bindService(audioIntent, playServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.quaririx.eid.al.fitr.takbeer.mecca.offline.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.quaririx.eid.al.fitr.takbeer.mecca.offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.quaririx.eid.al.fitr.takbeer.mecca.offline.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.quaririx.eid.al.fitr.takbeer.mecca.offline.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.quaririx.eid.al.fitr.takbeer.mecca.offline.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("com.quaririx.eid.al.fitr.takbeer.mecca.offline.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.quaririx.eid.al.fitr.takbeer.mecca.offline.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522358.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522358.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522358.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522358.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522358.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }

        updateSeekAndControls();
    }

    @Override
    protected void onStop() {
        // Saves an expandable playlist unless the manager is already saving or expanding, cancels
        // the cache task, unbinds, unregisters all three receivers and drops cached views so they
        // are looked up again after a restart; hideRefreshProgress also clears any deferred
        // progress request.
        super.onStop();

        if (playlistExpandable) {
            if (!Audio522358_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (syncTask != null) {
            // Cancelling with interruption stops the task's loops at their next isCancelled check,
            // and a cancelled AsyncTask skips onPostExecute.
            syncTask.cancel(true);
            syncTask = null;
        }

        // Unbinds even when the bind was only requested, since bindService registers the
        // connection before it connects.
        if (serviceBound || bindRequested) {
            unbindService(playServiceConnection);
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

        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onDestroy() {
        // Cancels any running metadata fetch, clears the pending item and service reference, and
        // stops the blinker before the superclass tears down.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
        progressTimer.stop();
        super.onDestroy();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarSwatchRgb, int transparentRgb) {
        // A swatch of -1 leaves the control background alone; transparentRgb is passed on, where
        // -1 again means theme-derived colours.
        if (toolbarSwatchRgb != -1) {
            toolbarColor = toolbarSwatchRgb;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(transparentRgb);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        View scrollView;
        // The dialog's scroll offset is written only while it is showing; otherwise the key is
        // left out and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null && (scrollView = trackInfoView.findViewById(R.id.scrollview)) != null) {
            trackInfoScrollY = scrollView.getScrollY();
            outState.putInt("TrackInfoScrollY", trackInfoScrollY);
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {

        if (view != null) {

        // Dispatches the player buttons by view id; a null view does nothing.
        final int viewId = view.getId();
        if (viewId == R.id.play) {
            // Play pushes this playlist to the service and starts the PLAY action at the
            // playlist's current index, or 0 with no playlist.
            if (audioService != null) {
                if (playlist != null)
                    audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent i = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                i.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                i.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.PLAYER_TYPE", 0);
                startService(i);
                reportPlaybackEvent();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent i = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(i);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent i = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(i);
            }
        } else if (viewId == R.id.prev) {
            // When the service is on this playlist it changes tracks; otherwise only the local
            // cursor moves and the list is redrawn, with no playback.
            if (isPlaylistActive()) {
                Intent i = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(i);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adap = recyclerView.getAdapter();
                    if (adap != null) {
                        adap.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio522358.this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.next) {
            if (isPlaylistActive()) {
                Intent i = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(i);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adap = recyclerView.getAdapter();
                    if (adap != null) {
                        adap.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio522358.this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE; any non-sequential saved mode
            // switches back to SEQUENTIAL.
            Playlist.ShuffleMode mode = getSavedShuffleMode();
            switch (mode) {
                case SEQUENTIAL:
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    break;
                default:
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
            // each step.
            Playlist.RepeatMode mode = getSavedRepeatMode();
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

        return;

        } // view
    }

    /**
     * Disables the refresh item while an expansion runs; when the menu is not built yet,
     * startProgressWhenReady asks onCreateOptionsMenu to do it later.
     */
    void showRefreshProgress() {
        boolean startLater = true;
        if (refreshMenuItem != null) {
            refreshMenuItem.setEnabled(false);
            startLater = false;
        }
        startProgressWhenReady = startLater;
    }

    /**
     * Re-enables the item and cancels any deferred request.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setEnabled(true);
        }
        startProgressWhenReady = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries matching the saved shuffle and repeat modes each time the
        // menu is prepared; any repeat mode other than ONE_TRACK and ALL_TRACKS checks the off
        // entry.
        MenuItem standardItem = menu.findItem(R.id.shuffle_mode);
        if (standardItem != null) {
            SubMenu modesMenu = standardItem.getSubMenu();
            if (modesMenu != null) {
                MenuItem modeItem;
                Playlist.ShuffleMode mode = getSavedShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    modeItem = modesMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    modeItem = modesMenu.findItem(R.id.shuffle_mode_on);
                }
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        standardItem = menu.findItem(R.id.repeat_mode);
        if (standardItem != null) {
            SubMenu modesMenu = standardItem.getSubMenu();
            if (modesMenu != null) {
                MenuItem modeItem;
                Playlist.RepeatMode mode = getSavedRepeatMode();
                switch (mode) {
                    case ONE_TRACK:
                        modeItem = modesMenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        modeItem = modesMenu.findItem(R.id.repeat_mode_all);
                        break;
                    default:
                        modeItem = modesMenu.findItem(R.id.repeat_mode_off);
                }
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Pins the share item to the action bar when sharing is on, keeps the refresh item only
        // when a refresh is needed, and replays a deferred showRefreshProgress now that the item
        // exists.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled items set done; anything else goes to the superclass. The shuffle items leave
        // done false, so they also reach the superclass after the mode is set.
        boolean done = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                done = true;
                break;
            case R.id.refresh:
                // Refresh saves the list position and playback state first, then expands the
                // resource arrays again.
                savePlaybackState();
                startPlaylistExpand();
                reportPlaybackEvent();
                getActivityTitleForAnalytics();
                done = true;
                break;
            case R.id.repeat_mode_all:
                // Repeat submenu choices apply only once a playlist exists and show no toast.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    done = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    done = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    done = true;
                }
                break;
            case R.id.share: {
                // Share text prefers the service's now-playing text when the player is prepared
                // and the text is not no_track, plus the uri of a remote current item; failing
                // that, the label of this playlist's current item; finally the app label.
                String notificationText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track))) {
                        notificationText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (notificationText.length() > 0) {
                            notificationText += " ";
                        }
                        notificationText += item2.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem item2 = playlist.getCurrentItem();
                        notificationText = buildTrackLabel(item2);
                    }
                }
                if (notificationText.length() == 0) {
                    notificationText = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, notificationText);
                startActivity(sendIntent);
                done = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(i);
                }
                done = true;
                break;
            default:
                break;
        }

        if (!done) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Resumes setRingtone with the stored track position when the storage permission was
        // granted; a denial does nothing. The pending request is cleared in every case.
        switch (requestCode) {
            case RINGTONE_PERMISSION_REQUEST:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_SOUND_PERMISSION_REQUEST:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_SOUND_PERMISSION_REQUEST:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
    }

    private void requestWriteSettingsPermission(int reqCode, int position) {
        // Stores the request and position, then explains the need; OK opens the system
        // write-settings screen for this package, while cancel or back clears the pending request.
        pendingPermissionRequest = reqCode;
        pendingPermissionType = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                permissionIntent.setData(Uri.parse("package:com.quaririx.eid.al.fitr.takbeer.mecca.offline"));
                                startActivityForResult(permissionIntent, REQUEST_WRITE_SETTINGS_PERMISSION);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen: with the grant, the storage-permission step runs
        // for the stored request; without it the request is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 &&
                        pendingPermissionType != -1) {
                    requestRingtonePermission(pendingPermissionRequest, pendingPermissionType);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void requestRingtonePermission(int reqCode, int position) {
        // Second step of the chain. Without WRITE_EXTERNAL_STORAGE, the rationale dialog is shown
        // when Android asks for one, else the system prompt directly, and the pending fields stay
        // set for onRequestPermissionsResult. With the permission, setRingtone runs at once with
        // the type matching reqCode and the pending fields are cleared.
        pendingPermissionRequest = reqCode;
        pendingPermissionType = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio522358.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, reqCode);
            return;
        }
        switch (reqCode) {
            case RINGTONE_PERMISSION_REQUEST:
                setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case NOTIFICATION_SOUND_PERMISSION_REQUEST:
                setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case ALARM_SOUND_PERMISSION_REQUEST:
                setRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
    }

    private void showPermissionDialog(String permissionText, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by its which argument; the
        // cancel listener covers back presses and outside taps.
        new AlertDialog.Builder(this).setMessage(permissionText).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private void playlistChangedInternal(Playlist newPlaylist) {
        // Moves the service onto newPlaylist while keeping its place. When the service's playlist
        // is not equal to the field but is the same playlist by isSamePlaylist, its current index
        // carries over; if that index no longer points at the service's current item, the item is
        // found in newPlaylist by identity, then by uri, e.g. found at 5 makes 5 current. A
        // different playlist returns early, leaving the service untouched.
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepare();
                if (!oldPlaylist.equals(playlist)) {
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int currentTrack = oldPlaylist.getCurrentIndex();
                    if (currentTrack == -1 || !AudioItem.areSame(oldPlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            currentTrack = newPlaylist.indexOf(item);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // The service's playback state is copied onto the new playlist before it is
                // installed.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void savePlaybackState() {
        // Stores the first fully visible row (0 when none is fully visible), plus the playlist's
        // playback state name and current index, in this activity's own preferences;
        // refreshPlaylistAdapter reads listIndex back.
        if (layoutManager != null) {
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItem == -1) {
                firstItem = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEd = prefs.edit();
                if (prefsEd != null) {
                    prefsEd.putInt("listIndex", firstItem);
                    if (playlist != null) {
                        prefsEd.putString("playerState", playlist.playbackState.name());
                        prefsEd.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEd.commit();
                }
            }
        }
    }

    private void playTrackAt(int index) {
        // Moves the playlist cursor, then starts the track only if the adapter has an item at
        // index and the service object exists. When the service is not bound, the same PLAY intent
        // is also used to bind, and the control refresh is left to onServiceConnected.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem)adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent i = new Intent(audioService.getPlayAction(),
                    null, Audio522358.this, audioService.getClass());
            i.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.TRACK_INDEX", index);
            startService(i);
            // Clearing the cached view makes setTrackTitle look it up again.
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(i, playServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateSeekAndControls();
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration-change recreation; the next onPause resets it.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Back on screen, an expandable playlist is refreshed according to the manager's last
        // status: after an expansion it is expanded again, after a save it is reloaded with the
        // one-day maximum age; other statuses do nothing.
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus managerStatus = Audio522358_PlaylistManager.readStatus(this);
            if (managerStatus == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (managerStatus == PlaylistStatus.SAVED) {
                startPlaylistManagerLoad(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the list position and playback state each time the screen leaves the foreground.
        savePlaybackState();
        retainedInstance = false;
    }

    private boolean isNewTrackInfo(String url) {
        // A uri counts as new unless it equals lastBadHtml; null never counts as new.
        return (url != null && !url.equals(lastBadHtml));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Managed dialogs: 2 shows track info from the trackInfo fields, 3 is an indeterminate
        // progress dialog while metadata loads. Cancelling dialog 3 cancels the running task and
        // removes the dialog, so the next showDialog(3) builds a fresh one.
        switch (id) {
            case   2: // track info
                LayoutInflater trackInfoInflater = LayoutInflater.from(this);
                trackInfoView = trackInfoInflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int id) {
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
                break;
            case   3: // get track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Runs on every showDialog: for 2 it fills the views from the trackInfo fields, for 3 it
        // starts the fetch for pendingInfoItem.
        switch (id) {
            case   2: // track info
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                        if (titleText != null) {
                            String title;
                            title = (trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                            titleText.setText(title);
                        }
                        View artistHead = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                        // Each optional section (artist, album, year, stream stats, description)
                        // shows its heading, divider and text only when the text is non-empty, and
                        // is set to GONE otherwise so no empty gap remains.
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (artistHead != null) {
                                artistHead.setVisibility(View.VISIBLE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.VISIBLE);
                            }
                            if (artistText != null) {
                                artistText.setText(trackInfoArtist);
                                artistText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (artistHead != null) {
                                artistHead.setVisibility(View.GONE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.GONE);
                            }
                            if (artistText != null) {
                                artistText.setVisibility(View.GONE);
                            }
                        }
                        View albumHead = trackInfoView.findViewById(R.id.album_heading);
                        View albumLine = trackInfoView.findViewById(R.id.album_line);
                        TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (albumHead != null) {
                                albumHead.setVisibility(View.VISIBLE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.VISIBLE);
                            }
                            if (albumText != null) {
                                albumText.setText(trackInfoAlbum);
                                albumText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (albumHead != null) {
                                albumHead.setVisibility(View.GONE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.GONE);
                            }
                            if (albumText != null) {
                                albumText.setVisibility(View.GONE);
                            }
                        }
                        View yearHead = trackInfoView.findViewById(R.id.year_heading);
                        View yearLine = trackInfoView.findViewById(R.id.year_line);
                        TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (yearHead != null) {
                                yearHead.setVisibility(View.VISIBLE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.VISIBLE);
                            }
                            if (yearText != null) {
                                yearText.setText(trackInfoYear);
                                yearText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (yearHead != null) {
                                yearHead.setVisibility(View.GONE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.GONE);
                            }
                            if (yearText != null) {
                                yearText.setVisibility(View.GONE);
                            }
                        }
                        View shoutcastHead = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (shoutcastHead != null) {
                                shoutcastHead.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastText != null) {
                                shoutcastText.setText(trackInfoShoutcast);
                                shoutcastText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (shoutcastHead != null) {
                                shoutcastHead.setVisibility(View.GONE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.GONE);
                            }
                            if (shoutcastText != null) {
                                shoutcastText.setVisibility(View.GONE);
                            }
                        }
                        View descriptionHead = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (descriptionHead != null) {
                                descriptionHead.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }
                            if (descriptionText != null) {
                                descriptionText.setText(trackInfoDescription);
                                descriptionText.setVisibility(View.VISIBLE);
                                final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // Posted so the saved trackInfoScrollY is applied after the
                                    // pending layout pass of the dialog.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (descriptionHead != null) {
                                descriptionHead.setVisibility(View.GONE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.GONE);
                            }
                            if (descriptionText != null) {
                                descriptionText.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            case   3: // get track info
                // Picks the fetch by item kind: non-asset files go to RemoteMetadataTask, asset
                // files to AssetMetadataTask with a descriptor opened from the playlist folder,
                // and live streams to StreamInfoTask unless the uri matches lastBadHtml, when
                // empty stats are shown at once.
                AudioItem item = pendingInfoItem;
                if (item != null) {
                    if (!item.playerType.isLiveStream()) {
                        pendingInfoItem = item;
                        AudioItemDialogListener listener = new AudioItemDialogListener(this, item);
                        if (!item.isAsset()) {
                            infoTask = new RemoteMetadataTask(listener);
                            infoTask.execute(new String[] { item.uri });
                        } else {
                            boolean failed = false;
                            AssetMetadataTask task = new AssetMetadataTask(listener);
                            infoTask = task;
                            try {
                                String url = item.uri;
                                // Example: folder "audio" and uri "a.mp3" open "audio/a.mp3"; a
                                // null or empty folder opens the uri alone.
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    url = folder + "/" + url;
                                }
                                // openFd throws IOException when the asset is absent or stored
                                // compressed.
                                task.execute(new AssetFileDescriptor[] { getAssets().openFd(url) });
                            } catch (IOException e) {
                                e.printStackTrace();
                                failed = true;
                            }
                            // A failed open clears the pending fetch and posts
                            // AudioItemSetupRunnable instead of running a task.
                            if (failed) {
                                infoTask = null;
                                pendingInfoItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new AudioItemSetupRunnable(this, item));
                                }
                            }
                        }
                    } else {
                        if (isNewTrackInfo(item.uri)) {
                            pendingInfoItem = item;
                            AudioItemDownloadListener listener = new AudioItemDownloadListener(this, item);
                            infoTask = new StreamInfoTask(listener);
                            infoTask.execute(new String[] { item.uri });
                        } else {
                            StreamStats badInfo = StreamStats.empty();
                            showTrackInfo(item, badInfo);
                        }
                    }
                } else {
                    // With no pending item, the error runnable closes dialog 3 and shows a toast.
                    if (mainHandler != null) {
                        mainHandler.post(new TrackInfoErrorRunnable(this));
                    }
                }
                break;
        }
    }

    private void setTrackInfo(AudioItem item, StreamStats info) {
        // Fills the dialog fields. With real stream stats, the title gains the current song after
        // two line separators, e.g. title "Radio" and song "News" give "Radio", a blank line, then
        // "News", and the stats block lists online status, listeners, peak, maximum and bitrate,
        // one per line. StreamStats.empty() is recognised by reference. Artist, album and year are
        // cleared, so those sections stay hidden.
        String shoutcast;
        if (info != null && info != StreamStats.empty()) {
            String property = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + property + property + info.getSongTitle() : item.title;
            shoutcast = new StringBuilder()
                    .append(getString(info.online != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline))
                    .append(property)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
                    .append(property)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
                    .append(property)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
                    .append(property)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    void showTrackInfo(final AudioItem item, final StreamStats info) {
        // Clears the pending fetch at once, then posts the dialog swap to the main handler: dialog
        // 3 is removed, the fields filled, the scroll reset to the top and dialog 2 shown.
        infoTask = null;
        pendingInfoItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewTrackInfo(item.uri);
                }
            });
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper with the "material" key.
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from the activity_000_classes string array.
        String[] array = getResources().getStringArray(R.array.activity_000_classes);
        return array;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio522358_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    private void updateSeekAndControls() {
        // Re-reads the seek bar on every call. With this playlist in the service, a prepared
        // player sets the bar's maximum to the duration, the position and both time labels (0:00
        // for -1), and restarts the one-second updater while playing; an unprepared player only
        // zeroes the bar. Otherwise the controls fall back to a disabled no-track state and the
        // list is redrawn.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistActive()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title becomes the now-playing text unless the view exists and already
                    // shows something other than no_track.
                    if (trackTitleView != null &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                    } else {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        String time = TimeFormatter.format(seekPosition);
                        setCurrentTimeText(time);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    String totalTime = "0:00";
                    if (duration != -1) {
                        totalTime = TimeFormatter.format(duration);
                    }
                    setTotalTimeText(totalTime);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, MILLISEC_PER_SECOND);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is set on each call, replacing the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBarChangeListener());
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                showProgressTimer();
                RecyclerView.Adapter adap = recyclerView.getAdapter();
                if (adap != null) {
                    adap.notifyDataSetChanged();
                }
            }
        }
    }

    void showProgressTimer() {
        // Stops blinking and forces the label visible, but only once currentTimeView has been
        // found; before that the call does nothing.
        if (progressTimer != null) {
            if (currentTimeView != null) {
                progressTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only while this screen's playlist is playing, play shows otherwise; exactly
        // one of the two is visible when both views exist.
        boolean isShowing = playing && isPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isShowing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isShowing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * User drags seek the service only when this playlist is active, but the time label follows
     * the drag whenever the service is bound; progress changes made by code are ignored.
     */
    private class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                if (audioService != null) {
                    if (isPlaylistActive()) {
                        audioService.seekTo(progress);
                    }
                    String time = TimeFormatter.format(progress);
                    setCurrentTimeText(time);
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignores every service broadcast while the service plays another playlist.
            // STATE_CHANGED drives buttons, blinker and seek bar per state and then redraws the
            // list; POSITION_CHANGED moves the bar; NOW_PLAYING_TEXT_CHANGED and ERROR set the
            // title.
            String action = intent.getAction();
            if (!isPlaylistActive()) {
                return;
            }
            if ("com.quaririx.eid.al.fitr.takbeer.mecca.offline.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.STATE");
                intent.getIntExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.PLAYER_TYPE", 0);
                // STATE must name a PlaybackState constant; a missing or unknown value makes
                // valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        showProgressTimer();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        showProgressTimer();
                        // A stopped player blanks a real title but leaves the no_track text in
                        // place.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateSeekAndControls();
                        updatePlayPauseButtons(true);
                        showProgressTimer();
                        break;
                    // Paused starts the blinking time; Preparing, Stopped and Playing stop it
                    // through showProgressTimer.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (progressTimer != null) {
                            progressTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adap = recyclerView.getAdapter();
                if (adap != null) {
                    adap.notifyDataSetChanged();
                }
            } else if ("com.quaririx.eid.al.fitr.takbeer.mecca.offline.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String time = TimeFormatter.format(seekPosition);
                    setCurrentTimeText(time);
                }
            } else if ("com.quaririx.eid.al.fitr.takbeer.mecca.offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.NOW_PLAYING_TEXT");
                String track = null;
                // An empty text becomes no_track. While the service is stopped, a new text is
                // replaced by an empty title unless the current title is the no_track text.
                if (nowPlayingText == null ||
                        nowPlayingText.length() == 0) {
                    track = getString(R.string.no_track);
                } else {
                    track = nowPlayingText;
                    if (audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            track = "";
                        }
                    }
                }
                setTrackTitle(track);
            } else if ("com.quaririx.eid.al.fitr.takbeer.mecca.offline.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * On connect: takes the service from the binder, refreshes the controls, starts the blinker if
     * paused on this playlist, then reconciles playlists. An empty service gets this playlist; a
     * service already holding the same playlist wins, and its instance replaces both the field and
     * the adapter's playlist. Any pending autoplay then runs and the indicators show the saved
     * modes.
     */
    private ServiceConnection playServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService)((ServiceBinder)service).service.get();

            serviceBound = true;

            updateSeekAndControls();

            if (audioService != null &&
                    isPlaylistActive() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (progressTimer != null) {
                    progressTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSamePlaylist(audioPlaylist)) {
                        playlist = audioPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter aadap = (PlaylistAdapter)recyclerView.getAdapter();
                        if (aadap != null) {
                            aadap.setPlaylist(audioPlaylist);
                        }
                    }
                }

                // autoPlayTrack takes priority over autoPlayPending; both are cleared once acted
                // on.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            updateShuffleIndicator(getSavedShuffleMode());
            updateRepeatIndicator(getSavedRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Stores the service from the binder, then calls switchCache and loadCache with the
            // two cache file names, in that order.
            audioCacheService = (AudioCacheService)((ServiceBinder)service).service.get();

            cacheServiceBound = true;

            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.loadCache("Audio522358_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // A lost connection also drops the cache task reference.
            cacheServiceBound = false;
            cacheTask = null;
        }
    };

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Closes dialog 3 and tells the user the track info could not be fetched.
     */
    static final class TrackInfoErrorRunnable implements Runnable {
        /**
         * Activity whose dialogs and context the runnable uses.
         */
        final Audio522358 audio;

        TrackInfoErrorRunnable(Audio522358 theAudio) {
            this.audio = theAudio;
        }

        /**
         * Embodiment of the {@link Runnable#run()} method.
         */
        @Override
        public final void run() {
            // removeDialog discards the managed dialog rather than just hiding it, so a later
            // showDialog(3) builds a fresh one.
            audio.removeDialog(3);
            Toast.makeText(audio, R.string.unable_to_get_track_info,
                    Toast.LENGTH_LONG).show();
        }
    }
}
