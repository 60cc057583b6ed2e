/*
 * Plays a fixed playlist of tracks through a separately running audio service, showing the tracks
 * in a list with play, pause, seek, previous, next, shuffle and repeat controls. On creation the
 * playlist is either built at once from four resource arrays or requested from the playlist
 * manager service, whose answer arrives as a local broadcast that installs the playlist,
 * reconciles it with the service's copy and refreshes the list. onStart binds the audio service
 * and registers three local receivers and onStop undoes both, so code that touches the service
 * first checks that its reference exists and, for player controls, that the service is playing
 * this same playlist. Shuffle and repeat modes live in a named preferences file and are read back
 * on each use rather than cached. Long-pressing a track offers ringtone, notification and alarm
 * sounds behind a write-settings and storage permission flow, sharing, and track info fetched in
 * the background and shown in a dialog.
 */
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
import android.graphics.drawable.Drawable;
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

public class Audio522352 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.OnTrackContextMenuListener {
    /**
     * One helper shared by every instance of this screen; here it only answers isParentReachable.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    /**
     * Created with the activity on the main thread, so posting to it moves track-info results from
     * task callbacks back onto the UI thread before any dialog is touched.
     */
    private final Handler handler = new Handler();
    /**
     * -1 means the app label id has not been looked up yet; onCreate resolves it once through
     * AppLabels, and the share paths use it for their fallback text.
     */
    int appId = -1;
    /**
     * The three ringtone request codes double as permission request codes, and
     * setRingtoneWithPermission and onRequestPermissionsResult map each one to a RingtoneManager
     * type.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION = 2;
    private static final int REQUEST_SET_ALARM = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult to resume the
     * pending ringtone action.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Remember which ringtone action and which track are waiting on a permission answer; -1 in
     * either means nothing is pending, and every outcome resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Null until it is built from resources or delivered by the playlist manager, which is why
     * almost every handler tests it before use.
     */
    private Playlist playlist;

    /**
     * Placeholder values only; applyThemeColors replaces them during onCreate and again when the
     * toolbar swatch arrives. accentColor tints active controls and inactiveColor tints shuffle
     * and repeat indicators that are switched off.
     */
    private int accentColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private boolean cacheBound;
    private Toast toast = null;
    private LocalBroadcastManager broadcastManager;

    /**
     * serviceBound becomes true only when the connection reports in, while bindRequested is true
     * from the bindService call until onStop; together they keep onStart from binding twice and
     * let onStop unbind even before the connection has completed.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Feature switches: each one decides whether its context-menu entry is added and whether its
     * handler acts.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Set by playerConnection and cleared in onDestroy; onStop unbinds but leaves this reference
     * in place.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Set only by cacheConnection; when it is null the cache actions fall back to starting
     * AudioCacheService with an intent instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheMap serviceHandle;
    /**
     * Background cache task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask pendingTask;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private TextView trackTitleView;
    private View trackInfoView;
    private SeekBar seekBar;

    private TextView currentTimeView;
    private TextView totalTimeView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Requests that the first track start once playlist and service are both ready; onCreate
     * resets it to false on every creation.
     */
    private boolean pendingAutoPlay;

    /**
     * Refresh action item; null before the menu is built and whenever needRefreshAction removes it
     * from the menu.
     */
    private MenuItem refreshItem;
    /**
     * Records that the refresh animation was requested before the menu item existed, so
     * onCreateOptionsMenu can apply it; it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh action appears in the menu; set when the playlist is expandable.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    /**
     * True while the track info dialog (id 2) is open; it is saved with the instance state so the
     * dialog can be rebuilt after recreation.
     */
    boolean showingTrackInfo;

    /**
     * Last text passed to setTrackTitle, kept even when no title view exists; other code compares
     * it with the no_track string to decide whether the title may be overwritten or blanked.
     */
    private String statusText;

    /**
     * Flipped on every blink tick so the time label alternates between shown and hidden.
     */
    private boolean blinkVisible = false;
    // Toggles the current time label on every tick while playback is paused.
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once per second while playing: copies the position into the seek bar and
     * current-time label, and reposts itself only while isPlaying holds, so pausing or stopping
     * ends the loop without any explicit cancel.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                // -1 from getPosition means no position is available, and the label then shows
                // 0:00 instead of a formatted time.
                if (position != -1) {
                    seekBar.setProgress(position);
                    String formatted = TimeFormatter.format(position);
                    setCurrentTimeText(formatted);
                }
                else {
                    seekBar.setProgress(position);
                    String formatted = "0:00";
                    setCurrentTimeText(formatted);
                }

                if (audioService.isPlaying())
                    seekBar.postDelayed(progressRunnable, 1000);
            }
        }
    };

    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when absent; whichever of
     * refreshAdapter and onServiceConnected first has both a playlist and a service plays it and
     * resets it to -1, so it fires at most once.
     */
    private int autoPlayTrack = -1;
    private int toolbarColor;
    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Item whose info is being fetched: set before showDialog(3), cleared when the result is
     * shown, the fetch fails or the progress dialog is cancelled, and saved as a parcelable so
     * onCreate knows a fetch was under way.
     */
    AudioItem pendingInfoItem;
    /**
     * Running metadata task, kept so the progress dialog's cancel and onDestroy can stop it.
     */
    TrackInfoTask infoTask;
    /**
     * Compared with a live stream's uri by hasNewHtml; restored from instance state under the
     * LastBad7Html key.
     */
    volatile String lastHtml;

    /**
     * Track info dialog contents, filled by fillTrackInfo, read by onPrepareDialog and saved with
     * the instance state so a recreated dialog shows the same text and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Builds the share line for one item as "title (artist, album, year)", with only the non-empty
     * parts inside the parentheses, then appends the uri for remote items. An item with no title
     * falls back to its uri alone, and the result is wrapped in the listening_to format string.
     */
    private String buildListeningText(AudioItem audioItem) {
        String itemText = "";
        if (audioItem != null) {
            String itemTitle = audioItem.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String itemArtist = audioItem.artist;
                String itemAlbum = audioItem.album;
                String itemYear = audioItem.year;
                boolean haveArtist = false;
                boolean haveAlbum = false;
                boolean haveYear = false;
                if (itemArtist != null && itemArtist.length() > 0)
                    haveArtist = true;
                if (itemAlbum != null && itemAlbum.length() > 0)
                    haveAlbum = true;
                if (itemYear != null && itemYear.length() > 0)
                    haveYear = true;
                // Parentheses appear only when at least one detail exists; for example title Song,
                // empty artist, album Live and year 1999 gives "Song (Live, 1999)", and only a
                // year gives "Song (1999)".
                if (haveArtist || haveAlbum || haveYear) {
                    itemTitle += " (";
                    if (haveArtist) {
                        itemTitle += itemArtist;
                        if (haveAlbum) {
                            itemTitle += ", " + itemAlbum;
                            if (haveYear)
                                itemTitle += ", " + itemYear;
                        }
                        else {
                            if (haveYear)
                                itemTitle += ", " + itemYear;
                        }
                    }
                    else {
                        if (haveAlbum) {
                            itemTitle += itemAlbum;
                            if (haveYear)
                                itemTitle += ", " + itemYear;
                        }
                        else {
                            if (haveYear)
                                itemTitle += itemYear;
                        }
                    }
                    itemTitle += ")";
                }
                // Remote items get their uri after a single space, so the shared text carries the
                // stream address next to the title.
                if (audioItem.isRemote()) {
                    if (itemTitle.length() > 0)
                        itemTitle += " ";
                    itemTitle += audioItem.uri;
                }
                itemText = itemTitle;
            } else if ((audioItem.uri != null) && (audioItem.uri.length() > 0))
                itemText = audioItem.uri;
        }
        int resId = R.string.listening_to;
        // Returns an empty string rather than a format with nothing in it, so callers can detect
        // the case and substitute the app label.
        return itemText.length() > 0 ? getString(resId, itemText) : "";
    }

    /**
     * Asks the playlist manager service to expand the resource-defined tracks: the playlist built
     * by PlaylistExpander goes into the manager's static current-playlist slot, the intent carries
     * the four resource array ids, the file name and a save-after-expanding flag, and the refresh
     * action is disabled until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives through
     * PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        String filename = "Audio522352_playlist.json";
        Intent intent = new Intent("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522352.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio522352_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistKey = "Audio522352/playlist_961645_592877_522352";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // The expander's playlist is put in the shared slot before the service is started with the
        // intent below.
        Audio522352_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio522352_track_files);
        intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio522352_track_titles);
        intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio522352_track_descriptions);
        intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio522352_track_types);
        intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Disables the refresh item now, or defers that until the menu exists;
        // stopRefreshAnimation re-enables it when expansion ends.
        startRefreshAnimation();
    }
    /**
     * Asks the playlist manager to load the saved JSON playlist if it is no older than maxAge
     * milliseconds; the answer comes back as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes
     * the receiver expand the playlist from resources instead.
     */
    private void loadPlaylist(long maxAge) {
        String filename = "Audio522352" + "_playlist.json";
        Intent intent = new Intent("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522352.PlaylistManager.action.LOAD", null, this, Audio522352_PlaylistManager.class);
        intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }
    /**
     * Creates the list adapter on first use and afterwards only swaps its playlist, restores the
     * list position saved by savePlaybackState, and then starts a pending auto-play track if the
     * service is idle.
     */
    void refreshAdapter() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio522352));
        else {
            PlaylistAdapter a = (PlaylistAdapter)recyclerView.getAdapter();
            if (a != null)
                a.setPlaylist(playlist);
        }

        // listIndex is written by savePlaybackState in onPause; with nothing saved the default 0
        // scrolls to the top.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        // Auto-play needs both the playlist and the service; when either is missing the flags stay
        // set for onServiceConnected to act on.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
                // The requested track starts only when the service is stopped, or paused on a
                // different playlist; a pause on this same playlist keeps its place. autoPlayTrack
                // is cleared either way so it cannot fire twice.
                if (audioService.isStopped() || (audioService.isPaused() && !matches))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else if (pendingAutoPlay) {
                boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !matches))
                    playTrack(0);
            }
            else
                return;
            pendingAutoPlay = false;
        }
    }
    /**
     * Yields "audio_event", the lowercased form of the concatenation.
     */
    private static String getEventName() {
        return ("Audio" + "_event").toLowerCase();
    }
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio522352_activity_title);
    }
    protected String getActivityTypeForAnalytics() { return "Audio"; }
    protected boolean getHandleCustomWindowColor() { return false; }
    /**
     * Class names of the parent screens, read from a string array resource.
     */
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    protected boolean isDetailActivity() { return false; }
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }
    protected boolean isToolbarEnabled() { return true; }
    public void onBackPressed() { super.onBackPressed(); }
    /**
     * Order matters here: the control bar is inflated before its buttons are looked up, saved
     * state is restored before the playlist decision because restoringTrackInfo changes the load
     * age, and theme colors are applied last so every control already exists.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        int title = R.string.Audio522352_activity_title;
        setToolbarTitle(title);
        // Replaces the stub with the music controls layout; View.NO_ID as the inflated id lets the
        // inflated root keep the id given in its own layout.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        // Buttons are found once and cached; the activity is the click listener for all six, and
        // onClick tells them apart by view id.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appId == -1)
            appId = AppLabels.getLabelId(this);

        Bundle loadInstanceState = savedInstanceState;
        boolean restoringTrackInfo = false;
        // Restores the track info dialog state; restoringTrackInfo becomes true when the dialog
        // was open or a fetch was pending, and that forces a fresh playlist load below.
        if (loadInstanceState != null) {
            showingTrackInfo = loadInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
            lastHtml = loadInstanceState.getString("LastBad7Html");
            pendingInfoItem = (AudioItem) loadInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null)
                restoringTrackInfo = true;
            trackInfoTitle = loadInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = loadInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = loadInstanceState.getString("TrackInfoArtist");
            trackInfoYear = loadInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = loadInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = loadInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = loadInstanceState.getInt("TrackInfoScrollY", 0);
            // A restored title is shown right away instead of waiting for the service to
            // reconnect.
            statusText = loadInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = loadInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = loadInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = loadInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        if (intent != null) {
            // -1 when the intent has no AutoPlayTrack extra, which means nothing to auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;
        // When the manager is idle, an expandable playlist is requested from it, while a plain one
        // is built synchronously from resources and shown at once; when the manager is already
        // busy, its pending broadcast will deliver the playlist and only the refresh state is
        // restored here.
        if (!Audio522352_PlaylistManager.isLoadingOrExpanding(this)) {
            int trackTypesResId = R.array.Audio522352_track_types;
            int trackFilesResId = R.array.Audio522352_track_files;
            playlistExpandable = Playlist.isExpandable(this, trackTypesResId, trackFilesResId);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge;
                // maxAge 0 forces a fresh load while track info is being restored; otherwise 24 *
                // 60 * 60 * 1000 = 86,400,000 ms, so a saved playlist up to one day old is
                // accepted.
                if (showingTrackInfo || restoringTrackInfo)
                    maxAge = 0;
                else
                    maxAge = 24 * 60 * 60 * 1000;
                loadPlaylist(maxAge);
            }
            else {
                // Uses the same playlist key string as expandPlaylist, with modes taken from the
                // stored preferences.
                Playlist.PlaylistExpander keyed = new Playlist.PlaylistExpander(this);
                keyed.playlistKey = "Audio522352/playlist_961645_592877_522352";
                Playlist.PlaylistExpander expander = keyed.fromResources(this,
                                R.array.Audio522352_track_files,
                                R.array.Audio522352_track_titles,
                                R.array.Audio522352_track_descriptions,
                                R.array.Audio522352_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                Playlist currentPlaylist = expander.build();
                playlist = currentPlaylist;
                refreshAdapter();
            }
        }
        else {
            // Only a fresh start recomputes expandability; after recreation the values restored
            // from the bundle are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio522352_track_types, R.array.Audio522352_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion still in progress gets its refresh animation back, deferred until the
            // menu item exists.
            if (Audio522352_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }
        // The hardware volume keys adjust media volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        int contentAdLayoutResId = R.id.contentAdLayout;
        AdLoader.loadContentAd(this, (LinearLayout)findViewById(contentAdLayoutResId));
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // Rotation is taken from the default display; a null display leaves lastRotation at -1.
        if (display != null)
            lastRotation = display.getRotation();
        // -1 asks applyThemeColors to derive the accent from the toolbar theme.
        applyThemeColors(-1);
    }
    /**
     * Dialog 2 shows track info and dialog 3 is an indeterminate progress dialog shown while
     * metadata is fetched; the track info view is inflated once here and kept in trackInfoView for
     * onPrepareDialog to fill.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Both OK and cancel clear the flag, so a later
                                // onSaveInstanceState does not record the dialog as open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                return dialog;
            case 3:
                ProgressDialog progressDlg = new ProgressDialog(this);
                progressDlg.setMessage(getString(R.string.getting_track_info));
                progressDlg.setIndeterminate(true);
                progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the wait stops the running task, forgets the pending item and
                        // removes dialog 3 so the next request builds a fresh one; nothing happens
                        // if no task is running.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDlg;
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }
    /**
     * Builds the options menu: the share item is pinned to the toolbar with its icon when sharing
     * is enabled, and the refresh item is kept and remembered only for expandable playlists.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // Holding on to the item lets startRefreshAnimation disable it; a request made before the
        // menu existed is applied now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshAnimation();
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    /**
     * Runs before each display of the menu and checks the submenu entry that matches the stored
     * modes: SEQUENTIAL checks shuffle-off and any other shuffle mode checks shuffle-on; ONE_TRACK
     * and ALL_TRACKS check their repeat entries and anything else checks repeat-off.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                int checkedId = getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    public void onDelayedAdLoad() {
        // Loads the content ad again into the same container when the base class signals a delayed
        // load.
        super.onDelayedAdLoad();
        int contentAdLayoutResId = R.id.contentAdLayout;
        AdLoader.loadContentAd(this, (LinearLayout)findViewById(contentAdLayoutResId));
    }
    /**
     * Stops work that could still reach this activity: the metadata task is cancelled, the blinker
     * stopped and the service reference dropped before the base class tears down.
     */
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        if (blinkTimer != null)
            blinkTimer.stop();
        audioService = null;
        super.onDestroy();
    }
    /**
     * Items that set handled return true without the base class; the shuffle cases leave handled
     * false, so after changing the mode the item is also passed to the base class and its result
     * is returned.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                // Scroll position and playback state are saved before the playlist is rebuilt by
                // expansion.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode sequential = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(sequential, null);
                break;
            case R.id.shuffle_mode_on:
                Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffle, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode off = Playlist.RepeatMode.OFF;
                    setRepeatMode(off, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode single = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(single, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode all = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(all, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    // Stop is sent as a started-service intent using the action name the service
                    // reports, not as a direct method call.
                    Intent svc = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(svc);
                }
                handled = true;
                break;
            case R.id.share:
                String listeningText = "";
                // Share text comes from the service when it has a prepared track, using its
                // now-playing text unless that equals the no_track placeholder, plus the uri of a
                // remote item; otherwise from the playlist's current item; the app label is the
                // last fallback.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        listeningText = getString(R.string.listening_to, title);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (listeningText.length() > 0)
                            listeningText += " ";
                        listeningText += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    listeningText = buildListeningText(currentItem);
                }
                if (listeningText.length() == 0)
                    listeningText = getString(R.string.listening_to, AppLabels.getLabel(this, appId));
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
                startActivity(shareIntent);
                handled = true;
                break;
        }
        if (!handled) {
            boolean retVal = super.onOptionsItemSelected(item);
            if (!retVal)
                return false;
        }
        return true;
    }
    /**
     * Saves the list position and playback state each time the screen leaves the foreground;
     * refreshAdapter reads them back.
     */
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    private void startBlinking() {
        if (blinkTimer != null)
            blinkTimer.start();
    }

    /**
     * Only acts when the time label exists, and forces it visible so a blink stopped in its hidden
     * phase does not leave the time blank.
     */
    void stopBlinking() {
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * For dialog 2 each of the five sections (artist, album, year, stream stats, description)
     * shows its heading, divider and text only when the text is non-empty and hides all three
     * otherwise; the title falls back to track_has_no_title. For dialog 3 it starts the fetch that
     * will later replace it with dialog 2.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String title = trackInfoTitle;
                    if (title == null || title.length() == 0)
                        title = getString(R.string.track_has_no_title);
                    titleText.setText(title);
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Posting the scroll lets it run after the new description has been laid
                        // out; the offset is 0 for a fresh dialog and the saved position after
                        // recreation.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3) {
            final AudioItem item = pendingInfoItem;
            if (item != null) {
                // Live streams are queried with StreamInfoTask only when hasNewHtml says the uri
                // differs from lastHtml; otherwise the dialog opens at once with empty stats.
                if (item.playerType.isLiveStream()) {
                    if (hasNewHtml(item.uri)) {
                        pendingInfoItem = item;
                        StreamInfoTask task = new StreamInfoTask(new Audio522352StreamInfoCallback(this, item));
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                    else
                        showTrackInfo(item, StreamStats.empty());
                }
                else {
                    pendingInfoItem = item;
                    Audio522352TrackInfoCallback infoHandler = new Audio522352TrackInfoCallback(this, item);
                    // Files bundled as assets are read through an opened AssetFileDescriptor;
                    // everything else is fetched from its uri by RemoteMetadataTask.
                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(infoHandler);
                        infoTask = task;
                        try {
                            String assetPath = item.uri;
                            // Asset paths are prefixed with the playlist folder when it is
                            // non-empty: folder tracks and uri a.mp3 give tracks/a.mp3.
                            String assetFolder = playlist != null ? playlist.folder : null;
                            if (assetFolder != null && !"".equals(assetFolder))
                                assetPath = assetFolder + "/" + assetPath;
                            AssetFileDescriptor fd = getAssets().openFd(assetPath);
                            task.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException e) {
                            // When the asset cannot be opened the task and pending item are
                            // dropped and a fallback runnable for the item is posted to the
                            // handler.
                            e.printStackTrace();
                            infoTask = null;
                            pendingInfoItem = null;
                            if (handler != null)
                                handler.post(new Audio522352TrackInfoFallback(this, item));
                        }
                    } else {
                        RemoteMetadataTask task = new RemoteMetadataTask(infoHandler);
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            }
            else if (handler != null)
                handler.post(new Audio522352TrackInfoError(this));
        }
    }
    /**
     * Called with the fetch result: the pending item is cleared first so a recreation no longer
     * restarts the fetch, then the dialog swap is posted to the main-thread handler, where dialog
     * 3 is removed, the fields filled, the scroll reset to 0 and dialog 2 shown.
     */
    void showTrackInfo(final AudioItem item, final StreamStats stats) {
        infoTask = null;
        pendingInfoItem = null;
        if (handler != null)
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(item, stats);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(item.uri);
                }
            });
    }
    /**
     * Fills the dialog fields from the item and optional stream stats: with stats, the song title
     * is placed two line separators below the item title and the stats text lists status, current
     * and unique listeners, peak, maximum and bitrate one per line; artist, album and year are set
     * to empty strings, so their sections stay hidden.
     */
    private void fillTrackInfo(AudioItem item, StreamStats stats) {
        String shoutcastText;
        // A reference comparison: only the very object returned by StreamStats.empty() counts as
        // no stats.
        if (stats != null && stats != StreamStats.empty()) {
            String separator = System.getProperty("line.separator");
            if (stats.getSongTitle().length() > 0)
                trackInfoTitle = item.title + separator + separator + stats.getSongTitle();
            else
                trackInfoTitle = item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(stats.online != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline))
                    .append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            stats.currentListeners, stats.uniqueListeners)).append(separator)
                    .append(getString(R.string.metadata_peak_listeners, stats.peakListeners)).append(separator)
                    .append(getString(R.string.metadata_max_listeners, stats.maxListeners)).append(separator)
                    .append(getString(R.string.metadata_bitrate, stats.bitrate)).toString();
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
     * True when a uri is given and it differs from lastHtml; a null url yields false.
     */
    private boolean hasNewHtml(String url) {
        boolean retVal = url != null && !url.equals(lastHtml);
        return retVal;
    }
    /**
     * Applies a shuffle mode to the activity's playlist and the service's copy, reshuffling where
     * needed, updates the indicator, stores the mode name under PLAYLIST_MODE in the preferences
     * file that getPlaylistMode reads, and shows the optional toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Switching to SHUFFLE reshuffles the local playlist; switching to SEQUENTIAL only
            // changes the mode field.
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service's copy is reshuffled only when there is no activity playlist or the
            // service's playlist does not hold its tracks in the same order.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist))
                    servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so getPlaylistMode sees the new value as soon as
                // this returns.
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0)
            showToast(msg);
    }
    /**
     * Sets the repeat mode on the service and the local playlist, updates the indicator and stores
     * the mode name under REPEAT_MODE for getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0)
            showToast(msg);
    }
    /**
     * One Toast is created lazily and reused, so quick successive messages replace the text of the
     * same toast instead of creating new ones.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }
    /**
     * For expandable playlists the manager's last status decides the reload: EXPANDED expands
     * again, SAVED reloads with a one-day maximum age, and any other status does nothing.
     */
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audio522352_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(24 * 60 * 60 * 1000);
        }
    }
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    protected void onResume() {
        super.onResume();
    }
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being retained across a configuration change; onPause clears
        // the mark again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    /**
     * Saves the track info state under the keys onCreate reads; the scroll offset is read from the
     * dialog only while it is showing, and when it is not saved onCreate falls back to 0.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingInfoItem != null)
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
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
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }
    /**
     * Binds the audio service with its START action and player type 0 unless a bind already exists
     * or is pending, registers the three local receivers, each only when not already registered,
     * and updates the controls with whatever service reference is currently held.
     */
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent svc = new Intent("com.quaririx.eid.al.fitr.takbeer.mecca.offline.audio.action.START", null, this, AudioService.class);
            svc.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.PLAYER_TYPE", 0);
            bindService(svc, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            // The audio receiver listens for state, now-playing text, position, track change and
            // error broadcasts from the service.
            IntentFilter filter = new IntentFilter("com.quaririx.eid.al.fitr.takbeer.mecca.offline.broadcast.STATE_CHANGED");
            filter.addAction("com.quaririx.eid.al.fitr.takbeer.mecca.offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.quaririx.eid.al.fitr.takbeer.mecca.offline.broadcast.POSITION_CHANGED");
            filter.addAction("com.quaririx.eid.al.fitr.takbeer.mecca.offline.broadcast.TRACK_CHANGED");
            filter.addAction("com.quaririx.eid.al.fitr.takbeer.mecca.offline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            // The ringtone receiver listens for the set-ringtone service's success and error
            // broadcasts.
            IntentFilter filter = new IntentFilter("com.quaririx.eid.al.fitr.takbeer.mecca.offline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.quaririx.eid.al.fitr.takbeer.mecca.offline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null) {
            // The playlist receiver listens for the manager's loaded, not-loaded, saved, expanded
            // and error broadcasts.
            IntentFilter filter = new IntentFilter("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522352.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522352.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522352.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522352.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522352.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }
        updateControls();
    }
    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache task, unbinds, unregisters all three receivers and re-enables
     * the refresh item.
     */
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio522352_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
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

        // Dropping the cached views makes setTrackTitle and resetSeekBar look them up again, and a
        // null trackTitleView lets updateControls refresh the title.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }
    /**
     * A primaryColor of -1 means no swatch color; otherwise it becomes the control bar background.
     * The accent, possibly -1, is passed on to applyThemeColors.
     */
    protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout linearLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (linearLayout != null)
                linearLayout.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(accentColor);
    }
    protected void setContentView() { setContentView(R.layout.audio_main); }
    /**
     * Track menu items are added with the track index as item id and the action as group id, so
     * the id selects the track and the group the action; NO_POSITION is passed to the base class.
     */
    public boolean onContextItemSelected(MenuItem item) {
        final int trackNbr = item.getItemId();
        if (trackNbr == RecyclerView.NO_POSITION)
            return super.onContextItemSelected(item);
        boolean trackEvent = false;
        switch (item.getGroupId())
        {
            // Groups 1 to 3 set the track as ringtone, notification or alarm sound: with
            // write-settings access the action proceeds now, otherwise the request is parked until
            // the user grants it.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings())
                        setRingtoneWithPermission(REQUEST_SET_RINGTONE, trackNbr);
                    else
                        requestWriteSettingsPermission(REQUEST_SET_RINGTONE, trackNbr);
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings())
                        setRingtoneWithPermission(REQUEST_SET_NOTIFICATION, trackNbr);
                    else
                        requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION, trackNbr);
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings())
                        setRingtoneWithPermission(REQUEST_SET_ALARM, trackNbr);
                    else
                        requestWriteSettingsPermission(REQUEST_SET_ALARM, trackNbr);
                }
                break;
            // Shares one track's listening text, falling back to the app label; a missing playlist
            // or item produces an error toast instead.
            case 4:
                if (shareEnabled) {
                    int errorCode = 0;
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackNbr);
                        if (audioItem != null) {
                            String listeningText = buildListeningText(audioItem);
                            if (listeningText.length() == 0)
                                listeningText = getString(R.string.listening_to, AppLabels.getLabel(this, appId));
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
                        }
                        else
                            errorCode = R.string.error_could_not_get_selected_item;
                    }
                    else
                        errorCode = R.string.error_no_playlist;
                    if (errorCode != 0)
                        Toast.makeText(this, errorCode, Toast.LENGTH_LONG).show();
                    else {
                        if (shareIntent != null)
                            startActivity(shareIntent);
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackNbr);
                    if (audioItem != null) {
                        audioItem.playerType.isLiveStream();
                        // The item is stored first because onPrepareDialog for dialog 3 reads
                        // pendingInfoItem to decide which fetch to start.
                        pendingInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackNbr);
                    // Group 11 downloads a cacheable, non-live track and plays it afterwards; the
                    // play request travels as a PendingIntent for AudioService carrying index,
                    // playlist id, manager prefix, title and a second PendingIntent that reloads
                    // the saved playlist file.
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.playerType.isLiveStream()) {
                        // Each PendingIntent gets its own code from RequestCodes.next.
                        int requestCode = RequestCodes.next();
                        Playlist p = playlist;
                        String title = audioItem.title;
                        Intent next = new Intent("com.quaririx.eid.al.fitr.takbeer.mecca.offline.audio.action.PLAY", null, this, AudioService.class);
                        next.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.TRACK_INDEX", trackNbr);
                        next.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.PLAYER_TYPE", 0);
                        if (p != null)
                            next.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.PLAYLIST_ID", p.playlistId);
                        String prefix = Audio522352_PlaylistManager.getActionPrefix();
                        next.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.PLAYLIST_MANAGER_PREFIX", prefix);
                        if (title != null && !title.isEmpty())
                            next.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.TITLE", title);
                        String filename = "Audio522352_playlist.json";
                        Intent svc = Audio522352_PlaylistManager.createLoadIntent(this, filename);
                        next.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), svc, 0));
                        int flags = 0;
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, next, flags);
                        if (pendingIntent != null) {
                            // The bound cache service is called directly; without it, a DOWNLOAD
                            // intent with AUTOPLAY true and the PendingIntent starts
                            // AudioCacheService.
                            if (audioCacheService != null)
                                audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                            else {
                                Intent readDownload = new Intent("com.quaririx.eid.al.fitr.takbeer.mecca.offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                readDownload.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.FROM_URI", audioItem.uri);
                                readDownload.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.AUTOPLAY", true);
                                readDownload.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(readDownload);
                            }
                            trackEvent = true;
                        } else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackNbr);
                    // Group 12 downloads the same kind of track without autoplay, directly or
                    // through a DOWNLOAD intent with AUTOPLAY false.
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.playerType.isLiveStream()) {
                        if (audioCacheService != null)
                            audioCacheService.startDownload(audioItem.uri);
                        else {
                            Intent readDownload = new Intent("com.quaririx.eid.al.fitr.takbeer.mecca.offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            readDownload.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.FROM_URI", audioItem.uri);
                            readDownload.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.AUTOPLAY", false);
                            startService(readDownload);
                        }
                    }
                }
                break;
            case 13:
                // Group 13 cancels a download only through the bound cache service; without it
                // nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackNbr);
                    if (audioItem != null)
                        audioCacheService.cancelDownload(audioItem.uri);
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackNbr);
                    // Group 19 deletes the cached copy, directly or through a DELETE intent.
                    if (audioItem != null) {
                        if (audioCacheService != null)
                            audioCacheService.deleteItem(audioItem.uri);
                        else {
                            Intent readDelete = new Intent("com.quaririx.eid.al.fitr.takbeer.mecca.offline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            readDelete.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.FROM_URI", audioItem.uri);
                            startService(readDelete);
                        }
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(trackNbr);
                trackEvent = true;
                break;
            case 16:
                // Groups 16 and 17 pause or stop only when the service is playing this playlist
                // and the chosen row is its current track; other rows are ignored.
                if (audioService != null && playlist != null) {
                    boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (matches && playlist.isCurrentIndex(trackNbr)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (matches && playlist.isCurrentIndex(trackNbr)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            case 18:
                // Group 18 resets progress: the current track of an active playlist is rewound to
                // 0 in the service and in the cache; any other track only has its stored cache
                // progress set to 0, which needs the bound cache service; the list is redrawn when
                // anything was reset.
                if (audioService != null && playlist != null) {
                    boolean reset = false;
                    boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (matches && playlist.isCurrentIndex(trackNbr)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.updateProgress(playlist.getItemUri(trackNbr), 0);
                        reset = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.updateProgress(playlist.getItemUri(trackNbr), 0);
                        reset = true;
                    }
                    if (reset) {
                        RecyclerView.Adapter a = recyclerView.getAdapter();
                        if (a != null)
                            a.notifyDataSetChanged();
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        if (trackEvent) {
            String eventName = getEventName();
            String activityTitle = getActivityTitleForAnalytics();
        }
        return true;
    }
    /**
     * Moves the playlist selection, then, when the adapter returns an item and the service exists,
     * hands the whole playlist to the service and starts the index with a PLAY intent; with no
     * service the selection moves but nothing plays.
     */
    private void playTrack(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        PlaylistAdapter a = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (a != null)
            audioItem = (AudioItem)a.getItem(index);
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Clearing the cached title view lets updateControls replace the title with the
            // service's now-playing text.
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                // If the connection is not up yet, the play intent is also used to bind, and
                // onServiceConnected refreshes the controls later.
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
                updateControls();
        }
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indexes, such as a tap on a row no longer in the list, are ignored.
        if (index < 0)
            return;

        playTrack(index);
        String eventName = getEventName();
        String activityTitle = getActivityTitleForAnalytics();

    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        // Entries are added only for valid indexes, each with the action in the group id and the
        // index in the item id; the ringtone entry also requires telephony, and only groups 1, 2,
        // 3, 4 and 6 are added here.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only when playing and the service holds this
     * screen's playlist, play otherwise.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = false;
        if (isPlaying)
            showPause = isPlaylistActive();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves both buttons and tells them apart by the which argument;
        // back-press or outside taps go to the cancel listener.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }
    /**
     * Parks the action and track, then asks the user to open the system write-settings screen for
     * this package; the return is handled in onActivityResult, and declining or cancelling clears
     * the pending pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackNumber) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackNumber;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.quaririx.eid.al.fitr.takbeer.mecca.offline"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                // The result code is not used; access is checked again because the user can come
                // back from the settings screen without granting it.
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                        setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
                else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * The label is looked up once and cached; a missing view makes the call a no-op.
     */
    private void setCurrentTimeText(String txt) {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(txt);
    }
    private void setTotalTimeText(String txt) {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(txt);
    }
    private void setTrackTitle(String title) {
        // statusText is set even when no title view exists, so onSaveInstanceState keeps the last
        // title regardless.
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }
    /**
     * Returns the seek bar and time label to the start, as done for the Stopped state.
     */
    private void resetSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }
    /**
     * Tints play, pause, previous, next, the title and both time labels with the accent, and both
     * mode indicators with the inactive color; updateShuffleIndicator and updateRepeatIndicator
     * later recolor an indicator whose mode is on. When -1 is passed and the theme attribute is
     * missing, the previous accent is kept.
     */
    private void applyThemeColors(int accentColor) {
        // -1 means no accent color was supplied, so derive one from the toolbar theme
        if (accentColor == -1) {
            int attr = R.attr.toolbar_theme;
            int id = ThemeUtils.getAttributeResourceId(this, attr);
            if (id != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, id));
                this.accentColor = accentColor;
            }
        } else
            this.accentColor = accentColor;
        // With no toolbar theme the inactive color equals the accent; otherwise it is derived from
        // the themed context and the accent.
        inactiveColor = this.accentColor;
        int attr = R.attr.toolbar_theme;
        int themeResId = ThemeUtils.getAttributeResourceId(this, attr);
        if (themeResId != 0)
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResId), this.accentColor);

        int id = R.id.play;
        ImageView img = (ImageView) findViewById(id);
        if (img != null) {
            PorterDuff.Mode mode = PorterDuff.Mode.SRC_IN;
            img.setColorFilter(this.accentColor, mode);
        }
        id = R.id.pause;
        img = (ImageView) findViewById(id);
        if (img != null) {
            PorterDuff.Mode mode = PorterDuff.Mode.SRC_IN;
            img.setColorFilter(this.accentColor, mode);
        }

        id = R.id.track_title;
        TextView txt = (TextView) findViewById(id);
        if (txt != null)
            txt.setTextColor(this.accentColor);
        id = R.id.time_current;
        txt = (TextView) findViewById(id);
        if (txt != null)
            txt.setTextColor(this.accentColor);

        id = R.id.prev;
        img = (ImageView) findViewById(id);
        if (img != null) {
            PorterDuff.Mode mode = PorterDuff.Mode.SRC_IN;
            img.setColorFilter(this.accentColor, mode);
        }
        id = R.id.next;
        img = (ImageView) findViewById(id);
        if (img != null) {
            PorterDuff.Mode mode = PorterDuff.Mode.SRC_IN;
            img.setColorFilter(this.accentColor, mode);
        }

        id = R.id.indicator_shuffle;
        img = (ImageView) findViewById(id);
        if (img != null) {
            PorterDuff.Mode mode = PorterDuff.Mode.SRC_IN;
            img.setColorFilter(inactiveColor, mode);
        }

        id = R.id.indicator_repeat;
        img = (ImageView) findViewById(id);
        if (img != null) {
            PorterDuff.Mode mode = PorterDuff.Mode.SRC_IN;
            img.setColorFilter(inactiveColor, mode);
        }

        id = R.id.time_total;
        txt = (TextView) findViewById(id);
        if (txt != null)
            txt.setTextColor(this.accentColor);

    }
    /**
     * Maps a RingtoneManager type to its display name for error messages; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int id;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }
    /**
     * Puts the current playlist in the manager's shared slot, then starts the SAVE action with the
     * file name; the PLAYLIST_SAVED answer is received but needs no action here.
     */
    private void savePlaylist() {
        String filename = "Audio522352_playlist.json";
        Intent intent = new Intent("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522352.PlaylistManager.action.SAVE", null, this, Audio522352_PlaylistManager.class);
        intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.FILENAME", filename);

        Audio522352_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    /**
     * Stores the first fully visible row (0 when none), the playback state name and the current
     * track index in the activity's own preferences, separate from the mode file used by getPrefs.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            SharedPreferences prefs;
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;

            prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    // Carries the service's current track and playback state over to the new playlist
    // and hands the new playlist to the service.
    private void replaceSelection(Playlist other) {
        if (audioService != null && other != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // At both call sites `playlist` has just been set to `other`, so this asks whether
                // the service already holds this very playlist. If it does, the selection is left
                // alone and only the playback state is copied.
                if (!servicePlaylist.equals(playlist)) {
                    // A service playlist that is neither this one nor matches `other` is
                    // left untouched. The method returns before setPlaylist is ever called.
                    if (!servicePlaylist.isSamePlaylist(other))
                        return;
                    // The service's own index is trusted only when it points at the item the
                    // service is really playing; otherwise that item is looked up in the new
                    // playlist by identity and then by uri, so a track now at position 4 in the
                    // new list makes the selection 4.
                    int newSelection = servicePlaylist.getCurrentIndex();
                    if (newSelection == -1 || !AudioItem.areSame(servicePlaylist.getItem(newSelection), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            newSelection = other.indexOf(current);
                            if (newSelection == -1)
                                newSelection = other.indexOfUri(current.uri);
                        }
                        else
                            newSelection = -1;
                    }
                    // An index of -1 or beyond the new list leaves its selection as it was.
                    if (other.isValidIndex(newSelection))
                        other.setCurrentIndex(newSelection);
                }
                other.playbackState = audioService.getPlaybackState();
            }
            // Also reached when the service had no playlist, in which case the new one is
            // installed directly.
            audioService.setPlaylist(other);
            audioService.startIndex = 0;
        }
    }
    /**
     * Checks external storage is mounted, rejects live streams and, on devices without telephony,
     * the ringtone type, and otherwise starts SetRingtoneService with the item, playlist folder
     * and type; that service answers with a RINGTONE_SET or ERROR broadcast.
     */
    private void setAsRingtone(int trackNbr, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackNbr))
                    audioItem = playlist.getItem(trackNbr);
                if (audioItem != null) {
                    String typeName;
                    if (audioItem.playerType.isLiveStream()) {
                        typeName = getRingtoneTypeName(type);
                        int resId = R.string.unable_to_set_live_stream;
                        String statusMsg = getString(resId, typeName);
                        int duration = Toast.LENGTH_LONG;
                        Toast.makeText(this, statusMsg, duration).show();
                    }
                    else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        int resId = R.string.unable_to_set_ringtone_on_wifi;
                        int duration = Toast.LENGTH_LONG;
                        Toast.makeText(this, resId, duration).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.SetRingtoneService.AUDIO_ITEM", audioItem);
                        String folder = playlist.folder;
                        intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.SetRingtoneService.AUDIO_FOLDER", folder);
                        intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else {
            String typeName = getRingtoneTypeName(type);
            int resId = R.string.unable_to_set_no_external_storage;
            String text = getString(resId, typeName);
            int duration = Toast.LENGTH_LONG;
            Toast.makeText(this, text, duration).show();
        }
    }
    protected void onUserLeaveHint() {
        ;
    }
    /**
     * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE, distinct from the
     * activity-private preferences used for list position.
     */
    private SharedPreferences getPrefs() {
        String prefsName = "com.quaririx.eid.al.fitr.takbeer.mecca.offline.AudioActivity";
        int mode = MODE_PRIVATE;
        SharedPreferences prefs = getSharedPreferences(prefsName, mode);
        return prefs;
    }
    /**
     * The stored name wins, with OFF as the default when none was saved; a stored name that
     * matches no constant makes valueOf throw. The playlist and service fallbacks are reached only
     * when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode retVal = null;
        if (prefs != null)
            retVal = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if (retVal == null) {
            if (playlist != null)
                retVal = playlist.repeatMode;
            else if (audioService != null)
                retVal = audioService.getRepeatMode();
            else
                retVal = Playlist.RepeatMode.OFF;
        }
        return retVal;
    }
    /**
     * Same lookup as getRepeatMode for the shuffle mode, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode retVal = null;
        if (prefs != null)
            retVal = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (retVal == null) {
            if (playlist != null)
                retVal = playlist.shuffleMode;
            else if (audioService != null)
                retVal = audioService.getShuffleMode();
            else
                retVal = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return retVal;
    }
    /**
     * True only when the service reference exists and its playlist is the same as this screen's;
     * controls use it to choose between commanding the service and just moving the local
     * selection.
     */
    private boolean isPlaylistActive() {
        boolean retVal = false;
        if (audioService != null && playlist != null) {
            Playlist p = audioService.getPlaylist();
            retVal = playlist.isSamePlaylist(p);
        }
        return retVal;
    }
    private boolean canWriteSettings() {
        boolean retVal = true;
        // Before Android 6.0 (API 23) write-settings access is granted at install time, so the
        // check only runs from that version on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            retVal = Settings.System.canWrite(this);
        return retVal;
    }
    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE, as on
        // devices without a radio, yields false.
        boolean retVal = manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return retVal;
    }
    private boolean cacheFileExists(String fileName) {
        // Needs the bound cache service to resolve the file path and a non-empty name; otherwise
        // reports the file as absent.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }
    // If the refresh item is not available yet, remember to start once the menu is created.
    void startRefreshAnimation() {
        if (refreshItem != null) {
            refreshItem.setEnabled(false);
            startProgressWhenReady = false;
        }
        else
            startProgressWhenReady = true;
    }
    /**
     * Re-enables the refresh item and drops any deferred start request.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null)
            refreshItem.setEnabled(true);
        startProgressWhenReady = false;
    }
    /**
     * Refreshes both indicators from the stored modes.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getPlaylistMode());
        updateRepeatIndicator(getRepeatMode());
    }
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton img = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (img != null) {
            // Shuffle on keeps the current image and tints it with the accent; off restores the
            // plain shuffle image with the inactive tint.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                img.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
            }
            else {
                Drawable d = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                img.setImageDrawable(d);
                img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView img = (ImageView)findViewById(R.id.indicator_repeat);
        if (img != null) {
            Drawable d;
            // ONE_TRACK shows the repeat-one image and ALL_TRACKS the repeat image, both in the
            // accent; in the ALL_TRACKS case the second setColorFilter replaces the first. OFF and
            // any other mode use the repeat image with the inactive tint.
            switch (mode) {
                case ONE_TRACK:
                    d = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    img.setImageDrawable(d);
                    img.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    d = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    img.setImageDrawable(d);
                    int color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    img.setColorFilter(color);
                    img.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    d = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    img.setImageDrawable(d);
                    img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    d = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    img.setImageDrawable(d);
                    img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    /**
     * Parks the action and track, then checks the storage permission: when missing, it shows a
     * rationale dialog or requests the permission directly using the ringtone request code, and
     * onRequestPermissionsResult resumes; when granted, it dispatches at once and clears the
     * pending pair.
     */
    private void setRingtoneWithPermission(int requestCode, int trackNuber) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackNuber;
        String pmsn = "android.permission.WRITE_EXTERNAL_STORAGE";
        int res = ContextCompat.checkSelfPermission(this, pmsn);
        // 0 is PackageManager.PERMISSION_GRANTED, so any other value means the permission is not
        // yet held.
        if (res != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, pmsn)) {
                String msg = getString(R.string.file_save_permission_request);
                showConfirmDialog(msg, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
                                ActivityCompat.requestPermissions(Audio522352.this,
                                        new String[]{permission},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
            ActivityCompat.requestPermissions(this,
                    new String[]{permission},
                    requestCode);
            return;
        }
        switch (requestCode)
        {
            case REQUEST_SET_RINGTONE:
                setAsRingtone(trackNuber, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_SET_NOTIFICATION:
                setAsRingtone(trackNuber, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_SET_ALARM:
                setAsRingtone(trackNuber, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }
    /**
     * The track comes from pendingTrackIndex, stored before the request; an empty grantResults
     * array, as when the request is interrupted, counts as a refusal. The pending pair is cleared
     * for every request code.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == 0)
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == 0)
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == 0)
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }
    /**
     * Dispatches the control bar clicks by view id; transport buttons send started-service intents
     * using action names reported by the service.
     */
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            Intent svc = null;
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Play hands this playlist, once loaded, to the service before starting the
                    // current index. The index is 0 when there is no playlist.
                    if (playlist != null)
                        audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    int trackNbr = 0;
                    if (playlist != null)
                        trackNbr = playlist.getCurrentIndex();
                    svc = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    svc.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.TRACK_INDEX", trackNbr);
                    svc.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.PLAYER_TYPE", 0);
                    startService(svc);
                    String eventName = getEventName();
                    String activityTitle = getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause) {
                if (audioService != null) {
                    svc = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(svc);
                }
            }
            else if (viewId == R.id.stop) {
                if (audioService != null) {
                    svc = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(svc);
                }
            }
            else if (viewId == R.id.prev) {
                // When the service holds this playlist, previous is sent to it; otherwise only the
                // local selection moves and the list is redrawn so the highlight follows, without
                // starting playback.
                if (isPlaylistActive()) {
                    svc = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(svc);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter a = recyclerView.getAdapter();
                    if (a != null)
                        a.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (viewId == R.id.next) {
                if (isPlaylistActive()) {
                    svc = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(svc);
                }
                else if (playlist != null) {
                    // Next without an active service playlist advances the local selection as a
                    // manual move.
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter a = recyclerView.getAdapter();
                    if (a != null)
                        a.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE and announces the new state.
                Playlist.ShuffleMode mode = getPlaylistMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    int msgCode = R.string.audio_shuffle_is_on;
                    String msg = getString(msgCode);
                    setPlaylistMode(mode, msg);
                }
                else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    int msgCode = R.string.audio_shuffle_is_off;
                    String msg = getString(msgCode);
                    setPlaylistMode(mode, msg);
                }
            }
            else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
                // step.
                Playlist.RepeatMode mode = getRepeatMode();
                String s;
                switch (mode) {
                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        s = getString(R.string.repeating_current_song);
                        setRepeatMode(mode, s);
                        break;
                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        s = getString(R.string.repeating_all_songs);
                        setRepeatMode(mode, s);
                        break;
                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;
                        s = getString(R.string.repeat_is_off);
                        setRepeatMode(mode, s);

                        break;
                    default:
                        break;
                }
            }
        }
    }
    /**
     * On connection it stores the service, refreshes the controls and restarts blinking for a
     * paused playlist, then reconciles playlists: an empty service gets this playlist, and a
     * matching one replaces the local instance so both share one object; pending auto-play runs
     * last, then the indicators are refreshed.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            audioService = ((AudioService)serviceBinder.service.get());
            serviceBound = true;
            updateControls();
            if (audioService != null && isPlaylistActive()) {
                AudioService.PlaybackState state = audioService.getPlaybackState();
                if (state == AudioService.PlaybackState.Paused)
                    startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // Adopting the service's instance means later index and mode changes made here
                    // act on the very object the service plays from, and the adapter is switched
                    // to it too.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
                        if (a != null)
                            a.setPlaylist(servicePlaylist);
                    }
                }
                if (autoPlayTrack >= 0) {
                    int trackNbr = autoPlayTrack;
                    playTrack(trackNbr);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            updateModeIndicators();
        }
        // Only the bound flag is cleared; the service reference itself stays.
        public void onServiceDisconnected(ComponentName name) { serviceBound = false; }
    };
    /**
     * On connection it keeps the cache service, switches it to audio_cache.dat and then loads this
     * screen's own cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            audioCacheService = ((AudioCacheService)serviceBinder.service.get());
            cacheBound = true;
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.loadCache("Audio522352_cache.dat");
        }
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            serviceHandle = null;
        }
    };

    /**
     * With an active service playlist it enables the seek bar, sets its maximum to the duration,
     * fills title and times, restarts the one-second progress loop while playing and installs the
     * seek listener; otherwise it disables everything, shows 0:00 and the no_track title, stops
     * blinking and redraws the list.
     */
    private void updateControls() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistActive()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // A title already shown is kept unless the view was dropped or the text is
                    // missing or the no_track placeholder.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String formatted = TimeFormatter.format(position);
                        setCurrentTimeText(formatted);
                    } else {
                        seekBar.setProgress(0);
                        String formatted = "0:00";
                        setCurrentTimeText(formatted);
                    }
                    int duration = audioService.getDuration();
                    // -1 for the duration means unknown and is shown as 0:00.
                    if (duration != -1) {
                        String formatted = TimeFormatter.format(duration);
                        setTotalTimeText(formatted);
                    } else {
                        String formatted = "0:00";
                        setTotalTimeText(formatted);
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000);
                } else
                    seekBar.setProgress(0);
                SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        ;
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                        ;
                    }

                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek the service, so progress set by the polling loop
                        // does not feed back into it; while another playlist plays, the time label
                        // still follows the thumb but no seek is sent.
                        if (fromUser && audioService != null) {
                            if (isPlaylistActive())
                                audioService.seekTo(progress);
                            String formatted = TimeFormatter.format(progress);
                            setCurrentTimeText(formatted);
                        }
                    }
                };
                seekBar.setOnSeekBarChangeListener(seekBarChangeListener);
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                String formatted = "0:00";
                setCurrentTimeText(formatted);
                formatted = "0:00";
                setTotalTimeText(formatted);
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
    /**
     * Classifies the ringtone service's result broadcast by action, RINGTONE_SET as success and
     * ERROR as failure.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            boolean success = true;
            String action = intent.getAction();
            if ("com.quaririx.eid.al.fitr.takbeer.mecca.offline.SetRingtoneService.RINGTONE_SET".equals(action))
                success = true;
            else if ("com.quaririx.eid.al.fitr.takbeer.mecca.offline.SetRingtoneService.ERROR".equals(action))
                success = false;
        }
    }
    /**
     * Reconciles cache entries with files and player state off the main thread and returns a
     * Boolean saying whether anything changed; onPostExecute redraws the list only when not
     * cancelled and something changed.
     */
    final class CacheSyncTask extends AsyncTask {

        final protected void onPostExecute(Object object) {
            boolean success = false;
            success = ((Boolean) object).booleanValue();
            if (!isCancelled() && success && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        final protected void onCancelled() {
            ;
        }

        // Brings the cache entries of the playlist in line with the files on disk and the player state.
        final protected Object doInBackground(Object[] params) {
            boolean updated = false;
            if (playlist != null && audioCacheService != null) {
                boolean enabled = CacheSettings.isCacheEnabled();
                boolean cacheNext = CacheSettings.isAutoDownloadEnabled();
                if (audioService != null) {
                    // showProgress is true when the service plays this playlist; then its current
                    // item is the one to mark, otherwise an empty item matches nothing.
                    boolean showProgress = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem current;
                    if (showProgress)
                        current = audioService.getCurrentItem();
                    else
                        current = AudioItem.empty();
                    int count = playlist.size();
                    // isCancelled is checked before each item, so a cancel from onStop ends the
                    // loop early.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean same = item.isSameAs(current);
                            if (audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = audioCacheService.getItem(url);
                                // Kept entries lose their flag when caching is off or the file is
                                // gone; unkept DOWNLOADED entries gain the flag when the file
                                // exists and drop back to NONE when it does not.
                                if (cacheItem.keep) {
                                    boolean fileOK = enabled && cacheFileExists(cacheItem.fileName);
                                    if (!fileOK) {
                                        audioCacheService.setItemFlag(url, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileOK = enabled && cacheFileExists(cacheItem.fileName);
                                    if (fileOK)
                                        audioCacheService.setItemFlag(url, true);
                                    else
                                        audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    updated = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, QUEUED cacheable non-live items are
                                // downloaded; PLAYING or STREAMING entries that are not the
                                // service's current item are set to STOPPED.
                                if (cacheNext && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.playerType.isLiveStream())
                                        audioCacheService.startDownload(item.uri);
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!showProgress || !same) {
                                        audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // The current item's entry gets STREAMING, PLAYING or PAUSED from the
                            // service state; a stopped service leaves it unchanged.
                            if (showProgress && same) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming())
                                        audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    else
                                        audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    updated = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service reference only the file checks run, since there is no
                    // player state to mirror.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = audioCacheService.getItem(url);
                                if (cacheItem.keep) {
                                    boolean fileOK = enabled && cacheFileExists(cacheItem.fileName);
                                    if (!fileOK) {
                                        audioCacheService.setItemFlag(url, false);
                                        updated = true;
                                    }
                                }
                                else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileOK = enabled && cacheFileExists(cacheItem.fileName);
                                        if (fileOK)
                                            audioCacheService.setItemFlag(url, true);
                                        else
                                            audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if (playlist != null && audioCacheService == null) {
                ;
            }
        return new Boolean(updated);
        }
    }
    /**
     * Applies the playlist manager's results: loaded and expanded playlists are installed with the
     * stored modes, not-loaded triggers expansion, and an ERROR_EXPANDING status re-enables the
     * refresh item.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522352.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist is replaced: the service should take the new
                // playlist when it has none or holds the old one.
                boolean setBuiltInPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Audio522352_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // replaceSelection carries the service's current track and playback state over
                    // before the adapter shows the new list.
                    replaceSelection(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    // The freshly loaded playlist is handed back to the manager to be saved.
                    savePlaylist();
                    if (setBuiltInPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateControls();
                    if (audioService != null && isPlaylistActive()) {
                        AudioService.PlaybackState state = audioService.getPlaybackState();
                        if (state == AudioService.PlaybackState.Paused)
                            startBlinking();
                    }
                }
            }
            else if ("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522352.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so it is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522352.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean setBuiltInPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Audio522352_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    replaceSelection(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    if (setBuiltInPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The refresh item is re-enabled even when no playlist was delivered.
                stopRefreshAnimation();
            }
            else if ("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522352.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
                ;
            else if ("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522352.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // The STATUS extra names a PlaylistStatus constant; only ERROR_EXPANDING needs
                    // action, since that is what leaves the refresh item disabled.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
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
    public class AudioServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service is playing this screen's playlist.
            if (!isPlaylistActive())
                return;
            if ("com.quaririx.eid.al.fitr.takbeer.mecca.offline.broadcast.STATE_CHANGED".equals(action)) {
                String playbackState = intent.getStringExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.STATE");
                intent.getIntExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playbackState);
                switch (state) {
                    // Preparing shows the new title, the pause button and a zeroed seek bar;
                    // Stopped resets the bar and blanks the title unless it is the no_track
                    // placeholder; Playing refreshes all controls; Paused shows play and starts
                    // blinking.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Playing:
                        updateControls();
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
                // The list is redrawn after every state change so the rows can reflect the new
                // state.
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null)
                    a.notifyDataSetChanged();
            } else if ("com.quaririx.eid.al.fitr.takbeer.mecca.offline.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String formatted = TimeFormatter.format(position);
                    setCurrentTimeText(formatted);
                }
            } else if ("com.quaririx.eid.al.fitr.takbeer.mecca.offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder; any other text is blanked while the
                // service is stopped, unless the title already shows the placeholder.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.no_track);
                else if (audioService != null) {
                    AudioService.PlaybackState state = audioService.getPlaybackState();
                    if (state == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.quaririx.eid.al.fitr.takbeer.mecca.offline.broadcast.TRACK_CHANGED".equals(action))
                ;
            else if ("com.quaririx.eid.al.fitr.takbeer.mecca.offline.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.ERROR_MESSAGE");
                // An error message from the service replaces the track title.
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
        }
    }
}
