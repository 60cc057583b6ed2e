/*
 * Runs an audio playlist screen: it builds or loads a Playlist, shows it in a RecyclerView, and
 * drives playback through a bound AudioService, with the local broadcasts from that service, from
 * SetRingtoneService and from Audio522354_PlaylistManager feeding back into the UI. A plain
 * playlist is built at once from resource arrays; an expandable one is requested from the playlist
 * manager with LOAD, EXPAND and SAVE intents, and the result comes back through
 * PlaylistManagerReceiver, which swaps it in and hands it to the service. onStart binds the
 * service and registers the receivers, and onStop undoes both, so every UI refresh that depends on
 * the service only happens between those two callbacks. Shuffle and repeat modes live in shared
 * preferences and are copied onto both the activity's and the service's playlist. The track
 * context menu leads to ringtone setting behind two permission steps, sharing, cache actions, and
 * a track info dialog filled by background metadata tasks.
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
import android.widget.GridView;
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
 * One activity instance is the click listener for the transport buttons and also the row-click and
 * context-menu listener handed to PlaylistAdapter in refreshPlaylistAdapter. Most of its fields
 * are shared between lifecycle callbacks, service callbacks and broadcast receivers, all of which
 * run on the main thread.
 */
public class Audio522354 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnTrackContextMenuListener {
    /**
     * Set as the id of every playlist this activity builds, both the one made directly in onCreate
     * and the template built in launchPlaylistExpand.
     */
    private static final String PLAYLIST_ID = "Audio522354/playlist_961645_592877_522354";
    /**
     * The file the playlist manager loads from and saves to; passed with LOAD, SAVE and EXPAND
     * intents and to newLoadIntent for download-and-play.
     */
    private static final String PLAYLIST_FILENAME = "Audio522354_playlist.json";
    /**
     * Given to the cache service as its playlist cache file as soon as cacheConnection connects.
     */
    private static final String CACHE_FILENAME = "Audio522354_cache.dat";

    // Dialog ids
    private static final int TRACK_INFO_DIALOG = 2;
    /**
     * Ids for the managed dialogs. Showing PROGRESS_DIALOG is what starts a metadata fetch,
     * because onPrepareDialog launches the task; TRACK_INFO_DIALOG only displays the fetched
     * fields.
     */
    private static final int PROGRESS_DIALOG = 3;

    // Toolbar color
    private int toolbarColor;

    // Playlist
    private Playlist playlist;
    /**
     * Only ever written to null, when the cache service disconnects.
     */
    private AudioCacheMap pendingLoader;

    // Service
    private AudioService audioService;
    /**
     * serviceBound becomes true in onServiceConnected; serviceBinding is set just before
     * bindService so onStart does not bind a second time while a connection is pending. onStop
     * clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Null until cacheConnection connects. Cache actions in the context menu call it directly when
     * set and otherwise start AudioCacheService with an equivalent intent.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    // Receivers
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver is created and registered in onStart only if its field is null, and
     * unregistered and nulled in onStop, so a null field means the receiver is not registered.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Obtained in onCreate, before onStart registers any receiver on it, so it is never null when
     * used.
     */
    private LocalBroadcastManager broadcastManager;

    // Tasks
    private CacheSyncTask syncTask;
    /**
     * The metadata task now running for the track info dialog. The progress dialog's cancel
     * listener and onDestroy cancel it; showTrackInfo clears it when results arrive.
     */
    TrackInfoTask metadataTask;

    // UI
    private ImageButton pauseButton;
    private ImageButton playButton;
    private TextView trackTitleView;
    /**
     * The last text passed to setTrackTitle, kept even when the view is missing. It is saved in
     * instance state and compared with the no_track string to decide whether a real title is
     * already shown.
     */
    private String statusText;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    /**
     * Null whenever the options menu has no refresh entry. startRefreshSpinner then only records
     * the request in progressPending.
     */
    private MenuItem refreshItem;

    // Track info
    private View trackInfoView;
    /**
     * The item whose info is being fetched. It is saved as the parcelable "GettingTrackInfo"; when
     * one comes back after recreation, onCreate requests the playlist with a max age of 0.
     */
    AudioItem pendingTrackItem;
    /**
     * The value isNewHtml compares a uri against; a live stream whose uri equals it skips the
     * network fetch and shows empty stats. It is read and written only through instance state in
     * this class.
     */
    volatile String lastBadHtml;
    /**
     * Texts shown by the track info dialog, filled by showTrackInfo and carried across recreation
     * by onSaveInstanceState and onCreate.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True from showTrackInfo until the info dialog's button or cancel listener clears it; while
     * true, onPrepareDialog fills the dialog and onSaveInstanceState records the scroll offset.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the info dialog's description, captured on save and replayed after layout
     * in onPrepareDialog; showTrackInfo resets it to 0 for a new track.
     */
    int trackInfoScrollY;

    // Lifecycle
    private boolean retainingInstance;

    // Misc
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();

    /**
     * -1 means not set yet; onCreate fills it from AppLabels.getLabelId, and the share fallbacks
     * pass it to AppLabels.getLabel.
     */
    int appLabelId = -1;
    /**
     * A pending ringtone request survives a permission dialog or the system settings screen in
     * these two fields: the request code (1 ringtone, 2 notification, 3 alarm) and the track
     * index. -1 in either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;
    /**
     * Refreshed from PodcastPreferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast is reused by showToast so that rapid taps replace the text instead of
     * queueing one toast after another.
     */
    private Toast toast = null;
    /**
     * Placeholder tints, replaced by applyToolbarColors before the indicators are first drawn from
     * onCreate.
     */
    private int activeTint = -536870913;
    private int inactiveTint = -536870913;
    /**
     * Whether the options menu keeps its refresh entry; set in onCreate for expandable playlists
     * and kept in instance state.
     */
    private boolean needRefresh;
    /**
     * Records a spinner request made before the refresh menu item existed; onCreateOptionsMenu
     * starts the spinner when it sees this flag.
     */
    private boolean progressPending;
    /**
     * True when the resource arrays describe a playlist that must be expanded by the playlist
     * manager; controls the reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true, refreshPlaylistAdapter or onServiceConnected starts track 0 once both a playlist
     * and the service exist; onCreate resets it to false.
     */
    private boolean refreshPending;
    /**
     * Feature switches that decide which entries onTrackContextMenu adds and which actions
     * onContextItemSelected performs.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Toggled on each run of the blink runnable to alternate the current-time label between
     * visible and invisible.
     */
    private boolean titleVisible = false;
    /**
     * Created as a field, so it posts to the thread that built the activity, the main thread;
     * metadata callbacks use it to touch dialogs from there.
     */
    private final Handler handler = new Handler();

    /**
     * Builds the share text for an item. Example: title "Song", album "LP", artist "", year "1999"
     * gives "Song (LP, 1999)"; a remote item then gets " " plus its uri appended. With no title
     * only the uri is used, and with no item the message stays "".
     */
    private String describeTrack(AudioItem item) {
        String message = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                // A field counts as present only when it is non-null and non-empty, so empty
                // strings never produce stray commas.
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // Fields appear in the fixed order album, artist, year, separated by ", ".
                // Example: artist "A" and year "2001" without album give " (A, 2001)".
                if (haveAlbum || haveArtist || haveYear) {
                    title += " (";
                    if (haveAlbum) {
                        title += album;
                        if (haveArtist) title += ", " + artist;
                        if (haveYear) title += ", " + year;
                    } else if (haveArtist) {
                        title += artist;
                        if (haveYear) title += ", " + year;
                    } else if (haveYear) {
                        title += year;
                    }
                    title += ")";
                }
                message = title;
                // Only remote items get their uri in the text; local assets never expose a path.
                if (item.isRemote()) {
                    if (message.length() > 0) message += " ";
                    message += item.uri;
                }
            } else {
                // A title-less item falls back to its uri, or stays "" when the uri is also
                // missing.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) message = item.uri;
            }
        }
        // A non-empty message is passed through the listening_to format string.
        return message.length() > 0 ? getString(R.string.listening_to, message) : "";
    }

    /**
     * The second argument carries the track index; it is passed on to setRingtoneFromItem as its
     * trackIndex. Both values go into the pending fields first, because when
     * WRITE_EXTERNAL_STORAGE is missing the work resumes later in onRequestPermissionsResult,
     * which reads the track index from pendingRingtoneType and uses requestCode to pick the
     * ringtone type.
     */
    private void setRingtoneWithPermission(int requestCode, int type) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = type;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, the request only goes out after
            // the user confirms the explanation dialog.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored pendingRequestCode rather than the argument,
                                // since this listener runs after the method has returned.
                                ActivityCompat.requestPermissions(Audio522354.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining or any other button drops the pending request so a
                                // later permission result cannot act on stale values.
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                },

                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Dismissing the dialog without a button is treated the same as declining.
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
            } else {
                // The request code doubles as the permission request code, so
                // onRequestPermissionsResult maps 1, 2 and 3 back to the matching ringtone type.
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Request codes: 1 ringtone, 2 notification sound, 3 alarm sound
            switch (requestCode) {
                // Permission already granted: act immediately and skip onRequestPermissionsResult
                // entirely.
                case 1:
                    setRingtoneFromItem(type, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtoneFromItem(type, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtoneFromItem(type, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Cleared after a direct dispatch so a later onActivityResult cannot repeat it.
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Stops the blink controller and forces the current-time label visible, because a blink can
     * stop while the label is INVISIBLE. Called on Preparing, Playing and Stopped; only the Paused
     * state starts blinking.
     */
    void startTitleBlink() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Asks the playlist manager to load PLAYLIST_FILENAME with the given max age in milliseconds;
     * the result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. Callers pass
     * 86400000 (24 hours) or 0.
     */
    private void requestPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522354.PlaylistManager.action.LOAD", null, this, Audio522354_PlaylistManager.class);
        intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist, updates the
     * indicator, persists the mode and optionally shows a toast. Shuffling reorders the playlist
     * itself, so each distinct instance is shuffled exactly once.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }

        Playlist currentPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffle = true;
                // When the service already holds the same instance, it was shuffled a few lines
                // above; shuffling it again would reorder it a second time.
                if (playlist != null) shuffle = !currentPlaylist.hasSameOrder(playlist);
                if (shuffle) currentPlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        // Stored as the enum name under "PLAYLIST_MODE", which getShuffleMode turns back into a
        // value with valueOf.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the mode is on disk before the toast shows or
                // any other screen reads it.
                editor.commit();
            }
        }

        // Menu selections pass null here, so only the indicator button produces a toast.
        if (message != null && message.length() > 0) showToast(message);
    }

    /**
     * Receives results from the metadata tasks started in onPrepareDialog. It clears the pending
     * item and task at once, then posts the dialog work to the handler so dialogs are only changed
     * from the main thread.
     */
    void showTrackInfo(final AudioItem item, final StreamStats stats) {
        pendingTrackItem = null;
        metadataTask = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    // Discards the progress dialog before the info dialog opens; removeDialog
                    // destroys it, so the next showDialog(PROGRESS_DIALOG) creates a fresh one
                    // with a new cancel listener.
                    removeDialog(PROGRESS_DIALOG);
                    String info = "";
                    // StreamStats.empty() is compared by identity, so only the shared empty
                    // instance counts as no stats.
                    if (stats != null && stats != StreamStats.empty()) {
                        String newLine = System.getProperty("line.separator");
                        // A non-empty stream song title goes under the item title after a blank
                        // line. Example: "Radio" and "Song X" give "Radio", an empty line, then
                        // "Song X".
                        trackInfoTitle = stats.getSongTitle().length() > 0 ?  item.title + newLine + newLine + stats.getSongTitle() : item.title;

                        // serverStatus 0 selects the offline text and any other value selects
                        // online; listener counts, peak, maximum and bitrate follow on separate
                        // lines.
                        info = getString(stats.online == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online);
                        info += newLine + getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners);
                        info += newLine + getString(R.string.metadata_peak_listeners, stats.peakListeners);
                        info += newLine + getString(R.string.metadata_max_listeners, stats.maxListeners);
                        info += newLine + getString(R.string.metadata_bitrate, stats.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = info;
                    // This path never fills artist, album or year, so onPrepareDialog hides those
                    // three sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // The scroll offset is reset so a new track's description starts at the top
                    // instead of at the offset saved for the previous one.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog runs onPrepareDialog for TRACK_INFO_DIALOG, which copies the
                    // fields set above into the view.
                    showDialog(TRACK_INFO_DIALOG);
                    isNewHtml(item.uri);
                }

            });
        }
    }

    /**
     * Looks the title view up lazily and caches it; callers set trackTitleView to null to force a
     * fresh lookup. statusText is updated even when the view cannot be found.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) trackTitleView.setText(text);
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; a null uri gives false.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * True only with a bound cache service, a non-empty file name and an existing file at the path
     * the service resolves for it.
     */
    private boolean isCachedFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Same lazy view lookup as setTrackTitle, for the total-time label.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) totalTimeView.setText(text);
    }

    /**
     * Shows the pause button only when the service is playing this activity's playlist, and the
     * play button in every other case. Example: true while the service plays another playlist
     * still shows play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean paused = playing && isPlayingThisPlaylist();
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (paused) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (paused) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps whatever drawable is already set and only applies the active tint; every other
     * mode resets the shuffle icon and applies the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    indicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Same lazy view lookup as setTrackTitle, for the current-time label.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(text);
    }

    /**
     * Brings the seek bar, time labels, title and buttons in line with the service. The seek bar
     * is looked up on every call because onStop clears the field. The controls are enabled only
     * while the service holds this activity's playlist; otherwise everything resets to the idle
     * "0:00" and no_track state.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    // The seek bar's range is the service's duration, so progress values and
                    // seekTo positions use the same units as the service.
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text replaces the title only when no title view is
                    // cached, no text was set, or the placeholder is showing, so an error message
                    // set by a broadcast is not overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getPosition();
                    // -1 means the service cannot report a position, so the bar and label are
                    // reset to the start.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int total = audioService.getDuration();
                    if (total != -1) {
                        setTotalTimeText(TimeFormatter.format(total));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Starts the one-second progress loop; progressUpdater reposts itself only
                    // while the service keeps playing.
                    if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000L);
                } else {
                    seekBar.setProgress(0);
                }

                // A fresh listener is installed on every call. Only user drags seek, and only when
                // this playlist is the service's; the label follows the drag even when no seek is
                // sent.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(i);
                            }
                            setCurrentTimeText(TimeFormatter.format(i));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Idle state: the bar is disabled and every label resets, and the list is redrawn
                // so rows no longer show a playing track.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                startTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Hands the playlist to the manager through the static setLoadedPlaylist before starting the
     * SAVE service, so the manager saves this exact instance; completion arrives as
     * PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522354.PlaylistManager.action.SAVE", null, this, Audio522354_PlaylistManager.class);
        intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio522354_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Always returns "audio_event".
     */
    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Moves the playlist cursor to position, then, only when the adapter has an item there and the
     * service is bound, gives the service this playlist and sends a play intent with that
     * TRACK_INDEX. Retries are reset and auto-play turned off first, so the requested track starts
     * cleanly.
     */
    private void playTrackAt(int position) {
        if (playlist != null) playlist.setCurrentIndex(position);
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.TRACK_INDEX", position);
            startService(intent);
            // Nulling the cached title view makes the next setTrackTitle look the view up again.
            trackTitleView = null;
            // If the service is not bound yet, binding with the same play intent lets
            // onServiceConnected refresh the UI; otherwise the UI is refreshed right away.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    // For permissions
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Inflates the music controls into their stub, wires the buttons and list, restores saved
     * dialog and menu state, reads the AutoPlayTrack extra, then picks the playlist source.
     * Binding the service and registering receivers are left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio522354_activity_title);

        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated layout keeps the ids from its own XML, which the
            // findViewById calls below and in applyToolbarColors rely on.
            viewStub.setInflatedId(View.NO_ID);
            View view = viewStub.inflate();
            if (view == null) viewStub.setVisibility(View.GONE);
        }

        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) button.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.next);
        if (button != null) button.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) button.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) button.setOnClickListener(this);

        // setHasFixedSize tells the RecyclerView that adapter changes do not resize it, which lets
        // it skip a relayout on each notify.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelId == -1) appLabelId = AppLabels.getLabelId(this);
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key "LastBad7Html" must match the one written in onSaveInstanceState exactly.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pending item means a fetch was running when the activity was torn down;
            // it is used below to pick a max age of 0 for the playlist load.
            if (pendingTrackItem != null) gettingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setTrackTitle(statusText);

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track to start automatically; refreshPlaylistAdapter or
            // onServiceConnected consumes any value of 0 or more once both the playlist and the
            // service exist.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        refreshPending = false;
        // While the manager is already loading or expanding, no new request is sent; its broadcast
        // will deliver the playlist. The expandable flag is recomputed only on a fresh start
        // because restored state already holds it.
        if (Audio522354_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio522354_track_types, R.array.Audio522354_track_files);
            }

            // An expansion already in progress keeps its spinner running across recreation.
            if (Audio522354_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        } else {
                // Nothing is in progress: expandable playlists are requested from the manager
                // asynchronously, and plain ones are built here at once from the resource arrays.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio522354_track_types, R.array.Audio522354_track_files);
                if (playlistExpandable) {
                    needRefresh = true;
                    // 86400000 ms (24 hours) normally; 0 when the info dialog was showing or being
                    // fetched before recreation.
                    long maxAge = !showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L;
                    requestPlaylistLoad(maxAge);
                } else {
                    // Builds the playlist directly from the file, title, description and type
                    // arrays, with the persisted shuffle and repeat modes and this class's name as
                    // owner.
                    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                    expander.playlistKey = PLAYLIST_ID;
                    Playlist.PlaylistExpander tracks = expander.fromResources(this, R.array.Audio522354_track_files, R.array.Audio522354_track_titles,
                                                R.array.Audio522354_track_descriptions, R.array.Audio522354_track_types);
                    tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
                    tracks.shuffleMode = getShuffleMode();
                    tracks.repeatMode = getRepeatMode();
                    tracks.ownerClassName = getClass().getName();
                    playlist = tracks.build();
                    refreshPlaylistAdapter();
                }
        }

        // Hardware volume keys adjust the music stream while this screen is in front, even when
        // nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        // The rotation is stored in displayRotation; no shown code reads it back.
        if (display != null) displayRotation = display.getRotation();

        // -1 means no swatch is available yet, so theme colours are used until
        // onToolbarSwatchReady supplies one.
        applyToolbarColors(-1);
    }

    /**
     * Builds the options menu: share is kept as an always-visible action or removed, and refresh
     * is kept only when needRefresh holds. A spinner requested before the menu existed is started
     * now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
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
        // refreshItem must be assigned before startRefreshSpinner runs, or that call would just
        // set progressPending again.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) startRefreshSpinner();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Shuffle and repeat modes live in this named file, unlike the list scroll index, which uses
     * getPreferences and so the per-activity file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.quaririx.eid.al.fitr.takbeer.mecca.offline.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Checks the submenu entries matching the persisted modes each time the menu opens. Any
     * shuffle mode other than SEQUENTIAL checks "on", and any repeat mode outside ONE_TRACK and
     * ALL_TRACKS checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem submenuItem = menu.findItem(R.id.shuffle_mode);
        if (submenuItem != null) {
            SubMenu submenu = submenuItem.getSubMenu();
            if (submenu != null) {
                MenuItem item;
                int selectedItemId;
                Playlist.ShuffleMode mode = getShuffleMode();
                switch (mode) {
                    case SEQUENTIAL:
                        selectedItemId = R.id.shuffle_mode_off;
                        break;

                    case SHUFFLE:
                    default:
                        selectedItemId = R.id.shuffle_mode_on;
                        break;
                }

                item = submenu.findItem(selectedItemId);
                if (item != null) item.setChecked(true);
            }

        }
        submenuItem = menu.findItem(R.id.repeat_mode);
        if (submenuItem != null) {
            SubMenu submenu = submenuItem.getSubMenu();
            if (submenu != null) {
                int selectedItemId;
                MenuItem item;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case ONE_TRACK:
                        selectedItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        selectedItemId = R.id.repeat_mode_all;
                        break;

                    case OFF:
                    default:
                        selectedItemId = R.id.repeat_mode_off;
                        break;
                }

                item = submenu.findItem(selectedItemId);
                if (item != null) item.setChecked(true);
            }

        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * With a refresh item present it is passed to android.support.v4.view.g.b and the pending flag
     * is cleared; otherwise the request is remembered in progressPending for onCreateOptionsMenu.
     */
    void startRefreshSpinner() {
        if (refreshItem != null) {
            refreshItem.setEnabled(false);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Clears progressPending even when no menu item exists, so a spinner requested earlier will
     * not start later.
     */
    private void stopRefreshSpinner() {
        if (refreshItem != null) refreshItem.setEnabled(true);
        progressPending = false;
    }

    /**
     * Attaches a new adapter or points the existing one at the current playlist, scrolls back to
     * the index saved by savePreferences, then handles a pending auto-play once the service is
     * bound. Without a bound service the pending values are kept for onServiceConnected.
     */
    void refreshPlaylistAdapter() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio522354));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int i = prefs.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(i);
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());

                // Starts the track only when the service is stopped, or when it is paused on a
                // different playlist. Example: the service is paused on this same playlist, so
                // nothing starts and the user's paused position is kept.
                if (audioService.isStopped() || !isSame && audioService.isPaused()) {
                    playTrackAt(autoPlayTrack);
                }

                // The auto-play index is consumed even when nothing started, so it never fires
                // twice.
                autoPlayTrack = -1;
            } else if (refreshPending) {
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || !isSame && audioService.isPaused()) {
                    playTrackAt(0);
                }
            } else {
                // Nothing pending: return without touching refreshPending.
                return;
            }

            refreshPending = false;
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for error toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int res;
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                res = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                res = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                res = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(res);
    }

    /**
     * Without a TelephonyManager the device is assumed to have a phone; otherwise PHONE_TYPE_NONE
     * means it has none.
     */
    private boolean hasPhone() {
        boolean hasPhone = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            hasPhone = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasPhone;
    }

    /**
     * Checks in order that external storage is mounted, that a playlist exists, that the index is
     * valid and that the item is not a live stream, and refuses a ringtone on a device without a
     * phone. Only then does it start SetRingtoneService with the item, the playlist's audio folder
     * and the type; each refusal shows its own toast.
     */
    private void setRingtoneFromItem (int trackIndex, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.playerType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Negative positions are ignored; any other row click plays that track.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            playTrackAt(position);
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry's item id is the track position, which onContextItemSelected reads back with
     * getItemId, while the group id picks the action. The track info entry is added only when the
     * item exists.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            // Menu groups: 6 track info, 1 ringtone, 2 notification sound, 3 alarm sound, 4 share
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }


            // The ringtone entry also requires a phone, matching the check in setRingtoneFromItem.
            if (ringtoneEnabled && hasPhone()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio522354_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Reads the parent activity class names from the activity_000_classes array.
     */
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
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Returning from the system write-settings screen resumes the ringtone request only if
     * permission is now granted and both pending values are still set; a refusal clears them. All
     * results are passed on to super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingRingtoneType != -1) setRingtoneWithPermission(pendingRequestCode, pendingRingtoneType);
                } else {
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play gives the service this playlist and asks it to play the current index, or 0 without a
     * playlist. Pause and stop are forwarded to the service only when it is bound.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    if (playlist != null)
                        audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.stop){
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.prev){
                // While the service plays this playlist, previous and next go to the service;
                // otherwise only the local cursor moves and the list is redrawn so the highlighted
                // row follows it.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next){
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles between the two modes: SEQUENTIAL becomes SHUFFLE and every other value
                // becomes SEQUENTIAL.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for
                // each step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }

            }
        }
    }

    /**
     * Sets the mode on the service and the local playlist, updates the indicator, persists the
     * name under "REPEAT_MODE" for getRepeatMode, and shows the message only when one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist != null) playlist.repeatMode = mode;
        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) showToast(message);
    }

    /**
     * Empty or null messages are ignored; otherwise the shared Toast gets the new text and is
     * shown again.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain repeat icon, both with the
     * active tint; OFF and any other value use the plain icon with the inactive tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    // Copies the playback position and state of the service's playlist into a newly loaded playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Returns early, leaving the service untouched, when the service holds a different
        // playlist altogether. When the service's playlist matches the activity's current one, no
        // index is copied; the service's playback state is still copied and the service then
        // switches to newPlaylist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if it points at the item the service is
                    // actually playing; otherwise the current item is looked up in the new
                    // playlist by identity, then by uri. Example: a reordered reload finds the
                    // playing uri at index 4 and sets the cursor there.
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
                    // An index of -1 or one that is out of range leaves the new playlist's own
                    // cursor unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * The item id is the track index set in onTrackContextMenu, and -1 marks an item this activity
     * did not add. Every handled group returns true, even when its checks stop it from doing
     * anything.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        AudioItem audioItem;
        Intent intent = null;
        int groupId = item.getGroupId();
        switch(groupId) {
            // Track info
            case 6:
                // Only records the item and opens the progress dialog; onPrepareDialog for
                // PROGRESS_DIALOG picks and starts the metadata task.
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioItem.playerType.isLiveStream();
                        pendingTrackItem = audioItem;
                        showDialog(PROGRESS_DIALOG);
                    }
                }
                break;

            // Ringtone
            case 1:
                // Ringtone, notification and alarm follow the same path: with write-settings
                // permission go straight to the storage-permission step, otherwise ask for write
                // settings first and resume in onActivityResult.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, trackIndex);
                    } else {
                        setWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;

            // Notification sound
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, trackIndex);
                    } else {
                        setWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;

            // Alarm sound
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, trackIndex);
                    } else {
                        setWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;

            // Share
            case 4:
                // Shares describeTrack's text as plain text, falling back to the app name; error
                // toasts cover a missing playlist or item.
                if (shareEnabled) {
                    if (playlist != null) {
                        audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String message = describeTrack(audioItem);
                            if (message.length() == 0) message = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId));
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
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

            // Download and play
            case 11:
                // Download and play: builds a PendingIntent that starts AudioService's PLAY action
                // for this track with the playlist id, manager prefix and title, plus a nested
                // PendingIntent that reloads the playlist file. The cache service receives it
                // either through downloadAndPlay or as AUTOPLAY_INTENT in a DOWNLOAD intent.
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(trackIndex);
                    if (item2 != null && item2.isCacheable() && !item2.playerType.isLiveStream()) {
                        PendingIntent pendingIntent;
                        // Each PendingIntent gets its own code from RequestCodes.next(); with
                        // flags 0 a matching existing PendingIntent would be returned with its old
                        // extras.
                        int pendingId = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String playlistName = item2.title;
                        Intent playIntent = new Intent("com.quaririx.eid.al.fitr.takbeer.mecca.offline.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) playIntent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.PLAYLIST_ID", currentPlaylist.playlistId);
                        playIntent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.PLAYLIST_MANAGER_PREFIX", Audio522354_PlaylistManager.getActionPrefix());
                        if (playlistName != null && !playlistName.isEmpty()) playIntent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.TITLE", playlistName);
                        intent = Audio522354_PlaylistManager.newLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), intent, 0));
                        pendingIntent = PendingIntent.getService(this, pendingId, playIntent, 0);

                        if (pendingIntent != null) {
                            // A bound cache service is called directly; otherwise the same work is
                            // requested by starting AudioCacheService with a DOWNLOAD intent.
                            if (audioCacheService != null) {
                                audioCacheService.download(item2.uri, false, true, pendingIntent);
                            } else {
                                intent = new Intent("com.quaririx.eid.al.fitr.takbeer.mecca.offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.FROM_URI", item2.uri);
                                intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.AUTOPLAY", true);
                                intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Download to cache
            case 12:
                // Download to cache without playing; live streams and items that cannot be
                // downloaded are skipped silently.
                if (playlist != null){
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.playerType.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(audioItem.uri);
                        } else {
                            intent = new Intent("com.quaririx.eid.al.fitr.takbeer.mecca.offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            case 13:
                // Cancelling works only with a bound cache service; there is no intent fallback
                // here.
                if (playlist != null && audioCacheService != null) {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) audioCacheService.cancelDownload(audioItem.uri);
                }
                break;

            // Start playback
            case 14:
            // Groups 14 and 15 both start the selected track.
            case 15:
                playTrackAt(trackIndex);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;

            // Pause playback
            case 16:
                // Pause and stop act only when the service plays this playlist and the chosen row
                // is its current track, so a menu on another row never interrupts playback.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // Stop playback
            case 17:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // Restart from the beginning
            case 18:
                // Restart: for the current track the service seeks to 0 and the cached position
                // resets; for any other track only the cached position resets, which needs a bound
                // cache service. The list is redrawn only when something changed.
                if (audioService != null && playlist != null) {
                    boolean updateDisplay = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getItemUri(trackIndex), 0);
                        }
                        updateDisplay = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.updateProgress(playlist.getItemUri(trackIndex), 0);
                        updateDisplay = true;
                    }
                    if (updateDisplay) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;

            // Delete the cached file
            case 19:
                // Deletes the cached file for the track, directly or through a DELETE intent to
                // AudioCacheService.
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(audioItem.uri);
                        } else {
                            intent = new Intent("com.quaririx.eid.al.fitr.takbeer.mecca.offline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Before API 23 there is no write-settings gate, so this always returns true there.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) canWrite = Settings.System.canWrite(this);
        return canWrite;
    }

    /**
     * The same listener is passed for both buttons, so each listener switches on the button id it
     * receives.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Stores the request code and the track index, then offers to open the system write-settings
     * screen for this package. The answer arrives in onActivityResult under
     * REQUEST_WRITE_SETTINGS; declining or cancelling clears the pending values.
     */
    private void setWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.quaririx.eid.al.fitr.takbeer.mecca.offline"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                    }
                    break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        },

        new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        });
    }

    /**
     * Saves the list position and playlist state on every pause so a later refreshPlaylistAdapter
     * can scroll back.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePreferences();
        retainingInstance = false;
    }

    /**
     * Stores the first fully visible row as "listIndex"; INVALID_POSITION (-1) becomes 0 so the
     * restore scrolls to the top. Playback state and current track are written only when a
     * playlist exists.
     */
    private void savePreferences() {
        if (layoutManager != null) {
            int i = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (i == GridView.INVALID_POSITION) i = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", i);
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
     * Runs when a toolbar color is obtained from the background image.
     *  @param toolbarColor The suggested color, or -1 if none is available
     * @param swatchColor The swatch color, or -1 if not available
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int swatchColor) {
        // A real colour (not -1) is kept and painted behind the music controls before the tints
        // are recalculated.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) musicControls.setBackgroundColor(this.toolbarColor);
        }
        applyToolbarColors(swatchColor);
    }

    /**
     * Works out the active and inactive tints and applies them to the controls. With swatchColor
     * -1 the toolbar theme's text colour becomes the active tint; if the theme attribute is
     * missing, the previous activeTint stays. The inactive tint starts equal to the active one and
     * is replaced by the theme's secondary colour when the theme exists.
     */
    private void applyToolbarColors(int swatchColor) {
        if (swatchColor == -1) {
            int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                swatchColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                activeTint = swatchColor;
            }
        } else {
            activeTint = swatchColor;
        }

        inactiveTint = activeTint;
        int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            swatchColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), activeTint);
            inactiveTint = swatchColor;
        }

        // Play, pause, previous, next, title and both time labels take the active tint; the
        // shuffle and repeat indicators take the inactive tint until their state handlers recolour
        // them.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

        TextView view = (TextView)findViewById(R.id.track_title);
        if (view != null) view.setTextColor(activeTint);
        view = (TextView)findViewById(R.id.time_current);
        if (view != null) view.setTextColor(activeTint);

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);

        view = (TextView)findViewById(R.id.time_total);
        if (view != null) view.setTextColor(activeTint);
    }

    /**
     * Runs on every showDialog. The info case copies the saved fields into the inflated view; the
     * progress case starts the matching metadata task, whose listener later calls showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG:
            {
                // Only fills the dialog when an info result is pending display and the view has
                // been inflated by onCreateDialog.
                if (showingTrackInfo && trackInfoView != null) {
                    final ScrollView scrollView;
                    TextView titleLabel = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleLabel != null) {
                        // An empty or missing title shows the track_has_no_title text instead.
                        titleLabel.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistLabel = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // Each section's heading, divider and text are shown together when the text is
                    // non-empty and hidden together otherwise; album, year, stream stats and
                    // description follow the same pattern.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (artistLabel != null) {
                            artistLabel.setText(trackInfoArtist);
                            artistLabel.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artistLabel != null) artistLabel.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumLabel = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (albumLabel != null) {
                            albumLabel.setText(trackInfoAlbum);
                            albumLabel.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (albumLabel != null) albumLabel.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearLabel = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (yearLabel != null) {
                            yearLabel.setText(trackInfoYear);
                            yearLabel.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (yearLabel != null) yearLabel.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastLabel = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastLabel != null) {
                            shoutcastLabel.setText(trackInfoShoutcast);
                            shoutcastLabel.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastLabel != null) shoutcastLabel.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionLabel = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionLabel != null) {
                            descriptionLabel.setText(trackInfoDescription);
                            descriptionLabel.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the new description has been
                            // laid out; scrolling earlier would be clamped to the old height.
                            scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                        }
                    } else {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (descriptionLabel != null) descriptionLabel.setVisibility(View.GONE);
                    }
                }
            }
            break;

            // Picks a fetch by source: live streams use StreamInfoTask unless their uri equals
            // lastBadHtml, which shows empty stats at once; assets use AssetMetadataTask on a file
            // descriptor; everything else uses RemoteMetadataTask. metadataTask is set before
            // execute so the cancel listener can stop it.
            case PROGRESS_DIALOG:
                {
                    final AudioItem item = pendingTrackItem;
                    if (item != null) {
                        if (item.playerType.isLiveStream()) {
                            if (isNewHtml(item.uri)) {
                                pendingTrackItem = item;
                                StreamInfoTask streamInfoTask = new StreamInfoTask(new Audio522354StreamInfoCallback(this, item));
                                metadataTask = streamInfoTask;
                                streamInfoTask.execute(new String[] {item.uri});
                                return;
                            }
                            showTrackInfo(item, StreamStats.empty());
                            return;
                        }
                        pendingTrackItem = item;
                        Audio522354TrackInfoCallback listener = new Audio522354TrackInfoCallback(this, item);
                        // Assets are opened under the playlist's audio folder when one is set.
                        // Example: folder "audio" and uri "a.mp3" open "audio/a.mp3".
                        if (item.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                            metadataTask = assetTask;
                            try {
                                String fileName = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    fileName = folder + "/" + fileName;
                                }
                                AssetFileDescriptor fileDescriptor = getAssets().openFd(fileName);
                                assetTask.execute(new AssetFileDescriptor[] {fileDescriptor});
                                return;
                            } catch (IOException e) {
                                // Opening the asset failed: the pending state is cleared, and the
                                // progress dialog gives way to the track's info, through the
                                // handler rather than while it is still being prepared.
                                e.printStackTrace();
                                metadataTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Audio522354TrackInfoFallback(this, item));
                                }
                                return;
                            }
                        }
                        RemoteMetadataTask remoteTask = new RemoteMetadataTask(listener);
                        metadataTask = remoteTask;
                        remoteTask.execute(new String[] {item.uri});
                        return;
                    }
                    // No pending item, as after a restore that lost it, so the progress dialog
                    // removes itself and a toast says the info could not be had.
                    if (handler != null) {
                        handler.post(new Audio522354TrackInfoError(this));
                    }
                    break;
                }
        }
    }

    /**
     * Creates the managed dialogs. Cancelling the progress dialog cancels and forgets the running
     * task and removes the dialog, but only when a task exists.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case PROGRESS_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(PROGRESS_DIALOG);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            case TRACK_INFO_DIALOG:
                // The inflated view is kept in trackInfoView because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // Both the button and cancel clear showingTrackInfo, so the dialog is not refilled
                // on recreation and its scroll is no longer saved.
                dialog = builder.setTitle(R.string.track_info_dialog_title).
                        setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause clears the
        // flag again.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Request codes 1 to 3 map to ringtone, notification and alarm, with pendingRingtoneType
     * holding the track index. A denial does nothing, and the pending values are cleared in every
     * case, including codes handled by super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * For expandable playlists the manager's last status decides the reload: EXPANDED re-expands
     * from resources, SAVED loads the file with a 24-hour max age, and any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audio522354_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) launchPlaylistExpand();
            else if (status == PlaylistStatus.SAVED) requestPlaylistLoad(86400000L);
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
     * Keys must match those read in onCreate. The scroll offset is read from the live view only
     * while the info dialog is showing; otherwise the previously stored value is saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds AudioService with a START intent unless a binding exists or is pending, registers the
     * three local receivers, then refreshes the UI. Until onServiceConnected runs, audioService
     * may be null and the controls show the idle state.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.quaririx.eid.al.fitr.takbeer.mecca.offline.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.quaririx.eid.al.fitr.takbeer.mecca.offline.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.quaririx.eid.al.fitr.takbeer.mecca.offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.quaririx.eid.al.fitr.takbeer.mecca.offline.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.quaririx.eid.al.fitr.takbeer.mecca.offline.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.quaririx.eid.al.fitr.takbeer.mecca.offline.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            // These receivers get only LocalBroadcastManager broadcasts, which stay inside this
            // app's process.
            if (audioServiceReceiver != null) broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }


        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.quaririx.eid.al.fitr.takbeer.mecca.offline.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.quaririx.eid.al.fitr.takbeer.mecca.offline.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522354.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522354.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522354.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522354.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522354.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }

        updatePlaybackUi();
    }

    /**
     * Reads the persisted name with OFF as the default; valueOf throws IllegalArgumentException
     * for a stored name that matches no constant. The playlist and service fallbacks are used only
     * when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode returnValue = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            returnValue = Playlist.RepeatMode.valueOf(name);
        }
        if (returnValue == null) {
                if (playlist != null) returnValue = playlist.repeatMode;
                else if (audioService != null) returnValue = audioService.getRepeatMode();
                else returnValue = Playlist.RepeatMode.OFF;
        }
        return returnValue;
    }

    /**
     * Same scheme as getRepeatMode, with SEQUENTIAL as the default under the "PLAYLIST_MODE" key.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode returnValue = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            returnValue = Playlist.ShuffleMode.valueOf(name);
        }
        if (returnValue == null) {
            if (playlist != null) returnValue = playlist.shuffleMode;
            else if (audioService != null) returnValue = audioService.getShuffleMode();
            else returnValue = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return returnValue;
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * sync task, unbinds the service and unregisters every receiver. Cached views are dropped and
     * the spinner stopped so onStart begins from a clean state.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio522354_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cleared so the next lookups find the views again instead of reusing stale references.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    /**
     * Cancels any running metadata task so its listener does not fire after destruction; the
     * service reference is dropped before super runs.
     */
    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        blinkController.stop();
        super.onDestroy();
    }

    /**
     * Sends the manager an empty playlist as a template carrying the id, modes and owner, through
     * setLoadedPlaylist, plus the four resource array ids to expand. SAVE_AFTER_EXPANDING makes
     * the manager save the result, which is why PLAYLIST_EXPANDED does not call savePlaylist. The
     * spinner runs until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
     */
    private void launchPlaylistExpand() {
        Intent intent = new Intent("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522354.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio522354_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistKey = PLAYLIST_ID;
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio522354_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio522354_track_files);
        intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio522354_track_titles);
        intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio522354_track_descriptions);
        intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio522354_track_types);
        intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Loads the content ad again when the base class reports a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * The shuffle cases leave handled false, so super also receives those items; the repeat cases
     * count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffleMode, null);
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffleMode, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    handled = true;
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    handled = true;
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                }
                break;

            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // Prefers the prepared service's now-playing text, ignoring the no_track placeholder,
            // and appends the uri of a remote current item. Without a prepared service it
            // describes the playlist's current item, and it falls back to the app name when the
            // text is still empty.
            case R.id.share:
                String message = "";
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) message = getString(R.string.listening_to, nowPlaying);
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (message.length() > 0) message += " ";
                        message += item2.uri;
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        AudioItem item2 = playlist.getCurrentItem();
                        message = describeTrack(item2);
                    }
                }
                if (message.length() == 0) message = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId));
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;
                break;

            // Saves the scroll position first, then re-expands the playlist from resources with
            // the spinner running.
            case R.id.refresh:
                savePreferences();
                launchPlaylistExpand();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.stop:
                handled = true;
                if (audioService != null) startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * -1 means nothing to auto-play; set from the launching intent in onCreate.
     */
    private int autoPlayTrack = -1;

    /**
     * On connect it stores the service, refreshes the UI and starts the blinker when this playlist
     * is paused, then reconciles playlists. An empty service receives this playlist; a service
     * holding the same playlist supplies its own instance, so both share one cursor and state.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService)((ServiceBinder)service).service.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null && isPlayingThisPlaylist()) {
                AudioService.PlaybackState playbackState = audioService.getPlaybackState();
                if (playbackState == AudioService.PlaybackState.Paused) {
                    if (blinkController != null) blinkController.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Checking size as well means a service holding an empty playlist is treated like
                // one holding none.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) adapter.setPlaylist(servicePlaylist);
                }

                // A pending auto-play index wins over refreshPending, and both are cleared once a
                // track has been started.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * Each run flips the current-time label between visible and invisible, giving the paused
     * blink; startTitleBlink stops it and forces the label visible.
     */
    private Blinker blinkController = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Updates the seek bar and label from the service and reposts itself every 1000 ms while the
     * service is playing, so the loop ends on its own at pause or stop. It does nothing once
     * onStop has nulled seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * -1 until onCreate reads the display's rotation.
     */
    private int displayRotation = -1;

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies audio_main as the layout for the base activity to inflate.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * True only when the service holds a playlist that isSamePlaylist judges equal to this
     * activity's.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    // Asynchronously synchronize cache state with playback state
    final class CacheSyncTask extends AsyncTask {
        /**
         * doInBackground reads all state through this reference, so it must be set before execute.
         */
        Audio522354 activity;

        @Override
        protected final void onCancelled() {
        }

        /**
         * Reconciles each playlist item's cache record with the files on disk and with the
         * service's playback, on a background thread, stopping early when cancelled. It returns
         * whether any record changed so onPostExecute knows whether to redraw the list.
         */
        @Override
        protected final Object doInBackground(Object[] arrobject) {
            Playlist lPlaylist = activity.playlist;
            boolean playlistChanged = false;
            if (lPlaylist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean cacheAll = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // When another playlist is playing, an empty item is the cursor, so no row
                    // here counts as the current copy.
                    boolean sameFile = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem cursor = sameFile ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    for (int i = 0, len = activity.playlist.size(); i < len && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fileName = item.uri;
                            boolean currentCopy = item.isSameAs(cursor);
                            if (activity.audioCacheService.hasItem(fileName)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fileName);
                                // A record flagged downloaded loses the flag when caching is
                                // disabled or its file is missing.
                                if (cacheItem.keep) {
                                    if (!(cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(fileName, false);
                                        playlistChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED state without the flag gets the flag when the
                                    // file exists; otherwise the record resets to NONE.
                                    if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(fileName, true);
                                    } else {
                                        activity.audioCacheService.setStatus(fileName, CacheItem.CacheState.NONE);
                                    }
                                    playlistChanged = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued downloadable items that are not
                                // live streams are sent to the cache.
                                if (cacheAll && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.playerType.isLiveStream()) {
                                        activity.audioCacheService.startDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!sameFile || !currentCopy)) {
                                    // A stale PLAYING or STREAMING state on a row that is not the
                                    // service's current item is reset to STOPPED.
                                    activity.audioCacheService.setStatus(fileName, CacheItem.CacheState.STOPPED);
                                    playlistChanged = true;
                                }
                            }

                            // The row the service is on gets STREAMING, PLAYING or PAUSED to match
                            // the service, so the adapter can mark it.
                            if (sameFile && currentCopy) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(fileName, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(fileName, CacheItem.CacheState.PLAYING);
                                    }
                                    playlistChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(fileName, CacheItem.CacheState.PAUSED);
                                    playlistChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded-flag reconciliation runs; playing
                    // states are left unchanged.
                    for (int i = 0, len = activity.playlist.size(); i < len && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fileName = item.uri;
                            if (activity.audioCacheService.hasItem(fileName)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fileName);
                                if (cacheItem.keep) {
                                    if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(fileName, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(fileName, true);
                                    } else {
                                        activity.audioCacheService.setStatus(fileName, CacheItem.CacheState.NONE);
                                    }
                                }
                                playlistChanged = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(playlistChanged);
        }

        /**
         * Redraws the list only when something changed and the task was not cancelled meanwhile.
         */
        @Override
        protected final void onPostExecute(Object o) {
            Boolean result = (Boolean)o;
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * On connect it stores the cache service and tells it which index and playlist cache files to
     * use; on disconnect it clears the bound flag and pendingLoader, but keeps audioCacheService.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).service.get();
            cacheBound = true;
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.loadCache(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingLoader = null;
        }
    };

    /**
     * Every broadcast is ignored unless the service is playing this activity's playlist, so events
     * from another screen's playlist never change this UI.
     */
    public class AudioServiceReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) return;

            if ("com.quaririx.eid.al.fitr.takbeer.mecca.offline.broadcast.STATE_CHANGED".equals(action)) {
                String newState = intent.getStringExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.STATE");
                intent.getIntExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name, so the service must always
                // send a valid PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(newState);
                switch (state) {
                    // Preparing shows the new title and the pause button at once and rewinds the
                    // bar before any position is known.
                    case Preparing:
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        startTitleBlink();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        startTitleBlink();
                        break;

                    // Paused shows the play button and starts the blinking time label.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null) blinkController.start();
                        break;

                    case Stopped:
                        if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        // Clears the title after a stop unless the no_track placeholder is already
                        // shown.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) setTrackTitle("");
                        break;

                    default:
                        break;
                }
                // The list is redrawn after every state change so row markers follow playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();

            } else if ("com.quaririx.eid.al.fitr.takbeer.mecca.offline.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates move the bar and label directly, without asking the service.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.quaririx.eid.al.fitr.takbeer.mecca.offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes the no_track placeholder; while the service is stopped and
                // a real title is shown, the text is blanked instead, matching the Stopped
                // handling.
                String text = intent.getStringExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                           statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }

                setTrackTitle(text);
            } else if ("com.quaririx.eid.al.fitr.takbeer.mecca.offline.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.quaririx.eid.al.fitr.takbeer.mecca.offline.broadcast.ERROR".equals(action)) {
                // Error messages replace the title; a missing message leaves it unchanged.
                String error = intent.getStringExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.ERROR_MESSAGE");
                if (error != null) setTrackTitle(error);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.quaririx.eid.al.fitr.takbeer.mecca.offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.quaririx.eid.al.fitr.takbeer.mecca.offline.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the playlist manager's results. isSame is computed before the playlist field is
     * replaced, so it reflects whether the service held the old playlist or none. Both load and
     * expand adopt the new playlist with the persisted modes, sync it with the service, refresh
     * the list and indicators, and hand it to the service when isSame holds.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            boolean isSame;
            if ("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522354.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // True when the service holds no playlist or the same one as before; false when
                // the service is not bound, which also guards the audioService use below.
                isSame = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio522354_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Only a load saves here; an expansion is saved by the manager because
                    // launchPlaylistExpand asks for SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    if (isSame) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null) blinkController.start();
                    }
                }
            } else if ("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522354.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expanding the playlist from resources.
                launchPlaylistExpand();
            } else if ("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522354.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                isSame = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio522354_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isSame) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops even when no playlist came back.
                stopRefreshSpinner();
            } else if ("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522354.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522354.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name is turned back into a PlaylistStatus; only ERROR_EXPANDING has
                // an effect, stopping the spinner started for that expansion.
                String statusString = intent.getStringExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;

                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }
}
