/*
 * Drives the audio cache end to end under Robolectric. setUp starts a local HTTP server for three
 * tracks and saves them as the playlist. Each test opens the screen through AppHost, picks
 * context-menu actions on the rows and polls the cache service until an entry reaches the expected
 * state. The tests cover downloading and saving, playing the local copy, cancelling a slow
 * transfer, deleting, refusing an HTML answer and merging the screen's older cache file.
 */
package com.brameto.laguyelseterbaikoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Filled with i modulo 256, so any reordering or truncation of the copy fails the byte
     * comparison.
     */
    private static final byte[] SONG = new byte[40000];

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private AppHost host;
    private Audio598406 activity;
    private AudioCacheService cache;
    private String song;
    private String slow;
    private String page;

    @Before
    public void setUp() throws Exception {
        // Marks external storage as mounted; the download is expected to land under the external
        // cache directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every media source reports a 2000 ms duration with no preparation delay, so the player
        // can prepare any of the URIs.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        for (int i = 0; i < SONG.length; i++) {
            SONG[i] = (byte) i;
        }
        // Port 0 lets the system pick a free port, which is read back below to build the URLs.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, SONG.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(SONG);
            }
        });
        // Promises 100000 bytes but sends 1000 every 50 ms, about 5 s in all, so a cancel arrives
        // mid-transfer. Once the client disconnects the write fails, and the catch absorbs that.
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 100 * 1000);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < 100; i++) {
                    out.write(new byte[1000]);
                    out.flush();
                    Thread.sleep(50);
                }
            } catch (Exception stopped) {
                // the client went away
            }
        });
        // Answers 200 with an HTML body and an HTML content type, which anHtmlAnswerIsRefused
        // expects to end in ERROR.
        server.createContext("/page.mp3", exchange -> {
            byte[] html = "<html><body>Sign in</body></html>".getBytes();
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, html.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(html);
            }
        });
        // A pooled executor lets the slow handler run without holding up the other requests.
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        song = base + "/song.mp3";
        slow = base + "/slow.mp3";
        page = base + "/page.mp3";
        // The order here fixes the row numbers the tests pick: 0 is the song, 1 the slow track and
        // 2 the page.
        SavedPlaylist.write(app, SavedPlaylist.track(song, "Song", AudioItem.TrackType.AUDIO),
                SavedPlaylist.track(slow, "Slow", AudioItem.TrackType.AUDIO),
                SavedPlaylist.track(page, "Page", AudioItem.TrackType.AUDIO));
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * A new AppHost clears the statics it resets, so each call acts like a fresh process. The
     * cache service used afterwards is the instance that host serves.
     */
    private void open() {
        host = new AppHost();
        activity = host.launch().get();
        cache = host.service(AudioCacheService.class);
    }

    /**
     * Builds a menu item whose id is the row and whose group is the action, and hands it to the
     * activity as a context menu would. As the assertions show, group 12 downloads, 11 downloads
     * and plays, 13 cancels and 19 deletes.
     */
    private void choose(int group, int row) {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
    }

    private boolean reaches(String uri, CacheItem.CacheState state) {
        // Polls for up to 10 s while the host keeps delivering started intents and idling the main
        // looper.
        return host.waitFor(() -> cache.getItem(uri).state == state, 10000);
    }

    @Test
    public void aDownloadIsCachedAndSaved() throws Exception {
        open();
        AudioCacheSaver saver = host.service(AudioCacheSaver.class);
        choose(12, 0);
        assertTrue(reaches(song, CacheItem.CacheState.DOWNLOADED));
        assertTrue(cache.isCached(song));
        assertArrayEquals(SONG, Files.readAllBytes(new File(cache.getCachePath(song)).toPath()));
        assertTrue(cache.getCachePath(song).startsWith(app.getExternalCacheDir().getPath()));
        // The cache file may be written after the download has finished, so the test waits for it.
        assertTrue(host.waitFor(() -> app.getFileStreamPath("audio_cache.dat").exists(), 5000));
        assertEquals(R.id.audio_cache_saver_notification, shadowOf(saver).getLastForegroundNotificationId());
        // A copy already in the cache is not fetched again and puts up no download notification.
        choose(12, 0);
        host.settle();
        assertTrue(shadowOf(cache).isForegroundStopped());

        // Opening the screen again in a new process loads the cache from its file.
        open();
        assertTrue(host.waitFor(() -> cache.isCached(song), 5000));
    }

    @Test
    public void downloadAndPlayPlaysTheLocalCopy() {
        open();
        AudioService player = host.service(AudioService.class);
        // The player is on no playlist, so it has the screen's loaded first.
        player.setPlaylist(null);
        choose(11, 0);
        assertTrue(reaches(song, CacheItem.CacheState.DOWNLOADED));
        assertTrue(host.waitFor(player::isPlaying, 5000));
        assertEquals(song, player.getCurrentItem().uri);
        assertFalse(player.isStreaming());
    }

    @Test
    public void aCancelStopsASlowDownload() {
        open();
        choose(12, 1);
        // Waits for DOWNLOADING first, so the cancel meets a transfer that is still in progress.
        assertTrue(reaches(slow, CacheItem.CacheState.DOWNLOADING));
        choose(13, 1);
        assertTrue(reaches(slow, CacheItem.CacheState.CANCELLED));
        assertFalse(cache.isCached(slow));
        // The partial file must be gone, as well as the entry's cached flag.
        assertFalse(new File(cache.getCachePath(slow)).exists());
    }

    @Test
    public void aDeletedCopyIsNoLongerCached() {
        open();
        choose(12, 0);
        assertTrue(reaches(song, CacheItem.CacheState.DOWNLOADED));
        File copy = new File(cache.getCachePath(song));
        choose(19, 0);
        assertTrue(host.waitFor(() -> !copy.exists(), 5000));
        host.settle();
        assertFalse(cache.isCached(song));
        // After deletion the entry still exists, back in READY rather than removed.
        assertEquals(CacheItem.CacheState.READY, cache.getItem(song).state);
    }

    @Test
    public void anHtmlAnswerIsRefused() {
        open();
        choose(12, 2);
        assertTrue(reaches(page, CacheItem.CacheState.ERROR));
        assertFalse(cache.isCached(page));
        assertFalse(new File(cache.getCachePath(page)).exists());
    }

    @Test
    public void theScreensOldCacheFileIsMergedAndDeleted() throws Exception {
        // Builds a cache map in the screen's old file name, with a copy already on disk, as an
        // earlier run would have left them.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setFileName(song, "old-song.mp3");
        old.setCached(song, true);
        old.setStatus(song, CacheItem.CacheState.DOWNLOADED);
        File copy = new File(old.getPath(song));
        copy.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(copy)) {
            out.write(SONG);
        }
        old.save(app, "Audio598406_cache.dat");
        open();
        // The old file must be removed once merged, and the entry must keep pointing at the
        // existing copy instead of a new download.
        assertTrue(host.waitFor(() -> !app.getFileStreamPath("Audio598406_cache.dat").exists(), 5000));
        assertTrue(cache.isCached(song));
        assertEquals(copy.getPath(), cache.getCachePath(song));
    }
}
