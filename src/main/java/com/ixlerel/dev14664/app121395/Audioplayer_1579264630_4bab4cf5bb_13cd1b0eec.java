/*
 * Shows a playable track list in a RecyclerView with transport controls, and keeps both in step
 * with AudioService through a service binding and local broadcasts. The playlist is either built
 * directly from resource arrays or, when it is expandable, requested from the playlist manager
 * service, whose LOADED, NOT_LOADED, EXPANDED and ERROR broadcasts install the result and hand it
 * to AudioService. The lifecycle sets the order: onCreate builds or requests the playlist, onStart
 * binds the service and registers the receivers, and onStop saves the playlist, cancels background
 * work, unbinds and unregisters. Shuffle and repeat modes live in shared preferences and are
 * mirrored into the local playlist, the service and the indicator buttons. A per-track context
 * menu drives a permission chain that ends in setting a ringtone, notification or alarm sound, and
 * it also offers sharing, cache actions and a track-info dialog whose data is fetched by
 * background tasks.
 */
package com.ixlerel.dev14664.app121395;

import android.Manifest;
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
import android.content.res.AssetFileDescriptor;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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
import java.util.concurrent.TimeUnit;

/**
 * The UI for the track list and the player.
 */

public class Audioplayer_1579264630_4bab4cf5bb_13cd1b0eec extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemContextMenuListener, PlaylistAdapter.ItemClickListener {

    //region fields

    private static boolean enabled = true;

    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
     * can be reached under the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Lower-casing "Audio" and adding the suffix always gives "audio_event"; the result does not
     * depend on any state.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event"; }

    /**
     * Obtained in onCreate. All three receivers are registered through it in onStart and
     * unregistered in onStop, so they only hear broadcasts sent within this process while the
     * activity is started.
     */
    private LocalBroadcastManager localBroadcastManager;

    //region UI
    private View trackInfoView;
    /**
     * Set only in onCreateOptionsMenu, and only when needRefreshAction is true. While it is null,
     * the spinner helpers record the request in startProgressWhenReady instead of changing the
     * menu.
     */
    private MenuItem refreshMenuItem;
    //endregion

    //region services/receivers
    private boolean serviceBound;
    /**
     * Set before bindService and cleared in onStop, so a second onStart before the connection
     * arrives does not bind twice. onStop unbinds whenever either this flag or serviceBound is
     * set.
     */
    private boolean bindRequested = false;
    /**
     * Taken from the binder in onServiceConnected and cleared only in onDestroy, so it can outlive
     * an unbind; most callers check it for null before use.
     */
    private AudioService audioService;
    private boolean cacheBound;
    /**
     * Set when the cache connection arrives. CacheSyncTask and the cache actions of the context
     * menu use it directly, and fall back to sending intents to AudioCacheService when it is null.
     */
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private CacheSyncTask cacheTask;
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.ixlerel.dev14664.app121395.SetRingtoneService.RINGTONE_SET".equals(action)){
            }
            else if("com.ixlerel.dev14664.app121395.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    /**
     * Receives the results of loadPlaylist and expandPlaylist. A playlist that could not be loaded
     * leads to an expansion, and an expansion ends by installing the playlist and stopping the
     * refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.ixlerel.dev14664.app121395.Audioplayer_1579264630_4bab4cf5bb_13cd1b0eec.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)){
                // Computed before the playlist field is replaced, because it must compare the
                // service's playlist with the old local one. It is also true when the service has
                // no playlist at all.
                boolean sameAsService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // The user's current modes are captured before the swap and written onto the
                // incoming playlist, so it does not keep whatever modes it arrived with.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager and this activity share a static current-playlist slot, which
                // savePlaylist and expandPlaylist also fill. A null value means there is nothing
                // to adopt, and the UI is left unchanged.
                Playlist pendingPlaylist = Audioplayer_1579264630_4bab4cf5bb_13cd1b0eec_PlaylistManager.getCurrentPlaylist();
                if (pendingPlaylist != null) {
                    playlist = pendingPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service is synced first, so the new playlist already carries the playing
                    // track's index and state when the adapter redraws it.
                    attachPlaylistToService(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleButton(getShuffleMode());
                    updateRepeatButton(getRepeatMode());
                    // Only this branch saves straight away. The expand path asks the manager to
                    // save after expanding, so it does not call this.
                    savePlaylist();
                    // attachPlaylistToService can return without touching the service. This branch
                    // still points a service that had no playlist, or the old one, at the new
                    // instance and resets its start position.
                    if (sameAsService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlayerUi();

                    // Replacing the playlist can leave the elapsed-time label steady, so a paused
                    // service restarts the blink here.
                    if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.ixlerel.dev14664.app121395.Audioplayer_1579264630_4bab4cf5bb_13cd1b0eec.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or stale saved playlist is rebuilt from the resource arrays. The
                // rebuild shows the spinner and later answers with EXPANDED.
                expandPlaylist();
            }
            else if ("com.ixlerel.dev14664.app121395.Audioplayer_1579264630_4bab4cf5bb_13cd1b0eec.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption steps as LOADED, but with no save, because the expand request set
                // SAVE_AFTER_EXPANDING, and with no player refresh.
                boolean sameAsService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist pendingPlaylist = Audioplayer_1579264630_4bab4cf5bb_13cd1b0eec_PlaylistManager.getCurrentPlaylist();
                    if (pendingPlaylist != null) {
                    playlist = pendingPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylistToService(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleButton(getShuffleMode());
                    updateRepeatButton(getRepeatMode());

                    if (sameAsService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Runs even when no playlist was handed over, so the spinner started by
                // expandPlaylist always stops once the expansion reports back.
                stopRefreshSpinner();
            }
            else if("com.ixlerel.dev14664.app121395.Audioplayer_1579264630_4bab4cf5bb_13cd1b0eec.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)){
            }
            else if("com.ixlerel.dev14664.app121395.Audioplayer_1579264630_4bab4cf5bb_13cd1b0eec.PlaylistManager.broadcast.ERROR".equals(action)){
                // The extra holds a PlaylistStatus constant name; valueOf throws
                // IllegalArgumentException for any other text. Of the cases listed, only
                // ERROR_EXPANDING has an effect: it stops the spinner started by expandPlaylist.
                String status = intent.getStringExtra("com.ixlerel.dev14664.app121395.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
    /**
     * Turns AudioService broadcasts into changes to the title, seek bar, time labels, play/pause
     * buttons and list rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

           // Every broadcast is dropped unless the service is playing this screen's playlist, so
           // playback started for another list does not drive these controls.
           if (!isPlaylistActive()){
                return;
            }
                if("com.ixlerel.dev14664.app121395.broadcast.STATE_CHANGED".equals(action)){
                String state = intent.getStringExtra("com.ixlerel.dev14664.app121395.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev14664.app121395.extra.PLAYER_TYPE", 0);

                // The STATE extra must hold a PlaybackState constant name, because valueOf rejects
                // anything else with an exception.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // While a track loads, the title comes from the service, the pause button is
                    // shown, and the time is reset to 0:00 with the blink stopped.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayButtonsVisible(true);

                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        updatePlayerUi();
                        setPlayButtonsVisible(true);

                        stopTimeBlink();
                        break;
                    // Shows the play button and starts blinking the elapsed time. stopTimeBlink
                    // later makes the label visible again.
                    case Paused:
                        setPlayButtonsVisible(false);

                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    // onStop nulls seekBar, so it is looked up again here. The title is cleared
                    // unless it already shows the no-track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        setPlayButtonsVisible(false);

                        stopTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so their indicators follow the
                // service. recyclerView is assumed to be set, since onCreate assigns it.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.ixlerel.dev14664.app121395.broadcast.POSITION_CHANGED".equals(action)) {
                // The same integer drives the seek bar progress and the elapsed-time label;
                // updatePlayerUi sets the bar's maximum to the service's duration in the same
                // units.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.ixlerel.dev14664.app121395.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.ixlerel.dev14664.app121395.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // A missing or empty text becomes the no-track string. A real text is blanked when
                // the service is stopped and the title shows something else, so a stale title does
                // not reappear after a stop.
                String text = intent.getStringExtra("com.ixlerel.dev14664.app121395.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null) {
                    if ((audioService.getState() == AudioService.PlaybackState.Stopped) && statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            }
            else if (!"com.ixlerel.dev14664.app121395.broadcast.TRACK_CHANGED".equals(action)
                    && "com.ixlerel.dev14664.app121395.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.ixlerel.dev14664.app121395.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }
    /**
     * Brings cache entries for every playlist item in line with the files on disk, the cache
     * settings and the service's playback, counting each change. onPostExecute redraws the list
     * when the count is above zero. The activity field must be set before execute, because every
     * step reads through it.
     */
    final class CacheSyncTask extends AsyncTask {
        @Override
        protected final Object doInBackground(Object[] params) {
            int count = 0;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // Both settings are read once per run, so a change made mid-run applies from the
                // next run.
                boolean keepOfflineEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // When the service is playing another playlist, an empty placeholder stands in
                    // for the current item, so the loop can compute itemIsCurrent without null
                    // checks.
                    boolean playlistActive = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = playlistActive ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    for (int index = 0, size = activity.playlist.size(); index < size && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean itemIsCurrent = item.matches(currentItem);

                            // A downloaded flag survives only while keep-offline is on and the
                            // file exists. For example, with keep-offline off, every downloaded
                            // entry is un-flagged and adds one to the count.
                            if (activity.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (!(keepOfflineEnabled && isCacheFileReady(activity, cacheItem.filePath))) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        ++count;
                                    }
                                } else {
                                    // An entry in state DOWNLOADED without the flag is either
                                    // confirmed, when its file is ready, or reset to NONE. Both
                                    // outcomes count as a change.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (keepOfflineEnabled && isCacheFileReady(activity, cacheItem.filePath)) {
                                            activity.audioCacheService.setDownloaded(uri, true);
                                        } else {
                                            activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        ++count;
                                    }
                                }
                                // With auto-download on, queued entries for remote, non-live items
                                // are started. Otherwise, an entry still marked PLAYING or
                                // STREAMING is set to STOPPED unless it is the service's current
                                // track in this playlist.
                                CacheItem.CacheState state = cacheItem.state;
                                if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLive()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else {
                                    if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playlistActive || !itemIsCurrent)) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        ++count;
                                    }
                                }
                            }
                            // The active playlist's current item gets its status straight from the
                            // service, even when it has no cache entry. This counts on every run
                            // while the track plays or is paused, so such a track always triggers
                            // a redraw.
                            if (playlistActive && itemIsCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    ++count;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    ++count;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player, only the downloaded flags are reconciled. No
                    // playback status is written.
                    for (int index = 0, size = activity.playlist.size(); index < size && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;

                            if (activity.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (!(keepOfflineEnabled && isCacheFileReady(activity, cacheItem.filePath))) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        ++count;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (keepOfflineEnabled && isCacheFileReady(activity, cacheItem.filePath)) {
                                            activity.audioCacheService.setDownloaded(uri, true);
                                        } else {
                                            activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        ++count;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            // Boxed into a Boolean, which onPostExecute unboxes; true means at least one entry
            // changed.
            return count > 0;
        }
        @Override
        protected final void onCancelled() {
        }
        @Override
        protected final void onPostExecute(Object result) {
            Boolean boolResult = (Boolean) result;
            // No redraw once the task is cancelled. onStop cancels the task and drops the
            // reference.
            if (!isCancelled() && boolResult && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        Audioplayer_1579264630_4bab4cf5bb_13cd1b0eec activity;
    }
    //endregion

    //region playlist
    private Playlist playlist;
    private AudioCacheApi audioCacheApi;
    /**
     * True when the tracks come from the manager's load and expand steps rather than straight from
     * resources. It survives recreation through the instance state and decides whether onRestart
     * reloads and whether onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or adapter refresh starts playback from track 0; both
     * clear it once they act.
     */
    private boolean resumePending;
    //endregion

    //region UI
    //region configChanging
    private boolean configChanging;
    //endregion

    //region toolbar
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Background colour for the music controls, taken from the toolbar swatch when one arrives.
     */
    private int swatchColor;
    /**
     * Decides whether the options menu keeps the refresh item. It is set for expandable playlists
     * and saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Remembers a spinner request made before the menu existed; onCreateOptionsMenu starts the
     * spinner when it sees this flag.
     */
    private boolean startProgressWhenReady;
    /**
     * -1 means not yet resolved. onCreate resolves it once, and the share fallbacks use it to look
     * up the app name.
     */
    int appLabelRes = -1;
    private int lastRotation = -1;
    //endregion

    //region lists
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    //endregion

    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;

    private boolean shareMenuEnabled = true;
    /**
     * When true, the share item is forced into the action bar with its icon; when false, the item
     * is removed from the menu.
     */
    private boolean shareItemInActionBar = true;
    //endregion

    //region player
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView timeTotalView;
    private TextView timeCurrentView;
    /**
     * Read from the AutoPlayTrack intent extra; -1 means none. The service connection or
     * refreshPlaylistAdapter plays it once and then resets it.
     */
    private int autoPlayTrack = -1; // -1 flag value
    /**
     * Flipped on every blinker tick, so the elapsed-time label alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Last text given to setTrackTitle, kept even when the view is missing. It is compared against
     * the no-track string and saved across recreation.
     */
    private String statusText;
    //endregion

    //region handler accessors
    boolean showingTrackInfo;
    /**
     * Created during construction on the main thread, so runnables posted from background
     * callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    //endregion

    //region saved track info
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    String trackInfoTitle;
    int trackInfoScrollY;
    /**
     * The item whose info is being fetched. A restored non-null value makes onCreate reload with
     * zero max age, and onPrepareDialog for dialog 3 starts the fetch from it.
     */
    AudioItem gettingTrackItem;
    /**
     * The running info fetch. onDestroy cancels it, and so does cancelling the progress dialog.
     */
    PlaybackTask trackInfoTask;
    /**
     * isTrackInfoChanged compares a live item's uri with this value, and a match skips the fetch.
     * volatile makes a write from another thread visible here.
     */
    volatile String lastBadHtml;
    //endregion

    //region PlayerType/AudioService
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * When the connection arrives, the service is adopted, the two playlists are reconciled, any
     * auto-play request is carried out, and the mode buttons are refreshed.
     */
    private ServiceConnection playerConnection = new ServiceConnection(){
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Later steps check audioService for null, so they are covered whatever the reference
            // yields.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updatePlayerUi();

            if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Three cases follow. An empty service takes this playlist without auto-starting.
                // A service already on the same playlist hands its instance to the activity, so
                // both share one current index and state. A service on a different playlist is
                // left alone.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An explicit auto-play track takes precedence over resumePending; whichever
                // branch runs clears both requests.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    resumePending = false;
                } else {
                    if (resumePending) {
                        playTrack(0);
                        resumePending = false;
                    }
                }
            }

            // Rechecked after binding because getShuffleMode and getRepeatMode can fall back on
            // the service's values.
            updateShuffleButton(getShuffleMode());
            updateRepeatButton(getRepeatMode());
        }
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps the old reference until onDestroy.
            serviceBound = false;
        }
    };
    //endregion

    //region PlayerType/AudioCacheService
    private ServiceConnection cacheConnection = new ServiceConnection(){
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Selects the shared cache file before merging in this screen's own cache file.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeCache("Audioplayer_1579264630_4bab4cf5bb_13cd1b0eec_cache.dat");
        }
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // The cache API reference is dropped together with the bound flag.
            cacheBound = false;
            audioCacheApi = null;
        }
    };
    //endregion

    //region time blink
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    //endregion

    //region Toast
    private Toast toast = null;
    //endregion

    //region pending request
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    //endregion

    //region progressUpdater (SeekBar.progress)
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 has no valid time to show, so the label reads 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    //endregion

    //endregion

    //region static methods
    static void showTrackInfoFor(Audioplayer_1579264630_4bab4cf5bb_13cd1b0eec activity, AudioItem item, DownloadResult result) {
        activity.showTrackInfo(item, result);
    }

    static void clearRunningTask(Audioplayer_1579264630_4bab4cf5bb_13cd1b0eec activity) {
        activity.trackInfoTask = null;
    }

    static void resetTrackInfoScroll(Audioplayer_1579264630_4bab4cf5bb_13cd1b0eec activity) {
        activity.trackInfoScrollY = 0;
    }

    static void clearPendingItem(Audioplayer_1579264630_4bab4cf5bb_13cd1b0eec activity) {
        activity.gettingTrackItem = null;
    }

    /**
     * A null or empty path gives false at once. Otherwise the path is resolved through the cache
     * service and checked for existence on disk.
     */
    private static boolean isCacheFileReady(Audioplayer_1579264630_4bab4cf5bb_13cd1b0eec activity, String filePath) {
        if (activity.audioCacheService != null && filePath != null && filePath.length() > 0) {
            if (new File(activity.audioCacheService.getPath(filePath)).exists()) {
                return true;
            }
        }
        return false;
    }
    //endregion

    //region instance methods

    //region [AndromoActivity override] isParentReachable()
    @Override
    protected boolean isParentReachable() {
        // Passes this activity and the "material" key to the shared checker.
        return parentChecker.isReachable(this, "material");
    }
    //endregion

    //region [AndromoActivity override] getParentClassNamesArray()
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    //endregion

    //region [AndromoActivity override] getActivityTitleForAnalytics()
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1579264630_4bab4cf5bb_13cd1b0eec_activity_title);
    }
    //endregion

    //region [AndromoActivity override] getActivityTypeForAnalytics()
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    //endregion

    //region [AndromoActivity override] getHandleCustomWindowColor()
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    //endregion

    //region [AndromoActivity override] isDetailActivity()
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    //endregion

    //region [AndromoActivity override] isToolbarEnabled()
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    //endregion

    //region [AndromoActivity override] setContentView()
    @Override
    protected void setContentView() {
        // Inflates the audio_main layout, which must contain the recycler view and the music
        // controls stub.
        setContentView(R.layout.audio_main);
    }
    //endregion

    //region [AndromoActivity override] onUserLeaveHint()
    @Override
    protected void onUserLeaveHint() {
    }
    //endregion

    //region [AndromoActivity override] onCreate()
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order matters: the base class runs first, then the views are wired, then state is
        // restored, then the playlist is built or requested, and finally ads and theme colours are
        // applied.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1579264630_4bab4cf5bb_13cd1b0eec_activity_title);

        // setInflatedId(View.NO_ID) keeps the id from the inflated layout. onToolbarSwatchReady
        // later finds the controls by that id and casts them to LinearLayout.
        ViewStub musicLayer = (ViewStub) findViewById(R.id.music_controls);

        if (musicLayer != null) {
            musicLayer.setLayoutResource(R.layout.music_controls);
            musicLayer.setInflatedId(View.NO_ID);
            View view = musicLayer.inflate();
            if (view == null) {
                musicLayer.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up with null checks because the controls layout may lack some of
        // them; each one that is present routes clicks to onClick.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // setHasFixedSize lets RecyclerView skip relayout of itself when only the row contents
        // change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelRes == -1) {
            appLabelRes = AppNameHelper.getAppLabelRes(this);
        }

        // Becomes true when a track-info fetch was in progress before recreation; it forces a
        // fresh playlist load below.
        boolean refreshingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // These keys must match those written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackItem != null) {
                refreshingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown at once, before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Defaults to -1 when the extra is missing, which means no auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        resumePending = false;

        // If the manager is idle, the playlist is obtained now: an expandable one is loaded from
        // its saved file, and a plain one is built synchronously from the resource arrays.
        if (!Audioplayer_1579264630_4bab4cf5bb_13cd1b0eec_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1579264630_4bab4cf5bb_13cd1b0eec_track_types, R.array.Audioplayer_1579264630_4bab4cf5bb_13cd1b0eec_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMillisecs;
                if (showingTrackInfo || refreshingTrackInfo) {
                    maxAgeMillisecs = 0;
                } else {
                    // 24 hours converted to milliseconds gives 86,400,000. The zero branch above
                    // asks the manager to treat any saved copy as too old.
                    maxAgeMillisecs = TimeUnit.MILLISECONDS.convert(24, TimeUnit.HOURS);
                }
                loadPlaylist(maxAgeMillisecs);
            } else {
                // The folder set here is also the prefix for asset paths when track info is read,
                // and the modes come from the same preferences the buttons use.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audioplayer_1579264630_4bab4cf5bb_13cd1b0eec/playlist_2";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Audioplayer_1579264630_4bab4cf5bb_13cd1b0eec_track_files, R.array.Audioplayer_1579264630_4bab4cf5bb_13cd1b0eec_track_titles, R.array.Audioplayer_1579264630_4bab4cf5bb_13cd1b0eec_track_descriptions, R.array.Audioplayer_1579264630_4bab4cf5bb_13cd1b0eec_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // The manager is already busy. On a fresh start the expandable flag is recomputed;
            // after recreation the saved value is kept. An expansion still in progress shows the
            // spinner again.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1579264630_4bab4cf5bb_13cd1b0eec_track_types, R.array.Audioplayer_1579264630_4bab4cf5bb_13cd1b0eec_track_files);
            }
            if (Audioplayer_1579264630_4bab4cf5bb_13cd1b0eec_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.attachBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the display rotation at creation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 means no swatch accent yet, so the colours come from the toolbar theme.
        applyThemeColors(-1);
    }
    //endregion

    //region [AndromoActivity override] onToolbarSwatchReady()
    @Override
    protected void onToolbarSwatchReady(int swatchPrimary, int swatchAccent) {
        // -1 means no primary swatch; in that case the controls keep their background and only the
        // tint colours are refreshed.
        if (swatchPrimary != -1) {
            swatchColor = swatchPrimary;
            LinearLayout musicLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicLayout != null) {
                musicLayout.setBackgroundColor(swatchColor);
            }
        }

        applyThemeColors(swatchAccent);
    }
    //endregion

    //region applyThemeColors(int swatchAccent)
    private void applyThemeColors(int swatchAccent) {
        // Primary colour comes from the swatch accent or from the toolbar theme. Secondary is
        // derived from primary through the theme. Transport controls and labels take primary, the
        // shuffle and repeat indicators take secondary, and updateShuffleButton and
        // updateRepeatButton later switch an active mode to primary.
        if (swatchAccent == -1) {
            int toolbarTheme = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            primaryColor = swatchAccent;
        }

        // Ensures secondary has a value when the theme lookup below finds nothing.
        secondaryColor = primaryColor; // default value in case theme attribute lookup fails

        int toolbarTheme = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(primaryColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(primaryColor);
        }
    }
    //endregion

    //region [Activity event override] onStart()
    @Override
    public void onStart() {
        super.onStart();

        // Read on every start, so a preference change takes effect the next time the screen is
        // shown.
        streamType = PodcastPreferences.getPlayerType(this);

        // Bind to AudioService, create local receiver & register for broadcasts
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent playIntent = new Intent("com.ixlerel.dev14664.app121395.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.ixlerel.dev14664.app121395.extra.PLAYER_TYPE", 0);
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created only when null, and onStop unregisters and nulls each one, so
        // every start registers exactly one instance.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev14664.app121395.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ixlerel.dev14664.app121395.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ixlerel.dev14664.app121395.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ixlerel.dev14664.app121395.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ixlerel.dev14664.app121395.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Register broadcast receiver
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if(setRingtoneReceiver == null){
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev14664.app121395.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ixlerel.dev14664.app121395.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null){
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // Create local receiver & register for broadcasts
        if(playlistManagerReceiver == null){
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev14664.app121395.Audioplayer_1579264630_4bab4cf5bb_13cd1b0eec.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ixlerel.dev14664.app121395.Audioplayer_1579264630_4bab4cf5bb_13cd1b0eec.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ixlerel.dev14664.app121395.Audioplayer_1579264630_4bab4cf5bb_13cd1b0eec.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ixlerel.dev14664.app121395.Audioplayer_1579264630_4bab4cf5bb_13cd1b0eec.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ixlerel.dev14664.app121395.Audioplayer_1579264630_4bab4cf5bb_13cd1b0eec.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null){
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Refreshes the controls with whatever service reference is still held; onServiceConnected
        // refreshes them again once the binding arrives.
        updatePlayerUi();
    }
    //endregion

    //region [Activity event override] onRestart()
    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed here. EXPANDED status expands again, SAVED
        // status reloads with a 24-hour max age, and any other status changes nothing.
        if (playlistExpandable) {
            AdHelper.refreshAds();

            PlaylistStatus status = Audioplayer_1579264630_4bab4cf5bb_13cd1b0eec_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = TimeUnit.MILLISECONDS.convert(24, TimeUnit.HOURS);
                loadPlaylist(maxAge);
            }
        }
    }
    //endregion

    //region [Activity event override] onResume()
    @Override
    public void onResume() {
        super.onResume();
    }
    //endregion

    //region [Activity event override] onBackPressed()
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    //endregion

    //region [Activity event override] onPause()
    @Override
    public void onPause() {
        super.onPause();

        // Saves the scroll position and playback state on every pause, so they are stored before
        // the activity can be killed.
        saveListPosition();
        configChanging = false;
    }
    //endregion

    //region [AndromoActivity override] onDelayedAdLoad()
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.attachBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
    //endregion

    //region [Activity override] onStop()
    @Override
    public void onStop() {
        super.onStop();

        // Not saved while the manager is already saving or expanding; an expansion saves its own
        // result.
        if (this.playlistExpandable && !Audioplayer_1579264630_4bab4cf5bb_13cd1b0eec_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancels the cache sync so its onPostExecute does not redraw a stopped screen.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds whenever a bind was requested, even if the connection never arrived, and clears
        // both flags so onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping these views makes later calls look them up again; with seekBar null,
        // progressUpdater also stops rescheduling at its next tick.
        trackTitleView = null;
        seekBar = null;

        // Also clears startProgressWhenReady, so a recreated menu does not restart a stale
        // spinner.
        stopRefreshSpinner();
    }
    //endregion

    //region [Activity event override] onDestroy()
    @Override
    public void onDestroy() {
        // Cancels any running info fetch, and nulls the service reference that onStop leaves in
        // place.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }
    //endregion

    //region [AndromoActivity override] onRetainCustomNonConfigurationInstance()
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change so code after this point can tell rotation from a real
        // exit; onPause clears the mark.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    //endregion

    //region [Activity event override] onSaveInstanceState()
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stored only while a fetch is pending; onCreate treats its presence as a request to fetch
        // again.
        if (gettingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is only captured while the dialog and its scroll view exist; otherwise
        // the last stored value is written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }
    //endregion

    //region [Activity override] onRestoreInstanceState()
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    //endregion

    //region expandPlaylist()
    private void expandPlaylist() {
        // Seeds the manager's shared current playlist with an empty playlist carrying the folder,
        // modes and owner. The manager then fills it from the four resource arrays and saves it to
        // the JSON file, and the result arrives as an EXPANDED or ERROR broadcast.
        Intent expandingIntent = new Intent("com.ixlerel.dev14664.app121395.Audioplayer_1579264630_4bab4cf5bb_13cd1b0eec.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1579264630_4bab4cf5bb_13cd1b0eec_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audioplayer_1579264630_4bab4cf5bb_13cd1b0eec/playlist_2";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audioplayer_1579264630_4bab4cf5bb_13cd1b0eec_PlaylistManager.setCurrentPlaylist(builder.build());
        expandingIntent.putExtra("com.ixlerel.dev14664.app121395.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1579264630_4bab4cf5bb_13cd1b0eec_track_files);
        expandingIntent.putExtra("com.ixlerel.dev14664.app121395.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1579264630_4bab4cf5bb_13cd1b0eec_track_titles);
        expandingIntent.putExtra("com.ixlerel.dev14664.app121395.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1579264630_4bab4cf5bb_13cd1b0eec_track_descriptions);
        expandingIntent.putExtra("com.ixlerel.dev14664.app121395.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1579264630_4bab4cf5bb_13cd1b0eec_track_types);
        expandingIntent.putExtra("com.ixlerel.dev14664.app121395.PlaylistManager.extra.FILENAME", "Audioplayer_1579264630_4bab4cf5bb_13cd1b0eec_playlist.json");
        expandingIntent.putExtra("com.ixlerel.dev14664.app121395.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandingIntent);

        startRefreshSpinner();
    }
    //endregion

    //region refreshPlaylistAdapter()
    private void refreshPlaylistAdapter() {
        // The adapter is created once, with this activity as both the click and the context-menu
        // listener; later calls only swap the playlist.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1579264630_4bab4cf5bb_13cd1b0eec));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restores the scroll position saved by saveListPosition.
        restoreListPosition();

        // Pending auto-play starts only when the service is stopped, or paused on another
        // playlist, so a paused track from this playlist is not restarted. autoPlayTrack is
        // cleared either way; resumePending is cleared after either branch.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist currentPlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSameAs(currentPlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (resumePending) {
                Playlist currentPlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSameAs(currentPlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                // Returns early when there is nothing pending; resumePending is already false.
                return;
            }

            resumePending = false;
        }
    }
    //endregion

    //region [PlaylistAdapter.ItemClickListener interface] onTrackClicked()
    @Override
    public final void onTrackClicked(int position) {

        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }
    //endregion

    //region playTrack()
    private void playTrack(int position) {
        // The local index is set first, then the service receives the playlist, with auto-start
        // off, and a play intent carrying the index. If not bound, the same intent is used to
        // bind, and onServiceConnected refreshes the UI.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selected = adapter != null ? adapter.getItem(position) : null;
        if (selected != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoStart(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.ixlerel.dev14664.app121395.extra.TRACK_INDEX", position);
                startService(intent);

                // Forces the next setTrackTitle to look the view up again.
                trackTitleView = null;

                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlayerUi();
                }
            }
        }
    }
    //endregion

    //region getAppPrefs()
    private SharedPreferences getAppPrefs() {
        // A named preferences file that holds REPEAT_MODE and PLAYLIST_MODE. It is separate from
        // the activity preferences used for the list position.
        return getSharedPreferences("com.ixlerel.dev14664.app121395.AudioActivity", MODE_PRIVATE);
    }
    //endregion

    //region setRepeatMode()
    private void setRepeatMode(Playlist.RepeatMode repeatMode, final String message) {
        // The mode is applied to the service, the local playlist, the button and the preferences
        // in turn, and a toast is shown only when a message is given.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatButton(repeatMode);

        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                // commit writes the change synchronously on the calling thread.
                edit.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    //endregion

    //region setShuffleMode()
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, final String message) {
        // The local playlist is reshuffled when SHUFFLE is chosen. The service's playlist is
        // reshuffled only when its order differs from the local one, or when there is no local
        // playlist, which avoids shuffling a shared order twice.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrderAs(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleButton(shuffleMode);

        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    //endregion

    //region getRepeatMode()
    private Playlist.RepeatMode getRepeatMode() {
        // Preferences always win; when the key is missing they give OFF. The playlist, service and
        // OFF fallbacks apply only when no preferences object is available.
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }
    //endregion

    //region getShuffleMode()
    private Playlist.ShuffleMode getShuffleMode() {
        // Same lookup order as getRepeatMode, with SEQUENTIAL as the stored default.
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }
    //endregion

    //region loadRepeatMode()
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            // An unknown stored name makes valueOf throw IllegalArgumentException.
            String mode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(mode);
        }
        return repeatMode;
    }
    //endregion

    //region loadShuffleMode()
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            String mode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(mode);
        }
        return shuffleMode;
    }
    //endregion

    //region restoreListPosition()
    private void restoreListPosition() {
        // Reads from the activity's own preferences; 0, the top of the list, is used when nothing
        // is saved.
        int index = 0;
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }
    //endregion

    //region saveListPosition()
    private void saveListPosition() {
        // Saves the first fully visible row, using 0 when none is fully visible. The playlist's
        // playback state name and current index are saved with it.
        if (layoutManager != null) {
            int index;
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", index);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }
    //endregion

    //region onCreateOptionsMenu()
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // When enabled, the share item is always shown as an action with its icon; otherwise it is
        // removed from the menu.
        if (shareItemInActionBar) {
            //set Share menuitem as action bar share button
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable playlists; a spinner requested before the
        // menu existed is started now.
        if (this.needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }
    //endregion

    //region onPrepareOptionsMenu()
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the radio entry that matches the current modes each time the menu opens. Any
        // repeat mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
        MenuItem shuffleGroup = menu.findItem(R.id.shuffle_mode);
        if (shuffleGroup != null) {
            SubMenu shuffleSubMenu = shuffleGroup.getSubMenu();
            if (shuffleSubMenu != null) {
                MenuItem item = shuffleSubMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatGroup = menu.findItem(R.id.repeat_mode);
        if (repeatGroup != null) {
            SubMenu repeatSubMenu = repeatGroup.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = repeatSubMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }
    //endregion

    //region onOptionsItemSelected()
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        // handled stays false for the shuffle items, so after changing the mode they are also
        // passed to super; all other cases here mark the item handled.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                // Only shows a toast; it does not scroll the list.
                handled = handled || true;
                break;

            case R.id.refresh:
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = handled || true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);

                handled = handled || false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);

                handled = handled || false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);

                    handled = handled || true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

                    handled = handled || true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

                    handled = handled || true;
                }
                break;

            case R.id.share:
                // Prefers the service's now-playing text plus a shareable link. With no track in
                // the service, it falls back to the playlist's current item; if the text is still
                // empty, it uses the listening-to string with the app name.
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String titleText = audioService.getNowPlayingText();
                    if (titleText != null && titleText.length() > 0 && !titleText.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, titleText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareableLink()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildShareText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    String appName = AppNameHelper.getAppName(this, appLabelRes);
                    shareText = getString(R.string.listening_to, appName);
                }

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");

                // Add data to the intent, the receiving app will decide what to do with it.
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);

                startActivity(shareIntent);

                handled = handled || true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                handled = handled || true;
                break;
        }


        return handled || super.onOptionsItemSelected(item);
    }
    //endregion

    //region isPlaylistActive()
    private boolean isPlaylistActive() {
        // True only when bound to a service whose playlist is the same as this screen's; most UI
        // updates and transport actions depend on it.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }
    //endregion

    //region attachPlaylistToService()
    private void attachPlaylistToService(Playlist newPlaylist) {
        // If the service playlist is not equal to this one and not the same list, nothing changes.
        // If it is the same list, the current index is carried over: the service's own index is
        // used when it matches the playing item; otherwise the item is searched for, then its uri.
        // For example, an index of 3 pointing at a different item, with the playing item found at
        // 5, makes 5 current. Finally the playback state is copied and the service gets the
        // playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }
    //endregion

    //region [PlaylistAdapter.ItemContextMenuListener interface] onCreateItemContextMenu()
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        // Each entry's item id is the track index and its group id picks the action: 6 is track
        // info, 1 ringtone (phone devices only), 2 notification, 3 alarm, 4 share.
        // onContextItemSelected decodes both.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && isPhoneCapable()) {
                menu.add(1, trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, trackIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }
    //endregion

    //region onContextItemSelected()
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track index; -1 marks an item that did not come from this menu.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        // The numbered groups select the action. Groups 1 to 3 start a permission chain: the
        // write-settings grant first, then storage, then setAsRingtone.
        switch (item.getGroupId()) {
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;
            case 4:
                if (shareMenuEnabled) {
                    Intent actionIntent = null;
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(trackIndex);
                        if (selected != null) {
                            String shareText = buildShareText(selected);
                            if (shareText.length() == 0) {
                                String appName = AppNameHelper.getAppName(this, appLabelRes);
                                shareText = getString(R.string.listening_to, appName);
                            }

                            actionIntent = new Intent(android.content.Intent.ACTION_SEND);
                            actionIntent.setType("text/plain");

                            // Add data to the intent, the receiving app will decide what to do with it.
                            actionIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (actionIntent != null) {
                        startActivity(actionIntent);
                    }
                }
                break;
            case 6: // track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        gettingTrackItem = audioItem;
                        // Records the item and opens the progress dialog; onPrepareDialog for
                        // dialog 3 then starts the fetch.
                        showDialog(3);
                    }
                }
                break;
            // Download then play. A pending intent to AudioService PLAY carries the index,
            // playlist id, manager prefix, title and a pending playlist-load intent. It is passed
            // to the bound cache service, or sent in a DOWNLOAD intent when there is none, so
            // playback starts once the file is cached.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLive()) {
                        // Each PendingIntent gets a fresh request code, because PendingIntents
                        // that differ only in extras would otherwise be treated as the same one.
                        int requestCode = IdGenerator.nextId();

                        Playlist specifiedPlaylist = playlist;
                        String specifiedTitle = audioItem.title;

                        Intent playIntent = new Intent("com.ixlerel.dev14664.app121395.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.ixlerel.dev14664.app121395.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.ixlerel.dev14664.app121395.extra.PLAYER_TYPE", 0);
                        if (specifiedPlaylist != null) {
                            playIntent.putExtra("com.ixlerel.dev14664.app121395.extra.PLAYLIST_ID", specifiedPlaylist.id);
                        }
                        playIntent.putExtra("com.ixlerel.dev14664.app121395.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1579264630_4bab4cf5bb_13cd1b0eec_PlaylistManager.getActionPrefix());
                        if (specifiedTitle != null && !specifiedTitle.isEmpty()) {
                            playIntent.putExtra("com.ixlerel.dev14664.app121395.extra.TITLE", specifiedTitle);
                        }
                        Intent loadIntent = Audioplayer_1579264630_4bab4cf5bb_13cd1b0eec_PlaylistManager.createLoadIntent(Audioplayer_1579264630_4bab4cf5bb_13cd1b0eec.this, "Audioplayer_1579264630_4bab4cf5bb_13cd1b0eec_playlist.json");
                        playIntent.putExtra("com.ixlerel.dev14664.app121395.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(Audioplayer_1579264630_4bab4cf5bb_13cd1b0eec.this, IdGenerator.nextId(), loadIntent, 0));

                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.ixlerel.dev14664.app121395.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ixlerel.dev14664.app121395.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.ixlerel.dev14664.app121395.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.ixlerel.dev14664.app121395.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download only, for remote non-live items, through the bound cache or a DOWNLOAD
            // intent with auto-play off.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.ixlerel.dev14664.app121395.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.ixlerel.dev14664.app121395.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.ixlerel.dev14664.app121395.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; with no binding the request is ignored.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
                playTrack(trackIndex);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 15:
                playTrack(trackIndex);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the row is the current track of the service's playlist;
            // otherwise the selection is ignored.
            case 16:
                if (audioService != null && playlist != null) {
                    boolean currentlyPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);

                    if (currentlyPlaying) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    boolean currentlyPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);

                    if (currentlyPlaying) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            // For the current track, playback seeks to 0 and the cached size is reset. For another
            // track, only the size is reset, which needs the cache service. The list redraws when
            // either succeeded.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean currentlyPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);

                    boolean success = false;
                    if (currentlyPlaying) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setSize(playlist.getItemUri(trackIndex), 0);
                        }
                        success = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setSize(playlist.getItemUri(trackIndex), 0);
                            success = true;
                        }
                    }
                    if (success) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file through the bound service, or through a DELETE intent when
            // there is no binding.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.ixlerel.dev14664.app121395.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.ixlerel.dev14664.app121395.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Every group above counts as handled, even when its guards skipped the action.
        return true;
    }
    //endregion

    //region Permission Request Helpers

    //region requestStoragePermission()
    private void requestStoragePermission(int requestCode, int trackIndex) {
        // Records the pending request, then either asks for WRITE_EXTERNAL_STORAGE, showing a
        // rationale first when Android advises it, or, when the permission is already granted,
        // sets the sound at once and clears the pending pair.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener dialogCallback = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: // request denied
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses pendingRequestCode as the request code, so
                                // onRequestPermissionsResult can map the answer back to ringtone,
                                // notification or alarm.
                                ActivityCompat.requestPermissions(Audioplayer_1579264630_4bab4cf5bb_13cd1b0eec.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;

                            default: // request denied
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelCallback = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), dialogCallback, cancelCallback);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }
    //endregion

    private void showConfirmDialog(
            final  String message,
            final DialogInterface.OnClickListener listener,
            final DialogInterface.OnCancelListener cancelListener
    ) {
        // One listener serves both buttons and tells them apart by the which argument; dismissing
        // the dialog goes to the cancel listener, which clears the pending request.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 set the pending track only when the first grant result is positive. The
        // pending pair is cleared after every result, including codes passed to super.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    //region requestWriteSettingsPermission()
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        // Opens the system write-settings screen for this package after a confirmation.
        // onActivityResult then checks the grant and continues to the storage step with the stored
        // pair.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener dialogCallback = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: // request denied
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        Intent changeSettingsIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        changeSettingsIntent.setData(Uri.parse("package:com.ixlerel.dev14664.app121395"));
                        // This request code is matched in onActivityResult.
                        startActivityForResult(changeSettingsIntent, 0x20 + 0x12);
                        break;

                    default: // request denied
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelCallback = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), dialogCallback, cancelCallback);
    }
    //endregion

    //region [Activity override] onActivityResult()
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // requestCode: See startActivityForResult() call
        if (requestCode == 0x20 + 0x12) { // request write settings
            // When access is still denied on return, the pending request is dropped.
            if (canWriteSettings()) {
                // Kick off pending operation
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    //endregion

    //region SDK >= 23 helpers
    private boolean canWriteSettings() {
        // Before Android M, changing system settings needed no runtime grant, so the check passes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // Android M
            return Settings.System.canWrite(this);
        }
        return true;
    }
    //endregion

    //endregion

    //region showTrackInfo(final AudioItem item, final DownloadResult result)
    private void showTrackInfo(final AudioItem item, final DownloadResult result) {
        // May be called off the UI thread. The task state is cleared at once, and the dialog swap
        // is posted to the handler: the progress dialog is removed, then the info dialog is shown
        // with scrolling reset to the top.
        trackInfoTask = null;
        gettingTrackItem = null;

        if (handler != null) {
            handler.post( // run on UI thread
                new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                        applyTrackInfo(item, result);
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);

                        isTrackInfoChanged(item.uri);
                    }
                }
            );
        }
    }
    //endregion

    //region applyTrackInfo(AudioItem item, DownloadResult result)
    private void applyTrackInfo(AudioItem item, DownloadResult result) {
        // A missing or empty result gives the title alone and blanks the stream section. Otherwise
        // the description goes two line breaks below the title, and the stream section lists
        // status, listeners, peak, maximum and bitrate, one per line.
        if (result == null || result == DownloadResult.empty()) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        } else {
            String br = System.getProperty("line.separator");

            if (result.getDescription().length() > 0) {
                trackInfoTitle = item.title + br + br + result.getDescription();
            } else {
                trackInfoTitle = item.title;
            }

            StringBuilder stringBuilder = new StringBuilder();
            // Any non-zero online value counts as online.
            stringBuilder.append(getString((result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))).append(br);
            stringBuilder.append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)).append(br);
            stringBuilder.append(getString(R.string.metadata_peak_listeners, result.peakListeners)).append(br);
            stringBuilder.append(getString(R.string.metadata_max_listeners, result.maxListeners)).append(br);
            stringBuilder.append(getString(R.string.metadata_bitrate, result.bitrate));

            trackInfoShoutcast = stringBuilder.toString();
        }

        // Artist, album and year are always cleared here, so onPrepareDialog hides those sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }
    //endregion

    //region isTrackInfoChanged(String newHtml)
    private boolean isTrackInfoChanged(String newHtml) {
        // A null uri, or one equal to lastBadHtml, counts as unchanged.
        return newHtml != null && !newHtml.equals(lastBadHtml);
    }
    //endregion

    //region [Activity override] onCreateDialog()
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2: // track info
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                DialogInterface.OnClickListener callback = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Both the OK button and a cancel clear the showing flag, so a recreated
                        // activity does not show the dialog again.
                        showingTrackInfo = false;
                    }
                };
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, callback)
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            // Cancelling the progress dialog cancels a running fetch and forgets the pending item;
            // without a task it only closes.
            case 3: // progress while getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener () {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;

                                    gettingTrackItem = null;
                                    removeDialog(3);
                                }
                            }
                        }
                );
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }
    //endregion

    //region [Activity override] onPrepareDialog()
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        final TextView titleText;
        View heading;
        TextView text;
        View line;

        super.onPrepareDialog(id, dialog);
        // Dialog 2 is filled from the saved fields each time it is shown. Each of the five
        // sections appears only when its text is non-empty, and the title falls back to a no-title
        // string.
        if (id == 2) {
            // track info
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }

            titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    titleText.setText(trackInfoTitle);
                } else {
                    titleText.setText(getString(R.string.track_has_no_title));
                }
            }

            heading = trackInfoView.findViewById(R.id.artist_heading);
            line = trackInfoView.findViewById(R.id.artist_line);
            text = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoArtist);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            text = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoAlbum);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            text = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoYear);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoShoutcast);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            text = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoDescription);
                    text.setVisibility(View.VISIBLE);

                    // Posted so the saved offset is applied after the dialog content has been laid
                    // out.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(
                                new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                }
                        );
                    }
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // progress while getting track info
            final AudioItem item = gettingTrackItem;
            if (item != null) {
                if (item.type.isLive()) {
                    if (isTrackInfoChanged(item.uri)) {
                        gettingTrackItem = item;

                        Audioplayer_1579264630_4bab4cf5bb_13cd1b0eec_StreamInfoCallback callback = new Audioplayer_1579264630_4bab4cf5bb_13cd1b0eec_StreamInfoCallback(this, item);
                        Downloader downloader = new Downloader(callback);
                        trackInfoTask = downloader;
                        downloader.execute(new String[]{item.uri});
                        return;
                    }

                    showTrackInfo(item, DownloadResult.empty());
                    return;
                }

                gettingTrackItem = item;

                Audioplayer_1579264630_4bab4cf5bb_13cd1b0eec_TrackInfoListener callback = new Audioplayer_1579264630_4bab4cf5bb_13cd1b0eec_TrackInfoListener(this, item);

                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(callback);
                    trackInfoTask = task;
                    try {
                        String itemUri = item.uri;
                        String folder = playlist != null ? playlist.folder : "Audioplayer_1579264630_4bab4cf5bb_13cd1b0eec/playlist_2";
                        // For example, folder "a/b" and uri "t.mp3" give "a/b/t.mp3"; a null or
                        // empty folder leaves the uri alone.
                        String filePath = folder != null && !"".equals(folder) ? folder + "/" + itemUri : itemUri;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();

                        trackInfoTask = null;

                        gettingTrackItem = null;

                        if (handler != null) {
                            handler.post(new Audioplayer_1579264630_4bab4cf5bb_13cd1b0eec_ShowTrackInfoWithoutTags(this, item));
                        }
                        return;
                    }
                }

                // The task is stored before execute so the progress dialog's cancel can reach it.
                StreamMetadataTask task = new StreamMetadataTask(callback);
                trackInfoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }

            if (handler != null) {
                handler.post(new Audioplayer_1579264630_4bab4cf5bb_13cd1b0eec_ShowTrackInfoError(this));
            }
        }
    }
    //endregion

    //region isPhoneCapable()
    private boolean isPhoneCapable() {
        // With no telephony service the device counts as phone-capable; otherwise any phone type
        // other than NONE does.
        TelephonyManager tManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tManager != null) {
            return tManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return true;
    }
    //endregion

    //region setAsRingtone()
    private void setAsRingtone(int trackIndex, int toneType) {
        // The checks run in this order: storage is mounted, the index is valid, the track is not a
        // live stream, and ringtones need a phone. SetRingtoneService then receives the item, the
        // folder and the sound type.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(toneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem selected = (playlist.isValidIndex(trackIndex)) ? playlist.getItem(trackIndex) : null;
            if (selected != null) {
                if (selected.type.isLive()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(toneType)), Toast.LENGTH_LONG).show();
                    return;
                }

                if (!isPhoneCapable() && toneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                ringtoneIntent.putExtra("com.ixlerel.dev14664.app121395.SetRingtoneService.AUDIO_ITEM", selected);
                ringtoneIntent.putExtra("com.ixlerel.dev14664.app121395.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                ringtoneIntent.putExtra("com.ixlerel.dev14664.app121395.SetRingtoneService.RINGTONE_TYPE", toneType);
                startService(ringtoneIntent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }
    //endregion

    //region getTypeLabel()
    private String getTypeLabel(int toneType) {
        // Only the alarm, notification and ringtone types have labels; any other value throws
        // IllegalArgumentException.
        String typeLabel;
        switch (toneType) {
            case RingtoneManager.TYPE_ALARM:
                typeLabel = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeLabel = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                typeLabel = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(toneType));
        }

        return typeLabel;
    }
    //endregion

    //region isExternalStorageMounted()
    private static boolean isExternalStorageMounted() {
        // Storage counts as available only in the MEDIA_MOUNTED state, so a read-only mount fails
        // the check.
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }
    //endregion

    //region buildShareText()
    private String buildShareText(AudioItem audioItem) {
        // A title is followed by the non-empty album, artist and year in brackets, separated by
        // commas; for example "Song", "A" and "B" give "Song (A, B)". A shareable uri is appended
        // after a space, and an untitled item falls back to its uri. The result is always wrapped
        // in the listening-to string.
        String shareText = "";
        if (audioItem != null) {
            String titleText = audioItem.title;
            if (titleText != null && titleText.length() > 0) {
                String albumText = audioItem.album, artistText = audioItem.artist, yearText = audioItem.year;
                boolean useAlbum = (albumText != null && albumText.length() > 0);
                boolean useArtist = (artistText != null && artistText.length() > 0);
                boolean useYear = (yearText != null && yearText.length() > 0);
                if (useAlbum || useArtist || useYear) {
                    titleText += " (";
                    if (useAlbum) {
                        titleText += albumText;
                        if (useArtist) {
                            titleText += ", " + artistText;
                        }
                        if (useYear) {
                            titleText += ", " + yearText;
                        }
                    } else if (useArtist) {
                        titleText += artistText;
                        if (useYear) {
                            titleText += ", " + yearText;
                        }
                    } else if (useYear) {
                        titleText += yearText;
                    }
                    titleText += ")";
                }
                shareText = titleText;
                if (audioItem.isShareableLink()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += audioItem.uri;
                }
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    shareText = audioItem.uri;
                }
            }
        }
        shareText = getString(R.string.listening_to, shareText);

        return shareText;
    }
    //endregion

    //region [View.OnClickListener interface] onClick()
    @Override
    public void onClick(View view) {
        // Play sends the whole playlist and its current index. Pause and stop are forwarded to the
        // service. Prev and next act on the service when its playlist is this one, and otherwise
        // only move the local selection and redraw without playing.
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.ixlerel.dev14664.app121395.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex(): 0));
                        intent.putExtra("com.ixlerel.dev14664.app121395.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, Audioplayer_1579264630_4bab4cf5bb_13cd1b0eec.this, audioService.getClass()));
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, Audioplayer_1579264630_4bab4cf5bb_13cd1b0eec.this, audioService.getClass()));
                    }
                    break;

                case R.id.prev:
                    if (isPlaylistActive()) {
                        startService(new Intent(audioService.getPreviousAction(), null, Audioplayer_1579264630_4bab4cf5bb_13cd1b0eec.this, audioService.getClass()));
                    } else if (playlist != null) {
                        playlist.moveToPrevious();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audioplayer_1579264630_4bab4cf5bb_13cd1b0eec.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.next:
                    if (isPlaylistActive()) {
                        startService(new Intent(audioService.getNextAction(), null, Audioplayer_1579264630_4bab4cf5bb_13cd1b0eec.this, audioService.getClass()));
                    } else if (playlist != null) {
                        playlist.advance(Playlist.PlaylistAdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audioplayer_1579264630_4bab4cf5bb_13cd1b0eec.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                // Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
                case R.id.indicator_shuffle:
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = getRepeatMode();

                    // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for each step.
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));

                            break;

                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));

                            break;

                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));

                            break;

                        default:
                            break;
                    }
                    break;
            }
        }
    }
    //endregion

    //region startRefreshSpinner()
    private void startRefreshSpinner() {
        // Without a menu item yet, the request is stored, and onCreateOptionsMenu starts the
        // spinner later.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }
    //endregion

    //region stopRefreshSpinner()
    private void stopRefreshSpinner() {
        // Clears the stored request too, so a later menu creation does not show a stale spinner.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }
    //endregion

    //region updatePlayerUi()
    private void updatePlayerUi() {
        // The seek bar is looked up again on each call. When this playlist is not active,
        // everything resets to the no-track state. Otherwise the bar is enabled, its maximum and
        // times come from the service, the poller starts while playing, and the drag listener is
        // installed.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlaylistActive()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                setPlayButtonsVisible(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");

                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's text replaces the title only when none is shown or it reads
                    // "no track", so an error or status message stays visible.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // refresh seek positions
                    int currentPosition = audioService.getPosition();
                    // -1 from the service means no valid position or duration, and the label shows
                    // 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek; progress set by code is ignored through fromUser.
                        // Seeking also requires this playlist to be the active one.
                        if (fromUser && audioService != null) {
                            if (isPlaylistActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                setPlayButtonsVisible(audioService.isPlaying());
            }
        }
    }
    //endregion

    //region loadPlaylist()
    private void loadPlaylist(long maxAgeMillisecs) {
        // Asks the manager to load the saved JSON playlist, passing the max age on; the answer
        // comes back as a LOADED or NOT_LOADED broadcast.
        Intent loadingIntent = new Intent("com.ixlerel.dev14664.app121395.Audioplayer_1579264630_4bab4cf5bb_13cd1b0eec.PlaylistManager.action.LOAD", null, this, Audioplayer_1579264630_4bab4cf5bb_13cd1b0eec_PlaylistManager.class);
        loadingIntent.putExtra("com.ixlerel.dev14664.app121395.PlaylistManager.extra.FILENAME", "Audioplayer_1579264630_4bab4cf5bb_13cd1b0eec_playlist.json");
        loadingIntent.putExtra("com.ixlerel.dev14664.app121395.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(loadingIntent);
    }
    //endregion

    //region savePlaylist()
    private void savePlaylist() {
        // The shared current playlist is set before the service starts, so the manager finds it
        // when it handles SAVE.
        Intent savingIntent = new Intent("com.ixlerel.dev14664.app121395.Audioplayer_1579264630_4bab4cf5bb_13cd1b0eec.PlaylistManager.action.SAVE", null, this, Audioplayer_1579264630_4bab4cf5bb_13cd1b0eec_PlaylistManager.class);
        savingIntent.putExtra("com.ixlerel.dev14664.app121395.PlaylistManager.extra.FILENAME", "Audioplayer_1579264630_4bab4cf5bb_13cd1b0eec_playlist.json");
        Audioplayer_1579264630_4bab4cf5bb_13cd1b0eec_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savingIntent);
    }
    //endregion

    //region setPlayButtonsVisible(boolean playing)
    private void setPlayButtonsVisible(boolean playing) {
        // Pause shows only while playing this screen's own playlist; otherwise the play button is
        // shown.
        playing = playing && isPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    //endregion

    //region updateShuffle/RepeatButton
    private void updateShuffleButton(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            // SHUFFLE keeps the existing icon and takes the primary tint; SEQUENTIAL and any other
            // mode reset the icon and take the secondary tint.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }
    private void updateRepeatButton(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            // OFF and ALL_TRACKS share one icon, ONE_TRACK uses its own, and the active modes end
            // with the primary tint.
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int themePrimaryColor = ThemeUtils.getAttributeColor(this, R.attr.colorPrimary);
                    repeatIndicator.setColorFilter(themePrimaryColor);
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }
    //endregion

    //region showToast()
    private void showToast(final String message) {
        // Empty or null messages are ignored; otherwise the single toast is reused with the new
        // text.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }
    //endregion

    //region setTotalTime()
    private void setTotalTime(String displayText) {
        // The view is looked up once and cached; a missing view makes the call do nothing.
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(displayText);
        }
    }
    //endregion

    //region setCurrentTime()
    private void setCurrentTime(String displayText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(displayText);
        }
    }
    //endregion

    //region setTrackTitle()
    private void setTrackTitle(String displayText) {
        // statusText is recorded even when the view is missing, so the title survives until the
        // view exists and across saved state.
        statusText = displayText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(displayText);
        }
    }
    //endregion

    //region stopTimeBlink()
    private void stopTimeBlink() {
        // The blinker is stopped only when the label exists, and the label is left visible
        // whichever phase the blink was in.
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }
    //endregion

    //endregion

}
