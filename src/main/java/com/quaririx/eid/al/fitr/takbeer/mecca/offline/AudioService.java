/*
 * Runs playback as a service that is both bound and started. Screens bind through ServiceBinder to
 * read state and set the playlist, and send PLAY, PAUSE, STOP, PREVIOUS and NEXT as start intents,
 * which onStartCommand dispatches. playTrack builds a fresh MediaPlayer for each track and
 * prepares it asynchronously; onPrepared starts it, onCompletion asks the Playlist for the next
 * track, and onError stops. Every state change passes through setState, which mirrors the state
 * into the playlist and sends a local broadcast. Playlist managers reach the running service
 * through the static instance, and their hooks post to a main-looper handler so their changes
 * happen on the main thread.
 */
package com.quaririx.eid.al.fitr.takbeer.mecca.offline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer: asset tracks from the app's assets, others
 * streamed from their URL. Screens bind to it (ServiceBinder),
 * hand it their playlist and send it the play, pause, stop, previous and next actions; it
 * broadcasts each change of state, position and now-playing text, and shows a notification while
 * it plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from setting the data source until onPrepared; Paused keeps the player and
     * its position, while reaching Stopped through stop() releases the player.
     */
    public enum PlaybackState {
        Preparing, Playing, Paused, Stopped
    }

    /**
     * Every action, broadcast and extra name is built on this prefix, so receivers and senders
     * must use exactly these strings.
     */
    private static final String PREFIX = "com.quaririx.eid.al.fitr.takbeer.mecca.offline.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    /**
     * The channel is created in onCreate and must exist before startForeground posts the
     * notification built with it.
     */
    private static final String CHANNEL_ID = "audio_playback";

    /** The running service, for the playlist managers' hooks. */
    private static AudioService instance;

    /** Where the next track starts, in milliseconds. */
    public int startIndex;

    /**
     * Bound to the main looper, so the static hooks called from playlist-manager threads apply
     * their changes on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Playlist playlist;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private AudioItem currentItem;
    /**
     * Set by setAutoPlay or by a PLAY for another playlist; onPlaylistLoaded acts only while this
     * is true and a pending index is set, then clears it.
     */
    private boolean autoPlay;
    /** The track to play once the playlist asked for by a PLAY action has been loaded. */
    private int pendingTrackIndex = -1;

    /**
     * Called by a playlist manager, on its own thread, with a playlist it loaded from its file. A
     * service waiting for that playlist to play a track takes it and plays the track.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        final AudioService service = instance;
        if (service != null && loaded != null)
            service.handler.post(() -> {
                // A loaded playlist that arrives when no PLAY is waiting is ignored, not
                // installed.
                if (service.autoPlay && service.pendingTrackIndex >= 0) {
                    service.setPlaylist(loaded);
                    service.autoPlay = false;
                    service.playTrack(service.pendingTrackIndex);
                    // Reset after playing so a later load of the same playlist does not start the
                    // track again.
                    service.pendingTrackIndex = -1;
                }
            });
    }

    /**
     * Called by a playlist manager, on its own thread, with the playlist it is about to replace
     * by its expanded version. A service that holds it without playing lets it go, so the screen
     * hands over the new one.
     */
    static void onPlaylistExpanded(final Playlist old) {
        final AudioService service = instance;
        if (service != null && old != null)
            service.handler.post(() -> {
                // The identity check lets go only of the exact instance being replaced; a playing
                // or paused service keeps it, so the current index stays meaningful.
                if (service.playlist == old && service.state == PlaybackState.Stopped)
                    service.playlist = null;
            });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Published here so the static hooks can find the service; onDestroy clears it only if it
        // still points here.
        instance = this;
        getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                CHANNEL_ID, getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW));
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder built around this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action and the call does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // Example: the service holds playlist A and PLAY names B with index 3;
            // pendingTrackIndex becomes 3, the load intent is sent, and track 3 plays once
            // onPlaylistLoaded delivers B. An index of -1 becomes track 0.
            if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.playlistId))) {
                // Another playlist than ours: it is loaded first, and onPlaylistLoaded plays the track.
                pendingTrackIndex = Math.max(index, 0);
                autoPlay = true;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    broadcastError(getString(R.string.error_no_playlist));
                }
            } else if (state == PlaybackState.Paused && (index < 0 || playlist.isCurrentIndex(index))) {
                resume();
            } else if (playlist != null) {
                // Index -1 replays the current track, or track 0 when currentIndex is -1
                // (Math.max(-1, 0) = 0).
                playTrack(index >= 0 ? index : Math.max(playlist.getCurrentIndex(), 0));
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                // From the first track without ALL_TRACKS repeat, previous() stays at 0, so the
                // first track restarts.
                playlist.previous();
                playTrack(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            // A MANUAL advance past the last track wraps to the first, even with repeat OFF.
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL))
                playTrack(playlist.getCurrentIndex());
        }
        // The service is not recreated after the system kills it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The MediaPlayer is freed before the instance is cleared.
        releasePlayer();
        if (instance == this)
            instance = null;
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // Copies the current state into the new playlist so screens reading the playlist see it.
        this.playlist = playlist;
        if (playlist != null)
            playlist.playbackState = state;
    }

    /** Whether a playlist loaded later may start playing by itself. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** Whether a track is ready in the player: playing or paused. */
    public boolean isPrepared() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    /** Whether the current track comes over the network rather than from an asset. */
    public boolean isStreaming() {
        // currentItem is not cleared by stop, so after a stop this still describes the last track.
        return currentItem != null && currentItem.isRemote();
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The current track's title, or "No track". */
    public String getNowPlayingText() {
        // The text turns to "No track" once Stopped, even though currentItem still holds the last
        // track.
        return currentItem != null && state != PlaybackState.Stopped ? currentItem.title : getString(R.string.no_track);
    }

    /** In milliseconds, or -1 without a prepared track. */
    public int getPosition() {
        // The player is non-null whenever Playing or Paused, because playTrack creates it before
        // Preparing and every release is followed by Stopped. Preparing is excluded because the
        // position is not yet known.
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /** In milliseconds, or -1 without a prepared track. */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public void seekTo(int millis) {
        if (isPrepared()) {
            player.seekTo(millis);
            // The broadcast carries the requested position, not the one the seek lands on.
            broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", millis));
        }
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Without a playlist the mode is dropped, and the getters below report OFF and SEQUENTIAL.
        if (playlist != null)
            playlist.repeatMode = repeatMode;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    private void playTrack(int index) {
        // getItem returns null for an index out of range, so a bad index leaves the current player
        // untouched.
        AudioItem item = playlist.getItem(index);
        if (item == null)
            return;
        // The old player is released first, and the playlist index is updated before the
        // broadcasts so receivers see the new current track.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // An asset lies inside the APK, so the offset and length must be passed;
                // MediaPlayer lets the caller close the descriptor once setDataSource returns,
                // which try-with-resources does.
                try (AssetFileDescriptor fd = getAssets().openFd(item.getAssetPath(playlist.folder))) {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            } else {
                player.setDataSource(item.uri);
            }
            // The state, track and text are broadcast and the service goes foreground before
            // prepareAsync, so the UI shows the track while it buffers; buildNotification needs
            // playlist and currentItem already set.
            setState(PlaybackState.Preparing);
            broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED").putExtra(EXTRA_TRACK_INDEX, index));
            broadcastNowPlayingText(item.title);
            startForeground(R.id.audio_playback_notification, buildNotification());
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            releasePlayer();
            setState(PlaybackState.Stopped);
            broadcastError(getString(R.string.unable_to_play_track, item.title));
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // startIndex is used once. Example: 30000 starts this track at 30 s, and the reset to 0
        // starts the next track at its beginning.
        if (startIndex > 0)
            mediaPlayer.seekTo(startIndex);
        startIndex = 0;
        mediaPlayer.start();
        setState(PlaybackState.Playing);
    }

    private void resume() {
        // The service enters the foreground again because pause left it with
        // stopForeground(false).
        player.start();
        setState(PlaybackState.Playing);
        startForeground(R.id.audio_playback_notification, buildNotification());
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            // Pausing while Preparing or Stopped does nothing.
            player.pause();
            setState(PlaybackState.Paused);
            // false keeps the notification posted while the service leaves the foreground.
            stopForeground(false);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        // An empty text clears the now-playing display.
        broadcastNowPlayingText("");
        // true also removes the notification.
        stopForeground(true);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Example: with three tracks, repeat OFF and track 2 finished, advance returns false and
        // playback stops; with ONE_TRACK it returns true and track 2 plays again.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED))
            playTrack(playlist.getCurrentIndex());
        else
            stop();
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // The title is captured for the error text.
        String title = currentItem != null ? currentItem.title : "";
        stop();
        broadcastError(getString(R.string.unable_to_play_track, title));
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            // Nulled so that later calls to releasePlayer do nothing.
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null)
            playlist.playbackState = newState;
        // Receivers get the state as its enum name; the player-type extra is always 0 here.
        broadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED")
                .putExtra(PREFIX + "extra.STATE", newState.name())
                .putExtra(PREFIX + "extra.PLAYER_TYPE", 0));
    }

    private void broadcastNowPlayingText(String text) {
        broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", text));
    }

    private void broadcastError(String message) {
        broadcast(new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
    }

    private void broadcast(Intent intent) {
        // The default category is added so receivers whose filters declare it match;
        // LocalBroadcastManager delivers only within this process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }

    /** Shows the track playing; a tap opens the screen of its playlist. */
    private Notification buildNotification() {
        // The notification reopens the activity whose class name is the playlist's playlistId;
        // SINGLE_TOP reuses it when it is already on top, and the extra marks the launch as coming
        // from the notification.
        Intent open = new Intent().setClassName(this, playlist.playlistId)
                .putExtra("fromNotification", true)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return new Notification.Builder(this, CHANNEL_ID).setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(currentItem.title)
                .setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE))
                .setOngoing(true)
                .build();
    }
}
