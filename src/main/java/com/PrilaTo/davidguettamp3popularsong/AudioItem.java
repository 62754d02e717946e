/*
 * A playlist track, with its metadata, type and uri, that can be written to and read back from a
 * playlist file as JSON and passed between components as a Parcel. Type turns the names of the
 * track-type arrays into constants, and any name it does not know becomes ASSET. The JSON and
 * parcel forms store the type by its constant name, such as "REMOTE_FILE", and not by its short
 * name. Two items count as the same when their type, uri and title match.
 */
package com.PrilaTo.davidguettamp3popularsong;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One track of a playlist. The uri is an asset path inside the playlist's folder, or a web
 * address of a file or a live stream.
 */
public class AudioItem implements Parcelable {
    /**
     * The kinds named by the track-types arrays.
     */
    public enum Type {
        ASSET("asset"), REMOTE_FILE("remote"), LIVE_STREAM("stream"), PLAYLIST("playlist");

        /**
         * The short name matched by fromName, so "stream" gives LIVE_STREAM; toJson and
         * writeToParcel use name() instead.
         */
        final String typeName;

        Type(String typeName) {
            this.typeName = typeName;
        }

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * Unknown or empty names count as assets.
         */
        public static Type fromName(String name) {
            for (Type type : values()) {
                // Case is ignored, so "Remote" gives REMOTE_FILE; a null name matches no constant
                // and falls through to ASSET.
                if (type.typeName.equalsIgnoreCase(name)) {
                    return type;
                }
            }
            return ASSET;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET);

    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public String uri;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * Fields are read in the order writeToParcel wrote them, ending with the type's constant name.
     */
    protected AudioItem(Parcel in) {
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        uri = in.readString();
        type = Type.valueOf(in.readString());
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean areSame(AudioItem first, AudioItem second) {
        // Two nulls count as the same; a null and a non-null item do not.
        if (first == null || second == null) {
            return first == second;
        }
        return first.isSameAs(second);
    }

    public boolean isSameAs(AudioItem other) {
        // Description, artist, album and year are ignored, and a null uri or title matches only
        // another null.
        return other != null && type == other.type && equal(uri, other.uri) && equal(title, other.title);
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    public boolean hasRemoteUri() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isDownloadable() {
        return hasRemoteUri();
    }

    /**
     * The item as stored in a playlist file; null fields are left out.
     */
    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("title", title);
        json.put("description", description);
        json.put("artist", artist);
        json.put("album", album);
        json.put("year", year);
        json.put("uri", uri);
        json.put("type", type.name());
        return json;
    }

    /**
     * Reads an item written by toJson(). A type name that is not a Type constant throws
     * IllegalArgumentException.
     */
    static AudioItem fromJson(JSONObject json) throws JSONException {
        AudioItem item = new AudioItem(optString(json, "uri"), optString(json, "title"),
                optString(json, "description"), Type.valueOf(json.getString("type")));
        item.artist = optString(json, "artist");
        item.album = optString(json, "album");
        item.year = optString(json, "year");
        return item;
    }

    private static String optString(JSONObject json, String key) {
        // isNull is true both for a missing key and for a JSON null, so an absent field comes back
        // null and not as the empty string optString would return.
        return json.isNull(key) ? null : json.optString(key);
    }

    private static boolean equal(String first, String second) {
        return first == null ? second == null : first.equals(second);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor, which reads fields back by position.
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(uri);
        dest.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
