/*
 * Immutable description of one playlist track, filled in through Builder and passed between
 * components as a Parcelable. The uri decides how the track is reached: isRemote means http(s),
 * isAsset means a bare relative name, and anything else is a local path or uri. isSame compares
 * two tracks by normalized uri, ignoring case, while equals compares every field.
 */
package com.brameto.laguyelseterbaikoffline;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is an asset name (relative to the playlist's folder), a local
 * file path or file: uri, or a remote http(s) uri.
 */
public class AudioItem implements Parcelable {

    public enum TrackType {
        AUDIO,
        LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * A shared instance whose fields are all null, with type AUDIO.
     */
    private static final AudioItem EMPTY = new Builder().build();

    public final String uri;
    public final String title;
    public final String description;
    public final String artist;
    public final String album;
    public final String year;
    public final TrackType type;

    AudioItem(Builder builder) {
        uri = builder.uri;
        title = builder.title;
        description = builder.description;
        artist = builder.artist;
        album = builder.album;
        year = builder.year;
        // A null type defaults to AUDIO, so type is never null and writeToParcel can call name()
        // on it.
        type = builder.type != null ? builder.type : TrackType.AUDIO;
    }

    static AudioItem empty() {
        return EMPTY;
    }

    /** Trims the uri and drops a trailing slash, so two spellings of one track compare equal. */
    static String normalizeUri(String uri) {
        String normalized = uri.trim();
        while (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    static boolean isSame(AudioItem a, AudioItem b) {
        // A null item or null uri never matches, even when both uris are null.
        return a != null && b != null && a.uri != null && b.uri != null
                && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    boolean isRemote() {
        if (uri == null) {
            return false;
        }
        String lower = uri.toLowerCase();
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    boolean isAsset() {
        // An asset name has no leading slash and no colon, which rules out absolute paths and any
        // uri with a scheme; an empty uri is not an asset.
        return uri != null && uri.length() > 0 && !uri.startsWith("/") && !uri.contains(":");
    }

    /** Only remote tracks can be downloaded into the audio cache. */
    boolean isDownloadable() {
        return isRemote();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return ObjectUtils.equal(uri, other.uri) && ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(description, other.description) && ObjectUtils.equal(artist, other.artist)
                && ObjectUtils.equal(album, other.album) && ObjectUtils.equal(year, other.year) && type == other.type;
    }

    @Override
    public int hashCode() {
        // Only uri is hashed. Items that are equal share a uri, so this stays consistent with
        // equals.
        return uri != null ? uri.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the read order in createFromParcel.
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            Builder builder = new Builder();
            builder.uri = in.readString();
            builder.title = in.readString();
            builder.description = in.readString();
            builder.artist = in.readString();
            builder.album = in.readString();
            builder.year = in.readString();
            // valueOf throws on a name that is not a TrackType constant; writeToParcel always
            // writes the name of a real constant.
            builder.type = TrackType.valueOf(in.readString());
            return builder.build();
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    static final class Builder {
        String uri;
        String title;
        String description;
        String artist;
        String album;
        String year;
        TrackType type;

        AudioItem build() {
            return new AudioItem(this);
        }
    }
}
