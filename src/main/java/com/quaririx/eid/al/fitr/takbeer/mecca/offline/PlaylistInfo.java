package com.quaririx.eid.al.fitr.takbeer.mecca.offline;

import java.lang.reflect.Field;

/**
 * What a playlist carries besides its tracks and play state: its key, its modes and the
 * descriptive fields its playlist manager keeps. A PlaylistExpander hands all of it on to the
 * playlist it builds.
 */
abstract class PlaylistInfo {

    /** Names the playlist among all the app's playlists. */
    public String playlistKey = "";
    public Playlist.LoadMode loadMode = Playlist.LoadMode.AUTOMATIC;
    public Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    public Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    public String cacheKey = "";
    public long cacheTime;
    public String cachePath = "";
    public boolean cacheFlag;
    public String description = "";
    public String artwork = "";
    public int sortOrder;
    public int flags;
    public String genre = "";
    public String author = "";
    public String creator = "";
    public String info = "";
    public String annotation = "";
    public String location = "";
    public String imageUrl = "";
    public String link = "";
    public String[] fileNames;
    public String[] titles;
    public String[] descriptions;
    public String[] trackTypes;
    public String name = "";
    public String version = "";
    public int tracks;
    public String thumbnail = "";
    public String artworkUrl = "";
    public String copyright = "";
    public int currentTrack;
    public boolean shuffle;
    public boolean repeat;
    public int position;
    public String artist = "";
    public String album = "";
    public String basePath = "";
    public String coverImage = "";
    public String title = "";
    public String image = "";
    public long lastModified;
    /** The asset folder the tracks' asset paths are relative to; "" for the assets root. */
    public String folder = "";

    /** Copies every field declared here from this to other. */
    void copyInfoTo(PlaylistInfo other) {
        try {
            for (Field field : PlaylistInfo.class.getDeclaredFields())
                field.set(other, field.get(this));
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }
}
