/*
 * Holds a track list and a current index that is kept in range or set to -1. next and previous
 * walk either natural order or a stored shuffle permutation. PlaylistFile turns a playlist into
 * JSON and reads it back from an app-private file, and the Playlist constructor rebuilds the
 * fields and items from that JSON. PlaylistBuilder either takes fields directly and calls build(),
 * or turns four parallel string arrays into tracks in create(). Builders and files keep a volatile
 * state that their loops check between steps for CANCELLED.
 */
package com.brameto.laguyelseterbaikoffline;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with its current track, repeat and shuffle modes. PlaylistFile keeps it
 * as JSON in internal storage; PlaylistBuilder makes it from the bundled resource arrays.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum PlaylistSource { AUTOMATIC }

    /** Why the list moves on: the user asked for it, or the current track ended. */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    private static final Charset UTF8 = Charset.forName("UTF-8");

    String id;
    String title;
    String description;
    String path;
    String folder;
    PlaylistSource source;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    long timestamp;
    PlaylistBuilder.BuildState state;
    List<AudioItem> items;
    ArrayList<Integer> shuffleOrder;
    AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    AudioItem.TrackType trackType;
    int order;
    /**
     * -1 means there is no current track. setCurrentIndex and the loading constructor store -1 for
     * any index outside the list.
     */
    private int currentIndex = -1;

    private Playlist() {
    }

    /** The playlist that a loaded file holds. */
    Playlist(PlaylistFile file, Context context) throws IOException {
        // JSON errors and unknown enum names, which make valueOf throw IllegalArgumentException,
        // both surface as IOException. shuffleMode, repeatMode, items and each item's type are
        // required; every other key falls back to null, 0 or -1.
        try {
            JSONObject json = file.json;
            id = json.optString("id", null);
            title = json.optString("title", null);
            description = json.optString("description", null);
            path = json.optString("path", null);
            folder = json.optString("folder", null);
            // has() is used because PlaylistFile leaves a null source or trackType out of the JSON
            // entirely.
            source = json.has("source") ? PlaylistSource.valueOf(json.getString("source")) : null;
            shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            trackType = json.has("trackType") ? AudioItem.TrackType.valueOf(json.getString("trackType")) : null;
            order = json.optInt("order");
            timestamp = file.timestamp;
            // A playlist read from a file counts as fully built.
            state = PlaylistBuilder.BuildState.FINISHED;
            JSONArray array = json.getJSONArray("items");
            items = new ArrayList<>(array.length());
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                AudioItem.Builder builder = new AudioItem.Builder();
                builder.uri = item.optString("uri", null);
                builder.title = item.optString("title", null);
                builder.description = item.optString("description", null);
                builder.artist = item.optString("artist", null);
                builder.album = item.optString("album", null);
                builder.year = item.optString("year", null);
                builder.type = AudioItem.TrackType.valueOf(item.getString("type"));
                items.add(builder.build());
            }
            JSONArray order = json.optJSONArray("shuffleOrder");
            // A stored permutation whose length differs from the item count is dropped, and
            // playOrder makes a fresh one on the next shuffled step.
            if (order != null && order.length() == items.size()) {
                shuffleOrder = new ArrayList<>(order.length());
                for (int i = 0; i < order.length(); i++) {
                    shuffleOrder.add(order.getInt(i));
                }
            }
            int index = json.optInt("currentIndex", -1);
            // An absent index reads as -1. One beyond the loaded items, for example 5 in a list of
            // 3, also becomes -1.
            currentIndex = isValidIndex(index) ? index : -1;
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Unreadable playlist file", e);
        }
    }

    static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.playlist_expandable);
    }

    /** Playlists keep everything in memory once built or loaded, so there is nothing more to load. */
    static void ensureLoaded() {
    }

    int size() {
        return items != null ? items.size() : 0;
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    AudioItem get(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    boolean isCurrentIndex(int index) {
        // Callers may pass -1, which never matches, even when there is no current track.
        return index != -1 && index == currentIndex;
    }

    AudioItem getCurrent() {
        return get(currentIndex);
    }

    /** The key the audio cache keeps the track under. */
    String getTrackId(int index) {
        // An index outside the list gives null, as does an item without a uri.
        AudioItem item = get(index);
        return item != null ? item.uri : null;
    }

    /** The same list, whatever copy of it: same id. */
    boolean isSameAs(Playlist other) {
        // Playlists without an id never count as the same, not even the same object compared with
        // itself.
        return other != null && id != null && id.equals(other.id);
    }

    /** Makes a new random play order of all the tracks. */
    void shuffle() {
        // The permutation holds each index from 0 to size-1 exactly once, in the order
        // Collections.shuffle leaves it.
        shuffleOrder = new ArrayList<>(size());
        for (int i = 0; i < size(); i++) {
            shuffleOrder.add(i);
        }
        Collections.shuffle(shuffleOrder);
    }

    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // A missing permutation, or one left from a list of a different size, is rebuilt, so
            // the shuffled order always covers every track.
            if (shuffleOrder == null || shuffleOrder.size() != size()) {
                shuffle();
            }
            return shuffleOrder;
        }
        List<Integer> order = new ArrayList<>(size());
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        return order;
    }

    /**
     * Moves to the next track in play order and returns its index. At the end of a track ONE_TRACK
     * keeps the current one and, past the last track, ALL_TRACKS wraps to the first while OFF stops
     * (returns -1 and leaves the index). A manual step always wraps.
     */
    int next(AdvanceReason reason) {
        if (size() == 0) {
            return -1;
        }
        // Repeating one track applies only when the track ends by itself. A manual next still
        // moves on.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return currentIndex;
        }
        List<Integer> order = playOrder();
        // indexOf gives -1 when there is no current track, so the position becomes 0 and play
        // starts at the first track in play order. For example, with order [2,0,1] and current
        // track 0, the position is 2 and track 1 comes next.
        int position = order.indexOf(currentIndex) + 1;
        if (position >= order.size()) {
            // In a list of 3 at position 2, TRACK_ENDED with repeat OFF returns -1 and leaves
            // currentIndex as it is, while MANUAL or ALL_TRACKS wraps to position 0.
            if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.OFF) {
                return -1;
            }
            position = 0;
        }
        currentIndex = order.get(position);
        return currentIndex;
    }

    /** Moves to the previous track in play order, wrapping to the last, and returns its index. */
    int previous() {
        if (size() == 0) {
            return -1;
        }
        List<Integer> order = playOrder();
        // With no current track, -1 - 1 gives -2. Like stepping back from position 0, that wraps
        // to the last track in play order.
        int position = order.indexOf(currentIndex) - 1;
        if (position < 0) {
            position = order.size() - 1;
        }
        currentIndex = order.get(position);
        return currentIndex;
    }

    /** A playlist as kept in internal storage: its timestamp, fields and items as JSON. */
    static final class PlaylistFile {
        enum FileState { NONE, LOADING, LOADED, SAVING, SAVED, CANCELLED, ERROR }

        /**
         * Volatile, so a CANCELLED set on another thread is seen by a load that is in progress.
         */
        volatile FileState state = FileState.NONE;
        long timestamp;
        private JSONObject json;

        PlaylistFile() {
        }

        PlaylistFile(Playlist playlist) {
            // The save time becomes the file's timestamp and is also written into the JSON, which
            // is where load reads it back from.
            timestamp = System.currentTimeMillis();
            try {
                json = new JSONObject();
                json.put("id", playlist.id);
                json.put("title", playlist.title);
                json.put("description", playlist.description);
                json.put("path", playlist.path);
                json.put("folder", playlist.folder);
                // JSONObject.put with a null value removes the key, so null fields such as id,
                // description, source or trackType are simply absent. The reading constructor
                // turns them back into null.
                json.put("source", playlist.source != null ? playlist.source.name() : null);
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("trackType", playlist.trackType != null ? playlist.trackType.name() : null);
                json.put("order", playlist.order);
                // This may be -1. The reader's isValidIndex check maps -1 back to -1.
                json.put("currentIndex", playlist.currentIndex);
                if (playlist.shuffleOrder != null) {
                    json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
                }
                JSONArray array = new JSONArray();
                for (int i = 0; i < playlist.size(); i++) {
                    AudioItem item = playlist.items.get(i);
                    array.put(new JSONObject()
                            .put("uri", item.uri).put("title", item.title).put("description", item.description)
                            .put("artist", item.artist).put("album", item.album).put("year", item.year)
                            .put("type", item.type.name()));
                }
                json.put("items", array);
                json.put("timestamp", timestamp);
            } catch (JSONException e) {
                // A JSON failure is rethrown unchecked, so this constructor declares no exception.
                throw new IllegalStateException(e);
            }
        }

        boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        /**
         * Reads the file from internal storage: FileNotFoundException when there is none,
         * IOException when it can't be read. A cancel between reads stops the load.
         */
        void load(Context context, String filename) throws IOException {
            state = FileState.LOADING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    // A cancel seen between reads returns early without parsing and leaves the
                    // state CANCELLED. Callers detect it through isCancelled, not through an
                    // exception.
                    if (isCancelled()) {
                        return;
                    }
                    bytes.write(buffer, 0, n);
                }
            } catch (IOException e) {
                // A cancel takes priority over the ERROR state, but the exception is still
                // rethrown. A missing file arrives here as a FileNotFoundException.
                if (!isCancelled()) {
                    state = FileState.ERROR;
                }
                throw e;
            }
            try {
                json = new JSONObject(new String(bytes.toByteArray(), UTF8));
                // The timestamp comes from the JSON, not from the file's modification time. A
                // missing timestamp fails the same way as unreadable JSON.
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                state = FileState.ERROR;
                throw new IOException("Unreadable playlist file " + filename, e);
            }
            // A cancel that arrived during parsing keeps CANCELLED instead of LOADED, even though
            // json and timestamp are already set.
            if (!isCancelled()) {
                state = FileState.LOADED;
            }
        }

        void write(DataOutputStream out) throws IOException {
            // Writes the JSON text as UTF-8, the encoding load decodes with, and with no length
            // prefix, because load reads until end of file.
            out.write(json.toString().getBytes(UTF8));
        }
    }

    /** Makes a playlist, or its tracks from the four resource arrays. */
    static final class PlaylistBuilder {
        enum BuildState { BUILDING, RUNNING, STOPPING, FINISHED, CANCELLED }

        volatile BuildState state = BuildState.BUILDING;
        String id;
        String title;
        String description;
        String path;
        String folder;
        PlaylistSource source;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        AudioItem.TrackType trackType;
        int order;
        long timestamp;
        List<AudioItem> items;
        private String[] pendingFiles;
        private String[] pendingTitles;
        private String[] pendingDescriptions;
        private String[] pendingTypes;

        PlaylistBuilder(Context context) {
        }

        PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.description = description;
            playlist.path = path;
            playlist.folder = folder;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.trackType = trackType;
            playlist.order = order;
            playlist.timestamp = timestamp;
            // The builder's state is copied as it stands, so a playlist built without create()
            // carries BUILDING.
            playlist.state = state;
            // A builder without tracks yields an empty list, so the built playlist never holds a
            // null list.
            playlist.items = items != null ? items : new ArrayList<AudioItem>();
            return playlist;
        }

        /** Builds the tracks (file, title, description and type name of each) on create(). */
        PlaylistBuilder setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // The arrays are only stored here. create() checks their lengths and turns index i of
            // each into track i.
            pendingFiles = files;
            pendingTitles = titles;
            pendingDescriptions = descriptions;
            pendingTypes = types;
            return this;
        }

        /** Makes the playlist of the tracks set; null when cancelled between tracks or the arrays differ in length. */
        Playlist create() {
            state = BuildState.RUNNING;
            int length = pendingFiles.length;
            // All four arrays must be the same length. A mismatch returns null with the state
            // FINISHED rather than CANCELLED.
            if (pendingTitles.length != length || pendingDescriptions.length != length || pendingTypes.length != length) {
                state = BuildState.FINISHED;
                return null;
            }
            items = new ArrayList<>(length);
            for (int i = 0; i < length; i++) {
                // Checked before each track, so a cancel() from another thread stops the build
                // early. items then holds only the tracks made so far, and the state stays
                // CANCELLED.
                if (isCancelled()) {
                    return null;
                }
                AudioItem.Builder item = new AudioItem.Builder();
                item.uri = pendingFiles[i];
                item.title = pendingTitles[i];
                item.description = pendingDescriptions[i];
                // valueOf throws IllegalArgumentException for a type name that TrackType does not
                // have, and create() lets it propagate.
                item.type = AudioItem.TrackType.valueOf(pendingTypes[i]);
                items.add(item.build());
            }
            // A cancel that comes after the last track still discards the result.
            if (isCancelled()) {
                return null;
            }
            // A created playlist is stamped with its build time, just as a saved file is stamped
            // with its save time.
            timestamp = System.currentTimeMillis();
            state = BuildState.FINISHED;
            return build();
        }

        void cancel() {
            state = BuildState.CANCELLED;
        }

        boolean isCancelled() {
            return state == BuildState.CANCELLED;
        }
    }
}
