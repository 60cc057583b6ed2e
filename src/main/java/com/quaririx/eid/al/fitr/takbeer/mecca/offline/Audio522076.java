/*
 * Runs an audio playlist screen: it builds or loads a Playlist, shows it in a RecyclerView, and
 * drives playback by binding to AudioService and sending it action intents. Loading, saving and
 * expanding the playlist go to Audio522076_PlaylistManager as started-service intents. Its results
 * come back as local broadcasts, like the player's state changes, and are handled by inner
 * receivers registered in onStart and removed in onStop. Once the player connection is up, the
 * activity and service playlists are reconciled and any auto-play index from the launching intent
 * is used once. The track context menu leads to a track-info dialog fed by background tasks, to
 * sharing, to cache actions and to a ringtone flow that carries its state in pendingRequestCode
 * and pendingItemIndex. Shuffle and repeat modes live in shared preferences and are copied onto
 * whichever playlists exist.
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

public class Audio522076 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.OnTrackContextMenuListener {
    /**
     * Used three ways: as the analytics activity type, as the base of getEventName
     * ("audio_event"), and inside the shared-preferences file name built by getPrefs. Changing it
     * moves the stored shuffle and repeat modes to a new file.
     */
    private static final String ACTIVITY_TYPE = "Audio";
    /**
     * Static, so every instance of this screen shares one helper; isParentReachable is its only
     * caller here.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    private AudioService audioService;
    private AudioServiceReceiver serviceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private AudioCacheService cacheService;
    private CacheSyncTask cacheTask;
    private Playlist playlist;
    private boolean playlistExpandable;
    /**
     * Together with pendingItemIndex this holds a ringtone request while dialogs, the runtime
     * permission prompt or the write-settings screen are shown; -1 in either field means nothing
     * is pending. The request code is one of the SET_*_REQUEST_CODE values.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Replaced in onStart from PodcastPreferences before the service is bound, so the STREAM
     * default only holds until the first start.
     */
    private PlayerType playerType = PlayerType.STREAM;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * True when the playlist can be expanded; onCreateOptionsMenu keeps the refresh item only
     * then. Saved under "NeedRefreshAction" so a recreated activity keeps the same menu.
     */
    private boolean refreshNeeded;
    private Toast toast = null;
    private int toolbarColor;
    /**
     * These starting values hold until applyThemeColors resolves a toolbar text colour or receives
     * one; the shuffle and repeat indicators read both fields when they redraw.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean autoPlayPending;
    /**
     * Set just before bindService so onStart does not bind a second time while the connection is
     * still being set up, and so onStop unbinds even if onServiceConnected has not run yet.
     */
    private boolean bindPending = false;
    private boolean serviceBound;
    private boolean cacheBound = false;
    /**
     * Remembers that refresh progress should be shown once the refresh menu item exists.
     * startRefreshProgress sets it only when refreshItem is still null; it is saved as
     * "StartProgressWhenActionReady".
     */
    private boolean progressStarted;
    /**
     * True from showTrackInfo until the info dialog is dismissed or cancelled. It is saved with
     * the instance state, and on recreation it forces the playlist load to use a maximum age of
     * zero.
     */
    boolean showingTrackInfo;
    int appLabelId = -1;
    private boolean retained;
    private static boolean enabledFlag = true;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView titleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private AudioCacheMap pendingAsync;
    private String statusText;
    private boolean titleBlinkOn = false;
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's description, captured in onSaveInstanceState and
     * reapplied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * hasNewHtml compares a stream URI with this string; when they match, the stream statistics
     * lookup is skipped and the dialog opens with empty stats. It is kept across recreation under
     * the key "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * The item whose track info is being fetched. It is parcelled under "GettingTrackInfo" so a
     * recreated activity knows a lookup was in progress, and it is cleared by showTrackInfo, by
     * cancelling the progress dialog and by onDestroy.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task for pendingItem; kept so the progress dialog's cancel listener and
     * onDestroy can cancel it.
     */
    TrackInfoTask pendingTask;


    /**
     * Created with the activity, so its Looper is the thread that built the activity; track-info
     * results are posted through it before any dialog is touched.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" intent extra, or -1. Whichever of onServiceConnected or
     * refreshPlaylistView first has both a playlist and a service uses it and resets it to -1, so
     * it plays at most once per launch.
     */
    private int autoPlayIndex = -1;
    /**
     * Managed-dialog ids for showDialog and removeDialog: one for the finished info dialog, one
     * for the progress dialog shown while metadata is fetched.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int TRACK_INFO_DOWNLOAD_ID = 3;
    /**
     * The three ringtone request codes double as context-menu group ids and as runtime permission
     * request codes, so the same numbers select the ringtone type in onContextItemSelected,
     * setRingtoneWithPermission and onRequestPermissionsResult.
     */
    private static final int SET_RINGTONE_REQUEST_CODE = 1;
    private static final int SET_NOTIFICATION_REQUEST_CODE = 2;
    private static final int SET_ALARM_REQUEST_CODE = 3;
    /**
     * Request code for the write-settings screen; it differs from 1 to 3 so onActivityResult can
     * tell it apart from the permission codes.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
    /**
     * Bound in onStart and playTrack. On connect it takes the service reference, redraws the
     * player and reconciles the two playlists.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName cn, IBinder bBinder) {
            ServiceBinder binder;
            binder = (ServiceBinder) bBinder;
            // The ServiceBinder carries the service through its service field; the null checks
            // that follow cover get() returning null.
            audioService = (AudioService) binder.service.get();
            serviceBound = true;
            // Runs before the playlists are reconciled, so the controls first reflect whatever the
            // service is already doing.
            refreshPlayerUi();
            // If the service is paused on this playlist, the blinker starts toggling the
            // current-time view.
            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                if (titleBlinker != null) titleBlinker.start();
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When the service already holds this same playlist, the activity adopts the
                    // service's instance so the current index and playback state shown in the list
                    // match the player; startIndex and autoplay are reset so the handover starts
                    // nothing.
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
                // An explicit index from the launching intent wins over autoPlayPending; both are
                // cleared so a later reconnect does not replay. Example: "AutoPlayTrack" = 2 plays
                // track 2 and leaves autoPlayIndex at -1.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The indicators are redrawn from the stored preferences, which by now also match the
            // service playlist.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName cn) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Connection to the cache service. When connected it selects the shared cache file first and
     * then loads this screen's own cache file, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName cn, IBinder bBinder) {
            ServiceBinder binder;
            binder = (ServiceBinder) bBinder;
            cacheService = (AudioCacheService) binder.service.get();
            cacheBound = true;
            cacheService.switchCache("audio_cache.dat");
            cacheService.loadCache("Audio522076_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName cn) {
            cacheBound = false;
            // Dropping pendingAsync here keeps a stale cache map from being used once the service
            // is gone.
            pendingAsync = null;
        }
    };
    /**
     * Each run flips the current-time view between shown and hidden. titleBlinkOn starts false, so
     * the first run hides the view and the next shows it again. Nothing happens until
     * currentTimeView has been looked up.
     */
    private Blinker titleBlinker = new Blinker(
            new Runnable() {
                @Override
                public final void run() {
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                        titleBlinkOn = !titleBlinkOn;
                    }
                }
            });
    /**
     * Polls the player once a second and moves the seek bar and elapsed-time text. It reposts
     * itself only while the service reports playing, so a pause, a stop or a null seekBar ends the
     * loop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            int n;
            if (audioService != null && seekBar != null) {
                n = audioService.getPosition();
                // -1 means the player has no position yet; the bar still receives -1 but the text
                // shows "0:00".
                if (n != -1) {
                    seekBar.setProgress(n);
                    setCurrentTimeText(TimeFormatter.format(n));
                } else {
                    seekBar.setProgress(n);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // The string "material" is passed to the helper as it stands; the result decides whether
        // the parent screen can be navigated to.
        return activityHelper.isReachable(this,
                "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio522076_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ACTIVITY_TYPE;
    }

    /**
     * ACTIVITY_TYPE "Audio" lowercased plus "_event" gives "audio_event".
     */
    private static String getEventName() {
        return ACTIVITY_TYPE.toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its label for error toasts. Only TYPE_RINGTONE,
     * TYPE_NOTIFICATION and TYPE_ALARM are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int resId = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Second step of the ringtone flow, after write-settings access has been confirmed. The
     * request is stored first because the rationale dialog and the permission prompt both finish
     * asynchronously and read it back later.
     */
    private void setRingtoneWithPermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        // Without storage permission there are two paths: if the system says a rationale is due, a
        // confirm dialog comes first; otherwise the prompt is shown at once. Either way the result
        // arrives in onRequestPermissionsResult under the same request code.
        if (ContextCompat.checkSelfPermission(
                this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // This app has not yet been granted the WRITE_EXTERNAL_STORAGE permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The user has previously denied the request permission, so give them an
                // explanation before asking again.
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // The same listener serves both dialog buttons, so `which` tells them
                        // apart: only the positive button asks for the permission.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request the permission. The result will be received in
                                // onRequestPermissionsResult().
                                ActivityCompat.requestPermissions(Audio522076.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            // Declining, or any other button value, drops the stored request so a
                            // later result cannot act on it.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };
                // Dismissing the dialog with back or an outside tap clears the request in the same
                // way as declining.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                };
                // The rationale message comes from the file_save_permission_request string.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        okListener, cancelListener);
            } else {
                // Get the permission. The result will be received in onRequestPermissionsResult().
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permissions are already granted.
            switch (requestCode) {
                // Permission already granted: the request code picks the ringtone type and the
                // work happens immediately. A code outside 1 to 3 does nothing here but still
                // clears the pending fields.
                case 1:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Before Android M, write-settings access needs no user grant, so the method returns true
     * there; from M on it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Shows a confirm dialog and, on OK, opens the system screen where the user grants this app
     * write-settings access. The request is stored first so onActivityResult can continue it after
     * the user returns.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        String packageName = "com.quaririx.eid.al.fitr.takbeer.mecca.offline";
                        // The settings screen is opened for one package through a "package:" data
                        // URI built from the literal package name.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + packageName));
                        startActivityForResult(intent,
                                REQUEST_WRITE_SETTINGS_PERMISSION);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                okListener, cancelListener);
    }

    /**
     * Receives the storage permission result. The track comes from pendingItemIndex, not from the
     * result, so the stored request must still be set when this runs.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty grantResults array, which happens when the prompt is interrupted,
                // counts as a refusal.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared after every code, including the ones passed to super, so a finished or refused
        // request cannot be replayed.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Builds an OK/Cancel alert that sends both buttons to okListener, which checks `which`, and
     * sends back-press or outside-tap dismissal to cancelListener.
     */
    private void showConfirmDialog(
            String message, DialogInterface.OnClickListener okListener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Called when the user returns from the write-settings screen. If access was granted and a
     * request is still stored, the flow continues into the storage permission step; if not, the
     * request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                // Both values must be set; a recreated activity starts with -1 in each, and then
                // nothing is continued.
                if (pendingRequestCode != -1 && pendingItemIndex != -1)
                    setRingtoneWithPermission(pendingRequestCode, pendingItemIndex);
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up the controls and the list, restores saved state, then gets a playlist in one of
     * three ways: load it through the manager, build it from resource arrays right away, or wait
     * because the manager is already busy. Ads, the volume stream and theme colours are set last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean gettingTrackInfo;
        Intent intent;
        // The local broadcast manager is fetched first because onStart registers all three
        // receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio522076_activity_title);
        // The music controls are inflated from a ViewStub, which replaces itself in the parent.
        // With NO_ID the inflated root keeps the id from its own layout, which
        // onToolbarSwatchReady later looks up as R.id.music_controls.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View musicControlsView = musicControls.inflate();
            if (musicControlsView == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // The null checks keep views already cached in the fields; any control missing from the
        // layout is skipped rather than wired.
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

        // The layout must contain R.id.recycler, because later methods call
        // recyclerView.getAdapter() without checking recyclerView. Fixed size lets the list skip
        // relayout when its adapter contents change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appLabelId == -1) {
            // -1 marks appLabelId as unset. The value from AppLabels.getLabelId is later passed
            // to AppLabels.getLabel for share text.
            appLabelId = AppLabels.getLabelId(this);
        }
        // Each key restored here is written in onSaveInstanceState; renaming one side without the
        // other loses that value on rotation.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A parcelled item means a track-info lookup was running when the old activity was
            // destroyed.
            gettingTrackInfo = pendingItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The last title shown is put back before any service connection exists, so the title
            // does not briefly revert to empty.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressStarted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }
        if ((intent = getIntent()) != null) {
            // -1 means the launch did not ask for a particular track.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When the manager is idle this activity starts the work itself. If the manager is still
        // loading or expanding, its broadcast will deliver the playlist to PlaylistManagerReceiver
        // later.
        if (!Audio522076_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio522076_track_types, R.array.Audio522076_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // 86400000 ms is 24 × 60 × 60 × 1000, a stored playlist up to one day old.
                long maxAge = 86400000;
                // A maximum age of zero is passed when the info dialog was showing or a lookup was
                // running before recreation.
                if (showingTrackInfo || gettingTrackInfo)
                    maxAge = 0;
                loadPlaylist(maxAge);
            } else {
                // The same key is used by expandPlaylist, so a playlist built here and one built
                // there are recognised as the same list.
                String titlesKey = "Audio522076/playlist_961645_592877_522076";
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistKey = titlesKey;
                expander = expander.fromResources(this,
                        R.array.Audio522076_track_files,
                        R.array.Audio522076_track_titles,
                        R.array.Audio522076_track_descriptions,
                        R.array.Audio522076_track_types);
                // The expander takes the stored shuffle and repeat modes, so the built playlist
                // starts in the user's last modes.
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // Only on a fresh start is expandability worked out here; after recreation the saved
            // values of playlistExpandable and refreshNeeded are already in place.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio522076_track_types, R.array.Audio522076_track_files);
                refreshNeeded = playlistExpandable;
            }
            // An expansion already running means the refresh indicator should show; if the menu
            // does not exist yet, progressStarted carries the request forward.
            if (Audio522076_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout bannerLayout = (LinearLayout)
                findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, bannerLayout);
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        // getDefaultDisplay can return null, in which case displayRotation stays -1.
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 tells applyThemeColors to take the bar text colour from the toolbar theme instead of
        // a palette swatch.
        applyThemeColors(-1);

    }

    /**
     * Deferred ad loads land here; the content ad is put into the same banner container as in
     * onCreate.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout bannerLayout = (LinearLayout)
                findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, bannerLayout);
    }

    /**
     * The running metadata task is cancelled before teardown so its callbacks do not open dialogs
     * on a destroyed activity, and the blinker is stopped so it stops posting work.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        // Stopping the blinker here also covers a destroy that happens while playback is paused.
        titleBlinker.stop();
        super.onDestroy();
    }

    /**
     * Inflates the list menu, pins the share action to the toolbar when sharing is enabled, and
     * keeps the refresh item only when the playlist can be expanded.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuinflater = getMenuInflater();
        menuinflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshItem is stored so startRefreshProgress and stopRefreshProgress can disable and
        // re-enable it; it is nulled when removed so those methods leave it alone.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            // A refresh requested before the menu existed is applied now that the item is
            // available.
            if (progressStarted) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The three-argument overload of the base activity finishes the menu with the
        // already-inflated menu.
        return super.onCreateOptionsMenu(menuinflater, menu, false);
    }

    /**
     * Checks the submenu entry that matches the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id = R.id.shuffle_mode_off;
                // Any shuffle mode other than SEQUENTIAL counts as on.
                if (mode != Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_on;
                }
                MenuItem shuffleOnOffMenu = shuffleSubMenu.findItem(id);
                if (shuffleOnOffMenu != null) {
                    shuffleOnOffMenu.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu repeatSubMenu = repeatMenu.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id;
                switch (repeatMode) {
                    case OFF:
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem repeatOnOffMenu = repeatSubMenu.findItem(id);
                if (repeatOnOffMenu != null) {
                    repeatOnOffMenu.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Managed dialogs: each id is built here once and reused until removeDialog discards it.
     * onPrepareDialog runs before every showing.
     */
    @Override
    protected Dialog onCreateDialog(int dialogID) {
        LayoutInflater inflater;
        Dialog dialog;
        switch (dialogID) {
            case TRACK_INFO_DIALOG_ID:
                inflater = LayoutInflater.from(this);
                // The inflated view is kept in a field because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder =
                        new AlertDialog.Builder(this)
                                .setTitle(R.string.track_info_dialog_title)
                                .setView(trackInfoView);
                DialogInterface.OnClickListener listener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                Audio522076.this.showingTrackInfo = false;
                            }
                        };

                builder.setPositiveButton(android.R.string.ok, listener);
                DialogInterface.OnCancelListener onCancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                Audio522076.this.showingTrackInfo = false;
                            }
                        };
                builder.setOnCancelListener(onCancelListener);
                dialog = builder.create();
                break;
            case TRACK_INFO_DOWNLOAD_ID:
                // The indeterminate progress dialog stands for a metadata lookup; onPrepareDialog
                // starts that lookup.
                ProgressDialog progressDlg = new ProgressDialog(this);
                progressDlg.setMessage(
                        getString(R.string.getting_track_info));
                progressDlg.setIndeterminate(true);
                dialog = progressDlg;
                // Cancelling stops the task, forgets the item and removes the dialog, so the next
                // request builds a new one. When no task is stored, cancelling does nothing extra.
                DialogInterface.OnCancelListener listener2 =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                if (pendingTask != null) {
                                    pendingTask.cancel(true);
                                    pendingTask = null;
                                    pendingItem = null;
                                    removeDialog(TRACK_INFO_DOWNLOAD_ID);
                                }
                            }
                        };
                progressDlg.setOnCancelListener(listener2);
                break;
            default:
                dialog = super.onCreateDialog(dialogID);
                break;
        }
        return dialog;
    }

    /**
     * For the info dialog it fills the view from the trackInfo* fields. For the progress dialog it
     * starts the matching metadata lookup, which later calls back into showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int parameter, final Dialog dialog) {
        super.onPrepareDialog(parameter, dialog);
        String titleText;
        switch (parameter) {
            case TRACK_INFO_DIALOG_ID:
                // Nothing is filled unless showTrackInfo has set showingTrackInfo and the view
                // exists, so a dialog restored without data keeps its old contents.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty or null title falls back to the track_has_no_title string.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText = trackInfoTitle;
                        } else {
                            titleText = getString(R.string.track_has_no_title);
                        }
                        textView.setText(titleText);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    int visibility;
                    // Every optional field below follows one rule: heading, divider line and text
                    // are all shown when the value is non-empty and all hidden with GONE
                    // otherwise.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        visibility = View.GONE;
                        if (artistHeading != null) {
                            artistHeading.setVisibility(visibility);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(visibility);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(visibility);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        visibility = View.GONE;
                        if (albumHeading != null) {
                            albumHeading.setVisibility(visibility);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(visibility);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(visibility);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        visibility = View.GONE;
                        if (yearHeading != null) {
                            yearHeading.setVisibility(visibility);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(visibility);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(visibility);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        visibility = View.GONE;
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(visibility);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(visibility);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(visibility);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descrptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descrptionText != null) {
                            descrptionText.setText(trackInfoDescription);
                            descrptionText.setVisibility(View.VISIBLE);
                            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                // The scroll is posted so it runs after the text has been laid
                                // out; scrolling before layout would have no content height to
                                // scroll into.
                                scroll.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        visibility = View.GONE;
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(visibility);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(visibility);
                        }
                        if (descrptionText != null) {
                            descrptionText.setVisibility(visibility);
                        }
                    }
                }
                break;
            // Each time the progress dialog is prepared, a lookup for pendingItem starts. Live
            // streams fetch stream statistics; other items read tags, from the bundled asset or
            // from the remote file.
            case TRACK_INFO_DOWNLOAD_ID:
                final AudioItem audioItem = pendingItem;
                if (audioItem != null) {
                    // For a live stream whose URI matches lastBadHtml, no lookup is made and the
                    // dialog opens at once with empty stats.
                    if (audioItem.playerType.isLiveStream()) {
                        boolean newHtml = hasNewHtml(audioItem.uri);
                        if (newHtml) {
                            pendingItem = audioItem;
                            StreamInfoTask streamInfoTask = new StreamInfoTask(new TrackInfoAudioCallback(this, audioItem));
                            pendingTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{audioItem.uri});
                        } else {
                            showTrackInfo(audioItem, StreamStats.empty());
                        }
                    } else {
                        // The item is stored again so a recreation in the middle of the task still
                        // finds it.
                        pendingItem = audioItem;
                        TrackInfoReadyCallback listener = new TrackInfoReadyCallback(this, audioItem);
                        if (audioItem.isAsset()) {
                            AssetMetadataTask assetMetadataTask = new AssetMetadataTask(listener);
                            pendingTask = assetMetadataTask;
                            try {
                                String fromUri = audioItem.uri;
                                // Example: folder "audio" and uri "a.mp3" open "audio/a.mp3"; a
                                // null or empty folder, or no playlist yet after a restore, opens
                                // the uri as given.
                                String path = playlist != null ? playlist.folder : null;
                                if (path != null && !"".equals(path)) {
                                    fromUri = path + "/" + fromUri;
                                }
                                // openFd throws IOException when the asset is missing or stored
                                // compressed. The catch clears the lookup, closes the progress
                                // dialog and shows the track without its tags.
                                AssetFileDescriptor testAfd = getAssets().openFd(fromUri);
                                // The task receives the open descriptor and reads the tags off the
                                // asset.
                                assetMetadataTask.execute(new AssetFileDescriptor[]{testAfd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new TrackInfoFallbackRunnable(this, audioItem));
                                }
                            }
                        } else {
                            RemoteMetadataTask remoteMetadataTask = new RemoteMetadataTask(listener);
                            pendingTask = remoteMetadataTask;
                            String fromUri = audioItem.uri;
                            remoteMetadataTask.execute(new String[]{fromUri});
                        }
                    }
                } else if (handler != null) {
                    handler.post(new TrackInfoErrorRunnable(this));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Builds the long-press menu for one track. The group id says which action was chosen and the
     * item id carries the track index, which onContextItemSelected reads back.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextmenu, int itemIndex) {
        AudioItem item;
        // Invalid indexes get no menu entries at all.
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            item = playlist.getItem(itemIndex);
            if (item != null) {
                contextmenu.setHeaderTitle(item.title);
                // Group 6 is the track-info entry; it is only offered when the item itself exists.
                contextmenu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                contextmenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs a phone radio as well as the enabled flag; notification and
            // alarm sounds need only their flags.
            if (ringtoneEnabled && hasPhoneService()) {
                contextmenu.add(SET_RINGTONE_REQUEST_CODE, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                contextmenu.add(SET_NOTIFICATION_REQUEST_CODE, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                contextmenu.add(SET_ALARM_REQUEST_CODE, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                contextmenu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id set in onCreateTrackContextMenu. Most branches return true
     * directly; those that break out of the switch reach the shared tail, which also returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index; -1 is treated as a menu item that does not belong to a
        // track.
        int itemIndex = item.getItemId();
        if (itemIndex == -1) {
            return super.onContextItemSelected(item);
        }
        AudioItem audioItem;
        Intent emailIntent;
        Intent intent;
        switch (item.getGroupId()) {
            // Stores the item and shows the progress dialog; onPrepareDialog then starts the
            // lookup for it.
            case 6:
                if (playlist != null) {
                    audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        audioItem.playerType.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(TRACK_INFO_DOWNLOAD_ID);
                    }
                }
                return true;
            case SET_RINGTONE_REQUEST_CODE:
                if (ringtoneEnabled) {
                    // Ringtone flow: write-settings access is secured first, then storage
                    // permission in setRingtoneWithPermission. The notification and alarm branches
                    // below do the same with their own codes.
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(SET_RINGTONE_REQUEST_CODE, itemIndex);
                    } else {
                        requestWriteSettingsPermission(SET_RINGTONE_REQUEST_CODE, itemIndex);
                    }
                }
                return true;
            case SET_NOTIFICATION_REQUEST_CODE:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(SET_NOTIFICATION_REQUEST_CODE, itemIndex);
                    } else {
                        requestWriteSettingsPermission(SET_NOTIFICATION_REQUEST_CODE, itemIndex);
                    }
                }
                return true;
            case SET_ALARM_REQUEST_CODE:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(SET_ALARM_REQUEST_CODE, itemIndex);
                    } else {
                        requestWriteSettingsPermission(SET_ALARM_REQUEST_CODE, itemIndex);
                    }
                }
                return true;
            // Shares the track as plain text through the system chooser. When the item yields no
            // text, the fallback is listening_to filled with the app label.
            case 4:
                if (shareEnabled) {
                    emailIntent = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            String nowPlaying = getNowPlayingText(audioItem);
                            String shareText;
                            if (nowPlaying.length() != 0) {
                                shareText = nowPlaying;
                            } else {
                                String s = AppLabels.getLabel(this, appLabelId);
                                shareText = getString(R.string.listening_to, s);
                            }
                            emailIntent = new Intent(Intent.ACTION_SEND);
                            emailIntent.setType("text/plain");
                            emailIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (emailIntent != null) {
                        startActivity(emailIntent);
                    }
                }
                return true;
            // Downloads the track and starts playback once it is cached, through a pending intent.
            // Non-cacheable items and live streams are ignored.
            case 11:
                if (playlist != null) {
                    audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.playerType.isLiveStream()) {
                        // Each call gets a fresh request code, so pending intents for different
                        // tracks do not replace one another.
                        int rc = RequestCodes.next();
                        PendingIntent autoplayIntent = getBackgroundAutoplayIntent(rc, itemIndex, playlist,
                                audioItem.title);
                        if (autoplayIntent != null) {
                            // With a bound cache service the download is requested directly;
                            // otherwise the same request goes to AudioCacheService as a DOWNLOAD
                            // intent carrying the URI, an autoplay flag and the pending intent.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri,
                                        false, true, autoplayIntent);
                            } else {
                                emailIntent = new Intent(
                                        "com.quaririx.eid.al.fitr.takbeer.mecca.offline.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                emailIntent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.FROM_URI",
                                        audioItem.uri);
                                emailIntent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.AUTOPLAY",
                                        true);
                                emailIntent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.AUTOPLAY_INTENT",
                                        autoplayIntent);
                                startService(emailIntent);
                            }
                            // Breaking out of the switch reaches the shared tail, which returns
                            // true.
                            break;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;
            // Same download as the autoplay case, without the pending intent and with autoplay set
            // to false.
            case 12:
                if (playlist != null) {
                    audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.playerType.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.startDownload(audioItem.uri);
                        } else {
                            intent = new Intent(
                                    "com.quaririx.eid.al.fitr.takbeer.mecca.offline.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.FROM_URI",
                                    audioItem.uri);
                            intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                return true;
            // Cancelling needs a bound cache service; with none, the selection is consumed and
            // nothing happens.
            case 13:
                if (playlist != null && cacheService != null) {
                    audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            // Both groups start the chosen track and fall through to the shared tail.
            case 14:
            case 15:
                playTrack(itemIndex);
                break;
            // Pause and stop act only when the chosen track is the current one in the playlist the
            // service holds; a track elsewhere in the list is ignored.
            case 16:
                if (audioService != null && playlist != null) {
                    boolean playing = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemIndex);
                    if (playing) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent playIntent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(playIntent);
                    }
                }
                return true;
            case 17:
                if (audioService != null && playlist != null) {
                    boolean playing = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemIndex);
                    if (playing) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                return true;
            // Rewinds a track to the start. For the current track the player seeks to 0; in both
            // cases the stored progress in the cache is reset when the cache service is bound, and
            // the list is redrawn if anything changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean playing = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemIndex);
                    boolean listShouldBeUpdated = false;
                    if (playing) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.updateProgress(playlist.getItemUri(itemIndex), 0);
                        }
                        listShouldBeUpdated = true;
                    } else if (cacheService != null) {
                        cacheService.updateProgress(playlist.getItemUri(itemIndex), 0);
                        listShouldBeUpdated = true;
                    }
                    if (listShouldBeUpdated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            // Removes the cached copy of the track, directly or through a DELETE intent when the
            // cache service is not bound.
            case 19:
                if (playlist != null) {
                    audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(audioItem.uri);
                        } else {
                            intent = new Intent(
                                    "com.quaririx.eid.al.fitr.takbeer.mecca.offline.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.FROM_URI",
                                    audioItem.uri);
                            startService(intent);
                        }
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
    public final void onItemClick(int itemIndex) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (itemIndex < 0) {
            return;
        }
        playTrack(itemIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Stores the scroll position and playback state so refreshPlaylistView can return to the same
     * row later.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListPosition();
        retained = false;
    }

    /**
     * Coming back from the stopped state, an expandable playlist reacts to the manager's status:
     * EXPANDED leads to a new expansion, and SAVED leads to a reload with the one-day maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audio522076_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 86400000;
                loadPlaylist(maxAge);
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

    /**
     * Marks that the activity is being kept across a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retained = true;
        Object obj = super.onRetainCustomNonConfigurationInstance();
        return obj;
    }

    /**
     * Writes every value onCreate reads back, under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outBundle) {
        super.onSaveInstanceState(outBundle);
        if (pendingItem != null) {
            outBundle.putParcelable("GettingTrackInfo", pendingItem);
        }
        outBundle.putString("LastBad7Html", lastBadHtml);
        outBundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the info dialog is showing; otherwise the last
        // stored value stays in the field.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outBundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outBundle.putString("TrackInfoTitle", trackInfoTitle);
        outBundle.putString("TrackInfoArtist", trackInfoArtist);
        outBundle.putString("TrackInfoAlbum", trackInfoAlbum);
        outBundle.putString("TrackInfoYear", trackInfoYear);
        outBundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outBundle.putString("TrackInfoDescription", trackInfoDescription);
        outBundle.putBoolean("StartProgressWhenActionReady", progressStarted);
        outBundle.putBoolean("NeedRefreshAction", refreshNeeded);
        outBundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outBundle.putString("StatusText", statusText);
    }

    /**
     * Binds to the player, registers the three local receivers and redraws the controls. Each step
     * is guarded so a repeated start does not bind or register twice.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The preferred player type is read on every start, so a change made elsewhere takes
        // effect when the user comes back.
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("com.quaririx.eid.al.fitr.takbeer.mecca.offline.audio.action.START",
                    null, this, AudioService.class);
            // The bind intent carries the START action and player type 0.
            intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The player receiver listens for state, now-playing text, position, track-change and
        // error broadcasts; all arrive through LocalBroadcastManager, not the system broadcast
        // path.
        if (serviceReceiver == null) {
            IntentFilter intentfilter = new IntentFilter(
                    "com.quaririx.eid.al.fitr.takbeer.mecca.offline.broadcast.STATE_CHANGED");
            intentfilter.addAction("com.quaririx.eid.al.fitr.takbeer.mecca.offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentfilter.addAction("com.quaririx.eid.al.fitr.takbeer.mecca.offline.broadcast.POSITION_CHANGED");
            intentfilter.addAction("com.quaririx.eid.al.fitr.takbeer.mecca.offline.broadcast.TRACK_CHANGED");
            intentfilter.addAction("com.quaririx.eid.al.fitr.takbeer.mecca.offline.broadcast.ERROR");
            intentfilter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) {
                broadcastManager.registerReceiver(serviceReceiver, intentfilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter(
                    "com.quaririx.eid.al.fitr.takbeer.mecca.offline.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.quaririx.eid.al.fitr.takbeer.mecca.offline.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                    "com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522076.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522076.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522076.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522076.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522076.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        // Drawn right away from the current fields; the service connection redraws again once it
        // arrives.
        refreshPlayerUi();
    }

    /**
     * The playlist is saved unless the manager is already saving or expanding. Unbinding happens
     * once bound or while the bind is pending. Nulling titleView and seekBar makes onStart look them up again and stops the
     * progress loop.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio522076_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || bindPending) {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (serviceReceiver != null) {
            broadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    /**
     * Called with palette colours for the toolbar. -1 means no swatch, in which case the controls
     * keep their background, while the text colour is still passed to applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Handles every player control. Play and pause go to the service as intents; prev and next
     * either go to the service or just move the local cursor; shuffle toggles; repeat cycles
     * through its modes.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            Intent intent;
            if (id == R.id.play) {
                if (audioService != null) {
                    if (playlist != null)
                        audioService.setPlaylist(playlist);
                    // Play hands over the activity's playlist and asks for its current index, or 0
                    // when there is no playlist.
                    audioService.startIndex = 0;
                    intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // If the service holds this playlist the skip goes to the player; otherwise only
                // the playlist's cursor moves and the list is redrawn, with no playback started.
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, each step with its own toast.
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem) {
        // flag marks the item as handled here; when it stays false, the item goes to the base
        // class.
        boolean flag = false;
        switch (menuitem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                flag = true;
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                flag = true;
                break;
            // The shuffle entries change the mode but leave flag false, so the base class also
            // receives these items.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                // The repeat entries count as handled only when a playlist exists; without one
                // they pass to the base class unchanged.
                if (playlist != null) {
                    flag = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    flag = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    flag = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            case R.id.share:
                // Share text comes from the player while it has a prepared track, otherwise from
                // the playlist's current item.
                String nowPlaying = "";
                // The player's title is used unless it is empty or the no_track placeholder.
                // Example: title "X" gives listening_to("X"), and a remote track adds a space and
                // its URI.
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = getNowPlayingText(playlist.getCurrentItem());
                }

                String shareText;
                // With nothing to name, the text falls back to listening_to with the app label
                // from AppLabels.
                if (nowPlaying.length() != 0) {
                    shareText = nowPlaying;
                } else {
                    String appLabel = AppLabels.getLabel(this, appLabelId);
                    shareText = getString(R.string.listening_to, appLabel);
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                flag = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                flag = true;
                break;
            default:
                break;
        }
        if (!flag) {
            if (super.onOptionsItemSelected(menuitem)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * True only when a service is connected, a playlist exists, and the service's playlist is
     * recognised as this same list.
     */
    private boolean isPlayingThisPlaylist() {
        boolean thisPlaylist = false;
        if (audioService != null &&
                playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
            thisPlaylist = true;
        }
        return thisPlaylist;
    }

    /**
     * Builds "title (artist, album, year) uri", leaving out empty parts and the URI unless it is
     * shareable. Example: title "T", artist "A", no album, year "Y" gives "T (A, Y)". Without a
     * title only the URI is used. A non-empty result goes through listening_to.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String nowPlaying = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                int n = artist != null && artist.length() > 0 ? 1 : 0;
                int n2 = album != null && album.length() > 0 ? 1 : 0;
                int n3 = year != null && year.length() > 0 ? 1 : 0;
                if (n != 0 || n2 != 0 || n3 != 0) {
                    String details = title + " (";
                    String separator = "";
                    if (n != 0) {
                        details = details + artist;
                        separator = ", ";
                    }
                    if (n2 != 0) {
                        details = details + separator + album;
                        separator = ", ";
                    }
                    if (n3 != 0) {
                        details = details + separator + year;
                    }
                    title = details + ")";
                }
                // title is non-empty here, so the separating space is added before the URI.
                if (audioItem.isRemote()) {
                    nowPlaying = (title.length() > 0 ? title + " " : title) + audioItem.uri;
                } else {
                    nowPlaying = title;
                }
            } else {
                title = audioItem.uri;
                if (title != null && title.length() > 0) {
                    nowPlaying = audioItem.uri;
                }
            }
        }
        // An item with neither title nor URI yields "", not an empty listening_to sentence, so
        // callers can test the length.
        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
    }

    /**
     * Works out an active and an inactive colour and tints the controls. Play, pause, prev, next
     * and both time texts use the active colour; shuffle and repeat start inactive until their
     * indicators redraw.
     */
    private void applyThemeColors(int barTextColor) {
        int id;
        // -1 asks for the text colour of the toolbar theme. If that theme attribute does not
        // resolve, activeColor keeps its earlier value.
        if (barTextColor == -1) {
            id = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (id != 0) {
                barTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, id));
                activeColor = barTextColor;
            }
        } else {
            activeColor = barTextColor;
        }
        // The inactive colour starts equal to the active one and is replaced by a themed variant
        // when a toolbar theme exists.
        inactiveColor = activeColor;
        id = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (id != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, id), activeColor);
        }
        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Redraws the seek bar, times, title and play/pause buttons from the service. Nothing is drawn
     * unless the layout has a seek bar; it is looked up again on each call.
     */
    private void refreshPlayerUi() {
        int duration;
        String durationText;
        SeekBar.OnSeekBarChangeListener seekListener;
        String mediaTitle;
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                // A prepared player gives a duration for the bar's maximum and a position for its
                // progress; -1 from either is shown as "0:00".
                if (audioService.isPrepared()) {
                    duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // The title is only replaced when none has been shown yet or the placeholder
                    // is showing, so an error or status line set by a broadcast stays visible.
                    if (titleView == null ||
                            statusText == null || statusText.equals(getString(R.string.no_track))) {
                        mediaTitle = audioService.getNowPlayingText();
                        setTrackTitle(mediaTitle);
                    }
                    String position = "0:00";
                    duration = audioService.getPosition();
                    if (duration != -1) {
                        seekBar.setProgress(duration);
                        position = TimeFormatter.format(duration);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(position);
                    duration = audioService.getDuration();
                    if (duration != -1) {
                        durationText = TimeFormatter.format(duration);
                    } else {
                        durationText = "0:00";
                    }
                    setTotalTime(durationText);
                    // Starts the one-second progress loop; the loop stops itself once playback
                    // ends.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // User drags move the elapsed-time text at once but seek the player only when it
                // holds this playlist; changes made in code are ignored.
                seekListener = new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress,
                                                        boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                };
                seekBar.setOnSeekBarChangeListener(seekListener);
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                startTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Last step of the ringtone flow. It needs mounted external storage, a playlist, a valid index
     * and a non-stream item; each failure shows its own toast. The work itself goes to
     * SetRingtoneService.
     */
    private void setAsRingtone(int itemIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem audioItem = null;
            if (playlist != null) {
                audioItem = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
                if (audioItem != null) {
                    // A live stream has no fixed file to use as a sound, so it is refused with a
                    // message naming the requested sound type.
                    if (audioItem.playerType.isLiveStream()) {
                        String ringtoneTypeText = getRingtoneTypeName(ringtoneType);
                        String messageText = getString(R.string.unable_to_set_live_stream, ringtoneTypeText);
                        Toast.makeText(this, messageText, Toast.LENGTH_LONG).show();
                    } else {
                        // Without a phone radio only the ringtone type is refused; notification
                        // and alarm sounds are still set.
                        if (!hasPhoneService() && ringtoneType ==
                                RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            // The service gets the item, the playlist folder and the type; it
                            // reports back with the RINGTONE_SET or ERROR broadcast.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.SetRingtoneService.AUDIO_ITEM",
                                    audioItem);
                            intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String ringtoneTypeText = getRingtoneTypeName(ringtoneType);
            String messageText = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeText);
            Toast.makeText(this, messageText, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds the pending intent the cache service fires when a download finishes: a PLAY request
     * for one track with the playlist id, the manager's action prefix, an optional title and a
     * nested pending intent that reloads the saved playlist JSON first.
     */
    private PendingIntent getBackgroundAutoplayIntent(int requestCode,
                                                      int trackIndex, Playlist playlist, String title) {
        Intent playIntent = new Intent("com.quaririx.eid.al.fitr.takbeer.mecca.offline.audio.action.PLAY", null,
                this, AudioService.class);
        // PLAYER_TYPE 0 matches the value sent when binding in onStart.
        playIntent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.TRACK_INDEX", trackIndex);
        playIntent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.PLAYER_TYPE", 0);
        if (playlist != null) {
            String playlistId = playlist.playlistId;
            playIntent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.PLAYLIST_ID", playlistId);
        }
        String actionPrefix = Audio522076_PlaylistManager.getActionPrefix();
        playIntent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.PLAYLIST_MANAGER_PREFIX",
                actionPrefix);
        if (title != null && !title.isEmpty())
            playIntent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.TITLE", title);
        Intent loadIntent = Audio522076_PlaylistManager.createLoadIntent(this, "Audio522076_playlist.json");
        // The load intent gets its own request code, separate from the play intent's, so the two
        // pending intents do not share an identity.
        int rc2 = RequestCodes.next();
        PendingIntent pendingLoadIntent =
                PendingIntent.getService(this, rc2, loadIntent, 0);
        playIntent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.PLAYLIST_LOAD_INTENT",
                pendingLoadIntent);
        PendingIntent pendingPlayIntent =
                PendingIntent.getService(this, requestCode, playIntent, 0);
        return pendingPlayIntent;
    }

    /**
     * Stops the blinker and leaves the current-time view visible. Nothing happens until
     * currentTimeView has been looked up by setCurrentTimeText.
     */
    void startTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The view is looked up once and cached; a missing view is skipped.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * statusText is updated even when no view exists, because it is saved and decides later
     * whether refreshPlayerUi replaces the title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Asks the manager service to load the saved playlist file if it is no older than the given
     * age. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522076.PlaylistManager.action.LOAD",
                null, this, Audio522076_PlaylistManager.class);
        intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.FILENAME",
                "Audio522076_playlist.json");
        intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillisecs);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522076.PlaylistManager.action.SAVE",
                null, this, Audio522076_PlaylistManager.class);
        intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.FILENAME",
                "Audio522076_playlist.json");
        // The playlist is put into the manager's static slot before the intent is sent, because
        // the manager reads it from there when it saves.
        Audio522076_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Starts a full rebuild of the playlist from the resource arrays in the manager service, saved
     * when done, and turns on the refresh indicator until PLAYLIST_EXPANDED or an expansion error
     * arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522076.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio522076_PlaylistManager.class);
        String titlesKey = "Audio522076/playlist_961645_592877_522076";
        // An empty playlist with the shared key, modes and owner class is placed in the manager's
        // static slot so the expansion fills in a list with those settings.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistKey = titlesKey;
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio522076_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio522076_track_files);
        intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio522076_track_titles);
        intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio522076_track_descriptions);
        intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio522076_track_types);
        intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.FILENAME",
                "Audio522076_playlist.json");
        // SAVE_AFTER_EXPANDING makes the manager write the result to the same JSON file that
        // loadPlaylist reads.
        intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Binds the current playlist to the list, scrolls back to the saved row, and handles any
     * pending auto-play once a service is available.
     */
    void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created on the first call and reused afterwards; later calls only swap
        // its playlist.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_audio522076);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter =
                    (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // listIndex is the first fully visible row recorded by saveListPosition; 0 when nothing
        // was saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Auto-play never interrupts playback: a stopped player starts the track, a paused player
        // starts it only if it holds another playlist, and a playing one is left alone. The
        // request is consumed in every case.
        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                Playlist servicePl = audioService.getPlaylist();
                boolean isThisPlaylist = playlist.isSamePlaylist(servicePl);
                if (audioService.isStopped()) {
                    playTrack(autoPlayIndex);
                } else if (audioService.isPaused()) {
                    if (!isThisPlaylist) {
                        playTrack(autoPlayIndex);
                    }
                }
                autoPlayIndex = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                Playlist servicePl = audioService.getPlaylist();
                boolean isThisPlaylist = playlist.isSamePlaylist(servicePl);
                if (audioService.isStopped()) {
                    playTrack(0);
                } else if (audioService.isPaused()) {
                    if (!isThisPlaylist) {
                        playTrack(0);
                    }
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Records the first fully visible row, the playlist's playback state and its current index in
     * this activity's private preferences.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstCompletelyVisibleItem =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            // An empty or not yet laid out list returns NO_POSITION, which is stored as row 0.
            if (firstCompletelyVisibleItem == RecyclerView.NO_POSITION) {
                firstCompletelyVisibleItem = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstCompletelyVisibleItem);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the activity
                    // can be killed after onPause.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Applies a shuffle mode to the activity playlist, the service playlist, the indicator and the
     * stored preference, then shows the optional message.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service playlist is reshuffled only when its order differs from the activity's.
            // If both fields point at one instance, it is shuffled once, not twice.
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        // The mode is stored by name under "PLAYLIST_MODE" and read back by getShuffleMode.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Reads the mode from preferences, defaulting to SEQUENTIAL. The playlist and the service are
     * consulted only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String shuffleModeName = prefs.getString(
                    "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            // A stored name that is not a ShuffleMode constant makes valueOf throw
            // IllegalArgumentException.
            mode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }
        if (mode == null) {
            mode = playlist != null ? playlist.shuffleMode :
                    audioService != null ? audioService.getShuffleMode() :
                            Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Applies the repeat mode to the player and the playlist, redraws the indicator and stores the
     * name under "REPEAT_MODE".
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatModeName = prefs.getString(
                    "REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        if (mode == null) {
            mode = playlist != null ? playlist.repeatMode :
                    audioService != null ? audioService.getRepeatMode() :
                            Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Final step of every track-info lookup: it clears the pending lookup, then on the handler's
     * thread closes the progress dialog, fills the trackInfo* fields and shows the info dialog.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamStats streamStats) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(TRACK_INFO_DOWNLOAD_ID);
                    String audioTitle;
                    String trackInfoText;
                    // != compares references, so the stats branch is skipped only when the object
                    // passed in is the one StreamStats.empty() returns.
                    if (streamStats != null && streamStats != StreamStats.empty()) {
                        String lineSeparator =
                                System.getProperty("line.separator");

                        // A song title from the stream goes below the item title after a blank
                        // line. Example: title "T" and song "S" give "T", two line separators,
                        // "S".
                        if (streamStats.getSongTitle().length() > 0) {
                            audioTitle = audioItem.title + lineSeparator + lineSeparator
                                    + streamStats.getSongTitle();
                        } else {
                            audioTitle = audioItem.title;
                        }
                        // A non-zero online value selects the online status text.
                        String statusText = getString(
                                streamStats.online != 0 ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline);
                        String listenerText = getString(
                                R.string.metadata_current_listeners,
                                streamStats.currentListeners, streamStats.uniqueListeners);
                        String peakListeners = getString(
                                R.string.metadata_peak_listeners,
                                streamStats.peakListeners);
                        String maxListeners = getString(
                                R.string.metadata_max_listeners,
                                streamStats.maxListeners);
                        String bitrateText = getString(
                                R.string.metadata_bitrate, streamStats.bitrate);
                        // Five lines: status, current and unique listeners, peak, maximum and
                        // bitrate, joined with the platform line separator.
                        trackInfoText = statusText + lineSeparator + listenerText + lineSeparator
                                + peakListeners + lineSeparator + maxListeners + lineSeparator + bitrateText;
                    } else {
                        audioTitle = audioItem.title;
                        trackInfoText = "";
                    }
                    // Artist, album and year are cleared here, so the dialog shows only the title,
                    // the stats text and the item's description.
                    trackInfoTitle = audioTitle;
                    trackInfoShoutcast = trackInfoText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    hasNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Example: with lastBadHtml "u", the URI "u" gives false and any other URI gives true; a null
     * URI gives false.
     */
    private boolean hasNewHtml(String fromUri) {
        return fromUri != null && !fromUri.equals(lastBadHtml);
    }

    /**
     * Assumes a phone radio unless the telephony manager reports PHONE_TYPE_NONE; with no manager
     * available the answer stays true.
     */
    private boolean hasPhoneService() {
        boolean hasPhoneService = true;
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            hasPhoneService = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasPhoneService;
    }

    /**
     * The file name depends only on ACTIVITY_TYPE, giving
     * "com.quaririx.eid.al.fitr.takbeer.mecca.offline.AudioActivity", not on this screen's id.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
                "com.quaririx.eid.al.fitr.takbeer.mecca.offline." + ACTIVITY_TYPE + "Activity", MODE_PRIVATE);
    }

    /**
     * Only one of play and pause is visible: pause shows only when the service is playing and
     * holds this playlist, play shows otherwise.
     */
    private void updatePlayPauseButtons(boolean audioServiceIsPlaying) {
        boolean isPlayingTheSelectedItem =
                audioServiceIsPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingTheSelectedItem) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingTheSelectedItem) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current icon and tints it active; any other mode resets the plain shuffle
     * icon and tints it inactive.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color = inactiveColor;
            switch (mode) {
                case SHUFFLE:
                    color = activeColor;
                    shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon; ALL_TRACKS and OFF use the plain repeat icon. Only
     * OFF ends up in the inactive colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator =
                (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int iconId = R.drawable.ic_repeat_black_24dp;
            int color = inactiveColor;
            switch (mode) {
                case ONE_TRACK:
                    iconId = R.drawable.ic_repeat_one_black_24dp;
                    color = activeColor;
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(iconId));
                    repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(iconId));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(iconId));
                    repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Moves the playlist cursor to the index and asks the service to play that track. The item is
     * fetched from the adapter, so without an adapter or service nothing is sent.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter =
                (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent playIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                playIntent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.TRACK_INDEX",
                        trackIndex);
                startService(playIntent);
                // Nulling titleView makes the next title update look the view up again.
                titleView = null;
                // If the service is not bound yet, the play intent is also used to bind; the
                // controls are then redrawn in onServiceConnected instead of here.
                if (!serviceBound) {
                    bindPending = true;
                    bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlayerUi();
                }
            }
        }
    }

    /**
     * A single Toast is reused, so a quick series of mode changes replaces the message on screen
     * rather than stacking toasts.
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
     * With the refresh item present, disabling it is the visible progress and the flag is cleared.
     * Without it, the flag is set so onCreateOptionsMenu can apply it later.
     */
    void startRefreshProgress() {
        boolean shouldStart = true;
        if (refreshItem != null) {
            refreshItem.setEnabled(false);
            shouldStart = false;
        }
        progressStarted = shouldStart;
    }

    /**
     * Re-enables the refresh item and drops any request that is still waiting for the menu.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            refreshItem.setEnabled(true);
        }
        progressStarted = false;
    }

    /**
     * Registered in onStart for the ringtone service's result and error broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.quaririx.eid.al.fitr.takbeer.mecca.offline.SetRingtoneService.RINGTONE_SET"
                    .equals(intentAction)) {
            } else if ("com.quaririx.eid.al.fitr.takbeer.mecca.offline.SetRingtoneService.ERROR"
                    .equals(intentAction)) {
            }
        }
    }

    /**
     * Receives the manager's results. A loaded or expanded playlist replaces the activity's, takes
     * the stored modes and is synced with the service. A failed load triggers an expansion, and an
     * expansion error stops the refresh indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522076.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(intentAction)) {
                // Worked out before the playlist field is replaced, so it compares the service
                // with the old list. A service with no playlist counts as a match.
                boolean isThisPlaylist = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                // The stored modes are read before the swap and override whatever the loaded file
                // contained.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio522076_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistState(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Saved straight away so the stored file carries the stored modes and the
                    // synced position.
                    savePlaylist();

                    if (isThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlayerUi();
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            }
            else if ("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522076.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(intentAction)) {
                // No usable saved file, so the playlist is rebuilt from resources.
                expandPlaylist();
            }
            else if ("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522076.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(intentAction)) {
                // Same replacement as for a load, without the save: the expansion was requested
                // with save-after-expanding already.
                boolean isThisPlaylist = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio522076_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistState(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Stopped after the swap so the refresh item comes back only once the new list is
                // showing.
                stopRefreshProgress();
            }
            else if ("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522076.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(intentAction)) {
            }
            else if ("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522076.PlaylistManager.broadcast.ERROR"
                    .equals(intentAction)) {
                String statusText =
                        intent.getStringExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // The STATUS extra must be a PlaylistStatus name; only an expansion error
                    // needs UI work, because it is the only operation that shows progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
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
     * Updates the controls from player broadcasts. Broadcasts are ignored unless the service holds
     * this playlist, so a player busy with another list does not change this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            AudioService.PlaybackState state;
            String broadcastAction = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.quaririx.eid.al.fitr.takbeer.mecca.offline.broadcast.STATE_CHANGED"
                        .equals(broadcastAction)) {
                    String stateName =
                            intent.getStringExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.STATE");
                    intent.getIntExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.PLAYER_TYPE", 0);
                    // The STATE extra must be the name of a PlaybackState constant.
                    state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        // Stopped: bar and time are zeroed, play is shown, and the title is
                        // cleared to "" unless it already shows the no_track text.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            startTitleBlink();
                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        // Paused: play is shown and the current time starts blinking.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                            break;
                        // Playing: a full redraw also restarts the progress loop, and the blinker
                        // stops.
                        case Playing:
                            refreshPlayerUi();
                            updatePlayPauseButtons(true);
                            startTitleBlink();
                            break;
                        // Preparing: the new title is shown at once and pause is shown, so the
                        // user can stop a slow start.
                        case Preparing:
                            if (audioService != null) {
                                String mediaTitle = audioService.getNowPlayingText();
                                setTrackTitle(mediaTitle);
                            }
                            updatePlayPauseButtons(true);
                            startTitleBlink();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                    }
                    // Every state change also redraws the list so row highlights follow the
                    // player.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.quaririx.eid.al.fitr.takbeer.mecca.offline.broadcast.POSITION_CHANGED"
                        .equals(broadcastAction)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra(
                                "com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.quaririx.eid.al.fitr.takbeer.mecca.offline.broadcast.NOW_PLAYING_TEXT_CHANGED"
                        .equals(broadcastAction)) {
                    String newNowPlaying;
                    newNowPlaying = intent.getStringExtra(
                            "com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.NOW_PLAYING_TEXT");
                    // Empty text shows the no_track placeholder.
                    if (newNowPlaying == null || newNowPlaying.length() == 0) {
                        newNowPlaying = getString(R.string.no_track);
                    }
                    else if (audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        // If the player is stopped and a title other than the placeholder is
                        // showing, the title is cleared instead of taking the new text.
                        newNowPlaying = "";
                    }
                    setTrackTitle(newNowPlaying);
                }
                else if ("com.quaririx.eid.al.fitr.takbeer.mecca.offline.broadcast.TRACK_CHANGED"
                        .equals(broadcastAction)) {
                }
                else if ("com.quaririx.eid.al.fitr.takbeer.mecca.offline.broadcast.ERROR"
                        .equals(broadcastAction)) {
                    // A reported error message replaces the title line; a missing message leaves
                    // it alone.
                    String errorMessage = intent.getStringExtra(
                            "com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Makes the service and playlistToSync agree on the current track and playback state, then
     * hands the playlist to the service. A service with a different list keeps its playlist
     * untouched.
     */
    private void syncPlaylistState(Playlist playlistToSync) {
        if (audioService != null && playlistToSync != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Callers in this class pass the playlist field itself, so this checks whether the
                // service already holds that exact list. If it does, no index search is needed.
                if (!servicePlaylist.equals((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(playlistToSync)) {
                        return;
                    }
                    // The service's index is trusted only when its item there is the track now
                    // playing. Otherwise the playing item is searched for by identity, then by
                    // URI. Example: service index 3 holds another item and the playing track sits
                    // at 5 in playlistToSync, so 5 becomes current.
                    int servicePos = servicePlaylist.getCurrentIndex();
                    int pos = servicePos;
                    if (servicePos == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(servicePos),
                                    audioService.getCurrentItem())) {
                        AudioItem nowPlaying = audioService.getCurrentItem();
                        if (nowPlaying != null) {
                            pos = playlistToSync.indexOf(nowPlaying);
                            if (pos == -1) {
                                String path = nowPlaying.uri;
                                pos = playlistToSync.indexOfUri(path);
                            }
                        } else {
                            pos = -1;
                        }
                    }
                    // An index of -1, or one outside the list, leaves the current index unchanged.
                    if (playlistToSync.isValidIndex(pos)) {
                        playlistToSync.setCurrentIndex(pos);
                    }
                }
                // The playback state is copied so list rows can show playing or paused for the
                // current track.
                playlistToSync.playbackState = audioService.getPlaybackState();
            }
            // Reached also when the service had no playlist, which then receives this one.
            audioService.setPlaylist(playlistToSync);
            audioService.startIndex = 0;
        }
    }

    // Brings the cache state of every playlist item in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; every step reads the playlist and services through it.
         */
        Audio522076 activity;

        /**
         * Walks every track and fixes its cache record: kept items whose file is gone lose the
         * keep flag, and downloaded items become kept or go back to NONE. With a player connected
         * it also queues downloads and sets playing states. Returns whether anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean dirty = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // A cached file counts as available only while caching is enabled and the file
                // exists on disk.
                boolean rePlay = CacheSettings.isCacheEnabled();
                boolean clearUnplayed = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the player holds another list, an empty item stands in, so no track of
                    // this list matches as now playing.
                    AudioItem nowPlaying = isThisPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int numItems = activity.playlist.size();
                    int trackIndex = 0;
                    while (trackIndex < numItems && !isCancelled()) {
                        AudioItem audioItem = activity.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String filePath = audioItem.uri;
                            // Compares each track with the one playing, to decide below which
                            // states to keep.
                            boolean isNowPlaying = audioItem.isSameAs(nowPlaying);
                            if (activity.cacheService.hasItem(filePath)) {
                                CacheItem cacheItem = activity.cacheService.getItem(filePath);
                                if (cacheItem.keep) {
                                    boolean stillAvailable =
                                            rePlay && activity.cacheService != null &&
                                                    cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                                    new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!stillAvailable) {
                                        activity.cacheService.setItemFlag(filePath, false);
                                        dirty = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded file still on disk is marked kept; a missing
                                    // one resets the record to NONE. Either way the list needs a
                                    // redraw.
                                    boolean stillAvailable =
                                            rePlay && activity.cacheService != null &&
                                                    cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                                    new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (stillAvailable) {
                                        activity.cacheService.setItemFlag(filePath, true);
                                    } else {
                                        activity.cacheService.setStatus(filePath, CacheItem.CacheState.NONE);
                                    }
                                    dirty = true;
                                }
                                // The state is read from the record fetched before the updates
                                // above, so the checks below see the state the loop started with.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download enabled, queued items start downloading if
                                // they can be cached and are not live streams.
                                if (clearUnplayed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.playerType.isLiveStream()) {
                                        activity.cacheService.startDownload(audioItem.uri);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!isThisPlaylist || !isNowPlaying)) {
                                    // A record still marked playing or streaming for a track that
                                    // is no longer current is set to STOPPED.
                                    activity.cacheService.setStatus(filePath, CacheItem.CacheState.STOPPED);
                                    dirty = true;
                                }
                            }
                            CacheItem.CacheState iteratorState;
                            // The current track's record follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused. A stopped player leaves it
                            // alone.
                            if (isThisPlaylist && isNowPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    iteratorState = activity.audioService.isStreaming() ?
                                            CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                    activity.cacheService.setStatus(filePath, iteratorState);
                                    dirty = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    iteratorState = CacheItem.CacheState.PAUSED;
                                    activity.cacheService.setStatus(filePath, iteratorState);
                                    dirty = true;
                                }
                            }
                        }
                        trackIndex++;
                    }
                } else {
                    // Without a player only the file checks run; queued downloads and playing
                    // states are left as they are.
                    int numItems = activity.playlist.size();
                    int trackIndex = 0;
                    while (trackIndex < numItems && !isCancelled()) {
                        AudioItem audioItem = activity.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String filePath = audioItem.uri;
                            if (activity.cacheService.hasItem(filePath)) {
                                boolean dirtyState = false;
                                CacheItem cacheItem = activity.cacheService.getItem(filePath);
                                boolean stillAvailable;
                                if (cacheItem.keep) {
                                    stillAvailable = rePlay && activity.cacheService != null
                                            && cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!stillAvailable) {
                                        activity.cacheService.setItemFlag(filePath, false);
                                        dirtyState = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    stillAvailable = rePlay && activity.cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (stillAvailable) {
                                        activity.cacheService.setItemFlag(filePath, true);
                                    } else {
                                        activity.cacheService.setStatus(filePath, CacheItem.CacheState.NONE);
                                    }
                                    dirtyState = true;
                                }
                                if (dirtyState)
                                    dirty = true;
                            }
                        }
                        trackIndex++;
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // Boxed because the task's generic types are raw Objects; onPostExecute unboxes the
            // value.
            return new Boolean(dirty);
        }

        /**
         * Redraws the list only if the pass changed a record and the task was not cancelled in the
         * meantime.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean dirty;
            dirty = (Boolean) result;
            if (!isCancelled()) {
                if (dirty &&
                        activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Posted when a track-info lookup has no item: it removes the progress dialog, whose id is 3
     * like TRACK_INFO_DOWNLOAD_ID, and reports that no info could be read.
     */
    static final class TrackInfoErrorRunnable implements Runnable {
        final Audio522076 audio;
        TrackInfoErrorRunnable(Audio522076 audio) {
            this.audio = audio;
        }

        @Override
        public final void run() {
            audio.removeDialog(3);
            Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

    }
}
