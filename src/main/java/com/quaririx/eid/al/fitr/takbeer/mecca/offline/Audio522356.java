package com.quaririx.eid.al.fitr.takbeer.mecca.offline;

/**
 * The audio screen of the playlist Audio522356, on the shared AudioScreen, with the members its
 * helpers and its playlist manager use.
 */
public class Audio522356 extends AudioScreen {

    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackShoutcast;
    String trackDescription;

    public Audio522356() {
        super(R.string.Audio522356_activity_title, R.array.Audio522356_track_files, R.array.Audio522356_track_titles,
                R.array.Audio522356_track_descriptions, R.array.Audio522356_track_types,
                R.layout.audio_list_row_audio522356, Audio522356_PlaylistManager.class);
    }

    /** Stops the blinking of the elapsed time and shows it. */
    void resetTrackInfo() {
        stopTimeBlink();
    }

    /** Shows the refresh item busy until the playlist manager is done. */
    void updateTrackInfo() {
        startRefreshAnimation();
    }

    /** Shows the playlist again, with the current track marked. */
    void updateControls() {
        refreshPlaylistAdapter();
    }

    @Override
    boolean isManagerLoading() {
        return Audio522356_PlaylistManager.isLoading(this);
    }

    @Override
    boolean isManagerSaving() {
        return Audio522356_PlaylistManager.isSaving(this);
    }

    @Override
    String getManagerPrefix() {
        return Audio522356_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio522356_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio522356_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    StreamInfoTask.AudioCallback newStreamInfoCallback(AudioItem item) {
        return new Audio522356StreamInfoCallback(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Audio522356TrackInfoCallback(this, item);
    }

    @Override
    Runnable newTrackInfoFallback(AudioItem item) {
        return new Audio522356TrackInfoFallback(this, item);
    }

    @Override
    Runnable newNoTrackInfo() {
        return new Audio522356TrackInfoError(this);
    }

    @Override
    String[] getTrackInfoTexts() {
        return new String[] {trackTitle, trackArtist, trackAlbum, trackYear, trackShoutcast, trackDescription};
    }

    @Override
    void setTrackInfoTexts(String title, String artist, String album, String year, String shoutcast,
                           String description) {
        trackTitle = title;
        trackArtist = artist;
        trackAlbum = album;
        trackYear = year;
        trackShoutcast = shoutcast;
        trackDescription = description;
    }
}
