/*
 * Plays one playlist at a time with a single MediaPlayer, which is released and created anew for
 * each track. Start intents carry the PLAY, PAUSE, STOP, NEXT and PREVIOUS actions, while bound
 * clients use the getters and setters through ServiceBinder. play picks the index, chooses the
 * data source and calls prepareAsync; onPrepared then seeks and starts, and onCompletion asks the
 * playlist for the next index. Each state change is mirrored into playlist.playerState and
 * broadcast. A PLAY for another playlist waits until takeNewCopy receives that list.
 */
package com.brameto.laguyelseterbaikoffline;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays a playlist's tracks with MediaPlayer: bundled assets, local files, and remote uris
 * (from the audio cache when a downloaded copy is there, streamed otherwise). Each change is sent
 * as a local broadcast that the playlist screen follows.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Stopped is the initial state, and also the state after stop, fail or the end of the list.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String ACTION_PREFIX = "com.brameto.laguyelseterbaikoffline.audio.action.";
    private static final String BROADCAST_PREFIX = "com.brameto.laguyelseterbaikoffline.broadcast.";
    private static final String EXTRA_PREFIX = "com.brameto.laguyelseterbaikoffline.extra.";
    /** The audio cache that the playlist screen keeps its downloads in. */
    private static final String CACHE_FILE_NAME = "audio_cache.dat";

    /** The created service, so that the playlist manager's worker can hand it new copies of its list. */
    private static volatile AudioService instance;

    /** Position to seek to once the next track is prepared; 0 starts at the beginning. */
    public int resumePosition;

    /**
     * Bound to the main looper, so a list copy handed over from a worker thread is swapped in on
     * the thread where onStartCommand and play run.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * True from onPrepared until releasePlayer. getCurrentPosition, getDuration and seekTo check
     * it before touching the player.
     */
    private boolean prepared;
    /**
     * Set by setDataSource when a remote track has no cached file on disk.
     */
    private boolean streaming;
    /**
     * play always sets this to true. A setAutoPlay(false) call made before onPrepared leaves the
     * prepared track waiting in Paused.
     */
    private boolean autoPlay;
    private String nowPlayingText = "";
    /**
     * Id of a playlist asked to load for a PLAY intent. Together with pendingTrackIndex it is
     * consumed when takeNewCopy receives that playlist.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;

    /**
     * onStartCommand compares incoming actions against these getters, which are all built from
     * ACTION_PREFIX.
     */
    public String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    public String getPreviousAction() {
        return ACTION_PREFIX + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }

    static void onPlaylistLoaded(Playlist playlist) {
        takeNewCopy(playlist);
    }

    static void onPlaylistExpanded(Playlist playlist) {
        takeNewCopy(playlist);
    }

    /**
     * A running service on the same playlist takes the new copy and keeps its current track; one
     * that waits for this playlist to play a track from it takes it and plays.
     */
    private static void takeNewCopy(final Playlist copy) {
        // Read once into a local, so a concurrent onDestroy that clears instance does not change
        // the target mid-call.
        final AudioService service = instance;
        if (service == null || copy == null) {
            return;
        }
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                // The pending case is checked first. A copy of the awaited playlist replaces the
                // current one and plays pendingTrackIndex; play falls back to the current or first
                // track when that index is invalid.
                if (copy.id != null && copy.id.equals(service.pendingPlaylistId)) {
                    service.pendingPlaylistId = null;
                    service.playlist = copy;
                    service.play(service.pendingTrackIndex);
                } else if (copy.isSameAs(service.playlist)) {
                    for (int i = 0; i < copy.size(); i++) {
                        if (AudioItem.isSame(copy.get(i), service.currentItem)) {
                            copy.setCurrentIndex(i);
                            break;
                        }
                    }
                    service.playlist = copy;
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, which matches none of the branches.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            // -1 when no index is given, which makes play use the current or first track.
            int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
            // A PLAY that names a playlist other than the loaded one, or that arrives with none
            // loaded, doesn't play at once. Without a load intent it does nothing.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // The track is on another playlist: have it loaded, then play it (takeNewCopy).
                PendingIntent load = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
                if (load != null) {
                    pendingPlaylistId = playlistId;
                    pendingTrackIndex = index;
                    try {
                        load.send();
                    } catch (PendingIntent.CanceledException e) {
                        // Clearing the pending id means a later copy of that playlist won't start
                        // playback.
                        pendingPlaylistId = null;
                    }
                }
            } else if (state == PlaybackState.Paused && playlist != null && playlist.isCurrentIndex(index)
                    && AudioItem.isSame(playlist.get(index), currentItem)) {
                // Resuming keeps the position, and happens only when paused on that index with the
                // same track; any other PLAY prepares the track from scratch.
                resume();
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            if (playlist != null) {
                // An invalid index such as -1 from next or previous makes play fall back to the
                // current track, or to the first.
                play(playlist.next(Playlist.AdvanceReason.MANUAL));
            }
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null) {
                play(playlist.previous());
            }
        }
        return START_NOT_STICKY;
    }

    /** Prepares the track at index (the current track, or the first, when index is -1) and plays it once ready. */
    private void play(int index) {
        // Nothing happens without a non-empty list; the state and broadcasts stay as they were.
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            // For example, index -1 with current index 3 plays track 3, and with no current index
            // it plays track 0.
            index = playlist.getCurrentIndex() != -1 ? playlist.getCurrentIndex() : 0;
        }
        playlist.setCurrentIndex(index);
        currentItem = playlist.get(index);
        // The old player is released before a new one is made, so at most one MediaPlayer is held.
        releasePlayer();
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        autoPlay = true;
        // Falls back to the uri when the title is null or empty.
        nowPlayingText = currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
        try {
            setDataSource(currentItem);
            // Preparing and the track broadcasts go out only after setDataSource succeeds. A
            // failure goes straight to fail, which reports Stopped and then ERROR.
            setState(PlaybackState.Preparing);
            broadcast("TRACK_CHANGED", null, null);
            broadcast("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT", nowPlayingText);
            // prepareAsync returns at once; onPrepared or onError follows later.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail(e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    private void setDataSource(AudioItem item) throws IOException {
        streaming = false;
        if (item.isRemote()) {
            AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILE_NAME);
            // A cached copy is used only when the map registered under CACHE_FILE_NAME marks the
            // uri cached and the file still exists. With no registered map, a missing file or no
            // cached mark, the uri is streamed.
            String path = cache != null && cache.isCached(item.uri) ? cache.getPath(item.uri) : null;
            if (path != null && new File(path).exists()) {
                player.setDataSource(path);
            } else {
                streaming = true;
                player.setDataSource(item.uri);
            }
        } else if (item.isAsset()) {
            String folder = playlist.folder;
            // Assets sit under the playlist's folder. For example, folder music with uri a.mp3
            // opens music/a.mp3.
            String name = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
            AssetFileDescriptor afd = getAssets().openFd(name);
            try {
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } finally {
                // The caller owns the descriptor, and finally closes it whether or not
                // setDataSource throws.
                afd.close();
            }
        } else {
            player.setDataSource(this, Uri.parse(item.uri.startsWith("/") ? "file://" + item.uri : item.uri));
        }
    }

    private void pause() {
        // Only a playing track can pause. In Preparing the call does nothing, so the prepare still
        // goes on to start playback.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void resume() {
        // Reached only from the Paused branch of onStartCommand, and every path into Paused leaves
        // a player in place.
        player.start();
        setState(PlaybackState.Playing);
    }

    private void stop() {
        releasePlayer();
        // Stopped is broadcast once; a repeated stop just releases the player.
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
    }

    private void fail(String message) {
        // fail broadcasts Stopped even when the service is already stopped, followed by ERROR with
        // the message.
        releasePlayer();
        setState(PlaybackState.Stopped);
        broadcast("ERROR", "ERROR_MESSAGE", message);
    }

    private void releasePlayer() {
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // A saved position is applied once and then cleared, so the next track starts at 0.
        if (resumePosition > 0) {
            mp.seekTo(resumePosition);
            resumePosition = 0;
        }
        if (autoPlay) {
            mp.start();
            setState(PlaybackState.Playing);
        } else {
            setState(PlaybackState.Paused);
        }
    }

    /** At the end of a track the list advances by its repeat and shuffle modes, or playback stops. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // A missing playlist counts as the end of the list.
        int next = playlist != null ? playlist.next(Playlist.AdvanceReason.TRACK_ENDED) : -1;
        if (next == -1) {
            stop();
        } else {
            play(next);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error as handled, so MediaPlayer doesn't also call
        // onCompletion.
        fail("Playback error (" + what + ", " + extra + ")");
        return true;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // Keeps the list's playerState in step with the service and the broadcast.
            playlist.playerState = newState;
        }
        broadcast("STATE_CHANGED", "STATE", newState.name());
    }

    /**
     * Every broadcast gets the prefixed action and CATEGORY_DEFAULT. An extra is added only when a
     * name is given, under EXTRA_PREFIX.
     */
    private void broadcast(String name, String extra, String value) {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (extra != null) {
            intent.putExtra(EXTRA_PREFIX + extra, value);
        }
        broadcastManager.sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Replaces the list without touching the player or currentItem.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getState() {
        return state;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPrepared() {
        return prepared;
    }

    /** True while a remote track is played from its uri rather than from a cached copy. */
    public boolean isStreaming() {
        // setDataSource resets the flag for each track, and it reads false once the service is
        // stopped.
        return streaming && state != PlaybackState.Stopped;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public int getCurrentPosition() {
        // -1 before preparation finishes or after the player is released.
        return prepared ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        // Ignored until the track is prepared. POSITION_CHANGED carries the requested position as
        // an int extra.
        if (prepared) {
            player.seekTo(position);
            Intent intent = new Intent(BROADCAST_PREFIX + "POSITION_CHANGED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", position);
            broadcastManager.sendBroadcast(intent);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Defaults to OFF when no list is loaded.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Without a list the new mode is dropped.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Defaults to SEQUENTIAL when no list is loaded.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
