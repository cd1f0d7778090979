/*
 * Runs playlist work on an IntentService worker thread. LOAD reads a PlaylistFile and builds a
 * Playlist from it. EXPAND rebuilds the currently loaded playlist with tracks from string-array
 * resources and can then save it. SAVE writes the loaded playlist to private internal storage.
 * Each step records a LoadStatus both in a field and in SharedPreferences, so the static
 * isLoading, isExpanding and isSaving checks work from any Context without holding the service.
 * The loaded playlist sits in a static field shared by all instances, and CANCEL is caught in
 * onStartCommand on the main thread, which flags the in-flight file or builder that the worker
 * checks after loading or expanding.
 */
package com.brameto.laguyelseterbaikoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

// Loads, expands and saves playlists on the worker thread and reports the outcome through
// local broadcasts
public class Audio598406_PlaylistManager extends IntentService {

    /**
     * Obtained in onCreate, which the service runs before any intent reaches onHandleIntent, so
     * every broadcast below can use it.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Static, so the playlist outlives each service instance while the process lives; LOAD and
     * EXPAND replace it and SAVE writes it out.
     */
    private static Playlist loadedPlaylist = null;

    /**
     * Set on the main thread by a CANCEL in onStartCommand and read on the worker thread, hence
     * volatile; nothing in this class sets it back to false.
     */
    private volatile boolean     cancelled = false;
    /**
     * Mirror of the value setStatus last wrote to SharedPreferences; broadcastError and the
     * not-loaded broadcast send its name as the STATUS extra.
     */
    private volatile LoadStatus status     = LoadStatus.UNKNOWN;

    /**
     * The file and builder in current use are kept in fields so onStartCommand and onDestroy can
     * mark them cancelled from another thread.
     */
    private volatile Playlist.PlaylistFile    playlistFile;
    private volatile Playlist.PlaylistBuilder playlistExpander;

    public Audio598406_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio598406_PlaylistManager");
    }

    /**
     * Builds a LOAD intent; the max age of 0 makes loadPlaylist skip the age check, since that
     * check runs only for positive values.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        final Intent i = new Intent("com.brameto.laguyelseterbaikoffline.Audio598406.PlaylistManager.action.LOAD",
                null, ctx, Audio598406_PlaylistManager.class);
        i.putExtra("com.brameto.laguyelseterbaikoffline.PlaylistManager.extra.FILENAME", filename);
        i.putExtra("com.brameto.laguyelseterbaikoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return i;
    }

    /**
     * Every action and broadcast string in this class starts with this prefix, for example prefix
     * plus "broadcast.PLAYLIST_LOADED"; the extra keys use a different prefix.
     */
    public static String getActionPrefix() {
        return "com.brameto.laguyelseterbaikoffline.Audio598406.PlaylistManager.";
    }

    static boolean isExpanding(Context cw) {
        LoadStatus ls = readStatus(cw);
        return (ls == LoadStatus.EXPANDING);
    }

    /**
     * Reads SharedPreferences rather than the field, so it works without an instance; EXPANDING
     * counts as loading here.
     */
    static boolean isLoading(Context cw) {
        LoadStatus ls = readStatus(cw);
        return (ls == LoadStatus.LOADING || ls == LoadStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as saving here as well, so during an expansion both isLoading and isSaving
     * return true.
     */
    static boolean isSaving(Context cw) {
        LoadStatus ls = readStatus(cw);
        return (ls == LoadStatus.SAVING || ls == LoadStatus.EXPANDING);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Returns a Playlist only when the read succeeds, is not cancelled and is young enough;
     * otherwise it returns null after recording NOT_FOUND, ERROR_LOADING or STALE, or leaves the
     * status alone for a cancel.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

        Playlist p = null;
        LoadStatus ls = LoadStatus.UNKNOWN;
        playlistFile = new Playlist.PlaylistFile();
        if(playlistFile != null) {
            try {
                // Sampled before the read, so time spent loading does not add to the file's age.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                // A cancelled read returns null without changing the status, and the caller
                // reports the cancel; a failed read is recorded as ERROR_LOADING.
                if(playlistFile.isCancelled() || playlistFile.state == Playlist.PlaylistFile.FileState.ERROR) {
                    if(playlistFile.state == Playlist.PlaylistFile.FileState.ERROR) {
                        setStatus(LoadStatus.ERROR_LOADING);
                    }
                    return p;
                }
                long age = now - playlistFile.timestamp;
                // Example: with a limit of 86,400,000 ms and a file saved 90,000,000 ms ago, age
                // exceeds the limit and the result is STALE; a negative age, from a timestamp
                // ahead of the clock, is also STALE.
                if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                    setStatus(LoadStatus.STALE);
                    return p;
                }
                p = new Playlist(playlistFile, this);
                setStatus(LoadStatus.FRESH);
                // Hands the new playlist to the audio service before onHandleIntent stores it in
                // loadedPlaylist and broadcasts it.
                AudioService.onPlaylistLoaded(p);
                return p;
            } catch (FileNotFoundException fnf) {
                ls = LoadStatus.NOT_FOUND;
            } catch (IOException ioe) {
                ioe.printStackTrace();
                ls = LoadStatus.ERROR_LOADING;
            }
            setStatus(ls);
        }
        return p;
    }

    /**
     * valueOf needs the stored text to name a LoadStatus constant exactly; a missing key gives
     * UNKNOWN.
     */
    static LoadStatus readStatus(Context cw) {
        LoadStatus ls = LoadStatus.UNKNOWN;
        // This is the same preferences file that setStatus writes, and MODE_PRIVATE keeps it to
        // this app.
        SharedPreferences sp = cw.getSharedPreferences(
                "com.brameto.laguyelseterbaikoffline.Audio598406.PlaylistManager", MODE_PRIVATE);
        if(sp != null && sp.contains("STATUS")) {
            ls = LoadStatus.valueOf(sp.getString("STATUS", LoadStatus.UNKNOWN.name()));
        }
        return ls;
    }

    /**
     * Lets other code replace the static playlist; a later SAVE or EXPAND then works on the
     * replacement.
     */
    static void setLoadedPlaylist(Playlist p) {
        loadedPlaylist = p;
    }

    /**
     * Writes toSave through PlaylistFile.write into a private file named filename, replacing any
     * earlier file of that name, then broadcasts PLAYLIST_SAVED; a null playlist, a null or empty
     * name, or any IOException ends in ERROR_SAVING and an ERROR broadcast.
     */
    private void savePlaylist(Playlist toSave, String filename) {

        if(toSave == null || filename == null || "".equals(filename)) {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // While status is SAVING, onDestroy leaves the file state alone, so a save in progress is
        // not marked cancelled.
        setStatus(LoadStatus.SAVING);
        playlistFile = new Playlist.PlaylistFile(toSave);
        if(playlistFile == null) return;
        //write to internal storage
        try {
            playlistFile.state = Playlist.PlaylistFile.FileState.SAVING;
            DataOutputStream dos = null;
            try {
                dos = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
                playlistFile.write(dos);
                playlistFile.state = Playlist.PlaylistFile.FileState.SAVED;
            } catch (IOException ioe) {
                playlistFile.state = Playlist.PlaylistFile.FileState.ERROR;
                throw ioe;
            } finally {
                // The nested finally closes the stream even when flush throws; an IOException from
                // either also goes to the outer catch.
                if (dos != null) {
                    try {
                        dos.flush();
                    } finally {
                        dos.close();
                    }
                }
            }
            setStatus(LoadStatus.SAVED);
            Intent i = new Intent();
            i.setAction("com.brameto.laguyelseterbaikoffline.Audio598406.PlaylistManager.broadcast.PLAYLIST_SAVED");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra("com.brameto.laguyelseterbaikoffline.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(i);
            // Returning here keeps the success path from falling through to the error report.
            return;
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        setStatus(LoadStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so a status set on the worker thread is visible to readStatus
     * as soon as this returns.
     */
    private void setStatus(LoadStatus state) {
        status = state;
        SharedPreferences.Editor spe;
        SharedPreferences sp = getSharedPreferences("com.brameto.laguyelseterbaikoffline.Audio598406.PlaylistManager", MODE_PRIVATE);
        if(sp != null) {
            spe = sp.edit();
            if(spe != null) {
                spe.putString("STATUS", state.name());
                spe.commit();
            }
        }
    }

    /**
     * Either argument may be null, and its extra is then left out; the STATUS extra carries the
     * current field value, so callers set the status first.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction("com.brameto.laguyelseterbaikoffline.Audio598406.PlaylistManager.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.brameto.laguyelseterbaikoffline.PlaylistManager.extra.STATUS", status.name());
        if(filename != null) {
            i.putExtra("com.brameto.laguyelseterbaikoffline.PlaylistManager.extra.FILENAME", filename);
        }
        if(playlistId != null) {
            i.putExtra("com.brameto.laguyelseterbaikoffline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Only a load or save still in progress is marked cancelled, and not while status is
        // SAVING; a finished file keeps its state.
        if(status != LoadStatus.SAVING && (playlistFile != null &&
           (playlistFile.state == Playlist.PlaylistFile.FileState.LOADING ||
            playlistFile.state == Playlist.PlaylistFile.FileState.SAVING))) {
            playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }
        // A builder that has already finished is left as it is.
        if(playlistExpander != null &&
           (playlistExpander.state == Playlist.PlaylistBuilder.BuildState.RUNNING ||
            playlistExpander.state == Playlist.PlaylistBuilder.BuildState.STOPPING)) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if(intent != null) {
            final String action = intent.getAction();
            if ("com.brameto.laguyelseterbaikoffline.Audio598406.PlaylistManager.action.LOAD".equals(action)) {
                // Recorded before the filename check, so isLoading reports true for the whole
                // request.
                setStatus(LoadStatus.LOADING);
                final String filename = intent.getStringExtra("com.brameto.laguyelseterbaikoffline.PlaylistManager.extra.FILENAME");
                if(filename == null || "".equals(filename)) {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // If the extra is absent the limit is 1000*60*60*24 = 86,400,000 ms.
                Playlist p = loadPlaylist(filename,
                        intent.getLongExtra("com.brameto.laguyelseterbaikoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24)); //default: 24 hours
                // A cancel wins over a result: even a loaded playlist is dropped and
                // CANCELLED_LOADING is reported.
                if(cancelled ||
                  (playlistFile != null && playlistFile.isCancelled()) ||
                  (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(LoadStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if(p != null) {
                    if (p != null) {
                        final Intent i = new Intent();
                        i.setAction("com.brameto.laguyelseterbaikoffline.Audio598406.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedPlaylist = p;
                        i.putExtra("com.brameto.laguyelseterbaikoffline.PlaylistManager.extra.FILENAME", filename);
                        i.putExtra("com.brameto.laguyelseterbaikoffline.PlaylistManager.extra.PLAYLIST_ID", p.id);
                        broadcastManager.sendBroadcast(i);
                    }
                } else {
                    // The STATUS extra tells receivers why: NOT_FOUND, STALE or ERROR_LOADING, as
                    // recorded in loadPlaylist.
                    final Intent i = new Intent();
                    i.setAction("com.brameto.laguyelseterbaikoffline.Audio598406.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.brameto.laguyelseterbaikoffline.PlaylistManager.extra.STATUS", status.name());
                    i.putExtra("com.brameto.laguyelseterbaikoffline.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(i);
                }
            } else if ("com.brameto.laguyelseterbaikoffline.Audio598406.PlaylistManager.action.EXPAND".equals(action)) {
                // Expansion needs a playlist already in loadedPlaylist; without one it ends in
                // ERROR_EXPANDING with no id.
                setStatus(LoadStatus.EXPANDING);
                String playlistId = null;
                // Read once into a local, so a concurrent setLoadedPlaylist cannot switch
                // playlists partway through.
                final Playlist loaded = loadedPlaylist;
                Playlist p = null;
                if(loaded != null) {
                    playlistId = loaded.id;
                    // Each extra is the resource id of a string array, and the four arrays go to
                    // setTracks together.
                    final int filesResid  = intent.getIntExtra("com.brameto.laguyelseterbaikoffline.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResid = intent.getIntExtra("com.brameto.laguyelseterbaikoffline.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descrResid  = intent.getIntExtra("com.brameto.laguyelseterbaikoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int typeResid   = intent.getIntExtra("com.brameto.laguyelseterbaikoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.brameto.laguyelseterbaikoffline.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test, so with SAVE_AFTER_EXPANDING set the save
                    // still runs and savePlaylist records ERROR_SAVING.
                    final boolean save    = !"".equals(filename) && intent.getBooleanExtra("com.brameto.laguyelseterbaikoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (cancelled) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loaded.id);
                        return;
                    }
                    if (loaded != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // The builder starts from the loaded playlist's id and title and
                            // copies its folder, description, track type and order, so only the
                            // tracks change.
                            playlistExpander = new Playlist.PlaylistBuilder(loaded.id, loaded.title);
                            if (playlistExpander != null) {
                                String[] files       = res.getStringArray(filesResid);
                                String[] titles      = res.getStringArray(titlesResid);
                                String[] descrs      = res.getStringArray(descrResid);
                                String[] trackTypes  = res.getStringArray(typeResid);
                                playlistExpander.folder = loaded.folder;
                                playlistExpander.description = loaded.description;
                                playlistExpander.trackType = loaded.trackType;
                                playlistExpander.order = loaded.order;
                                p = playlistExpander.setTracks(files, titles, descrs, trackTypes).create();
                            }
                        }
                    }
                    // A cancel during create is reported instead of any result.
                    if(playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (p != null) {
                        setStatus(LoadStatus.EXPANDED);
                        // The service is given the expanded playlist, which also replaces
                        // loadedPlaylist just below.
                        AudioService.onPlaylistExpanded(p);
                        if (p != null) {
                            final Intent i = new Intent();
                            i.setAction("com.brameto.laguyelseterbaikoffline.Audio598406.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = p;
                            i.putExtra("com.brameto.laguyelseterbaikoffline.PlaylistManager.extra.PLAYLIST_ID", p.id);
                            broadcastManager.sendBroadcast(i);
                        }
                        // The save writes the expanded playlist, which loadedPlaylist already
                        // holds at this point.
                        if (save) {
                            savePlaylist(p, filename);
                        }
                    } else {
                        setStatus(LoadStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

            } else if ("com.brameto.laguyelseterbaikoffline.Audio598406.PlaylistManager.action.SAVE".equals(action)) {
                // Recorded here and again inside savePlaylist; the playlist saved is whatever
                // loadedPlaylist holds now.
                setStatus(LoadStatus.SAVING);
                String filename = intent.getStringExtra("com.brameto.laguyelseterbaikoffline.PlaylistManager.extra.FILENAME");
                savePlaylist(loadedPlaylist, filename);
            } else if ("com.brameto.laguyelseterbaikoffline.Audio598406.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is already handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel requests take effect immediately, before they reach the worker queue
        if(intent != null) {
            final String action = intent.getAction();
            if ("com.brameto.laguyelseterbaikoffline.Audio598406.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf leads to onDestroy, which again cancels any file or builder still
                // running.
                stopSelf();
            }
        }
        // Passing the intent on queues it for onHandleIntent, including CANCEL, which does nothing
        // there.
        return super.onStartCommand(intent, flags, startId);
    }
}
