/*
 * Writes a chosen track list into the screen's playlist file before a test launches the screen, so
 * the launch that follows can load those tracks.
 */
package com.brameto.laguyelseterbaikoffline;

import android.content.Context;

import java.io.DataOutputStream;
import java.util.Arrays;

/** Saves the screen's playlist file with the given tracks, as the app itself saves it. */
final class SavedPlaylist {
    private SavedPlaylist() {
    }

    static AudioItem track(String uri, String title, AudioItem.TrackType type) {
        AudioItem.Builder builder = new AudioItem.Builder();
        builder.uri = uri;
        builder.title = title;
        // The description is derived from the title, for example "About Radio".
        builder.description = "About " + title;
        builder.type = type;
        return builder.build();
    }

    static void write(Context context, AudioItem... tracks) throws Exception {
        // The id is the screen's class name, and the file is written in the playlist's own format
        // under the name the manager reads.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Audio598406.class.getName(), null);
        builder.items = Arrays.asList(tracks);
        try (DataOutputStream out = new DataOutputStream(context.openFileOutput("Audio598406_playlist.json", Context.MODE_PRIVATE))) {
            new Playlist.PlaylistFile(builder.build()).write(out);
        }
    }
}
