/*
 * Checks the background manager that loads, expands, saves and cancels the screen's playlist, by
 * listening to its local broadcasts and to the file it writes. A receiver registered before each
 * test records every broadcast as a name plus status. It also notes whether the refresh spinner is
 * showing when an expansion finishes. Tests either open the screen through the host, which
 * triggers the manager's start-up path, or send it commands directly, then compare the recorded
 * sequence. Events are cleared whenever the screen is reopened, so only the new run's broadcasts
 * are checked. The saved file is edited in place to test its age rule.
 */
package com.brameto.laguyelseterbaikoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Commands are named with this prefix plus "action.", events with this prefix plus
     * "broadcast."; the extras use their own prefix.
     */
    private static final String PREFIX = "com.brameto.laguyelseterbaikoffline.Audio598406.PlaylistManager.";
    private static final String EXTRA = "com.brameto.laguyelseterbaikoffline.PlaylistManager.extra.";
    private static final String FILE = "Audio598406_playlist.json";

    private final Context context = RuntimeEnvironment.getApplication();
    private final AppHost host = new AppHost();
    /** Each broadcast of the manager as "NAME STATUS", the status as stored when it arrived. */
    private final List<String> events = new ArrayList<>();
    private ActivityController<Audio598406> screen;
    /**
     * Set by the receiver at each PLAYLIST_EXPANDED while a screen is open; otherwise it stays
     * false.
     */
    private boolean spinnerShownWhileExpanding;

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" }) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        // All of an intent's categories must appear in the filter, so adding CATEGORY_DEFAULT lets
        // broadcasts that carry it match, as well as those with no category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Strips the shared prefix, so each event is recorded under its bare name, such as
                // PLAYLIST_SAVED.
                String name = intent.getAction().substring((PREFIX + "broadcast.").length());
                // Sent as soon as the manager's worker stored it, before the worker goes on.
                String status = intent.hasExtra(EXTRA + "STATUS") ? intent.getStringExtra(EXTRA + "STATUS")
                        : name.equals("PLAYLIST_LOADED") ? Audio598406_PlaylistManager.readStatus(c).name() : "";
                // trim() drops the trailing space when there is no status, giving
                // "PLAYLIST_EXPANDED" rather than "PLAYLIST_EXPANDED ".
                events.add((name + " " + status).trim());
                // This receiver is told before the screen's, which hides the spinner.
                if (name.equals("PLAYLIST_EXPANDED") && screen != null) {
                    spinnerShownWhileExpanding = refreshItem().isActionViewExpanded();
                }
            }
        }, filter);
    }

    /**
     * Whether this item's action view is expanded is what the tests read as the spinner being
     * shown.
     */
    private MenuItem refreshItem() {
        return shadowOf(screen.get()).getOptionsMenu().findItem(R.id.refresh);
    }

    /**
     * Pauses and stops the screen but does not destroy it; clearing the field stops the receiver
     * from inspecting it.
     */
    private void closeScreen() {
        if (screen != null) {
            screen.pause().stop();
            host.settle();
            screen = null;
        }
    }

    private void openScreen() {
        closeScreen();
        // Cleared only after the old screen is closed, so broadcasts caused by closing are left
        // out of the next assertions.
        events.clear();
        screen = host.open();
        host.settle();
    }

    /**
     * Starts the manager directly with a command; the filename may be null, as it is for CANCEL.
     */
    private void command(String action, String filename) {
        Intent intent = new Intent(PREFIX + "action." + action, null, context, Audio598406_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", filename);
        context.startService(intent);
    }

    /**
     * Reads the saved JSON, replaces only its timestamp and writes it back, so the age check sees
     * a chosen save time while the tracks stay the same.
     */
    private void dateSavedFile(long timestamp) throws Exception {
        File file = context.getFileStreamPath(FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        json.put("timestamp", timestamp);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    public void firstOpeningBuildsAndSavesTheListAndTheSecondLoadsIt() {
        openScreen();
        // With no saved file, the load fails as NOT_FOUND, and the bundled list is then expanded
        // and saved, in that order; the spinner was up during expansion and is down afterwards.
        assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);
        assertEquals(LoadStatus.SAVED, Audio598406_PlaylistManager.readStatus(context));
        assertTrue(spinnerShownWhileExpanding);
        assertFalse(refreshItem().isActionViewExpanded());
        assertTrue(context.getFileStreamPath(FILE).exists());
        assertEquals(3, Audio598406_PlaylistManager.getLoadedPlaylist().size());

        // Two next clicks and one repeat click set the state the second opening must load back:
        // index 1 and ONE_TRACK.
        screen.get().findViewById(R.id.next).performClick();
        screen.get().findViewById(R.id.next).performClick();
        screen.get().findViewById(R.id.indicator_repeat).performClick();
        openScreen();
        // The file now exists and is recent, so the load succeeds with status FRESH.
        assertEquals("PLAYLIST_LOADED FRESH", events.get(0));
        Playlist loaded = host.service(AudioService.class).getPlaylist();
        assertEquals(3, loaded.size());
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, loaded.repeatMode);
    }

    @Test
    public void aListSavedMoreThanADayAgoOrInTheFutureIsRebuilt() throws Exception {
        openScreen();
        closeScreen();
        // 25 hours is 90,000,000 ms, one hour past a day, so the list is STALE and rebuilt; the
        // second date, one hour ahead of now, must also count as STALE.
        dateSavedFile(System.currentTimeMillis() - 25L * 60 * 60 * 1000);
        openScreen();
        assertEquals("PLAYLIST_NOT_LOADED STALE", events.get(0));
        assertEquals("PLAYLIST_EXPANDED", events.get(1));
        closeScreen();
        dateSavedFile(System.currentTimeMillis() + 60L * 60 * 1000);
        openScreen();
        assertEquals("PLAYLIST_NOT_LOADED STALE", events.get(0));
    }

    @Test
    public void refreshRebuildsAndHandsTheServiceTheNewCopy() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        openScreen();
        events.clear();
        // Refresh rebuilds the list, so an expansion is the first broadcast after it.
        assertTrue(shadowOf(screen.get()).clickMenuItem(R.id.refresh));
        host.settle();
        assertEquals("PLAYLIST_EXPANDED", events.get(0));

        // With the screen stopped, only the manager hands the service the expanded list.
        AudioService service = host.service(AudioService.class);
        ((android.support.v7.widget.RecyclerView) screen.get().findViewById(R.id.recycler)).getChildAt(1).performClick();
        // Row 1 is tapped so the service has a current index that the later expansion must keep.
        host.settle();
        screen.pause().stop();
        host.settle();
        // A playlist with only the screen's id is set as the loaded one, and EXPAND fills it from
        // the four bundled resource arrays.
        Playlist.PlaylistBuilder shell = new Playlist.PlaylistBuilder(context);
        shell.id = Audio598406.class.getName();
        Audio598406_PlaylistManager.setLoadedPlaylist(shell.build());
        Intent expand = new Intent(PREFIX + "action.EXPAND", null, context, Audio598406_PlaylistManager.class);
        expand.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio598406_track_files);
        expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio598406_track_titles);
        expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio598406_track_descriptions);
        expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio598406_track_types);
        context.startService(expand);
        host.settle();
        // The service must end up with a playlist equal to the manager's loaded one, holding three
        // tracks and the index 1 chosen earlier.
        assertEquals(Audio598406_PlaylistManager.getLoadedPlaylist(), service.getPlaylist());
        assertEquals(3, service.getPlaylist().size());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void aCancelEndsTheRunningLoadAndTheExpandAfterIt() throws Exception {
        openScreen();
        events.clear();
        // The load blocks on a pipe until the test writes it, so the cancel comes during the load.
        File pipe = context.getFileStreamPath("blocking.json");
        // mkfifo has to exit with 0, so the test needs that command on the machine; reading the
        // pipe blocks until something writes to it.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getAbsolutePath()).start().waitFor());
        // LOAD and EXPAND are queued before CANCEL, which must end both the running load and the
        // expand queued behind it.
        command("LOAD", "blocking.json");
        command("EXPAND", FILE);
        host.settle();
        command("CANCEL", null);
        host.settle();
        // Writing a minimal JSON releases the blocked load so both cancellations can be reported;
        // the wait allows up to 5000 ms for the two events.
        try (FileOutputStream out = new FileOutputStream(pipe)) {
            out.write("{\"timestamp\": 0}".getBytes(StandardCharsets.UTF_8));
        }
        host.waitFor(() -> events.size() == 2, 5000);
        assertEquals(List.of("ERROR CANCELLED_LOADING", "ERROR CANCELLED_EXPANDING"), events);
    }

    @Test
    public void anEmptyFileNameOrNoPlaylistIsAnError() {
        // An empty name fails the load. With no loaded playlist, a save fails and writes no file;
        // none existed before, because no screen was opened in this test.
        command("LOAD", "");
        host.settle();
        assertEquals(List.of("ERROR ERROR_LOADING"), events);
        events.clear();
        Audio598406_PlaylistManager.setLoadedPlaylist(null);
        command("SAVE", FILE);
        host.settle();
        assertEquals(List.of("ERROR ERROR_SAVING"), events);
        assertFalse(context.getFileStreamPath(FILE).exists());
    }
}
