/*
 * Shows a playlist of audio tracks with playback controls and hands playback to a bound
 * AudioService, while an AudioCacheService, when connected, tracks downloaded copies. The playlist
 * is either built at once from resource arrays or loaded or expanded by
 * Audio522072_PlaylistManager, which reports back through local broadcasts that
 * PlaylistManagerReceiver turns into a new playlist for the list adapter and the service. Shuffle
 * and repeat modes are stored in shared preferences and applied to both the activity's playlist
 * and the service's copy. State broadcasts from the service drive the seek bar, times, title and
 * play/pause buttons, but only while the service plays this activity's playlist. Binding and
 * receiver registration happen in onStart and are undone in onStop.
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
 * The activity is its own listener three times over: control buttons report to onClick, and
 * refreshPlaylistAdapter passes this as both the row click listener and the row context menu
 * builder to PlaylistAdapter. Row context menus therefore end up in onCreateTrackContextMenu, and
 * their selections in onContextItemSelected, where the group ID names the action and the item ID
 * carries the row position.
 */
public class Audio522072 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnTrackContextMenuListener {
    private static boolean defaultEnabled = true;
    /**
     * Static, so one helper is shared by every instance of this activity; in this class it is read
     * only by isParentReachable.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    /**
     * Set from the toolbar swatch in onToolbarSwatchReady and painted onto the music controls row;
     * a swatch of -1 leaves it unchanged.
     */
    private int controlsBackgroundColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is not found.
     * refreshPlaybackUi compares it with R.string.no_track to decide whether to refresh the title,
     * and onSaveInstanceState stores it so onCreate can put it back after recreation.
     */
    private String statusText;
    private AudioService audioService;
    /**
     * The three receivers use null to mean unregistered. onStart creates and registers each one
     * only while it is null, and onStop unregisters it and sets it back to null, so a start never
     * registers the same receiver twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * Stays null until cacheServiceConnection connects. Most cache actions in
     * onContextItemSelected check it and, when it is null, start AudioCacheService with an intent
     * instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop so no sync runs while the activity is stopped.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Together with the trackInfo strings below, this feeds the track info dialog (id 2) in
     * onPrepareDialog. fillTrackInfo fills the strings, and each value is saved under a
     * "TrackInfo..." key in onSaveInstanceState and read back in onCreate, so the dialog shows the
     * same content and scroll offset after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog (id 3) is up. It is saved as a
     * parcelable, so a recreated activity knows a fetch was under way and onPrepareDialog(3) can
     * start it again.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running fetch for the progress dialog. Cancelling the dialog or destroying the activity
     * cancels it, and showTrackInfo clears it once results are ready.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A live stream URI equal to this value is not queried again for stream statistics; isNewHtml
     * makes that comparison before onPrepareDialog starts a StreamInfoTask. It is volatile because
     * the value may be written from a thread other than the main one.
     */
    volatile String lastBadHtml;
    /**
     * Computed from the track type and file arrays on a fresh start and restored from the saved
     * state otherwise. When true, the playlist comes from the playlist manager, and onStop and
     * onRestart save or reload it.
     */
    private boolean playlistIsExpandable;
    /**
     * Request to play the first track once both the playlist and the service are ready.
     * onServiceConnected and refreshPlaylistAdapter each consume it, so whichever runs second with
     * both in place starts playback only once.
     */
    private boolean autoPlayFirstTrack;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records that a refresh animation was asked for before refreshMenuItem existed.
     * onCreateOptionsMenu replays the request once the menu is inflated, and the flag is saved in
     * instance state so a pending animation survives rotation.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Controls whether onCreateOptionsMenu keeps the refresh item; it is set only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is open. The dialog's OK and cancel handlers reset it, and
     * it is saved so a rotation reopens the dialog with the same content.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheMap cacheData;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView trackTitleText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet resolved; onCreate fills it from AppLabels, and the share actions use it as
     * the fallback label when no track text is available.
     */
    int appNameId = -1;
    // Pending ringtone request code and track index
    private int pendingRequest = -1;
    /**
     * Both fields use -1 for no request. They must outlive the permission dialogs, because
     * onRequestPermissionsResult and onActivityResult read them to finish the request, and the
     * paths that finish or abandon a request reset the pair together.
     */
    private int pendingTrack = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is created lazily and reused, so a new message replaces the text of the one on
     * screen instead of queuing behind it.
     */
    private Toast toast = null;
    /**
     * Placeholder values until applyThemeColors runs from onCreate and again from
     * onToolbarSwatchReady; activeColor tints the play, pause, prev and next buttons and the
     * texts, inactiveColor the shuffle and repeat indicators.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound turns true only in onServiceConnected, but serviceBinding is set as soon as
     * bindService is called. onStart checks both so it does not bind a second time while a
     * connection is still pending, and onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareTrackEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean currentTimeHidden = false;
    /**
     * Created with the looper of the thread that builds the activity, so posted runnables run on
     * the UI thread after the current callback returns; showTrackInfo and onPrepareDialog rely on
     * that deferral.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent. It is
     * consumed once, either in onServiceConnected or in refreshPlaylistAdapter, and reset to -1
     * there.
     */
    private int autoPlayTrack = -1;

    /**
     * Request code for the system write-settings screen; it is kept apart from the values 1 to 3
     * that setRingtoneWithPermission uses as runtime permission request codes, so onActivityResult
     * can tell the two flows apart.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Runs once the service binding is made: it keeps the service reference, redraws the controls,
     * then reconciles the activity's playlist with the one the service holds before any auto-play
     * request is honoured.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).service.get();
            serviceBound = true;
            // Called before the playlist reconciliation below, so the controls reflect whatever
            // the service is doing right now. When the service plays another playlist, this resets
            // them to the no-track state.
            refreshPlaybackUi();

            // Blink the current time if this playlist is paused
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }

            // Load and migrate playlist from service (if playing)
            if (playlist != null && audioService != null) {
                Playlist playingPlaylist = audioService.getPlaylist();
                if (playingPlaylist != null && playingPlaylist.size() != 0) {
                    // When the service plays a playlist matching ours, the activity adopts the
                    // service's object, so shuffle order, repeat mode and current index stay the
                    // same object on both sides. If the service plays a different non-empty
                    // playlist, neither branch runs and the service keeps its own.
                    if (playlist.isSamePlaylist(playingPlaylist)) {
                        // Take over the playlist being played (shuffle and repeat mode, and position)
                        playlist = playingPlaylist;
                        // Every hand-over of a playlist to the service in this class also resets
                        // startIndex to 0; only some also call setAutoPlay(false).
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        // Update adapter's playlist
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playingPlaylist);
                        }
                    }
                } else {
                    // Set service's playlist to match current playlist
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // Handle auto-play, if requested
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirstTrack = false;
                } else if (autoPlayFirstTrack) {
                    playTrack(0);
                    autoPlayFirstTrack = false;
                }
            }
            // Can't set the mode buttons until after the service is connected
            refreshPlaybackModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The cache service is first switched to the "audio_cache.dat" name and then asked to
            // load this activity's own "Audio522072_cache.dat"; the two calls are kept in that
            // order.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            cacheServiceBound = true;
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.loadCache("Audio522072_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheData = null; // release the reference to the service's cache
        }
    };
    // Toggles the visibility of the current time text while paused
    private Blinker timeBlinker = new Blinker(new Runnable() {

        @Override
        public final void run() {
            // The time view is looked up lazily by setCurrentTimeText, so a tick before that
            // lookup does nothing and does not flip currentTimeHidden either.
            if (currentTimeText != null) {
                if (currentTimeHidden) {
                    currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                currentTimeHidden = !currentTimeHidden;
            }
        }
    });
    /**
     * Polls the service once a second and moves the seek bar and current time text. It posts
     * itself again only while the service reports playing, so the chain ends by itself on pause or
     * stop, and refreshPlaybackUi starts it anew.
     */
    private Runnable updateProgressRunnable = new Runnable() {

        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    // A position of -1 means the service has none yet; the text then shows "0:00"
                    // instead of a formatted time.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio522072.this.updateProgressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Example: title "Song", artist "Band", no album, year "1999" gives "Song (Band, 1999)". With
     * only an album "LP" it gives "Song (LP)". A non-empty result is passed through
     * R.string.listening_to; an empty one stays empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    // Append the available details in parentheses
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // A remote item also gets its URI after the text, separated by one space: "Song
                // (Band)" becomes "Song (Band) " followed by the URI. Local items keep the plain
                // title.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                // An untitled item falls back to its URI; with neither a title nor a URI the
                // result stays empty.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    // Check the required permission and set the ringtone, showing a dialog box if needed to explain
    // why a permission is needed and then request the permission.
    private void setRingtoneWithPermission(int requestCode, int operation) {
        // The request code (1, 2 or 3) and the track position are stored first, because the
        // permission flow below may finish only later in onRequestPermissionsResult, which reads
        // them back.
        pendingRequest = requestCode;
        pendingTrack = operation;

        // Check for the WRITE_EXTERNAL_STORAGE permission
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // When the system says a rationale is due, a confirm dialog comes first. OK sends
                // the permission request with pendingRequest as the request code, which equals
                // requestCode here, while Cancel, any other button or dismissing the dialog drops
                // the pending pair.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio522072.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequest = -1;
                                        pendingTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequest = -1;
                                pendingTrack = -1;
                            }
                        });
                // Return without clearing the pending pair, since onRequestPermissionsResult still
                // needs the track position.
                return;
            }
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            // Same reason as above: the result of this request arrives in
            // onRequestPermissionsResult, which sets the ringtone and clears the pending pair
            // there.
            return;
        }
        // Launch an intent to do the work of setting the ringtone
        switch (requestCode) {
            // Request codes 1, 2 and 3 are the context menu group IDs from
            // onCreateTrackContextMenu and map to ringtone, notification sound and alarm sound.
            // The second argument passes the track position through as setRingtone's index, and
            // any other code does nothing.
            case 1:
                setRingtone(operation, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(operation, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(operation, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Permission was already held, so the work was started synchronously above and the pending
        // request is finished.
        pendingRequest = -1;
        pendingTrack = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist JSON, passing the age limit
     * through unchanged. Callers pass 86400000 ms, which is 24 hours, or 0. The outcome comes back
     * as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void startPlaylistLoad(long getResourceFileIfOlderThanMillisecs) {
        Intent serviceIntent = new Intent("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522072.PlaylistManager.action.LOAD",
                null, this, Audio522072_PlaylistManager.class);

        serviceIntent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.FILENAME",
                "Audio522072_playlist.json");

        serviceIntent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.MAX_AGE_MILLISECS",
                getResourceFileIfOlderThanMillisecs);

        startService(serviceIntent);
    }

    /**
     * Fills the track info fields for a stream or file. Artist, album and year are cleared on
     * every call, so showTrackInfoField hides those rows and the dialog shows only the title, any
     * stream statistics and the description.
     */
    private void fillTrackInfo(AudioItem item, StreamStats streamStats) {
        String shoutcastText;
        // Stats that are null, or the very object StreamStats.empty() returns, count as absent.
        // The comparison is by reference, not by content.
        if (streamStats != null && streamStats != StreamStats.empty()) {
            String lineSeparator = System.getProperty("line.separator");

            // The stream has shoutcast stats
            trackInfoTitle = streamStats.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + streamStats.getSongTitle()
                    : item.title;

            // Build a shoutcast stats string
            StringBuilder sb = new StringBuilder();
            // Builds a block of lines: online or offline status, then current and unique
            // listeners, peak and maximum listeners, and bitrate, each on its own line. A non-zero
            // online value counts as online.
            sb.append(getString(streamStats.online != 0
                    ? R.string.metadata_status_online : R.string.metadata_status_offline));
            sb.append(lineSeparator).append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(streamStats.currentListeners), Integer.valueOf(streamStats.uniqueListeners)));
            sb.append(lineSeparator).append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(streamStats.peakListeners)));
            sb.append(lineSeparator).append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(streamStats.maxListeners)));
            sb.append(lineSeparator).append(getString(R.string.metadata_bitrate,
                    Integer.valueOf(streamStats.bitrate)));
            shoutcastText = sb.toString();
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
     * Results from the info tasks arrive here. The task and pending item are cleared at once, so a
     * rotation from now on does not restart the fetch, and the dialog work is posted to the
     * handler to run on the UI thread.
     */
    void showTrackInfo(final AudioItem item, final StreamStats streamStats) {
        // Clear the current task
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed, not just dismissed, so the next
                    // showDialog(3) builds it again and its onPrepareDialog starts a new fetch.
                    // The fields are filled before showDialog(2), because onPrepareDialog(2) reads
                    // them to populate the dialog.
                    removeDialog(3);
                    fillTrackInfo(item, streamStats);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Overload chosen by the enum type. Shuffle on only changes the tint and keeps whatever
     * drawable the button has, while every other mode resets the drawable and applies the inactive
     * tint.
     */
    private void updatePlaybackModeIcons(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's copy, then updates the
     * icon, stores the mode and optionally shows a toast. Turning shuffle on reshuffles the local
     * playlist at once.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            // The service copy is reshuffled only when its order differs from the local playlist
            // or no local playlist exists. When onServiceConnected made both fields point at one
            // object, the local shuffle above already reordered it, hasSameOrder matches, and a
            // second shuffle is avoided.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        // Update UI
        updatePlaybackModeIcons(shuffleMode);

        // Save preference
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
                // Stored by enum name under "PLAYLIST_MODE", which getShuffleMode reads back with
                // valueOf. commit writes synchronously, so the mode is on disk before the method
                // returns.
                prefsEdit.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEdit.commit();
            }
        }

        // Show toast
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Overload for the repeat indicator: OFF and unknown modes show the plain repeat icon in the
     * inactive color, ONE_TRACK the single-track icon and ALL_TRACKS the plain icon, both of these
     * in the active color.
     */
    private void updatePlaybackModeIcons(Playlist.RepeatMode repeatMode) {
        ImageView imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service gets the mode through setRepeatMode instead of a field write, and the local
     * playlist's field is set directly. Unlike shuffle, no reordering is needed. The mode is
     * persisted under "REPEAT_MODE", where getRepeatMode reads it.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        // Set the service's playback mode
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Update UI
        updatePlaybackModeIcons(repeatMode);

        // Save preference
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
                prefsEdit.putString("REPEAT_MODE", repeatMode.name());
                prefsEdit.commit();
            }
        }

        // Show toast
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart through its which argument;
     * the cancel listener covers back presses and touches outside the dialog, which fire no
     * button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of Play and Pause is visible. Pause shows only when the service is playing and
     * playing this activity's playlist, so a service busy with another playlist still shows Play
     * here. Both buttons are found lazily and cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Check if we are playing the current playlist
        boolean isPlayingPlaylist = playing && isPlayingPlaylist();

        // Hide Play if playing; hide Pause if not.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False without a connected cache service or with a null or empty name; otherwise it checks
     * whether the file at the path the cache service reports for that name is on disk.
     */
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * False for a null path and for a path equal to lastBadHtml; any other URI counts as new and
     * may be queried.
     */
    boolean isNewHtml(String metadataPath) {
        return (metadataPath != null && !metadataPath.equals(lastBadHtml));
    }

    /**
     * Used when the app may not change system settings. OK opens the system write-settings screen
     * for this package, and the answer comes back in onActivityResult under
     * REQUEST_WRITE_SETTINGS, which resumes the request with the stored pending pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int operation) {
        pendingRequest = requestCode;
        pendingTrack = operation;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // This settings action exists from API 23 on; canWriteSettings
                                // returns false only on those versions, so this dialog is reached
                                // only there.
                                Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                writeSettingsIntent.setData(Uri.parse("package:com.quaririx.eid.al.fitr.takbeer.mecca.offline"));
                                startActivityForResult(writeSettingsIntent, REQUEST_WRITE_SETTINGS);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Clear the pending request
                                pendingRequest = -1;
                                pendingTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Clear the pending request
                        pendingRequest = -1;
                        pendingTrack = -1;
                    }
                });
    }

    // Hands the given playlist to the service, carrying over the current track position
    private void migratePlaylistToService(Playlist newPlaylist) {
        // Does nothing without a service or a new playlist; a service with no playlist yet simply
        // receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service still holds the activity's current playlist object, the index
                // and playback state carry over by identity and no search is needed. A service
                // playing a playlist unrelated to the new one keeps its own, and the method
                // returns.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service playlist's current index is reused as is when it still points at
                    // the item the service is playing. Otherwise the playing item is looked up in
                    // the new list, first as an item and then by URI. Example: service index -1
                    // while the playing item's URI sits at position 4 in the new list gives index
                    // 4.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index not found (-1) or out of range leaves the new playlist's own
                    // current index untouched.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied so the list rows show the track as playing or
                // paused right after the swap.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Null or empty messages are ignored; otherwise the shared toast gets the new text and is
     * shown again.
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
     * A textColor of -1 means no color was given, so the toolbar theme's text color is used when
     * the theme attribute resolves. If it does not resolve, activeColor keeps its previous value.
     * Called from onCreate with -1 and from onToolbarSwatchReady with the swatch's text color.
     */
    private void applyThemeColors(int textColor) {
        // Color for active items: play & pause buttons, titles and times
        if (textColor == -1) {
            int toolbarThemeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
                activeColor = textColor;
            }
        } else {
            activeColor = textColor;
        }

        // Color for indication-only items: repeat and shuffle buttons
        inactiveColor = activeColor;
        // The inactive color starts as the active one and, when a toolbar theme is present, is
        // derived from the active color through ThemeUtils.getInactiveColor.
        int toolbarThemeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), activeColor);
        }

        // Each view is looked up and tinted only if present, so layouts that leave out a control
        // still work.
        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * The parameters are the playlist position and a RingtoneManager type. Checks run in order,
     * each ending in a long toast on failure: external storage mounted, a playlist, a valid item,
     * not a live stream, and for the ringtone type a phone radio. Only when all pass is
     * SetRingtoneService started to do the work.
     */
    private void setRingtone(int index, int operation) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    // A live stream has no fixed file to use as a sound, so it is rejected with a
                    // message naming the sound type.
                    if (item.playerType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(operation)), Toast.LENGTH_LONG).show();
                    } else {
                        boolean hasPhone = hasPhoneService();
                        // RingtoneManager.TYPE_RINGTONE is 1, so only the phone ringtone needs
                        // telephony; notification and alarm sounds are allowed on devices without
                        // a phone radio.
                        if (!hasPhone && operation == 1) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            // Launch an intent to do the work of setting the ringtone
                            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                            // The service receives the item, the playlist's folder and the sound
                            // type. It reports back with RINGTONE_SET or ERROR broadcasts, which
                            // onStart registers SetRingtoneReceiver for.
                            ringtoneIntent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.SetRingtoneService.AUDIO_ITEM",
                                    item);
                            ringtoneIntent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            ringtoneIntent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.SetRingtoneService.RINGTONE_TYPE",
                                    operation);
                            startService(ringtoneIntent);
                        }
                    }
                } else {
                    String warningString = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, warningString, Toast.LENGTH_LONG).show();
                }
            } else {
                String warningString = getString(R.string.error_no_playlist);
                Toast.makeText(this, warningString, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(operation)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeText == null) {
            totalTimeText = findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(text);
        }
    }

    /**
     * Moves the local cursor, then gives the service this playlist and sends it the play action
     * with the track index. The recyclerView must exist, because the item is looked up through its
     * adapter.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // The item is looked up through the adapter's list, so nothing is played when the adapter
        // has no item at that index or no service is connected.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(index) : null);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            // The action comes from the service itself, so the intent matches the service's own
            // class and action names.
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.TRACK_INDEX", index);

            startService(serviceIntent);

            trackTitleText = null; // recreate it for the new track
            // When the service is not bound yet, the same intent is used to bind it.
            // onServiceConnected then refreshes the UI, so the refresh below is skipped; clearing
            // trackTitleText above makes refreshPlaybackUi reload the title there.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeText == null) {
            currentTimeText = findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(text);
        }
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name for messages. Any other value throws
     * IllegalArgumentException; the callers in this class pass one of the three constants.
     */
    private String getRingtoneTypeName(int operation) {
        int resourceId;
        switch (operation) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + operation);
        }
        return getString(resourceId);
    }

    /**
     * statusText is updated even when the view is missing, so the title can be restored from saved
     * state after recreation.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleText == null) {
            trackTitleText = findViewById(R.id.track_title);
        }
        if (trackTitleText != null) {
            trackTitleText.setText(trackTitle);
        }
    }

    /**
     * Starts a fresh expansion of the playlist from the resource arrays. The settings travel
     * through a static on the manager, while the intent carries the resource IDs and the JSON file
     * name to save the result to. Completion arrives as PLAYLIST_EXPANDED, which swaps in the new
     * playlist and stops the refresh animation.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522072.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio522072_PlaylistManager.class);

        // Hand the playlist settings to the manager
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // This key is the same one onCreate uses for a non-expandable playlist, so both paths
        // describe the same playlist.
        expander.playlistKey = "Audio522072/playlist_961645_592877_522072";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // The expander's result goes through a static on the manager instead of the intent, so the
        // manager must read it before another activity sets its own.
        Audio522072_PlaylistManager.setCurrentPlaylist(expander.build());

        // Include lists of resource IDs for the track files, titles, descriptions and types.
        serviceIntent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio522072_track_files);

        serviceIntent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio522072_track_titles);

        serviceIntent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio522072_track_descriptions);

        serviceIntent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio522072_track_types);

        // Also pass the filename to save the playlist to after expanding it.
        serviceIntent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.FILENAME",
                "Audio522072_playlist.json");

        // Asks the manager to write the expanded playlist to the same JSON file that
        // startPlaylistLoad reads, so later starts can load instead of expanding again.
        serviceIntent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(serviceIntent);

        // Disables the refresh item, or marks it to be disabled once the menu exists, until
        // stopRefreshAnimation re-enables it.
        startRefreshAnimation();
    }

    /**
     * Attaches the playlist to the list, restores the scroll position and, once a service is
     * connected, honours any pending auto-play request. It is called both after the playlist is
     * built in onCreate and after manager broadcasts replace it.
     */
    void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        // Update the adapter
        if (recyclerView.getAdapter() == null) {
            // The first call creates the adapter with this activity as context, click listener and
            // context menu listener; later calls only swap the playlist into the existing adapter.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio522072));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll to the last stored position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // "listIndex" comes from savePlaybackState through the per-activity preferences, not
            // the app-wide file from getAppPreferences; it defaults to the top row.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            // Handle auto-play of a particular track, if requested
            if (autoPlayTrack >= 0) {
                boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // Auto-play happens only when the service is stopped, or when it is paused on
                // another playlist. Example: a service paused on this same playlist is left alone,
                // and a service playing anything is never interrupted.
                if (audioService.isStopped() || audioService.isPaused() && !currentPlaylist) {
                    playTrack(autoPlayTrack);
                }

                // Make sure this isn't called again
                autoPlayTrack = -1;
            } else {
                // Without a specific track, only the first-track request remains; with neither
                // request the method returns here, leaving the flags untouched.
                if (!autoPlayFirstTrack) {
                    return;
                }
                boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !currentPlaylist) {
                    playTrack(0);
                }
            }
            autoPlayFirstTrack = false;
        }
    }

    /**
     * A named preferences file used for the shuffle and repeat modes; scroll position and track
     * state go to the per-activity file from getPreferences instead.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.quaririx.eid.al.fitr.takbeer.mecca.offline.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored repeat mode name, with OFF as the default. valueOf never returns null and
     * throws for an unknown name, so the playlist and service fallbacks run only when no
     * preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            String repeatModeStr = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeStr);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same pattern as getRepeatMode, with SEQUENTIAL as the default name and the same fallbacks.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            String shuffleModeStr = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeStr);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Writes the list position and the playlist's playback state and current index to the
     * per-activity preferences. Nothing is written while the layout manager is missing.
     */
    private void savePlaybackState() {
        // Save the first visible item index of the list.
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example a row taller than the screen; 0 is
            // stored instead, so refreshPlaylistAdapter scrolls to the top.
            if (firstVisibleItem == -1) {
                firstVisibleItem = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEdit = prefs.edit();
                if (prefsEdit != null) {
                    prefsEdit.putInt("listIndex", firstVisibleItem);

                    // Also save the current player state and track index
                    if (playlist != null) {
                        prefsEdit.putString("playerState", playlist.playbackState.name());
                        prefsEdit.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    prefsEdit.commit();
                }
            }
        }
    }

    /**
     * The gate for most UI updates: true only when a service is connected and holds a playlist
     * that isSamePlaylist matches with this activity's playlist.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 the right to change system settings is granted at install, so this returns
     * true; from API 23 on it is a special permission checked through Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having a phone; only a reported phone type of NONE
     * counts as no phone.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * The animation is shown by disabling the refresh menu item. Without the item yet, the request
     * is stored for onCreateOptionsMenu to replay.
     */
    void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setEnabled(false);
            startProgressWhenActionReady = false;
        } else {
            // Start once the refresh menu item is available
            startProgressWhenActionReady = true;
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Re-enables refresh and drops any stored request, so a later menu inflation does not disable
     * the item again.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setEnabled(true);
        }
        startProgressWhenActionReady = false;
    }

    /**
     * Redraws all playback controls from the service. The seek bar is looked up again on every
     * call, because onStop drops the cached view. When the service plays this playlist and is
     * prepared, the bar's range, position, times and title come from the service; otherwise the
     * controls are reset below.
     */
    private void refreshPlaybackUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is refreshed only when the view was dropped (playTrack and onStop
                    // clear it), no title was set yet, or the no-track text is showing, so a title
                    // set by a NOW_PLAYING_TEXT_CHANGED broadcast is not overwritten.
                    if (trackTitleText == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String positionString;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionString = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        positionString = "0:00";
                    }
                    setCurrentTimeText(positionString);
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    // Starts the one-second ticker only while playing; being called again while a
                    // tick is already queued posts another.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(updateProgressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only drags by the user move playback, so the programmatic setProgress calls in
                // this class do not cause seeks. The time text follows the drag even when the
                // service plays another playlist, but the seek happens only for this one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // Nothing from this playlist is playing
            seekBar.setEnabled(false);
            // Nothing from this playlist is playing, so the bar is disabled, the times and title
            // go back to their empty values, blinking stops, and the list is redrawn so no row
            // still shows playing.
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTimeBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Hands the current playlist to the manager through its static and asks it to write the JSON
     * file that startPlaylistLoad reads.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522072.PlaylistManager.action.SAVE",
                null, this, Audio522072_PlaylistManager.class);
        serviceIntent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.FILENAME",
                "Audio522072_playlist.json");

        Audio522072_PlaylistManager.setCurrentPlaylist(playlist);

        startService(serviceIntent);
    }

    private void startTimeBlink() {
        if (timeBlinker != null) {
            timeBlinker.start();
        }
    }

    /**
     * Forces the time text visible after stopping, since the last tick may have left it hidden;
     * nothing happens while the time view is not yet looked up.
     */
    void stopTimeBlink() {
        if (timeBlinker != null && currentTimeText != null) {
            timeBlinker.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both icons follow the stored preferences, not the current playlist's fields.
     */
    private void refreshPlaybackModeIcons() {
        updatePlaybackModeIcons(getShuffleMode());
        updatePlaybackModeIcons(getRepeatMode());
    }

    /**
     * Negative positions, such as RecyclerView's NO_POSITION (-1) for a row being removed, are
     * ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Items are added with the action as the group ID and the row position as the item ID, which
     * onContextItemSelected decodes. Nothing is added for an invalid position.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            // Set the menu header
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                // Track info (group 6) is offered only when the item exists; a missing item gets a
                // generic header instead of its title.
                contextMenu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Add options
            if (ringtoneEnabled && hasPhoneService()) {
                // The ringtone option needs both the feature flag and a phone radio, matching the
                // check setRingtone makes later.
                contextMenu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                contextMenu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                contextMenu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareTrackEnabled) {
                contextMenu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio522072_activity_title);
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
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Return from the system write-settings screen. If the right is now granted and a request is
     * pending, it resumes at the storage permission step; otherwise the pending pair is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            // Set the ringtone
            if (canWriteSettings()) {
                // A recreated activity has lost its pending pair, in which case nothing resumes.
                if (pendingRequest != -1 && pendingTrack != -1) {
                    setRingtoneWithPermission(pendingRequest, pendingTrack);
                }
            } else {
                // Clear the pending request
                pendingRequest = -1;
                pendingTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons: playback actions go to the service as start intents, and the
     * two indicators cycle the shuffle and repeat modes.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands over the activity's playlist before starting, so it also takes
                    // the service from another playlist to this one.
                    if (playlist != null)
                        audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The current index of the playlist is sent, or 0 without a playlist.
                    serviceIntent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);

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
                // Prev and next move the service only when it plays this playlist. Otherwise they
                // just move the local cursor and redraw the list, without starting playback; with
                // no playlist a toast is shown.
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
            } else if (id == R.id.next) {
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
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle is a two-way toggle on the stored mode.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // naming the new mode.
                switch (currentRepeatMode) {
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
        }
    }

    /**
     * The item ID carries the row position and the group ID the action, as set up in
     * onCreateTrackContextMenu. Groups without a handler here, and a NO_POSITION item, go to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean result = true;

        int position = menuItem.getItemId();
        // RecyclerView.NO_POSITION is -1, so a row that disappeared while the menu was open is not
        // acted on.
        if (position != RecyclerView.NO_POSITION) {
            switch (menuItem.getGroupId()) {
                case 1:
                    // Set track as phone ringtone
                    if (ringtoneEnabled) {
                        // Ringtone requests pass up to two gates: first the system write-settings
                        // right, through the settings screen if missing, then the storage runtime
                        // permission in setRingtoneWithPermission.
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;

                case 2:
                    // Set track as notification sound
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;

                case 3:
                    // Set track as alarm sound
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;

                case 4:
                    // Share the track
                    if (shareTrackEnabled) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(position);
                            if (item != null) {
                                // Share text comes from buildNowPlayingText; an item with neither
                                // a title nor a URI yields an empty string, so the app label is
                                // shared instead.
                                String sharingText = buildNowPlayingText(item);
                                if (sharingText.length() == 0) {
                                    sharingText = getString(R.string.listening_to,
                                            AppLabels.getLabel(this, appNameId));
                                }

                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, sharingText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;

                case 6:
                    // Get info about the track
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            item.playerType.isLiveStream();
                            // The item is stored before showDialog(3), because onPrepareDialog(3)
                            // reads pendingTrackInfoItem to start the right fetch task.
                            pendingTrackInfoItem = item;
                            showDialog(3);
                        }
                    }
                    break;

                case 11:
                    // Download the track and play it afterwards
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.playerType.isLiveStream()) {
                            // Download, then play. The play intent is wrapped in a PendingIntent
                            // for the cache service to fire once the download completes. Each
                            // PendingIntent takes a fresh request code from RequestCodes.next(),
                            // so this one and the playlist load intent below do not replace each
                            // other.
                            final int pendingIntentId = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String streamName = audioItem.title;

                            // Create playback intent to be started once the download completes
                            Intent serviceIntent = new Intent("com.quaririx.eid.al.fitr.takbeer.mecca.offline.audio.action.PLAY",
                                    null, this, AudioService.class);
                            serviceIntent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.TRACK_INDEX",
                                    position);
                            serviceIntent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.PLAYER_TYPE",
                                    0);
                            // The playlist ID and manager prefix let the service find this
                            // playlist when the download finishes.
                            if (currentPlaylist != null) {
                                serviceIntent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.PLAYLIST_ID",
                                        currentPlaylist.playlistId);
                            }
                            serviceIntent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio522072_PlaylistManager.getActionPrefix());

                            if (streamName != null && !streamName.isEmpty()) {
                                serviceIntent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.TITLE",
                                        streamName);
                            }

                            // Intent for restoring the playlist if needed for playback
                            Intent loadIntent = Audio522072_PlaylistManager.createLoadIntent(
                                    this, "Audio522072_playlist.json");
                            // Also attached is a PendingIntent that reloads the saved playlist
                            // JSON, for the case where the playlist must be restored before
                            // playback.
                            serviceIntent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                            PendingIntent pendingDownloadIntent = PendingIntent.getService(this, pendingIntentId, serviceIntent, 0);
                            if (pendingDownloadIntent != null) {
                                // A connected cache service is called directly. Otherwise it is
                                // started with the same URI and the autoplay intent as extras, so
                                // the download can begin without a binding.
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, pendingDownloadIntent);
                                } else {
                                    // The service isn't running, so start it to start the download
                                    Intent cacheServiceIntent = new Intent("com.quaririx.eid.al.fitr.takbeer.mecca.offline.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    cacheServiceIntent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.FROM_URI",
                                            audioItem.uri);
                                    cacheServiceIntent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.AUTOPLAY",
                                            true);
                                    cacheServiceIntent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.AUTOPLAY_INTENT",
                                            pendingDownloadIntent);
                                    startService(cacheServiceIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case 12:
                    // Download the track without playing it
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.playerType.isLiveStream()) {
                            // Download only: the same two routes as above, with AUTOPLAY false and
                            // no play intent.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri);
                            } else {
                                // The service isn't running, so start it to start the download
                                Intent serviceIntent = new Intent("com.quaririx.eid.al.fitr.takbeer.mecca.offline.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.FROM_URI",
                                        audioItem.uri);
                                serviceIntent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.AUTOPLAY",
                                        false);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;

                case 13:
                    // Cancel the download
                    if (playlist != null && audioCacheService != null) {
                        // Cancelling needs a connected cache service; without one the selection
                        // does nothing.
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    break;

                case 14:
                case 15:
                    // Play the track
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16:
                    // Pause, only if the service plays this track of this playlist
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        // Pause and stop act only when the service plays this playlist and its
                        // current index is this row; otherwise the selection is ignored.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;

                case 17:
                    // Stop, only if the service plays this track of this playlist
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;

                case 18:
                    // Reset the playback position
                    if (audioService != null && playlist != null) {
                        boolean refreshDone = false;

                        // For the track now playing, the service seeks to 0 and any cached
                        // position is cleared too. For any other track, only the cached position
                        // is cleared, which needs the cache service; the list is redrawn only when
                        // something was reset.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            // Also clear the cached playback position
                            if (audioCacheService != null) {
                                audioCacheService.updateProgress(playlist.getItemUri(position), 0);
                            }
                            refreshDone = true;
                        } else if (audioCacheService != null) {
                            // Clear the cached playback position without affecting the current service
                            audioCacheService.updateProgress(playlist.getItemUri(position), 0);
                            refreshDone = true;
                        }

                        if (refreshDone) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19:
                    // Remove the downloaded track
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            // A connected cache service deletes the cached file directly;
                            // otherwise a DELETE intent starts it with the item's URI.
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(item.uri);
                            } else {
                                Intent serviceIntent = new Intent("com.quaririx.eid.al.fitr.takbeer.mecca.offline.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.FROM_URI",
                                        item.uri);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;

                default:
                    // Group IDs this activity does not handle go to the superclass.
                    result = super.onContextItemSelected(menuItem);
                    break;
            }
        } else {
            result = super.onContextItemSelected(menuItem);
        }

        return result;
    }

    /**
     * Sets up the views, restores the saved state, then gets a playlist by one of three routes: a
     * load through the playlist manager for expandable playlists, a direct build from resources
     * otherwise, or waiting for the manager when it is already busy. Service binding waits for
     * onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Local broadcasts reach only this process, and the receivers in onStart are registered
        // with this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set toolbar text
        setToolbarTitle(R.string.Audio522072_activity_title);

        // Inflate the music controls
        ViewStub contents = findViewById(R.id.music_controls);
        if (contents != null) {
            // The controls layout replaces the stub. NO_ID stops the stub from overriding the
            // inflated root's own ID, and a failed inflation hides the stub.
            contents.setLayoutResource(R.layout.music_controls);
            contents.setInflatedId(View.NO_ID);
            if (contents.inflate() == null) {
                contents.setVisibility(View.GONE);
            }
        }

        // Set up playback buttons
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton controlButton = findViewById(R.id.prev);
        if (controlButton != null) {
            controlButton.setOnClickListener(this);
        }
        controlButton = findViewById(R.id.next);
        if (controlButton != null) {
            controlButton.setOnClickListener(this);
        }
        controlButton = findViewById(R.id.indicator_shuffle);
        if (controlButton != null) {
            controlButton.setOnClickListener(this);
        }
        controlButton = findViewById(R.id.indicator_repeat);
        if (controlButton != null) {
            controlButton.setOnClickListener(this);
        }

        // Get the recycler view
        recyclerView = findViewById(R.id.recycler);
        // The list size does not change with its content, so RecyclerView can skip layout passes
        // when items change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once; the -1 sentinel marks it as not yet looked up.
        if (appNameId == -1) {
            appNameId = AppLabels.getLabelId(this);
        }

        boolean restoredShowingTrackInfo;
        if (savedInstanceState != null) {
            // Get the previous track info display state
            restoredShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // restoredShowingTrackInfo starts as the saved dialog flag and becomes true below when
            // a fetch was pending; both cases change the load age chosen further down.
            showingTrackInfo = restoredShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // Get pending item in case orientation changed during task execution
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // An info fetch was running at rotation, so the flow counts as showing track info.
            if (pendingTrackInfoItem != null) {
                restoredShowingTrackInfo = true;
            }

            // Get the current track info strings
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            // Get the current track info scroll position
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Get the previous status text, if one was retained
            statusText = savedInstanceState.getString("StatusText");
            // The title view is set at once, before any service connects, so the old title stays
            // on screen across rotation.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoredShowingTrackInfo = false;
        }

        // Check for extras in the intent
        Intent receivedIntent = getIntent();
        if (receivedIntent != null) {
            // Consumed once the playlist and the service are both ready.
            autoPlayTrack = receivedIntent.getIntExtra("AutoPlayTrack", -1);
            receivedIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirstTrack = false;

        // Only one load or expansion should run at a time, so a busy manager is left alone and its
        // result arrives by broadcast.
        if (!Audio522072_PlaylistManager.isLoadingOrExpanding(this)) {
            // See if this playlist may be expandable
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio522072_track_types,
                    R.array.Audio522072_track_files);

            // The load age depends on the dialog state. Example: a fresh start with no dialog
            // passes 86400000 ms, one day; when the track info dialog was showing or a fetch was
            // pending before recreation, 0 is passed instead.
            if (playlistIsExpandable) {
                // Enable the refresh option menu
                needRefreshAction = true;

                // Load the previously-expanded playlist
                startPlaylistLoad(!showingTrackInfo && !restoredShowingTrackInfo ? 86400000L : 0L);
            } else {
                // Playlist doesn't need to be expanded, so create it
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Non-expandable playlists are built synchronously from the four resource arrays,
                // with the stored shuffle and repeat modes, and shown at once.
                expander.playlistKey = "Audio522072/playlist_961645_592877_522072";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Audio522072_track_files,
                        R.array.Audio522072_track_titles,
                        R.array.Audio522072_track_descriptions,
                        R.array.Audio522072_track_types);
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();

                refreshPlaylistAdapter();
            }
        } else {
            // The playlist manager is already working; the playlist arrives by broadcast.
            if (savedInstanceState == null) {
                // On a fresh start the flags must be computed here, because no saved state
                // supplies them; after recreation they were restored above.
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this,
                        R.array.Audio522072_track_types, R.array.Audio522072_track_files);
            }
            // If the manager is expanding, the refresh item is disabled until PLAYLIST_EXPANDED or
            // an expansion error arrives.
            if (Audio522072_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Create the content ads
        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, contentAdLayout);

        // The display rotation is recorded once at creation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means no color is known yet, so applyThemeColors takes the text color from the
        // toolbar theme; onToolbarSwatchReady applies a swatch color later.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs: the activity calls this once per ID and caches the result, then calls
     * onPrepareDialog on each showDialog. ID 2 is track info and ID 3 is the fetch progress, and
     * removeDialog(3) forces a fresh build and a new fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // The inflated view is kept in a field, so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag, so a later rotation does not
                                // reopen the dialog.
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
            case 3: {
                // Indeterminate, because the fetch does not report progress.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch and removes the dialog, so the next request
                        // starts from scratch instead of reusing this instance.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Inflates the options menu, keeps the share action visible as an icon when enabled, and keeps
     * the refresh item only when the playlist can be expanded.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Show the share icon
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Show refresh item if needed
        if (needRefreshAction) {
            // The refresh item is kept so refresh animations can disable and re-enable it.
            refreshMenuItem = menu.findItem(R.id.refresh);

            // Start a progress animation that was requested before the menu existed
            if (startProgressWhenActionReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Calls the base class's three-argument overload instead of the plain one.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancelling the task drops the references from the task to the pending item and the activity;
     * the blinker is stopped so it does not tick after destruction.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            // Stop task, so pending item and activity can be released
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null; // release reference so service can be GC'ed
        timeBlinker.stop();
        super.onDestroy();
    }

    /**
     * Options menu actions. Shuffle items set the mode but report unhandled, so the superclass
     * also receives them; repeat items report handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Store the playback state and expand the playlist again
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // Without a playlist, a repeat choice is not applied here and passes to the
                // superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                // Get current track text
                String nowPlayingText = "";
                // A prepared service supplies the text: its now-playing text unless it is empty or
                // the no-track text, plus the URI when the current item is remote.
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += currentTrack.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a prepared service, the playlist's current item gives the text,
                    // formatted the same way as in the context menu share.
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }
                // With no track text at all, the app label is shared in the same "listening to"
                // sentence.
                String sharingText = nowPlayingText.length() == 0
                        ? getString(R.string.listening_to, AppLabels.getLabel(this, appNameId))
                        : nowPlayingText;

                // Open the share dialog box, passing the text for sharing
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, sharingText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                // Returning false here passes the item on to super.onOptionsItemSelected after the
                // mode is already set.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Saving here, not in onStop, captures the list position even when the activity is only partly
     * hidden.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    // Shows or hides one heading/line/text group of the track info dialog.
    // Returns true if the text was shown.
    private boolean showTrackInfoField(int headingId, int lineId, int textId, String value) {
        // trackInfoView must already be inflated; onPrepareDialog checks for it before calling.
        // The return value is true only when the text view exists and the value is non-empty.
        View heading = trackInfoView.findViewById(headingId);
        View line = trackInfoView.findViewById(lineId);
        TextView text = (TextView) trackInfoView.findViewById(textId);
        if (value != null && value.length() > 0) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (text != null) {
                text.setText(value);
                text.setVisibility(View.VISIBLE);
                return true;
            }
        } else {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (line != null) {
                line.setVisibility(View.GONE);
            }
            if (text != null) {
                text.setVisibility(View.GONE);
            }
        }
        return false;
    }

    /**
     * ID 2 fills the info dialog from the stored fields. ID 3 starts the fetch that fits the
     * pending item: stream statistics for live streams, file metadata for bundled assets, remote
     * metadata for the rest.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // A missing or empty title shows the no-title text instead of a blank line.
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                showTrackInfoField(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
                showTrackInfoField(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
                showTrackInfoField(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
                showTrackInfoField(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
                // The scroll offset matters only for the long description, so it is restored only
                // when that row is shown.
                if (showTrackInfoField(R.id.description_heading, R.id.description_line, R.id.description_text,
                        trackInfoDescription)) {
                    // Restore the scroll position
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posted so it runs after the dialog's layout pass; before layout the
                        // scroll view has no content height to scroll into.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (id == 3) {
            // When the item is non-null, one of three fetches starts. When it is null, the dialog
            // is removed through the posted error runnable.
            final AudioItem item = this.pendingTrackInfoItem;
            if (item != null) {
                if (item.playerType.isLiveStream()) {
                    // A live stream whose URI matches lastBadHtml is not queried again; empty
                    // statistics are shown at once instead.
                    if (isNewHtml(item.uri)) {
                        this.pendingTrackInfoItem = item;
                        StreamInfoTask task = new StreamInfoTask(new AudioItemCallback(this, item));
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, StreamStats.empty());
                    return;
                }
                this.pendingTrackInfoItem = item;
                TrackInfoLoadListener listener = new TrackInfoLoadListener(this, item);
                // Bundled assets are read through an AssetFileDescriptor, so a file metadata task
                // can read them without a network request.
                if (item.isAsset()) {
                    AssetMetadataTask task = new AssetMetadataTask(listener);
                    trackInfoTask = task;
                    try {
                        String uri = item.uri;
                        String audioFolder = playlist != null ? playlist.folder : null;
                        // The path sits under the playlist's folder: folder "audio" and URI
                        // "a.mp3" give "audio/a.mp3", while a null or empty folder leaves the URI
                        // alone.
                        String path = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + uri : uri;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // When the asset cannot be opened, the fetch state is cleared and a posted
                        // TrackInfoApplier takes over; the post runs after this prepare call
                        // returns.
                        e.printStackTrace();
                        trackInfoTask = null;
                        this.pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new TrackInfoApplier(this, item));
                        }
                        return;
                    }
                }
                // Items that are neither live streams nor assets get their metadata from the URI
                // through a RemoteMetadataTask.
                RemoteMetadataTask task = new RemoteMetadataTask(listener);
                trackInfoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // With no item to fetch, the progress dialog is removed, with a toast, through a post
            // after this prepare call has returned.
            if (handler != null) {
                handler.post(new TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Checks the submenu items that match the stored shuffle and repeat modes each time the menu
     * opens; any mode other than ONE_TRACK or ALL_TRACKS checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the appropriate checkbox for shuffle mode
        MenuItem submenuItem = menu.findItem(R.id.shuffle_mode);
        if (submenuItem != null) {
            SubMenu subMenu = submenuItem.getSubMenu();
            if (subMenu != null) {
                int menuItemId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                submenuItem = subMenu.findItem(menuItemId);
                if (submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }

        // Check the appropriate checkbox for repeat mode
        submenuItem = menu.findItem(R.id.repeat_mode);
        if (submenuItem != null) {
            SubMenu subMenu = submenuItem.getSubMenu();
            if (subMenu != null) {
                int menuItemId;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                }
                submenuItem = subMenu.findItem(menuItemId);
                if (submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    // Callback with the request from calling requestPermissions(...)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the ones setRingtoneWithPermission uses. When the permission is
        // granted, the stored track position is set as the matching sound; when denied, or when
        // the result array is empty, nothing is set. The pending pair is cleared in every case.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Clear the pending request
        pendingRequest = -1;
        pendingTrack = -1;
    }

    /**
     * Runs when coming back from the stopped state, for expandable playlists only: an EXPANDED
     * status expands again, a SAVED status reloads the JSON, and other statuses leave the playlist
     * as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistIsExpandable) {
            AdLoader.refresh();

            // The status is read back from the manager, so the activity picks up what happened
            // while it was stopped.
            PlaylistStatus playlistStatus = Audio522072_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                // Reloads from resources if older than a day
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated with a retained instance; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Everything saved here is read back in onCreate under the same keys, so a changed key must
     * change in both places.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        // A null value is stored as is, and getString returns null on restore.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // the last known value is saved.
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the playback service and registers the three receivers, then redraws the controls from
     * whatever service state is known so far.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Read app preferences
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to service if not already bound
        if (!serviceBound && !serviceBinding) {
            // serviceBinding is set before the bind call, so a second onStart before the
            // connection completes does not bind again.
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.quaririx.eid.al.fitr.takbeer.mecca.offline.audio.action.START",
                    null, this, AudioService.class);
            serviceIntent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Register service broadcast receiver
        if (audioServiceReceiver == null) {
            // Service broadcasts cover state, now-playing text, position, track changes and
            // errors; AudioServiceReceiver ignores them unless the service plays this playlist.
            IntentFilter filter = new IntentFilter("com.quaririx.eid.al.fitr.takbeer.mecca.offline.broadcast.STATE_CHANGED");
            filter.addAction("com.quaririx.eid.al.fitr.takbeer.mecca.offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.quaririx.eid.al.fitr.takbeer.mecca.offline.broadcast.POSITION_CHANGED");
            filter.addAction("com.quaririx.eid.al.fitr.takbeer.mecca.offline.broadcast.TRACK_CHANGED");
            filter.addAction("com.quaririx.eid.al.fitr.takbeer.mecca.offline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Register ringtone setter broadcast receiver
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.quaririx.eid.al.fitr.takbeer.mecca.offline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.quaririx.eid.al.fitr.takbeer.mecca.offline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Register playlist manager broadcast receiver
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522072.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522072.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522072.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522072.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522072.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Until the service connects this shows the no-track state; onServiceConnected redraws
        // again once the service is there.
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then undoes
     * what onStart set up. Cached views are dropped so they are looked up again on the next start.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist
        if (playlistIsExpandable && !Audio522072_PlaylistManager.isSavingOrExpanding(this)) {
            // The playlist is saved on each stop, so shuffle order and position survive a process
            // restart.
            savePlaylist();
        }

        // Stop cache sync task if running
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind service
        if (serviceBound || serviceBinding) {
            // Unbinding is done even while still binding, since bindService was already called and
            // the pending connection must be released.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Unregister receivers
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
        // The seek bar and title view are looked up again on the next start.
        trackTitleText = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A swatch of -1 means no color was found, so only the text colors are applied.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            controlsBackgroundColor = swatchColor;

            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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

    /**
     * Handles results from the playlist manager: loaded and expanded playlists replace the current
     * one, a failed load falls back to expanding, and an expansion error stops the refresh
     * animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522072.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Only hand the playlist to the service if it isn't playing another playlist
                boolean restart = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

                // restart is computed before the playlist field is replaced, so the check compares
                // the service's playlist with the old one: it is true when the service has no
                // playlist or plays the one this activity showed.
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

                Playlist currentPlaylist = Audio522072_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    // The stored modes overwrite the modes from the loaded file, so the user's
                    // current choices win.
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    // Hands the new playlist to the service with the current track carried over,
                    // then updates the list, icons and saved file, in that order.
                    migratePlaylistToService(playlist);
                    refreshPlaylistAdapter();
                    refreshPlaybackModeIcons();
                    // Saving at once writes the playlist again with the stored modes applied.
                    savePlaylist();
                    if (restart) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();

                    // Blink the current time if this playlist is paused
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
                return;
            }
            if ("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522072.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Fall back to expanding
                expandPlaylist();
                return;
            }
            if ("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522072.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as after a load, without the save, because the manager saved the
                // expanded playlist already; the refresh animation stops whether or not a playlist
                // arrived.
                boolean restart = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

                Playlist currentPlaylist = Audio522072_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    migratePlaylistToService(playlist);
                    refreshPlaylistAdapter();
                    refreshPlaybackModeIcons();
                    if (restart) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
                return;
            }
            // Only ERROR broadcasts read the status extra. An ERROR_EXPANDING status stops the
            // refresh animation, and load and save errors are left as they are.
            if (!"com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522072.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522072.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Check the status to see what action was in progress
                String statusName = intent.getStringExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws for a status name that PlaylistStatus does not define.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            return;
                        default:
                            return;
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
     * Turns service broadcasts into UI updates. Every action is ignored unless the service plays
     * this activity's playlist, so another activity's playback leaves these controls alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            // Checked first for every action, including errors, so only this playlist's events
            // reach the controls.
            if (!isPlayingPlaylist()) {
                // This notification is for another activity's playlist
                return;
            }
            if ("com.quaririx.eid.al.fitr.takbeer.mecca.offline.broadcast.STATE_CHANGED".equals(intentAction)) {
                String stateName = intent.getStringExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.STATE");
                intent.getIntExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.PLAYER_TYPE", 0);
                // The state extra must name a PlaybackState constant, since valueOf throws for any
                // other name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the Pause button early, resets the bar and time, and takes
                    // the title from the service.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped resets the bar and hides Pause. The title is blanked unless it
                    // already shows the no-track text.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // Clear the status
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing does a full refresh, which reads the duration and restarts the
                    // progress ticker.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    // Paused blinks the current time to show playback is halted.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    default:
                        break;
                }

                // Also update the adapter to display the item as preparing, playing, paused or stopped.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // The list is redrawn after every state change, so each row shows its preparing,
                // playing, paused or stopped state.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.quaririx.eid.al.fitr.takbeer.mecca.offline.broadcast.POSITION_CHANGED".equals(intentAction)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    int position = intent.getIntExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.SEEK_POSITION",
                            0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.quaririx.eid.al.fitr.takbeer.mecca.offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                String nowPlayingText = intent.getStringExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.NOW_PLAYING_TEXT");
                // Non-empty text arriving while the service is stopped and a real title is showing
                // is replaced with an empty string, so the stopped state keeps a blank title. An
                // empty or missing text shows the no-track string.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
                return;
            }
            // Track changes need no action here; errors show their message in the title line.
            if (!"com.quaririx.eid.al.fitr.takbeer.mecca.offline.broadcast.TRACK_CHANGED".equals(intentAction)
                    && "com.quaririx.eid.al.fitr.takbeer.mecca.offline.broadcast.ERROR".equals(intentAction)) {
                String errorMessage = intent.getStringExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache state of the playlist's items in line with the files on disk and the
    // current playback state.
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {

        /**
         * Must be set before execute; doInBackground reads the activity's playlist, services and
         * cache helper through this field on a background thread.
         */
        Audio522072 activity;

        @Override
        protected Boolean doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changesMade = false;
            // Nothing is synced without both a playlist and a connected cache service, and the
            // result is then false.
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean keepCache = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // Check if the item is the current item if we're playing this playlist
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // The service's current item is used only when the service plays this
                    // playlist; otherwise items are compared with AudioItem.empty().
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemsCount = activity.playlist.size();
                    for (int i = 0; i < itemsCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            // Each item's cache entry is checked against the cache settings and
                            // the disk, then against the service's state.
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A kept entry loses its keep flag when caching is off or its file
                                // is gone. A downloaded entry that is not kept gains the flag when
                                // caching is on and the file exists; otherwise its state goes back
                                // to NONE.
                                if (cacheItem.keep) {
                                    if (!(keepCache && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changesMade = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // This branch counts as a change in both cases, even when the
                                    // flag it sets was already true.
                                    if (keepCache && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changesMade = true;
                                }

                                // Start queued downloads, and stop playback state of other items
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, queued entries start downloading,
                                // skipping live streams and non-cacheable items.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.playerType.isLiveStream()) {
                                        activity.audioCacheService.startDownload(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    // A PLAYING or STREAMING entry that is not the current track
                                    // of this playlist is marked STOPPED. When the service plays
                                    // another playlist, that covers every such entry.
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changesMade = true;
                                }
                            }

                            // Also update the playback state of the currently-playing item
                            if (isCurrentPlaylist && isCurrentItem) {
                                // The current track's entry takes the service's state: STREAMING
                                // or PLAYING while playing, PAUSED while paused. A stopped service
                                // leaves the entry as it is and counts no change.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                                changesMade = true;
                            }
                        }
                    }
                } else {
                    // Service isn't connected, so treat it as nothing is playing
                    int itemsCount = activity.playlist.size();
                    // Without a service nothing counts as playing, so only the keep flag and
                    // downloaded state are reconciled, by the same rules as above.
                    for (int i = 0; i < itemsCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // An entry already in line with the settings skips the change
                                // count through continue.
                                if (cacheItem.keep) {
                                    if (keepCache && activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    // Entries that are not kept and not DOWNLOADED are left as
                                    // they are.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepCache && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changesMade = true;
                            }
                        }
                    }
                }
            }
            // True when any cache entry was changed, which decides whether onPostExecute redraws
            // the list.
            return changesMade;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean changesMade) {
            // The list is redrawn only for a sync that ran to the end and changed something, and
            // only while the recycler view exists.
            if (!isCancelled() && changesMade && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
