/*
 * Drives the playlist screen and its audio service end to end under Robolectric, with every media
 * source reporting a two-second length so a track can be played to its end by moving the main
 * looper clock forward. Each test taps rows, buttons or menu items through small helpers that call
 * the host's settle() afterwards, then checks the service's state and playlist position along with
 * what the screen shows. All tests share the screen and the service fetched in the set-up. Several
 * rely on the bundled list having three tracks, so indexes 0 to 2 are the first, middle and last.
 */
package com.brameto.laguyelseterbaikoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Launches the screen and hands out the service; every helper calls its settle() after acting,
     * so the assertions run after that.
     */
    private AppHost host;
    private Audio598406 activity;
    private AudioService service;

    @Before
    public void start() {
        // The device's part: every data source is a two-second track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        host = new AppHost();
        activity = host.launch().get();
        // Fetched once here; tests that recreate or relaunch the screen keep checking this same
        // service instance.
        service = host.service(AudioService.class);
    }

    /**
     * getChildAt counts the child views on screen, so this index equals the track index only while
     * the whole list is laid out, as with the three bundled tracks.
     */
    private void tapRow(int index) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        list.getChildAt(index).performClick();
        host.settle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        host.settle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Idles the main looper for 2100 ms, 100 ms past the 2000 ms length set in start(), so the
     * track's end has been reached before the host settles.
     */
    private void playToTheEnd() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        host.settle();
    }

    @Test
    public void tappingARowPlaysIt() {
        // Row 1 is the second track; its 2000 ms length becomes the seek bar maximum and is shown
        // as 0:02 in the total time.
        tapRow(1);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals("Track Two", text(R.id.track_title));
        assertEquals(2000, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
        assertEquals("0:02", text(R.id.time_total));
    }

    @Test
    public void aTrackNamedAtLaunchPlaysOnceAndNotAgainWhenTheScreenIsRecreated() {
        // Copies the current launch intent and names track 1 to play on start; a second screen is
        // then built from it.
        Intent launch = new Intent(activity.getIntent()).putExtra("AutoPlayTrack", 1);
        ActivityController<Audio598406> screen = Robolectric.buildActivity(Audio598406.class, launch).setup();
        host.settle();
        // The field now points at the new screen, so text() and the menu clicks read and act on
        // its views.
        activity = screen.get();
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Track Two", text(R.id.track_title));
        assertTrue(shadowOf(activity).clickMenuItem(R.id.stop));
        host.settle();
        // After the stop, recreating the screen must not play the named track again; the state has
        // to stay Stopped.
        screen.recreate();
        host.settle();
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
    }

    @Test
    public void pauseMakesTheTimeBlinkAndPlayResumes() {
        tapRow(0);
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        View time = activity.findViewById(R.id.time_current);
        // Two reads 500 ms apart must differ, so while paused the current time changes its
        // visibility at least once in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        int first = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(first != time.getVisibility());
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        // Resuming must leave the time shown, whatever phase the blinking was in, and keep the
        // track at index 0.
        assertEquals(View.VISIBLE, time.getVisibility());
        assertEquals(0, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void nextAndPreviousMoveToTheNeighbouringTrack() {
        tapRow(1);
        // From index 1, next goes to 2, and two prev clicks step back through 1 to 0; playback
        // continues across each move.
        click(R.id.next);
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertEquals("Track Three", text(R.id.track_title));
        click(R.id.prev);
        click(R.id.prev);
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertEquals("Track One", text(R.id.track_title));
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        tapRow(0);
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser set to true, as a drag would; 1500 ms is shown
        // as 0:01, so the seconds are truncated, not rounded.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        host.settle();
        assertEquals(1500, service.getCurrentPosition());
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void stopFromTheMenuStopsAndClearsTheLine() {
        tapRow(0);
        assertTrue(shadowOf(activity).clickMenuItem(R.id.stop));
        host.settle();
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        // Stopping leaves an empty title, not the "No track" text that a freshly opened screen
        // shows.
        assertEquals("", text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatCycleAndAreKeptWhenTheScreenOpensAgain() {
        // Shuffle toggles on and off. The toasts show repeat going to one track and then to all
        // tracks; two more clicks end on ONE_TRACK, as checked below, which fits a three-state
        // cycle.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        // The second launch must read both modes back from the service's playlist; this extra
        // screen is torn down at the end of the test.
        ActivityController<Audio598406> again = host.launch();
        Playlist playlist = service.getPlaylist();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist.repeatMode);
        // click() still acts on the first screen, whose shuffle now toggles back off.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        again.pause().stop().destroy();
    }

    @Test
    public void shareSendsWhatIsPlaying() {
        tapRow(1);
        // Share from the options menu sends the title that is playing. The next part selects the
        // last item of a row's context menu and must name that row's track, Track Three, although
        // Track Two is playing.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.share));
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Listening to Track Two", send.getStringExtra(Intent.EXTRA_TEXT));

        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(2).createContextMenu(menu);
        assertNotNull(menu.findItem(2));
        activity.onContextItemSelected(menu.getItem(menu.size() - 1));
        send = shadowOf(activity).getNextStartedActivity();
        assertEquals("Listening to Track Three", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theEndOfATrackFollowsTheRepeatMode() {
        tapRow(2);
        // Set on the last track: ONE_TRACK replays index 2, ALL_TRACKS wraps from the last index
        // to 0, and OFF on the last track stops instead of moving on.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        playToTheEnd();
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        playToTheEnd();
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());

        // The wrap moved playback to index 0, so the last row is tapped again before OFF is
        // checked.
        tapRow(2);
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        playToTheEnd();
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertFalse(service.isPlaying());
    }

    @Test
    public void shuffleAdvancesByTheShuffleOrder() {
        // One shuffle click turns shuffle on and two repeat clicks reach ALL_TRACKS, so playback
        // wraps; with three tracks, three endings starting from shuffleOrder[0] pass through [1]
        // and [2] and come back to [0].
        click(R.id.indicator_shuffle);
        click(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        Playlist playlist = service.getPlaylist();
        tapRow(playlist.shuffleOrder.get(0));
        playToTheEnd();
        assertEquals((int) playlist.shuffleOrder.get(1), service.getPlaylist().getCurrentIndex());
        playToTheEnd();
        playToTheEnd();
        assertEquals((int) playlist.shuffleOrder.get(0), service.getPlaylist().getCurrentIndex());
    }
}
