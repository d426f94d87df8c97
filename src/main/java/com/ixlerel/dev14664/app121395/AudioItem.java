/*
 * A Parcelable value object for one playlist track. The parcel holds uri, title, description, the
 * type name, then artist, album and year, in that order, so writeToParcel and CREATOR must change
 * together. isSame compares every field, while matches compares only the uri.
 */
package com.ixlerel.dev14664.app121395;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a {@link Playlist}.
 */
public class AudioItem implements Parcelable {

    /**
     * Kind of track. The R.array.*_track_types strings hold the lower-case constant names.
     */
    public enum TrackType {
        /** A file bundled under the playlist's asset folder. */
        ASSET,
        /** An audio file on the network, which can be downloaded or cached. */
        REMOTE,
        /** A live stream. */
        LIVE,
        /** A podcast feed; {@link Playlist.PlaylistBuilder#build()} replaces it with its episodes. */
        PODCAST;

        public boolean isLive() {
            return this == LIVE;
        }
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The constructor takes uri first, then title and description, in the order
            // writeToParcel writes them; the type travels as its constant name.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    /**
     * The shared instance that empty() returns: an ASSET track with empty uri, title and
     * description and null tags.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    public String title;
    public String uri;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType type;

    AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * True for the same reference, including two nulls. Otherwise both must be non-null with equal
     * type and text fields, where TextUtils.equals treats two nulls as equal.
     */
    public static boolean isSame(AudioItem a, AudioItem b) {
        if (a == b) {
            return true;
        }
        return a != null && b != null && a.type == b.type && TextUtils.equals(a.uri, b.uri)
                && TextUtils.equals(a.title, b.title) && TextUtils.equals(a.description, b.description)
                && TextUtils.equals(a.artist, b.artist) && TextUtils.equals(a.album, b.album)
                && TextUtils.equals(a.year, b.year);
    }

    /** Same track: same uri. */
    public boolean matches(AudioItem other) {
        return other != null && TextUtils.equals(uri, other.uri);
    }

    public boolean isRemote() {
        // LIVE also counts as remote; PODCAST is neither remote nor an asset.
        return type == TrackType.REMOTE || type == TrackType.LIVE;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    public boolean isShareableLink() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        // type must not be null here, or name() throws.
        dest.writeString(type.name());
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
    }
}
