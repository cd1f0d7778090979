/*
 * Robolectric tests of the track info flow. Each test fills the playlist or the metadata
 * retriever's shadow, launches the screen through the host, and picks the first context-menu item
 * of a list row, which must first show a ProgressDialog. It then waits until another dialog
 * replaces that one and reads its text fields. Live-stream cases run a local HttpServer kept in a
 * shared field and stopped after each test, and the last test calls StreamMetadata.parse directly.
 */
package com.brameto.laguyelseterbaikoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private final AppHost host = new AppHost();
    private HttpServer server;
    private Audio598406 activity;

    @After
    public void stopServer() {
        // The field stays null in tests that serve nothing, and a test that stops its own server
        // clears it, so it is never stopped twice.
        if (server != null) {
            server.stop(0);
        }
    }

    /** Serves a stream status page on 127.0.0.1 after the delay; returns the stream's uri. */
    private String serveStatusPage(String body, long delayMillis) throws Exception {
        // Port 0 lets the system pick a free port, which is read back for the returned uri, and a
        // backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only /7.html answers while the returned uri ends in /stream, so these tests pass only if
        // the app asks for that page on the stream's host and port.
        server.createContext("/7.html", exchange -> {
            try {
                // The delay lets a test cancel before the response arrives, and an interrupt only
                // shortens the wait.
                Thread.sleep(delayMillis);
            } catch (InterruptedException ignored) {
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    /**
     * Builds the row's context menu from its view, checks that the first item is "Track info",
     * selects it, and expects the progress dialog at once.
     */
    private void askTrackInfo(int row) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(row).createContextMenu(menu);
        assertEquals("Track info", menu.getItem(0).getTitle().toString());
        activity.onContextItemSelected(menu.getItem(0));
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }

    private Dialog trackInfoDialog() {
        // Polls for up to 5000 ms until the latest dialog is no longer the progress dialog,
        // failing the test otherwise.
        assertTrue(host.waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog), 5000));
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // A hidden field reads as null, so assertNull checks that the dialog hid that row rather
        // than left it empty.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void anAssetTrackShowsItsTags() throws Exception {
        long offset = RuntimeEnvironment.getApplication().getAssets().openFd("track_01.wav").getStartOffset();
        // The device's part: the tags of the bundled file at that offset of the package.
        DataSource.setFileDescriptorTransform((fd, start) -> "asset@" + start);
        String source = "asset@" + offset;
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged One");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        activity = host.launch().get();
        askTrackInfo(0);
        Dialog dialog = trackInfoDialog();
        assertEquals("Tagged One", text(dialog, R.id.title_text));
        assertEquals("The Artist", text(dialog, R.id.artist_text));
        assertEquals("The Album", text(dialog, R.id.album_text));
        assertEquals("2020", text(dialog, R.id.year_text));
        assertEquals("The first bundled track (a short silent placeholder).", text(dialog, R.id.description_text));
        assertNull(text(dialog, R.id.shoutcast_text));

        // Turned while the tags are read: the system shows the saved progress dialog again before the
        // new screen has its list back (Robolectric restores no managed dialog, so the test does).
        ActivityController<Audio598406> screen = host.launch();
        activity = screen.get();
        askTrackInfo(0);
        // The screen is recreated while the progress dialog is up, and showDialog(3) re-shows it
        // as the system would; the title still arrives afterwards.
        screen.recreate();
        activity = screen.get();
        activity.showDialog(3);
        assertEquals("Tagged One", text(trackInfoDialog(), R.id.title_text));
    }

    @Test
    public void aLiveStreamShowsItsStatusPage() throws Exception {
        // Fields map as in the parse test below: 12 current, status 1, peak 40, max 100, 9 unique,
        // 128 kbps, then the song.
        String stream = serveStatusPage("<html><body>12,1,40,100,9,128,Artist - Song</body></html>", 0);
        SavedPlaylist.write(RuntimeEnvironment.getApplication(), SavedPlaylist.track(stream, "Radio", AudioItem.TrackType.LIVE_STREAM));
        activity = host.launch().get();
        askTrackInfo(0);
        Dialog dialog = trackInfoDialog();
        // The expected text uses the platform line separator, so it matches however the dialog
        // joins its lines.
        String nl = System.getProperty("line.separator");
        assertEquals("Radio" + nl + nl + "Artist - Song", text(dialog, R.id.title_text));
        assertEquals("Stream is online" + nl + "Listeners: 12 (9 unique)" + nl + "Peak listeners: 40" + nl
                + "Max listeners: 100" + nl + "Bitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void withTheServerDownOrNoAssetOnlyTheTitleIsShown() throws Exception {
        // The page is served and then stopped at once, leaving a uri whose port no longer answers,
        // so the fetch fails.
        String stream = serveStatusPage("", 0);
        server.stop(0);
        server = null;
        SavedPlaylist.write(RuntimeEnvironment.getApplication(),
                SavedPlaylist.track(stream, "Radio", AudioItem.TrackType.LIVE_STREAM),
                SavedPlaylist.track("missing.wav", "Missing", AudioItem.TrackType.AUDIO));
        activity = host.launch().get();
        askTrackInfo(0);
        Dialog dialog = trackInfoDialog();
        assertEquals("Radio", text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.shoutcast_text));
        // Robolectric prepares a managed dialog only when it creates it: a new screen shows the next.
        activity = host.launch().get();
        askTrackInfo(1);
        dialog = trackInfoDialog();
        assertEquals("Missing", text(dialog, R.id.title_text));
        // With no asset of that name, no tags are read and the artist row stays hidden.
        assertNull(text(dialog, R.id.artist_text));
    }

    @Test
    public void backingOutOfTheProgressDialogCancelsTheFetch() throws Exception {
        // A 1000 ms delay keeps the fetch pending while the dialog is cancelled.
        String stream = serveStatusPage("12,1,40,100,9,128,Song", 1000);
        SavedPlaylist.write(RuntimeEnvironment.getApplication(), SavedPlaylist.track(stream, "Radio", AudioItem.TrackType.LIVE_STREAM));
        activity = host.launch().get();
        askTrackInfo(0);
        ShadowDialog.getLatestDialog().cancel();
        host.settle();
        // Cancelling must clear both the running task and the pending track.
        assertNull(activity.metadataTask);
        assertNull(activity.pendingTrack);
        // Waits past the delay; the latest dialog is still the cancelled progress dialog, so no
        // info dialog followed the late response.
        Thread.sleep(1200);
        host.settle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }

    @Test
    public void aStatusPageIsParsedAndAnythingElseRefused() {
        // Upper-case tags and a stray meta tag are dropped, and commas after the sixth field stay
        // in the song title.
        StreamMetadata metadata = StreamMetadata.parse("<HTML><meta><body>3,0,7,50,2,64,Band, The - Song</body></html>");
        assertEquals(3, metadata.currentListeners);
        assertEquals(0, metadata.status);
        assertEquals(7, metadata.peakListeners);
        assertEquals(50, metadata.maxListeners);
        assertEquals(2, metadata.uniqueListeners);
        assertEquals(64, metadata.bitrate);
        assertEquals("Band, The - Song", metadata.getSongTitle());
        try {
            // A body whose first field is not a number throws NumberFormatException, which the
            // test requires.
            StreamMetadata.parse("<html><body>Not found</body></html>");
            throw new AssertionError("parsed a page that is not a status page");
        } catch (NumberFormatException expected) {
        }
    }
}
