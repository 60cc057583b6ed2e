/*
 * Shows a track list with a playback control bar and drives a bound playback service by sending it
 * action intents. The playlist is either built straight from resource arrays or loaded and
 * expanded by a separate playlist manager service, which reports back through local broadcasts
 * that swap the new playlist in and reconcile it with the one the service holds. Shuffle and
 * repeat modes are stored in shared preferences and applied to both the local and the service
 * playlist. Track context menus lead to a track info dialog filled by background metadata tasks,
 * ringtone setting behind permission prompts, sharing, and cache downloads. Binding and receivers
 * are set up in onStart and removed in onStop, so service updates only reach the screen while it
 * is visible.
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
import android.content.res.Resources;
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
 * This activity plays audio podcasts or live streams, using a background
 * service to keep playing while the activity is not active.
 */
public class Audio522364 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnTrackContextMenuListener {
    private static boolean enabled = true;
    /**
     * Helper shared by every instance of this activity; isParentReachable asks it whether the
     * parent screen can be reached.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /**
     * Dialog ids passed to showDialog and removeDialog. TrackInfoApplier and
     * TrackInfoErrorRunnable use the literals 2 and 3, so these values must stay in step with
     * them.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen. onActivityResult matches on it to
     * continue a pending ringtone request.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;

    private int toolbarColor;
    /**
     * Last text given to setTrackTitle. It is kept even when the title view is missing, saved as
     * "StatusText", and compared with the "no track" string to decide whether a new title may
     * overwrite it.
     */
    private String statusText;
    /**
     * Set when playbackConnection connects and cleared in onDestroy, so almost every method
     * null-checks it before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Filled in by cacheConnection. CacheSyncTask and the download, cancel and delete menu actions
     * use it directly when it is set, and fall back to intents sent to AudioCacheService when it
     * is not.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background reconciliation of cache entries; onStop cancels it so it does not outlive the
     * visible screen.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Layout inflated once for the track info dialog in onCreateDialog; onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;

    /**
     * Track info dialog contents. They are written by fillTrackInfo or TrackInfoApplier, saved in
     * onSaveInstanceState, restored in onCreate, and drawn by onPrepareDialog, so the dialog can
     * be rebuilt after a configuration change.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. When it is not null the progress dialog has work to do;
     * it is saved as "GettingTrackInfo" so a restart can resume the fetch.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running metadata task, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isNewHtml with a live stream URI; when they are equal the stream info dialog is
     * shown with empty stats and no fetch is started.
     */
    volatile String lastBad7Html;

    /**
     * True when the resource arrays describe a playlist the manager service has to expand; it
     * decides whether the playlist is loaded, saved and refreshed through that service.
     */
    private boolean playlistExpandable;
    /**
     * Asks the first service connection or setupList to start at track 0; it is cleared once used.
     */
    private boolean startFromFirst;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action from the options menu. It stays null until the menu is built, and also when
     * no refresh action is needed.
     */
    private MenuItem refreshItem;
    /**
     * Set by startRefresh when the menu does not exist yet, so that onCreateOptionsMenu can
     * disable the refresh action once it does.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps its refresh action; it is true only for expandable playlists.
     */
    private boolean needRefreshAction;

    /**
     * True while the track info dialog is meant to be visible. onPrepareDialog only fills the
     * dialog when it is set, and it is saved across restarts.
     */
    boolean showingTrackInfo;

    private Playlist playlist;
    private CacheState cacheState;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Id of the application label; -1 means it has not been looked up yet, which onCreate then
     * does.
     */
    int appLabelId = -1;
    /**
     * Pending ringtone request, kept across the permission dialogs and the settings screen. The
     * type is 1 for ringtone, 2 for notification and 3 for alarm, and the item is a track index;
     * -1 in both means nothing is pending.
     */
    private int permissionRequest = -1;
    private int permissionItem = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;

    /**
     * Tints for the control bar. These starting values only apply until applyThemeColors derives
     * the real colors from the toolbar theme or swatch.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * serviceBound is true once connected. serviceBinding marks a bind that is still in progress,
     * so onStart does not bind twice and onStop still unbinds a connection that has not completed
     * yet.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Feature switches that decide which entries the track context menu offers and whether the
     * share action stays in the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    // toggled by the blinker to flash the current time while paused
    private boolean titleVisible = false;
    /**
     * Created when the activity is constructed, so the runnables posted to it run on the main
     * thread; showTrackInfo and onPrepareDialog rely on this to touch dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. It is consumed
     * once, either when the service connects or in setupList.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected (ComponentName name, IBinder binder) {
            // The service instance is taken from the binder's reference field, so this only works
            // while the service runs in the same process.
            audioService = (AudioService)((ServiceBinder)binder).service.get();
            serviceBound = true;
            updatePlayerUi();

            // A paused service that plays this screen's playlist makes the current time flash,
            // showing that playback can resume.
            if (audioService != null && isServicePlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // If the service already holds a non-empty playlist that is the same playlist, the
                // activity takes the service's object so both share its index and state. If the
                // service has none, or it is empty, it is given this one. A different non-empty
                // playlist is left alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        // Auto-play is turned off because this screen only starts playback through
                        // explicit play intents.
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // A requested auto-play track wins over startFromFirst; both are cleared
                // afterwards so playback starts only once per launch.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startFromFirst = false;
                } else if (startFromFirst) {
                    playTrack(0);
                    startFromFirst = false;
                }
            }

            // Refreshes the shuffle and repeat icons now that the service can serve as a fallback
            // source for the modes.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected (ComponentName name) {
            // Only the flag is cleared; audioService keeps pointing at the old instance until
            // onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected (ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService)((ServiceBinder)binder).service.get();
            cacheBound = true;
            // Switches the service to the shared cache file first, then loads this screen's own
            // cache file, in that order.
            cacheService.switchCache("audio_cache.dat");
            cacheService.loadCache("Audio522364_cache.dat");
        }

        @Override
        public final void onServiceDisconnected (ComponentName name) {
            cacheBound = false;
            // The cached state belongs to the service that just disconnected, so it is dropped.
            cacheState = null;
        }
    };

    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run () {
            // Each tick swaps the current time's visibility. titleVisible starts false, so the
            // first tick hides the time and the second shows it again, and it only changes while
            // the view exists.
            if (currentTimeView != null) {
                if (titleVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Updates the seek bar and the current time once a second. It reschedules itself only while
     * the service reports playing, so it stops on its own after a pause or stop and is restarted
     * by updatePlayerUi.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run () {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    // A position of -1 means the service has none; the bar receives -1 as it is
                    // while the text is reset to "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share sentence for one track as title plus an optional "(artist, album, year)"
     * group that lists only the non-empty parts, followed by the URI for remote tracks. For
     * example, title "Song", artist "A", no album, year "2000" gives "Song (A, 2000)". A track
     * without a title falls back to its URI alone. An empty result returns "" so the caller can
     * substitute the app label.
     */
    private String getListeningText (AudioItem item) {
        String value = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean validArtist = artist != null && artist.length() > 0;
                boolean validAlbum = album != null && album.length() > 0;
                boolean validYear = year != null && year.length() > 0;

                if (validArtist || validAlbum || validYear) {
                    title += " (";

                    if (validArtist) {
                        title += artist;

                        if (validAlbum) {
                            title += ", " + album;
                        }

                        if (validYear) {
                            title += ", " + year;
                        }
                    } else if (validAlbum) {
                        title += album;

                        if (validYear) {
                            title += ", " + year;
                        }
                    } else if (validYear) {
                        title += year;
                    }

                    title += ")";
                }

                // Remote tracks get their URI appended after a space, so the shared text points to
                // where the audio is.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }

                    title += item.uri;
                }

                value = title;
            } else {
                String url = item.uri;

                if (url != null && url.length() > 0) {
                    value = item.uri;
                }
            }
        }

        // The listening_to format string wraps the built value; an empty value returns "" rather
        // than a sentence with an empty slot.
        return value.length() > 0 ? getString(R.string.listening_to, value) : "";
    }

    /**
     * Second step of setting a ringtone: it ensures external storage write access, then calls
     * setAsRingtone. The type and item are stored first because the permission flow ends in
     * callbacks that read them back. The type also serves as the permission request code, so
     * onRequestPermissionsResult can map 1, 2 and 3 back to ringtone kinds.
     */
    private void requestStoragePermission (int type, int item) {
        permissionRequest = type;
        permissionItem = item;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system advises a rationale, a confirmation dialog is shown first and the
            // permission is only requested after the positive button.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick (DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE: {
                                    ActivityCompat.requestPermissions(Audio522364.this,
                                        new String[] {
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                                        }, permissionRequest);
                                    break;
                                }
                                default: {
                                    permissionRequest = -1;
                                    permissionItem = -1;
                                    break;
                                }
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel (DialogInterface dialog) {
                            permissionRequest = -1;
                            permissionItem = -1;
                        }
                    });
                // The request has been handed to the dialog; the stored type and item stay set
                // until the dialog or the result callback clears them.
                return;
            }

            // The outcome arrives in onRequestPermissionsResult with the type as its code, which
            // then calls setAsRingtone.
            ActivityCompat.requestPermissions(this, new String[] {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            return;
        }

        // The permission is already granted, so the ringtone kind is applied at once. Type 1 is a
        // ringtone, 2 a notification sound and 3 an alarm sound; any other value does nothing.
        switch (type) {
            case 1: {
                setAsRingtone(item, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                setAsRingtone(item, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                setAsRingtone(item, RingtoneManager.TYPE_ALARM);
                break;
            }
        }

        // Clears the pending request so a later callback cannot replay it.
        permissionRequest = -1;
        permissionItem = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file. maxAgeMillisecs is
     * 86400000 (24 × 60 × 60 × 1000, one day) or 0. The answer comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast, which PlaylistManagerReceiver handles.
     */
    private void loadPlaylist (long maxAgeMillisecs) {
        Intent intent = new Intent("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522364.PlaylistManager.action.LOAD",
            null,
            this,
            Audio522364_PlaylistManager.class);
        intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.FILENAME",
            "Audio522364_playlist.json");
        intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Fills the dialog fields for a track. Real stream stats add the stream's current song under
     * the track title and build a block of status, listener and bitrate lines. Artist, album and
     * year are always cleared here, so onPrepareDialog hides those sections.
     */
    private void fillTrackInfo (AudioItem item, StreamStats stats) {
        String shoutcast;

        // The empty stats object is compared by reference; passing it means "no stats", as
        // showTrackInfo does for a stream URI that isNewHtml rejects.
        if (stats != null && stats != StreamStats.empty()) {
            String eol = System.getProperty("line.separator");

            if (stats.getSongTitle().length() > 0) {
                // With a song title, the title becomes the track title, a blank line, then the
                // song title, for example "Radio" + eol + eol + "Song".
                trackInfoTitle = item.title + eol + eol + stats.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            // A non-zero online value counts as online.
            int messageResId = stats.online != 0
                ? R.string.metadata_status_online
                : R.string.metadata_status_offline;

            shoutcast = getString(messageResId)
                + eol + getString(R.string.metadata_current_listeners,
                    Integer.valueOf(stats.currentListeners), Integer.valueOf(stats.uniqueListeners))
                + eol + getString(R.string.metadata_peak_listeners, Integer.valueOf(stats.peakListeners))
                + eol + getString(R.string.metadata_max_listeners, Integer.valueOf(stats.maxListeners))
                + eol + getString(R.string.metadata_bitrate, Integer.valueOf(stats.bitrate));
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

    /**
     * Finishes a track info fetch. The task and pending item are cleared right away, and the
     * dialog work is posted to the main-thread handler so this may be called from another thread.
     */
    void showTrackInfo (final AudioItem item, final StreamStats stats) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run () {
                    // The order matters: the progress dialog goes away, the fields are filled, and
                    // showingTrackInfo is set before showDialog, because onPrepareDialog leaves
                    // the dialog empty when the flag is false.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, stats);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL resets the icon and tints it inactive. SHUFFLE keeps the current drawable and
     * tints it active. Any other mode falls back to the inactive look.
     */
    private void updateShuffleIcon (Playlist.ShuffleMode mode) {
        ImageButton shuffleImg = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleImg == null) {
            return;
        }

        int color;

        switch (mode) {
            case SEQUENTIAL: {
                shuffleImg.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = inactiveColor;
                break;
            }
            case SHUFFLE: {
                color = activeColor;
                break;
            }
            default: {
                shuffleImg.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleImg.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
            }
        }

        shuffleImg.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Applies the shuffle mode to the local playlist, then to the service's playlist, then to the
     * icon, and persists it as "PLAYLIST_MODE" so getShuffleMode reads it back.
     */
    private void setShuffleMode (Playlist.ShuffleMode shuffleMode, String notificationMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            // The service copy is only reshuffled when hasSameOrder reports that its order differs
            // from the local list. After onServiceConnected both fields can hold the same object,
            // which the local shuffle above has already reordered.
            boolean sameMode = playlist != null && servicePlaylist.hasSameOrder(playlist);

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && !sameMode) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();

            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so getShuffleMode read straight afterwards already
                // sees the new value.
                prefsEditor.commit();
            }
        }

        // Menu selections pass null and get no toast; the toolbar toggle passes a message.
        if (notificationMessage != null && notificationMessage.length() > 0) {
            showToast(notificationMessage);
        }
    }

    /**
     * Sets the repeat icon: OFF uses the plain icon tinted inactive, ONE_TRACK the single-track
     * icon tinted active, and ALL_TRACKS the plain icon tinted active.
     */
    private void updateRepeatIcon (Playlist.RepeatMode mode) {
        ImageView repeatImg = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatImg != null) {
            int color;

            switch (mode) {
                case OFF: {
                    repeatImg.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                }
                case ONE_TRACK: {
                    repeatImg.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                }
                case ALL_TRACKS: {
                    repeatImg.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImg.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                }
                default: {
                    repeatImg.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImg.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            repeatImg.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the repeat mode to the service first, then to the local playlist, then to the icon,
     * and persists it as "REPEAT_MODE" for getRepeatMode.
     */
    private void setRepeatMode (Playlist.RepeatMode repeatMode, String notificationMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();

            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }

        if (notificationMessage != null && notificationMessage.length() > 0) {
            showToast(notificationMessage);
        }
    }

    private void showConfirmDialog (String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        // The same click listener handles both buttons, so callers switch on `which` to tell
        // BUTTON_POSITIVE from the negative button; dismissing the dialog with back goes to
        // cancelListener.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows pause only when playback is running and the service is playing this screen's playlist;
     * in every other case play is shown. Exactly one of the two buttons is visible afterwards.
     */
    private void updatePlayPauseButtons (boolean playing) {
        boolean showPause = false;

        if (playing) {
            if (isServicePlaylist()) {
                showPause = true;
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False without a bound cache service or with a null or empty name; otherwise it checks the
     * file at the path the service gives for that name.
     */
    private boolean cacheFileExists (String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
            && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for any non-null URI that differs from lastBad7Html; null gives false.
     */
    private boolean isNewHtml (String html) {
        return html != null && !html.equals(lastBad7Html);
    }

    /**
     * First step of setting a ringtone when writing system settings is not allowed. It opens the
     * system screen for this package, and onActivityResult continues with the stored type and item
     * once the user returns.
     */
    private void requestWriteSettingsPermission (int type, int item) {
        permissionRequest = type;
        permissionItem = item;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick (DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            // This action string is the same as
                            // Settings.ACTION_MANAGE_WRITE_SETTINGS.
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.quaririx.eid.al.fitr.takbeer.mecca.offline"));
                            startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                            break;
                        }
                        default: {
                            permissionRequest = -1;
                            permissionItem = -1;
                            break;
                        }
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel (DialogInterface dialog) {
                    permissionRequest = -1;
                    permissionItem = -1;
                }
            });
    }

    // hands the loaded playlist to the service, keeping its current track if it plays the same list
    private void syncServicePlaylist (Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                // Playlist.prepare is called before any comparisons between playlists are made.
                Playlist.prepare();

                // If the service already holds this screen's current playlist object, the new list
                // needs no index carried over. A different playlist that is not the same list
                // either stops the whole method, leaving the service untouched.
                if (!servicePlaylist.equals((Object)playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();

                    // The service's stored index may not point at the item the service reports as
                    // current; the item is then searched for in the new list, first by item and
                    // then by URI.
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

                    // The index is only applied when the new list has that position, so a track
                    // missing after the reload leaves the new list's own index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Copies the service's play, pause or stop state onto the new list so list rows
                // show it.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Reached when the service had no playlist or the checks above passed.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Reuses one Toast, so quick repeated toggles replace the text instead of stacking messages;
     * null or empty text shows nothing.
     */
    private void showToast (String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Derives the control tints. With -1 the active color comes from the toolbar theme's text
     * color, otherwise from the swatch color passed in. The inactive color is derived from the
     * active one through the same theme. If the theme attribute is missing, the previous colors
     * stay. Shuffle and repeat start inactive until updateModeIcons tints them.
     */
    private void applyThemeColors (int swatchColor) {
        if (swatchColor == -1) {
            int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);

            if (themeId != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            activeColor = swatchColor;
        }

        inactiveColor = activeColor;

        int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);

        if (themeId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
        }

        ImageView playBtn = (ImageView)findViewById(R.id.play);

        if (playBtn != null) {
            playBtn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseBtn = (ImageView)findViewById(R.id.pause);

        if (pauseBtn != null) {
            pauseBtn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleTxt = (TextView)findViewById(R.id.track_title);

        if (titleTxt != null) {
            titleTxt.setTextColor(activeColor);
        }

        TextView currentTimeTxt = (TextView)findViewById(R.id.time_current);

        if (currentTimeTxt != null) {
            currentTimeTxt.setTextColor(activeColor);
        }

        ImageView prevBtn = (ImageView)findViewById(R.id.prev);

        if (prevBtn != null) {
            prevBtn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextBtn = (ImageView)findViewById(R.id.next);

        if (nextBtn != null) {
            nextBtn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleBtn = (ImageView)findViewById(R.id.indicator_shuffle);

        if (shuffleBtn != null) {
            shuffleBtn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatBtn = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatBtn != null) {
            repeatBtn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeTxt = (TextView)findViewById(R.id.time_total);

        if (totalTimeTxt != null) {
            totalTimeTxt.setTextColor(activeColor);
        }
    }

    /**
     * Final step of setting a ringtone. It requires mounted external storage, a valid track index
     * and a track that is not a live stream. The ringtone kind also needs telephony, while
     * notification and alarm sounds do not. The work is handed to SetRingtoneService with the
     * track, the playlist folder and the type.
     */
    private void setAsRingtone (final int whichTrack, int type) {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            String msg = getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type));

            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        } else if (playlist != null) {
            AudioItem track = playlist.isValidIndex(whichTrack) ? playlist.getItem(whichTrack) : null;

            if (track != null) {
                if (track.playerType.isLiveStream()) {
                    String msg = getString(R.string.unable_to_set_live_stream, getTypeLabel(type));

                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                } else if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                    Intent intent = new Intent(this, SetRingtoneService.class);

                    intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.SetRingtoneService.AUDIO_ITEM",
                        track);
                    intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.SetRingtoneService.AUDIO_FOLDER",
                        playlist.folder);
                    intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.SetRingtoneService.RINGTONE_TYPE",
                        type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks up the view lazily because onStop drops cached views and the layout may be inflated
     * late.
     */
    private void setTotalTime (String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Moves the local cursor, then starts the service on that index with the whole playlist.
     * Nothing is sent without both an adapter item and a service. If the service is not bound yet,
     * the play intent is also used to bind, and the UI refresh is left to onServiceConnected.
     */
    private void playTrack (int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // recyclerView is assigned in onCreate, so this may only be called after onCreate.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                null,
                this,
                audioService.getClass());
            intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.TRACK_INDEX", position);
            startService(intent);
            // Forces setTrackTitle to look the view up again.
            trackTitleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updatePlayerUi();
        }
    }

    private void setCurrentTime (String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName () {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its label; any other type throws IllegalArgumentException, so
     * callers pass only the three handled types.
     */
    private String getTypeLabel (int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                return getString(R.string.ringtone);
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                return getString(R.string.notification_sound);
            }
            case RingtoneManager.TYPE_ALARM: {
                return getString(R.string.alarm_sound);
            }
        }

        throw new IllegalArgumentException("Invalid type: " + type);
    }

    /**
     * Stores the text before touching the view so the title survives in statusText even while the
     * view is not available.
     */
    private void setTrackTitle (String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Asks the playlist manager service to rebuild the playlist from the resource arrays and save
     * it afterwards. A playlist built from the stored key and current modes is set as the
     * manager's current playlist before the service starts. The reply arrives as PLAYLIST_EXPANDED
     * or an ERROR broadcast, and startRefresh disables the refresh action until then.
     */
    private void expandPlaylist () {
        Intent intent = new Intent("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522364.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Audio522364_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.playlistKey = "Audio522364/playlist_961645_592877_522364";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio522364_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio522364_track_files);
        intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio522364_track_titles);
        intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio522364_track_descriptions);
        intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio522364_track_types);
        intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.FILENAME",
            "Audio522364_playlist.json");
        intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true);
        startService(intent);
        startRefresh();
    }

    /**
     * Shows the current playlist, creating the adapter the first time and only swapping its
     * playlist later. It then scrolls to the saved "listIndex" and may start one auto-play.
     * Auto-play needs a connected service and plays only if the service is stopped, or paused on
     * another playlist: `isStopped() || (isPaused() && !trackMatches)`.
     */
    void setupList () {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                playlist, R.layout.audio_list_row_audio522364));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The activity's own preferences hold the list position written by saveListState, which
        // are separate from the mode preferences in getPrefs.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            // The requested track is consumed whether or not it played, so a rotation does not
            // restart it.
            if (autoPlayTrack >= 0) {
                boolean trackMatches = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !trackMatches) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else {
                // Without a start request the method returns before clearing startFromFirst,
                // leaving it for a later call.
                if (!startFromFirst) {
                    return;
                }

                boolean trackMatches = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !trackMatches) {
                    playTrack(0);
                }
            }

            startFromFirst = false;
        }
    }

    /**
     * Mode preferences live in one named file, so every screen that opens this name reads the same
     * shuffle and repeat modes.
     */
    private SharedPreferences getPrefs () {
        return getSharedPreferences("com.quaririx.eid.al.fitr.takbeer.mecca.offline.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the saved repeat mode, with OFF as the default. valueOf throws on a stored name that
     * is not a RepeatMode. The playlist, service and OFF fallbacks only apply when no preferences
     * object is available.
     */
    private Playlist.RepeatMode getRepeatMode () {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String preference = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());

            repeatMode = Playlist.RepeatMode.valueOf(preference);
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same approach as getRepeatMode, with SEQUENTIAL as the default and fallback.
     */
    private Playlist.ShuffleMode getShuffleMode () {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String preference = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());

            shuffleMode = Playlist.ShuffleMode.valueOf(preference);
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, using 0 when no row is fully visible, together with the
     * playlist's playback state and current index. The rows are read back by setupList.
     */
    private void saveListState () {
        if (layoutManager != null) {
            int topPosition = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (topPosition == RecyclerView.NO_POSITION) {
                topPosition = 0;
            }

            SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);

            if (sharedPref != null) {
                SharedPreferences.Editor editor = sharedPref.edit();

                if (editor != null) {
                    editor.putInt("listIndex", topPosition);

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
     * Guard used across the screen: playback controls and service broadcasts only apply when the
     * service is playing this screen's playlist.
     */
    private boolean isServicePlaylist () {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * From Android 6.0 (API 23) writing system settings needs a separate grant; earlier versions
     * always allow it.
     */
    private boolean canWriteSettings () {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * A missing telephony manager counts as having telephony; only an explicit PHONE_TYPE_NONE
     * reports no telephony.
     */
    private boolean hasTelephony () {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Disables the refresh action while the manager works. If the menu does not exist yet,
     * progressWhenReady asks onCreateOptionsMenu to do it later.
     */
    void startRefresh () {
        boolean startProgressLater = false;

        if (refreshItem != null) {
            refreshItem.setEnabled(false);
        } else {
            startProgressLater = true;
        }

        progressWhenReady = startProgressLater;
    }

    private void resetProgress () {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    /**
     * Re-enables refresh and drops any deferred request.
     */
    private void stopRefresh () {
        if (refreshItem != null) {
            refreshItem.setEnabled(true);
        }

        progressWhenReady = false;
    }

    /**
     * Redraws the control bar from the service. The seek bar is looked up on every call because
     * onStop nulls it. When the service is missing or playing another playlist, everything resets
     * to "no track" and the rows are refreshed. Otherwise the bar is sized to the duration and
     * positioned, and the progress updates are restarted while playing.
     */
    private void updatePlayerUi () {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar == null) {
            return;
        }

        if (audioService == null || !isServicePlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else {
            seekBar.setEnabled(true);

            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());

                // The service's now-playing text replaces the title only when none is set or it
                // still reads "no track", so error text set from broadcasts is not overwritten.
                if (trackTitleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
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

                // A duration of -1 shows "0:00"; otherwise the milliseconds are formatted by
                // TimeFormatter.
                setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged (SeekBar bar, int progress, boolean fromUser) {
                    // Only drags by the user seek, and only when the service plays this playlist;
                    // the time label still follows the thumb either way.
                    if (fromUser && audioService != null) {
                        if (isServicePlaylist()) {
                            audioService.seekTo(progress);
                        }

                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch (SeekBar bar) {
                }

                @Override
                public final void onStopTrackingTouch (SeekBar bar) {
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Hands the playlist to the manager through its static current playlist, then asks it to write
     * the JSON file.
     */
    private void savePlaylist () {
        Intent intent = new Intent("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522364.PlaylistManager.action.SAVE",
            null,
            this,
            Audio522364_PlaylistManager.class);
        intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.FILENAME",
            "Audio522364_playlist.json");
        Audio522364_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlink () {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Does nothing until the time view has been looked up; afterwards it stops the timer and
     * leaves the time visible whatever phase the flashing had reached.
     */
    void stopBlink () {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIcons () {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Positions below zero, such as a row that has no position, are ignored.
     */
    @Override
    public final void onItemClick (int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the menu for one track. The group id encodes the action and the item id carries the
     * track index, and onContextItemSelected switches on the group. Groups 1, 2 and 3 double as
     * the ringtone types of the permission flow. Track info is offered only for a real item, and
     * ringtone only with telephony.
     */
    @Override
    public final void onCreateTrackContextMenu (ContextMenu menu, int whichTrack) {
        if (playlist != null && playlist.isValidIndex(whichTrack)) {
            AudioItem item = playlist.getItem(whichTrack);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, whichTrack, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, whichTrack, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, whichTrack, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, whichTrack, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, whichTrack, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics () {
        return getString(R.string.Audio522364_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics () {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor () {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray () {
        Resources res = getResources();

        return res.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity () {
        return false;
    }

    @Override
    protected boolean isParentReachable () {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled () {
        return true;
    }

    /**
     * Returning from the write-settings screen: if the grant is now present the stored request
     * continues to the storage step, otherwise it is dropped.
     */
    @Override
    protected void onActivityResult (int requestId, int resultCode, Intent data) {
        if (requestId == WRITE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                if (permissionRequest != -1 && permissionItem != -1) {
                    requestStoragePermission(permissionRequest, permissionItem);
                }
            } else {
                permissionRequest = -1;
                permissionItem = -1;
            }
        }

        super.onActivityResult(requestId, resultCode, data);
    }

    @Override
    public void onBackPressed () {
        super.onBackPressed();
    }

    /**
     * Routes the control bar buttons. Play gives the service the whole playlist and the current
     * index. Prev and next go to the service only when it plays this playlist, otherwise they move
     * the local cursor and refresh the rows. Shuffle toggles between its two modes, and repeat
     * cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
     */
    @Override
    public void onClick (View view) {
        if (view != null) {
            int viewId = view.getId();

            if (viewId == R.id.play) {
                if (audioService != null) {
                    if (playlist != null) {
                        audioService.setPlaylist(playlist);
                    }
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                    // With no playlist the service is told to play index 0.
                    intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                if (isServicePlaylist()) {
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
            } else if (viewId == R.id.next) {
                if (isServicePlaylist()) {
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
            } else if (viewId == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();

                switch (mode) {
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
                    default: {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Handles track menu choices by group id, with the item id as the track index; an item id of
     * -1 goes to the superclass. Info, ringtone and share come from onCreateTrackContextMenu.
     * Groups 11 to 19 download and autoplay, download, cancel, play, pause, stop, restart or
     * delete the cache copy. Pause, stop and restart only act on the track the service is
     * currently playing from this playlist.
     */
    @Override
    public boolean onContextItemSelected (final MenuItem item) {
        int itemId = item.getItemId();

        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        switch (groupId) {
            case 6: {
                if (playlist != null) {
                    // Only the pending item is recorded here; the fetch itself starts in
                    // onPrepareDialog when the progress dialog is prepared.
                    AudioItem trackItem = playlist.getItem(itemId);

                    if (trackItem != null) {
                        trackItem.playerType.isLiveStream();
                        pendingTrackInfoItem = trackItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }

                break;
            }
            case 1: {
                if (ringtoneEnabled) {
                    // The settings grant is checked first and the storage permission second;
                    // requestWriteSettingsPermission leads back to the storage step through
                    // onActivityResult.
                    if (canWriteSettings()) {
                        requestStoragePermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }

                break;
            }
            case 2: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }

                break;
            }
            case 3: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }

                break;
            }
            case 4: {
                if (shareEnabled) {
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(itemId);

                        if (trackItem != null) {
                            String shareText = getListeningText(trackItem);

                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }

                break;
            }
            case 11: {
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemId);

                    if (trackItem != null && trackItem.isCacheable() && !trackItem.playerType.isLiveStream()) {
                        // Two request codes are drawn, one for the playback intent and one for the
                        // load intent, so the two PendingIntents stay separate.
                        int requestCode = RequestCodes.next();
                        Playlist autoPlayPlaylist = playlist;
                        String trackTitle = trackItem.title;
                        Intent playbackIntent = new Intent("com.quaririx.eid.al.fitr.takbeer.mecca.offline.audio.action.PLAY",
                            null,
                            this,
                            AudioService.class);

                        playbackIntent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.TRACK_INDEX", itemId);
                        playbackIntent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.PLAYER_TYPE", 0);

                        if (autoPlayPlaylist != null) {
                            playbackIntent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.PLAYLIST_ID",
                                autoPlayPlaylist.playlistId);
                        }

                        playbackIntent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio522364_PlaylistManager.getActionPrefix());

                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playbackIntent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.TITLE", trackTitle);
                        }

                        // The pending load intent lets the playback service reload this saved
                        // playlist file when the download finishes and triggers playback.
                        Intent loadIntent = Audio522364_PlaylistManager.createLoadIntent(this, "Audio522364_playlist.json");
                        playbackIntent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent playbackPendingIntent = PendingIntent.getService(this, requestCode, playbackIntent, 0);

                        if (playbackPendingIntent != null) {
                            if (cacheService != null) {
                                // The bound cache service downloads and fires the playback
                                // PendingIntent itself; otherwise the same request goes out as a
                                // DOWNLOAD intent to AudioCacheService with autoplay set.
                                cacheService.download(trackItem.uri, false, true, playbackPendingIntent);
                            } else {
                                Intent autoPlayIntent = new Intent("com.quaririx.eid.al.fitr.takbeer.mecca.offline.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                                autoPlayIntent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.FROM_URI",
                                    trackItem.uri);
                                autoPlayIntent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.AUTOPLAY", true);
                                autoPlayIntent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.AUTOPLAY_INTENT",
                                    playbackPendingIntent);
                                startService(autoPlayIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }

                        // Reached when no PendingIntent was created.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }

                break;
            }
            case 12: {
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemId);

                    if (trackItem != null && trackItem.isCacheable() && !trackItem.playerType.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.startDownload(trackItem.uri);
                            return true;
                        }

                        Intent downloadIntent = new Intent("com.quaririx.eid.al.fitr.takbeer.mecca.offline.AudioCache.action.DOWNLOAD",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                        downloadIntent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.FROM_URI",
                            trackItem.uri);
                        downloadIntent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }

                break;
            }
            case 13: {
                if (playlist != null && cacheService != null) {
                    AudioItem trackItem = playlist.getItem(itemId);

                    if (trackItem != null) {
                        cacheService.cancelDownload(trackItem.uri);
                        return true;
                    }
                }

                break;
            }
            case 14:
            case 15: {
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case 16: {
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }

                break;
            }
            case 17: {
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }

                break;
            }
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean changed = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        // Restarting the current track seeks to 0 and resets its stored cache
                        // progress; another track only has its cache progress reset, which needs
                        // the cache service.
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.updateProgress(playlist.getItemUri(itemId), 0);
                        }

                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.updateProgress(playlist.getItemUri(itemId), 0);
                        changed = true;
                    }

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
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemId);

                    if (trackItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(trackItem.uri);
                            return true;
                        }

                        Intent deleteIntent = new Intent("com.quaririx.eid.al.fitr.takbeer.mecca.offline.AudioCache.action.DELETE",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                        deleteIntent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.FROM_URI",
                            trackItem.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }

                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }

        return true;
    }

    /**
     * Inflates the control bar from its stub before the buttons are looked up, restores the track
     * info state, and reads the auto-play extra. It then gets a playlist: if the manager is not
     * busy, an expandable list is loaded from the saved file and a plain one is built from the
     * resource arrays and shown. If the manager is busy, its broadcast will deliver the list, so
     * only the flags and the refresh state are set. It ends by recording the rotation and applying
     * the theme colors.
     */
    @Override
    public void onCreate (final Bundle instanceState) {
        super.onCreate(instanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio522364_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            // The stub is replaced by the inflated layout, so the buttons below can only be found
            // after this call.
            View inflated = stub.inflate();

            if (inflated == null) {
                stub.setVisibility(View.GONE);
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

        ImageButton previousTrackButton = (ImageButton)findViewById(R.id.prev);

        if (previousTrackButton != null) {
            previousTrackButton.setOnClickListener(this);
        }

        ImageButton nextTrackButton = (ImageButton)findViewById(R.id.next);

        if (nextTrackButton != null) {
            nextTrackButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);

        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain this view; setHasFixedSize is set because the row count does not
        // change the view's own size.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelId == -1) {
            appLabelId = AppLabels.getLabelId(this);
        }

        boolean trackInfoShowing = false;

        if (instanceState != null) {
            showingTrackInfo = instanceState.getBoolean("ShowingTrackInfo");
            lastBad7Html = instanceState.getString("LastBad7Html");
            // A saved pending item means a track info fetch was running, which onPrepareDialog
            // starts again when the dialog is restored.
            pendingTrackInfoItem = (AudioItem)instanceState.getParcelable("GettingTrackInfo");

            if (pendingTrackInfoItem != null) {
                trackInfoShowing = true;
            }

            trackInfoTitle = instanceState.getString("TrackInfoTitle");
            trackInfoAlbum = instanceState.getString("TrackInfoAlbum");
            trackInfoArtist = instanceState.getString("TrackInfoArtist");
            trackInfoYear = instanceState.getString("TrackInfoYear");
            trackInfoShoutcast = instanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = instanceState.getString("TrackInfoDescription");
            trackInfoScrollY = instanceState.getInt("TrackInfoScrollY", 0);
            statusText = instanceState.getString("StatusText");

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = instanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = instanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = instanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            // The value read here is not stored anywhere.
            intent.getBooleanExtra("fromNotification", false);
        }

        startFromFirst = false;

        if (!Audio522364_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio522364_track_types,
                R.array.Audio522364_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // Leaves autoRefresh false while the track info dialog is shown or still fetching.
                boolean autoRefresh = !showingTrackInfo && !trackInfoShowing;

                // the saved playlist may be up to a day old unless track info is being shown
                loadPlaylist(autoRefresh ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.playlistKey = "Audio522364/playlist_961645_592877_522364";
                expander = expander.fromResources(this,
                    R.array.Audio522364_track_files,
                    R.array.Audio522364_track_titles,
                    R.array.Audio522364_track_descriptions,
                    R.array.Audio522364_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                // A plain playlist is built directly on this thread, so the list can be shown at
                // once without the manager service.
                playlist = expander.build();
                setupList();
            }
        } else {
            // Only a fresh start recomputes the flags; after a restart the restored values are
            // kept.
            if (instanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio522364_track_types,
                    R.array.Audio522364_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio522364_PlaylistManager.isExpanding(this)) {
                startRefresh();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }

        applyThemeColors(-1);
    }

    /**
     * Creates each dialog once. The track info dialog keeps its inflated view in trackInfoView for
     * onPrepareDialog to fill, and OK or cancel clear showingTrackInfo so it is not reopened after
     * a restart. Cancelling the progress dialog cancels the running fetch and forgets the pending
     * item.
     */
    @Override
    protected Dialog onCreateDialog (int id) {
        switch (id) {
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick (DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel (DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    });

                return builder.create();
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel (DialogInterface dialogInterface) {
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        }
                    });

                return progressDialog;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * The share action is forced into the toolbar with its own icon when enabled and removed
     * otherwise. The refresh action is kept only when needRefreshAction is set, and a refresh
     * requested before the menu existed is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu (Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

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

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            if (progressWhenReady) {
                startRefresh();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad () {
        super.onDelayedAdLoad();
        AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any metadata fetch and drops the service reference before the activity goes away.
     */
    @Override
    protected void onDestroy () {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;
        audioService = null;
        blinker.stop();
        super.onDestroy();
    }

    /**
     * Handles the options menu. The shuffle entries set handled to false, so the superclass also
     * receives them after the mode changes. Refresh saves the list position, then expands the
     * playlist. Share prefers the service's now-playing text and remote URI, then the local
     * current track, and falls back to the app label.
     */
    @Override
    public boolean onOptionsItemSelected (final MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                // Always answers with the "no current track" message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }

                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }

                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }

                break;
            }
            case R.id.share: {
                String shareText = "";

                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }

                        shareText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = getListeningText(playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);

                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }

        if (!handled) {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Saves the list position every time the screen leaves the foreground.
     */
    @Override
    protected void onPause () {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * Runs each time a managed dialog is shown. For the info dialog it writes the stored fields
     * and hides the heading, divider and text of every empty section. For the progress dialog it
     * starts the fetch that fits the track type.
     */
    @Override
    protected void onPrepareDialog (int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO: {
                // A dialog restored while showingTrackInfo is false is left as it was.
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }

                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);

                if (titleText != null) {
                    String infoTitle;

                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        infoTitle = trackInfoTitle;
                    } else {
                        infoTitle = getString(R.string.track_has_no_title);
                    }

                    titleText.setText(infoTitle);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);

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
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);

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
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);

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
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText =
                    (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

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
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog has laid out the
                            // text; otherwise there is no content height to scroll into.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run () {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }

                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem item = pendingTrackInfoItem;

                if (item == null) {
                    // With nothing to fetch, removal, with a toast, is posted rather than done
                    // inline, so it runs after this prepare call returns.
                    if (handler != null) {
                        handler.post(new TrackInfoErrorRunnable(this));
                    }

                    break;
                }

                // Live streams query stream stats unless isNewHtml rejects the URI, in which case
                // the dialog opens straight away with empty stats.
                if (item.playerType.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        StreamInfoTask task = new StreamInfoTask(new TrackInfoListener(this, item));

                        trackInfoTask = task;
                        task.execute(new String[] { item.uri });
                    } else {
                        showTrackInfo(item, StreamStats.empty());
                    }

                    break;
                }

                pendingTrackInfoItem = item;
                TrackInfoLoadedListener listener = new TrackInfoLoadedListener(this, item);

                // Bundled assets are read through a file descriptor from the asset manager; other
                // tracks are fetched by URI with a remote task.
                if (item.isAsset()) {
                    AssetMetadataTask trackTask = new AssetMetadataTask(listener);

                    trackInfoTask = trackTask;

                    try {
                        String filePath = item.uri;
                        String folderPath = playlist != null ? playlist.folder : null;

                        // A non-empty folder is prefixed, so folder "audio" and URI "a.mp3" open
                        // "audio/a.mp3".
                        if (folderPath != null && !"".equals(folderPath)) {
                            filePath = folderPath + "/" + filePath;
                        }

                        trackTask.execute(new AssetFileDescriptor[] { getAssets().openFd(filePath) });
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;

                        if (handler != null) {
                            handler.post(new TrackInfoApplier(this, item));
                        }
                    }

                    break;
                }

                RemoteMetadataTask remoteTask = new RemoteMetadataTask(listener);

                trackInfoTask = remoteTask;
                remoteTask.execute(new String[] { item.uri });
                break;
            }
        }
    }

    /**
     * Checks the submenu entries that match the saved shuffle and repeat modes before the menu is
     * shown.
     */
    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);

        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();

            if (submenu != null) {
                int id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                    ? R.id.shuffle_mode_off
                    : R.id.shuffle_mode_on;
                MenuItem subMenuItem = submenu.findItem(id);

                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);

        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();

            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }

                MenuItem subMenuItem = subMenu.findItem(id);

                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the ringtone types set in requestStoragePermission. A grant applies
     * the stored track, and other codes go to the superclass. The pending request is cleared in
     * every case, granted or not.
     */
    @Override
    public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionItem, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionItem, RingtoneManager.TYPE_ALARM);
                }

                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        permissionRequest = -1;
        permissionItem = -1;
    }

    /**
     * When coming back to an expandable playlist, the manager's status decides what happens: an
     * expanded list is expanded again, and a saved one is reloaded if it is at most a day old.
     */
    @Override
    protected void onRestart () {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.refresh();

            PlaylistStatus status = Audio522364_PlaylistManager.readStatus(this);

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
    protected void onRestoreInstanceState (Bundle instanceState) {
        super.onRestoreInstanceState(instanceState);
    }

    @Override
    protected void onResume () {
        super.onResume();
    }

    /**
     * Set when the framework retains an instance across a configuration change; onPause resets it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance () {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info state and the UI flags that onCreate reads back. The scroll position is
     * only captured while the info dialog is meant to be showing and its view exists.
     */
    @Override
    public void onSaveInstanceState (Bundle instanceState) {
        super.onSaveInstanceState(instanceState);

        if (pendingTrackInfoItem != null) {
            instanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        instanceState.putString("LastBad7Html", lastBad7Html);
        instanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View v = trackInfoView.findViewById(R.id.scrollview);

                if (v != null) {
                    trackInfoScrollY = v.getScrollY();
                    instanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        instanceState.putString("TrackInfoTitle", trackInfoTitle);
        instanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        instanceState.putString("TrackInfoArtist", trackInfoArtist);
        instanceState.putString("TrackInfoYear", trackInfoYear);
        instanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        instanceState.putString("TrackInfoDescription", trackInfoDescription);
        instanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        instanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        instanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        instanceState.putString("StatusText", statusText);
    }

    /**
     * Reads the player type, then binds to the playback service with a START intent.
     * serviceBinding is set before the call so a second onStart cannot bind again. Receivers for
     * service, ringtone and playlist manager broadcasts are registered once each on the local
     * broadcast manager, so only broadcasts from this process arrive. The bar is refreshed at the
     * end.
     */
    @Override
    protected void onStart () {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent intent = new Intent("com.quaririx.eid.al.fitr.takbeer.mecca.offline.audio.action.START",
                null,
                this,
                AudioService.class);
            intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.quaririx.eid.al.fitr.takbeer.mecca.offline.broadcast.STATE_CHANGED");

            broadcastFilter.addAction("com.quaririx.eid.al.fitr.takbeer.mecca.offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            broadcastFilter.addAction("com.quaririx.eid.al.fitr.takbeer.mecca.offline.broadcast.POSITION_CHANGED");
            broadcastFilter.addAction("com.quaririx.eid.al.fitr.takbeer.mecca.offline.broadcast.TRACK_CHANGED");
            broadcastFilter.addAction("com.quaririx.eid.al.fitr.takbeer.mecca.offline.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, broadcastFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter stateFilter = new IntentFilter("com.quaririx.eid.al.fitr.takbeer.mecca.offline.SetRingtoneService.RINGTONE_SET");

            stateFilter.addAction("com.quaririx.eid.al.fitr.takbeer.mecca.offline.SetRingtoneService.ERROR");
            stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, stateFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter managerFilter = new IntentFilter(
                "com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522364.PlaylistManager.broadcast.PLAYLIST_LOADED");

            managerFilter.addAction("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522364.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            managerFilter.addAction("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522364.PlaylistManager.broadcast.PLAYLIST_SAVED");
            managerFilter.addAction("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522364.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            managerFilter.addAction("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522364.PlaylistManager.broadcast.ERROR");
            managerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, managerFilter);
            }
        }

        updatePlayerUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving it, cancels the cache
     * sync, unbinds and unregisters everything registered in onStart, and drops cached views so
     * they are looked up again on the next start.
     */
    @Override
    protected void onStop () {
        super.onStop();

        if (playlistExpandable && !Audio522364_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind still in progress is unbound too, which also cancels a connection that has not
        // arrived yet.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        stopRefresh();
    }

    /**
     * A background color of -1 leaves the control bar background unchanged; the text color always
     * goes to applyThemeColors, where -1 means it falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady (int bgColor, int textColor) {
        if (bgColor != -1) {
            toolbarColor = bgColor;

            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);

            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint () {
    }

    @Override
    protected void setContentView () {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.quaririx.eid.al.fitr.takbeer.mecca.offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.quaririx.eid.al.fitr.takbeer.mecca.offline.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the playlist manager's results. A loaded or expanded playlist replaces the local one
     * and takes the saved repeat and shuffle modes, so stored preferences win over the file. It is
     * reconciled with the service and redrawn; a loaded list is also saved. A missing saved list
     * triggers an expansion from resources. Only an ERROR_EXPANDING status re-enables refresh.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522364.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean changed = false;

                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    // Checked before the local playlist is replaced: if the service has no
                    // playlist, or has the one this screen showed, it is given the new list below,
                    // and audioService is then known to be non-null.
                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
                        changed = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio522364_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupList();
                    updateModeIcons();
                    savePlaylist();

                    if (changed) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlayerUi();

                    // After a reload a paused service playing this list makes the time flash
                    // again.
                    if (audioService != null && isServicePlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
            } else if ("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522364.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved file could be used, so the list is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522364.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean changed = false;

                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
                        changed = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio522364_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupList();
                    updateModeIcons();

                    if (changed) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefresh();
            } else if ("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522364.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.STATUS");

                if (status != null) {
                    // valueOf throws for a status name that PlaylistStatus does not define.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING: {
                            stopRefresh();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
        }
    }

    /**
     * Mirrors the playback service on the control bar, ignoring every broadcast unless the service
     * plays this screen's playlist. State changes switch buttons, flashing and title; position
     * changes move the bar; now-playing text and error messages replace the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();

            if (!isServicePlaylist()) {
                return;
            }

            if ("com.quaririx.eid.al.fitr.takbeer.mecca.offline.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.STATE");
                intent.getIntExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(stateStr)) {
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;
                    }
                    // Stopping clears the title to an empty string unless it already reads "no
                    // track".
                    case Stopped: {
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    }
                    case Playing: {
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    }
                    default: {
                        break;
                    }
                }

                // Rows are refreshed after any state change so the playing-track marker follows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.quaririx.eid.al.fitr.takbeer.mecca.offline.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                }
            } else if ("com.quaririx.eid.al.fitr.takbeer.mecca.offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.NOW_PLAYING_TEXT");

                // Empty text shows "no track". Text arriving while the service is stopped and a
                // real title is shown blanks the title instead.
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    trackTitle = "";
                }

                setTrackTitle(trackTitle);
            } else if ("com.quaririx.eid.al.fitr.takbeer.mecca.offline.broadcast.ERROR".equals(action)) {
                String statusMessage = intent.getStringExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.ERROR_MESSAGE");

                if (statusMessage != null) {
                    setTrackTitle(statusMessage);
                }
            }
        }
    }

    /**
     * Background pass that brings each playlist track's cache entry in line with its file and with
     * the playback state; the activity field must be set before execute. An entry marked keep
     * loses the flag when caching is off or its file is gone. A downloaded entry either gains the
     * keep flag or falls back to NONE. Queued entries start downloading when auto-download is on.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio522364 activity;

        @Override
        protected final Object doInBackground (Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean dirty = false;

            if (currentPlaylist != null && activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoCacheEnabled = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean trackMatches = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, the empty item is used as its
                    // current track, so no track here matches it.
                    AudioItem serviceItem = trackMatches ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();

                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);

                        if (track == null) {
                            continue;
                        }

                        String url = track.uri;
                        boolean serviceTrackMatches = track.isSameAs(serviceItem);

                        // entries marked as kept or downloaded must still have their file
                        if (activity.cacheService.hasItem(url)) {
                            CacheItem entry = activity.cacheService.getItem(url);

                            if (entry.keep) {
                                if (!(cacheEnabled && activity.cacheFileExists(entry.fileName))) {
                                    activity.cacheService.setItemFlag(url, false);
                                    dirty = true;
                                }
                            } else if (entry.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheEnabled && activity.cacheFileExists(entry.fileName)) {
                                    activity.cacheService.setItemFlag(url, true);
                                } else {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }

                                dirty = true;
                            }

                            CacheItem.CacheState state = entry.state;

                            if (autoCacheEnabled && state == CacheItem.CacheState.QUEUED) {
                                if (track.isCacheable() && !track.playerType.isLiveStream()) {
                                    activity.cacheService.startDownload(track.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) && (!trackMatches || !serviceTrackMatches)) {
                                activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                dirty = true;
                            }
                        }

                        // The service's current track gets STREAMING, PLAYING or PAUSED from the
                        // live playback state.
                        if (trackMatches && serviceTrackMatches) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                }

                                dirty = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                dirty = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run, and playback states are left as
                    // they are.
                    int itemCount = activity.playlist.size();

                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item == null) {
                            continue;
                        }

                        String url = item.uri;

                        if (activity.cacheService.hasItem(url)) {
                            CacheItem cacheItem = activity.cacheService.getItem(url);

                            if (cacheItem.keep) {
                                if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                    continue;
                                }

                                activity.cacheService.setItemFlag(url, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }

                                if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                    activity.cacheService.setItemFlag(url, true);
                                } else {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                            }

                            dirty = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return new Boolean(dirty);
        }

        @Override
        protected final void onCancelled () {
        }

        /**
         * Runs on the main thread; the rows are only redrawn when something changed and the task
         * was not cancelled.
         */
        @Override
        protected final void onPostExecute (Object result) {
            Boolean dirty = (Boolean)result;

            if (!isCancelled() && dirty && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Shows the info dialog for a track without loaded tag data.
     */
    static final class TrackInfoApplier implements Runnable {
    	final Audio522364 audio;
    	final AudioItem item;
	
    	TrackInfoApplier(Audio522364 audio, AudioItem track) {
    		this.audio = audio;
    		item = track;
    	}

    	/**
    	 * Sets the title and file of the track, clears the other fields and
    	 * shows the info dialog.
    	 */
    	@Override
    	public final void run () {
    		// 3 is DIALOG_GETTING_TRACK_INFO and 2 below is DIALOG_TRACK_INFO; showingTrackInfo is
    		// set before showDialog because onPrepareDialog fills the dialog only when it is true.
    		audio.removeDialog(3);
    		audio.stopBlink();
    		audio.setupList();
    		audio.trackInfoTitle = item.title;
    		audio.trackInfoArtist = "";
    		audio.trackInfoAlbum = "";
    		audio.trackInfoYear = "";
    		audio.trackInfoShoutcast = "";
    		audio.trackInfoDescription = item.description;
    		// A playlist expansion still in progress keeps the refresh action disabled.
    		if (Audio522364_PlaylistManager.isExpanding(audio)) {
    			audio.startRefresh();
    		}
    		audio.showingTrackInfo = true;
    		audio.showDialog(2);
    	}
	
    }

    /**
     * Removes the pending dialog and shows an error message.
     */
    static final class TrackInfoErrorRunnable implements Runnable {
    	final Audio522364 audio;
	
    	TrackInfoErrorRunnable(Audio522364 audio) {
    		this.audio = audio;
    	}
	
    	/**
    	 * Shows a long {@link Toast} with the message
    	 * {@link R.string#unable_to_get_track_info}.
    	 */
    	@Override
    	public final void run () {
    		// Removes the progress dialog, id 3, before the error message appears.
    		audio.removeDialog(3);
    		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    	}
	
    }
}
