package com.bratania.inc.gema.takbir2018;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. The uri is an asset file name under the playlist's audio folder, a
 * file path or a web address, as the track arrays give it.
 */
public class AudioItem implements Parcelable {
    /**
     * The track kind, spelt in the track arrays as the constant's name in lower case. A podcast
     * entry is a feed whose enclosures become URL tracks when the playlist is expanded.
     */
    public enum Type {
        ASSET, URL, LIVE_STREAM, PODCAST;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        static Type of(String name) {
            return valueOf(name.trim().toUpperCase(Locale.US));
        }
    }

    public String title, album, artist, year, description, uri;
    public Type type;

    AudioItem(Type type, String uri, String title, String description) {
        this.type = type;
        this.uri = uri;
        this.title = title;
        this.description = description;
    }

    /** The sentinel for "no item": its null uri matches no track. */
    public static AudioItem empty() {
        return new AudioItem(Type.URL, null, null, null);
    }

    private boolean isWeb() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isUrl() {
        return (type == Type.URL || type == Type.LIVE_STREAM) && isWeb();
    }

    public boolean isDownloadable() {
        return type == Type.URL && isWeb();
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    public boolean isSameAs(AudioItem other) {
        return other != null && uri != null && uri.equals(other.uri) && type == other.type;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.isSameAs(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(type == null ? null : type.name());
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String type = in.readString();
            AudioItem item = new AudioItem(type == null ? null : Type.valueOf(type),
                    in.readString(), in.readString(), in.readString());
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
