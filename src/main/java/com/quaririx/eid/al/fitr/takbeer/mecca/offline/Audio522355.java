/*
 * Binds the shared AudioScreen to this playlist's resources and to the static methods of
 * Audio522355_PlaylistManager. It also builds the helpers for track info replies, and keeps the
 * six dialog texts in package fields that AudioScreen reads and writes through getTrackInfoTexts
 * and setTrackInfoTexts.
 */
package com.quaririx.eid.al.fitr.takbeer.mecca.offline;

/**
 * The audio screen of the playlist Audio522355, on the shared AudioScreen, with the members its
 * helpers and its playlist manager use.
 */
public class Audio522355 extends AudioScreen {

    /**
     * Texts of the track info dialog, kept in the order title, artist, album, year, shoutcast,
     * description by the two methods at the end; each is null until first set.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Hands AudioScreen this playlist's title, its four track arrays, its row layout and its
     * manager class.
     */
    public Audio522355() {
        super(R.string.Audio522355_activity_title, R.array.Audio522355_track_files, R.array.Audio522355_track_titles,
                R.array.Audio522355_track_descriptions, R.array.Audio522355_track_types,
                R.layout.audio_list_row_audio522355, Audio522355_PlaylistManager.class);
    }

    /** Stops the timer that blinks the elapsed time while paused. */
    void cancelDialogFallbackTimer() {
        stopTimeBlink();
    }

    /** Shows the refresh item busy until the playlist manager is done. */
    void dismissTrackInfoDialog() {
        startRefreshAnimation();
    }

    /** Shows the playlist again, with the current track marked. */
    void startDialogFallbackTimer() {
        refreshPlaylistAdapter();
    }

    /**
     * These five overrides only forward to Audio522355_PlaylistManager; the saving check calls its
     * isBusySaving.
     */
    @Override
    boolean isManagerLoading() {
        return Audio522355_PlaylistManager.isLoading(this);
    }

    @Override
    boolean isManagerSaving() {
        return Audio522355_PlaylistManager.isBusySaving(this);
    }

    @Override
    String getManagerPrefix() {
        return Audio522355_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio522355_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio522355_PlaylistManager.setCurrentPlaylist(playlist);
    }

    /**
     * Each factory builds a new helper bound to this screen and, where given, to one item.
     */
    @Override
    StreamInfoTask.AudioCallback newStreamInfoCallback(AudioItem item) {
        return new AudioItemLoadListener(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new AudioTrackInfoCallback(this, item);
    }

    @Override
    Runnable newTrackInfoFallback(AudioItem item) {
        return new TrackInfoFallback(this, item);
    }

    @Override
    Runnable newNoTrackInfo() {
        return new TrackInfoErrorToast(this);
    }

    /**
     * Builds a new array on each call, in the same order setTrackInfoTexts takes its arguments.
     */
    @Override
    String[] getTrackInfoTexts() {
        return new String[] {trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast,
                trackInfoDescription};
    }

    @Override
    void setTrackInfoTexts(String title, String artist, String album, String year, String shoutcast,
                           String description) {
        trackInfoTitle = title;
        trackInfoArtist = artist;
        trackInfoAlbum = album;
        trackInfoYear = year;
        trackInfoShoutcast = shoutcast;
        trackInfoDescription = description;
    }
}
