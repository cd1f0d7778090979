/*
 * Shows a fixed list of audio tracks and drives playback through a bound AudioService, while
 * keeping AudioCacheService download states in line with the files on storage. onCreate builds the
 * playlist from four resource arrays, or asks Audio598406_PlaylistManager to load or expand it.
 * onStart binds both services and registers three local broadcast receivers, and the connection
 * callbacks hand the playlist to the player and start CacheSyncTask. The receivers turn player and
 * manager broadcasts into seek-bar, button and title updates. Shuffle and repeat modes live in
 * shared preferences, and onStop saves the list, cancels the sync task, unbinds and unregisters.
 */
package com.brameto.laguyelseterbaikoffline;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Serves as click listener for the control-bar buttons and as both PlaylistAdapter callbacks.
 * refreshList passes this activity three times to the adapter's constructor, so row taps reach
 * onTrackSelected and long-press menus reach populateContextMenu.
 */
public class Audio598406 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener
{
    private static boolean defaultFlag;
    
    static {
        Audio598406.defaultFlag = true;
        // The field is declared below without an initializer, so the value assigned in this static
        // block is the one isParentReachable later reads.
        Audio598406.navigationHelper = new AndromoActivity.NavigationHelper();
    }
    private static AndromoActivity.NavigationHelper navigationHelper;

    // Brings the cache states of the playlist's tracks in line with the files on storage and the player state.
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be set before execute, because doInBackground reaches the playlist and both
         * services only through this reference. cacheConnection assigns it right after
         * constructing the task.
         */
        Audio598406 activity;
        
        @Override
        protected final Object doInBackground(final Object... params) {
            final Playlist currentPlaylist = this.activity.playlist;
            boolean changed = false;
            // Without a playlist or a bound cache service nothing is checked and false comes back,
            // so onPostExecute leaves the list alone.
            if (currentPlaylist != null && this.activity.audioCacheService != null) {
                final String externalStorageState = Environment.getExternalStorageState();
                // Read-only mounts count as available because this task only tests whether cached
                // files exist and never writes to storage.
                final boolean externalStorageAvailable = "mounted".equals(externalStorageState) || "mounted_ro".equals(externalStorageState);
                // Connectivity only gates restarting QUEUED downloads below; the file checks and
                // the playback marks are also done offline.
                final boolean available = ConnectionUtils.isConnected();
                // With a bound player the loop also rewrites PLAYING, STREAMING and PAUSED marks.
                // The else branch, taken when no player is bound, only reconciles files.
                if (this.activity.audioService != null) {
                    // Decides whether the service's current item can belong to this list at all.
                    // While another list plays, no row here may keep a live playback mark.
                    final boolean playingThisPlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    AudioItem item;
                    if (playingThisPlaylist) {
                        item = this.activity.audioService.getCurrentItem();
                    }
                    else {
                        // While another list plays, an empty item is compared instead.
                        // isCurrentTrack is only acted on together with playingThisPlaylist, so no
                        // row here counts as current.
                        item = AudioItem.empty();
                    }
                    final int size = this.activity.playlist.size();
                    // The isCancelled check lets onStop's cancel(true) end the pass between
                    // tracks. Updates already written to the cache service stay as they are.
                    for (int index = 0; index < size && !this.isCancelled(); ++index) {
                        final AudioItem track = this.activity.playlist.get(index);
                        if (track == null) {
                            continue;
                        }
                        final String uri = track.uri;
                        final boolean isCurrentTrack;
                        // A null uri on either side means not current, which also keeps
                        // normalizeUri from being given null.
                        if (item == null || track.uri == null || item.uri == null) {
                            isCurrentTrack = false;
                        }
                        else {
                            // Both sides are normalized and compared without case, so two
                            // spellings of one address that differ only in letter case still match
                            // the playing item.
                            isCurrentTrack = AudioItem.normalizeUri(track.uri).equalsIgnoreCase(AudioItem.normalizeUri(item.uri));
                        }
                        if (this.activity.audioCacheService.isTracked(uri)) {
                            final CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                            // A merged item whose file is gone, or whose storage cannot be read,
                            // is unmerged so its row no longer shows a local copy.
                            if (cacheItem.merged) {
                                boolean fileExists = false;
                                if (externalStorageAvailable && this.activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    fileExists = new File(this.activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
                                }
                                if (!fileExists) {
                                    this.activity.audioCacheService.setItemMerged(uri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = false;
                                if (externalStorageAvailable && this.activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    fileExists = new File(this.activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
                                }
                                if (fileExists) {
                                    this.activity.audioCacheService.setItemMerged(uri, true);
                                }
                                else {
                                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            final CacheItem.CacheState state = cacheItem.state;
                            // A queued download restarts only with a network connection, and only
                            // for a downloadable track that is not a live stream. Other queued
                            // items wait for a later pass.
                            if (available && state == CacheItem.CacheState.QUEUED) {
                                if (track.isDownloadable() && !track.type.isLiveStream()) {
                                    this.activity.audioCacheService.download(track.uri);
                                }
                            }
                            else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !isCurrentTrack)) {
                                this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current row of the playing list takes its mark from the live player:
                        // STREAMING or PLAYING while playing, PAUSED while paused. A player that
                        // is neither leaves the row untouched and does not set changed.
                        if (playingThisPlaylist && isCurrentTrack) {
                            if (this.activity.audioService.isPlaying()) {
                                if (this.activity.audioService.isStreaming()) {
                                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                            }
                            else {
                                if (!this.activity.audioService.isPaused()) {
                                    continue;
                                }
                                this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                            }
                            changed = true;
                        }
                    }
                }
                else {
                    // The track count is read once before the loop. Each tracked item gets the
                    // same file check as above, but no playback marks, since no player state is
                    // known.
                    for (int count = this.activity.playlist.size(), i = 0; i < count && !this.isCancelled(); ++i) {
                        final AudioItem track = this.activity.playlist.get(i);
                        if (track != null) {
                            final String uri = track.uri;
                            if (this.activity.audioCacheService.isTracked(uri)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                boolean fileExists = false;
                                if (externalStorageAvailable && this.activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    fileExists = new File(this.activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
                                }
                                // A merged item whose file still exists needs no update, so the
                                // loop moves on without setting changed.
                                if (cacheItem.merged) {
                                    if (fileExists) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setItemMerged(uri, false);
                                }
                                else {
                                    // Only DOWNLOADED items can gain a merge here; queued,
                                    // downloading and other states are left as they are.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (fileExists) {
                                        this.activity.audioCacheService.setItemMerged(uri, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // Boxed to Boolean for onPostExecute; true means at least one cache item was rewritten
            // during the pass.
            return changed;
        }
        
        /**
         * Overridden with an empty body so a cancelled pass does not redraw the list.
         */
        @Override
        protected final void onCancelled() {
        }
        
        @Override
        protected final void onPostExecute(final Object o) {
            // Runs on the main thread. The adapter redraws only for a completed pass that changed
            // something, and only while the list view exists.
            final Boolean result = (Boolean) o;
            if (!this.isCancelled() && result && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }
    
    /**
     * Registered in onStart for five player broadcasts and unregistered in onStop. Everything it
     * receives is dropped while the player is busy with a list other than this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Audio598406.this.isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.brameto.laguyelseterbaikoffline.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.brameto.laguyelseterbaikoffline.extra.STATE");
                intent.getIntExtra("com.brameto.laguyelseterbaikoffline.extra.PLAYER_TYPE", 0);
                // The extra must hold the name of a PlaybackState constant, because Enum.valueOf
                // throws for any other string, null included.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // onStop clears seekBar, so it is looked up again here before being reset to
                    // zero.
                    case Stopped:
                        if (Audio598406.this.seekBar == null) {
                            Audio598406.this.seekBar = Audio598406.this.findViewById(R.id.seekbar);
                        }
                        if (Audio598406.this.seekBar != null) {
                            Audio598406.this.seekBar.setProgress(0);
                        }
                        Audio598406.this.setCurrentTimeText("0:00");
                        Audio598406.this.updatePlayPauseButtons(false);
                        Audio598406.this.stopProgressUpdates();
                        // Only a real track title is cleared; a title already showing the no_track
                        // text is left, so that text stays visible after a stop.
                        if (Audio598406.this.statusText != null && !Audio598406.this.statusText.equals(Audio598406.this.getString(R.string.no_track))) {
                            Audio598406.this.setTrackTitle("");
                            break;
                        }
                        break;
                    // updateSeekBar sets maximum, position and total time and schedules
                    // progressRunnable. stopProgressUpdates then ends any pause blinking and shows
                    // the time view again.
                    case Playing:
                        Audio598406.this.updateSeekBar();
                        Audio598406.this.updatePlayPauseButtons(true);
                        Audio598406.this.stopProgressUpdates();
                        break;
                    // While paused the current time text blinks; the next Playing or Stopped
                    // broadcast ends the blinking through stopProgressUpdates.
                    case Paused:
                        Audio598406.this.updatePlayPauseButtons(false);
                        Audio598406.this.startBlinking();
                        break;
                    // A track about to start shows its now-playing text, the pause button appears
                    // at once, and position and time go back to zero until the track is ready.
                    case Preparing:
                        if (Audio598406.this.audioService != null) {
                            Audio598406.this.setTrackTitle(Audio598406.this.audioService.getNowPlayingText());
                        }
                        Audio598406.this.updatePlayPauseButtons(true);
                        Audio598406.this.stopProgressUpdates();
                        if (Audio598406.this.seekBar != null) {
                            Audio598406.this.seekBar.setProgress(0);
                        }
                        Audio598406.this.setCurrentTimeText("0:00");
                        break;
                    default:
                        break;
                }
                // Any state change can move the playing mark to another row, so the whole list is
                // redrawn. recyclerView is set in onCreate, before onStart registers this
                // receiver.
                final RecyclerView.Adapter adapter = Audio598406.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.brameto.laguyelseterbaikoffline.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio598406.this.seekBar != null) {
                    // The same value moves the seek bar and feeds TimeFormatter, so positions must
                    // use the unit of the bar's maximum, which updateSeekBar takes from
                    // getDuration.
                    final int position = intent.getIntExtra("com.brameto.laguyelseterbaikoffline.extra.SEEK_POSITION", 0);
                    Audio598406.this.seekBar.setProgress(position);
                    Audio598406.this.setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.brameto.laguyelseterbaikoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text;
                // A missing or empty text shows the no_track string rather than a blank title.
                if ((text = intent.getStringExtra("com.brameto.laguyelseterbaikoffline.extra.NOW_PLAYING_TEXT")) == null || text.length() == 0) {
                    text = Audio598406.this.getString(R.string.no_track);
                }
                else if (Audio598406.this.audioService != null && Audio598406.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio598406.this.statusText != null && !Audio598406.this.statusText.equals(Audio598406.this.getString(R.string.no_track))) {
                    text = "";
                }
                Audio598406.this.setTrackTitle(text);
            }
            else if (!"com.brameto.laguyelseterbaikoffline.broadcast.TRACK_CHANGED".equals(action) && "com.brameto.laguyelseterbaikoffline.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.brameto.laguyelseterbaikoffline.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio598406.this.setTrackTitle(errorMessage);
                }
            }
        }
    }
    
    /**
     * Handles results from Audio598406_PlaylistManager. The playlist itself does not travel in the
     * intent; it is taken from the manager's static getLoadedPlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Hands a newly loaded list to the player while carrying over the player's position in it,
         * so loading the file does not move playback to another row.
         */
        private void mergeLoadedPlaylist(final Playlist audioPlaylist) {
            if (Audio598406.this.audioService != null && audioPlaylist != null) {
                final Playlist servicePlaylist = Audio598406.this.audioService.getPlaylist();
                if (servicePlaylist != null) {
                    Playlist.ensureLoaded();
                    final Playlist current = Audio598406.this.playlist;
                    boolean same = true;
                    // same stays true when the activity already holds the service's own object, or
                    // a list equal to it in all ten compared fields. A null current fails the
                    // instanceof test and counts as different.
                    if (current != servicePlaylist) {
                        if (current instanceof Playlist) {
                            if (!ObjectUtils.equal(servicePlaylist.path, current.path) || !ObjectUtils.equal(servicePlaylist.id, current.id) || !ObjectUtils.equal(servicePlaylist.source, current.source) || !ObjectUtils.equal(servicePlaylist.folder, current.folder) || !ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode) || !ObjectUtils.equal(servicePlaylist.timestamp, current.timestamp) || !ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode) || !ObjectUtils.equal(servicePlaylist.state, current.state) || !ObjectUtils.equal(servicePlaylist.items, current.items) || !ObjectUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder)) {
                                same = false;
                            }
                        }
                        else {
                            same = false;
                        }
                    }
                    if (!same) {
                        // A service list with another identity is left alone: the method returns
                        // before setPlaylist, so the player keeps the list it plays.
                        if (!servicePlaylist.isSameAs(audioPlaylist)) {
                            return;
                        }
                        // The service's own index is trusted only when its item is the one
                        // playing. Otherwise the loaded items are searched, first with equals and
                        // then by uri ignoring case. Example: the playing item sits at position 4
                        // of the loaded list, so index becomes 4 and the loaded list's current
                        // index is set to 4.
                        int index = servicePlaylist.getCurrentIndex();
                        if (index == -1 || !AudioItem.isSame(servicePlaylist.get(index), Audio598406.this.audioService.getCurrentItem())) {
                            final AudioItem currentItem = Audio598406.this.audioService.getCurrentItem();
                            index = -1;
                            if (currentItem != null) {
                                if (audioPlaylist.items != null) {
                                    final int size = audioPlaylist.items.size();
                                    for (int i = 0; i < size; ++i) {
                                        if (currentItem.equals(audioPlaylist.items.get(i))) {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                                if (index == -1) {
                                    final String uri = currentItem.uri;
                                    if (audioPlaylist.items != null && uri != null) {
                                        for (int size = audioPlaylist.items.size(), j = 0; j < size; ++j) {
                                            if (uri.equalsIgnoreCase(audioPlaylist.items.get(j).uri)) {
                                                index = j;
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // An index of -1, or one outside the list, leaves the loaded list's own
                        // current index unchanged.
                        if (audioPlaylist.isValidIndex(index)) {
                            audioPlaylist.setCurrentIndex(index);
                        }
                    }
                    // Copying the live state lets savePlaybackState later store the player's real
                    // state for this list.
                    audioPlaylist.playerState = Audio598406.this.audioService.getState();
                }
                // Also reached when the service has no list yet, so the loaded list becomes the
                // player's list, with its resume position cleared.
                Audio598406.this.audioService.setPlaylist(audioPlaylist);
                Audio598406.this.audioService.resumePosition = 0;
            }
        }
        
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.brameto.laguyelseterbaikoffline.Audio598406.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before this.playlist is replaced, so the service is compared with the
                // list the activity showed until now. A service without any list may take the new
                // one too.
                final boolean serviceMayTake = Audio598406.this.audioService != null && (Audio598406.this.audioService.getPlaylist() == null || Audio598406.this.audioService.getPlaylist().isSameAs(Audio598406.this.playlist));
                // The modes come from preferences and override the ones stored in the loaded file,
                // so a toggle made since the file was saved wins.
                final Playlist.RepeatMode repeatMode = Audio598406.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio598406.this.getShuffleMode();
                final Playlist loadedPlaylist = Audio598406_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Audio598406.this.playlist = loadedPlaylist;
                    Audio598406.this.playlist.repeatMode = repeatMode;
                    Audio598406.this.playlist.shuffleMode = shuffleMode;
                    this.mergeLoadedPlaylist(Audio598406.this.playlist);
                    // refreshList also runs any pending autoplay request once both the list and
                    // the player are present.
                    Audio598406.this.refreshList();
                    Audio598406.this.updateShuffleIndicator(Audio598406.this.getShuffleMode());
                    Audio598406.this.updateRepeatIndicator(Audio598406.this.getRepeatMode());
                    // Writes the list back to its file with the modes just applied.
                    Audio598406.this.savePlaylist();
                    // When the service had no list, or held the activity's previous list, it is
                    // given the loaded one here, whatever mergeLoadedPlaylist decided.
                    if (serviceMayTake) {
                        Audio598406.this.audioService.setPlaylist(Audio598406.this.playlist);
                        Audio598406.this.audioService.resumePosition = 0;
                    }
                    Audio598406.this.updateSeekBar();
                    // updateSeekBar does not start blinking, so a player paused on this list
                    // restarts it here.
                    if (Audio598406.this.audioService != null && Audio598406.this.isPlayingCurrentPlaylist() && Audio598406.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio598406.this.startBlinking();
                    }
                }
            }
            else if ("com.brameto.laguyelseterbaikoffline.Audio598406.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved file could be used, so the list is rebuilt from the resource arrays
                // through expandPlaylist.
                Audio598406.this.expandPlaylist();
            }
            else if ("com.brameto.laguyelseterbaikoffline.Audio598406.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as for PLAYLIST_LOADED, except that nothing is saved here, since
                // expandPlaylist already asks the manager to save after expanding. The refresh
                // progress ends even when no list came back.
                final boolean serviceMayTake = Audio598406.this.audioService != null && (Audio598406.this.audioService.getPlaylist() == null || Audio598406.this.audioService.getPlaylist().isSameAs(Audio598406.this.playlist));
                final Playlist.RepeatMode repeatMode = Audio598406.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio598406.this.getShuffleMode();
                final Playlist loadedPlaylist = Audio598406_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Audio598406.this.playlist = loadedPlaylist;
                    Audio598406.this.playlist.repeatMode = repeatMode;
                    Audio598406.this.playlist.shuffleMode = shuffleMode;
                    this.mergeLoadedPlaylist(Audio598406.this.playlist);
                    Audio598406.this.refreshList();
                    Audio598406.this.updateShuffleIndicator(Audio598406.this.getShuffleMode());
                    Audio598406.this.updateRepeatIndicator(Audio598406.this.getRepeatMode());
                    if (serviceMayTake) {
                        Audio598406.this.audioService.setPlaylist(Audio598406.this.playlist);
                        Audio598406.this.audioService.resumePosition = 0;
                    }
                }
                Audio598406.this.hideRefreshProgress();
            }
            else if ("com.brameto.laguyelseterbaikoffline.Audio598406.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {}
            else if ("com.brameto.laguyelseterbaikoffline.Audio598406.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status = intent.getStringExtra("com.brameto.laguyelseterbaikoffline.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Only an expand failure ends the refresh progress; load and save failures
                    // leave the screen unchanged. The status name must match a LoadStatus constant
                    // for valueOf.
                    switch (LoadStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio598406.this.hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.brameto.laguyelseterbaikoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.brameto.laguyelseterbaikoffline.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
    
    /**
     * Created in the constructor, bound in onStart or playTrackAt, and released in onStop, which
     * decides by serviceStarted.
     */
    private ServiceConnection playerConnection;
    /**
     * Null until the player connects and again after onDestroy; most uses check it before calling
     * the service.
     */
    private AudioService audioService;
    /**
     * Drives the blinking of the current time while paused; its running flag keeps startBlinking
     * from posting the task twice.
     */
    private BlinkScheduler blinker;
    /**
     * Reposts itself one second later for as long as the player reports playing, so the chain ends
     * by itself on pause or stop.
     */
    private Runnable progressRunnable;
    
    /**
     * True only between the cache service's connection callback and onStop or a disconnect.
     */
    private boolean cacheBound;
    private ServiceConnection cacheConnection;
    /**
     * Bound in onStart. CacheSyncTask and several context-menu actions call it directly, and the
     * menu actions start AudioCacheService with an intent when it is null.
     */
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager broadcastManager;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * One task per cache connection; onStop cancels and drops it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated when dialog 2 is first created; onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's text, saved across recreation and restored by a posted
     * scrollTo.
     */
    int trackInfoScrollY;
    /**
     * These six texts feed the track info dialog; onPrepareDialog hides each section whose text is
     * null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is saved under GettingTrackInfo, so a recreated screen
     * can restart the fetch when the progress dialog is prepared again.
     */
    AudioItem pendingTrack;
    /**
     * The running metadata fetch; cancelling the progress dialog and onDestroy both cancel it.
     */
    MetadataTask metadataTask;
    /**
     * Uri of the last stream whose status page could not be read. A live stream with this same uri
     * is not fetched again (see onPrepareDialog).
     */
    volatile String lastBadStatusPageUri;
    private int toolbarColor;
    /**
     * True when the list comes from the playlist manager's file rather than being built in
     * onCreate. Only then does onStop save it and onRestart check the manager's status.
     */
    private boolean playlistExpandable;
    /**
     * Last text handed to setTrackTitle. It is kept even without a view and saved in the bundle,
     * and several places compare it with the no_track string.
     */
    private String statusText;
    /**
     * Consumed by refreshList or the player connection, whichever runs with both list and player
     * present, and cleared after that one attempt.
     */
    private boolean autoPlayFirst;
    /**
     * Row from the launching intent's AutoPlayTrack extra, -1 when none. playTrackAt runs for it
     * once, after which it goes back to -1.
     */
    private int autoPlayTrack;
    private int rotation;
    private boolean retaining;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item of the options menu; null before the menu exists or when the menu was built
     * without a refresh action.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a progress request made before the menu existed. onCreateOptionsMenu starts it,
     * and it survives recreation through the bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh action in the menu; it is set whenever the list is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog should show. The dialog's button and its cancel clear it,
     * and it is saved across recreation.
     */
    boolean showingTrackInfo;
    /**
     * The list shown by the adapter. The player connection may replace it with the service's own
     * matching list, so both then share one object.
     */
    private Playlist playlist;
    private TrackInfoLoader trackInfoLoader;
    /**
     * These view references are found lazily. onStop clears seekBar and trackTitleView so a
     * recreated layout is searched again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate picks the default index; it selects the app label used in share texts.
     */
    int themeIndex = -1;
    /**
     * These two survive the permission dialog, the system settings screen and the permission
     * result; -1 in either means no pending sound request.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestOption = -1;
    private PlaybackMode playerType = PlaybackMode.STREAM;
    /**
     * One toast is reused, so a second message replaces the first instead of queuing behind it.
     */
    private Toast toast = null;
    private int highlightColor = -536870913;
    private int iconColor = -536870913;
    /**
     * serviceStarted marks a bindService call made since the last onStop; serviceBound marks a
     * connection that has arrived. playTrackAt binds again when the player is known but not bound.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    /**
     * These flags decide which entries populateContextMenu offers and whether
     * onContextItemSelected acts on them; the shown code never changes them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean infoEnabled = true;
    /**
     * Visibility the next blink applies to the time view; each blink flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted from metadata callbacks
     * run on the UI thread.
     */
    private final Handler handler = new Handler();
    
    /**
     * Only builds callbacks here; services, views and receivers are set up in onCreate and
     * onStart.
     */
    public Audio598406() {
        this.rotation = -1;
        this.autoPlayTrack = -1;
        this.playerConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName name, final IBinder binder) {
                // ServiceBinder holds the service in serviceRef, and the result of its get is kept
                // as the player.
                Audio598406.this.audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
                Audio598406.this.serviceBound = true;
                Audio598406.this.updateSeekBar();
                // A player paused on this list makes the time text blink right after a reconnect.
                if (Audio598406.this.audioService != null && Audio598406.this.isPlayingCurrentPlaylist() && Audio598406.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                    Audio598406.this.startBlinking();
                }
                if (Audio598406.this.playlist != null && Audio598406.this.audioService != null) {
                    final Playlist servicePlaylist = Audio598406.this.audioService.getPlaylist();
                    // An empty player takes this list without starting it, and the service's own
                    // autoplay is switched off.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        Audio598406.this.audioService.setPlaylist(Audio598406.this.playlist);
                        Audio598406.this.audioService.resumePosition = 0;
                        Audio598406.this.audioService.setAutoPlay(false);
                    }
                    else if (Audio598406.this.playlist.isSameAs(servicePlaylist)) {
                        Audio598406.this.playlist = servicePlaylist;
                        Audio598406.this.audioService.resumePosition = 0;
                        Audio598406.this.audioService.setAutoPlay(false);
                        final PlaylistAdapter playlistAdapter = (PlaylistAdapter)Audio598406.this.recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                    // A pending launch row wins over autoPlayFirst. Both are cleared after one
                    // attempt, so a later reconnect does not start playback again.
                    if (Audio598406.this.autoPlayTrack >= 0) {
                        Audio598406.this.playTrackAt(Audio598406.this.autoPlayTrack);
                        Audio598406.this.autoPlayTrack = -1;
                        Audio598406.this.autoPlayFirst = false;
                    }
                    else if (Audio598406.this.autoPlayFirst) {
                        Audio598406.this.playTrackAt(0);
                        Audio598406.this.autoPlayFirst = false;
                    }
                }
                // The indicators read the saved preferences, which may have changed while the
                // service was not connected.
                Audio598406.this.updateShuffleIndicator(Audio598406.this.getShuffleMode());
                Audio598406.this.updateRepeatIndicator(Audio598406.this.getRepeatMode());
            }
            
            @Override
            public final void onServiceDisconnected(final ComponentName name) {
                // Only the flag changes; the audioService reference stays until onDestroy clears
                // it.
                Audio598406.this.serviceBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName name, final IBinder binder) {
                // The cache service is switched to the shared audio_cache.dat file. It is loaded
                // when no cache is open, and when another named file is open that file is
                // registered and saved before the switch.
                Audio598406.this.audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
                Audio598406.this.cacheBound = true;
                final AudioCacheService audioCacheService = Audio598406.this.audioCacheService;
                if ("audio_cache.dat".length() > 0) {
                    if (audioCacheService.currentCache == null) {
                        audioCacheService.switchCache("audio_cache.dat", false);
                    }
                    else if (!"audio_cache.dat".equals(audioCacheService.currentFileName)) {
                        if (audioCacheService.currentFileName == null || audioCacheService.currentFileName.length() <= 0) {
                            // An open cache without a file name is switched with the second
                            // argument true, unlike the other two paths.
                            audioCacheService.switchCache("audio_cache.dat", true);
                        }
                        else {
                            AudioCacheService.registerCache(audioCacheService.currentFileName, audioCacheService.currentCache);
                            audioCacheService.saveCache(audioCacheService.currentFileName);
                            audioCacheService.switchCache("audio_cache.dat", false);
                        }
                    }
                }
                // A per-screen cache file that is not marked as missing and is not the open one is
                // handed to AudioCacheLoader, which is asked to merge it and delete it.
                if ("Audio598406_cache.dat".length() > 0 && !AudioCacheService.isNotFound(audioCacheService, "Audio598406_cache.dat")) {
                    if (!"Audio598406_cache.dat".equals(audioCacheService.currentFileName)) {
                        final Intent intent = new Intent(audioCacheService, AudioCacheLoader.class);
                        intent.putExtra("com.brameto.laguyelseterbaikoffline.extra.FILENAME", "Audio598406_cache.dat");
                        intent.putExtra("com.brameto.laguyelseterbaikoffline.extra.MERGE_AND_DELETE", true);
                        audioCacheService.startService(intent);
                    }
                }
                // A new task runs on every cache connection; onStop cancels it before unbinding.
                Audio598406.this.cacheSyncTask = new CacheSyncTask();
                Audio598406.this.cacheSyncTask.activity = Audio598406.this;
                Audio598406.this.cacheSyncTask.execute();
            }
            
            @Override
            public final void onServiceDisconnected(final ComponentName name) {
                Audio598406.this.cacheBound = false;
                // trackInfoLoader is dropped together with the connection.
                Audio598406.this.trackInfoLoader = null;
            }
        };
        this.blinker = new BlinkScheduler(new Runnable() {
            @Override
            public final void run() {
                if (Audio598406.this.currentTimeView != null) {
                    int visibility;
                    if (Audio598406.this.blinkVisible) {
                        visibility = View.VISIBLE;
                    }
                    else {
                        visibility = View.INVISIBLE;
                    }
                    Audio598406.this.currentTimeView.setVisibility(visibility);
                    Audio598406.this.blinkVisible = !Audio598406.this.blinkVisible;
                }
            }
        });
        this.progressRunnable = new Runnable() {
            @Override
            public final void run() {
                // -1 from getCurrentPosition means no position, and the time then reads 0:00. The
                // chain only continues while the player reports playing.
                if (Audio598406.this.audioService != null) {
                    if (Audio598406.this.seekBar != null) {
                        final int position = Audio598406.this.audioService.getCurrentPosition();
                        if (position != -1) {
                            Audio598406.this.seekBar.setProgress(position);
                            Audio598406.this.setCurrentTimeText(TimeFormatter.format(position));
                        }
                        else {
                            Audio598406.this.seekBar.setProgress(position);
                            Audio598406.this.setCurrentTimeText("0:00");
                        }
                        if (Audio598406.this.audioService.isPlaying()) {
                            Audio598406.this.seekBar.postDelayed(Audio598406.this.progressRunnable, 1000L);
                        }
                    }
                }
            }
        };
    }
    
    /**
     * Builds a share line from the item's tags. Example: title Song, artist A, no album, year 1999
     * gives "Song (A, 1999)"; only an album B gives "Song (B)"; only the year gives "Song (1999)".
     * A remote item then adds a space and its uri. Without a title the uri alone is used, and the
     * result is always wrapped in the listening_to format string.
     */
    private String buildNowPlayingText(final AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    // opening ends with " (", so each branch only appends the pieces, with ", "
                    // between them, before the closing bracket.
                    final String opening = title + " (";
                    String details;
                    if (hasArtist) {
                        details = opening + artist;
                        if (hasAlbum) {
                            details += ", " + album;
                        }
                        if (hasYear) {
                            details += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        details = opening + album;
                        if (hasYear) {
                            details += ", " + year;
                        }
                    }
                    else {
                        details = opening;
                        if (hasYear) {
                            details += year;
                        }
                    }
                    title = details + ")";
                }
                text = title;
                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    text = title + audioItem.uri;
                }
            }
            else {
                if (audioItem.uri != null) {
                    if (audioItem.uri.length() > 0) {
                        text = audioItem.uri;
                    }
                }
            }
        }
        return this.getString(R.string.listening_to, text);
    }
    
    /**
     * Asks for storage write permission, then sets the track at trackIndex as a system sound.
     * Request code 3 maps to sound type 4, as getRingtoneTypeName expects.
     */
    private void requestStorageThenSet(final int requestCode, final int trackIndex) {
        // Stored first so the rationale dialog, onRequestPermissionsResult and onActivityResult
        // know which track and which sound type to finish.
        this.pendingRequestCode = requestCode;
        this.pendingRequestOption = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // When a rationale is due, the system request is only made after the user
                // confirms; declining or cancelling clears the pending request.
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Audio598406.this.pendingRequestCode = -1;
                                Audio598406.this.pendingRequestOption = -1;
                                return;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio598406.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio598406.this.pendingRequestCode);
                                return;
                            }
                            default: {
                                Audio598406.this.pendingRequestCode = -1;
                                Audio598406.this.pendingRequestOption = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio598406.this.pendingRequestCode = -1;
                        Audio598406.this.pendingRequestOption = -1;
                    }
                });
                return;
            }
            // requestCode is the request's code, so onRequestPermissionsResult can tell which sound
            // type was asked for.
            ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
        }
        else {
            // With the permission already granted the sound is set at once. Codes other than 1 to
            // 3 do nothing, and the pending values are cleared either way.
            switch (requestCode) {
                case 1: {
                    this.setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    this.setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    this.setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            this.pendingRequestCode = -1;
            this.pendingRequestOption = -1;
        }
    }
    
    /**
     * Asks the playlist manager to load the saved playlist file if it is no older than
     * maxAgeMillis milliseconds.
     */
    private void startPlaylistLoad(final long maxAgeMillis) {
        // Results arrive at PlaylistManagerReceiver. onCreate passes 0 while track info is being
        // restored and one day otherwise, and onRestart passes one day.
        final Intent intent = new Intent("com.brameto.laguyelseterbaikoffline.Audio598406.PlaylistManager.action.LOAD", null, this, Audio598406_PlaylistManager.class);
        intent.putExtra("com.brameto.laguyelseterbaikoffline.PlaylistManager.extra.FILENAME", "Audio598406_playlist.json");
        intent.putExtra("com.brameto.laguyelseterbaikoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }
    
    /**
     * Clears the task and pending track at once, then posts the dialog work to the main thread,
     * since metadata callbacks call this method.
     */
    void showTrackInfo(final AudioItem pendingTrack, final StreamMetadata metadata) {
        this.metadataTask = null;
        this.pendingTrack = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio598406.this.removeDialog(3);
                    String trackInfoShoutcast = "";
                    // A real metadata result appends the stream's current song below the track
                    // title, separated by a blank line, and adds five status lines. null or
                    // StreamMetadata.empty() keep only the track title.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        final String property = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            Audio598406.this.trackInfoTitle = pendingTrack.title + property + property + metadata.getSongTitle();
                        }
                        else {
                            Audio598406.this.trackInfoTitle = pendingTrack.title;
                        }
                        String s;
                        // A status of 0 shows the offline text; any other value shows the online
                        // text.
                        if (metadata.status != 0) {
                            s = Audio598406.this.getString(R.string.metadata_status_online);
                        }
                        else {
                            s = Audio598406.this.getString(R.string.metadata_status_offline);
                        }
                        trackInfoShoutcast = s + property;
                        trackInfoShoutcast = trackInfoShoutcast + Audio598406.this.getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + property;
                        trackInfoShoutcast = trackInfoShoutcast + Audio598406.this.getString(R.string.metadata_peak_listeners, metadata.peakListeners) + property;
                        trackInfoShoutcast = trackInfoShoutcast + Audio598406.this.getString(R.string.metadata_max_listeners, metadata.maxListeners) + property;
                        trackInfoShoutcast = trackInfoShoutcast + Audio598406.this.getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else {
                        Audio598406.this.trackInfoTitle = pendingTrack.title;
                    }
                    Audio598406.this.trackInfoShoutcast = trackInfoShoutcast;
                    // Stream info carries no tags, so these sections are blanked and hidden by
                    // onPrepareDialog.
                    Audio598406.this.trackInfoArtist = "";
                    Audio598406.this.trackInfoAlbum = "";
                    Audio598406.this.trackInfoYear = "";
                    Audio598406.this.trackInfoDescription = pendingTrack.description;
                    Audio598406.this.trackInfoScrollY = 0;
                    Audio598406.this.showingTrackInfo = true;
                    // showDialog(2) creates the dialog on first use and runs onPrepareDialog each
                    // time, which fills it from the fields set above.
                    Audio598406.this.showDialog(2);
                    Audio598406.this.isDifferentFromLast(pendingTrack.uri);
                }
            });
        }
    }
    
    /**
     * SHUFFLE only recolors the button with the highlight color and keeps its current drawable;
     * the other modes restore the shuffle icon in the plain icon color.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton imageButton = this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    imageButton.setColorFilter(this.highlightColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }
    
    /**
     * Sets the shuffle mode on both the activity's list and the service's list, saves it under
     * PLAYLIST_MODE and optionally shows toastText as a toast.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String toastText) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            // The activity's list is reshuffled first so its order can be copied into the
            // service's list below.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean copied = false;
                // The order is copied only when it fits the service list: same length, or a
                // service list without items. Example: a 10-entry order and a 10-item service list
                // share one order; a 9-item service list shuffles on its own.
                if (this.playlist != null && this.playlist.shuffleOrder != null && (servicePlaylist.items == null || servicePlaylist.items.size() == 0 || this.playlist.shuffleOrder.size() == servicePlaylist.items.size())) {
                    servicePlaylist.shuffleOrder = new ArrayList<>(this.playlist.shuffleOrder);
                    copied = true;
                }
                if (!copied) {
                    servicePlaylist.shuffle();
                }
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        final SharedPreferences appPreferences = this.getAppPreferences();
        if (appPreferences != null) {
            final SharedPreferences.Editor edit = appPreferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes the preference before returning, so getShuffleMode reads the new
                // mode straight away.
                edit.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }
    }
    
    /**
     * ONE_TRACK swaps in the repeat-one icon; OFF and any other mode use the plain repeat icon in
     * the icon color.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.highlightColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.highlightColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }
    
    /**
     * Applies the repeat mode to the service and the list, saves it under REPEAT_MODE and
     * optionally shows toastText as a toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastText) {
        // The service takes the mode through its setter, while the activity's list field is set
        // directly.
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        final SharedPreferences appPreferences = this.getAppPreferences();
        if (appPreferences != null) {
            final SharedPreferences.Editor edit = appPreferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }
    }
    
    /**
     * The same listener serves both buttons, so callers tell them apart by the which argument.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }
    
    private void updatePlayPauseButtons(final boolean playing) {
        // The pause button shows only while this list plays; during another list's playback this
        // screen offers play.
        final boolean playingCurrentPlaylist = playing && this.isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (playingCurrentPlaylist) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (playingCurrentPlaylist) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    private boolean isDifferentFromLast(final String uri) {
        // A null uri counts as not different, so onPrepareDialog shows empty metadata instead of
        // fetching.
        return uri != null && !uri.equals(this.lastBadStatusPageUri);
    }
    
    /**
     * On confirmation the system screen for modifying settings opens with request code 50, and
     * onActivityResult continues with the storage step if the grant arrived.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingRequestOption = trackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Audio598406.this.pendingRequestCode = -1;
                        Audio598406.this.pendingRequestOption = -1;
                        return;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.brameto.laguyelseterbaikoffline"));
                        Audio598406.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        Audio598406.this.pendingRequestCode = -1;
                        Audio598406.this.pendingRequestOption = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio598406.this.pendingRequestCode = -1;
                Audio598406.this.pendingRequestOption = -1;
            }
        });
    }
    
    /**
     * Null or empty text shows nothing.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }
    
    private void setTotalTimeText(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }
    
    private void applyToolbarColors(final int highlightColor) {
        // -1 means taking the highlight from the toolbar theme's text color; without a toolbar
        // theme the previous highlight stays.
        if (highlightColor == -1) {
            final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.highlightColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        else {
            this.highlightColor = highlightColor;
        }
        // The shuffle and repeat icons get a secondary tone derived from the toolbar theme;
        // without one they match the highlight.
        this.iconColor = this.highlightColor;
        final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.iconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.highlightColor);
        }
        final ImageView play = this.findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.highlightColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pause = this.findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.highlightColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView title = this.findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(this.highlightColor);
        }
        final TextView currentTime = this.findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.highlightColor);
        }
        final ImageView prev = this.findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.highlightColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView next = this.findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.highlightColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffle = this.findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeat = this.findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTime = this.findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.highlightColor);
        }
    }
    
    /**
     * Needs read-write storage ("mounted" only) and a valid index. soundType is 1 for a
     * ringtone, 2 notification, 4 alarm.
     */
    private void setTrackAsSound(final int trackIndex, final int soundType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            AudioItem track;
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(trackIndex)) {
                    track = this.playlist.get(trackIndex);
                }
                else {
                    track = null;
                }
                if (track != null) {
                    if (track.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(soundType)), Toast.LENGTH_LONG).show();
                    }
                    else {
                        final boolean phoneCapable = this.isPhoneCapable();
                        // Devices without a phone radio can still set notification and alarm
                        // sounds; only the ringtone type is refused there.
                        if (phoneCapable || soundType != RingtoneManager.TYPE_RINGTONE) {
                            // SetRingtoneService receives the item, the list's folder and the
                            // sound type.
                            final Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.brameto.laguyelseterbaikoffline.SetRingtoneService.AUDIO_ITEM", track);
                            intent.putExtra("com.brameto.laguyelseterbaikoffline.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                            intent.putExtra("com.brameto.laguyelseterbaikoffline.SetRingtoneService.RINGTONE_TYPE", soundType);
                            this.startService(intent);
                        }
                        else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }
    
    private void setCurrentTimeText(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }
    
    /**
     * Moves this list's index first, so the service, which is handed this list, starts on that
     * row.
     */
    private void playTrackAt(final int currentTrack) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(currentTrack);
        }
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem track;
        if (playlistAdapter != null) {
            // The track is read from the adapter's list; with no adapter or no list there, nothing
            // is played.
            track = playlistAdapter.playlist != null ? playlistAdapter.playlist.get(currentTrack) : null;
        }
        else {
            track = null;
        }
        if (track != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.resumePosition = 0;
            this.audioService.setAutoPlay(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.brameto.laguyelseterbaikoffline.extra.TRACK_INDEX", currentTrack);
            this.startService(intent);
            // Clearing the cached title view makes the next setTrackTitle look the view up again.
            this.trackTitleView = null;
            // When the player is known but not bound, the play intent is also used to bind again;
            // otherwise the seek bar is refreshed right away.
            if (!this.serviceBound) {
                this.serviceStarted = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                this.updateSeekBar();
            }
        }
    }
    
    private static String getEventName() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }
    
    private String getRingtoneTypeName(final int soundType) {
        // Only the three RingtoneManager types that setTrackAsSound passes have names; any other
        // value throws.
        switch (soundType) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
            case RingtoneManager.TYPE_RINGTONE: {
                return this.getString(R.string.ringtone);
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                return this.getString(R.string.notification_sound);
            }
            case RingtoneManager.TYPE_ALARM: {
                return this.getString(R.string.alarm_sound);
            }
        }
    }
    
    private void setTrackTitle(final String statusText) {
        // The text is kept even when the view is missing, so later comparisons with no_track and
        // the saved bundle still see it.
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }
    
    private void expandPlaylist() {
        // The manager's static list is seeded with an empty built list carrying path, modes and
        // id. The intent names the four track arrays and the file to save to once expanded.
        final Intent intent = new Intent("com.brameto.laguyelseterbaikoffline.Audio598406.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio598406_PlaylistManager.class);
        final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.path = "Audio598406/playlist_1038738_804629_598406";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = this.getShuffleMode();
        playlistBuilder.repeatMode = this.getRepeatMode();
        playlistBuilder.id = this.getClass().getName();
        Audio598406_PlaylistManager.setLoadedPlaylist(playlistBuilder.build());
        intent.putExtra("com.brameto.laguyelseterbaikoffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio598406_track_files);
        intent.putExtra("com.brameto.laguyelseterbaikoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio598406_track_titles);
        intent.putExtra("com.brameto.laguyelseterbaikoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio598406_track_descriptions);
        intent.putExtra("com.brameto.laguyelseterbaikoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio598406_track_types);
        intent.putExtra("com.brameto.laguyelseterbaikoffline.PlaylistManager.extra.FILENAME", "Audio598406_playlist.json");
        intent.putExtra("com.brameto.laguyelseterbaikoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // The refresh progress stays until PLAYLIST_EXPANDED or an expand error arrives at
        // PlaylistManagerReceiver.
        this.showRefreshProgress();
    }
    
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            // The first call creates the adapter; later calls only swap its list.
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist));
        }
        else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // Restores the first fully visible row saved by savePlaybackState, or the top when
            // nothing was saved.
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                final boolean sameList = this.playlist.isSameAs(this.audioService.getPlaylist());
                // A pending row starts only when the player is stopped, or paused on another list,
                // so it never interrupts this list. Example: paused on this list means the row is
                // discarded unplayed.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameList)) {
                    this.playTrackAt(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            }
            else {
                // With neither request pending nothing happens, and autoPlayFirst stays false.
                if (!this.autoPlayFirst) {
                    return;
                }
                final boolean sameList = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameList)) {
                    this.playTrackAt(0);
                }
            }
            this.autoPlayFirst = false;
        }
    }
    
    private SharedPreferences getAppPreferences() {
        // Modes are stored in this named file, separate from getPreferences, which holds the list
        // position and player state.
        return this.getSharedPreferences("com.brameto.laguyelseterbaikoffline.AudioActivity", MODE_PRIVATE);
    }
    
    private Playlist.RepeatMode getRepeatMode() {
        final SharedPreferences appPreferences = this.getAppPreferences();
        Playlist.RepeatMode repeatMode;
        if (appPreferences != null) {
            // Defaults to OFF when unset; a stored name that is not a RepeatMode constant makes
            // valueOf throw. The list and service values apply only when no preferences object
            // comes back.
            repeatMode = Playlist.RepeatMode.valueOf(appPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        final SharedPreferences appPreferences = this.getAppPreferences();
        Playlist.ShuffleMode shuffleMode;
        if (appPreferences != null) {
            // Same reading as getRepeatMode, under PLAYLIST_MODE and with SEQUENTIAL as default.
            shuffleMode = Playlist.ShuffleMode.valueOf(appPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        else {
            shuffleMode = null;
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }
    
    private void savePlaybackState() {
        if (this.layoutManager == null) {
            return;
        }
        // NO_POSITION, reported when no row is fully visible, is saved as 0.
        int findFirstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
        if (findFirstCompletelyVisibleItemPosition == RecyclerView.NO_POSITION) {
            findFirstCompletelyVisibleItemPosition = 0;
        }
        final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                edit.putInt("listIndex", findFirstCompletelyVisibleItemPosition);
                if (this.playlist != null) {
                    edit.putString("playerState", this.playlist.playerState.name());
                    edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                }
                edit.commit();
            }
        }
    }
    
    private boolean isPlayingCurrentPlaylist() {
        // True only when the service holds a list that isSameAs judges to be this one.
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }
    
    private boolean canWriteSystemSettings() {
        // Before Android 6.0 no special grant exists, so writing settings counts as allowed.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }
    
    private boolean isPhoneCapable() {
        final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        // A missing telephony service counts as capable; only PHONE_TYPE_NONE marks a device
        // without a phone.
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            return false;
        }
        return true;
    }
    
    private void showRefreshProgress() {
        if (this.refreshMenuItem != null) {
            // Expanding the refresh item's action view shows the progress; without a menu yet, the
            // request waits in startProgressWhenReady.
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
            return;
        }
        this.startProgressWhenReady = true;
    }
    
    private void hideRefreshProgress() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }
    
    private void updateSeekBar() {
        // Looked up on every call, since onStop clears the field and a recreated layout has a new
        // bar.
        this.seekBar = this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The player's text replaces the title only when none is shown yet or the
                    // no_track string is shown, so error messages and blanks set by broadcasts
                    // stay.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    final int position = this.audioService.getCurrentPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }
                    final int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        this.setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else {
                        this.setTotalTimeText("0:00");
                    }
                    // Starts the one-second progress chain; progressRunnable keeps it going while
                    // playing.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressRunnable, 1000L);
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }
                // fromUser filters out the bar's own setProgress calls. The player seeks only
                // while it plays this list, but the time label follows the thumb either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int position, final boolean fromUser) {
                        if (fromUser && Audio598406.this.audioService != null) {
                            if (Audio598406.this.isPlayingCurrentPlaylist()) {
                                Audio598406.this.audioService.seekTo(position);
                            }
                            Audio598406.this.setCurrentTimeText(TimeFormatter.format(position));
                        }
                    }
                    
                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }
                    
                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            }
            else {
                // With no player, or a player busy with another list, the bar is disabled, every
                // label reset and the list redrawn to clear playing marks.
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopProgressUpdates();
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    
    private void savePlaylist() {
        final Intent intent = new Intent("com.brameto.laguyelseterbaikoffline.Audio598406.PlaylistManager.action.SAVE", null, this, Audio598406_PlaylistManager.class);
        intent.putExtra("com.brameto.laguyelseterbaikoffline.PlaylistManager.extra.FILENAME", "Audio598406_playlist.json");
        // The manager reads the list from its static slot, so it is stored there before the
        // service is started.
        Audio598406_PlaylistManager.setLoadedPlaylist(this.playlist);
        this.startService(intent);
    }
    
    // Starts blinking the current time while playback is paused.
    private void startBlinking() {
        if (this.blinker != null) {
            if (!this.blinker.running) {
                this.blinker.handler.postDelayed(this.blinker.task, this.blinker.delayMillis);
                this.blinker.running = true;
            }
        }
    }
    
    private void stopProgressUpdates() {
        // Ends blinking and makes the time visible again; nothing happens before the time view has
        // been looked up.
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.handler.removeCallbacks(this.blinker.task);
            this.blinker.running = false;
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    
    @Override
    public final void onTrackSelected(final int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }
        this.playTrackAt(position);
        getEventName();
        this.getActivityTitleForAnalytics();
        // Each row selection is logged as an Audio Play event for this screen.
        Analytics.logEvent("Audio", "Play", "Audio598406");
    }
    
    @Override
    public final void populateContextMenu(final ContextMenu menu, final int position) {
        // Menu items use the group id as the action and the row position as the item id, which
        // onContextItemSelected reads back. A null track still gets the sound and share entries
        // under a generic header.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem track = this.playlist.get(position);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is offered only on devices with a phone radio.
            if (this.ringtoneEnabled && this.isPhoneCapable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio598406_activity_title);
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    
    @Override
    protected boolean isParentReachable() {
        // Checked with the "material" key through the static NavigationHelper.
        return Audio598406.navigationHelper.isReachable(this, "material");
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // 50 is the code used when opening the system settings screen. On return the storage step
        // runs if writing is now allowed; otherwise the pending request is dropped.
        if (requestCode == 50) {
            if (this.canWriteSystemSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingRequestOption != -1) {
                    this.requestStorageThenSet(this.pendingRequestCode, this.pendingRequestOption);
                }
            }
            else {
                this.pendingRequestCode = -1;
                this.pendingRequestOption = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
        // Play hands this list to the service and starts its current row, so the resulting
        // playback belongs to this screen's list.
        if (id == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.resumePosition = 0;
                final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                int index = 0;
                if (this.playlist != null) {
                    index = this.playlist.getCurrentIndex();
                }
                intent.putExtra("com.brameto.laguyelseterbaikoffline.extra.TRACK_INDEX", index);
                intent.putExtra("com.brameto.laguyelseterbaikoffline.extra.PLAYER_TYPE", 0);
                this.startService(intent);
                getEventName();
                this.getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio598406");
            }
        }
        else if (id == R.id.pause) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            // While this list plays the service steps; otherwise only the activity's list index
            // moves and the rows are redrawn.
            if (this.isPlayingCurrentPlaylist()) {
                this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
            }
            else if (this.playlist != null) {
                this.playlist.previous();
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (this.isPlayingCurrentPlaylist()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            }
            else if (this.playlist != null) {
                this.playlist.next(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Toggles between the two modes and shows a toast naming the new one.
            if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            }
            else {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Taps cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
            switch (this.getRepeatMode()) {
                case OFF: {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }
    
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        // An item id of -1 carries no row and goes to the base class.
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            case 1: {
                // Writing system settings is checked first and storage second; each missing grant
                // goes through its own dialog, and the pending values carry the row across them.
                if (this.ringtoneEnabled) {
                    if (this.canWriteSystemSettings()) {
                        this.requestStorageThenSet(1, itemId);
                        return true;
                    }
                    this.requestWriteSettingsPermission(1, itemId);
                }
                return true;
            }
            case 2: {
                if (this.notificationEnabled) {
                    if (this.canWriteSystemSettings()) {
                        this.requestStorageThenSet(2, itemId);
                        return true;
                    }
                    this.requestWriteSettingsPermission(2, itemId);
                }
                return true;
            }
            case 3: {
                if (this.alarmEnabled) {
                    if (this.canWriteSystemSettings()) {
                        this.requestStorageThenSet(3, itemId);
                        return true;
                    }
                    this.requestWriteSettingsPermission(3, itemId);
                }
                return true;
            }
            case 4: {
                if (this.shareEnabled) {
                    // Shares the track's line through a plain-text send intent; a missing list or
                    // track shows a toast and nothing is sent.
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        final AudioItem track = this.playlist.get(itemId);
                        if (track != null) {
                            String nowPlayingText;
                            if ((nowPlayingText = this.buildNowPlayingText(track)).length() == 0) {
                                nowPlayingText = this.getString(R.string.listening_to, AppInfo.getLabel(this, this.themeIndex));
                            }
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", nowPlayingText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        this.startActivity(shareIntent);
                    }
                }
                return true;
            }
            case 6: {
                if (this.playlist != null) {
                    final AudioItem track = this.playlist.get(itemId);
                    if (track != null) {
                        track.type.isLiveStream();
                        // Storing the track before showDialog(3) lets onPrepareDialog start the
                        // right metadata task.
                        this.pendingTrack = track;
                        this.showDialog(3);
                    }
                }
                return true;
            }
            case 11: {
                if (this.playlist != null) {
                    final AudioItem track = this.playlist.get(itemId);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        // Download, then play when done: the play intent names the row, the list
                        // id, the manager prefix and the title, and carries a pending intent that
                        // loads the list file.
                        final int requestCode = IdGenerator.nextId();
                        final Playlist playlist = this.playlist;
                        final String title = track.title;
                        final Intent playIntent = new Intent("com.brameto.laguyelseterbaikoffline.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.brameto.laguyelseterbaikoffline.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.brameto.laguyelseterbaikoffline.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.brameto.laguyelseterbaikoffline.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.brameto.laguyelseterbaikoffline.extra.PLAYLIST_MANAGER_PREFIX", Audio598406_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.brameto.laguyelseterbaikoffline.extra.TITLE", title);
                        }
                        final Intent loadIntent = Audio598406_PlaylistManager.createLoadIntent(this, "Audio598406_playlist.json");
                        // Each PendingIntent gets a fresh request code from IdGenerator, because
                        // PendingIntents that differ only in extras would otherwise be matched as
                        // the same one.
                        playIntent.putExtra("com.brameto.laguyelseterbaikoffline.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                        final PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingPlay == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        if (this.audioCacheService != null) {
                            // The bound cache service gets the pending play directly; without it,
                            // an AudioCacheService DOWNLOAD intent carries the same uri and
                            // pending play.
                            this.audioCacheService.downloadFile(track.uri, false, true, pendingPlay);
                        }
                        else {
                            final Intent downloadIntent = new Intent("com.brameto.laguyelseterbaikoffline.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.brameto.laguyelseterbaikoffline.extra.FROM_URI", track.uri);
                            downloadIntent.putExtra("com.brameto.laguyelseterbaikoffline.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.brameto.laguyelseterbaikoffline.extra.AUTOPLAY_INTENT", pendingPlay);
                            this.startService(downloadIntent);
                        }
                        // Breaking rather than returning makes this path log an Audio Play event
                        // at the end of the method, as cases 14 and 15 do.
                        break;
                    }
                }
                return true;
            }
            case 12: {
                if (this.playlist != null) {
                    final AudioItem track = this.playlist.get(itemId);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        // Plain download without autoplay, by direct call when bound or by service
                        // intent otherwise.
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(track.uri);
                            return true;
                        }
                        final Intent downloadIntent = new Intent("com.brameto.laguyelseterbaikoffline.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.brameto.laguyelseterbaikoffline.extra.FROM_URI", track.uri);
                        downloadIntent.putExtra("com.brameto.laguyelseterbaikoffline.extra.AUTOPLAY", false);
                        this.startService(downloadIntent);
                        return true;
                    }
                }
                return true;
            }
            case 13: {
                if (this.playlist != null && this.audioCacheService != null) {
                    final AudioItem track = this.playlist.get(itemId);
                    if (track != null) {
                        final AudioCacheService cacheService = this.audioCacheService;
                        final String uri = track.uri;
                        if (cacheService.currentCache != null && uri != null && uri.length() > 0) {
                            final CacheItem.CacheState state = cacheService.currentCache.getState(uri);
                            // Only queued or running downloads are cancelled, through
                            // FileDownloader with the uri, the current time and the cache file
                            // name.
                            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                                final Intent cancelIntent = new Intent("com.brameto.laguyelseterbaikoffline.FileDownloader.action.CANCEL", null, cacheService.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.brameto.laguyelseterbaikoffline.extra.FROM_URI", uri);
                                cancelIntent.putExtra("com.brameto.laguyelseterbaikoffline.extra.TIMESTAMP", System.currentTimeMillis());
                                cancelIntent.putExtra("com.brameto.laguyelseterbaikoffline.extra.AUDIO_CACHE_FILENAME", cacheService.currentFileName);
                                cacheService.startService(cancelIntent);
                                return true;
                            }
                        }
                    }
                }
                return true;
            }
            case 14:
            case 15: {
                this.playTrackAt(itemId);
                break;
            }
            case 16: {
                // Pause and stop act only on the current row of the list the player is playing;
                // for any other row the item is consumed without effect.
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.resumePosition = 0;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                return true;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.resumePosition = 0;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                return true;
            }
            case 18: {
                if (this.audioService != null && this.playlist != null) {
                    boolean progressReset = false;
                    // Resetting the current row also seeks the player to the start. Any row's
                    // stored progress in the cache is set to 0 by track id, and the rows are
                    // redrawn.
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.resumePosition = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getTrackId(itemId), 0);
                        }
                        progressReset = true;
                    }
                    else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemProgress(this.playlist.getTrackId(itemId), 0);
                        progressReset = true;
                    }
                    if (progressReset) {
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;
            }
            case 19: {
                if (this.playlist != null) {
                    final AudioItem track = this.playlist.get(itemId);
                    if (track != null) {
                        if (this.audioCacheService != null) {
                            // Removes the track's cached copy, directly or through an
                            // AudioCacheService DELETE intent.
                            this.audioCacheService.deleteCache(track.uri);
                            return true;
                        }
                        final Intent deleteIntent = new Intent("com.brameto.laguyelseterbaikoffline.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.brameto.laguyelseterbaikoffline.extra.FROM_URI", track.uri);
                        this.startService(deleteIntent);
                        return true;
                    }
                }
                return true;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        // Reached only through the breaks of cases 11, 14 and 15.
        getEventName();
        this.getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio598406");
        return true;
    }
    
    /**
     * Order: control bar, button listeners, list view, restored state, launch intent, then the
     * playlist; services are bound later in onStart.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio598406_activity_title);
        // The control bar is inflated from a stub; View.NO_ID keeps the inflated layout's own root
        // id, so lookups such as R.id.music_controls in onToolbarSwatchReady rely on that layout.
        final ViewStub viewStub = this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.recyclerView = this.findViewById(R.id.recycler);
        // setHasFixedSize lets the list skip full layout passes when items change but its size
        // does not.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // The theme index is chosen once per instance; -1 means not chosen yet.
        if (this.themeIndex == -1) {
            this.themeIndex = AppInfo.getDefaultIndex(this);
        }
        boolean fetchingTrackInfo = false;
        // Restores dialog, title and refresh state; a saved pendingTrack means a fetch was running
        // and marks the track info as being fetched.
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastBadStatusPageUri = bundle.getString("LastBad7Html");
            this.pendingTrack = bundle.getParcelable("GettingTrackInfo");
            if (this.pendingTrack != null) {
                fetchingTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        final Intent intent = this.getIntent();
        // The launch's track is taken once: a screen recreated from its saved state keeps the
        // same intent, whose track has already been played.
        if (intent != null && bundle == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayFirst = false;
        // When the manager is idle, an expandable list is loaded from its file, with a zero age
        // limit while track info is being restored and a one-day limit otherwise; a plain list is
        // built here from the resource arrays.
        if (!Audio598406_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                if (this.showingTrackInfo || fetchingTrackInfo) {
                    this.startPlaylistLoad(0L);
                }
                else {
                    this.startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
                }
            }
            else {
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio598406/playlist_1038738_804629_598406";
                builder.state = Playlist.PlaylistBuilder.BuildState.BUILDING;
                final Resources resources = this.getResources();
                final String[] files = resources.getStringArray(R.array.Audio598406_track_files);
                final String[] titles = resources.getStringArray(R.array.Audio598406_track_titles);
                final String[] descriptions = resources.getStringArray(R.array.Audio598406_track_descriptions);
                final String[] types = resources.getStringArray(R.array.Audio598406_track_types);
                builder.items = null;
                builder.state = Playlist.PlaylistBuilder.BuildState.BUILDING;
                buildItems: {
                    // The four arrays must all exist with equal lengths, or items stays null while
                    // the list is still finished and built. Example: 12 files, titles,
                    // descriptions and types give 12 items in resource order.
                    if (files != null && titles != null && descriptions != null && types != null
                            && files.length == titles.length && files.length == descriptions.length
                            && files.length == types.length) {
                        builder.items = new ArrayList<>(files.length);
                        final int length = files.length;
                        for (int i = 0; i < length; i++) {
                            if (builder.state == Playlist.PlaylistBuilder.BuildState.CANCELLED) {
                                break buildItems;
                            }
                            final String file = files[i];
                            // Each type string must name a TrackType constant, or valueOf throws.
                            final AudioItem.TrackType type = AudioItem.TrackType.valueOf(types[i]);
                            final AudioItem.Builder itemBuilder = new AudioItem.Builder();
                            itemBuilder.uri = file;
                            itemBuilder.title = titles[i];
                            itemBuilder.description = descriptions[i];
                            itemBuilder.type = type;
                            final AudioItem item = itemBuilder.build();
                            builder.items.add(item);
                        }
                    }
                    builder.timestamp = System.currentTimeMillis();
                    builder.state = Playlist.PlaylistBuilder.BuildState.FINISHED;
                }
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = this.getShuffleMode();
                builder.repeatMode = this.getRepeatMode();
                builder.id = this.getClass().getName();
                this.playlist = builder.build();
                this.refreshList();
            }
        }
        else {
            // While the manager is busy, a fresh start recomputes the flags, a recreated screen
            // keeps its saved ones, and a running expand shows the refresh progress.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio598406_PlaylistManager.isExpanding(this)) {
                this.showRefreshProgress();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.rotation = defaultDisplay.getRotation();
        }
        // -1 derives colors from the toolbar theme; onToolbarSwatchReady may later apply swatch
        // colors.
        this.applyToolbarColors(-1);
    }
    
    @Override
    protected Dialog onCreateDialog(final int id) {
        // Managed dialog ids: 2 is the track info dialog and 3 the fetch progress; other ids go to
        // the base class.
        switch (id) {
            default: {
                return super.onCreateDialog(id);
            }
            case 2: {
                // The view is kept in a field so onPrepareDialog and onSaveInstanceState can reach
                // its children.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                return builder.setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        Audio598406.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio598406.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch, forgets the track and
                // removes the dialog; nothing happens when no task runs.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (Audio598406.this.metadataTask != null) {
                            Audio598406.this.metadataTask.cancel(true);
                            Audio598406.this.metadataTask = null;
                            Audio598406.this.pendingTrack = null;
                            Audio598406.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // With infoEnabled the share item is forced into the toolbar with a share icon; otherwise
        // it is removed from the menu.
        if (this.infoEnabled) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when needed, and a progress request made before the menu
        // existed starts now.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.showRefreshProgress();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }
    
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, this.findViewById(R.id.contentAdLayout));
    }
    
    @Override
    protected void onDestroy() {
        // The fetch is cancelled so its callbacks do not show dialogs for a destroyed screen.
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }
        this.pendingTrack = null;
        this.audioService = null;
        super.onDestroy();
    }
    
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.share: {
                // The share text comes from the prepared player's now-playing text plus a remote
                // item's uri, else from this list's current row, else from the app label. Example:
                // text Song with remote uri u gives listening_to(Song) followed by " u".
                String text = "";
                if (this.audioService != null && this.audioService.isPrepared()) {
                    final String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, nowPlaying);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.buildNowPlayingText(this.playlist.getCurrent());
                }
                if (text.length() == 0) {
                    text = this.getString(R.string.listening_to, AppInfo.getLabel(this, this.themeIndex));
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            // handled stays false for shuffle, so the base class also sees these items after the
            // mode is set; the repeat items count as handled only when a list exists.
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                handled = false;
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                handled = false;
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                handled = false;
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                break;
            }
            // This entry only shows the no_current_track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved before the list is rebuilt, so refreshList can
                // return to it.
                this.savePlaybackState();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio598406");
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        if (!handled) {
            if (super.onOptionsItemSelected(menuItem)) {
                return true;
            }
            return false;
        }
        return true;
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // Scroll position, player state and current index are stored each time the screen is
        // paused.
        this.savePlaybackState();
        this.retaining = false;
    }
    
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        // Dialog 2 is filled from the stored fields each time it shows; dialog 3 starts a metadata
        // fetch for pendingTrack.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // Each of the five sections follows one pattern: heading, divider and text show
                // for non-empty text and are all gone otherwise; the title falls back to
                // track_has_no_title.
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    final TextView titleText = this.trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                            titleText.setText(this.trackInfoTitle);
                        }
                        else {
                            titleText.setText(this.getString(R.string.track_has_no_title));
                        }
                    }
                    final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                    final TextView artistText = this.trackInfoView.findViewById(R.id.artist_text);
                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(this.trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                    final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                    final TextView albumText = this.trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(this.trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                    final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                    final TextView yearText = this.trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(this.trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView shoutcastText = this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(this.trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionText = this.trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(this.trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it applies after the dialog's layout,
                                // restoring the offset saved by onSaveInstanceState.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, Audio598406.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case 3: {
                final AudioItem pendingTrack = this.pendingTrack;
                if (pendingTrack != null) {
                    // Live streams fetch stream metadata unless the uri is the recorded one whose
                    // status page failed; that one shows empty metadata at once.
                    if (pendingTrack.type.isLiveStream()) {
                        if (this.isDifferentFromLast(pendingTrack.uri)) {
                            this.pendingTrack = pendingTrack;
                            final StreamMetadataTask streamMetadataTask = new StreamMetadataTask(new StreamMetadataTask.StreamMetadataReceiver() {
                                @Override
                                public final void onCancel() {
                                    Audio598406.this.pendingTrack = null;
                                    Audio598406.this.metadataTask = null;
                                }
                                
                                @Override
                                public final void onError() {
                                    Audio598406.this.showTrackInfo(pendingTrack, null);
                                }
                                
                                @Override
                                public final void onMetadata(final StreamMetadata streamMetadata) {
                                    Audio598406.this.showTrackInfo(pendingTrack, streamMetadata);
                                }
                            });
                            this.metadataTask = streamMetadataTask;
                            streamMetadataTask.execute(pendingTrack.uri);
                            break;
                        }
                        this.showTrackInfo(pendingTrack, StreamMetadata.empty());
                        break;
                    }
                    else {
                        // Other tracks read their tags with an asset task for packaged files or a
                        // file task otherwise; both report to metadataReceiver.
                        this.pendingTrack = pendingTrack;
                        final MetadataTask.MetadataReceiver metadataReceiver = new MetadataTask.MetadataReceiver() {
                            @Override
                            public final void onCancel() {
                                Audio598406.this.pendingTrack = null;
                                Audio598406.this.metadataTask = null;
                            }
                            
                            @Override
                            public final void onMetadata(final String title, final String artist, final String album, final String year) {
                                Audio598406.this.metadataTask = null;
                                Audio598406.this.pendingTrack = null;
                                Audio598406.this.removeDialog(3);
                                // A title from the tags wins; without one the list title is used.
                                Audio598406.this.trackInfoTitle = title != null && title.length() > 0 ? title : pendingTrack.title;
                                Audio598406.this.trackInfoArtist = artist;
                                Audio598406.this.trackInfoAlbum = album;
                                Audio598406.this.trackInfoYear = year;
                                Audio598406.this.trackInfoShoutcast = "";
                                Audio598406.this.trackInfoDescription = pendingTrack.description;
                                Audio598406.this.trackInfoScrollY = 0;
                                Audio598406.this.showingTrackInfo = true;
                                Audio598406.this.showDialog(2);
                            }
                        };
                        if (pendingTrack.isAsset()) {
                            final AssetMetadataTask assetMetadataTask = new AssetMetadataTask(metadataReceiver);
                            this.metadataTask = assetMetadataTask;
                            try {
                                final String uri = pendingTrack.uri;
                                // A restored dialog is prepared before a reloading list is back.
                                final String folder = this.playlist != null ? this.playlist.folder : null;
                                String path;
                                // Asset paths are relative to the list's folder. Example: folder
                                // audio and uri a.mp3 open audio/a.mp3; an empty or missing folder
                                // opens the uri as it is.
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + uri;
                                }
                                else {
                                    path = uri;
                                }
                                assetMetadataTask.execute(this.getAssets().openFd(path));
                                break;
                            }
                            catch (IOException ex) {
                                // A failed open still shows the dialog with the list's title and
                                // description, after the progress dialog is removed on the main
                                // thread.
                                ex.printStackTrace();
                                this.metadataTask = null;
                                this.pendingTrack = null;
                                if (this.handler != null) {
                                    this.handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            Audio598406.this.removeDialog(3);
                                            Audio598406.this.trackInfoTitle = pendingTrack.title;
                                            Audio598406.this.trackInfoArtist = "";
                                            Audio598406.this.trackInfoAlbum = "";
                                            Audio598406.this.trackInfoYear = "";
                                            Audio598406.this.trackInfoShoutcast = "";
                                            Audio598406.this.trackInfoDescription = pendingTrack.description;
                                            Audio598406.this.trackInfoScrollY = 0;
                                            Audio598406.this.showingTrackInfo = true;
                                            Audio598406.this.showDialog(2);
                                        }
                                    });
                                    break;
                                }
                                break;
                            }
                        }
                        final FileMetadataTask fileMetadataTask = new FileMetadataTask(metadataReceiver);
                        this.metadataTask = fileMetadataTask;
                        fileMetadataTask.execute(pendingTrack.uri);
                        break;
                    }
                }
                else {
                    // With no track to fetch, the progress dialog is removed by a posted task that
                    // runs after this preparation returns.
                    if (this.handler != null) {
                        this.handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                Audio598406.this.removeDialog(3);
                            }
                        });
                        break;
                    }
                    break;
                }
            }
        }
    }
    
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Checks the submenu entry matching the saved shuffle mode and the one matching the saved
        // repeat mode, with repeat off as default.
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu submenu = shuffleItem.getSubMenu();
            if (submenu != null) {
                MenuItem checkedItem;
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    checkedItem = submenu.findItem(R.id.shuffle_mode_off);
                }
                else {
                    checkedItem = submenu.findItem(R.id.shuffle_mode_on);
                }
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu submenu = repeatItem.getSubMenu();
            if (submenu != null) {
                int itemId = R.id.repeat_mode_off;
                switch (this.getRepeatMode()) {
                    case ONE_TRACK: {
                        itemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        itemId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final MenuItem checkedItem = submenu.findItem(itemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Codes 1 to 3 come from requestStorageThenSet and match the three sound types; a grant
        // sets the sound for the stored row, and the pending values are cleared in every case.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setTrackAsSound(this.pendingRequestOption, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setTrackAsSound(this.pendingRequestOption, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setTrackAsSound(this.pendingRequestOption, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingRequestOption = -1;
    }
    
    @Override
    protected void onRestart() {
        super.onRestart();
        // Only lists owned by the playlist manager are refreshed on return: an EXPANDED status
        // expands again, and SAVED reloads a file no older than a day.
        if (!this.playlistExpandable) {
            return;
        }
        AdHelper.reset();
        final LoadStatus status = Audio598406_PlaylistManager.readStatus(this);
        if (status == LoadStatus.EXPANDED) {
            this.expandPlaylist();
        }
        else if (status == LoadStatus.SAVED) {
            this.startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
        }
    }
    
    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The scroll offset is read only while the info dialog shows; otherwise no offset is
        // written, and onCreate then falls back to 0.
        if (this.pendingTrack != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrack);
        }
        bundle.putString("LastBad7Html", this.lastBadStatusPageUri);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlaybackMode(this);
        // The player is bound with the START action; the connection arrives later and does its own
        // seek-bar update and list hand-over.
        if (!this.serviceBound && !this.serviceStarted) {
            this.serviceStarted = true;
            final Intent intent = new Intent("com.brameto.laguyelseterbaikoffline.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.brameto.laguyelseterbaikoffline.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered once per start, since onStop unregisters it and
        // clears the field.
        if (this.audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.brameto.laguyelseterbaikoffline.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.brameto.laguyelseterbaikoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.brameto.laguyelseterbaikoffline.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.brameto.laguyelseterbaikoffline.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.brameto.laguyelseterbaikoffline.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.brameto.laguyelseterbaikoffline.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.brameto.laguyelseterbaikoffline.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.brameto.laguyelseterbaikoffline.Audio598406.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.brameto.laguyelseterbaikoffline.Audio598406.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.brameto.laguyelseterbaikoffline.Audio598406.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.brameto.laguyelseterbaikoffline.Audio598406.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.brameto.laguyelseterbaikoffline.Audio598406.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }
        // On a first start audioService is still null here, so the idle state shows until the
        // connection calls updateSeekBar again.
        this.updateSeekBar();
    }
    
    /**
     * Undoes onStart: saves an expandable list, cancels syncing, unbinds both services,
     * unregisters the receivers and drops cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // The list is saved unless the manager is already saving it.
        if (this.playlistExpandable && !Audio598406_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }
        // The sync task is cancelled before the cache service it reads is unbound.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // A bind that has not connected yet, or whose service was disconnected, is released too.
        if (this.serviceStarted) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceStarted = false;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // The view fields are cleared so the next start looks them up again.
        this.trackTitleView = null;
        this.seekBar = null;
        // A running refresh indicator is collapsed and the deferred progress flag cleared.
        this.hideRefreshProgress();
    }
    
    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int highlightColor) {
        // -1 keeps the control bar's background as it is; the highlight color is applied either
        // way.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            final LinearLayout linearLayout = this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarColors(highlightColor);
    }
    
    @Override
    protected void onUserLeaveHint() {
    }
    
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }
}
