package com.quaririx.eid.al.fitr.takbeer.mecca.offline;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. uri is an asset path (relative to the playlist's folder) or an http
 * URL, and is the track's key in the audio cache.
 */
public class AudioItem implements Parcelable {

    private static final AudioItem EMPTY = new AudioItem("", "", "", PlayerType.STREAM);

    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public PlayerType playerType;

    public AudioItem(String uri, String title, String description, PlayerType playerType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.playerType = playerType;
    }

    /** The shared "no item", for comparisons when the service plays another playlist. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return playerType == PlayerType.ASSET;
    }

    public boolean isRemote() {
        return isRemote(uri);
    }

    /** Whether uri is an http or https URL. */
    static boolean isRemote(String uri) {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** The path of this asset track in the app's assets, given its playlist's folder ("" or null for the root). */
    public String getAssetPath(String folder) {
        return folder == null || folder.isEmpty() ? uri : folder + "/" + uri;
    }

    /** Whether the track's file can be downloaded into the offline cache. */
    public boolean isCacheable() {
        return isRemote() && !playerType.isLiveStream();
    }

    /** Whether both are the same track: same URI and title. False when either is null. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a != null && b != null && String.valueOf(a.uri).equals(b.uri)
                && String.valueOf(a.title).equals(b.title);
    }

    public boolean isSameAs(AudioItem other) {
        return areSame(this, other);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(playerType.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.playerType = PlayerType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
