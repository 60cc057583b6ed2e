/*
 * Shows one playlist of audio tracks with a player bar and drives a bound AudioService to play
 * them, keeping its views in step through local broadcasts that the service sends. The playlist is
 * either built at once from resource arrays or loaded and expanded by the
 * Audio522360_PlaylistManager service, whose results come back through PlaylistManagerReceiver and
 * a static hand-off slot on that manager. onStart binds the service and registers the receivers,
 * and onStop saves the playlist, unbinds and unregisters, so service calls and broadcasts only
 * reach this activity between those two callbacks. Shuffle and repeat modes live in a named
 * preferences file and are copied into both the activity's playlist and the service's playlist
 * whenever they change. A per-track context menu sets ringtones after a permission flow, shares a
 * text label, shows a track information dialog fed by background metadata tasks, and starts or
 * removes cache downloads.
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
import android.text.format.DateUtils;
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
 * Serves as the click listener for the player buttons and as the row click and row context-menu
 * listener passed to PlaylistAdapter in refreshPlaylistAdapter, so list taps and long presses
 * route back into this activity.
 */
public class Audio522360 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnTrackContextMenuListener {

	//--------------------- Inner/Nested Classes ---------------------
	
	final class CacheSyncTask extends AsyncTask {

		/**
		 * The activity whose playlist, services and list the task reads and writes; doInBackground
		 * dereferences it without a null check, so it has to be set before the task runs.
		 */
		Audio522360 activity;

		@Override 
		protected final void onCancelled() {
			return;
		}

		/**
		 * Walks the activity's playlist and reconciles each cache record with the file on storage
		 * and with what the service is doing, then returns TRUE if any record was changed so
		 * onPostExecute repaints the list. The loop checks isCancelled on every pass, so
		 * cancelling the task in onStop stops it between items rather than after the whole list.
		 */
		@Override 
		protected final Object doInBackground(Object[] params) {
			boolean updated = false;
			if (activity.currentPlaylist != null && activity.audioCacheService != null) {
				// whether cached files should be verified on storage
				boolean testingListItemFlag = CacheSettings.isCacheEnabled();
				// check to see if we download items enqueued in cache
				boolean hasRecoveringDownloadsFlag = CacheSettings.isAutoDownloadEnabled();
				// True only when the service holds the same playlist as the activity; without that
				// match no item here can be the one the service is playing.
				boolean playingCurrentPlaylist = false;
				// get the current track, if any
				AudioItem currentAudioItem = null;
				// With the service bound the loop also syncs playing, streaming and paused states;
				// the else branch below does only the file checks, because there is no playback to
				// compare against.
				if (activity.audioService != null) {
					playingCurrentPlaylist = activity.currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
					if (playingCurrentPlaylist) {
						currentAudioItem = activity.audioService.getCurrentItem();
					} else {
						// When the service plays another playlist, an empty item is used as the
						// comparison target so isSameAs has something to compare each row against.
						currentAudioItem = AudioItem.empty();
					}
					// loop through items in current playlist
					int c = activity.currentPlaylist.size();
					for (int i = 0; i < c && ! isCancelled(); ++i) {
						// get the item
						AudioItem audioItem = activity.currentPlaylist.getItem(i);
						if (audioItem != null) {
							String fromUri = audioItem.uri;
							boolean currentItem = audioItem.isSameAs(currentAudioItem);
							if (activity.audioCacheService.hasItem(fromUri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
								// A kept record stays kept only if its file is confirmed. When
								// cache checking is disabled, fileExists stays false, so every
								// kept record reached here has its flag cleared and the list
								// marked changed.
								if (cacheItem.keep) {
									// verify file exists
									boolean fileExists = false;
									if (testingListItemFlag) {
										fileExists = false;
										// check to see if target file still exists
										if (activity.audioCacheService != null) {
											if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
												File targetFile = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
												fileExists =  targetFile.exists();
											}
										}
									}
									if (! fileExists) {
										activity.audioCacheService.setItemFlag(fromUri, false);
										updated = true;
									}
								} else {
									// A downloaded record that is not yet kept is flagged as kept
									// when its file is found, or reset to NONE when it is not;
									// both outcomes set updated, so any DOWNLOADED record causes a
									// repaint.
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										// verify file exists
										boolean fileExists = false;
										if (testingListItemFlag) {
											fileExists = false;
											// check to see if target file still exists
											if (activity.audioCacheService != null) {
												if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
													File targetFile = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
													fileExists =  targetFile.exists();
												}
											}
										}
										if (fileExists) {
											activity.audioCacheService.setItemFlag(fromUri, true);
										} else {
											activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
										}
										updated = true;
									}
								}
								// verify current status is valid
								CacheItem.CacheState currentState = cacheItem.state;
								// A QUEUED record resumes downloading only when auto-download is
								// on, the item is cacheable and it is not a live stream, because a
								// live stream has no finite file to fetch.
								if (hasRecoveringDownloadsFlag && currentState == CacheItem.CacheState.QUEUED) {
									if (audioItem.isCacheable()) {
										if (! audioItem.playerType.isLiveStream()) {
											// start download
											activity.audioCacheService.startDownload(audioItem.uri);
										}
									}
								} else if (currentState == CacheItem.CacheState.PLAYING || currentState == CacheItem.CacheState.STREAMING) {
									// A record still marked PLAYING or STREAMING that is not the
									// service's current item in this playlist is stale, so it is
									// moved to STOPPED.
									if (! playingCurrentPlaylist || ! currentItem) {
										// no longer playing
										activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
										updated = true;
									}
								}
							}
							// if this is the current item, check to see if it is streaming or playing
							if (playingCurrentPlaylist && currentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
									}
									updated = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
									updated = true;
								}
							}
						}
					}
				} else {
					// loop through items in current playlist
					int c = activity.currentPlaylist.size();
					// Without a bound service only the file-existence half runs, so playback
					// states recorded in the cache are left untouched here.
					for (int i = 0; i < c && ! isCancelled(); ++i) {
						// get the item
						AudioItem audioItem = activity.currentPlaylist.getItem(i);
						if (audioItem != null) {
							String fromUri = audioItem.uri;
							// if item is in cache, ensure it still exists
							if (activity.audioCacheService.hasItem(fromUri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
								if (cacheItem.keep) {
									// verify file exists
									boolean fileExists = false;
									if (testingListItemFlag) {
										fileExists = false;
										// check to see if target file still exists
										if (activity.audioCacheService != null) {
											if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
												File targetFile = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
												fileExists =  targetFile.exists();
											}
										}
									}
									if (! fileExists) {
										// update cache item
										activity.audioCacheService.setItemFlag(fromUri, false);
										updated = true;
									}
								} else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										// verify file exists
										boolean fileExists = false;
										if (testingListItemFlag) {
											fileExists = false;
											// check to see if target file still exists
											if (activity.audioCacheService != null) {
												if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
													File targetFile = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
													fileExists =  targetFile.exists();
												}
											}
										}
										if (fileExists) {
											// update cache item
											activity.audioCacheService.setItemFlag(fromUri, true);
										} else {
											// update status so item is not cached
											activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
										}
										updated = true;
									}
								}
							}
						}
					}
				}
			} else if (activity.currentPlaylist != null) {
				AudioCacheService audioCacheService = activity.audioCacheService;
			}
			// The result is boxed because this raw AsyncTask passes results as Object;
			// onPostExecute casts it back to Boolean.
			return new Boolean(updated);
		}

		/**
		 * Runs on the main thread; the whole list is repainted, and only when the task was not
		 * cancelled and at least one record changed.
		 */
		@Override 
		protected final void onPostExecute(Object result) {
			Boolean updated = (Boolean) result;
			if (! isCancelled() && updated) {
				// update the adapter
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override 
		public void onReceive(Context context, Intent intent) {
			return;
		}

	}

	/**
	 * Handles the audio service's STATE_CHANGED, POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED,
	 * TRACK_CHANGED and ERROR broadcasts registered in onStart, updating only the player bar and
	 * list. Broadcasts are ignored while the service holds a different playlist, so another
	 * activity's playback cannot overwrite this bar.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override 
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// only react while the service is playing this activity's playlist
			if (! isPlayingCurrentPlaylist()) return;
			// The state extra carries an enum name parsed with PlaybackState.valueOf, which throws
			// for a missing or unknown name, so the sender must put a valid constant name under
			// this key.
			if ("com.quaririx.eid.al.fitr.takbeer.mecca.offline.broadcast.STATE_CHANGED".equals(action)) {
				// service state changed
				String state = intent.getStringExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.STATE");
				intent.getIntExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(state)) {
				// While preparing, the pause button shows at once and the position resets to 0:00,
				// because the duration and position are not known until playback starts and
				// refreshPlayerUi runs in the Playing case.
				case Preparing:
					// update player UI
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					resetBlinkIndicator();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");

					break;
				case Stopped:
					// The seek bar field is cleared in onStop and may not have been looked up
					// again yet, so it is found here before being reset.
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					resetBlinkIndicator();
					// The title is cleared only when it is not already the no-track placeholder,
					// so a stop leaves the placeholder in place instead of blanking it.
					if (statusText != null) {
						if (! statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
					}
					break;
				// On pause the play button returns and the current-time label starts blinking; the
				// blinking continues until resetBlinkIndicator runs on the next Preparing, Stopped
				// or Playing state.
				case Paused:
					// update player UI
					updatePlayPauseButtons(false);
					// start blinking the current position
					if (blinkHandler != null) {
						blinkHandler.start();
					}
					break;
				// On Playing, refreshPlayerUi re-reads the duration and position from the service
				// and restarts the one-second progress polling.
				case Playing:
					// update player UI
					refreshPlayerUi();
					updatePlayPauseButtons(true);
					resetBlinkIndicator();
					break;
				default:
					break;
				}
				// notify the view to repaint the selected list item
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.quaririx.eid.al.fitr.takbeer.mecca.offline.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.SEEK_POSITION", 0);
					// update seek bar
					seekBar.setProgress(seekPosition);
					// update label
					String label = TimeFormatter.format(seekPosition);
					setCurrentTimeText(label);
				}
			} else if ("com.quaririx.eid.al.fitr.takbeer.mecca.offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					if (audioService != null) {
						// if the audio service is stopped, ignore this message
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
							if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
								nowPlayingText = "";
							}
						}
					}
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.quaririx.eid.al.fitr.takbeer.mecca.offline.broadcast.TRACK_CHANGED".equals(action)) {
				// nothing to do when the track changes
			} else if ("com.quaririx.eid.al.fitr.takbeer.mecca.offline.broadcast.ERROR".equals(action)) {
				// get error
				String error = intent.getStringExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}

	}

	/**
	 * Receives the results of the LOAD, EXPAND and SAVE requests sent by loadPlaylist,
	 * expandPlaylist and savePlaylist. The playlist itself is not in the intent; it is read from
	 * the manager's static getLoadedPlaylist slot, which expandPlaylist and savePlaylist also
	 * write before starting the service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override 
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean updateServicePlaylist = false;			// if true update service playlist after merge
			if ("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522360.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// determine if this activity's playlist is currently loaded by the service
				updateServicePlaylist = false;
				// The service's playlist is replaced afterwards only when the service has none or
				// holds this same playlist, so playback of some other playlist is not disturbed by
				// a reload here.
				if (audioService != null) {
					if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist)) {
						updateServicePlaylist = true;
					}
				}
				// save current values for shuffle and repeat, in case they differ from what was loaded
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// load the playlist
				Playlist loadedPlaylist = Audio522360_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					// The field is replaced before mergeServicePlaylist so the merge copies the
					// service's cursor and playback state into the newly loaded object.
					currentPlaylist = loadedPlaylist;
					// restore shuffle and repeat modes
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;
					// merge the playlist of the audio service, if any, into this playlist
					mergeServicePlaylist(currentPlaylist);
					// refresh the playlist adapter
					refreshPlaylistAdapter();
					// update shuffle and repeat indicator, in case they differ from what was loaded
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// After a load the playlist is saved again straight away, so the stored file
					// carries the restored modes; after an expansion the save is requested instead
					// through the SAVE_AFTER_EXPANDING extra.
					savePlaylist();
					if (updateServicePlaylist) {
						audioService.setPlaylist(currentPlaylist);
						audioService.startIndex = 0;
					}
					// refresh player UI
					refreshPlayerUi();
					// After a reload into a paused session, the current-time label resumes
					// blinking, as onServiceConnected does on first bind.
					if (audioService != null) {
						if (isPlayingCurrentPlaylist()) {
							if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
								if (blinkHandler != null) {
									blinkHandler.start();
								}
							}
						}
					}
				}
			} else if ("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522360.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When the manager reports no usable saved playlist, the activity falls back to
				// expanding it from the resource arrays; that result comes back as
				// PLAYLIST_EXPANDED.
				expandPlaylist();
			} else if ("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522360.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// determine if this activity's playlist is currently loaded by the service
				updateServicePlaylist = false;
				if (audioService != null) {
					if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist)) {
						updateServicePlaylist = true;
					}
				}
				// save current values for shuffle and repeat, in case they differ from what was loaded
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// load the playlist
				Playlist loadedPlaylist = Audio522360_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					currentPlaylist = loadedPlaylist;
					// restore shuffle and repeat modes
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;
					// merge the playlist of the audio service, if any, into this playlist
					mergeServicePlaylist(currentPlaylist);
					// refresh the playlist adapter
					refreshPlaylistAdapter();
					// update shuffle and repeat indicator, in case they differ from what was loaded
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (updateServicePlaylist) {
						audioService.setPlaylist(currentPlaylist);
						audioService.startIndex = 0;
					}
				}
				// stop the menu item animation
				stopRefreshAnimation();
			} else if ("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522360.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// nothing special occurs when saved
			} else if ("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522360.PlaylistManager.broadcast.ERROR".equals(action)) {
				// get error details
				String status = intent.getStringExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.STATUS");
				if (status != null) {
					// The status extra is parsed with PlaylistStatus.valueOf; only ERROR_EXPANDING
					// needs handling here, to re-enable the refresh item that expandPlaylist
					// disabled.
					switch (PlaylistStatus.valueOf(status)) {
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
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

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override 
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.quaririx.eid.al.fitr.takbeer.mecca.offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.quaririx.eid.al.fitr.takbeer.mecca.offline.SetRingtoneService.ERROR".equals(action)) {
			}
		}

	}

	//------------------------------------------------------------

	private static boolean enabled = true;

	/**
	 * A static helper kept across activity instances, used by isParentReachable to answer
	 * reachability for the toolbar's up navigation.
	 */
	private static AndromoActivity.ActivityHelper sharedNonConfigState = new AndromoActivity.ActivityHelper();

	private int toolbarColor;
	/**
	 * -1 means the application label id has not been looked up yet; onCreate resolves it, and the
	 * share paths use it when a track gives no text.
	 */
	int appLabelId = -1;

	/**
	 * Last text given to setTrackTitle; it is saved and restored across recreation and compared
	 * with the no-track string to decide whether a new title may overwrite what is shown.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * Contents of track information dialog 2, filled by showTrackInfo and kept in the saved
	 * instance state so the dialog can be rebuilt after recreation; the scroll offset is restored
	 * by onPrepareDialog.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose information is being fetched for progress dialog 3; while it is non-null it is
	 * saved in onSaveInstanceState so a recreated activity knows a fetch was in progress.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running metadata fetch, kept so cancelling dialog 3 or destroying the activity can
	 * cancel it; showTrackInfo clears it when results arrive.
	 */
	TrackInfoTask currentTask;
	/**
	 * URI that hasNewHtml compares against; when a live stream's URI equals it, dialog 3 shows
	 * empty stream stats instead of fetching. Volatile makes a write from any thread visible to
	 * the main thread.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the playlist comes from the playlist manager rather than being built in place; it
	 * gates the reload in onRestart and the save in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * Request to play the first track once both the playlist and the service are ready;
	 * refreshPlaylistAdapter or onServiceConnected consumes it and sets it back to false.
	 */
	private boolean autoPlayPending;
	private boolean resumeFlag;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The inflated refresh menu item, or null before the menu exists or when the refresh option
	 * was removed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * True when a refresh started before the menu item existed; onCreateOptionsMenu replays it,
	 * and it is saved across recreation.
	 */
	private boolean refreshVisible;
	/**
	 * Whether the options menu keeps the refresh item; set in onCreate for playlists the manager
	 * can expand.
	 */
	private boolean needRefreshAction;
	/**
	 * True while track information dialog 2 is showing; its OK button and cancel listener clear
	 * it, and onCreate uses it to choose the load freshness.
	 */
	boolean showingTrackInfo;

	/**
	 * This activity's playlist. When the service holds the same playlist, onServiceConnected
	 * replaces this with the service's instance so both work on one object.
	 */
	private Playlist currentPlaylist;
	private AudioCacheMap cacheReceiverRef;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * A pending ringtone request, held across the permission dialogs, the write-settings screen
	 * and the permission result: the type is 1, 2 or 3, the index is a playlist position, and -1
	 * in either means none.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playbackMode = PlayerType.STREAM;
	/**
	 * Reused by showToast so quick repeated mode toggles replace the visible text instead of
	 * queuing separate toasts.
	 */
	private Toast toast = null;

	/**
	 * Tint colours for the player controls; applyToolbarTheme overwrites both from the theme or
	 * the toolbar swatch.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	/**
	 * True only between onServiceConnected and onServiceDisconnected or onStop.
	 */
	private boolean serviceBound = false;
	/**
	 * Set as soon as bindService is called and cleared in onStop, so onStart does not bind a
	 * second time while a connection is still pending.
	 */
	private boolean serviceBindRequested = false;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Visibility the blink runnable applies on its next run; it flips on each run.
	 */
	private boolean blinkOn = false;
	/**
	 * Created while the activity is constructed, so it posts to the main thread; background
	 * callbacks use it to reach dialogs and views safely.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, or -1 for none; it is played
	 * once and then reset to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * On connection the activity takes the service object from the binder, syncs the player bar,
	 * reconciles which playlist object both sides use and runs any pending autoplay.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override 
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The binder exposes the service object itself, so the activity can call its methods
			// directly as well as send it intents.
			audioService = (AudioService) ((ServiceBinder) service).service.get();
			serviceBound = true;
			refreshPlayerUi();
			// check if the audio service is paused
			if (audioService != null) {
				if (isPlayingCurrentPlaylist()) {
					if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						// turn on blinking
						if (blinkHandler != null) {
							blinkHandler.start();
						}
					}
				}
			}
			// assign current playlist from service, if available
			if (currentPlaylist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service without a playlist, or with an empty one, is given this activity's
				// playlist without autoplay, so binding alone never starts sound.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					// the service doesn't have a playlist, give it this activity's playlist
					audioService.setPlaylist(currentPlaylist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else {
					// copy from service to the activity, if service has a playlist and it matches current playlist
					if (currentPlaylist.isSamePlaylist(servicePlaylist)) {
						currentPlaylist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					} 
				}
				// A specific track from the launching intent takes priority over playing the first
				// track; both requests are cleared once acted on.
				if (autoPlayTrack >= 0) {
					// check if need to autoplay a specific track
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					// check if need to autoplay the first track
					playTrackAt(0);
					autoPlayPending = false;
				}
			}
			// update indicators
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override 
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}

	};

	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override 
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The cache service is also reached directly through its binder; switchCache runs
			// before loadCache with the two file names.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
			cacheBound = true;
			audioCacheService.switchCache("audio_cache.dat");
			audioCacheService.loadCache("Audio522360_cache.dat");
		}

		@Override 
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheReceiverRef = null;
		}
	};

	// Blinking indicator runnable
	private Blinker blinkHandler = new Blinker(new Runnable() {

		@Override 
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = ! blinkOn;
			}
		}
	});

	// Progress runnable
	private Runnable progressRunnable = new Runnable() {

		@Override 
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						// update seek bar
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText("0:00");
					}
					// check if audio service is playing, if so start runnable again
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}

	};

	//------------------------------------------------------------

	private String formatTrackLabel(AudioItem audioItem) {
		// The result is the title, then album, artist and year in parentheses, then the URI for
		// remote items. For example title T, album B and artist A give "T (B, A)". Without a title
		// only the URI is used, and a non-empty text is wrapped in the listening_to string.
		String title = "";
		// More cases: a year only gives "T (Y)", an artist and a year with no album give "T (A,
		// Y)", and no album, artist or year gives "T" with no parentheses.
		if (audioItem != null && audioItem.title != null && audioItem.title.length() > 0) {
			String audioAlbum = audioItem.album;
			String audioArtist = audioItem.artist;
			String audioYear = audioItem.year;
			boolean hasAlbum = (audioAlbum != null && audioAlbum.length() > 0);
			boolean hasArtist = (audioArtist != null && audioArtist.length() > 0);
			boolean hasYear = (audioYear != null && audioYear.length() > 0);
			// start with track title
			title = audioItem.title;
			// append metadata in parentheses, if exists
			if (hasAlbum || hasArtist || hasYear) {
				title += " (";
				// append album
				if (hasAlbum) {
					title += audioAlbum;
					// append artist, if provided
					if (hasArtist) title += ", " + audioArtist;
					// append year, if provided
					if (hasYear) title += ", " + audioYear;
				} else {
					// append artist, if provided
					if (hasArtist) {
						title += audioArtist;
						// append year, if provided
						if (hasYear) title += ", " + audioYear;
					} else {
						// append year, if provided
						if (hasYear) title += audioYear;
					}
				}
				// add closing parentheses
				title += ")";
			}
			// append the track URI, if it is remote
			if (audioItem.isRemote()) {
				// A remote item's URI follows after a space, so title T, album B and URI u give "T
				// (B) u".
				if (title.length() > 0) title += " ";
				title += audioItem.uri;
			}
		} else {
			if (audioItem != null && audioItem.uri != null && audioItem.uri.length() > 0) {
				title = audioItem.uri;
			}
		}
		// An empty label returns "" rather than a wrapped empty string, so callers can detect it
		// and fall back to the app label.
		return title.length() > 0 ? getString(R.string.listening_to, title) : "";
	}

	/**
	 * The ringtone type 1, 2 or 3 doubles as the permission request code, so
	 * onRequestPermissionsResult can tell which sound to set; the pending fields are stored first
	 * because the dialog and the result callback read them later.
	 */
	private void setRingtoneWithPermission(int ringtoneType, int trackIndex) {
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = trackIndex;
		// check storage permission
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When the system asks for a rationale, a dialog explains first: OK requests the
			// permission, while Cancel, another button or dismissing the dialog clears the pending
			// request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

					@Override 
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio522360.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;
							break;
						default:
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;
							break;
						}
					}

				}, new DialogInterface.OnCancelListener() {

					@Override 
					public void onCancel(DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
			}
		} else {
			// request codes 1, 2 and 3 map to ringtone, notification and alarm
			switch (ringtoneType) {
			case 1:
				setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager to load the saved JSON playlist, passing the maximum age the saved
	 * copy may have; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMillisecs) {
		Intent serviceIntent = new Intent("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522360.PlaylistManager.action.LOAD", null, this, Audio522360_PlaylistManager.class);
		serviceIntent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.FILENAME", "Audio522360_playlist.json");
		serviceIntent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(serviceIntent);
		return;
	}

	/**
	 * Builds a playlist with this activity's key, load mode and current shuffle and repeat modes,
	 * places it in the manager's static slot, and then starts the EXPAND action with the four
	 * resource array ids so the manager fills in the tracks. The manager is told to save after
	 * expanding, and the refresh item stays disabled until PLAYLIST_EXPANDED or ERROR_EXPANDING
	 * arrives.
	 */
	private void expandPlaylist() {
		Intent serviceIntent = new Intent("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522360.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio522360_PlaylistManager.class);
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.playlistKey = "Audio522360/playlist_961645_592877_522360";
		playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
		// copy the current shuffle and repeat settings
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = getRepeatMode();
		playlistExpander.ownerClassName = getClass().getName();
		// pass the playlist to the playlist manager
		Audio522360_PlaylistManager.setLoadedPlaylist(playlistExpander.build());
		serviceIntent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio522360_track_files);
		serviceIntent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio522360_track_titles);
		serviceIntent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio522360_track_descriptions);
		serviceIntent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio522360_track_types);
		serviceIntent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.FILENAME", "Audio522360_playlist.json");
		serviceIntent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(serviceIntent);
		// update menu item, if exists
		startRefreshAnimation();
		return;
	}

	/**
	 * Copies the service's cursor and playback state into the given playlist and then hands that
	 * playlist to the service. If the service holds a different playlist, the method returns
	 * before setPlaylist, so the service keeps what it is playing.
	 */
	private void mergeServicePlaylist(Playlist playlist) {
		if (audioService != null && playlist != null) {
			// get the reference to the audio service playlist
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// skip the merge if the service already holds this activity's playlist
				if (! servicePlaylist.equals((Object) currentPlaylist)) {
					if (! servicePlaylist.isSamePlaylist(playlist)) {
						return;
					}
					// The service playlist's own index is trusted only if its item still matches
					// the service's current item; otherwise the item is looked up in the given
					// playlist by identity and then by URI. For example, if index 4 no longer
					// matches and the current item's URI is at position 7, the cursor becomes 7;
					// if nothing is found, the cursor is left unchanged.
					int idx = servicePlaylist.getCurrentIndex();
					if (idx == -1 || ! AudioItem.areSame(servicePlaylist.getItem(idx), audioService.getCurrentItem())) {
						// find the audio service playlist's cursor position in the activity playlist
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							idx = playlist.indexOf(audioItem);
							if (idx == -1) {
								// look for the item by URI
								idx = playlist.indexOfUri(audioItem.uri);
							}
						} else {
							idx = -1;
						}
					}
					if (playlist.isValidIndex(idx)) {
						playlist.setCurrentIndex(idx);
					}
				}
				// update the playing state
				playlist.playbackState = audioService.getPlaybackState();
			}
			// set the audio service playlist to the activity's playlist
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Creates the adapter the first time and afterwards only swaps in the current playlist,
	 * restores the scroll position that savePlaybackState stored under listIndex, and then runs
	 * any pending autoplay.
	 */
	void refreshPlaylistAdapter() {
		// update the playlist adapter
		if (recyclerView == null) {
			return;
		}
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio522360));
		} else {
			adapter = recyclerView.getAdapter();
			if (adapter != null) {
				PlaylistAdapter audioListAdapter = (PlaylistAdapter) adapter;
				audioListAdapter.setPlaylist(currentPlaylist);
			}
		}
		SharedPreferences mPrefs = getPreferences(Context.MODE_PRIVATE);
		if (mPrefs != null) {
			int position = mPrefs.getInt("listIndex", 0);
			// scroll to the saved item
			if (layoutManager != null) layoutManager.scrollToPosition(position);
		}
		if (currentPlaylist != null && audioService != null) {
			// Autoplay runs only when the service is stopped, or paused on another playlist, so a
			// track paused in this playlist is not restarted; if the service is playing, the
			// request is dropped unplayed.
			if (autoPlayTrack >= 0) {
				boolean isSameTrack = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && ! isSameTrack)) {
					// autoplay pending - play the specified track
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean isSameTrack = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && ! isSameTrack)) {
					// autoplay pending - play the first track
					playTrackAt(0);
				}
			} else {
				return;
			}
			autoPlayPending = false;
		}
		return;
	}

	/**
	 * Player modes use a fixed named preferences file rather than getPreferences, which is private
	 * to one activity class; the list position uses getPreferences instead.
	 */
	private SharedPreferences getPlayerPreferences() {
		return getSharedPreferences("com.quaririx.eid.al.fitr.takbeer.mecca.offline.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The stored REPEAT_MODE name is parsed with valueOf, which throws for a name the enum does
	 * not contain; the playlist, service and OFF fallbacks apply only when no preferences object
	 * is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		// get the current repeat mode if exists
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences mPrefs = getPlayerPreferences();
		if (mPrefs != null) {
			// get the current preference
			String modeString = mPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(modeString);
		}
		if (repeatMode == null) {
			if (currentPlaylist != null) {
				repeatMode = currentPlaylist.repeatMode;
			} else {
				if (audioService != null) {
					repeatMode = audioService.getRepeatMode();
				} else {
					repeatMode = Playlist.RepeatMode.OFF;
				}
			}
		}
		return repeatMode;
	}

	/**
	 * Same lookup as getRepeatMode but for the PLAYLIST_MODE key, defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences mPrefs = getPlayerPreferences();
		if (mPrefs != null) {
			// get the current shuffle mode
			String modeString = mPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(modeString);
		}
		if (shuffleMode == null) {
			if (currentPlaylist != null) {
				shuffleMode = currentPlaylist.shuffleMode;
			} else {
				if (audioService != null) {
					shuffleMode = audioService.getShuffleMode();
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return shuffleMode;
	}

	/**
	 * Stores the first fully visible row (INVALID_POSITION, which is -1, becomes 0), the
	 * playlist's playback state and its current index in this activity's preferences. commit
	 * writes synchronously, so the values are on disk before onPause returns or before an
	 * expansion starts.
	 */
	private void savePlaybackState() {
		// save the index in the player UI
		if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == android.widget.ListView.INVALID_POSITION) position = 0;
			SharedPreferences mPrefs = getPreferences(Context.MODE_PRIVATE);
			if (mPrefs != null) {
				// create and save the new settings
				SharedPreferences.Editor ed = mPrefs.edit();
				if (ed != null) {
					ed.putInt("listIndex", position);
					if (currentPlaylist != null) {
						ed.putString("playerState", currentPlaylist.playbackState.name());
						ed.putInt("currentTrack", currentPlaylist.getCurrentIndex());
					}
					// save the changes
					ed.commit();
				}
			}
		}
		return;
	}

	/**
	 * Before API 23 the write-settings permission is granted at install, so only Android M and
	 * later need the Settings.System.canWrite check.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * Only a reported PHONE_TYPE_NONE counts as no telephony; a missing TelephonyManager leaves
	 * the default true.
	 */
	private boolean hasTelephony() {
		boolean telephonyAvailable = true;
		TelephonyManager telephonyManager= (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				telephonyAvailable = false;
			}
		}
		return telephonyAvailable;
	}

	/**
	 * Starts the refresh animation, or defers it until the menu item exists.
	 */
	void startRefreshAnimation() {
		boolean delay = false;
		if (refreshMenuItem != null) {
			// menu item has been inflated, start the animation immediately
			refreshMenuItem.setEnabled(false);
		} else {
			delay = true;
		}
		// The flag is true only when the item does not exist yet, so onCreateOptionsMenu knows to
		// disable it once inflated; when the item exists it is disabled now and the flag is
		// cleared.
		refreshVisible = delay;
	}

	/**
	 * Stop the refresh animation
	 */
	private void stopRefreshAnimation() {
		// Re-enables the refresh item disabled by startRefreshAnimation; clearing the flag stops
		// onCreateOptionsMenu from disabling it again.
		if (refreshMenuItem != null) refreshMenuItem.setEnabled(true);
		refreshVisible = false;
	}

	/**
	 * Looks the seek bar up again on every call, since onStop clears the field. When the service
	 * holds this playlist it enables seeking, sets the maximum and position, restarts the polling
	 * and sets play or pause; otherwise it resets the whole bar to the no-track state.
	 */
	private void refreshPlayerUi() {
		// update player UI
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The title is overwritten only when nothing meaningful is shown, so an error
					// message or an existing title survives a refresh.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					// update with current/total
					int seekPosition = audioService.getPosition();
					// update seek bar
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					// A duration of -1 means unknown and is shown as 0:00.
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}
					// check if audio service is playing, if so start runnable again
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// set the seek bar
				SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

					@Override 
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only a user drag seeks; setProgress calls from polling and broadcasts
						// report fromUser false, so they never feed back into seekTo.
						if (fromUser) {
							if (audioService != null) {
								// only change the progress if the current track active
								if (isPlayingCurrentPlaylist()) {
									audioService.seekTo(progress);
								}
								// regardless if the current track is active, update the text
								String label = TimeFormatter.format(progress);
								setCurrentTimeText(label);
							}
						}
					}

					@Override 
					public void onStartTrackingTouch(SeekBar seekBar) {
						return;
					}

					@Override 
					public void onStopTrackingTouch(SeekBar seekBar) {
						return;
					}

				};
				seekBar.setOnSeekBarChangeListener(seekBarChangeListener);
				// set play/pause buttons
				boolean isPlaying = audioService.isPlaying();
				updatePlayPauseButtons(isPlaying);
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				// turn off blinking
				resetBlinkIndicator();
				// redraw the playlist
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
		return;
	}

	/**
	 * The playlist goes into the manager's static slot before the intent is sent, because the SAVE
	 * intent carries only the file name and the manager reads the playlist from that slot.
	 */
	private void savePlaylist() {
		Intent serviceIntent = new Intent("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522360.PlaylistManager.action.SAVE", null, this, Audio522360_PlaylistManager.class);
		serviceIntent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.PlaylistManager.extra.FILENAME", "Audio522360_playlist.json");
		Audio522360_PlaylistManager.setLoadedPlaylist(currentPlaylist);
		startService(serviceIntent);
		return;
	}

	void resetBlinkIndicator() {
		// Stops the blinking and forces the label visible, since the blink may have stopped on its
		// invisible phase.
		if (blinkHandler != null && currentTimeView != null) {
			blinkHandler.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
		return;
	}

	@Override 
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrackAt(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override 
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (currentPlaylist != null && currentPlaylist.isValidIndex(position)) {
			AudioItem audioItem = currentPlaylist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override 
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio522360_activity_title);
	}

	@Override 
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override 
	protected boolean getHandleCustomWindowColor() {
		boolean handleCustomColor = false;
		return handleCustomColor;
	}

	@Override 
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override 
	protected boolean isDetailActivity() {
		boolean detailActivity = false;
		return detailActivity;
	}

	@Override 
	protected boolean isParentReachable() {
		// Reachability of the parent screen is delegated to the shared static helper.
		boolean reachable = sharedNonConfigState.isReachable(this, "material");
		return reachable;
	}

	@Override 
	protected boolean isToolbarEnabled() {
		boolean enabled = true;
		return enabled;
	}

	@Override 
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 50:
			// returning from the write settings screen
			if (canWriteSettings()) {
				if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
					setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
				}
			} else {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override 
	public void onBackPressed() {
		// let parent handle back button 
		super.onBackPressed();
	}

	@Override 
	public void onClick(View view) {
		if (view != null) {
			switch (view.getId()) {
			case (R.id.play):
				// Play hands the activity's playlist to the service and starts playback at the
				// playlist's current index, so the highlighted row is what plays.
				if (audioService != null) {
					// give the current playlist to the audio service
					if (currentPlaylist != null)
						audioService.setPlaylist(currentPlaylist);
					audioService.startIndex = 0;
					Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// add the current track selection
					int currentTrack = 0;
					if (currentPlaylist != null) currentTrack = currentPlaylist.getCurrentIndex();
					audioIntent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.TRACK_INDEX", currentTrack);
					// pass the player type
					audioIntent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.PLAYER_TYPE", 0);
					startService(audioIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
				break;
			case (R.id.pause):
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
				break;
			case (R.id.stop):
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			case (R.id.prev):
				// If the service holds this playlist it moves to the previous track; otherwise
				// only the activity's cursor moves and the list repaints without playing anything.
				if (isPlayingCurrentPlaylist()) {
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prevIntent);
				} else {
					if (currentPlaylist != null) {
						currentPlaylist.previous();
						// refresh list
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
			case (R.id.next):
				// Mirrors the prev case: the service advances when it holds this playlist,
				// otherwise the cursor advances with a MANUAL reason and nothing plays.
				if (isPlayingCurrentPlaylist()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				} else {
					if (currentPlaylist != null) {
						currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);
						// refresh list
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
			case (R.id.indicator_shuffle):
				// Toggles between SEQUENTIAL and SHUFFLE, showing a toast naming the new state.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;
			default:
				// The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
				// toast at each step.
				if (view.getId() == R.id.indicator_repeat) {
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
					default:
						break;
					}
				}
				break;
			}
		}
		return;
	}

	@Override 
	public boolean onContextItemSelected(MenuItem item) {
		// get the menu information
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		// check the group
		int groupId = item.getGroupId();
		switch (groupId) {
		// Groups 1 to 3 pass the same code on as the ringtone type. When the app may not write
		// system settings, the write-settings dialog comes first and onActivityResult resumes the
		// request.
		case 1:
			if (ringtoneEnabled) {
				if (canWriteSettings()) {
					// set as ringtone
					setRingtoneWithPermission(1, position);
				} else {
					showWriteSettingsDialog(1, position);
				}
				return true;
			}
			break;
		case 2:
			if (notificationEnabled) {
				if (canWriteSettings()) {
					// set as notification
					setRingtoneWithPermission(2, position);
				} else {
					showWriteSettingsDialog(2, position);
				}
				return true;
			}
			break;
		case 3:
			if (alarmEnabled) {
				if (canWriteSettings()) {
					// set as alarm
					setRingtoneWithPermission(3, position);
				} else {
					showWriteSettingsDialog(3, position);
				}
				return true;
			}
			break;
		case 4:
			if (shareEnabled) {
				Intent shareTrackIntent = null;
				if (currentPlaylist != null) {
					AudioItem audioItem = currentPlaylist.getItem(position);
					if (audioItem != null) {
						// The share text comes from formatTrackLabel; if that is empty, the app
						// label wrapped in listening_to is used instead.
						String title = formatTrackLabel(audioItem);
						// if no title, share the app label instead
						if (title.length() == 0) {
							String trackTitle = AppLabels.getLabel(this, appLabelId);
							title = getString(R.string.listening_to, trackTitle);
						}
						shareTrackIntent = new Intent(Intent.ACTION_SEND);
						shareTrackIntent.setType("text/plain");
						shareTrackIntent.putExtra(android.content.Intent.EXTRA_TEXT, title);
					} else {
						// display error when current track is not found
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					// display error when current playlist doesn't exist
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (shareTrackIntent != null) {
					startActivity(shareTrackIntent);
					return true;
				}
			}
			break;
		case 6:
			// show the track information dialog
			if (currentPlaylist != null) {
				AudioItem audioItem = currentPlaylist.getItem(position);
				if (audioItem != null) {
					audioItem.playerType.isLiveStream();
					// The item is stored for onPrepareDialog, which starts the metadata fetch when
					// progress dialog 3 is shown.
					pendingTrackItem = audioItem;
					showDialog(3);
				}
			}
			return true;
		// Download then play: builds a PendingIntent that starts AudioService on this track and
		// gives it to the cache service to fire when the download finishes. Each PendingIntent
		// gets a fresh request code from RequestCodes, so two downloads do not resolve to the same
		// PendingIntent.
		case 11:
			// download episode and play it when done
			if (currentPlaylist != null) {
				AudioItem audioItem = currentPlaylist.getItem(position);
				if (audioItem != null) {
					if (audioItem.isCacheable()) {
						boolean remoteTrack = audioItem.playerType.isLiveStream();
						if (! remoteTrack) {
							int notificationId = RequestCodes.next();
							// create the pending intent to start the audio service
							Playlist playlist = currentPlaylist;
							String trackName = audioItem.title;
							Intent startIntent = new Intent("com.quaririx.eid.al.fitr.takbeer.mecca.offline.audio.action.PLAY", null, this, AudioService.class);
							startIntent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.TRACK_INDEX", position);
							startIntent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.PLAYER_TYPE", 0);
							if (playlist != null) {
								startIntent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.PLAYLIST_ID", playlist.playlistId);
							}
							startIntent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.PLAYLIST_MANAGER_PREFIX", Audio522360_PlaylistManager.getActionPrefix());
							if (trackName != null && ! trackName.isEmpty()) {
								startIntent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.TITLE", trackName);
							}
							// add the playlist load pending intent
							Intent loadIntent = Audio522360_PlaylistManager.createLoadIntent(this, "Audio522360_playlist.json");
							// Lets the service reload this playlist from its saved file when it
							// later starts without this activity.
							PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
							startIntent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
							// create pending intent to launch audio service 
							PendingIntent pendingResult = PendingIntent.getService(this, notificationId, startIntent, 0);
							if (pendingResult != null) {
								// A bound cache service is called directly; otherwise a DOWNLOAD
								// intent starts the service with the same autoplay PendingIntent.
								if (audioCacheService != null) {
									audioCacheService.download(audioItem.uri, false, true, pendingResult);
								} else {
									// ask the cache service to start the download
									Intent cacheIntent = new Intent("com.quaririx.eid.al.fitr.takbeer.mecca.offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.FROM_URI", audioItem.uri);
									cacheIntent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.AUTOPLAY", true);
									cacheIntent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.AUTOPLAY_INTENT", pendingResult);
									startService(cacheIntent);
								}
								getEventName();
								getActivityTitleForAnalytics();
								return true;
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								return true;
							}
						}
					}
				}
			}
			break;
		case 12:
			// download episode
			if (currentPlaylist != null) {
				AudioItem audioItem = currentPlaylist.getItem(position);
				if (audioItem != null) {
					if (audioItem.isCacheable()) {
						boolean remoteTrack = audioItem.playerType.isLiveStream();
						if (! remoteTrack) {
							// Group 12 downloads without autoplay, through the bound cache service
							// or a DOWNLOAD intent with AUTOPLAY false; live streams and items
							// that are not cacheable are skipped.
							if (audioCacheService != null) {
								audioCacheService.startDownload(audioItem.uri);
							} else {
								// ask the cache service to start the download
								Intent cacheIntent = new Intent("com.quaririx.eid.al.fitr.takbeer.mecca.offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.AUTOPLAY", false);
								startService(cacheIntent);
							}
							return true;
						}
					}
				}
			}
			break;
		case 13:
			// cancel download
			if (currentPlaylist != null && audioCacheService != null) {
				AudioItem audioItem = currentPlaylist.getItem(position);
				if (audioItem != null) {
					audioCacheService.cancelDownload(audioItem.uri);
					return true;
				}
			}
			break;
		case 14:
		case 15:
			// play track
			playTrackAt(position);
			getEventName();
			getActivityTitleForAnalytics();
			return true;
		case 16:
			// pause track
			if (audioService != null) {
				if (currentPlaylist != null) {
					if (currentPlaylist.isSamePlaylist(audioService.getPlaylist())) {
						if (currentPlaylist.isCurrentIndex(position)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
							return true;
						}
					}
				}
			}
			break;
		case 17:
			// stop track
			if (audioService != null) {
				if (currentPlaylist != null) {
					if (currentPlaylist.isSamePlaylist(audioService.getPlaylist())) {
						if (currentPlaylist.isCurrentIndex(position)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
							return true;
						}
					}
				}
			}
			break;
		case 18:
			// reset track
			if (audioService != null) {
				if (currentPlaylist != null) {
					boolean refresh = false;
					// Reset rewinds the service when the row is the current track, and in every
					// case with a bound cache service zeroes that track's stored progress; the
					// list is repainted so the progress display updates.
					if (currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position)) {
						// rewind the current track
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						// reset progress in cache
						if (audioCacheService != null) {
							audioCacheService.updateProgress(currentPlaylist.getItemUri(position), 0);
						}
						refresh = true;
					} else if (audioCacheService != null) {
						// not the current track, only reset the cached progress
						audioCacheService.updateProgress(currentPlaylist.getItemUri(position), 0);
						refresh = true;
					}
					if (refresh) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
			}
			break;
		case 19:
			// delete download
			if (currentPlaylist != null) {
				AudioItem audioItem = currentPlaylist.getItem(position);
				if (audioItem != null) {
					// Deletes through the bound cache service, or sends a DELETE intent when it is
					// not bound.
					if (audioCacheService != null) {
						audioCacheService.deleteItem(audioItem.uri);
					} else {
						// ask the cache service to delete the item
						Intent intent = new Intent("com.quaririx.eid.al.fitr.takbeer.mecca.offline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.FROM_URI", audioItem.uri);
						startService(intent);
					}
					return true;
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override 
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// instantiate local broadcast manager
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio522360_activity_title);
		// inflate view stub
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// The inflated layout keeps the id it already declares.
			viewStub.setInflatedId(View.NO_ID);
			View inflatedView = viewStub.inflate();
			if (inflatedView == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
		// add listeners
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
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// The label id is resolved only once per instance.
		if (appLabelId == -1) {
			appLabelId = AppLabels.getLabelId(this);
		}
		// true when track info was showing or being fetched before the restart
		boolean trackInfoRequested = false;
		if (savedInstanceState != null) {
			trackInfoRequested = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = trackInfoRequested;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				trackInfoRequested = true;
			}
			// restore track information
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			// get the current scroll position
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshVisible = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		// get activity intent
		Intent intent = getIntent();
		if (intent != null) {
			// A launching intent can ask for a specific track; it is played after the service
			// connects or the playlist arrives, whichever completes the pair.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// If the manager is already loading, perhaps for an earlier instance of this activity, no
		// new request is sent; the result still arrives through the receiver registered in
		// onStart.
		if (! Audio522360_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio522360_track_types, R.array.Audio522360_track_files);
			if (playlistExpandable) {
				// load the saved playlist
				needRefreshAction = true;
				long freshness = DateUtils.DAY_IN_MILLIS;
				// A day is the allowed age of the saved playlist, and 0 is passed instead when
				// track information was showing or being fetched before the restart.
				if (showingTrackInfo || trackInfoRequested) freshness = 0;
				loadPlaylist(freshness);
			} else {
				// build the playlist immediately
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.playlistKey = "Audio522360/playlist_961645_592877_522360";
				playlistExpander = playlistExpander.fromResources(this, R.array.Audio522360_track_files, R.array.Audio522360_track_titles, R.array.Audio522360_track_descriptions, R.array.Audio522360_track_types);
				playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
				playlistExpander.shuffleMode = getShuffleMode();
				playlistExpander.repeatMode = getRepeatMode();
				playlistExpander.ownerClassName = getClass().getName();
				currentPlaylist = playlistExpander.build();
				refreshPlaylistAdapter();
			}
		} else {
			// On a first creation while the manager is busy, the refresh option is decided here; a
			// recreated activity keeps the values restored from its saved state.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio522360_track_types, R.array.Audio522360_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio522360_PlaylistManager.isExpanding(this)) {
				// start animation
				startRefreshAnimation();
			}
		}
		// set volume control stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadContentAd(this, adContainer);
		// get the current screen rotation
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// -1 tells applyToolbarTheme to take the control colour from the toolbar theme rather than
		// from a swatch.
		applyToolbarTheme(-1);
		return;
	}

	@Override 
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		Context context = this;
		switch (id) {
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(context)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					@Override 
					public void onClick(DialogInterface dialog, int which) {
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
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(context);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override 
				public void onCancel(DialogInterface dialog) {
					// Cancelling the progress dialog cancels the fetch and forgets the pending
					// item, so a recreated activity does not restart it.
					if (currentTask != null) {
						currentTask.cancel(true);
						currentTask = null;
						pendingTrackItem = null;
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
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// check to see if sharing is visible
		if (shareMenuEnabled) {
			// make the share option visible
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// keep the refresh item only for playlists that can be refreshed
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			// determine if the refresh should start
			if (refreshVisible) {
				startRefreshAnimation();
			}
		} else {
			// remove refresh
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override 
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadContentAd(this, adContainer);
		return;
	}

	@Override 
	protected void onDestroy() {
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		blinkHandler.stop();
		super.onDestroy();
	}

	@Override 
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		Playlist.RepeatMode repeatMode;
		int id = item.getItemId();
		// Jumping to the current track always shows the no-current-track toast.
		if (id == R.id.goto_current_track) {
			handled = true;
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
		} else if (id == R.id.refresh) {
			handled = true;
			// The scroll position is saved before expanding, because refreshPlaylistAdapter
			// restores it when PLAYLIST_EXPANDED arrives.
			savePlaybackState();
			// expand the playlist
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
		} else if (id == R.id.stop) {
			handled = true;
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
		} else if (id == R.id.shuffle_mode_off) {
			// change the shuffle mode
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL; 
			// The shuffle submenu items do not set handled, so after changing the mode they are
			// also passed to the base class.
			setShuffleMode(shuffleMode, null);
		} else if (id == R.id.shuffle_mode_on) {
			// change the shuffle mode
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE; 
			setShuffleMode(shuffleMode, null);
		} else if (id == R.id.repeat_mode_off) {
			// Repeat menu items take effect only once a playlist exists.
			if (currentPlaylist != null) {
				repeatMode = Playlist.RepeatMode.OFF;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
		} else if (id == R.id.repeat_mode_single) {
			if (currentPlaylist != null) {
				repeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
		} else if (id == R.id.repeat_mode_all) {
			if (currentPlaylist != null) {
				repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
		} else if (id == R.id.share) {
			String audioChannel = "";
			AudioItem audioItem = null;
			// text comes from the audio service, or if service is not active from the current playlist
			if (audioService != null && audioService.isPrepared()) {
				String nowPlaying = audioService.getNowPlayingText();
				if (nowPlaying != null && nowPlaying.length() > 0 && ! nowPlaying.equals(getString(R.string.no_track))) {
					audioChannel = getString(R.string.listening_to, nowPlaying);
				}
				// add the current track URI, if it is remote
				audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.isRemote()) {
					if (audioChannel.length() > 0) audioChannel += " ";
					audioChannel += audioItem.uri;
				}
			} else {
				if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
					// get the current track
					audioItem = currentPlaylist.getCurrentItem();
					audioChannel = formatTrackLabel(audioItem);
				}
			}
			// if audioChannel is empty, share the app label instead
			if (audioChannel.length() == 0) {
				String trackTitle = AppLabels.getLabel(this, appLabelId);
				audioChannel = getString(R.string.listening_to, trackTitle);
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(android.content.Intent.EXTRA_TEXT, audioChannel);
			startActivity(intent);
			handled = true;
		}
		if (! handled) {
			// pass to the parent class
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override 
	protected void onPause() {
		super.onPause();
		// Saves the list position and the playback cursor each time the activity leaves the
		// foreground.
		savePlaybackState();
		resumeFlag = false;
	}

	@Override 
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// update dialog data
		if (id == 2) {
			// update track information, if the dialog is visible
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null) {
					String summary = "";
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						summary = trackInfoTitle;
					} else {
						summary = getString(R.string.track_has_no_title);
					}
					titleTextView.setText(summary);
				}
				View headingView = trackInfoView.findViewById(R.id.artist_heading);
				View separatorView = trackInfoView.findViewById(R.id.artist_line);
				TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (headingView != null) headingView.setVisibility(View.VISIBLE);
					if (separatorView != null) separatorView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) headingView.setVisibility(View.GONE);
					if (separatorView != null) separatorView.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				headingView = trackInfoView.findViewById(R.id.album_heading);
				separatorView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (headingView != null) headingView.setVisibility(View.VISIBLE);
					if (separatorView != null) separatorView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) headingView.setVisibility(View.GONE);
					if (separatorView != null) separatorView.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				headingView = trackInfoView.findViewById(R.id.year_heading);
				separatorView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (headingView != null) headingView.setVisibility(View.VISIBLE);
					if (separatorView != null) separatorView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) headingView.setVisibility(View.GONE);
					if (separatorView != null) separatorView.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				separatorView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (headingView != null) headingView.setVisibility(View.VISIBLE);
					if (separatorView != null) separatorView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) headingView.setVisibility(View.GONE);
					if (separatorView != null) separatorView.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				headingView = trackInfoView.findViewById(R.id.description_heading);
				separatorView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (headingView != null) headingView.setVisibility(View.VISIBLE);
					if (separatorView != null) separatorView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						// restore scroll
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
					if (headingView != null) headingView.setVisibility(View.GONE);
					if (separatorView != null) separatorView.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
			}
		} else if (id == 3) {
			final AudioItem trackItem = this.pendingTrackItem;
			if (trackItem != null) {
				// Live streams fetch stream statistics unless their URI equals lastBadHtml, in
				// which case empty stats are shown at once; asset files are read through
				// AssetMetadataTask and other files through RemoteMetadataTask. The callbacks end
				// in showTrackInfo.
				boolean remoteTrack = trackItem.playerType.isLiveStream();
				if (remoteTrack) {
					if (hasNewHtml(trackItem.uri)) {
						this.pendingTrackItem = trackItem;
						// fetch the stream metadata
						StreamInfoTask task = new StreamInfoTask(new Audio522360StreamInfoCallback(this, trackItem));
						currentTask = task;
						task.execute(new String[]{trackItem.uri});
					} else {
						StreamStats audioTrack = StreamStats.empty();
						showTrackInfo(trackItem, audioTrack);
					}
				} else {
					this.pendingTrackItem = trackItem;
					String uri = trackItem.uri;
					Audio522360TrackInfoCallback callback = new Audio522360TrackInfoCallback(this, trackItem);
					if (trackItem.isAsset()) {
						AssetMetadataTask task = new AssetMetadataTask(callback);
						currentTask = task;
						try {
							// get the asset filename
							String fileName = uri;
							if (currentPlaylist != null) {
								String audioFolder = currentPlaylist != null ? currentPlaylist.folder : null;
								// Assets are opened relative to the playlist folder, so folder f
								// and URI a.mp3 open f/a.mp3.
								if (audioFolder != null && ! "".equals(audioFolder)) {
									fileName = audioFolder + "/" + fileName;
								}
							}
							AssetFileDescriptor fileDescriptor = getAssets().openFd(fileName);
							task.execute(new AssetFileDescriptor[]{fileDescriptor});
						} catch (IOException e) {
							e.printStackTrace();
							currentTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Audio522360TrackInfoFallback(this, trackItem));
							}
						}
					} else {
						RemoteMetadataTask task = new RemoteMetadataTask(callback);
						currentTask = task;
						task.execute(new String[]{uri});
					}
				}
			} else {
				// Dialog 3 with no pending item has nothing to fetch, so its removal, with a toast,
				// is posted to the handler.
				if (handler != null) {
					handler.post(new Audio522360TrackInfoError(this));
				}
			}
		}
		return;
	}

	@Override 
	public boolean onPrepareOptionsMenu(Menu menu) {
		// check shuffle
		MenuItem shuffleTop = menu.findItem(R.id.shuffle_mode);
		if (shuffleTop != null) {
			SubMenu shuffleMenu = shuffleTop.getSubMenu();
			if (shuffleMenu != null) {
				int checkedMenuId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem checkedItem = shuffleMenu.findItem(checkedMenuId);
				if (checkedItem != null) checkedItem.setChecked(true);
			}
		}
		// check repeat
		MenuItem repeatTop = menu.findItem(R.id.repeat_mode);
		if (repeatTop != null) {
			SubMenu repeatMenu = repeatTop.getSubMenu();
			if (repeatMenu != null) {
				int checkedMenuId = R.id.repeat_mode_off;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case ONE_TRACK:
					checkedMenuId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					checkedMenuId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				MenuItem checkedItem = repeatMenu.findItem(checkedMenuId);
				if (checkedItem != null) checkedItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override 
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
		case 1:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
		return;
	}

	/**
	 * Start a load or an expand depending on which state the playlist manager left off.
	 */
	@Override 
	protected void onRestart() {
		super.onRestart();
		// Only manager-driven playlists reload: status EXPANDED expands again, SAVED reloads a
		// copy up to a day old, and any other status does nothing.
		if (playlistExpandable) {
			AdLoader.refresh();
			PlaylistStatus status = Audio522360_PlaylistManager.getStoredStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// reload the saved playlist if it is younger than a day
				long freshness = DateUtils.DAY_IN_MILLIS;
				loadPlaylist(freshness);
			}
		}
		return;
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
		resumeFlag = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override 
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// still retrieving track information? save it so the restarted activity picks it up
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		// save the track information dialog state
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) { 
				// The scroll offset is read from the live view, since the field holds only the
				// last restored value.
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		// save track information
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshVisible);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		// track status text changes so we can restore properly
		outState.putString("StatusText", statusText);
		return;
	}

	@Override 
	protected void onStart() {
		super.onStart();
		playbackMode = PodcastPreferences.getPlayerType(this);
		// bind the audio service
		if (! serviceBound && ! serviceBindRequested) {
			serviceBindRequested = true;
			Intent serviceIntent = new Intent("com.quaririx.eid.al.fitr.takbeer.mecca.offline.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// register audio service receiver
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
		// register ringtone receiver
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.quaririx.eid.al.fitr.takbeer.mecca.offline.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.quaririx.eid.al.fitr.takbeer.mecca.offline.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		// register playlist manager receiver
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522360.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522360.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522360.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522360.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.quaririx.eid.al.fitr.takbeer.mecca.offline.Audio522360.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		// set the play/next/prev state
		refreshPlayerUi();
		return;
	}

	@Override 
	protected void onStop() {
		super.onStop();
		// save the playlist
		if (playlistExpandable) {
			// save unless a save is already in progress
			if (! Audio522360_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// unbind the audio service
		if (serviceBound || serviceBindRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		// unregister audio service receiver
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		// unregister ringtone receiver
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		// unregister playlist manager receiver
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// clear view references
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
		return;
	}

	/**
	 * Apply the specified swatch colors to the player controls.
	 *
	 * @param swatchColorWindow The color used for the controls background
	 * @param swatchColorToolbar The color used for the controls
     */
	@Override 
	protected void onToolbarSwatchReady(int swatchColorWindow, int swatchColorToolbar) {
		// save toolbar color
		if (swatchColorWindow != -1) {
			// A window swatch of -1 means none, so the player bar keeps its background.
			toolbarColor = swatchColorWindow;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(swatchColorToolbar);
	}

	@Override 
	protected void onUserLeaveHint() {
	}

	@Override 
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	//------------------------------------------------------------

	private void applyToolbarTheme(int swatchColorToolbar) {
		final int controlColor;
		if (swatchColorToolbar == -1) {
			int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				// get the control color
				controlColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
				// assign the active color
				activeColor = controlColor;
			}
		} else {
			activeColor = swatchColorToolbar;
		}
		inactiveColor = activeColor;
		int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
		}
		// tint the player controls
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleText = (TextView) findViewById(R.id.track_title);
		if (titleText != null) {
			titleText.setTextColor(activeColor);
		}
		TextView currentText = (TextView) findViewById(R.id.time_current);
		if (currentText != null) {
			currentText.setTextColor(activeColor);
		}
		ImageView prevView = (ImageView) findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = (ImageView) findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalText = (TextView) findViewById(R.id.time_total);
		if (totalText != null) {
			totalText.setTextColor(activeColor);
		}
		return;
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * item is not a live stream, and telephony is present for a ringtone; each failure shows a
	 * toast and stops. Then SetRingtoneService receives the item, the playlist folder and the
	 * RingtoneManager type.
	 */
	private void setRingtone(int position, int ringtoneType) {
		// the ringtone is written to external storage, so it must be mounted
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (currentPlaylist != null) {
				AudioItem audioItem = null;
				if (currentPlaylist.isValidIndex(position)) audioItem = currentPlaylist.getItem(position);
				if (audioItem != null) {
					if (audioItem.playerType.isLiveStream()) {
						String errorMessage = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
						Toast.makeText(Audio522360.this, errorMessage, Toast.LENGTH_LONG).show();
						return;
					} else if (! hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						String errorMessage = getString(R.string.unable_to_set_ringtone_on_wifi);
						Toast.makeText(Audio522360.this, errorMessage, Toast.LENGTH_LONG).show();
						return;
					}
					// start the service
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
					intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String errorMessage = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
			Toast.makeText(Audio522360.this, errorMessage, Toast.LENGTH_LONG).show();
		}
		return;
	}

	private void setTotalTimeText(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * Moves the playlist cursor, reads the item through the adapter, hands the playlist to the
	 * service and starts it with an explicit track index. If the service was never bound, it binds
	 * with the same intent and onServiceConnected refreshes the bar; with no service bound nothing
	 * plays and only the cursor moves.
	 */
	private void playTrackAt(int position) {
		if (currentPlaylist != null) {
			currentPlaylist.setCurrentIndex(position);
		}
		// get the instance of the adapter
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null)
		{
			audioItem = (AudioItem) ((PlaylistAdapter) adapter).getItem(position);
		}
		if (audioItem != null && audioService != null) {
			// set the audio service playlist to the current playlist
			audioService.setPlaylist(currentPlaylist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			// include the track index, so it doesn't continue playing the last selection
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.quaririx.eid.al.fitr.takbeer.mecca.offline.extra.TRACK_INDEX", position);
			startService(intent);
			// Clearing the view reference makes the next setTrackTitle look the view up again.
			trackTitleView = null;
			if (! serviceBound) {
				serviceBindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlayerUi();
			}
		}
		return;
	}

	private void setCurrentTimeText(String time) {
		// update the current time label
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private static String getEventName() {
		// Returns "audio_event".
		return ("Audio".toLowerCase() + "_event");
	}

	/**
	 * Maps the three RingtoneManager types to their display names and throws
	 * IllegalArgumentException for any other value, so callers must pass one of those three.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int resourceId = 0;
		switch (ringtoneType) {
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
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		String ringtoneType2 = getString(resourceId);
		return ringtoneType2;
	}

	private void setTrackTitle(String trackTitle) {
		// statusText changes even if the view is missing, so the saved state and later comparisons
		// see the latest text.
		statusText = trackTitle;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}

	/**
	 * Applies the mode to the service and the playlist, updates the indicator and stores the
	 * mode's name; the menu passes a null message, so no toast is shown for it.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (currentPlaylist != null) {
			currentPlaylist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		// save the new setting
		SharedPreferences mPrefs = getPlayerPreferences();
		if (mPrefs != null) {
			SharedPreferences.Editor ed = mPrefs.edit();
			if (ed != null) {
				ed.putString("REPEAT_MODE", repeatMode.name());
				ed.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
		return;
	}

	private void showWriteSettingsDialog(final int ringtoneType, final int position) {
		// save the request, then ask the user to allow writing system settings
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = position;
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

			@Override 
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					// open the write settings screen
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					// The settings screen is opened for this app's package, and request code 50
					// brings the result back to onActivityResult.
					intent.setData(Uri.parse("package:com.quaririx.eid.al.fitr.takbeer.mecca.offline"));
					startActivityForResult(intent, 50);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
					break;
				default:
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
					break;
				}
			}

		}, new DialogInterface.OnCancelListener() {

			@Override 
			public void onCancel(DialogInterface dialog) {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Show a short toast, reusing the same toast instance
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				// The toast is created once with empty text and afterwards only has its text
				// replaced.
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
		return;
	}

	/**
	 * Sets the mode on the activity's playlist and reshuffles it when turning shuffle on. The
	 * service's playlist is reshuffled only when no activity playlist exists or its order differs
	 * from the activity's, so a shared or already matching order is not shuffled twice.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		// update the current playlist
		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				currentPlaylist.shuffle();
			}
		}
		// update the playlist of the audio service
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (currentPlaylist == null || ! servicePlaylist.hasSameOrder(currentPlaylist)) {
					servicePlaylist.shuffle();
				}
			}
		}
		// update indicator
		updateShuffleIndicator(shuffleMode);
		// save the new setting
		SharedPreferences mPrefs = getPlayerPreferences();
		if (mPrefs != null) {
			SharedPreferences.Editor ed = mPrefs.edit();
			if (ed != null) {
				ed.putString("PLAYLIST_MODE", shuffleMode.name());
				ed.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
		return;
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		// SHUFFLE tints the indicator with the active colour; SEQUENTIAL restores the shuffle icon
		// with the inactive colour.
		ImageView indicatorImage = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicatorImage != null) {
			int filterColor = inactiveColor;
			switch (shuffleMode) {
			case SEQUENTIAL:
				indicatorImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				break;
			case SHUFFLE:
				filterColor = activeColor;
				break;
			default:
				indicatorImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicatorImage.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			indicatorImage.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
		}
		return;
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		// ALL_TRACKS and ONE_TRACK tint with the active colour, ONE_TRACK switching to the
		// repeat-one icon; OFF shows the plain repeat icon with the inactive colour.
		ImageView indicatorImage = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicatorImage != null) {
			int filterColor = inactiveColor;
			switch (repeatMode) {
			case ALL_TRACKS:
				indicatorImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicatorImage.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				filterColor = activeColor;
				break;
			case OFF:
				indicatorImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				break;
			case ONE_TRACK:
				indicatorImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				filterColor = activeColor;
				break;
			default:
				indicatorImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicatorImage.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			indicatorImage.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
		}
		return;
	}

	/**
	 * Called when a metadata fetch completes. It clears the fetch state at once, then on the main
	 * thread removes progress dialog 3, fills the dialog fields and shows dialog 2. With stream
	 * stats the title becomes the track title, a blank line and the song title, so track R with
	 * song S gives "R", an empty line, then "S".
	 */
	void showTrackInfo(final AudioItem track, final StreamStats trackInfo) {
		this.currentTask = null;
		this.pendingTrackItem = null;
		// update metadata UI in main thread
		if (handler != null) {
			handler.post(new Runnable() {

				@Override 
				public void run() {
					removeDialog(3);
					if (trackInfo == null || trackInfo == StreamStats.empty()) {
						trackInfoTitle = track.title;
						trackInfoShoutcast = "";
					} else {
						String eol = System.getProperty("line.separator");
						// format title
						String title = track.title;
						if (trackInfo.getSongTitle().length() > 0) {
							title += eol + eol + trackInfo.getSongTitle();
						}
						trackInfoTitle = title;
						String status = "";
						// A non-zero online value shows the online status; the listener counts and
						// bitrate follow on separate lines.
						if (trackInfo.online != 0) {
							status += getString(R.string.metadata_status_online);
						} else {
							status += getString(R.string.metadata_status_offline);
						}
						status += eol;
						status += getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + eol;
						status += getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + eol;
						status += getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + eol;
						status += getString(R.string.metadata_bitrate, trackInfo.bitrate);
						trackInfoShoutcast = status;
					}
					// clear the remaining text values
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = track.description;
					trackInfoScrollY = 0;
					// show the track information dialog
					showingTrackInfo = true;
					showDialog(2);
					hasNewHtml(track.uri);
				}

			});
		}
		return;
	}

	/**
	 * Returns false for a null URI or one equal to lastBadHtml; for example, with lastBadHtml u,
	 * the URI u gives false and any other URI gives true.
	 */
	private boolean hasNewHtml(String newHtml) {
		boolean isNewHtml = false;
		// true when the URI differs from the last one that failed
		if (newHtml != null && ! newHtml.equals(lastBadHtml)) {
			isNewHtml = true;
		}
		return isNewHtml;
	}

	/**
	 * The same listener serves both buttons and tells them apart by the which argument; cancelling
	 * the dialog goes to the separate cancel listener.
	 */
	private void showPermissionDialog(String rationale, android.content.DialogInterface.OnClickListener buttonListener, android.content.DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
			.setMessage(rationale)
			.setPositiveButton(android.R.string.ok, buttonListener)
			.setNegativeButton(android.R.string.cancel, buttonListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Pause shows only when playing is requested and the service holds this playlist; exactly one
	 * of the two buttons is visible at a time.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = false;
		if (playing) {
			if (isPlayingCurrentPlaylist()) {
				showPause = true;
			}
		}
		// update the reference
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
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
	 * True whenever the service holds this same playlist, whether it is playing, paused or
	 * stopped; false while no service is bound or no playlist exists.
	 */
	private boolean isPlayingCurrentPlaylist() {
		boolean isPlaying = false;
		if (audioService != null && currentPlaylist != null) {
			isPlaying = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
		}
		return isPlaying;
	}

}
