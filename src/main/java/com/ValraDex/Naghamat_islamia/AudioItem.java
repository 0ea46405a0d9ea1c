package com.ValraDex.Naghamat_islamia;

import android.os.Parcel;
import android.os.Parcelable;

/** One track of a playlist: where it lives (uri and track type) and what the screens show of it. */
public class AudioItem implements Parcelable {

    /** The kinds of entry the track_types arrays name; a podcast feed is expanded into its episodes. */
    public enum TrackType {
        ASSET, LOCAL_FILE, REMOTE_FILE, LIVE_STREAM, PODCAST_FEED;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    private static final AudioItem EMPTY = new AudioItem(TrackType.REMOTE_FILE, "");

    public TrackType type;
    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    /** Publication date as the feed gives it; DateParser reads it. */
    public String date;
    /** Length in seconds, 0 when unknown. */
    public int duration;

    public AudioItem(TrackType type, String uri) {
        this.type = type;
        this.uri = uri;
    }

    /** A sentinel that is the same item as no real track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean isSameItem(AudioItem first, AudioItem second) {
        return first != null && first.isSameItem(second);
    }

    public boolean isSameItem(AudioItem other) {
        return other != null && uri != null && uri.equals(other.uri);
    }

    public boolean isRemote() {
        return type == TrackType.REMOTE_FILE || type == TrackType.LIVE_STREAM;
    }

    public boolean isLocalFile() {
        return type == TrackType.LOCAL_FILE;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    public boolean isLiveStream() {
        return type.isLiveStream();
    }

    public boolean isDownloadable() {
        return type == TrackType.REMOTE_FILE;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(type.name());
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(date);
        out.writeInt(duration);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(TrackType.valueOf(in.readString()), in.readString());
            item.title = in.readString();
            item.description = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.date = in.readString();
            item.duration = in.readInt();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
