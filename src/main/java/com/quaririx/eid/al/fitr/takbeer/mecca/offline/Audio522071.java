/*
 * Runs one audio player screen whose track list comes from resource arrays, either built directly
 * in onCreate or loaded and expanded through Audio522071_PlaylistManager, whose results arrive as
 * local broadcasts handled by PlaylistManagerReceiver. Playback itself happens in AudioService,
 * which onStart binds and onStop unbinds. The activity hands its Playlist to the service and
 * mirrors the service's state into the seek bar, time labels, title, play/pause buttons and row
 * list, through serviceConnection, progressRunnable and AudioServiceReceiver. Shuffle and repeat
 * modes are stored in a named SharedPreferences file and applied to both the activity's and the
 * service's playlist. A row's context menu drives ringtone setting behind a two-step permission
 * chain, sharing, a two-dialog track-info fetch and cache download actions.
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
 * The three interfaces connect this activity to its views and its list rows. Transport and
 * indicator buttons report taps through onClick. PlaylistAdapter reports row taps through
 * onItemClick and asks onCreateTrackContextMenu to build each row's long-press menu.
 */
public class Audio522071 extends AndromoActivity implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.OnTrackContextMenuListener {

	/**
	 * Holds the metadata task started by onPrepareDialog for progress dialog 3. showTrackInfo and
	 * the progress dialog's cancel listener set it back to null, and onDestroy cancels it if it is
	 * still running.
	 */
	TrackInfoTask trackInfoTask;
	private CacheSyncTask cacheSyncTask;
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	/**
	 * When the cache service connects, switchCache("audio_cache.dat") is called before loadCache
	 * loads this screen's own cache file. Disconnecting clears the bound flag and drops
	 * playlistLoader.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder is a ServiceBinder whose service reference is unwrapped with get(). The
			// cast assumes that the service behind this connection is an AudioCacheService.
			Audio522071.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
			Audio522071.this.cacheServiceBound = true;
			Audio522071.this.audioCacheService.switchCache("audio_cache.dat");
			Audio522071.this.audioCacheService.loadCache("Audio522071_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			Audio522071.this.cacheServiceBound = false;
			Audio522071.this.playlistLoader = null;
		}
	};
	private SetRingtoneReceiver setRingtoneReceiver;
	private LocalBroadcastManager broadcastManager;
	protected RecyclerView recyclerView;
	private static boolean sFirstRun = true;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * The value -1 means the label id has not been looked up yet. onCreate fills it from
	 * AppLabels, and both share paths use it to build their fallback text when a track yields no
	 * description.
	 */
	int appLabelId;
	/**
	 * When this is true and both the playlist and the service are present, track 0 is played if
	 * the service is stopped, or paused on another list. The flag is then cleared, either in
	 * onServiceConnected or in refreshPlaylistAdapter. onCreate resets it to false.
	 */
	private boolean refreshOnStart;
	/**
	 * Is true while track-info dialog 2 is open. It is cleared by the dialog's OK button and
	 * cancel listener, and it is saved and restored across recreation as "ShowingTrackInfo".
	 */
	boolean showingTrackInfo;
	/**
	 * The track whose info is being fetched for dialog 3. onPrepareDialog reads it to choose the
	 * fetch task, and it is saved as the parcelable "GettingTrackInfo", so a fetch still in
	 * progress survives recreation.
	 */
	AudioItem pendingTrackItem;
	/**
	 * isNewTrackInfo compares a URI against this field. A live stream whose URI equals it skips
	 * the network fetch and shows empty stats instead. Because the field is volatile, a write on a
	 * worker thread is visible to the main thread.
	 */
	volatile String lastBadHtml;
	/**
	 * The vertical scroll offset of dialog 2's scroll view. onSaveInstanceState captures it while
	 * the dialog is shown, and onPrepareDialog scrolls back to it. showTrackInfo resets it to 0
	 * for new content.
	 */
	int trackInfoScrollY;
	/**
	 * Is true when the resource arrays describe a playlist that must be expanded by the playlist
	 * manager, as judged by Playlist.isExpandable. It decides whether onRestart reloads and
	 * whether onStop saves.
	 */
	private boolean playlistExpandable;
	/**
	 * Controls whether onCreateOptionsMenu keeps the refresh item at all. It is set true whenever
	 * the playlist is expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * Records that a refresh animation was requested before the refresh menu item existed.
	 * onCreateOptionsMenu replays the request once the item has been found.
	 */
	private boolean startProgressPending;
	private MenuItem refreshMenuItem;
	/**
	 * The pending ringtone request type: 1 for ringtone, 2 for notification and 3 for alarm. It
	 * doubles as the runtime permission request code. The value -1 means nothing is pending.
	 */
	private int pendingPermissionRequest;
	/**
	 * The track index that goes with pendingPermissionRequest. The two fields are set together and
	 * reset to -1 together, so onActivityResult checks both before it resumes the request.
	 */
	private int pendingPermissionResult;
	private Playlist playlist;
	private AudioService audioService;
	/**
	 * Is set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
	 */
	private boolean retainingInstance;
	protected LinearLayoutManager layoutManager;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * A copy of the last title passed to setTrackTitle. Several places compare it with the
	 * no_track string to decide whether a real title should be kept or replaced. It is saved as
	 * "StatusText".
	 */
	private String statusText;
	private View trackInfoView;
	private Playlist.PlaylistLoader playlistLoader;
	private PlayerType playerType;

	/**
	 * One helper shared by all instances. isParentReachable asks it whether the parent screen can
	 * be reached.
	 */
	private static AndromoActivity.ActivityHelper parentReachability;

	static {
		parentReachability = new AndromoActivity.ActivityHelper();
	}

	/**
	 * Initializes fields declared further down the class. The field initializers above, including
	 * cacheServiceConnection, have already run before this body starts.
	 */
	public Audio522071() {
		this.appLabelId = -1;
		// Both permission fields start at the "nothing pending" sentinel.
		this.pendingPermissionRequest = -1;
		this.pendingPermissionResult = -1;
		// This default holds only until onStart reads the player type from PodcastPreferences.
		this.playerType = PlayerType.STREAM;
		this.toast = null;
		// Both colors start at the same constant. applyToolbarTheme replaces them during onCreate,
		// and again whenever onToolbarSwatchReady runs.
		this.accentColor = -536870913;
		this.inactiveColor = -536870913;
		this.serviceBound = false;
		this.serviceBinding = false;
		this.ringtoneMenuEnabled = true;
		this.notificationMenuEnabled = true;
		this.alarmMenuEnabled = true;
		this.shareMenuEnabled = true;
		this.showShareAction = true;
		this.timeBlinkVisible = false;
		// An activity is constructed on the main thread, so this Handler posts to the main looper.
		// showTrackInfo depends on that to touch dialogs from task callbacks.
		this.handler = new Handler();
		// Stays -1 until onCreate reads the rotation of the default display.
		this.displayRotation = -1;
		// The value -1 means no auto-play was requested. onCreate overwrites it from the
		// "AutoPlayTrack" intent extra.
		this.autoPlayTrack = -1;
		// This is the AudioService connection. It stores the service, refreshes the UI, restarts
		// the pause blink, reconciles the two playlists, consumes any pending auto-play request
		// and redraws both mode indicators.
		this.serviceConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(ComponentName className, IBinder service) {
				Audio522071.this.audioService = (AudioService) ((ServiceBinder) service).service.get();
				Audio522071.this.serviceBound = true;
				// The controls are refreshed first, so the seek bar and buttons show the service's
				// state before the playlists are reconciled and any auto-play starts.
				Audio522071.this.refreshPlaybackUi();
				// A service that is paused on this activity's list resumes the blinking time
				// label, so a reconnect looks the same as a live pause broadcast.
				if (Audio522071.this.audioService != null && Audio522071.this.isPlayingCurrentPlaylist() && Audio522071.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
					if (Audio522071.this.timeBlinker != null) {
						Audio522071.this.timeBlinker.start();
					}
				}
				if (Audio522071.this.playlist != null && Audio522071.this.audioService != null) {
					Playlist servicePlaylist = Audio522071.this.audioService.getPlaylist();
					// When the service has no tracks it receives this list with auto-play off, so
					// it holds the list without starting playback.
					if (servicePlaylist == null || servicePlaylist.size() == 0) {
						Audio522071.this.audioService.setPlaylist(Audio522071.this.playlist);
						Audio522071.this.audioService.startIndex = 0;
						Audio522071.this.audioService.setAutoPlay(false);
					} else if (Audio522071.this.playlist.isSamePlaylist(servicePlaylist)) {
						Audio522071.this.playlist = servicePlaylist;
						Audio522071.this.audioService.startIndex = 0;
						Audio522071.this.audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) Audio522071.this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
					// An explicit auto-play track takes priority over refreshOnStart, and both
					// requests are consumed. Example: a launch with AutoPlayTrack=3 calls
					// playTrack(3), then sets autoPlayTrack back to -1 and refreshOnStart to
					// false.
					if (Audio522071.this.autoPlayTrack >= 0) {
						Audio522071.this.playTrack(Audio522071.this.autoPlayTrack);
						Audio522071.this.autoPlayTrack = -1;
						Audio522071.this.refreshOnStart = false;
					} else if (Audio522071.this.refreshOnStart) {
						Audio522071.this.playTrack(0);
						Audio522071.this.refreshOnStart = false;
					}
				}
				// The indicators are drawn from the saved preferences, not from the service, so
				// they match what getSavedShuffleMode and getSavedRepeatMode return elsewhere.
				Audio522071.this.updateShuffleIndicator(Audio522071.this.getSavedShuffleMode());
				Audio522071.this.updateRepeatIndicator(Audio522071.this.getSavedRepeatMode());
			}

			@Override
			public final void onServiceDisconnected(ComponentName arg0) {
				// Only the bound flag is cleared here. The audioService reference and
				// serviceBinding are left as they are.
				Audio522071.this.serviceBound = false;
			}
		};
		// Each run flips the current-time label between visible (0) and invisible (4). Example:
		// with timeBlinkVisible false, the label is hidden and the flag becomes true, so the next
		// run shows the label again.
		this.timeBlinker = new Blinker(new Runnable() {
			@Override
			public final void run() {
				if (Audio522071.this.currentTimeView != null) {
					Audio522071.this.currentTimeView.setVisibility(Audio522071.this.timeBlinkVisible ? 0 : 4);
					Audio522071.this.timeBlinkVisible = !Audio522071.this.timeBlinkVisible;
				}
			}
		});
		// Polls the service once a second while it plays. The runnable reposts itself through
		// seekBar.postDelayed only while isPlaying is true, so the loop ends by itself after a
		// pause or stop. A position of -1 shows "0:00".
		this.progressRunnable = new Runnable() {
			@Override
			public final void run() {
				if (Audio522071.this.audioService != null && Audio522071.this.seekBar != null) {
					int position = Audio522071.this.audioService.getPosition();
					if (position != -1) {
						Audio522071.this.seekBar.setProgress(position);
						Audio522071.this.setCurrentTimeText(TimeFormatter.format(position));
					} else {
						Audio522071.this.seekBar.setProgress(position);
						Audio522071.this.setCurrentTimeText("0:00");
					}
					if (Audio522071.this.audioService.isPlaying()) {
						Audio522071.this.seekBar.postDelayed(Audio522071.this.progressRunnable, 1000L);
					}
				}
			}
		};
	}

	/**
	 * Builds share text for a track, naming only the parts it has: title (album, artist, year).
	 * Example: title "A", no album, artist "B", year "1999" gives "A (B, 1999)". A track without a
	 * title falls back to its URI. An empty result returns "" so that callers use the app label
	 * instead.
	 */
	private String describeTrack(AudioItem track) {
		String str = "";
		if (track != null) {
			String title = track.title;
			if (title != null && title.length() > 0) {
				String album = track.album;
				String artist = track.artist;
				String year = track.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// When none of the three parts is present, the parentheses are left out and the
				// bare title is used.
				if (hasAlbum || hasArtist || hasYear) {
					String title2 = title + " (";
					if (hasAlbum) {
						title2 += album;
						if (hasArtist) {
							title2 += ", " + artist;
						}
						if (hasYear) {
							title2 = title2 + ", " + year;
						}
					} else if (hasArtist) {
						title2 += artist;
						if (hasYear) {
							title2 = title2 + ", " + year;
						}
					} else if (hasYear) {
						title2 += year;
					}
					title = title2 + ")";
				}
				// At this point the title is non-empty, so a remote track always becomes the
				// title, a space and then the URI. A local track keeps only the title.
				str = track.isRemote() ? (title.length() > 0 ? title + " " : title) + track.uri : title;
			} else {
				String title3 = track.uri;
				if (title3 != null && title3.length() > 0) {
					str = track.uri;
				}
			}
		}
		// Non-empty text is wrapped in the listening_to format string, while empty text stays ""
		// so callers can tell that no description could be made.
		return str.length() > 0 ? getString(R.string.listening_to, str) : "";
	}

	/**
	 * Second step of the ringtone permission chain, after WRITE_SETTINGS. It stores the type and
	 * index first. If storage write access is already granted, the ringtone is set at once and the
	 * pending fields are cleared. Otherwise access is requested, after a confirm dialog when a
	 * rationale should be shown, and onRequestPermissionsResult finishes the job.
	 */
	private void ensureWriteStoragePermission(int type, int trackIndex) {
		this.pendingPermissionRequest = type;
		this.pendingPermissionResult = trackIndex;
		// 0 is PackageManager.PERMISSION_GRANTED, so any other value means write access has not
		// been granted yet.
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						// -1 is DialogInterface.BUTTON_POSITIVE and -2 is BUTTON_NEGATIVE.
						// showConfirmDialog wires one listener to both buttons, so `which` tells
						// them apart. Every path except OK abandons the request.
						switch (which) {
							case -2:
								Audio522071.this.pendingPermissionRequest = -1;
								Audio522071.this.pendingPermissionResult = -1;
								return;
							case -1:
								// The request code is the pending type (1 to 3), which
								// onRequestPermissionsResult uses to choose the ringtone type.
								ActivityCompat.requestPermissions(Audio522071.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio522071.this.pendingPermissionRequest);
								return;
							default:
								Audio522071.this.pendingPermissionRequest = -1;
								Audio522071.this.pendingPermissionResult = -1;
								return;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						Audio522071.this.pendingPermissionRequest = -1;
						Audio522071.this.pendingPermissionResult = -1;
					}
				});
				return;
			}
			// With no rationale needed, the system prompt is shown directly. The pending fields
			// stay set until the permission result arrives.
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
			return;
		}
		// Request types map to ringtone types as 1→1, 2→2 and 3→4, which getRingtoneTypeName names
		// as ringtone, notification sound and alarm sound.
		switch (type) {
			case 1:
				startSetRingtone(trackIndex, 1);
				break;
			case 2:
				startSetRingtone(trackIndex, 2);
				break;
			case 3:
				startSetRingtone(trackIndex, 4);
				break;
		}
		this.pendingPermissionRequest = -1;
		this.pendingPermissionResult = -1;
	}


	/**
	 * Asks the playlist manager service to load the saved playlist JSON, passing the given maximum
	 * age in milliseconds. The outcome arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast, which PlaylistManagerReceiver handles.
	 */
	private void loadPlaylist(long refreshIntervalMs) {
		Intent intent = new Intent("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522071.PlaylistManager.action.LOAD", null, this, Audio522071_PlaylistManager.class);
		intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.FILENAME", "Audio522071_playlist.json");
		intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", refreshIntervalMs);
		startService(intent);
	}

	/**
	 * Callback target of the metadata tasks. Task references are cleared at once, and all dialog
	 * work is posted to the main-thread handler. It dismisses progress dialog 3, fills the info
	 * fields and shows dialog 2. Without a handler nothing is shown.
	 */
	void showTrackInfo(final AudioItem item, final StreamStats stats) {
		this.trackInfoTask = null;
		this.pendingTrackItem = null;
		Handler handler = this.handler;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					Audio522071.this.removeDialog(3);
					String shoutcastInfo = "";
					// The stats are compared by reference with StreamStats.empty(). The empty
					// stats that onPrepareDialog passes for a repeated live URI therefore show
					// only the item title.
					if (stats != null && stats != StreamStats.empty()) {
						String newLine = System.getProperty("line.separator");
						if (stats.getSongTitle().length() > 0) {
							// A stream's current song is placed under the item title, after a
							// blank line.
							Audio522071.this.trackInfoTitle = item.title + newLine + newLine + stats.getSongTitle();
						} else {
							Audio522071.this.trackInfoTitle = item.title;
						}
						// Builds one line each for online status, current and unique listeners,
						// peak listeners, maximum listeners and bitrate. Any non-zero online value
						// selects the online string.
						StringBuilder info = new StringBuilder().append(Audio522071.this.getString(stats.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newLine).append(Audio522071.this.getString(R.string.metadata_current_listeners, Integer.valueOf(stats.currentListeners), Integer.valueOf(stats.uniqueListeners))).append(newLine).append(Audio522071.this.getString(R.string.metadata_peak_listeners, Integer.valueOf(stats.peakListeners))).append(newLine).append(Audio522071.this.getString(R.string.metadata_max_listeners, Integer.valueOf(stats.maxListeners))).append(newLine);
						shoutcastInfo = info.append(Audio522071.this.getString(R.string.metadata_bitrate, Integer.valueOf(stats.bitrate))).toString();
					} else {
						Audio522071.this.trackInfoTitle = item.title;
					}
					Audio522071.this.trackInfoShoutcast = shoutcastInfo;
					// Artist, album and year are blanked, so onPrepareDialog hides those three
					// sections for info shown through this path.
					Audio522071.this.trackInfoArtist = "";
					Audio522071.this.trackInfoAlbum = "";
					Audio522071.this.trackInfoYear = "";
					Audio522071.this.trackInfoDescription = item.description;
					Audio522071.this.trackInfoScrollY = 0;
					Audio522071.this.showingTrackInfo = true;
					Audio522071.this.showDialog(2);
					Audio522071.this.isNewTrackInfo(item.uri);
				}
			});
		}
	}

	/**
	 * SEQUENTIAL and unknown modes get the plain shuffle icon with the inactive tint. SHUFFLE
	 * keeps the current drawable and gets the accent tint. Nothing happens when the button is not
	 * in the layout.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		int color;
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (mode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = this.inactiveColor;
					break;
				case SHUFFLE:
					color = this.accentColor;
					break;
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}


	/**
	 * Applies a shuffle mode to the activity's playlist and to the service's playlist, redraws the
	 * indicator, saves the mode and optionally shows a toast. A null or empty message, as passed
	 * from the options menu, shows nothing.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// Choosing SHUFFLE reshuffles the activity's list every time, even if it was
				// shuffled before.
				this.playlist.shuffle();
			}
		}
		Playlist audioPlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
		if (audioPlaylist != null) {
			audioPlaylist.shuffleMode = shuffleMode;
			// The service's list is shuffled separately only when its order differs from the
			// activity's. If both refer to the shuffled list just produced, it is not shuffled a
			// second time.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !audioPlaylist.hasSameOrder(this.playlist))) {
				audioPlaylist.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so a getSavedShuffleMode call right after this
				// already sees the new name.
				prefsEditor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}


	/**
	 * OFF and unknown modes show the plain repeat icon with the inactive tint. ONE_TRACK shows the
	 * repeat-one icon and ALL_TRACKS the plain icon, both with the accent tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			switch (mode) {
				case OFF:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
				case ONE_TRACK:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
					return;
				case ALL_TRACKS:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					// This SRC_IN accent filter replaces the primary-color filter set on the line
					// above, so the accent color is what remains on the view.
					repeatButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
					return;
				default:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
		}
	}


	/**
	 * Pushes the repeat mode to the service first and then to the activity's playlist. It then
	 * redraws the indicator, saves the mode name under REPEAT_MODE and optionally shows a toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", repeatMode.name());
				prefsEditor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * OK and Cancel share clickListener, and the caller switches on `which`. Dismissing the dialog
	 * with back or an outside tap goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Button views are looked up lazily and cached in fields.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean showPause = true;
		// Pause is shown only while the service plays this activity's playlist. Exactly one of the
		// two buttons is visible.
		if (!isPlaying || !isPlayingCurrentPlaylist()) {
			showPause = false;
		}
		if (this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (showPause) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (showPause) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Is false when no cache service is bound or the name is null or empty. Otherwise it checks
	 * whether the file at the cache service's path for that name exists on disk.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Is true for any non-null URI except the one stored in lastBadHtml.
	 */
	private boolean isNewTrackInfo(String uri) {
		return uri != null && !uri.equals(this.lastBadHtml);
	}

	/**
	 * First step of the ringtone permission chain, used when WRITE_SETTINGS is missing. After the
	 * user confirms, the system screen for this package's write-settings access is opened with
	 * request code 50, and onActivityResult continues with ensureWriteStoragePermission using the
	 * stored type and index.
	 */
	private void requestWriteSettingsPermission(int type, int trackIndex) {
		this.pendingPermissionRequest = type;
		this.pendingPermissionResult = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case -2:
						Audio522071.this.pendingPermissionRequest = -1;
						Audio522071.this.pendingPermissionResult = -1;
						return;
					case -1:
						Intent requestIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						requestIntent.setData(Uri.parse("package:com.quaririx.eid.al.fitr.takbeer.mecca.offline"));
						Audio522071.this.startActivityForResult(requestIntent, 50);
						return;
					default:
						Audio522071.this.pendingPermissionRequest = -1;
						Audio522071.this.pendingPermissionResult = -1;
						return;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				Audio522071.this.pendingPermissionRequest = -1;
				Audio522071.this.pendingPermissionResult = -1;
			}
		});
	}

	// Copies the service's current track position into the loaded playlist before handing it to the service
	private void syncServicePlaylist(Playlist loadedPlaylist) {
		// Does nothing unless both a bound service and a loaded list exist.
		if (this.audioService != null && loadedPlaylist != null) {
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// When the service list is equal to the activity's list, index matching is skipped
				// and only the playback state is copied.
				if (!servicePlaylist.equals(this.playlist)) {
					if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
						// The service is playing an unrelated list, so it keeps that list and the
						// loaded one is not handed over.
						return;
					}
					int currentTrackIndex = servicePlaylist.getCurrentIndex();
					// The service's own index is trusted only if the item at that index is the
					// service's current item. Otherwise the current item is looked up in the
					// loaded list, first as an item and then by URI. Example: if the current item
					// now sits at index 5 of the loaded list, index 5 is used.
					if (currentTrackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrackIndex), this.audioService.getCurrentItem())) {
						AudioItem audioItem = this.audioService.getCurrentItem();
						if (audioItem != null) {
							currentTrackIndex = loadedPlaylist.indexOf(audioItem);
							if (currentTrackIndex == -1) {
								currentTrackIndex = loadedPlaylist.indexOfUri(audioItem.uri);
							}
						} else {
							currentTrackIndex = -1;
						}
					}
					// An index of -1, or any index outside the loaded list, leaves the loaded
					// list's own current index unchanged.
					if (loadedPlaylist.isValidIndex(currentTrackIndex)) {
						loadedPlaylist.setCurrentIndex(currentTrackIndex);
					}
				}
				loadedPlaylist.playbackState = this.audioService.getPlaybackState();
			}
			// The loaded list is handed over even when the service had no playlist. In that case
			// no playback state was copied onto it.
			this.audioService.setPlaylist(loadedPlaylist);
			this.audioService.startIndex = 0;
		}
	}


	/**
	 * One Toast is reused and only its text is replaced, so a quick run of messages updates a
	 * single toast instead of queueing several.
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
	private Toast toast;
	/**
	 * A color of -1 derives the accent from the toolbar theme's text color. Any other value is
	 * used as the accent. The inactive color comes from the themed context when the toolbar_theme
	 * attribute resolves, and otherwise equals the accent. The accent then tints transport buttons
	 * and time texts.
	 */
	private void applyToolbarTheme(int color) {
		if (color == -1) {
			int tbTheme2 = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (tbTheme2 != 0) {
				this.accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, tbTheme2));
			}
		} else {
			this.accentColor = color;
		}
		this.inactiveColor = this.accentColor;
		int tbTheme3 = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (tbTheme3 != 0) {
			this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, tbTheme3), this.accentColor);
		}
		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(this.accentColor);
		}
		TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null) {
			timeCurrentView.setTextColor(this.accentColor);
		}
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
		// Both mode indicators get the inactive tint here. updateShuffleIndicator and
		// updateRepeatIndicator apply the mode-specific tint when they run later.
		if (shuffleButton != null) {
			shuffleButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalView = (TextView) findViewById(R.id.time_total);
		if (totalView != null) {
			totalView.setTextColor(this.accentColor);
		}
	}

	private final Handler handler;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * menuId is a track index, and ringtoneType is one of 1, 2 or 4. The method needs mounted
	 * external storage and a valid non-live track, and a phone radio when setting a ringtone. It
	 * then hands the item, its folder and the type to SetRingtoneService. Every branch inside the
	 * storage check returns, so the last toast is reached only without mounted storage.
	 */
	private void startSetRingtone(int menuId, int ringtoneType) {
		if ("mounted".equals(Environment.getExternalStorageState())) {
			Playlist list = this.playlist;
			AudioItem item = null;
			if (list != null) {
				if (list.isValidIndex(menuId)) {
					item = this.playlist.getItem(menuId);
				}
				if (item != null) {
					if (item.playerType.isLiveStream()) {
						// Live streams are refused for every ringtone type.
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					} else if (!isPhoneAvailable() && ringtoneType == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
						intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
						return;
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					return;
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	}

	/**
	 * Looks up the total-time label lazily and updates it when it exists.
	 */
	private void setTotalTimeText(String text) {
		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (this.totalTimeView != null) {
			this.totalTimeView.setText(text);
		}
	}

	/**
	 * Moves the activity's cursor to the given index, reads the track through the adapter, hands
	 * the playlist to the service with auto-play off and sends the play action with TRACK_INDEX.
	 * The adapter and the playlist share positions. Nothing is sent when the adapter has no item
	 * there or no service is bound.
	 */
	private void playTrack(int index) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		AudioItem track = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if (track != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.startIndex = 0;
			this.audioService.setAutoPlay(false);
			Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.TRACK_INDEX", index);
			startService(intent);
			// Dropping the cached title view makes the next refreshPlaybackUi look it up again and
			// rewrite the title from the service's now-playing text.
			this.trackTitleView = null;
			if (!this.serviceBound) {
				this.serviceBinding = true;
				// serviceBinding marks the bind as in progress
				// so onStart does not bind a second time; onServiceConnected then refreshes the
				// UI.
				bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			// The service is already bound, so the controls are refreshed right away. A fresh bind
			// refreshes them in onServiceConnected instead.
			refreshPlaybackUi();
		}
	}

	/**
	 * Looks up the current-time label lazily. The same view is the one that timeBlinker toggles.
	 */
	private void setCurrentTimeText(String text) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(text);
		}
	}

	/**
	 * Returns "audio_event", derived from the activity type string.
	 */
	private static String getActivityEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	private int accentColor;
	private int inactiveColor;
	private boolean serviceBound;
	private boolean serviceBinding;
	private ServiceConnection serviceConnection;
	private Blinker timeBlinker;
	private Runnable progressRunnable;
	private boolean ringtoneMenuEnabled;
	private boolean notificationMenuEnabled;
	private boolean alarmMenuEnabled;
	private boolean shareMenuEnabled;
	private boolean showShareAction;
	private boolean timeBlinkVisible;
	private int displayRotation;
	private int autoPlayTrack;

	/**
	 * Converts a ringtone type to the label used in toasts. Callers pass only 1, 2 or 4, and any
	 * other value throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		switch (ringtoneType) {
			case 1:
				return getString(R.string.ringtone);
			case 2:
				return getString(R.string.notification_sound);
			case 4:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
	}


	/**
	 * The text goes to statusText even when the view is missing, so onSaveInstanceState still
	 * saves it and the comparisons with no_track still work.
	 */
	private void setTrackTitle(String title) {
		this.statusText = title;
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(title);
		}
	}

	/**
	 * Row taps with a negative id are ignored. Any other id is treated as a playlist index.
	 */
	@Override
	public void onItemClick(int trackId) {
		if (trackId >= 0) {
			playTrack(trackId);
			getActivityEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Publishes a playlist built from the same key, saved modes and owner class used in onCreate,
	 * then asks the manager to expand it from the four resource arrays and save the result to the
	 * JSON file. PLAYLIST_EXPANDED or an expansion error later stops the refresh animation started
	 * here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522071.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio522071_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.playlistKey = "Audio522071/playlist_961645_592877_522071";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getSavedShuffleMode();
		builder.repeatMode = getSavedRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio522071_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio522071_track_files);
		intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio522071_track_titles);
		intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio522071_track_descriptions);
		intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio522071_track_types);
		intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.FILENAME", "Audio522071_playlist.json");
		intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * The first call creates the adapter and later calls swap the playlist. Auto-play runs only
	 * when the service is stopped, or paused on a different list, so a paused track in this list is
	 * not restarted.
	 */
	void refreshPlaylistAdapter() {
		// Does nothing until onCreate has assigned recyclerView.
		if (this.recyclerView == null) {
			return;
		}
		if (this.recyclerView.getAdapter() == null) {
			this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio522071));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(this.playlist);
			}
		}
		// Restores the first visible row that saveScrollState stored under "listIndex" in this
		// activity's private preferences, and scrolls to row 0 when nothing was saved.
		SharedPreferences prefs = getPreferences(0);
		if (prefs != null) {
			int firstItem = prefs.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(firstItem);
			}
		}
		// Without both a playlist and a service, the auto-play flags stay set and
		// onServiceConnected consumes them later.
		if (this.playlist != null && this.audioService != null) {
			if (this.autoPlayTrack >= 0) {
				boolean isSamePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				// Playback starts only if the service is stopped, or paused on a different list. A
				// track paused in this list is not restarted, yet the request is still consumed.
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !isSamePlaylist)) {
					playTrack(this.autoPlayTrack);
				}
				this.autoPlayTrack = -1;
			} else {
				// Neither auto-play request is pending, so the method returns without touching the
				// playback state.
				if (!this.refreshOnStart) {
					return;
				}
				boolean isSamePlaylist2 = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !isSamePlaylist2)) {
					playTrack(0);
				}
			}
			this.refreshOnStart = false;
		}
	}

	/**
	 * A named preferences file holds shuffle and repeat modes, separate from the activity-private
	 * file used for scroll position.
	 */
	private SharedPreferences getPlayerPreferences() {
		return getSharedPreferences("com.quaririx.eid.al.fitr.takbeer.mecca.offline.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Reads REPEAT_MODE, defaulting to OFF. Enum.valueOf returns a constant or throws, so the
	 * fallback to the playlist's mode, then the service's mode, then OFF is reached only when no
	 * preferences object was returned.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (this.playlist != null) {
				return this.playlist.repeatMode;
			}
			if (this.audioService != null) {
				return this.audioService.getRepeatMode();
			}
			return Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	/**
	 * The shuffle counterpart of getSavedRepeatMode. It reads PLAYLIST_MODE, defaults to
	 * SEQUENTIAL and falls back in the same order.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (this.playlist != null) {
				return this.playlist.shuffleMode;
			}
			if (this.audioService != null) {
				return this.audioService.getShuffleMode();
			}
			return Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}


	/**
	 * Saves the first fully visible row, using 0 when no row is fully visible, together with the
	 * playlist's playback state and current index. commit writes synchronously. It runs in onPause
	 * and before a manual refresh.
	 */
	private void saveScrollState() {
		if (this.layoutManager != null) {
			int firstItem = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstItem == -1) {
				firstItem = 0;
			}
			SharedPreferences prefs = getPreferences(0);
			if (prefs != null) {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null) {
					prefsEditor.putInt("listIndex", firstItem);
					if (this.playlist != null) {
						prefsEditor.putString("playerState", this.playlist.playbackState.name());
						prefsEditor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					prefsEditor.commit();
				}
			}
		}
	}

	/**
	 * Is true only when a service is bound and it holds a list that isSamePlaylist matches to the
	 * activity's list. Every service-driven UI update is gated on this.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
	}

	/**
	 * Before API 23 no WRITE_SETTINGS grant exists at runtime, so access counts as granted.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	private boolean isPhoneAvailable() {
		// A missing manager counts as a phone.
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Disables the refresh menu item while work is in progress. If the menu is not built yet, the
	 * request is only recorded, and onCreateOptionsMenu applies it later.
	 */
	void startRefreshAnimation() {
		if (this.refreshMenuItem != null) {
			this.refreshMenuItem.setEnabled(false);
			this.startProgressPending = false;
			return;
		}
		this.startProgressPending = true;
	}

	/**
	 * Re-enables the refresh item and drops any pending start request.
	 */
	private void stopRefreshAnimation() {
		if (this.refreshMenuItem != null) {
			this.refreshMenuItem.setEnabled(true);
		}
		this.startProgressPending = false;
	}

	/**
	 * Brings all playback controls in line with the service. The seek bar is looked up again on
	 * each call because onStop drops the reference. When the service is not playing this list,
	 * everything is reset to an idle "no track" state.
	 */
	private void refreshPlaybackUi() {
		this.seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			if (this.audioService == null || !isPlayingCurrentPlaylist()) {
				this.seekBar.setEnabled(false);
				this.seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTimeBlink();
				// The rows are redrawn so that no row still shows itself as playing.
				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
					return;
				}
				return;
			}
			this.seekBar.setEnabled(true);
			// The seek range and times are set only once the service reports a prepared track.
			// Before that the bar stays enabled at 0.
			if (this.audioService.isPrepared()) {
				this.seekBar.setMax(this.audioService.getDuration());
				// The title is overwritten only when there is no view yet, no text yet or just the
				// no_track placeholder. A title received through a broadcast is not replaced.
				if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
					String trackTitle = this.audioService.getNowPlayingText();
					setTrackTitle(trackTitle);
				}
				int position = this.audioService.getPosition();
				// A position or duration of -1 means none is known, and "0:00" is shown instead.
				if (position != -1) {
					this.seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					this.seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
				int duration = this.audioService.getDuration();
				if (duration != -1) {
					setTotalTimeText(TimeFormatter.format(duration));
				} else {
					setTotalTimeText("0:00");
				}
				if (this.audioService.isPlaying()) {
					// Starts the one-second polling loop, which ends by itself once the service
					// stops playing.
					this.seekBar.postDelayed(this.progressRunnable, 1000L);
				}
			} else {
				this.seekBar.setProgress(0);
			}
			// A new listener is installed on every refresh. Only user drags seek, and only while
			// this list is playing, but the time label follows the drag in every case.
			this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && Audio522071.this.audioService != null) {
						if (Audio522071.this.isPlayingCurrentPlaylist()) {
							Audio522071.this.audioService.seekTo(progress);
						}
						Audio522071.this.setCurrentTimeText(TimeFormatter.format(progress));
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
			// The button state is taken from the service's live isPlaying flag.
			updatePlayPauseButtons(this.audioService.isPlaying());
		}
	}

	/**
	 * Publishes the activity's playlist to the manager, then asks it to write the JSON file. The
	 * PLAYLIST_SAVED broadcast that may follow triggers no handling in PlaylistManagerReceiver.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522071.PlaylistManager.action.SAVE", null, this, Audio522071_PlaylistManager.class);
		intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.FILENAME", "Audio522071_playlist.json");
		Audio522071_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(intent);
	}

	/**
	 * Stops toggling and leaves the time label visible, so a stop never leaves it hidden
	 * mid-blink.
	 */
	void stopTimeBlink() {
		if (this.timeBlinker != null && this.currentTimeView != null) {
			this.timeBlinker.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The group id encodes the action and the item id carries the row position, and
	 * onContextItemSelected decodes them the same way. Group 6 is track info (only for a real
	 * item), 1 is ringtone (only with a phone radio), 2 is notification, 3 is alarm and 4 is
	 * share. Invalid positions produce an empty menu.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (this.playlist != null && this.playlist.isValidIndex(position)) {
			AudioItem item = this.playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (this.ringtoneMenuEnabled && isPhoneAvailable()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (this.notificationMenuEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (this.alarmMenuEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (this.shareMenuEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio522071_activity_title);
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
	 * The parent screens' class names are read from a string-array resource.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Reachability is checked with the "material" key through the shared static helper.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentReachability.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request code 50 returns from the write-settings screen. If access is now granted and a
	 * request is still pending, the chain continues to the storage permission step. Otherwise the
	 * pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (this.pendingPermissionRequest != -1 && this.pendingPermissionResult != -1) {
					ensureWriteStoragePermission(this.pendingPermissionRequest, this.pendingPermissionResult);
				}
			} else {
				this.pendingPermissionRequest = -1;
				this.pendingPermissionResult = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the transport buttons and both mode indicators. Play, pause and stop need a bound
	 * service. Previous and next go to the service only while it plays this list; otherwise they
	 * move the activity's own cursor and redraw the rows without playing anything.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			if (viewId == R.id.play) {
				if (this.audioService != null) {
					// This if has no braces, so it guards only setPlaylist. The startIndex reset
					// and the play intent run whenever the service is bound.
					if (this.playlist != null)
						this.audioService.setPlaylist(this.playlist);
					this.audioService.startIndex = 0;
					Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
					// Playback resumes at the activity's current index, or at 0 when there is no
					// playlist.
					playIntent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					getActivityEventName();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (this.audioService != null) {
					startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
				}
			} else if (viewId == R.id.stop) {
				if (this.audioService != null) {
					startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
			} else if (viewId == R.id.prev) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
				} else if (this.playlist != null) {
					this.playlist.previous();
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
				} else if (this.playlist != null) {
					this.playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
					if (adapter2 != null) {
						adapter2.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.indicator_shuffle) {
				// The shuffle button toggles according to the saved mode, not the service's, so it
				// stays consistent with the indicator drawn from preferences.
				if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				// The repeat button cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, each step with its
				// own toast.
				Playlist.RepeatMode rm = getSavedRepeatMode();
				switch (rm) {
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
	 * Decodes the row position from the item id and the action from the group id. Groups 1 to 3
	 * check WRITE_SETTINGS first and then storage. Group 4 shares, group 6 opens the info fetch,
	 * and groups 11 to 19 handle cache and playback actions for the row's track. Handled groups
	 * return true, while unknown groups and position -1 go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (position != -1) {
			switch (item.getGroupId()) {
				case 1:
					// A disabled menu type falls through to break and still reports the item as
					// handled.
					if (this.ringtoneMenuEnabled) {
						if (canWriteSettings()) {
							ensureWriteStoragePermission(1, position);
							break;
						} else {
							requestWriteSettingsPermission(1, position);
							break;
						}
					}
					break;
				case 2:
					if (this.notificationMenuEnabled) {
						if (canWriteSettings()) {
							ensureWriteStoragePermission(2, position);
							break;
						} else {
							requestWriteSettingsPermission(2, position);
							break;
						}
					}
					break;
				case 3:
					if (this.alarmMenuEnabled) {
						if (canWriteSettings()) {
							ensureWriteStoragePermission(3, position);
							break;
						} else {
							requestWriteSettingsPermission(3, position);
							break;
						}
					}
					break;
				case 4:
					if (this.shareMenuEnabled) {
						Intent intent = null;
						if (this.playlist != null) {
							AudioItem track = this.playlist.getItem(position);
							if (track != null) {
								// An untitled track without a URI gives an empty description, so
								// the share text falls back to the app label.
								String info = describeTrack(track);
								if (info.length() == 0) {
									info = getString(R.string.listening_to, AppLabels.getLabel(this, this.appLabelId));
								}
								intent = new Intent("android.intent.action.SEND");
								intent.setType("text/plain");
								intent.putExtra("android.intent.extra.TEXT", info);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
							break;
						}
					}
					break;
				case 6:
					if (this.playlist != null) {
						AudioItem item2 = this.playlist.getItem(position);
						if (item2 != null) {
							item2.playerType.isLiveStream();
							// The item must be stored before showDialog(3), because
							// onPrepareDialog reads pendingTrackItem to decide which fetch to
							// start.
							this.pendingTrackItem = item2;
							showDialog(3);
							break;
						}
					}
					break;
				case 11:
					if (this.playlist != null) {
						AudioItem track2 = this.playlist.getItem(position);
						if (track2 != null && track2.isCacheable() && !track2.playerType.isLiveStream()) {
							// Each PendingIntent gets its own RequestCodes.next() value.
							// PendingIntent identity includes the request code, so the two intents
							// do not replace each other.
							int requestCode = RequestCodes.next();
							Playlist tracks = this.playlist;
							String trackTitle = track2.title;
							// This is the intent that plays the row once its download completes.
							// It carries the track index, the playlist id and manager prefix, the
							// title when there is one, and a PendingIntent that reloads this
							// screen's playlist JSON.
							Intent actionIntent = new Intent("com.quaririx.eid.al.fitr.takbeer.mecca.offline.audio.action.PLAY", null, this, AudioService.class);
							actionIntent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.TRACK_INDEX", position);
							actionIntent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.PLAYER_TYPE", 0);
							if (tracks != null) {
								actionIntent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.PLAYLIST_ID", tracks.playlistId);
							}
							actionIntent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.PLAYLIST_MANAGER_PREFIX", Audio522071_PlaylistManager.getPrefsPrefix());
							if (trackTitle != null && !trackTitle.isEmpty()) {
								actionIntent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.TITLE", trackTitle);
							}
							Intent loadPlaylistIntent = Audio522071_PlaylistManager.buildLoadIntent(this, "Audio522071_playlist.json");
							actionIntent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));
							PendingIntent notifyIntent = PendingIntent.getService(this, requestCode, actionIntent, 0);
							if (notifyIntent != null) {
								// A bound cache service downloads directly. Otherwise a DOWNLOAD
								// intent with auto-play on carries the same play intent to the
								// cache service.
								if (this.audioCacheService != null) {
									this.audioCacheService.download(track2.uri, false, true, notifyIntent);
								} else {
									Intent intent2 = new Intent("com.quaririx.eid.al.fitr.takbeer.mecca.offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent2.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.FROM_URI", track2.uri);
									intent2.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.AUTOPLAY", true);
									intent2.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.AUTOPLAY_INTENT", notifyIntent);
									startService(intent2);
								}
								getActivityEventName();
								getActivityTitleForAnalytics();
								break;
							} else {
								// Without a PendingIntent the download is not started, and the
								// toast reports that the audio service could not be started.
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								return true;
							}
						}
					}
					break;
				case 12:
					if (this.playlist != null) {
						AudioItem track3 = this.playlist.getItem(position);
						// Group 12 downloads without auto-play, and only for cacheable tracks that
						// are not live streams.
						if (track3 != null && track3.isCacheable() && !track3.playerType.isLiveStream()) {
							if (this.audioCacheService != null) {
								this.audioCacheService.startDownload(track3.uri);
							} else {
								Intent intent3 = new Intent("com.quaririx.eid.al.fitr.takbeer.mecca.offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent3.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.FROM_URI", track3.uri);
								intent3.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.AUTOPLAY", false);
								startService(intent3);
							}
							break;
						}
					}
					break;
				case 13:
					// Cancelling needs a bound cache service, and nothing is sent without one.
					if (this.playlist != null && this.audioCacheService != null) {
						AudioItem track4 = this.playlist.getItem(position);
						if (track4 != null) {
							this.audioCacheService.cancelDownload(track4.uri);
							break;
						}
					}
					break;
				case 14:
				case 15:
					playTrack(position);
					getActivityEventName();
					getActivityTitleForAnalytics();
					break;
				case 16:
					// Pause is sent only if the row is the current track of the list the service
					// is playing. Otherwise the item is still reported as handled.
					if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
						this.audioService.startIndex = 0;
						this.audioService.setAutoPlay(false);
						Intent intent4 = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
						startService(intent4);
						break;
					}
					break;
				case 17:
					if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
						this.audioService.startIndex = 0;
						this.audioService.setAutoPlay(false);
						Intent intent5 = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
						startService(intent5);
						break;
					}
					break;
				case 18:
					if (this.audioService != null && this.playlist != null) {
						// Progress is reset to 0 in the cache for any row. The live seekTo(0)
						// happens only if the row is the track the service is playing from this
						// list. Rows are redrawn only when something changed.
						boolean resetPosition = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);
						boolean updated = false;
						if (resetPosition) {
							this.audioService.startIndex = 0;
							this.audioService.setAutoPlay(false);
							this.audioService.seekTo(0);
							if (this.audioCacheService != null) {
								this.audioCacheService.updateProgress(this.playlist.getItemUri(position), 0);
							}
							updated = true;
						} else if (this.audioCacheService != null) {
							this.audioCacheService.updateProgress(this.playlist.getItemUri(position), 0);
							updated = true;
						}
						if (updated) {
							RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
								break;
							}
						}
					}
					break;
				case 19:
					if (this.playlist != null) {
						AudioItem track5 = this.playlist.getItem(position);
						if (track5 != null) {
							if (this.audioCacheService != null) {
								// Deletion goes through the bound cache service, or through a
								// DELETE intent when none is bound.
								this.audioCacheService.deleteItem(track5.uri);
							} else {
								Intent intentDel = new Intent("com.quaririx.eid.al.fitr.takbeer.mecca.offline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intentDel.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.FROM_URI", track5.uri);
								startService(intentDel);
							}
							break;
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Setup runs in this order: inflate the controls and wire their listeners, prepare the list,
	 * restore saved state, read the auto-play extra, and then start or build the playlist. Volume,
	 * content ad, display rotation and theme come last.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		boolean gettingTrackInfo;
		super.onCreate(savedInstanceState);
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio522071_activity_title);
		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			// The inflated layout keeps its own root id. onToolbarSwatchReady
			// looks up R.id.music_controls as a LinearLayout, so the music_controls layout root
			// must carry that id and be a LinearLayout.
			musicControls.setInflatedId(View.NO_ID);
			if (musicControls.inflate() == null) {
				musicControls.setVisibility(View.GONE);
			}
		}
		if (this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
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
		this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// setHasFixedSize lets RecyclerView skip a relayout of itself when the adapter contents
		// change.
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		if (this.appLabelId == -1) {
			this.appLabelId = AppLabels.getLabelId(this);
		}
		if (savedInstanceState != null) {
			// gettingTrackInfo becomes true if the info dialog was open or a fetch was still
			// pending, and it later chooses a zero maximum age for the playlist load.
			gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = gettingTrackInfo;
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.pendingTrackItem != null) {
				gettingTrackInfo = true;
			}
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) {
				setTrackTitle(this.statusText);
			}
			this.startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			gettingTrackInfo = false;
		}
		Intent intent = getIntent();
		if (intent != null) {
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		this.refreshOnStart = false;
		// If the manager is already loading or expanding, for example after a rotation, no new
		// request is started, and the registered receiver picks up the running one.
		if (!Audio522071_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio522071_track_types, R.array.Audio522071_track_files);
			if (this.playlistExpandable) {
				this.needRefreshAction = true;
				// Example: a fresh start passes 86400000 ms (24 hours), while a recreation with
				// the info dialog open or a fetch pending passes 0.
				long maxAgeMillis = (!this.showingTrackInfo && !gettingTrackInfo) ? 86400000L : 0L;
				loadPlaylist(maxAgeMillis);
			} else {
				// A list that needs no expansion is built right away from the resource arrays, and
				// the adapter is set at once. Auto-play still waits for the service connection.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.playlistKey = "Audio522071/playlist_961645_592877_522071";
				Playlist.PlaylistExpander builder2 = builder.fromResources(this, R.array.Audio522071_track_files, R.array.Audio522071_track_titles, R.array.Audio522071_track_descriptions, R.array.Audio522071_track_types);
				builder2.loadMode = Playlist.LoadMode.AUTOMATIC;
				builder2.shuffleMode = getSavedShuffleMode();
				builder2.repeatMode = getSavedRepeatMode();
				builder2.ownerClassName = getClass().getName();
				this.playlist = builder2.build();
				refreshPlaylistAdapter();
			}
		} else {
			// Without saved state the flags are computed again. With saved state the restored
			// values are kept.
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio522071_track_types, R.array.Audio522071_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}
			// While an expansion is running, the refresh control is disabled again so it matches
			// the manager's work.
			if (Audio522071_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		// The volume keys control playback volume on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadContentAd(this, contentAdLayout);
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			this.displayRotation = display.getRotation();
		}
		// -1 makes applyToolbarTheme take the accent from the toolbar theme until a swatch color
		// arrives.
		applyToolbarTheme(-1);
	}

	/**
	 * Dialog 2 shows track info and dialog 3 is an indeterminate progress dialog. Both are managed
	 * dialogs, created once and filled in onPrepareDialog. The inflated info view is kept in
	 * trackInfoView so that onPrepareDialog and onSaveInstanceState can reach its widgets.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2:
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(this.trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								// Both OK and cancel clear the flag, so a recreated activity does
								// not show the dialog again.
								Audio522071.this.showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								Audio522071.this.showingTrackInfo = false;
							}
						}).create();
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog interrupts the fetch and removes dialog 3. The
				// next showDialog(3) then builds a fresh dialog, and onPrepareDialog starts a new
				// fetch. Nothing is cleared when no task is running.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (Audio522071.this.trackInfoTask != null) {
							Audio522071.this.trackInfoTask.cancel(true);
							Audio522071.this.trackInfoTask = null;
							Audio522071.this.pendingTrackItem = null;
							Audio522071.this.removeDialog(3);
						}
					}
				});
				return progressDialog;
			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * The share item is forced into the action bar (2 is SHOW_AS_ACTION_ALWAYS) with a share icon,
	 * or removed entirely. The refresh item is kept only when needRefreshAction is set, and a
	 * pending refresh animation is applied now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (this.showShareAction) {
			MenuItem sharinMenuItem = menu.findItem(R.id.share);
			if (sharinMenuItem != null) {
				sharinMenuItem.setShowAsAction(2);
				if (sharinMenuItem != null) {
					sharinMenuItem.setShowAsAction(2);
					sharinMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (this.needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.startProgressPending) {
				startRefreshAnimation();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}


	/**
	 * The content ad is loaded again into the same layout used in onCreate.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadContentAd(this, contentAdLayout);
	}

	/**
	 * Cancels any metadata fetch and drops the service reference before the activity is destroyed.
	 * timeBlinker is created in the constructor, so it is never null here.
	 */
	@Override
	protected void onDestroy() {
		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
		this.pendingTrackItem = null;
		this.audioService = null;
		this.timeBlinker.stop();
		super.onDestroy();
	}

	/**
	 * Items left with consuming false also go to the superclass. This includes the repeat items
	 * when there is no playlist, and both shuffle items.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Toast toast;
		boolean consuming = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
				toast.show();
				consuming = true;
				break;
			case R.id.refresh:
				saveScrollState();
				expandPlaylist();
				getActivityEventName();
				getActivityTitleForAnalytics();
				consuming = true;
				break;
			case R.id.repeat_mode_all:
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					consuming = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					consuming = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					consuming = true;
				}
				break;
			case R.id.share:
				String info = "";
				// A prepared service supplies the share text: its now-playing title (unless it is
				// the no_track placeholder), followed by the URI for a remote track. Otherwise the
				// activity's current track is described, and as a last resort the app label is
				// used.
				if (this.audioService != null && this.audioService.isPrepared()) {
					String title = this.audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						info = getString(R.string.listening_to, title);
					}
					AudioItem track = this.audioService.getCurrentItem();
					if (track != null && track.isRemote()) {
						if (info.length() > 0) {
							info = info + " ";
						}
						info = info + track.uri;
					}
				} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
					info = describeTrack(this.playlist.getCurrentItem());
				}
				if (info.length() == 0) {
					info = getString(R.string.listening_to, AppLabels.getLabel(this, this.appLabelId));
				}
				Intent intent = new Intent("android.intent.action.SEND");
				intent.setType("text/plain");
				intent.putExtra("android.intent.extra.TEXT", info);
				startActivity(intent);
				consuming = true;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.stop:
				if (this.audioService != null) {
					Intent intent2 = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					startService(intent2);
				}
				consuming = true;
				break;
		}
		return consuming ? true : super.onOptionsItemSelected(item);
	}

	/**
	 * Scroll position and playback cursor are saved whenever the screen loses focus.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		saveScrollState();
		this.retainingInstance = false;
	}

	/**
	 * Dialog 2 fills each section of the info view and hides its heading, rule and text when the
	 * value is empty. Dialog 3 starts the metadata fetch for pendingTrackItem, choosing a stream,
	 * asset or remote task by item type.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:
				// Nothing is filled unless the flag and the inflated view both exist.
				if (this.showingTrackInfo && this.trackInfoView != null) {
					TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
							titleText.setText(this.trackInfoTitle);
						} else {
							titleText.setText(getString(R.string.track_has_no_title));
						}
					}
					View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
					if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(this.trackInfoArtist);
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
					View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
					View albumLine = this.trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
					if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(this.trackInfoAlbum);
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
					View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
					View yearLine = this.trackInfoView.findViewById(R.id.year_line);
					TextView yearText2 = (TextView) this.trackInfoView.findViewById(R.id.year_text);
					if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText2 != null) {
							yearText2.setText(this.trackInfoYear);
							yearText2.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearText2 != null) {
							yearText2.setVisibility(View.GONE);
						}
					}
					View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
					if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(this.trackInfoShoutcast);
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
					View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText2 = (TextView) this.trackInfoView.findViewById(R.id.description_text);
					if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText2 != null) {
							descriptionText2.setText(this.trackInfoDescription);
							descriptionText2.setVisibility(View.VISIBLE);
							// The scroll is posted so that it runs after the dialog's views have
							// been laid out.
							final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, Audio522071.this.trackInfoScrollY);
									}
								});
								return;
							}
							return;
						}
						return;
					}
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText2 != null) {
						descriptionText2.setVisibility(View.GONE);
						return;
					}
					return;
				}
				return;
			case 3:
				AudioItem item = this.pendingTrackItem;
				if (item != null) {
					// Live streams get listener statistics. A URI equal to lastBadHtml skips the
					// fetch and shows the title with empty stats.
					if (item.playerType.isLiveStream()) {
						if (isNewTrackInfo(item.uri)) {
							this.pendingTrackItem = item;
							Audio522071StreamInfoCallback callback = new Audio522071StreamInfoCallback(this, item);
							StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
							this.trackInfoTask = streamInfoTask;
							streamInfoTask.execute(new String[]{item.uri});
							return;
						}
						showTrackInfo(item, StreamStats.empty());
						return;
					}
					this.pendingTrackItem = item;
					Audio522071TrackInfoCallback callback2 = new Audio522071TrackInfoCallback(this, item);
					if (item.isAsset()) {
						AssetMetadataTask assetMetadataTask = new AssetMetadataTask(callback2);
						this.trackInfoTask = assetMetadataTask;
						try {
							String path = item.uri;
							String folder = this.playlist != null ? this.playlist.folder : null;
							// Asset paths are prefixed with the playlist folder. Example: folder
							// "audio" and uri "a.mp3" open "audio/a.mp3", while an empty folder
							// uses the uri alone.
							if (folder != null && !"".equals(folder)) {
								path = folder + "/" + path;
							}
							// openFd throws IOException for a missing asset or a compressed one,
							// and the fallback runnable then shows the info without metadata.
							assetMetadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
							return;
						} catch (IOException e) {
							e.printStackTrace();
							this.trackInfoTask = null;
							this.pendingTrackItem = null;
							if (this.handler != null) {
								this.handler.post(new Audio522071TrackInfoFallback(this, item));
							}
							return;
						}
					}
					// Any other item is fetched from its URI by RemoteMetadataTask.
					RemoteMetadataTask remoteMetadataTask = new RemoteMetadataTask(callback2);
					this.trackInfoTask = remoteMetadataTask;
					remoteMetadataTask.execute(new String[]{item.uri});
					return;
				}
				// With no pending item, an error runnable is posted in place of a fetch.
				if (this.handler != null) {
					this.handler.post(new Audio522071TrackInfoError(this));
					return;
				}
				return;
			default:
				return;
		}
	}

	/**
	 * Before each display of the menu, the shuffle and repeat sub-items matching the saved modes
	 * are checked, with OFF as the default repeat item.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				MenuItem subMenuItem = subMenu.findItem(getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (subMenuItem != null) {
					subMenuItem.setChecked(true);
				}
			}
		}
		MenuItem menuItem2 = menu.findItem(R.id.repeat_mode);
		if (menuItem2 != null) {
			SubMenu subMenu2 = menuItem2.getSubMenu();
			if (subMenu2 != null) {
				int subMenuItemId = R.id.repeat_mode_off;
				switch (getSavedRepeatMode()) {
					case ONE_TRACK:
						subMenuItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						subMenuItemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem subMenuItem2 = subMenu2.findItem(subMenuItemId);
				if (subMenuItem2 != null) {
					subMenuItem2.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The result counts as granted only when the first result is 0 (PERMISSION_GRANTED). An
		// empty array, for example from an interrupted request, counts as denied.
		boolean granted = grantResults.length > 0 && grantResults[0] == 0;
		// Request codes 1 to 3 map to ringtone types 1, 2 and 4. A denial only clears the pending
		// state, and the pending state is cleared for every request code, including ones passed to
		// the superclass.
		switch (requestCode) {
			case 1:
				if (granted) {
					startSetRingtone(this.pendingPermissionResult, 1);
					break;
				}
				break;
			case 2:
				if (granted) {
					startSetRingtone(this.pendingPermissionResult, 2);
					break;
				}
				break;
			case 3:
				if (granted) {
					startSetRingtone(this.pendingPermissionResult, 4);
					break;
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		this.pendingPermissionRequest = -1;
		this.pendingPermissionResult = -1;
	}

	/**
	 * Only an expandable playlist is refreshed here. A playlist the manager last reported as
	 * EXPANDED is expanded again, and a SAVED one is reloaded with a 24-hour maximum age. Other
	 * statuses cause nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (this.playlistExpandable) {
			AdLoader.refresh();
			PlaylistStatus playlistStatus = Audio522071_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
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
		// Marks that a configuration change is under way. onPause resets the flag.
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The pending item is written only when it is set, so onCreate reads null otherwise. The
	 * scroll offset is captured from the live view only while the info dialog is shown; otherwise
	 * no offset is saved and the restore defaults to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (this.pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
		}
		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.startProgressPending);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	/**
	 * Each start reads the player type, binds AudioService if no bind is done or pending, and
	 * registers the three local receivers once each, guarded by the null checks that onStop
	 * resets. It ends with an idle refresh of the controls until the service connects.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		this.playerType = PodcastPreferences.getPlayerType(this);
		// START binds to AudioService, creating it. The serviceBinding flag
		// prevents a second bind while the first is pending.
		if (!this.serviceBound && !this.serviceBinding) {
			this.serviceBinding = true;
			Intent intent = new Intent("com.quaririx.eid.al.fitr.takbeer.mecca.offline.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.PLAYER_TYPE", 0);
			bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (this.audioServiceReceiver == null) {
			// State, now-playing text, position, track change and error broadcasts from the audio
			// service all go to one receiver.
			IntentFilter filter = new IntentFilter("com.quaririx.eid.al.fitr.takbeer.mecca.offline.broadcast.STATE_CHANGED");
			filter.addAction("com.quaririx.eid.al.fitr.takbeer.mecca.offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.quaririx.eid.al.fitr.takbeer.mecca.offline.broadcast.POSITION_CHANGED");
			filter.addAction("com.quaririx.eid.al.fitr.takbeer.mecca.offline.broadcast.TRACK_CHANGED");
			filter.addAction("com.quaririx.eid.al.fitr.takbeer.mecca.offline.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
			}
		}
		if (this.setRingtoneReceiver == null) {
			// Ringtone results from SetRingtoneService are received through this filter.
			IntentFilter setRingtoneIntentFilter = new IntentFilter("com.quaririx.eid.al.fitr.takbeer.mecca.offline.SetRingtoneService.RINGTONE_SET");
			setRingtoneIntentFilter.addAction("com.quaririx.eid.al.fitr.takbeer.mecca.offline.SetRingtoneService.ERROR");
			setRingtoneIntentFilter.addCategory("android.intent.category.DEFAULT");
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null) {
				this.broadcastManager.registerReceiver(this.setRingtoneReceiver, setRingtoneIntentFilter);
			}
		}
		if (this.playlistManagerReceiver == null) {
			// Load, not-loaded, saved, expanded and error results from this screen's playlist
			// manager are received through this filter.
			IntentFilter filter2 = new IntentFilter("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522071.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter2.addAction("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522071.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter2.addAction("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522071.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter2.addAction("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522071.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter2.addAction("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522071.PlaylistManager.broadcast.ERROR");
			filter2.addCategory("android.intent.category.DEFAULT");
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null) {
				this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter2);
			}
		}
		refreshPlaybackUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache sync, unbinds, unregisters all three receivers, drops cached views and re-enables
	 * refresh.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (this.playlistExpandable && !Audio522071_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}
		// Includes serviceBinding, so a bind started by onStart or playTrack that has not
		// connected yet is still released.
		if (this.serviceBound || this.serviceBinding) {
			unbindService(this.serviceConnection);
			this.serviceBound = false;
			this.serviceBinding = false;
		}
		if (this.audioServiceReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.setRingtoneReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}
		if (this.playlistManagerReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}
		this.trackTitleView = null;
		this.seekBar = null;
		stopRefreshAnimation();
	}
	/**
	 * The last swatch color applied to the controls' background.
	 */
	private int swatchColor;

	/**
	 * A swatch of -1 leaves the controls' background unchanged. The toolbar theme is applied again
	 * in every case, with -1 meaning the accent comes from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchRgb, int primaryColor) {
		if (swatchRgb != -1) {
			this.swatchColor = swatchRgb;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(this.swatchColor);
			}
		}
		applyToolbarTheme(primaryColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	/**
	 * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions, and
	 * unregistered in onStop.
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
	/**
	 * LOADED and EXPANDED both adopt the manager's current playlist, reapply the saved modes, sync
	 * it with the service and refresh rows and indicators. LOADED also saves and refreshes
	 * playback, while EXPANDED stops the refresh animation. NOT_LOADED falls back to expansion,
	 * and an ERROR_EXPANDING status stops the animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean updateServicePlaylist;
			String action = intent.getAction();
			if ("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522071.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before this.playlist is replaced, so the service list is compared with
				// the activity's previous list. Example: a service with no list yields true, and
				// the new list is handed to it.
				boolean updateServicePlaylist2 = Audio522071.this.audioService != null && (Audio522071.this.audioService.getPlaylist() == null || Audio522071.this.audioService.getPlaylist().isSamePlaylist(Audio522071.this.playlist));
				Playlist.RepeatMode repeatMode = Audio522071.this.getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio522071.this.getSavedShuffleMode();
				Playlist loadedPlaylist = Audio522071_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					Audio522071.this.playlist = loadedPlaylist;
					Audio522071.this.playlist.repeatMode = repeatMode;
					Audio522071.this.playlist.shuffleMode = shuffleMode;
					// The sync runs before the adapter refresh, so the current index copied from
					// the service is already set when the rows redraw.
					Audio522071.this.syncServicePlaylist(Audio522071.this.playlist);
					Audio522071.this.refreshPlaylistAdapter();
					Audio522071.this.updateShuffleIndicator(Audio522071.this.getSavedShuffleMode());
					Audio522071.this.updateRepeatIndicator(Audio522071.this.getSavedRepeatMode());
					// The freshly loaded list, with the saved modes applied, is written back at
					// once.
					Audio522071.this.savePlaylist();
					if (updateServicePlaylist2) {
						Audio522071.this.audioService.setPlaylist(Audio522071.this.playlist);
						Audio522071.this.audioService.startIndex = 0;
					}
					Audio522071.this.refreshPlaybackUi();
					// A service paused on this list resumes the blinking time label, as in
					// onServiceConnected.
					if (Audio522071.this.audioService != null && Audio522071.this.isPlayingCurrentPlaylist() && Audio522071.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused && Audio522071.this.timeBlinker != null) {
						Audio522071.this.timeBlinker.start();
						return;
					}
					return;
				}
				return;
			}
			if ("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522071.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// If no saved playlist could be loaded, it is built again by expansion.
				Audio522071.this.expandPlaylist();
			} else if ("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522071.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (Audio522071.this.audioService == null ? false : Audio522071.this.audioService.getPlaylist() == null || Audio522071.this.audioService.getPlaylist().isSamePlaylist(Audio522071.this.playlist)) {
					updateServicePlaylist = true;
				} else {
					updateServicePlaylist = false;
				}
				Playlist.RepeatMode repeatMode2 = Audio522071.this.getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode2 = Audio522071.this.getSavedShuffleMode();
				Playlist loadedPlaylist2 = Audio522071_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist2 != null) {
					Audio522071.this.playlist = loadedPlaylist2;
					Audio522071.this.playlist.repeatMode = repeatMode2;
					Audio522071.this.playlist.shuffleMode = shuffleMode2;
					Audio522071.this.syncServicePlaylist(Audio522071.this.playlist);
					Audio522071.this.refreshPlaylistAdapter();
					Audio522071.this.updateShuffleIndicator(Audio522071.this.getSavedShuffleMode());
					Audio522071.this.updateRepeatIndicator(Audio522071.this.getSavedRepeatMode());
					if (updateServicePlaylist) {
						Audio522071.this.audioService.setPlaylist(Audio522071.this.playlist);
						Audio522071.this.audioService.startIndex = 0;
					}
				}
				// The animation stops even when the manager had no playlist to hand back.
				Audio522071.this.stopRefreshAnimation();
			} else if (!"com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522071.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				if ("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522071.PlaylistManager.broadcast.ERROR".equals(action)) {
					// The STATUS extra names a PlaylistStatus constant, and only ERROR_EXPANDING
					// changes the UI.
					String statusAsString = intent.getStringExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.STATUS");
					if (statusAsString != null) {
						switch (PlaylistStatus.valueOf(statusAsString)) {
							case ERROR_EXPANDING:
								Audio522071.this.stopRefreshAnimation();
								return;
							case ERROR_LOADING:
							case ERROR_SAVING:
							default:
								return;
						}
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
	 * A background pass that brings cache entries in line with the playlist and the playback
	 * state. It reads the activity's fields, so activity must be set before execute. It returns
	 * whether anything changed, and onPostExecute redraws the rows only for a run that changed
	 * something and was not cancelled.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio522071 activity;

		@Override
		protected final Object doInBackground(Object[] objArr) {
			Playlist playlist = this.activity.playlist;
			boolean changed = false;
			if (playlist != null && this.activity.audioCacheService != null) {
				// keepTempFiles reflects whether caching is enabled and decides if downloaded
				// files stay flagged as kept.
				boolean keepTempFiles = CacheSettings.isCacheEnabled();
				boolean autoDownloadQueue = CacheSettings.isAutoDownloadEnabled();
				if (this.activity.audioService != null) {
					boolean isSamePlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
					// When the service plays another list, AudioItem.empty() becomes the current
					// item, so the tracks of this list are not treated as playing.
					AudioItem currentItem = isSamePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
					int nTracks = this.activity.playlist.size();
					for (int i = 0; i < nTracks && !isCancelled(); i++) {
						AudioItem track = this.activity.playlist.getItem(i);
						if (track != null) {
							String trackUri = track.uri;
							boolean isCurrentTrack = track.isSameAs(currentItem);
							if (this.activity.audioCacheService.hasItem(trackUri)) {
								CacheItem cacheItem = this.activity.audioCacheService.getItem(trackUri);
								// An entry flagged to keep loses the flag when caching is off or
								// its file is gone. A downloaded, unflagged entry gains the flag
								// when its file is present and caching is on; otherwise it is
								// reset to NONE.
								if (cacheItem.keep) {
									if (!(keepTempFiles && this.activity.isCachedFileAvailable(cacheItem.fileName))) {
										this.activity.audioCacheService.setItemFlag(trackUri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (keepTempFiles && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
										this.activity.audioCacheService.setItemFlag(trackUri, true);
									} else {
										this.activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued entries start downloading only when auto-download is on
								// and the track is cacheable and not live. An entry marked PLAYING
								// or STREAMING that is not the service's current track of this
								// list is set to STOPPED.
								if (autoDownloadQueue && state == CacheItem.CacheState.QUEUED) {
									if (track.isCacheable() && !track.playerType.isLiveStream()) {
										this.activity.audioCacheService.startDownload(track.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isSamePlaylist || !isCurrentTrack)) {
									this.activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track's entry follows the service: STREAMING or PLAYING
							// while it plays, PAUSED while it is paused. A stopped service leaves
							// the entry as it is.
							if (isSamePlaylist && isCurrentTrack) {
								CacheItem.CacheState newState;
								if (this.activity.audioService.isPlaying()) {
									if (this.activity.audioService.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
									} else {
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!this.activity.audioService.isPaused()) {
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}
								this.activity.audioCacheService.setStatus(trackUri, newState);
								changed = true;
							}
						}
					}
				} else {
					// Without a service, only the keep flag and downloaded state are reconciled.
					// The continue statements skip entries that need no change, so they do not set
					// the flag.
					int nTracks = this.activity.playlist.size();
					for (int i = 0; i < nTracks && !isCancelled(); i++) {
						AudioItem track = this.activity.playlist.getItem(i);
						if (track != null) {
							String trackUri = track.uri;
							if (this.activity.audioCacheService.hasItem(trackUri)) {
								CacheItem cacheItem = this.activity.audioCacheService.getItem(trackUri);
								if (cacheItem.keep) {
									if (keepTempFiles && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
										continue;
									}
									this.activity.audioCacheService.setItemFlag(trackUri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (keepTempFiles && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
										this.activity.audioCacheService.setItemFlag(trackUri, true);
									} else {
										this.activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (this.activity.playlist != null) {
				AudioCacheService cacheService = this.activity.audioCacheService;
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * The result is the Boolean returned by doInBackground.
		 */
		@Override
		protected final void onPostExecute(Object obj) {
			Boolean changed = (Boolean) obj;
			if (!isCancelled() && changed && this.activity.recyclerView != null) {
				RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Ignores every broadcast unless the service is playing this activity's list. State changes
	 * update buttons, title, seek bar and blink, then redraw the rows. Position, now-playing text
	 * and error broadcasts each update one control, and TRACK_CHANGED is received without any
	 * action.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!Audio522071.this.isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.quaririx.eid.al.fitr.takbeer.mecca.offline.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.STATE");
				intent.getIntExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlaybackState constant: valueOf throws for a null or
				// unknown name.
				switch (AudioService.PlaybackState.valueOf(state)) {
					case Preparing:
						if (Audio522071.this.audioService != null) {
							String trackTitle = Audio522071.this.audioService.getNowPlayingText();
							Audio522071.this.setTrackTitle(trackTitle);
						}
						// While preparing, the pause button is shown so that the track can be
						// paused before it starts.
						Audio522071.this.updatePlayPauseButtons(true);
						Audio522071.this.stopTimeBlink();
						if (Audio522071.this.seekBar != null) {
							Audio522071.this.seekBar.setProgress(0);
						}
						Audio522071.this.setCurrentTimeText("0:00");
						break;
					case Stopped:
						if (Audio522071.this.seekBar == null) {
							Audio522071.this.seekBar = (SeekBar) Audio522071.this.findViewById(R.id.seekbar);
						}
						if (Audio522071.this.seekBar != null) {
							Audio522071.this.seekBar.setProgress(0);
						}
						Audio522071.this.setCurrentTimeText("0:00");
						Audio522071.this.updatePlayPauseButtons(false);
						Audio522071.this.stopTimeBlink();
						// A real title is cleared when playback stops. The no_track placeholder is
						// left as it is.
						if (Audio522071.this.statusText != null && !Audio522071.this.statusText.equals(Audio522071.this.getString(R.string.no_track))) {
							Audio522071.this.setTrackTitle("");
							break;
						}
						break;
					case Playing:
						Audio522071.this.refreshPlaybackUi();
						Audio522071.this.updatePlayPauseButtons(true);
						Audio522071.this.stopTimeBlink();
						break;
					case Paused:
						Audio522071.this.updatePlayPauseButtons(false);
						if (Audio522071.this.timeBlinker != null) {
							Audio522071.this.timeBlinker.start();
						}
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = Audio522071.this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.quaririx.eid.al.fitr.takbeer.mecca.offline.broadcast.POSITION_CHANGED".equals(action)) {
				if (Audio522071.this.seekBar != null) {
					// A broadcast without a position moves the seek bar to 0.
					int position = intent.getIntExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.SEEK_POSITION", 0);
					Audio522071.this.seekBar.setProgress(position);
					Audio522071.this.setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.quaririx.eid.al.fitr.takbeer.mecca.offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0) {
					text = Audio522071.this.getString(R.string.no_track);
				} else if (Audio522071.this.audioService != null && Audio522071.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio522071.this.statusText != null && !Audio522071.this.statusText.equals(Audio522071.this.getString(R.string.no_track))) {
					text = "";
				}
				Audio522071.this.setTrackTitle(text);
			} else if (!"com.quaririx.eid.al.fitr.takbeer.mecca.offline.broadcast.TRACK_CHANGED".equals(action) && "com.quaririx.eid.al.fitr.takbeer.mecca.offline.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.ERROR_MESSAGE");
				if (error != null) {
					Audio522071.this.setTrackTitle(error);
				}
			}
		}
	}
}
