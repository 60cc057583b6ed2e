package com.quaririx.eid.al.fitr.takbeer.mecca.offline;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one audio screen, with the current track and the order they play in. A screen
 * builds it from its resource arrays with a PlaylistExpander; its playlist manager expands the
 * "playlist" tracks (M3U files) into their entries and saves and loads it with a PlaylistLoader.
 */
public class Playlist extends PlaylistInfo {

    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    public enum LoadMode {
        AUTOMATIC
    }

    /** Why the playlist moves on: the listener asked for it, or the track played to its end. */
    public enum AdvanceReason {
        MANUAL, COMPLETED
    }

    /** The track type, in R.array.*_track_types, of an M3U playlist that is expanded into tracks. */
    static final String TYPE_PLAYLIST = "playlist";

    /** The class name of the screen that owns the playlist. */
    public String playlistId = "";
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items = new ArrayList<>();
    private int currentIndex = -1;
    /** The play order while shuffled: order[k] is the index of the k-th track to play. */
    private int[] order = {};

    /**
     * Whether the tracks named in the resource arrays include an M3U playlist, which the playlist
     * manager has to expand.
     */
    public static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesResId);
        int count = Math.min(types.length, resources.getStringArray(filesResId).length);
        for (int i = 0; i < count; i++)
            if (TYPE_PLAYLIST.equals(types[i]))
                return true;
        return false;
    }

    /** Called before a screen compares its playlist with the service's; playlists need nothing. */
    public static void prepare() {
    }

    public int size() {
        return items.size();
    }

    /** The track at index, or null. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** -1 when no track is current. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++)
            if (AudioItem.areSame(items.get(i), item))
                return i;
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++)
            if (items.get(i).uri.equals(uri))
                return i;
        return -1;
    }

    /** Whether other is this screen's playlist, in this or another instance. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && playlistId.equals(other.playlistId) && playlistKey.equals(other.playlistKey);
    }

    /** Whether other holds the same tracks to be played in the same order. */
    public boolean hasSameOrder(Playlist other) {
        if (other == this)
            return true;
        if (other == null || other.size() != size() || !Arrays.equals(order, other.order))
            return false;
        for (int i = 0; i < items.size(); i++)
            if (!AudioItem.areSame(items.get(i), other.items.get(i)))
                return false;
        return true;
    }

    /** Draws a new random play order, used while the shuffle mode is SHUFFLE. */
    public void shuffle() {
        List<Integer> indexes = new ArrayList<>();
        for (int i = 0; i < items.size(); i++)
            indexes.add(i);
        Collections.shuffle(indexes);
        order = new int[indexes.size()];
        for (int i = 0; i < order.length; i++)
            order[i] = indexes.get(i);
    }

    private boolean shuffled() {
        if (shuffleMode != ShuffleMode.SHUFFLE)
            return false;
        if (order.length != items.size())
            shuffle();
        return true;
    }

    /** Where the current track stands in the play order, or -1. */
    private int playPosition() {
        if (!shuffled())
            return currentIndex;
        for (int k = 0; k < order.length; k++)
            if (order[k] == currentIndex)
                return k;
        return -1;
    }

    private int trackAt(int playPosition) {
        return shuffled() ? order[playPosition] : playPosition;
    }

    /**
     * Moves to the track that plays next and tells whether there is one. A track that played to
     * its end is played again with repeat ONE_TRACK; after the last track playback starts over with
     * repeat ALL_TRACKS or when the listener asked for the next track, and ends otherwise.
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty())
            return false;
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
            return true;
        int next = playPosition() + 1;
        if (next >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS && reason == AdvanceReason.COMPLETED)
                return false;
            next = 0;
        }
        currentIndex = trackAt(next);
        return true;
    }

    /** Moves to the track played before the current one; from the first, to the last with repeat ALL_TRACKS. */
    public void previous() {
        if (items.isEmpty())
            return;
        int previous = playPosition() - 1;
        if (previous < 0)
            previous = repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0;
        currentIndex = trackAt(previous);
    }

    /**
     * Builds a playlist from the track arrays of a screen, or from its manager's EXPAND request,
     * expanding each "playlist" track (an M3U file in the assets or on the web) into its entries.
     */
    public static class PlaylistExpander extends PlaylistInfo {

        public String ownerClassName = "";

        private final Context context;
        private final List<AudioItem> entries = new ArrayList<>();
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        public PlaylistExpander(Context context) {
            this.context = context.getApplicationContext();
        }

        public PlaylistExpander(String playlistId, String playlistKey) {
            this.context = AndromoApplication.getContext();
            this.ownerClassName = playlistId;
            this.playlistKey = playlistKey;
        }

        public PlaylistExpander fromResources(Context context, int filesResId, int titlesResId,
                                              int descriptionsResId, int trackTypesResId) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId));
        }

        /** Adds one track per file, in order; a file whose type is "playlist" adds its entries. */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            state = PlaylistLoader.LoaderState.RUNNING;
            try {
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    if (TYPE_PLAYLIST.equals(trackTypes[i]))
                        addEntries(files[i], descriptions[i]);
                    else
                        entries.add(new AudioItem(files[i], titles[i], descriptions[i], PlayerType.forTrackType(trackTypes[i])));
                }
            } catch (IOException e) {
                state = PlaylistLoader.LoaderState.FAILED;
                return this;
            }
            if (!isCancelled())
                state = PlaylistLoader.LoaderState.DONE;
            return this;
        }

        /** Adds the entries of an M3U file, each titled by its #EXTINF line or else its file name. */
        private void addEntries(String m3u, String description) throws IOException {
            try (InputStream in = AudioItem.isRemote(m3u) ? new URL(m3u).openStream() : context.getAssets().open(m3u);
                 BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                String title = null;
                for (String line; (line = reader.readLine()) != null; ) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:") && line.indexOf(',') > 0) {
                        title = line.substring(line.indexOf(',') + 1).trim();
                    } else if (!line.isEmpty() && !line.startsWith("#")) {
                        entries.add(new AudioItem(line, title != null ? title : new File(line).getName(), description,
                                AudioItem.isRemote(line) ? PlayerType.STREAM : PlayerType.ASSET));
                        title = null;
                    }
                }
            }
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.playlistId = ownerClassName;
            copyInfoTo(playlist);
            playlist.items.addAll(entries);
            return playlist;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }
    }

    /**
     * Saves a playlist to an app file as JSON (writeFile), or reads such a file (readFile) and
     * makes the playlist from it (readPlaylist).
     */
    public static class PlaylistLoader {

        public enum LoaderState {
            PENDING, RUNNING, DONE, FAILED, CANCELLED
        }

        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file read was last written, in milliseconds since the epoch. */
        public long lastModified;

        private final Playlist playlist;
        private String json = "";

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public void readFile(Context context, String fileName) throws IOException {
            File file = context.getFileStreamPath(fileName);
            if (!file.exists())
                throw new FileNotFoundException(fileName);
            state = LoaderState.RUNNING;
            lastModified = file.lastModified();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = new FileInputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); )
                    bytes.write(buffer, 0, n);
            }
            json = bytes.toString("UTF-8");
            if (!isCancelled())
                state = json.isEmpty() ? LoaderState.FAILED : LoaderState.DONE;
        }

        public Playlist readPlaylist(Context context) throws IOException {
            try {
                JSONObject object = new JSONObject(json);
                Playlist result = new Playlist();
                result.playlistId = object.getString("playlistId");
                result.playlistKey = object.getString("playlistKey");
                result.folder = object.getString("folder");
                result.loadMode = LoadMode.valueOf(object.getString("loadMode"));
                result.currentIndex = object.getInt("currentIndex");
                JSONArray items = object.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject entry = items.getJSONObject(i);
                    AudioItem item = new AudioItem(entry.getString("uri"), entry.getString("title"),
                            entry.getString("description"), PlayerType.valueOf(entry.getString("playerType")));
                    item.album = entry.optString("album", null);
                    item.artist = entry.optString("artist", null);
                    item.year = entry.optString("year", null);
                    result.items.add(item);
                }
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException("Not a playlist file", e);
            }
        }

        public void writeFile(Context context, String fileName) throws IOException {
            state = LoaderState.RUNNING;
            try {
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("playerType", item.playerType.name())
                            .put("album", item.album).put("artist", item.artist).put("year", item.year));
                }
                JSONObject object = new JSONObject().put("playlistId", playlist.playlistId)
                        .put("playlistKey", playlist.playlistKey).put("folder", playlist.folder)
                        .put("loadMode", playlist.loadMode.name()).put("currentIndex", playlist.currentIndex)
                        .put("items", items);
                File file = context.getFileStreamPath(fileName);
                File part = new File(file.getPath() + ".part");
                try (OutputStream out = new FileOutputStream(part)) {
                    out.write(object.toString().getBytes(StandardCharsets.UTF_8));
                }
                if (!part.renameTo(file))
                    throw new IOException("Cannot write " + file);
                state = LoaderState.DONE;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }
    }
}
